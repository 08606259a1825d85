/*
 * Keeps one patient's identity document state in StateFlows and sends a new document to the
 * server. setCurrentUser loads the patient, document, IIAN, status and error text from the local
 * db. setIdentityDocument saves the document locally, marks it Sent, then sends it in a coroutine
 * and registers the returned action GUID. Failures set Error or InternalError, store that status
 * and broadcast IDENTITY_DOCUMENT_ERROR. A receiver registered in init waits for
 * SEND_IDENTITY_DOCUMENT_RESULT, reloads the patient and calls the listener; setCurrentUser must
 * run before setIdentityDocument, whose !! on the current user throws otherwise.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.requests.SendIdentityDataRequest
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.IdentityDocumentType
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.ErrorMessage
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper

// ViewModel для любых документов подтверждения личности
class IdentityDocumentViewModel(application: Application) : BaseViewModel(application) {
    private val TAG = "IdentityDocumentModel"

    /**
     * Shared instance that receives the action GUID from each successful send, keyed with the
     * client barcode.
     */
    private val actionsModel = ActionsService.getInstance()

    private val _currentUser = MutableStateFlow<UserDataModel?>(null)
    val currentUser: StateFlow<UserDataModel?> = _currentUser.asStateFlow()

    private val _currentUserDoc = MutableStateFlow<IdentityDocument?>(null)
    val currentUserIdentityDoc: StateFlow<IdentityDocument?> = _currentUserDoc.asStateFlow()

    private val _currentUserDocStatus = MutableStateFlow<ActionStatus?>(null)
    val currentUserIdentityDocStatus: StateFlow<ActionStatus?> = _currentUserDocStatus.asStateFlow()

    private val _currentUserDocError = MutableStateFlow<String?>(null)
    val currentUserIdentityDocError: StateFlow<String?> = _currentUserDocError.asStateFlow()

    private val _currentUserIIAN = MutableStateFlow<String?>(null)
    val currentUserIIAN: StateFlow<String?> = _currentUserIIAN.asStateFlow()

    /**
     * Read once when the ViewModel is built, so later changes to the setting are not picked up
     * here.
     */
    val legalAge = SettingsManager.getIntOption(application, medorgId, SettingType.MaxAgeForLegalPersonNeeded)

    // обработчик результата отправки документа
    private val _identityDocCallback = MutableStateFlow<((status: ActionStatus) -> Unit)?>(null)

    /**
     * Read-only view of the listener that idResultReceiver calls with the final status.
     */
    val identityDocumentCallback: StateFlow<((status: ActionStatus) -> Unit)?> = _identityDocCallback.asStateFlow()


    // обработчик ответа на отправку документа
    private val idResultReceiver = object : BroadcastReceiver() {
        // Reloading first means the callback gets the status re-read from the db, not the Sent
        // value set before the request.
        override fun onReceive(context: Context, intent: Intent) {
            // обновить данные текущего пользователя
            reloadUserData()

            // исполнение функции ожидания
            val callback = _identityDocCallback.value
            // A missing stored status is passed as Invalid; with no listener set, the result is
            // only used to refresh the flows.
            callback?.invoke(_currentUserDocStatus.value ?: ActionStatus.Invalid)
        }
    }


    init {
        // This action string must match the one broadcast when the server result arrives.
        val resultFilter = IntentFilter("ru.jalnezo.simedpatientcommon.models.actions.SEND_IDENTITY_DOCUMENT_RESULT")
        // RECEIVER_NOT_EXPORTED accepts only broadcasts from this app; registering on the
        // Application context ties the receiver to the process, not to a screen.
        ContextCompat.registerReceiver(application, idResultReceiver, resultFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }


    override fun onCleared() {
        // Without this the Application context would keep the receiver, and through it this
        // ViewModel, alive after clearing.
        getApplication<Application>().unregisterReceiver(idResultReceiver)
        super.onCleared()
    }


    // подготовить данные пользователя для отображения
    fun setCurrentUser(userId: Int) {
        // doc holds the document and the IIAN; docStatus holds the status and its error text.
        val doc = db.getUserIdentityDocument(userId)
        val docStatus = db.getUserIdentityDocumentStatus(userId)

        _currentUser.value = db.ReadPatient(userId)
        _currentUserDoc.value = doc.first
        _currentUserIIAN.value = doc.second
        _currentUserDocStatus.value = docStatus.first
        _currentUserDocError.value = docStatus.second
    }


    // установить документ подтверждения личности кандидата и отправить запрос на сервер
    fun setIdentityDocument(_doc: IdentityDocument, iian: String) {
        // найти и установить наименование типа документа
        val docName = getApplication<Application>().resources.getString(IdentityDocumentType.getTextId(_doc.docType)!!)
        // copy keeps every field of the given document and only replaces name with the localized
        // type title; a docType without a text id throws at the !! above.
        val doc = _doc.copy(name = docName)

        // обработать
        val id = _currentUser.value!!.PatientId
        // The document is saved locally before any network call; if saving fails, nothing is sent.
        val result = db.setIdentityDocument(id, doc, iian)

        // On a local save failure the status becomes InternalError with no error text, nothing is
        // written to the db and no coroutine starts.
        if (!result) {
            _currentUserDocStatus.value = ActionStatus.InternalError
            _currentUserDocError.value = null

            sendBroadcast("ru.jalnezo.simedpatientcommon.models.actions.IDENTITY_DOCUMENT_ERROR")
            return
        }

        // обновить состояние
        _currentUserDoc.value = doc
        _currentUserIIAN.value = iian
        _currentUserDocStatus.value = ActionStatus.Sent
        _currentUserDocError.value = null

        // отправить
        val clientId = getUserBarcode(_currentUser.value!!.PatientId)
        // Everything inside runs later; errors from the request never reach the caller of
        // setIdentityDocument.
        scope.launch {
            try {
                // сформировать запрос
                val docType = doc.toRequest()

                // отправить запрос
                val phone = db.getMainUser().Phone
                // An empty IIAN is sent as null rather than as an empty string.
                val documentRequest = SendIdentityDataRequest(medorgId, clientId, phone, iian.ifEmpty { null }, null, docType)

                // Only a successful response reaches registerAction; any thrown error skips it and
                // goes to the catch blocks.
                val response = service.sendClientIdentityData(documentRequest)

                // зарегистрировать действие
                actionsModel.registerAction(response.actionGUID, clientId, PatientActionType.send_identity_data_request)
            }
            catch (httpEx: HttpException)
            {
                // разобрать ошибку
                var errorMessage: String? = null

                // машиночитаемое сообщение об ошибке
                if (httpEx.code() == 400) {
                    // A missing body becomes an empty string, so parsing still runs and may give
                    // no object.
                    val errorText = httpEx.response()?.errorBody()?.string() ?: ""
                    val errorObject = JsonHelper<ErrorMessage>().ImportFromJSON(errorText, ErrorMessage::class.java)

                    // Only the message of a parsed 400 body counts as a server-side explanation.
                    if (errorObject != null) errorMessage = errorObject.message
                }

                // Example: a 400 with a parsed message gives Error with that text; a 500, or a 400
                // with no usable body, gives InternalError with the generic localized text.
                if (errorMessage != null) {
                    _currentUserDocStatus.value = ActionStatus.Error
                    _currentUserDocError.value = errorMessage
                }
                else {
                    _currentUserDocStatus.value = ActionStatus.InternalError
                    _currentUserDocError.value = getApplication<Application>().resources.getString(R.string.identity_doc_unknown_error)
                }

                // Stored so that a later setCurrentUser or reload shows the failure instead of
                // Sent.
                db.setUserIdentityDocumentStatus(id, _currentUserDocStatus.value, _currentUserDocError.value)

                // отправить сигнал на обработку
                sendBroadcast("ru.jalnezo.simedpatientcommon.models.actions.IDENTITY_DOCUMENT_ERROR")
            }
            catch (ex: Exception)
            {
                // зафиксировать ошибку
                _currentUserDocStatus.value = ActionStatus.InternalError
                // Any other failure, such as no network or a bad response, is treated like an
                // unknown HTTP error.
                _currentUserDocError.value = getApplication<Application>().resources.getString(R.string.identity_doc_unknown_error)

                db.setUserIdentityDocumentStatus(id, _currentUserDocStatus.value, _currentUserDocError.value)

                // отправить сигнал на обработку
                sendBroadcast("ru.jalnezo.simedpatientcommon.models.actions.IDENTITY_DOCUMENT_ERROR")
            }
        }
    }


    // установить обработчик ответа на отправку документа подтверждения личности
    fun setIdentityDocumentResultListener(callback: ((status: ActionStatus) -> Unit)?) {
        // Replaces any earlier listener; passing null stops result callbacks.
        _identityDocCallback.value = callback
    }


    // перезагрузить данные пользователя
    private fun reloadUserData() {
        // перечитать данные пользователя
        if (_currentUser.value != null) setCurrentUser(_currentUser.value!!.PatientId)
    }
}
