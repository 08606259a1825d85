package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import android.app.Application
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.api.requests.MedorgInfoRequest
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

/**
 * The workers (doctors) of a branch and the speciality that filters them. Specialities are the
 * ones the loaded workers have, after an "all specialities" entry with id 0.
 */
class WorkersViewModel(application: Application) : BaseViewModel(application) {
    private val allDoctors = DoctorModel(0, "Все специальности", false)
    // Shown while no speciality is chosen, so the field shows its placeholder.
    private val noDoctor = DoctorModel("")

    private val _workers = MutableStateFlow<List<WorkerDataModel>>(emptyList())
    private val _filteredWorkers = MutableStateFlow<List<WorkerDataModel>>(emptyList())
    private val _doctors = MutableStateFlow(listOf(allDoctors))
    private val _selectedDoctor = MutableStateFlow(noDoctor)
    private val _isWorkersLoading = MutableStateFlow(false)
    private val _isDoctorsLoading = MutableStateFlow(false)
    private val _error = MutableStateFlow<String?>(null)

    val filteredWorkers: StateFlow<List<WorkerDataModel>> = _filteredWorkers.asStateFlow()
    val doctors: StateFlow<List<DoctorModel>> = _doctors.asStateFlow()
    val selectedDoctor: StateFlow<DoctorModel> = _selectedDoctor.asStateFlow()
    val isWorkersLoading: StateFlow<Boolean> = _isWorkersLoading.asStateFlow()
    val isDoctorsLoading: StateFlow<Boolean> = _isDoctorsLoading.asStateFlow()
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * Loads the workers of the branch (0 = all branches) and preselects the speciality doctorId
     * (0 = none).
     */
    fun update(branchId: Int, doctorId: Int = 0) {
        _isWorkersLoading.value = true
        _isDoctorsLoading.value = true
        _error.value = null
        scope.launch {
            try {
                // Workers without a speciality cannot be booked, so they are not listed.
                val workers = service.getWorkers(MedorgInfoRequest(medorgId, branchId)).workers
                    .filter { !it.doctors.isNullOrEmpty() }
                _workers.value = workers
                _doctors.value = listOf(allDoctors) +
                        workers.flatMap { it.doctors }.distinctBy { it.id }.sortedBy { it.name }
                _selectedDoctor.value = _doctors.value.firstOrNull { doctorId > 0 && it.id == doctorId } ?: noDoctor
            } catch (e: Exception) {
                _error.value = e.message ?: e.toString()
                _workers.value = emptyList()
            } finally {
                applyFilter()
                _isWorkersLoading.value = false
                _isDoctorsLoading.value = false
            }
        }
    }

    fun setSelectedDoctorId(id: Int) {
        _selectedDoctor.value = _doctors.value.firstOrNull { it.id == id } ?: noDoctor
        applyFilter()
    }

    /** A loaded worker, or the one stored locally. */
    fun getWorker(workerId: Int): WorkerDataModel? =
        _workers.value.firstOrNull { it.workerId == workerId } ?: db.getWorker(workerId)

    private fun applyFilter() {
        val doctorId = _selectedDoctor.value.id
        _filteredWorkers.value = if (doctorId == 0) _workers.value
        else _workers.value.filter { w -> w.doctors.any { it.id == doctorId } }
    }
}
