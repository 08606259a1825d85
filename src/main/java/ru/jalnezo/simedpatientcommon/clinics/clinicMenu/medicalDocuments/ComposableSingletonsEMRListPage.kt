/*
 * Keeps two ready-made composable lambdas as fields of an object, so the same lambda instances can
 * be passed wherever they are needed: a decorative search icon and a year section header that
 * needs a row as its receiver.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.CollapsibleLazyColumnYearSectionHeader
import ru.jalnezo.simedpatientcommon.ui.YearHeaderData

internal object ComposableSingletonsEMRListPage {
  /**
   * Draws at a fixed 32 dp with the primary color. The null contentDescription marks the icon as
   * decorative, so accessibility services skip it.
   */
  internal val searchIcon: @Composable() () -> Unit = @Composable {
    Icon(
            modifier = Modifier.size(32.dp),
            painter = painterResource(R.drawable.ic_search),
            contentDescription = null,
            tint = colorResource(R.color.colorPrimary)
        )
  }

  /**
   * Runs as a RowScope extension so Modifier.weight is available. A weight of 0.9 is a share
   * relative to other weighted children in the row, so a header that is the only weighted child
   * still takes all remaining width.
   */
  internal val yearSectionHeader: @Composable() (RowScope.(YearHeaderData) -> Unit) =
      @Composable {
    CollapsibleLazyColumnYearSectionHeader(
            data = it,
            modifier = Modifier.weight(0.9f)
        )
  }
}
