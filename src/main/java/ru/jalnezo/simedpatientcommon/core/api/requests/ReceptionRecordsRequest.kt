/*
 * Request body naming only a clinic, branch, patient barcode and phone.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class ReceptionRecordsRequest(
    val medorgId: Int,
    val branchId: Int,
    val barcode: String,
    val phone: String
)
