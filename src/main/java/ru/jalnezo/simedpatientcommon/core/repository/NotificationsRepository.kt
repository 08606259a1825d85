/*
 * Downloads messages from the server for each stored patient and saves only those the local
 * database does not yet hold as notifications. For saved messages flagged for push, it schedules
 * an alarm. It can also send one app-local broadcast per call. The fire-and-forget fetch and the
 * barcode-based fetchForUser launch on a shared background scope and hand off to the suspend
 * fetchAll and fetchForUser(user), which return results. The database, API service and clinic id
 * are resolved once at construction and reused by every call.
 */
package ru.jalnezo.simedpatientcommon.core.repository

import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.GetMessagesRequest
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.notifications.service.NotificationAlarmManagerCreator

/**
 * Класс отвечает за получение уведомлений
 */
class NotificationsRepository(
    private val context: Context,
    private val sendBroadcasts: Boolean = false
) {

    private val db = ApplicationDataManager.getInstance(context).database

    private val apiService = ApiClient.getService(context)

    private val medorgId: Int = DataPathDefault.clinicIdLoadFromXml(context)

    /**
     * Work started by fetch and the barcode overload runs here, and its results are discarded.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    fun fetch(
        onlyNew: Boolean = false
    ) {
        scope.launch {
            fetchAll(onlyNew)
        }
    }

    suspend fun fetchAll(
        onlyNew: Boolean = false
    ): Boolean {
        var hasNew = false
        try {
            // Only exceptions raised outside fetchForUser, such as from ReadPatients, reach the
            // catch below, because fetchForUser catches its own.
            for (user in db.ReadPatients()) {
                // Fetch first: with hasNew first, || would skip the remaining users.
                hasNew = fetchForUser(user, onlyNew).isNotEmpty() || hasNew
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch notifications: $e")
        }

        return hasNew
    }

    fun fetchForUser(
        userBarcode: String,
        onlyNew: Boolean = false
    ) {
        scope.launch {
            // If no patient matches the barcode for this clinic, nothing is requested.
            val user: UserDataModel? = db.getUserFromBarcode(medorgId, userBarcode)
            if (user != null) {
                fetchForUser(user, onlyNew)
            }
        }
    }

    suspend fun fetchForUser(
        user: UserDataModel,
        onlyNew: Boolean = false
    ): List<Int> {
        try {
            val userBarcode: String = db.getUserBarcode(medorgId, user.PatientId)

            val request = GetMessagesRequest(
                user_barcode = userBarcode,
                phone = user.Phone,
                medorg_id = medorgId,
                type = 0,
                onlynew = onlyNew
            )
            val response = apiService.getNotifications(request)

            val allMessages = response.messages

            // Получаем ID уведомлений, которые еще не загружены в БД
            val newIds = db.NotAddedRemoteMessageIDs(allMessages.map { it.id })

            for (id in newIds) {
                val notificationMessage = allMessages.firstOrNull { it.id == id }
                if (notificationMessage != null) {
                    val notificationApp = NotificationApp.fromMessage(
                        notificationMessage,
                        medorgId,
                        userBarcode
                    )
                    val notificationId = db.AddNotification(notificationApp).toInt()
                    // Only a positive id from AddNotification is treated as a stored row, so no
                    // alarm is scheduled otherwise.
                    if (notificationId > 0 && notificationApp.isNeedPush) {
                        // Планируем push-уведомление
                        notificationApp.notificationId = notificationId
                        NotificationAlarmManagerCreator.createPushAlarmManager(
                            context,
                            notificationId
                        )
                    }
                }
            }

            // Отправляем broadcast если нужно
            if (sendBroadcasts && newIds.isNotEmpty()) {
                val intent = Intent()
                intent.setPackage(context.packageName)
                intent.action = NOTIFICATION_RECEIVED
                context.sendBroadcast(intent)
            }

            // This holds every id the database reported as new, even if its insert returned a
            // non-positive id.
            return newIds
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch notifications: $e")
        }

        // Reached only after a caught failure, so fetchAll counts this user as having nothing new.
        return emptyList()
    }

    companion object {
        private const val TAG = "NotificationsRepository"
        /**
         * Action that receivers register for to learn that new notifications were stored.
         */
        const val NOTIFICATION_RECEIVED = "NOTIFICATION_RECEIVED"
    }
}
