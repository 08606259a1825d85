/*
 * Builds the EGISZ help tooltip: a RichTooltip whose text slot is a lambda that loads the
 * explanation from string resources.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.RichTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import ru.jalnezo.simedpatientcommon.R

// Shared composable lambdas for the EGISZ info tooltip.
@Suppress("ktlint:standard:function-naming")
@OptIn(ExperimentalMaterial3Api::class)
internal object ComposableSingletonsUserEGISZInfo {
    /**
     * helperText is declared below but read only when this lambda runs, after the object is
     * initialized, so the order of declarations does not matter. The color argument sets the
     * tooltip's container color.
     */
    internal val helperTooltip: @Composable TooltipScope.() -> Unit = {
        RichTooltip(text = helperText, colors = TooltipDefaults.richTooltipColors(colorResource(id = R.color.colorBackgroundGray)))
    }

    internal val helperText: @Composable () -> Unit = {
        Text(stringResource(id = R.string.user_egisz_helper_text))
    }
}
