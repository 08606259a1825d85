/*
 * Holds the state for choosing a worker and a branch when booking a reception, exposing lists,
 * loading flags and error messages as read-only state flows backed by private mutable ones.
 * loadBranches and loadWorkers each set their loading flag and clear their error synchronously,
 * then launch a coroutine on the base scope that fills either the list or the error. Their finally
 * blocks clear the loading flag whether the request succeeded or failed. A null clinicId falls
 * back to medorgId from the base class. reset puts every flow back to its starting values.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection

import android.app.Application
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.BranchReceptionRecordModel
import ru.jalnezo.simedpatientcommon.core.api.responses.GetAllMedicForServiceRequest
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

/**
 * ViewModel для выбора врача/кабинета при записи на приём.
 */
class WorkerSelectionViewModel(
    application: Application
) : BaseViewModel(application) {

    /**
     * Synthetic entry with id 0, put first in the branch list only when the doctor has more than
     * one branch; the same instance is reused on every load.
     */
    private val ANY_BRANCH = BranchReceptionRecordModel().apply {
        id = 0
        name = "Любая"
    }

    private val _workers = MutableStateFlow<List<WorkerDataModel>>(emptyList())
    /**
     * Both loading flags start true, so observers see a loading state before the first load call
     * finishes.
     */
    private val _isWorkersLoading = MutableStateFlow(true)
    private val _branches = MutableStateFlow<List<BranchReceptionRecordModel>>(emptyList())
    private val _error = MutableStateFlow<String?>(null)
    private val _branchesError = MutableStateFlow<String?>(null)
    private val _isBranchesLoading = MutableStateFlow(true)

    val workers: StateFlow<List<WorkerDataModel>> = _workers.asStateFlow()
    val branches: StateFlow<List<BranchReceptionRecordModel>> = _branches.asStateFlow()
    val error: StateFlow<String?> = _error.asStateFlow()
    val branchesError: StateFlow<String?> = _branchesError.asStateFlow()
    val isWorkersLoading: StateFlow<Boolean> = _isWorkersLoading.asStateFlow()
    val isBranchesLoading: StateFlow<Boolean> = _isBranchesLoading.asStateFlow()

    fun reset() {
        _isWorkersLoading.value = true
        _workers.value = emptyList()
        _error.value = null
        _branches.value = emptyList()
        _isBranchesLoading.value = true
        _branchesError.value = null
    }

    fun loadBranches(
        clinicId: Int?,
        doctorId: Int,
        receptionKind: Int
    ) {
        // Set before launch so the loading state and the cleared error are visible at once; a
        // failed request leaves the previous branch list in place.
        _isBranchesLoading.value = true
        _branchesError.value = null
        scope.launch {
            try {
                val list = service.getBranchesForDoctor(
                    clinicId ?: medorgId,
                    doctorId,
                    receptionKind
                )
                // Если несколько филиалов — добавляем "Любая" вначале
                _branches.value = if (list.size > 1) {
                    // For example, three branches from the service become four entries with the
                    // synthetic one at index 0, while one or zero branches pass through unchanged,
                    // so an empty result stays empty.
                    listOf(ANY_BRANCH) + list
                } else {
                    list
                }
            } catch (e: Exception) {
                // Falls back to toString when the exception has no message, so the error flow is
                // non-null after any caught failure.
                _branchesError.value = e.message ?: e.toString()
            } finally {
                _isBranchesLoading.value = false
            }
        }
    }

    fun loadWorkers(
        clinicId: Int?,
        branchId: Int,
        doctorId: Int,
        receptionKind: Int,
        services: List<Int>? = null
    ) {
        _isWorkersLoading.value = true
        _error.value = null
        scope.launch {
            try {
                // A null and an empty services list both take the clinic-wide query; only a
                // non-empty list builds the per-service request.
                val result = if (services.isNullOrEmpty()) {
                    service.getWorkersInClinic(
                        clinicId ?: medorgId,
                        branchId,
                        doctorId,
                        receptionKind
                    )
                } else {
                    service.getWorkersForService(
                        GetAllMedicForServiceRequest(
                            clinicId ?: medorgId,
                            branchId,
                            doctorId,
                            receptionKind,
                            services
                        )
                    )
                }
                // Each response item is mapped with the same resolved clinic id that was sent in
                // the request.
                _workers.value = result.map { WorkerMapper.httpToModel(it, clinicId ?: medorgId) }
            } catch (e: Exception) {
                _error.value = e.message ?: e.toString()
            } finally {
                _isWorkersLoading.value = false
            }
        }
    }
}
