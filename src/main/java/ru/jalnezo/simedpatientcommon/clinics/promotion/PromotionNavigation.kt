/*
 * Adds a navigation destination that shows the promotion selected in an activity-scoped
 * PromotionViewModel, in a single-page or multi-page layout chosen by its content type. All three
 * view models are scoped to the activity, so the selected promotion can be set elsewhere and
 * record state started here carries over to the record page. A record tap first opens user
 * selection. The callback then reports the promotion to its model, starts a record aimed at the
 * promotion's object and navigates on the UI thread.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import kotlinx.serialization.Serializable
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.RecordSourceType
import ru.jalnezo.simedpatientcommon.core.entities.Promotion
import ru.jalnezo.simedpatientcommon.core.entities.PromotionContentType
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment

/**
 * Serializable object used as the type-safe route key for this destination.
 */
@Serializable
object PromotionRoute

internal fun NavController.navigateToPromotionView() {
    this.navigate(route = PromotionRoute)
}

fun NavGraphBuilder.PromotionScreen(
    navigateBack: () -> Unit,
    navigateToRecordPage: () -> Unit
) {
    composable<PromotionRoute> {
        // The host activity must be a ComponentActivity; it is the view model store owner, so
        // these instances outlive this destination.
        val context = LocalActivity.current as ComponentActivity
        val model = viewModel<PromotionViewModel>(viewModelStoreOwner = context)
        val recordModel = viewModel<ReceptionRecordViewModel>(viewModelStoreOwner = context)
        val selectUserModel = viewModel<SelectUserViewModel>(viewModelStoreOwner = context)

        val promotion by model.selectedPromotion.collectAsState()

        // Keyed on promotion, so the callback is rebuilt and never records against a previously
        // selected promotion; the doctorSelection argument is not used.
        val onRecord = remember(promotion) {
            NextFragment { doctorSelection ->
                promotion?.let { promotionItem ->
                    model.onRecordFromPromotion(promotionItem.id)
                    recordModel.startRecord(
                        context,
                        promotionItem.recordObjectType,
                        promotionItem.recordObjectId,
                        RecordSourceType.Promotion,
                        promotionItem.id,
                        navigateToRecordPage = { context.runOnUiThread {  navigateToRecordPage() }}
                    )
                }
            }
        }

        // Nothing is drawn while no promotion is selected, or for content types other than the two
        // handled.
        promotion?.let { promotionItem ->
            when(promotionItem.contentType) {
                PromotionContentType.SimpleMessage -> {
                    // The promotion argument is ignored; the handler only opens user selection
                    // with onRecord as the next step.
                    val onRecordHandler: (promotion: Promotion) -> Unit = remember(selectUserModel, onRecord) { { _ ->
                        selectUserModel.showSelectUser(nextFragment = onRecord) } }
                    PromotionSinglePage(promotionItem, navigateBack, onRecordHandler)
                }
                PromotionContentType.MultipageMessage -> {
                    val onRecordHandler: (promotion: Promotion) -> Unit = remember(selectUserModel, onRecord) { { _ ->
                        selectUserModel.showSelectUser(nextFragment = onRecord) } }
                    PromotionMultiPage(promotionItem, onClose = navigateBack, onRecord = onRecordHandler)
                }
                else -> {}
            }
        }
    }
}
