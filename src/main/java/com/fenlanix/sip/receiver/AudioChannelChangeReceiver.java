/*
 * Chooses and applies the call audio route among wired headset, Bluetooth, earpiece and
 * loudspeaker, and reports the chosen route to an optional listener. startListening snapshots
 * headset and Bluetooth state, registers this receiver for headset-plug and Bluetooth connection
 * broadcasts, and schedules a delayed route update. Each broadcast updates the flags and calls
 * updateAudioRoute, which picks a route and applies it through setAudioRoute. stopListening
 * unregisters, cancels the pending update and restores normal audio mode.
 */
package com.fenlanix.sip.receiver;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;

import com.fenlanix.sip.b.AudioRouteListener;
import com.fenlanix.sip.d.SipLog;

/**
 * 音频通道改变广播接收者
 * 
 * 
 */
public class AudioChannelChangeReceiver extends BroadcastReceiver implements AudioRouteListener {

    private final String logTag = this.getClass().getSimpleName();
    /**
     * Delay before startListening's route update runs if no broadcast arrives first; onReceive
     * cancels that pending update.
     */
    private final int timeoutMs = 600;
    protected Context context = null;
    private AudioRouteListener listener;
    private final PowerManager powerManager;
    /**
     * Cleared by startListening and set by every route callback, so the first route report after
     * each start carries walkaround false, and later reports pass the caller's value through.
     */
    private boolean notified = false;
    private boolean bluetoothConnected = false;
    private boolean headsetPlugged = false;
    private boolean speakerDisabled = false;
    private Handler handler = new Handler();
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            updateAudioRoute();
        }
    };
    private PowerManager.WakeLock proximityWakeLock;
    protected AudioManager audioManager;
    private boolean listening = false;

    public AudioChannelChangeReceiver(Context context) {
        super();
        this.context = context;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

        powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        try {
            // Creating the proximity lock can throw; the lock then stays null, and acquireWakeLock
            // and releaseWakeLock skip it.
            proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "SpeakerProximity");
        } catch (Exception e) {
            proximityWakeLock = null;
            SipLog.warn(logTag, "can't get wakelock to turn display off, sorry");
        }
    }

    private void onA2dpStateChanged(Context context, Intent intent) {
        Bundle b = intent.getExtras();
        int state = b.getInt(BluetoothProfile.EXTRA_STATE);
        // The broadcast state only decides whether to act; for connected, disconnecting and
        // disconnected, the flag is re-queried through isA2dpConnected instead of being taken from
        // the broadcast.
        switch (state) {
        case BluetoothProfile.STATE_CONNECTED:
            SipLog.debug(logTag, "A2dp 已连接");
            bluetoothConnected = isA2dpConnected();
            updateAudioRoute();
            break;
        case BluetoothProfile.STATE_CONNECTING:
            SipLog.debug(logTag, "A2dp 正在连接");
            break;
        case BluetoothProfile.STATE_DISCONNECTING:
            SipLog.debug(logTag, "A2dp 正在断开");
            bluetoothConnected = isA2dpConnected();
            updateAudioRoute();
            break;
        case BluetoothProfile.STATE_DISCONNECTED:
            SipLog.debug(logTag, "A2dp 断开");
            bluetoothConnected = isA2dpConnected();
            updateAudioRoute();
            break;
        default:
            SipLog.error(logTag, "A2dp 未知 " + state);
        }
    }

    private void onHeadsetPlug(Context context, Intent intent) {
        if (intent.hasExtra("state")) {
            Bundle b = intent.getExtras();
            // Only 0 and 1 change the route; any other value, including the fallback 2, is
            // ignored.
            int state = intent.getIntExtra("state", 2);
            switch (state) {
            case 0:
                SipLog.debug(logTag, "耳机拔出：" + b.toString());
                headsetPlugged = false;
                updateAudioRoute();
                break;
            case 1:
                SipLog.debug(logTag, "耳机插入：" + b.toString());
                headsetPlugged = true;
                updateAudioRoute();
                break;
            }
        }
    }

    private boolean isA2dpConnected() {
        // Returns false when the device has no Bluetooth adapter; otherwise true only when the
        // adapter reports the HEADSET profile as connected.
        return BluetoothAdapter.getDefaultAdapter() != null
                ? (BluetoothProfile.STATE_CONNECTED == BluetoothAdapter.getDefaultAdapter()
                        .getProfileConnectionState(BluetoothProfile.HEADSET))
                : false;
    }

    private void releaseWakeLock() {
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }
    }

    private void acquireWakeLock() {
        if (proximityWakeLock != null && !proximityWakeLock.isHeld()) {
            proximityWakeLock.acquire();
        }
    }

    private void resetAudioRoute() {
        audioManager.setMode(AudioManager.MODE_NORMAL);

        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        audioManager.setSpeakerphoneOn(false);
        releaseWakeLock();

    }

    public void updateAudioRoute() {
        // Priority is headset, then Bluetooth, then earpiece when the speaker is disabled, else
        // loudspeaker; for example, a plugged headset wins even with Bluetooth connected.
        if (headsetPlugged) {
            SipLog.debug(logTag, "使用耳机");
            setAudioRoute(false, false);
        } else if (bluetoothConnected) {
            SipLog.debug(logTag, "使用蓝牙");
            setAudioRoute(false, true);
        } else if (speakerDisabled) {
            SipLog.debug(logTag, "使用听筒");
            setAudioRoute(false, false);
        } else {
            SipLog.debug(logTag, "使用扬声器");
            setAudioRoute(true, false);
        }
    }

    public void setListener(AudioRouteListener l) {
        listener = l;
    }

    @Override
    public void onBluetoothOn(boolean walkaround) {
        if (listener != null) {
            // Every internal call passes true, so the listener gets false only on the first report
            // since startListening.
            listener.onBluetoothOn(notified && walkaround);
        }
        notified = true;
    }

    protected void setAudioRoute(boolean speaker, boolean bluetooth) {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        if (!bluetooth && audioManager.isBluetoothScoOn()) {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        }

        if (speaker) {
            audioManager.setBluetoothScoOn(false);
            audioManager.setSpeakerphoneOn(true);
            releaseWakeLock();
            onSpeakerOn(true);
        } else if (bluetooth) {
            releaseWakeLock();
            try {
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
                onBluetoothOn(true);
            } catch (Exception e) {
                // If starting SCO throws, SCO is switched off and the route falls back to the
                // loudspeaker; that nested call takes the speaker branch, so it does not recurse
                // again.
                e.printStackTrace();
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
                setAudioRoute(true, false);
            }
        } else {
            audioManager.setBluetoothScoOn(false);
            audioManager.setSpeakerphoneOn(false);
            // Headset and earpiece share this branch and headsetPlugged decides between them; only
            // the earpiece holds the proximity lock, which turns the screen off while it is held.
            if (headsetPlugged) {
                releaseWakeLock();
                onHeadsetOn(true);
            } else {
                acquireWakeLock();
                onEarpieceOn(true);
            }
        }
    }

    @Override
    public void onHeadsetOn(boolean walkaround) {
        if (listener != null) {
            listener.onHeadsetOn(notified && walkaround);
        }
        notified = true;
    }

    public boolean isSpeakerEnabled() {
        return !speakerDisabled;
    }

    @Override
    public void onSpeakerOn(boolean walkaround) {

        if (listener != null) {
            listener.onSpeakerOn(notified && walkaround);
        }
        notified = true;
    }

    public boolean isListening() {
        return listening;
    }

    public void startListening() {
        // Reads the current devices directly, so the delayed update below picks the right route
        // even if no broadcast arrives.
        notified = false;
        speakerDisabled = false;
        bluetoothConnected = isA2dpConnected();
        headsetPlugged = audioManager.isWiredHeadsetOn();
        SipLog.info(logTag, "registerBroadcast bluetooth connected:" + bluetoothConnected + " headset:" + headsetPlugged);
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        context.registerReceiver(this, intentFilter);

        handler.postDelayed(timeoutRunnable, timeoutMs);
        listening = true;
    }

    @Override
    public void onEarpieceOn(boolean walkaround) {
        if (listener != null) {
            listener.onEarpieceOn(notified && walkaround);
        }
        notified = true;
    }

    public void stopListening() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, for
            // example when stopListening runs twice; the exception is logged and teardown
            // continues.
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            SipLog.logException(e);
        }
        handler.removeCallbacks(timeoutRunnable);

        resetAudioRoute();
        listening = false;
    }

    public void setSpeakerEnabled(boolean enable) {
        // Takes effect at once, but while a headset or Bluetooth is connected the route does not
        // change.
        speakerDisabled = !enable;
        updateAudioRoute();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any matching broadcast cancels the pending start-up update, so a headset intent without
        // the state extra leaves the route unset until a later change.
        handler.removeCallbacks(timeoutRunnable);
        String action = intent.getAction();
        if (TextUtils.equals(action, Intent.ACTION_HEADSET_PLUG)) {
            onHeadsetPlug(context, intent);

        } else if (TextUtils.equals(action, BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
            onA2dpStateChanged(context, intent);
        }
    }
}
