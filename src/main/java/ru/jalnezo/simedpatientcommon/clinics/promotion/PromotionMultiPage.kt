/*
 * Shows a promotion as a sequence of full-screen pages, each with an optional background image,
 * header and linkified text, under a row of progress bars. One effect preloads each item's image
 * through PromotionViewModel and records failures. A second effect, keyed on page, image, the
 * pause flag and the failure set, fills the current page's progress and then advances. Taps on the
 * screen edges, taps on the bars and long presses change that same state, which restarts the
 * second effect. On the last page a record button can appear that passes the promotion to
 * onRecord, and an empty promotion closes at once.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.entities.Promotion
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.LinkifyText
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.detectPressGestures

@Composable
fun PromotionMultiPage(
    promotion: Promotion,
    pageDurationMs: Int = 5000,
    onClose: () -> Unit,
    onRecord: (Promotion) -> Unit,
) {

    // Both view models are scoped to the hosting activity rather than to this composable, so they
    // live as long as that activity does.
    val model: PromotionViewModel = viewModel(viewModelStoreOwner = LocalActivity.current as ComponentActivity)
    val recordModel: ReceptionRecordViewModel = viewModel(viewModelStoreOwner = LocalActivity.current as ComponentActivity)

    // The screen width in pixels, used as the tap width for taps that land on the linkified text,
    // where no box size is at hand.
    val screenWidth = with(LocalDensity.current) { LocalConfiguration.current.screenWidthDp.dp.toPx().toInt() }

    var page by remember { mutableIntStateOf(0) }
    // Progress of the current page from 0 to 1; earlier pages' bars draw as full and later ones as
    // empty.
    var progress by remember { mutableFloatStateOf(0f) }
    var image by remember { mutableStateOf<ImageBitmap?>(null) }
    // Items whose image failed to load; their pages show the text without waiting for it.
    var failed by remember { mutableStateOf(emptySet<Int>()) }
    var showRecordButton by remember { mutableStateOf(false) }
    // Set while a long press is held; as an effect key it cancels the running progress loop, and
    // releasing it restarts the loop from the progress already reached.
    var stopProgress by remember { mutableStateOf(false) }

    val isRecordStarting by recordModel.isRecordStarting.collectAsState()

    // With no items there is nothing to show, so the screen closes on its first composition and
    // draws nothing.
    if (promotion.items.isEmpty()) {
        LaunchedEffect(Unit) { onClose() }
        return
    }

    // A tap on the right third moves forward, a tap on the left third moves back
    val onTap = remember {
        { it: Offset, width: Int ->
            if (it.x > width * 2 / 3) {
                // Example with 3 items: on page 1 a right tap moves to page 2, but on page 2 the
                // else branch runs instead.
                if (page + 1 < promotion.items.size) {
                    page++
                    progress = 0f
                } else {
                    // On the last page the first right tap fills the bar and may show the record
                    // button, and only a second tap closes.
                    if (progress < 1f) {
                        progress = 1f
                        if (promotion.allowRecord) showRecordButton = true
                    } else onClose()
                }
            } else if (it.x < width / 3) {
                // Going back from page 0 stays on page 0 but still restarts its progress.
                page = (page - 1).coerceAtLeast(0)
                progress = 0f
            }
        }
    }

    // Loads images one after another, in item order, once per composition of this screen.
    LaunchedEffect(Unit) {
        promotion.items.forEachIndexed { index, promotionContentItem ->
            if (promotionContentItem.hazImage) {
                // A null result marks the item as failed, so its page stops waiting and shows its
                // text over the default background.
                val pageImage = model.loadPromotionContentItem(promotionContentItem.itemId)
                if (pageImage == null) failed = failed + promotionContentItem.itemId
                // Compares against the page current when the load finishes, so an image loaded for
                // a page already left is not shown.
                if (index == page && pageImage != null) {
                    image = pageImage
                }
            }
        }
    }

    LaunchedEffect(page,image,stopProgress,failed) {
        if (page in 0..promotion.items.size && !stopProgress) {
            // A null image ends the effect without moving on, unless its load failed; it runs again
            // when the preload sets image for this page.
            image = model.getPromotionContentItem(promotion.items[page].itemId)
            if (image == null && promotion.items[page].hazImage && promotion.items[page].itemId !in failed) return@LaunchedEffect
            // A bar already filled, for example by a right tap on the last page, skips the
            // animation and goes straight to the advance step.
            if (progress < 1f) {
                delay(30)
                while (true) {
                    // Each 30 ms step adds 30 / pageDurationMs; with the default 5000 that is
                    // 0.006, so about 167 steps, roughly five seconds per page.
                    progress = (progress + 30f / pageDurationMs).coerceAtMost(1f)
                    if (progress >= 1f) break
                    delay(30)
                }
            }
            // Progress is reset before page changes so the new page's bar starts empty; the last
            // page instead may show the record button and stays put.
            if (page + 1 < promotion.items.size) {
                progress = 0f
                page++
            } else if (promotion.allowRecord) showRecordButton = true
        }
    }

    // Both gestures are read from the whole box, so a tap anywhere is split into thirds of the
    // box's width.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.colorBackgroundGray))
            .pointerInput(Unit) {detectPressGestures(
                onTap = { onTap(it, size.width) },
                onLongPress = { stopProgress = true },
                onLongPressEnd = { stopProgress = false },
            ) }
    ) {
        if (image != null) {
            Image(
                modifier = Modifier.fillMaxSize(),
                bitmap = image!!,
                contentDescription = null,
                contentScale = ContentScale.FillBounds
            )
        } else {
            Image(
                modifier = Modifier.fillMaxSize(),
                painter = painterResource(R.drawable.promotion_background_history),
                contentDescription = null,
                contentScale = ContentScale.FillBounds
            )
        }
        // The loading indicator replaces the text only while an image is expected, not yet loaded
        // and not known to have failed.
        if (promotion.items[page].hazImage && image == null && promotion.items[page].itemId !in failed) {
            FullScreenLoadingIndicator(false)
        } else {
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .animateContentSize()
                    .fillMaxWidth()
                    .padding(start = 15.dp, end = 15.dp, bottom = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                // The text fades between pages when page changes; the inner page parameter is the
                // value being shown by each faded copy.
                Crossfade(
                    page,
                    label = "promotions_multipage_text"
                ) { page ->
                    val it = promotion.items[page]
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                    ) {
                        it.header?.let { header ->
                            Text(
                                header,
                                color = Color.White,
                                fontSize = dimensionResource(R.dimen.head_fragment).value.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        // Taps on the text are routed to the same edge-tap handling, so links do
                        // not block page navigation.
                        it.text?.let { text ->
                            LinkifyText(
                                text,
                                color = Color.White,
                                onClick = { onTap(it, screenWidth) }
                            )
                        }
                    }
                }
                // The fixed 48 dp slot keeps its space when the button is hidden, so the text
                // above does not move when it fades in.
                Column(modifier = Modifier.height(48.dp)) {
                    // showRecordButton is not cleared when moving back, but the page check hides
                    // the button on any page but the last.
                    AnimatedVisibility(
                        visible = showRecordButton && page == promotion.items.size - 1,
                        enter = fadeIn(), exit = fadeOut()
                    ) {
                        PrimaryButton(
                            "Записаться",
                            Modifier.fillMaxWidth(),
                            isRecordStarting,
                            onClick = {
                                onRecord(promotion)
                            }
                        )
                    }
                }
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopStart)
                .padding(15.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // One bar per item, all of equal weight, so the row is split evenly by the number of
            // pages.
            promotion.items.forEachIndexed { i, _ ->
                val source = remember { MutableInteractionSource() }
                LinearProgressIndicator(
                    progress = { if (i == page) progress else if (i < page) 1f else 0f },
                    modifier = Modifier
                        .weight(1f)
                        .clickable(
                            interactionSource = source,
                            indication = null
                        ) {
                            // Jumping to any page by tapping its bar restarts that page from an
                            // empty bar.
                            page = i
                            progress = 0f
                        },
                    color = colorResource(R.color.colorPrimary),
                    trackColor = colorResource(R.color.colorBackgroundGray),
                    strokeCap = StrokeCap.Round,
                    gapSize = (-10).dp,
                    drawStopIndicator = {}
                )
            }
        }
    }
}
