/*
 * Accepts any broadcast and only writes a debug line. The action is read but not used, so no
 * broadcast routed here changes any state.
 */
package com.pridarix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.logging.LogUtils;

public class GlobalBroadcastReceiver extends BroadcastReceiver {

    private final String logTag = GlobalBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getAction();
        LogUtils.logDebug(logTag, "non-handle action");
    }
}
