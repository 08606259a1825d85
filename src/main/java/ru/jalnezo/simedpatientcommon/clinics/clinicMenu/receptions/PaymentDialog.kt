/*
 * Shows a full-height bottom sheet in which the user accepts order documents before paying. Two
 * view models are taken from the hosting activity. The consent model supplies the document, the
 * error and the print form type as observed state, and its useDocSigning flag selects the message,
 * the button label, and whether scrolling and phone confirmation are required. Accepting hides the
 * sheet and then calls onDismiss(false), onPaymentStart and showOrderPayment in that order.
 * Cancelling or dismissing the sheet reports onDismiss(true).
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialog
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialogMode
import ru.jalnezo.simedpatientcommon.core.api.requests.OrderPrintFormType
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.profile.dialogs.UserConsentDialog

@Composable
fun PaymentDialog(
    onDismiss: (success: Boolean) -> Unit,
    showOrderPayment: () -> Unit,
    onPaymentStart: (() -> Unit)? = null
) {
    // The composable must be hosted in a ComponentActivity, because the cast fails for any other
    // activity or when there is none.
    val activity = LocalActivity.current as ComponentActivity
    // Scoping to the activity, not the nearest owner, gives this sheet the same model instances as
    // other composables in that activity, and their state outlives the sheet.
    val consentModel : UserConsentViewModel = viewModel(viewModelStoreOwner = activity)
    val confirmModel : PhoneConfirmationModel = viewModel(viewModelStoreOwner = activity)

    // Each collected flow triggers recomposition when it emits, so the dialog below re-renders as
    // the document, error or print form arrives.
    val doc by consentModel.orderDocument.collectAsState()
    val error by consentModel.orderError.collectAsState()
    val printFormType by consentModel.orderPrintFormType.collectAsState()

    // This flag is remembered only while PaymentDialog stays in composition, so it resets to false
    // each time the sheet is shown again.
    var showPhoneConfirmationDialog by remember { mutableStateOf(false) }

    // Skipping the half-expanded state makes the sheet open fully, and hide() goes straight to
    // hidden.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()

    // This is the default text, used when document signing is off.
    var message =
        "Оригинал договора нужно будет подписать и получить в регистратуре медицинского центра"

    // With document signing the text depends on which print form the order uses
    if(consentModel.useDocSigning){
        message = if(printFormType == OrderPrintFormType.TovCheckPersonContract) "Подпишите договор на оказание услуг, спецификацию и согласие на медицинское вмешательство"
        else "Подпишите спецификацию на оказываемые услуги и согласие на медицинское вмешательство"
    }

    if (showPhoneConfirmationDialog) {
        // The phone dialog is drawn alongside the sheet, not inside it. onSuccess hands the code
        // to setSignCode and does not clear the flag; only onDismiss does.
        PhoneConfirmDialog(
            onDismiss = { showPhoneConfirmationDialog = false },
            onSuccess = {consentModel.setSignCode(it)},
            mode = PhoneConfirmDialogMode.SignDocument
        )
    }

    val containerColor: Color = colorResource(id = R.color.colorWhite)

    // Swiping the sheet away or tapping outside it counts as a cancel, so it reports true like
    // onCancel does.
    ModalBottomSheet(
        onDismissRequest = { onDismiss.invoke(true) },
        sheetState = sheetState,
        containerColor = containerColor
    ) {
        Column(
            modifier = Modifier
                .fillMaxHeight(0.9f)
                .fillMaxWidth()
                .background(Color.White)
                .padding(bottom = 15.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            val buttonText = if(consentModel.useDocSigning) "Подписать" else "Подтвердить"
            // Scrolling to the bottom is required only when the model asks for it and signing is
            // on.
            val requireScroll = consentModel.requireScrollToBottom && consentModel.useDocSigning

            UserConsentDialog(
                document = doc,
                error = error,
                onAccept = {
                    scope.launch {
                        // hide() suspends until the sheet's animation finishes, so the callbacks
                        // below run only after the sheet is gone.
                        sheetState.hide()
                        // false marks acceptance, and it is reported before payment starts.
                        onDismiss.invoke(false)
                        onPaymentStart?.invoke()
                        showOrderPayment.invoke()
                    }
                },
                onCancel = {
                    scope.launch {
                        sheetState.hide()
                        // true marks cancellation, and no payment callback runs.
                        onDismiss.invoke(true)
                    }
                },
                baseText = message,
                requireScrollToBottom = requireScroll,
                acceptButtonText = buttonText,
                showPaymentInfoLink = true,
                requirePhoneConfirm = consentModel.useDocSigning,
                onShowPhoneDialog = { showPhoneConfirmationDialog = true },
                confirmModel = confirmModel
            )
        }
    }
}
