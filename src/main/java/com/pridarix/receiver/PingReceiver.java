/*
 * Base receiver for network-check results. It accepts only the PING action that
 * PingInternetService broadcasts and passes the boolean it carries to onDetectResult, which
 * subclasses override.
 */
package com.pridarix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PingReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!"com.pridarix.service.PING".equals(intent.getAction())) return;

        // A missing extra reads as false, i.e. unreachable.
        boolean detectResult = intent.getBooleanExtra("param_detect_result", false);
        onDetectResult(detectResult);
    }

    protected void onDetectResult(boolean result) {

    }
}
