/*
 * Shows how many bonus points expire soonest and lets the user open the full expiry list. The
 * input dates are parsed, past ones dropped, and the points on the earliest remaining date summed
 * into one ExpirePoints, cached per input list. The text's clickable span sets a local flag, which
 * makes BonusExpireDialog appear until its dismiss callback clears it; the format argument decides
 * which part is the link.
 */
package ru.jalnezo.simedpatientcommon.clinics.clientCard

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.ExpirePoints
import ru.jalnezo.simedpatientcommon.utils.DateUtils
import java.util.Date

/** Points of one expiry date, the date parsed. */
private data class _ExpirePoints(val points: Int, val expireDateTime: Date)

@Composable
fun BonusExpireInfo(
    data: List<ExpirePoints>?,
    format: BonusExpireInfoFormat = BonusExpireInfoFormat.ClientCard,
    color: Color = colorResource(R.color.colorTextSecondary)
) {

    /**
     * Not keyed on data, so an open dialog stays open when the list changes; only the dialog's
     * dismiss callback resets it.
     */
    var showExpireHistory by remember { mutableStateOf(false) }

    // Sum of the points that expire on the nearest upcoming date
    val expirePoints = remember(data) {
        // Keyed only on data, so the comparison with the current date runs again only when a new
        // list arrives, not on every recomposition.
        data
            ?.map { _ExpirePoints(it.points, DateUtils.fromString(it.expireDateTime)) }
            ?.filter { it.expireDateTime >= DateUtils.getCurrentDate() }
            ?.sortedBy { it.expireDateTime }
            ?.let { list ->
                var sum = 0
                // The list is sorted ascending, so entries sharing the first date come first and
                // the loop stops at the first different date; e.g. 10 and 5 points on one date
                // plus 7 on a later one give 15.
                for (ep in list) {
                    if (ep.expireDateTime != list[0].expireDateTime) break
                    sum += ep.points
                }
                // Checked after the loop because an empty list leaves sum at 0 and has no first
                // date; null data also ends as null through the safe calls.
                if (list.isNotEmpty())
                    // The parsed date goes back to a yyyy-MM-dd string so the result fits the same
                    // ExpirePoints type as the input.
                    ExpirePoints(sum, DateUtils.toString(list[0].expireDateTime, "yyyy-MM-dd"))
                else
                    null
            }
    }


    if (showExpireHistory)
        /**
         * Gets the whole unfiltered list, past dates included, or an empty list when data is null.
         */
        BonusExpireDialog(data ?: emptyList(), onDismiss = {
            showExpireHistory = false
        })

    /**
     * Nothing is drawn when no entry passes the date filter.
     */
    if (null != expirePoints) {

        val modifier = Modifier.padding(top = dimensionResource(R.dimen.default_padding))
        val text = buildAnnotatedString {
            when (format) {
                // Count and expiry text are plain text; only the trailing label is clickable, in
                // the primary color.
                BonusExpireInfoFormat.ClientCard -> {
                    withStyle(
                        style = SpanStyle(
                            fontWeight = FontWeight.Bold,
                        ),
                    ) {
                        append(expirePoints.points.toString())
                    }
                    append(
                        " бонусов сгорят ${
                            DateUtils.reformatDate(
                                expirePoints.expireDateTime,
                            )
                        }. "
                    )
                    withLink(
                        LinkAnnotation.Clickable(
                            "more",
                            styles = TextLinkStyles(
                                style = SpanStyle(color = colorResource(id = R.color.colorPrimary))
                            ),
                            linkInteractionListener = remember {
                                // Remembered so one listener instance is reused across
                                // recompositions; a click sets the flag that shows the dialog.
                                LinkInteractionListener {
                                    showExpireHistory = true
                                }
                            }
                        )
                    ) {
                        append("Подробнее")
                    }
                }

                // Here the whole sentence, count included, is one link in the main-page card
                // color, with no separate label.
                BonusExpireInfoFormat.MainScreen ->
                    withLink(
                        LinkAnnotation.Clickable(
                            "more",
                            styles = TextLinkStyles(
                                style = SpanStyle(color = colorResource(id = R.color.colorMainPageClientCardText))
                            ),
                            linkInteractionListener = remember {
                                LinkInteractionListener {
                                    showExpireHistory = true
                                }
                            }
                        )
                    ) {
                        withStyle(
                            style = SpanStyle(
                                fontWeight = FontWeight.Bold,
                            ),
                        ) {
                            append(expirePoints.points.toString())
                        }
                        append(
                            " бонусов сгорят ${
                                DateUtils.reformatDate(
                                    expirePoints.expireDateTime,
                                )
                            } "
                        )
                    }
            }
        }
        // The color argument reaches only text outside link spans, since link spans set their own
        // colors.
        Text(text, modifier = modifier, color = color, fontSize = 14.sp)
    }
}
