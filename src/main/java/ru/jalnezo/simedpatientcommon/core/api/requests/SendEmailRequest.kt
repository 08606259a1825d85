/*
 * Request body pairing a clinic, patient barcode and phone with an email address.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class SendEmailRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val email: String
)
