package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * userBarcodeHash is the main user's phone.
 */
data class GetDMSPoliciesRequest(
    val medorgId: Int,
    val barcode: String,
    val userBarcodeHash: String
)
