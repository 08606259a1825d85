/*
 * Keeps one shared composable that renders the edit button's label in normal font weight.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsRecordConfirmationPage {

    /**
     * The RowScope receiver lets this lambda be passed directly as a Row-based button content
     * slot.
     */
    internal val editButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Изменить",
            fontWeight = FontWeight.Normal
        )
    }
}
