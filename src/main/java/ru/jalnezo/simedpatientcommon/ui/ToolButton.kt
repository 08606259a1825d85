/*
 * Shows a primary-tinted icon inside a clickable icon button, taking the image either as a vector
 * or as a painter.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R

@Composable
fun ToolButton(
    onClick: () -> Unit,
    iconVector: ImageVector? = null,
    icon: Painter? = null,
    modifier: Modifier = Modifier.size(32.dp),
    enabled: Boolean = true
) {
    IconButton(onClick = onClick, enabled = enabled) {
        // The vector is used when both are given. When neither is given, the button is still
        // clickable but shows nothing. The modifier sizes the icon rather than the button, and it
        // defaults to 32 dp.
        if (iconVector != null)
            Icon(iconVector, null,
                modifier = modifier, tint = colorResource(id = R.color.colorPrimary))
        else if (icon != null)
            Icon(icon, null,
                modifier = modifier, tint = colorResource(id = R.color.colorPrimary))
    }
}
