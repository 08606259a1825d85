/*
 * Body of resetPasswordRequest; phonePrefix is the same prefix used for tokens.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class ForgotPasswordRequest(
    val medorgId: Int,
    val phone: String,
    val guid: String,
    val phonePrefix: String
)
