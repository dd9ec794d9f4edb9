/*
 * Decides whether this app is in the foreground by scanning ActivityManager's running process
 * list, matching either by process name or by uid. Both methods treat a missing service or a null
 * list as not in the foreground.
 */
package com.fenlanix.voip.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ActivityUtil {

    /**
     * True when a process named after this package runs at foreground importance.
     */
    public static boolean isForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The check on am covers getSystemService returning null, and a null process list is
        // handled the same way as no match.
        List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only the process whose name equals the package name counts, so a separately named
            // process of this app never matches, even in the foreground.
            if (context.getPackageName().equals(process.processName)
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * The package of the first foreground process of this app's uid, or null when none is.
     */
    public static String getRunningPackageName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
        if (processes == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Matching by uid accepts any of this app's processes, including any that share the
            // uid, and the length check keeps pkgList[0] from failing on an empty array.
            if (process.uid == android.os.Process.myUid()
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.pkgList != null && process.pkgList.length > 0) {
                return process.pkgList[0];
            }
        }
        return null;
    }
}
