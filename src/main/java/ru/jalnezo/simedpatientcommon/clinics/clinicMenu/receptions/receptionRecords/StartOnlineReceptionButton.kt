/*
 * Shows the control for joining an online reception: a button when the conference app is
 * installed, otherwise red text with a clickable phrase that calls onInstallAppClick. On first
 * composition it reads the link availability interval from settings (default 20) and checks for
 * the package named by R.string.conferenceApp. Both results are remembered, so recomposition does
 * not repeat them. A button press either shows a waiting dialog, driven by
 * showOnlineReceptionTimingDialog, or acts on the reception's conference type.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/** Кнопка начала онлайн-приема */
@Composable
fun StartOnlineReceptionButton(
    receptionRecord: ReceptionRecord,
    fontSize: TextUnit = TextUnit.Unspecified,
    onInstallAppClick: () -> Unit,
    buttonModifier: Modifier = Modifier
) {
    // The cast throws if there is no hosting activity or it is not a ComponentActivity;
    // runOnUiThread below needs an Activity.
    val context = LocalActivity.current as ComponentActivity
    val colorLink = colorResource(R.color.colorLink)
    // Set by the button when it is too early to join, and cleared by dismissing the dialog or
    // pressing its button.
    var showOnlineReceptionTimingDialog by remember { mutableStateOf(false) }
    // Сколько минут до начала приема будет доступна ссылка от врача
    val conferenceLinkAvailabilityInterval = remember { SettingsManager.getIntOption(
        context, receptionRecord.medorgId, SettingType.ConferenceLinkIntervalAvailability, 20
    ) }
    // Remembered without keys, so installing the app while this screen stays composed does not
    // switch the button in.
    val hasAppForOnlineReception = remember {
        try {
            // getPackageInfo throws NameNotFoundException for a missing package, so reaching the
            // next line means the package was found.
            context.packageManager.getPackageInfo(context.resources.getString(R.string.conferenceApp),
                PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    // Диалог ожидания начала онлайн-приема
    if (showOnlineReceptionTimingDialog)
        // The dialog text puts the interval into the resource string, so with the default of 20
        // the message shows 20.
        AlertDialog(
            onDismissRequest = { showOnlineReceptionTimingDialog = false },
            confirmButton = {
                TextButton(
                    onClick = { showOnlineReceptionTimingDialog = false },
                    colors = ButtonDefaults.textButtonColors(contentColor = colorResource(R.color.colorPrimary))
                ) {
                    Text("Ок")
                }
            },
            icon = { Icon(Icons.Outlined.Timer, contentDescription = null) },
            text = { PrimaryText(String.format(stringResource(R.string.conference_will_be_available_later),
                conferenceLinkAvailabilityInterval
            )) },
            containerColor = colorResource(R.color.colorWhite)
        )

    // fontSize is used only by the text branch; buttonModifier only by the button.
    if (hasAppForOnlineReception) {
        // The click first compares the value DateUtils.minutesToDate gives for the reception time
        // with the interval: with interval 20, a value of 45 opens the dialog, while 15 goes on to
        // join. An interval of zero or less skips this check.
        PrimaryButton(
            "Войти в онлайн-прием",
            buttonModifier,
            onClick = {
                if (conferenceLinkAvailabilityInterval > 0 && DateUtils.minutesToDate(
                        receptionRecord.time) > conferenceLinkAvailabilityInterval
                ) showOnlineReceptionTimingDialog = true
                else {
                    // Only "trueconf" opens the link; any other type goes to onInstallAppClick.
                    when (receptionRecord.conferenceType) {
                        "trueconf" -> {
                            try {
                                // Any exception thrown while building or starting the intent is
                                // caught below, for example when no app handles the link.
                                val intent = Intent(
                                    Intent.ACTION_VIEW, Uri.parse(receptionRecord.conferenceUrlDirect)
                                )
                                context.startActivity(intent)
                            } catch (e: java.lang.Exception) {
                                // Ссылку открыть не удалось, выводим в toast что нельзя запустить онлайн-прием
                                context.runOnUiThread {
                                    // The toast is posted through runOnUiThread on the hosting
                                    // activity.
                                    Toast.makeText(
                                        context, "Невозможно начать онлайн-прием", Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }

                        else -> {
                            onInstallAppClick()
                        }
                    }
                }
            }
        )
    } else {
        // Shown in place of the button when the app check failed.
        Text(fontSize = fontSize,
            text = buildAnnotatedString {
                withStyle(SpanStyle(color = colorResource(R.color.colorRed))) { append("Для участия в дистанционном приеме требуется ") }
                // The tagged clickable span calls onInstallAppClick, the same callback the button
                // uses for conference types other than "trueconf".
                withLink(
                    LinkAnnotation.Clickable(
                        "install", TextLinkStyles(SpanStyle(color = colorLink)),
                        linkInteractionListener = { onInstallAppClick() },
                    )
                ) {
                    append("установить приложение Труконф")
                }
            }
        )
    }
}
