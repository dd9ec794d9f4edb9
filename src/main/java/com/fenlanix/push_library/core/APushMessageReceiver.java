/*
 * Broadcast version of the same dispatch: the three push actions go to abstract hooks along with
 * the receiving Context, and unknown actions are logged. onAfterReceive then runs as a last step.
 */
package com.fenlanix.push_library.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.logging.LogUtils;

public abstract class APushMessageReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            try {
                // Exceptions from the cast or from a hook are printed and swallowed, so control
                // still reaches onAfterReceive.
                APushMessage message = (APushMessage) intent.getSerializableExtra("message");
                if ("com.fenlanix.push.RECEIVE_THROUGH_MESSAGE".equals(action)) {
                    onReceivePassThrough(context, message);
                } else if ("com.fenlanix.push.NOTIFICATION_ARRIVED".equals(action)) {
                    onNotificationArrived(context, message);
                } else if ("com.fenlanix.push.NOTIFICATION_CLICKED".equals(action)) {
                    onNotificationClicked(context, message);
                } else {
                    // Unlike the service variant, an unmatched action is logged as a warning.
                    LogUtils.logWarning("push", "invalid action " + action);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // This also runs for a null intent, so an override must accept a null intent.
        onAfterReceive(context, intent);
    }

    // 分发完成后调用，子类可按需覆盖
    public void onAfterReceive(Context context, Intent intent) {

    }

    public abstract void onReceivePassThrough(Context context, APushMessage message);

    public abstract void onNotificationArrived(Context context, APushMessage message);

    public abstract void onNotificationClicked(Context context, APushMessage message);
}
