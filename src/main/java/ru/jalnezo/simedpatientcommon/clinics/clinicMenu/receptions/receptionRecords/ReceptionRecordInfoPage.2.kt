package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import ru.jalnezo.simedpatientcommon.R

@Composable
private fun RatingBar(
    modifier: Modifier = Modifier,
    rating: Float,
    stars: Int = 5,
    enabled: Boolean = true,
    onRatingChanged: (Float) -> Unit
) {
    val maxRating = stars

    LazyRow(
        modifier = modifier
    ) {
        items(maxRating) {
            // The click reports it + 1, so tapping the first star gives 1.0; a click only ever
            // yields a whole number from 1 to stars.
            IconButton(
                onClick = { onRatingChanged((it + 1).toFloat()) },
                enabled = enabled
            ) {
                // Index it runs from 0, and a star is filled while it < rating, so a rating of 3.5
                // fills stars 0 to 3 (four stars), while 3.0 fills three.
                Icon(
                    imageVector = Icons.Default.Star,
                    contentDescription = null,
                    modifier = Modifier.size(44.dp),
                    tint = colorResource(if (it < rating) R.color.colorPrimary else R.color.colorLine)
                )
            }
        }
    }
}

@Composable
fun SmallRatingBar(
    rating: Float,
    maxRating: Int = 5
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        repeat(maxRating) {
            // Uses the same fill rule as RatingBar, so 2.5 shows three filled stars.
            Icon(
                imageVector = Icons.Default.Star,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colorResource(if (it < rating) R.color.colorPrimary else R.color.colorLine)
            )
        }
    }
}

@Preview(showBackground = true, showSystemUi = true)
@Composable
private fun ReceptionRecordRatingReviewPagePreview() {
    ViewModelProvider[ReceptionRecordRatingReviewViewModel::class].reset()
    MedIdentTheme {
        val nav = rememberNavController()

        NavHost(
            navController = nav,
            startDestination = "rating_review_page"
        ) {
            composable("rating_review_page") {
                ReceptionRecordInfoRoute(
                    viewModel = ViewModelProvider.create(owner = it)
                )
            }
        }
    }
}
