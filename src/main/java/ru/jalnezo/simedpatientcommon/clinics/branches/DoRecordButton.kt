/*
 * Draws a full-width primary booking button with fixed padding, takes its bordered style from a
 * string resource and hands clicks to the caller.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton

@Composable
fun DoRecordButton(
    onClick:() -> Unit
) {
    val context = LocalContext.current
    // Read once and kept across recompositions; only the exact value "1" gives a bordered button,
    // and any other value gives a plain one.
    val isBordered = remember { context.getString(R.string.bordered_primary_button)=="1" }
    PrimaryButton(
        text = "Записаться к врачу",
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 20.dp, horizontal = 15.dp),
        bordered = isBordered,
        onClick = onClick)
}
