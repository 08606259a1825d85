/*
 * Draws a numeric PIN keypad in Compose: a three-column grid of digits 1 to 9, then a bottom row
 * with an optional caller-supplied slot, the 0 key and a backspace icon. Digit keys pass their own
 * label to onPress and the backspace calls onEdit, so the caller keeps the entered PIN. Every key
 * shares one unbounded ripple whose radius comes from the screen width.
 */
package ru.jalnezo.simedpatientcommon.pinlock

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import ru.jalnezo.simedpatientcommon.R

@Composable
private fun PinButton(text: String, onPress: (String) -> Unit, indicationRadius: Dp, modifier: Modifier = Modifier) {
    // The caller's modifier is appended after the clickable and padding, so the 10 dp vertical
    // padding stays inside the tappable area.
    Text(
        text = text,
        modifier = Modifier
            .clickable(
                indication = ripple(
                    bounded = false,
                    radius = indicationRadius
                ), interactionSource = null
            ) {
                // The label itself is the value sent, so the caller receives the strings "0"
                // through "9".
                onPress(text)
            }
            .padding(vertical = 10.dp)
            .then(modifier),
        color = colorResource(R.color.pinlockTextColor),
        fontSize = 30.sp,
        fontWeight = FontWeight.Normal,
        textAlign = TextAlign.Center
    )
}

@Composable
private fun EditButton(onEdit: () -> Unit, indicationRadius: Dp, modifier: Modifier = Modifier) {
    // A Box is used so a caller-supplied fillMaxHeight can stretch the tap area while the icon
    // stays centred.
    Box(
        modifier = Modifier
            .clickable(
                indication = ripple(
                    bounded = false,
                    radius = indicationRadius
                ), interactionSource = null
            ) {
                onEdit()
            }
            .then(modifier),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_backspace_grey600_24dp),
            contentDescription = null,
            tint = colorResource(R.color.pinlockTextColor)
        )
    }
}


@Composable
fun PinKeyboard(
    onPress: (String) -> Unit,
    onEdit: () -> Unit,
    additionalButton: (@Composable () -> Unit)? = null,
) {
    val width = LocalConfiguration.current.screenWidthDp
    // Integer division by 12 gives the ripple radius: a 360 dp wide screen gives 30 dp, and 365 dp
    // also gives 30 dp. Keying remember on width recomputes it when the width changes, for example
    // on rotation.
    val indicationRadiusDp = remember(width) { (abs(width) / 12).dp }
    Column(verticalArrangement = Arrangement.spacedBy(15.dp)) {
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(15.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp),
            maxItemsInEachRow = 3
        ) {
            // The index runs from 0 to 8, so the labels are 1 to 9. With three items per row and
            // equal weights, this makes three rows of three equal columns.
            repeat(9) { number ->
                PinButton(
                    text = (number + 1).toString(),
                    onPress = onPress,
                    indicationRadius = indicationRadiusDp,
                    modifier = Modifier.weight(1f)
                )
            }
        }
        // The Min intrinsic height limits the row to its tallest child's natural height, which
        // gives EditButton's fillMaxHeight a finite height to match.
        Row(modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Without an extra button, the weighted Spacer keeps 0 in the middle column under 8.
            if (additionalButton != null) Box(
                modifier = Modifier.weight(1f), contentAlignment = Alignment.Center
            ) { additionalButton() }
            else Spacer(modifier = Modifier.weight(1f))
            PinButton(
                text = "0",
                onPress = onPress,
                indicationRadius = indicationRadiusDp,
                modifier = Modifier.weight(1f)
            )
            EditButton(
                onEdit = onEdit,
                indicationRadius = indicationRadiusDp,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
            )
        }
    }
}
