// Stand-in for the Tencent MTA statistics SDK (com.tencent.wxop.stat, not served): only the members the app calls.
// Nothing is reported: page sessions are only noted in the log.
package com.tencent.wxop.stat;

import android.content.Context;
import android.util.Log;

public class StatService {
    private static final String TAG = "StatService";

    public static void onResume(Context context) {
        Log.d(TAG, "onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause " + context.getClass().getSimpleName());
    }
}
