/*
 * Back calls finishAffinity only on a second press within ExitAppViewModel's two-second window,
 * and shows a toast after the first press. The view model is scoped to the activity, so all calls
 * in that activity share one last-press time.
 */
package ru.jalnezo.simedpatientcommon.ui

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.DataPathDefault

/**
 *  Проверка двойного нажатия кнопки назад для выхода
 */
@Composable
fun ExitAppBackHandler(
    enabled: Boolean = true,
    isMainScreen: Boolean = false,
) {
    val context = LocalActivity.current as ComponentActivity
    val useMainScreen = remember { DataPathDefault.useMainScreen(context) }
    val vm: ExitAppViewModel = viewModel(viewModelStoreOwner = context)
    // With the main-screen setting on, only the screen marked as main intercepts back, and other
    // screens keep the default back behaviour.
    val handlerEnabled = enabled && (!useMainScreen || isMainScreen)
    val onBack: () -> Unit = remember(vm, context) {
        {
            if (vm.checkExit())
                context.finishAffinity()
            else
                Toast.makeText(
                    context,
                    "Нажмите ещё раз для выхода",
                    Toast.LENGTH_LONG
                ).show()
        }
    }
    BackHandler(handlerEnabled, onBack)
}
