package ru.jalnezo.simedpatientcommon.clinics.authentication

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationCheckerService
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.helpers.ServiceHelper

// Ждём подтверждения авторизации в клинике.
// Сам шагает дальше, как только приходит положительный ответ.
@Composable
fun ClinicWaitingAuthenticationPage(
    clinicId: Int,
    patientId: Int,
    onDone: () -> Unit,
    onAuthRestart: () -> Unit,
    onFullRestart: () -> Unit,
) {
    // владелец модели — активити
    val context = LocalActivity.current as ComponentActivity
    // Scoped to the activity, so the model and its auth state outlive this page leaving
    // composition and are still there when it returns.
    val model: ClinicAuthViewModel = viewModel(viewModelStoreOwner = context)
    val auth by model.auth.collectAsState()
    val action by model.actionGUID.collectAsState()

    // получатель уведомлений о результате авторизации — перечитывает статус
    val updatesReceiver = remember {
        // The intent contents are ignored; any matching broadcast just triggers a fresh status
        // read.
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                model.update(clinicId, patientId)
            }
        }
    }

    // при возврате на экран проверяем, не пришло ли уже подтверждение
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Covers a success the model already holds when the page comes back to the foreground.
        if (auth?.isSuccess == true) onDone()
    }

    // при появлении экрана слушаем результат авторизации и стартуем опрос,
    // при уходе снимаем всё за собой
    DisposableEffect(Unit) {
        // The action name includes patientId, so only results for this patient arrive; not
        // exported, so other apps cannot send it.
        ContextCompat.registerReceiver(
            context,
            updatesReceiver,
            IntentFilter("ru.jalnezo.simedpatientcommon.clinics.authentication.AUTHORIZATION_RESULR" + patientId),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // The immediate update reads a status that may already be settled, without waiting for a
        // broadcast.
        model.start(clinicId, patientId)
        model.update(clinicId, patientId)
        // The receiver and polling live only as long as this page is in composition.
        onDispose {
            context.unregisterReceiver(updatesReceiver)
            model.stop()
        }
    }

    // при смене действия убеждаемся, что фоновая служба проверки запущена
    LaunchedEffect(action) {
        // Runs again on each new action value, but starts the service only when it is reported as
        // not running.
        if (!ServiceHelper.ServiceIsStarted(context, AuthorizationCheckerService::class.java))
            ServiceHelper.StartService(context, AuthorizationCheckerService::class.java, null)
    }

    // положительный ответ — переходим дальше
    LaunchedEffect(auth?.isSuccess) {
        // Keyed on isSuccess, so this runs when that value changes, not on every recomposition.
        if (auth?.isSuccess == true) onDone()
    }

    ClinicWaitingAuthInfo(
        clinicId = clinicId,
        patientId = patientId,
        // удаляем профиль и начинаем авторизацию заново
        onAuthRestart = {
            ServiceHelper.StopService(context, AuthorizationCheckerService::class.java)
            removeProfile(clinicId, context)
            onAuthRestart()
        },
        // удаляем профиль и данные приложения, начинаем всё заново
        onUserRemove = {
            ServiceHelper.StopService(context, AuthorizationCheckerService::class.java)
            removeUserAndPhone(clinicId, context)
            onFullRestart()
        },
        dialogMode = false,
    )
}

// Удалить текущий профиль с телефона для сессии с указанной клиникой.
// Возвращает удалённого пациента либо null, если текущего пользователя нет.
private fun removeProfile(clinicId: Int, context: Context): UserDataModel? {
    val dbHelper = ApplicationDataManager.getInstance(context).database
    val profile = dbHelper.getCurrentUser()
    // With no current user, nothing is deleted and null is returned.
    if (profile == null) // что-то очень странное
        return null
    dbHelper.DeletePatientData(profile.PatientId)
    dbHelper.DeleteAuthenticationInformation(clinicId, profile.PatientId)
    return profile
}

// Удалить профиль с телефона, а затем сбросить данные приложения.
private fun removeUserAndPhone(clinicId: Int, context: Context) {
    val profile = removeProfile(clinicId, context)
    // Application data is reset only when a profile was actually removed.
    if (profile != null) {
        ServiceHelper.StopService(context, AuthorizationCheckerService::class.java)
        ApplicationDataManager.getInstance(context).remove(context)
    }
}
