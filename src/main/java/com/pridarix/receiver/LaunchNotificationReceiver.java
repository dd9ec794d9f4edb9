/*
 * On any broadcast it receives, asks SystemUtils.isAppAlive whether the "com.pridarix" process is
 * running and writes the answer to the info log.
 */
package com.pridarix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.logging.LogUtils;
import app.logging.SystemUtils;

public class LaunchNotificationReceiver extends BroadcastReceiver {

    private final String logTag = LaunchNotificationReceiver.class.getSimpleName();

    /**
     * A public no-argument constructor lets the system create the receiver.
     */
    public LaunchNotificationReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only reports whether the "com.pridarix" process is running. Neither outcome triggers any
        // other work.
        boolean b = SystemUtils.isAppAlive(context, "com.pridarix");
        if (b) {
            LogUtils.logInfo(logTag, "the app process is alive");
        } else {
            LogUtils.logInfo(logTag, "the app process is dead");
        }
    }

}
