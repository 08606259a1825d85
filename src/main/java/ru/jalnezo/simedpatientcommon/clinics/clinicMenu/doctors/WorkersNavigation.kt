/*
 * Registers the two worker destinations in the navigation graph, with the helpers that open them.
 * navigateToWorkers reloads the activity-scoped WorkersViewModel before navigating, and the info
 * page reads its worker from that same model. Both pages book through rememberWorkerRecord, which
 * chains patient selection into the record wizard. The info page also looks up the worker's
 * nearest free day when the worker has not been checked yet.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import kotlinx.serialization.Serializable
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.RecordSourceType
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.FreeDaysAllMedicByWorkersForServicesRequest
import ru.jalnezo.simedpatientcommon.core.entities.PromotionRecordType
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/**
 * The workers of a branch (0 = all branches), filtered by the speciality doctorId (0 = none).
 */
@Serializable
data class WorkersRoute(
    val clinicId: Int,
    val branchId: Int = 0,
    val doctorId: Int = 0,
)

/**
 * The worker to show, and the branch that is sent in its free-day request.
 */
@Serializable
data class WorkerInfoRoute(
    val workerId: Int,
    val branchId: Int = 0,
)

/**
 * Opens the list of all branches with no speciality filter; because branchId is 0, back on that
 * page exits the app.
 */
fun NavController.navigateToWorkers(navOptions: NavOptions) = navigateToWorkers(0, 0, navOptions)

fun NavController.navigateToWorkers(branchId: Int, doctorId: Int = 0, navOptions: NavOptions? = null) {
    // The activity-scoped model is reloaded before navigating, so the page opens on this branch.
    val context = context as ComponentActivity
    /**
     * The NavController's context must be a ComponentActivity or the cast throws;
     * ViewModelProvider(activity) gives the same instance that viewModel(activity) returns on the
     * pages.
     */
    ViewModelProvider(context)[WorkersViewModel::class].update(branchId, doctorId)
    navigate(WorkersRoute(DataPathDefault.clinicIdLoadFromXml(context), branchId, doctorId), navOptions)
}

fun NavController.navigateToWorker(workerId: Int, branchId: Int = 0, navOptions: NavOptions? = null) =
    navigate(WorkerInfoRoute(workerId, branchId), navOptions)

/**
 * Jumps to the first item without animation, so it must be called from a coroutine.
 */
suspend fun LazyListState.ScrollListToStart() = scrollToItem(0)

fun NavGraphBuilder.WorkersScreen(
    navController: NavController,
    navigateToRecord: () -> Unit
) {
    composable<WorkersRoute> {
        val (clinicId, branchId, doctorId) = it.toRoute<WorkersRoute>()
        val activity = LocalActivity.current as ComponentActivity
        val recordModel: ReceptionRecordViewModel = viewModel(activity)
        val isRecordStarting by recordModel.isRecordStarting.collectAsState()
        val onRecord = rememberWorkerRecord(navigateToRecord)
        // Back leaves the app only from the top-level list of all branches.
        ExitAppBackHandler(branchId == 0)
        // Tapping a worker opens its info page with the list's branch, so the free day is looked
        // up in the same branch.
        WorkersListPage(clinicId, branchId, doctorId, isRecordStarting, onRecord) { worker ->
            navController.navigateToWorker(worker.workerId, branchId)
        }
    }
    composable<WorkerInfoRoute> {
        val route = it.toRoute<WorkerInfoRoute>()
        val activity = LocalActivity.current as ComponentActivity
        val workersModel: WorkersViewModel = viewModel(activity)
        // Keyed by workerId only, so the lookup runs once per route; a later reload of the list
        // does not replace this worker.
        val worker = remember(route.workerId) { workersModel.getWorker(route.workerId) }
        val onRecord = rememberWorkerRecord(navigateToRecord)
        // A worker opened from the list already knows its nearest day; others look it up here.
        val freeDay by produceState<FreeDay?>(null, worker) {
            // freeDay stays null when there is no worker or the worker was already checked; a
            // failed request still sets a value, because loadFreeDay catches exceptions.
            if (worker != null && !worker.freeDayChecked) value = loadFreeDay(activity, worker, route.branchId)
        }
        if (worker == null)
            // A worker that is neither in the loaded list nor stored locally gets a placeholder.
            PlaceholderText("Нет данных", Modifier.fillMaxSize().wrapContentSize())
        else
            WorkerInfo(worker, freeDay, true, onRecord) { navController.popBackStack() }
    }
}

/**
 * Books the worker: once a patient is picked, the record wizard opens with the worker preset.
 */
@Composable
private fun rememberWorkerRecord(navigateToRecord: () -> Unit): suspend (WorkerDataModel) -> Unit {
    val activity = LocalActivity.current as ComponentActivity
    val recordModel: ReceptionRecordViewModel = viewModel(activity)
    val selectUserModel: SelectUserViewModel = viewModel(activity)
    // Remembered per navigateToRecord, so recomposition keeps the same lambda; the view models it
    // uses are activity-scoped.
    return remember(navigateToRecord) {
        { worker ->
            selectUserModel.showSelectUser {
                recordModel.startRecord(activity, PromotionRecordType.Worker, worker.workerId, RecordSourceType.Worker, 0) {
                    // Navigation is posted to the UI thread, whichever thread the start callback
                    // runs on.
                    activity.runOnUiThread { navigateToRecord() }
                }
            }
        }
    }
}

/**
 * Only the first working day of the first entry in the response is read.
 */
private suspend fun loadFreeDay(activity: ComponentActivity, worker: WorkerDataModel, branchId: Int): FreeDay =
    try {
        val rsp = ApiClient.getService(activity).getFirstFreeDayForWorkerAndServices(
            FreeDaysAllMedicByWorkersForServicesRequest(worker.medorgId, branchId, 0, worker.workerId, 0, emptyList())
        )
        val day = rsp.workerWorkingDaysList.firstOrNull()?.workingDayList?.firstOrNull()?.freeDay
        // An empty list at either level gives the no-records text with false; a found day is
        // reformatted into the nearest-record text with true.
        if (day == null) FreeDay("Записи на ближайшее время нет", false, null)
        else FreeDay("Ближайшая запись на ${DateUtils.reformatDate(day)}", true, null)
    } catch (e: Exception) {
        // Any exception gives an empty text and false, with the error message in the third
        // argument.
        FreeDay("", false, "Не удалось загрузить расписание")
    }
