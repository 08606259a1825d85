package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * parentBarcode is the signer: the main user for a minor, otherwise the patient.
 */
data class SignPersonDogovorRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val requestType: Int,
    val code: String,
    val parentBarcode: String
)
