/*
 * Starts and follows a patient's authorization at a clinic, using the local database and a remote
 * service. start clears the shown state and checks the stored status for the pair. It sends a
 * request only when the status is None. A successful response is stored as a new authentication
 * record, and its actionGUID is published; a failure publishes an error. update later pulls the
 * first matching stored record that carries a message into auth. reset and stop clear all three
 * flows.
 */
package ru.jalnezo.simedpatientcommon.clinics.authentication

import android.app.Application
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.api.requests.PatientAuthorizationRequest
import ru.jalnezo.simedpatientcommon.core.entities.AuthenticationDataModel
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository

class ClinicAuthViewModel(application: Application)
    : BaseViewModel(application) {

    /**
     * Tag used for Log output.
     */
    val TAG = "ClinicAuthViewModel"

    /**
     * Writable flows stay private; the read-only StateFlow views below are what observers collect.
     */
    private val _auth = MutableStateFlow<AuthenticationDataModel?>(null)
    private val _error = MutableStateFlow<String?>(null)
    private val _actionGUID = MutableStateFlow<String?>(null)

    val auth: StateFlow<AuthenticationDataModel?> = _auth.asStateFlow()
    val error: StateFlow<String?> = _error.asStateFlow()
    val actionGUID: StateFlow<String?> = _actionGUID.asStateFlow()

    /**
     * The first stored record for this clinic and patient decides the status: success, else
     * finished as Error, else InProcess. If no record matches, a non-empty barcode counts as
     * Success. If there are no records at all, the barcode check still decides the status.
     */
    private fun getClinicAuthStatus(clinicId: Int, patientId: Int): ClinicAuthStatus {
        // Example: a record for clinic 3 and patient 7 with isSuccess false and isFinished true
        // gives Error. The loop stops at that first match, so later records for the pair are
        // ignored.
        val authInfoList = db.ReadAllAuthenticationData()
        for (authInfo in authInfoList) {
            if (clinicId == authInfo.clinicId && patientId == authInfo.patientId) {
                return if (authInfo.isSuccess) ClinicAuthStatus.Success
                    else if ( authInfo.isFinished) ClinicAuthStatus.Error
                    else ClinicAuthStatus.InProcess
            }
        }

        // Авторизаций нет - ищем доступность передачи данных
        for (patient in db.ReadClinic_Patients(clinicId)) {
            // This check runs only when no stored record matched the clinic and patient.
            if (patient.PatientId == patientId
                && patient.Barcode.length > 0) {
                return ClinicAuthStatus.Success
            }
        }

        // None is the only status under which start sends a new request.
        return ClinicAuthStatus.None
    }

    fun start(clinicId: Int, patientId: Int) {
        // Cleared first, so an earlier guid or error is not left showing when start returns early.
        _actionGUID.value = null
        _error.value = null

        // Any stored record, even one still in process, or an available barcode stops a second
        // request for the same pair.
        if (getClinicAuthStatus(clinicId, patientId) != ClinicAuthStatus.None) {
            return
        }

        val dataManager = ClinicRepository.getInstance(getApplication())
        val patient = db.ReadPatient(patientId)
        if (patient == null) {
            _error.value = "Пользователь не найден"
            return
        }
        val clinic = dataManager.getClinic(clinicId)
        if (clinic == null) {
            // данные по клинике не загружены - перезагрузите приложение
            _error.value = "Ошибка данных. Попробуйте перезапустить приложение"
            return
        }

        // The first branch is used, or null when the clinic lists no branches.
        val request = PatientAuthorizationRequest (
            clinic.medOrgId,
            clinic.branches.getOrNull(0)?.branchId,
            patient = patient
        )
        // MainPatientCode is set to the main user's barcode before sending, replacing any value
        // the stored patient had.
        request.patient.MainPatientCode = getMainUserBarcode()

        scope.launch {
            try {
                // The record is stored before actionGUID is published, so observers reacting to
                // the guid find it already in the database.
                val response = service.newAuthorization(request)
                addNewAuthenticationInformation("AuthorizationCheckerService", response.actionGUID, request.patient.PatientId, request.clinicId, request.patient.Phone)
                _actionGUID.value = response.actionGUID
            } catch (exc: Exception) {
                // exc.message may be null, and then the exception's text is used.
                _error.value = exc.message ?: exc.toString()
                Log.e(TAG, "Unable to start authorization: $exc")
            }
        }
    }

    fun update(clinicId: Int, patientId: Int) {
        // Only records with a non-null, non-empty message count; if none match, auth becomes null.
        _auth.value = db.ReadAllAuthenticationData()
            .firstOrNull { !it.message.isNullOrEmpty() && clinicId == it.clinicId && patientId == it.patientId }
    }

    /**
     * Clears all three flows so collectors see an empty state.
     */
    fun reset() {
        _auth.value = null
        _error.value = null
        _actionGUID.value = null
    }

    /**
     * Called when the waiting page leaves: the shown state is dropped, the stored request and the
     * checker service keep running.
     */
    fun stop() = reset()

    private fun addNewAuthenticationInformation(source: String?, actionGUID: String?, patientId: Int, clinicId: Int, phone: String?) {
        // A record equal to the new data stops the insert, so a repeated response is not stored
        // twice.
        if (findAuthorizationInformation(source, actionGUID, patientId, clinicId, phone)) return

        //добавление информации в БД
        db.AddAuthenticationInformation(source, patientId, clinicId, phone, false, false, actionGUID, "");
    }

    /**
     * Builds a model from the five given fields and compares it with == to each stored record for
     * the clinic and patient. The comparison uses AuthenticationDataModel's equals.
     */
    private fun findAuthorizationInformation(source: String?, actionGUID: String?, patientId: Int, clinicId: Int, phone: String?): Boolean {
        val app = AuthenticationDataModel()
        app.source = source;
        app.actionGUID = actionGUID;
        app.clinicId = clinicId;
        app.patientId = patientId;
        app.phone = phone;

        val data = db.ReadAuthenticationInformationAt(clinicId, patientId)
        for (item in data) {
            if (item == app) return true
        }
        return false
    }
}
