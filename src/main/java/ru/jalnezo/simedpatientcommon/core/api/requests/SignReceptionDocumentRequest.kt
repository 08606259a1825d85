package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * requestType 1 signs with the code, 2 asks for the documents again.
 */
data class SignReceptionDocumentRequest(
    val medorgId: Int,
    val statusUserBarcode: String,
    val phone: String,
    val recordGUID: String,
    val requestType: Int,
    val code: String,
    val contractMainUserBarcode: String
)
