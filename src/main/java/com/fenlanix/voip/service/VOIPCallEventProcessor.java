/*
 * Receives per-call events from the SIP engine and turns them into calls on a VoIPCallCallback,
 * posted to the service's main looper through one Handler. On connect it registers a phone
 * call-state listener and a Wi-Fi state receiver, acquires a high-performance Wi-Fi lock, starts
 * the stub's heartbeat and takes audio focus. On disconnect, failure or redirect, cleanupCall
 * undoes these. While a regular phone call is off-hook or ringing, the stub's audio is paused, and
 * it is resumed when the phone returns to idle.
 */
package com.fenlanix.voip.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.fenlanix.voip.ISipClientCallEvent;
import com.fenlanix.voip.VoIPCallCallback;
import com.fenlanix.voip.audio.AudioRouter;
import com.fenlanix.voip.util.CrashLogger;

import app.logging.NetworkUtils;
import app.logging.LogUtils;

public class VOIPCallEventProcessor implements ISipClientCallEvent {
    private final String TAG = VOIPCallEventProcessor.class.getSimpleName();
    private VOIPService service;
    private SipClientRemoteStub remoteStub;
    private VoIPCallCallback eventCallback;
    /**
     * True while the phone listener and Wi-Fi receiver are registered; it makes register and
     * unregister each take effect once.
     */
    private boolean registered;
    /**
     * True while the phone reports a call off-hook or ringing. It stops onConnected from taking
     * audio focus and makes notifyCallResumed return early.
     */
    private boolean callInProgress;
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            VOIPCallEventProcessor.this.onPhoneCallStateChanged(state, incomingNumber);
        }
    };
    private WifiManager wifiManager;
    private WifiManager.WifiLock wifiLock;
    private IntentFilter wifiFilter;
    /**
     * Bound to the service's main looper. Setup, cleanup and callback delivery all go through it,
     * so they run in the order they were posted.
     */
    private Handler handler;

    VOIPCallEventProcessor(VOIPService service, SipClientRemoteStub remoteStub) {
        this.remoteStub = remoteStub;
        this.service = service;

        this.handler = new Handler(this.service.getMainLooper());

        wifiManager = ((WifiManager) this.service.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        if (wifiManager != null) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "WIFI_VOIP_LOCK");
        }

        wifiFilter = new IntentFilter();
        // The receiver registered with this filter only logs the current Wi-Fi connection info.
        wifiFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
    }

    /**
     * Skips all cleanup when the stub's getNetworkType value is zero or more and differs from
     * callIndex. For example, a value of 1 with callIndex 0 returns early, while -1 or a missing
     * stub lets cleanup run for any index.
     */
    private void cleanupCall(int callIndex) {
        int networkType = this.remoteStub != null ? this.remoteStub.getNetworkType() : -1;
        if ((networkType >= 0) && (networkType != callIndex)) {
            return;
        }
        AudioRouter audioManager = null;

        if (this.remoteStub != null) {
            // Stops the heartbeat that onConnected started through startHeartbeat.
            this.remoteStub.resetHeartbeat();
            audioManager = this.remoteStub.getAudioManager();
        }

        // 挂断后，通话结束，释放audioFocus
        if (audioManager != null) {
            audioManager.setAudioFocusListener(null);
            audioManager.abandonAudioFocus();
            // 通话结束
            audioManager.unregisterHeadsetReceiver();
        }

        // Also resumes audio if the phone is idle, through unregisterCallListeners.
        unregisterCallListeners();

        // 网络传输性能模式
        if (this.wifiLock != null) {
            try {
                // A reference-counted WifiLock throws a RuntimeException when released while not
                // held. That is swallowed so cleanup for a call that never connected does not
                // fail.
                this.wifiLock.release();
            } catch (RuntimeException r) {
            }
        }
    }

    /**
     * OFFHOOK and RINGING both mark a phone call and pause VoIP audio. IDLE resumes only if a call
     * was seen, so repeated IDLE reports do nothing, and any other state is ignored.
     */
    private void onPhoneCallStateChanged(int state, String incomingNumber) {
        if (this.remoteStub == null) {
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // a call is dialing, active or on hold
                this.callInProgress = true;
                notifyCallActive();
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                // a new call is ringing or waiting
                this.callInProgress = true;
                notifyCallActive();
                break;
            case TelephonyManager.CALL_STATE_IDLE:

                if (this.callInProgress) {
                    // Cleared before the call because notifyCallResumed returns early while this
                    // flag is true.
                    this.callInProgress = false;
                    notifyCallResumed();
                }
        }
    }

    private void notifyCallActive() {
        if (this.remoteStub == null) {
            return;
        }
        try {
            // Exceptions are logged, not thrown, so a failing pause does not escape the
            // phone-state callback.
            this.remoteStub.pauseAudio();
        } catch (Exception ex) {
            CrashLogger.logException(ex);
        }
    }

    /**
     * Drops the event with a warning when no VoIPCallCallback is set. Otherwise it queues it on
     * the main looper, where any exception, including RemoteException, is logged so one failed
     * delivery does not reach the looper.
     */
    private void postRemoteEvent(final ProcessorCallback callback) {
        if (eventCallback == null) {
            LogUtils.logWarning(TAG, "postRemoteEvent without callback");
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.invoke(eventCallback);
                    } catch (Exception e) {
                        CrashLogger.logException(e);
                    }
                }
            });
        }
    }

    /**
     * Resumes the stub's audio once no phone call is active. If the headset receiver is
     * registered, as onConnected does, and the call at the stub's current index reports status 4,
     * the audio mode is reset and the route applied again first.
     */
    private void notifyCallResumed() {
        if (this.remoteStub == null) {
            return;
        }
        if (this.callInProgress) {
            return;
        }

        AudioRouter audioRouter = this.remoteStub.getAudioManager();
        if (audioRouter.isReceiverRegistered()) {
            int callIndex = this.remoteStub.getNetworkType();
            if (callIndex > -1) {
                int callStatus = this.remoteStub.getLineStatus(callIndex);
                if (callStatus == 4) {
                    // 电话挂断后，重置audio mode, 并重新设置audio音频路由
                    audioRouter.resetAudioMode();
                    audioRouter.updateAudioRoute();
                    LogUtils.logInfo(TAG, "电话恢复后，重新设置音频路由");
                }
            }
        }

        try {
            this.remoteStub.resumeAudio();
        } catch (Exception ex) {
            CrashLogger.logException(ex);
        }
    }

    /**
     * Before listening, it compares the phone's current call state with callInProgress, so a phone
     * call that began before the VoIP call connected still pauses audio. For example, if the phone
     * is off-hook while the flag is false, the flag becomes true and audio is paused.
     */
    private void registerCallListeners() {
        if (this.registered) {
            return;
        }
        this.registered = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.service.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            boolean callActive = telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
            if (callActive != this.callInProgress) {
                this.callInProgress = callActive;
                if (callActive) {
                    notifyCallActive();
                } else {
                    notifyCallResumed();
                }
            }
            telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        try {
            this.service.registerReceiver(this.wifiStateReceiver, wifiFilter);
        } catch (Exception ex) {
            CrashLogger.logException(ex);
        }
    }

    /**
     * Until this is set, events routed through postRemoteEvent are dropped with a warning.
     */
    public void setEventCallback(VoIPCallCallback callback) {
        this.eventCallback = callback;
    }

    @Override
    public void onAddTrack(int callIndex, long trackId, boolean remote, int mediaType) {
        LogUtils.logInfo(TAG, "onAddTrack call" + (callIndex) + ", track " + trackId + ", remote " + remote + ", media " + mediaType);
        // Forwards the new track's details unchanged through onFrameReceived.
        postRemoteEvent(new ProcessorCallback() {
            @Override
            public void invoke(VoIPCallCallback callback) throws RemoteException {
                callback.onFrameReceived(callIndex, trackId, remote, mediaType);
            }
        });
    }

    @Override
    public void onAnswered(int callIndex) {
        LogUtils.logDebug(TAG, "Rx --> onAnswered index:" + callIndex);
    }

    @Override
    public void onConnected(final int callIndex, int muteState) {
        LogUtils.logDebug(TAG, "Rx --> onConnected index:" + callIndex);

        // Setup runs on the main looper, so cleanup later posted by onDisconnected to the same
        // Handler always runs after it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                registerCallListeners();

                // 网络传输性能模式
                if (wifiLock != null && !wifiLock.isHeld()) {
                    wifiLock.acquire();
                }

                if (remoteStub != null) {
                    remoteStub.startHeartbeat();

                    AudioRouter audioRouter = remoteStub.getAudioManager();
                    // Registered even when focus is skipped below; notifyCallResumed checks this
                    // receiver to decide whether to redo the audio route.
                    audioRouter.registerHeadsetReceiver();

                    // 当前没有电话通话时才申请音频焦点
                    if (!callInProgress) {
                        audioRouter.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN);
                        audioRouter.updateAudioRoute();
                        audioRouter.setAudioFocusListener(new AudioRouter.AudioFocusListener() {
                            @Override
                            public void onAudioFocusChange(int focusChange) {
                                // All four known focus changes are ignored; only an unexpected
                                // value is logged as an error.
                                switch (focusChange) {
                                    case AudioManager.AUDIOFOCUS_GAIN:
                                        break;
                                    case AudioManager.AUDIOFOCUS_LOSS:
                                        break;
                                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                        break;
                                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                                        break;
                                    default:
                                        LogUtils.logError(TAG, "AUDIOFOCUS_LOSS_ERROR");
                                }
                            }
                        });
                    }
                }
            }
        });

        // A muteState of 1 is reported as muted; every other value is reported as unmuted.
        final boolean micMuted = muteState == 1;
        // Posted after the setup runnable on the same Handler, so the mute state reaches the app
        // after audio setup has run.
        postRemoteEvent(new ProcessorCallback() {
            @Override
            public void invoke(VoIPCallCallback callback) throws RemoteException {
                eventCallback.onMuteChanged(callIndex, micMuted);
            }
        });
    }

    @Override
    public void onDisconnected(final int callIndex, final int status, final String reason) {
        LogUtils.logDebug(TAG, "Rx --> onDisconnected index:" + callIndex + " status:" + status + " reason:" + reason);
        // Cleanup runs on the main looper, after any pending setup, before the event is posted. The
        // call is removed from the stub right after posting, so the callback can run after removal.
        handler.post(new Runnable() {
            @Override
            public void run() {
                cleanupCall(callIndex);

                postRemoteEvent(new ProcessorCallback() {
                    @Override
                    public void invoke(VoIPCallCallback callback) throws RemoteException {
                        eventCallback.onStatusReport(callIndex, status, reason);
                    }
                });
                remoteStub.removeCall(callIndex);
            }
        });
    }

    @Override
    public void onFailure(final int callIndex, final int code, final String message) {
        LogUtils.logWarning(TAG, "Rx --> onFailure ==>  index:" + callIndex + " + " + code + " + " + message);
        // Same order as onDisconnected: cleanup first, then the report. The call is not removed
        // from the stub here, and the code and message go out through onMessage.
        handler.post(new Runnable() {
            @Override
            public void run() {
                cleanupCall(callIndex);
                postRemoteEvent(new ProcessorCallback() {
                    @Override
                    public void invoke(VoIPCallCallback callback) throws RemoteException {
                        eventCallback.onMessage(callIndex, code, message);
                    }
                });
            }
        });
    }

    @Override
    public void onIdle(int callIndex) {
        LogUtils.logDebug(TAG, "Rx --> onIdle index:" + callIndex);
    }

    @Override
    public void onMediaEvent(final int callIndex, final int eventType) {
        LogUtils.logDebug(TAG, "Rx --> onMediaEvent index:" + callIndex + " event:" + eventType);
        // Every event type is forwarded first. The switch below runs on the calling thread, not on
        // the Handler.
        postRemoteEvent(new ProcessorCallback() {
            @Override
            public void invoke(VoIPCallCallback callback) throws RemoteException {
                eventCallback.onStateChanged(callIndex, eventType);
            }
        });
        switch (eventType) {
            case 3:
            case 2:
                // Types 2 and 3 reset the call's bitrate with -1 and log Wi-Fi info, but only when
                // a network is connected. Types 1, 5 and 6 log a warning, 0 and 4 do nothing, and
                // any other value logs it as unknown.
                if (NetworkUtils.isNetworkConnected(this.service)) {
                    this.remoteStub.setBitrate(callIndex, -1);
                    WifiInfo mWifiInfo = wifiManager.getConnectionInfo();
                    if (mWifiInfo != null) {
                        LogUtils.logInfo(TAG, "wifiInfo:" + mWifiInfo.toString());
                    }
                }
                break;
            case 1:
                LogUtils.logWarning(TAG, "WARN:网络很糟糕");
                break;
            case 0:
            case 4:
                break;
            case 5:
                LogUtils.logWarning(TAG, "WARN:本地语音故障");
                break;
            case 6:
                LogUtils.logWarning(TAG, "WARN:麦克风长期没声音");
                break;
            default:
                LogUtils.logWarning(TAG, "WARN:未知状态" + eventType);
        }
    }

    @Override
    public void onProceeding(final int callIndex, int reason) {
        LogUtils.logDebug(TAG, "Rx --> onProceeding ==> index:" + callIndex + " + " + reason);
        // Only the call index is forwarded; the reason is logged and dropped.
        postRemoteEvent(new ProcessorCallback() {
            @Override
            public void invoke(VoIPCallCallback callback) throws RemoteException {
                eventCallback.onCallStateChanged(callIndex);
            }
        });
    }

    @Override
    public void onRedirected(final int callIndex, final String target) {
        LogUtils.logDebug(TAG, "Rx --> onRedirected ==> index:" + callIndex + " + " + target);
        // Cleans up like a failure and reports the redirect target through onError.
        handler.post(new Runnable() {
            @Override
            public void run() {
                cleanupCall(callIndex);
                postRemoteEvent(new ProcessorCallback() {
                    @Override
                    public void invoke(VoIPCallCallback callback) throws RemoteException {
                        eventCallback.onError(callIndex, target);
                    }
                });
            }
        });
    }

    @Override
    public void onRemoveTrack(final int callIndex, final long trackId) {
        LogUtils.logInfo(TAG, "onRemoveTrack call" + callIndex + ", track " + trackId);
        // The removed track is reported through onTimeout with the call index and track id.
        postRemoteEvent(new ProcessorCallback() {
            @Override
            public void invoke(VoIPCallCallback callback) throws RemoteException {
                eventCallback.onTimeout(callIndex, trackId);
            }
        });
    }

    @Override
    public void onScreenShareRequest(int callIndex, int handle) {
        LogUtils.logInfo(TAG, "onScreenShareRequest " + handle);
    }

    /**
     * Video share requests are accepted silently, with no log or callback.
     */
    @Override
    public void onVideoShareRequest(int callIndex, int handle) {
    }

    @Override
    public void onUpdateTrackContent(final int callIndex, final long trackId, final int contentType, final String content) {
        LogUtils.logInfo(TAG, "onUpdateTrackContent call" + callIndex + ", track " + trackId + ", contentType " + contentType);
        postRemoteEvent(new ProcessorCallback() {
            @Override
            public void invoke(VoIPCallCallback callback) throws RemoteException {
                eventCallback.onEvent(callIndex, trackId, contentType, content);
            }
        });
    }

    @Override
    public void onVideoSizeChange(final int callIndex, final long trackId, final int videoWidth, final int videoHeight) {
        // Checks for a callback itself so the skip is logged under this event's name;
        // postRemoteEvent checks again when posting.
        if (eventCallback == null) {
            LogUtils.logWarning(TAG, "onVideoSizeChange, no callback ");
        } else {

            LogUtils.logInfo(TAG, "onVideoSizeChange");

            postRemoteEvent(new ProcessorCallback() {
                @Override
                public void invoke(VoIPCallCallback callback) throws RemoteException {
                    eventCallback.onStats(callIndex, trackId, videoWidth, videoHeight);
                }
            });
        }
    }

    /**
     * Also called from cleanupCall; the registered flag makes a second call a no-op. After
     * stopping the listener it re-reads the phone state, since later changes are no longer
     * reported, and resumes audio if the phone is idle.
     */
    public void unregisterCallListeners() {
        if (!this.registered) {
            return;
        }
        this.registered = false;
        TelephonyManager telephonyManager = (TelephonyManager) this.service.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
            this.callInProgress = telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
            if (!this.callInProgress) {
                notifyCallResumed();
            }
        }

        try {
            this.service.unregisterReceiver(this.wifiStateReceiver);
        } catch (Exception ex) {
            CrashLogger.logException(ex);
        }
    }

    /**
     * Logs the current connection info on each Wi-Fi state broadcast while registered.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            LogUtils.logInfo(TAG, wifiInfo.toString());
        }
    };

    /**
     * Wraps one callback call per event. RemoteException is declared so binder calls need no local
     * try, because postRemoteEvent catches every exception.
     */
    private interface ProcessorCallback {
        void invoke(VoIPCallCallback callback) throws RemoteException;
    }
}
