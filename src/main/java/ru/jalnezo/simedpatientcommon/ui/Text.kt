/*
 * Thin wrappers around Material 3 Text that fix font size, weight, colour and line limits, so
 * screens share one set of text styles. Colours are read from app resources through colorResource.
 * Most wrappers pass the caller's modifier straight through. TextH1 puts its own padding ahead of
 * it, and PlaceholderText adds top padding after it. ClickableText is the only one that keeps
 * remembered state: its interaction source and click lambda.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.TextUnit
import ru.jalnezo.simedpatientcommon.R

/**
 * Builds TextH1's default padding. With no arguments it gives 11dp top, 15dp end and zero start
 * and bottom. It is a plain function, so each call returns a new PaddingValues.
 */
fun PrimaryHeaderDefaultPaddings(
    top: Dp = 11.dp,
    start: Dp = 0.dp,
    end: Dp = 15.dp,
    bottom: Dp = 0.dp,
): PaddingValues {
    return PaddingValues(top = top, start = start, end = end, bottom = bottom)
}

@Composable
fun TextH1(
    text: String,
    modifier: Modifier = Modifier,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
    maxLines: Int = Integer.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    paddingValues: PaddingValues = PrimaryHeaderDefaultPaddings(),
) {
    // Integer.MAX_VALUE for maxLines means no practical line limit, so the Clip overflow only
    // matters when a caller passes a smaller maxLines.
    Text(
        text = text,
        // Padding is applied before the caller's modifier
        modifier = Modifier.padding(paddingValues).then(modifier),
        fontSize = 22.sp,
        onTextLayout = onTextLayout,
        fontWeight = FontWeight.Bold,
        maxLines = maxLines,
        overflow = overflow
    )
}

/**
 * The String and AnnotatedString overloads set identical styling and must be kept in step. The
 * explicit fontSize overrides the size in the passed TextStyle, so only its bold weight takes
 * effect.
 */
@Composable
fun TextH3(
    text: String,
    modifier: Modifier = Modifier,
    minLines: Int = 1,
    textAlign: TextAlign? = null,
) {
    Text(
        text = text,
        modifier = modifier,
        fontSize = 18.sp,
        style = TextStyle(fontWeight = FontWeight.Bold),
        minLines = minLines,
        textAlign = textAlign,
    )
}

@Composable
fun TextH3(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    minLines: Int = 1,
    textAlign: TextAlign? = null,
) {
    Text(
        text = text,
        modifier = modifier,
        fontSize = 18.sp,
        style = TextStyle(fontWeight = FontWeight.Bold),
        minLines = minLines,
        textAlign = textAlign,
    )
}

/**
 * Only the size is fixed. Colour and weight come from the surrounding theme.
 */
@Composable
fun TextH4(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier,
        fontSize = 16.sp,
    )
}

/**
 * A null fontWeight or textAlign leaves the default from the current text style in place.
 */
@Composable
fun PrimaryText(
    text: String,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null,
    fontWeight: FontWeight? = null
) {
    Text(
        text = text,
        modifier = modifier,
        fontSize = 15.sp,
        color = colorResource(id = R.color.colorBlackText),
        textAlign = textAlign,
        fontWeight = fontWeight,
    )
}

/**
 * No fontSize is given, so the size comes from the current text style rather than matching
 * PrimaryText's 15sp.
 */
@Composable
fun PrimaryTextError(
    text: String,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null,
) {
    Text(
        text = text,
        modifier = modifier,
        color = colorResource(id = R.color.colorWarning),
        textAlign = textAlign,
    )
}

/**
 * onClick receives the same text string that is displayed, so one handler can serve several links.
 */
@Composable
fun ClickableText(
    text: String,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null,
    textDecoration: TextDecoration? = null,
    fontSize: TextUnit? = null,
    ellipsis: Boolean = false,
    onClick: (text: String) -> Unit
) {
    // Remembered so the same interaction source survives recomposition instead of a new one being
    // created each time.
    val interactionSource = remember { MutableInteractionSource() }
    // The click lambda is remembered with text and onClick as keys, so it is rebuilt only when
    // either changes. ellipsis=true gives one line ending in an ellipsis, while false allows
    // unlimited lines with clipping. A null fontSize falls back to 15sp.
    Text(
        text = text,
        // No ripple indication on click
        modifier = modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = remember(text, onClick) { { onClick(text) } }
        ),
        textDecoration = textDecoration,
        color = colorResource(id = R.color.colorLink),
        fontSize = fontSize ?: 15.sp,
        textAlign = textAlign,
        maxLines = if (ellipsis) 1 else Int.MAX_VALUE,
        overflow = if (ellipsis) TextOverflow.Ellipsis else TextOverflow.Clip,
    )
}

@Composable
fun PrimaryBoldText(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier,
        fontSize = 16.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Size comes from the current text style. Only the colour is fixed.
 */
@Composable
fun SecondaryText(
    text: String,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null,
) {
    Text(
        text = text,
        modifier = modifier,
        color = colorResource(id = R.color.colorTextSecondary),
        textAlign = textAlign,
    )
}

/**
 * .value takes the dimension's raw number and reuses it as sp, so a 13dp resource becomes 13.sp
 * and scales with the user's font size. There is no modifier parameter.
 */
@Composable
fun SecondaryBoldText(
    text: String,
) {
    Text(
        text = text,
        fontSize = dimensionResource(id = R.dimen.secondary_text_size).value.sp,
        style = TextStyle(fontWeight = FontWeight.Bold),
    )
}

/**
 * singleLine=true gives exactly one line with an ellipsis and no extra padding. false gives at
 * least two lines, no upper limit, clipping, and 3dp of top padding after the caller's modifier.
 */
@Composable
fun PlaceholderText(
    text: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
) {
    Text(
        text = text,
        modifier = if (singleLine) modifier else modifier.padding(top = 3.dp),
        fontSize = 15.sp,
        maxLines = if (singleLine) 1 else Integer.MAX_VALUE,
        minLines = if (singleLine) 1 else 2,
        overflow = if (singleLine) TextOverflow.Ellipsis else TextOverflow.Clip,
        style = TextStyle(color = colorResource(id = R.color.placeholderText)),
    )
}

/**
 * Unlike SecondaryText, the size is fixed here instead of taken from the current text style.
 */
@Composable
fun PrimaryTextInfo(
    text: String,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null,
) {
    // Same size as PrimaryText, in the secondary colour used for hints and statuses.
    Text(
        text = text,
        modifier = modifier,
        fontSize = 15.sp,
        color = colorResource(id = R.color.colorTextSecondary),
        textAlign = textAlign,
    )
}
