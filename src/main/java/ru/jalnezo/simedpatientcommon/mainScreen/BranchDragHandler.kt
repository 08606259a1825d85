/*
 * Turns a horizontal drag into a one-page pager move. Drag deltas are summed into a shared float
 * state, and on release the total is checked against 15% of the map width. The scroll is launched
 * in the given scope because the end callback cannot suspend. The sum is cleared on both end and
 * cancel, so each gesture starts from zero.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

internal class BranchDragHandler(
    private val pagerState: PagerState,
    private val mapWidth: Int,
    private val scope: CoroutineScope,
    private val dragAmountDelegate: MutableFloatState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragEnd = {
                val currentPage = pagerState.currentPage
                // Logic to determine a swipe gesture
                if (dragAmountDelegate.value > 0 && dragAmountDelegate.value > mapWidth * 0.15 && currentPage > 0) {
                    // Swiped right (previous page)
                    scope.launch {
                        pagerState.animateScrollToPage(currentPage - 1)
                    }
                } else if (dragAmountDelegate.value < 0 && abs(dragAmountDelegate.value) > mapWidth * 0.15 && currentPage < pagerState.pageCount - 1) {
                    // Swiped left (next page)
                    scope.launch {
                        pagerState.animateScrollToPage(currentPage + 1)
                    }
                }
                dragAmountDelegate.value = 0f // Reset the drag amount
            },
            onDragCancel = {
                dragAmountDelegate.value = 0f
            },
            onHorizontalDrag = { _, amount ->
                dragAmountDelegate.value += amount
            }
        )
    }
}
