package ru.jalnezo.simedpatientcommon.core.api.responses

/**
 * data is the file content in Base64.
 */
data class GetTransferDataResponse(
    val data: String
)
