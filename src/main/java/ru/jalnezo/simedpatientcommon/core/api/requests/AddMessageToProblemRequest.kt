package ru.jalnezo.simedpatientcommon.core.api.requests

import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageContentType

/**
 * For an image, message holds the Base64 image.
 */
data class AddMessageToProblemRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val problemId: Long,
    val message: String,
    val contentType: MessageContentType = MessageContentType.Text
)
