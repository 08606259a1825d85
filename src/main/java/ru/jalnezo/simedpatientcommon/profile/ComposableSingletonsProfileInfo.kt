/*
 * Provides one decorative edit icon for the profile info screen, created once as a lambda on an
 * object.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

// Shared composable lambdas for the profile info screen.
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsProfileInfo {
    /**
     * At 24.dp this icon is smaller than the 32.dp edit icon on the identity document page, and
     * its null contentDescription marks it as decorative.
     */
    internal val editIcon: @Composable () -> Unit = {
        Icon(painter = painterResource(id = R.drawable.ic_edit), contentDescription = null, modifier = Modifier.size(24.dp), tint = colorResource(id = R.color.colorPrimary))
    }
}
