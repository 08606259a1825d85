/*
 * Body of getPromotion; it selects one promotion by id.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetPromotionRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val id: Int
)
