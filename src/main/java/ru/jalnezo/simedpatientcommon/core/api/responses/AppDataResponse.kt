/*
 * Response wrapping one content string, which may be null.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class AppDataResponse(
    val content: String?
)
