/*
 * Supplies the content for the notification dialog's navigation destination. It calls
 * NotificationDialogPage without passing it the NavBackStackEntry argument.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

internal object ComposableSingletonsNotificationsNavigationKt {
    // Destination content for the notification dialog
    internal val notificationDialogDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        NotificationDialogPage()
    }
}
