package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * phonePrefix is the token username prefix (R.string.phone_prefix_for_token).
 */
data class CodeConfirmationRequest(
    val medorgId: Int,
    val code: String,
    val phone: String,
    val phonePrefix: String
)
