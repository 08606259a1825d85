/*
 * Request body naming a clinic, branch, patient barcode and phone, plus a record GUID.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class ReceptionRecordRequest(
    val medorgId: Int,
    val branchId: Int,
    val barcode: String,
    val phone: String,
    val recordGUID: String
)
