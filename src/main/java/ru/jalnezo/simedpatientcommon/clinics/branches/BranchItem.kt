/*
 * Renders one clinic branch as a tappable row for a Compose list. A column shows the branch name,
 * address, phones and working hours. Each value goes through formatField, so a blank value shows
 * "-" and literal "\n" sequences become real line breaks. A right-arrow icon sits at the trailing
 * edge. A tap anywhere on the row passes the branch back through onClick, so the caller decides
 * what happens next.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel
import ru.jalnezo.simedpatientcommon.ui.LinkifyText
import ru.jalnezo.simedpatientcommon.ui.PrimaryText

/** Returns "-" for a blank value, otherwise turns literal "\n" sequences into real line breaks. */
fun formatField(text: String?) = if (text.isNullOrBlank()) "-" else text.replace("\\n", System.getProperty("line.separator") ?: "\n")

@Composable
fun BranchListItem(branch: BranchDataModel, onClick: (BranchDataModel) -> Unit) {
    // clickable comes before padding, so the padded margin also responds to taps; swapping the two
    // would shrink the touch area to the inner content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick(branch) }
            .padding(start = 20.dp, top = 10.dp, end = 10.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight lets the unweighted icon be measured first and gives this column the width
        // that is left, so long text wraps instead of pushing the arrow off the row.
        Column(
            modifier = Modifier
                .weight(0.9f)
                .padding(end = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = formatField(branch.name),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Row(verticalAlignment = Alignment.Top) {
                PrimaryText(text = "Адрес:", modifier = Modifier.padding(end = 8.dp), fontWeight = FontWeight.Bold)
                // The address is capped at three lines with an ellipsis, so a long address that
                // formatField splits into more lines is cut off.
                Text(
                    text = formatField(branch.address),
                    color = colorResource(id = R.color.colorBlackText),
                    fontSize = 15.sp,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                PrimaryText(text = "Телефоны:", modifier = Modifier.padding(bottom = 8.dp), fontWeight = FontWeight.Bold)
                LinkifyText(
                    text = formatField(branch.phone),
                    color = colorResource(id = R.color.colorBlackText),
                    fontSize = 15.sp,
                )
            }
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                PrimaryText(text = "Часы работы:", fontWeight = FontWeight.Bold)
                // Unlike the address, the working hours have no line limit, so the row grows with
                // every line formatField produces.
                PrimaryText(text = formatField(branch.working_period))
            }
        }
        // A null contentDescription makes accessibility services skip the arrow; the row's text
        // carries the meaning.
        Icon(
            imageVector = Icons.Default.KeyboardArrowRight,
            contentDescription = null
        )
    }
}
