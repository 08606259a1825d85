/*
 * Body of getCompletedFormsForReception; recordGUID may be null.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class CompletedFormsForReceptionRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val recordGUID: String?
)
