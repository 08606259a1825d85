/*
 * Hosts the app's start flow in Compose: a splash (animated or static) sits at the start route
 * while the auth checker service starts, settings load and clinic state is collected from the
 * shared repository. Three flags must all be true before startup runs: clinics loaded, init done
 * and splash animation finished. Startup then runs once, guarded by isStarted. A clinic load error
 * before any clinics arrive sends the user to the error page, whose retry goes through the same
 * guard. The welcome and password routes hand control back to the caller through the passed
 * callbacks.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navOptions
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationCheckerService
import ru.jalnezo.simedpatientcommon.authorization.accountManager.PasswordPage
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.helpers.ServiceHelper
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository

// Navigates to the route, clearing the back stack up to the graph's start destination.
private fun <T : Any> NavController.navigateTopLevel(route: T) {
    navigate(
        route = route,
        navOptions = navOptions {
            // popUpTo is not inclusive here, so the start destination stays on the stack and
            // everything above it is removed; launchSingleTop stops a second copy being pushed
            // when the route is already on top.
            popUpTo(
                graph.findStartDestination().id
            )
            launchSingleTop = true
        }
    )
}

/**
 * The enter slide from the left plays only when disabled is true; with false the screen appears
 * with EnterTransition.None. The exit slide to the right always runs, and each callsite passes
 * useAnimatedSplashScreen as the flag.
 */
private inline fun <reified T: Any> NavGraphBuilder.slideTransitionComposable(
    disabled: Boolean = true,
    noinline content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit
) {
    composable<T>(
        enterTransition = {
            if (disabled) {
                slideIntoContainer(
                    AnimatedContentTransitionScope.SlideDirection.Left,
                    tween(500)
                )
            } else {
                EnterTransition.None
            }
        },
        exitTransition = {
            slideOutOfContainer(
                AnimatedContentTransitionScope.SlideDirection.Right,
                tween(500)
            )
        },
        content = content
    )
}

@Composable
fun AppStartPage(
    showWelcome: Boolean,
    onShowMainActivity: () -> Unit,
    onHideSplashScreen: () -> Unit,
    showFirstNecessaryFragment: () -> Unit
) {
    // The activity is needed as the view model store owner and for finishAffinity; a host that is
    // not a ComponentActivity fails this cast.
    val context = LocalActivity.current as ComponentActivity
    val scope = rememberCoroutineScope()
    // Remembered, so the setting is read once and stays fixed for the life of this composition.
    val useAnimatedSplashScreen = remember { DataPathDefault.useSplashScreenAnimation(context) }

    // Scoped to the activity rather than the nav entry, so other screens in the same activity
    // share this instance.
    val loginModel: PhoneConfirmationModel = viewModel(viewModelStoreOwner = context)
    val clinicManager = remember { ClinicRepository.getInstance(context) }
    val database = remember { ApplicationDataManager.getInstance(context).database }

    val clinics by clinicManager.clinics.collectAsState()
    val isClinicsLoading by clinicManager.isLoading.collectAsState()
    val error by clinicManager.error.collectAsState()

    var initCompleted by remember { mutableStateOf(false) }
    var clinicsLoaded by remember { mutableStateOf(false) }
    var splashTimedOut by remember { mutableStateOf(false) }
    var isStarted by remember { mutableStateOf(false) }
    // With no animated splash there is nothing to wait for, so this gate starts open.
    var animationComplete by remember { mutableStateOf(!useAnimatedSplashScreen) }
    val navController = rememberNavController()
    // The lambda is remembered without keys, so it keeps the context, scope, navController and
    // callbacks from the first composition; later changes to those parameters are not seen.
    val startBusinessLogic = remember {
        {
            val authManager = ApplicationDataManager.getInstance(context).authManager
            // With a signed-in user, startup runs in the composition's coroutine scope and is
            // cancelled if this page leaves composition.
            if (authManager.hasUser) {
                scope.launch {
                    runAppStartBusinessLogic(
                        utils = authManager,
                        navController = navController,
                        activity = context,
                        showFirstNecessaryFragment = showFirstNecessaryFragment,
                        onHideSplashScreen = onHideSplashScreen,
                        loginModel = loginModel
                    )
                }
            } else {
                // Without a user, any leftover main user record is cleared before the first screen
                // is shown.
                if (database.mainUser != null)
                    ApplicationDataManager.getInstance(context).remove(context)

                showFirstNecessaryFragment()
                onHideSplashScreen()
            }
        }
    }

    // initCompleted is set only after both calls return, so the start gate waits for settings to
    // finish loading.
    LaunchedEffect(Unit) {
        ServiceHelper.StartService(context, AuthorizationCheckerService::class.java, null)

        SettingsManager.loadSettingsAndSaveInDb(context)

        initCompleted = true
    }

    LaunchedEffect(Unit) {
        // After SPLASH_SCREEN_TIMEOUT_MS (3000 ms) the splash is hidden whether or not loading has finished. The static
        // splash shows its logo and text only after this point.
        delay(StartActivity.SPLASH_SCREEN_TIMEOUT_MS)

        // This flag only changes what the static splash draws; the animated splash ignores it.
        splashTimedOut = true
        onHideSplashScreen()
    }

    // clinicsLoaded only ever moves to true and is never reset; an empty list leaves it false, so
    // startup keeps waiting.
    LaunchedEffect(clinics) {
        if (clinics.isNotEmpty())
            clinicsLoaded = true
    }

    // Reruns on either key. An error arriving after clinics have loaded is ignored, while an error
    // with no clinics yet hides the splash and opens the error page.
    LaunchedEffect(error, clinicsLoaded) {
        if (!clinicsLoaded && error != null) {
            onHideSplashScreen()

            navController.navigateTopLevel(AppStartErrorRoute)
        }
    }

    // Starts once clinics and settings are loaded and the splash animation has finished.
    LaunchedEffect(clinicsLoaded, initCompleted, animationComplete) {
        // Each key change reruns this effect; isStarted ensures startup logic runs at most once,
        // whether from here or from the retry on the error page.
        if (clinicsLoaded && initCompleted && !isStarted && animationComplete) {
            isStarted = true

            startBusinessLogic()
        }
    }

    // Only true triggers navigation; a false value leaves the current route alone.
    LaunchedEffect(showWelcome) {
        if (showWelcome)
            navController.navigateTopLevel(WelcomeRoute)
    }

    NavHost(
        navController = navController,
        startDestination = AppStartRoute
    ) {
        // On leaving the splash, the animated version fades over 750 ms and the static one slides
        // out horizontally.
        composable<AppStartRoute>(
            exitTransition = {
                if (useAnimatedSplashScreen) {
                    fadeOut(tween(750))
                } else {
                    slideOutHorizontally()
                }
            }
        ) {
            if (useAnimatedSplashScreen) {
                // The callback opens the last gate of the start effect; the splash reports loading
                // state but does not decide when startup runs.
                SplashScreenAnimation(
                    isClinicsLoading = isClinicsLoading,
                    onAnimationComplete = {
                        animationComplete = true
                    }
                )
            } else {
                Box(
                    modifier = Modifier
                        .background(colorResource(R.color.colorSplashBackground))
                        .padding(15.dp)
                        .fillMaxSize()
                    ,
                    contentAlignment = Alignment.TopStart
                ) {
                    // Before the 3000 ms timeout, this box draws only the splash background
                    // colour.
                    if (splashTimedOut) {
                        Image(
                            painter = painterResource(id = R.drawable.logo_alpha),
                            contentDescription = null,
                            modifier = Modifier
                                .size(172.dp)
                                .align(Alignment.Center)
                        )
                        SplashScreenInfoText(
                            isClinicsLoading = isClinicsLoading,
                            modifier = Modifier
                                .padding(bottom = 15.dp)
                                .align(Alignment.BottomCenter)
                        )
                    }
                }
            }
        }
        slideTransitionComposable<AppStartErrorRoute>(disabled = useAnimatedSplashScreen) {
            // The retry calls the same remembered startup lambda as the normal path, so both lead
            // to the same flow.
            AppInitFailedPage(
                // isStarted also guards the start gate above, which reruns once clinics load
                onInitSuccess = { if (!isStarted) { isStarted = true; startBusinessLogic() } }
            )
        }
        slideTransitionComposable<WelcomeRoute>(disabled = useAnimatedSplashScreen) {
            // Finishing the welcome page goes straight to the caller's main-activity callback
            // without further checks here.
            WelcomePage(
                onDone = onShowMainActivity
            )
        }
        slideTransitionComposable<PasswordRoute>(disabled = useAnimatedSplashScreen) {
            // onSuccess expects String values under token, password and phone; a missing key or a
            // value of another type throws. Going back closes every activity in the task through
            // finishAffinity, and logout clears the stored data before showing the first screen
            // again.
            PasswordPage(
                onSuccess = {
                    val token = it["token"]!! as String
                    val password = it["password"]!! as String
                    val phone = it["phone"]!! as String

                    ApplicationDataManager.getInstance(context).authManager
                        .updateAccount(phone, password, token)

                    showFirstNecessaryFragment()
                },
                onNavigateBack = {
                    context.finishAffinity()
                },
                onLogout = {
                    ApplicationDataManager.getInstance(context).remove(context)
                    showFirstNecessaryFragment()
                }
            )
        }
    }
}
