package com.tornado.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wakes the screen and keeps it on, e.g. while an incoming call rings. acquire and release pair
 * up; a second acquire before release keeps the one lock.
 */
public class ScreenLock {
    private static PowerManager.WakeLock wakeLock;

    public static void acquire(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "pridarix:ScreenLock");
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
    }

    public static void release(Context context) {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
