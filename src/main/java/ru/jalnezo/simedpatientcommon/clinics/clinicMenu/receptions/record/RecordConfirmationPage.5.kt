package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.WorkerReceptionRecordModel
import ru.jalnezo.simedpatientcommon.core.constants.PaymentType
import ru.jalnezo.simedpatientcommon.core.models.CreateReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.models.PaymentMethod
import ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel
import ru.jalnezo.simedpatientcommon.ui.PaymentButton

// Payment-method step of the record confirmation screen: header, chosen method and the button that runs the payment.
@Composable
private fun AnimatedVisibilityScope.PaymentMethodStep(
    selectedPaymentMethod: MutableState<PaymentMethod>,
    showSelectPaymentMethodDialog: MutableState<Boolean>,
    paymentStarted: MutableState<Boolean>,
    isConfirmed: State<Boolean>,
    signDocsModel: SignDocsViewModel,
    model: CreateReceptionRecordViewModel,
    worker: State<WorkerReceptionRecordModel?>,
    paymentUseDMS: MutableState<Boolean>,
    paymentLater: MutableState<Boolean>,
    pageIndex: Int,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The page index is zero-based, so index 2 shows step 3.
        RecordPageHeader(
            pageIndex + 1,
            "Выберите способ оплаты",
        )
        PaymentInfo(
            selectedPaymentMethod.value,
            onClick = { showSelectPaymentMethodDialog.value = true },
            enabled = !paymentStarted.value && !paymentLater.value
        )
        PaymentButton(
            text = payText(selectedPaymentMethod.value),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp),
            enabled = selectedPaymentMethod.value != PaymentMethod.None && !paymentStarted.value && !paymentLater.value,
            onClick = {
                when (selectedPaymentMethod.value) {
                    PaymentMethod.PayByDMS -> {
                        // Setting this disables both the method picker and this button, so a DMS
                        // or pay-later choice can only be submitted once.
                        paymentLater.value = true
                        paymentUseDMS.value = true
                        // A worker that only takes prepaid records gets a new record created with
                        // the DMS payment type until it is confirmed. A null worker counts as not
                        // prepaid-only.
                        if (worker.value?.onlyPrepaid == true && !isConfirmed.value) {
                            model.createRecord(PaymentType.DMS)
                        } else {
                            model.confirmRecord(PaymentMethod.PayByDMS)
                        }
                    }

                    PaymentMethod.PayLater -> {
                        paymentLater.value = true
                        model.confirmRecord(PaymentMethod.PayLater)
                    }

                    PaymentMethod.PayNow -> {
                        // After confirmation, paying now moves on to document signing instead of
                        // creating or confirming the record again.
                        if (isConfirmed.value) {
                            signDocsModel.onSignRequest()
                        } else {
                            // A prepaid-only worker needs the record created first. Others confirm
                            // the existing record with the pay-now method.
                            if (worker.value?.onlyPrepaid == true) {
                                model.createRecord()
                            } else {
                                model.confirmRecord(PaymentMethod.PayNow)
                            }
                        }
                    }

                    // Never reached, because the button is disabled while no method is selected.
                    PaymentMethod.None -> {
                    }
                }
            }
        )
    }
}
