/*
 * Holds the state of a multi-step appointment booking flow: each selection (clinic, branch,
 * doctor, worker, service kind, services, date and time) lives in a private MutableStateFlow and
 * is exposed read-only, and plain setters change it. getStartPage and getNextPage choose the page
 * to show by checking which selections are still missing, in an order set by the selected service
 * kind's processType. startRecord begins a booking from a worker, doctor or service id. It fetches
 * data through scope and service, stores a PredefinedValues preset and preselections, then calls
 * the navigation callback. Assigning predefinedValues, or calling setSelectedServices, recomputes
 * minRecordDate from the services' preparation days, and isDateAllowed checks dates against it.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import android.app.Application
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.BranchReceptionRecordModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.WorkerReceptionRecordModel
import ru.jalnezo.simedpatientcommon.core.api.requests.GetSpecialitiesRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.InternetEntryBasketService
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.InternetEntryServiceInfo
import ru.jalnezo.simedpatientcommon.core.entities.PromotionRecordType
import ru.jalnezo.simedpatientcommon.core.entities.ReceptionRecordSteps
import ru.jalnezo.simedpatientcommon.core.entities.ServiceKind
import ru.jalnezo.simedpatientcommon.core.entities.ServiceKindProcessType
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.core.entities.defaultServiceKindStepDescription
import ru.jalnezo.simedpatientcommon.core.entities.reception.DateTimeReceptionRecordCell
import ru.jalnezo.simedpatientcommon.core.entities.serviceKindStepDescriptions
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel
import ru.jalnezo.simedpatientcommon.utils.DateUtils

class ReceptionRecordViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Earliest allowed reception moment, computed only by setMinRecordDate. Null means there is no
     * lower bound. init clears it.
     */
    var minRecordDate: DateTimeHelper? = null
        private set

    private val TAG = "ReceptionRecordModel"

    // ----- внутреннее состояние -----
    private val _medorgId = MutableStateFlow(0)
    /**
     * For the branch, doctor and worker ids, -1 means nothing is selected yet. needSelectWorker
     * treats any value of 0 or less as unset, and so does the doctorId check in getNextPage.
     */
    private val _branchId = MutableStateFlow(-1)
    private val _doctorId = MutableStateFlow(-1)
    private val _workerId = MutableStateFlow(-1)

    private val _selectedServiceKind         = MutableStateFlow<ServiceKind?>(null)
    private val _selectedReceptionDate       = MutableStateFlow<String?>(null)
    private val _selectedReceptionTimeList   = MutableStateFlow<List<DateTimeReceptionRecordCell>?>(null)
    private val _selectedDoctor              = MutableStateFlow<DoctorModel?>(null)
    private val _selectedBranch              = MutableStateFlow<BranchReceptionRecordModel?>(null)
    private val _selectedWorker              = MutableStateFlow<WorkerReceptionRecordModel?>(null)
    private val _selectedServices            = MutableStateFlow<List<ServiceModel>?>(null)
    /**
     * Lets needSelectServices pass when the selected list is non-null but empty, so the user can
     * continue without picking any service.
     */
    private val _noServicesFlag              = MutableStateFlow(false)
    private val _additionalServices          = MutableStateFlow<List<InternetEntryServiceInfo>?>(null)
    private val _isRecordStarting            = MutableStateFlow(false)
    private val _currentPageIndex            = MutableStateFlow(1)  // нумерация страниц с 1
    private val _recordFinished              = MutableStateFlow(false)
    private val _recordConfirmedByUser       = MutableStateFlow(false)
    private val _isUserAtRecordConfirmationPage = MutableStateFlow(false)

    /**
     * Backing store for predefinedValues. The public setter goes through _setPredefinedValues so
     * that minRecordDate follows the preset services. init assigns this field directly and clears
     * minRecordDate itself.
     */
    private var _predefinedValues = PredefinedValues()

    var predefinedValues: PredefinedValues
        get() = _predefinedValues
        set(value) { _setPredefinedValues(value) }

    // ----- публичные сторы -----
    val clinicId                          = _medorgId.asStateFlow()
    val branchId                          = _branchId.asStateFlow()
    val doctorId                          = _doctorId.asStateFlow()
    val workerId                          = _workerId.asStateFlow()
    val selectedDoctor                    = _selectedDoctor.asStateFlow()
    val selectedWorker                    = _selectedWorker.asStateFlow()
    val selectedBranch                    = _selectedBranch.asStateFlow()
    val selectedServices                  = _selectedServices.asStateFlow()
    val additionalServices                = _additionalServices.asStateFlow()
    val pageIndex                         = _currentPageIndex.asStateFlow()
    val isRecordFinished                  = _recordFinished.asStateFlow()
    val isRecordConfirmedByUser           = _recordConfirmedByUser.asStateFlow()
    val isUserAtConfirmationPage          = _isUserAtRecordConfirmationPage.asStateFlow()
    val selectedReceptionRecordDate       = _selectedReceptionDate.asStateFlow()
    val selectedReceptionRecordTime       = _selectedReceptionTimeList.asStateFlow()
    val isRecordStarting                  = _isRecordStarting.asStateFlow()

    // ----- дополнительные внутренние сторы -----
    private val _serviceKinds        = MutableStateFlow<List<ServiceKind>>(emptyList())
    private val _isServiceKindsLoading = MutableStateFlow(true)
    private val _serviceKindsError   = MutableStateFlow<String?>(null)
    private val _workerServiceKinds = MutableStateFlow<List<ServiceKind>>(emptyList())

    val serviceKinds                      = _serviceKinds.asStateFlow()
    val isServiceKindsLoading             = _isServiceKindsLoading.asStateFlow()
    val serviceKindsError                 = _serviceKindsError.asStateFlow()
    val selectedServiceKind               = _selectedServiceKind.asStateFlow()
    /**
     * getStartPage reads the backing _workerServiceKinds flow, not this property.
     */
    var workerServiceKinds: StateFlow<List<ServiceKind>> = _workerServiceKinds.asStateFlow()

    init {
        // Kotlin runs property initializers and init blocks in textual order. This call must stay
        // below the flows it resets, or it would touch fields that are not yet initialized.
        init()
    }

    // берем описание шагов по kind.id
    val serviceKindStepsInfo: StateFlow<ReceptionRecordSteps> = _selectedServiceKind
        .map { kind -> serviceKindStepDescriptions[kind?.id ?: 1] ?: defaultServiceKindStepDescription() }
        .stateIn(scope, SharingStarted.Eagerly, defaultServiceKindStepDescription())

    // ----- геттеры/сеттеры -----
    fun getCurrentPageIndex(): Int = _currentPageIndex.value

    /**
     * Loads the kinds only while the cached list is empty, so an empty server result is fetched
     * again on the next call. init does not clear _serviceKinds, so a reset flow reuses the loaded
     * list.
     */
    fun getServiceKinds() {
        // если список уже загружен, второй раз не грузим
            if (_serviceKinds.value.isNotEmpty()) return
            _isServiceKindsLoading.value = true
            scope.launch {
                try {
                    // Uses medorgId from the base class, not the _medorgId flow. On failure the
                    // message goes to serviceKindsError, and the finally block ends the loading
                    // state either way.
                    _serviceKinds.value = service.getServiceKinds(medorgId)
                } catch (e: Exception) {
                    Log.e(TAG, "Unable to load service kinds: ${e.message}")
                    _serviceKindsError.value = e.message ?: e.toString()
                } finally {
                    _isServiceKindsLoading.value = false
                }
            }
    }

    fun setServiceKind(serviceKind: ServiceKind) {
        _selectedServiceKind.value = serviceKind
    }

    fun setDefaultServiceKind(processType: ServiceKindProcessType = ServiceKindProcessType.WorkerServices) {
        // Placeholder kind with id 0: getServiceKind then returns 0, so getStartPage does not
        // treat it as a chosen kind, while its processType still steers getNextPage.
        _selectedServiceKind.value = ServiceKind(0, "", "", processType, 0, null)
    }

    fun setWorkerServiceKinds(serviceKinds: List<ServiceKind>) {
        _workerServiceKinds.value = serviceKinds
    }

    /**
     * A null date passes. Otherwise the date is rejected only when it is strictly earlier than
     * minRecordDate, so with no minimum every date is allowed.
     */
    fun isDateAllowed(date: Date?): Boolean {
        date ?: return true
        minRecordDate?.let { if (date < it.toDate()) return false }
        return true
    }

    /**
     * Neither method checks bounds, so callers must keep the index within 1..getPageCount().
     */
    fun incPageIndex() { _currentPageIndex.value += 1 }
    fun decPageIndex() { _currentPageIndex.value -= 1 }

    /**
     * Services count as chosen only for a non-null list that is non-empty, or non-null with
     * noServicesFlag set. A null list always needs selection, even when the flag is true.
     */
    private fun needSelectServices(): Boolean {
        if (_selectedServices.value != null) {
            if (_selectedServices.value!!.isNotEmpty() || _noServicesFlag.value) return false
        }
        return true
    }

    /**
     * Only a selected branch object counts. A _branchId set through setBranchId alone does not.
     */
    private fun needSelectBranch(): Boolean {
        return _selectedBranch.value == null
    }

    private fun needSelectWorker(): Boolean {
        return _workerId.value <= 0
    }

    /**
     * Both a date string and at least one time cell are required. init sets the time list to
     * empty, which counts as unselected just like null.
     */
    private fun needSelectDate(): Boolean {
        if (_selectedReceptionDate.value != null &&
            _selectedReceptionTimeList.value != null &&
            _selectedReceptionTimeList.value!!.isNotEmpty()) return false
        return true
    }

    // определяем стартовую страницу
    fun getStartPage(): RecordPage {
        // Checks run in priority order. A preset worker with more than one service kind starts at
        // StartRecord so the kind can be picked; with one or none it starts at SelectDoctor.
        // Preset services go straight to worker and branch selection. A preset doctor or an
        // already chosen kind (id > 0) defers to getNextPage.
        if (_predefinedValues.workerId > 0)
            return if (_workerServiceKinds.value.size > 1) RecordPage.StartRecord else RecordPage.SelectDoctor
        if (!_predefinedValues.services.isNullOrEmpty())
            return RecordPage.SelectWorkerAndBranch
        if (_predefinedValues.doctorId > 0)
            return getNextPage()
        if (getServiceKind() > 0)
            return getNextPage()
        return RecordPage.StartRecord
    }

    // количество этапов
    fun getPageCount(): Int {
        // Page total follows the start page, with one fewer page when a worker is preset. Example:
        // a preset worker with two kinds starts at StartRecord and gives 6; with no presets and no
        // chosen kind it is 7. Every other start page gives 5.
        return when (getStartPage()) {
            RecordPage.StartRecord -> {
                if (predefinedValues.workerId > 0) 6 else 7
            }
            RecordPage.SelectDoctor -> {
                if (predefinedValues.workerId > 0) 5 else 6
            }
            else -> 5
        }
    }

    // следующая страница
    fun getNextPage(): RecordPage {
        // The doctor is always resolved first. WorkerServices then asks for the worker before the
        // services, and ServicesWorker asks in the reverse order. A missing worker with no branch
        // yet gives the combined page. A null kind skips both checks. Example: ServicesWorker,
        // doctorId 5, services [s], workerId -1, no branch → SelectWorkerAndBranch.
        if (doctorId.value <= 0) return RecordPage.SelectDoctor
        when (_selectedServiceKind.value?.processType) {
            ServiceKindProcessType.WorkerServices -> {
                if (needSelectWorker()) return if (needSelectBranch()) RecordPage.SelectWorkerAndBranch else RecordPage.SelectWorker
                if (needSelectServices()) return RecordPage.SelectServices
            }
            ServiceKindProcessType.ServicesWorker -> {
                if (needSelectServices()) return RecordPage.SelectServices
                if (needSelectWorker()) return if (needSelectBranch()) RecordPage.SelectWorkerAndBranch else RecordPage.SelectWorker
            }
            else -> {}
        }
        return if (needSelectDate()) RecordPage.SelectDate else RecordPage.ConfirmRecord
    }

    // --- методы init/reset/set значений (публичные API) ---
    fun init() {
        // Resets the selections, presets and progress flags. It leaves untouched the loaded
        // service kinds, their loading and error flows, and isRecordStarting.
        _doctorId.value = -1
        _branchId.value = -1
        _workerId.value = -1
        _noServicesFlag.value = false
        _selectedDoctor.value = null
        _selectedBranch.value = null
        _selectedWorker.value = null
        _selectedServices.value = null
        _additionalServices.value = null
        // Reset to an empty list rather than null. needSelectDate treats both the same.
        _selectedReceptionTimeList.value = emptyList()
        _selectedReceptionDate.value = null
        _selectedServiceKind.value = null
        _medorgId.value = 0
        _predefinedValues = PredefinedValues()
        minRecordDate = null
        _currentPageIndex.value = 1
        _recordFinished.value = false
        _recordConfirmedByUser.value = false
        _isUserAtRecordConfirmationPage.value = false
        _workerServiceKinds.value = emptyList()
    }

    /**
     * Parses the stored yyyy-MM-dd string in the default time zone. A missing or malformed value
     * yields Date(0) instead of throwing.
     */
    fun getReceptionDate(): Date {
        return try {
            val f = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            f.parse(_selectedReceptionDate.value!!)!!
        } catch (e: Exception) {
            Date(0)
        }
    }

    fun getDaysToReception(): Long {
        // A negative difference, such as the Date(0) fallback or a reception earlier than now,
        // gives 0. Otherwise the integer division by MSECS_IN_DAY drops partial days.
        val diff = getReceptionDate().time - DateUtils.getCurrentDate().time
        return if (diff >= 0) diff / MSECS_IN_DAY else 0
    }

    fun getInitialSelectedBranchId(): Int {
        // Priority: the selected branch's id when it is 0 or more, then a positive preset
        // branchId, then the branchId flow. startRecord presets branchId 0, so in that case the
        // flow value is used, which stays -1 unless setBranchId ran.
        return if ((selectedBranch.value?.id ?: -1) >= 0) selectedBranch.value?.id ?: 0
        else if (_predefinedValues.branchId > 0) _predefinedValues.branchId
        else branchId.value
    }

    // ---- startRecord ----
    fun startRecord(
        activity: ComponentActivity,
        recordObjectType: PromotionRecordType?,
        recordObjectId: Int?,
        sourceType: RecordSourceType,
        sourceId: Int,
        navigateToRecordPage: () -> Unit
    ) {
        // Both the object type and id are required. The toast is posted through runOnUiThread
        // because this method is not tied to the UI thread.
        if (recordObjectId == null || recordObjectType == null) {
            activity.runOnUiThread {
                Toast.makeText(activity.baseContext, "Невозможно начать запись. Техническая ошибка.", Toast.LENGTH_LONG).show()
            }
            return
        }
        // Stays true until the launched coroutine's finally block runs. The else branch of the
        // when clears it at once because nothing is launched.
        _isRecordStarting.value = true
        when (recordObjectType) {
            PromotionRecordType.Worker -> {
                scope.launch {
                    try {
                        // Both requests run in sequence. If either throws, the connectivity toast
                        // is shown and navigation does not happen.
                        val worker = service.getWorker(medorgId, recordObjectId)
                        val serviceKinds = service.getWorkerServiceKinds(medorgId, recordObjectId)
                        val preValues = PredefinedValues()
                        preValues.medorgId = medorgId
                        preValues.workerId = worker.id
                        preValues.branchId = 0
                        preValues.workerDoctors.clear()
                        when (sourceType) {
                            RecordSourceType.Promotion -> preValues.promotionId = sourceId
                            RecordSourceType.Notification -> preValues.messageId = sourceId
                            else -> {}
                        }
                        // The worker's doctor ids are copied into the preset when present.
                        worker.DOCT_IDs?.let { preValues.workerDoctors.addAll(it) }
                        // init must come first: it replaces _predefinedValues and clears
                        // minRecordDate, so the preset assigned next survives only in this order.
                        init()
                        predefinedValues = preValues
                        setSelectedWorker(worker)
                        setWorkerServiceKinds(serviceKinds)
                        // With exactly one kind it is selected directly. Otherwise the
                        // WorkerServices placeholder is set, and getStartPage sends the user to
                        // StartRecord when there are several kinds.
                        if (serviceKinds.size == 1) setServiceKind(serviceKinds[0]) else setDefaultServiceKind()
                        navigateToRecordPage()
                    } catch (er: Exception) {
                        activity.runOnUiThread {
                            Toast.makeText(activity, "Невозможно начать запись. Проверьте подключение к интернету.", Toast.LENGTH_LONG).show()
                        }
                    } finally {
                        _isRecordStarting.value = false
                    }
                }
            }
            PromotionRecordType.Doctor -> {
                scope.launch {
                    try {
                        // If the response has no doctors, indexing [0] throws and the failure is
                        // reported as a connectivity toast by the catch below.
                        val docs = service.getSpecialitiesInfo(GetSpecialitiesRequest(medorgId, listOf(recordObjectId)))
                        val doctor = docs.doctors[0]
                        val preValues = PredefinedValues()
                        preValues.medorgId = medorgId
                        preValues.branchId = 0
                        preValues.doctorId = recordObjectId
                        preValues.workerDoctors.clear()
                        preValues.reception_kind = 0
                        when (sourceType) {
                            RecordSourceType.Promotion -> preValues.promotionId = sourceId
                            RecordSourceType.Notification -> preValues.messageId = sourceId
                            else -> {}
                        }
                        // This branch does not call init, so selections made earlier that it does
                        // not overwrite keep their values.
                        predefinedValues = preValues
                        setSelectedDoctor(doctor)
                        setDoctorId(recordObjectId)
                        // If fromInt returns null for the doctor's serviceKind, the !! throws and
                        // the catch below handles it.
                        setDefaultServiceKind(ServiceKindProcessType.fromInt(doctor.serviceKind)!!)
                        navigateToRecordPage()
                    } catch (er: Exception) {
                        Log.e(TAG, "Unable to start doctor record: ${er.message}")
                        activity.runOnUiThread {
                            Toast.makeText(activity, "Невозможно начать запись. Проверьте подключение к интернету.", Toast.LENGTH_LONG).show()
                        }
                    } finally {
                        _isRecordStarting.value = false
                    }
                }
            }
            PromotionRecordType.Service -> {
                scope.launch {
                    try {
                        // Loads every service and picks the one with the requested id. When it is
                        // found, the doctor comes from the local db by the service's doct_id, and
                        // the preset services make getStartPage open SelectWorkerAndBranch.
                        val services = service.getAllServices(medorgId)
                        val service1 = services.firstOrNull { it.id == recordObjectId }
                        if (service1 != null) {
                            val doctor = db.getDoctor(service1.doct_id)
                            val preValues = PredefinedValues()
                            preValues.medorgId = medorgId
                            preValues.branchId = 0
                            preValues.doctorId = service1.doct_id
                            preValues.workerDoctors.clear()
                            preValues.services = listOf(service1)
                            preValues.reception_kind = 0
                            when (sourceType) {
                                RecordSourceType.Promotion -> preValues.promotionId = sourceId
                                RecordSourceType.Notification -> preValues.messageId = sourceId
                                else -> {}
                            }
                            predefinedValues = preValues
                            setBranchId(0)
                            setSelectedDoctor(doctor)
                            setDefaultServiceKind()
                            navigateToRecordPage()
                        } else {
                            // When the service id is not found, only the clinic, source and zero
                            // branch and kind are preset, and navigation still happens.
                            val preValues = PredefinedValues()
                            preValues.medorgId = medorgId
                            preValues.branchId = 0
                            preValues.reception_kind = 0
                            when (sourceType) {
                                RecordSourceType.Promotion -> preValues.promotionId = sourceId
                                RecordSourceType.Notification -> preValues.messageId = sourceId
                                else -> {}
                            }
                            predefinedValues = preValues
                            navigateToRecordPage()
                        }
                    } catch (er: Exception) {
                        activity.runOnUiThread {
                            Toast.makeText(activity.baseContext, "Невозможно начать запись. Проверьте подключение к интернету.", Toast.LENGTH_LONG).show()
                        }
                    } finally {
                        _isRecordStarting.value = false
                    }
                }
            }
            else -> { _isRecordStarting.value = false }
        }
    }

    // ---- простые сеттеры ----
    fun setMedorganizationId(medorgId: Int) { this._medorgId.value = medorgId }

    /**
     * minRecordDate is derived from the incoming services before the preset is stored.
     */
    private fun _setPredefinedValues(values: PredefinedValues) {
        setMinRecordDate(values.services)
        this._predefinedValues = values
    }

    /**
     * Worked example: services with day_to_prepare 2 and 5 give value 5, so minRecordDate becomes
     * now plus 6 days. The extra day comes from value + 1.
     */
    private fun setMinRecordDate(services: List<ServiceModel>?) {
        // максимальное число дней на подготовку среди услуг
        var value = 0
        // Only positive preparation days count. If no service has any, minRecordDate is cleared.
        services?.forEach { if (it.day_to_prepare > 0) value = value.coerceAtLeast(it.day_to_prepare) }
        if (value > 0) {
            // The day count is multiplied as Long (1000L), so large preparation periods do not
            // overflow Int.
            this.minRecordDate = DateTimeHelper().setTime(Date(DateUtils.getCurrentDate().time + (value + 1) * 1000L * 60 * 60 * 24))
        } else {
            this.minRecordDate = null
        }
    }

    fun setBranchId(branchId: Int) { this._branchId.value = branchId }
    fun setSelectedBranch(branch: BranchReceptionRecordModel?) { this._selectedBranch.value = branch }
    fun setSelectedDoctor(doctor: DoctorModel?)                { this._selectedDoctor.value = doctor }
    fun setDoctorId(doctorId: Int)                             { this._doctorId.value = doctorId }
    fun setSelectedWorker(worker: WorkerReceptionRecordModel?) {
        this._workerId.value = worker?.id ?: -1
        this._selectedWorker.value = worker
    }
    fun setSelectedReceptionDate(date: String?) { this._selectedReceptionDate.value = date }
    fun setSelectedTimeList(timeList: List<DateTimeReceptionRecordCell>?) { this._selectedReceptionTimeList.value = timeList }
    fun setAdditionalServices(services: List<InternetEntryServiceInfo>?) { this._additionalServices.value = services }
    /**
     * Recomputes minRecordDate from these services, replacing any value that came from preset
     * services. Passing null also drops additional services, but an empty list does not.
     */
    fun setSelectedServices(services: List<ServiceModel>?) {
        this._selectedServices.value = services
        if (services == null) _additionalServices.value = null
        setMinRecordDate(services)
    }

    fun getAllReceptionServices(): List<InternetEntryBasketService> {
        // Each selected service goes into the basket with count 1 and its own price. Additional
        // services bring their own count and cost. Selected services come first, and if both lists
        // are null the result is empty.
        val basketServices = _selectedServices.value?.map { InternetEntryBasketService(it.id, 1, it.price) } ?: emptyList()
        val additional = _additionalServices.value?.map { InternetEntryBasketService(it.getServId(), it.getCount(), it.getCost()) } ?: emptyList()
        return basketServices + additional
    }

    fun setNoServicesFlag(noServicesFlag: Boolean) { this._noServicesFlag.value = noServicesFlag }

    fun setRecordFinished(on: Boolean = true) { this._recordFinished.value = on }
    fun setRecordConfirmedByUser(on: Boolean) { this._recordConfirmedByUser.value = on }
    fun setUserAtConfirmationPage(on: Boolean) { this._isUserAtRecordConfirmationPage.value = on }

    fun getReceptionKind(): Int = _selectedServiceKind.value?.receptionKind ?: 0
    /**
     * True only when the selected kind's receptionKind equals 2. With no kind selected
     * getReceptionKind gives 0, so this is false.
     */
    fun isRemote(): Boolean = getReceptionKind() == 2
    /**
     * Returns 0 when no kind is selected. getStartPage treats only values above 0 as a chosen
     * kind.
     */
    fun getServiceKind(): Int = _selectedServiceKind.value?.id ?: 0

    // вспомогательные types
    class PredefinedValues {
        var workerId: Int = 0
        var messageId: Int = 0
        @JvmField var promotionId: Int = 0
        @JvmField var branchId: Int = 0
        var doctorId: Int = 0
        var services: List<ServiceModel>? = null
        @JvmField var reception_kind: Int = 0
        /**
         * Filled from the worker's DOCT_IDs in the worker branch of startRecord. The other
         * branches leave it empty.
         */
        var workerDoctors: MutableList<Int> = mutableListOf()
        @JvmField var medorgId: Int = 0
    }
}
