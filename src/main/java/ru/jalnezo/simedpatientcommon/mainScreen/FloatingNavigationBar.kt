/*
 * Draws a bottom navigation bar as a rounded, bordered, elevated surface with one button for each
 * entry of a fixed list of label and destination pairs. FloatingNavigationBar walks that list in
 * order and builds a NavigationBarButton for each entry. The label comes from the pair and the
 * icon from the destination. A tap passes that entry's destination to the caller's navigateTo
 * callback. Each button stacks a primary-tinted icon above a centred label inside a clickable
 * column.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import android.annotation.SuppressLint
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import kotlin.Pair

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.navigation.TopLevelDestination

/**
 * The list order sets the left-to-right order of the buttons. Each pair holds only the label,
 * because the icon is read from the destination itself.
 */
private val bottomBarDestinations = listOf(
    Pair(R.string.bottom_bar_nav_emr, TopLevelDestination.EMR),
    Pair(R.string.bottom_bar_nav_profile, TopLevelDestination.PROFILE),
    Pair(R.string.bottom_bar_nav_receptions, TopLevelDestination.RECEPTIONS),
    Pair(R.string.bottom_bar_nav_faq, TopLevelDestination.FAQ)
)


@SuppressLint("ResourceType")
@Composable
fun NavigationBarButton(
    @StringRes labelId: Int,
    @DrawableRes iconId: Int,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Padding comes after clickable, so the 10dp gap stays inside the tap area. The caller's
    // modifier is appended last.
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(10.dp)
            .then(modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ){
        // The content description is null, so the icon carries no spoken label of its own. The
        // text label below it is the only label.
        Icon(
            painter = painterResource(iconId),
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = colorResource(R.color.colorPrimary)
        )
        Spacer(modifier = Modifier.height(5.dp))
        Text(
            text = stringResource(labelId),
            style = MaterialTheme.typography.labelMedium,
            color = colorResource(R.color.colorPrimary),
            textAlign = TextAlign.Center,
        )
    }
}

@SuppressLint("ResourceType")
@Composable
fun FloatingNavigationBar(
    navigateTo: (TopLevelDestination) -> Unit,
) {
    // The 15dp horizontal padding is applied outside the surface. It insets the border and shadow
    // from the screen edges.
    Surface(
        modifier = Modifier
            .padding(horizontal = 15.dp),
        shape = RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)),
        color = colorResource(R.color.colorWhite),
        border = BorderStroke(2.dp, colorResource(R.color.colorPrimary)),
        shadowElevation = 5.dp,
        tonalElevation = 5.dp,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            val buttonCount = bottomBarDestinations.count()
            // Each index from 0 up to buttonCount - 1 is visited, so every destination gets
            // exactly one button.
            for (i in 0..<buttonCount) {
                // Each button gets weight 1f, so the row's width is split equally. With the four
                // entries, each button takes a quarter.
                bottomBarDestinations[i].let { (labelId, destination) ->
                    NavigationBarButton(
                        labelId = labelId,
                        iconId = destination.iconId,
                        onClick = { navigateTo(destination) },
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}
