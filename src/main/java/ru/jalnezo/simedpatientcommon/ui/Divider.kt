/*
 * Draws a 1 dp horizontal line in the colorLine colour, padded vertically by the default_padding
 * dimension.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

/**
 * Passing a modifier replaces the default one, so the vertical padding is lost unless the caller
 * adds it again.
 */
@Composable
public fun Divider(modifier: Modifier = Modifier.padding(horizontal = 0.dp, vertical = dimensionResource(R.dimen.default_padding))): Unit = HorizontalDivider(
    modifier = modifier,
    thickness = 1.dp,
    color = colorResource(R.color.colorLine)
)
