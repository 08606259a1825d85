/*
 * Holds the form state for requesting a tax certificate: payer, patient, their identity documents,
 * the payer's INN, the year and the email, each exposed read-only as a StateFlow. Setters update
 * these flows, and most of them re-query the database to see whether a matching request already
 * exists. requestCertificate validates the form and then does one of two things. It either asks
 * the UI to set an identity document for the payer or the patient through setIdForUser and
 * setIdForPayer, or it sends the request in a coroutine, records it and publishes the outcome
 * through status and isSending. A broadcast receiver, active between registerReceivers and
 * unregisterReceivers, reloads both documents when a document-result broadcast arrives.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.core.content.ContextCompat
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.requests.GetTaxationRequest
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.entities.TaxCertificate
import ru.jalnezo.simedpatientcommon.core.entities.TaxationOrderType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.entities.toTaxationPerson
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

class TaxationRequestViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Shared action tracker; after a successful send the returned action GUID is registered here
     * before the local record is written.
     */
    private val actionsModel = ActionsService.getInstance()

    /**
     * Payer and patient both start as the current user, and the INN and document flows below are
     * derived from that at construction; reset() restores the same starting point later.
     */
    private val _payer = MutableStateFlow(db.currentUser) // Плательщик
    private val _payerInn = MutableStateFlow(_payer.value?.Inn ?: "") // ИНН плательщика
    private val _payerDoc = MutableStateFlow(getIdentityDoc(_payer.value)) //Документ плательщика
    private val _patient = MutableStateFlow(db.currentUser) //Пациент
    private val _patientDoc = MutableStateFlow(getIdentityDoc(_patient.value)) // Документ пациента
    private val _year = MutableStateFlow("") // Запрашиваемый год справки
    private val _email = MutableStateFlow("") // Эл.почта для отпраки
    private val _status = MutableStateFlow<ActionStatus?>(null) // Сюда возвращается статус отправки запроса
    private val _isSending = MutableStateFlow(false) // Отправляется ли запрос
    /**
     * 0 means no document dialog; a non-zero PatientId tells the UI to open the document dialog
     * for that user. Cleared by hideSetIdDocDialog and reset.
     */
    private val _setIdForUser = MutableStateFlow(0) // ID пользователя, для которого запрашивается удостоверение
    private val _setIdForPayer = MutableStateFlow(false) // true, когда удостоверение устанавливается у плательщика
    private val _continueRequest = MutableStateFlow(false) // Продолжение запроса справки
    private val _hasActiveRequest = MutableStateFlow(false) // Есть ли активный запрос
    private val _requestError = MutableStateFlow<String?>(null) // Ошибка валидации запроса

    // Открытые поля
    val payer: StateFlow<UserDataModel?> = _payer.asStateFlow()
    val payerInn: StateFlow<String> = _payerInn.asStateFlow()
    val payerDoc: StateFlow<IdentityDocument?> = _payerDoc.asStateFlow()
    val patient: StateFlow<UserDataModel?> = _patient.asStateFlow()
    val patientDoc: StateFlow<IdentityDocument?> = _patientDoc.asStateFlow()
    val year: StateFlow<String> = _year.asStateFlow()
    val email: StateFlow<String> = _email.asStateFlow()
    val requestError: StateFlow<String?> = _requestError.asStateFlow()
    val setIdForUser: StateFlow<Int> = _setIdForUser.asStateFlow()
    val setIdForPayer: StateFlow<Boolean> = _setIdForPayer.asStateFlow()
    val isContinueRequest: StateFlow<Boolean> = _continueRequest.asStateFlow()
    val hasActiveRequest: StateFlow<Boolean> = _hasActiveRequest.asStateFlow()
    val isSending: StateFlow<Boolean> = _isSending.asStateFlow()
    val status: StateFlow<ActionStatus?> = _status.asStateFlow()

    private val identityDocResultReceiver =
        object : BroadcastReceiver() {
            // Any matching broadcast reloads both documents from the database. The payer is
            // reloaded only when its PatientId is positive, because a payer without a stored id
            // has no document there. Exceptions are swallowed so the receiver cannot crash the
            // app.
            override fun onReceive(context: Context, intent: Intent) {
                try {
                    _payer.value?.let { u ->
                        if (u.PatientId > 0) _payerDoc.value = db.getUserIdentityDocument(u.PatientId)?.first
                    }
                    _patient.value?.let { u ->
                        _patientDoc.value = db.getUserIdentityDocument(u.PatientId)?.first
                    }
                } catch (_: Exception) {
                }
            }
        }

    override fun registerReceivers() {
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, and the action string
        // must match the one the sender uses.
        ContextCompat.registerReceiver(
            getApplication(),
            identityDocResultReceiver,
            IntentFilter("ru.jalnezo.simedpatientcommon.models.actions.SEND_IDENTITY_DOCUMENT_RESULT"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun unregisterReceivers() {
        // Android throws when unregistering a receiver that is not registered; the exception is
        // swallowed, so calling this twice is harmless.
        try {
            getApplication<Application>().unregisterReceiver(identityDocResultReceiver)
        } catch (_: Exception) {
        }
    }

    /**
     * Overwrites email and INN with the user's own values, or empty strings for null. The document
     * is reloaded only when exists is true; otherwise the previous payerDoc stays. A null user
     * leaves the document and the active-request flag untouched.
     */
    fun setPayer(user: UserDataModel?, exists: Boolean = false) {
        _payer.value = user
        _email.value = user?.Email ?: ""
        _payerInn.value = user?.Inn ?: ""
        user?.let {
            if (exists)
                _payerDoc.value = db.getUserIdentityDocument(it.PatientId)?.first
            checkHasActiveRequest()
        }
    }

    fun setPayerDoc(doc: IdentityDocument?) {
        _payerDoc.value = doc
    }

    fun setPayerInn(value: String) {
        _payerInn.value = value
    }

    /**
     * Unlike setPayer, this always reloads the patient document; a null user only clears the
     * patient and skips the active-request check.
     */
    fun setPatient(user: UserDataModel?) {
        _patient.value = user
        user?.let {
            _patientDoc.value = db.getUserIdentityDocument(it.PatientId)?.first
            checkHasActiveRequest()
        }
    }

    fun setYear(value: String) {
        _year.value = value
        // Runs on every edit, so partial input such as "20" is checked against the database too;
        // non-numeric input just yields false.
        checkHasActiveRequest()
    }

    fun setEmail(value: String) {
        // Caps the address at 128 characters; for example, a 130-character input keeps its first
        // 128.
        _email.value = value.take(128)
    }

    fun hideSetIdDocDialog() {
        _setIdForUser.value = 0
    }

    fun setContinueRequestCertificate(on: Boolean) {
        _continueRequest.value = on
    }

    // Сбрасывает состояние к значениям «по умолчанию» с текущим основным пользователем
    // defaultYear если больше 0, то заполняет поле ввода года в форме
    fun reset(defaultYear: Int = 0) {
        val mainUser = db.currentUser
        val doc = getIdentityDoc(mainUser)
        _patient.value = mainUser
        _patientDoc.value = doc
        _payer.value = mainUser
        _payerDoc.value = doc
        _payerInn.value = mainUser.Inn ?: ""
        // Decimal string, so 2023 becomes "2023"; 0 or a negative value leaves the field empty.
        _year.value = if (defaultYear > 0) defaultYear.toString(10) else ""
        _setIdForUser.value = 0
        _status.value = null
        _requestError.value = null
        checkHasActiveRequest()
    }

    fun resetError() {
        _requestError.value = null
    }

    /**
     * Returns false only for the validation errors written to requestError. True means either a
     * document dialog was requested or sending has started, and the send result arrives later
     * through status.
     */
    fun requestCertificate(): Boolean {
        _requestError.value = null

        // Проверка заполнения данных заявителя (плательщика) и пациента
        val payer = _payer.value ?: run {
            _requestError.value = "не указан плательщик"
            return false
        }
        val patient = _patient.value ?: run {
            _requestError.value = "не указан пациент"
            return false
        }

        // toInt throws on "" or on non-digit input such as "20a3", which maps to the year error.
        val year = try {
            _year.value.toInt()
        } catch (_: Exception) {
            _requestError.value = "указан некорректный год"
            return false
        }

        val email = _email.value

        // Проверка наличия документов
        _continueRequest.value = false

        // Получить актуальные статусы удостоверения у плаптельщика и пациента
        val payerDocStatus =
            if (payer.PatientId > 0)
                // A payer with no positive PatientId counts as Success, so for such a payer only
                // the presence of payerDoc or an INN matters.
                db.getUserIdentityDocumentStatus(payer.PatientId)?.first
            else
                ActionStatus.Success

        val patientDocStatus = db.getUserIdentityDocumentStatus(patient.PatientId)?.first

        // The payer passes with either a document whose status is Success or any non-empty INN.
        // For example, no document but INN "7701" still passes.
        val eitherInnOrDocExist =
            (_payerDoc.value != null && payerDocStatus == ActionStatus.Success) ||
                    _payerInn.value.isNotEmpty()

        // The payer is checked before the patient, so at most one document dialog is requested per
        // call.
        if (!eitherInnOrDocExist) {
            // У плательщика нет документа установлены
            _setIdForPayer.value = true
            _setIdForUser.value = payer.PatientId
        } else if (_patientDoc.value == null || patientDocStatus != ActionStatus.Success) {
            // У пациента нет установленного документа
            _setIdForPayer.value = false
            // Falls back to 0 (no dialog) if the patient flow has been cleared since the check
            // above.
            _setIdForUser.value = _patient.value?.PatientId ?: 0
        } else {
            // Отправка запроса
            _isSending.value = true
            // isSending is set before launching so the UI shows progress at once; the finally
            // block always clears it.
            scope.launch {
                try {
                    val start = System.currentTimeMillis()

                    // Получим штрих-коды. Если будет ошибка, то запрос не перейдет на сервер
                    val payerBarcode =
                        if (payer.PatientId > 0)
                            getUserBarcode(payer.PatientId)
                        else
                            null
                    val patientBarcode = getUserBarcode(patient.PatientId)

                    // The family role is sent only when payer and patient are different people;
                    // fromInt may give null for an unknown role value.
                    val patientRole =
                        if (payer.PatientId != patient.PatientId) FamilyRole.fromInt(patient.Role)?.text else null

                    // Создание запроса
                    val actionRequest = GetTaxationRequest(
                        medOrgId = medorgId,
                        mainUserBarcode = getMainUserBarcode(),
                        mainUserPhone = getMainUserPhone(),
                        payer = payer.toTaxationPerson(payerBarcode, _payerDoc.value?.toRequest(), _payerInn.value),
                        patient = patient.toTaxationPerson(patientBarcode, _patientDoc.value?.toRequest()),
                        year = year,
                        familyRole = patientRole,
                        email = if (email.isBlank()) null else email,
                    )

                    // Отправка запроса на сервер
                    val rsp = service.getTaxation(actionRequest)
                    // The action is registered before the local record is written; if the database
                    // write then fails, status is still Error even though the server accepted the
                    // request.
                    actionsModel.registerAction(rsp.actionGUID, getMainUserBarcode(), PatientActionType.get_taxation_request)

                    // Запись для отправленного запроса в бд
                    db.addTaxation(
                        TaxCertificate(
                            guid = rsp.actionGUID,
                            userId = patient.PatientId,
                            reqYear = year,
                            orderType = TaxationOrderType.getByYear(year),
                            status = ActionStatus.Sent,
                            payerName = payer.FIO(),
                            payerBirthday = payer.getBirthdateString(),
                            requestDate = Date().time / 1000,
                        )
                    )

                    // Показывать отправку не меньше 750 мс
                    val duration = System.currentTimeMillis() - start
                    // Worked example: a send taking 300 ms waits another 450 ms; one taking 900 ms
                    // does not wait.
                    if (duration < 750)
                        delay(750 - duration)

                    // Success is reported only after every step above finished without an
                    // exception.
                    _status.value = ActionStatus.Success
                } catch (e: Exception) {
                    Log.e("Taxation", "Unable to create taxation request: ${e.message}")
                    _status.value = ActionStatus.Error
                } finally {
                    _isSending.value = false
                }
            }
        }
        return true
    }

    // Сохраняет ИНН плательщика в БД
    fun updatePayerInn() {
        // A payer without a positive PatientId is not a stored user, so its INN lives only in this
        // view model.
        val userId = _payer.value?.PatientId ?: 0
        if (userId <= 0)
            return
        try {
            db.setUserInn(userId, _payerInn.value)
        } catch (e: Exception) {
            Log.e("TaxRequest", "Failed to update user inn: ${e.message}")
        }
    }

    private fun getIdentityDoc(u: UserDataModel?): IdentityDocument? {
        // Null user gives a null document; otherwise this takes the first component of the
        // database's document pair.
        return u?.let { db.getUserIdentityDocument(u.PatientId)?.first }
    }

    // Проверка на то, что такой запрос уже есть в БД
    private fun checkHasActiveRequest() {
        // Matches the patient by id but the payer by full name and birthdate string, the same
        // values written into TaxCertificate when a request is sent.
        val patient = _patient.value
        val payer = _payer.value
        val year = _year.value.toIntOrNull()
        _hasActiveRequest.value =
            if (patient != null && payer != null && _year.value.isNotEmpty() && year != null) {
                db.hasActiveTaxationRequest(
                    patient.PatientId,
                    year,
                    payer.FIO(),
                    payer.getBirthdateString(),
                )
            } else
                false
    }
}
