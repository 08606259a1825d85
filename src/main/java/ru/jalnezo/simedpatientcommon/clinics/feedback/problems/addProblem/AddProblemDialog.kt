/*
 * Shows a bottom sheet in which the active patient files a new feedback problem, using an
 * AddProblemViewModel and a UserDataViewModel that are both scoped to the activity. Categories are
 * requested once when the sheet opens, while the form fields exist only in this composition. The
 * button passes the patient id, the chosen category, the topic and the message to createProblem.
 * From then on the model's status flow drives the result: Success and PartialSuccess pass the
 * stored problem id to the caller, and Error shows a toast and leaves the sheet open.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.addProblem

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemCategory
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.TextH3

/**
 * New problem: a category, a topic and an optional first message. The button stays off until a
 * category is chosen and the topic is not blank. onProblemCreated gets the new problem's id, also
 * when only its message failed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddProblemDialog(
    closeDialog: () -> Unit,
    onProblemCreated: (Long) -> Unit
) {
    val activity = LocalActivity.current as ComponentActivity
    // Because the model is scoped to the activity, its status and problemId outlive this sheet,
    // which is why the reset below is needed each time the sheet opens.
    val model: AddProblemViewModel = viewModel(activity)
    // A result left from the previous dialog must not fire again, so it is cleared before the
    // status is first read.
    remember { model.reset() }
    val userModel: UserDataViewModel = viewModel(activity)
    // While there is no active user the send button stays disabled, and the click handler checks
    // the user again.
    val user by userModel.activeUser.collectAsState()
    val categories by model.categories.collectAsState()
    val status by model.status.collectAsState()
    val problemId by model.problemId.collectAsState()

    // The form values are held with plain remember, so closing the sheet or a configuration change
    // discards whatever was typed.
    var category by remember { mutableStateOf<ProblemCategory?>(null) }
    var topic by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var isCategoryExpanded by remember { mutableStateOf(false) }

    // With a Unit key this runs once each time the sheet enters composition, not on recomposition.
    LaunchedEffect(Unit) {
        model.loadFeedbackCategories()
    }

    // The effect is keyed on status, so it runs once per change of value. problemId is read at
    // that moment, and if it is still null nothing is passed to the caller.
    LaunchedEffect(status) {
        when (status) {
            AddProblemStatus.Success -> problemId?.let(onProblemCreated)
            // The caller still gets the id here, so the created problem can be opened even though
            // its first message was not sent.
            AddProblemStatus.PartialSuccess -> {
                Toast.makeText(activity, "Обращение создано, но сообщение не отправлено", Toast.LENGTH_LONG).show()
                problemId?.let(onProblemCreated)
            }
            // On Error the sheet stays open with its fields intact, so pressing the button again
            // retries with the same input.
            AddProblemStatus.Error ->
                Toast.makeText(activity, "Не удалось создать обращение", Toast.LENGTH_LONG).show()
            else -> {}
        }
    }

    // skipPartiallyExpanded opens the sheet at full height, and any dismissal goes straight to
    // closeDialog.
    ModalBottomSheet(
        onDismissRequest = closeDialog,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color.White
    ) {
        Column(
            modifier = Modifier.padding(start = 15.dp, end = 15.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            TextH3("Новое обращение")
            ExposedDropdownMenuBox(
                expanded = isCategoryExpanded,
                onExpandedChange = { isCategoryExpanded = !isCategoryExpanded && categories != null }
            ) {
                // This field is read-only and ignores typed input, so picking a menu item is the
                // only way to set the category. It shows an empty string until a category is
                // picked.
                TextEdit(
                    value = category?.name ?: "",
                    onValueChange = {},
                    modifier = Modifier
                        .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                        .fillMaxWidth(),
                    readOnly = true,
                    placeholder = ComposableSingletonsAddProblemDialogKt.categoryPlaceholder,
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = isCategoryExpanded) }
                )
                ExposedDropdownMenu(
                    expanded = isCategoryExpanded,
                    onDismissRequest = { isCategoryExpanded = false },
                    modifier = Modifier.background(Color.White)
                ) {
                    // While categories is null the menu has no items.
                    categories?.forEach { item ->
                        DropdownMenuItem(
                            text = { Text(item.name) },
                            onClick = {
                                category = item
                                isCategoryExpanded = false
                            }
                        )
                    }
                }
            }
            TextEdit(
                value = topic,
                onValueChange = { topic = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = ComposableSingletonsAddProblemDialogKt.topicPlaceholder
            )
            TextEdit(
                value = message,
                onValueChange = { message = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 100.dp),
                singleLine = false,
                placeholder = ComposableSingletonsAddProblemDialogKt.messagePlaceholder
            )
            // The button is also disabled while the status is Loading, so a second tap cannot
            // start a second createProblem before the first one finishes.
            PrimaryButton(
                "Отправить",
                modifier = Modifier.fillMaxWidth(),
                isLoading = status == AddProblemStatus.Loading,
                enabled = category != null && topic.isNotBlank() && user != null && status != AddProblemStatus.Loading,
                onClick = {
                    val u = user
                    val c = category
                    if (u != null && c != null) model.createProblem(u.PatientId, c, topic, message)
                }
            )
        }
    }
}
