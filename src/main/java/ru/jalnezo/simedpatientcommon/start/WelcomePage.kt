/*
 * Shows a greeting screen with the logo and, when it can be read, the main user's name, then calls
 * onDone after a delay. The name is read once from the app database. Each resume stores the
 * current time in shared preferences. A LaunchedEffect keyed on isPinReady waits durationMs and
 * then hands control back through onDone.
 */
package ru.jalnezo.simedpatientcommon.start

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import java.util.Date
import kotlinx.coroutines.delay
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.entities.TokenModel

@Composable
fun WelcomePage(
    isPinReady: Boolean = true,         // появление PinCode
    durationMs: Long = 2000L,           // длительность появления модального окна
    onDone: () -> Unit                  // действие после появления модального окна
) {
    // The context is used both for the database lookup and for the shared preferences.
    val context = LocalContext.current
    // The flag is set once the delay has run, so onDone runs at most once, and a timer cancelled
    // by isPinReady turning false starts anew when it turns true again.
    val isTimerLaunched = remember { mutableStateOf(false) }

    // имя пользователя
    val username = remember {
        // Evaluated only once while this composable stays in the composition, so a later name
        // change is not shown; any exception gives an empty suffix, while a name such as Anna
        // gives ", Anna".
        try {
            val dbManager = ApplicationDataManager.getInstance(context)
            ", " + dbManager.database.mainUser.Name
        } catch (e: Exception) {
            ""
        }
    }

    // Сохраним время запуска приложения
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // On every ON_RESUME, not only the first, this overwrites app_start_time with the current
        // epoch milliseconds.
        val sharedPreferences =  context.getSharedPreferences(
            TokenModel.SharedPreferencesName, Context.MODE_PRIVATE)
        with(sharedPreferences.edit()) {
            this.putLong("app_start_time", Date().time)
            // apply writes asynchronously, so this does not block the UI thread.
            apply()
        }
    }

    LaunchedEffect(isPinReady) {
        // If isPinReady is false, the effect does nothing; with the default 2000 ms, onDone fires
        // two seconds after isPinReady becomes true.
        if (isPinReady && !isTimerLaunched.value) {
            delay(durationMs)
            isTimerLaunched.value = true
            onDone()
        }
    }

    // WelcomePage UI
    Column(
        modifier = Modifier
            .background(Color.White)
            .padding(15.dp)
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // contentDescription is null, so accessibility services treat the logo as decorative.
        Image(
            painter = painterResource(id = R.drawable.logo_text),
            contentDescription = null,
            modifier = Modifier
                .padding(top = 28.dp, bottom = 40.dp)
                .size(233.dp)
        )
        // With an empty username the text is the bare greeting, with no trailing comma.
        Text(
            text = "Добро пожаловать" + username,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}
