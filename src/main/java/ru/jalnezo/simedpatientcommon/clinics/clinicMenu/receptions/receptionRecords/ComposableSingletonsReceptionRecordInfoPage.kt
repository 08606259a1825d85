/*
 * Provides a placeholder lambda that shows a fixed Russian prompt through the project's
 * PlaceholderText.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.runtime.Composable

import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

internal val feedbackPlaceholder: @Composable () -> Unit =
    @Composable {
        PlaceholderText(text = "Введите отзыв о посещении")
    }
