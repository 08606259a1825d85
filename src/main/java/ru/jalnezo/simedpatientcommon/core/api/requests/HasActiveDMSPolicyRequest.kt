/*
 * Body of checkActiveDMSPolicy; the date is sent as a string.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class HasActiveDMSPolicyRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val date: String
)
