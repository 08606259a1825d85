/*
 * Builds the notifications section of the navigation graph and the NavController helpers that open
 * it. The list destination holds its own inner NavHost with list, detail (info/{id}) and
 * add-profile pages. Every view model is scoped to the hosting activity, so values set here before
 * calling an outer navigate callback stay in the same instances after this destination is left.
 * Tapping a notification either opens its detail page in the inner host or hands it to the outer
 * messages route, and detail actions switch the active user before leaving for records, medical
 * documents, profile or taxation.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.navigation.navigation
import androidx.navigation.toRoute
import kotlinx.coroutines.delay
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.RecordSourceType
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.constants.ApplicationNotificationType
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.PromotionRecordType
import ru.jalnezo.simedpatientcommon.core.models.ProfileNavigationModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.dialogs.SelectUserContext
import ru.jalnezo.simedpatientcommon.profile.newProfile.AddProfile
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment
import ru.jalnezo.simedpatientcommon.taxCerts.TaxationListViewModel
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler

/**
 * Always marks the list as top level and requires explicit options, unlike the overload below.
 */
fun NavController.navigateToNotifications(navOptions: NavOptions) =
    navigate(NotificationsListRoute(isTopLevel = true), navOptions)

/**
 * isTopLevel ends up in ExitAppBackHandler on the list screen, so the caller decides how back
 * behaves there.
 */
fun NavController.navigateToNotifications(isTopLevel: Boolean, navOptions: NavOptions? = null) =
    navigate(NotificationsListRoute(isTopLevel = isTopLevel), navOptions)

/**
 * The list destination reads openNotification and, when it is above zero, pushes that
 * notification's detail page onto its inner stack.
 */
fun NavController.navigateToNotification(notificationId: Int, navOptions: NavOptions? = null) =
    navigate(NotificationsListRoute(isTopLevel = true, openNotification = notificationId), navOptions)

/**
 * NotificationsMessagesRoute is passed as a value, so it carries no arguments and the target has
 * to get its data from shared state.
 */
fun NavController.navigateToNotificationMessages(navOptions: NavOptions? = null) =
    navigate(NotificationsMessagesRoute, navOptions)

/**
 * The callbacks leave this graph for other features; the notification screens themselves only
 * prepare activity-scoped view models before calling them.
 */
fun NavGraphBuilder.NotificationsScreen(
    navigateToRecord: () -> Unit,
    navigateToReceptionRecords: () -> Unit,
    navigateToEMR: () -> Unit,
    navigateToProfile: () -> Unit,
    navigateToNotificationMessages: () -> Unit,
    navigateToReception: (notification: NotificationApp) -> Unit,
    navigateToTaxation: () -> Unit
) {
    // Entering the graph without arguments lands on NotificationsListRoute built with its default
    // values.
    navigation<NotificationsRoute>(
        startDestination = NotificationsListRoute()
    ) {

        composable<NotificationsListRoute> { navBackStackEntry ->
            val argument = remember(navBackStackEntry) { navBackStackEntry.toRoute<NotificationsListRoute>() }
            // Throws if the current activity is absent or is not a ComponentActivity, since the
            // result is both the view model store owner and the Context for toasts and database
            // access.
            val context = LocalActivity.current as ComponentActivity
            // This inner controller is separate from the outer NavController; list, info and
            // add_profile exist only inside the NavHost below.
            val destination = rememberNavController()

            // View models are shared with the hosting activity
            val dataViewModel: NotificationsViewModel = viewModel(viewModelStoreOwner = context)

            // Any other screen that gets these models from the same activity sees the values
            // written by the callbacks below.
            val userModel: UserDataViewModel = viewModel(viewModelStoreOwner = context)
            val recordModel: ReceptionRecordViewModel = viewModel(viewModelStoreOwner = context)
            val recordsModel: ReceptionRecordsViewModel = viewModel(viewModelStoreOwner = context)
            val emrModel: EMRViewModel = viewModel(viewModelStoreOwner = context)
            val profileModel: ProfileNavigationModel = viewModel(viewModelStoreOwner = context)
            val taxationModel: TaxationListViewModel = viewModel(viewModelStoreOwner = context)
            val dialogModel: NotificationDialogViewModel = viewModel(viewModelStoreOwner = context)

            // Read in the record callback with !!, so starting a record with no active user
            // throws.
            val user by userModel.activeUser.collectAsState()

            // Carries the notification from onRecord to the NextFragment callback; while it is
            // null that callback does nothing.
            var selectedNotification by remember { mutableStateOf<NotificationApp?>(null) }

            ExitAppBackHandler(argument.isTopLevel)

            // Runs on every resume, including a return from the screens reached through the outer
            // callbacks, so the list is reloaded each time.
            LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
                dataViewModel.updateAllNotifications()
            }

            // Keyed on the id, so it fires again only when the id changes. For id 42 it waits 250
            // ms and then the inner stack becomes list then info/42, so back goes to the list.
            LaunchedEffect(argument.openNotification) {

                if (argument.openNotification > 0) {
                    delay(250)

                    destination.navigate("info/${argument.openNotification}")
                }
            }

            val navigateToAddProfile: () -> Unit = {
                destination.navigate("add_profile")
            }

            // SelectUserContext hands two actions to its content: showUserSelectDialog, used by
            // onRecord, and showAuthDialog, used after a profile is added.
            SelectUserContext(
                navigateToAddProfile = navigateToAddProfile,
                nextFragment = NextFragment {
                    selectedNotification?.let {
                        // The remote message id is passed both to the notifications model and to
                        // startRecord.
                        dataViewModel.onStartRecord(user!!, it.remoteMessageId)
                        // recordObjectType goes through PromotionRecordType.fromInt to give the
                        // record type.
                        recordModel.startRecord(
                            context,
                            PromotionRecordType.fromInt(it.recordObjectType),
                            it.recordObjectID,
                            RecordSourceType.Notification,
                            it.remoteMessageId
                        ) {
                            // The completion callback may run off the main thread, so the outer
                            // navigation is posted to the UI thread.
                            context.runOnUiThread {
                                navigateToRecord()
                            }
                        }
                    }
                },
            ) { showUserSelectDialog, showAuthDialog ->

                NavHost(
                    navController = destination,
                    startDestination = "list",
                    modifier = Modifier.background(Color.White)
                ) {

                    // Enter slides in from half the width and pop exit slides out to half the
                    // width; the info route uses the same set.
                    composable(
                        route = "list",
                        enterTransition = {
                            slideInHorizontally(initialOffsetX = { it / 2 }) + fadeIn()
                        },
                        exitTransition = {
                            slideOutHorizontally() + fadeOut()
                        },
                        popEnterTransition = {
                            slideInHorizontally() + fadeIn()
                        },
                        popExitTransition = {
                            slideOutHorizontally(targetOffsetX = { it / 2 }) + fadeOut()
                        }
                    ) {
                        NotificationsListPage { notification ->

                            val notificationType = ApplicationNotificationType.getValue(notification.objectType)
                            // A reminder is marked read and stored in the dialog model before the
                            // outer messages route opens, so it never reaches the inner detail
                            // page; every other type opens info with its id.
                            if (notificationType == ApplicationNotificationType.ReceptionRecordReminder) {
                                dataViewModel.readNotification(notification.notificationId)

                                dialogModel.setData(notification)

                                navigateToNotificationMessages()
                            } else {
                                destination.navigate("info/${notification.notificationId}")
                            }
                        }
                    }

                    // The id is typed as Int; if the argument is missing the page gets -1.
                    composable(
                        route = "info/{id}",
                        arguments = listOf(navArgument("id") { type = NavType.IntType }),
                        enterTransition = {
                            slideInHorizontally(initialOffsetX = { it / 2 }) + fadeIn()
                        },
                        exitTransition = {
                            slideOutHorizontally() + fadeOut()
                        },
                        popEnterTransition = {
                            slideInHorizontally() + fadeIn()
                        },
                        popExitTransition = {
                            slideOutHorizontally(targetOffsetX = { it / 2 }) + fadeOut()
                        },
                    ) { backStackEntry ->

                        val id = backStackEntry.arguments?.getInt("id") ?: -1

                        // Each show callback follows the same order: switch the user matched by
                        // the notification, set the target item on a shared model, then navigate
                        // out.
                        NotificationPage(
                            id = id,
                            onDelete = { notification ->
                                destination.popBackStack()
                                dataViewModel.deleteNotifications(listOf(notification))
                                context.runOnUiThread {
                                    // Shown on the UI thread after the page is popped and the
                                    // delete is requested.
                                    Toast.makeText(context, "Сообщение удалено", Toast.LENGTH_SHORT).show()
                                }
                            },
                            onRecord = {
                                selectedNotification = it
                                showUserSelectDialog()
                            },
                            onReview = navigateToReception,
                            onShowRecord = { notification, dialog ->

                                if (notification.userBarcode != null) {
                                    // The barcode is resolved to a local user id; only a positive
                                    // id changes the active user, otherwise the current user is
                                    // kept.
                                    val id = userModel.getUserIdByBarcode(notification.userBarcode)
                                    if (id > 0) {
                                        userModel.setActiveUser(id)
                                    }
                                }

                                recordsModel.setInitialItemId(notification.objectId, dialog)

                                navigateToReceptionRecords()
                            },
                            onShowEMR = { notification ->

                                try {
                                    // Any exception inside this try block is ignored, so
                                    // navigateToEMR still runs even if switching the user or the
                                    // lookup fails.
                                    if (notification.userBarcode != null) {
                                        val id = userModel.getUserIdByBarcode(notification.userBarcode)
                                        if (id > 0) {
                                            userModel.setActiveUser(id)
                                        }
                                    }

                                    if (notification.objectId != null) {
                                        // Maps the document guid to its reception guid; with no
                                        // match the EMR tab and initial item are left as they
                                        // were.
                                        ApplicationDataManager.getInstance(context).database.getReceptionGuidByDocumentGuid(notification.objectId)?.let {
                                            emrModel.setCurrentTab(0)
                                            emrModel.setInitialItemId(it)
                                        }
                                    }
                                } catch (_: Exception) {
                                }

                                navigateToEMR()
                            },
                            onShowContract = { notification ->
                                if (notification.userBarcode != null) {
                                    val id = userModel.getUserIdByBarcode(notification.userBarcode)
                                    if (id > 0) {
                                        // Unlike the other callbacks this uses setCurrentUser, and
                                        // profile_info is remembered only when a user matched;
                                        // otherwise the profile opens without it.
                                        userModel.setCurrentUser(id)

                                        profileModel.rememberDestination("profile_info")
                                    }
                                }

                                navigateToProfile()
                            },
                            onShowTaxation = { notification ->
                                if (notification.userBarcode != null) {
                                    // The certificate is set from objectId even when no user
                                    // matched the barcode.
                                    val id = userModel.getUserIdByBarcode(notification.userBarcode)
                                    if (id > 0) {
                                        userModel.setActiveUser(id)
                                    }
                                }

                                taxationModel.setCurrentCert(notification.objectId)

                                navigateToTaxation()
                            }
                        )
                    }

                    // Reached only from the add-profile action that SelectUserContext is given
                    // above.
                    composable("add_profile") {
                        AddProfile({ newUser ->
                            val userId = userModel.addFamilyMember(newUser)
                            // The id returned by addFamilyMember is handed straight to the auth
                            // dialog before this page pops back to where it was opened.
                            showAuthDialog(userId)
                            destination.popBackStack()
                        })
                    }
                }
            }
        }

        // Reached from the reminder branch of the list, which calls setData on the activity-scoped
        // NotificationDialogViewModel just before navigating here.
        composable<NotificationsMessagesRoute>(content = ComposableSingletonsNotificationsNavigationKt.notificationDialogDestination)
    }
}
