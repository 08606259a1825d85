package ru.jalnezo.simedpatientcommon.core.entities

/**
 * One page of a promotion. image (Base64) is sent only by the content-item request; hazImage
 * tells whether the page has one.
 */
data class PromotionContentItem(
    val itemId: Int,
    val hazImage: Boolean,
    val header: String?,
    val text: String?,
    val image: String?
)
