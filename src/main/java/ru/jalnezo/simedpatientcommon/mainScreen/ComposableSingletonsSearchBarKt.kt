/*
 * Keeps reusable composable lambdas for the search bar: a placeholder text, a close icon and three
 * section headers. Each is a val of one object, so every recomposition gets the same lambda
 * instance.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R

internal object ComposableSingletonsSearchBarKt {
  /**
   * Placeholder reads "Search for a doctor or service ...", styled as 18 sp sans-serif text in the
   * black-text colour.
   */
  internal val searchPlaceholder: @Composable () -> Unit = {
      Text(
          text = "Поиск врача или услуги ...",
          color = colorResource(R.color.colorBlackText),
          fontSize = 18.sp,
          fontStyle = FontStyle.Normal,
          fontFamily = FontFamily.SansSerif
      )
  }

  /**
   * A null content description makes accessibility services treat the close icon as decorative.
   */
  internal val closeIcon: @Composable () -> Unit = {
      Icon(
          painter = painterResource(R.drawable.ic_baseline_close_24),
          contentDescription = null,
          tint = colorResource(R.color.colorBlackText)
      )
  }

  /**
   * With LazyItemScope as receiver, these headers can only be used as item content inside a lazy
   * list.
   */
  internal val doctorsHeader: @Composable LazyItemScope.() -> Unit = {
      SectionHeader("Врачи")
  }

  internal val specialitiesHeader: @Composable LazyItemScope.() -> Unit = {
      SectionHeader("Специальности")
  }

  internal val servicesHeader: @Composable LazyItemScope.() -> Unit = {
      SectionHeader("Услуги")
  }
}
