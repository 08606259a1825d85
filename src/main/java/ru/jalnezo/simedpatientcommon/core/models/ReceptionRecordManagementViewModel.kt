/*
 * Holds the screen state for one selected reception record: its sign status, signed documents,
 * questionnaires, completed forms and the outcome of a cancel request. setCurrentUser must be
 * called before questionnaire loading, reviews or cancelling can run, because each of these needs
 * both the user and a selected reception GUID. setCurrentReception reads sign data from the local
 * database right away and, if the setting allows, starts a background load of questionnaires. A
 * broadcast receiver registered in init re-runs that selection whenever a matching broadcast
 * arrives, and it stays registered until onCleared. The UI reads all results through read-only
 * StateFlows.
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

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.requests.CancelRecordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CompletedFormsForReceptionRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.QuestionnairesListForReceptionRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SetReviewRequest
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.CompletedFormInfo
import ru.jalnezo.simedpatientcommon.core.entities.Questionary
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper

class ReceptionRecordManagementViewModel(application: Application) : BaseViewModel(application) {
    private val TAG = "ReceptionRecordModel"
    /**
     * Used only by cancelCurrentReception, to register the action returned by a successful cancel
     * call.
     */
    private val actionsModel = ActionsService.getInstance()

    // Private mutable state flows
    private val _currentUser = MutableStateFlow<UserDataModel?>(null)
    /**
     * Null means no reception is selected, and every loader checks this before doing any work.
     */
    private val _currentGUID = MutableStateFlow<String?>(null)
    private val _receptionDocsStatus = MutableStateFlow<ActionStatus?>(null)
    private val _receptionDocsError = MutableStateFlow<String?>(null)
    private val _receptionDocs = MutableStateFlow<List<ReceptionDocumentEntity>?>(null)
    private val _isRepeat = MutableStateFlow(false)
    /**
     * Never exposed as a flow; its text only reaches the caller through sendReview's error
     * callback.
     */
    private val _reviewError = MutableStateFlow<String?>(null)
    /**
     * Has three states: null while no cancel result exists for the current reception, true on
     * success and false on failure.
     */
    private val _cancelSuccess = MutableStateFlow<Boolean?>(null)
    private val _isQuestionnairesLoading = MutableStateFlow(false)
    private val _questionnairesError = MutableStateFlow<String?>(null)
    private val _questionnaires = MutableStateFlow<List<Questionary>>(emptyList())
    private val _completedForms = MutableStateFlow<List<CompletedFormInfo>>(emptyList())

    // Public immutable state flows
    val currentGUID = _currentGUID.asStateFlow()
    val receptionDocsStatus = _receptionDocsStatus.asStateFlow()
    val receptionDocsError = _receptionDocsError.asStateFlow()
    val receptionDocs = _receptionDocs.asStateFlow()
    val isRepeat = _isRepeat.asStateFlow()
    val isCancelRequestSuccess = _cancelSuccess.asStateFlow()
    val questionnaires = _questionnaires.asStateFlow()
    val completedForms = _completedForms.asStateFlow()
    val isQuestionnairesLoading = _isQuestionnairesLoading.asStateFlow()
    val questionnairesError = _questionnairesError.asStateFlow()

    /**
     * Read once when the model is built, so changing the setting later does not affect this
     * instance.
     */
    private val useQuestionary = SettingsManager.getBooleanOption(application, SettingType.UseQuestionary)

    private val appContext: Context = application

    /**
     * Each questionnaire load increments this number, and a coroutine writes its results only
     * while its own number is still the latest one. Volatile makes the newest value visible to the
     * coroutine threads.
     */
    @Volatile
    private var questionnairesRequest = 0

    // BroadcastReceiver for reception results
    private val signReceptionResultReceiver = object : BroadcastReceiver() {
        // Any non-null intent triggers a reload, whichever of the two registered actions it
        // carries.
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                reloadCurrentReception()
            }
        }
    }

    init {
        // Register the broadcast receiver
        val filter = IntentFilter().apply {
            addAction("ru.jalnezo.simedpatientcommon.models.actions.SIGN_RECEPTION_DOCUMENT_RESULT")
            addAction("ru.jalnezo.reception_record")
        }
        // Registered on the application context, not on an activity, so onCleared has to
        // unregister it explicitly. RECEIVER_NOT_EXPORTED keeps other apps from delivering
        // broadcasts to it.
        ContextCompat.registerReceiver(
            application,
            signReceptionResultReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    fun setCurrentUser(user: UserDataModel) {
        _currentUser.value = user
    }

    fun setCurrentReception(guid: String) {
        // The triple holds the status, the error text and the repeat flag, in that order, and they
        // are copied into the three flows below.
        val signStatus = db.getReceptionSignStatus(guid)
        _currentGUID.value = guid
        _receptionDocsStatus.value = signStatus.first
        _receptionDocsError.value = signStatus.second
        _isRepeat.value = signStatus.third
        _receptionDocs.value = db.getReceptionSignedDocuments(guid)
        // The previous reception's cancel result and questionnaire data are cleared here, so they
        // are never shown next to the new GUID while the reload is running.
        _cancelSuccess.value = null
        _isQuestionnairesLoading.value = false
        _questionnaires.value = emptyList()
        _completedForms.value = emptyList()
        _questionnairesError.value = null

        if (useQuestionary)
            getQuestionnairesForCurrentReception()
    }

    /**
     * Clears only the selection and sign data. The user, the questionnaire lists and their error
     * keep their last values.
     */
    fun resetCurrentReception() {
        _currentGUID.value = null
        _receptionDocsStatus.value = null
        _receptionDocsError.value = null
        _receptionDocs.value = null
        _isRepeat.value = false
        _cancelSuccess.value = null
    }

    fun getQuestionnairesForCurrentReception() {
        val guid = _currentGUID.value
        val user = _currentUser.value
        if (guid != null && user != null) {
            // For example, a first call gets 1 and a second call made before it finishes gets 2.
            // When the first load completes, 1 no longer equals 2, so its results, error and
            // loading flag are all discarded.
            val request = ++questionnairesRequest
            scope.launch {
                try {
                    val patientPhone = getMainUserPhone()
                    val patientId = getUserBarcode(user.PatientId)

                    // The loading flag is raised only after the phone and barcode lookups have
                    // succeeded. If a lookup fails, only the error is set.
                    if (request == questionnairesRequest) {
                        _questionnairesError.value = null
                        _isQuestionnairesLoading.value = true
                    }

                    val questionnaires = service.getQuestionnairesListForReception(
                        QuestionnairesListForReceptionRequest(medorgId, patientId, patientPhone, guid)
                    ).questionnaires

                    // Sorting by input date first means associateBy, which keeps the last entry
                    // for each key, ends up holding the newest form. For example, if two forms
                    // share a questionaryId, the later one wins. The result is then ordered by
                    // questionaryId.
                    val completedForms = service.getCompletedFormsForReception(
                        CompletedFormsForReceptionRequest(medorgId, patientId, patientPhone, guid)
                    ).completedForms
                        .sortedBy { DateTimeHelper.fromString(it.inputDate).toDate() }
                        .associateBy { it.questionaryId } // Only keep one form for each questionary, the latest one
                        .values
                        .sortedBy { it.questionaryId }

                    // Both lists are published together, so observers never see questionnaires
                    // from one load next to forms from another.
                    if (request == questionnairesRequest) {
                        _questionnaires.value = questionnaires
                        _completedForms.value = completedForms
                    }
                } catch (e: Exception) {
                    if (request == questionnairesRequest)
                        // Falls back to toString when there is no localized message, so the error
                        // is never null after a failure.
                        _questionnairesError.value = e.localizedMessage ?: e.toString()
                } finally {
                    if (request == questionnairesRequest)
                        _isQuestionnairesLoading.value = false
                }
            }
        }
    }

    /**
     * Does nothing, and calls neither callback, when no reception or user is set. Both callbacks
     * run inside the launched coroutine.
     */
    fun sendReview(rating: Int, review: String?, onSuccessCallback: () -> Unit = {}, onErrorCallback: (String) -> Unit = {}) {
        if (_currentGUID.value != null && _currentUser.value != null) {
            scope.launch {
                try {
                    service.setReceptionReview(
                        SetReviewRequest(
                            medorgId,
                            getUserBarcode(_currentUser.value!!.PatientId),
                            db.getMainUser().Phone,
                            _currentGUID.value!!,
                            rating,
                            review
                        )
                    )
                    onSuccessCallback()
                } catch (e: Exception) {
                    // A failure without a message produces the text "null", because toString is
                    // called on the nullable message.
                    _reviewError.value = e.message.toString()
                    onErrorCallback(_reviewError.value!!)
                }
            }
        }
    }

    /**
     * Any exception from the branch lookup is turned into a null phone number.
     */
    fun getClinicPhone(record: ReceptionRecord): String? {
        return try {
            db.ReadClinicBranch(record.medorgId, record.branchId).phone
        } catch (e: Exception) { null }
    }

    /**
     * Goes through setCurrentReception, so a reload also clears the questionnaire state and, when
     * enabled, starts a new questionnaire load.
     */
    fun reloadCurrentReception() {
        _currentGUID.value?.let { guid ->
            setCurrentReception(guid)
        }
    }

    fun cancelCurrentReception() {
        // With no selected reception this returns silently, and the cancel result stays unchanged.
        val guid = _currentGUID.value ?: return

        // Reset to null first, so that a repeated outcome still shows up as a change of state
        // after this call.
        _cancelSuccess.value = null
        scope.launch {
            try {
                // If no user is set, the !! throws inside the try block, and the result becomes
                // false instead of a crash.
                val barcode = getUserBarcode(_currentUser.value!!.PatientId)

                val rsp = service.cancelReception(
                    CancelRecordRequest(medorgId, barcode, _currentUser.value!!.Phone, guid)
                )

                // The action is registered only after the cancel call returns. A failure here also
                // turns the result into false, even though the cancel request itself succeeded.
                actionsModel.registerAction(rsp.actionGUID, barcode,
                    PatientActionType.cancel_record_request, guid)

                _cancelSuccess.value = true
            } catch (e: Exception) {
                Log.e(TAG, "Failed to cancel record: $e")
                _cancelSuccess.value = false
            }
        }
    }

    override fun onCleared() {
        // Unregistering here matches the registration in init and stops broadcasts from reaching a
        // cleared model.
        appContext.unregisterReceiver(signReceptionResultReceiver)
        super.onCleared()
    }

}
