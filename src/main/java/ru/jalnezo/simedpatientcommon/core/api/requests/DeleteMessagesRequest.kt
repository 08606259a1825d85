/*
 * Body of deleteNotifications; messageId holds every id to delete.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class DeleteMessagesRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val messageId: List<Int>
)
