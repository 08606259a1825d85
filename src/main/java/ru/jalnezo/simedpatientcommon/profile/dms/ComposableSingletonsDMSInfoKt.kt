/*
 * Holds a single shared composable lambda for the policy info screen, a 24 dp plus icon tinted
 * with the primary colour.
 */
package ru.jalnezo.simedpatientcommon.profile.dms

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R

internal object ComposableSingletonsDMSInfoKt {
      /**
       * contentDescription is null, so accessibility services read nothing for this icon itself.
       */
      internal val plusIcon: @Composable () -> Unit = {
            Icon(
                painter = painterResource(id = R.drawable.ic_plus),
                contentDescription = null,
                modifier = Modifier.size(size = 24.dp),
                tint = colorResource(id = R.color.colorPrimary)
            )
          }
}
