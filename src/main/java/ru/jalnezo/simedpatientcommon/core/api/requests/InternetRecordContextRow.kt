/*
 * A row with its own id, plus a service id, a count and an optional price.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class InternetRecordContextRow(
    val id: Int,
    val servId: Int,
    val count: Int,
    val price: Double?
)
