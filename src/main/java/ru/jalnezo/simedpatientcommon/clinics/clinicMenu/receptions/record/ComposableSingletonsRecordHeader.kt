/*
 * Keeps one shared composable with a RowScope receiver that renders the back button's label in
 * normal weight, for use as a button's content slot.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsRecordHeader {

    internal val backButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Назад",
            fontWeight = FontWeight.Normal
        )
    }
}
