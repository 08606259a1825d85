/*
 * Sets the notifications icon state to a drawable chosen from a count.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.compose.runtime.MutableIntState

suspend fun updateNotificationsIcon(count: Int, notificationsIcon: MutableIntState) {
    // Only counts above zero get the dotted icon.
    val newIcon = if (count > 0) {
        ru.jalnezo.simedpatientcommon.R.drawable.ic_notif_dot
    } else {
        ru.jalnezo.simedpatientcommon.R.drawable.ic_notif
    }
    notificationsIcon.intValue = newIcon
}
