/*
 * Draws one row of the bonus expiry list: the reformatted date on the left, taking all free width,
 * and the point count on the right, with a divider below every row but the last.
 */
package ru.jalnezo.simedpatientcommon.clinics.clientCard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.ExpirePoints
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/**
 * One expiry date and its points; the nearest upcoming date is highlighted.
 */
@Composable
fun BonusExpirePointsListItem(
    item: ExpirePoints,
    isLastItem: Boolean,
    isNextExpiration: Boolean
) {
    // Only the nearest expiry gets the primary color and bold text; Color.Unspecified lets Text
    // fall back to its default color.
    val color = if (isNextExpiration) colorResource(R.color.colorPrimary) else Color.Unspecified
    val weight = if (isNextExpiration) FontWeight.Bold else FontWeight.Normal
    Column {
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
            Text(DateUtils.reformatDate(item.expireDateTime), modifier = Modifier.weight(1f), color = color, fontWeight = weight, fontSize = 16.sp)
            Text("${item.points} бонусов", color = color, fontWeight = weight, fontSize = 16.sp)
        }
        // The last row has no divider, so the list ends without a trailing line.
        if (!isLastItem) HorizontalDivider()
    }
}
