/*
 * Pairs a phone string with a code that may be null.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class PhoneConfirmationResponse(
    val code: String?,
    val phone: String
)
