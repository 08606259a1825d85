/*
 * Request body naming a clinic, branch, patient barcode, phone and document id.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class ReceptionRecordByDocumentRequest(
    val medorgId: Int,
    val branchId: Int,
    val barcode: String,
    val phone: String,
    val documentId: Int
)
