/*
 * Response listing Promotion items; their transient decodedBitmap is never read from the reply.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.Promotion

data class GetPromotionsResponse(
    val promotions: List<Promotion>
)
