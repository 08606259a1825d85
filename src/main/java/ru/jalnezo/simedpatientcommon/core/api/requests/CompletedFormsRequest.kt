/*
 * Body of getCompletedForms: clinic, barcode and phone only.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class CompletedFormsRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String
)
