/*
 * Wraps the Material3 Button with colours from resources. Content is primary when enabled and
 * colorDisabled otherwise. The container is white, or transparent when outlined, in both states.
 * The border and padding are derived from isOutlined, enabled and iconOnly.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R

/**
 * White button with primary-coloured text and icon; outlined, it has a transparent container and a
 * primary border. With iconOnly only the icon is drawn.
 */
@Composable
fun SecondaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isOutlined: Boolean = false,
    iconId: Int? = null,
    iconOnly: Boolean = false,
    onClick: () -> Unit
) {
    val primary = colorResource(R.color.colorPrimary)
    val disabled = colorResource(R.color.colorDisabled)
    // The disabled container is the same as the enabled one, so disabling the button only greys
    // its content and, when outlined, its border.
    val colors = ButtonDefaults.buttonColors(
        containerColor = if (isOutlined) Color.Transparent else colorResource(R.color.colorWhite),
        contentColor = primary,
        disabledContainerColor = if (isOutlined) Color.Transparent else colorResource(R.color.colorWhite),
        disabledContentColor = disabled
    )
    // The outline uses the same primary or disabled colour as the content, so it switches together
    // with enabled.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)),
        colors = colors,
        border = if (isOutlined) BorderStroke(1.dp, if (enabled) primary else disabled) else null,
        contentPadding = if (iconOnly) PaddingValues(8.dp) else ButtonDefaults.ContentPadding
    ) {
        // The icon is drawn whenever iconId is given, whatever iconOnly says, always at 20 dp.
        if (iconId != null) {
            Icon(painter = painterResource(iconId), contentDescription = null, modifier = Modifier.size(20.dp))
        }
        // The text is skipped when iconOnly is set or the text is blank, and the button then shows
        // only the icon if one is given.
        if (!iconOnly && text.isNotBlank()) {
            // The spacer only separates the icon from the text, so text without an icon has no
            // leading gap.
            if (iconId != null) Spacer(Modifier.width(dimensionResource(R.dimen.default_padding)))
            Text(text, fontSize = 14.sp, fontWeight = FontWeight.Normal)
        }
    }
}
