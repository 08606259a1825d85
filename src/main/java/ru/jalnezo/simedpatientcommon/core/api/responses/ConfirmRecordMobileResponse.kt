/*
 * Response with a success flag and an errorMessage that may be null.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class ConfirmRecordMobileResponse(
    val success: Boolean,
    val errorMessage: String?
)
