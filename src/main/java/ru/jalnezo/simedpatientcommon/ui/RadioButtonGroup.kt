/*
 * Draws a single-choice segmented control: a bordered, rounded box holding one text segment per
 * option. The segment whose string resource id equals `value` is shown with inverted colors. The
 * caller holds the selection; a tap only reports that segment's id through `onChange`, so the
 * highlight moves only when the caller passes a new `value`.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

/**
 * Options are string resource ids compared to `value` by equality, so a `value` matching none
 * leaves every segment unhighlighted. The default modifier's intrinsic min height lets the
 * `fillMaxHeight` segments share the tallest one's height; passing another modifier drops that
 * default.
 */
@Composable
fun RadioButtonGroup(
        options:List<Int>,
        modifier: Modifier = Modifier.height(IntrinsicSize.Min),
        sameWidth: Boolean = false,
        onChange: ((Int) -> Unit)? = null,
        fontSize: TextUnit = TextUnit.Unspecified,
        padding: PaddingValues = PaddingValues(horizontal = 24.dp, vertical = 6.dp),
        value:Int
    ){

    // Border and clip use the same rounded shape so segment backgrounds don't paint past the
    // corners.
    Box(modifier = modifier
        .border(1.dp, colorResource(R.color.colorPrimary), RoundedCornerShape(dimensionResource(R.dimen.default_border_radius)))
        .clip(RoundedCornerShape(dimensionResource(R.dimen.default_border_radius)))){

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {

            // `weight` resolves because these boxes sit inside `Row`; with `sameWidth`, three
            // options in a 300dp group get 100dp each.
            options.map { it ->
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .background(colorResource(if (it == value) R.color.colorPrimary else R.color.colorWhite))
                        .then(
                            if (sameWidth)
                                Modifier.weight(1f)
                            else
                                Modifier
                        )
                        .then(
                            if (onChange != null) {
                                // Keyed on the callback and option id, so the lambda is reused
                                // until either changes.
                                val onClick = remember(onChange, it) { { onChange(it) } }
                                // Without `onChange` nothing is clickable and the group only
                                // displays.
                                Modifier.clickable(onClick = onClick)
                            } else
                                Modifier
                        )
                        .padding(padding),
                    contentAlignment = Alignment.Center
                ) {
                    // Text color inverts the background: white on primary when selected, primary
                    // on white otherwise.
                    Text(
                        text = stringResource(it),
                        color = colorResource(if (it == value) R.color.colorWhite else R.color.colorPrimary),
                        style = TextStyle(
                            fontSize = fontSize
                        )
                    )
                }
            }
        }
    }
}
