package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * The extract (medical documents) of the visit recordGUID.
 */
data class MedicalDataRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val recordGUID: String
)
