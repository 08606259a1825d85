/*
 * Polls the backend in the background for pending patient authorizations and records each result.
 * Each start command loads the clinic id, the delay and the data access objects, then schedules
 * one fixed-delay task on a single-thread executor. Each tick launches an IO coroutine that walks
 * the stored authentication rows and calls checkAuth for every row that is neither successful nor
 * finished. checkAuth asks the server about that row's action GUID, saves the patient and the
 * clinic link on success, writes the outcome back to the row, broadcasts it, and stores and pushes
 * a notification. When a tick finds no pending rows, the service stops itself.
 */
package ru.jalnezo.simedpatientcommon.authorization

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import retrofit2.HttpException

import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.SLogger
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.api.responses.CheckAuthorizationResponse
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.ActionGUID
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.core.helpers.PushNotificationHelper
import ru.jalnezo.simedpatientcommon.core.helpers.ServiceHelper
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository

class AuthorizationCheckerService : Service() {
    companion object {
        /**
         * Action of the broadcast sent after each recorded result. It carries no extras, so
         * receivers can only refresh from the database.
         */
        const val UPDATE_UI_BROADCAST: String = "ru.jalnezo.simedpatientcommon.clinics.authentication.AUTHORIZATION_RESULT_UPDATE_UI"
    }

    private val TAG = "AuthorizationCheckerS"

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * One thread, so ticks run one after another. The network and database work runs in coroutines
     * on scope, off this thread.
     */
    private val timer = Executors.newScheduledThreadPool(1)
    // The running poll; a new start command replaces it instead of adding a second poller
    private var pollTask: ScheduledFuture<*>? = null
    // The check launched by the last tick; a tick does nothing while it is still running
    private var pollJob: Job? = null
    /**
     * service, db and clinicRepository are assigned in onStartCommand before the task is
     * scheduled, so a tick never reads them uninitialized.
     */
    private lateinit var service: ApiService
    lateinit var db: DBHelper
    private lateinit var clinicRepository: ClinicRepository
    private val scope = CoroutineScope(Dispatchers.IO)

    override fun onDestroy() {
        // Shutting down the executor stops further ticks. Coroutines already launched on scope are
        // not cancelled by this call.
        timer.shutdown()
        super.onDestroy()
    }

    /**
     * Reloaded on every start command. It is written into each row update and each stored
     * notification.
     */
    private var clinicId = 0

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        SLogger.w(TAG, "Старт сервиса проверки авторизации")
        clinicId = DataPathDefault.clinicIdLoadFromXml(applicationContext)
        // Fallback used when the resource is missing or not a number. For example, "300" is raised
        // to 1000 ms, while "abc" makes toLong throw and the delay stays 5000.
        var requestDelay: Long = 5000

        try {
            val delayString = applicationContext.resources.getString(R.string.comm_service_sending_delay)
            requestDelay = delayString.toLong().coerceAtLeast(1000)
        } catch (_: Exception) {
        }

        db = ApplicationDataManager.getInstance(applicationContext).database
        service = ApiClient.getService(applicationContext)
        clinicRepository = ClinicRepository.getInstance(applicationContext)

        // Each tick only launches the coroutine (unless the previous one is still running), so the
        // fixed delay is counted from the launch,
        // not from the end of the checks.
        pollTask?.cancel(false)
        pollTask = timer.scheduleWithFixedDelay(
            {

                // Обрабатываем запросы
                if (pollJob?.isActive == true) return@scheduleWithFixedDelay
                pollJob = scope.launch {
                    try {
                        // Counts the pending rows in this pass. A count of zero is what stops the
                        // service.
                        var proc = 0
                        db.ReadAllAuthenticationData().forEach {
                            // A row stays pending until checkAuth writes it back as finished or
                            // successful.
                            if (it.isSuccess || it.isFinished) {
                                return@forEach
                            }

                            proc++
                            checkAuth(it.patientId, it.actionGUID)
                        }

                        // Stopping the service leads to onDestroy, which shuts down the executor.
                        if (proc == 0) {
                            SLogger.w(TAG, "Остановка сервиса проверки авторизации")
                            ServiceHelper.StopService(
                                applicationContext, AuthorizationCheckerService::class.java
                            )
                        }
                    } catch (e: Exception) {
                        // A failure while reading rows or stopping aborts only this tick. The next
                        // tick tries again.
                        Log.e(TAG, "Failed to perform auth check: $e")
                    }
                }
            }, requestDelay, requestDelay, TimeUnit.MILLISECONDS
        )

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Outcomes of the server reply: if the clinic or patient is missing, or ClinicId is 0 or less,
     * the row is finished with a technical error. If the reply is processed and successful and the
     * clinic is known locally, the patient and clinic link are saved and the row succeeds. If the
     * clinic is unknown locally, the row is finished but not successful. A processed decline
     * finishes the row with the server text appended. An unprocessed reply leaves the row pending.
     */
    private suspend fun checkAuth(patientId: Int, guid: String) {
        var message: String? = null
        try {
            val rsp: CheckAuthorizationResponse

            rsp = service.checkAuthorization(ActionGUID(guid))

            var isFinished = rsp.processed
            var isSuccess = false

            if (rsp.clinic != null && rsp.patient != null && rsp.clinic.ClinicId > 0) {
                if (rsp.processed) {
                    if (rsp.success) {
                        addOrEditPatient(patientId, rsp.patient)
                        val clinic = clinicRepository.getClinic(rsp.clinic.ClinicId)
                        if (clinic == null) {
                            message = "Техническая ошибка. Попробуйте начать регистрацию заново."
                        } else {
                            db.AddPatientInClinic(
                                patientId, clinic.medOrgId, rsp.clinic.Barcode, rsp.clinic.IsInetReception
                            )
                            message = "${rsp.patient.FIO()} авторизовался в ${clinic.name}"
                            isSuccess = true
                        }
                    } else {
                        message = "Авторизация отклонена клиникой."
                        rsp.message?.let { message += "\n$it" }
                    }
                } else {
                    // The row stays pending, so the next tick asks again. If this message is
                    // non-null, a notification is stored and pushed on each such tick. If it is
                    // null, nothing is stored.
                    message = rsp.message
                }
            } else {
                message = "Техническая ошибка. Попробуйте авторизоваться позже."
                isFinished = true
            }

            db.EditAuthenticationInformationAt(clinicId, patientId, isFinished, isSuccess, message)
            sendBroadcastAuthorizationResult(patientId, message, isFinished)
        } catch (e: HttpException) {
            // A 401 leaves the row pending and the message null, so nothing is recorded and the
            // request is retried. Other codes mark the row finished and unsuccessful, without
            // sending a broadcast.
            if (e.code() != 401) {
                Log.e(TAG, "Auth check request failed: $e")
                message = "Не удалось выполнить запрос авторизации. Пожалуйста, повторите попытку позже."
                db.EditAuthenticationInformationAt(clinicId, patientId, true, false, message)
            }
        } catch (e: Exception) {
            // Any other error leaves the row pending with no message, so the next tick retries it.
            Log.e(TAG, "Unable to perform auth check request: $e")
        } finally {
            // Runs on every path where a message was set, including a failed HTTP request.
            message?.let {
                val notif = addNotificationToDatabase(it, it)
                pushNotification(notif)
            }
        }
    }

    /**
     * Reuses a stored patient that FindPatient matches, or adds p. The !! throws if both calls
     * return null. The stored id and role are copied into p, p is saved, and its id is passed to
     * SelectUser. Returns the stored record, not p.
     */
    private fun addPatientIfNotExist(p: UserDataModel): UserDataModel {
        val ex = (db.FindPatient(p) ?: db.AddPatient(p))!!

        p.PatientId = ex.PatientId
        p.Role = ex.Role

        db.EditPatient(p)

        db.SelectUser(p.PatientId)

        return ex
    }

    /**
     * userId comes from the authentication row. If no patient has that id, the server patient is
     * matched or added; otherwise the existing one is overwritten. Phone comes from mainUser and
     * is null when there is none.
     */
    private fun addOrEditPatient(userId: Int, p: UserDataModel) {
        val pUser = db.ReadPatient(userId)

        val parentUser = db.mainUser
        p.Phone = parentUser?.Phone

        if (pUser == null) {
            addPatientIfNotExist(p)
        } else {
            db.updatePatient(userId, p)
        }
    }

    private fun sendBroadcastAuthorizationResult(
        patientId: Int, content: String?, processed: Boolean
    ) {
        // The action is per patient, so only a receiver registered for this id gets MESSAGE and
        // FINISH; patient 7 gets an action ending in 7.
        val action: String = "ru.jalnezo.simedpatientcommon.clinics.authentication.AUTHORIZATION_RESULR" + patientId

        val intent1 = Intent()
        // Limits delivery to receivers in this app's own package.
        intent1.setPackage(packageName)
        intent1.action = action
        intent1.putExtra("MESSAGE", content)
        intent1.putExtra("FINISH", processed)
        sendBroadcast(intent1)

        val intent2 = Intent()
        intent2.setPackage(packageName)
        intent2.action = UPDATE_UI_BROADCAST
        sendBroadcast(intent2)
    }

    private fun pushNotification(notif: NotificationApp) {
        PushNotificationHelper.sendPushNotification(applicationContext, notif)
    }

    private fun addNotificationToDatabase(content: String, memorandumValue: String): NotificationApp {
        val timeStamp = DateTimeHelper().setDateTimeNowWithoutTimeZone().toString()
        // Builds the notification for clinicId with the current timestamp and type
        // AuthorizationResult. The same text serves as both the content and the memorandum value.
        val notif = NotificationApp(
            clinicId, 0, "Авторизация", content, timeStamp, null, false, false,
            NotificationType.AuthorizationResult, memorandumValue, 0, 0, "", false, 0, 0
        )
        // The database-assigned id is copied back so that the pushed notification refers to the
        // stored row.
        val notificationId = db.AddNotification(notif).toInt()
        notif.notificationId = notificationId

        val intent = Intent()
        intent.setPackage(packageName)
        // Tells the app's components that a new notification row exists.
        intent.action = "NOTIFICATION_RECEIVED"
        sendBroadcast(intent)

        return notif
    }
}
