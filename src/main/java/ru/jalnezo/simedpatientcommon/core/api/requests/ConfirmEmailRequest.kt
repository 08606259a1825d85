/*
 * Request body carrying a confirmation code. Email is optional and defaults to null.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class ConfirmEmailRequest(
        val medorgId: Int,
        val barcode: String,
        val phone: String,
        val email: String? = null,
        val code: String
)
