/*
 * Finishes booking a clinic reception: it prices a basket of services, creates the record,
 * confirms it with a payment method, and reports which promotion or message led to the booking.
 * Every request reads the current selections from a ReceptionRecordViewModel and the active user
 * from a UserDataViewModel, so init must run first. prepareReceptionBasket fills the totals and
 * service list that createRecord sends on. createRecord stores idr and guid; confirmRecord needs
 * the guid and both statistics calls need idr. Results and errors are published through
 * StateFlows, and the three booking steps raise isLoading and clear it in a finally block.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmRecordMobileRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CreateInternetRecordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.InternetEntryBasketService
import ru.jalnezo.simedpatientcommon.core.api.requests.InternetRecordContextRow
import ru.jalnezo.simedpatientcommon.core.api.requests.OnCreateRecordFromMessageRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.OnCreateRecordFromPromotionRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PrepareInternetEntryBasketRequest
import ru.jalnezo.simedpatientcommon.core.constants.PaymentType
import ru.jalnezo.simedpatientcommon.core.constants.SettingType

class CreateReceptionRecordViewModel(application: Application) : BaseViewModel(application) {
    private val TAG =  "CreateReceptionRecordVM"

    /**
     * Set only by init. Reading it earlier throws UninitializedPropertyAccessException, which the
     * request methods' catch blocks turn into an error message.
     */
    private lateinit var userModel: UserDataViewModel
    private lateinit var receptionModel: ReceptionRecordViewModel

    /**
     * Null until pricing succeeds, and reset to null when pricing starts. createRecord sends it as
     * is, so it can go out as null.
     */
    private val _sumTotal = MutableStateFlow<Double?>(null)
    private val _sumDiscount = MutableStateFlow<Double?>(null)
    private val _errorMessage = MutableStateFlow<String?>(null)
    private val _servicesInfo = MutableStateFlow<List<InternetEntryBasketService>>(emptyList())
    /**
     * idr and guid are set together by a successful createRecord. guid stays private and gates
     * confirmRecord; idr gates the statistics calls.
     */
    private val _idr = MutableStateFlow<Int?>(null)
    private val _guid = MutableStateFlow<String?>(null)
    private val _isLoading = MutableStateFlow(false)
    private val _isConfirmed = MutableStateFlow(false)
    private val _paymentMethod = MutableStateFlow(PaymentMethod.None)


    val sumTotal: StateFlow<Double?> = _sumTotal.asStateFlow()
    val sumDiscount: StateFlow<Double?> = _sumDiscount.asStateFlow()
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    val servicesInfo: StateFlow<List<InternetEntryBasketService>> = _servicesInfo.asStateFlow()
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    val isConfirmed: StateFlow<Boolean> = _isConfirmed.asStateFlow()
    val idr: StateFlow<Int?> = _idr.asStateFlow()
    val paymentMethod: StateFlow<PaymentMethod> = _paymentMethod.asStateFlow()

    /**
     * Read once at construction, with true as the default argument, so later settings changes do
     * not reach an existing instance.
     */
    private val useMainPatientCard: Boolean = SettingsManager.getBooleanOption(
        application,
        medorgId,
        SettingType.UseMainPatientCard,
        true
    )

    private val allowOnlinePayment: Boolean = SettingsManager.getBooleanOption(
        application,
        medorgId,
        SettingType.AllowOnlinePayment,
        true
    )

    /**
     * Must be called before any request method, because every request builds its body from these
     * two models.
     */
    fun init(userModel: UserDataViewModel, receptionModel: ReceptionRecordViewModel) {
        this.userModel = userModel
        this.receptionModel = receptionModel
    }

    /**
     * Returns every flow to its initial value, so a new booking cannot reuse stale totals, guid or
     * confirmation.
     */
    fun reset() {
        _sumTotal.value = null
        _sumDiscount.value = null
        _errorMessage.value = null
        _servicesInfo.value = emptyList()
        _idr.value = null
        _guid.value = null
        _isLoading.value = false
        _isConfirmed.value = false
        _paymentMethod.value = PaymentMethod.None
    }

    /**
     * Clears only the chosen method; guid, idr and isConfirmed are kept, so confirmRecord can be
     * retried with another method.
     */
    fun resetPaymentMethod() {
        _paymentMethod.value = PaymentMethod.None
    }

    fun isOnlinePaymentEnabled(): Boolean =
        allowOnlinePayment

    fun prepareReceptionBasket() {
        // isLoading is set synchronously before launch, so a second call made before the coroutine
        // finishes returns here.
        if (_isLoading.value) return
        _isLoading.value = true
        scope.launch {
            try {
                // Old totals are cleared first, so a failed request leaves nulls instead of the
                // previous basket's figures; servicesInfo is not cleared and keeps its last value.
                _sumTotal.value = null
                _sumDiscount.value = null
                _errorMessage.value = null
                try {
                    // The !! on worker, doctor and date throws NullPointerException when any of
                    // them is unselected. The catch below reports this as the generic message.
                    val req = PrepareInternetEntryBasketRequest(
                        clinicId = receptionModel.clinicId.value,
                        userBarcode = userModel.getActiveUserBarcode(),
                        userPhone = userModel.getActiveUserPhone(),
                        branchId = receptionModel.branchId.value,
                        workerId = receptionModel.selectedWorker.value!!.id,
                        doctorId = receptionModel.selectedDoctor.value!!.id,
                        isRemote = receptionModel.isRemote(),
                        date = receptionModel.selectedReceptionRecordDate.value!!,
                        allReceptionServices = receptionModel.getAllReceptionServices()
                    )
                    val rsp = service.prepareReceptionBasket(req)
                    _sumTotal.value = rsp.sum
                    _sumDiscount.value = rsp.sumDiscount
                    _servicesInfo.value = rsp.services
                } catch (ex: Exception) {
                    // Only the log gets the exception text; the user sees a fixed message.
                    Log.e(TAG, ex.toString())
                    _errorMessage.value =
                        "Невозможно оформить запись на прием. Повторите попытку позднее."
                }
            } finally {
                // Runs on success, failure or cancellation, so a stuck flag cannot block the next
                // call.
                _isLoading.value = false
            }
        }
    }

    fun createRecord(paymentType: PaymentType = PaymentType.Person) {
        if (_isLoading.value)
            return
        // Cleared before the request so a failed create cannot leave an earlier record's guid open
        // to confirmation.
        _idr.value = null
        _guid.value = null
        _isLoading.value = true
        scope.launch {
            try {
                try {
                    // Slots are joined as "start-end" with "; " between them. The separator is
                    // skipped after the last index, so two slots give "09:00-09:30; 09:30-10:00".
                    // A null list sends a null time.
                    val time = receptionModel.selectedReceptionRecordTime.value
                    // Service rows are renumbered from 0 by their position in servicesInfo. The
                    // main patient's barcode is sent only when the useMainPatientCard setting is
                    // on.
                    val rsp = service.createRecord(
                        CreateInternetRecordRequest(
                            clinicId = receptionModel.clinicId.value,
                            doctorId = receptionModel.selectedDoctor.value!!.id,
                            branchId = receptionModel.branchId.value,
                            workerId = receptionModel.selectedWorker.value!!.id,
                            fio = userModel.activeUser.value!!.FIO(),
                            userPhone = userModel.getActiveUserPhone(),
                            date = receptionModel.selectedReceptionRecordDate.value!!,
                            time = time?.foldIndexed("") { index, acc, item ->
                                (acc +
                                        item.time_start +
                                        "-" +
                                        item.time_end +
                                        (if (index < time.size - 1) "; " else ""))

                            },
                            sumTotal = _sumTotal.value,
                            userBarcode = userModel.getActiveUserBarcode(),
                            isRemote = receptionModel.isRemote(),
                            mainUserBarcode = if (useMainPatientCard)
                                userModel.getMainUserBarcode()
                            else
                                null,
                            paymentType = paymentType.type,
                            services = _servicesInfo.value.mapIndexed { index, it ->
                                InternetRecordContextRow(
                                    id = index,
                                    servId = it.servId,
                                    count = it.count,
                                    price = it.price
                                )
                            }
                        )
                    )
                    // The server's errorMessage is copied unchanged, even when it is null.
                    if (!rsp.success)
                        _errorMessage.value =
                            rsp.errorMessage
                    else {
                        _idr.value = rsp.idr
                        _guid.value = rsp.guid
                    }
                } catch (ex: Exception) {
                    // Unlike pricing, the exception message is shown to the user here.
                    _errorMessage.value = "Невозможно оформить запись. Ошибка ${ex.message}"
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Gated only by the guid, not by isLoading. Create must have succeeded first, and a call made
     * while another request runs is not ignored.
     */
    fun confirmRecord(paymentMethod: PaymentMethod) {
        if (_guid.value == null)
            return
        _isConfirmed.value = false
        _isLoading.value = true
        // Stored before the request and kept even if confirmation fails, until reset or
        // resetPaymentMethod clears it.
        _paymentMethod.value = paymentMethod
        scope.launch {
            try {
                try {
                    val res = service.confirmRecord(
                        ConfirmRecordMobileRequest(
                            clinicId = receptionModel.clinicId.value,
                            userBarcode = userModel.getActiveUserBarcode(),
                            userPhone = userModel.getActiveUserPhone(),
                            guid = _guid.value!!,
                            paymentType = paymentMethod.toPaymentType().type
                        )
                    )
                    // A server error text is appended to a fixed prefix; when there is none, a
                    // generic retry message is used.
                    if (res.success)
                        _isConfirmed.value = true
                    else
                        _errorMessage.value =
                            if (res.errorMessage != null)
                                "Невозможно подтвердить запись. ${res.errorMessage}"
                            else
                                "Невозможно подтвердить запись. Повторите попытку позднее"
                } catch (ex: Exception) {
                    _errorMessage.value = "Невозможно подтвердить запись. Ошибка: ${ex.message}"
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Runs only after a successful createRecord. It does not touch isLoading or errorMessage, and
     * any failure is only logged, so the booking flow never waits on it.
     */
    fun sendPromotionStatistics(promoId: Int){
        if (idr.value == null)
            return
        scope.launch {
                try {
                    service.onCreateRecordFromPromotion(
                        OnCreateRecordFromPromotionRequest(
                            clinicId = receptionModel.clinicId.value,
                            userBarcode = userModel.getActiveUserBarcode(),
                            userPhone = userModel.getActiveUserPhone(),
                            promoId = promoId,
                            recordIdr = idr.value!!
                        )
                    )
                } catch (ex: Exception) {
                    Log.e(TAG, "Failed to send promotion statistics: $ex")
                }
            }
    }

    /**
     * Works the same way as sendPromotionStatistics, but links the new record to a message id
     * instead of a promotion.
     */
    fun sendNotificationStatistics(messageId: Int){
        if (idr.value == null)
            return
        scope.launch {
            try {
                service.onCreateRecordFromMessage(
                    OnCreateRecordFromMessageRequest(
                        clinicId = receptionModel.clinicId.value,
                        userBarcode = userModel.getActiveUserBarcode(),
                        userPhone = userModel.getActiveUserPhone(),
                        messageId = messageId,
                        recordIdr = idr.value!!
                    )
                )
            } catch (ex: Exception) {
                Log.e(TAG, "Failed to send notification statistics: $ex")
            }
        }
    }
}
