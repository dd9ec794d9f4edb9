/*
 * Builds notifications on one fixed channel and creates that channel on first use on API 26 and
 * later. Because buildNotification passes true for badge and vibration, a channel it creates shows
 * a badge and a red light and vibrates, without sound.
 */
package com.fenlanix.voip.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {
    /**
     * Does nothing below API 26. The channel id and name are fixed to "pridarix", and an existing
     * channel is never changed, so later showBadge or canVibrate values have no effect on it.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createNotificationChannel(Context context, String channelId, String channelName, boolean showBadge, boolean canVibrate) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "pridarix";
            if (notificationManager.getNotificationChannel(id) != null) {
                return;
            }
            String name = "会享";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            if (showBadge) {
                mChannel.setShowBadge(true);
            }
            if (canVibrate) {
                mChannel.enableVibration(true);
                // Android reads the pattern as alternating off and on times in milliseconds: wait
                // 100, vibrate 200, wait 300, vibrate 400, and so on.
                mChannel.setVibrationPattern(new long[]{100L, 200L, 300L, 400L, 500L, 400L, 300L, 200L, 400L});
            }
            // A null sound makes the channel silent; setSound(null) on the builder does the same
            // below API 26.
            mChannel.setSound(null, null);
            notificationManager.createNotificationChannel(mChannel);
        }

    }

    /**
     * Arguments map as follows: content becomes the title, title the ticker and info the text,
     * while priority is passed to setSmallIcon, so it must be a drawable resource id.
     */
    public static Notification buildNotification(Context context, PendingIntent pendingIntent, int priority, String title, String content, String info) {
        final String channelId = "pridarix";
        final String channelName = "会享";
        createNotificationChannel(context, channelId, channelName, true, true);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setContentTitle(content);
        builder.setTicker(title);
        builder.setContentText(info);
        builder.setSound(null);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(priority);
        // Not ongoing, so outside foreground use the user can swipe it away.
        builder.setOngoing(false);

        return builder.build();
    }
}
