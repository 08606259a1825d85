/*
 * Backs a doctor and branch selection screen with two parallel sets of state flows, each holding a
 * list, a loading flag and an error text. loadDoctors and loadBranches each clear their error,
 * raise their loading flag, call the service in a coroutine on scope, and then write either the
 * list or the error. The loading flag is cleared in finally. When a worker is passed, each result
 * is cut down and reordered to follow the worker's own ids.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection

import android.app.Application
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

class DoctorSelectionViewModel(application: Application) : BaseViewModel(application) {
    private val _doctors = MutableStateFlow<List<DoctorModel>>(listOf())
    /**
     * Loading flags start as true, so observers see a loading state until a load finishes, reset
     * runs again, or setBranchesNoData clears the branch flag.
     */
    private val _isDoctorsLoading = MutableStateFlow(true)
    private val _doctorsError = MutableStateFlow<String?>(null)
    private val _branches = MutableStateFlow<List<BranchReceptionRecordModel>>(listOf())
    private val _isBranchesLoading = MutableStateFlow(true)
    private val _branchesError = MutableStateFlow<String?>(null)
    /**
     * Pseudo-branch with id 0 that loadBranches puts at index 0 as an extra choice.
     */
    private val ANY_BRANCH =
        BranchReceptionRecordModel().apply {
            id = 0
            name = "Любая"
        }
    /**
     * Read once when the view model is built, for this medorgId, with true passed as the default
     * value.
     */
    private val allowAnyBranch =
        SettingsManager.getBooleanOption(application, medorgId, SettingType.AllowRecordForAllClinic, true)

    val doctors = _doctors.asStateFlow()
    val isDoctorsLoading = _isDoctorsLoading.asStateFlow()
    val doctorsError = _doctorsError.asStateFlow()
    val branches = _branches.asStateFlow()
    val isBranchesLoading = _isBranchesLoading.asStateFlow()
    val branchesError = _branchesError.asStateFlow()

    /**
     * Restores the initial values but does not cancel loads already launched on scope, so a
     * running load can still write its result afterwards.
     */
    fun reset() {
        _doctors.value = listOf()
        _isDoctorsLoading.value = true
        _doctorsError.value = null
        _branches.value = listOf()
        _isBranchesLoading.value = true
        _branchesError.value = null
    }

    fun loadDoctors(
        clinicId: Int,
        branchId: Int,
        receptionKind: Int,
        serviceKind: Int,
        worker: WorkerReceptionRecordModel? = null
    ) {
        _isDoctorsLoading.value = true
        _doctorsError.value = null
        scope.launch {
            try {
                val result = service
                    .getSpecialities(
                        clinicId,
                        branchId,
                        receptionKind,
                        serviceKind
                    )
                // Keep the worker's doctor order, skipping ids the service did not return
                _doctors.value = if (worker != null)
                    // For example, DOCT_IDs [5, 3, 9] with service ids {3, 5} gives doctors 5 then
                    // 3. The id 9 is dropped.
                    worker.DOCT_IDs.mapNotNull { id -> result.find { it.id == id } }
                else
                    result
            } catch (e: Exception) {
                _doctorsError.value = e.message ?: e.toString()
                // A failed doctor load also makes branchesError non-null, so branch observers see
                // an error too.
                _branchesError.value = ""
            } finally {
                _isDoctorsLoading.value = false
            }
        }
    }

    fun loadBranches(
        clinicId: Int,
        doctorId: Int,
        receptionKind: Int,
        worker: WorkerReceptionRecordModel? = null
    ) {
        _isBranchesLoading.value = true
        _branchesError.value = null
        scope.launch {
            try {
                var result: List<BranchReceptionRecordModel> = service
                    .getBranchesForDoctor(
                        clinicId,
                        doctorId,
                        receptionKind
                    )

                if (worker != null) {
                    val mc =
                        db.getWorkerBranch(worker.id)

                    // Keep the worker's branch order, skipping ids the service did not return
                    result = mc.mapNotNull { id -> result.find { it.id == id } }
                }
                // With the option on, two branches become three entries with the pseudo-branch
                // first, while a single branch stays alone.
                result = if (allowAnyBranch && result.size > 1)
                    result.toMutableList().apply {
                        add(0, ANY_BRANCH)
                    }
                else
                    result

                _branches.value = result
            } catch (e: Exception) {
                _branchesError.value = e.message ?: e.toString()
            } finally {
                _isBranchesLoading.value = false
            }
        }
    }

    /**
     * Only clears the branch loading flag, for cases where no branch load will run. The list and
     * error stay unchanged.
     */
    fun setBranchesNoData() {
        _isBranchesLoading.value = false
    }
}
