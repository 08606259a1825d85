/*
 * Exposes FAQ categories, a loading flag and an error message as read-only state flows. fetch
 * fills them by requesting the categories for medorgId from service on scope, so the UI calls
 * fetch and then observes the flows.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq

import android.app.Application
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.clinics.faq.model.FAQCategory
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

class FAQViewModel(application: Application) : BaseViewModel(application) {
    private val _faq = MutableStateFlow<List<FAQCategory>>(emptyList())

    private val _isLoading = MutableStateFlow(false)

    private val _error = MutableStateFlow<String?>(null)

    val faq: StateFlow<List<FAQCategory>> = _faq.asStateFlow()

    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * A successful non-empty load makes later calls no-ops, while a failure or an empty result
     * leaves the list empty, so a later call retries.
     */
    fun fetch() {
        // Loads only once, and not while a request is already running
        if (_faq.value.isEmpty() && !_isLoading.value) {
            _isLoading.value = true
            // Clears the previous failure's message before the new attempt.
            _error.value = null
            scope.launch {
                try {
                    _faq.value = service.getFAQ(medorgId).categories
                } catch (e: Exception) {
                    // message can be null, so the exception text is used instead.
                    _error.value = e.message ?: e.toString()
                } finally {
                    // Runs on success and failure alike, so a failed request never leaves the
                    // guard above blocking later fetch calls.
                    _isLoading.value = false
                }
            }
        }
    }
}
