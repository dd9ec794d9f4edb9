// Stand-in for the Meizu push SDK (not served): only the members the app calls. The Meizu push service exists only on Flyme, so isBrandMeizu() decides availability and nothing is registered here.
package com.meizu.cloud.pushsdk;

import android.app.NotificationManager;
import android.content.Context;

public class PushManager {
    public static void register(Context context, String appId, String appKey) {
    }

    public static void unRegister(Context context, String appId, String appKey) {
    }

    public static void subScribeAlias(Context context, String appId, String appKey, String pushId, String alias) {
    }

    public static void unSubScribeAlias(Context context, String appId, String appKey, String pushId, String alias) {
    }

    /** Removes the notification the message was shown as. */
    public static void clearNotification(Context context, int... notifyIds) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            for (int id : notifyIds) {
                manager.cancel(id);
            }
        }
    }
}
