/*
 * Body of getNotifications; unlike the other requests, its JSON keys are snake_case.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetMessagesRequest(
    val user_barcode: String,
    val phone: String,
    val medorg_id: Int,
    val type: Int,
    val onlynew: Boolean
)
