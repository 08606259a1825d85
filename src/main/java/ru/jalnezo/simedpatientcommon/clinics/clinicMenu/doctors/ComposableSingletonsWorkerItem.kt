/*
 * Holds the right-arrow icon as one shared composable lambda, so every employee row reuses the
 * same instance.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsWorkerItem {
    // Стрелка вправо в строке сотрудника
    val arrowIcon: @Composable () -> Unit = {
        Icon(Icons.Default.KeyboardArrowRight, contentDescription = null)
    }
}
