package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * Callers pass the file GUID as fileId; it is sent as dataGUID.
 */
class GetTransferDataRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    fileId: String
) {
    val dataGUID: String = fileId
}
