/*
 * Shows a dialog that asks for the account password. If the password matches the stored
 * credentials, it calls removePin and then lockScreen on PinLockManager and closes.
 * ForgotPinDialog owns the password text and passes it down to PasswordInput, which switches its
 * visual transformation as characters are added or removed. Focus is requested shortly after the
 * dialog appears. Focus and the soft keyboard are released on every way out: a dismiss request, a
 * successful confirm and disposal.
 */
package ru.jalnezo.simedpatientcommon.pinlock

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.TextEdit

/**
 * A single-line field whose text is owned by the caller, which gets every edit through
 * onValueChanged.
 */
@Composable
private fun PasswordInput(
    value: String,
    onValueChanged: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Starts as PasswordVisualTransformationWithLastCharVisible. The initial text is empty here,
    // so nothing is shown either way, and onValueChange replaces this value on every edit.
    var visualTransformation by remember {
        mutableStateOf<VisualTransformation>(
            PasswordVisualTransformationWithLastCharVisible(
            )
        )
    }

    // Holds the text from before the latest edit. It is written in onValueChange just before the
    // new text reaches the caller, so the effect below can tell growth from shrinkage.
    var previousValue by remember { mutableStateOf(value) }

    // After a character is typed, keep it visible for a second, then mask everything
    LaunchedEffect(value) {
        // A new value restarts this effect and cancels any pending delay, so only the timer for
        // the latest keystroke can mask the field. For example, going from "12" to "123":
        // previousValue "12" has length 2, which is less than 3, so the whole field is masked
        // after 1000 ms.
        if (previousValue.length < value.length) {
            delay(1000)
            if (isActive)
                visualTransformation = PasswordVisualTransformation()
        }
    }

    // Picks the transformation from the direction of the edit. Longer text gets the
    // last-character-visible variant, while equal or shorter text is masked at once, so deletions
    // never wait for the timer.
    TextEdit(
        value = value,
        onValueChange = { it ->
            visualTransformation =
                if (value.length < it.length)
                    PasswordVisualTransformationWithLastCharVisible()
                else
                    PasswordVisualTransformation()
            previousValue = value
            onValueChanged(it)
        },
        modifier = modifier,
        singleLine = true,
        visualTransformation = visualTransformation,
        textAlign = TextAlign.Center,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password
        )
    )
}

@Composable
fun ForgotPinDialog(
    onDismiss: () -> Unit
) {
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // The cast throws if the hosting activity is null or is not a ComponentActivity.
    val context = LocalActivity.current as ComponentActivity

    val focusRequester = remember { FocusRequester() }

    var password by remember { mutableStateOf("") }

    LaunchedEffect(Unit) {
        // Waits 100 ms before requesting focus, so the field inside the dialog window is composed
        // and its focusRequester is attached first.
        delay(100)
        focusRequester.requestFocus()
    }

    // Releases focus and hides the keyboard whenever the dialog leaves composition. This also
    // covers the caller removing it without a dismiss request.
    DisposableEffect(Unit) {
        onDispose {
            focusManager.clearFocus(true)
            keyboard?.hide()
        }
    }

    // An outside tap or back press releases focus and the keyboard before calling onDismiss. With
    // usePlatformDefaultWidth false, the card spans the window width minus its 15 dp side padding.
    Dialog(
        onDismissRequest = {
            focusManager.clearFocus(true)
            keyboard?.hide()
            onDismiss()
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = colorResource(R.color.colorWhite)
            )
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "Введите пароль от учётной записи",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )

                PasswordInput(
                    value = password,
                    onValueChanged = { password = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester)
                )

                PrimaryButton(
                    text = "Подтвердить",
                    modifier = Modifier.fillMaxWidth(),
                    enabled = password.isNotEmpty(),
                    onClick = {
                        context.let {
                            val accountUtils = ApplicationDataManager.getInstance(it).authManager

                            // Without a token the click does nothing: the entered text stays and
                            // the dialog remains open.
                            if (accountUtils.token != null) {
                                val accPassword =
                                    try {
                                        // Any exception while reading credentials gives null,
                                        // which never equals the non-empty entered password, so
                                        // that case takes the wrong-password branch.
                                        accountUtils.getCredentials().second
                                    } catch (_: Exception) {
                                        null
                                    }

                                if (accPassword == password) {
                                    // removePin runs before lockScreen, and the keyboard and focus
                                    // are released before onDismiss closes the dialog.
                                    PinLockManager.getInstance(it).apply {
                                        removePin()
                                        lockScreen()
                                    }
                                    keyboard?.hide()
                                    focusManager.clearFocus(true)
                                    onDismiss()
                                } else {
                                    // Clearing the text also disables the confirm button again
                                    // until something new is typed.
                                    password = ""
                                    it.runOnUiThread {
                                        Toast.makeText(
                                            it,
                                            "Неверный пароль",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                            }
                        }
                    }
                )
            }
        }
    }
}
