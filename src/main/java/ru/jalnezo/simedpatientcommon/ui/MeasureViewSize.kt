/*
 * Lays out in two subcomposition passes. First, content is measured with its minimum constraints
 * dropped and is never placed. The largest width and height among its nodes, converted to dp, are
 * then handed to viewToDisplay, which is the only part that gets laid out.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.DpSize

/**
 * Measures content without drawing it and composes viewToDisplay with that size.
 */
@Composable
fun MeasureViewSize(
    content: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    viewToDisplay: @Composable (DpSize) -> Unit,
) {
    SubcomposeLayout(modifier) { constraints ->
        val free = constraints.copy(minWidth = 0, minHeight = 0)
        // With the minimums zeroed, the content reports its natural size instead of being
        // stretched to the parent's minimum.
        val measured = subcompose("measure", content).map { it.measure(free) }
        val size = DpSize(
            (measured.maxOfOrNull { it.width } ?: 0).toDp(),
            (measured.maxOfOrNull { it.height } ?: 0).toDp()
        )
        val placeables = subcompose("display") { viewToDisplay(size) }.map { it.measure(constraints) }
        // If viewToDisplay emits nothing, the layout takes the parent's minimum size.
        val width = placeables.maxOfOrNull { it.width } ?: constraints.minWidth
        val height = placeables.maxOfOrNull { it.height } ?: constraints.minHeight
        layout(width, height) {
            placeables.forEach { it.place(0, 0) }
        }
    }
}
