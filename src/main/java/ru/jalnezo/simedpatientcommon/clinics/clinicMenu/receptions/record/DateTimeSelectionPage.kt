package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/**
 * The L suffix makes the product Long arithmetic: 86,400,000 ms per day, and 604,800,000 ms per
 * week below.
 */
internal const val MSECS_IN_DAY = 24 * 60 * 60 * 1000L
internal const val MSECS_IN_WEEK = 7 * MSECS_IN_DAY

private fun Date.getFutureDate(interval: Long) = Date(this.time + interval)
/**
 * Adds days as fixed 24-hour spans of milliseconds, so a negative count moves back in time.
 */
private fun Date.getFutureDay(days: Int) = DateUtils.getDateDay(Date(this.time + MSECS_IN_DAY * days))

// Formats as "EEE, dd-MMM" in Russian, capitalizing the month and cutting it to three letters.
private fun Date.getWeeklyDateString(): String {
  val russianLocale = Locale("ru", "RU")
  // The trailing period of an abbreviated month is dropped before the month is edited.
  return (SimpleDateFormat("EEE, dd-MMM", russianLocale).format(this)).removeSuffix(".")
    .run {
      val sb = StringBuilder(this)
      val indexOfDash = sb.indexOf('-')
      if (indexOfDash > 0) {
        sb.setCharAt(indexOfDash + 1, sb[indexOfDash + 1].uppercaseChar())
        // If more than three characters follow the dash, only the last one is removed, so four
        // letters become three.
        if (sb.length - indexOfDash > 4)
          sb.deleteCharAt(sb.length - 1)
      }
      sb.toString()
    }
}

@Composable
private fun DateTimeChip(
    enabled: Boolean = true,
    selected: Boolean = false,
    label: String,
    onClick: () -> Unit
) {
  val chipBorder = FilterChipDefaults.filterChipBorder(
          enabled, selected, borderColor = colorResource(R.color.colorPrimary))
  val contentColor = FilterChipDefaults.filterChipColors(selectedLabelColor = colorResource(R.color.colorWhite),
          selectedContainerColor = colorResource(R.color.colorPrimary))
  FilterChip(
          selected = selected,
          onClick = onClick,
          label = { Text(label, fontSize = 14.sp, fontWeight = FontWeight.Normal) },
          shape = RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)),
          enabled = enabled,
          border = chipBorder,
          colors = contentColor,
  )
}
