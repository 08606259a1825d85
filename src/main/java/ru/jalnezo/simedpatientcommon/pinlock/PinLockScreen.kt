/*
 * Renders the PIN pad and keeps the typed digits in local state. Checking the PIN is left to the
 * caller: onPinFilled runs synchronously on the last digit and its answer decides whether the
 * entry is kept or cleared with an error. Mode selects the prompt, the error wording, and whether
 * the fingerprint and forgot-PIN controls appear.
 */
package ru.jalnezo.simedpatientcommon.pinlock

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError

/**
 * Full-screen PIN entry: dots, keypad, optional fingerprint button and "forgot PIN".
 * onPinFilled gets the full PIN and returns false when it is refused; the entry is then cleared.
 */
@Composable
fun PinLockScreen(
    mode: PinLockMode,
    pinLength: Int,
    onPinFilled: (String) -> Boolean,
    showFingerprint: Boolean,
    onFingerButtonClick: () -> Unit
) {
    // These are plain remember state, so they survive recomposition but are not saved across
    // activity recreation. A change of mode resets the entry.
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var showForgotPinDialog by remember { mutableStateOf(false) }

    // Each mode starts with an empty entry
    LaunchedEffect(mode) { pin = "" }

    // Presses beyond pinLength are ignored. Every accepted digit clears the previous error, so the
    // message stays only until typing resumes.
    val onPress: (String) -> Unit = { digit ->
        if (pin.length < pinLength) {
            pin += digit
            error = null
            // The check runs once, when the entry reaches exactly pinLength. Example: with
            // pinLength 4, the fourth digit calls onPinFilled. If it returns true, the four digits
            // stay and further presses are ignored until a digit is deleted or mode changes.
            if (pin.length == pinLength && !onPinFilled(pin)) {
                // The wording depends only on mode. A refusal in UnlockPin means a wrong PIN,
                // while a refusal in CreatePin or ConfirmPin gets the mismatch text.
                error = if (mode == PinLockMode.UnlockPin) "Неверный PIN-код"
                    else "PIN-коды не совпадают. Придумайте PIN-код заново"
                // The entry is cleared after the error is set, so the dots empty while the message
                // stays visible.
                pin = ""
            }
        }
    }

    // The dialog closes only through its onDismiss, which resets the flag.
    if (showForgotPinDialog)
        ForgotPinDialog(onDismiss = { showForgotPinDialog = false })

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            // keeps touches from reaching the locked content underneath
            .pointerInput(Unit) {}
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(15.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Takes the height the keypad leaves; the logo shrinks first on short screens
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(15.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.drawable.logo),
                contentDescription = null,
                modifier = Modifier
                    .weight(1f, fill = false)
                    .width(170.dp),
                contentScale = ContentScale.Fit
            )
            Text(
                text = when (mode) {
                    PinLockMode.CreatePin -> "Придумайте PIN-код"
                    PinLockMode.ConfirmPin -> "Повторите PIN-код"
                    PinLockMode.UnlockPin -> "Введите PIN-код"
                },
                color = colorResource(R.color.pinlockTextColor),
                fontSize = 20.sp,
                textAlign = TextAlign.Center
            )
            PinView(pin, pinLength)
            // When there is no error, an empty text is passed instead of leaving the component
            // out.
            PrimaryTextError(error ?: "", textAlign = TextAlign.Center)
        }

        // The fingerprint only unlocks an existing PIN
        val fingerprintButton: (@Composable () -> Unit)? =
            if (showFingerprint && mode == PinLockMode.UnlockPin) {
                {
                    // The click only calls back; any biometric prompt is up to the caller.
                    Box(Modifier.clickable { onFingerButtonClick() }) {
                        ComposableSingletonsPinLockScreenKt.fingerprintIcon()
                    }
                }
            } else null
        // Deleting drops the last digit and leaves an empty entry unchanged. Unlike a digit press,
        // it does not clear the current error.
        PinKeyboard(
            onPress = onPress,
            onEdit = { pin = pin.dropLast(1) },
            additionalButton = fingerprintButton
        )

        // The forgot-PIN link is offered only when unlocking an existing PIN.
        if (mode == PinLockMode.UnlockPin) {
            TextButton(
                onClick = { showForgotPinDialog = true },
                colors = ButtonDefaults.textButtonColors(
                    contentColor = colorResource(R.color.colorTextThird)
                ),
                content = ComposableSingletonsPinLockScreenKt.forgotPasswordText
            )
        }
    }
}
