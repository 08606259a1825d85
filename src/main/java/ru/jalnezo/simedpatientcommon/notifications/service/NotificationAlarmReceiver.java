/*
 * Handles the alarm set by NotificationAlarmManagerCreator. It parses the id from the intent
 * extra, reloads the notification, sends it as a push and then marks it as no longer needing a
 * push.
 */
package ru.jalnezo.simedpatientcommon.notifications.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp;
import ru.jalnezo.simedpatientcommon.core.helpers.PushNotificationHelper;

public class NotificationAlarmReceiver extends BroadcastReceiver {

    public final static String NOTIFICATION_ID = "notification_id";
    @Override
    public void onReceive(Context context, Intent intent) {
        String notificationId = intent.getStringExtra(NOTIFICATION_ID);
        // A missing or empty extra ends the broadcast without doing anything. A non-numeric value
        // makes Integer.parseInt throw NumberFormatException.
        if (!TextUtils.isEmpty(notificationId)) {
            DBHelper database = ApplicationDataManager.Companion.getInstance(context).getDatabase();
            int appNotificationId = Integer.parseInt(notificationId);
            NotificationApp notificationApp = database.ReadNotification(appNotificationId);
            if (notificationApp != null) {
                //Отправка PUSH уведомлений
                PushNotificationHelper.sendPushNotification(context, notificationApp);
                // The flag is cleared only after sending and only when the record still exists, so
                // a deleted notification is skipped without any action.
                database.EditNotificationIsNeadPush(notificationApp.notificationId, false);
            }
        }

    }
}
