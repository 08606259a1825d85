/*
 * Defines one reusable composable lambda that renders a fixed prompt through PlaceholderText.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection

import androidx.compose.runtime.Composable
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

internal val doctorSelectionPlaceholder = @Composable {
    PlaceholderText("Выберите специальность")
}
