package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.list

import android.app.Application

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemCategory
import ru.jalnezo.simedpatientcommon.core.api.requests.GetProblemsListRequest
import ru.jalnezo.simedpatientcommon.core.entities.ShortProblemInfo
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

/**
 * View model dlya ekrana spiska obrashcheniy.
 *
 * Otvechaet za:
 *  - zagruzku kategoriy obrashcheniy;
 *  - zagruzku korotkogo spiska obrashcheniy.
 *
 * Obrashcheniya sortiruyutsya po date.timeInMillis po ubyvaniyu (ot novykh k starym).
 */
class ProblemsListViewModel(application: Application) : BaseViewModel(application) {

    // Tekuschiy spisok korotkikh obrashcheniy.
    private val _problems = MutableStateFlow<List<ShortProblemInfo>>(emptyList())
    val problems: StateFlow<List<ShortProblemInfo>> = _problems.asStateFlow()

    // Tekuschiy status zagruzki obrashcheniy.
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // Soobshchenie oshibki poslednego zaprosa.
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    // Kategorii obrashcheniy.
    private val _categories = MutableStateFlow<List<ProblemCategory>>(emptyList())
    val categories: StateFlow<List<ProblemCategory>> = _categories.asStateFlow()

    private val _isCategoriesLoading = MutableStateFlow(false)
    val isCategoriesLoading: StateFlow<Boolean> = _isCategoriesLoading.asStateFlow()

    private val _categoriesError = MutableStateFlow<String?>(null)
    val categoriesError: StateFlow<String?> = _categoriesError.asStateFlow()

    /**
     * Zagruzit kategorii obrashcheniy.
     * Esli spisok uzhe est ili zagruzka uzhe idet, vtorogo zaprosa ne vypolnyaem.
     */
    fun loadCategories() {
        // A non-empty list counts as loaded for good. An empty result or a failure leaves the list
        // empty, so the next call sends the request again.
        if (_isCategoriesLoading.value || _categories.value.isNotEmpty()) return
        _isCategoriesLoading.value = true
        _categoriesError.value = null
        scope.launch {
            try {
                _categories.value = service.getFeedbackCategories(medorgId)
            } catch (e: Exception) {
                _categoriesError.value = e.message ?: e.toString()
                _categories.value = emptyList()
            } finally {
                _isCategoriesLoading.value = false
            }
        }
    }

    /**
     * Zagruzit korotkiy spisok obrashcheniy dlya zadannogo profilya.
     *
     * Sokhranyaet spisok, otsortirovannyy po date.timeInMillis po ubyvaniyu.
     */
    fun loadProblems(userId: Int) {
        // A call made while a load is running is dropped, even for a different userId, so that
        // profile's list is not fetched.
        if (_isLoading.value) return
        // The flag is set before launching, so a second call made before the coroutine starts
        // already sees it.
        _isLoading.value = true
        _error.value = null
        scope.launch {
            try {
                val response = service.getProblemsShortList(
                    GetProblemsListRequest(
                        medOrgId = medorgId,
                        barcode = getUserBarcode(userId),
                        phone = getMainUserPhone()
                    )
                )
                // Sortirovka po date.timeInMillis po ubyvaniyu.
                _problems.value = response.problems.sortedByDescending { it.date.timeInMillis }
            } catch (e: Exception) {
                _error.value = e.message ?: e.toString()
                // On failure the previous list is cleared rather than kept next to the error.
                _problems.value = emptyList()
            } finally {
                // The flag is reset in finally, so an exception or cancellation never leaves the
                // guard stuck at true.
                _isLoading.value = false
            }
        }
    }
}
