/*
 * Wraps the native SIP client behind a single handle, keeping one SipAccount and a set of fields
 * that hold the arguments for the next native call. Most public methods store their arguments in
 * those fields and, when a handle exists, pass this object, the name of a private do method and
 * the value 2000 to sipservice.wakeup. The do method reads the fields, calls the native function
 * through super and may store its result in another field, which the public method then returns.
 * Call create first: until the handle is nonzero, nearly every other method does nothing or
 * returns a fixed fallback such as -1 or -2.
 */
package com.fenlanix.sip;

import com.fenlanix.sip.model.SipAccount;
import com.fenlanix.sip.util.SipLog;

public class SipClient extends NativeSipClient {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Status codes passed to the native reject and clear calls; 603 is the default reject status
     * and the status clear sends.
     */
    public static final int CODE_FAILURE_500 = 500;

    public static final int CODE_REJECT_480 = 480;

    public static final int CODE_REJECT_486 = 486;

    public static final int CODE_REJECT_487 = 487;

    public static final int CODE_REJECT_603 = 603;

    /**
     * Network type strings sent as the network parameter before register and invite;
     * tmpNetworkType starts as the 2g value.
     */
    public static final String NETWORK_TYPE_2G = "2g";
    public static final String NETWORK_TYPE_3G = "3g";
    public static final String NETWORK_TYPE_4G = "4g";
    public static final String NETWORK_TYPE_5G = "5g";
    public static final String NETWORK_TYPE_WIFI = "wifi";
    public static final String NETWORK_TYPE_WIFI58 = "wifi58";
    //有线网络
    public static final String NETWORK_TYPE_FIXED = "fixed";
    //VPN网络
    public static final String NETWORK_TYPE_VPN = "vpn";
    public static final String NETWORK_TYPE_NONE = "unknown";

    /**
     * Media states, matching the state values delivered to ISipClientCallEvent.onMediaEvent.
     */
    public static final int SIPCLIENT_MEDIA_LOCAL_ERROR = 5;

    public static final int SIPCLIENT_MEDIA_LOCAL_OK = 4;

    public static final int SIPCLIENT_MEDIA_ERROR = 3;

    public static final int SIPCLIENT_MEDIA_TIMEOUT = 2;

    public static final int SIPCLIENT_MEDIA_POOR = 1;

    public static final int SIPCLIENT_MEDIA_OK = 0;
    public static final int SIPCLIENT_MEDIA_LONGSILENCE = 6;

    public static final int STATE_SIPCLIENT_FAILURE = 6;

    public static final int STATE_SIPCLIENT_HANGUP = 5;

    public static final int STATE_SIPCLIENT_BUSY = 4;

    public static final int STATE_SIPCLIENT_RINING = 3;

    public static final int STATE_SIPCLIENT_ALERTING = 2;

    public static final int STATE_SIPCLIENT_IDLE = 1;

    public static final int STATE_SIPCLIENT_NEW = 0;

    /**
     * Values for the samplerate parameter; setsamplerate picks 16000 for wide rate and 8000
     * otherwise, and 16000 is the default.
     */
    public static final String SAMPLERATE_8K = "8000";
    public static final String SAMPLERATE_16K = "16000";

    /**
     * Reasons passed to ISipClientSipEvent.onUnRegistered.
     */
    public static final int  SIP_UNREG_NORMAL         = 0;      /**< Normal unregistration        */
    public static final int  SIP_UNREG_EXPIRED        = 1;      /**< Didn't re-register on time   */
    public static final int  SIP_UNREG_SENTFAILED     = 2;      /**< Failed sending REGISTER      */
    public static final int  SIP_UNREG_DISCONNECTED   = 3;      /**< Disconnected from network    */
    public static final int  SIP_UNREG_FORBIDDEN      = 4;      /**< UAS said forbidden           */
    public static final int  SIP_UNREG_NOTFOUND       = 5;      /**< UAS said we don't exist      */
    public static final int  SIP_UNREG_ERROR          = 6;      /**< UAS said general error*/

    /**
     * Supplies the credentials and server settings that doCreate sends, and the domain that
     * register and unregister target.
     */
    private SipAccount mAccount;

    /**
     * Native handle from create; 0 means no client, and each guarded method checks it before doing
     * anything.
     */
    private long client;

    /**
     * Argument fields shared between each public method and its do method; a do method uses
     * whatever value the field holds when it runs, not a parameter.
     */
    private int calibrateDuration;

    private int delayms;

    private int callAnswerIndex;

    private int callHangupIndex;

    private boolean usespeaker;

    private String dtmfstr;

    private int callRejectIndex;

    private int callRejectStatus;

    private int callRenegotiateIndex;

    private int callRingingIndex;

    private String rejectReason;

    private int rejectStatus;

    /**
     * Result fields filled by do methods and returned by the public methods; isplaying starts at
     * -1 and resultlouder at -2 until a native result replaces them, while the reset, start and
     * stop results start at 0.
     */
    private int isplaying;

    private int inviteIndex;

    private int louder;

    private int muted;

    private String samplerate;

    private String tmpNetworkType;

    private int resultResetMedia;

    private int resultStartMedia;

    private int resultStopMedia;

    private String targetInvited;

    private int switchcallIndex;

    private int resultlouder;
    private int mPause;

    /**
     * Only stores defaults and the account, so no native client exists until create. The reject
     * status defaults to 603 with reason Unknown, the calibration duration to 700, and each call
     * index to -1.
     */
    public SipClient(SipAccount account){
        samplerate = SAMPLERATE_16K;
        tmpNetworkType = NETWORK_TYPE_2G;
        rejectReason = "Unknown";
        rejectStatus = CODE_REJECT_603;
        delayms = -1;
        calibrateDuration = 700;
        callAnswerIndex = -1;
        callHangupIndex = -1;
        callRejectIndex = -1;
        callRejectStatus = CODE_REJECT_603;
        callRenegotiateIndex = -1;
        callRingingIndex = -1;
        inviteIndex = -1;
        isplaying = -1;
        resultlouder=-2;
        mPause = 0;
        mAccount = account;
    }

    /**
     * Passes the stored delay, -1 unless aec set it, then turns AEC debugging on with 1.
     */
    private void doAEC(){
        super.aec(client, delayms);
        super.aecdebug(client,1);
    }

    private void doCalibrate(){
        super.calibrate(client,calibrateDuration);
    }

    private void doCallAnswer(){
        super.callAnswer(client, callAnswerIndex);
    }

    /**
     * Hangs up with status 200 and reason ok regardless of the call's state.
     */
    private void doCallHangup(){
        super.callHangup(client, callHangupIndex, 200, "ok");
    }

    /**
     * Sends 1 or 0 as the speaker parameter.
     */
    private void doUseSpeaker(){
        super.setparam(client, "speaker", usespeaker?"1":"0");
        SipLog.log(TAG, "doUseSpeaker : " + usespeaker);
    }

    private void doCallReject(){
        super.callReject(client, callRejectIndex, callRejectStatus, rejectReason);
    }

    private void doCallRenegotiate(){
        super.callRenegotiate(client, callRenegotiateIndex);
    }

    private void doCallRinging(){
        super.callRinging(client, callRingingIndex);
    }

    /**
     * Clears with status 603 and an empty reason.
     */
    private void doClear(){
        super.clear(client, CODE_REJECT_603, "");
    }

    /**
     * Creates the native client, then sets its parameters on the new handle; the setparam calls
     * need that handle, so they must follow create. The outbound flag is always sent as true.
     */
    private void doCreate(){
        client = super.create(mAccount.getRealm(), mAccount.getTransport(), mAccount.getDomain());
        super.setparam(client, "username", mAccount.getUsername());
        super.setparam(client, "password", mAccount.getPassword());
        super.setparam(client, "outbound", "true");
        super.setparam(client, "instanceid", mAccount.getInstanceId());
        super.setparam(client, "iceserver", mAccount.getIceServer());
        super.setparam(client, "outboundproxy", mAccount.getOutboundProxy());
    }

    /**
     * Resetting the handle to 0 makes guarded methods stop using the freed native client and keeps
     * finalize from destroying it again.
     */
    private void doDestroy(){
        super.destroy(client);
        client = 0;
    }

    /**
     * Media is started before the invite, as the log line states, and the network type is sent
     * first; the index the native invite returns is kept for invite to return.
     */
    private void doInvite(){
        SipLog.log(TAG, "先startmedia，再invite");
        super.startmedia(client);
        super.setparam(client, "network", tmpNetworkType);
        inviteIndex = super.invite(client, targetInvited);
        SipLog.log(TAG, "invite:" + targetInvited + " index:" + inviteIndex);
    }

    private void doIsplaying(){
        isplaying = super.isplaying(client);
    }

    private void doRecover(){
        super.recover(client);
    }

    /**
     * The network type must be set before registering; the target is sip: followed by the account
     * domain, so domain d gives sip:d.
     */
    private void doRegister(){
        super.setparam(client, "network", tmpNetworkType);
        super.register(client,"sip:"+mAccount.getDomain());
    }

    private void doRenegotiate(){
        super.renegotiate(client);
    }

    private void doResetMedia(){
        resultResetMedia = super.resetmedia(client);
    }

    private void doSamplerate(){
        super.setparam(client,"samplerate",samplerate);
    }

    private void doLouderSpeaker(){
        resultlouder = super.louderspeaker(client,louder);
    }

    private void domute(){
        super.mute(client,muted);
    }

    private void doPauseMedia(){
        super.pausemedia(client,mPause);
    }

    private void doStartMedia(){
        resultStartMedia = super.startmedia(client);
    }

    private void doStopMedia(){
        resultStopMedia = super.stopmedia(client);
    }

    private void doSwitchcall(){
        super.callSwitch(client,switchcallIndex);
    }

    private void doUnregister(){
        super.unregister(client,"sip:"+mAccount.getDomain());
    }

    /**
     * The delay is kept even without a handle, but it is applied only when a handle exists at the
     * time of this call.
     */
    public void aec(int delayms) {
        this.delayms = delayms;
        if(client != 0) {
            sipservice.wakeup(this, "doAEC", 2000);
        }
    }

    /**
     * Only records the duration; nothing here calls the native calibrate.
     */
    public void calibrate(int duration) {
        calibrateDuration = duration;
    }

    public void callAnswer(int index) {
        this.callAnswerIndex = index;
        if (client != 0) {
            sipservice.wakeup(this, "doCallAnswer", 2000);
        }
    }

    public void callHangup(int index) {
        this.callHangupIndex = index;
        if (client != 0) {
            sipservice.wakeup(this, "doCallHangup", 2000);
        }
    }

    public void useSpeaker(boolean speaker) {
        this.usespeaker = speaker;
        if (client != 0) {
            sipservice.wakeup(this, "doUseSpeaker", 2000);
        }
    }

    public void callReject(int index, int status, String reason) {
        this.callRejectIndex = index;
        this.callRejectStatus = status;
        this.rejectReason = reason;
        if (client != 0) {
            sipservice.wakeup(this, "doCallReject", 2000);
        }
    }

    public void callRenegotiate(int index) {
        this.callRenegotiateIndex = index;
        if (client != 0) {
            sipservice.wakeup(this, "doCallRenegotiate", 2000);
        }
    }

    public void callRing(int index) {
        this.callRingingIndex = index;
        if (client != 0) {
            sipservice.wakeup(this, "doCallRinging", 2000);
        }
    }

    public void callSwitch(int index) {
        switchcallIndex = index;
        if (client != 0) {
            sipservice.wakeup(this, "doSwitchcall", 2000);
        }
    }

    public void clear() {
        if (client != 0) {
            sipservice.wakeup(this, "doClear", 2000);
        }
    }

    /**
     * Returns true only if the handle is positive once wakeup returns; a negative handle counts as
     * failure here, while other methods treat any nonzero value as a client.
     */
    public boolean create() {
        sipservice.wakeup(this, "doCreate", 2000);
        return client > 0;
    }

    /**
     * Returns -2 without a client, otherwise the native current call index.
     */
    public int currentcall() {
        return client != 0 ? super.current(client) : -2;
    }

    public void destroy() {
        if (client != 0) {
            sipservice.wakeup(this, "doDestroy", 2000);
        }
    }

    /**
     * Frees the native client directly, not through sipservice, if it still exists, and clears the
     * handle so it is freed only once.
     */
    @Override
    public void finalize() throws Throwable {
        if (client != 0) {
            super.destroy(client);
            client = 0;
        }
        super.finalize();
    }

    /**
     * These getters call native code directly and return -1 without a client.
     */
    public int getCallState(int index) {
        return client != 0 ? super.getCallState(client, index) : -1;
    }

    public int getState() {
        return client != 0 ? super.getstate(client) : -1;
    }

    public int getlatency() {
        return client != 0 ? super.getlatency(client) : -1;
    }

    /**
     * Returns inviteIndex as it stands once wakeup returns: the index doInvite stored, or -1 when
     * there is no client. The target is stored even without a client.
     */
    public int invite(String to) {
        targetInvited = to;
        if (client != 0) {
            sipservice.wakeup(this, "doInvite", 2000);
        } else {
            inviteIndex = -1;
        }
        return inviteIndex;
    }

    /**
     * Returns -2 without a client; otherwise the value doIsplaying last stored, which is -1 if it
     * has not yet run.
     */
    public int isplaying() {
        int rest = -2;
        if(client != 0){
            sipservice.wakeup(this,"doIsplaying",2000);
            rest = isplaying;
        }
        return rest;
    }

    /**
     * Unlike mute, the flag is stored only when a client exists; returns -2 without one, else the
     * last native result held in resultlouder.
     */
    public int louderspeaker(int flag) {
        int result = -2;
        if(client != 0){
            louder = flag;
            sipservice.wakeup(this,"doLouderSpeaker",2000);
            result = resultlouder;
        }
        return result;
    }
    
    /**
     * Records 1 or 0 even with no client, so isMute reflects the request whether or not it reached
     * native code.
     */
    public void mute(boolean flag) {
        this.muted = flag ? 1 :0;
        if(client != 0){
            sipservice.wakeup(this,"domute",2000);
        }
    }
    /**
     * The flag is stored only when a client exists.
     */
    public void pausemedia(boolean flag){
        if(client != 0){
            mPause = flag ? 1 : 0;
            sipservice.wakeup(this,"doPauseMedia",2000);
        }
    }

    /**
     * Reads the cached flag, not the native state.
     */
    public boolean isMute() {
        return 1 == muted;
    }

    /**
     * True only when a client exists and native code reports exactly 1.
     */
    public boolean isRegistered() {
        return client != 0 && 1 == super.isregistered(client);
    }

    public void recover() {
        if (client != 0) {
            sipservice.wakeup(this, "doRecover", 2000);
        }
    }

    /**
     * The network type is stored even without a client, so a later invite also sends it.
     */
    public void register(String network) {
        this.tmpNetworkType = network;
        if (client != 0) {
            sipservice.wakeup(this, "doRegister", 2000);
        }
    }

    public void renegotiate() {
        if (client != 0) {
            sipservice.wakeup(this, "doRenegotiate", 2000);
        }
    }

    /**
     * Returns -2 without a client, else the value doResetMedia last stored, which is 0 before it
     * first runs.
     */
    public int resetmedia(){
        int rest = -2;
        if(client != 0){
            sipservice.wakeup(this, "doResetMedia", 2000);
            rest = resultResetMedia;
        }
        return rest;
    }

    /**
     * The listener goes straight to native code and is dropped if no client exists yet, so it must
     * be set after create.
     */
    public void setcallevents(ISipClientCallEvent events) {
        if (client != 0) {
            super.setcallevents(client, events);
        }
    }

    /**
     * Applied at once through setparam rather than through sipservice; ignored without a client.
     */
    public void setPoorThreshold(int threshold) {
        if (client != 0) {
            super.setparam(client,"poor_threshold",String.valueOf(threshold));
        }
    }

    /**
     * true selects 16000 and false 8000; the choice is stored either way but is sent only when a
     * client exists.
     */
    public void setsamplerate(boolean widerate) {
        samplerate = widerate?SAMPLERATE_16K:SAMPLERATE_8K;
        if(client != 0){
            sipservice.wakeup(this,"doSamplerate",2000);
        }
    }

    public void setsipevents(ISipClientSipEvent events) {
        if (client != 0) {
            super.setsipevents(client, events);
        }
    }

    /**
     * Same pattern as resetmedia: -2 without a client, else the stored native result.
     */
    public int startmedia(){
        int rest = -2;
        if(client != 0){
            sipservice.wakeup(this, "doStartMedia", 2000);
            rest = resultStartMedia;
        }
        return rest;
    }

    public int stopmedia(){
        int rest = -2;
        if(client != 0){
            sipservice.wakeup(this, "doStopMedia", 2000);
            rest = resultStopMedia;
        }
        return rest;
    }

    /**
     * Unregisters from the same sip: target that register uses.
     */
    public void unregister() {
        if (client != 0) {
            sipservice.wakeup(this, "doUnregister", 2000);
        }
    }
}
