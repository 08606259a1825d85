/*
 * Body of getPromotions: clinic, barcode and phone only.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetPromotionsRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String
)
