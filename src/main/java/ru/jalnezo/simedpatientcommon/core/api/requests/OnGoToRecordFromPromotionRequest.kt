/*
 * Body of onGoToRecordFromPromotion; it names the promotion by id.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class OnGoToRecordFromPromotionRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val id: Int
)
