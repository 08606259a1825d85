/*
 * Renders the password step of sign-in for a phone number already held in an activity-scoped
 * PhoneConfirmationModel, which this screen shares with the reset dialog and other screens through
 * its phone and password flows. Pressing Next builds a username from that phone and a stored
 * prefix, requests a token in a coroutine, stores it in the auth manager and passes token,
 * username, password and phone to onSuccess. Boolean states open the reset confirmation, reset and
 * logout dialogs as overlays while they are true. Unless login succeeded, leaving the screen calls
 * resetAll on the model.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import retrofit2.HttpException
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialog
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialogMode
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.profile.dialogs.LogoutDialog
import ru.jalnezo.simedpatientcommon.ui.AppLogo
import ru.jalnezo.simedpatientcommon.ui.ConfirmationDialog
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.TextEdit

/**
 * UI-экран ввода пароля.
 *
 * Назначение:
 * - Ввод пароля для ранее подтверждённого номера телефона (берётся из PhoneConfirmationModel.phone).
 * - Попытка входа в основной аккаунт через сервис авторизации, при успехе передаёт данные аккаунта.
 * - Поддержка "забыли пароль" через повторное подтверждение номера телефона.
 * - Опциональная кнопка выхода.
 */
@Composable
internal fun PasswordPage(
    onSuccess: (userData: Map<String, String>) -> Unit,
    onNavigateBack: () -> Unit,
    onLogout: (() -> Unit)? = null
) {
    val context = LocalActivity.current as ComponentActivity
    val scope = rememberCoroutineScope()
    // The activity is the ViewModelStoreOwner, so every caller in the same activity that asks this
    // way gets one shared model, not a copy scoped to this screen.
    val confirmationModel: PhoneConfirmationModel = viewModel(viewModelStoreOwner = context)

    val phoneNumber = confirmationModel.phone.collectAsState()
    val password = confirmationModel.password.collectAsState()

    // Keyed on the model's password, so each new emitted value recreates the local edit state
    // seeded with it. A null password becomes an empty field, and typing only changes this local
    // copy, not the model.
    val currentPassword = remember(password.value) {
        mutableStateOf(password.value ?: "")
    }

    val showResetPasswordConfirmDialog = remember { mutableStateOf(false) }
    val isLoggingIn = remember { mutableStateOf(false) }
    // Set only after a token arrives. It disables Next and tells onDispose to keep the model
    // intact.
    val isLoggedIn = remember { mutableStateOf(false) }
    val showResetPasswordDialog = remember { mutableStateOf(false) }
    val showLogoutDialog = remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    //region handlers
    // перехват системной кнопки назад: сброс модели и возврат
    val onBack = remember(confirmationModel, onNavigateBack) { {
        // The model is reset, keeping the phone, before control goes back, so the previous screen
        // sees cleared state. onDispose may call resetAll again afterwards because isLoggedIn is
        // still false.
        confirmationModel.resetAll(keepPhone = true)
        onNavigateBack()
    }}
    BackHandler(onBack = onBack)

    // показ уведомления о том, что пароль отправлен в СМС
    LaunchedEffect(Unit) {
        // Runs for as long as the screen is composed; every true emission shows the toast again,
        // and false emissions are ignored.
        confirmationModel.isPasswordSent.collectLatest {
            if (it) context.runOnUiThread {
                Toast.makeText(context, "Пароль отправлен в СМС", Toast.LENGTH_LONG).show()
            }
        }
    }
    // задержка 250 миллисекунд перед запросом фокуса, если пароль пуст
    LaunchedEffect(Unit) {
        // Focus is requested only when the model supplied no password, so a pre-filled password
        // leaves the field unfocused.
        delay(250)
        if (password.value.isNullOrEmpty())
            focusRequester.requestFocus()
    }
    // при уничтожении экрана, если авторизация не успешна - сбросить на начальные значения
    DisposableEffect(Unit) {
        onDispose {
            // Relies on isLoggedIn being set before onSuccess runs; otherwise a successful login
            // that removes this screen would also wipe the model.
            if (!isLoggedIn.value)
                confirmationModel.resetAll(true)
        }
    }
    //endregion

    //region confirm reset password dialog
    if (showResetPasswordConfirmDialog.value) {
        // The phone is printed after a literal +7. trimIndent strips the indentation shared by the
        // raw string's lines.
        val confirmText = """
                Для подтверждения сброса пароля на телефон +7${phoneNumber.value} будет отправлен СМС код.
                После сброса пароля для работы приложения на других устройствах потребуется ввести новый пароль.
                Вы уверены, что хотите сбросить пароль?
            """.trimIndent()
        val onConfirm = remember { {
            // Closing the confirmation and opening the reset dialog in one handler means the two
            // are never shown together.
            showResetPasswordConfirmDialog.value = false
            showResetPasswordDialog.value = true
        }}
        val onDismiss = remember { {
            showResetPasswordConfirmDialog.value = false
        }}
        ConfirmationDialog("Сброс пароля", confirmText, onAccept = onConfirm, onDismiss = onDismiss)
    }
    //endregion

    //region logout dialog
    if (showLogoutDialog.value) {
        // Keyed on onLogout so a new callback from the caller replaces the captured one; the
        // dialog closes before the callback runs.
        val onLogoutConfirm: () -> Unit = remember(onLogout) { {
            showLogoutDialog.value = false
            onLogout?.invoke()
        }}
        val onLogoutDismiss = remember { {
            showLogoutDialog.value = false
        }}
        LogoutDialog(onLogoutConfirm, onLogoutDismiss)
    }
    //endregion

    //region reset password dialog
    if (showResetPasswordDialog.value) {
        val mode = PhoneConfirmDialogMode.ResetPassword
        val phoneNumberValue = phoneNumber.value
        // The first lambda is the close callback and only clears the flag. The phone is read as it
        // is at this recomposition.
        PhoneConfirmDialog(
            { showResetPasswordDialog.value = false },
            mode = mode, phone = phoneNumberValue
        )
    }
    //endregion

    // экран ввода пароля
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
            .padding(top = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AppLogo()

        // описание
        val colorTextSecondary = colorResource(R.color.colorTextSecondary)
        Text(
            "Введите пароль от Вашей учетной записи.",
            modifier = Modifier.padding(vertical = 20.dp),
            color = colorTextSecondary,
            textAlign = TextAlign.Center
        )

        // поле ввода пароля
        Text("Пароль:", fontWeight = FontWeight.Bold)
        TextEdit(
            currentPassword.value,
            remember(currentPassword) { { currentPassword.value = it }},
            Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, top = 5.dp, end = 15.dp, bottom = 20.dp)
                .focusRequester(focusRequester),
            textAlign = TextAlign.Center,
            innerPadding = PaddingValues(horizontal = 8.dp, vertical = 7.dp)
        )

        // кнопка далее
        val canProceed = !isLoggingIn.value && !isLoggedIn.value
        // Next is disabled while a request runs and after success, which blocks a second request.
        // The lambda reads currentPassword.value when clicked, so it sends the latest typed text.
        val onNext = remember(currentPassword, context, phoneNumber, scope, onSuccess) { {
            // A password of only whitespace counts as missing. If the phone is null or empty,
            // nothing happens and no message is shown.
            if (currentPassword.value.isBlank())
                context.runOnUiThread {
                    Toast.makeText(context, "Не задан пароль", Toast.LENGTH_LONG).show()
                }
            else if (!phoneNumber.value.isNullOrEmpty()) {
                isLoggingIn.value = true
                // With prefix "abc" and phone "1112223333" the username is "1112223333@abc". With
                // an empty prefix it is the phone alone.
                val tokenPhonePrefix = TokenPhonePrefixPreferences(context).setPhonePrefix()
                val phone = phoneNumber.value!!
                val username = phone + if (tokenPhonePrefix.isEmpty()) "" else "@$tokenPhonePrefix"
                val pass = currentPassword.value
                scope.launch {
                    try {
                        // A non-empty error field in a response that did arrive is turned into a
                        // thrown Exception. That sends server errors to the generic catch, which
                        // shows "Ошибка. " followed by the error text.
                        val response = ApiClient.getService(context).getTokenAsync(username = username, password = pass)
                        val error = response.error
                        if (error.isNullOrEmpty()) {
                            // The server's userName is preferred; when it is null, the username
                            // that was sent is used instead.
                            val userData = mapOf(
                                "token" to response.access_token,
                                "username" to (response.userName ?: username),
                                "password" to pass,
                                "phone" to phone
                            )
                            // авторизация успешна: сохраняем токен и передаём данные аккаунта
                            isLoggedIn.value = true
                            val authManager = ApplicationDataManager.getInstance(context).authManager
                            authManager.setToken(response.access_token)
                            // onSuccess runs last, after isLoggedIn is set and the token is saved,
                            // so any navigation it triggers finds both in place.
                            onSuccess(userData)
                        } else
                        // ошибка от сервера показывается через обработчик исключений
                            throw Exception(error)
                    } catch (e: HttpException) {
                        // HttpException must be caught before the general Exception clause, which
                        // would also match it. Status 400 maps to the wrong-credentials message,
                        // and any other status to the connection message.
                        val errorMessage =
                            if (e.code() == 400)
                                "Ошибка. Неверный логин или пароль."
                            else "Ошибка. Проверьте подключение к интернету"
                        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
                    } catch (e: java.lang.Exception) {
                        // Covers network failures and the server error rethrown above. It shows
                        // the exception message and clears isLoggedIn.
                        context.runOnUiThread {
                            Toast.makeText(context, "Ошибка. ${e.message}", Toast.LENGTH_LONG).show()
                        }
                        isLoggedIn.value = false
                    } finally {
                        // Runs on every path, success included, so Next is enabled again only when
                        // isLoggedIn is still false.
                        isLoggingIn.value = false
                    }
                }
            }
        }}
        PrimaryButton(
            "Далее", Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp), enabled = canProceed, onClick = onNext
        )

        Spacer(Modifier.height(15.dp))

        // кнопка сброса пароля
        CompositionLocalProvider(
            LocalMinimumInteractiveComponentSize provides Dp.Unspecified
        ) {
            val onResetClick = remember { {
                showResetPasswordConfirmDialog.value = true
            }}
            // The provider above removes the enforced minimum touch size, so this text button
            // takes only the height its label needs under the Next button.
            TextButton(
                onClick = onResetClick,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = colorResource(R.color.colorTextThird),
                    containerColor = colorResource(R.color.colorWhite)
                )
            ) { resetButtonLabel() }
        }

        // кнопка выхода
        if (onLogout != null) {
            // Weighted spacer in the column takes the free height, pushing the logout button
            // toward the bottom, above the navigation bar padding.
            Spacer(Modifier.weight(0.9f))
            TextButton(
                onClick = remember { { showLogoutDialog.value = true }},
                modifier = Modifier
                    .padding(bottom = 10.dp)
                    .navigationBarsPadding(),
                colors = ButtonDefaults.textButtonColors(
                    contentColor = colorResource(R.color.colorPrimary),
                    containerColor = colorResource(R.color.colorWhite)
                )
            ) { logoutButtonLabel() }
        }
    }
}

// Button labels, drawn by the lambdas in ComposableSingletonsPasswordPageKt
@Composable
private fun RowScope.resetButtonLabel() = ComposableSingletonsPasswordPageKt.forgotPasswordButtonText(this)

/**
 * Same pattern as the reset label: passes this row scope as the receiver to the logout label held
 * in ComposableSingletonsPasswordPageKt.
 */
@Composable
private fun RowScope.logoutButtonLabel() = ComposableSingletonsPasswordPageKt.logoutButtonText(this)
