/*
 * Creates notification channels and builds, posts and cancels ongoing notifications.
 * buildNotification and showNotification both use the fixed channel id "pridarix", so on API 26
 * and later that channel must be made with createNotificationChannel before their notifications
 * appear. showActivityNotification posts under CALL_RINGING_NOTIFICATION_ID, which
 * cancelCallNotification removes, while showIntentNotification lets the caller choose the id.
 */
package app.notify;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {
    public static final int CALL_RINGING_NOTIFICATION_ID = com.pridarix.R.id.call_ringing_notification_id;

    /**
     * Does nothing without a NotificationManager or below API 26. An existing channel is kept as
     * it is unless a non-null ringSound differs from its sound; in that case it is deleted and
     * built again. A null or unchanged sound therefore leaves every setting of an existing channel
     * untouched.
     */
    @TargetApi(26)
    public static void createNotificationChannel(Context context, String channelId, String ch_name, boolean showLight, Uri ringSound, boolean showBadge, boolean enableVibrate) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationChannel oldchannel = notificationManager.getNotificationChannel(channelId);
        if (oldchannel != null) {
            if (ringSound != null && !ringSound.equals(oldchannel.getSound())) {
                notificationManager.deleteNotificationChannel(channelId);
            } else {
                return;
            }
        }
        NotificationChannel nchannel = new NotificationChannel(channelId, ch_name, NotificationManager.IMPORTANCE_DEFAULT);
        nchannel.enableLights(showLight);
        nchannel.setLightColor(Color.RED);
        // A null ringSound makes the new channel silent instead of using the default sound.
        if (ringSound == null) {
            nchannel.setSound(null, null);
        } else {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            nchannel.setSound(ringSound, audioAttributes);
        }
        nchannel.setShowBadge(showBadge);
        nchannel.enableVibration(enableVibrate);
        // Creation failures are printed and swallowed, so callers get no signal that the channel
        // does not exist.
        try {
            notificationManager.createNotificationChannel(nchannel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds, but does not post, an ongoing notification whose tap opens the given intent as an
     * activity. Request code 0 with no flags means an equal intent reuses any existing
     * PendingIntent unchanged.
     */
    public static Notification buildNotification(Context context, Intent intent, int smallIcon, String ticker, String title, String body) {
        PendingIntent notificationIntent = PendingIntent.getActivity(context, 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "pridarix");
        builder = builder.setContentTitle(title);
        builder = builder.setTicker(ticker);
        builder = builder.setContentText(body);
        builder = builder.setContentIntent(notificationIntent);
        builder = builder.setSmallIcon(smallIcon);
        // Ongoing notifications cannot be swiped away, so they stay until cancelNotification runs
        // with the same id.
        builder = builder.setOngoing(true);
        return builder.build();
    }

    public static void cancelCallNotification(Context context) {
        cancelNotification(context, CALL_RINGING_NOTIFICATION_ID);
    }

    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        manager.cancel(notificationId);
    }

    /**
     * Uses the same builder settings as buildNotification, then posts under notificationId;
     * posting again with that id replaces the shown notification.
     */
    private static void showNotification(Context context, PendingIntent notificationIntent, int notificationId, int smallIcon, String ticker, String title, String body) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "pridarix");
        builder = builder.setContentTitle(title);
        builder = builder.setTicker(ticker);
        builder = builder.setContentText(body);
        builder = builder.setContentIntent(notificationIntent);
        builder = builder.setSmallIcon(smallIcon);
        builder = builder.setOngoing(true);
        Notification notification = builder.build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        manager.notify(notificationId, notification);
    }


    /**
     * Opens the given activity class on tap under CALL_RINGING_NOTIFICATION_ID, so a second call
     * replaces the first and cancelCallNotification removes it.
     */
    public static <T> void showActivityNotification(Context context, Class<T> activity, int smallIcon, String ticker, String title, String body) {
        PendingIntent notificationIntent = PendingIntent.getActivity(context, 0, new Intent(context, activity), 0);
        showNotification(context, notificationIntent, CALL_RINGING_NOTIFICATION_ID, smallIcon, ticker, title, body);
    }

    /**
     * Uses notificationId as the PendingIntent request code with FLAG_UPDATE_CURRENT, so each id
     * keeps its own intent and reposting under one id updates that intent's extras.
     */
    public static void showIntentNotification(Context context, Intent intent, int notificationId, int smallIcon, String ticker, String title, String body) {
        PendingIntent notificationIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        showNotification(context, notificationIntent, notificationId, smallIcon, ticker, title, body);
    }
}
