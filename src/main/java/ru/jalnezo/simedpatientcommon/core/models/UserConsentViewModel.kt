/*
 * Runs the consent and contract step before a reception is paid for. createReceptionOrder or
 * createInternetReceptionOrder first picks the print form type through getPrintFormType, then asks
 * the service for an order document and payment, and publishes the results or an error through
 * read-only state flows. Those flows, together with the current user, record GUID, idr and sign
 * code, form one shared state. Each new order clears that state, and reset clears it too. After
 * setSignCode, getPaymentIntent packs this state into an intent. When the payment-complete
 * broadcast arrives, paymentResultReceiver passes its extras to signReceptionDocuments, which
 * works only while registerReceivers is in effect.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log

import androidx.core.content.ContextCompat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.Order
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.orderPayment.OrderPaymentActivity
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.requests.CreateOrderRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetClientCardInfoRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.IRCreateOrderRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.OrderPrintFormType
import ru.jalnezo.simedpatientcommon.core.api.requests.SignReceptionDocumentRequest
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData
import ru.jalnezo.simedpatientcommon.core.entities.PersonInfo
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

class UserConsentViewModel(application: Application) : BaseViewModel(application) {
    private val TAG = "UserConsentViewModel"

    private val actionsModel: ActionsService = ActionsService.getInstance()

    /**
     * Age limit from the medorg settings. A patient whose age is below it gets the main user's
     * data attached as legal person, in orders and when signing. For example, with a limit of 18,
     * a 15-year-old's order carries the main user's data.
     */
    private val legalAge = SettingsManager.getIntOption(
        application,
        medorgId,
        SettingType.MaxAgeForLegalPersonNeeded
    )
    val useDocSigning = SettingsManager.getBooleanOption(
        application,
        medorgId,
        SettingType.UseEDocumentSigning
    )
    /**
     * When this is false, getPrintFormType returns TovCheck at once, with no database or network
     * call.
     */
    private val useLongContractSigning = SettingsManager.getBooleanOption(
        application,
        medorgId,
        SettingType.UseLongPersonContract
    )
    val requireScrollToBottom = SettingsManager.getBooleanOption(
        application,
        medorgId,
        SettingType.RequireScrollToBottomContractForSigning
    )

    private val _orderDocument = MutableStateFlow<DocumentData?>(null)
    private val _orderError = MutableStateFlow<String?>(null)
    private val _orderPayment = MutableStateFlow<Order?>(null)
    /**
     * Unlike the other flows, reset does not clear this one, so it keeps the last chosen form type
     * until the next order sets it.
     */
    private val _orderPrintFormType = MutableStateFlow(OrderPrintFormType.TovCheck)
    private val _currentUserId = MutableStateFlow<Int?>(null)
    private val _currentRecordGUID = MutableStateFlow<String?>(null)
    /**
     * Set only by createInternetReceptionOrder. It is used there to detect repeated calls and
     * stale responses.
     */
    private val _currentIdr = MutableStateFlow<Int?>(null)
    /**
     * Kept without a public flow; it is read through getSignCode and put into the payment intent.
     */
    private val _signCode = MutableStateFlow<String?>(null)

    val orderDocument: StateFlow<DocumentData?> = this._orderDocument.asStateFlow()
    val orderError: StateFlow<String?> = this._orderError.asStateFlow()
    val orderPayment: StateFlow<Order?> = this._orderPayment.asStateFlow()
    val orderPrintFormType: StateFlow<OrderPrintFormType> = this._orderPrintFormType.asStateFlow()
    val currentUserId: StateFlow<Int?> = this._currentUserId.asStateFlow()
    val currentRecordGUID: StateFlow<String?> = this._currentRecordGUID.asStateFlow()

    /**
     * The extra names are the same keys getPaymentIntent writes. A missing userId becomes 0. A
     * missing recordGUID or code makes signReceptionDocuments return without doing anything.
     */
    private val paymentResultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            signReceptionDocuments(
                intent.getIntExtra("userId", 0),
                intent.getStringExtra("recordGUID"),
                intent.getStringExtra("code")
            )
        }
    }

    override fun registerReceivers() {
        // RECEIVER_NOT_EXPORTED lets this receiver get only broadcasts sent from within the app.
        ContextCompat.registerReceiver(
            getApplication(),
            paymentResultReceiver,
            IntentFilter("ru.jalnezo.order_payment_complete"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun unregisterReceivers() {
        // Unregistering a receiver that is not registered throws. The exception is swallowed, so
        // this can be called more than once or before any registration.
        try {
            getApplication<Application>().unregisterReceiver(paymentResultReceiver)
        } catch (_: Exception) {
        }
    }

    fun reset() {
        _currentUserId.value = null
        _currentRecordGUID.value = null
        _currentIdr.value = null
        _orderDocument.value = null
        _orderPayment.value = null
        _orderError.value = null
        _signCode.value = null
    }

    fun setSignCode(code: String) {
        _signCode.value = code
    }

    fun getSignCode(): String? = _signCode.value

    fun createReceptionOrder(
        user: UserDataModel,
        recordGUID: String,
        sourceType: Int
    ) {
        // Skips a repeated request for the same record once a document has loaded. If the earlier
        // attempt failed and left the document null, the call goes ahead and retries.
        if (recordGUID == _currentRecordGUID.value && _orderDocument.value != null) return

        // State is cleared before the coroutine starts, so observers never see the previous
        // record's document, payment or error next to the new record GUID.
        _currentUserId.value = user.PatientId
        _currentRecordGUID.value = recordGUID
        _currentIdr.value = null
        _orderDocument.value = null
        _orderPayment.value = null
        _orderError.value = null
        _signCode.value = null

        scope.launch {
            // Called outside try. A null result means the contract check failed or an identity
            // document is missing, and the next lines turn it into a user-facing error.
            val printFormType = getPrintFormType(user)

            try {
                if (printFormType == null) {
                    throw Exception("Не удалось запросить договор. Проверьте соединение с интернетом и повторите попытку.")
                }
                _orderPrintFormType.value = printFormType
                val mainUser = db.getMainUser()
                val req = CreateOrderRequest(
                    medorgId,
                    userBarcode = getUserBarcode(user.PatientId),
                    phone = mainUser.Phone,
                    surname = user.Surname,
                    name = user.Name,
                    patronymic = user.Patronymic,
                    birthdateString = user.birthdateString,
                    sexString = user.sexString,
                    recordGUID = recordGUID,
                    sourceType = sourceType,
                    identityDocument = if (orderPrintFormType.value == OrderPrintFormType.TovCheckPersonContract)
                        db.getUserIdentityDocument(user.PatientId).first.toRequest()
                    else
                        null,
                    formType = _orderPrintFormType.value.type
                )
                if (user.age < legalAge) {
                    req.legalPerson =
                        getMainUserInfo(orderPrintFormType.value == OrderPrintFormType.TovCheckPersonContract)
                }
                val service = this@UserConsentViewModel.service
                val rsp = service.createReceptionOrder(req)
                // Another call may have switched to a different record while the request was in
                // flight. In that case this response is dropped so it cannot overwrite the newer
                // state.
                if (_currentRecordGUID.value != recordGUID) return@launch
                _orderDocument.value = rsp.document
                _orderPayment.value = rsp.order
            } catch (ex: Exception) {
                Log.e(TAG, ex.toString())
                // The message is shown as is. The fallback keeps the error non-null for exceptions
                // that have no message.
                _orderError.value = ex.message ?: ex.toString()
            }
        }
    }

    fun createInternetReceptionOrder(user: UserDataModel, idr: Int) {
        val currentIdr = _currentIdr.value
        // A new request is made when there is no current idr, when a different idr is asked for,
        // or when the earlier attempt left no document.
        if (currentIdr == null || currentIdr != idr || _orderDocument.value == null) {
            _currentUserId.value = user.PatientId
            _currentIdr.value = idr
            _currentRecordGUID.value = null
            _orderDocument.value = null
            _orderPayment.value = null
            _orderError.value = null
            _signCode.value = null
            scope.launch {
                val printFormType = getPrintFormType(user)
                try {
                    if (printFormType == null) {
                        throw Exception("Не удалось запросить договор. Проверьте соединение с интернетом и повторите попытку.")
                    }
                    _orderPrintFormType.value = printFormType
                    val req = IRCreateOrderRequest(
                        medorgId,
                        surname = user.Surname,
                        name = user.Name,
                        patronymic = user.Patronymic,
                        birthdateString = user.birthdateString,
                        sexString = user.sexString,
                        formType = _orderPrintFormType.value.type,
                        idr = idr
                    )
                    if (_orderPrintFormType.value == OrderPrintFormType.TovCheckPersonContract)
                        req.identityDocument =
                            db.getUserIdentityDocument(user.PatientId).first.toRequest()

                    if (user.age < legalAge) {
                        req.legalPerson =
                            getMainUserInfo(orderPrintFormType.value == OrderPrintFormType.TovCheckPersonContract)
                    }
                    val service = this@UserConsentViewModel.service
                    val rsp = service.createWebOrder(req)
                    // Drops the response if a newer internet order changed the idr meanwhile.
                    if (_currentIdr.value != idr) return@launch
                    _orderDocument.value = rsp.document
                    _orderPayment.value = rsp.order
                    // The internet flow gets its record GUID only from the response.
                    // getPaymentIntent and the later signing need this GUID.
                    _currentRecordGUID.value = rsp.internetEntryGUID
                } catch (ex: Exception) {
                    Log.e(TAG, ex.toString())
                    _orderError.value = ex.message ?: ex.toString()
                }
            }
        }
    }

    fun signReceptionDocuments(
        userId: Int, recordId: String?, code: String?,
        requestType: Int = 1
    ) {
        // The receiver can pass nulls from missing extras, so the call ends here without signing.
        if (recordId == null || code == null) return
        // These database reads run on the calling thread, before the coroutine starts.
        val mainUser = db.getMainUser()
        val user = db.ReadPatient(userId)
        val userBarcode = getUserBarcode(userId)
        scope.launch {
            try {
                val service = this@UserConsentViewModel.service
                val request = SignReceptionDocumentRequest(
                    medorgId,
                    statusUserBarcode = userBarcode,
                    phone = mainUser.Phone,
                    recordGUID = recordId,
                    requestType = requestType,
                    code = code,
                    contractMainUserBarcode = if (user.age < this@UserConsentViewModel.legalAge)
                        getUserBarcode(mainUser.PatientId)
                    else
                        userBarcode
                )
                val rsp = service.signReceptionDocument(request)
                // Registers the returned action, then records it in the database against the
                // record and user. Only after that does it broadcast, so listeners can look the
                // entry up.
                actionsModel.registerAction(
                    rsp.actionGUID,
                    userBarcode,
                    PatientActionType.sign_reception_document_request
                )
                db.addReceptionSignEntry(recordId, rsp.actionGUID, userId)
                sendBroadcast("ru.jalnezo.simedpatientcommon.models.actions.SIGN_RECEPTION_DOCUMENT_RESULT")
            } catch (ex: Exception) {
                // Failures are only logged. No flow changes, so the UI gets no error state from
                // signing.
                Log.e(TAG, "Failed to sign reception documents: $ex")
            }
        }
    }

    /**
     * Finds the patient by barcode and resends signing with request type 2 and the fixed code
     * shown. It goes through the same path as a payment-triggered signing.
     */
    fun updateReceptionDocuments(userBarcode: String, recordId: String) {
        val user = db.getUserFromBarcode(medorgId, userBarcode)
        signReceptionDocuments(
            user.PatientId,
            recordId,
            "0000",
            2
        )
    }

    fun getPaymentIntent(): Intent? {
        // Returns null until an order with payment data has loaded. The other extras may still be
        // null, for example when no sign code has been set.
        if (_orderPayment.value == null) return null
        val paymentIntent = Intent(getApplication(), OrderPaymentActivity::class.java)
        paymentIntent.putExtra("payment_url", _orderPayment.value?.paymentUrl)
        paymentIntent.putExtra("recordGUID", _currentRecordGUID.value)
        paymentIntent.putExtra("userId", _currentUserId.value)
        paymentIntent.putExtra("code", _signCode.value)
        paymentIntent.putExtra(
            "signContract",
            _orderPrintFormType.value == OrderPrintFormType.TovCheckPersonContract
        )
        return paymentIntent

    }

    /**
     * A contract status stored in the database decides first: Success or Sent means no signing is
     * needed, and any other status means it is. With no stored status, the service's client card
     * info decides, and a failed request returns null. If signing is needed but the patient has no
     * identity document, or the lookup throws, the result is also null. For example, a stored
     * status other than Success or Sent, with an identity document present, gives
     * TovCheckPersonContract.
     */
    private suspend fun getPrintFormType(user: UserDataModel): OrderPrintFormType? {
        if (!useLongContractSigning) return OrderPrintFormType.TovCheck
        var needSigning: Boolean
        val contractStatus = db.getUserContractStatus(user.PatientId).first
        needSigning = if (contractStatus == null)
            try {
                val service = this@UserConsentViewModel.service
                val request = GetClientCardInfoRequest(
                    medorgId,
                    userBarcode = getUserBarcode(user.PatientId),
                    phone = user.Phone
                )
                val result = service.getClientCardInfo(request)
                !result.contractSigned
            } catch (_: Exception) {
                // Returns null from the whole function, not only from the try expression, so
                // needSigning is never assigned on failure.
                return@getPrintFormType null
            }
        else {
            contractStatus != ActionStatus.Success && contractStatus != ActionStatus.Sent
        }
        try {
            if (needSigning && db.getUserIdentityDocument(user.PatientId).first == null) {
                return null
            }
        } catch (_: Exception) {
            return null
        }
        return if (needSigning) OrderPrintFormType.TovCheckPersonContract else OrderPrintFormType.TovCheck
    }

    /**
     * Builds the legal-person block from the main user's own data. The main user's identity
     * document is added only when a person contract is being signed.
     */
    private fun getMainUserInfo(includeIdentityDocument: Boolean): PersonInfo {
        val mainUser = db.getMainUser()
        return PersonInfo(
            surname = mainUser.Surname,
            name = mainUser.Name,
            patronymic = mainUser.Patronymic,
            birthdateString = mainUser.birthdateString,
            sexString = mainUser.sexString,
            identityDocument = if (includeIdentityDocument)
                db.getUserIdentityDocument(mainUser.PatientId).first.toRequest()
            else
                null,
            userBarcode = getUserBarcode(mainUser.PatientId)
        )
    }
}
