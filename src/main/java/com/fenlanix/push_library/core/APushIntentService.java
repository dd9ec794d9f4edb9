/*
 * Turns each push intent into one of three abstract hooks chosen by its action, reading the
 * APushMessage from the "message" extra. Subclasses implement the hooks, which run on the
 * IntentService worker thread, one intent at a time.
 */
package com.fenlanix.push_library.core;

import android.app.IntentService;
import android.content.Intent;

/**
 * SDK收到消息，通知状态变化，会转化为intent交给Service执行
 */
public abstract class APushIntentService extends IntentService {

    public static final String TAG = APushIntentService.class.getSimpleName();

    public APushIntentService() {
        // The string names the worker thread.
        super("APushIntentService");
    }

    @Override
    public final void onHandleIntent(final Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            try {
                // A missing extra gives a null message to the hook. A wrong type throws
                // ClassCastException, which is only printed below. Unknown actions are ignored
                // without a log.
                APushMessage message = (APushMessage) intent.getSerializableExtra("message");
                if ("com.fenlanix.push.RECEIVE_THROUGH_MESSAGE".equals(action)) {
                    onReceivePassThrough(message);
                } else if ("com.fenlanix.push.NOTIFICATION_ARRIVED".equals(action)) {
                    onNotificationArrived(message);
                } else if ("com.fenlanix.push.NOTIFICATION_CLICKED".equals(action)) {
                    onNotificationClicked(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public abstract void onReceivePassThrough(APushMessage message);

    public abstract void onNotificationArrived(APushMessage message);

    public abstract void onNotificationClicked(APushMessage message);
}
