/*
 * Body of onCreateRecordFromPromotion; it links promoId to the new record's recordIdr.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class OnCreateRecordFromPromotionRequest(
    val clinicId: Int,
    val userBarcode: String,
    val userPhone: String,
    val promoId: Int,
    val recordIdr: Int
)
