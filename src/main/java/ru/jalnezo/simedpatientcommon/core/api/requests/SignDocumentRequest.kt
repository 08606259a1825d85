/*
 * Request body naming a document guid for a clinic and phone, with no barcode.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class SignDocumentRequest(
    val medorgId: Int,
    val phone: String,
    val guid: String
)
