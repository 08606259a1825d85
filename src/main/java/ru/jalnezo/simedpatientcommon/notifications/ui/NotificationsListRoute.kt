package ru.jalnezo.simedpatientcommon.notifications.ui

import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so NotificationsListRoute() alone is a complete route.
 */
@Serializable
data class NotificationsListRoute(val isTopLevel: Boolean = true, val openNotification: Int = 0)
