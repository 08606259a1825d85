package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R

@Composable
private fun TextBold(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = colorResource(R.color.colorBlackText)
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun TextInfo(
    text: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = false,
    color: Color = colorResource(R.color.colorBlackText)
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = 14.sp,
        overflow = if (singleLine) TextOverflow.Ellipsis else TextOverflow.Clip,
        maxLines = if (!singleLine) Int.MAX_VALUE else 1,
    )
}

@Composable
fun RatingBar(
    rating: Float,
    maxRating: Int = 5,
    enabled: Boolean = false,
    onRatingChanged: (Float) -> Unit = {}
) {
    // Stars are small, so the minimum touch target size is switched off
    CompositionLocalProvider(
        LocalMinimumInteractiveComponentSize provides Dp.Unspecified
    ) {
        // The content lambda is remembered and rebuilt only when one of its four keys changes.
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            content = remember<LazyListScope.() -> Unit>(maxRating, onRatingChanged, enabled, rating) {
                {
                    // Star i is filled when i <= rating, so 3.5 fills stars 1 to 3 and never draws
                    // half a star. A maxRating below 1 gives an empty range and no stars.
                    items((1..maxRating).toList()) { ratingItIs ->
                        Icon(
                            imageVector = if (ratingItIs <= rating) ImageVector.vectorResource(R.drawable.star) else Icons.Default.StarBorder,
                            contentDescription = "Рейтинг",
                            tint = if (ratingItIs <= rating) SimpleYellow else GrayInput,
                            modifier = Modifier
                                .requiredSize(20.dp)
                                .clickableWithoutRipple {
                                    // Disabled stars still carry the click modifier but ignore
                                    // taps.
                                    if (!enabled) return@clickableWithoutRipple
                                    // Tapping the first star while the rating is exactly 1 reports
                                    // -1f, and any other tap reports that star's number. With
                                    // rating 1, tapping star 1 gives -1f. With rating 3, tapping
                                    // star 2 gives 2f. If the caller feeds -1f back in as the
                                    // rating, no star is filled.
                                    onRatingChanged(
                                        if (ratingItIs == 1 && rating == 1f) -1f
                                        else ratingItIs.toFloat()
                                    )
                                }
                        )
                    }
                }
            }
        )
    }
}
