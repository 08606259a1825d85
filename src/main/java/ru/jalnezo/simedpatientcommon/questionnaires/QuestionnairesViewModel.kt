/*
 * Loads a patient's questionnaires and completed forms from the service and exposes them as
 * read-only state flows. It also offers a suspend check for whether a reception still has
 * questionnaires left to fill. The list load runs in `scope`, publishes the questionnaires first
 * and then the completed forms, newest first. `isLoading` blocks overlapping loads. Both paths
 * swallow exceptions and keep no error state.
 */
package ru.jalnezo.simedpatientcommon.questionnaires

import android.app.Application

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.core.api.requests.CompletedFormsForReceptionRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CompletedFormsRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.QuestionnairesListForReceptionRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.QuestionnairesListRequest
import ru.jalnezo.simedpatientcommon.core.entities.CompletedFormInfo
import ru.jalnezo.simedpatientcommon.core.entities.Questionary
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

class QuestionnairesViewModel(application: Application) : BaseViewModel(application) {
    private val _questionaryList = MutableStateFlow<List<Questionary>>(emptyList())
    val questionaryList: StateFlow<List<Questionary>> = _questionaryList.asStateFlow()

    private val _completedList = MutableStateFlow<List<CompletedFormInfo>>(emptyList())
    val completedList: StateFlow<List<CompletedFormInfo>> = _completedList.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    fun loadQuestionaryList(user: UserDataModel) {
        // A call made while a load is running returns at once, without starting a second
        // coroutine.
        if (_isLoading.value) return
        _isLoading.value = true
        scope.launch {
            try {
                val res = service.getQuestionnairesList(
                    QuestionnairesListRequest(
                        medorgId,
                        getUserBarcode(user.PatientId),
                        getMainUserPhone()
                    )
                )
                // This is published before the completed forms are requested. If that second
                // request fails, the new questionnaires stay while `completedList` keeps its
                // previous value.
                _questionaryList.value = res.questionnaires
                val compRes = service.getCompletedForms(
                    CompletedFormsRequest(
                        medorgId,
                        getUserBarcode(user.PatientId),
                        getMainUserPhone()
                    )
                )
                // Forms are ordered by their parsed `inputDate`, newest first. A date that fails
                // to parse throws into the catch, so the sorted list is not published.
                _completedList.value = compRes.completedForms.sortedByDescending { DateTimeHelper.fromString(it.inputDate).toDate() }
            } catch (e: Exception) {
                // ошибки загрузки игнорируются
            } finally {
                // The flag is cleared on success and on failure, so a failed load never blocks
                // later calls.
                _isLoading.value = false
            }
        }
    }

    suspend fun getReceptionHasQuestionnairesToFill(user: UserDataModel, recordGUID: String?): Boolean {
        try {
            val res = service.getQuestionnairesListForReception(
                QuestionnairesListForReceptionRequest(
                    medorgId,
                    getUserBarcode(user.PatientId),
                    getMainUserPhone(),
                    recordGUID
                )
            )
            // An empty list for the reception returns false without requesting completed forms.
            if (res.questionnaires.isEmpty()) return false
            val compRes = service.getCompletedFormsForReception(
                CompletedFormsForReceptionRequest(
                    medorgId,
                    getUserBarcode(user.PatientId),
                    getMainUserPhone(),
                    recordGUID
                )
            )
            // Only the counts are compared, not which forms match which questionnaires. For
            // example, 3 questionnaires and 2 completed forms give true, and 2 and 2 give false.
            return res.questionnaires.size > compRes.completedForms.size
        } catch (e: Exception) {
            // Any failure is reported as nothing left to fill.
            return false
        }
    }
}
