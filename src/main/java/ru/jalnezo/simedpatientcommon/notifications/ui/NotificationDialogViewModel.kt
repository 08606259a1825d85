/*
 * Runs a chat-style confirmation dialog for one notification and exposes its state to the UI
 * through read-only StateFlows. loadData either restores a chat log saved on the server or starts
 * a new chat with the notification text and the first step's question. nextStep adds the patient's
 * answer, an optional clinic reply and the next question. When it moves to step 4, it sends a
 * confirmation state chosen by the step being answered. sendUserAnswer posts that state and then
 * saves the chat log, rolling the turn back if posting fails. setData must be called first, or
 * sendUserAnswer returns without sending anything.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import android.app.Application
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ChatMessage
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageContentType
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageSource
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.api.requests.AddToAppDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmRecordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmationState
import ru.jalnezo.simedpatientcommon.core.api.requests.GetFromAppDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.MarkMessagesAsReadedRequest
import ru.jalnezo.simedpatientcommon.core.entities.ConfirmationRecordDialogStructure
import ru.jalnezo.simedpatientcommon.core.entities.DialogStep
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

class NotificationDialogViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Each createClinicMessage or createUserMessage call takes the current value and then
     * increments it, so every message built by this instance gets a distinct id.
     */
    private var messageId = 1L
    private val TAG = "NotificationMessages"

    private var _data = MutableStateFlow<NotificationApp?>(null)
    val data: StateFlow<NotificationApp?> = _data.asStateFlow()
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()
    private val _currentStep = MutableStateFlow<DialogStep?>(null)
    val currentStep: StateFlow<DialogStep?> = _currentStep.asStateFlow()
    /**
     * Holds only the ids added in the latest turn, so the UI can highlight them; each turn
     * replaces the list rather than appending to it.
     */
    private val _newMessageIds = MutableStateFlow<List<Long>>(emptyList())
    val newMessageIds: StateFlow<List<Long>> = _newMessageIds.asStateFlow()

    /**
     * Loaded once at construction for this medorgId. A null result makes !! throw, so it is logged
     * the same way as any other exception, and the dialog falls back to having no steps.
     */
    private val dialogSteps: ConfirmationRecordDialogStructure = try {
        SettingsManager.getConfirmationRecordDialogStructure(application, this.medorgId)!!
    } catch (e: Exception) {
        this.addMessageToErrorLog("Failed to initialize dialog: ${e.message}")
        ConfirmationRecordDialogStructure(emptyList())
    }

    /**
     * loadData does not set this value; sendUserAnswer reads the user barcode and objectId from
     * it.
     */
    fun setData(data: NotificationApp?) {
        _data.value = data
    }


    /**
     * The messages are cleared, the notification is marked read and it is flagged as shown before
     * the coroutine starts, so these happen even if the restore fails.
     */
    fun loadData(n: NotificationApp) {
        _isLoading.value = true
        _messages.value = emptyList()
        markMessageAsRead(n.remoteMessageId,n.userBarcode)
        this.db.EditNotificationIsShown(n.notificationId,true)

        scope.launch {
            // Restore the saved chat log; otherwise start the dialog from the first step
            try {
                // The object key is remoteMessageId * 101, for example 7 becomes "707".
                // sendUserAnswer saves under the same key, which lets a finished chat be found
                // here again.
                val rsp = this@NotificationDialogViewModel.service.getFromAppData(
                    GetFromAppDataRequest(
                        clinicId = this@NotificationDialogViewModel.medorgId,
                        platformUserIdentify = n.userBarcode,
                        userPhone = this@NotificationDialogViewModel.db.getMainUser().Phone,
                        objectId = (n.remoteMessageId * 101).toString(),
                        applicationId = 1
                    )
                )
                val json = JsonHelper<ChatLogJSON>().ImportFromJSON(rsp.content, ChatLogJSON::class.java)

                // Any parsed list, even an empty one, restores the chat and returns early.
                // currentStep is set to null, so no step is active for a restored chat.
                json?.list?.toList()?.let {
                    _newMessageIds.value = emptyList()
                    _messages.value = it
                    _currentStep.value = null
                    _isLoading.value = false
                    return@launch
                }
            } catch (e: Exception) {
                 // A failed request or parse is only logged, and control falls through to start a
                 // new chat.
                 Log.e(TAG, "Failed to load messages: ${e.message}")
            }

            val dialog = arrayListOf<ChatMessage>()
            // The first bubble is the notification text, dated with the notification's start date.
            dialog.add(n.content.createClinicMessage(n.dateStart))

            if (dialogSteps.steps.isNotEmpty()) {
                _currentStep.value = dialogSteps.steps[0]
                val initialQuestion = dialogSteps.steps[0].questionText
                initialQuestion?.let { dialog.add(it.createClinicMessage(n.dateStart)) }
            }

            // Both seeded messages, the notification text and the first question, are flagged as
            // new.
            val ids = dialog.map { it.messageId }
            _newMessageIds.value = ids
            _messages.value = dialog

            _isLoading.value = false
        }
    }

    private fun markMessageAsRead(remoteMessageId : Int, userBarcode : String){
        // Zero and negative ids skip the server call.
        if(remoteMessageId <= 0)
            return

        scope.launch {
            try {
                this@NotificationDialogViewModel.service.markNotificationAsRead(
                    MarkMessagesAsReadedRequest(
                        clinicId = this@NotificationDialogViewModel.medorgId,
                        platformUserIdentify = userBarcode,
                        userPhone = this@NotificationDialogViewModel.db.getMainUser().Phone,
                        listIds = listOf(remoteMessageId)
                    )
                )
            }
            catch (e: Exception)
            {
                Log.e(TAG, e.message.toString())
            }
        }
    }

    /**
     * The date defaults to null; nextStep passes an empty string instead.
     */
    private fun String.createClinicMessage(date: String? = null) = ChatMessage(
        messageId = messageId++,
        message = this,
        contentType = MessageContentType.Text,
        dateTime = date,
        source = MessageSource.Clinic
    )

    private fun String.createUserMessage() = ChatMessage(
        messageId = messageId++,
        message = this,
        contentType = MessageContentType.Text,
        dateTime = "",
        source = MessageSource.Patient
    )


    /**
     * step is the stepNumber to move to, found by value and not by index. If no step matches,
     * currentStep becomes null at the end and no new question is added.
     */
    fun nextStep(userAnswer: String, clinicAnswer: String?, step: Int) {
        val newIds = mutableListOf<Long>()

        userAnswer.createUserMessage().let { m ->
            newIds.add(m.messageId)
            _messages.value = (_messages.value + m)
        }

        if (!clinicAnswer.isNullOrEmpty()) {
            clinicAnswer.createClinicMessage(
                "",
            ).let { m ->
                newIds.add(m.messageId)
                _messages.value = (_messages.value + m)
            }
        }
        val nextStep = dialogSteps.steps.firstOrNull { it.stepNumber == step }

        nextStep?.let {
            val questionText = it.questionText
            if (!questionText.isNullOrEmpty()) {
                questionText.createClinicMessage(
                    "",
                ).let { m ->
                    newIds.add(m.messageId)
                    _messages.value = (_messages.value + m)
                }
            }
        }

        _newMessageIds.value = newIds.toList()


        // These checks run before currentStep is updated, so they test the step being answered.
        // Step 1 sends Agree, step 2 sends NeedOperatorHelp and step 3 sends Disagree.
        if(step == 4 && _currentStep.value?.stepNumber == 1)
            sendUserAnswer(ConfirmationState.Agree)
        if(step == 4 && _currentStep.value?.stepNumber == 2)
            sendUserAnswer(ConfirmationState.NeedOperatorHelp)
        if(step == 4 && _currentStep.value?.stepNumber == 3)
            // Typed text such as "Time doesn't suit" is sent as the comment. Pressing the right
            // button sends its own text, which gives a null comment.
            sendUserAnswer(ConfirmationState.Disagree, if (userAnswer != _currentStep.value?.rightButtonText) userAnswer else null)

        // This is safe to assign here because sendUserAnswer has already captured the answered
        // step before its coroutine started.
        _currentStep.value = nextStep
    }

    private fun sendUserAnswer(state: ConfirmationState, comment: String? = null) {
        // The step and the turn ids are captured before launching, because nextStep replaces
        // currentStep right after this call returns.
        val notification = this._data.value ?: return
        val answeredStep = _currentStep.value
        val turnIds = _newMessageIds.value

        scope.launch {
            try {
                this@NotificationDialogViewModel.service.userConfirmRecord(
                    ConfirmRecordRequest(
                        this@NotificationDialogViewModel.medorgId,
                        notification.userBarcode,
                        this@NotificationDialogViewModel.db.getMainUser().Phone,
                        notification.objectId,
                        state,
                        comment
                    )
                )
            }
            catch (e: Exception)
            {
                Log.e(TAG, "Unable to send confirmation: $e")
                // Roll the dialog back to the answered step so the answer can be given again.
                _messages.value = _messages.value.filter { it.messageId !in turnIds }
                _newMessageIds.value = emptyList()
                _currentStep.value = answeredStep
                return@launch
            }

            // The chat log is saved only after the confirmation succeeds. If saving fails, it is
            // only logged, and the next loadData starts a new chat.
            try {
                this@NotificationDialogViewModel.service.addToAppData(
                    AddToAppDataRequest(
                        this@NotificationDialogViewModel.medorgId,
                        notification.userBarcode,
                        this@NotificationDialogViewModel.db.getMainUser().Phone,
                        (notification.remoteMessageId * 101).toString(),
                        1,
                        JsonHelper<ChatLogJSON>().ExportToJSON(ChatLogJSON(ArrayList(_messages.value)))
                    )
                )
            }catch (e: Exception) {
                Log.e(TAG, "Unable to send confirmation: $e")
            }
        }
    }
}
