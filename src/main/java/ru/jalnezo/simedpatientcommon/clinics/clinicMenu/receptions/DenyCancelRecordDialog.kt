/*
 * Shows a dialog explaining that an appointment cannot be cancelled through the app, with buttons
 * to phone or open Telegram instead. Before the dialog is drawn, the caption strings of the
 * buttons are measured so that every button can use one shared font size. That size comes from
 * shrinking bold text step by step until each caption fits an estimated share of the row width.
 * The dialog text depends on the mode, and the hour count in it is given the matching Russian
 * plural form.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.TextH3

/**
 * Returns one font size for a row of primary buttons so that every caption fits its button. The
 * result is cached and keyed on captions only, so the screen width, density and basePaddings it
 * uses are the ones read when that list is first computed.
 */
@Composable
fun calculatePrimaryButtonFontSizeForRow(
    basePaddings: Dp,
    captions: List<String>,
    minSize: TextUnit = 8.sp,
): TextUnit {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    val screenWidth = configuration.screenWidthDp.dp

    return remember(captions) {
        // One caption or none means there is no row to share, so the default 14sp is returned
        // without measuring anything.
        if (captions.size < 2) return@remember 14.sp

        // Границы кнопок
        val leftBoundary = ButtonDefaults.ContentPadding.calculateStartPadding(LayoutDirection.Ltr)

        // Width per caption is (screen − basePaddings − n·34dp − n·2·start padding) / n. For
        // example, with a 360dp screen, 90dp paddings, two captions and a 24dp start padding, this
        // gives (360 − 90 − 68 − 96) / 2 = 53dp, converted to pixels.
        val contentWidthPx = with(density) {
            val availableWidth = screenWidth.toPx() - basePaddings.toPx()
            val totalSpacing = (captions.size * 34).dp.toPx()
            val totalLBoundary = (captions.size * 2 * leftBoundary).toPx()

            (availableWidth - totalSpacing - totalLBoundary) / captions.size
        }

        // Стартовый кегль
        val maxFontSize = 14.sp

        // Итеративно ужимаем, пока все captions не вписываются
        var currentSize = maxFontSize
        // The loop stops once the size is no longer above minSize, so the result can end just
        // under it. From 14sp the sizes run 14, 12.6, 11.34, 10.21, 9.19, 8.27, 7.44, and with the
        // default 8sp the result is 7.44sp.
        while (currentSize > minSize) {
            val style = TextStyle(
                fontSize = currentSize,
                fontWeight = FontWeight.Bold
            )

            // Measured in bold to match the button text. A single caption that is too wide is
            // enough to shrink the size for all of them.
            val fits = captions.all { caption ->
                val measuredWidthPx = measurer.measure(
                    text = caption,
                    style = style
                ).size.width

                measuredWidthPx < contentWidthPx
            }

            if (fits) {
                break
            }

            // Уменьшаем на 10% за итерацию
            currentSize = currentSize * 0.9
        }

        currentSize
    }
}

/**
 * Picks the Russian word form for a count of hours: 1 and 21 give "час", 3 and 24 give "часа",
 * while 5 and 11 to 14 (and 111 to 114) give "часов".
 */
private fun Int.pluralHours(): String {
    val remainder = this % 10
    return when {
        // This teens check must come before the last-digit checks, or 11 would match "час" and 12
        // would match "часа".
        this % 100 in 11..14 -> "часов"
        remainder == 1 -> "час"
        remainder in 2..4 -> "часа"
        else -> "часов"
    }
}

/**
 * Clicking either button runs its callback first and then onDismiss, so the caller does not have
 * to close the dialog itself.
 */
@Composable
fun DenyCancelRecordDialog(
    mode: DenyCancelDialogMode,
    minHours: Int,
    workerFIO: String? = null,
    onDismiss: () -> Unit,
    onPhoneCall: () -> Unit,
    onOpenTelegram: (() -> Unit)? = null,
) {
    val context = LocalContext.current

    // 1) список лейблов
    val labels = remember(onOpenTelegram) {
        // Holds the same string resources as the buttons below, so the measured captions match the
        // text that is actually drawn. Add or remove an entry here whenever a button is added or
        // removed.
        buildList {
            add(context.getString(R.string.phone_call))
            if (onOpenTelegram != null) add(context.getString(R.string.open_telegram))
        }
    }

    // The sum of these two values is the horizontal space taken out of the screen width before the
    // font size is calculated. The card uses half of paddingBox on each side.
    val paddingBox = 30.dp
    val paddingCard = 60.dp

    // 2) один раз считаем размер
    val fontSizeMax = calculatePrimaryButtonFontSizeForRow(
        basePaddings = paddingBox + paddingCard,
        captions = labels
    )

    // 3) диалог
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Card(
            colors = CardDefaults.cardColors(
                containerColor = Color.White
            ),
            shape = AlertDialogDefaults.shape,
            modifier = Modifier.padding(horizontal = paddingBox / 2)
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                TextH3(text = "Отмена записи")

                // Modes other than Time and Worker show only the title and the buttons.
                when (mode) {
                    DenyCancelDialogMode.Time -> {
                        PrimaryText(
                            text = "Отменить запись позднее, чем за $minHours ${minHours.pluralHours()} до приема, через приложение нельзя. Пожалуйста, свяжитесь с нашими администраторами и сообщите об отмене."
                        )
                    }

                    DenyCancelDialogMode.Worker -> {
                        PrimaryText(
                            text = "Отменить запись к этому врачу через приложение нельзя. Пожалуйста, свяжитесь с нашими администраторами и сообщите об отмене."
                        )
                    }

                    else -> {}
                }

                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    // The phone button is weighted only when it shares the row with the Telegram
                    // button; when it is alone, it keeps its natural width and is centred.
                    val modPhone = if (onOpenTelegram != null)
                        Modifier.weight(1f)
                    else
                        Modifier

                    // 4) рисуем все кнопки единым кеглем
                    PrimaryButton(
                        text = stringResource(R.string.phone_call),
                        modifier = modPhone,
                        icon = R.drawable.ic_phone,
                        fontSize = fontSizeMax,
                        onClick = {
                            onPhoneCall()
                            onDismiss()
                        }
                    )

                    onOpenTelegram?.let {
                        Spacer(Modifier.width(20.dp))
                        PrimaryButton(
                            text = stringResource(R.string.open_telegram),
                            modifier = Modifier.weight(1f),
                            icon = R.drawable.ic_telegram,
                            fontSize = fontSizeMax,
                            onClick = {
                                it()
                                onDismiss()
                            }
                        )
                    }
                }
            }
        }
    }
}
