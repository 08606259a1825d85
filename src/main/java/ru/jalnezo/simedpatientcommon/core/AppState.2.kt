package ru.jalnezo.simedpatientcommon.core

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import kotlin.reflect.KClass
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsViewModel
import ru.jalnezo.simedpatientcommon.core.models.ProfileNavigationModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.notifications.ui.NotificationDialogViewModel
import ru.jalnezo.simedpatientcommon.notifications.ui.NotificationsViewModel

/** True, если в иерархии назначения есть переданный маршрут. */
fun NavDestination?.isRouteInHierarchy(route: KClass<*>): Boolean =
    this?.hierarchy?.any { it.hasRoute(route) } ?: false

/**
 * Must run inside a ComponentActivity, because the cast of LocalActivity.current throws otherwise.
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
    // Each viewModel() call returns the instance held by the current ViewModelStoreOwner, so the
    // same models are reused across recompositions.
    val profileNavigationModel: ProfileNavigationModel = viewModel()
    val EMRModel: EMRViewModel = viewModel()
    val receptionRecordsModel: ReceptionRecordsViewModel = viewModel()
    val notificationsModel: NotificationsViewModel = viewModel()
    val notificationsDialogModel: NotificationDialogViewModel = viewModel()
    //БД
    val database = remember { ApplicationDataManager.getInstance(context).database  }

    // This is keyed only on navController. A new AppState, with clinic and branch ids read again
    // from XML, is built only when the controller changes, and a later change of isSingleBranch is
    // not picked up.
    return remember(navController) {
        AppState(
            clinicId = DataPathDefault.clinicIdLoadFromXml(context),
            branchId = DataPathDefault.branchIdLoadFromXml(context),
            isServiceSingle = isSingleBranch,
            database = database,
            navController = navController,
            userDataViewModel = userDataViewModel,
            profileNavigationModel = profileNavigationModel,
            emrViewModel = EMRModel,
            receptionRecordsViewModel = receptionRecordsModel,
            notificationsModel = notificationsModel,
            notificationsDialogViewModel = notificationsDialogModel
        )
    }
}
