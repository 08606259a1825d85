/*
 * Shows a full-height modal bottom sheet that tells the user to install a separate app for remote
 * appointments and which sign-in option to pick in it. The text carries two inline icons placed
 * next to the named options, with an illustrative banner below. A store button opens the app's
 * listing, first through the market scheme and then through the web store if no app handles it.
 * Both buttons animate the sheet closed before calling onDismiss, and swiping the sheet away calls
 * onDismiss directly.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.SecondaryButton

@Composable
fun InstallAppForOnlineReceptionDialog(onDismiss: () -> Unit) {
    // The cast requires a hosting activity that is a ComponentActivity; if there is none,
    // composition fails here. The activity is needed to start the store intents and to read the
    // package string.
    val context = LocalActivity.current as ComponentActivity
    val density = LocalDensity.current
    // containerSize is in pixels, so it is converted with the current density: 2000 px at density
    // 2.5 gives 800 dp.
    val screenHeight = with(density) { LocalWindowInfo.current.containerSize.height.toDp() }
    // Skipping the half-expanded state makes the sheet open straight to full height, because the
    // tall banner would otherwise be cut off at the halfway stop.
    val modalSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The scope belongs to this composition and lets the click handlers call the suspending hide()
    // on the sheet state.
    val coroutineScope = rememberCoroutineScope()
    val colorWhite = colorResource(R.color.colorWhite)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = modalSheetState,
        containerColor = colorWhite,
    ) {
        // Navigation-bar padding keeps the buttons above the system bar. Vertical scrolling is
        // needed because the banner alone can take 60% of the screen, so the text and buttons may
        // not fit.
        Column(modifier = Modifier
            .navigationBarsPadding()
            .padding(horizontal = 15.dp)
            .verticalScroll(rememberScrollState())) {
            Text(
                text = buildAnnotatedString {
                    append("Для участия в дистанционном приеме необходимо установить приложение ")
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                        append("Трюконф")
                    }
                    append(".")
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 10.dp)
            )

            Text(
                text = buildAnnotatedString {
                    append("После установки приложения на экране авторизации выберите вариант ")
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                        append("Войти через Вконтакте ")
                    }
                    // The id "1" must match a key in the inlineContent map below, or nothing is
                    // drawn there. "(1)" is the alternate text that the inline content lambda
                    // receives.
                    appendInlineContent("1", "(1)")
                    append(" или ")
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                        append("Другие способы входа ")
                    }
                    appendInlineContent("2", "(2)")
                    append(" для входа через Яндекс.")
                },
                modifier = Modifier.fillMaxWidth(),
                inlineContent = with(density) {
                    // Placeholder sizes are in sp, so converting from dp cancels font scaling:
                    // with font scale 1.3, 22 dp becomes about 16.9 sp, and the icon stays 22 dp
                    // whatever the user's text size.
                    mapOf(
                        Pair(
                            "1",
                            InlineTextContent(
                                Placeholder(
                                    width = 22.dp.toSp(),
                                    height = 22.dp.toSp(),
                                    placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter,
                                ),
                                firstStepIcon,
                            )
                        ),
                        Pair(
                            "2",
                            InlineTextContent(
                                Placeholder(
                                    width = 22.dp.toSp(),
                                    height = 22.dp.toSp(),
                                    placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter,
                                ),
                                secondStepIcon,
                            )
                        )
                    )
                }
            )

            // The height is 60% of the window height in dp: an 800 dp window gives a 480 dp
            // banner. ContentScale.Fit keeps the whole image visible inside that box.
            Image(
                painter = painterResource(R.drawable.trueconf_info_banner),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp)
                    .height((screenHeight.value * 0.6).dp),
                contentScale = ContentScale.Fit
            )

            // IntrinsicSize.Max, together with fillMaxHeight on both buttons, makes the two
            // buttons as tall as the taller one. The primary label has two lines, so the cancel
            // button grows to match it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Max),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The package id comes from a string resource and is placed into both the market
                // URI and the web URL.
                PrimaryButton(
                    text = "Перейти в\nGoogle Play",
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    textAlign = TextAlign.Center,
                    onClick = {
                        val trueconfPkg = context.resources.getString(R.string.download_true_config)
                        try {
                            // The market scheme opens an installed store app. If no activity can
                            // handle it, the catch block retries with the web URL.
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=$trueconfPkg")
                                )
                            )
                        } catch (e: ActivityNotFoundException) {
                            // No store app to handle the market link, open the web store instead
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=$trueconfPkg")
                                )
                            )
                        } finally {
                            // The finally block runs after either the market path or the fallback,
                            // so the sheet closes once the user has been sent to the store.
                            coroutineScope.launch {
                                // hide() suspends until the closing animation ends, so onDismiss
                                // is called only after the sheet has slid away.
                                modalSheetState.hide()
                                onDismiss()
                            }
                        }
                    })
                // The cancel button uses the same hide-then-dismiss order as the store button, so
                // both exits close the sheet with the same animation.
                SecondaryButton(
                    text = "Отмена",
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    isOutlined = true,
                    onClick = {
                        coroutineScope.launch {
                            modalSheetState.hide()
                            onDismiss()
                        }
                    })
            }
        }
    }
}

/**
 * The lambda has the shape InlineTextContent expects, a composable that takes the alternate text,
 * and it draws that text as plain Text.
 */
private val inlineIcon1: @Composable (String) -> Unit = { alternateText ->
    Text(alternateText)
}

/**
 * Same shape as inlineIcon1, also drawing the alternate text it receives.
 */
private val inlineIcon2: @Composable (String) -> Unit = { alternateText ->
    Text(alternateText)
}
