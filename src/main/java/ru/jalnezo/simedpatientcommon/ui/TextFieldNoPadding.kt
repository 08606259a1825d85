/*
 * Builds a Compose text field from BasicTextField and the Material3 DecorationBox with zero start
 * and end content padding. One interaction source feeds both, so focus drives the label and
 * indicator styling. When a trailing icon is given, the Material indicator is made transparent,
 * and a line is drawn by hand along the bottom of a wrapping Box instead. The icon is then
 * overlaid at the right end. A non-null isExpanded overrides focus when choosing that line's
 * thickness and color.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

// Если действительно нужно без единого пэдинга, advanced часть деталей
@Composable
fun TextFieldNoPadding(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    singleLine: Boolean = false,
    readOnly: Boolean = false,
    enabled: Boolean = true,
    isExpanded: Boolean? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: (@Composable () -> Unit)? = null,
    label: (@Composable () -> Unit)? = null,
    colors: TextFieldColors = TextFieldDefaults.colors(
        focusedContainerColor = Color.Transparent,
        unfocusedContainerColor = Color.Transparent,
        focusedIndicatorColor = colorResource(id = R.color.colorPrimary)
    ),
    textStyle: TextStyle = TextStyle.Default
) {
    // Remembered so the same source survives recomposition and is shared by BasicTextField and
    // DecorationBox.
    val interactionSource = remember { MutableInteractionSource() }
    // Read inside drawBehind below, so a focus change redraws the hand-drawn line.
    val isFocused by interactionSource.collectIsFocusedAsState()

    // С иконкой линия индикатора рисуется вручную, поэтому у DecorationBox она скрыта
    val _colors = remember(trailingIcon, colors) {
        // Only the copy passed to DecorationBox is transparent; the manual line still reads the
        // original colors.
        if (trailingIcon != null) colors.copy(
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent
        ) else colors
    }

    // innerTextField is the editable text supplied by BasicTextField and must be placed exactly
    // once, which DecorationBox does.
    val decorationBox: @Composable (@Composable () -> Unit) -> Unit = { innerTextField ->
        val tempIndicatorLineModifier = if (trailingIcon != null) Modifier.drawBehind {
            // For example, isExpanded = false while focused gives the unfocused thickness and
            // color; null falls back to isFocused.
            val strokeWidth = if (isExpanded ?: isFocused) {
                TextFieldDefaults.FocusedIndicatorThickness.toPx()
            } else {
                TextFieldDefaults.UnfocusedIndicatorThickness.toPx()
            }
            // Centers the stroke half its width above the bottom edge, so it stays inside the
            // bounds: height 56px and stroke 2px give y = 55, covering 54 to 56.
            val y = size.height - strokeWidth / 2

            drawLine(
                color = if (isExpanded ?: isFocused) colors.focusedIndicatorColor
                        else colors.unfocusedIndicatorColor,
                start = Offset(0f, y),
                end = Offset(size.width, y),
                strokeWidth = strokeWidth
            )
        } else Modifier

        Box(modifier = Modifier
            .height(IntrinsicSize.Min)
            //это просто марфифер - он такой же как Modifier
            .then(tempIndicatorLineModifier)
        ) {
            // Only horizontal padding is zeroed; vertical padding keeps the Material defaults for
            // the label or no-label case.
            TextFieldDefaults.DecorationBox(
                value = value,
                innerTextField = innerTextField,
                enabled = enabled,
                singleLine = singleLine,
                visualTransformation = visualTransformation,
                interactionSource = interactionSource,
                isError = false,
                label = label,
                colors = _colors,
                contentPadding =
                    if (label != null) TextFieldDefaults.contentPaddingWithLabel(0.dp, 0.dp)
                    else TextFieldDefaults.contentPaddingWithoutLabel(start = 0.dp, end = 0.dp)
            )
            if (trailingIcon != null) {
                // Declared after DecorationBox, so it draws on top of the text area rather than
                // taking reserved space. It fills the Box height, which IntrinsicSize.Min ties to
                // the content, so the icon centers vertically against the field.
                Column(
                    modifier = Modifier
                        .fillMaxHeight()
                        .align(Alignment.CenterEnd),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    trailingIcon()
                }
            }
        }
    }

    // Handles editing, focus and input, and hands layout of the text to decorationBox.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle,
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        interactionSource = interactionSource,
        decorationBox = decorationBox
    )
}
