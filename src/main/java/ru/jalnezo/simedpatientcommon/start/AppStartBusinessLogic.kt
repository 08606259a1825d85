/*
 * Picks the first screen after app start from the result of utils.checkToken(). On failure, a
 * stored phone leads to PasswordRoute with that phone pre-filled. With no phone, stored
 * application data is removed before the first necessary screen is shown. On success, that screen
 * is shown directly.
 */
package ru.jalnezo.simedpatientcommon.start

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.navigation.NavHostController
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountUtils
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel

internal suspend fun runAppStartBusinessLogic(
    utils: AccountUtils,
    navController: NavHostController,
    activity: ComponentActivity,
    showFirstNecessaryFragment: () -> Unit,
    onHideSplashScreen: () -> Unit,
    loginModel: PhoneConfirmationModel,
) {
    if (!utils.checkToken()) {
        // token check failed
        if (utils.phone != null) {
            utils.phone?.let { loginModel.setPhone(it) }
            navController.navigate(PasswordRoute)
        } else {
            ApplicationDataManager.getInstance(activity).remove(activity)
            showFirstNecessaryFragment()
        }

        // Toast is posted to the UI thread because this suspend function may be running off the
        // main thread.
        activity.runOnUiThread {
            Toast.makeText(
                activity,
                "Не удалось войти в аккаунт",
                Toast.LENGTH_LONG
            ).show()
        }
    } else
        showFirstNecessaryFragment()

    // Runs after every branch, so the splash screen stays until a destination has been chosen.
    onHideSplashScreen()
}
