/*
 * Declares the JNI bridge to a native SIP client, with no fields, so all state lives on the native
 * side. create returns a long handle, and every other method takes a long as its first argument.
 * Objects implementing the call-event, SIP-event and camera interfaces reach native code only
 * through the set methods, so their callbacks can start only after those calls.
 */
package com.fenlanix.voip;

import android.view.Surface;

/**
 * Call JNI interfaces
 */
public class NativeSipClient {
    /**
     * Destroy the sip client
     * @param clientid client
     */
    native void destroy(long clientid);

    /**
     * Package-private: only classes in com.fenlanix.voip can call these. A native method throws
     * UnsatisfiedLinkError if no loaded library binds it.
     */
    native long create(String code, String domain, String media);

    /**
     * register and unregister each take a domain separately from the one given to create.
     */
    native int register(long clientid, String domain);

    native int unregister(long clientid, String domain);

    native int isregistered(long clientid);

    native int senddtmf(long clientid, String content);

    native int invite(long clientid, String code, boolean isaudio);

    native int getstate(long clientid);

    /**
     * Per-call methods take an int user id, while getstate, renegotiate and the media methods act
     * on the whole client.
     */
    native int callRemove(long clientid, int userid);

    native int callReject(long clientid, int userid, int type, String id);

    native int callRinging(long clientid, int userid);

    native int callAnswer(long clientid, int userid);

    native int callHangup(long clientid, int userid, int code, String reason);

    native int callSwitch(long clientid, int userid);

    native int renegotiate(long clientid);

    native int callRenegotiate(long clientid, int userid, int type);

    native int getCallState(long clientid, int userid);

    native int setCaptureOps(long clientid, ISipClientCamera ops);

    native int setcallevents(long clientid, ISipClientCallEvent events);

    native int setsipevents(long clientid, ISipClientSipEvent events);

    /**
     * This long callid has the same type as the callid from onAddTrack and onRemoveTrack, not the
     * int one from onProceeding.
     */
    native int setRender(long clientid, long callid, Surface surface, int x, int y, int w, int h);

    native int setCaptureSource(long clientid, int cameraID);

    native int setparam(long clientid, String key, String value);

    native int setSurface(long clientid, Surface surface);

    native int setCaptureData(long client, long timestamp, byte[] image, int angle);

    native void playerClose(long clientid);

    native int clear(long clientid, int userid, String receiver);

    native int current(long clientid);

    native int mute(long clientid, int userid);

    /**
     * Unlike mute, isMuted takes no user id, so it reports on the whole client.
     */
    native boolean isMuted(long clientid);

    native int louderspeaker(long clientid, int userid);

    native int aec(long clientid, int value);

    native int aecdebug(long clientid, int value);

    native int aechardware(long clientid, int value);

    native int startmedia(long clientid);

    native int stopmedia(long clientid);

    native int pauseVideo(long clientid);

    native int resumeVideo(long clientid);

    native int pauseAudio(long clientid);

    native int resumeAudio(long clientid);

    native int restartAudio(long clientid);

    native int playfile(long clientid, String filename);

    native int isplaying(long clientid);

    native int recover(long clientid);

    native int resetmedia(long clientid, boolean reset);

    native int getlatency(long clientid);

    native int calibrate(long clientid, int state);

    /**
     * The returned longs have the same type setRender takes as its callid.
     */
    native long[] getRemoteVideoTracks(long clientid);
}
