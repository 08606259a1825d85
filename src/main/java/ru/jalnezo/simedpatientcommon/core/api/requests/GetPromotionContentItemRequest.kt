/*
 * Body of getPromotionContentItem; it selects the content by contentId.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetPromotionContentItemRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val contentId: Int
)
