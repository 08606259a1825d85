/*
 * Defines the multi-step reception booking flow as one outer destination that holds its own nested
 * NavHost of step pages. The outer destination reads clinic and branch ids from its route and
 * shares activity-scoped view models with the steps. ReceptionRecordViewModel keeps a page index
 * and supplies the start and next pages, which are mapped to routes through a lookup table. The
 * goNext and goBack callbacks keep that index and the nested back stack moving together, and the
 * header is driven by whichever step route is current.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.toRoute
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.flow.collectLatest
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.DoctorSelectionPage
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkerSelectionPage
import ru.jalnezo.simedpatientcommon.core.isRouteInHierarchy
import ru.jalnezo.simedpatientcommon.core.models.CreateReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.dms.DMSViewModel

/**
 * Overload for callers without a clinic id: the id comes from DataPathDefault.clinicIdLoadFromXml
 * using the controller's context.
 */
fun NavController.navigateToReceptionRecord(branchId: Int,
                                            navOptions: NavOptions? = null) {
    val clinicId = DataPathDefault.clinicIdLoadFromXml(context)
    this.navigate(ReceptionRecordRoute(clinicId, branchId), navOptions)
}

fun NavController.navigateToReceptionRecord(clinicId: Int,
                                            branchId: Int,
                                            navOptions: NavOptions? = null) {

    this.navigate(ReceptionRecordRoute(clinicId, branchId), navOptions)
}

/**
 * Turns the model's page values into nested routes; a page missing here makes the !! lookups below
 * throw. The two worker pages share one route type and differ only by the branch-selection flag.
 */
private val destinations: Map<RecordPage, Any> = mapOf(
    RecordPage.StartRecord to StartRecordRoute,
    RecordPage.SelectDoctor to SelectDoctorRoute,
    RecordPage.SelectServices to SelectServicesRoute,
    RecordPage.SelectWorker to SelectWorkerRoute(false),
    RecordPage.SelectWorkerAndBranch to SelectWorkerRoute(true),
    RecordPage.SelectDate to SelectDateTimeRoute,
    RecordPage.ConfirmRecord to ConfirmRecordRoute
)

fun NavGraphBuilder.ReceptionRecordScreen(
    onRecordChainSuccess: (String) -> Unit,
    onExit: () -> Unit
) {
    composable<ReceptionRecordRoute> { entry ->
        val args = entry.toRoute<ReceptionRecordRoute>()
        val mMedorgId = args.medorgId
        val mBranchId = args.branchId

        // The view models are scoped to the activity, not to this back stack entry, so their state
        // is shared with other screens using the same owner and outlives this destination.
        val activity = LocalActivity.current as ComponentActivity
        val model: ReceptionRecordViewModel = viewModel(viewModelStoreOwner = activity)
        val modelCreateRecord: CreateReceptionRecordViewModel = viewModel(viewModelStoreOwner = activity) // сбрасывается перед подтверждением записи
        val modelUser: UserDataViewModel = viewModel(viewModelStoreOwner = activity)
        val modelDMS: DMSViewModel = viewModel(viewModelStoreOwner = activity)
        // Стартовый маршрут зависит от стартовой страницы модели
        val startRoute = remember { destinations[model.getStartPage()]!! }

        // отдельный вложенный NavController для шагов
        val nav = rememberNavController()
        val navBackStackEntry by nav.currentBackStackEntryAsState()

        // The index is incremented before getNextPage is read, so the next page is resolved from
        // the updated index. remember keeps one lambda instance across recompositions.
        val goNext: () -> Unit = remember {
            {
                model.incPageIndex()
                nav.navigate(destinations[model.getNextPage()]!!)
            }
        }

        val goBack: () -> Unit = remember {
            {
                // At index 1, back leaves the whole flow through onExit instead of popping the
                // nested stack. Otherwise the index is decremented and one step is popped, so the
                // index and the stack stay in step.
                if (model.getCurrentPageIndex() == 1) {
                    onExit()
                } else {
                    model.decPageIndex()
                    nav.popBackStack()
                }
            }
        }

        // collectLatest cancels an unfinished block when a new user is emitted, and null users are
        // skipped. Keyed on Unit, this runs once per entry into composition.
        LaunchedEffect(Unit) {
            modelUser.activeUser.collectLatest { user ->
                if (user != null)
                    modelDMS.update(user.PatientId)
            }
        }

        // The organization id is always overwritten from the route, but the branch only when the
        // shared model has none yet. For example, a stored branch 5 with route branch 3 stays 5,
        // while a stored 0 becomes 3.
        LaunchedEffect(Unit) {
            model.setMedorganizationId(mMedorgId)
            if (model.branchId.value <= 0) {
                model.setBranchId(mBranchId)
            }
        }

        Column(modifier = Modifier.fillMaxSize())
        {
            // True on every step except confirmation, and also while there is no current entry,
            // because null != true.
            val disableAutoHideProgressLabel =
                navBackStackEntry?.destination?.isRouteInHierarchy(ConfirmRecordRoute::class) != true

            // Подсказка показывается только на стартовой странице
            val showFAQHint = navBackStackEntry
                ?.destination
                ?.isRouteInHierarchy(StartRecordRoute::class) == true
            RecordHeader(disableAutoHideProgressLabel, showFAQHint)
            // Forward navigation slides the new page in from the right edge while the old one
            // slides left by the default half width and fades. Popping reverses this: the previous
            // page enters from the default left offset and the current one leaves half a width to
            // the right with a fade.
            NavHost(
                navController = nav,

                startDestination = startRoute,
                enterTransition = {
                    slideInHorizontally(initialOffsetX = { fullWidth -> fullWidth })
                },
                exitTransition = {
                    slideOutHorizontally() +
                            fadeOut()
                },
                popEnterTransition = {
                    slideInHorizontally()
                },
                popExitTransition = {
                    slideOutHorizontally(targetOffsetX = { fullWidth -> fullWidth / 2 }) +
                            fadeOut()
                }) {
                composable<StartRecordRoute> {
                    ReceptionRecordStartPage(
                        onNext = goNext
                    )
                }
                composable<SelectDoctorRoute> {
                    DoctorSelectionPage(
                        mMedorgId,
                        onNext = goNext,
                        onBack = goBack
                    )
                }
                composable<SelectServicesRoute> {
                    ServiceSelectionPage(
                        onBack = goBack, onNext = goNext
                    )
                }
                // One destination serves both worker pages; the flag is decoded from the route
                // arguments.
                composable<SelectWorkerRoute> { backStackEntry ->
                    val arg = backStackEntry.toRoute<SelectWorkerRoute>()
                    WorkerSelectionPage(
                        useBranchSelect = arg.useBranchSelect, onBack = goBack, onNext = goNext
                    )
                }
                composable<SelectDateTimeRoute> {
                    // The reset runs before goNext on every forward pass from this step, including
                    // when the user returns from confirmation and picks a time again.
                    DateTimeSelectionPage(
                        onBack = goBack, onNext = {
                            modelCreateRecord.reset()
                            goNext()
                        }
                    )
                }
                // Confirmation gets no onNext; the flow finishes only through onRecordChainSuccess
                // or goBack.
                composable<ConfirmRecordRoute> {
                    RecordConfirmationPage(
                        onBack = goBack, onRecordChainSuccess = onRecordChainSuccess
                    )
                }
            }
        }
    }
}
