/*
 * Adds the profile section to an outer navigation graph as one destination that hosts its own
 * nested NavHost with string routes. Every view model is scoped to the hosting activity, so a
 * value set before navigating, such as the selected user, the opened document or the chosen
 * policy, is read by the target page. A start destination from the navigation model other than
 * "profile" is opened once the nested graph exists. Two broadcast receivers refresh policy data or
 * request contract signing, and local flags drive the logout and family-member removal dialogs.
 */
package ru.jalnezo.simedpatientcommon.profile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.serialization.Serializable
import ru.jalnezo.simedpatientcommon.core.api.requests.SignPersonDogovorRequestType
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.ProfileNavigationModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.dialogs.LogoutDialog
import ru.jalnezo.simedpatientcommon.profile.dms.DMSEdit
import ru.jalnezo.simedpatientcommon.profile.dms.DMSViewModel
import ru.jalnezo.simedpatientcommon.ui.ConfirmationDialog
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator

/**
 * Serializable object used as the type-safe route key for this destination in the outer graph.
 */
@Serializable
object ProfileRoute

// Функции-помощники для навигации

/**
 * Функция для перехода на страницу профиля из любых мест.
 */
fun NavController.navigateToProfile(navOptions: NavOptions) {
    this.navigate(ProfileRoute, navOptions)
}

/**
 * onLogout runs after a confirmed logout and also when ProfilePage reports the profile as deleted;
 * navigateToAddProfile is passed through to ProfilePage unchanged.
 */
fun NavGraphBuilder.ProfileScreen(
    onLogout: () -> Unit,
    navigateToAddProfile: () -> Unit
) {
    composable<ProfileRoute> {
        // The activity must be a ComponentActivity or this cast throws; scoping models to it lets
        // them outlive this destination and share state with other screens using the same owner.
        val viewModelStoreOwner = LocalActivity.current as ComponentActivity

        val navModel = viewModel<ProfileNavigationModel>(viewModelStoreOwner)
        // This nested controller is separate from the outer one and only knows the string routes
        // declared in the NavHost below.
        val navController = rememberNavController()
        val startDestination by navModel.startDestination.collectAsState()

        val userModel = viewModel<UserDataViewModel>(viewModelStoreOwner)
        val contractDocModel = viewModel<DocumentViewModel>(viewModelStoreOwner)
        val docModel = viewModel<IdentityDocumentViewModel>(viewModelStoreOwner)
        val dmsModel = viewModel<DMSViewModel>(viewModelStoreOwner)

        ExitAppBackHandler()

        //region navigation

        LaunchedEffect(startDestination) {
            // "profile" is already the nested start, so only other routes trigger navigation; the
            // effect restarts whenever startDestination changes, and the model is asked to reset
            // its destination after navigating.
            if (startDestination != "profile") {
                // This waits until the NavHost below has set up its graph on navController, then
                // pauses briefly before navigate is called.
                navController.currentBackStackEntryFlow.first()
                // The NavHost is composed only once currentUser is non-null, so this wait also
                // covers the loading period.
                delay(50)
                navController.navigate(startDestination)
                navModel.resetDestination()
            }
        }

        //endregion

        //region current user flow

        val currentUser by userModel.currentUser.collectAsState()

        //endregion

        //region dialogs

        var showLogoutDialog by remember { mutableStateOf(false) }

        // The first lambda confirms: the flag is cleared before onLogout runs. The second only
        // closes the dialog.
        if (showLogoutDialog) {
            LogoutDialog(
                {
                    showLogoutDialog = false
                    onLogout()
                },
                { showLogoutDialog = false }
            )
        }

        var showDeleteFamilyMemberDialog by remember { mutableStateOf(false) }

        // On accept the stack is first popped back to "profile", keeping that entry, so the
        // removed member's info page is gone before the removal is requested.
        if (showDeleteFamilyMemberDialog) {
            ConfirmationDialog(
                title = "Исключение из профиля",
                message = "Вы действительно хотите исключить пациента из вашего профиля?",
                onAccept = {
                    navController.popBackStack("profile", false)
                    userModel.removeCurrentFamilyMember()

                    showDeleteFamilyMemberDialog = false
                },
                onDismiss = { showDeleteFamilyMemberDialog = false }
            )
        }

        //endregion

        //region receivers

        // Один и тот же приёмник регистрируется при возобновлении и снимается при паузе
        val dmsResultReceiver = remember {
            // Remembered so that the same instance is registered on resume and unregistered on
            // pause; currentUser is read when the broadcast arrives, and 0 is sent when no user is
            // loaded.
            object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    dmsModel.update(currentUser?.PatientId ?: 0)
                }
            }
        }

        // The data is refreshed on every resume before registering, so changes broadcast while the
        // screen was paused and the receiver was off are still picked up.
        LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
            dmsModel.update(currentUser?.PatientId ?: 0)

            // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action to the receiver.
            ContextCompat.registerReceiver(
                viewModelStoreOwner,
                dmsResultReceiver,
                IntentFilter("ru.jalnezo.simedpatientcommon.SEND_DMS_DATA_RESULT"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }

        LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) {
            viewModelStoreOwner.unregisterReceiver(dmsResultReceiver)
        }

        //endregion

        //region DMS

        LaunchedEffect(currentUser) {
            // No request is made while the user is null; the effect reruns each time currentUser
            // changes, for example after setCurrentUser when a profile is opened.
            currentUser?.run {
                dmsModel.getUserDMSPolicies(this)
            }
        }

        //endregion

        DisposableEffect(Unit) {
            // Registered once when this destination enters composition and unregistered in
            // onDispose when it leaves, so each registration is matched by one removal. Each
            // broadcast starts a signing request for the current user with the fixed code and the
            // request type shown.
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    userModel.signContractForCurrentUser(
                        code = "0000",
                        requestType = SignPersonDogovorRequestType.request
                    )
                }
            }

            // Регистрация с поддержкой Android 13+
            ContextCompat.registerReceiver(
                viewModelStoreOwner,
                receiver,
                IntentFilter("ru.jalnezo.simedpatientcommon.models.documents.DOCUMENT_FILE_MISSING"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )

            onDispose {
                viewModelStoreOwner.unregisterReceiver(receiver)
            }
        }

        // Until a user is loaded only the indicator is shown, so no nested graph or nested
        // navigation exists yet.
        if (currentUser == null) {
            FullScreenLoadingIndicator()
        } else {
            NavHost(
                navController,
                startDestination = "profile",
                modifier = Modifier.background(Color.White)
            ) {
                // Each callback stores its selection in a shared model before navigating, because
                // the target page reads it from that model.
                composable(route = "profile") {
                    ProfilePage(
                        navigateToProfileInfo = {
                            userModel.setCurrentUser(it)
                            navController.navigate("profile_info")
                        },
                        navigateToAddProfile = navigateToAddProfile,
                        navigateToEditIdentityDoc = {
                            docModel.setCurrentUser(userModel.mainUser.value!!.PatientId)
                            docModel.setIdentityDocumentResultListener { actionStatus ->
                                when (actionStatus) {
                                    // Only Success pops back to the profile list; any other status
                                    // leaves the identity document page open.
                                    ActionStatus.Success -> {
                                        navController.popBackStack("profile", false)
                                    }

                                    else -> {}
                                }
                            }
                            navController.navigate("identity_document")
                        },
                        onLogout = { showLogoutDialog = true },
                        onProfileDeleted = onLogout
                    )
                }

                // Shows the user set by setCurrentUser in the profile list; the document callback
                // opens the contract with that user's PatientId before showing "contract_view".
                composable(route = "profile_info") {
                    ProfileInfoPage(
                        onShowDocument = {
                            contractDocModel.openDocument(it, currentUser!!.PatientId)
                            navController.navigate("contract_view")
                        },
                        onShowDeleteProfileDialog = { showDeleteFamilyMemberDialog = true },
                        navigateBack = {
                            navController.popBackStack("profile_info", false)
                        },
                        navigateToEditIdentityDoc = {
                            docModel.setCurrentUser(it)
                            navController.navigate("identity_document")
                        },
                        navigateToEditDMS = {
                            dmsModel.setCurrentPolicy(it)
                            navController.navigate("dms_view")
                        }
                    )
                }

                // Content comes from ComposableSingletonsProfileNavigation; callers set the
                // current user on docModel before navigating here.
                composable(
                    route = "identity_document",
                    content = ComposableSingletonsProfileNavigation.identityDocumentDestination
                )

                // Reached only after contractDocModel.openDocument has been called from the
                // profile info page.
                composable(
                    route = "contract_view",
                    content = ComposableSingletonsProfileNavigation.pdfViewerDestination
                )

                // Edits the policy set by dmsModel.setCurrentPolicy before navigating here;
                // finishing pops one entry.
                composable(route = "dms_view") {
                    DMSEdit { navController.popBackStack() }
                }
            }
        }
    }
}
