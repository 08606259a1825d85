/*
 * Emits the splash logo image, then the splash text image. It adds no layout of its own, so the
 * calling layout decides how they are arranged.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import ru.jalnezo.simedpatientcommon.R

internal val splashLogos: @Composable (() -> Unit) = {
    Image(
            painter = painterResource(R.drawable.splash_logo),
            contentDescription = null
    )
    Image(
            painter = painterResource(R.drawable.splash_text),
            contentDescription = null
    )
}
