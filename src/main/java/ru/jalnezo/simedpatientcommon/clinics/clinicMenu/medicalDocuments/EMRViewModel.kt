package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import android.app.Application
import android.widget.Toast
import androidx.activity.ComponentActivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.requests.MedicalDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ReceptionRecordsRequest
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

/**
 * The medical records (EMR): the patient's past visits that have medical data, each with the
 * documents downloaded for it. An extract is requested per visit; it arrives through the actions
 * protocol (GetMedicalDataHandler), which broadcasts when its documents are stored.
 */
class EMRViewModel(application: Application) : BaseViewModel(application) {
    private val docsDb = ApplicationDataManager.getInstance(application).docsDatabase

    private val _emrRecords = MutableStateFlow<List<ReceptionRecord>?>(null)
    private val _emrRecordsError = MutableStateFlow<String?>(null)
    private val _isLoading = MutableStateFlow(false)
    private val _medicalDocsRequestedIds = MutableStateFlow<Set<String>>(emptySet())
    private val _emrTypes = MutableStateFlow<List<DoctorModel>>(emptyList())
    private val _currentTab = MutableStateFlow(0)
    private val _initialItemId = MutableStateFlow<String?>(null)
    private var loadedUserId: Int? = null

    /** Null until the first load. */
    val emrRecords: StateFlow<List<ReceptionRecord>?> = _emrRecords.asStateFlow()
    val emrRecordsError: StateFlow<String?> = _emrRecordsError.asStateFlow()
    /** True only while the visits of a newly shown patient load; reloads keep the list shown. */
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    /** Visits (GUIDs) whose extract request is being sent. */
    val medicalDocsRequestedIds: StateFlow<Set<String>> = _medicalDocsRequestedIds.asStateFlow()
    /** The specialities the visits can be filtered by; tab 0 shows every visit. */
    val emrTypes: StateFlow<List<DoctorModel>> = _emrTypes.asStateFlow()
    val currentTab: StateFlow<Int> = _currentTab.asStateFlow()
    /** A visit to open once loaded, e.g. from a notification. */
    val initialItemId: StateFlow<String?> = _initialItemId.asStateFlow()

    fun loadEMRData(user: UserDataModel) {
        if (loadedUserId != user.PatientId) {
            loadedUserId = user.PatientId
            _emrRecords.value = null
        }
        _isLoading.value = _emrRecords.value == null
        _emrRecordsError.value = null
        scope.launch {
            try {
                val records = service.getUserRecords(
                    ReceptionRecordsRequest(medorgId, 0, getUserBarcode(user.PatientId), user.Phone)
                )
                // A later load for another patient wins.
                if (loadedUserId == user.PatientId)
                    _emrRecords.value = records.history.filter { it.hazMedicalData == true }.onEach { fillMedicalData(it) }
            } catch (e: Exception) {
                if (loadedUserId == user.PatientId) _emrRecordsError.value = e.message ?: e.toString()
            } finally {
                if (loadedUserId == user.PatientId) _isLoading.value = false
            }
        }
    }

    /** The visit's stored documents and whether its extract request is still pending. */
    private fun fillMedicalData(record: ReceptionRecord) {
        record.medicalData = docsDb.readAllDocumentsAtReceptionRecordGUID(record.internetEntryGUID)
        record.isMedicalDataLoading = db.isReceptionMedicalDataLoading(record.internetEntryGUID)
    }

    /** Loads the specialities used as EMR types. */
    fun getEMRTypes() {
        scope.launch {
            try {
                _emrTypes.value = service.getSpecialities(medorgId)
            } catch (_: Exception) {
                // Without types only the tab of all visits is shown.
            }
        }
    }

    /**
     * Requests (or refreshes) the extract of the visit recordGUID. Its documents are downloaded
     * when the action completes.
     */
    fun loadEMRDocs(activity: ComponentActivity, user: UserDataModel, recordGUID: String) {
        _medicalDocsRequestedIds.value += recordGUID
        scope.launch {
            try {
                val barcode = getUserBarcode(user.PatientId)
                val rsp = service.getMedicalData(MedicalDataRequest(medorgId, barcode, user.Phone, recordGUID))
                ActionsService.getInstance().registerAction(
                    rsp.actionGUID, barcode, PatientActionType.get_medical_data_request, recordGUID
                )
                // New copies, so the visit shows its pending request.
                _emrRecords.value = _emrRecords.value?.map { it.copy().also { r -> fillMedicalData(r) } }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    Toast.makeText(activity, "Не удалось запросить выписку. Проверьте подключение к интернету.", Toast.LENGTH_LONG).show()
                }
            } finally {
                _medicalDocsRequestedIds.value -= recordGUID
            }
        }
    }

    fun setCurrentTab(tab: Int) {
        _currentTab.value = tab
    }

    fun setInitialItemId(id: String?) {
        _initialItemId.value = id
    }
}
