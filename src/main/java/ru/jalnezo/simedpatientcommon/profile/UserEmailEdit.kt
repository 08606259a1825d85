/*
 * A Compose field that shows, edits, sends and confirms a patient's e-mail address. It reads its
 * state from UserEmailViewModel flows and keeps local edit state (the draft, read-only flag,
 * confirm flag, and snapshots taken when editing starts). Editing starts from the edit button or
 * from the confirm dialog's change action. It ends with sendEmail, or with cancel or back, which
 * restore the snapshots. After a send succeeds, the code dialog opens and the activity-scoped
 * UserDataViewModel is refreshed. That refresh hands a new user to this composable, which resets
 * the state keyed on user.
 */
package ru.jalnezo.simedpatientcommon.profile

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialog
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialogMode
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserEmailViewModel
import ru.jalnezo.simedpatientcommon.ui.ConfirmationDialog
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.TextEdit

/**
 * Renders the address row and, depending on local flags, the need-confirm dialog and the
 * code-entry dialog. Each piece of state below is keyed so that a new user, a new loaded e-mail or
 * a new send result re-initialises it.
 */
@Composable
fun UserEmailEdit(user: UserDataModel) {
    // The activity is the view model store owner for userModel, so that instance is shared with
    // other screens of the activity. It is also the context for the toasts.
    val activity = LocalActivity.current as ComponentActivity
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val focusRequester = remember { FocusRequester() }

    val userModel: UserDataViewModel = viewModel(viewModelStoreOwner = activity)
    // Uses the default owner, so this model's scope is narrower than userModel's.
    val model: UserEmailViewModel = viewModel()
    val userEmail by model.email.collectAsState()
    val isLoading by model.isLoading.collectAsState()
    val isError by model.isError.collectAsState()
    val isEmailValid by model.isEmailValid.collectAsState()
    val sendError by model.emailSendError.collectAsState()
    val sendSuccess by model.isSendSuccess.collectAsState()
    val isSending by model.isSending.collectAsState()

    // Recreated whenever the model emits a new e-mail, but the user's own Email still wins when it
    // is non-null. The loaded value is only used when the user has none, and the draft may stay
    // null.
    var email by remember(userEmail) { mutableStateOf(user.Email ?: userEmail) }
    // The value to restore on cancel or back. It is captured when editing starts and cleared
    // whenever a new user arrives.
    var prevEmail by remember(user) { mutableStateOf<String?>(null) }

    var readOnly by remember(user) { mutableStateOf(true) }

    var needConfirm by remember(user) { mutableStateOf(user.Email != null && !user.IsEmailConfirmed) }
    var prevNeedConfirm by remember { mutableStateOf(false) }
    // Not keyed, so it stays true across user changes. Until a send is accepted here, sendError
    // and sendSuccess are ignored.
    var isSent by remember { mutableStateOf(false) }

    // Re-evaluated each time sendSuccess changes, so a successful send started from this screen
    // opens the code dialog on its own.
    var showConfirmationDialog by remember(sendSuccess) { mutableStateOf(isSent && sendSuccess) }
    // The State object itself is kept so the interaction collector can set it from outside
    // composition.
    val showEmailNeedConfirmDialogState = remember { mutableStateOf(false) }
    var showEmailNeedConfirmDialog by showEmailNeedConfirmDialogState

    val interactionSource = remember {
        MutableInteractionSource()
    }

    val isFocused by interactionSource.collectIsFocusedAsState()

    // sendEmail's result becomes the read-only flag. True locks the field, marks the address as
    // sent and unconfirmed, and drops focus. False leaves the field editable.
    val onSendEmail: () -> Unit = {
        readOnly = model.sendEmail(user, email)
        if (readOnly) {
            isSent = true
            needConfirm = true
            focusRequester.freeFocus()
            focusManager.clearFocus(true)
        }
    }

    // Re-keyed on needConfirm, so setting it false cancels the running collection. Taps then stop
    // opening the dialog while editing.
    LaunchedEffect(needConfirm) {
        if (!needConfirm) return@LaunchedEffect

        // A tap on the unconfirmed address opens the confirmation dialog.
        interactionSource.interactions.collect(UserEmailEditCollector(showEmailNeedConfirmDialogState))
    }

    // Also runs on first composition, because the key starts false. After the dialog closes, it
    // waits 200 ms and then hides the keyboard.
    LaunchedEffect(showConfirmationDialog) {
        if (!showConfirmationDialog) {
            delay(200)
            keyboard?.hide()
        }
    }

    // Loads the e-mail per patient. On a patient change, or when this composable leaves, onDispose
    // resets the model before the next load runs.
    DisposableEffect(user.PatientId) {
        model.getUserEmail(user)
        onDispose {
            model.reset()
        }
    }

    // A null error, or an error while nothing has been sent from here, shows no toast.
    LaunchedEffect(sendError) {
        if (isSent) {
            sendError.let {
                if (it != null) {
                    activity.runOnUiThread {
                        Toast.makeText(activity, it, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    // Refreshing the shared user data produces a new user, which re-keys readOnly, needConfirm and
    // prevEmail.
    LaunchedEffect(sendSuccess) {
        if (isSent && sendSuccess) {
            userModel.update()
        }
    }

    // The handler exists only while the field is focused and editable, so back otherwise keeps its
    // normal meaning. It restores both snapshots, like the close button but without hiding the
    // keyboard or resetting errors.
    if (isFocused && !readOnly) {
        BackHandler {
            focusRequester.freeFocus()
            focusManager.clearFocus(true)
            email = prevEmail
            needConfirm = prevNeedConfirm
            readOnly = true
        }
    }


    if (showEmailNeedConfirmDialog) {
        // An expired code leads to requesting a new one, and a live code leads to entering it. The
        // same check picks the body text below.
        val okText = if (user.isEmailConfirmationExpired()) "Запросить новый код" else "Ввести код"
        // The expired case resends the current draft through onSendEmail, which can open the code
        // dialog via sendSuccess. Otherwise the code dialog opens directly.
        val onConfirm: () -> Unit = {
            if (user.isEmailConfirmationExpired()) {
                if (email != null)
                    onSendEmail()
            } else {
                showConfirmationDialog = true
            }
            showEmailNeedConfirmDialog = false
        }
        // Same entry into editing as the edit button, including the snapshots, except that the
        // model's errors are not reset.
        val onCancel: () -> Unit = {
            showEmailNeedConfirmDialog = false
            readOnly = false
            focusRequester.requestFocus()
            prevEmail = email
            prevNeedConfirm = needConfirm
            needConfirm = false
        }
        val onDismiss: () -> Unit = { showEmailNeedConfirmDialog = false }

        ConfirmationDialog(
            title = "Подтверждение e-mail",
            acceptButtonText = okText,
            onAccept = onConfirm,
            onDecline = onCancel,
            onDismiss = onDismiss,
            dismissButtonText = "Изменить e-mail"
        ) {
            val text = if (user.isEmailConfirmationExpired()) {
                "Срок действия кода подтверждения истек. Необходимо запросить новый код."
            } else {
                // Picks the Russian plural by count. For example, 1 uses the first form, 3 falls
                // in 2..4, and 5 or 0 takes the else form.
                val minutes = user.getMinutesToEmailConfirmExpiration()
                "Для подтверждения адреса электронной почты необходимо ввести код, высланный на указанную электронную почту.\n" +
                        "Запросить новый код можно через $minutes ${
                            when (minutes) {
                                1 -> "минуту"
                                in 2..4 -> "минуты"
                                else -> "минут"
                            }
                        }."
            }
            PrimaryText(text)
        }
    }

    if (showConfirmationDialog) {
        val mode = PhoneConfirmDialogMode.ConfirmEmail
        // The patient's barcode is passed to PhoneConfirmDialog in its phone slot, with the
        // ConfirmEmail mode.
        val barcode = model.getUserBarcode(user.PatientId)
        PhoneConfirmDialog(
            onDismiss = { showConfirmationDialog = false },
            onSuccess = {
                model.setEmailConfirmed(user)
                needConfirm = false
                userModel.update()
                activity.runOnUiThread {
                    Toast.makeText(activity, "Адрес электронной почты подтвержден", Toast.LENGTH_LONG).show()
                }
            },
            phone = barcode,
            mode = mode
        )
    }

    // Icon buttons here are laid out without the minimum touch target size
    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
        Row {
            // A null draft is shown as empty text. The extra bottom padding applies only in
            // read-only mode, and the width is 0.9 of the row weight.
            TextEdit(
                value = email ?: "",
                onValueChange = { email = it },
                modifier = Modifier
                    .then(if (readOnly) Modifier.padding(bottom = 8.dp) else Modifier)
                    .weight(0.9f)
                    .focusRequester(focusRequester)
                    .animateContentSize(),
                enabled = true,
                verticalAlignment = Alignment.CenterVertically,
                readOnly = readOnly,
                isError = !isEmailValid,
                placeholder = {
                    if (isError) {
                        // Shown when loading failed. In that case the trailing icon is dropped
                        // entirely.
                        Text(
                            "Не удалось загрузить данные",
                            color = colorResource(R.color.colorWarning),
                            fontSize = 14.sp
                        )
                    } else {
                        PlaceholderText(if (readOnly) "Не указан" else "Введите адрес электронной почты")
                    }
                },
                trailingIcon = if (!isError) {
                    {
                        // Parsed as (isLoading && email == null) || isSending. The spinner shows
                        // during a first load with no value yet, or during any send.
                        if (isLoading && email == null || isSending) {
                            LoadingIndicator()
                        } else if (needConfirm) {
                            // The same need-confirm dialog that a tap on the field opens.
                            IconButton(
                                onClick = { showEmailNeedConfirmDialog = true },
                                modifier = Modifier.size(16.dp)
                            ) {
                                Icon(
                                    Icons.Filled.Warning,
                                    contentDescription = null,
                                    tint = colorResource(R.color.colorWarning)
                                )
                            }
                        }
                    }
                } else null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                keyboardActions = KeyboardActions(onDone = {
                    onSendEmail()
                }),
                singleLine = true,
                interactionSource = interactionSource,
            )
            // Holds the trailing action buttons. Only one of the two sets shows at a time,
            // depending on readOnly.
            Box(
                Modifier
                    .height(IntrinsicSize.Max)
                    .offset(y = (-4).dp)
                    .padding(start = 5.dp)
            ) {
                androidx.compose.animation.AnimatedVisibility(
                    readOnly,
                    Modifier.align(Alignment.CenterEnd),
                    fadeIn(),
                    fadeOut()
                ) {
                    // Enabled only when there is no load error and no send in progress, and
                    // loading has either finished or already produced a value. The tint below
                    // repeats the same test.
                    IconButton(
                        onClick = {
                            readOnly = false
                            focusRequester.requestFocus()
                            prevEmail = email
                            prevNeedConfirm = needConfirm
                            needConfirm = false
                            model.resetErrors()
                        },
                        enabled = !isError && !isSending && (!isLoading || email != null)
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_edit),
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = if (!isError && !isSending && (!isLoading || email != null))
                                colorResource(R.color.colorPrimary)
                            else
                                LocalContentColor.current
                        )
                    }
                }
                // The save and cancel actions, shown only while editing.
                androidx.compose.animation.AnimatedVisibility(!readOnly) {
                    Row {
                        IconButton(
                            onClick = onSendEmail,
                            enabled = !email.isNullOrBlank() && email != prevEmail
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.ic_baseline_check_24),
                                contentDescription = null,
                                tint = if (!email.isNullOrBlank() && email != prevEmail)
                                    colorResource(R.color.colorPrimary)
                                else
                                    LocalContentColor.current
                            )
                        }
                        // Restores the snapshots taken when editing began and returns to read-only
                        // mode.
                        IconButton(onClick = {
                            keyboard?.hide()
                            focusRequester.freeFocus()
                            focusManager.clearFocus(true)
                            email = prevEmail
                            needConfirm = prevNeedConfirm
                            readOnly = true
                            model.resetErrors()
                        }) {
                            Icon(Icons.Filled.Close, contentDescription = null)
                        }
                    }
                }
            }
        }
    }
}
