/*
 * Draws a warning card with an error icon and a message line, and takes every color from the
 * colorWarning resource.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import ru.jalnezo.simedpatientcommon.utils.ColorUtils

/**
 * The text is shown as given, and modifier goes only to the outer Card, so callers size and place
 * the whole box with it.
 */
@Composable
fun ErrorMessage(
    text: String, modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)),
        colors = CardDefaults.cardColors(
            containerColor = ColorUtils.lightenColor(
                colorResource(R.color.colorWarning), 0.55f
            )
        ),
        border = BorderStroke(1.dp, colorResource(R.color.colorWarning))
    )
    {
        Row(
            modifier = Modifier.padding(dimensionResource(R.dimen.default_padding)),
            horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_baseline_error_outline_24),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = colorResource(R.color.colorWarning)
            )
            Text(text = text, color = colorResource(R.color.colorWarning))
        }
    }
}
