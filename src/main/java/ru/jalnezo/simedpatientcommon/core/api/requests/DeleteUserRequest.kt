/*
 * Body of deleteUserRequest, the call that asks for the deletion code.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class DeleteUserRequest(
    val medorgId: Int,
    val phone: String,
    val barcode: String
)
