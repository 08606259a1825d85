/*
 * Holds one clinic branch's doctors and a text-filtered, highlighted view of them as state flows
 * for a UI. update reads doctors from db, attaches their services and publishes them, then
 * replaces them with the list from service.getSpecialities. setFilter feeds a debounced collector
 * on its own IO scope that rebuilds the filtered view. updateFilter runs both from that collector
 * and from update's coroutine, so publishFiltered checks the source list under a lock before
 * publishing. onCleared cancels the filter scope.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import android.app.Application
import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel
import ru.jalnezo.simedpatientcommon.utils.StringUtils

@OptIn(FlowPreview::class)
class DoctorsViewModel(application: Application) : BaseViewModel(application) {
    private val _filter = MutableStateFlow("")
    val filter: StateFlow<String> = _filter.asStateFlow()

    private var _doctors = MutableStateFlow<List<DoctorModel>>(emptyList())
    val doctors: StateFlow<List<DoctorModel>> = _doctors.asStateFlow()

    private var _filteredDoctors = MutableStateFlow<List<DoctorDisplayModel>>(emptyList())
    val filteredDoctors: StateFlow<List<DoctorDisplayModel>> = _filteredDoctors.asStateFlow()

    private var _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private var _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val filterScope = CoroutineScope(Dispatchers.IO)

    init {
        // Re-filter only after the user pauses typing
        filterScope.launch {
            // debounce emits a value only after 250 ms without a newer one, and collectLatest
            // cancels a running updateFilter when a newer value arrives. The initial empty filter
            // is also collected, so the first filtered list appears after 250 ms.
            _filter.debounce(250).collectLatest {
                updateFilter(it)
            }
        }
    }

    /**
     * Doctors are kept; the filter change re-filters through the collector.
     */
    fun reset() {
        _filter.value = ""
        _error.value = null
    }

    fun update(branchId: Int) {
        // Set before launching, so the UI shows loading before the coroutine starts.
        _isLoading.value = true
        _error.value = null
        scope.launch {
            try {
                // Show the locally stored doctors first, then replace them with the server list
                val services = db.services
                // A null result throws here and ends in the catch, which turns it into an error
                // message.
                var docs = db.getBranchDoctors(branchId)!!
                docs.forEach { doc ->
                    doc.service = services!!.filter { s -> s != null && s.doct_id == doc.id }
                }
                // The local list is published and filtered before the network call, so the UI has
                // data while waiting.
                _doctors.value = docs
                updateFilter(_filter.value)
                _isLoading.value = false

                // The services read from db above are attached to these doctors by doct_id.
                docs = service.getSpecialities(medorgId, branchId)
                docs.forEach { doc ->
                    doc.service = services!!.filter { s -> s != null && s.doct_id == doc.id }
                }
                _doctors.value = docs
            } catch(e: Exception) {
                _error.value = e.message ?: e.toString()
            } finally {
                // Runs on success and on failure, so the filtered view always matches whatever
                // _doctors holds at the end.
                updateFilter(_filter.value)
                _isLoading.value = false
            }
        }
    }

    fun resetError() {
        _error.value = null
    }

    override fun onCleared() {
        filterScope.cancel()
        super.onCleared()
    }

    fun setFilter(text: String) {
        _filter.value = text
    }

    /**
     * A blank filter shows every doctor by plain name with no services. Otherwise a doctor is kept
     * if its name or any service matches; for example, a doctor whose name does not match but who
     * has 2 matching services out of 7 is kept with just those 2.
     */
    private fun updateFilter(filter: String) {
        val context = getApplication<Application>().baseContext
        val doctors = _doctors.value
        if (filter.isBlank()) {
            publishFiltered(doctors, doctors.map { doctorModel ->
                DoctorDisplayModel(doctor = doctorModel, text = AnnotatedString(doctorModel.name))
            })
        } else {
            publishFiltered(doctors, doctors.fold(mutableListOf<DoctorDisplayModel>()) { acc, doctorModel ->
                val names = findMatches(doctorModel.name, filter, context!!)
                // At most 5 matching services are shown per doctor
                val services = doctorModel.service?.fold(mutableListOf<AnnotatedString>()) { s, serviceModel ->
                    if (s.size < 5) {
                        // Once 5 matches are collected, later services are still visited but no
                        // longer matched.
                        val serviceNames = findMatches(serviceModel.name, filter, context)
                        if (serviceNames.isNotEmpty()) {
                            s.add(AnnotatedString(serviceModel.name, serviceNames))
                        }
                    }

                    s
                } ?: emptyList()
                if (names.isNotEmpty() || services.isNotEmpty()) {
                    acc.add(
                        DoctorDisplayModel(
                            doctor = doctorModel,
                            text = AnnotatedString(doctorModel.name, names),
                            service = services,
                        )
                    )
                }
                acc
            })
        }
    }

    // A result built from a list that has since been replaced is dropped; update() filters the
    // new list itself after replacing it.
    private fun publishFiltered(source: List<DoctorModel>, result: List<DoctorDisplayModel>) {
        synchronized(this) {
            // Identity, not equality: a result built from the local list while update already set
            // the server list is dropped.
            if (_doctors.value === source) _filteredDoctors.value = result
        }
    }

    /**
     * Each range returned by StringUtils.highlightMatches gets a bold style in colorPrimary.
     */
    private fun findMatches(text: String, pattern: String, context: Context): List<AnnotatedString.Range<SpanStyle>> {
        return StringUtils.highlightMatches(text, pattern, SpanStyle(
            fontWeight = FontWeight.Bold,
            color = Color(ContextCompat.getColor(context, ru.jalnezo.simedpatientcommon.R.color.colorPrimary))
        ))
    }
}
