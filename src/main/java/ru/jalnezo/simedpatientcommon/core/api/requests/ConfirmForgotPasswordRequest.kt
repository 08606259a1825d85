/*
 * Body of resetPasswordConfirm: the phone, the received code and the token prefix.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class ConfirmForgotPasswordRequest(
    val medorgId: Int,
    val phone: String,
    val code: String,
    val phonePrefix: String
)
