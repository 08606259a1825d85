package ru.jalnezo.simedpatientcommon.core.api.responses

/**
 * idr is the internet record id, guid the record GUID.
 */
data class CreateInternetRecordResponse(
    val success: Boolean,
    val errorMessage: String?,
    val idr: Int,
    val guid: String
)
