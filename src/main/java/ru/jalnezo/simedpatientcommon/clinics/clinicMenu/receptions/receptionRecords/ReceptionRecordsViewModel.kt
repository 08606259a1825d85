/*
 * Holds a patient's reception records and the screen's selection state as read-only StateFlows
 * backed by private mutable ones. loadRecords fetches the records from service, flags those with
 * an active cancellation request in db, tags each list with its ReceptionRecordType, and then
 * reselects the current record from the fresh lists. getUpcomingReceptions repeats that processing
 * for a suspending caller and returns a filtered, sorted list instead of publishing state. The
 * loadSingleRecord overloads fetch one record, by document id or by record id, straight into
 * currentRecord. setCurrentRecord can only find records after userRecords has been loaded, because
 * it searches those lists.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import android.app.Application
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.requests.ReceptionRecordByDocumentRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ReceptionRecordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ReceptionRecordsRequest
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.entities.UserRecords
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/**
 * Builds the surname plus initials. For example, surname "Petrov", name "Ivan" and patronimic
 * "Sergeevich" give "Petrov I. S.", while a blank name leaves the surname alone.
 */
internal fun WorkerDataModel.FIO(): String {
    // The patronymic initial is only shown together with the name initial
    val initials =
        if (name.isNullOrBlank()) ""
        else {
            val initialPatronimic =
                if (patronimic.isNullOrBlank()) ""
                else " ${patronimic.first()}."
            " ${name.first()}.$initialPatronimic"
        }

    return this.surname + initials
}

class ReceptionRecordsViewModel(application: Application) : BaseViewModel(application) {

    private val TAG = "ReceptionRecordsModel"

    private val _isLoading = MutableStateFlow(false)
    private val _records = MutableStateFlow<UserRecords?>(null)
    private val _error = MutableStateFlow<String?>(null)
    // The patient of the last loadRecords; a later load for another patient wins.
    private var loadedUserId: Int? = null
    private val _currentRecord = MutableStateFlow<ReceptionRecord?>(null)
    /**
     * Invalid paired with a null currentRecord means nothing is selected; resetCurrentRecord
     * restores exactly this pair.
     */
    private val _currentRecordType = MutableStateFlow(ReceptionRecordType.Invalid)
    /**
     * Together with the next two fields, this is set through setInitialTab and setInitialItemId
     * and is only stored here for the page to read; openInitialItem tells whether the preselected
     * item should also be opened.
     */
    private val _initialTab = MutableStateFlow<ReceptionRecordType?>(null)
    private val _initialItemId = MutableStateFlow<String?>(null)
    private val _openInitialItem = MutableStateFlow(false)
    /**
     * The record and its type are always written together by setPaymentRecord.
     */
    private val _paymentRecord = MutableStateFlow<ReceptionRecord?>(null)
    private val _paymentRecordType = MutableStateFlow(ReceptionRecordType.Invalid)

    val isLoading = _isLoading.asStateFlow()
    val userRecords = _records.asStateFlow()
    val error = _error.asStateFlow()
    val currentRecord = _currentRecord.asStateFlow()
    val currentRecordType = _currentRecordType.asStateFlow()
    val initialItemId = _initialItemId.asStateFlow()
    val openInitialItem = _openInitialItem.asStateFlow()
    val initialTab = _initialTab.asStateFlow()
    val paymentRecord = _paymentRecord.asStateFlow()
    val paymentRecordType = _paymentRecordType.asStateFlow()

    /**
     * Setting loadedUserId before launching lets the checks after the request, in catch and in
     * finally, ignore a superseded load. For example, if patient 5 and then patient 7 are loaded,
     * the reply for 5 returns early and leaves isLoading to the load for 7.
     */
    fun loadRecords(user: UserDataModel,
                    clinicId: Int,
                    branchId: Int) {
        loadedUserId = user.PatientId
        // The error is cleared up front so a message from an earlier failure is not shown next to
        // new data.
        _isLoading.value = true
        _error.value = null
        scope.launch {
            try {
                val records = service.getUserRecords(
                    ReceptionRecordsRequest(
                    clinicId,
                    branchId,
                    getUserBarcode(user.PatientId),
                    user.Phone
                )
                )
                if (loadedUserId != user.PatientId) return@launch
                // Mark records that have a pending cancellation request
                db.getActiveActions(PatientActionType.cancel_record_request).forEach { a ->
                    records.waiting.iterator().forEach {
                        // The OR keeps a flag set by an earlier matching action from being reset
                        // when a later action has a different objectID.
                        it.processOfCancellation = it.processOfCancellation || it.internetEntryGUID == a.objectID
                    }
                    records.approved.iterator().forEach {
                        it.processOfCancellation = it.processOfCancellation || it.internetEntryGUID == a.objectID
                    }
                    records.history.iterator().forEach {
                        it.processOfCancellation = it.processOfCancellation || it.internetEntryGUID == a.objectID
                    }
                }

                // A record's type comes from the list that holds it, which keeps it consistent
                // with the list that setCurrentRecord searches for that type.
                records.waiting.forEach { it.recordType = ReceptionRecordType.Waiting }
                records.approved.forEach { it.recordType = ReceptionRecordType.Approved }
                records.history.forEach { it.recordType = ReceptionRecordType.History }

                _records.value = records
                // The selected record is looked up again by GUID so that currentRecord points at
                // the fresh object. If the record is no longer in the list of its type, the old
                // object stays selected.
                _currentRecord.value?.let{
                    setCurrentRecord(it.internetEntryGUID, _currentRecordType.value)
                }

            } catch (e: Exception) {
                Log.e(TAG, "Unable to load records: $e")
                if (loadedUserId == user.PatientId) _error.value = e.message ?: e.toString()
            } finally {
                if (loadedUserId == user.PatientId) _isLoading.value = false
            }
        }
    }

    /**
     * Unlike loadRecords, this queries medorgId with branch 0 and touches no StateFlow. A failed
     * fetch or failed processing returns null, which callers can tell apart from an empty list.
     */
    suspend fun getUpcomingReceptions(user: UserDataModel): List<ReceptionRecord>? {
        val records: UserRecords
        try {
        records = service.getUserRecords(
                ReceptionRecordsRequest(
                    medorgId,
                    0,
                    getUserBarcode(user.PatientId),
                    user.Phone
                )
            )
        }
        catch (e: Exception) {
            return null
        }

        return try {
            // Mark records that have a pending cancellation request
            db.getActiveActions(PatientActionType.cancel_record_request).forEach { a ->
                records.waiting.iterator().forEach {
                    it.processOfCancellation = it.processOfCancellation || it.internetEntryGUID == a.objectID
                }
                records.approved.iterator().forEach {
                    it.processOfCancellation = it.processOfCancellation || it.internetEntryGUID == a.objectID
                }
                records.history.iterator().forEach {
                    it.processOfCancellation = it.processOfCancellation || it.internetEntryGUID == a.objectID
                }
            }

            records.waiting.forEach { it.recordType = ReceptionRecordType.Waiting }
            records.approved.forEach { it.recordType = ReceptionRecordType.Approved }
            records.history.forEach { it.recordType = ReceptionRecordType.History }

            // Only waiting and approved records are candidates. Those with a pending cancellation,
            // or with an internetRecordState other than 1, are dropped, and the rest are ordered
            // by the date and time parsed through DateUtils.fromDateTime.
            var result = records.waiting + records.approved
            result = result.filter { !it.processOfCancellation && it.internetRecordState == 1 }
            result = result.sortedBy  { DateUtils.fromDateTime(it.date, it.timeString) }
            result.forEach {
                // A failed worker lookup is caught for each record, so one bad row does not abort
                // the list; without a worker, workerFIO falls back to the record's own workerName.
                val worker = try {
                    db.getWorkerFIO(it.workerId)
                } catch (e: Exception) {
                    null
                }
                it.workerFIO = if (worker != null && worker.FIO() != null) worker.FIO() else it.workerName
            }
            result
        } catch (e: Exception) {
            null
        }

    }

    /**
     * The phone sent is that of db's main user, whatever the barcode. The result replaces
     * currentRecord without touching currentRecordType, and unlike loadRecords it is not guarded
     * by loadedUserId.
     */
    fun loadSingleRecord(clinicId: Int,
                         branchId: Int,
                         documentId: Int,
                         barcode: String) {
        _isLoading.value = true
        _error.value = null
        scope.launch {
            try {
                val record = service.getUserReceptionRecord(
                    ReceptionRecordByDocumentRequest(
                    clinicId,
                    branchId,
                    barcode,
                        db.getMainUser().Phone,
                    documentId
                )
                )
                _currentRecord.value = record
            } catch (e: Exception) {
                Log.e(TAG, "Unable to load record: $e")
                _error.value = e.message ?: e.toString()
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Callback variant that leaves the loading and error flows alone. Any failure reaches the
     * caller as null, and the callback runs inside the coroutine launched on scope.
     */
    fun getRecordByDocumentId(clinicId: Int,
                              branchId: Int,
                              barcode: String,
                              docId: Int,
                              callback: (ReceptionRecord?) -> Unit) {
        scope.launch {
            try {
                val result = service.getUserReceptionRecord(
                    ReceptionRecordByDocumentRequest(
                    clinicId,
                    branchId,
                        barcode,
                        db.getMainUser().Phone,
                    docId
                )
                )
                callback(result)
            } catch (e: Exception) {
                callback(null)
            }
        }
    }

    /**
     * Same flow as the document-id overload, but the record is identified by its string recordId
     * through ReceptionRecordRequest.
     */
    fun loadSingleRecord(clinicId: Int,
                         branchId: Int,
                         recordId: String,
                         barcode: String) {
        _isLoading.value = true
        _error.value = null
        scope.launch {
            try {
                val record = service.getUserReceptionRecord(
                    ReceptionRecordRequest(
                        clinicId,
                        branchId,
                        barcode,
                        db.getMainUser().Phone,
                        recordId
                    )
                )
                _currentRecord.value = record
            } catch (e: Exception) {
                Log.e(TAG, "Unable to load record: $e")
                _error.value = e.message ?: e.toString()
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * The type is stored even when no record matches, and the first record with the given GUID
     * wins. If the list is not loaded or has no match, currentRecord keeps its previous value; for
     * example, History with an absent GUID changes the type to History but leaves the record
     * unchanged.
     */
    fun setCurrentRecord(guid: String, type: ReceptionRecordType) {
        _currentRecordType.value = type
        var record = when (type) {
            ReceptionRecordType.Waiting -> _records.value?.waiting
            ReceptionRecordType.Approved -> _records.value?.approved
            ReceptionRecordType.History -> _records.value?.history
            else -> null
        }
        record = record?.filter { r -> r.internetEntryGUID == guid }
        record?.let{
            if(it.any()){
                _currentRecord.value = it.first()
            }
        }
    }

    fun resetCurrentRecord() {
        _currentRecord.value = null
        _currentRecordType.value = ReceptionRecordType.Invalid
    }

    fun setInitialTab(type: ReceptionRecordType?) {
            _initialTab.value = type
    }

    /**
     * needOpen defaults to false, so passing only an id preselects the item without opening it.
     */
    fun setInitialItemId(id: String?, needOpen: Boolean = false) {
        _initialItemId.value = id
        _openInitialItem.value = needOpen
    }

    fun setPaymentRecord(record: ReceptionRecord, type: ReceptionRecordType) {
        _paymentRecord.value = record
        _paymentRecordType.value = type
    }
}
