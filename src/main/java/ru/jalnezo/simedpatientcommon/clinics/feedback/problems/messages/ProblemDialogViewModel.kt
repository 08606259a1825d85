/*
 * Holds the state of one problem's chat dialog and exposes it to the UI as StateFlows. loadProblem
 * fetches the problem and its message list, sendMessage appends the message the server returns,
 * and markAsRead updates a message's read flag locally once the server accepts the request.
 * loadImage and getImage share a bitmap cache keyed by message id. Every request is built from
 * medorgId, the user's barcode and the main user's phone, and runs in a coroutine on scope.
 * sendMessage reads the problem id from the loaded problem, so loadProblem must have succeeded
 * first.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages

import android.app.Application
import android.util.Log

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ChatMessage
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageContentType
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemInfo
import ru.jalnezo.simedpatientcommon.core.api.requests.AddMessageToProblemRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetProblemMessageRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetProblemRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.MarkMessageAsReadedRequest
import ru.jalnezo.simedpatientcommon.core.helpers.ImageHelper
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

class ProblemDialogViewModel(application: Application) : BaseViewModel(application) {

    private val _problem = MutableStateFlow<ProblemInfo?>(null)
    private val _isLoading = MutableStateFlow(false)
    private val _error = MutableStateFlow<String?>(null)

    val problem: StateFlow<ProblemInfo?> = _problem.asStateFlow()
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _problemMessages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val problemMessages: StateFlow<List<ChatMessage>> = _problemMessages.asStateFlow()

    /**
     * A plain map rather than a flow, so changes do not notify observers. A key mapped to null
     * records a failed load.
     */
    private val _images = mutableMapOf<Long, ImageBitmap?>()

    private val _isMessageSending = MutableStateFlow(false)
    val isMessageSending: StateFlow<Boolean> = _isMessageSending.asStateFlow()

    private val _sendError = MutableStateFlow<String?>(null)
    val sendError: StateFlow<String?> = _sendError.asStateFlow()

    fun loadProblem(userId: Int, problemId: Long) {
        // Resets happen before the coroutine starts, so the UI never shows the previous problem's
        // messages while the new one loads.
        _isLoading.value = true
        _problemMessages.value = emptyList()
        _problem.value = null

        scope.launch {
            try {
                val request = GetProblemRequest(
                    medorgId,
                    getUserBarcode(userId),
                    getMainUserPhone(),
                    problemId
                )

                val problem = service.getProblemInfo(request)
                _problemMessages.value = problem.messages
                _problem.value = problem
                // A successful load clears any earlier error. A failed load keeps the last problem
                // and messages reset to empty.
                _error.value = null
            } catch (e: Exception) {
                // Falls back to toString when the exception has no message.
                _error.value = e.message ?: e.toString()
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun sendMessage(
        userId: Int,
        content: String,
        contentType: MessageContentType = MessageContentType.Text
    ) {
        // The flag is raised and the previous send error is cleared synchronously, before the
        // request starts.
        _isMessageSending.value = true
        _sendError.value = null
        var sentMsg: ChatMessage? = null
        scope.launch {
            try {
                val request = AddMessageToProblemRequest(
                    medorgId,
                    getUserBarcode(userId),
                    getMainUserPhone(),
                    _problem.value!!.problemId,
                    content,
                    contentType  // 🔥 переданный тип
                )
                val response = service.addFeedbackMessage(request)
                // Assigned only when the call returns, so the finally block appends nothing after
                // a failure.
                sentMsg = response.message
            } catch (e: Exception) {
                _sendError.value = e.message ?: e.toString()
            } finally {
                sentMsg?.let {
                    // 🔥 если это фото — загружаем в кэш
                    if (contentType == MessageContentType.Image) {
                        val bitmap = ImageHelper.Base64ToBitmap(content)
                        _images[it.messageId] = bitmap.asImageBitmap()
                    }
                    // Builds a new list with the message appended, so observers of problemMessages
                    // receive an update.
                    _problemMessages.value = _problemMessages.value + it
                }
                _isMessageSending.value = false
            }
        }
    }

    /**
     * A failure is only logged; problemMessages stays unchanged and no error state is set.
     */
    fun markAsRead(userId: Int, messageId: Long) {
        scope.launch {
            try {
                val request = MarkMessageAsReadedRequest(
                    medorgId,
                    getUserBarcode(userId),
                    getMainUserPhone(),
                    messageId
                )
                service.markFeedbackMessageAsRead(request)
                _problemMessages.value = _problemMessages.value.map {
                    // Only entries with a matching messageId are replaced; all other entries keep
                    // their instances.
                    if (it.messageId == messageId) it.clone(true) else it
                }
            } catch (e: Exception) {
                Log.e("ProblemDialog", "Failed to mark message as read: ${e.message}")
            }
        }
    }

    /**
     * Reads the cache only. It returns null both for ids never loaded and for failed loads.
     */
    fun getImage(userId: Int, messageId: Long): ImageBitmap? = _images[messageId]

    suspend fun loadImage(userId: Int, messageId: Long): ImageBitmap? {
        // Uses containsKey rather than a null check, so a cached failure returns null without
        // retrying the request.
        if (_images.containsKey(messageId)) return _images[messageId]

        return try {
            val request = GetProblemMessageRequest(
                medorgId,
                getUserBarcode(userId),
                getMainUserPhone(),
                messageId
            )
            val msg = service.getProblemMessage(request)

            // The fetched message's text is decoded from Base64 into a bitmap.
            val bmp = ImageHelper.Base64ToBitmap(msg.message)
            val image = bmp.asImageBitmap()
            _images[messageId] = image
            image
        } catch (e: Exception) {
            // Caches the failure, so later calls for this id return null immediately.
            _images[messageId] = null
            null
        }
    }
}
