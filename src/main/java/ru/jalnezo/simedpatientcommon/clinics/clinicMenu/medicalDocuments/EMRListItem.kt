/*
 * Renders one reception record as a clickable list row showing the date, branch, doctor and
 * worker, followed by either a request-document button or the record's downloadable documents. The
 * private text helpers route every label through TextInternal, which highlights search matches
 * only in the doctor name, the worker name and the documents. rememberBranchFontSize measures the
 * date and branch texts to pick a font size for the branch name that lets it share one line with
 * the date. Clicks on the row and on the button go to two separate caller callbacks.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.utils.DateUtils
import ru.jalnezo.simedpatientcommon.utils.StringUtils

/**
 * Lower bound, in sp, at which the shrink loop in rememberBranchFontSize stops even if the branch
 * name still wraps.
 */
const val MIN_FONT_SIZE = 14

/**
 * Shared text renderer: builds highlight spans from searchTerm, caches them per text and term, and
 * ellipsizes anything past maxLines.
 */
@Composable
private fun TextInternal(
    text: String,
    fontSize: TextUnit,
    fontWeight: FontWeight,
    maxLines: Int,
    modifier: Modifier = Modifier,
    searchTerm: String?
) {
    // Read outside remember because the remember block is not composable and cannot call
    // colorResource.
    val searchMatchBackground = colorResource(R.color.colorTextMatchBackground)

    val matches = remember(text, searchTerm) {
        // A null or empty term yields no spans, so the text renders plain.
        if (searchTerm.isNullOrEmpty()) return@remember emptyList()

        StringUtils.highlightMatches(
            text,
            searchTerm,
            SpanStyle(background = searchMatchBackground)
        )
    }

    Text(
        text = AnnotatedString(text, matches),
        modifier = modifier,
        fontSize = fontSize,
        fontWeight = fontWeight,
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines
    )
}

/**
 * Bold text with no line limit, so long values wrap instead of being cut.
 */
@Composable
private fun TextBold(
    text: String,
    fontSize: TextUnit = 16.sp,
    modifier: Modifier = Modifier,
    searchTerm: String? = null
) {
    TextInternal(text, fontSize, FontWeight.Bold, Int.MAX_VALUE, modifier, searchTerm)
}

/**
 * singleLine maps to maxLines 1, so the ellipsis from TextInternal applies; otherwise the text
 * wraps freely.
 */
@Composable
private fun TextNormal(
    text: String, fontSize: TextUnit = 16.sp, singleLine: Boolean = false,
    modifier: Modifier = Modifier, searchTerm: String? = null
) {
    TextInternal(
        text, fontSize, FontWeight.Normal,
        if (!singleLine) {
            Int.MAX_VALUE
        } else {
            1
        }, modifier, searchTerm
    )
}

@Composable
fun EMRListItem(
    record: ReceptionRecord,
    isLoading: Boolean,
    onRequestMedicalData: (receptionEntryId: String) -> Unit,
    onClick: (record: ReceptionRecord) -> Unit,
    searchTerm: String? = null
) {
    // 74.dp is subtracted from the container width together with the measured date width before
    // the branch name is fitted.
    val branchFontSize = rememberBranchFontSize(record, 74.dp)

    // Used with indication = null so a tap on the row shows no ripple.
    val interactionSource = remember { MutableInteractionSource() }

    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = { onClick(record) }
        )
            .padding(horizontal = 15.dp, vertical = 10.dp)
    ) {
        // As the only weighted child, this column takes all the width left after the arrow icon is
        // measured.
        Column(
            modifier = Modifier.weight(0.9f),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    TextBold(DateUtils.reformatDate(record.date))
                    // Uses the computed size and a single line so it fits beside the date; no
                    // search highlight here.
                    TextNormal(record.branchName, branchFontSize, singleLine = true)
                }

                TextBold(record.doctorName, searchTerm = searchTerm)
            }

            TextNormal(record.workerName, 14.sp, searchTerm = searchTerm)

            val medicalDataList = record.medicalData
            // The button shows when there are no documents or while they load; otherwise the
            // documents replace it.
            if (medicalDataList.isNullOrEmpty() || record.isMedicalDataLoading) {
                // Dp.Unspecified drops the enforced minimum touch size for material3 components
                // inside the button.
                CompositionLocalProvider(
                    LocalMinimumInteractiveComponentSize provides Dp.Unspecified
                ) {
                    // isLoading comes from the caller while enabled follows the record, so the
                    // button can show progress and be disabled independently.
                    PrimaryButton(
                        "Запросить выписку",
                        Modifier.fillMaxWidth(),
                        isLoading = isLoading,
                        enabled = !record.isMedicalDataLoading,
                        icon = R.drawable.ic_download,
                        onClick = {
                            onRequestMedicalData(record.internetEntryGUID)
                        }
                    )
                }

                // While loading, the spinner and requested message replace the hint text under the
                // button.
                if (!record.isMedicalDataLoading) {
                    Text(
                        text = "Документы для скачивания станут доступы через некоторое время после нажатия кнопки.",
                        color = colorResource(R.color.placeholderText),
                        fontSize = 12.sp
                    )
                } else {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_control_padding)),
                        verticalAlignment = Alignment.Top
                    ) {
                        LoadingIndicator()
                        Text(
                            stringResource(R.string.emr_documents_download_requested),
                            modifier = Modifier.weight(0.9f),
                            color = colorResource(R.color.placeholderText),
                            fontSize = 12.sp
                        )
                    }
                }
            } else {
                // Each document receives the same searchTerm so matches are highlighted there too.
                record.medicalData?.forEach { emrDocument ->
                    EMRDocItem(doc = emrDocument, searchTerm = searchTerm)
                }
            }
        }
        // Decorative arrow with no content description.
        Icon(
            Icons.Default.KeyboardArrowRight,
            modifier = Modifier.size(24.dp),
            contentDescription = null
        )
    }
}

/**
 * Picks 16, 15 or 14 sp for the branch name by measuring how much width remains after the date and
 * the given offset.
 */
@Composable
fun rememberBranchFontSize(
    record: ReceptionRecord,
    offsetWidth: Dp,
    useTime: Boolean = false
): TextUnit {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val configuration = LocalWindowInfo.current
    // Width of the window container in pixels, not the width of the row itself.
    val parentWidth = configuration.containerSize.width

    // Only record, offsetWidth and the container width restart this block; the result is always
    // 14, 15 or 16 sp.
    return remember(record, offsetWidth, parentWidth) {
        // EMRListItem keeps the default false, so the measured string matches the date it draws
        // with TextBold at 16 sp.
        val dateString = if (useTime) {
            record.dateString
        } else {
            DateUtils.reformatDate(record.date)
        }

        val minWidth = textMeasurer.measure(
            text = dateString,
            style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold)
        ).size.width

        // Example: container 1080 px, offset 74.dp at density 2.75 rounds to 204 px, date 200 px,
        // leaving 676 px.
        val availableWidth = parentWidth - with(density) { offsetWidth.roundToPx() } - minWidth

        var fontSize = 16

        // Shrink the branch name font until it fits on one line or reaches the minimum size
        while (true) {
            // Measured under maxWidth, so fewer than two lines means the name fits on one line.
            val isSingleLine = textMeasurer.measure(
                text = record.branchName,
                style = TextStyle(fontSize = fontSize.sp),
                constraints = Constraints(maxWidth = availableWidth)
            ).lineCount < 2

            // Trace: 16 wraps, so the size drops to 15 and the loop repeats; if 15 wraps, it drops
            // to 14 and the loop exits at once, so 14 is returned without being measured and the
            // ellipsis handles any overflow.
            if (!isSingleLine) {
                fontSize--
            }

            if (isSingleLine || fontSize <= MIN_FONT_SIZE) {
                break
            }
        }

        fontSize.sp
    }
}
