/*
 * Trims a measured child by an equal inset on each side, keeping it centred.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Обрезает по вертикали/горизонтали
 */
public fun Modifier.crop(horizontal: Dp = 0.dp, vertical: Dp = 0.dp): Modifier = layout { measurable, constraints ->
    val size = measurable.measure(constraints)

    // Each axis loses two insets, clamped at zero, so a width of 100 px with a horizontal inset of
    // 10 px gives 80.
    val wid = (size.width - (horizontal + horizontal).toPx().toInt()).coerceAtLeast(0)
    val hei = (size.height - (vertical + vertical).toPx().toInt()).coerceAtLeast(0)

    layout(wid, hei) {
        // Shifting back by one inset centres the child, and placeRelative mirrors x for
        // right-to-left layouts.
        size.placeRelative(-horizontal.toPx().toInt(), -vertical.toPx().toInt())
    }
}
