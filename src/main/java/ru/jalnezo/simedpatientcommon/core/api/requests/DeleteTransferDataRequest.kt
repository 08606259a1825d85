/*
 * Body of deleteTransferData; guids lists every file to delete.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class DeleteTransferDataRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val guids: List<String>
)
