/*
 * Builds the scrollable branch list screen: an optional promotions list, a DMS banner, a record
 * button and one row for each branch of the first clinic. All view models are scoped to the
 * hosting activity, so the current user, selected promotion and record state are shared with other
 * screens of that activity. Clinics and the loading flag are collected from the
 * ClinicRepository.getInstance flows, and a loading indicator replaces the branch rows while
 * loading is true. All navigation is handed to the caller's callbacks.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.promotion.PromotionViewModel
import ru.jalnezo.simedpatientcommon.clinics.promotion.PromotionsList
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.mainScreen.banners.BannerType
import ru.jalnezo.simedpatientcommon.mainScreen.banners.BannersViewModel
import ru.jalnezo.simedpatientcommon.mainScreen.banners.DMSBanner
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator

/**
 * Список филиалов
 */
@Composable
fun BranchesPage(
    showPromotions: Boolean = true,
    onShowPromotion: () -> Unit,
    navigateToEditDMS: () -> Unit,
    navigateToBranch: (BranchDataModel) -> Unit,
    navigateToRecord: () -> Unit
) {
    // The host must be a ComponentActivity; the cast throws if there is no activity or it has
    // another type. The activity serves both as the view model store owner and as the context for
    // the repository.
    val context = (LocalActivity.current as ComponentActivity)
    val userModel = viewModel<UserDataViewModel>(viewModelStoreOwner = context)
    val selectUserModel = viewModel<SelectUserViewModel>(viewModelStoreOwner = context)
    val promotionModel = viewModel<PromotionViewModel>(viewModelStoreOwner = context)
    val recordModel = viewModel<ReceptionRecordViewModel>(viewModelStoreOwner = context)
    val dmsBannerModel = viewModel<BannersViewModel>(viewModelStoreOwner = context)

    val clinics by ClinicRepository
        .getInstance(context)
        .clinics
        .collectAsState()
    // Kept as a State object rather than a delegated value, so it is read through value further
    // down.
    val isLoading = ClinicRepository
        .getInstance(context)
        .isLoading
        .collectAsState()

    val mainUser by userModel.mainUser.collectAsState()

    val showDMSBanner by dmsBannerModel.showDMSBanner.collectAsState()
    // Remembered without keys, so it is read once while the page stays in composition; a changed
    // setting is seen only after the page re-enters composition.
    val useMainScreen = remember { DataPathDefault.useMainScreen(context) }
    if (!useMainScreen) {

        // Runs only when the main screen is not used, and restarts whenever mainUser changes; a
        // null user leaves the banner visibility untouched.
        LaunchedEffect(mainUser) {
            mainUser?.let {
                dmsBannerModel.updateBannerVisibility(it)
            }
        }
    }

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .background(Color.White)
            .verticalScroll(rememberScrollState())
    ) {
        if (showPromotions) {
            Spacer(
                modifier = Modifier.height(10.dp)
            )
            PromotionsList(
                onPromotionClick = remember(onShowPromotion) {
                    { _ -> onShowPromotion() }
                }
            )
        }
        // The banner is animated in and out and needs both the model's flag and the main screen
        // being off.
        AnimatedVisibility(visible = showDMSBanner && !useMainScreen) {
            Column(
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .padding(start = 10.dp, end = 10.dp, top = 20.dp)
            ) {
                // Makes the main user current before opening the DMS editor, so that screen works
                // on that patient; with a null mainUser the click does nothing.
                val onBannerClick: () -> Unit = remember(mainUser, userModel, navigateToEditDMS) {
                    {
                        mainUser?.let {
                            userModel.setCurrentUser(it.PatientId)
                            navigateToEditDMS()
                        }
                    }
                }
                // The hide flag from the banner goes straight to the model under the DMS banner
                // type.
                val onHide = remember(dmsBannerModel) {
                    { hide: Boolean -> dmsBannerModel.hideBanner(BannerType.DMS, hide) }
                }
                DMSBanner(onBannerClick, onHide)
            }
        }
        // The keyed remember keeps the click lambda stable across recompositions unless a model or
        // the callback changes.
        DoRecordButton(onClick = remember(promotionModel, selectUserModel, recordModel, navigateToRecord) {
            {
                promotionModel.setSelectedPromotion(null) // Сбрасываем выбранную акцию
                // Navigation happens only inside the callback given to showSelectUser, not
                // directly on click.
                selectUserModel.showSelectUser {
                    // A wizard left from an earlier record must not leak into this one.
                    recordModel.init()
                    navigateToRecord()
                }
            }
        })

        if (isLoading.value) {
            FullScreenLoadingIndicator()
        } else {
            // Only the first clinic's branches are listed; an empty clinic list or null branches
            // shows no rows. Each row gets a hairline divider above it, including the first one,
            // just under the record button.
            clinics
                .firstOrNull()
                ?.branches
                ?.forEach { branchData ->
                    HorizontalDivider(thickness = Dp.Hairline, color = colorResource(R.color.colorLine))
                    BranchListItem(branchData, navigateToBranch)
                }
        }
    }
}
