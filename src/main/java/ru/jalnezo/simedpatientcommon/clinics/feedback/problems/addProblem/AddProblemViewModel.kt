/*
 * Drives creation of a feedback problem. It loads problem categories once, then creates a problem
 * through service and can post a first message to it, exposing progress as StateFlows. status goes
 * from Idle to Loading, then to Success, Error or PartialSuccess. problemId is set as soon as
 * creation returns, so a later failure can be told apart from an earlier one. reset puts both back
 * to their idle values before a new attempt.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.addProblem

import android.app.Application
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemCategory
import ru.jalnezo.simedpatientcommon.core.api.requests.AddMessageToProblemRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CreateProblemRequest
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

class AddProblemViewModel(application: Application) : BaseViewModel(application) {
    private var TAG : String = "AddProblemViewModel"

    private val _categories = MutableStateFlow<List<ProblemCategory>?>(null)
    private val _status = MutableStateFlow(AddProblemStatus.Idle)
    private val _problemId = MutableStateFlow<Long?>(null)

    val categories: StateFlow<List<ProblemCategory>?> = _categories.asStateFlow()
    val status: StateFlow<AddProblemStatus> = _status.asStateFlow()
    val problemId: StateFlow<Long?> = _problemId.asStateFlow()

    fun reset(){
        _status.value = AddProblemStatus.Idle
        _problemId.value = null
    }

    fun loadFeedbackCategories(){
        // Skips the request once categories are loaded; a failed load leaves null, so a later call
        // tries again.
        if (_categories.value != null) return
        scope.launch {
            try {
                _categories.value = service.getFeedbackCategories(medorgId)
            }
            catch (_: Exception){
                // Failures are ignored; categories stay unloaded
            }
        }
    }

    fun createProblem(
        userId: Int,
        category : ProblemCategory,
        topic : String,
        message : String?
    ){
        // A blank topic returns without touching status, so the screen keeps its current state.
        if (topic.isBlank()) return
        _status.value = AddProblemStatus.Loading
        _problemId.value = null
        scope.launch {
                try {
                    // A null Phone fails the !! below before any request is sent, so the catch
                    // reports Error.
                    val phone = db.mainUser.Phone
                    val barcode = getUserBarcode(userId)
                    val rsp = service.createFeedbackProblem(CreateProblemRequest(
                        medorgId,
                        barcode,
                        phone!!,
                        category.id,
                        topic
                    ))
                    _problemId.value = rsp.problemId
                    // The message is sent only when it is non-blank; if sending fails, the problem
                    // already exists on the server.
                    if (message != null && message.isNotBlank()) {
                        service.addFeedbackMessage(AddMessageToProblemRequest(
                            medorgId,
                            barcode,
                            phone,
                            rsp.problemId,
                            message
                        ))
                    }
                    _status.value = AddProblemStatus.Success
                }
                catch (ex : Exception) {
                    Log.e(TAG, ex.toString())
                    // problemId is non-null only after creation succeeded, so a failure while
                    // adding the message gives PartialSuccess.
                    if (_problemId.value == null){
                        _status.value = AddProblemStatus.Error
                    }
                    else {
                        _status.value = AddProblemStatus.PartialSuccess
                    }
                }
            }
    }
}
