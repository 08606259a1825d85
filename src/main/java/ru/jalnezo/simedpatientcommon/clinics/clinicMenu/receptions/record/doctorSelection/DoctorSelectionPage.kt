/*
 * Lets the user pick a doctor and then a branch while booking a reception. It shares two view
 * models, both scoped to the activity, with the other booking pages. The first doctor load runs
 * once. When doctor loading ends, a doctor is chosen, which starts a branch load. When branch
 * loading ends, a branch is chosen. The choices stay in local state and are only written to the
 * record model when the user presses Next. Going back clears them in both models.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.RecordPageHeader
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.cropDropdown
import ru.jalnezo.simedpatientcommon.ui.ExtendedDropdownMenu
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.TextEdit

@Composable
fun DoctorSelectionPage(clinicId: Int = 0, onNext: () -> Unit, onBack: () -> Unit) {
    // The screen must be hosted in a ComponentActivity, because this hard cast throws for any
    // other value, including null.
    val activity = LocalActivity.current as ComponentActivity

    // Scoping both view models to the activity rather than the page lets earlier and later booking
    // pages see the same instances and selections.
    val recordModel: ReceptionRecordViewModel = viewModel(viewModelStoreOwner = activity)
    val doctorsModel: DoctorSelectionViewModel = viewModel(viewModelStoreOwner = activity)

    val doctors by doctorsModel.doctors.collectAsState()
    val branches by doctorsModel.branches.collectAsState()
    val isDoctorsLoading by doctorsModel.isDoctorsLoading.collectAsState()
    val isBranchesLoading by doctorsModel.isBranchesLoading.collectAsState()
    val doctorsError by doctorsModel.doctorsError.collectAsState()

    val selectedSpeciality by recordModel.selectedWorker.collectAsState()
    val serviceKindStep by recordModel.serviceKindStepsInfo.collectAsState()

    var doctorListExpanded by remember { mutableStateOf(false) }
    // Both selections are seeded from the record model once, so coming back to this page restores
    // the doctor and branch committed earlier.
    var selectedDoctor by remember { mutableStateOf(recordModel.selectedDoctor.value) }
    var selectedBranch by remember { mutableStateOf(recordModel.selectedBranch.value) }
    var isInitialLoading by remember { mutableStateOf(true) }

    // This is computed once per page instance. An unknown clinic gives null, which is not equal to
    // 1, so the branch picker is then shown.
    val isSingleBranch = remember {
        ClinicRepository.getInstance(activity).getClinic(clinicId)?.branches?.size == 1
    }

    val step = remember { recordModel.getCurrentPageIndex() }

    // Clears the shared choices, using -1 ids, and the doctor list state before leaving, so
    // re-entering starts from scratch.
    val onBackAction = remember {
        {
            recordModel.setSelectedDoctor(null)
            recordModel.setSelectedBranch(null)
            recordModel.setDoctorId(-1)
            recordModel.setBranchId(-1)
            doctorsModel.reset()
            onBack()
        }
    }

    // The selected branch is not a key, but it is read from its state object when the lambda runs,
    // so each call uses the current branch.
    val loadDoctors = remember(clinicId, doctorsModel, recordModel, selectedSpeciality) {
        {
            // Doctors are filtered by branch only when the branch is predefined
            val branchId = if (recordModel.predefinedValues.branchId > 0) {
                // For example, a predefined branch 5 with nothing selected filters by 5, and a
                // later pick of branch 7 filters by 7. Without a predefined branch the filter is
                // always 0.
                selectedBranch?.id ?: recordModel.predefinedValues.branchId.coerceAtLeast(0)
            } else 0

            doctorsModel.loadDoctors(
                clinicId,
                branchId,
                recordModel.getReceptionKind(),
                recordModel.getServiceKind(),
                selectedSpeciality
            )
        }
    }

    // Runs only once per page entry, because the Unit key never changes.
    LaunchedEffect(Unit) {
        loadDoctors()
    }

    // With a predefined branch the doctor list depends on the selected branch
    LaunchedEffect(selectedBranch) {
        // The isInitialLoading guard stops this effect's first run from loading doctors a second
        // time alongside the Unit effect.
        if (!isInitialLoading && recordModel.predefinedValues.branchId > 0) {
            loadDoctors()
        }
    }

    // This runs each time the doctors loading flag flips, and only acts once a load has finished.
    LaunchedEffect(isDoctorsLoading) {
        if (!isDoctorsLoading) {
            // The current doctor is kept when it is still listed, otherwise the first one is
            // taken. For example, with doctor 3 selected, the list [5, 3] keeps 3 and the list [5,
            // 8] gives 5.
            val newDoctor = if (doctors.isNotEmpty()) {
                selectedDoctor?.let { currentDoctor ->
                    doctors.find { it.id == currentDoctor.id } ?: doctors[0]
                } ?: doctors[0]
            } else {
                // With no doctors the branch list is marked as having no data, and the doctor
                // becomes null.
                doctorsModel.setBranchesNoData()
                null
            }

            // The selectedDoctor effect won't fire when the doctor stays the same
            if (newDoctor != null && newDoctor.id == selectedDoctor?.id) {
                doctorsModel.loadBranches(
                    clinicId,
                    newDoctor.id,
                    recordModel.getReceptionKind(),
                    selectedSpeciality
                )
            }

            selectedDoctor = newDoctor
            // Both states are set in the same pass, so when the selectedDoctor effect runs after a
            // changed doctor, the guard is already cleared and branches load.
            isInitialLoading = false
        }
    }

    LaunchedEffect(isBranchesLoading) {
        if (!isBranchesLoading) {
            // The current branch is kept if it is still listed, else the first is taken. With
            // nothing selected, the predefined branch is used if listed, else the first. An empty
            // list gives null.
            val newBranch = selectedBranch?.let { currentBranch ->
                branches.find { it.id == currentBranch.id } ?: branches.getOrNull(0)
            } ?: branches.find { it.id == recordModel.predefinedValues.branchId }
            ?: branches.getOrNull(0)

            selectedBranch = newBranch
        }
    }

    // Loads the new doctor's branches once the first doctor list has been handled. Before that,
    // the load is driven by the doctors effect.
    LaunchedEffect(selectedDoctor) {
        if (!isInitialLoading) {
            selectedDoctor?.let {
                doctorsModel.loadBranches(
                    clinicId,
                    it.id,
                    recordModel.getReceptionKind(),
                    selectedSpeciality
                )
            }
        }
    }

    // Being disabled, this does not intercept system back. Only the header's back action runs
    // onBackAction.
    BackHandler(enabled = false) {
        onBackAction()
    }

    Column(Modifier.padding(bottom = 10.dp)) {
        RecordPageHeader(
            step,
            serviceKindStep.selectDoctor.title,
            if (step == 1) Modifier.padding(vertical = 16.dp) else Modifier,
            onBack = onBackAction
        )

        selectedSpeciality?.let {
            Text(
                it.name,
                Modifier.padding(15.dp, 0.dp, 15.dp, 10.dp),
                fontWeight = FontWeight.Bold,
                fontSize = 20.sp
            )
        }

        Column(Modifier.padding(15.dp, 0.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                serviceKindStep.selectDoctor.description,
                color = colorResource(R.color.colorBlackText)
            )

            // A load error takes precedence. The empty message appears only after loading ends,
            // and while loading the dropdown stays visible with a spinner.
            when {
                doctorsError != null -> {
                    PrimaryTextError(
                        "Не удалось загрузить список специальностей. Проверьте подключение к интернету."
                    )
                }
                !isDoctorsLoading && doctors.isEmpty() -> {
                    PrimaryTextError("Нет доступных специалистов")
                }
                else -> {
                    ExposedDropdownMenuBox(
                        expanded = doctorListExpanded,
                        onExpandedChange = {
                            if (!isDoctorsLoading) {
                                doctorListExpanded = !doctorListExpanded
                            }
                        }
                    ) {
                        val value = selectedDoctor?.name ?: ""

                        TextEdit(
                            modifier = Modifier
                                .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                                .fillMaxWidth(),
                            value = value,
                            onValueChange = { },
                            readOnly = true,
                            backgroundColor = Color.Transparent,
                            verticalAlignment = Alignment.CenterVertically,
                            singleLine = true,
                            placeholder = doctorSelectionPlaceholder,
                            trailingIcon = {
                                if (isDoctorsLoading) {
                                    LoadingIndicator()
                                } else {
                                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = doctorListExpanded)
                                }
                            },
                            contentPadding = PaddingValues(10.dp)
                        )

                        ExposedDropdownMenu(
                            expanded = doctorListExpanded,
                            onDismissRequest = { doctorListExpanded = false },
                            modifier = Modifier.cropDropdown(doctors),
                        ) {
                            doctors.forEach { item ->
                                DropdownMenuItem(
                                    text = { Text(item.name, fontWeight = FontWeight.Normal) },
                                    onClick = {
                                        doctorListExpanded = false
                                        if (item != selectedDoctor) {
                                            selectedDoctor = item
                                            if (recordModel.predefinedValues.branchId <= 0) {
                                                selectedBranch = null
                                            }
                                        }
                                    },
                                    modifier = Modifier.background(Color.White)
                                )
                            }
                        }
                    }
                }
            }

            // With exactly one branch the picker is hidden, but the branch effect still selects
            // that branch, so Next can become enabled.
            if (!isSingleBranch) {
                Text(
                    "Выберите клинику, в которую желаете записаться на приём:",
                    color = colorResource(R.color.colorBlackText)
                )

                ExtendedDropdownMenu(
                    itemsFlow = doctorsModel.branches,
                    errorFlow = doctorsModel.branchesError,
                    isLoadingFlow = doctorsModel.isBranchesLoading,
                    value = selectedBranch?.name ?: "",
                    getName = { it.name },
                    onSelect = { selectedBranch = it },
                    placeholder = "Выберите клинику",
                    enabled = !isDoctorsLoading,
                    showNoData = isDoctorsLoading || doctors.isNotEmpty(),
                    noDataMessage = "Нет доступных клиник",
                    errorMessage = "Не удалось загрузить список клиник. Проверьте подключение к интернету.",
                    innerPadding = PaddingValues(10.dp)
                )
            }

            Spacer(Modifier.weight(1f))

            // Both a doctor and a branch are required, so an empty doctor or branch list keeps the
            // button disabled.
            val isButtonEnabled = selectedBranch != null && selectedDoctor != null
            PrimaryButton("Далее", Modifier.fillMaxWidth(), enabled = isButtonEnabled, onClick = {
                if (!isDoctorsLoading && !isBranchesLoading) {
                    // The objects and their ids are both stored in the shared model for the
                    // following pages. The 0 fallbacks are not reached while the button's enabled
                    // check holds.
                    recordModel.setSelectedBranch(selectedBranch)
                    recordModel.setBranchId(selectedBranch?.id ?: 0)

                    recordModel.setSelectedDoctor(selectedDoctor)
                    recordModel.setDoctorId(selectedDoctor?.id ?: 0)

                    onNext()
                } else {
                    activity.runOnUiThread {
                        Toast.makeText(activity, "Дождитесь окончания загрузки", Toast.LENGTH_LONG)
                            .show()
                    }
                }
            })
        }
    }
}
