/*
 * Provides two fixed content lambdas: an OK label in RowScope and an Info icon. The label comes
 * from R.string.ok, so it is localized through resources.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource

import ru.jalnezo.simedpatientcommon.R

internal val okButtonText: @Composable RowScope.() -> Unit =
    @Composable {
        Text(
            text = stringResource(R.string.ok)
        )
    }

internal val infoIcon: @Composable () -> Unit =
    @Composable {
        // The tint is read from R.color.colorPrimary, not from the Material theme, and the null
        // contentDescription makes the icon decorative.
        Icon(
            imageVector = Icons.Default.Info,
            contentDescription = null,
            tint = colorResource(R.color.colorPrimary)
        )
    }
