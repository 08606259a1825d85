/*
 * Base for handlers of patient actions: subclasses implement handle and notify, and use shared
 * helpers to find a user ID from a barcode, store a notification and announce it, send broadcasts
 * limited to this app, and forward push notifications. The data manager, database and clinic ID
 * are read once at construction and shared by every helper. addNotificationToDatabase inserts the
 * row and writes its ID back before it broadcasts NOTIFICATION_RECEIVED.
 */
package ru.jalnezo.simedpatientcommon.core.actions.handlers

import android.content.Context
import android.content.Intent
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.core.helpers.PushNotificationHelper

abstract class ActionHandler(private val context: Context) {

    // получаем менеджер данных
    protected val dataManager: ApplicationDataManager = ApplicationDataManager.getInstance(context)

    // экземпляр БД из менеджера данных
    protected val db: DBHelper = dataManager.database

    // ID организации
    protected val medorgId: Int = DataPathDefault.clinicIdLoadFromXml(context)

    abstract fun handle(action: PatientAction)
    abstract fun notify(action: PatientAction)

    protected fun getUserIdFromBarcode(barcode: String): Int? {
        var userId: Int? = null

        try {
            // Any exception from the lookup is swallowed, and takeIf turns a zero or negative ID
            // into null, so a lookup returning 0 gives null to the caller.
            userId = db.getUserIdByBarcode(medorgId, barcode).takeIf { it > 0 }

        } catch (e: Exception) { }

        return userId
    }

    /**
     * Builds a notification for medorgId stamped with the current time without time zone; unset
     * optional fields keep their defaults (empty strings, zero, Notification type).
     */
    protected fun addNotificationToDatabase(
        content: String,
        title: String,
        mV: String = "",
        objectType: Int = 0,
        objectId: String = "",
        notificationType: NotificationType = NotificationType.Notification,
        userBarcode: String? = null
    ): NotificationApp {
        // формируем текущую дату для объекта уведомления
        val currentDate : DateTimeHelper = DateTimeHelper().setDateTimeNowWithoutTimeZone()

        // создаем новое уведомление
        val notif = NotificationApp(
            medorgId       ,
            0              ,
            title          ,
            content        ,
            currentDate.toString() ,
            null          ,
            false          ,
            false          ,
            notificationType          ,
            mV             ,
            0              ,
            objectType     , // объект к которому привязано уведомление
            objectId       , // идентификатор объекта
            false          ,
            0              ,
            0
        )

        // указываем, если требуется, штрих код пользователя
        if (userBarcode != null) {
            // The barcode is assigned only when given, so a null leaves the constructor's value in
            // place.
            notif.userBarcode = userBarcode
        }

        // добавляем уведомление в базу, получим идентификатор
        val lastInsertedId = db.AddNotification(notif)
        // The insert returns a Long row ID, which is narrowed to Int and stored so the returned
        // object carries its database ID.
        notif.notificationId = lastInsertedId.toInt()

        // оповещаем о новом уведомлении
        sendBroadcast("NOTIFICATION_RECEIVED")

        return notif
    }

    protected fun sendBroadcast(action: String) {
        val i = Intent("$action")
        // setPackage limits delivery to receivers inside this app's own package.
        i.setPackage(context.packageName)
        context.sendBroadcast(i)
    }

    // событие на обновление данных в интерфейсе
    protected fun sendBroadcast(intent: Intent) {
        // This changes the caller's Intent in place by adding the package restriction.
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }

    // отправка PUSH уведомления
    protected fun sendPushNotification(notification: NotificationApp) {
        // This does not write to the database; it only forwards the given notification.
        PushNotificationHelper.sendPushNotification(context, notification)
    }

}
