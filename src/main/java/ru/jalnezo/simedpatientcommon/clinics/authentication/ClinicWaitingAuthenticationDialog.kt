/*
 * Shows a full-height bottom sheet for a patient whose clinic authorization is pending, and reacts
 * to the activity-scoped ClinicAuthViewModel state. While the host lifecycle is started, a
 * broadcast keyed by the patient id triggers model.update, and the model is started and updated at
 * once. On stop it unregisters and calls model.reset. An error shows a toast and closes the sheet,
 * and a success closes it after a short pause. The sheet's two actions both remove the user and
 * authorization before closing.
 */
package ru.jalnezo.simedpatientcommon.clinics.authentication

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.viewmodel.compose.viewModel

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationCheckerService
import ru.jalnezo.simedpatientcommon.core.helpers.ServiceHelper
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel

@Composable
fun ClinicWaitingAuthenticationDialog(
    clinicId: Int,
    patientId: Int,
    onDismiss: () -> Unit,
    navigateToAddProfile: () -> Unit
) {

    // The host must be a ComponentActivity. Both view models are scoped to it, so screens using
    // the same activity owner get the same instances.
    val activity = LocalActivity.current as ComponentActivity
    val coroutineScope = rememberCoroutineScope()

    val bottomSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)


    val model = viewModel<ClinicAuthViewModel>(activity)
    val userModel = viewModel<UserDataViewModel>(activity)

    val auth by model.auth.collectAsState()
    val authError by model.error.collectAsState()
    val actionGuid by model.actionGUID.collectAsState()

    // remember has no keys, so this lambda keeps the clinicId and patientId from the first
    // composition.
    val doRemoveUser = remember {
        {
            userModel.removeUserAndAuthorization(clinicId, patientId)
        }
    }

    // Remembering the receiver keeps one instance, so unregisterReceiver gets the exact object
    // that was registered.
    val updateReceiver = remember {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                model.update(clinicId, patientId)
            }
        }
    }

    // Runs on each ON_START and cleans up on ON_STOP or on leaving composition, so the receiver is
    // only registered while the host is started.
    LifecycleStartEffect(Unit) {
        // The broadcast action is scoped to the patient by appending its id
        ContextCompat.registerReceiver(
            activity,
            updateReceiver,
            IntentFilter("ru.jalnezo.simedpatientcommon.clinics.authentication.AUTHORIZATION_RESULR" + patientId),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        model.start(clinicId, patientId)
        // An immediate update refreshes state on every start without waiting for a broadcast.
        model.update(clinicId, patientId)
        onStopOrDispose {
            activity.unregisterReceiver(updateReceiver)
            model.reset()
        }
    }

    // Runs on first composition and again whenever actionGuid changes, starting the checker
    // service only if it is not already running.
    LaunchedEffect(actionGuid) {
        if (!ServiceHelper.ServiceIsStarted(
                activity,
                AuthorizationCheckerService::class.java
            )
        ) {
            ServiceHelper.StartService(
                activity,
                AuthorizationCheckerService::class.java,
                null
            )
        }
    }
    // A null error on first composition does nothing. On an error, the toast is posted to the UI
    // thread and hide() suspends until the sheet is gone before onDismiss runs.
    LaunchedEffect(authError) {
        if (authError != null) {

            activity.runOnUiThread {
                Toast.makeText(
                    activity,
                    "Не удалось отправить запрос на авторизацию. Зайдите в приложение позднее",
                    Toast.LENGTH_LONG
                ).show()
            }

            bottomSheetState.hide()
            onDismiss.invoke()
        }
    }

    // A successful result waits 1500 ms and then closes. An unsuccessful one leaves the sheet
    // open.
    LaunchedEffect(auth?.isSuccess) {
        auth?.let {
            if (it.isSuccess) {
                delay(1500)
                bottomSheetState.hide()
                onDismiss.invoke()
            }
        }
    }


    // A swipe or scrim tap only calls onDismiss, and unlike the buttons it keeps the user and
    // authorization.
    ModalBottomSheet(
        onDismissRequest = {
            onDismiss.invoke()
        },
        sheetState = bottomSheetState,
        containerColor = colorResource(R.color.colorWhite),
    ) {

        // Stops the checker service at once. After the hide animation it removes the user,
        // navigates to add-profile and then dismisses.
        val onStopAuth = {
            ServiceHelper.StopService(activity, AuthorizationCheckerService::class.java)
            coroutineScope.launch {
                bottomSheetState.hide()
                doRemoveUser.invoke()
                navigateToAddProfile.invoke()
                onDismiss.invoke()
            }
        }
        // Like onStopAuth, but it leaves the service running and does not navigate.
        val onCancel = {
            coroutineScope.launch {
                bottomSheetState.hide()
                doRemoveUser.invoke()
                onDismiss.invoke()
            }
        }

        ClinicWaitingAuthInfo(
            clinicId = clinicId,
            patientId = patientId,
            modifier = Modifier
                .padding(horizontal = 15.dp)
                .fillMaxWidth(),
            onAuthRestart = { onStopAuth.invoke() },
            onUserRemove = { onCancel.invoke() }
        )
        // Above Q (API 29), meaning API 30 and up, the bottom gap is 40 dp. On 29 and below it is
        // 65 dp.
        val padding = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) 40.dp else 65.dp
        Spacer(Modifier.height(padding))

        // Height comes only from the navigation bar insets.
        Spacer(Modifier.navigationBarsPadding())


    }

}
