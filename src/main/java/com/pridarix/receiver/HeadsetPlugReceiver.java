/*
 * Logs headset plug changes from the broadcast's integer "state" extra, with 0 as unplugged and 1
 * as plugged, together with all extras. It takes no other action.
 */
package com.pridarix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.logging.LogUtils;

/**
 * 耳机插拔状态广播接受者
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {

    private final String logTag = HeadsetPlugReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("state")) {
            Bundle bundle = intent.getExtras();
            // Any other value, including the fallback 2, matches no case and is dropped without a
            // log line.
            int state = intent.getIntExtra("state", 2);
            switch(state){
                case 0:
                    LogUtils.logDebug(logTag, "耳机拔出："+ bundle.toString());
                    break;

                case 1:
                    LogUtils.logDebug(logTag, "耳机插入：" + bundle.toString());
                    break;
            }
        }
    }
}
