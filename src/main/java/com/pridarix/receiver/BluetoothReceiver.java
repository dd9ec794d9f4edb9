/*
 * Reacts to a Bluetooth broadcast by reading its connection-state extra and logging every value.
 * Only two values change audio: a connected state starts SCO audio and routes sound over it, and a
 * disconnected state stops SCO and turns that routing off. All other states, including adapter
 * power states, only produce a log line.
 */
package com.pridarix.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import app.logging.LogUtils;

/**
 * 蓝牙开关状态广播接受者
 */
public class BluetoothReceiver extends BroadcastReceiver {

    private final String logTag = BluetoothReceiver.class.getSimpleName();

    /**
     * Stops the SCO link first and then clears the SCO routing flag. This is the reverse of the
     * order used when enabling.
     */
    private void disableBluetoothRouting(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        LogUtils.logInfo(logTag, "disableBluetoothRouting");
    }

    /**
     * Starts the SCO audio connection and marks SCO as on, so call audio is carried over the
     * Bluetooth headset link.
     */
    private void enableBluetoothRouting(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        LogUtils.logInfo(logTag, "enableBluetoothRouting");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra yields -1, which matches no case and ends in the default branch.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
        Bundle bundle = intent.getExtras();
        LogUtils.logError(logTag, "蓝牙：" + bundle.toString());

        switch (state) {
            case BluetoothAdapter.STATE_DISCONNECTED:
                LogUtils.logError(logTag, "蓝牙：未连接");
                disableBluetoothRouting(context);
                break;

            case BluetoothAdapter.STATE_DISCONNECTING:
                LogUtils.logError(logTag, "蓝牙：正在断开连接");
                break;

            case BluetoothAdapter.STATE_CONNECTED:
                LogUtils.logError(logTag, "蓝牙：已连接");
                enableBluetoothRouting(context);
                break;

            case BluetoothAdapter.STATE_CONNECTING:
                LogUtils.logError(logTag, "蓝牙：正在连接");
                break;

            // Adapter power-state values share this switch with connection-state values. The two
            // sets don't overlap, so each value still lands in its own branch, but these branches
            // only log.
            case BluetoothAdapter.STATE_OFF:
                LogUtils.logError(logTag, "蓝牙：STATE_OFF");
                break;

            case BluetoothAdapter.STATE_ON:
                LogUtils.logError(logTag, "蓝牙：STATE_ON");
                break;

            case BluetoothAdapter.STATE_TURNING_OFF:
                LogUtils.logError(logTag, "蓝牙：STATE_TURNING_OFF");
                break;

            case BluetoothAdapter.STATE_TURNING_ON:
                LogUtils.logError(logTag, "蓝牙：STATE_TURNING_ON");
                break;

            case BluetoothAdapter.ERROR:
                LogUtils.logError(logTag, "蓝牙：ERROR");
                break;

            // Any value not listed, including the -1 fallback, is logged with its raw number.
            default:
                LogUtils.logError(logTag, "蓝牙：未知连接" + state);
                break;
        }
    }
}
