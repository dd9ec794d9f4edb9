package app.logging;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Repeating alarms that start a service with an action, and their cancellation.
 */
public class AlarmScheduler {

    private static PendingIntent serviceIntent(Context context, Class<?> serviceClass, String action, int flags) {
        Intent intent = new Intent(context, serviceClass);
        intent.setAction(action);
        return PendingIntent.getService(context, 0, intent, flags);
    }

    /**
     * Starts serviceClass with action first after delayMillis, then about every intervalMillis
     * (inexact, wakes the device). Scheduling again replaces the alarm.
     */
    public static void scheduleRepeating(Context context, long delayMillis, long intervalMillis,
                                         Class<?> serviceClass, String action) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        PendingIntent pi = serviceIntent(context, serviceClass, action, PendingIntent.FLAG_UPDATE_CURRENT);
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delayMillis, intervalMillis, pi);
    }

    /**
     * Cancels the alarm set by scheduleRepeating for this service and action.
     */
    public static void cancelServiceAlarm(Context context, Class<?> serviceClass, String action) {
        cancel(context, serviceIntent(context, serviceClass, action, PendingIntent.FLAG_NO_CREATE));
    }

    /**
     * Cancels an alarm that broadcasts this action.
     */
    public static void cancelAlarm(Context context, String action) {
        Intent intent = new Intent(action);
        cancel(context, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE));
    }

    private static void cancel(Context context, PendingIntent pi) {
        if (pi == null) {
            return;
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(pi);
        }
        pi.cancel();
    }
}
