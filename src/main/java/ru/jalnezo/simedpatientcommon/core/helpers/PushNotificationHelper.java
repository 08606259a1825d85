/*
 * Builds Android notifications from NotificationApp objects and can post them. Tapping a
 * notification opens StartActivity with the notification's target data in the intent extras. Each
 * build registers the channel again before it builds, and it returns null without posting when
 * notification permission is checked and not granted. The static sendPushNotification is a
 * one-shot wrapper that creates a helper for the given context and logs failures instead of
 * throwing.
 */
package ru.jalnezo.simedpatientcommon.core.helpers;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp;
import ru.jalnezo.simedpatientcommon.start.StartActivity;

public class PushNotificationHelper {

    public static final String TAG = "PushNotificationHelper";

    public static void sendPushNotification(Context context, NotificationApp notification) {
        new PushNotificationHelper(context).sendPushNotification(notification);
    }

    public void sendPushNotification(NotificationApp notification) {
        // A null notification is silently ignored, and any exception from building or posting is
        // logged and then swallowed.
        if (notification == null)
            return;

        try {
            build(notification, true);

        } catch (Exception e) {
            Log.e(TAG, "Unable to send push notification: "+e.getMessage());
        }
    }

    private final Context mContext;
    private final static String channel_id = "simed_patient_channel";

    public PushNotificationHelper(Context context) {
        mContext = context;
    }

    private PendingIntent getPendingIntent(NotificationApp notification) {
        // CLEAR_TOP with SINGLE_TOP hands the intent to an existing StartActivity instance on top
        // rather than starting a new one, and the extras carry the target of the notification.
        Intent intent = new Intent(mContext, StartActivity.class);
        intent.putExtra("target_type", notification.objectType);
        intent.putExtra("target_id", notification.objectId);
        intent.putExtra("clientCard", notification.userBarcode);
        intent.putExtra("notificationType", notification.type.ordinal());
        intent.putExtra("clinic_id", notification.clinicId);
        intent.putExtra("notificationId", String.valueOf(notification.remoteMessageId));
        intent.putExtra("notificationLocalId", notification.notificationId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Using notificationId as the request code gives each notification its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent that has the same
        // id.
        return PendingIntent.getActivity(mContext, notification.notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private NotificationChannel getChannel() {
        CharSequence name = mContext.getString(R.string.channel_name);
        String description = mContext.getString(R.string.channel_description);
        int importance = NotificationManager.IMPORTANCE_LOW;
        // The channel's sound, light and vibration take effect when the channel id is first
        // created; creating it again with the same id does not reset them on the device.
        NotificationChannel mChannel = new NotificationChannel(channel_id, name, importance);
        // Configure the notification channel.
        mChannel.setDescription(description);

        // Set the notification sound
        Uri ringURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mChannel.setSound(ringURI, null);

        // Set the enable Light
        mChannel.enableLights(true);

        // Set the LED Color
        mChannel.setLightColor(Color.RED);

        // This replaces the LOW importance passed to the constructor before the channel is
        // registered, so the channel is registered as HIGH.
        mChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        mChannel.enableVibration(true);
        mChannel.setVibrationPattern(new long[]{1000, 500, 1000});

        return mChannel;
    }

    public Notification build(NotificationApp notification, boolean send) {
        return this.build(notification, send, true);
    }

    public Notification build(NotificationApp notification, boolean send, boolean checkPermissions) {
        PendingIntent pendingIntent = getPendingIntent(notification);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, channel_id)
                .setSmallIcon(R.drawable.notif_icon)
                .setContentTitle(notification.title)
                .setContentText(notification.content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        // The channel is registered before the permission check, so it exists even when this
        // method returns null.
        notificationManager.createNotificationChannel(getChannel());
        builder.setChannelId(channel_id);

        // With checkPermissions false the check is skipped, and the caller is responsible for
        // holding POST_NOTIFICATIONS.
        if (checkPermissions && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        Notification n = builder.build();

        if (send)
            notificationManager.notify(notification.notificationId, n);

        return n;
    }

}
