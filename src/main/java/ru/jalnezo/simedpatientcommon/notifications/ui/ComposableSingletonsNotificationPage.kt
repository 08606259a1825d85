/*
 * Holds one composable lambda that draws the delete icon at 24 dp, tinted with the primary color
 * resource. It has no content description, so accessibility services get no label for it. Being an
 * object, its field is created once and shared by all callers.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

internal object ComposableSingletonsNotificationPageKt {
    // Delete icon shown on the notification page
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_delete),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = colorResource(R.color.colorPrimary)
        )
    }
}
