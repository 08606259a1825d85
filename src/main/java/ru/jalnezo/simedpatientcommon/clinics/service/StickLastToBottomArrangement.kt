package ru.jalnezo.simedpatientcommon.clinics.service

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.unit.Density

/**
 * Places the items from the top, one after another, and moves the last one to the bottom when
 * the items leave room for it.
 */
class StickLastToBottomArrangement : Arrangement.Vertical {
    override fun Density.arrange(totalSize: Int, sizes: IntArray, outPositions: IntArray) {
        var y = 0
        sizes.forEachIndexed { index, size ->
            outPositions[index] = y
            y += size
        }
        if (sizes.isNotEmpty() && y < totalSize) {
            outPositions[sizes.lastIndex] = totalSize - sizes.last()
        }
    }
}
