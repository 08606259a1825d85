/*
 * Builds the top bar of a screen in Jetpack Compose. Header is a fixed-height row that pushes its
 * children apart. PageHeaderDefaultPaddings supplies default page padding. PageHeader reads the
 * active user through view models scoped to the activity and reads a registration setting. It then
 * lays out a title column, optional actions and, when a user exists, an avatar that may open user
 * selection.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.AddUserMode
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.UserAvatar

@Composable
fun Header(
    minHeight: Dp? = null,
    verticalAlignment: Alignment.Vertical = Alignment.CenterVertically,
    content: @Composable (RowScope.() -> Unit)
) {
    // height() sets an exact height, not a minimum, so taller content does not make the row grow;
    // a null minHeight gives 48 dp.
    Row(
        modifier = Modifier
            .height(minHeight ?: 48.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = verticalAlignment
    ) { content() }
}

/**
 * Callers can override one side by name: PageHeaderDefaultPaddings(bottom = 10.dp) keeps top 5 dp
 * and 15 dp on each side.
 */
fun PageHeaderDefaultPaddings(
    top: Dp = 5.dp,
    start: Dp = 15.dp,
    end: Dp = 15.dp,
    bottom: Dp = 0.dp
): PaddingValues {
    return PaddingValues(start = start, top = top, end = end, bottom = bottom)
}

@Composable
fun PageHeader(
    text: String,
    selectUserEnabled: Boolean = true,
    showSelectUser: Boolean = true,
    onShowUserSelect: (()->Unit)? = null,
    paddings: PaddingValues = PageHeaderDefaultPaddings(),
    ellipsis: Boolean = false,
    subtitle: String? = null,
    actions: (@Composable () -> Unit)? = null
) {
    // Scoping both view models to the activity makes every header share one instance of each.
    val mainActivity = LocalActivity.current as ComponentActivity
    val userModel = viewModel<UserDataViewModel>(viewModelStoreOwner = mainActivity)
    val selectUserModel = viewModel<SelectUserViewModel>(viewModelStoreOwner = mainActivity)
    val user by userModel.activeUser.collectAsState()
    // remember has no keys, so the setting is read once while the header stays in composition, and
    // later changes are not seen.
    val canSelectUser = remember {
        SettingsManager.getIntOption(
            mainActivity,
            SettingType.RegisteringAdditionClients
        ) != AddUserMode.Blocked.type
    }
    // With ellipsis set, the title and subtitle are each cut to one line ending in an ellipsis;
    // otherwise any number of lines is allowed.
    val overflow = if (ellipsis) TextOverflow.Ellipsis else TextOverflow.Clip
    val maxLines = if (ellipsis) 1 else Int.MAX_VALUE
    Row(
        modifier = Modifier
            .padding(paddings)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Only this column has a weight, so the actions and avatar are measured at their natural
        // width and the column takes what is left.
        Column(
            modifier = Modifier.weight(0.9F),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            TextH1(
                text = text,
                maxLines = maxLines,
                overflow = overflow,
                paddingValues = PaddingValues(
                    top = 5.dp, end = 15.dp
                )
            )
            // A null or empty subtitle shows nothing.
            if(!subtitle.isNullOrEmpty()) {
                Text(
                    subtitle,
                    color = colorResource(R.color.colorBlackText),
                    overflow = overflow,
                    maxLines = maxLines
                )
            }
        }
        if (actions != null) {
            actions()
        }
        if (showSelectUser) {
            // No avatar is drawn while activeUser is null.
            user?.let {
                // If the setting blocks adding clients, the click is null even when a callback was
                // passed. Otherwise the caller's callback wins. The remembered default keeps the
                // same lambda across recompositions.
                val selectUserClick = if (!canSelectUser)
                    null
                else {
                    onShowUserSelect ?: remember(selectUserModel) { { selectUserModel.showSelectUser() } }
                }
                UserAvatar(
                    it,
                    Modifier.padding(top = 5.dp),
                    selectUserEnabled,
                    selectUserClick
                )
            }
        }
    }
}
