/*
 * Draws a linear gradient behind the content along an angle in degrees, where 0 runs left to
 * right.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

fun Modifier.gradientBackground(
    colors: List<Color>,
    angle: Float = 0f
) = this.then(
    Modifier.drawBehind {
        val angleInRad = angle / 180f * PI

        val x = cos(angleInRad).toFloat()
        val y = sin(angleInRad).toFloat()

        // Half the diagonal puts the point on or outside the bounds before clamping.
        val radius = sqrt(size.width.pow(2) + size.height.pow(2)) / 2f
        val offset = center + Offset(x * radius, y * radius)

        // Clamping and flipping y make positive angles turn upward: at 90° the end is (width/2, 0)
        // and its mirrored start is (width/2, height).
        val exactOffset = Offset(
            x = min(offset.x.coerceAtLeast(0f), size.width),
            y = size.height - min(offset.y.coerceAtLeast(0f), size.height)
        )

        drawRect(
            brush = Brush.linearGradient(
                colors = colors,
                start = Offset(size.width, size.height) - exactOffset,
                end = exactOffset
            ),
            size = size
        )
    }
)
