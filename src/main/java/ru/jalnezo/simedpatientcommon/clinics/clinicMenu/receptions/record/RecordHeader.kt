/*
 * Draws the header of the doctor-appointment booking flow: a page title with a subtitle, and a row
 * of numbered step boxes that show progress. RecordHeader reads the current page, the record flags
 * and the chosen service kind from an activity-scoped ReceptionRecordViewModel. It turns them into
 * one page number for Pagination, which styles each box by whether it lies before, at or after
 * that number. RecordPageHeader is a separate numbered title row for a single step, with an
 * optional back button.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PageHeaderDefaultPaddings

@Composable
fun RecordHeader(selectUserEnabled: Boolean = true, isSelectServiceKindPage: Boolean = false) {
    // The ViewModel is requested with the activity as its owner, so every screen of the flow that
    // does the same gets one shared instance; the cast throws if the current activity is not a
    // ComponentActivity.
    val context = LocalActivity.current as ComponentActivity
    val recordModel: ReceptionRecordViewModel = viewModel(context)
    val currentPage by recordModel.pageIndex.collectAsState()
    val isRecordFinished by recordModel.isRecordFinished.collectAsState()
    val isRecordConfirmedByUser by recordModel.isRecordConfirmedByUser.collectAsState()
    val serviceKind by recordModel.selectedServiceKind.collectAsState()
    // The page count is read once when this header enters composition and is kept; later changes
    // in the model are not picked up here.
    val numPages = remember {recordModel.getPageCount()}
    Column(
        Modifier,
        Arrangement.Top,
        Alignment.Start,
    ) {
        // On the service-kind selection page the prompt is always shown. Elsewhere the chosen
        // kind's name is used, falling back to the prompt when no kind is chosen or its name is
        // empty.
        val subtitle = if (isSelectServiceKindPage) "Выберите категорию приёма"
            else serviceKind?.name?.takeIf { it.isNotEmpty() } ?: "Выберите категорию приёма"
        PageHeader(
            "Записаться к врачу",
            selectUserEnabled,
            paddings = PageHeaderDefaultPaddings(bottom = 10.dp),
            subtitle = subtitle
        )
        // Confirmation is checked before finishing. With 5 pages, a confirmed record passes 5, so
        // box 5 is current and boxes 1–4 are visited. A finished but unconfirmed record passes 6,
        // so all five boxes are visited.
        HorizontalDivider()
        // A finished record marks every page as visited
        Pagination(
            Modifier.padding(horizontal = 15.dp, vertical = 10.dp),
            numPages = numPages,
            currentPage = if (isRecordConfirmedByUser) numPages
                else if (isRecordFinished) numPages + 1
                else currentPage
        )
        HorizontalDivider()
    }
}

@Composable
fun RecordPageHeader(page: Int, title: String, modifier: Modifier = Modifier, showGoBack: Boolean = true, onBack: (() -> Unit)? = null) {
    Row(
        modifier.padding(start = 15.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The warning color spans from 0 to the page number's length plus one, which covers the
        // number and its dot: for page 12 the text is "12. Title" and the range 0–3 colors "12.".
        // When a back button is possible, the title takes weight 0.9 so the button keeps room at
        // the end.
        Text(text = AnnotatedString(
            "$page. ${title}",
            listOf(
                AnnotatedString.Range(
                    SpanStyle(color = colorResource(R.color.colorWarning)),
                    0,
                    "$page".length + 1
                )
            )
        ), modifier = if (showGoBack) Modifier.weight(0.9f) else Modifier, fontWeight = FontWeight.Bold)
        // The back button appears only after the first page. Without a callback it is still laid
        // out, but invisible and disabled, so the title keeps the same width whether or not going
        // back is allowed.
        if (showGoBack && page > 1)
            TextButton(
                onBack ?: {},
                if (onBack == null) Modifier.alpha(0f) else Modifier,
                onBack != null,
                colors = ButtonDefaults.textButtonColors(colorResource(R.color.colorWhite), colorResource(R.color.colorPrimary)),
                content = ComposableSingletonsRecordHeader.backButtonText
            )
    }
}

@Composable
private fun Pagination(modifier: Modifier = Modifier, numPages: Int = 7, currentPage: Int) {
    LazyRow(modifier, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Item indexes start at 0 while the boxes are numbered from 1, hence it + 1 below.
        items(numPages) {
            // With currentPage 3, boxes 1 and 2 are Visited, box 3 is Current and the rest are
            // None; a currentPage above numPages leaves every box Visited.
            val pageState = when {
                it + 1 == currentPage -> PagerState.Current
                it + 1 < currentPage -> PagerState.Visited
                else -> PagerState.None
            }
            // Crossfade animates each box between looks when its state changes. The border is 2dp
            // only on the current box and uses the primary color for current or visited boxes,
            // while only visited boxes get the primary fill.
            Crossfade(pageState, label = "pager") { state ->
                Box(
                    Modifier
                        .size(32.dp)
                        .border(
                            if (state == PagerState.Current) 2.dp else 1.dp,
                            colorResource(if (state != PagerState.None) R.color.colorPrimary else R.color.colorLine),
                            RoundedCornerShape(5.dp)
                        )
                        .background(
                            colorResource(if (state == PagerState.Visited) R.color.colorPrimary else R.color.colorWhite),
                            RoundedCornerShape(5.dp)
                        ),
                    Alignment.TopStart,
                ) {
                    // The text color contrasts with the fill: white on a filled visited box, dark
                    // on the white current box, and the line color for pages not reached yet.
                    val textColor = when (state) {
                        PagerState.Visited -> R.color.colorWhite
                        PagerState.Current -> R.color.colorBlackText
                        PagerState.None -> R.color.colorLine
                    }
                    Text(
                        (it + 1).toString(),
                        Modifier.fillMaxSize().wrapContentSize(),
                        color = colorResource(textColor)
                    )
                }
            }
        }
    }
}

/**
 * Look of one step box in the header's pager.
 */
private enum class PagerState { None, Visited, Current }
