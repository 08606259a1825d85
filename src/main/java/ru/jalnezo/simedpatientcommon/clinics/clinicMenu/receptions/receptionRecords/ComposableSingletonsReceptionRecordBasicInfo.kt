/*
 * Supplies button content as a RowScope lambda, so it only fits Row-scoped content slots.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val fillInButtonText: @Composable RowScope.() -> Unit =
    @Composable {
        // The label is a hard-coded Russian literal, not a string resource, so it does not follow
        // the device locale.
        Text(text = "Заполнить")
    }
