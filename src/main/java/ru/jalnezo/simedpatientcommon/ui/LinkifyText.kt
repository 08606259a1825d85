/*
 * Renders plain text with e-mail, web and phone matches turned into underlined, tappable links.
 * linkify builds an AnnotatedString that tags each match with its URI, and it runs again only when
 * the text or link colour changes. The composable keeps the latest TextLayoutResult from
 * onTextLayout. On each finished tap it maps the position to a character offset and looks up an
 * annotation there. A link opens through LocalUriHandler, and any other tap goes to onClick.
 */
package ru.jalnezo.simedpatientcommon.ui

import android.util.Patterns
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import java.util.regex.Pattern
import ru.jalnezo.simedpatientcommon.R

/**
 * linkify and the tap lookup must use the same tag, or no tap will ever find a link.
 */
private const val LINK_TAG = "link"

/**
 * Text whose e-mail addresses, web addresses and phone numbers are clickable links (mailto:,
 * https:// and tel:). A tap elsewhere goes to onClick with its position, if given.
 */
@Composable
fun LinkifyText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = colorResource(R.color.colorBlackText),
    fontSize: TextUnit = 15.sp,
    maxLines: Int = Int.MAX_VALUE,
    onClick: ((Offset) -> Unit)? = null,
) {
    val uriHandler = LocalUriHandler.current
    val linkColor = colorResource(R.color.colorLink)
    val annotated = remember(text, linkColor) { linkify(text, linkColor) }
    // This stays null until the first layout pass, so a tap before then finds no offset and falls
    // through to onClick.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    Text(
        text = annotated,
        modifier = modifier.pointerInput(annotated, onClick) {
            // The pointerInput keys restart this loop whenever annotated or onClick changes, so
            // the gesture handler never holds stale values.
            awaitEachGesture {
                awaitFirstDown()
                // A cancelled gesture, such as one a scrolling parent has consumed, returns null
                // and is ignored.
                val up = waitForUpOrCancellation() ?: return@awaitEachGesture
                val offset = layout?.getOffsetForPosition(up.position)
                // The query range is a single offset, so only an annotation covering the tapped
                // character matches; linkify keeps links from overlapping.
                val link = offset?.let { annotated.getStringAnnotations(LINK_TAG, it, it).firstOrNull() }
                // Taps beside the links stay unconsumed when there is no onClick, so a clickable
                // parent still gets them.
                if (link != null) {
                    up.consume()
                    try {
                        // openUri can throw when no app handles the scheme, and swallowing the
                        // error keeps a tap from crashing the screen.
                        uriHandler.openUri(link.item)
                    } catch (_: Exception) {
                    }
                } else if (onClick != null) {
                    up.consume()
                    onClick(up.position)
                }
            }
        },
        color = color,
        fontSize = fontSize,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        onTextLayout = { layout = it }
    )
}

/**
 * The whole text is appended unchanged first, so every match index refers directly to a position
 * in text.
 */
private fun linkify(text: String, linkColor: Color): AnnotatedString = buildAnnotatedString {
    append(text)
    val style = SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)
    // Holds the inclusive ranges of links already placed, to check later matches for overlap.
    val taken = mutableListOf<IntRange>()
    fun mark(pattern: Pattern, accept: (String) -> Boolean, toUri: (String) -> String) {
        val m = pattern.matcher(text)
        while (m.find()) {
            val range = m.start() until m.end()
            // The first pattern wins, so the domain of an e-mail is not linked again as a site.
            if (!accept(m.group()) || taken.any { it.first <= range.last && range.first <= it.last }) continue
            taken += range
            addStyle(style, m.start(), m.end())
            addStringAnnotation(LINK_TAG, toUri(m.group()), m.start(), m.end())
        }
    }
    // The call order sets the priority: e-mail first, then web, then phone.
    mark(Patterns.EMAIL_ADDRESS, { true }) { "mailto:$it" }
    mark(Patterns.WEB_URL, { true }) { if (it.contains("://")) it else "https://$it" }
    // Short digit runs (house numbers) and dates such as 01.02.2024 are not phones.
    val date = Regex("""\d{1,2}\.\d{1,2}\.\d{2,4}.*""")
    // "+7 (912) 345-67-89" has 11 digits and becomes "tel:+79123456789"; "123-45" has only 5
    // digits and is rejected.
    mark(Patterns.PHONE, { s -> s.count { it.isDigit() } >= 7 && !s.trim().matches(date) }) { s ->
        "tel:" + s.filter { it.isDigit() || it == '+' }
    }
}
