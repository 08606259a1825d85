/*
 * Shows a reception record in a full-height modal bottom sheet with its basic info and a details
 * button. The view models come from the hosting activity, so they are the same instances that
 * other screens of that activity get. Whether the record has a questionnaire to fill starts as
 * false and is set by a suspend lookup only when the clinic setting enables questionnaires and an
 * active user exists. Both actions hide the sheet, call onDismiss, then call onNavigateToRecord; a
 * plain dismiss only hides the sheet and calls onDismiss.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordBasicInfo
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.questionnaires.QuestionnairesViewModel
import ru.jalnezo.simedpatientcommon.ui.BottomSheetPadding
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton

@Composable
fun ReceptionRecordBottomSheet (
    record: ReceptionRecord,
    onDismiss: () -> Unit,
    onNavigateToRecord: (ReceptionRecord) -> Unit
) {
    val context = LocalActivity.current as ComponentActivity
    val coroutineScope = rememberCoroutineScope()
    // Skipping the partial state makes the sheet open fully and hide in one step.
    val state = rememberModalBottomSheetState (
        skipPartiallyExpanded = true
    )

    val userModel: UserDataViewModel = viewModel(viewModelStoreOwner = context)
    val questionaryModel: QuestionnairesViewModel = viewModel(viewModelStoreOwner = context)
    var hasQuestionary by remember {mutableStateOf(false)}

    val user by userModel.activeUser.collectAsState()

    // Read once, when the sheet enters composition, with false passed as the default value.
    val useQuestionary = remember { SettingsManager.getBooleanOption(context, record.medorgId, SettingType.UseQuestionary, false) }
    // Any change of key cancels a running lookup and starts a new one.
    LaunchedEffect(useQuestionary, user, record) {
        if (useQuestionary) {
            // Reset first so a flag from a previous user or record is not shown while the lookup
            // runs or when no user is active.
            hasQuestionary = false
            user?.let {
                hasQuestionary = questionaryModel.getReceptionHasQuestionnairesToFill(it, record.internetEntryGUID)
            }
        }
    }

    ModalBottomSheet (
        sheetState = state,
        containerColor = colorResource(R.color.colorWhite),
        onDismissRequest = {
            coroutineScope.launch {
                // hide() suspends until the sheet has animated out, so the caller removes it only
                // after that.
                state.hide()
                onDismiss()
            }
        }
    ) {
        ReceptionRecordBasicInfo(
            receptionType = record.recordType,
            record = record,
            hasQuestionary = hasQuestionary,
            modifier = Modifier.padding(horizontal = 15.dp, vertical = 10.dp),
            onFillQuestionary = {
                coroutineScope.launch {
                    // Same order as a dismiss, with navigation last so the sheet is already
                    // closed.
                    state.hide()
                    onDismiss()
                    onNavigateToRecord(record)
                }
            }
        )
        PrimaryButton (
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp),
            text = "Подробнее",
            onClick = {
                coroutineScope.launch {
                    state.hide()
                    onDismiss()
                    onNavigateToRecord(record)
                }
            }
        )
        BottomSheetPadding()
    }


}
