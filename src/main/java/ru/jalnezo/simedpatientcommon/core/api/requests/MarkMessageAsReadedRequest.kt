/*
 * Body of markFeedbackMessageAsRead; it marks one message by its Long id.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class MarkMessageAsReadedRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val messageId: Long
)
