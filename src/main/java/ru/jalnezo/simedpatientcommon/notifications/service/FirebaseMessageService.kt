/*
 * Receives Firebase Cloud Messaging pushes and tokens for the app. A message with a notification
 * body first refreshes stored notifications through NotificationsRepository. Its numeric
 * objectType then routes it either to a system notification through PushNotificationHelper or to
 * opening the main activity directly. A message with no notification block, or a body-less one
 * marked objectType "101", instead wakes ActionsService or runs it once. New tokens go to private
 * SharedPreferences, and the static getFirebaseToken reads them back, so onNewToken must have
 * saved a token, in this or an earlier run, before that read succeeds.
 */
package ru.jalnezo.simedpatientcommon.notifications.service

import android.content.Context
import android.content.Intent
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.SimedApplication
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.constants.ApplicationNotificationType
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.core.helpers.PushNotificationHelper
import ru.jalnezo.simedpatientcommon.core.repository.NotificationsRepository

class FirebaseMessageService : FirebaseMessagingService() {
    /**
     * Created on first use rather than at construction, so the service context is attached by the
     * time NotificationsRepository receives it.
     */
    private val _repository: NotificationsRepository by lazy { NotificationsRepository(this, true) }

    /**
     * Получение нового сообщения
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // There are three paths: a notification with a body is shown, a body-less notification
        // triggers ActionsService only when objectType is exactly "101", and a data-only message
        // always triggers it.
        if (remoteMessage.notification != null) {
            if (remoteMessage.notification!!.body != null) {
                // уведомление в шторке
                sendNotification(remoteMessage)
            } else {
                val objectType = remoteMessage.data["objectType"]

                // Это значит что запущено фоновое уведомление которое должно прочитать уведомления.

                if (objectType != null && objectType == "101") {
                    action()
                }
            }
        } else {
            action()
        }
    }

    private fun action() {
        // ActionsService is initialized on first need with this service as context; after that, an
        // instance that is already running is woken instead of being asked to run once more.
        if (!ActionsService.isInitialized()) {
            ActionsService.init(this)
        }

        if (ActionsService.getInstance().isRunning()) ActionsService.getInstance().wakeUp()
        else ActionsService.getInstance().runOnce()
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")
        saveTokenBD(token)
    }

    /**
     * Сохранение токена для последующей отправки на сервер
     *
     * @param token firebase-token
     */
    private fun saveTokenBD(token: String) {
        val settings = getSharedPreferences(SHARED_PREFERENCES_FIREBASE, MODE_PRIVATE)
        val editor = settings.edit()
        editor.putString(FIREBASE_TOKEN, token)
        // apply writes asynchronously, so onNewToken returns without waiting for the disk write.
        editor.apply()
    }

    /**
     * Попытка вывести оповещение
     *
     * @param remoteMessage объект с данными
     */
    private fun sendNotification(remoteMessage: RemoteMessage) {
        // The repository refresh runs before objectType is parsed, so it happens even when
        // objectType is missing or not a number, and in that case nothing is shown.
        loadNotificationInBD(remoteMessage)
        try {
            // A missing objectType returns quietly; a non-numeric one such as "abc" throws
            // NumberFormatException, which is only logged.
            val linkedObjectType = remoteMessage.data["objectType"]?.toInt() ?: return
            val data: Map<String, String> = remoteMessage.data
            actionProcessing(linkedObjectType, data, remoteMessage.notification)
        } catch (e: NumberFormatException) {
            Log.e(TAG, "Received invalid linkedObjectType")
            e.printStackTrace()
        }
    }

    /**
     * Обрабатываем команды пришедшие с сервера ЛПУ
     * для формирования соответствующих оповещений
     *
     * @param objectType тип оповещения
     * @param data       полезные данные
     */
    private fun actionProcessing(
        objectType: Int,
        data: Map<String, String>,
        notification: RemoteMessage.Notification?
    ) {
        var objectId: String? = "-1" // id объекта
        try {
            objectId = data["objectId"]
        } catch (e: Exception) {
        }

        var clientCard: String? = null // Код пользователя
        try {
            clientCard = data["clientCard"]
        } catch (e: Exception) {
        }

        // A missing or non-numeric notificationId makes the non-null assertion or toInt throw, and
        // the catch leaves remoteId at 0.
        var remoteId = 0 // id сообщения
        try {
            remoteId = data["notificationId"]!!.toInt()
        } catch (e: Exception) {
        }

        // Types that getValue maps to none of the listed cases fall to the empty else branch and
        // produce nothing.
        when (ApplicationNotificationType.getValue(objectType)) {
            ApplicationNotificationType.reception_record ->                 // Пришла команда на создание оповещения о новой записи на прием
                showNotification(
                    notification,
                    NotificationType.ReceptionRecord,
                    remoteId,
                    objectType,
                    objectId,
                    clientCard
                )

            ApplicationNotificationType.SiMedMobileProblem ->                 // Пришла команда на создание оповещения о проблемах мобильного приложения
                showNotification(
                    notification,
                    NotificationType.SiMedMobileProblem,
                    remoteId,
                    objectType,
                    objectId,
                    clientCard
                )

            ApplicationNotificationType.notification ->                 // Пришла команда на создание оповещения на главном экране
                showNotification(
                    notification,
                    NotificationType.Notification,
                    remoteId,
                    objectType,
                    objectId,
                    clientCard
                )

            ApplicationNotificationType.DocumentForReview -> {
                // The activity opens at once, without any notification. Starting it from a service
                // needs FLAG_ACTIVITY_NEW_TASK, and the extras pass objectType, clientCard and
                // objectId under the keys shown.
                val notificationIntent = Intent(
                    this, (application as SimedApplication).mainActivityClass
                )
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                notificationIntent.putExtra("target_type", objectType)
                notificationIntent.putExtra("clientCard", clientCard)
                notificationIntent.putExtra("DOC_ID", objectId)

                startActivity(notificationIntent)
            }

            ApplicationNotificationType.ReceptionRecordReminder -> {
                //Open applications by click
                val intent = Intent(
                    this, (application as SimedApplication).mainActivityClass
                )
                // This is the same direct launch as DocumentForReview, but the extras carry the
                // clinic id loaded by DataPathDefault and carry objectId under target_id.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("target_type", objectType)
                intent.putExtra("clinic_id", DataPathDefault.clinicIdLoadFromXml(this))
                intent.putExtra("target_id", objectId)
                startActivity(intent)
            }

            // Here the payload's notificationId value is passed in the objectId position, so it
            // also feeds the generated notification id.
            ApplicationNotificationType.DocumentForReviewAdvanced ->                 // Пришла команда на создание оповещения о новом документе на обзоре на главном экране
                showNotification(
                    notification,
                    NotificationType.DocumentForReviewAdvanced,
                    remoteId,
                    objectType,
                    data["notificationId"],
                    clientCard
                )

            else -> {}
        }
    }

    /**
     * Генерация идентификатора уведомления.
     * Первые цифры аккумулируют тип уведомления
     * последнии идентификатор объекта к которому относится
     *
     * @param objectType тип уведомления
     * @param objectId   идентификатор объекта
     * @return Идентификатор уведомления
     */
    private fun getGenerateIdNotification(objectType: Int, objectId: String?): Int {
        // Example: objectType 3 with objectId "42" gives 3 * 10000 + 42 = 30042; a null or
        // non-numeric objectId counts as 0, giving 30000.
        var objectIdInt = 0
        try {
            objectIdInt = objectId?.toInt() ?: 0
        } catch (ignore: NumberFormatException) {
        }

        return objectType * 10000 + objectIdInt
    }

    /**
     * Формирование отправка оповещения
     *
     * @param notification     сооющение Firebase
     * @param notificationType тип уведомления
     * @param remoteId         id сообщения
     * @param objectType       тип уведомления
     * @param objectId         id объекта
     * @param userBarcode      код пользователя
     */
    private fun showNotification(
        notification: RemoteMessage.Notification?,
        notificationType: NotificationType,
        remoteId: Int,
        objectType: Int,
        objectId: String?,
        userBarcode: String?
    ) {
        val notificationId = getGenerateIdNotification(objectType, objectId)
        // The non-null assertion holds on the path from onMessageReceived, which reaches this
        // point only after checking that the notification and its body are non-null.
        val messageBody = notification!!.body
        val messageTitle = notification.title
        // The timestamp is the current time at receipt, not a time taken from the payload.
        val notificationDate = DateTimeHelper().setDateTimeNow().toString()

        val clinicId = DataPathDefault.clinicIdLoadFromXml(this)
        // A null or empty body builds nothing and sends no broadcast.
        if (messageBody != null && messageBody != "") {
            // Генерируем уведомление
            val notificationModel = NotificationApp(
                clinicId,
                notificationId,
                messageTitle,
                messageBody,
                notificationDate,
                null,
                false,
                false,
                notificationType,
                "",
                remoteId,
                objectType,
                objectId,
                false,
                0,
                0
            )

            // userBarcode is set separately after construction, before the model is handed to
            // PushNotificationHelper.
            notificationModel.userBarcode = userBarcode

            PushNotificationHelper.sendPushNotification(this, notificationModel)

            // Only reception-record notifications send the ru.jalnezo.reception_record broadcast,
            // which the private sendBroadcast limits to this app's package.
            if (notificationType == NotificationType.ReceptionRecord) {
                sendBroadcast("ru.jalnezo.reception_record")
            }
        }
    }

    /**
     * Обрабатываем пришедшее уведомление
     *
     * @param remoteMessage firebase-сообщение
     */
    private fun loadNotificationInBD(remoteMessage: RemoteMessage) {
        // clientCard starts empty and stays empty when the payload lacks it, which selects fetch;
        // any other value selects fetchForUser for that card.
        var clientCard: String? = ""
        try {
            val remoteMessageTmp = remoteMessage.getData()["clientCard"]
            if (remoteMessageTmp != null) {
                clientCard = remoteMessageTmp
            }
        } catch (e: Exception) {
        }
        if (clientCard!!.isEmpty()) {
            _repository.fetch(true)
        } else {
            _repository.fetchForUser(clientCard, true)
        }
    }

    private fun sendBroadcast(action: String) {
        val intent = Intent(action)
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(packageName)
        sendBroadcast(intent)
    }

    companion object {
        const val SHARED_PREFERENCES_FIREBASE: String = "FIREBASE_NOTIFICATION_TOKEN"

        const val FIREBASE_TOKEN: String = "FIREBASE_NOTIFICATION_TOKEN"
        private const val TAG = "MyFirebaseMsgService"

        @Throws(Exception::class)
        @JvmStatic
        fun getFirebaseToken(context: Context): String {
            // A missing key reads as the "-1" default, which is turned into an exception, so
            // callers must catch it; any other stored value is returned.
            val token =
                context.getSharedPreferences(SHARED_PREFERENCES_FIREBASE, Context.MODE_PRIVATE).getString(
                    FIREBASE_TOKEN,
                    "-1"
                )
            if (token == "-1") {
                throw Exception("not token")
            }
            return token!!
        }
    }
}
