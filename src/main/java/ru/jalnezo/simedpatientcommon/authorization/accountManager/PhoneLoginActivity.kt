/*
 * Hosts the phone registration flow as Compose content inside a PIN lock. Whether a PIN is ready
 * starts from whether a stored PIN exists. The registration sequence can ask for the lock through
 * onPinLockOpen. Creating a PIN closes the lock and marks the PIN ready. When registration ends,
 * onStartMain hands over to the application's main activity. The companion object holds string
 * keys for extras and bundles.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.SimedApplication
import ru.jalnezo.simedpatientcommon.pinlock.PinLock
import ru.jalnezo.simedpatientcommon.pinlock.PinLockManager

class PhoneLoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // overrideActivityTransition exists only from API 34, so older versions keep the default
        // opening transition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, android.R.anim.fade_in, R.anim.splash_fade_out, Color.WHITE)
        }

        // The content view is a ComposeView built in code, so no layout resource is inflated.
        setContentView(ComposeView(this).apply {
            setContent {
                val context = LocalContext.current

                // PIN приложения
                var pinLockEnabled by remember { mutableStateOf(false) }
                // The remember call reads the PIN check once, on first composition, and keeps the
                // result across recompositions.
                var isPinReady by remember { mutableStateOf( PinLockManager.getInstance(context).isPinExists() ) }
                // Both state changes recompose the content, so the lock hides and
                // RegistrationSequence receives isPinReady as true.
                val onPinLockClosed = {
                    pinLockEnabled = false
                    isPinReady = true
                }
                // The new intent for the main activity copies this activity's incoming extras and
                // adds isWelcomeShown set to true. finish() then runs, so going back does not
                // return to registration.
                PinLock(
                    enabled = pinLockEnabled,
                    onPinCreated = onPinLockClosed
                ) {
                    // Окно регистрации телефона (открытие PIN)
                    val onPinLockOpen = { pinLockEnabled = true }
                    // Запуск главного экрана
                    val onStartMain = {
                        val mainActivityClass = (application as SimedApplication).mainActivityClass
                        val intent = Intent(context, mainActivityClass)
                        // параметры запуска, переданные в PhoneLoginActivity
                        this@PhoneLoginActivity.intent.extras?.let { intent.putExtras(it) }
                        intent.putExtra("isWelcomeShown", true)
                        startActivity(intent)
                        finish()
                    }
                    // последовательность экранов регистрации
                    RegistrationSequence(onPinLockOpen, isPinReady, onStartMain)
                }
            }
        })
    }

    companion object {
        const val ARG_IS_ADDING_NEW_ACCOUNT = "isAddingNewAccount"
        const val ARG_ACCOUNT_TYPE = "accountType"
        const val ARG_AUTH_TOKEN_TYPE = "authTokenType"
        const val USERNAME_KEY = "username"
        const val PASSWORD_KEY = "password"
        const val PARAM_USER_PASSWORD = "password"
        const val TOKEN_KEY = "token" // Токен авторизации
        const val PHONE_KEY = "phone" // Номер телефона
    }

}
