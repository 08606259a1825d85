package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp

    // Content of a swipe-to-delete row for a single notification
    @Composable
    internal fun RowScope.NotificationSwipeContent(
        selectedList: SnapshotStateList<Int>,
        notification: NotificationApp,
        haptic: HapticFeedback,
        navigateToInfo: (NotificationApp) -> Unit,
        selectMode: MutableState<Boolean>,
    ) {
        // Read during composition so the row recomposes when select mode changes; the remembered
        // click handlers read selectMode.value at click time instead.
        val selectModContent = selectMode.value
        val isSelected = selectedList.contains(notification.notificationId)
        // Long press selects the notification and switches the list into select mode
        val onLongClick: (NotificationApp) -> Unit =
            remember(haptic) {
                { it: NotificationApp ->
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    // Added only if absent, so repeated long presses store the id once.
                    if (!selectedList.contains(it.notificationId)) {
                        selectedList.add(it.notificationId)
                    }
                    selectMode.value = true
                }
            }
        // In select mode a click toggles the selection, otherwise it opens the notification
        val onClick: (NotificationApp) -> Unit =
            remember(navigateToInfo) {
                { it: NotificationApp ->
                    if (selectMode.value) {
                        // A click on a selected row deselects it; the list may become empty while
                        // select mode stays on.
                        if (!selectedList.contains(it.notificationId)) {
                            selectedList.add(it.notificationId)
                        } else {
                            selectedList.remove(it.notificationId)
                        }
                    } else {
                        navigateToInfo(it)
                    }
                }
            }
        NotificationItem(
            notification,
            selectModContent,
            isSelected,
            onLongClick,
            onClick,
        )
    }
