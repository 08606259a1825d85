/*
 * Holds two prebuilt composable lambdas, a 40 dp fingerprint image with no content description and
 * the 16 sp forgot-password text, so screens reuse the same instances.
 */
package ru.jalnezo.simedpatientcommon.pinlock

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R

object ComposableSingletonsPinLockScreenKt {
    internal val fingerprintIcon: @Composable () -> Unit = {
        Image(
            painter = painterResource(R.drawable.ic_fp_40px),
            contentDescription = null,
            modifier = Modifier.size(40.dp)
        )
    }

    /**
     * Has a RowScope receiver, so it can only be invoked inside a RowScope content block.
     */
    internal val forgotPasswordText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Забыли пароль?",
            fontSize = 16.sp,
            fontWeight = FontWeight.Normal
        )
    }
}
