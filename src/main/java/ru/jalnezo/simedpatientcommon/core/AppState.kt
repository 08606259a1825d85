/*
 * Central navigation and notification routing for the Compose app: AppState wraps a
 * NavHostController together with the shared view models and the database, and rememberAppState
 * builds one instance per nav controller. Section switches go through
 * navigateToTopLevelDestination, and most other navigation paths in the class end up calling it.
 * Notification payloads arrive as a Bundle in showTargetView. readArguments parses them into a
 * private NotificationData holder, and they are then dispatched by type. Many targets first seed a
 * view model with an initial item, the active user or dialog data, so the screen opens on the
 * right item. Records that need a review dialog are published through recordForReview instead of
 * being navigated to, and resetRecordForReview clears them again.
 */
package ru.jalnezo.simedpatientcommon.core

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.navOptions
import androidx.navigation.compose.currentBackStackEntryAsState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.clinics.branches.navigateToBranch
import ru.jalnezo.simedpatientcommon.clinics.branches.navigateToBranches
import ru.jalnezo.simedpatientcommon.clinics.clientCard.navigateToClientCard
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.navigateToRegulatoryDocs
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.navigateToWorkers
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.navigateToEMR
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.navigateToReceptionRecords
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.navigateToReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.faq.navigateToFAQ
import ru.jalnezo.simedpatientcommon.clinics.faq.navigateToProblemMessages
import ru.jalnezo.simedpatientcommon.clinics.faq.navigateToProblems
import ru.jalnezo.simedpatientcommon.clinics.service.navigateToServices
import ru.jalnezo.simedpatientcommon.core.constants.ApplicationNotificationType
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.models.ProfileNavigationModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.mainScreen.MainPageRoute
import ru.jalnezo.simedpatientcommon.navigation.TopLevelDestination
import ru.jalnezo.simedpatientcommon.notifications.ui.NotificationDialogViewModel
import ru.jalnezo.simedpatientcommon.notifications.ui.NotificationsViewModel
import ru.jalnezo.simedpatientcommon.notifications.ui.navigateToNotification
import ru.jalnezo.simedpatientcommon.notifications.ui.navigateToNotificationMessages
import ru.jalnezo.simedpatientcommon.notifications.ui.navigateToNotifications
import ru.jalnezo.simedpatientcommon.profile.navigateToProfile
import ru.jalnezo.simedpatientcommon.questionnaires.navigateToQuestionnaires
import ru.jalnezo.simedpatientcommon.taxCerts.navigateToTaxation
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.compose.rememberNavController
import kotlin.reflect.KClass
import ru.jalnezo.simedpatientcommon.DataPathDefault

/**
 * Holds the clinic and branch ids read at creation plus the shared view models; every navigation
 * helper below acts on the single navController passed in.
 */
@Suppress("CompositionLocalAllowlist")
class AppState(
    val medorgId: Int,
    val branchId: Int,
    val isSingleBranch: Boolean,

    val db: DBHelper,
    val navController: NavHostController,
    val userModel: UserDataViewModel,

    val profileModel: ProfileNavigationModel,
    val emrModel: EMRViewModel,
    val recordsModel: ReceptionRecordsViewModel,
    val notificationsModel: NotificationsViewModel,
    val notificationsDialogModel: NotificationDialogViewModel,

    ) {
    /**
     * Used only for the delayed EMR tab reset; it is not tied to any lifecycle, so a launched job
     * still runs after the screen is left.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    val topLevelDestinations: List<TopLevelDestination> = TopLevelDestination.entries

    /**
     * Holds the reception record and client barcode waiting for a review dialog; null means no
     * dialog is pending, and showReceptionRecord sets it only when withDialog is true.
     */
    private val _recordForReview = MutableStateFlow<Pair<ReceptionRecord, String>?>(null)
    val recordForReview: StateFlow<Pair<ReceptionRecord, String>?> = _recordForReview.asStateFlow()

    fun resetRecordForReview() {_recordForReview.value = null }

    /**
     * Reading this inside a composable subscribes to the back stack, so callers recompose whenever
     * the current destination changes.
     */
    val currentDestination: NavDestination?
        @Composable get() = navController
            .currentBackStackEntryAsState().value?.destination

    val currentTopLevelDestination: TopLevelDestination?
        @Composable get() {
            // Matches only the exact current destination, not its parents, so a screen nested
            // under a section yields null here, unlike isRouteInHierarchy.
            return TopLevelDestination.entries.firstOrNull { topLevelDestination ->
                currentDestination?.hasRoute(topLevelDestination.route) == true
            }
        }

    /**
     * MAIN is handled by popping the stack; every other destination is navigated to with the
     * shared options built below.
     */
    fun navigateToTopLevelDestination(topLevelDestination: TopLevelDestination) {
        // Возврат на главную страницу
        if (topLevelDestination == TopLevelDestination.MAIN) {
            // A missing back stack entry counts as already being on the main page, so nothing is
            // popped; otherwise the stack is popped back to MainPageRoute while keeping it, and no
            // new navigation follows.
            val isTopLevelDestination = navController.currentBackStackEntry?.destination?.hasRoute(MainPageRoute::class) ?: true
            if (!isTopLevelDestination)
                navController.popBackStack(MainPageRoute, inclusive = false)
            return
        }
        // make sure that entire nav backstack is correctly cleared based on the user's selected destination.
        val isPopUp = navController.currentBackStackEntry?.destination.isRouteInHierarchy(topLevelDestination.route)
        // Each section switch pops back to the graph's start destination and uses launchSingleTop,
        // so sections do not pile up on the stack and reselecting the current one does not push a
        // duplicate.
        val topLevelNavOptions = if (isPopUp)
            navOptions {
                popUpTo(navController.graph.findStartDestination().id)
                launchSingleTop = true
            }
        else
            navOptions{
                popUpTo(navController.graph.findStartDestination().id) {}
                launchSingleTop = true
            }
        // When leaving or reselecting the EMR section, its view model is switched back to tab 0
        // after a 250 ms delay on the background scope, while the navigation below proceeds at
        // once.
        if (navController.currentBackStackEntry?.destination.isRouteInHierarchy(TopLevelDestination.EMR.route)) {
            scope.launch {
                delay(250)
                emrModel.setCurrentTab(0)
            }
        }

        when (topLevelDestination) {
            // With a single branch the list is skipped and the branch screen opens directly for
            // this AppState's branchId.
            TopLevelDestination.BRANCHES -> {
                if (!isSingleBranch)
                    navController.navigateToBranches(topLevelNavOptions)
                else
                    navController.navigateToBranch(branchId, topLevelNavOptions)
            }
            TopLevelDestination.WORKERS -> navController.navigateToWorkers(topLevelNavOptions)
            TopLevelDestination.SERVICES -> navController.navigateToServices(0, topLevelNavOptions)
            TopLevelDestination.BARCODE -> navController.navigateToClientCard(topLevelNavOptions)
            TopLevelDestination.EMR -> {
                navController.navigateToEMR(topLevelNavOptions)
            }
            TopLevelDestination.RECEPTIONS -> {
                navController.navigateToReceptionRecords(topLevelNavOptions)
            }
            TopLevelDestination.PROFILE -> navController.navigateToProfile(topLevelNavOptions)
            TopLevelDestination.NOTIFICATIONS -> navController.navigateToNotifications(topLevelNavOptions)
            TopLevelDestination.FAQ -> navController.navigateToFAQ(topLevelNavOptions)
            // Never reached, because MAIN returns early above; the branch keeps the when
            // exhaustive over the enum.
            TopLevelDestination.MAIN -> {}
            TopLevelDestination.TAXATION -> {
                navController.navigateToTaxation(topLevelNavOptions)
            }
            TopLevelDestination.QUESTIONNAIRES -> navController.navigateToQuestionnaires(topLevelNavOptions)
            TopLevelDestination.REGUL_DOCS -> navController.navigateToRegulatoryDocs(topLevelNavOptions)
        }
    }

    /**
     * The annotation adds a no-argument overload for Java callers, which passes branchId 0.
     */
    @JvmOverloads
    fun navigateToReceptionRecord(branchId:Int = 0) {
        // Pops back to MainPageRoute but keeps it, so going back from the record screen returns to
        // the main page.
        val navOpts = navOptions {
            popUpTo(MainPageRoute)
            launchSingleTop = true
        }
        navController.navigateToReceptionRecord(branchId, navOpts)
    }

    /**
     * Unpacks the parsed notification fields into the public overload.
     */
    private fun navigateToReceptions(n: NotificationData, needOpen:Boolean) {
        navigateToReceptions(n.clinicId, n.objectId, n.userBarcode, needOpen)
    }

    /**
     * Seeds the receptions list with the record to focus on and whether to open it, and switches
     * the active user by barcode. Any exception there is swallowed, so the receptions section
     * still opens.
     */
    fun navigateToReceptions(clinicId:Int, recordId:String?, userBarcode:String?, needOpen:Boolean) {
        try {
            recordId?.let { recordsModel.setInitialItemId(it, needOpen) }
            userBarcode?.let {userModel.setActiveUser(userModel.getUserIdByBarcode(it))}
        } catch (_ex: java.lang.Exception) {

        }
        navigateToTopLevelDestination(TopLevelDestination.RECEPTIONS)
    }

    /**
     * Entry point for notification taps. A null or unreadable bundle makes this a no-op.
     * Notification types are checked before the object type. The outer catch drops every failure,
     * including those from the !! operators below, which leaves the user on the current screen.
     */
    fun showTargetView(context: ComponentActivity, arguments: Bundle?) {
        val n = readArguments(arguments) ?: return

        try {
            if (n.notificationType == NotificationType.SignContractResult) {
                // перейти в ЛК, если указан пользователь - сделать его текущим
                if (n.userBarcode != null) {
                    // The user is made current only for a positive id. The profile sub-destination
                    // is remembered only when a barcode was sent, but the profile section opens in
                    // both cases.
                    val id = userModel.getUserIdByBarcode(n.userBarcode!!)
                    if (id > 0)
                        userModel.setCurrentUser(id)
                    profileModel.rememberDestination("profile_info")
                }
                navigateToTopLevelDestination(TopLevelDestination.PROFILE)
                return
            }
            // A reception document signing result opens the receptions section focused on the
            // notification's record with needOpen set, and skips the object type dispatch below.
            if (n.notificationType == NotificationType.SignReceptionDocumentResult) {
                navigateToReceptions(n, true)
                // перейти к списку осмотров, но без вопроса открывать осмотр
                return
            }
            when (n.objectType) {
                ApplicationNotificationType.SiMedMobileProblem -> {
                    try {
                        // A numeric objectId such as "42" opens message thread 42, and a
                        // non-numeric one such as "abc" falls back to the problems list. A null
                        // objectId throws a different exception, which only the outer catch
                        // handles.
                        navController.navigateToProblemMessages(n.objectId!!.toLong())
                    } catch (e:NumberFormatException) {
                        navController.navigateToProblems()
                    }
                }

                ApplicationNotificationType.reception_record -> navigateToReceptions(n, false)
                ApplicationNotificationType.emr_documents -> {
                    n.objectId?.let {
                        emrModel.setInitialItemId(it)

                    }
                    n.userBarcode?.let {userModel.setActiveUser(userModel.getUserIdByBarcode(it))}
                    navigateToTopLevelDestination(TopLevelDestination.EMR)
                }
                ApplicationNotificationType.notification, ApplicationNotificationType.DocumentForReviewAdvanced -> {
                    try {
                        // Looks up the local copy by the remote message id and opens the first
                        // match; an empty result, a bad id or a null id all land on the
                        // notifications list instead.
                        val item = db.ReadNotificationsAtRemoteMessageId(n.objectId!!.toInt()).get(0)
                        navController.navigateToNotification(item.notificationId)
                    }catch (_ex: Exception) {
                        navController.navigateToNotifications(false)
                    }
                }
                // Routing depends on which ids the payload carries; see
                // goToReceptionRecordByDocumentId.
                ApplicationNotificationType.DocumentForReview -> {
                    // открываем форму с осмотром для просмотра и подписи
                    goToReceptionRecordByDocumentId(context, n)
                }

                ApplicationNotificationType.ReceptionRecordReminder -> {
                    // The locally stored notification is used when present. Without it, a
                    // non-positive remote id goes to the notifications list. Otherwise the
                    // notification is fetched remotely, and the dialog opens back on the UI thread
                    // with the result.
                    val entity = db.getNotificationByObjectId(n.objectId)
                    if (entity != null)
                        goToReceptionReminderDialog(entity)
                    else
                        if (n.remoteNotificationId <= 0) {
                            goToReceptionReminderDialog(null)
                        }
                        else
                            notificationsModel.preloadNotification(n.remoteNotificationId, n.userBarcode!!) { remoteItem ->
                                context.runOnUiThread { goToReceptionReminderDialog(remoteItem) }
                            }
                }

                else -> {}
            }
        } catch (e: Exception) {
            // на всякий случай не показывать ошибку
        }
    }

    /**
     * Accepts two key layouts: target_type with target_id, where a notification type ordinal may
     * also be given, or objectType with objectId as strings. A parse failure in either layout
     * returns null rather than partial data.
     */
    private fun readArguments(arguments: Bundle?): NotificationData? {
        if (arguments == null)
            return null
        val result = NotificationData()
        try {
            // getInt gives -1 when target_type is absent; when the lookup yields null, the
            // string-based keys are tried instead.
            result.objectType = ApplicationNotificationType.getValue(arguments.getInt("target_type", -1))
            if (result.objectType == null) {
                val targetValue = arguments.getString("objectType", "")
                // A missing objectType key gives "", and toInt then throws, so the catch below
                // returns null.
                result.objectType = ApplicationNotificationType.getValue(targetValue.toInt())
                if (result.objectType == null)
                    return null
                result.objectId = arguments.getString("objectId")
            }
            else {
                result.objectId = arguments.getString("target_id")
                val notifType = arguments.getInt("notificationType", -1)
                // The ordinal is bounds-checked, so an out-of-range number leaves notificationType
                // null instead of throwing.
                if (notifType >= 0 && notifType < NotificationType.entries.size)
                    result.notificationType = NotificationType.entries[notifType]
            }
            // notificationId arrives as a string. If it is absent the value is -1, but a
            // non-numeric value discards the whole result through the catch.
            val notificationId = arguments.getString("notificationId", "-1")
            result.remoteNotificationId = notificationId.toInt()
            result.notificationId = arguments.getInt("notificationLocalId", -1)
            result.clinicId = arguments.getInt("clinic_id", -1)
            result.userBarcode = arguments.getString("clientCard")
            result.doctorId = arguments.getString("DOC_ID")
            // A missing or non-positive clinic id, such as the default -1, is replaced by the
            // app's own medorgId.
            if (result.clinicId <= 0)
                result.clinicId = medorgId
            return result
        } catch (_ex: Exception) {
            return null
        }
    }
    /**
     * The DOC_ID extra is tried first as the document id, and the record then opens with a review
     * dialog. If DOC_ID is missing or not a number, objectId is used and the dialog is skipped.
     * For example, DOC_ID "17" gives document 17 with a dialog, while no DOC_ID and objectId "23"
     * gives document 23 without one. A null barcode throws at the call and is swallowed by
     * showTargetView.
     */
    private fun goToReceptionRecordByDocumentId(context: ComponentActivity, n: NotificationData) {
        var documentId = -1
        var noDialog = false
        try {
            documentId = n.doctorId!!.toInt()
        } catch (_ex: Exception) {}
        if (documentId < 0) {
            try {
                documentId = n.objectId!!.toInt()
                noDialog = true
            } catch (_ex:Exception) {}
        }
        navigateToReceptionByDocumentId(context, n.clinicId, documentId, n.userBarcode!!, !noDialog)
    }

    /**
     * Mutable holder filled field by field in readArguments; the Int fields start at 0, but
     * readArguments overwrites them with real values or -1 defaults.
     */
    private class NotificationData {
        var objectId: String? = null
        var objectType : ApplicationNotificationType? = null
        var doctorId: String? = null
        var clinicId: Int = 0
        var userBarcode: String? = null
        var notificationId:Int = 0
        var remoteNotificationId:Int = 0
        var notificationType: NotificationType? = null
    }
    /**
     * A non-positive document id, including the -1 left when neither id parsed, does nothing. The
     * record lookup always uses this AppState's branchId. It reports back through a callback,
     * which moves to the UI thread before any navigation or state change.
     */
    fun navigateToReceptionByDocumentId(context: ComponentActivity, clinicId:Int, documentId:Int, barcode:String, withDialog:Boolean) {
        if (documentId > 0)
            recordsModel.getRecordByDocumentId(clinicId, branchId, barcode, documentId) { record ->
                context.runOnUiThread {
                    showReceptionRecord(clinicId, this.branchId, record, barcode, withDialog)
                }
            }
    }
    /**
     * A null entity, from no local record with no remote id or from a null remote result, opens
     * the notifications list. Otherwise the dialog view model is filled before navigating, so the
     * messages screen finds its data.
     */
    private fun goToReceptionReminderDialog(entity: NotificationApp?) {
        if (entity == null) {
            navController.navigateToNotifications(false)
            return
        }
        notificationsDialogModel.setData(entity)
        navController.navigateToNotificationMessages()
    }

    /**
     * A missing record falls back to the receptions section. With withDialog set, the record and
     * barcode are published through recordForReview. Otherwise the receptions list opens focused
     * on the record's internetEntryGUID, with opening requested.
     */
    private fun showReceptionRecord(clinicId:Int, branchId:Int, record: ReceptionRecord?, barcode:String, withDialog:Boolean) {
        if (record == null) {
            navigateToTopLevelDestination(TopLevelDestination.RECEPTIONS)
            return
        }
        if (withDialog) {
            _recordForReview.value = Pair(record, barcode)
        }
        else {
            navigateToReceptions(clinicId, record.internetEntryGUID, barcode, true)
        }
    }
}

/** True, если в иерархии назначения есть переданный маршрут. */
fun NavDestination?.isRouteInHierarchy(route: KClass<*>): Boolean =
    this?.hierarchy?.any { it.hasRoute(route) } ?: false

/**
 * Builds the AppState inside composition, and the host activity must be a ComponentActivity or the
 * cast throws. The view models come from the nearest ViewModelStoreOwner, so other composables
 * asking it for the same type receive the same instances that are shared here.
 */
@Composable
fun rememberAppState(
    navController: NavHostController = rememberNavController(),
    isSingleBranch:Boolean
): AppState {
    // Контекст
    val context = LocalActivity.current as ComponentActivity
    //ViewModel модели
    val userDataViewModel: UserDataViewModel = viewModel()
    val profileNavigationModel: ProfileNavigationModel = viewModel()
    val EMRModel: EMRViewModel = viewModel()
    val receptionRecordsModel: ReceptionRecordsViewModel = viewModel()
    val notificationsModel: NotificationsViewModel = viewModel()
    val notificationsDialogModel: NotificationDialogViewModel = viewModel()
    //БД
    val database = remember { ApplicationDataManager.getInstance(context).database  }

    // The state is rebuilt only when navController changes, so the clinic and branch ids are read
    // through DataPathDefault once per controller, and later changes to them are not picked up.
    return remember(navController) {
        AppState(
            medorgId = DataPathDefault.clinicIdLoadFromXml(context),
            branchId = DataPathDefault.branchIdLoadFromXml(context),
            isSingleBranch = isSingleBranch,
            db = database,
            navController = navController,
            userModel = userDataViewModel,
            profileModel = profileNavigationModel,
            emrModel = EMRModel,
            recordsModel = receptionRecordsModel,
            notificationsModel = notificationsModel,
            notificationsDialogModel = notificationsDialogModel
        )
    }
}
