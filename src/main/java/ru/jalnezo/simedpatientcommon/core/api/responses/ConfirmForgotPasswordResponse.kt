/*
 * Carries a success flag and a password that may be null.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class ConfirmForgotPasswordResponse(
    val password: String?,
    val success: Boolean
)
