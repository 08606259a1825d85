/*
 * Shows a modal bottom sheet that lists the users held by an activity-scoped UserDataViewModel and
 * lets the caller pick one as either the main user or the active user. Each row can write a chosen
 * id into selectedId and a yes/no outcome into result. A LaunchedEffect keyed on result then hides
 * the sheet, saves a confirmed choice in the model, starts nextFragment with that id and calls
 * onDismiss. When the RegisteringAdditionClients setting equals AddUserMode.Blocked, the sheet is
 * never drawn.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.AddUserMode
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.TextH3

/**
 * mainUserMode chooses whether a confirmed pick goes to setMainUser or setActiveUser;
 * showCheckMark only decides whether a user starts out preselected.
 */
@OptIn(ExperimentalMaterial3Api::class) @Composable
fun SelectUserDialog(mainUserMode: Boolean = false, showCheckMark: Boolean = false, navigateToAddProfile: () -> Unit, onDismiss: () -> Unit, onShowClinicConfirmationDialog: (patientId: Int) -> Unit, nextFragment: NextFragment? = null) {
    val activity = LocalActivity.current as ComponentActivity
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()

    // Because the view model is scoped to the activity, the sheet reads and writes the same user
    // state as other screens of that activity.
    val model: UserDataViewModel = viewModel(viewModelStoreOwner = activity)
    val users by model.users.collectAsState()
    val mainUser by model.mainUser.collectAsState()
    val activeUser by model.activeUser.collectAsState()

    var result: Boolean? by remember { mutableStateOf(null) }
    // remember reads the setting once, when the dialog enters composition, so a change made while
    // the sheet is open is not picked up.
    val isRegistrationEnabled = remember { SettingsManager.getIntOption(activity, SettingType.RegisteringAdditionClients) != AddUserMode.Blocked.type }

    // Изначально отмеченный пользователь: основной или активный, если показывается отметка выбора
    var selectedId: Int? by remember { mutableStateOf(
        if (showCheckMark) (if(mainUserMode) users.find { it.PatientId == mainUser?.PatientId }
                            else users.find { it.PatientId == activeUser?.PatientId }
            )?.PatientId else null
        )
    }

    // Блокировка регистрации новых клиентов, переход сразу к выбранному главному пользователю
    if (!isRegistrationEnabled) {
        // With no main user, nextFragment is started with id 0.
        nextFragment?.startNextFragment(mainUser?.PatientId ?: 0)
        onDismiss()
        // Returning here skips the effect and the sheet, so nothing is shown.
        return
    }

    LaunchedEffect(result) {
        // result starts as null, so nothing happens until a row sets it to true or false.
        if (result == null) return@LaunchedEffect

        delay(250L)
        // hide suspends until the sheet has finished sliding away.
        sheetState.hide()

        // False only closes the sheet. For example, confirming id 12 with mainUserMode false calls
        // setActiveUser(12) and then startNextFragment(12).
        if (result == true) {
            if (mainUserMode) {
                model.setMainUser(selectedId)
            }
            else {
                model.setActiveUser(selectedId)
            }

            // A null selectedId starts the next fragment with id 0.
            nextFragment?.startNextFragment(selectedId ?: 0)
        }

        // Runs for both true and false results, and only after the sheet is hidden.
        onDismiss()
    }

    // Swiping the sheet down or tapping outside it calls onDismiss directly, so result stays unset
    // and no user is saved.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = colorResource(R.color.colorWhite)) {
        Column(
            modifier = Modifier
                .padding(horizontal = 15.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
            horizontalAlignment = Alignment.Start
        ) {
            // Заголовок диалога
            TextH3(text = if (mainUserMode) "Выберите основного пользователя" else "Выберите пациента")

            // Список пользователей
            LazyColumn(modifier = Modifier.heightIn(250.dp, 300.dp), verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding))) {
                // Each row gets the current selectedId, setters for selectedId and result, and the
                // clinic confirmation callback.
                items(users) { user ->
                    SelectUserItem(user, model, onShowClinicConfirmationDialog, selectedId, { selectedId = it }, { result = it })
                }
            }

            // Добавить запись пользователя
            PrimaryButton(text = "Добавить пользователя", modifier = Modifier.fillMaxWidth(), onClick = {
                scope.launch {
                    // The sheet is hidden first, then navigation starts, and onDismiss runs last.
                    sheetState.hide()
                    navigateToAddProfile()
                    onDismiss()
                }
            })
            // Above API level Q the bottom gap is 15 dp, otherwise 40 dp; the next spacer adds the
            // navigation bar inset on top of it.
            Spacer(modifier = Modifier.height(if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q) 15.dp else 40.dp))
            Spacer(modifier = Modifier.navigationBarsPadding())
        }
    }
}
