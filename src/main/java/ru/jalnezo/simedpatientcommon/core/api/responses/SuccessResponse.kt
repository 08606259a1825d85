/*
 * Response holding only a success flag, with no errorMessage, unlike ConfirmRecordMobileResponse.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class SuccessResponse(
    val success: Boolean
)
