/*
 * Body of deleteUserConfirm: carries the code received after deleteUserRequest.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class ConfirmDeleteUserRequest(
    val medorgId: Int,
    val phone: String,
    val barcode: String,
    val code: String
)
