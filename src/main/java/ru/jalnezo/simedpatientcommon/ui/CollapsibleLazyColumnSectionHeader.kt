/*
 * Renders two section headers for a collapsible lazy column: a year header with a record-count
 * badge, and a plain bold text header. The year header measures a run of zeros as long as the
 * shared digit count, so every header's badge has the same width whatever its own count. The text
 * header uses the same vertical padding but has no end padding. YearHeaderData supplies the year
 * header through its count and digits accessors.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R

@Composable
fun CollapsibleLazyColumnYearSectionHeader(data: YearHeaderData, modifier: Modifier = Modifier) {
    // Density is needed to turn the measured pixel width into dp.
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()

    // Fixed badge width: the width of a count with data.digits digits
    val textWidth = remember(data) {
        // The measurement is keyed on data, so it runs again only when the header data changes.
        // For example, digits = 3 measures "000", so counts 7 and 120 get equal badges; digits = 0
        // measures an empty string and leaves just the 20.dp allowance.
        with(density) {
            textMeasurer.measure(
                text = "0".repeat(data.digits),
                style = TextStyle(fontWeight = FontWeight.SemiBold)
            ).size.width.toDp()
        }
    }

    // SpaceBetween pushes the badge to the row's far end, 10.dp before the edge.
    Row(
        modifier = modifier
            .padding(
                start = 0.dp,
                end = 10.dp,
                top = 5.dp,
                bottom = 5.dp
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text("${data.year} год", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // RoundedCornerShape(50) rounds by 50 percent of the size, which gives the badge pill
        // ends.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .width(textWidth + 20.dp)
                .clip(RoundedCornerShape(50))
                .background(Color.White)
        ) {
            // The 2.dp vertical padding sets the badge height around the text.
            Text(
                text = data.count.toString(),
                color = colorResource(R.color.colorPrimary),
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(vertical = 2.dp)
            )
        }
    }
}

@Composable
fun CollapsibleLazyColumnTextSectionHeader(text: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .padding(
                start = 0.dp, end = 0.dp, top = 5.dp, bottom = 5.dp
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Year section header data: the year, its record count and the digit count shared by all headers
 * so the count badges have one width.
 */
data class YearHeaderData(
    val year: Int,
    val records: Int,
    val maxRecordsDigits: Int,
) {
    /**
     * These getters give the header composable shorter names for the constructor properties.
     */
    val count: Int get() = records
    val digits: Int get() = maxRecordsDigits
}
