/*
 * Renders a phone registration screen that takes a ten-digit number, checks it and opens a
 * confirmation dialog for that number. Success is not reported by the dialog callback; instead the
 * screen watches isPhoneConfirmed on the activity-scoped PhoneConfirmationModel and calls
 * onSuccess when that flag becomes true. A request cooldown from the same model,
 * requestBlockedSecs, blocks both the button and the keyboard Done action while it is positive. A
 * validation-mode setting, read on entry and refreshed by a broadcast receiver that lives as long
 * as the composable, changes only the button label. PhoneInput keeps the stored value as bare
 * digits, and DocLink shows policy links only when they are non-blank.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialog
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialogMode
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.AppLogo
import ru.jalnezo.simedpatientcommon.ui.ClickableText
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.SecondaryText
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.utils.IntentUtils

/**
 * Регистрация по номеру телефона: ввод номера и запуск его подтверждения.
 */
@Composable
fun PhoneRegistration(onSuccess: () -> Unit) {
    // The cast fails if there is no hosting activity or it is not a ComponentActivity; that
    // activity is then used as the ViewModel owner, the receiver context and the toast context.
    val context = LocalActivity.current as ComponentActivity
    // Passing the activity as owner ties the model to the activity's ViewModelStore, so it
    // outlives this composable's recompositions and removals.
    val phoneConfirmationModel: PhoneConfirmationModel = viewModel(viewModelStoreOwner = context)
    val isPhoneConfirmed by phoneConfirmationModel.isPhoneConfirmed.collectAsState()
    val requestBlockedSecs by phoneConfirmationModel.requestBlockedSecs.collectAsState()
    val clinic by ClinicRepository.getInstance(context).defaultClinic.collectAsState()

    // Seeded only on first composition; since remember has no key, later changes to the model's
    // phone do not flow back into this field.
    var phone by remember { mutableStateOf(phoneConfirmationModel.phone.value ?: "") }
    var isPhoneValid by remember { mutableStateOf(true) }
    var showPhoneConfirmDialog by remember { mutableStateOf(false) }
    // Read once on first composition; later updates arrive only through settingsUpdatesReceiver. A
    // value of 2 selects the verification-code label, and any other value selects the SMS label.
    var phoneValidationMode by remember {
        mutableIntStateOf(
            SettingsManager.getIntOption(
                context,
                SettingType.PhoneValidationMode,
                1
            )
        )
    }
    // Accepts exactly ten digits: "9161234567" opens the dialog, while "916123456" or any string
    // with a non-digit marks the field as an error and shows a toast. The lambda is remembered
    // once, so it keeps the state setters and context from the first composition.
    val validatePhone: (String) -> Unit = remember {
        { p: String ->
            if (p.length == 10 && p.all { it.isDigit() }) {
                isPhoneValid = true
                showPhoneConfirmDialog = true
            } else {
                isPhoneValid = false
                context.runOnUiThread {
                    Toast.makeText(
                        context,
                        "Проверьте корректность номера телефона",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }
    // Remembered so that the same instance is both registered and unregistered by the effect
    // below.
    val settingsUpdatesReceiver = remember {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (context != null)
                    // Uses the context handed to onReceive, and calls getIntOption without the
                    // third argument used at the initial read.
                    phoneValidationMode = SettingsManager.getIntOption(
                        context,
                        SettingType.PhoneValidationMode
                    )
            }
        }
    }

    // Keyed on Unit, so the receiver is registered once when the screen enters composition and
    // unregistered when it leaves. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from
    // reaching it.
    DisposableEffect(Unit) {
        ContextCompat.registerReceiver(
            context,
            settingsUpdatesReceiver,
            IntentFilter("ru.jalnezo.SETTINGS_UPDATED_BROADCAST"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        onDispose { context.unregisterReceiver(settingsUpdatesReceiver) }
    }

    // Re-runs whenever the flag changes; if the model is already confirmed when the screen
    // appears, onSuccess fires right away.
    LaunchedEffect(isPhoneConfirmed) {
        if (isPhoneConfirmed)
            onSuccess()
    }

    if (showPhoneConfirmDialog) {
        // Success is not handled here (onSuccess is empty). It arrives through
        // isPhoneConfirmed in the shared model.
        PhoneConfirmDialog(
            onDismiss = { showPhoneConfirmDialog = false },
            onSuccess = {},
            phone = phone,
            mode = PhoneConfirmDialogMode.ConfirmPhone
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(top = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AppLogo()

        Text(
            "Регистрация",
            modifier = Modifier.padding(top = 20.dp),
            fontSize = 24.sp
        )

        // Ввод телефона
        Column(
            modifier = Modifier
                .padding(horizontal = 15.dp, vertical = 20.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            SecondaryText(text = "Номер телефона:")
            // Typing clears the error state at once, and the Done action obeys the same cooldown
            // that disables the button.
            PhoneInput(
                value = phone,
                onValueChanged = {
                    phone = it
                    isPhoneValid = true
                },
                onDone = {
                    if (requestBlockedSecs <= 0)
                        validatePhone(phone)
                },
                isError = !isPhoneValid
            )
        }

        val phoneButtonText =
            if (phoneValidationMode == 2) "Запросить проверочный код" else "Получить код в СМС"
        PrimaryButton(
            text = phoneButtonText,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp),
            enabled = requestBlockedSecs <= 0,
            onClick = {
                validatePhone(phone)
            }
        )

        // Shows the remaining cooldown in seconds while requests are blocked.
        if (requestBlockedSecs > 0) {
            SecondaryText(
                text = "Отправка следующего кода возможна через $requestBlockedSecs сек.",
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 20.dp),
                textAlign = TextAlign.Center
            )
        }

        Spacer(modifier = Modifier.weight(0.9f))

        Column(
            modifier = Modifier.padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // DocLink is called even when clinic is null; it draws nothing for a null or blank
            // link.
            DocLink(link = clinic?.privacyPolicyLink, name = stringResource(R.string.privacyPolicyText))

            // Prefers the user agreement link and falls back to the personal-data policy link only
            // when the agreement link is null.
            if (clinic?.userAgreementLink != null)
                DocLink(
                    link = clinic?.userAgreementLink,
                    name = stringResource(R.string.user_agreement_url_text)
                )
            else
                DocLink(
                    link = clinic?.personPolicyLink,
                    name = stringResource(R.string.user_privacy_policy_url_text)
                )
        }
    }
}

/**
 * Strips non-digits and stores at most ten. An input longer than the old value by more than one
 * character is treated as a paste and keeps the last ten digits, so pasting "+7 916 123-45-67"
 * gives "79161234567" and then "9161234567", which drops the country code. A single typed
 * character keeps the first ten, so an eleventh keystroke is ignored. The mask adds "+7 (" and the
 * separators only for display.
 */
@Composable
private fun PhoneInput(
    value: String,
    onValueChanged: (String) -> Unit,
    onDone: () -> Unit,
    isError: Boolean = false
) =
    TextEdit(
        value = value,
        onValueChange = {
            val digits = it.filter { c -> c.isDigit() }
            onValueChanged(if (it.length > value.length + 1) digits.takeLast(10) else digits.take(10))
        },
        innerPadding = PaddingValues(horizontal = 8.dp, vertical = 7.dp),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        visualTransformation = MaskVisualTransformation(
            mask = "###) ###-##-##",
            prefix = "+7 (",
            insertNextSpecialSymbol = true
        ),
        isError = isError
    )

/**
 * Renders nothing when link is null or blank, so callers can pass clinic fields without checking
 * them first.
 */
@Composable
private fun DocLink(link: String?, name: String, modifier: Modifier = Modifier) {
    val context = LocalActivity.current as ComponentActivity

    if (!link.isNullOrBlank()) {
        ClickableText(
            text = name,
            modifier = modifier,
            textDecoration = TextDecoration.Underline,
            textAlign = TextAlign.Center,
            fontSize = 13.sp,
            onClick = {
                IntentUtils.openLink(context, link)
            }
        )
    }
}
