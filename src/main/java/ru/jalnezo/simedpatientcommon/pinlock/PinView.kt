/*
 * Draws a PIN entry indicator as a row of circles, one for each expected digit. Each circle whose
 * index is below the entered PIN's length is filled with the primary color, and the rest stay
 * gray. Color changes animate over 200 ms, so circles fade in and out as digits are typed or
 * erased.
 */
package ru.jalnezo.simedpatientcommon.pinlock

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R

@Composable
fun PinView(pin: String, digits:Int = 4) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(15.dp)
    ) {
        // For example, pin "12" with 4 digits fills circles 0 and 1. Characters beyond the digit
        // count draw nothing.
        for (i in 0..<digits) {

            val backgroundColor by animateColorAsState(
                targetValue = if (pin.length > i) colorResource(R.color.colorPrimary)
                else colorResource(R.color.pinlockLightGray),
                animationSpec = tween(200),
                label = "background"
            )

            // A filled circle gets the same primary color for border and fill, while an empty one
            // pairs a light fill with a dark border so that it stays visible.
            val borderColor by animateColorAsState(
                targetValue = if (pin.length > i) colorResource(R.color.colorPrimary)
                else colorResource(R.color.pinlockDarkGray),
                animationSpec = tween(200),
                label = "border"
            )

            // Each circle is 24 dp wide with a 1 dp border drawn over the animated fill.
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .background(backgroundColor, shape = CircleShape)
                    .border(
                        width = 1.dp,
                        color = borderColor,
                        shape = CircleShape
                    )
            )
        }
    }
}
