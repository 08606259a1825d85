/*
 * Animates the given pager state to a fixed page when invoked as a suspending block, suspending
 * until the scroll ends.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

internal class ClientCardPageScroll(
    private val state: PagerState,
    private val page: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        state.animateScrollToPage(page)
    }
}
