package ru.jalnezo.simedpatientcommon.core.api.requests

data class MarkMessagesAsReadedRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val messageId: List<Int>
) {
    // The notification dialog passes the ids under other names.
    constructor(clinicId: Int, platformUserIdentify: String, userPhone: String, listIds: Collection<Int>) :
            this(clinicId, platformUserIdentify, userPhone, listIds.toList())
}
