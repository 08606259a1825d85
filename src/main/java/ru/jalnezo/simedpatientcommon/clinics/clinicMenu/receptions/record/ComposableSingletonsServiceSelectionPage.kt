/*
 * Gathers shared composable lambdas for the service selection screen: a button label, a search
 * field placeholder and a close icon. Each lambda is built once in the object and reused wherever
 * it is passed.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

internal object ComposableSingletonsServiceSelectionPage {

    /**
     * The font size takes the dimension resource's numeric value and reapplies it as sp, so a 16dp
     * dimension becomes 16.sp.
     */
    internal val understoodButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Понятно",
            fontSize = dimensionResource(id = R.dimen.default_text_size).value.sp
        )
    }

    internal val searchPlaceholder: @Composable () -> Unit = {
        PlaceholderText("Поиск услуг")
    }

    /**
     * The icon is fixed at 24.dp, tinted with the primary color and has no content description.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            painterResource(id = R.drawable.ic_baseline_close_24),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = colorResource(id = R.color.colorPrimary)
        )
    }
}
