/*
 * A modifier that paints a moving diagonal gradient of grey, light grey and grey. An infinite
 * one-second transition moves the gradient's start x. The node's measured size is fed back into
 * the animation range, so the sweep scales to the element.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntSize

/**
 * Loading placeholder: a light band sweeping over a grey background.
 */
fun Modifier.shimmerEffect(): Modifier = composed {
    // The size is zero until the first positioning, so the band starts flat. Once
    // onGloballyPositioned stores the real size, recomposition gives the animation its actual
    // bounds.
    var size by remember { mutableStateOf(IntSize.Zero) }
    val transition = rememberInfiniteTransition(label = "shimmer")
    // For a width of 200, startX runs from -400 to 400. The band spans startX to startX+200, so it
    // enters and leaves off the element's edges before jumping back to the start.
    val startX by transition.animateFloat(
        initialValue = -2f * size.width,
        targetValue = 2f * size.width,
        animationSpec = infiniteRepeatable(tween(1000)),
        label = "shimmer"
    )
    // Using composed gives every element with this modifier its own remembered size and
    // transition.
    background(
        Brush.linearGradient(
            colors = listOf(Color(0xFFE0E0E0), Color(0xFFF5F5F5), Color(0xFFE0E0E0)),
            start = Offset(startX, 0f),
            end = Offset(startX + size.width, size.height.toFloat())
        )
    ).onGloballyPositioned { size = it.size }
}
