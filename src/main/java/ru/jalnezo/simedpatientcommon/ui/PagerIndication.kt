/*
 * Draws a row of 8 dp circles, one per pager page and 6 dp apart. It reads pageCount and
 * currentPage from PagerState, so the highlighted dot follows the pager as currentPage changes.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

/**
 * A dot per page, the current one in selectedColor. Nothing is drawn for a single page.
 */
@Composable
fun PagerIndication(
    pagerState: PagerState,
    modifier: Modifier = Modifier,
    color: Color = Color.LightGray,
    selectedColor: Color = colorResource(R.color.colorPrimary),
) {
    // With zero or one page, nothing is emitted and the caller's modifier is never applied, so the
    // indicator takes up no space.
    if (pagerState.pageCount <= 1) return
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With 3 pages and currentPage 1, the dots are color, selectedColor, color.
        repeat(pagerState.pageCount) { page ->
            Box(
                Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(if (page == pagerState.currentPage) selectedColor else color)
            )
        }
    }
}
