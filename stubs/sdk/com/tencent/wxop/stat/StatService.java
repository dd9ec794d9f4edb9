// Stand-in for the Tencent MTA statistics SDK (com.tencent.wxop.stat, not served): only the members the app calls.
// Nothing is reported: page sessions are only noted in the log.
package com.tencent.wxop.stat;

import android.content.Context;
import android.util.Log;

public class StatService {
    private static final String TAG = "StatService";
    private static String appKey;

    /** Notes the app key; returns false when the key is empty (the SDK refuses to start then). */
    public static boolean startStatService(Context context, String key, String requiredVersion) {
        if (key == null || key.isEmpty()) return false;
        appKey = key;
        Log.d(TAG, "started for " + context.getPackageName() + " (strategy " + StatConfig.getStatSendStrategy()
                + ", SDK " + requiredVersion + ")");
        return true;
    }

    public static void onResume(Context context) {
        Log.d(TAG, "onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause " + context.getClass().getSimpleName());
    }
}
