/*
 * Body of onShowPromotion; it names the promotion shown by its id.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class OnShowPromotionRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val id: Int
)
