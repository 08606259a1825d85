/*
 * Shows a card with a map image above a horizontal pager of clinic branches, each page giving a
 * branch's name and address, plus a call button. BranchPager reads the default clinic from
 * ClinicRepository as Compose state. The page count, the pages, the shimmer and the call button
 * come from that clinic's branch list, or from the one branch whose id equals singleBranch when it
 * is set. Page changes are streamed to BranchPageCollector along with the mapImage holder that the
 * map box renders. Drags on the map box go to BranchDragHandler, and tapping the card passes the
 * branch id to navigateToMap.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.PagerIndication
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.shimmerEffect
import ru.jalnezo.simedpatientcommon.utils.IntentUtils

/**
 * Stacks a branch's name over its address, centred, with a null field shown as empty text; because
 * the address is held at exactly two lines and cut with an ellipsis, short and long addresses give
 * pages of the same height.
 */
@Composable
fun BranchInfo(data: BranchDataModel, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Text(
            text = data.name ?: "",
            textAlign = TextAlign.Center,
            fontSize = 18.sp
        )
        Text(
            text = data.address ?: "",
            textAlign = TextAlign.Center,
            fontSize = 14.sp,
            maxLines = 2,
            minLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * singleBranch, when non-null, is a branch id rather than a page index: the pager then has one
 * page showing the branch with that id, and navigateToMap always receives a branchId.
 */
@Composable
fun BranchPager(navigateToMap: (Int) -> Unit, singleBranch: Int?) {
    // Requires a ComponentActivity host; the cast throws if LocalActivity is null or of another
    // type.
    val context = LocalActivity.current as ComponentActivity
    val scope = rememberCoroutineScope()

    val configuration = LocalConfiguration.current
    // Map keeps a 4:3 aspect ratio with 30dp margins on each side
    val mapWidthDp = (configuration.screenWidthDp - 2 * 30).dp
    val mapHeightDp = mapWidthDp * 3 / 4
    val density = LocalDensity.current
    // Example: on a 360dp-wide screen the map is 300dp by 225dp, and at density 2.0 mapWidth is
    // 600px, the width handed to BranchDragHandler.
    val mapWidth = with(density) { mapWidthDp.toPx().roundToInt() }

    // Drag offset kept across recompositions and shared with BranchDragHandler.
    val dragAmount = remember { mutableFloatStateOf(0f) }
    // remember keeps getInstance from being called again on every recomposition.
    val clinicRepository = remember { ClinicRepository.getInstance(context) }
    val clinicState = clinicRepository.defaultClinic.collectAsState()
    val clinicDataModel by clinicState
    // The MutableState holder itself, not its value, is passed to BranchPageCollector; the map box
    // reads it, and null leads to either the shimmer or the placeholder text below.
    var mapImage = remember { mutableStateOf<ImageBitmap?>(null) }

    // The count lambda is read again when the clinic state changes, so the count rises from 0 once
    // branches arrive; with singleBranch set it is 1 even before data loads, and that page stays
    // blank until then.
    val pagerState = rememberPagerState {
        if (singleBranch != null)
            return@rememberPagerState 1
        else
            clinicDataModel?.branches?.size ?: 0
    }

    // Keyed on pagerState, so the collection starts once and keeps running; clinicState is passed
    // as a State object, so reading it later gives the current clinic, not the one at launch.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.currentPage }.collect(BranchPageCollector(singleBranch, clinicState, clinicRepository, mapImage))
    }

    ElevatedCard(
        modifier = Modifier
            .padding(horizontal = 15.dp)
            .fillMaxWidth(),
        colors = CardDefaults.elevatedCardColors(containerColor = colorResource(R.color.colorWhite)),
        shape = RoundedCornerShape(10.dp)
    ) {
        Text(
            modifier = Modifier
                .padding(top = 10.dp)
                .align(alignment = Alignment.CenterHorizontally),
            text = stringResource(R.string.main_screen_branch_pager_header),
            fontWeight = FontWeight.Bold,
            fontSize = 20.sp,
            color = colorResource(R.color.colorBlackText)
        )

        Column(
            modifier = Modifier
                .padding(vertical = 10.dp)
                .clickable {
                    // A pinned branch is the only page, whatever the branch's index in the list.
                    if (singleBranch != null) navigateToMap(singleBranch)
                    else clinicDataModel
                        ?.branches
                        ?.getOrNull(pagerState.currentPage)
                        ?.let { navigateToMap(it.branchId) }
                },
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Pointer input on the map is handled by BranchDragHandler, given the pager state, the
            // map width in pixels, the scope and dragAmount; this box lies outside the
            // HorizontalPager, so the pager's own swipe does not cover it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(mapHeightDp)
                    .padding(horizontal = 15.dp)
                    .pointerInput(
                        Unit,
                        BranchDragHandler(
                            pagerState,
                            mapWidth,
                            scope,
                            dragAmount
                        )
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // The shimmer shows only while no image is set and the branch in view has a
                // yandexMapUrl; this check uses currentPage, whereas the call button follows
                // settledPage. A set image is drawn, and with neither the placeholder text
                // appears.
                if (mapImage.value == null && clinicDataModel
                        ?.branches
                        ?.let { branches ->
                            if (singleBranch != null) branches.firstOrNull { it.branchId == singleBranch }
                            else branches.getOrNull(pagerState.currentPage)
                        }
                        ?.yandexMapUrl != null
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxSize()
                            .shimmerEffect(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.Start
                    ) { }
                } else {
                    mapImage.value?.let {
                        Image(
                            modifier = Modifier.fillMaxSize(),
                            bitmap = it,
                            contentDescription = null,
                            contentScale = ContentScale.FillWidth,
                        )
                    } ?: PlaceholderText(
                        text = "Нет данных о местоположении",
                        modifier = Modifier
                            .fillMaxSize()
                            .wrapContentSize()
                    )
                }
            }

            // settledPage changes only when a swipe finishes, so during a drag the call button
            // still dials the branch shown before it.
            val dataModel =
                if (singleBranch != null)
                    clinicDataModel?.branches?.firstOrNull { it.branchId == singleBranch }
                else clinicDataModel?.branches?.getOrNull(pagerState.settledPage)

            Row(
                modifier = Modifier.padding(start = 15.dp, end = 7.5.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.weight(0.90f),
                ) { page ->
                    val model =
                        if (singleBranch != null)
                            clinicDataModel?.branches?.firstOrNull { it.branchId == singleBranch }
                        else clinicDataModel
                            ?.branches
                            ?.getOrNull(page)
                    // A branch that is missing or not yet loaded leaves the page blank instead of
                    // failing.
                    model ?: return@HorizontalPager
                    BranchInfo(model, Modifier.padding(start = 39.5.dp))
                }
                // The phone field may hold several numbers on separate lines, and only the first
                // is dialled, e.g. "111\n222" calls "111"; the button is disabled when the branch
                // has no phone.
                IconButton(
                    onClick = {
                        dataModel
                            ?.phone
                            ?.let { IntentUtils.phoneCall(context, it.split("\n").first()) }
                    },
                    enabled = dataModel?.phone != null,
                    content = ComposableSingletonsBranchPagerKt.phoneIcon
                )
            }
            // Given the same pagerState as the HorizontalPager, so it tracks the same page count
            // and position.
            PagerIndication(pagerState)
        }

    }
}
