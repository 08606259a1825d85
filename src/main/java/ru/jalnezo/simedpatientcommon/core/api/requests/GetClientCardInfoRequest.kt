/*
 * Body of getClientCardInfo; the card is identified by barcode and phone.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetClientCardInfoRequest(
    val medorgId: Int,
    val userBarcode: String,
    val phone: String
)
