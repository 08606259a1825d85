/*
 * Request body sending a code for a clinic and phone, with no barcode.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class SignDocumentConfirmationRequest(
    val medorgId: Int,
    val phone: String,
    val code: String
)
