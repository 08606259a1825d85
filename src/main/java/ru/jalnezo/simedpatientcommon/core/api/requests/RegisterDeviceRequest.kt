/*
 * Request body pairing a clinic, barcode and phone with a token and package name.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class RegisterDeviceRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val token: String,
    val packageName: String
)
