package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * iian is the SNILS number.
 */
data class SendIdentityDataRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val iian: String?,
    val inn: String?,
    val identityDocument: IdentityDocumentRequest
)
