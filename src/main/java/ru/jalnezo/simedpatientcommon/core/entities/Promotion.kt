package ru.jalnezo.simedpatientcommon.core.entities

import androidx.compose.ui.graphics.ImageBitmap

/**
 * A promotion (banner with one or more pages). When allowRecord is set, recordObjectType and
 * recordObjectId name what the "Записаться" button books. bannerImage is Base64 and comes only
 * with the single-promotion request.
 */
data class Promotion(
    val id: Int,
    val bannerImage: String?,
    val items: List<PromotionContentItem>,
    val allowRecord: Boolean,
    val recordObjectType: PromotionRecordType?,
    val recordObjectId: Int?,
    val contentType: PromotionContentType?
) {
    /** bannerImage decoded on the client; never sent. */
    @Transient
    var decodedBitmap: ImageBitmap? = null

    companion object {
        /** A placeholder shown while the list loads; its negative id is never requested. */
        fun createEmpty() = Promotion(-1, null, emptyList(), false, null, null, null)
    }
}
