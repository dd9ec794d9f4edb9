/*
 * Wraps a native SIP engine handle in a Java object that sets up audio parameters and forwards
 * call, registration, media and video requests to it. Nearly every public method checks that the
 * handle is non-zero, then posts a Runnable to sipservice that calls the matching NativeSipClient
 * method on the handle. Methods that report a value store it in a field such as mResult, mState or
 * inviteIndex inside the task, then return whatever that field holds once sipservice.run returns.
 * create must come first: it picks buffer sizes and echo-cancellation flags, and its task builds
 * the handle that destroy later releases and zeroes. Captured audio is copied into pooled
 * AudioFrame objects, which are handed to the native side on the same sipservice path.
 */
package com.fenlanix.voip;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.Surface;

import com.fenlanix.voip.model.SipAccount;
import com.fenlanix.voip.receiver.AudioHelper;
import com.fenlanix.voip.util.BoundedList;

import app.logging.LogUtils;
import app.logging.SystemUtils;
import app.core.util.ObjectPool;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Every native call takes the client handle as its first argument, and guards against a zero
 * handle are repeated in each method.
 */
public class SipClient extends NativeSipClient {
    private final String TAG = SipClient.class.getSimpleName();

    /**
     * Client state codes as returned by getState.
     */
    public static final int STATE_SIPCLIENT_NEW = 0;
    public static final int STATE_SIPCLIENT_IDLE = 1;
    public static final int STATE_SIPCLIENT_ALERTING = 2;
    public static final int STATE_SIPCLIENT_RINING = 3;
    public static final int STATE_SIPCLIENT_BUSY = 4;
    public static final int STATE_SIPCLIENT_HANGUP = 5;
    public static final int STATE_SIPCLIENT_FAILURE = 6;

    /**
     * Media quality codes; the poor_threshold parameter set in doCreate and setPoorThreshold tunes
     * when the native side reports a media state as poor.
     */
    public static final int SIPCLIENT_MEDIA_OK = 0;
    public static final int SIPCLIENT_MEDIA_POOR = 1;
    public static final int SIPCLIENT_MEDIA_TIMEOUT = 2;
    public static final int SIPCLIENT_MEDIA_ERROR = 3;
    public static final int SIPCLIENT_MEDIA_LOCAL_OK = 4;
    public static final int SIPCLIENT_MEDIA_LOCAL_ERROR = 5;
    public static final int SIPCLIENT_MEDIA_LONGSILENCE = 6;
    /**
     * Reasons for losing registration.
     */
    public static final int SIP_UNREG_NORMAL = 0;
    public static final int SIP_UNREG_EXPIRED = 1;
    public static final int SIP_UNREG_SENTFAILED = 2;
    public static final int SIP_UNREG_DISCONNECTED = 3;
    public static final int SIP_UNREG_FORBIDDEN = 4;
    public static final int SIP_UNREG_NOTFOUND = 5;
    public static final int SIP_UNREG_ERROR = 6;

    /**
     * SIP status codes handed to the native side when rejecting or ending calls (603 Decline, 480
     * Temporarily Unavailable, 486 Busy Here, 487 Request Terminated, 500 Server Internal Error);
     * clear uses 603.
     */
    public static final int CODE_REJECT_603 = 603;
    public static final int CODE_REJECT_480 = 480;
    public static final int CODE_REJECT_486 = 486;
    public static final int CODE_REJECT_487 = 487;
    public static final int CODE_FAILURE_500 = 500;

    /**
     * Values for the network argument of register, which passes them on as the native "network"
     * parameter.
     */
    public static final String NETWORK_TYPE_WIFI = "wifi";
    public static final String NETWORK_TYPE_2G = "2g";
    public static final String NETWORK_TYPE_3G = "3g";
    public static final String NETWORK_TYPE_4G = "4g";
    public static final String NETWORK_TYPE_5G = "5g";
    public static final String NETWORK_TYPE_NONE = "unknown";
    public static final String NETWORK_TYPE_WIFI58 = "wifi58";
    public static final String NETWORK_TYPE_VPN = "vpn";
    public static final String NETWORK_TYPE_FIXED = "fixed";

    public static final int SAMPLERATE_48K = 48000;
    public static final int SAMPLERATE_16K = 16000;
    public static final int SAMPLERATE_8K = 8000;

    /**
     * These flags are kept in Java so that doCreate can apply them to a fresh handle; mute stores
     * its value even when no handle exists yet.
     */
    private boolean muted = false;
    private boolean mLouderSpeaker = true;
    private boolean aec_hardware = false;
    private boolean agc_enabled = false;
    private boolean stereo = false;
    /**
     * Used for buffer sizing in create and for the AEC minimum delay in doAec; setSamplerate does
     * not change this field.
     */
    private int samplerate = 16000;

    /**
     * Native handle; 0 means no engine instance, and most methods return early in that case.
     */
    private long client;
    private int inviteIndex = -1;
    private int isplaying = -1;
    private int mCurrentCallIndex = -1;
    private int mLatenty = 0;
    private int mPause = 0;
    private int mPauseVideo = 0;
    private boolean isRegistered = false;
    private int mState = -1;
    /**
     * Shared by several methods, each of which resets it to -1 before its task, so -1 afterwards
     * reads as failure or no value.
     */
    private int mResult = -1;
    private SipAccount mAccount;
    /**
     * Both are replaced in create before the handle is built; the 256 defaults only matter if
     * doAec runs without create.
     */
    private int recordMinBufferSize = 256;
    private int playbackMinBufferSize = 256;

    BoundedList<AudioFrame> frameBuffer = new BoundedList<>(10);

    /**
     * Sends the echo canceller its delay, raised to at least the delay implied by the audio
     * buffers, then turns debug off and passes the hardware AEC flag.
     */
    private void doAec(int latency) {
        // Integer steps run left to right: with both buffers at 256 and a 16000 rate, (256+256)/2
        // = 256, times 1000 = 256000, divided by 16000 gives 16.
        int localSampleratePerMs = (playbackMinBufferSize + recordMinBufferSize) / 2 * 1000 / samplerate;
        LogUtils.logInfo(TAG, "Software AEC, samplerate " + samplerate + " + minDelay:" + localSampleratePerMs + ", delay" + latency);
        // Only non-negative latencies below the minimum are raised: with a minimum of 16, a
        // latency of 0 or 5 becomes 16, 40 stays 40, and -1 is passed unchanged.
        if (latency > -1 && latency < localSampleratePerMs) {
            latency = localSampleratePerMs;
        }
        super.aec(client, latency);
        super.aecdebug(client, 0);
        super.aechardware(client, aec_hardware ? 1 : 0);
    }

    public SipClient(SipAccount account) {
        mAccount = account;
    }

    /**
     * Posts doAec so the AEC call runs on the sipservice path, like doCreate's own call to doAec.
     */
    public void aec(int latency) {
        if (0 == client) return;
        sipservice.run(() -> doAec(latency));
    }

    public void callAnswer(int index) {
        if (0 == client) return;
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                SipClient.super.callAnswer(client, index);
            }
        });
    }

    public void callHangup(int index, int code, String detail) {
        if (0 == client) return;
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                SipClient.super.callHangup(client, index, code, detail);
            }
        });
    }

    public void callReject(int index, int code, String detail) {
        if (0 == client) return;
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                SipClient.super.callReject(client, index, code, detail);
            }
        });
    }

    public void callRemove(int index) {
        if (0 == client) return;
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                SipClient.super.callRemove(client, index);
            }
        });
    }

    public void callRenegotiate(int index, int mode) {
        if (0 == client) return;
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                SipClient.super.callRenegotiate(client, index, mode);
            }
        });
    }

    public void callRing(int index) {
        if (0 == client) return;
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                SipClient.super.callRinging(client, index);
            }
        });
    }

    public void callSwitch(int index) {
        if (0 == client) return;
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                SipClient.super.callSwitch(client, index);
            }
        });
    }

    /**
     * Ends all calls in one native request, using the 603 code and the text "Clear".
     */
    public void clear() {
        if (0 == client) return;
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                SipClient.super.clear(client, CODE_REJECT_603, "Clear");
            }
        });
    }

    /**
     * Decides buffer sizes and the hardware AEC and AGC flags on the calling thread, then builds
     * the handle in a sipservice task and returns whether the handle is positive when run returns.
     */
    public boolean create(final Context context) {

        boolean lowLatencyAudio = AudioHelper.hasLowLatencyAudio(context);

        // With low-latency audio both buffers equal the output frames per buffer doubled, for
        // example 192 frames gives 384 for record and playback.
        if (lowLatencyAudio) {
            recordMinBufferSize = AudioHelper.getOutputFramesPerBuffer(context) * 2;
            playbackMinBufferSize = recordMinBufferSize;
        } else {
            // Otherwise playback uses the track frame count for the current rate and channel count
            // (two when stereo), and recording always uses one channel.
            playbackMinBufferSize = AudioHelper.getTrackFrameCount(samplerate, stereo ? 2 : 1) * 2;
            recordMinBufferSize = AudioHelper.getRecordFrameCount(samplerate, 1) * 2;
        }

        // Reset so that a second create recomputes both flags from the device rather than keeping
        // earlier values.
        aec_hardware = false;
        agc_enabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (AudioHelper.hasHardwareAec()) {
                aec_hardware = true;
            } else {
                LogUtils.logInfo(TAG, "No hardware aec");
            }
        }

        // When no hardware AEC was found, Samsung devices and Huawei devices running EMUI still
        // get hardware AEC turned on, and they are the only case in which AGC is turned on.
        if (aec_hardware == false) {
            if (SystemUtils.isSamsung()) {
                aec_hardware = true;
                agc_enabled = true;
                LogUtils.logDebug(TAG, "Make sure set to 1");
            } else if (SystemUtils.isHuawei() && SystemUtils.isEmui()) {
                aec_hardware = true;
                agc_enabled = true;
            }
        }

        LogUtils.logInfo(TAG, "low latency:" + AudioHelper.hasLowLatencyAudio(context) + " ,aec_hardware: " + aec_hardware + " ,agc_enabled: " + agc_enabled + " ,buffersize: " + recordMinBufferSize + "," + playbackMinBufferSize);

        sipservice.run(new Runnable() {
            @Override
            public void run() {
                doCreate();
            }
        });
        return 0 < client;
    }

    /**
     * Builds the native client from the account and pushes every setting before the first doAec
     * call, so all later methods see a fully configured handle.
     */
    private void doCreate() {
        client = super.create(mAccount.getDisplayname(), mAccount.getUserinfo(), mAccount.getDomain());
        LogUtils.logInfo(TAG, "create client instance:" + client);
        super.setparam(client, "username", mAccount.getUsername());
        super.setparam(client, "password", mAccount.getPassword());
        super.setparam(client, "outbound", "true");
        super.setparam(client, "instanceid", mAccount.getInstanceId());
        super.setparam(client, "iceserver", mAccount.getIceserver());
        super.setparam(client, "outboundproxy", mAccount.getProxyServer());

        super.setparam(client, "samplerate", String.valueOf(samplerate));
        super.setparam(client, "stereo", stereo ? "yes" : "no");
        super.setparam(client, "dtx", "yes");
        // AGC is sent as "48000" when enabled and "0" otherwise.
        super.setparam(client, "agc", agc_enabled ? "48000" : "0");
        super.setparam(client, "poor_threshold", "20");
        super.setparam(client, "min_record_bufsize", String.valueOf(recordMinBufferSize));
        super.setparam(client, "min_playback_bufsize", String.valueOf(playbackMinBufferSize));
        // Reapplies mute and speaker choices made before the handle existed.
        super.mute(client, muted ? 1 : 0);
        super.louderspeaker(client, mLouderSpeaker ? 1 : 0);

        // Latency 0 is raised inside doAec to the buffer-derived minimum.
        doAec( 0);
    }

    /**
     * mCurrentCallIndex is not reset before the task, so the value returned is the last one
     * stored.
     */
    public int currentcall() {
        if (0 == client) return -1;
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                mCurrentCallIndex = SipClient.super.current(client);
            }
        });
        return mCurrentCallIndex;
    }

    /**
     * No handle check here; the handle is zeroed inside the same task, so tasks that test the
     * handle afterwards skip their native call.
     */
    public void destroy() {
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                LogUtils.logInfo(TAG, "destroy: Destroy Client");
                SipClient.super.destroy(client);
                client = 0;
            }
        });
    }

    /**
     * Releases the native instance only when destroy has not already zeroed the handle.
     */
    @Override
    public void finalize() throws Throwable {
        if (0 != client) {
            LogUtils.logInfo(TAG, "finalize: Destroy Client");
            super.destroy(client);
            client = 0;
        }
        super.finalize();
    }

    public int getCallState(final int index) {
        if (0 == client) return -1;
        // Reset first so a stale state from an earlier call is not returned as this call's result.
        mResult = -1;
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                mResult = SipClient.super.getCallState(client, index);
            }
        });
        return mResult;
    }

    /**
     * Copies the native track array into a list inside the task and then into a fresh long array,
     * whose length is the list size once run returns.
     */
    public long[] getRemoteVideoTracks() {
        List<Long> tracks = new ArrayList<>();
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                long arr[] = SipClient.super.getRemoteVideoTracks(client);
                for (long item : arr) {
                    tracks.add(item);
                }
            }
        });
        long arr[] = new long[tracks.size()];
        for (int i = 0; i < tracks.size(); i++) {
            arr[i] = tracks.get(i);
        }
        return arr;
    }

    /**
     * mState is not reset before the task, so the value returned is the last state stored.
     */
    public int getState() {
        if (0 == client) return -1;
        sipservice.run(() -> mState = SipClient.super.getstate(client));
        return mState;
    }

    public int getlatency() {
        if (0 == client) return -1;
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                mLatenty = SipClient.super.getlatency(client);
            }
        });
        return mLatenty;
    }

    /**
     * The only synchronized method; concurrent invite calls from Java threads enter one at a time,
     * but the index still comes back through the shared inviteIndex field.
     */
    public synchronized int invite(final String cmd, final boolean video) {
        if (0 == client) return -1;
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the task because a queued destroy may have zeroed the
                // handle before this runs.
                if (0 == client) return;
                inviteIndex = SipClient.super.invite(client, cmd, video);
                LogUtils.logDebug(TAG, "invite:" + cmd + " index:" + inviteIndex);
            }
        });
        return inviteIndex;
    }

    /**
     * Without a handle this returns the value last passed to mute.
     */
    public boolean isMute() {
        if (0 == client) return muted;
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                muted = SipClient.super.isMuted(client);
            }
        });
        return this.muted;
    }

    /**
     * No outer check: with no handle the task leaves the flag alone, so the last known
     * registration state is returned.
     */
    public boolean isRegistered() {
        sipservice.run(() -> {
            if (0 == client) return;
            isRegistered = SipClient.super.isregistered(client) == 1;
        });
        return isRegistered;
    }

    public int isplaying() {
        if (0 == client) return -1;
        // Set to -2 so a value not overwritten by the task differs from the -1 returned when there
        // is no handle.
        isplaying = -2;
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                isplaying = SipClient.super.isplaying(client);
            }
        });
        return isplaying;
    }

    /**
     * Unlike mute, the choice is not stored when there is no handle, so doCreate will not apply
     * it.
     */
    public boolean louderspeaker(final boolean enabled) {
        mResult = -1;
        if (0 == client) return false;
        mLouderSpeaker = enabled;
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                mResult = SipClient.super.louderspeaker(client, mLouderSpeaker ? 1 : 0);
            }
        });
        return mResult != -1;
    }

    public void mute(final boolean muted) {
        // Stored before the handle check so doCreate applies it to a later handle.
        this.muted = muted;
        if (0 == client) return;
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                SipClient.super.mute(client, SipClient.this.muted ? 1 : 0);
            }
        });
    }

    public void pauseAudio() {
        mPause = 1;
        if (0 == client) return;
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                SipClient.super.pauseAudio(client);
            }
        });
    }

    public void pauseVideo() {
        mPauseVideo = 1;
        if (0 == client) return;
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                SipClient.super.pauseVideo(client);
            }
        });
    }

    public void playFile(final String file) {
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                SipClient.super.playfile(client, file);
            }
        });
    }

    public void playerClose() {
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                SipClient.super.playerClose(client);
            }
        });
    }

    public void recover() {
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                SipClient.super.recover(client);
            }
        });
    }

    /**
     * Registers with the account domain as the target, for example "sip:" plus the domain string.
     */
    public void register(final String network) {
        if (0 == client) return;
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                // Set first so the registration that follows uses this network type.
                SipClient.super.setparam(client, "network", network);
                SipClient.super.register(client, "sip:" + mAccount.getDomain());
            }
        });
    }

    /**
     * bUdp is passed straight to the native resetmedia; the return is true when the stored result
     * is not -1.
     */
    public boolean resetmedia(final boolean bUdp) {
        if (0 == client) return false;
        mResult = -1;
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                mResult = SipClient.super.resetmedia(client, bUdp);
            }
        });
        return mResult != -1;
    }

    public void restartAudio() {
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                SipClient.super.restartAudio(client);
            }
        });
    }

    public void resumeAudio() {
        mPause = 1;
        if (0 == client) return;
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                SipClient.super.resumeAudio(client);
            }
        });
    }

    public void resumeVideo() {
        mPauseVideo = 1;
        if (0 == client) return;
        sipservice.run(() -> {
            SipClient.super.resumeVideo(client);
        });
    }

    /**
     * Called directly on the calling thread rather than through sipservice, and does nothing
     * before create has built a handle.
     */
    public void setCameraOps(ISipClientCamera captureOps) {
        if (0 != client) super.setCaptureOps(client, captureOps);
    }

    public boolean setCaptureSource(int captureSource) {
        if (0 == client) return false;
        mResult = -1;
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                mResult = SipClient.super.setCaptureSource(client, captureSource);
            }
        });
        return mResult != -1;
    }

    public void setPoorThreshold(final int threshold) {
        if (0 == client) return;
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                SipClient.super.setparam(client, "poor_threshold", String.valueOf(threshold));
            }
        });
    }

    /**
     * The rectangle is sent as origin and size: a Rect from (10,20) to (110,220) becomes 10, 20,
     * 100, 200; rect must not be null because it is read inside the task.
     */
    public boolean setRender(final long videoTrack, final Surface surface, final Rect rect) {
        if (0 == client) return false;
        mResult = -1;
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                mResult = SipClient.super.setRender(client, videoTrack, surface, rect.left, rect.top, rect.width(), rect.height());
            }
        });
        return mResult != -1;
    }

    /**
     * Sends the rate to the native side only; buffer sizes and doAec keep using the samplerate
     * field.
     */
    public void setSamplerate(final int samplerate) {
        if (0 == client) return;
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                SipClient.super.setparam(client, "samplerate", String.valueOf(samplerate));
            }
        });
    }

    /**
     * Stored only, so it takes effect at the next create, where it sets the playback channel count
     * and the "stereo" parameter.
     */
    public void setStereo(final boolean stereo) {
        this.stereo = stereo;
    }

    public boolean setSurface(final Surface surface) {
        if (0 == client) return false;
        mResult = -1;
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                mResult = SipClient.super.setSurface(client, surface);
            }
        });
        return mResult != -1;
    }

    /**
     * Like setsipevents, this registers the listener directly on the calling thread and is dropped
     * when no handle exists yet.
     */
    public void setcallevents(ISipClientCallEvent calleventImpl) {
        if (0 != client) super.setcallevents(client, calleventImpl);
    }

    public void setsipevents(ISipClientSipEvent sipeventImpl) {
        if (0 != client) super.setsipevents(client, sipeventImpl);
    }

    /**
     * startmedia and stopmedia report success as a stored result other than -1.
     */
    public boolean startmedia() {
        if (0 == client) return false;
        mResult = -1;
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                mResult = SipClient.super.startmedia(client);
            }
        });
        return mResult != -1;
    }

    public boolean stopmedia() {
        if (0 == client) return false;
        mResult = -1;
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                mResult = SipClient.super.stopmedia(client);
            }
        });
        return mResult != -1;
    }

    /**
     * Mirrors register, sending the same "sip:" plus domain target.
     */
    public void unregister() {
        if (0 == client) return;
        sipservice.run(new Runnable() {
            @Override
            public void run() {
                SipClient.super.unregister(client, "sip:" + mAccount.getDomain());
            }
        });
    }

    /**
     * Copies len bytes of captured audio into a pooled frame and queues it for the native side,
     * logging warnings when the capture or the handoff runs over 500 ms.
     */
    public void writeCaptureData(ByteBuffer audioData, int len, long sentTime, long extra) {
        if (0 == client) return;
        long beforeTime = System.currentTimeMillis();
        // sentTime is compared with the wall clock, so a frame captured 700 ms ago logs "late
        // 700ms".
        if (beforeTime - sentTime > 500)
            LogUtils.logWarning(TAG, "writeCaptureData late " + (beforeTime - sentTime) + "ms");
        // Taken from the pool when one is free, otherwise newly allocated.
        final AudioFrame frame = AudioFrame.obtain();
        if (frame == null) {
            LogUtils.logWarning(TAG, "No frame space");
            return;
        }
        // Grows the frame array before the copy so len bytes fit.
        frame.ensureCapacity(len);
        // Advances audioData's position by len; the bytes are copied now so the queued task reads
        // only the frame.
        audioData.get(frame.data, 0, len);
        frame.length = len;
        frame.captureTime = sentTime;
        frame.extra = extra;
        sipservice.run(new Runnable() {
            @Override
            public void run() {

                long startTime = System.currentTimeMillis();
                mResult = SipClient.super.setCaptureData(client, frame.extra, frame.data, frame.length);
                // Measured from method entry, this catches delay in the queue and in the native
                // call together.
                if (System.currentTimeMillis() - beforeTime > 500)
                    LogUtils.logWarning(TAG,
                            "writeCaptureData too late .... " + (System.currentTimeMillis() - beforeTime) + "ms," + (System.currentTimeMillis() - startTime) + "ms");
                // Returned to the pool only after the native call has consumed the data, so the
                // array is not reused while still in use.
                frame.recycle();
            }
        });
        // Catches time spent on the calling thread in sipservice.run itself.
        if (System.currentTimeMillis() - beforeTime > 500)
            LogUtils.logWarning(TAG, "writeCaptureData too late 2 .... " + (System.currentTimeMillis() - beforeTime) + "ms");
    }

    // Pooled buffer holding one block of captured audio until the native side has consumed it.
    static class AudioFrame {
        /**
         * Shared by all frames; constructed with a size of 10.
         */
        private static final ObjectPool<AudioFrame> pool = new ObjectPool<>(10);

        long captureTime;
        /**
         * Starts at 8192 bytes, which is enough for most blocks; larger blocks replace it.
         */
        byte[] data = new byte[8192];
        int length;
        int capacity = data.length;

        long extra;

        /**
         * Reuses a pooled frame when one is available; otherwise a new one is built.
         */
        public static AudioFrame obtain() {
            AudioFrame m = pool.acquire();
            return m != null ? m : new AudioFrame();
        }

        public void recycle() {
            pool.release(this);
        }

        /**
         * Grows only and discards old contents: a request for 10000 bytes replaces the 8192-byte
         * array with a 10000-byte one, and later requests of up to 10000 keep it.
         */
        void ensureCapacity(int newLength) {
            if (capacity < newLength) {
                data = new byte[newLength];
                capacity = newLength;
            }
        }
    }
}
