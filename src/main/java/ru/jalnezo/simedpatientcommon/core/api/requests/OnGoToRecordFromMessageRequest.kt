/*
 * Body of onGoToRecordFromMessage; it names the message by messageId.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class OnGoToRecordFromMessageRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val messageId: Int
)
