package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ImageBitmap
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ChatMessage
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.ui.ChatMessageImageLoader
import ru.jalnezo.simedpatientcommon.ui.ChatMessageItem

/**
 * Message images of a problem, fetched for the patient the chat is opened for.
 */
class ProblemDialogPageImageLoader(
    private val model: ProblemDialogViewModel,
    private val user: UserDataModel
) : ChatMessageImageLoader {
    override fun getImage(messageId: Long): ImageBitmap? = model.getImage(user.PatientId, messageId)

    override suspend fun loadImage(messageId: Long): ImageBitmap? = model.loadImage(user.PatientId, messageId)
}

/**
 * One chat bubble; a clinic message is marked read on the server once shown.
 */
@Composable
fun ProblemDialogMessage(
    message: ChatMessage,
    imageLoader: ChatMessageImageLoader?,
    user: UserDataModel?,
    model: ProblemDialogViewModel
) {
    ChatMessageItem(
        message,
        imageLoader = imageLoader,
        onMessageRead = user?.let { u -> { messageId: Long -> model.markAsRead(u.PatientId, messageId) } }
    )
}
