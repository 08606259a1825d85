/*
 * Draws a promotional banner card and a wrapper that asks for confirmation before closing it.
 * Banner is stateless: it lays out a gradient card with a title, a close button, a message, an
 * action button and a tip icon, and it hands clicks straight to its callbacks. ClosableBanner
 * holds one flag. Clicking the banner's close button sets that flag, which shows a
 * ConfirmationDialog. Any answer or a dismissal clears the flag, and only the two answers reach
 * the caller's onClose.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.utils.ColorUtils

/**
 * The caller's modifier goes to the inner Column, not to the card, so padding or sizing from the
 * caller applies inside the card's rounded shape.
 */
@Composable
fun Banner(
  title: String,
  message: String,
  buttonText: String,
  onClose: () -> Unit,
  onAccept: () -> Unit,
  modifier: Modifier = Modifier
) {
  // The card's container is transparent so the Column's gradient shows through. The white content
  // color becomes the default for the Text and Icon children.
  ElevatedCard(
    shape = RoundedCornerShape(dimensionResource(id = R.dimen.default_border_radius)),
    colors = CardDefaults.cardColors(
      containerColor = Color.Transparent,
      contentColor = colorResource(id = R.color.colorWhite),
    ),
  ) {
    // The gradient runs from the ColorUtils.lightenColor result (primary with 0.1f) at the top to
    // plain primary at the bottom. It is clipped to the same corner radius as the card so the
    // corners line up.
    Column(modifier = modifier.background(
      brush = Brush.verticalGradient(
        colors = listOf(
          Color(ColorUtils.lightenColor(colorResource(id = R.color.colorPrimary), 0.1f).value), colorResource(
          id = R.color.colorPrimary
        ))
      ),
      shape = RoundedCornerShape(dimensionResource(id = R.dimen.default_border_radius))
    ).padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 14.dp),
      verticalArrangement = Arrangement.SpaceBetween,
      horizontalAlignment = Alignment.Start
    ) {
      Row(
        modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
      ) {
        // This is the Row's only weighted child and fill defaults to true, so it takes all the
        // width left after the 32dp button whatever the fraction is. Long titles are cut to one
        // line with an ellipsis.
        Text(
          modifier = Modifier.weight(0.9f),
          text = title,
          fontSize = 17.sp,
          fontWeight = FontWeight.Bold,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis
        )
        // Lets the close button keep its 32dp size instead of the minimum touch target size
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
          IconButton(onClick = onClose, modifier = Modifier.size(32.dp)) {
            Icon(imageVector = Icons.Filled.Close, contentDescription = null)
          }
        }
      }
      // The 32dp end padding keeps the message out of the column under the close button. With
      // minLines 2 the card keeps its height when the message is short.
      Text(
        modifier = Modifier.padding(start = 0.dp, top = 10.dp, end = 32.dp, bottom = 14.dp),
        text = message,
        fontSize = 15.sp,
        minLines = 2
      )
      Row(
        modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
      ) {
        // The button takes 45% of the row width, and SpaceBetween pushes the tip icon to the right
        // edge.
        SecondaryButton(text = buttonText, modifier = Modifier.fillMaxWidth(0.45f), onClick = onAccept)
        Icon(
          painter = painterResource(R.drawable.ic_tip), contentDescription = null, modifier = Modifier.size(32.dp),
          tint = colorResource(id = R.color.colorWhite)
        )
      }
    }
  }
}

@Composable
fun ClosableBanner(
  title: String,
  message: String,
  buttonText: String,
  onClose: (dontShowAnymore: Boolean) -> Unit,
  onAccept: () -> Unit,
  modifier: Modifier = Modifier
) {
  // While this flag is true, the dialog is composed alongside the banner, which stays visible
  // underneath.
  var showConfirmDeclineBannerDialog by remember { mutableStateOf(false) }
  if (showConfirmDeclineBannerDialog) {
    // Keyed on onClose so a new callback from the caller is the one invoked.
    // "НЕТ" (do not show it again) reports true, "ДА" reports false.
    val onDecline = remember(onClose) {
      {
        showConfirmDeclineBannerDialog = false
        onClose(true)
      }
    }
    val onConfirm = remember(onClose) {
      {
        showConfirmDeclineBannerDialog = false
        onClose(false)
      }
    }
    // Dismissing only hides the dialog and never calls onClose, so the banner stays. It needs no
    // key because it touches only local state.
    val onDismiss = remember {{showConfirmDeclineBannerDialog = false}}
    ConfirmationDialog(
      title = null,
      message = "Показывать в дальнейшем данную информацию?",
      onDecline = onDecline, onAccept = onConfirm,
      onDismiss = onDismiss,
    )
  }
  // Closing the banner never calls the caller's onClose directly; only an answer in the dialog
  // does. The lambda is remembered once, so Banner always gets the same instance.
  val onBannerClose = remember {{ showConfirmDeclineBannerDialog = true }}
  Banner(
    title = title,
    message = message,
    buttonText = buttonText,
    onClose = onBannerClose,
    onAccept = onAccept,
    modifier = modifier,
  )
}
