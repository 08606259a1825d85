/*
 * Body of onCreateRecordFromMessage; it links messageId to the new record's recordIdr.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class OnCreateRecordFromMessageRequest(
    val clinicId: Int,
    val userBarcode: String,
    val userPhone: String,
    val messageId: Int,
    val recordIdr: Int
)
