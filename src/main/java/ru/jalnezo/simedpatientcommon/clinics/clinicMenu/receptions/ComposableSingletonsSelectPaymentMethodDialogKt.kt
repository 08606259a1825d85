/*
 * Holds two icon composable lambdas in a singleton object. Each draws a drawable resource tinted
 * by a color resource and has no content description.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R

object ComposableSingletonsSelectPaymentMethodDialogKt {
  /**
   * Its receiver is AnimatedVisibilityScope, so it must be invoked inside that scope, for example
   * as AnimatedVisibility content. It keeps the icon's default size.
   */
  internal var checkIcon: @Composable() AnimatedVisibilityScope.() -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_baseline_check_24),
        contentDescription = null,
        tint = colorResource(id = R.color.colorPrimary)
    )
  }

  /**
   * Fixed at 24dp and tinted with the disabled colour.
   */
  internal var questionIcon: @Composable() () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_nav_question),
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = colorResource(id = R.color.colorDisabled)
    )
  }
}
