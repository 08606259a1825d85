/*
 * Stores one shared check-mark icon lambda for reuse across compositions.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import ru.jalnezo.simedpatientcommon.R

internal object SelectUserDialogSingletons {
  /**
   * Its AnimatedVisibilityScope receiver lets it serve as AnimatedVisibility content, and the null
   * description marks the icon as decorative.
   */
  internal val checkIcon: @Composable AnimatedVisibilityScope.() -> Unit = {
    Image(painter = painterResource(id = R.drawable.ic_baseline_check_24), contentDescription =
    null)
  }
}
