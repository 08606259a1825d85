/*
 * Runs the registration flow as a Compose navigation graph whose start screen depends on stored
 * state: no auth token starts at phone entry, a token with no saved users starts at personal data,
 * and anything else starts at waiting for clinic authentication. The password step creates the
 * account, and the personal-data step saves the patient as main user and starts PIN creation. The
 * waiting step then sends the user on to welcome or back to an earlier step. The phone and
 * patientId state is shared by all destinations, and two back presses within two seconds close the
 * app.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.clinics.authentication.ClinicWaitingAuthenticationPage
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.profile.newProfile.AddProfile
import ru.jalnezo.simedpatientcommon.start.WelcomePage
import java.util.Date

@Composable
internal fun RegistrationSequence(
    openPinCreation: () -> Unit,
    isPinReady: Boolean,
    onShowMainActivity: () -> Unit
) {

    // The cast throws if there is no current activity or it is not a ComponentActivity.
    val context = LocalActivity.current as ComponentActivity

    val navController = rememberNavController()
    val medorgId = remember { DataPathDefault.clinicIdLoadFromXml(context) }

    val db = remember { ApplicationDataManager.getInstance(context).database }
    val am = remember { ApplicationDataManager.getInstance(context).authManager }
    var phone by remember { mutableStateOf(am.phone ?: "") }
    // Zero when no main user is stored yet; the personal-data step replaces it with the saved
    // patient's id.
    var patientId by remember { mutableIntStateOf( db.getMainUser()?.PatientId ?: 0) }

    var backPressedTime by remember { mutableLongStateOf(0L) }

    // Both flags are remembered on first composition only, so accounts or users created later in
    // this flow do not change the start destination.
    val hasUser = remember { am.token != null }
    val isRegistered = remember { db.getUserCount() > 0 }

    val onBack = remember(context) {
        {
            val currentTime = Date().time
            // Example: a press at time t stores t; a press at t+1500 ms closes the app, while a
            // press at t+2500 ms only stores the new time and shows the toast again.
            if (backPressedTime != 0L && currentTime - backPressedTime <= 2000) {
                context.finishAffinity() // закрыть все Activity
            } else {
                backPressedTime = currentTime
                context.runOnUiThread {
                    Toast.makeText(context, "Нажмите еще раз для выхода", Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
    }

    BackHandler(onBack = onBack)

    val s = if (!hasUser) "phone" else if (!isRegistered) "personal_data" else "waiting_auth"

    NavHost(
        navController = navController,
        startDestination = s,
        modifier = Modifier.background(Color.White),
        enterTransition = { slideInHorizontally(initialOffsetX = { it / 2 }) + fadeIn() },
        exitTransition = { slideOutHorizontally() + fadeOut() },
        popEnterTransition = { slideInHorizontally() + fadeIn() },
        popExitTransition = { slideOutHorizontally(targetOffsetX = { it / 2 }) + fadeOut() }
    ) {

        composable("phone") {
            PhoneRegistration(
                onSuccess = { navController.navigate("password") }
            )
        }

        composable("password") {

                // The credentials map must hold token, password and phone keys, since each lookup
                // uses !! and throws if a key is absent.
                val onSubmit = remember(am, context, navController) {
                    { credentials: Map<String, String> ->
                        val token = credentials["token"]!!
                        val password = credentials["password"]!!
                        // This writes the shared phone state, which the personal-data screen later
                        // receives.
                        phone = credentials["phone"]!!

                        // The account is created before repositories are refreshed and settings
                        // are loaded, so both steps run with the new credentials.
                        am.createAccount(phone, password, token)
                        ApplicationDataManager.getInstance(context).updateRepositories(context)
                        SettingsManager.loadSettingsAndSaveInDb(context)

                        navController.navigate("personal_data") {
                            // Clearing the whole back stack keeps back presses from returning to
                            // the phone or password screens.
                            popUpTo(0)
                        }
                    }
                }

                val onPasswordBack: () -> Unit = remember(navController) { { navController.popBackStack() } }


                PasswordPage(onSubmit, onPasswordBack)


        }

        composable("personal_data") {

            val onProfileAdded = remember(context, navController, openPinCreation) {
                { user: UserDataModel ->
                    val database = ApplicationDataManager.getInstance(context).database
                    // The patient is stored and made main user before patientId is updated, so the
                    // waiting screen gets the saved id.
                    database.AddPatient(user)
                    database.setMainUser(user.PatientId)
                    patientId = user.PatientId
                    navController.navigate("waiting_auth") { popUpTo(0) }
                    // PIN creation is requested after navigating, so the waiting screen is already
                    // the destination beneath it.
                    openPinCreation()
                }
            }



            AddProfile(onProfileAdded, false, phone)

        }

        composable("waiting_auth") {

            val onWelcome = remember(navController) {
                {
                    navController.navigate("welcome") { popUpTo(0) }
                }
            }
            val onPersonalData = remember(navController) {
                {
                    navController.navigate("personal_data") {
                        popUpTo(0)
                    }
                }
            }
            val onPhone = remember(navController) {
                {
                    // Both values are reset so that starting registration again does not reuse the
                    // previous phone or patient.
                    phone = ""
                    patientId = 0
                    navController.navigate("phone") {
                        popUpTo(0)
                    }
                }
            }


            ClinicWaitingAuthenticationPage(
                medorgId,
                patientId,
                onWelcome,
                onPersonalData,
                onPhone)


        }

        composable("welcome") {
            WelcomePage(
                isPinReady,
                onDone = onShowMainActivity
            )

        }

    }
}
