package ru.jalnezo.simedpatientcommon.core.api.responses

/**
 * code is filled only where the server pre-fills it for testing.
 */
data class CodeRequestResponse(
    val code: String?,
    val success: Boolean
)
