/*
 * Shows a bottom-anchored dialog in which the user enters a four-digit confirmation code for one
 * of several account actions. PhoneConfirmDialog takes the activity-scoped PhoneConfirmationModel
 * and asks it for a code when the mode is first known. It keeps the typed code in local state and
 * passes it down through ConfirmDialogContent to CodeEdit. A finished code goes to the model's
 * confirm call for that mode, either on its own at four digits or through the Continue button when
 * the server supplied the code. The model's error, code and success states then clear the field,
 * turn on automatic retry submission or close the dialog, and disposing the dialog resets the
 * model.
 */
package ru.jalnezo.simedpatientcommon.confirmationPhone

import android.view.Gravity
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError

/**
 * Digit entry field that draws each of the `digits` slots as a character above an underline, with
 * a thicker primary-coloured underline on the slot where the next digit goes.
 */
@Composable
private fun CodeEdit(
    digits: Int = 4,
    value: String,
    onValueChange: (String) -> Unit,
    onSubmit: () -> Unit
) {
    val focusRequester = remember { FocusRequester() }
    val windowInfo = LocalWindowInfo.current

    // запрашиваем фокус при показе диалогового окна
    LaunchedEffect(windowInfo) {
        // snapshotFlow emits each time isWindowFocused changes, so focus is requested whenever the
        // window regains focus, not only on first display; the effect restarts only if windowInfo
        // itself changes.
        snapshotFlow {  windowInfo.isWindowFocused }
            .collect {
                if (it) {
                    focusRequester.requestFocus()
                }
            }
    }

    // Rebuilt on every recomposition with the caret at the end, so the caret cannot be placed
    // mid-code; only the text reported by the field is passed upward.
    val textFieldValue = TextFieldValue(
        value,
        selection = TextRange(value.length)
    )

    val keyboardOptions = KeyboardOptions(
        keyboardType = KeyboardType.NumberPassword,
        imeAction = ImeAction.Done
    )
    // Done submits only when exactly four characters are entered; the keyboard's default Done
    // handling runs in both cases.
    val keyboardActions = KeyboardActions(
        onDone = {
            if (value.length == 4) {
                onSubmit()
            }
            defaultKeyboardAction(ImeAction.Done)
        }
    )
    val editModifier = Modifier
        .focusRequester(focusRequester)
        .semantics{contentDescription = "Введите код из смс-сообщения"}

    BasicTextField(
        value = textFieldValue,
        onValueChange = {
            if (it.text.length <= digits) {
                // Length is checked on the raw input before non-digits are filtered out, so typing
                // "12a" passes on "12", while a five-character paste is dropped and the old value
                // stays.
                onValueChange(it.text.filter { it.isDigit() })
            }
        },
        modifier = editModifier,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        decorationBox = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(15.dp),
                verticalAlignment = Alignment.Top,
            ) {
                repeat(digits) {index ->
                    val char = when {
                        // The branches yield a String and a Char, so the slot text is shown
                        // through toString below.
                        index >= value.length -> ""
                        else -> value[index]
                    }
                    // With digits 4, value "12" highlights slot 2 and "1234" keeps slot 3
                    // highlighted, so one slot is always marked.
                    val isFocused = when {
                        index == value.length -> true
                        value.length == digits && index == digits - 1 -> true
                        else -> false
                    }
                    Column(
                        verticalArrangement = Arrangement.spacedBy(if (isFocused) 5.dp else 6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(text = char.toString(), fontSize = 30.sp)
                        Box(
                            modifier = Modifier
                                .width(50.dp)
                                .height(if (isFocused) 3.dp else 1.dp)
                                .background(if (isFocused) colorResource(R.color.colorPrimary) else Color.Black)

                        )
                    }

                }
            }
        }
    )
}

/**
 * Lays out the logo, a prompt chosen by mode, the code field and the error text. With a server
 * code it adds a Continue button and animates the error in; otherwise the error only fades.
 */
@Composable
private fun ConfirmDialogContent(
    mode: ConfirmationMode,
    serverCode: String?,
    code: String,
    onCodeChanged: (String) -> Unit,
    error: String?,
    onSubmit: () -> Unit,
    autoSubmits: Boolean
) {
    // Mirrors whether error is null as 0 or 1, and serves as the Crossfade target below.
    var errorOpacity by remember { mutableFloatStateOf(0f) }
    LaunchedEffect(error) {
        errorOpacity = if (error == null) 0f else 1f
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(7.dp, vertical = 15.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(15.dp)
    ) {
        Image(
            painter = painterResource(R.drawable.logo),
            contentDescription = null,
            modifier = Modifier
                .width(170.dp),
            contentScale = ContentScale.FillWidth
        )
        Text(
            when (mode) {
                ConfirmationMode.Email -> "Введите код, отправленный на указанную электронную почту"
                ConfirmationMode.SMS -> "Укажите код из смс-сообщения"
                ConfirmationMode.Call -> "Ожидайте входящего телефонного звонка, в котором Вам будет сообщен проверочный код"
            },
            fontSize = if (mode == ConfirmationMode.SMS) 23.sp else 20.sp,
            textAlign = TextAlign.Center
        )
        // The field's Done action passes through only when four digits do not already submit on
        // their own.
        CodeEdit(
            value = code,
            onValueChange = onCodeChanged,
            // Where four digits submit on their own, Done would send the code a second time.
            onSubmit = { if (!autoSubmits) onSubmit() }
        )
        if (serverCode != null) {
            AnimatedVisibility(
                visible = error != null
            ) {
                PrimaryTextError(error ?: "")
            }
            // Continue calls onSubmit directly, whatever autoSubmits is, so this button is how a
            // server-filled code is sent.
            PrimaryButton("Продолжить", enabled = code.length == 4) {
                onSubmit()
            }
        } else {
            // The error text is always laid out and only its alpha changes, so its space stays
            // reserved when there is no error.
            Crossfade(
                targetState = errorOpacity,
                label = ""
            ) {alpha ->
                PrimaryTextError(
                    error ?: "",
                    modifier = Modifier.alpha(alpha),
                    textAlign = TextAlign.Center
                )
            }
        }
    }
    
}

/**
 * Диалоговое окно подтверждения кодом:
 * - удаления профиля
 * - подписания документа
 * - регистрации телефона
 * - сброса пароля
 * - подтверждения электронной почты
 */
@Composable
fun PhoneConfirmDialog(
    onDismiss: () -> Unit,
    onSuccess: (code: String) -> Unit = {},
    phone: String? = null,
    mode: PhoneConfirmDialogMode
) {
    val activity = LocalActivity.current as ComponentActivity
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // The model belongs to the activity and outlives the dialog, which is why it is reset on
    // dispose.
    val phoneConfirmationModel = viewModel<PhoneConfirmationModel>(viewModelStoreOwner = activity)

    // Written by the field, replaced by the server code and cleared on error; its value is what
    // confirm calls and onSuccess receive.
    var code by remember { mutableStateOf("") }
    val error by phoneConfirmationModel.codeError.collectAsState()
    val serverCode by phoneConfirmationModel.code.collectAsState()
    val isSuccess by phoneConfirmationModel.isSuccess.collectAsState()
    // после ошибки нужно включить автоматическую отправку кода, она выключена по умолчанию при серверном коде
    var isRetry by remember { mutableStateOf(false) }

    // при закрытии диалога очищаем модель
    DisposableEffect(Unit) {
        // Runs when the dialog leaves composition, so the next dialog shown in this activity does
        // not see this dialog's model state.
        onDispose {
            phoneConfirmationModel.run {
                reset()
                focusManager.clearFocus()
                keyboardController?.hide()
            }
        }
    }

    // The ResetPassword, ConfirmPhone and ConfirmEmail branches do nothing when phone is null;
    // ConfirmEmail passes phone as the address argument.
    val onSubmit: () -> Unit = {
        when (mode) {
            PhoneConfirmDialogMode.SignDocument -> phoneConfirmationModel.confirmSignDocument(code)
            PhoneConfirmDialogMode.DeleteUser -> phoneConfirmationModel.confirmDeleteProfile(code)
            PhoneConfirmDialogMode.ResetPassword -> phone?.let {
                phoneConfirmationModel.confirmResetPassword(phone, code)
            }
            PhoneConfirmDialogMode.ConfirmPhone -> phone?.let {
                phoneConfirmationModel.confirmRegisterPhone(phone, code)
            }
            PhoneConfirmDialogMode.ConfirmEmail -> phone?.let {
                phoneConfirmationModel.confirmEmail(phone, code)
            }

            else -> {}
        }
    }

    // Runs once per mode value; ConfirmEmail falls into else and requests nothing here.
    LaunchedEffect(mode) {
        when (mode) {
            PhoneConfirmDialogMode.SignDocument -> phoneConfirmationModel.requestSignDocument()
            PhoneConfirmDialogMode.DeleteUser -> phoneConfirmationModel.requestDeleteProfile()
            PhoneConfirmDialogMode.ResetPassword -> phone?.let { phoneConfirmationModel.requestResetPassword(it) }
            PhoneConfirmDialogMode.ConfirmPhone -> phone?.let { phoneConfirmationModel.requestRegisterPhone(it) }
            else -> {}
        }
    }
    // при серверном коде подставляем его в код
    LaunchedEffect(serverCode) {
        // A server code fills the field, but it is not sent on its own until isRetry is set.
        serverCode?.let { code = it }
    }
    // при длине кода 4 отправляем его на обработку
    LaunchedEffect(code) {
        // Example: the server returns "1234", code becomes "1234", but serverCode is non-null and
        // isRetry is false, so nothing is sent until Continue. After an error, typing four digits
        // submits at once. Otherwise the first keystroke after an error clears that error.
        if (code.length == 4 && (serverCode == null || isRetry)) {
            onSubmit()
        } else if (code.isNotEmpty() && error != null) {
            phoneConfirmationModel.clearError()
        }
    }
    // как только ошибка появилась, мы очищаем код
    LaunchedEffect(error) {
        // Clearing the code here leaves it empty, so the code effect neither submits nor clears
        // the error until the user types again.
        if (error != null) {
            code = ""
            isRetry = true
        }
    }

    // закрываем диалог при успешном результате
    LaunchedEffect(isSuccess) {
        // onSuccess gets the code still held at this moment; onDismiss then removes the dialog,
        // which triggers the reset in onDispose.
        if (isSuccess) {
            keyboardController?.hide()
            onSuccess(code)
            onDismiss()
        }
    }

    Dialog(
        onDismissRequest = {
            keyboardController?.hide()
            onDismiss()
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        ),
    ) {
        // The dialog's content view sits in a parent that exposes the dialog window, which is
        // pinned to the bottom of the screen here on every recomposition.
        val dialogWindowProvider = LocalView.current.parent as DialogWindowProvider
        dialogWindowProvider.window.setGravity(Gravity.BOTTOM)

        // Bottom padding is 30dp without a server code and 15dp with one.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = 15.dp,
                    top = 0.dp,
                    end = 15.dp,
                    bottom = if (serverCode == null) 30.dp else 15.dp
                ),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = colorResource(R.color.colorWhite))
        ) {
            // Every mode except ConfirmEmail shows the SMS or Call prompt, chosen by isSMSMode.
            val confirmationMode = when (mode) {
                PhoneConfirmDialogMode.DeleteUser,
                PhoneConfirmDialogMode.ConfirmPhone,
                PhoneConfirmDialogMode.ResetPassword,
                PhoneConfirmDialogMode.SignDocument  -> if (phoneConfirmationModel.isSMSMode())
                    ConfirmationMode.SMS
                else
                    ConfirmationMode.Call
                PhoneConfirmDialogMode.ConfirmEmail -> ConfirmationMode.Email
                else -> if (phoneConfirmationModel.isSMSMode())
                    ConfirmationMode.SMS
                else
                    ConfirmationMode.Call
            }
            // The last argument is true whenever four typed digits submit on their own (no server
            // code, or a retry), which turns off the field's Done submit so the code is not sent
            // twice.
            ConfirmDialogContent(
                confirmationMode,
                serverCode,
                code,
                { code = it },
                error,
                onSubmit,
                serverCode == null || isRetry
            )
        }
    }
}
