/*
 * Declares the native SIP and audio functions that SipClient wraps. Every method except create
 * takes as its first argument the long handle that create returns, so all calls on one client
 * share the native state behind that handle until destroy ends it. Calls are addressed by an int
 * index, and every method other than create and destroy returns an int result from native code.
 */
package com.fenlanix.sip;

public class NativeSipClient {

    public native int aec(long client, int delayms);

    public native int aecdebug(long client, int record);

    public native int calibrate(long client, int duration);

    public native int callAnswer(long client,int index);

    public native int callHangup(long client, int index, int status, String reason);

    public native int callReject(long client, int index, int status, String reason);

    public native int callRenegotiate(long client,int index);

    public native int callRinging(long client,int index);

    public native int callSwitch(long client,int index);

    public native int clear(long client, int status , String reason);

    /**
     * Returns the handle that every other method takes; SipClient treats 0 as meaning no client
     * exists.
     */
    public native long create(String domain, String transport, String realm);

    public native int current(long client);

    public native void destroy(long client);

    public native int getCallState(long client,int index);

    public native int getlatency(long client);

    public native int getstate(long client);

    public native int invite(long client, String target);

    public native int isplaying(long client);

    public native int isregistered(long client);

    public native int louderspeaker(long client, int set);

    public native int mute(long client, int set);

    public native int pausemedia(long client, int pause);

    public native int recover(long client);

    public native int register(long client,String target);

    public native int renegotiate(long client);

    public native int resetmedia(long client);

    public native int senddtmf(long client, String dtmf);

    /**
     * Registers the object whose callbacks report call progress for this handle; setsipevents does
     * the same for registration and incoming invites.
     */
    public native int setcallevents(long client, ISipClientCallEvent callevts);

    public native int setparam(long client, String key, String value);

    public native int setsipevents(long client, ISipClientSipEvent sipevts);

    public native int startmedia(long client);

    public native int stopmedia(long client);

    public native int unregister(long client, String target);

}
