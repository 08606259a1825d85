/*
 * Request body that rates a record by its GUID, with an integer rating and optional review text.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class SetReviewRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val recordGUID: String,
    val rating: Int,
    val review: String?
)
