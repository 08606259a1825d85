/*
 * Holds the slot content for the profile page: the delete-profile dialog's title and yes/no
 * labels, plus the logout and add icons. Each is created once as a val on an object.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.TextH3

// Shared composable lambdas for the profile page and its delete dialog.
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsProfilePage {
    /**
     * The dialog title and both button labels are hard-coded Russian strings, not string
     * resources.
     */
    internal val deleteProfileTitle: @Composable () -> Unit = {
        TextH3(text = "Удаление профиля")
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons.
     */
    internal val yesButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "ДА")
    }

    internal val logoutIcon: @Composable () -> Unit = {
        Icon(painter = painterResource(id = R.drawable.ic_logout), contentDescription = null, modifier = Modifier.size(32.dp), tint = colorResource(id = R.color.colorPrimary))
    }

    /**
     * Unlike the logout icon, this one has no size modifier, so Icon's default sizing applies.
     */
    internal val plusIcon: @Composable () -> Unit = {
        Icon(painter = painterResource(id = R.drawable.ic_plus), contentDescription = null, tint = colorResource(id = R.color.colorPrimary))
    }

    internal val noButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "НЕТ")
    }
}
