/*
 * Shows a clinic's doctors for a branch: a read-only dropdown picks a doctor (speciality), and the
 * matching workers are listed below, each as a WorkerItem that can open details or start a record.
 * All list data, the selected doctor, the loading flags and the error come from WorkersViewModel
 * as flows, and the active user comes from UserDataViewModel; the page only reads these and calls
 * setSelectedDoctorId when a doctor is chosen. Until the active user is present only a full-screen
 * indicator is drawn. An optional setting narrows the list to senior medical staff before display,
 * and a clinic call block follows the list once workers have loaded.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.service.ListBottom
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.constants.WorkerPostType
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.ListBorder
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.cropDropdown

/**
 * The isLoading flag comes from the caller and works apart from the view model's own flags: while
 * it is true the list is not composed and a full-screen indicator covers the area. onRecord is
 * handed unchanged to every WorkerItem, and onShowWorker becomes each item's click handler.
 */
@Composable
@ExperimentalMaterial3Api
@ExperimentalFoundationApi
fun WorkersListPage(
    clinicId: Int,
    branchId: Int,
    doctorId: Int,
    isLoading: Boolean,
    onRecord: suspend (WorkerDataModel) -> Unit,
    onShowWorker: (WorkerDataModel) -> Unit
) {
    // The cast needs the host activity to be a ComponentActivity and throws otherwise. Both view
    // models are scoped to that activity, so other screens in it share them and their state
    // outlives this page leaving composition.
    val context = LocalActivity.current as ComponentActivity
    val userModel: UserDataViewModel = viewModel(viewModelStoreOwner = context)
    val workersModel: WorkersViewModel = viewModel(viewModelStoreOwner = context)
    val listState = rememberLazyListState()
    val scope: CoroutineScope = rememberCoroutineScope()

    // Remembered without a key, so this is computed once while the page stays in composition; a
    // branchId of 0 means no clinic, and the branch header row below is then skipped.
    val clinic = remember {
        if (branchId == 0) null else ClinicRepository.getInstance(context).defaultClinic.value
    }
    // Read once per entry into composition, so toggling the setting elsewhere takes effect only
    // when the page is composed again.
    val showOnlySeniorMedical = remember {
        SettingsManager.getBooleanOption(context, SettingType.ShowOnlySeniorMedical)
    }

    val api = remember { ApiClient.getService(context) }
    // A null active user keeps the page on the full-screen indicator below; because this flow is
    // already collected, the page recomposes as soon as a user appears.
    val isUserLoaded by userModel.activeUser.collectAsState()

    var isExpandedDoctor by remember { mutableStateOf(false) }
    val doctors by workersModel.doctors.collectAsState()
    val workers by workersModel.filteredWorkers.collectAsState()
    val error by workersModel.error.collectAsState()
    val currentDoctor by workersModel.selectedDoctor.collectAsState()
    val isWorkersLoading by workersModel.isWorkersLoading.collectAsState()
    val isDoctorsLoading by workersModel.isDoctorsLoading.collectAsState()

    // Keyed on workers alone because showOnlySeniorMedical is fixed for this composition. Example:
    // with three workers of which one is MedicalSenior and the setting on, only that one is shown;
    // with the setting off all three are.
    val workersFilteredByPostType = remember(key1 = workers) {
        if (showOnlySeniorMedical) {
            workers.filter { it.workerPostType == WorkerPostType.MedicalSenior }
        } else workers
    }

    // Полноэкранная загрузка при отсутствии данных пользователя
    if (isUserLoaded == null) {
        // The early return comes after every remember and collectAsState call, so those keep
        // running while the user loads.
        FullScreenLoadingIndicator()
        return
    }

    // Основной интерфейс после загрузки пользователя; нажатия перехватываются без визуального отклика
    Column(modifier = Modifier
        .fillMaxSize()
        .clickable(
            indication = null,
            interactionSource = remember { MutableInteractionSource() }
        ) { }) {
        // The white block holds the header, branch name and doctor selector above the list.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Color.White
                )
        ) {
            PageHeader("Врачи")
            Column(modifier = Modifier.padding(horizontal = 15.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                if (clinic != null) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.logo_small),
                            contentDescription = null,
                            modifier = Modifier.size(21.dp)
                        )
                        // Finds the branch whose id equals branchId; if none matches, an empty
                        // text is shown rather than failing.
                        Text(text = clinic.branches.firstOrNull {
                            it.branchId == branchId
                        }?.name ?: "", fontSize = 16.sp)
                    }
                }

                // The selector is disabled while doctors load or after an error, since there is
                // then nothing valid to choose.
                val isDoctorSelectEnabled = !isDoctorsLoading && error == null
                // Keyed on isDoctorSelectEnabled so the lambda sees the current flag. It ignores
                // the requested value and flips isExpandedDoctor, and does nothing at all while
                // disabled.
                val onDoctorExpandedChange = remember(isDoctorSelectEnabled) { { boolean: Boolean ->
                    if (isDoctorSelectEnabled) isExpandedDoctor = !isExpandedDoctor
                }}
                ExposedDropdownMenuBox(
                    expanded = isExpandedDoctor,
                    onExpandedChange = onDoctorExpandedChange,
                ) {

                    // Read-only with a no-op change handler, so it only shows the selected
                    // doctor's name and serves as the menu anchor; the placeholder appears when
                    // that name is empty.
                    TextEdit(
                        value = currentDoctor.name,
                        onValueChange = remember { { s: String ->

                        } },
                        backgroundColor = Color.Transparent,
                        enabled = isDoctorSelectEnabled,
                        verticalAlignment = Alignment.CenterVertically,
                        readOnly = true,
                        placeholder = ComposableSingletonsWorkersListPage.specialityPlaceholder,
                        leadingIcon = { },
                        trailingIcon = {
                            if (isDoctorsLoading) {
                                // While doctors load, the dropdown arrow is swapped for a small
                                // spinner.
                                LoadingIndicator()
                            } else {
                                ExposedDropdownMenuDefaults.TrailingIcon(
                                    expanded = isExpandedDoctor,
                                )
                            }

                        },
                        modifier = Modifier
                            .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                            .fillMaxWidth(),
                        contentPadding = PaddingValues(10.dp)
                    )
                    // Dismissing by tapping outside only closes the menu; the selection stays
                    // unchanged.
                    ExposedDropdownMenu(
                        expanded = isExpandedDoctor,
                        onDismissRequest = remember { { isExpandedDoctor = false } },
                        modifier = Modifier.cropDropdown(
                            list = doctors,
                        )
                    ) {
                        // Picking a doctor closes the menu, hands the id to the view model, and
                        // scrolls the list back to its start in a coroutine from the remembered
                        // scope, so the new results are not shown from the old scroll position.
                        doctors.forEach { doctor ->
                            DropdownMenuItem(
                                text = { Text(doctor.name, fontWeight = FontWeight.Normal) },
                                onClick = {
                                    isExpandedDoctor = false
                                    workersModel.setSelectedDoctorId(doctor.id)
                                    scope.launch {
                                        listState.ScrollListToStart()
                                    }
                                },
                                modifier = Modifier
                                    .background(color = Color.White)
                            )
                            // A divider follows every entry, the last one included.
                            HorizontalDivider(thickness = 1.dp, color = colorResource(R.color.colorDisabled))
                        }
                    }
                }

            }
            ListBorder()
            // Any error replaces the whole list area with one message, and the selector above is
            // disabled too.
            if (error != null) {
                PrimaryTextError(
                    text = "Не удалось загрузить список врачей. Попробуйте повторить позднее",
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight(),
                    textAlign = TextAlign.Center,
                )
            } else {
                Box(
                    contentAlignment = Alignment.TopStart,
                    modifier = Modifier
                ) {
                    // When isLoading is true the LazyColumn leaves composition, but listState is
                    // remembered above it, so the state object survives.
                    if (!isLoading) {
                        LazyColumn(
                            state = listState,
                        ) {
                            // Items are keyed by workerId, which lets animateItem fade items in as
                            // the list changes; LazyColumn requires these keys to be unique, so
                            // two workers with the same workerId would fail at runtime.
                            items(
                                items = workersFilteredByPostType,
                                key = { it.workerId }
                            ) { item ->
                                Column {
                                    Column(
                                        modifier = Modifier
                                            .widthIn(max = 500.dp)
                                            .animateItem(fadeInSpec = tween(350))
                                    ) {
                                        // doctorId here is the id of the doctor selected in the
                                        // view model, not the doctorId parameter of this page.
                                        WorkerItem(
                                            worker = item,
                                            branchId = branchId,
                                            doctorId = currentDoctor.id,
                                            api = api,
                                            onRecord = onRecord,
                                            onClick = onShowWorker,
                                            detailsButton = ComposableSingletonsWorkerItem.arrowIcon
                                        )
                                    }
                                }
                            }
                            // An empty result of the speciality filter says so.
                            if (isWorkersLoading.not() && workersFilteredByPostType.isEmpty()) {
                                // Shown only after loading finishes, so an empty list during
                                // loading does not flash this text.
                                item {
                                    PlaceholderText(
                                        "Врачи не найдены",
                                        Modifier.fillMaxWidth().padding(15.dp)
                                    )
                                }
                            }
                            // The clinic call block is added after the list whenever workers are
                            // not loading, whether the list is empty or not.
                            if (isWorkersLoading.not()) {
                                item {
                                    ClinicCall(
                                        clinicId = clinicId,
                                        branchId = branchId
                                    )
                                }
                            }
                        }
                    }

                    // Drawn last in the Box, so it lies over the list while either the view model
                    // or the caller reports loading.
                    if (isWorkersLoading || isLoading) FullScreenLoadingIndicator()

                }

            }
            // ListBottom closes the white block under the list or the error.
            ListBottom()
        }
    }
}
