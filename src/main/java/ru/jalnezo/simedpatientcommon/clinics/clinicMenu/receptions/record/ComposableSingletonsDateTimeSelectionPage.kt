/*
 * Holds two shared composable lambdas that draw the left and right arrow icons, both tinted with
 * the primary color resource. Each lambda is created once in the object and reused wherever it is
 * passed.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource

import ru.jalnezo.simedpatientcommon.R

internal object ComposableSingletonsDateTimeSelectionPage {

    /**
     * There is no content description, so accessibility services get no label for either arrow
     * icon.
     */
    internal val arrowLeftIcon: @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.arrow_left),
            contentDescription = null,
            tint = colorResource(id = R.color.colorPrimary)
        )
    }

    internal val arrowRightIcon: @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.arrow_right),
            contentDescription = null,
            tint = colorResource(id = R.color.colorPrimary)
        )
    }
}
