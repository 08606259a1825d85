/*
 * Provides the decorative close and error icons for the e-mail edit screen, each kept as a single
 * lambda instance on an object.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.foundation.Image
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import ru.jalnezo.simedpatientcommon.R

// Shared composable lambdas for the e-mail edit screen.
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsUserEmailEdit {
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_baseline_close_24),
            contentDescription = null,
            tint = colorResource(id = R.color.colorBlackText)
        )
    }

    /**
     * This icon is drawn with Image rather than Icon, so no tint is applied and the drawable keeps
     * its own colors.
     */
    internal val errorIcon: @Composable () -> Unit = {
        Image(
            painter = painterResource(id = R.drawable.ic_baseline_error_outline_24),
            contentDescription = null
        )
    }
}
