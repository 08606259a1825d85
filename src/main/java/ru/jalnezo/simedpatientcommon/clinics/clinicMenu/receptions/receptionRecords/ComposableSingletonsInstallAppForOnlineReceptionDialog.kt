/*
 * Supplies two step-marker icon lambdas of type @Composable (String) -> Unit. Each draws a fixed
 * circled-digit drawable at 22 dp, with a null content description so accessibility services treat
 * it as decorative.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R

/**
 * Uses the same 22 dp size as secondStepIcon, so changing one size without the other makes the
 * step markers differ.
 */
internal val firstStepIcon: @Composable (String) -> Unit = { it: String ->
    Image(
        painter = painterResource(id = R.drawable.one_circled),
        contentDescription = null,
        modifier = Modifier
            .size(22.dp)
    )
}

/**
 * Matches firstStepIcon except for the drawable.
 */
internal val secondStepIcon: @Composable (String) -> Unit = { it: String ->
    Image(
        painter = painterResource(id = R.drawable.two_circled),
        contentDescription = null,
        modifier = Modifier
            .size(22.dp)
    )
}
