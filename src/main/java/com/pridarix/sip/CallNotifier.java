/*
 * Posts the incoming-call notification for a caller on the "background_call" channel.
 * showNotification removes the earlier notification with the same id and makes sure the ringtone
 * channel exists. It then builds a high-priority call notification whose full-screen intent opens
 * the given activity intent, and posts it. On releases below Android 8.0 nothing is posted.
 */
package com.pridarix.sip;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.pridarix.R;

public class CallNotifier extends ContextWrapper {
    /**
     * Every notification uses this one id, so a new call replaces the previous one.
     */
    private int notificationId = 1;
    private NotificationManager notificationManager;
    private Context appContext;

    public CallNotifier(Context base) {
        super(base);
        appContext = base;
    }

    /**
     * Fetched on first use and cached for later calls.
     */
    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    public NotificationChannel createRingChannel(int resId) {
        NotificationChannel notificationChannel = getNotificationManager().getNotificationChannel("background_call");
        // An existing channel is reused unless it is missing or has no sound; only then is it
        // built and registered again.
        if (notificationChannel == null || notificationChannel.getSound() == null) {
            notificationChannel = new NotificationChannel("background_call", "来电提醒", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("来电提醒");
            notificationChannel.enableVibration(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            Uri soundUri = Uri.parse("android.resource://" + appContext.getPackageName() + "/" + resId);
            notificationChannel.setSound(soundUri, attributes);
            notificationChannel.setLightColor(Color.GREEN);
            // The first value is the delay before vibrating, and the rest alternate on and off, so
            // this vibrates one second, pauses one second, four times over.
            notificationChannel.setVibrationPattern(new long[]{1000, 1000, 1000,
                    1000, 1000, 1000, 1000, 1000, 1000});
            getNotificationManager().createNotificationChannel(notificationChannel);
        }
        return notificationChannel;
    }

    public Notification buildNotification(Intent intent, int resId,
                                          String callerUri, String callerName, boolean hasVideo) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with those of the latest intent, so the full-screen intent targets the newest call.
        PendingIntent notifIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String notifTitle = getString(R.string.app_name);
        String notifContent = callerName + (hasVideo ? " 视频来电" : "来电");
        // The channel id must match the one createRingChannel registers, or Android 8.0 and later
        // will not show the notification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "background_call")
                .setSmallIcon(R.drawable.ic_call_notification)
                .setContentTitle(notifTitle)
                .setTicker(notifContent)
                .setContentText(notifContent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_CALL)
                .setWhen(System.currentTimeMillis())
                .setFullScreenIntent(notifIntent, true);

        return builder.build();
    }

    public void showNotification(Intent intent, int resId,
                                 String callerUri, String callerName, boolean hasVideo) {
        getNotificationManager().cancel(notificationId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 来电铃声资源
            createRingChannel(R.raw.opsound_in);
            Notification notification = buildNotification(intent, resId, callerUri, callerName, hasVideo);
            getNotificationManager().notify(notificationId, notification);
        }
    }

}
