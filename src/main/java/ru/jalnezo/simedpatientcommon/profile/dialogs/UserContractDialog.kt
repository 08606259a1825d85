/*
 * Shows a full-height bottom sheet where the user reviews and signs one document chosen by
 * documentType. On entering composition it asks UserDataViewModel for that document's text, then
 * collects the text and error flows and hands them to UserConsentDialog. Confirming reads the code
 * held by PhoneConfirmationModel, calls the signing method for the document type, and closes the
 * sheet. Both view models are scoped to the activity, so any composable obtaining them from the
 * same activity gets the same instances.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialog
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialogMode
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.api.requests.SignEGISZRefusalRequestType
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.core.models.SignDocumentType
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel

/**
 * Displays a modal bottom sheet for the user to sign a document.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserContractDialog(
    documentType: SignDocumentType,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Requires the host activity to be a ComponentActivity; the cast throws if it is null or of
    // another type.
    val activity = LocalActivity.current as ComponentActivity
    val userModel = viewModel<UserDataViewModel>(viewModelStoreOwner = activity)
    val confirmModel = viewModel<PhoneConfirmationModel>(viewModelStoreOwner = activity)

    val contract by userModel.currentUserContractText.collectAsState()
    val error by userModel.currentUserContractTextError.collectAsState()

    var showPhoneDialog by remember { mutableStateOf(false) }

    // The sheet body takes 90% of the screen height in dp, so an 800dp screen gives 720dp.
    val screenHeight = (LocalConfiguration.current.screenHeightDp * 0.9f).roundToInt()
    // Skipping the partially expanded state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // Starts the hide animation and calls onCancel once that coroutine finishes, so the caller
    // removes the sheet only after it has slid away. The lambda is rebuilt only when scope,
    // sheetState or onCancel change.
    val hide = remember(scope, sheetState, onCancel) {
        {
            scope.launch { sheetState.hide() }.invokeOnCompletion { onCancel() }
        }
    }

    // Read once and kept for the life of this composition, so a later change to the setting is not
    // picked up while the sheet is shown.
    val requireScrollToBottom = remember {
        SettingsManager.getBooleanOption(
            context,
            DataPathDefault.clinicIdLoadFromXml(context),
            SettingType.RequireScrollToBottomContractForSigning
        )
    }


    // The Unit key makes the request run once, when the sheet enters composition. Leaving
    // composition hides the software keyboard.
    DisposableEffect(Unit) {
        userModel.requestContractForCurrentUser(documentType)

        onDispose {
            keyboardController?.hide()
        }
    }
    // The phone confirmation dialog is drawn alongside the sheet, and its dismiss callback clears
    // the flag.
    if(showPhoneDialog) {
        PhoneConfirmDialog({showPhoneDialog = false},  mode = PhoneConfirmDialogMode.SignDocument)
    }
    // A swipe or scrim dismissal calls onCancel directly instead of going through the hide lambda.
    ModalBottomSheet(
        onDismissRequest = onCancel ,
        sheetState = sheetState,
        containerColor = colorResource(R.color.colorWhite)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(screenHeight.dp)
                .padding(bottom = 15.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            // This when has no else branch, so every SignDocumentType needs a case here and in
            // onConfirm below.
            val title = when (documentType) {
                SignDocumentType.Contract -> "Подпишите пакет документов"
                SignDocumentType.EGISZRefusal -> "Подпишите отказ от передачи данных в ЕГИСЗ и Госуслуги"
                SignDocumentType.EGISZConsent -> "Подпишите согласие на передачу данных в ЕГИСЗ и Госуслуги"
            }
            // If no code has been entered yet, nothing happens and the sheet stays open.
            val onConfirm: () -> Unit = {
                val code = confirmModel.code.value
                if(code != null) {
                    when (documentType) {
                        SignDocumentType.Contract -> userModel.signContractForCurrentUser(code)
                        SignDocumentType.EGISZRefusal -> userModel.signEGISZContractForCurrentUser(code, SignEGISZRefusalRequestType.SignRefusal)
                        SignDocumentType.EGISZConsent -> userModel.signEGISZContractForCurrentUser(code, SignEGISZRefusalRequestType.SignAgreement)
                    }

                    // The sheet starts closing right after the signing call returns, without
                    // waiting for any result from it.
                    hide()
                }
            }

            UserConsentDialog(
                contract,
                error,
                onConfirm,
                onCancel = { hide() },
                title,
                requireScrollToBottom,
                onShowPhoneDialog = {showPhoneDialog = true},
                confirmModel =  confirmModel
            )
        }
    }
}
