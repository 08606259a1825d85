/*
 * Shows text clamped to a set number of lines, with a "show more" label over the bottom-right
 * corner when the text overflows, and a "show less" link appended to the full text once expanded.
 * Expanding swaps the line limit for an unlimited one, and animateContentSize grows the box.
 * Collapsing stores the full height, then animates a fixed box height down to the clamped height
 * before the line limit is restored. The expanded and collapsing flags together pick the line
 * limit, the modifiers and which taps are accepted.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

@Composable
fun ExpandableText(
    text: String,
    modifier: Modifier = Modifier,
    fontStyle: FontStyle? = null,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    maxLines: Int = 4,
    showMoreText: String = "Подробнее",
    showLessText: String = " Свернуть",
) {
    // Expanded and collapsing are never both true: a tap on the link clears expanded as it sets
    // collapsing.
    var expanded by remember { mutableStateOf(false) }
    // Collapsing lasts from a tap on the link until the height animation ends.
    var collapsing by remember { mutableStateOf(false) }

    var hasOverflow by remember {
        mutableStateOf(false)
    }
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()

    // One line of the label, measured in the body style, gives both the line height used for the
    // collapsed height and the label width used for the fade.
    val lineSizePx = remember(textMeasurer, showMoreText, style) {
        textMeasurer.measure(showMoreText, style).size
    }
    val lineHeightDp = remember(lineSizePx, density) {
        with(density) { lineSizePx.height.toDp() }
    }
    val lineWidthDp = remember(lineSizePx, density) {
        with(density) { lineSizePx.width.toDp() }
    }
    // The initial collapsed height is the line count times one line; for example 4 lines of 20dp
    // give 80dp. It is overwritten with the full height after each expansion.
    var targetHeight by remember(lineHeightDp, maxLines) {
        mutableStateOf((maxLines * lineHeightDp.value).dp)
    }
    // When this animation ends, clearing collapsing brings back the line limit and
    // animateContentSize.
    val currentHeight by animateDpAsState(
        targetValue = targetHeight,
        animationSpec = tween(500),
        finishedListener = {
            collapsing = false
        }
    )

    // The link's annotation spans exactly the appended label; for text "abc" and " Свернуть" it
    // covers offsets 3 to 12.
    val annotatedString = buildAnnotatedString {
        append(text)
        if (expanded) {
            withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
                append(showLessText)
            }
            addStringAnnotation(
                tag = "tag",
                annotation = showLessText,
                start = text.length,
                end = text.length + showLessText.length
            )
        }
    }

    // animateContentSize is dropped while collapsing, so it does not animate against the fixed
    // animated height.
    Box(
        modifier = modifier
            .then(
                // While expanded, remember the full height so collapsing can animate from it
                if (!collapsing) Modifier.animateContentSize(
                    finishedListener = { _, targetValue ->
                        if (expanded) targetHeight = with(density) { targetValue.height.toDp() }
                    }
                )
                else Modifier
            )
            .then(
                if (collapsing) Modifier.height(currentHeight)
                else Modifier
            )
    ) {
        // The line limit stays unlimited during collapsing, so the full text is laid out and the
        // shrinking box clips it.
        ClickableText(
            text = annotatedString,
            style = style.copy(fontStyle = fontStyle),
            maxLines = if (expanded || collapsing) Int.MAX_VALUE else maxLines,
            onTextLayout = {
                hasOverflow = it.hasVisualOverflow
            }
        ) { pos ->
            if (expanded && !collapsing) {
                // Taps that hit no annotation, such as taps on the body text, do nothing. A tap on
                // the right half of the last letter gives the offset after it.
                val letter = pos.coerceAtMost(annotatedString.length - 1)
                annotatedString.getStringAnnotations(letter, letter).firstOrNull() ?: return@ClickableText

                // Clearing expanded removes the link from the string, and collapsing switches the
                // box to the animated height.
                expanded = false
                collapsing = true
                // This starts the animation from the stored full height down to the clamped
                // height.
                targetHeight = (maxLines * lineHeightDp.value).dp
            }
        }

        // Because expanded is already false while collapsing, the label can show then if the
        // clipped text overflows.
        if (hasOverflow && !expanded) {
            Row(
                modifier = Modifier.align(Alignment.BottomEnd),
                verticalAlignment = Alignment.Bottom
            ) {
                // Fades the truncated text out before the "show more" label
                Spacer(
                    Modifier
                        .width(lineWidthDp + 4.dp)
                        .height(lineHeightDp)
                        .background(Brush.horizontalGradient(listOf(Color.Transparent, Color.White)))
                )
                // A null indication below means taps on the label show no ripple.
                val interactionSource = remember { MutableInteractionSource() }
                // The solid background hides the text behind the label. The label only shows while
                // expanded is false, so its click always expands, and it is ignored while
                // collapsing.
                Text(
                    text = showMoreText,
                    modifier = Modifier
                        .background(Color.White)
                        .padding(start = 4.dp)
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = {
                                if (!collapsing) expanded = !expanded
                            }
                        ),
                    color = color,
                    fontWeight = FontWeight.SemiBold,
                    style = style
                )
            }
        }
    }
}
