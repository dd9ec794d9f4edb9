/*
 * Routes VoIP call audio between speaker, earpiece, wired headset and Bluetooth SCO, and tracks
 * audio focus. registerHeadsetReceiver listens for headset-plug and A2DP broadcasts and, from API
 * 23, for device add/remove callbacks. Each event is debounced through scheduleRouteUpdate into
 * updateAudioRoute, which picks a route and hands it to applyAudioRoute. applyAudioRoute sets the
 * AudioManager mode and the speaker and SCO state, holds or releases the proximity wake lock, and
 * reports the route through the AudioRouteListener methods. requestAudioFocus and
 * abandonAudioFocus maintain hasAudioFocus and audioFocusLost, which gate updateAudioRoute;
 * unregisterHeadsetReceiver tears everything down and resets the mode unless a phone call is
 * active.
 */
package com.fenlanix.voip.audio;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.WindowManager;

import app.logging.LogUtils;

import com.fenlanix.voip.listener.AudioRouteListener;
import com.fenlanix.voip.util.ActivityUtil;
import com.fenlanix.voip.util.CallStateChecker;
import com.fenlanix.voip.util.CrashLogger;
import com.fenlanix.voip.util.UncaughtExceptionChain;

/**
 * Implements AudioRouteListener itself so that applyAudioRoute reports through its own on*Route
 * methods, which adjust the byUser flag before forwarding to the external listener; as focus
 * listener it receives system focus changes.
 */
public class AudioRouter implements AudioRouteListener, AudioManager.OnAudioFocusChangeListener {

    private final String tag = AudioRouter.class.getSimpleName();
    protected AudioManager audioManager;
    protected Context context;

    private AudioRouteListener listener;
    /**
     * False from registerHeadsetReceiver until the first route report; while false, the forwarded
     * byUser flag is forced to false, so the first route chosen after registering is never
     * reported as a user action.
     */
    private boolean routeInitialized = false;
    private boolean bluetoothOn = false;
    private boolean wiredHeadsetOn = false;
    /**
     * The preference between earpiece and speaker, used only when no Bluetooth or wired output
     * exists; set by setSpeakerEnabled and read by updateAudioRoute, isSpeakerMode and
     * setKeepScreenOn.
     */
    private boolean useEarpiece = false;  // 是否使用听筒
    private AudioFocusListener focusListener;
    /**
     * A Handler built without a Looper binds to the thread that constructs this object, so
     * routeUpdater, the device callback and the focus retry all run there.
     */
    private Handler handler = new Handler();
    /**
     * One reusable Runnable, so scheduleRouteUpdate can cancel the pending post by identity and
     * collapse a burst of events into a single updateAudioRoute.
     */
    private Runnable routeUpdater = new Runnable() {
        @Override
        public void run() {
            updateAudioRoute();
        }
    };


    /**
     * Blanks the screen when the phone is near the face on the earpiece route; null when it could
     * not be created, and every use checks for that.
     */
    private PowerManager.WakeLock proximityWakeLock;
    private final PowerManager powerManager;
    /**
     * When true, acquireProximityLock and releaseProximityLock both do nothing, and
     * setKeepScreenOn releases a held lock at once.
     */
    private boolean keepScreenOn ;
    /**
     * Together with audioFocusLost this gates routing: updateAudioRoute stops and re-requests
     * focus only while both are true, that is, focus was granted and has since been lost.
     */
    private boolean hasAudioFocus;
    private boolean audioFocusLost;

    /**
     * 监听外部接入设备的变化
     */
    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, AudioManager.ACTION_HEADSET_PLUG)) {
                handleHeadsetPlug(context, intent);
            } else if (TextUtils.equals(action, BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                handleA2dpState(context, intent);
            }
        }
    };

    private UncaughtExceptionChain threadGuard = new UncaughtExceptionChain();

    /**
     * Resets the mode to normal, stops SCO and the speaker and releases the proximity lock, so an
     * uncaught exception does not leave the device in communication mode.
     */
    private Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            resetAudioState();
        }
    };


    /**
     * Makes registering and unregistering idempotent; set only after registerReceiver returns
     * without throwing.
     */
    private boolean receiverRegistered = false;

    /**
     * Whatever registerReceiver returned, handed back again on repeated register calls.
     */
    private Intent stickyIntent = null;

    /**
     * Created only on API 23+ after a successful registration, and cleared again on unregistering.
     */
    private AudioDeviceCallback deviceCallback = null;

    public AudioRouter(Context context) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        try {
            // Created once; a missing PowerManager or a failure leaves the lock null.
            proximityWakeLock = powerManager != null ? powerManager
                    .newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "voip:SpeakerProximity")
                    : null;
        } catch (Exception e) {
            proximityWakeLock = null;
            LogUtils.logError(tag, "can't get wakelock to turn display off, sorry");
        }
    }

    private void acquireProximityLock() {
        if (proximityWakeLock != null && !keepScreenOn && !proximityWakeLock.isHeld()) {
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, a 24-hour cap on how long the lock can stay
            // held.
            proximityWakeLock.acquire(24 * 60 * 60 * 1000L);
        }
    }

    /**
     * For connected, disconnecting and disconnected it re-queries the real outputs instead of
     * trusting the broadcast state, then updates the route 200 ms later; connecting only logs.
     */
    private void handleA2dpState(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        int currentState = bundle.getInt(BluetoothProfile.EXTRA_STATE);
        switch (currentState) {
            case BluetoothProfile.STATE_CONNECTING:
                LogUtils.logDebug(tag, "A2dp 正在连接");
                break;
            case BluetoothProfile.STATE_CONNECTED:
                LogUtils.logDebug(tag, "A2dp 已连接");
                bluetoothOn = isBluetoothConnected();
                scheduleRouteUpdate(200);
                break;
            case BluetoothProfile.STATE_DISCONNECTING:
                LogUtils.logDebug(tag, "A2dp 正在断开");
                bluetoothOn = isBluetoothConnected();
                scheduleRouteUpdate(200);
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                LogUtils.logDebug(tag, "A2dp 断开");
                bluetoothOn = isBluetoothConnected();
                scheduleRouteUpdate(200);
                break;
            default:
                LogUtils.logWarning(tag, "A2dp 未知 " + currentState);
                break;
        }
    }

    private void handleHeadsetPlug(Context context, Intent intent) {
        // Without a "state" extra nothing changes; values other than 0 and 1 match no case and are
        // ignored as well.
        if (!intent.hasExtra("state")) {
            return;
        }
        Bundle bundle = intent.getExtras();
        int headsetState = intent.getIntExtra("state", 2);
        switch (headsetState) {
            case 0:
                LogUtils.logDebug(tag, "耳机拔出：" + bundle.toString());
                wiredHeadsetOn = hasWiredHeadset();
                scheduleRouteUpdate(200);
                break;
            case 1:
                wiredHeadsetOn = hasWiredHeadset();
                LogUtils.logDebug(tag, "耳机插入：" + bundle.toString() + " " + wiredHeadsetOn);
                scheduleRouteUpdate(200);
                break;
        }
    }

    /**
     * Below API 23 this asks isBluetoothA2dpOn; from 23 it is true when any output is a Bluetooth
     * SCO or A2DP device.
     */
    private boolean isBluetoothConnected() {
        if (android.os.Build.VERSION.SDK_INT < 23) {
            return audioManager.isBluetoothA2dpOn();
        } else {
            final AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * True for any wired, USB or Bluetooth output; when one exists, the earpiece/speaker
     * preference does not decide the route.
     */
    private boolean hasExternalAudioDevice() {

        if (android.os.Build.VERSION.SDK_INT < 23) {
            return audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn();
        } else {
            final AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET
                        || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    return true;
                }
            }
            return false;
        }
    }

    private void releaseProximityLock() {
        if (proximityWakeLock != null && !keepScreenOn && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }
    }

    /**
     * Failures are logged rather than thrown, so callers such as resetAudioState continue with
     * their next steps.
     */
    private void stopBluetoothSco() {
        try {
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
        } catch (Exception e) {
            CrashLogger.logException(e);
        }

    }

    /**
     * Each step has its own try so a failure in one does not skip the rest.
     */
    private void resetAudioState() {
        stopBluetoothSco();
        try {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
        try {
            audioManager.setSpeakerphoneOn(false);
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
        releaseProximityLock();
    }


    /**
     * Both flags are refreshed first, so they are current even when one of the early returns is
     * taken. Priority is Bluetooth, then wired headset, then the earpiece preference, then
     * speaker; wired and earpiece both call applyAudioRoute(false, false), which tells them apart
     * through wiredHeadsetOn.
     */
    public void updateAudioRoute() {

        bluetoothOn = isBluetoothConnected();
        wiredHeadsetOn = hasWiredHeadset();

        // While CallStateChecker reports a call, the route is left as it is.
        if (CallStateChecker.isInCall(context)) {
            LogUtils.logInfo(tag, "setAudioRouter no effect, telephone is busy");
            return;
        }

        // Re-requests focus instead of routing; if granted, requestAudioFocus fires
        // onAudioFocusChange(GAIN), which clears audioFocusLost and calls this method again, and
        // that call passes because hasAudioFocus is still true at that point. After
        // abandonAudioFocus hasAudioFocus is false, so this gate is skipped and routing proceeds.
        if (hasAudioFocus && audioFocusLost) {
            LogUtils.logInfo(tag, "setAudioRouter no effect, audio focus lost");
            requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN);
            return;
        }

        // Runs on every routed update; undone by restoreHandler in unregisterHeadsetReceiver.
        threadGuard.chainHandler(exceptionHandler);

        if (bluetoothOn) {
            LogUtils.logDebug(tag, "使用蓝牙");
            applyAudioRoute(false, true);
        } else if (wiredHeadsetOn) {
            LogUtils.logDebug(tag, "使用耳机");
            applyAudioRoute(false, false);
        } else if (useEarpiece) {
            LogUtils.logDebug(tag, "使用听筒");
            applyAudioRoute(false, false);
        } else {
            LogUtils.logDebug(tag, "使用扬声器");
            applyAudioRoute(true, false);
        }

    }

    /**
     * Delay in milliseconds. Any pending update is dropped first, so the last call wins: a 200 ms
     * post from a plug event followed by a 100 ms post from the device callback leaves one update,
     * 100 ms after the second call.
     */
    public void scheduleRouteUpdate(int delay) {
        handler.removeCallbacks(routeUpdater);
        handler.postDelayed(routeUpdater, delay);
    }


    public void setAudioRouteListener(AudioRouteListener listener) {
        this.listener = listener;
    }


    /**
     * embedded selects the speaker, bluetooth selects SCO, and both false means earpiece or wired
     * headset. Every route first unmutes the microphone and enters MODE_IN_COMMUNICATION. The
     * speaker and Bluetooth branches report byUser true and the others false, so after the first
     * report the listener sees true only for speaker and Bluetooth.
     */
    protected void applyAudioRoute(boolean embedded, boolean bluetooth) {
        try {
            audioManager.setMicrophoneMute(false);
        } catch (Exception e) {
            CrashLogger.logException(e);
        }

        try {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } catch (Exception e) {
            CrashLogger.logException(e);
        }

        if (embedded) {
            stopBluetoothSco();
            audioManager.setSpeakerphoneOn(true);
            releaseProximityLock();
            onSpeakerRoute(true);
        } else if (bluetooth) {
            releaseProximityLock();
            try {
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
                onBluetoothRoute(true);
            } catch (Exception e) {
                CrashLogger.logException(e);
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
                bluetoothOn = false;
                scheduleRouteUpdate(500);
            }
        } else {
            // earpiece or wired headset
            stopBluetoothSco();
            audioManager.setSpeakerphoneOn(false);
            // wiredHeadsetOn here is the value refreshed by the updateAudioRoute that led to this
            // call.
            if (wiredHeadsetOn) {
                releaseProximityLock();
                onWiredRoute(false);
            } else {
                // 听筒模式
                acquireProximityLock();
                onEarpieceRoute(false);
            }
        }
    }

    /**
     * Clears the flag first, removes the device callback and restores threadGuard. An
     * IllegalArgumentException from unregisterReceiver is only logged, and the finally block still
     * resets audio, unless a phone call is active.
     */
    public void unregisterHeadsetReceiver() {
        if (!receiverRegistered)
            return;

        receiverRegistered = false;
        if (android.os.Build.VERSION.SDK_INT >= 23 && deviceCallback != null) {
            audioManager.unregisterAudioDeviceCallback(deviceCallback);
            deviceCallback = null;
        }
        // Drops every pending post on handler, including routeUpdater and the one-second focus
        // retry from requestAudioFocus.
        handler.removeCallbacksAndMessages(null);
        threadGuard.restoreHandler();
        try {
            LogUtils.logInfo(tag, "unregisterBroadcast bluetooth handset");
            context.unregisterReceiver(headsetReceiver);
        } catch (final IllegalArgumentException e) {
            CrashLogger.logException(e);
        } finally {
            //if in call, do not reset audio state(mode, proximity)
            if (!CallStateChecker.isInCall(context))
                resetAudioState();
        }

    }


    /**
     * The preference is stored in every case but applied at once only when no external device is
     * present, since otherwise updateAudioRoute would ignore it; it takes effect when such devices
     * disappear.
     */
    public void setSpeakerEnabled(boolean enabled) {
        useEarpiece = !enabled;
        if (!hasExternalAudioDevice()) {
            updateAudioRoute();
        }
    }

    /* AudioRouteListener 回调*/
    @Override
    public void onSpeakerRoute(boolean byUser) {
        // byUser is passed on only after routeInitialized is set, so the first report after
        // registering always arrives as false.
        if (listener != null)
            listener.onSpeakerRoute(routeInitialized && byUser);

        routeInitialized = true;
    }

    @Override
    public void onWiredRoute(boolean byUser) {
        if (listener != null)
            listener.onWiredRoute(routeInitialized && byUser);

        routeInitialized = true;
    }

    @Override
    public void onEarpieceRoute(boolean byUser) {
        if (listener != null)
            listener.onEarpieceRoute(routeInitialized && byUser);

        routeInitialized = true;
    }

    @Override
    public void onBluetoothRoute(boolean byUser) {
        if (listener != null)
            listener.onBluetoothRoute(routeInitialized && byUser);

        routeInitialized = true;
    }

    /**
     * The latest API 26+ request, kept so it can be abandoned before a new one replaces it and in
     * abandonAudioFocus.
     */
    AudioFocusRequest focusRequest;

    /**
     * 释放音频焦点
     */
    @TargetApi(26)
    public boolean abandonAudioFocus() {
        // res starts at 0, so the method returns false when there is nothing to abandon. On API
        // 26+ the check is whether a request exists; below it is hasAudioFocus. Both paths mark
        // focus lost and clear hasAudioFocus.
        int res = 0;
        if (audioManager == null) return false;
        if (Build.VERSION.SDK_INT >= 26) {
            if (null != focusRequest) {
                audioFocusLost = true ;
                hasAudioFocus = false ;
                res = audioManager.abandonAudioFocusRequest(focusRequest);
                LogUtils.logInfo(tag, "abandonAudioFocus ret=" + res);
            }
        } else {
            if (hasAudioFocus) {
                hasAudioFocus = false ;
                audioFocusLost = true ;
                res = audioManager.abandonAudioFocus(this);
                LogUtils.logInfo(tag, "abandonAudioFocus ret=" + res);
            }
        }

        return (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == res) ;
    }

    /**
     * Turning keepScreenOn on releases a held lock immediately; turning it off reacquires the lock
     * only when the earpiece route would be in use: registered, no phone call, no external device,
     * earpiece preferred.
     */
    public void setKeepScreenOn(boolean screenOn) {
        keepScreenOn = screenOn;
        if (proximityWakeLock != null) {
            if (keepScreenOn && proximityWakeLock.isHeld())
                proximityWakeLock.release();
            else if (!keepScreenOn && receiverRegistered && !CallStateChecker.isInCall(context) && !hasExternalAudioDevice() && useEarpiece)
                acquireProximityLock();
        }
    }

    /**
     * Any loss type sets audioFocusLost, and only GAIN clears it and reroutes. requestAudioFocus
     * also calls this directly with a GAIN or LOSS it synthesizes.
     */
    @Override
    public void onAudioFocusChange(final int focus) {
        switch (focus) {
            case AudioManager.AUDIOFOCUS_GAIN:
                audioFocusLost = false ;
                updateAudioRoute();
                LogUtils.logInfo(tag, "AUDIOFOCUS_GAIN");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                audioFocusLost = true ;
                LogUtils.logInfo(tag, "AUDIOFOCUS_LOSS");
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                audioFocusLost = true ;
                LogUtils.logInfo(tag, "AUDIOFOCUS_LOSS_TRANSIENT");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                audioFocusLost = true ;
                LogUtils.logInfo(tag, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                break;
            default:
                LogUtils.logWarning(tag, "Unkown Audio Focus Change " + focus) ;
                break;
        }

        // Forwarded for every value, unknown ones included, after the flags above have been
        // updated.
        if(null != focusListener) {
            focusListener.onAudioFocusChange(focus);
        }
    }

    public boolean isReceiverRegistered() {
        return receiverRegistered;
    }

    /**
     * From API 23 this is true only when the output list contains a built-in speaker and the route
     * is set to it.
     */
    public boolean isSpeakerphoneOn() {
        if (android.os.Build.VERSION.SDK_INT < 23) {
            return audioManager.isSpeakerphoneOn();
        } else {
            final AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    return audioManager.isSpeakerphoneOn();
                }
            }
            return false;
        }
    }

    /**
     * Reports the stored preference, not the active route: it can be true while audio goes to
     * Bluetooth or a headset.
     */
    public boolean isSpeakerMode() {
        return !useEarpiece;
    }

    /**
     * From API 23 a USB headset also counts as wired; below 23 only isWiredHeadsetOn is consulted.
     */
    public boolean hasWiredHeadset() {
        if (android.os.Build.VERSION.SDK_INT < 23) {
            return audioManager.isWiredHeadsetOn();
        } else {
            final AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * Repeat calls return the cached intent without registering again. Resetting routeInitialized
     * makes the first route after registering report byUser false. If registerReceiver throws, the
     * object stays unregistered and no device callback is added.
     */
    public Intent registerHeadsetReceiver() {
        if (receiverRegistered) {
            return stickyIntent;
        }

        routeInitialized = false;
        bluetoothOn = isBluetoothConnected();
        wiredHeadsetOn = hasWiredHeadset();
        LogUtils.logInfo(tag, "registerBroadcast bluetooth handset bluetooth:" + bluetoothOn + " headset:" + wiredHeadsetOn);

        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        try {
            // registerReceiver returns the current sticky broadcast that matches the filter, or
            // null if none exists.
            stickyIntent = context.registerReceiver(headsetReceiver, filter);
            if (stickyIntent == null)
                LogUtils.logWarning(tag, "registerBroadcast bluetooth return null intent");
            // An initial update 600 ms after registering applies a route even if no broadcast or
            // device callback arrives.
            scheduleRouteUpdate(600);
            receiverRegistered = true;
        } catch (Exception e) {
            CrashLogger.logException(e);
        }

        if (receiverRegistered && android.os.Build.VERSION.SDK_INT >= 23) {
            deviceCallback = new AudioDeviceCallback() {
                @Override
                public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                    scheduleRouteUpdate(100);
                }

                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                    scheduleRouteUpdate(100);
                }
            };
            // Callbacks are delivered on handler; each add or remove schedules an update 100 ms
            // later.
            this.audioManager.registerAudioDeviceCallback(deviceCallback, handler);
        }

        return stickyIntent;
    }


    @TargetApi(26)
    public void requestAudioFocus(int type) {
        if (audioManager == null) return;
        int res = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        if (Build.VERSION.SDK_INT >= 26) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .build();
            if (null != focusRequest) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            }
            focusRequest = new AudioFocusRequest.Builder(type)
                    .setOnAudioFocusChangeListener(this)
                    .setAudioAttributes(attrs)
                    .build();
            res = audioManager.requestAudioFocus(focusRequest);
        } else {
            res = audioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, type);
        }
        // A grant after a loss fires a synthetic GAIN so the route is reapplied; a refusal while
        // focus is not yet marked lost fires a synthetic LOSS so audioFocusLost becomes true.
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == res) {
            // 重新获取焦点时，需要调用
            if (audioFocusLost) {
                onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
            }
        } else {
            if (!audioFocusLost) {
                // 第一次运行设置成 AUDIOFOCUS_LOSS
                onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
            }
        }
        hasAudioFocus = (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == res) ;
        // On refusal, the main looper either shows a non-cancelable retry dialog, when the app is
        // in the foreground, or retries after 1000 ms; retries continue until focus is granted or
        // unregisterHeadsetReceiver clears handler.
        if (!hasAudioFocus) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (ActivityUtil.isForeground(context)) {
                        AlertDialog dialog = new AlertDialog.Builder(context)
                                .setTitle("提示")
                                .setCancelable(false)
                                .setMessage("无法获得音频播放权限，可能是其他应用正在占用音频，请关闭其他应用后再试。")
                                .setPositiveButton("再试一次", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN);
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create();
                        dialog.getWindow().setType(Build.VERSION.SDK_INT >= 26
                                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        dialog.show();
                    }else {
                         // 延时1 秒，重新获取焦点
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN);
                            }
                        }, 1000L);
                    }
                }
            });
        } else {
            audioFocusLost = false ;
        }
        LogUtils.logInfo(tag, "requestAudioFocus STREAM_VOICE_CALL AUDIOFOCUS_GAIN result " + (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED));
    }


    /**
     * 重置音频模式
     */
    public void resetAudioMode() {
        try {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(false);
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
    }

    public void setAudioFocusListener(AudioFocusListener listener) {
        this.focusListener = listener;
    }


    /**
     * 音频改变候调用的回调
     */
    public interface AudioFocusListener {
        /**
         * Called after AudioRouter has updated its own focus flags, including for the GAIN and
         * LOSS that requestAudioFocus synthesizes.
         */
        void onAudioFocusChange(int focusChange);
    }

}
