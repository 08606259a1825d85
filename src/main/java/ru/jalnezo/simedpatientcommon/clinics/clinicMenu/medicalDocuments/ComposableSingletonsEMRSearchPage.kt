/*
 * Holds three fixed composable lambdas for use as slots: a 32 dp back-arrow icon, a "Поиск"
 * placeholder text, and a 24 dp close icon.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

internal object ComposableSingletonsEMRSearchPage {
  /**
   * A decorative 32 dp arrow icon with a null content description, tinted with the primary color.
   */
  internal val backIcon: @Composable() () -> Unit = @Composable {
    Icon(
            modifier = Modifier.size(32.dp),
            painter = painterResource(R.drawable.ic_arrow_left),
            contentDescription = null,
            tint = colorResource(R.color.colorPrimary)
        )
  }

  /**
   * The placeholder string is hard-coded here rather than taken from resources, so it does not
   * follow locale changes.
   */
  internal val searchPlaceholder: @Composable() () -> Unit = @Composable {
    PlaceholderText(text = "Поиск")
  }

  /**
   * A smaller 24 dp icon than the back arrow, using the built-in Close vector tinted with the
   * black text color instead of a drawable resource.
   */
  internal val clearIcon: @Composable() () -> Unit = @Composable {
    Icon(
            modifier = Modifier.size(24.dp),
            imageVector = Icons.Default.Close,
            contentDescription = null,
            tint = colorResource(R.color.colorBlackText)
        )
  }
}
