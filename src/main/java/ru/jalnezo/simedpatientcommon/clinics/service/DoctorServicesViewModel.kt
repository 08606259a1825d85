/*
 * Keeps the state for choosing one doctor's service at a branch and exposes it as read-only state
 * flows. setSelectedDoctor stores the doctor and branch, then calls update. update first shows the
 * stored services for that doctor, then replaces them with the server list and re-applies the
 * current filter. Text passed to setFilter goes through a debounced collector on a separate IO
 * scope into updateFilter. Both paths publish through publishFiltered, which discards a result
 * built from an outdated list, and onCleared cancels the collector's scope.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

class DoctorServicesViewModel(
 application: Application,
) : BaseViewModel(application) {
    private val _selectedDoctor = MutableStateFlow<DoctorModel?>(null)
    private val _selectedService = MutableStateFlow<ServiceModel?>(null)
    private val _branchId = MutableStateFlow(0)

    private val _services = MutableStateFlow<List<ServiceModel>>(emptyList())
    private val _filteredServices = MutableStateFlow<List<ServiceModel>>(emptyList())
    private val _filter = MutableStateFlow("")
    /**
     * Separate from the base scope so the filter collector runs on IO; it keeps running until
     * onCleared cancels it.
     */
    private val _filterScope = CoroutineScope(Dispatchers.IO)
    private val _isLoading = MutableStateFlow(true)
    private val _error = MutableStateFlow<String?>(null)

    val selectedDoctor = _selectedDoctor.asStateFlow()
    val selectedService = _selectedService.asStateFlow()
    val branchId = _branchId.asStateFlow()

    val services: StateFlow<List<ServiceModel>> = _services.asStateFlow()
    val filter: StateFlow<String> = _filter.asStateFlow()
    val filteredServices: StateFlow<List<ServiceModel>> = _filteredServices.asStateFlow()
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    val error: StateFlow<String?> = _error.asStateFlow()

    init {
        _filterScope.launch {
            // Waits for 250 ms without a new value, so typing several characters quickly triggers
            // one filter pass on the last text.
            _filter.debounce(250)
                .collectLatest {
                    updateFilter(it)
                }
        }
    }

    fun setSelectedDoctor(doctor: DoctorModel, branchId: Int) {
        // Same doctor and branch with a loaded list skip the reload, so the current list and filter are kept.
        if (_selectedDoctor.value?.id == doctor.id && _branchId.value == branchId && _services.value.isNotEmpty()) {
            return
        }

        _branchId.value = branchId
        _selectedDoctor.value = doctor

        update()
    }

    fun setSelectedService(service: ServiceModel) {
        _selectedService.value = service
    }

    fun setFilter(text: String) {
        _filter.value = text
    }

    /**
     * The selected doctor and branch stay; with the list emptied, the next setSelectedDoctor for
     * the same doctor reloads instead of returning early.
     */
    fun reset() {
        _services.value = emptyList()
        _filteredServices.value = emptyList()
        _filter.value = ""
        _error.value = null
    }

    fun resetError() {
        _error.value = null
    }

    override fun onCleared() {
        _filterScope.cancel()
        super.onCleared()
    }

    fun update() {
        _isLoading.value = true
        _error.value = null

        scope.launch {
            try {
                // With no doctor selected, the launch ends here, but finally still re-filters and
                // clears the loading flag.
                val doctorId = selectedDoctor.value?.id ?: return@launch

                // Show the locally stored services first, then replace them with the server list
                _services.value = db.getServices().filter { it.doct_id == doctorId }
                    .sortedBy { it.name.lowercase() }
                // Cleared before the server call, so the stored list is shown while the request
                // runs.
                _isLoading.value = false

                _services.value = service.getServices(
                    medorgId = medorgId,
                    doctId = doctorId,
                    branchId = branchId.value,
                )
            } catch (e: Exception) {
                // The message can be null, and then the exception's text is shown.
                _error.value = e.message ?: e.toString()
            } finally {
                // Runs on success and on failure, so after a failed server call the filter applies
                // to the stored list.
                updateFilter(_filter.value)
                _isLoading.value = false
            }
        }
    }

    private fun updateFilter(filter: String) {
        val services = _services.value
        // A blank or whitespace-only filter, such as three spaces, publishes the whole list
        // unfiltered.
        if (filter.isBlank()) {
            publishFiltered(services, services)
            return
        }
        publishFiltered(services, services.filter { it.name.contains(filter, ignoreCase = true) })
    }

    // A result built from a list that has since been replaced is dropped; the load filters the
    // new list itself after replacing it.
    private fun publishFiltered(source: List<ServiceModel>, result: List<ServiceModel>) {
        synchronized(this) {
            // Compared by identity, so a new list with equal contents still counts as replaced.
            if (_services.value === source) _filteredServices.value = result
        }
    }
}
