/*
 * Body of getCompletedForm: the user plus the guid of the form.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class CompletedFormRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val guid: String
)
