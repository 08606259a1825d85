/*
 * Holds one shared composable lambda that draws the phone drawable, so callers reuse a single
 * instance rather than building a new lambda on each composition.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

/**
 * The object keeps no state beyond this single lambda.
 */
internal object ComposableSingletonsBranchPagerKt {
  // 32 dp phone icon with the default tint
  internal val phoneIcon: @Composable () -> Unit = {
      Icon(painter = painterResource(R.drawable.ic_phone), contentDescription =
          null, modifier = Modifier.size(32.dp))
  }
}
