/*
 * Adds a vertical crop and an 8dp rounded-corner clip to a dropdown's modifier chain, either only
 * when a list has items or always.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * Модификатор для выпавшего списка выбора.
 */
fun <T> Modifier.cropDropdown(list: List<T>): Modifier {
    // For an empty list the chain comes back unchanged, because then(Modifier) adds nothing.
    return then(
        if (list.any()) {
            Modifier.crop(vertical = 8.dp).clip(RoundedCornerShape(8.dp))
        } else { Modifier }
    )
}

/**
 * Модификатор для выпавшего списка выбора.
 */
fun Modifier.cropDropdown(): Modifier =
    then(
        Modifier.crop(vertical = 8.dp).clip(RoundedCornerShape(8.dp))
    )
