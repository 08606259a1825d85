/*
 * Jetpack Compose buttons that show a label with an optional leading icon or loading indicator.
 * PrimaryButton draws an ElevatedButton. PrimaryButtonSmall draws a plain Button with tighter
 * padding and takes a composable icon slot. PaymentButton is a borderless PrimaryButton in payment
 * colors. Both main buttons disable themselves as soon as isLoading is true, but swap in the
 * indicator only after a 250 ms delay. The bordered style comes from the parameter or, if it is
 * null, from a string resource.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.jalnezo.simedpatientcommon.R

@Composable
fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    enabled: Boolean = true,
    bordered: Boolean? = null,
    borderWidth: Dp = 2.dp,
    icon: Int? = null,
    fontSize: TextUnit = 14.sp,
    textAlign: TextAlign = TextAlign.Unspecified,
    colors: ButtonColors = ButtonDefaults.elevatedButtonColors(
        containerColor = colorResource(id = R.color.colorPrimary),
        contentColor = colorResource(id = R.color.colorWhite)
    ),
    onClick: () -> Unit
) {
    var showLoading by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Remembered without keys, so the value worked out on first composition is kept even if
    // bordered later changes.
    val isBordered = remember {
        bordered ?: (context.getString(R.string.bordered_primary_button) == "1")
    }
    // The button is disabled the moment isLoading turns true, even during the 250 ms before the
    // indicator shows.
    val isEnabled = enabled && !isLoading && !showLoading
    // The loading indicator appears only if loading lasts longer than 250 ms
    LaunchedEffect(isLoading) {
        // The effect restarts on each change of isLoading and cancels any pending delay. If
        // loading goes true and then false after 100 ms, the delay is cancelled, showLoading stays
        // false and the indicator never flashes.
        if (isLoading) {
            delay(250)
            showLoading = true
        } else {
            showLoading = false
        }
    }
    // True whenever a leading element (indicator or icon) will be drawn; used below to decide on
    // the spacer.
    val showIcon = showLoading || icon != null
    val stroke = if (isBordered) {
        // The border uses the caller's containerColor, such as colorPrimary, because the
        // buttonColors swap to white happens only after this.
        BorderStroke(borderWidth, if (isEnabled) colors.containerColor else colors.disabledContentColor)
    } else {
        null
    }
    val elevation = ButtonDefaults.elevatedButtonElevation(defaultElevation = 3.dp)
    val shape = RoundedCornerShape(dimensionResource(R.dimen.button_border_radius))
    val buttonColors = if (isBordered) {
        // In the bordered style the fill becomes white and the content black, so only the outline
        // carries the main color.
        colors.copy(containerColor = colorResource(id = R.color.colorWhite), contentColor = Color.Black)
    } else {
        colors
    }
    ElevatedButton(
        onClick,
        modifier,
        enabled = isEnabled,
        shape = shape,
        colors = buttonColors,
        elevation = elevation,
        border = stroke
    ) {
        // The indicator takes the icon's place rather than appearing beside it.
        if (showLoading) {
            ButtonLoadingIndicator()
        } else if (icon != null) {
            Icon(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(20.dp))
        }
        // A spacer is added only between a leading element and non-blank text, so an icon-only
        // button gets no trailing gap.
        if (showIcon && text.isNotBlank()) {
            Spacer(Modifier.width(dimensionResource(R.dimen.default_padding)))
        }
        Text(
            text,
            fontSize = fontSize,
            fontWeight = FontWeight.Normal,
            textAlign = textAlign
        )
    }
}

@Composable
fun PrimaryButtonSmall(
    text: String,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    enabled: Boolean = true,
    bordered: Boolean? = null,
    colors: ButtonColors = ButtonDefaults.elevatedButtonColors(
        containerColor = colorResource(id = R.color.colorPrimary),
        contentColor = colorResource(id = R.color.colorWhite)
    ),
    textAlign: TextAlign = TextAlign.Unspecified,
    icon: @Composable (() -> Unit)? = null,
    onClick: () -> Unit
) {
    var showLoading by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val isBordered = remember {
        bordered ?: (context.getString(R.string.bordered_primary_button) == "1")
    }
    val isEnabled = enabled && !isLoading && !showLoading
    // The loading indicator appears only if loading lasts longer than 250 ms
    LaunchedEffect(isLoading) {
        if (isLoading) {
            delay(250)
            showLoading = true
        } else {
            showLoading = false
        }
    }
    val stroke = if (isBordered)
        // The small variant always uses a 1 dp border and ignores any width setting.
        BorderStroke(1.dp, if (isEnabled) colors.containerColor else colors.disabledContentColor)
    else null

    val shape = RoundedCornerShape(dimensionResource(R.dimen.button_border_radius))
    // With this padding the 14 sp label sets the height instead of Material's default padding.
    val contentPadding = PaddingValues(horizontal = 15.dp, vertical = 7.5.dp)
    val buttonColors = if (isBordered) {
        colors.copy(containerColor = colorResource(id = R.color.colorWhite), contentColor = Color.Black)
    } else {
        colors
    }
    Button(
        onClick,
        Modifier
            .defaultMinSize(minWidth = 1.dp, minHeight = 1.dp)
            .then(modifier),
        enabled = isEnabled,
        shape = shape,
        colors = buttonColors,
        border = stroke,
        contentPadding = contentPadding
    ) {
        if (showLoading) {
            ButtonLoadingIndicator()
        } else if (icon != null) {
            icon()
        }
        // Same spacer rule as PrimaryButton: a leading element and non-blank text are both
        // required.
        if (text.isNotBlank() && (showLoading || icon != null)) {
            Spacer(Modifier.width(dimensionResource(R.dimen.default_padding)))
        }
        Text(
            text,
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            textAlign = textAlign
        )
    }
}

@Composable
fun PaymentButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    val colors = ButtonDefaults.elevatedButtonColors(
        containerColor = colorResource(id = R.color.colorPayButton),
        contentColor = colorResource(id = R.color.colorWhite)
    )
    // bordered = false skips the string-resource lookup. isLoading stays at its default, so this
    // button never shows the indicator.
    PrimaryButton(text, modifier, enabled = enabled, bordered = false, colors = colors, onClick = onClick)
}
