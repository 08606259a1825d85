/*
 * Shows a row with a 20 dp info icon followed by text, both in the secondary text colour,
 * vertically centred and spaced by the default padding.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

@Composable
fun InfoText(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier applies to the whole row, not to the text alone.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null content description marks the icon as decorative, so accessibility services read
        // only the text.
        Icon(
            painter = painterResource(R.drawable.ic_baseline_info_24),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = colorResource(R.color.colorTextSecondary)
        )
        Text(
            text = text,
            color = colorResource(R.color.colorTextSecondary)
        )
    }
}
