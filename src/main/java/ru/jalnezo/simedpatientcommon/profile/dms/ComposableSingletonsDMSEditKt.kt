/*
 * Holds ready-made composable lambdas for the policy edit screen, kept as fields of one object so
 * that each lambda is created once and can be passed by reference wherever a slot takes content.
 * They cover a delete icon, a sent-policy notice, two input placeholders and a photo preview that
 * falls back to a hint when no photo is set.
 */
package ru.jalnezo.simedpatientcommon.profile.dms

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

internal object ComposableSingletonsDMSEditKt {
      internal val deleteIcon: @Composable () -> Unit = {
            Icon(
                painter = painterResource(id = R.drawable.ic_delete),
                contentDescription = null,
                modifier = Modifier.size(size = 24.dp),
                tint = colorResource(id = R.color.colorPrimary)
            )
          }

      /**
       * The AnimatedVisibilityScope receiver means this lambda can only be passed as the content
       * of an AnimatedVisibility. The "\n" splits the message onto two lines, both centred across
       * the full width.
       */
      internal val policySentText: @Composable AnimatedVisibilityScope.() -> Unit = {
            Text(
                text = "Информация о полисе ДМС передана в медицинский центр.\nОжидайте ответ в течение нескольких минут...",
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )
          }

      internal val numberPlaceholder: @Composable () -> Unit = {
            PlaceholderText(
                "Введите номер"
            )
          }

      /**
       * Date format hint in day.month.year order, shown while the date field is empty.
       */
      internal val datePlaceholder: @Composable () -> Unit = {
            PlaceholderText(
                "дд.мм.гггг"
            )
          }

      // Shows the policy photo if present, otherwise a hint that it can be added
      internal val policyPhoto: @Composable (ImageBitmap?) -> Unit = { image ->
            image?.let {
              // Landscape images fill the full width, while portrait or square ones take half of
              // it. For example, 800x600 gives fraction 1f and 600x800 or 500x500 gives 0.5f. Fit
              // keeps the aspect ratio inside that width.
              Image(
                  bitmap = it,
                  contentDescription = null,
                  modifier = Modifier.fillMaxWidth(fraction = if (it.width > it.height) 1f else 0.5f).verticalScroll(state = rememberScrollState()),
                  contentScale = ContentScale.Fit
              )
            } ?: run {
              // Reached only when image is null, and drawn in the placeholder colour so it reads
              // as a hint rather than content.
              Text(
                  text = "Вы можете добавить фото полиса ДМС (необязательно)",
                  color = colorResource(id = R.color.placeholderText)
              )
            }
          }
}
