/*
 * Shows the appointment step where the user picks a worker, optionally choosing a clinic branch
 * first, and hands the choice to the shared reception record state. Both view models are scoped to
 * the activity, so their state outlives this page and is shared with the other record steps. In
 * branch mode, a one-time effect seeds the organization and doctor ids and starts loading
 * branches. When loading ends, a branch is picked, and each branch change reloads the workers. The
 * chosen worker is kept as a local id, where -1 means none; "Далее" writes the branch and worker
 * back, while back navigation clears them.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.WorkerInfo
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.RecordPageHeader
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.cropDropdown
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.TextEdit

@Composable
fun WorkerSelectionPage(useBranchSelect: Boolean = false, onBack: () -> Unit, onNext: () -> Unit) {
    // Hard cast, so this fails if the composition is not hosted in a ComponentActivity.
    val activity = LocalActivity.current as ComponentActivity
    val apiService = remember { ApiClient.getService(activity) }
    // Using the activity as the store owner returns the same instance the other record pages use,
    // so selections made there are visible here.
    val receptionViewModel: ReceptionRecordViewModel = androidx.lifecycle.viewmodel.compose.viewModel(viewModelStoreOwner = activity)
    val viewModel: WorkerSelectionViewModel = androidx.lifecycle.viewmodel.compose.viewModel(viewModelStoreOwner = activity)
    val workersListState by viewModel.workers.collectAsState()
    val branchesListState by viewModel.branches.collectAsState()
    val errorState by viewModel.error.collectAsState()
    val branchesErrorState by viewModel.branchesError.collectAsState()
    val loadingIndicatorState by viewModel.isWorkersLoading.collectAsState()
    val branchLoadingIndicatorState by viewModel.isBranchesLoading.collectAsState()
    // The State holder is kept as well as its value so WorkerItemsContent can be given the live
    // holder rather than a snapshot.
    val doctorIdStateHolder = receptionViewModel.doctorId.collectAsState()
    val doctorIdState by doctorIdStateHolder
    // Remembered once; it serves as the branch fallback when no branch object is selected and is
    // also passed to every worker row.
    val initialSelectedBranchId = remember { receptionViewModel.getInitialSelectedBranchId() }
    // A snapshot taken on first composition; an empty list means no services were selected and
    // makes the worker load fall back to the predefined services.
    val servicesIds = remember { receptionViewModel.selectedServices.value?.map { it.id } ?: emptyList() }
    val branchListExpandedState = remember { mutableStateOf(false) }
    // Starts from the previously chosen worker, or else from the predefined worker id. The button
    // below needs an id above 0, and switching branch sets -1.
    val selectedWorkerIdState = remember { mutableIntStateOf(receptionViewModel.selectedWorker.value?.id ?: receptionViewModel.predefinedValues.workerId) }
    var selectedWorkerId by selectedWorkerIdState
    // Computed once. A missing clinic or branch list gives false, so only a clinic with exactly
    // one branch hides the branch picker.
    val isSingleBranch = remember {
        ClinicRepository.getInstance(activity)
            .getClinic(receptionViewModel.clinicId.value)?.branches?.size == 1
    }
    val workerForProfileState = remember { mutableStateOf<WorkerDataModel?>(null) }
    var workerForProfile by workerForProfileState
    val selectedBranchState = remember { mutableStateOf(receptionViewModel.selectedBranch.value) }
    var selectedBranch by selectedBranchState
    val currentPageIndex = remember { receptionViewModel.getCurrentPageIndex() }
    val serviceKindStepsInfo by receptionViewModel.serviceKindStepsInfo.collectAsState()
    // Remembered without keys, so it keeps the useBranchSelect and onBack seen on first
    // composition. The worker is always cleared, and the branch only in branch mode, so a later
    // visit starts fresh.
    val onHeaderBack = remember {{
        receptionViewModel.setSelectedWorker(null)
        if (useBranchSelect) {
            // сбрасываем выбранное отделение
            receptionViewModel.setSelectedBranch(null)
        }
        onBack()
    }}

    // Routes the system back gesture through the same reset as the header arrow.
    androidx.activity.compose.BackHandler(onBack = onHeaderBack)

    // Keyed on Unit, so it runs once each time this page enters composition.
    LaunchedEffect(Unit) {
        if (useBranchSelect) {
            // Negative predefined doctor ids are clamped, for example -1 becomes 0.
            val preDefinedDoctorId = receptionViewModel.predefinedValues.doctorId.coerceAtLeast(0)
            // A predefined organization id is used only when positive; 0 or below falls back to
            // the id read by DataPathDefault.clinicIdLoadFromXml.
            val predefinedMedorgId = receptionViewModel.predefinedValues.medorgId.takeIf { it > 0 } ?: DataPathDefault.clinicIdLoadFromXml(activity)
            receptionViewModel.setMedorganizationId(predefinedMedorgId)
            receptionViewModel.setDoctorId(preDefinedDoctorId)
            viewModel.loadBranches(receptionViewModel.clinicId.value, preDefinedDoctorId, receptionViewModel.getReceptionKind())
        }
    }

    // Runs on entry and whenever the branch loading flag flips, and does nothing while loading is
    // in progress.
    LaunchedEffect(branchLoadingIndicatorState) {
        if (branchLoadingIndicatorState) return@LaunchedEffect
        val predefinedBranchId = receptionViewModel.getInitialSelectedBranchId()
        if (predefinedBranchId > 0) {
            // If the predefined id is not in the list, this assigns null. For example, id 7
            // missing from branches [3, 5] leads to the fallback below picking branch 3.
            selectedBranch = branchesListState.firstOrNull { it.id == predefinedBranchId }
        }
        // An empty branch list leaves the selection null, which in branch mode keeps the worker
        // load below from running.
        if (selectedBranch == null) {
            selectedBranch = branchesListState.firstOrNull()
        }
    }

    // Keyed on the branch object, so every new selection reloads the workers. In branch mode
    // nothing loads until a branch exists; otherwise it loads right away with the initial branch
    // id.
    LaunchedEffect(selectedBranch) {
        if (useBranchSelect && selectedBranch == null) return@LaunchedEffect
        val branchId = selectedBranch?.id ?: initialSelectedBranchId
        // Prefers the user's selected service ids and otherwise uses the predefined services,
        // which may be null.
        val services = if (servicesIds.isNotEmpty()) servicesIds else receptionViewModel.predefinedValues.services?.map { it.id }
        viewModel.loadWorkers(receptionViewModel.clinicId.value, branchId, doctorIdState, receptionViewModel.getReceptionKind(), services)
    }

    // The sheet is open exactly while workerForProfile is non-null. Worker rows receive that state
    // to open it, and dismissing sets it back to null.
    workerForProfile?.let { data ->
        ModalBottomSheet(
            onDismissRequest = { workerForProfile = null },
            content = {
                WorkerInfo(
                    worker = data,
                    null,
                    false
                )
                Spacer(Modifier.height(if (android.os.Build.VERSION.SDK_INT > 29) 35.dp else 60.dp))
                Spacer(modifier = Modifier.navigationBarsPadding())
            },
            containerColor = Color.White
        )
    }

    Column {
        // The extra vertical padding applies only when this page is at index 1 of the flow.
        RecordPageHeader(
            currentPageIndex,
            serviceKindStepsInfo.selectWorker.title,
            onBack = onHeaderBack,
            modifier = if (currentPageIndex == 1) Modifier.padding(vertical = 16.dp) else Modifier
        )

        // The branch picker appears only in branch mode and when the clinic is not known to have a
        // single branch.
        if (useBranchSelect && !isSingleBranch) {
            Column(
                modifier = Modifier.padding(start = 15.dp, end = 15.dp, bottom = 10.dp)
            ) {
                Text(
                    text = "Выберите клинику, в которую желаете записаться на прием:",
                    color = colorResource(R.color.colorBlackText)
                )
                Spacer(Modifier.height(10.dp))
                when {
                    // A branch loading error replaces the dropdown entirely, so no branch can be
                    // chosen in that state.
                    branchesErrorState != null -> {
                        PrimaryTextError("Не удалось загрузить список клиник. Проверьте подключение к интернету.")
                    }
                    else -> {
                        ExposedDropdownMenuBox(
                            expanded = branchListExpandedState.value,
                            onExpandedChange = {
                                if (!branchLoadingIndicatorState) {
                                    // Toggling is ignored while branches are loading, so the menu
                                    // cannot open over an incomplete list.
                                    branchListExpandedState.value = !branchListExpandedState.value
                                }
                            }
                        ) {
                            TextEdit(
                                value = selectedBranch?.name ?: "",
                                onValueChange = {},
                                readOnly = true,
                                placeholder = ComposableSingletonsWorkerSelectionPageKt.medorgSelectionPlaceholder,
                                contentPadding = PaddingValues(10.dp),
                                backgroundColor = Color.Transparent,
                                verticalAlignment = Alignment.CenterVertically,
                                leadingIcon = { },
                                trailingIcon = {
                                    if (branchLoadingIndicatorState) LoadingIndicator()
                                    else ExposedDropdownMenuDefaults.TrailingIcon(expanded = branchListExpandedState.value)
                                },
                                modifier = Modifier
                                    .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                                    .fillMaxWidth()
                            )
                            ExposedDropdownMenu(
                                expanded = branchListExpandedState.value,
                                onDismissRequest = { branchListExpandedState.value = false },
                                modifier = Modifier.cropDropdown(branchesListState)
                            ) {
                                // Each branch becomes one menu entry, in the order the view model
                                // supplies them.
                                for (branchItem in branchesListState) {
                                    DropdownMenuItem(
                                        text = {
                                            Text(
                                                text = branchItem.name,
                                                fontWeight = FontWeight.Normal
                                            )
                                        },
                                        onClick = {
                                            branchListExpandedState.value = false
                                            if (selectedBranch?.id != branchItem.id) {
                                                // сменили клинику - сбрасываем выбранного врача
                                                selectedWorkerId = -1
                                                // The worker id is reset before the branch changes,
                                                // because the branch change triggers a worker reload
                                                // in which the old worker may not exist. Tapping the
                                                // current branch only closes the menu.
                                                selectedBranch = branchItem
                                            }
                                        },
                                        modifier = Modifier.background(Color.White)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        Text(
            text = serviceKindStepsInfo.selectWorker.description,
            modifier = Modifier.padding(start = 15.dp, end = 15.dp, bottom = 10.dp),
            color = colorResource(R.color.colorBlackText)
        )

        // The weight lets the list take the space left between the header texts and the bottom
        // button.
        Box(
            modifier = Modifier.weight(0.9f),
            contentAlignment = Alignment.TopStart
        ) {
            LazyColumn {
                // Each row receives the whole list, its index and the shared state holders, so a
                // row can change the selected worker or open the profile sheet.
                items(workersListState.size) { index ->
                    WorkerItemsContent(workersListState, index, initialSelectedBranchId, apiService, servicesIds, selectedBranchState, doctorIdStateHolder, selectedWorkerIdState,
                        workerForProfileState)
                }
                // The "not found" item shows once loading has finished with no workers, and also
                // whenever branch loading failed, since workers are then never loaded.
                if ((!loadingIndicatorState && workersListState.isEmpty()) || branchesErrorState != null) {
                    item(content = ComposableSingletonsWorkerSelectionPageKt.workersNotFoundItem)
                }
            }
            // A worker loading error covers the list with a white overlay and takes precedence
            // over the spinner. The spinner is also suppressed after a branch error.
            if (errorState != null) {
                PrimaryTextError(
                    "Не удалось загрузить список врачей. Проверьте подключение к интернету.",
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.White)
                        .wrapContentSize()
                )
            } else if (loadingIndicatorState && branchesErrorState == null) {
                FullScreenLoadingIndicator()
            }
        }

        Row(
            horizontalArrangement = Arrangement.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp)
        ) {
            // Enabled only with a positive worker id and no loading error for either workers or
            // branches.
            PrimaryButton(
                text = "Далее",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp),
                enabled = selectedWorkerId > 0 && errorState == null && branchesErrorState == null
            ) {
                // The id is resolved against the currently loaded list; if that list no longer
                // contains it, the click does nothing.
                val selectedWorker = workersListState.firstOrNull { it.workerId == selectedWorkerId }
                if (selectedWorker != null) {
                    if (useBranchSelect) {
                        // The branch id is stored only when a branch exists, but the branch object
                        // is stored even when it is null.
                        selectedBranch?.id?.let { receptionViewModel.setBranchId(it) }

                        receptionViewModel.setSelectedBranch(selectedBranch)
                    }
                    // The worker is converted by WorkerMapper.modelToHtpp before being stored in
                    // the shared reception state, and only then does the flow move on.
                    receptionViewModel.setSelectedWorker(WorkerMapper.modelToHtpp(selectedWorker))
                    onNext()
                }
            }
        }
    }
}
