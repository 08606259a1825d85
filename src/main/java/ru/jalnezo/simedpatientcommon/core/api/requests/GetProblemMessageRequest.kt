/*
 * Body of getProblemMessage; messageId is a Long, unlike notification ids.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetProblemMessageRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val messageId: Long
)
