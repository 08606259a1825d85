package ru.jalnezo.simedpatientcommon.notifications.ui

import kotlinx.serialization.Serializable

/**
 * Both fields have defaults, so NotificationsListRoute() alone is a complete route.
 */
@Serializable
data class NotificationsListRoute(val isTopLevel: Boolean = true, val openNotification: Int = 0)

/** Граф уведомлений: список и страница уведомления. */
@Serializable
object NotificationsRoute

/** Диалог по напоминанию о приёме (NotificationDialogPage). */
@Serializable
object NotificationsMessagesRoute
