/*
 * Connects the clinic's doctors-and-services flow to Compose Navigation. NavController extensions
 * prepare activity-scoped view models with a branch, doctor or service, then navigate to a typed
 * route. A NavGraphBuilder extension registers three destinations that read those same view
 * models. Both sides take DoctorsViewModel and DoctorServicesViewModel from the hosting
 * ComponentActivity's store, so the state set before navigate is the state the screen renders. The
 * doctor list and the services screen pass their filter to each other on forward and back moves.
 * The service screen fills ReceptionRecordViewModel, then goes to the record screen once a user is
 * chosen.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler
import ru.jalnezo.simedpatientcommon.ui.animatedTransitionComposable

/**
 * The NavController's context must be a ComponentActivity, or the cast throws ClassCastException.
 * clinicId is read with DataPathDefault.clinicIdLoadFromXml on every call, not passed in.
 */
fun NavController.navigateToServices(branchId: Int = 0, navOptions: NavOptions? = null) {
    val context = context as ComponentActivity
    ViewModelProvider(context)[DoctorsViewModel::class].run {
        // reset() runs before update(branchId) on the shared activity-scoped instance, so the new
        // branch is applied to the model the doctors screen will read.
        reset()
        update(branchId)
    }
    val clinicId = DataPathDefault.clinicIdLoadFromXml(context)
    navigate(DoctorsRoute(clinicId, branchId), navOptions)
}

fun NavController.navigateToDoctor(doctorId: Int, branchId: Int = 0, navOptions: NavOptions? = null) {
    // If getDoctor returns null, the previous selection stays in DoctorServicesViewModel, but
    // navigation still happens with doctorId in the route.
    ApplicationDataManager.getInstance(context).database.getDoctor(doctorId)?.let {
        ViewModelProvider(context as ComponentActivity)[DoctorServicesViewModel::class].setSelectedDoctor(it, branchId)
    }
    val clinicId = DataPathDefault.clinicIdLoadFromXml(context)
    navigate(DoctorServicesRoute(clinicId, branchId, doctorId), navOptions)
}

fun NavController.navigateToService(serviceId: Int, doctorId: Int, branchId: Int = 0, navOptions: NavOptions? = null) {
    ViewModelProvider(context as ComponentActivity)[DoctorServicesViewModel::class].run {
        with (ApplicationDataManager.getInstance(context).database) {
            // Each lookup is independent: a missing doctor or a missing service leaves only that
            // selection unchanged.
            getDoctor(doctorId)?.let { setSelectedDoctor(it, branchId) }
            getService(serviceId)?.let { setSelectedService(it) }
        }
    }
    val clinicId = DataPathDefault.clinicIdLoadFromXml(context)
    navigate(ServiceRoute(clinicId, branchId, doctorId, serviceId), navOptions)
}

/**
 * Ids come from the decoded routes and go to the caller's callbacks, so the caller decides where
 * each action leads.
 */
fun NavGraphBuilder.ServicesScreen(
    navigateToRecord: (clinicId: Int, branchId: Int) -> Unit,
    navigateToDoctor: (clinicId: Int, branchId: Int, doctorId: Int) -> Unit,
    navigateToWorkers: (clinicId: Int, branchId: Int, doctorId: Int) -> Unit,
    navigateToService: (clinicId: Int, branchId: Int, doctorId: Int, serviceId: Int) -> Unit,
    navigateToMainPage: () -> Unit,
    navigateBack: () -> Unit,

) {
    composable<DoctorsRoute> {
        val (clinicId, branchId) = it.toRoute<DoctorsRoute>()

        val context = LocalActivity.current as ComponentActivity
        // Passing the activity as viewModelStoreOwner shares the instances with the NavController
        // extensions above, instead of scoping them per back-stack entry.
        val doctorsModel = viewModel<DoctorsViewModel>(viewModelStoreOwner = context)
        val servicesModel = viewModel<DoctorServicesViewModel>(viewModelStoreOwner = context)

        // The exit-app handler is enabled only when the route holds branchId 0, the default that
        // navigateToServices uses.
        ExitAppBackHandler(branchId == 0)
        // The keys list every captured value, so the lambda is rebuilt when one changes. The
        // doctors filter is copied into servicesModel before navigating.
        val onDoctorClick = remember(servicesModel, doctorsModel, navigateToDoctor, clinicId, branchId) {
            { doctor: DoctorModel ->
                servicesModel.setFilter(doctorsModel.filter.value)
                navigateToDoctor(clinicId, branchId, doctor.id)
            }
        }
        ClinicDoctorsPage(clinicId, branchId, onDoctorClick)
    }
    animatedTransitionComposable<DoctorServicesRoute> {
        val (clinicId, branchId, doctorId) = it.toRoute<DoctorServicesRoute>()

        val context = LocalActivity.current as ComponentActivity
        val doctorsModel = viewModel<DoctorsViewModel>(viewModelStoreOwner = context)
        val servicesModel = viewModel<DoctorServicesViewModel>(viewModelStoreOwner = context)

        val onBack = remember(doctorsModel, servicesModel, navigateBack) {
            {
                // The filter is copied back the other way, so the doctor list reflects any change
                // made on the services screen.
                doctorsModel.setFilter(servicesModel.filter.value)
                navigateBack()
            }
        }
        BackHandler(onBack = onBack)

        // The Int passed by the page is ignored; the route's doctorId is used instead.
        val onWorkersClick = remember(navigateToWorkers, clinicId, branchId, doctorId) {
            { _: Int -> navigateToWorkers(clinicId, branchId, doctorId) }
        }
        val onServiceClick = remember(navigateToService, clinicId, branchId, doctorId) {
            { service: ServiceModel -> navigateToService(clinicId, branchId, doctorId, service.id) }
        }
        DoctorServicesPage(onWorkersClick, onServiceClick, navigateToMainPage)
    }
    animatedTransitionComposable<ServiceRoute> {
        // serviceId is not used here, because the page reads the selection from servicesModel.
        val (clinicId, branchId, doctorId, _) = it.toRoute<ServiceRoute>()

        val context = LocalActivity.current as ComponentActivity
        val servicesModel = viewModel<DoctorServicesViewModel>(viewModelStoreOwner = context)
        val recordModel = viewModel<ReceptionRecordViewModel>(viewModelStoreOwner = context)
        val selectUserModel = viewModel<SelectUserViewModel>(viewModelStoreOwner = context)

        val selectedService = servicesModel.selectedService.collectAsState()
        val selectedDoctor = servicesModel.selectedDoctor.collectAsState()

        // Back clears servicesModel and goes to the main page, not to the previous back-stack
        // entry.
        val onBack = remember(servicesModel, navigateToMainPage) {
            {
                servicesModel.reset()
                navigateToMainPage()
            }
        }
        // selectedService and selectedDoctor are State objects, so reading value inside the lambda
        // gets the selection at click time.
        val onRecordClick = remember(clinicId, branchId, doctorId, selectedService, selectedDoctor, recordModel, selectUserModel, context, navigateToRecord) {
            {
                val valuesPredefined = ReceptionRecordViewModel.PredefinedValues()
                valuesPredefined.medorgId = clinicId
                valuesPredefined.branchId = branchId
                valuesPredefined.doctorId = doctorId
                // reception_kind starts at 1 and becomes 2 only when a service is selected and its
                // serv_type_id is 14. For example, serv_type_id 3 keeps 1, and no selected service
                // also keeps 1.
                valuesPredefined.reception_kind = 1
                selectedService.value?.let {
                    valuesPredefined.services = listOf(it)
                    if (it.serv_type_id == 14)
                        valuesPredefined.reception_kind = 2
                }
                recordModel.apply {
                    // init() runs first, then predefinedValues is assigned, and only then do the
                    // setters and setDefaultServiceKind run.
                    init()
                    predefinedValues = valuesPredefined
                    setMedorganizationId(clinicId)
                    setBranchId(branchId)
                    setSelectedDoctor(selectedDoctor.value)
                    setDefaultServiceKind()
                }
                // runOnUiThread makes navigateToRecord run on the main thread, whichever thread
                // calls back from showSelectUser.
                selectUserModel.showSelectUser { context.runOnUiThread { navigateToRecord(clinicId, branchId) } }
            }
        }
        ServicePage(onBack, onRecordClick)
    }
}

/**
 * Fills all available space with the colorBackgroundGray resource.
 */
@Composable
fun ListBottom() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.colorBackgroundGray))
    )
}
