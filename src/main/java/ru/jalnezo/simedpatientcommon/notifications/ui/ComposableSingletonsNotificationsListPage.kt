/*
 * Holds reusable composable lambdas for the notifications list screen. They are a snackbar that
 * renders the given SnackbarData with its action in the primary color, a 24 dp primary-tinted edit
 * icon without a content description, and bold button labels for delete, cancel and read. Callers
 * pass these lambdas as slot content instead of writing the content inline.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

internal object ComposableSingletonsNotificationsListPageKt {
    // Snackbar with the action tinted in the primary color
    internal val snackbar: @Composable (SnackbarData) -> Unit = {
        Snackbar(
            snackbarData = it,
            actionColor = colorResource(R.color.colorPrimary)
        )
    }

    // Edit icon
    internal val editIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_edit),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = colorResource(R.color.colorPrimary)
        )
    }

    /**
     * The RowScope receiver matches the content slot of Material buttons, so this lambda and the
     * two below can be passed straight in as button content.
     */
    internal val deleteButtonText: @Composable RowScope.() -> Unit = {
        Text("Удалить", fontWeight = FontWeight.Bold)
    }

    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Отмена", fontWeight = FontWeight.Bold)
    }

    /**
     * The label text is fixed in code, not read from string resources.
     */
    internal val readButtonText: @Composable RowScope.() -> Unit = {
        Text("Прочитать", fontWeight = FontWeight.Bold)
    }
}
