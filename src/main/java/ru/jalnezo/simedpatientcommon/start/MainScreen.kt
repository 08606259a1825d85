/*
 * Hosts the signed-in app shell: a modal drawer built from TopLevelDestination, a Scaffold with a
 * top bar, and one NavHost holding every section. All view models come from the activity's store,
 * so dialogs and screens that ask for them the same way share one instance for the activity's
 * life. Top-level navigation goes through appState, guarded by the menu lock flag from
 * AppStateViewModel. Notification extras are routed to their page both for the starting intent and
 * for every later intent. A floating bottom bar is drawn over the main page.
 */
package ru.jalnezo.simedpatientcommon.start

import android.content.Intent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.util.Consumer
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.branches.BranchesRoute
import ru.jalnezo.simedpatientcommon.clinics.branches.BranchesScreen
import ru.jalnezo.simedpatientcommon.clinics.branches.navigateToMap
import ru.jalnezo.simedpatientcommon.clinics.clientCard.ClientCardScreen
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.RegulatoryDocsScreen
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.WorkersScreen
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.navigateToWorker
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.navigateToWorkers
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRScreen
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsScreen
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordScreen
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.navigateToReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.faq.FAQScreen
import ru.jalnezo.simedpatientcommon.clinics.faq.navigateToProblemMessages
import ru.jalnezo.simedpatientcommon.clinics.promotion.PromotionScreen
import ru.jalnezo.simedpatientcommon.clinics.promotion.PromotionViewModel
import ru.jalnezo.simedpatientcommon.clinics.promotion.navigateToPromotionView
import ru.jalnezo.simedpatientcommon.clinics.service.ServicesScreen
import ru.jalnezo.simedpatientcommon.clinics.service.navigateToDoctor
import ru.jalnezo.simedpatientcommon.clinics.service.navigateToService
import ru.jalnezo.simedpatientcommon.core.AppStateViewModel
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.isRouteInHierarchy
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.ProfileNavigationModel
import ru.jalnezo.simedpatientcommon.core.models.ReceptionRecordManagementViewModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.rememberAppState
import ru.jalnezo.simedpatientcommon.mainScreen.FloatingNavigationBar
import ru.jalnezo.simedpatientcommon.mainScreen.MainPage
import ru.jalnezo.simedpatientcommon.mainScreen.MainPageRoute
import ru.jalnezo.simedpatientcommon.mainScreen.ReceptionRecordBottomSheet
import ru.jalnezo.simedpatientcommon.navigation.TopLevelDestination
import ru.jalnezo.simedpatientcommon.notifications.ui.NotificationsScreen
import ru.jalnezo.simedpatientcommon.notifications.ui.navigateToNotificationMessages
import ru.jalnezo.simedpatientcommon.profile.IdentityDocumentScreen
import ru.jalnezo.simedpatientcommon.profile.ProfileScreen
import ru.jalnezo.simedpatientcommon.profile.SetIdentityDocumentDialogs
import ru.jalnezo.simedpatientcommon.profile.dialogs.UserSelectDialogs
import ru.jalnezo.simedpatientcommon.profile.dms.DMSViewModel
import ru.jalnezo.simedpatientcommon.profile.navigateToIdentityDocument
import ru.jalnezo.simedpatientcommon.profile.newProfile.AddFamilyProfile
import ru.jalnezo.simedpatientcommon.profile.newProfile.navigateToAddProfile
import ru.jalnezo.simedpatientcommon.questionnaires.QuestionnairesScreen
import ru.jalnezo.simedpatientcommon.taxCerts.TaxCertsScreen
import ru.jalnezo.simedpatientcommon.taxCerts.TaxationRequestViewModel
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler

/**
 * Подпись пункта бокового меню.
 */
@StringRes
private fun TopLevelDestination.labelId(): Int = when (this) {
    // The when has no else branch, so adding a TopLevelDestination fails to compile until it gets
    // a label here.
    TopLevelDestination.MAIN -> R.string.nav_main
    TopLevelDestination.BRANCHES -> R.string.nav_branches
    TopLevelDestination.WORKERS -> R.string.nav_workers
    TopLevelDestination.SERVICES -> R.string.nav_services
    TopLevelDestination.BARCODE -> R.string.nav_client_card
    TopLevelDestination.EMR -> R.string.nav_emr
    TopLevelDestination.RECEPTIONS -> R.string.nav_receptions
    TopLevelDestination.PROFILE -> R.string.nav_profile
    TopLevelDestination.NOTIFICATIONS -> R.string.nav_notifications
    TopLevelDestination.FAQ -> R.string.nav_faq
    TopLevelDestination.TAXATION -> R.string.nav_taxation
    TopLevelDestination.QUESTIONNAIRES -> R.string.nav_questionnaires
    TopLevelDestination.REGUL_DOCS -> R.string.nav_regul_docs
}

/**
 * Основной экран приложения: боковое меню, верхняя панель, плавающая нижняя панель и один NavHost со
 * всеми разделами. Сюда же приходят переходы из уведомлений (extras интента).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    drawerHeader: @Composable () -> Unit = navDrawerHeader,
    clientCardView: @Composable (UserDataModel?) -> Unit = clientCardContent,
) {
    // Requires a ComponentActivity host: it serves as the view model store owner and provides
    // addOnNewIntentListener. The cast throws if there is no activity or it is of another type.
    val activity = LocalActivity.current as ComponentActivity
    // This scope belongs to the composition. Drawer animations and the delayed booking dialog are
    // launched in it and are cancelled when MainScreen leaves composition.
    val scope = rememberCoroutineScope()
    // A single NavController is created here and shared by appState and every section, so there is
    // one back stack.
    val navController = rememberNavController()

    // The setting is read once and remembered, so a change takes effect only when the screen is
    // composed again.
    val useMainScreen = remember { DataPathDefault.useMainScreen(activity) }
    // 0 в настройках означает, что филиал не закреплён
    val singleBranch = remember { DataPathDefault.branchIdLoadFromXml(activity).takeIf { it > 0 } }
    val appState = rememberAppState(navController, singleBranch != null)

    // Every model below is scoped to the activity rather than to a NavHost entry, so the same
    // instance is reached from any page and from the dialogs composed below.
    val appStateModel: AppStateViewModel = viewModel(viewModelStoreOwner = activity)
    val userModel: UserDataViewModel = viewModel(viewModelStoreOwner = activity)
    // consentModel and taxationRequestModel are used here only to register and unregister their
    // receivers.
    val consentModel: UserConsentViewModel = viewModel(viewModelStoreOwner = activity)
    val taxationRequestModel: TaxationRequestViewModel = viewModel(viewModelStoreOwner = activity)
    val recordManagementModel: ReceptionRecordManagementViewModel = viewModel(viewModelStoreOwner = activity)
    val selectUserModel: SelectUserViewModel = viewModel(viewModelStoreOwner = activity)
    val docModel: IdentityDocumentViewModel = viewModel(viewModelStoreOwner = activity)
    val dmsModel: DMSViewModel = viewModel(viewModelStoreOwner = activity)
    val profileNavigationModel: ProfileNavigationModel = viewModel(viewModelStoreOwner = activity)
    val promotionModel: PromotionViewModel = viewModel(viewModelStoreOwner = activity)

    // These flows control the drawer: whether swiping opens it, whether menu navigation is
    // allowed, and the message shown while it is not.
    val gesturesEnabled by appStateModel.navDrawerGesturesEnabled.collectAsState()
    val navMenuEnabled by appStateModel.navMenuEnabled.collectAsState()
    val navLockMessage by appStateModel.navLockMessage.collectAsState()
    val showBottomNavBar by appStateModel.showBottomNavBar.collectAsState()
    val activeUser by userModel.activeUser.collectAsState()
    // unreadCount comes from the notifications model held by appState, not from an activity-scoped
    // view model.
    val unreadCount by appState.notificationsModel.unreadCount.collectAsState()
    val recordForReview by appState.recordForReview.collectAsState()

    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Holds the drawable id shown on the top-bar notifications button. It starts as ic_notif and
    // is reassigned by updateNotificationsIcon when unreadCount changes.
    val notificationsIcon = remember { mutableIntStateOf(R.drawable.ic_notif) }
    // Null means no booking dialog. A date string opens the "you are booked" dialog below until it
    // is dismissed.
    val confirmedRecordDate = remember { mutableStateOf<String?>(null) }
    // Extras of the starting intent are handled once, not again after recreation.
    var startExtrasHandled by rememberSaveable { mutableStateOf(false) }

    // Разделы меню, выключенные настройками клиники, не показываются
    val drawerDestinations = remember {
        // The filter runs once per composition. MAIN follows useMainScreen, three sections follow
        // their clinic setting, and the rest always stay. Example: with UseMedicalRecords off, EMR
        // is missing from the drawer but can still be reached through calls such as navigateToEMR
        // from notifications.
        appState.topLevelDestinations.filter {
            when (it) {
                TopLevelDestination.MAIN -> useMainScreen
                TopLevelDestination.EMR -> SettingsManager.getBooleanOption(activity, SettingType.UseMedicalRecords)
                TopLevelDestination.TAXATION -> SettingsManager.getBooleanOption(activity, SettingType.UseTaxationRequests)
                TopLevelDestination.QUESTIONNAIRES -> SettingsManager.getBooleanOption(activity, SettingType.UseQuestionary)
                else -> true
            }
        }
    }

    // While the menu is locked (e.g. a DMS policy is being sent) navigation only shows the lock message.
    val navigateTo: (TopLevelDestination) -> Unit = { destination ->
        if (navMenuEnabled) {
            // Closing animates, so it runs in a coroutine. Navigation starts at once without
            // waiting for the drawer to close.
            scope.launch { closeDrawer(drawerState) }
            appState.navigateToTopLevelDestination(destination)
        } else
            navLockMessage?.let { Toast.makeText(activity, it, Toast.LENGTH_SHORT).show() }
    }
    // Makes the main user current in userModel, clears dmsModel's current policy, records
    // "dms_view" in profileNavigationModel, then opens PROFILE. With no main user, the current
    // user is left unchanged.
    val navigateToEditDMS: () -> Unit = {
        userModel.mainUser.value?.let { userModel.setCurrentUser(it.PatientId) }
        dmsModel.setCurrentPolicy(null)
        profileNavigationModel.rememberDestination("dms_view")
        appState.navigateToTopLevelDestination(TopLevelDestination.PROFILE)
    }
    // The identity document page opens for the main user. With no main user, docModel keeps
    // whatever user it had.
    val navigateToEditIdentityDoc: () -> Unit = {
        userModel.mainUser.value?.let { docModel.setCurrentUser(it.PatientId) }
        navController.navigateToIdentityDocument()
    }

    // The three models' receivers are registered while MainScreen is in composition and removed on
    // dispose. The Unit key means this happens once, not on every recomposition.
    DisposableEffect(Unit) {
        userModel.registerReceivers()
        consentModel.registerReceivers()
        taxationRequestModel.registerReceivers()
        onDispose {
            userModel.unregisterReceivers()
            consentModel.unregisterReceivers()
            taxationRequestModel.unregisterReceivers()
        }
    }

    // Runs again on each activeUser change, so recordManagementModel follows the active patient.
    LaunchedEffect(activeUser) {
        setCurrentUserIfPresent(recordManagementModel, activeUser)
    }

    // Keyed on the count, so the icon is recomputed only when the number of unread notifications
    // changes.
    LaunchedEffect(unreadCount) {
        updateNotificationsIcon(unreadCount, notificationsIcon)
    }

    // Notification taps: the extras of the starting intent and of every later intent open their page.
    DisposableEffect(appState) {
        // Each intent later delivered to the activity passes its extras to showTargetView. The
        // listener is removed when appState changes or the screen leaves composition.
        val listener = Consumer<Intent> { intent -> appState.showTargetView(activity, intent.extras) }
        activity.addOnNewIntentListener(listener)
        onDispose { activity.removeOnNewIntentListener(listener) }
    }
    // The starting intent is handled at most once per saved state. Because the flag is
    // rememberSaveable, activity recreation does not route the same extras again.
    LaunchedEffect(appState) {
        if (!startExtrasHandled) {
            // Waits until the NavHost has set its graph and shows its start page.
            navController.currentBackStackEntryFlow.first()
            startExtrasHandled = true
            appState.showTargetView(activity, activity.intent.extras)
        }
    }

    // Dialogs observed through activity-scoped view models; the sign-request listener is set here too.
    UserSelectDialogs(navController)
    // Both dialog hosts get the NavController so their actions can navigate.
    SetIdentityDocumentDialogs(navController)

    // The sheet shows while appState holds a record for review. The pair supplies the record and
    // the patient barcode used to open it in receptions, and dismissing resets the state, which
    // hides the sheet.
    recordForReview?.let { (record, barcode) ->
        ReceptionRecordBottomSheet(
            record = record,
            onDismiss = { appState.resetRecordForReview() },
            onNavigateToRecord = {
                appState.navigateToReceptions(record.medorgId, record.internetEntryGUID, barcode, true)
            }
        )
    }

    // Both dismissing and OK only clear the date; the dialog has no other action.
    confirmedRecordDate.value?.let { date ->
        AlertDialog(
            onDismissRequest = { confirmedRecordDate.value = null },
            confirmButton = {
                TextButton(onClick = { confirmedRecordDate.value = null }, content = okButtonText)
            },
            title = { Text("Вы записаны на приём $date") },
            text = plansChangedText
        )
    }

    // gesturesEnabled governs only swiping the drawer open. The menu button below checks
    // navMenuEnabled separately.
    ModalNavigationDrawer(
        drawerState = drawerState,
        gesturesEnabled = gesturesEnabled,
        drawerContent = {
            ModalDrawerSheet {
                // The item list scrolls, so every entry stays reachable on short screens.
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    drawerHeader()
                    // Each item is marked selected through isRouteInHierarchy against its
                    // section's route class.
                    val currentDestination = appState.currentDestination
                    drawerDestinations.forEach { destination ->
                        NavigationDrawerItem(
                            label = { Text(stringResource(destination.labelId())) },
                            icon = { Icon(painterResource(destination.iconId), null, Modifier.padding(2.dp)) },
                            selected = currentDestination.isRouteInHierarchy(destination.route),
                            onClick = { navigateTo(destination) },
                            modifier = Modifier.padding(horizontal = 12.dp)
                        )
                    }
                }
            }
        }
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = appBarTitle,
                    navigationIcon = {
                        IconButton(
                            onClick = {
                                if (navMenuEnabled)
                                    scope.launch { toggleDrawer(drawerState) }
                                else
                                    navLockMessage?.let { Toast.makeText(activity, it, Toast.LENGTH_SHORT).show() }
                            },
                            content = menuIcon
                        )
                    },
                    actions = {
                        IconButton(onClick = { navigateTo(TopLevelDestination.NOTIFICATIONS) }) {
                            // Reading intValue here recomposes the icon whenever the state holder
                            // changes.
                            Icon(painterResource(notificationsIcon.intValue), null)
                        }
                    }
                )
            }
        ) { padding ->
            Box(
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize()
            ) {
                // The start destination follows useMainScreen: MainPageRoute when enabled,
                // BranchesRoute otherwise. Most sections register their own destinations through
                // the screen functions called in this builder.
                NavHost(
                    navController = navController,
                    startDestination = if (useMainScreen) MainPageRoute else BranchesRoute,
                    modifier = Modifier.fillMaxSize()
                ) {
                    // ExitAppBackHandler is enabled only while the drawer is closed. While the
                    // drawer is open, back is left to the handler at the end of this function.
                    composable<MainPageRoute>(enterTransition = SlideTransition(disabled = useMainScreen)) {
                        // Двойное нажатие "назад" на главной странице закрывает приложение
                        ExitAppBackHandler(enabled = drawerState.isClosed, isMainScreen = true)
                        // MainPage gets lambdas rather than the NavController. A promotion is
                        // stored in the activity-scoped promotionModel before the promotion page
                        // opens.
                        MainPage(
                            navigateTo = navigateTo,
                            navigateToRecord = { appState.navigateToReceptionRecord() },
                            navigateToMap = { navController.navigateToMap(it) },
                            navigateToDoctorServices = { navController.navigateToDoctor(it.id) },
                            navigateToService = { serviceId, doctorId -> navController.navigateToService(serviceId, doctorId) },
                            navigateToWorker = { workerId, branchId -> navController.navigateToWorker(workerId, branchId) },
                            navigateToEditDMS = navigateToEditDMS,
                            navigateToEditIdentityDoc = navigateToEditIdentityDoc,
                            showPromotions = true,
                            onShowPromotion = {
                                promotionModel.setSelectedPromotion(it)
                                navController.navigateToPromotionView()
                            },
                            singleBranch = singleBranch
                        )
                    }
                    // On the branches pages, booking passes the branch id. The calls from
                    // MainPage, workers and receptions start without one.
                    BranchesScreen(
                        navController = navController,
                        navigateToRecord = { branchId -> appState.navigateToReceptionRecord(branchId) },
                        navigateToEditDMS = navigateToEditDMS,
                        singleBranch = singleBranch,
                        branchAdditionalInfo = null,
                        branchBottomInfo = null,
                        showPromotionsOnBranchPage = true,
                        showPromotionsOnMainPage = true
                    )
                    // The card content comes from the clientCardView parameter, which defaults to
                    // clientCardContent.
                    ClientCardScreen(clientCardView)
                    RegulatoryDocsScreen()
                    WorkersScreen(navController) { appState.navigateToReceptionRecord() }
                    // Booking from services goes straight through navController with clinic and
                    // branch ids, not through appState.
                    ServicesScreen(
                        navigateToRecord = { clinicId, branchId -> navController.navigateToReceptionRecord(clinicId, branchId) },
                        navigateToDoctor = { _, branchId, doctorId -> navController.navigateToDoctor(doctorId, branchId) },
                        navigateToWorkers = { _, branchId, doctorId -> navController.navigateToWorkers(branchId, doctorId) },
                        navigateToService = { _, branchId, doctorId, serviceId ->
                            navController.navigateToService(serviceId, doctorId, branchId)
                        },
                        navigateToMainPage = { appState.navigateToTopLevelDestination(TopLevelDestination.MAIN) },
                        navigateBack = { navController.popBackStack() }
                    )
                    EMRScreen()
                    ReceptionRecordsScreen { appState.navigateToReceptionRecord() }
                    // After a successful booking, the app switches to RECEPTIONS and then opens
                    // the confirmation dialog with the returned date through confirmedRecordDate.
                    ReceptionRecordScreen(
                        onRecordChainSuccess = { date ->
                            appState.navigateToTopLevelDestination(TopLevelDestination.RECEPTIONS)
                            // The dialog waits for the page change to finish.
                            scope.launch { delayThenSetConfirmedRecordDate(date, confirmedRecordDate) }
                        },
                        onExit = { navController.popBackStack() }
                    )
                    // A tap on a FAQ problem opens its messages page by problem id.
                    FAQScreen { problemId -> navController.navigateToProblemMessages(problemId) }
                    PromotionScreen(
                        navigateBack = { navController.popBackStack() },
                        navigateToRecordPage = { appState.navigateToReceptionRecord() }
                    )
                    // For a reception notification, a missing or non-numeric objectId is passed as
                    // -1 and a missing barcode as an empty string.
                    NotificationsScreen(
                        navigateToRecord = { appState.navigateToReceptionRecord() },
                        navigateToReceptionRecords = { appState.navigateToTopLevelDestination(TopLevelDestination.RECEPTIONS) },
                        navigateToEMR = { appState.navigateToTopLevelDestination(TopLevelDestination.EMR) },
                        navigateToProfile = { appState.navigateToTopLevelDestination(TopLevelDestination.PROFILE) },
                        navigateToNotificationMessages = { navController.navigateToNotificationMessages() },
                        navigateToReception = { notification ->
                            appState.navigateToReceptionByDocumentId(
                                activity,
                                notification.clinicId,
                                notification.objectId?.toIntOrNull() ?: -1,
                                notification.userBarcode ?: "",
                                true
                            )
                        },
                        navigateToTaxation = { appState.navigateToTopLevelDestination(TopLevelDestination.TAXATION) }
                    )
                    // StartActivity is launched with NEW_TASK and CLEAR_TASK, which clears the
                    // current task, so back cannot return to this screen after logout.
                    ProfileScreen(
                        onLogout = {
                            // Full local wipe, then the app starts over from the start screen.
                            ApplicationDataManager.getInstance(activity).remove(activity)
                            userModel.clear()
                            activity.startActivity(
                                Intent(activity, StartActivity::class.java)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            )
                        },
                        navigateToAddProfile = { navController.navigateToAddProfile() }
                    )
                    IdentityDocumentScreen()
                    // addFamilyMember returns the new member's id. The form is popped before the
                    // authorization dialog is shown, so the dialog appears over the previous page.
                    AddFamilyProfile { newUser ->
                        // The new member waits for the clinic's authorization in the dialog.
                        val userId = userModel.addFamilyMember(newUser)
                        navController.popBackStack()
                        selectUserModel.showUserAuthDialog(userId)
                    }
                    QuestionnairesScreen()
                    TaxCertsScreen()
                }

                // The floating bar shows only when AppStateViewModel allows it and the current
                // destination matches MainPageRoute. It is drawn over the NavHost, aligned to the
                // bottom of the padded area.
                if (showBottomNavBar && appState.currentDestination.isRouteInHierarchy(MainPageRoute::class)) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = 15.dp)
                    ) {
                        // It uses the same navigateTo, so the menu lock also applies to its
                        // buttons.
                        FloatingNavigationBar(navigateTo)
                    }
                }
            }
        }
    }

    // Declared after the content, so back closes an open drawer first.
    BackHandler(enabled = drawerState.isOpen) {
        // Closing animates, so it is launched in the screen's coroutine scope.
        scope.launch { closeDrawer(drawerState) }
    }
}
