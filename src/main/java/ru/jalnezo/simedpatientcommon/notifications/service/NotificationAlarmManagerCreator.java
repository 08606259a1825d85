/*
 * Schedules a one-shot wake-up alarm for a stored notification. It reads the NotificationApp by id
 * and skips it when an end date is set and CompareDate against that date is positive. When
 * CompareDate against the start is non-negative, it moves the start to three seconds from now. It
 * then registers a broadcast to NotificationAlarmReceiver with the id as a string extra.
 */
package ru.jalnezo.simedpatientcommon.notifications.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp;
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;

public class NotificationAlarmManagerCreator {



    public static void createPushAlarmManager(Context context, int notificationId) {
        DBHelper database = ApplicationDataManager.Companion.getInstance(context).getDatabase();

        NotificationApp notificationApp = database.ReadNotification(notificationId);

        if (notificationApp != null) {

            DateTimeHelper currentDateTime = new DateTimeHelper();
            DateTimeHelper dateStart = new DateTimeHelper();
            dateStart.Parce(notificationApp.dateStart);
            DateTimeHelper dateEnd = null;
            if (!TextUtils.isEmpty(notificationApp.dateEnd)) {
                dateEnd = new DateTimeHelper();
                dateEnd.Parce(notificationApp.dateEnd);
            }
            // With an empty dateEnd there is no end check, and a found notification is always
            // scheduled.
            if (dateEnd == null || (currentDateTime.CompareDate(dateEnd) <= 0)) {

                // A start that CompareDate does not place ahead of now would fire at once or in
                // the past, so the alarm is set three seconds from the current time instead.
                if (currentDateTime.CompareDate(dateStart) >= 0) {
                    dateStart = currentDateTime.addSeconds(3);
                }

                AlarmManager alarmManager;
                PendingIntent actualAlarmIntent;

                // 0x04000000 = PendingIntent.FLAG_IMMUTABLE
                int pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT | 0x04000000;


                alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent myIntent = new Intent(context, NotificationAlarmReceiver.class);
                // The id is sent as a string because the receiver reads it with getStringExtra and
                // parses it back to an int.
                myIntent.putExtra(NotificationAlarmReceiver.NOTIFICATION_ID, "" + notificationId);
                // The request code is 333 plus the id, e.g. id 5 gives 338, so different ids get
                // separate PendingIntents. Scheduling the same id again replaces its earlier
                // alarm, and FLAG_UPDATE_CURRENT refreshes its extras.
                actualAlarmIntent = PendingIntent.getBroadcast(context, 333 + notificationId, myIntent,
                        pendingIntentFlag);

                if (alarmManager != null) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, dateStart.getTimeInMillis(), actualAlarmIntent);

                }
            }
        }
    }

}
