/*
 * Draws a horizontal strip of promotion banners from a PromotionViewModel scoped to the activity.
 * Each item asks the model to fetch its promotion by id and draws promotion.decodedBitmap over a
 * gray box once that bitmap exists. A tap stores the selection, reports the show, and only then
 * calls onPromotionClick.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.Promotion

/**
 * The strip of promotion banners. Each banner loads its image when shown; a tap selects the
 * promotion, counts the show and hands it to onPromotionClick. The loading placeholders are not
 * tappable, and the strip is left out when there are no promotions.
 */
@Composable
fun PromotionsList(onPromotionClick: (Promotion) -> Unit) {
    val activity = LocalActivity.current as ComponentActivity
    val model: PromotionViewModel = viewModel(activity)
    val promotions by model.promotions.collectAsState()

    // Returning before LazyRow means an empty list leaves no padding or blank space behind.
    if (promotions.isEmpty()) return

    LazyRow(
        contentPadding = PaddingValues(horizontal = 15.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        itemsIndexed(promotions) { _, promotion ->
            LaunchedEffect(promotion.id) { model.getPromotion(promotion.id) }
            val banner = promotion.decodedBitmap
            Box(
                modifier = Modifier
                    .size(width = 200.dp, height = 100.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(colorResource(R.color.colorBackgroundGray))
                    .clickable(enabled = promotion.id >= 0) {
                        // The selection is stored before the callback runs, so the screen it leads
                        // to can read it from the shared model.
                        model.setSelectedPromotion(promotion)
                        model.onShowPromotion(promotion.id)
                        onPromotionClick(promotion)
                    }
            ) {
                // Until the bitmap is decoded the box shows only its gray background.
                if (banner != null) {
                    Image(
                        bitmap = banner,
                        contentDescription = null,
                        modifier = Modifier.size(width = 200.dp, height = 100.dp),
                        contentScale = ContentScale.Crop
                    )
                }
            }
        }
    }
}
