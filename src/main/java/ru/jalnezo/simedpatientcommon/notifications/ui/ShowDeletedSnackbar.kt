/*
 * Shows a short undo snackbar and suspends until it closes, deleting the pending notifications
 * only if undo was not pressed.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun showDeletedSnackbar(
    snackbarHostState: SnackbarHostState,
    notificationsModel: NotificationsViewModel,
    deleteList: SnapshotStateList<Int>,
) {
    // Pressing undo makes showSnackbar return ActionPerformed, which falls to the else branch and
    // deletes nothing.
    when (
        snackbarHostState.showSnackbar(
            message = "Сообщение удалено",
            actionLabel = "Отменить",
            withDismissAction = false,
            duration = SnackbarDuration.Short,
        )
    ) {
        // The deletion is only committed when the user did not press the undo action
        SnackbarResult.Dismissed -> {
            notificationsModel.deleteNotifications(deleteList)
        }

        else -> Unit
    }
    // Cleared after either outcome, so the list holds no ids once this returns.
    deleteList.clear()
}
