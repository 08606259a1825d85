package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.WorkerReceptionRecordModel
import ru.jalnezo.simedpatientcommon.core.api.requests.InternetEntryBasketService
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.InternetEntryServiceInfo
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.entities.reception.DateTimeReceptionRecordCell
import ru.jalnezo.simedpatientcommon.core.models.PaymentMethod
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.pinlock.PinLockManager

// Readers and writers for the record confirmation page's delegated state values,
// plus the handler that starts the payment intent and finishes the record chain.

private fun userOf(user: State<UserDataModel?>): UserDataModel? = user.value

private fun dateOf(date: State<String?>): String? = date.value

private fun timeOf(time: State<List<DateTimeReceptionRecordCell>?>): List<DateTimeReceptionRecordCell>? = time.value

private fun doctorOf(doctor: State<DoctorModel?>): DoctorModel? = doctor.value

private fun workerOf(worker: State<WorkerReceptionRecordModel?>): WorkerReceptionRecordModel? = worker.value

private fun servicesOf(services: State<List<ServiceModel>?>): List<ServiceModel>? = services.value

private fun additionalServicesOf(additionalServices: State<List<InternetEntryServiceInfo>?>): List<InternetEntryServiceInfo>? =
    additionalServices.value

private fun sumTotalOf(sumTotal: State<Double?>): Double? = sumTotal.value

private fun sumDiscountOf(sumDiscount: State<Double?>): Double? = sumDiscount.value

private fun errorMessageOf(errorMessage: State<String?>): String? = errorMessage.value

private fun isLoadingOf(isLoading: State<Boolean>): Boolean = isLoading.value

private fun isConfirmedOf(isConfirmed: State<Boolean>): Boolean = isConfirmed.value

private fun paymentMethodOf(paymentMethod: State<PaymentMethod?>): PaymentMethod? = paymentMethod.value

private fun idrOf(idr: State<Int?>): Int? = idr.value

private fun servicesInfoOf(servicesInfo: State<List<InternetEntryBasketService>?>): List<InternetEntryBasketService>? =
    servicesInfo.value

private fun showPaymentDialogOf(showPaymentDialog: State<Boolean>): Boolean = showPaymentDialog.value

/**
 * Only these MutableState values have setters in this file; the other values are only read through
 * State here.
 */
private fun paymentStartedOf(paymentStarted: MutableState<Boolean>): Boolean = paymentStarted.value

private fun setPaymentStarted(paymentStarted: MutableState<Boolean>, value: Boolean) {
    paymentStarted.value = value
}

private fun paymentLaterOf(paymentLater: MutableState<Boolean>): Boolean = paymentLater.value

private fun setPaymentLater(paymentLater: MutableState<Boolean>, value: Boolean) {
    paymentLater.value = value
}

private fun paymentUseDMSOf(paymentUseDMS: MutableState<Boolean>): Boolean = paymentUseDMS.value

private fun setPaymentUseDMS(paymentUseDMS: MutableState<Boolean>, value: Boolean) {
    paymentUseDMS.value = value
}

/**
 * Null is a third state apart from true and false, and the setter below accepts null too.
 */
private fun hasActiveDMSPolicyOf(hasActiveDMSPolicy: MutableState<Boolean?>): Boolean? = hasActiveDMSPolicy.value

private fun setHasActiveDMSPolicy(hasActiveDMSPolicy: MutableState<Boolean?>, value: Boolean?) {
    hasActiveDMSPolicy.value = value
}

private fun showSelectPaymentMethodDialogOf(showSelectPaymentMethodDialog: MutableState<Boolean>): Boolean =
    showSelectPaymentMethodDialog.value

private fun setShowSelectPaymentMethodDialog(showSelectPaymentMethodDialog: MutableState<Boolean>, value: Boolean) {
    showSelectPaymentMethodDialog.value = value
}

private fun selectedPaymentMethodOf(selectedPaymentMethod: MutableState<PaymentMethod?>): PaymentMethod? =
    selectedPaymentMethod.value

private fun setSelectedPaymentMethod(selectedPaymentMethod: MutableState<PaymentMethod?>, method: PaymentMethod?) {
    selectedPaymentMethod.value = method
}

private fun openPaymentIntent(
    consentModel: UserConsentViewModel,
    context: ComponentActivity,
    model: ReceptionRecordViewModel,
    onRecordChainSuccess: (date: String) -> Unit,
    dateAndTime: String,
    paymentStarted: MutableState<Boolean>
) {
    // With no payment intent nothing happens: the flag stays as it was, the record is not finished
    // and the callback is not called.
    consentModel.paymentIntent?.let {
        // The flag is set before the launch, so it already reads true if startActivity throws.
        setPaymentStarted(paymentStarted, true)
        // The last-active time is refreshed just before another activity takes the foreground.
        PinLockManager.getInstance(context).updateLastActive()
        context.startActivity(it)
        // startActivity returns at once, so the record is finished and the chain reported without
        // waiting for any payment result.
        model.setRecordFinished()
        // dateAndTime is passed through as given; nothing here checks or formats it.
        onRecordChainSuccess.invoke(dateAndTime)
    }
}
