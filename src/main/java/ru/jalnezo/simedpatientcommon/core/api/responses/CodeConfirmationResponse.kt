/*
 * Returns the code, phone and medorgId with accountExist; password_test may be null.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class CodeConfirmationResponse(
    val medorgId: Int,
    val code: String,
    val phone: String,
    val accountExist: Boolean,
    val password_test: String?
)
