/*
 * Lightens or darkens a Compose color by adding a signed amount to its HSL lightness, clamped to
 * 0..1, while keeping hue, saturation and alpha.
 */
package ru.jalnezo.simedpatientcommon.utils

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

object ColorUtils {

    fun lightenColor(color: Color, value: Float): Color {
        val hsl = FloatArray(3)
        androidx.core.graphics.ColorUtils.colorToHSL(color.toArgb(), hsl)
        hsl[2] += value
        hsl[2] = hsl[2].coerceIn(0f, 1f)
        return Color.hsl(hsl[0], hsl[1], hsl[2], color.alpha)
    }
}
