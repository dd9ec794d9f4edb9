/*
 * Runs one conference call over a VoIP service wrapper. A started session keeps a background loop
 * that joins or rejoins the conference's SIP address, watches phone-line, microphone and network
 * state, and after stop releases the conference, at the latest once 60 seconds have passed.
 * Settings given through the public setters are stored in fields, pushed to the service when it is
 * connected, and pushed again in full on every connection. Service callbacks arrive through
 * callEventListener and captureEventListener; they update the current call index and capture
 * source, post ConferenceEvent or MessageEvent objects, and add or remove remote video views on
 * the main thread. startSession must run before stopSession, because stopSession uses the loop
 * handler that startSession creates.
 */
package com.obvora.model.call;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

import com.obvora.event.ConferenceEvent;
import com.obvora.event.MessageEvent;
import com.obvora.model.Attendee;
import com.obvora.model.CallInfo;
import com.obvora.model.InviteList;
import com.obvora.model.MusicInfo;
import com.obvora.model.api.ConferenceApi;
import com.obvora.model.conference.SessionManager;
import com.obvora.model.conference.call.ConferenceSession;
import com.fenlanix.voip.VoIPCallCallback;
import com.fenlanix.voip.VoIPCaptureCallback;
import com.fenlanix.voip.audio.RecordPermission;
import com.fenlanix.voip.model.VoIPServiceWrapper;
import com.fenlanix.voip.receiver.EventIntentFilters;
import com.fenlanix.voip.receiver.VoIPClientEventBroadcastReceiver;
import com.fenlanix.voip.util.CallStateChecker;
import com.fenlanix.voip.video.VoIPCameraPreview;
import com.fenlanix.voip.video.VoIPGLSurfaceView;
import com.fenlanix.voip.video.VoIPVideoLayout;

import app.logging.DateUtils;
import app.logging.LogUtils;
import app.logging.NetworkUtils;
import app.net.callback.ActionResultCallback;
import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音电话会话
 */

public class VoipCallSession extends ConferenceSession {

    /**
     * Invite ids taken from server replies in inviteMembers. Only the keys matter, since every
     * value stored is true, and isInvited checks membership.
     */
    private final HashMap<String,Boolean> invitedIds = new HashMap<>(20);
    private boolean videoEnabled = true;
    private boolean speakerphoneOn = false;
    /**
     * Is 0 while the call is live, and stopSession sets it to 1. runLooper raises it to 2 when it
     * asks the server for a final participant update, and drops it back to 1 after a failed one so
     * the request is sent again. Any nonzero value makes isCallActive false.
     */
    private int hangupStage=0;
    /**
     * Wall-clock time in ms at which stopSession ran, and 0 while the session runs. runLooper
     * releases the conference once MAX_LIFETIME has passed since this time.
     */
    private long endTime=0;
    /**
     * Time of the last service start and bind. runLooper restarts the service only when more than
     * 5 seconds have passed since this time.
     */
    private long lastReconnectTime;

    //当前通话的index，-1表示没有通话
    private int currentCallIndex = -1;
    protected VoIPServiceWrapper voipService;
    private VoIPServiceWrapper.ConnectionCallback callListener;

    /**
     * Values 1 and 2 are camera sources (isCameraOn) and 3 is screen sharing (isScreenShareOn).
     * The value is passed to sendExtras to start that capture, and 0 is passed to stop it.
     */
    private int captureSource; //默认为0 没有视频
    /**
     * Camera id stored only when openCamera succeeds on its first attempt. joinMeeting reopens the
     * camera with this id before each invite.
     */
    private int cameraId;
    private boolean micMuted;
    /**
     * Set while runLooper finds no record-audio permission, so that event 514 is posted once when
     * the permission comes back.
     */
    private boolean micPermissionMissing;
    /**
     * Same latch for the phone line: it stays true while CallStateChecker reports a call, so that
     * event 516 fires once when that call ends.
     */
    private boolean pstnBusy = false;

    //网络检查
    private long lastNetworkCheck = System.currentTimeMillis();
    private VoIPVideoLayout remoteVideoLayout;
    private VoIPCameraPreview cameraPreview;
    /**
     * Passed to setSecure on each remote video view that addRemoteView creates, on API 17 and up.
     */
    private boolean secure;

    /**
     * Handles both connectivity changes and the VoIP client's event broadcasts. startSession
     * registers it with the service's event filter plus CONNECTIVITY_ACTION, and stopSession
     * unregisters it. An incoming invite goes through fetchInviteDetails, which looks up the
     * inviter before the call is answered or event 769 is posted.
     */
    private BroadcastReceiver connectivityReceiver = new VoIPClientEventBroadcastReceiver() {
        @Override
        protected void onInvite(Context context, int callIndex, String prefix, String inviteCode, String sipUri, boolean hasVideo) {
            // Passes the new incoming call index to setNetworkType before the inviter lookup
            // starts.
            voipService.setNetworkType(callIndex);
            fetchInviteDetails(callIndex, inviteCode, sipUri);
        }

        @Override
        protected void onHeartbeatTimeout(Context context) {
            LogUtils.logWarning(simpleClassName,"onVoIPClientKeepAlive timeout");
        }

        protected void onUnknownEvent(Context context) {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Connectivity changes are not client events. They only schedule a network status
            // update 1000 ms later and never reach the parent receiver's dispatch.
            if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){
                LogUtils.logInfo(simpleClassName,"网络改变");
                scheduleNetworkStatusUpdate(1000);
            }else {
                // Every other broadcast is aborted before the parent receiver dispatches it to
                // onInvite, onHeartbeatTimeout and the rest. For an ordered broadcast this keeps
                // lower-priority receivers from getting it.
                abortBroadcast();
                super.onReceive(context, intent);
            }
        }
    };

    public VoipCallSession(Context context, ConferenceApi conferenceApi, final String accountId, final String confId, String sipUri) {
        super(context,conferenceApi,accountId,confId,sipUri);
        // The wrapper is created here but not bound; startSession binds it. The listener installed
        // here forwards connect and disconnect to callListener, which stopSession sets to null.
        voipService =new VoIPServiceWrapper(context);
        voipService.setListener(new VoIPServiceWrapper.ConnectionCallback() {
            @Override
            public void onDisconnected() {
                if (callListener!=null){
                    callListener.onDisconnected();
                }
                LogUtils.logWarning(simpleClassName,"--- onVoipServiceDisconnected");
            }

            @Override
            public void onConnected() {
                LogUtils.logInfo(simpleClassName,"+++ onVoipServiceConnected");
                // Setters called while the service was disconnected only stored their values, so
                // every connection pushes the whole state again: remote views, preview surface,
                // speakerphone, page, room status, sharing, timeout, video and mute.
                // setMicrophoneMute is sent sharingEnabled first and micMuted second, so micMuted
                // is the last value sent.
                scheduleRemoteViewUpdate(0);
                updateLocalSurface(cameraPreview !=null?cameraPreview.getSurfaceView().getSurfaceTexture():null);

                voipService.setRecording(speakerphoneOn);
                voipService.setResolution(pageNumber, pageOffset);
                voipService.setFrameRate(roomStatus);

                voipService.setMicrophoneMute(sharingEnabled);
                voipService.setCamera(timeoutMillis);
                voipService.setHold(videoEnabled);
                voipService.setMicrophoneMute(micMuted);
                // Both listener objects are handed to the service here on each connection, and in
                // startSession when it finds the service already connected.
                voipService.sendCommand(callEventListener);
                voipService.sendVideoFrame(captureEventListener);
                if (callListener!=null){
                    callListener.onConnected();
                }
            }
        });
    }

    public int getUserId() {
        return defaultLimit;
    }

    public String getConferenceId2() {
        return extraParam;
    }

    @Override
    public void clearCache() {
        super.clearCache();

        // Resets call and capture state to their starting values. Remote views are removed and the
        // layout reference dropped, and the preview loses its texture callback. Pending loop and
        // duration messages are cancelled so that no tick runs on cleared state. looperHandler is
        // null if startSession never ran, hence the check.
        hangupStage =0;
        videoEnabled = true;
        speakerphoneOn = false;
        pstnBusy = false;

        captureSource = 0;
        cameraId = 0;

        if (remoteVideoLayout != null) {
            remoteVideoLayout.removeAllViews();
            remoteVideoLayout= null;
        }
        if (cameraPreview != null) {
            cameraPreview.getSurfaceView().setSurfaceTexureCallback(null);
        }
        cameraPreview = null;
        if (looperHandler!=null){
            looperHandler.removeMessages(MSG_REPORT_CALL);
            looperHandler.removeMessages(MSG_RUN);
        }
    }

    // return voip service
    public VoIPServiceWrapper getVoipService() {
        return voipService;
    }

    public boolean isInvited(String inviteUuid) {
        // True only for a non-empty id that inviteMembers recorded from a server reply.
        return !TextUtils.isEmpty(inviteUuid) && invitedIds.containsKey(inviteUuid);
    }

    public boolean hasRemoteViews() {
        return remoteVideoLayout != null &&  remoteVideoLayout.getChildCount()>0;
    }

    /**
     * 当前房间是否正常
     */
    public boolean isCallActive() {
        // Live means not stopped (hangupStage and endTime both 0) and the base class not reporting
        // the conference ended. Most server requests below check this first and show a toast
        // instead of calling the server.
        return hangupStage ==0 && endTime==0 && !isConferenceEnded();
    }

    public boolean isCameraOn() {
        return (captureSource ==1 || captureSource ==2);
    }

    public boolean isMicMuted() {
        return micMuted;
    }

    /**
     * The host has muted this user: a device of the user's own member carries the muted bit.
     */
    public boolean isSpeechForbidden() {
        // A missing own member counts as not forbidden.
        Attendee self = getSelfMember();
        return self != null && self.hasActiveDevice();
    }

    /**
     * This user's own room settings, kept on the device: speaker off, and silent (no sound or
     * vibration with the room's notices).
     */
    public Settings getSettings() {
        // Every call builds a new wrapper, but each one reads and writes the same private
        // preferences file, so the values outlast the session.
        return new Settings(context);
    }

    public static class Settings {
        private final android.content.SharedPreferences preferences;

        Settings(Context context) {
            preferences = context.getSharedPreferences("hx.conference.settings", Context.MODE_PRIVATE);
        }

        public boolean isSpeakerOff() {
            return preferences.getBoolean("speakerOff", false);
        }

        public void setSpeakerOff(boolean speakerOff) {
            // apply() writes to disk in the background. Reads through the same SharedPreferences
            // see the new value at once.
            preferences.edit().putBoolean("speakerOff", speakerOff).apply();
        }

        /**
         * No setter exists here, so this returns false until the key has been written.
         */
        public boolean isSilent() {
            return preferences.getBoolean("silent", false);
        }
    }

    public boolean isSpeakerOn() {
        return speakerphoneOn;
    }

    @Override
    public void setRoomStatus(int r) {
        // An equal value is ignored. A new value is stored through super and sent with
        // setFrameRate only when it is positive and the service is connected. Otherwise it goes
        // out on the next connection or in startSession.
        if (r==roomStatus){
            return;
        }
        super.setRoomStatus(r);
        if (r>0 && voipService.isConnected()){
            voipService.setFrameRate(r);
        }
    }

    public boolean isRoomReady() {
        Attendee m = getSelfMember();
        // True only when the user's own member exists and is a moderator.
        return m != null && m.isModerator();
    }

    @Override
    public void setPagePosition(int index, int offset) {
        // Skipped when both index and offset are unchanged. After super stores them, the service
        // is told only if pageNumber is positive and the service is connected. Example: (0, 5) is
        // stored but not sent now, and onConnected later sends it, because there setResolution has
        // no such check.
        if (index==pageNumber && offset == pageOffset){
            return;
        }
        super.setPagePosition(index, offset);
        if (pageNumber>0&&voipService.isConnected()){
            voipService.setResolution(index, offset);
        }
    }

    public boolean isScreenShareOn() {
       return captureSource ==3;
    }

    @Override
    public void setTimeoutMillis(int delayInSeconds) {
        // Same pattern as the other setters: an equal value is ignored, and a new one is stored
        // and sent through setCamera when the service is connected.
        if (delayInSeconds == this.timeoutMillis){
            return;
        }
        super.setTimeoutMillis(delayInSeconds);
        if (voipService.isConnected()){
            voipService.setCamera(delayInSeconds);
        }
    }

    public boolean isVideoEnabled2() {
        return videoEnabled;
    }

    @Override
    public void setSharingEnabled(boolean bool) {

        // An unchanged flag is ignored. A new one is stored and sent through setMicrophoneMute
        // when the service is connected, and re-sent on each connection.
        if (bool == sharingEnabled){
            return;
        }
        super.setSharingEnabled(bool);
        if (voipService.isConnected()){
            voipService.setMicrophoneMute(bool);
        }
    }

    /**
     * Ends the tracked call index with setVideoQuality, the same call that hangupCurrentCall and
     * cleanupVoipService use for a call index. It then passes code to setVolume and
     * setPayloadType, and leaves currentCallIndex unchanged.
     */
    public void endCall(int code, String phoneNumber) {
        if (currentCallIndex >=0){
            voipService.setVideoQuality(currentCallIndex);
        }
        voipService.setVolume(code);
        voipService.setPayloadType(code);
    }

    /**
     * 如果摄像头打开成功，就返回true
     */
    public boolean openCamera(int cameraId) {
        // Needs a connected service. With no camera source selected, source 1 is tried first;
        // otherwise the selected camera source is tried again.
        if (!voipService.isConnected()){
            LogUtils.logWarning(simpleClassName,"VoIP Service not yet connected,openCamera");
            return false;
        }
        LogUtils.logInfo(simpleClassName,"openCamera "+cameraId);
        if (captureSource !=1 && captureSource !=2){
            captureSource =1;
        }
        // On failure the other camera source is tried (1 becomes 2, 2 becomes 1). If that also
        // fails, a toast says the camera could not be opened, capture is stopped with source 0,
        // and the state is reset. Whenever the first attempt fails the method returns false,
        // whatever the retry did.
        if (!voipService.sendExtras(captureSource, new Bundle())){
            if (captureSource==1){
                captureSource=2;
            }else if (captureSource==2){
                captureSource=1;
            }
            if (!voipService.sendExtras(captureSource,new Bundle())){
                showToast("打开摄像头失败");
                voipService.sendExtras(0, new Bundle());
                captureSource=0;
                this.cameraId =0;
            }
            return false;
        }else {
            // Only a first-attempt success stores cameraId and passes it to setAudioMode.
            this.cameraId = cameraId;
            voipService.setAudioMode(cameraId);
            return true;
        }
    }

    @Override
    public void startSession() {
        // Clears the stop markers and join state before anything else, so a session stopped
        // earlier can start again and runLooper takes its live branch.
        hangupStage = 0;
        endTime=0;
        invitePending =false;
        dataReady = false;
        lastInviteTime =0;
        networkChangeCount =0;
        super.startSession();

        //网络变化
        IntentFilter filter = EventIntentFilters.createEventFilter(context,1000);
        // CONNECTIVITY_ACTION is added to the service's event filter so that one receiver handles
        // both kinds of broadcast.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(connectivityReceiver, filter);

        // When the service is already connected the full state is pushed here, because onConnected
        // will not fire for that connection. Otherwise the service is started with the app's
        // launch intent and bound, and onConnected pushes the state later. lastReconnectTime opens
        // the 5-second window after which runLooper retries.
        if (voipService.isConnected()) {
            LogUtils.logInfo(simpleClassName,"start() VoipServiceConnected");
            scheduleRemoteViewUpdate(0);
            updateLocalSurface(cameraPreview !=null?cameraPreview.getSurfaceView().getSurfaceTexture():null);
            voipService.setHold(videoEnabled);
            voipService.setResolution(pageNumber, pageOffset);
            voipService.setFrameRate(roomStatus);
            voipService.setMicrophoneMute(sharingEnabled);
            voipService.setCamera(timeoutMillis);
            voipService.setMicrophoneMute(micMuted);
            voipService.setRecording(speakerphoneOn);
            voipService.sendCommand(callEventListener);
            voipService.sendVideoFrame(captureEventListener);

        } else {
            lastReconnectTime = System.currentTimeMillis();
            voipService.startServiceNoAccount(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), false);
            voipService.bindRemoteService();
            LogUtils.logInfo(simpleClassName,"++++ VoipServiceConnecting");
        }
        lastReconnectTime = System.currentTimeMillis();
        // Each start creates a new loop thread and quits the previous one; runLooper quits its
        // looper when the lifetime ends.
        if (handlerThread2 != null) {
            handlerThread2.quit();
        }
        handlerThread2 = new HandlerThread("roomHandlerthread");
        handlerThread2.start();
        // The handler runs on its own HandlerThread, so runLooper and reportCallDuration run off
        // the main thread. View work from them is posted to the main looper.
        looperHandler = new Handler(handlerThread2.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_RUN:
                        runLooper();
                        break;
                    case MSG_REPORT_CALL:
                        reportCallDuration();
                        break;
                }
                return false;
            }
        });
        LogUtils.logDebug(simpleClassName,"start");
        // The duration tick first runs after 1 s and the loop after 100 ms. Each one then
        // reschedules itself.
        looperHandler.sendMessageDelayed(looperHandler.obtainMessage(MSG_REPORT_CALL), 1000);
        looperHandler.sendMessageDelayed(looperHandler.obtainMessage(MSG_RUN), 100);
    }

    /**
     * Same guard as the other server requests: after stop or after the conference ends, it only
     * shows "会议已经结束" (the conference has ended) and never calls resultListener.
     */
    public void sendConferenceParams(MusicInfo instantMessage,ActionResultCallback resultListener){
            if (!isCallActive()){
                showToast("会议已经结束");
            }else {
                SessionManager.getInstance().addMusic(conferenceId,instantMessage,resultListener);
            }
    }

    /**
     * 把assets里的文件复制到本地后播放
     * @param assets
     * @param filename
     */
    public void playAssetFile(final AssetManager assets, String filename)  {

        // The asset is copied once into the app's files directory under the same relative name and
        // reused on later calls. The service is given the local file path.
        String path = context.getFilesDir().getAbsolutePath() + File.separator + filename;
        File file = new File(path);
        // A missing file, or a directory at that path, triggers the copy. Parent directories are
        // created when the name contains subfolders.
        if (!file.exists() || file.isDirectory()) {
            try {
                if (file.getParentFile()!=null && !file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                InputStream is = assets.open(filename);
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(path);

                    int p;
                    byte[] buffer = new byte[1024];
                    while ((p = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, p);
                    }
                } finally {
                    // The input is closed first and the output in the inner finally, so the output
                    // is closed even if closing the input throws.
                    try {
                        is.close();
                    } finally {
                        if (fos != null) {
                            fos.close();
                        }
                    }
                }
                LogUtils.logInfo(simpleClassName,"copy file to " + path);

            }catch (Exception e){
                // A failed copy is logged and the method returns before asking the service to play
                // anything.
                CrashLogger.logException(e);
                return;
            }
        }
        LogUtils.logInfo(simpleClassName,"playFile: " + path);
        voipService.sendInstantMessage(path);
    }

    @Override
    public void stopSession() {
        // super runs on every call. The rest runs only once per start, because hangupStage is
        // raised below and checked above.
        super.stopSession();
        if (hangupStage >0){
            return;
        }
        // The server-side video is closed while the session still counts as live; once hangupStage
        // is raised, requestAudioMode would only show a toast.
        if (isCallActive()){
            requestAudioMode(null);
        }
        closeCapture();
        hangupStage++;
        endTime = System.currentTimeMillis();
        callListener =null;
        //close network status update
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, so
            // the exception is logged and not passed on.
            context.unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
        // Pending ticks are dropped and one quick tick is queued, so runLooper takes its teardown
        // branch about 2 s later. The loop thread keeps running until that branch quits it.
        looperHandler.removeMessages(MSG_REPORT_CALL);
        looperHandler.removeMessages(MSG_RUN);
        scheduleLoopSoon();
        cameraPreview =null;
        remoteVideoLayout =null;
        // setHold(false) is sent before cleanupVoipService ends the call and unbinds the service.
        voipService.setHold(false);
        cleanupVoipService();
    }

    /**
     * 结束原来的会议，參加新的会议;
     */
    public void switchConference(int callIdex, String switchId, String key){
        // Declines the incoming call at callIdex with code 603 and the reason "Switch Conference".
        // It then rejects the invitation on the server with the user id and key, passing no
        // callback.
        voipService.sendInfo(callIdex, 603, "Switch Conference");
        conferenceApi.rejectInvitation(switchId, userId , key,null);
    }

    /**
     * Guarded like the other requests. It sends requestCode to SessionManager.rejectFloor for this
     * conference.
     */
    public void requestRoomInfo(String requestCode,ActionResultCallback callback) {
        if (!isCallActive()){
            showToast("会议已经结束");
        }else {
            SessionManager.getInstance().rejectFloor(conferenceId, requestCode,callback);
        }
    }

    /**
     * Guarded like the other requests. It calls SessionManager.releaseFloor with this conference
     * and the user id.
     */
    public void requestMemberList2(ActionResultCallback callback) {
        if (!isCallActive()){
            showToast("会议已经结束");
        }else {
            SessionManager.getInstance().releaseFloor(conferenceId,userId,callback);
        }
    }

    /**
     * Does nothing while the service is disconnected; otherwise it calls hangUp on the service.
     */
    public void releaseAudio() {
        if (!voipService.isConnected()){
            return;
        }
        voipService.hangUp();
    }

    /**
     * The caller's callback reports success as soon as the request succeeds, before the reply is
     * parsed. Parsing only records invite ids and chooses whether to show a toast.
     */
    public void inviteMembers(InviteList inviteList, final OperationCallback callback) {
        if (!isCallActive()){
            showToast("会议已经结束");
            return;
        }
        super.fetchDocuments(inviteList,new SessionAwareCallback() {
            @Override
            public void onSuccess(String arg0) {
                if (callback != null) {
                    callback.onSuccess();
                }
                try {
                    JSONArray jsonArray=new JSONArray(arg0);
                    boolean  error= false;
                    // Each entry with a non-empty "inviteid" is recorded for isInvited. An entry
                    // without one counts as a failure when it carries a "reason" and the session
                    // is still live. Example: a reply with one good entry and one entry carrying a
                    // reason shows "无法呼叫部分号码" (some numbers could not be called). A single failing
                    // entry shows "呼叫失败" (call failed).
                    for (int i = 0; i <jsonArray.length() ; i++) {
                        JSONObject inviteState=jsonArray.getJSONObject(i);
                        if (inviteState!=null){
                            String inviteId=inviteState.optString("inviteid");
                            if (!TextUtils.isEmpty(inviteId)){
                                invitedIds.put(inviteId,true);
                                continue;
                            }
                            if (hangupStage ==0&&!TextUtils.isEmpty(inviteState.optString("reason"))){
                                error=true;
                            }
                        }
                    }
                    if (error&&jsonArray.length()>0){
                        showToast(jsonArray.length()==1?"呼叫失败":"无法呼叫部分号码");
                    }

                }catch (JSONException e){
                    CrashLogger.logException(e);
                }
            }

            @Override
            public void onApiError(int httpCode, int errorCode, String reason) {
                // The reason and code are shown only while the session is live, but
                // callback.onError is always called when a callback is set.
                if (hangupStage ==0){
                    showToast(String.format("邀请失败:%s(%d)", reason, errorCode));
                }
                if (callback != null) {
                    callback.onError();
                }
            }

            @Override
            public void onSessionExpired(int httpCode, int errorCode, String reason) {
                if (hangupStage ==0){
                    showToast(String.format("邀请失败:%s(%d)", reason, errorCode));
                }
                if (callback != null) {
                    callback.onError();
                }
            }
        });
    }

    /**
     * 分享摄像头
     */
    public void shareCamera(ActionResultCallback callback) {
        // Announces the camera as this user's media on the server, using SessionManager's current
        // user id. runLooper also calls this to restore the server state when the local camera is
        // on.
        sendMediaRequest("camera", SessionManager.getInstance().getUser().getUserId(),callback);
    }

    /**
     * 分享桌面
     */
    public void shareScreen(ActionResultCallback callback) {
        // Same as shareCamera with "screen". runLooper calls it when local screen sharing is on
        // but the server does not show it.
        sendMediaRequest("screen", SessionManager.getInstance().getUser().getUserId(),callback);
    }

    /**
     * Message codes for the loop thread: MSG_RUN drives runLooper and MSG_REPORT_CALL drives the
     * duration tick. clearCache and stopSession remove both.
     */
    static final int MSG_RUN = 256;
    static final int MSG_REPORT_CALL = 512;
    /**
     * The loop thread and its handler, created anew in each startSession. runLooper's teardown
     * branch quits the thread.
     */
    private HandlerThread handlerThread2;
    private Handler looperHandler;

    /**
     * Time the last invite was sent, or the time the last call dropped. joinMeeting waits at least
     * 2 or 6 seconds after it.
     */
    private long lastInviteTime =0;

    /**
     * runLooper then checks this index's call status, and it skips inviting while the status is 0
     * to 4.
     */
    public void setCurrentCallIndex(int i) {
        currentCallIndex =i;
    }

    @TargetApi(19)
    public void setCameraPreview(VoIPCameraPreview cameraPreview) {
        if (cameraPreview==this.cameraPreview){
            return;
        }
        if ( this.cameraPreview!=null){
            this.cameraPreview.getSurfaceView().setSurfaceTexureCallback(null);
            this.cameraPreview =null;
        }
        this.cameraPreview = cameraPreview;
        if (this.cameraPreview !=null){
            this.cameraPreview.getSurfaceView().setScaleType(VoIPGLSurfaceView.ScaleType.CENTER_CROP);
            this.cameraPreview.getSurfaceView().setSurfaceTexureCallback(surfaceListener);
            this.cameraPreview.setVisibility(captureSource ==1||captureSource ==2?View.VISIBLE:View.GONE);
        }
    }

    /**
     * The flag is always stored, sent through setRecording when the service is connected, and sent
     * again on each connection.
     */
    public void setSpeakerphone(boolean speakerphoneOn) {
        this.speakerphoneOn = speakerphoneOn;
        if (voipService.isConnected()){
            voipService.setRecording(speakerphoneOn);
        }
    }


    /**
     * 每秒刷新会议时长
     */
    private void reportCallDuration() {
        // getOpenTime is in seconds, so it is multiplied by 1000 before being compared with the
        // clock. Example: open time 1000 s and a clock of 4,725,000 ms give (4,725,000 −
        // 1,000,000) / 1000 = 3725 seconds for formatDurationClock, posted as event 261.
        long inviteTime=getConferenceInfo().getOpenTime();
        boolean isRunning =getConferenceInfo().isRunning();
        if (inviteTime>0&&isRunning){
            final String displayString = DateUtils.formatDurationClock((int)((System.currentTimeMillis()-inviteTime*1000)/1000), true);
            postEvent(new ConferenceEvent(conferenceId, 261, displayString));
            // setHold(videoEnabled) is re-sent every second while the conference runs.
            voipService.setHold(videoEnabled);
        }
        // The tick reschedules itself every second even when the conference is not running, until
        // clearCache or stopSession removes it.
        looperHandler.sendEmptyMessageDelayed(MSG_REPORT_CALL, 1000);
    }

    /**
     * Called on the main thread. onTrackAdded fires when a view is added for a remote track,
     * before its surface is ready. onTrackRemoved fires when a track's view is removed.
     */
    public interface VideoTrackListener {
        void onTrackAdded(long trackId);
        void onTrackRemoved(long trackId);
    }

    /**
     * Receives the service's connect and disconnect callbacks until stopSession sets it to null.
     */
    public void setCallListener(VoIPServiceWrapper.ConnectionCallback connectionCallback){
        this.callListener =connectionCallback;
    }
    private VideoTrackListener trackListener;
    public void setTrackListener(VideoTrackListener trackListener) {
        this.trackListener = trackListener;
    }
    /**
     * Setting the same layout does nothing. With an old layout present, its track views have their
     * renderers destroyed and are moved to the new layout, which is then laid out again, and a
     * refresh after 200 ms checks them against the service's track list. The first layout only
     * gets an immediate refresh.
     */
    public void setRemoteLayout(VoIPVideoLayout remoteLayout) {
        if (remoteVideoLayout==remoteLayout){
            return;
        }
        if (remoteVideoLayout!=null){
            int childCount=remoteVideoLayout.getChildCount();
            for (int i = 0; i <childCount ; i++) {
                View view=remoteVideoLayout.getChildAt(i);
                if (view instanceof VoIPGLSurfaceView){
                    ((VoIPGLSurfaceView) view).destroyRenderer();
                }
            }
            final int child2 = remoteVideoLayout.getChildCount();
            LogUtils.logInfo(simpleClassName,"setRemoteVideoLayout childCount "+child2);
            // The children are copied into a list before removeAllViews, because a view must leave
            // its old parent before addView can put it in the new layout.
            ArrayList<View> viewList = new ArrayList<>();
            for (int i= 0;i <child2; i++) {
                View view = remoteVideoLayout.getChildAt(i);
                if (view != null) {
                    viewList.add(view);
                }else {
                    LogUtils.logWarning(simpleClassName,"setRemoteVideoLayout: view is null");
                }
            }
            remoteVideoLayout.removeAllViews();
            for (View view:viewList) {
                remoteLayout.addView(view);
                LogUtils.logInfo(simpleClassName,"setRemoteVideoLayout add view "+view.getTag());
            }
            remoteLayout.updateLayout(remoteLayout.getWidth(), remoteLayout.getHeight(), true);
            remoteVideoLayout = remoteLayout;
            scheduleRemoteViewUpdate(200);
        }else {
            remoteVideoLayout = remoteLayout;
            scheduleRemoteViewUpdate(0);
        }
    }

    /**
     * Runs on the loop thread and ends by scheduling itself again on every path except two: the
     * lifetime end after stop, and a conference found not running during a live session.
     */
    private void runLooper() {
        // Teardown branch after stopSession. Example: stop at time T; at about T+2 s the network
        // is up, so hangupStage goes from 1 to 2 and a participant update is requested.
        // Completion, or a failure with HTTP 200, releases the conference and quits the thread.
        // Another failure sets hangupStage back to 1 so a later tick retries. Ticks with
        // hangupStage 2 only wait, and once 60 s have passed since T the conference is released
        // and the looper quits.
        if (hangupStage>0){
            if (System.currentTimeMillis()-endTime>MAX_LIFETIME){
                LogUtils.logDebug(simpleClassName,"run looper : 会议生命周期结束，移除该会议 "+conferenceId);
                conferenceApi.releaseConference(conferenceId);
                Looper.myLooper().quit();
                return;
            }
            if (hangupStage<=1&&NetworkUtils.isNetworkConnected(context)){
                hangupStage ++;
                // A conference that is no longer running gets no final update; the loop only waits
                // for the lifetime to run out.
                if (!getConferenceInfo().isRunning()){
                    scheduleLoopSoon();
                    return;
                }
                requestParticipantUpdate(new ActionResultCallback() {
                    @Override
                    public void onComplete() {
                        // hangupStage is 0 here only if startSession ran again meanwhile, and then
                        // the live loop simply continues.
                        if (hangupStage ==0){
                            scheduleLoopSoon();
                        }else {
                            conferenceApi.releaseConference(conferenceId);
                            handlerThread2.quit();
                        }
                    }
                    @Override
                    public void onFailure(int httpCode, int errorCode, String reason) {
                        if (hangupStage ==0){
                            scheduleLoopSoon();
                            return;
                        }
                        if (httpCode!=200){
                            hangupStage =1;
                            scheduleLoopSoon();
                        }else {
                            conferenceApi.releaseConference(conferenceId);
                            handlerThread2.quit();
                        }
                    }
                });
                scheduleLoopSoon();
            }else {
                LogUtils.logDebug(simpleClassName,"run looper : 等待会议结束");
                scheduleLoopSoon();
            }
            return;
        }
        // While disconnected, a full restart (unbind, stop, start, bind) happens at most once per
        // 5 seconds. If the service is still not up right after, the next tick comes in 200 ms.
        // Within the 5 seconds, the tick goes on to the checks below, and joinMeeting waits for
        // the connection.
        if (!voipService.isConnected()){
            LogUtils.logWarning(simpleClassName,"run looper : service "+voipService.isConnected());
            if (lastReconnectTime >0&&System.currentTimeMillis()>lastReconnectTime+5*1000) {
                LogUtils.logWarning(simpleClassName,"reconnect VoIP Service");
                voipService.unbindRemoteService();
                voipService.stopService();
                ComponentName componentName = voipService.startServiceNoAccount(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), false);
                voipService.bindRemoteService();
                lastReconnectTime = System.currentTimeMillis();
                if (componentName == null || !voipService.isConnected()) {
                    scheduleLoop(200);
                    return;
                }
            }
        }
        // Conference data has not arrived yet, so the loop checks again every 100 ms.
        if (!dataReady){
            LogUtils.logDebug(simpleClassName,"run looper : 会议未准备好");
            scheduleLoop(100);
            return;
        }
        // Event 260 is posted and the loop is not rescheduled here. Only scheduleLoop calls from
        // elsewhere, such as onStatusReport or onNetworkJoinClicked, start it again.
        if (!getConferenceInfo().isRunning()){
            LogUtils.logWarning(simpleClassName,"run looper : 会议已结束");
            postEvent(new ConferenceEvent(conferenceId, 260));
            return;
        }
        if (!NetworkUtils.isNetworkConnected(context)){
            LogUtils.logWarning(simpleClassName,"run looper : 当前网络不可用");
            scheduleLoopSoon();
            return;
        }
        final Attendee attendee = getSelfMember();
        // The user's own device is found by extraParam. checkNetworkChange compares its reported
        // network with the local mapping on every tick.
        final CallInfo deviceInfo = attendee!=null?attendee.findDevice(extraParam):null;
        checkNetworkChange(attendee);
        // Every 5 seconds the server's media state is matched with the local capture. When the
        // server shows camera or screen but nothing local matches, the server video is closed.
        // When a local camera or screen runs without server state, it is announced again.
        if(System.currentTimeMillis() > lastNetworkCheck + 5000){//每5秒钟检查一下
            if(isCameraActive() && !isCameraOn()){
                requestAudioMode(null);
            }else if(isScreenShareActive() && !isScreenShareOn()){
                requestAudioMode(null);
            }else if(!isCameraActive() && isCameraOn()){
                shareCamera(null);
            }else if(!isScreenShareActive() && isScreenShareOn()){
                shareScreen(null);
            }
            lastNetworkCheck = System.currentTimeMillis();
        }
        // The server marks this device as on hold and no user-started join is pending, so a call
        // still in status 0 to 4 is hung up locally.
        if(!invitePending && deviceInfo!=null && deviceInfo.isOnHold()){
            //删除当前呼叫的
            if (currentCallIndex >-1){
                if (voipService.getCallStatus(currentCallIndex)<=4) {
                    LogUtils.logDebug(simpleClassName,"run looper : 被挂断，取消当前呼叫 " + currentCallIndex);
                    hangupCurrentCall();
                }
            }
        }

        // While a phone call is active, event 515 is posted on every tick and nothing is joined.
        // Event 516 is posted once on the first tick after the phone call ends.
        if (CallStateChecker.isInCall(context)) {
            LogUtils.logWarning(simpleClassName,"run looper : PSTN占线");
            postEvent(new ConferenceEvent(conferenceId, 515));
            pstnBusy = true;
            scheduleLoopSoon();
            return;
        }else {
            if (pstnBusy) {
                postEvent(new ConferenceEvent(conferenceId, 516));
                pstnBusy = false;
            }
        }

        // A missing record-audio permission posts event 513 on every tick but does not stop the
        // join. Event 514 is posted once when the permission returns.
        if (!RecordPermission.hasRecordAudioPermission(context)) {
            LogUtils.logWarning(simpleClassName,"run looper : 没有麦克风权限");
            micPermissionMissing = true;
            postEvent(new ConferenceEvent(conferenceId, 513));
        } else {
            if (micPermissionMissing) {
                micPermissionMissing = false;
                postEvent(new ConferenceEvent(conferenceId, 514));
            }
        }

        // Statuses 0 to 4 of the current call count as in progress and the loop just waits. Any
        // other status, including negative ones, makes the index be forgotten so joinMeeting below
        // invites again.
        if (currentCallIndex > -1) {
            if (!voipService.isConnected() ){
                scheduleLoopSoon();
                return;
            }
            int state = voipService.getCallStatus(currentCallIndex);
            if (state >= 0 && state <= 4) {
                scheduleLoopSoon();
                return;
            }else {
                LogUtils.logWarning(simpleClassName, "runLooper: current CallIndex " + currentCallIndex +" not active anymore, callState " +state);
                currentCallIndex = -1;
            }
        }
        joinMeeting();
        scheduleLoopSoon();
    }

    /**
     * Guarded like the other requests. It asks SessionManager to set the conference video to the
     * given media type and sender for this conference.
     */
    private void sendMediaRequest(String mediaType, String senderUrl, ActionResultCallback callback) {
        if (!isCallActive()){
            showToast("会议已经结束");
        }else {
            SessionManager.getInstance().setConferenceVideo(conferenceId,  mediaType, senderUrl, callback);
        }
    }

    /**
     * LOOPER_NORMAL (6 s) is the minimum gap between invites while a call index is held.
     * LOOPER_QUICK (2 s) is the usual loop period and the gap when none is held. MAX_LIFETIME is
     * how long after stop the session waits before releasing the conference.
     */
    private final int LOOPER_NORMAL = 6000;
    private final int LOOPER_QUICK = 2000;
    private final int MAX_LIFETIME = 60*1000;
    /**
     * Set by onNetworkJoinClicked; while set, runLooper skips the on-hold hangup. joinMeeting
     * clears it when it invites.
     */
    private boolean invitePending =false;
    //挂断当前的call
    private void hangupCurrentCall() {
        // The index is captured first, and currentCallIndex is cleared only if it still matches
        // after setVideoQuality ends that call.
        final int callIndex = currentCallIndex;
        voipService.setVideoQuality(callIndex);
        if (callIndex == currentCallIndex){
            currentCallIndex = -1;
        }
    }

    private void scheduleLoopSoon() {
        scheduleLoop(LOOPER_QUICK);
    }

    /**
     * Removing the pending MSG_RUN first keeps a single tick queued, and the latest delay wins.
     * Example: scheduleLoop(500) from onNetworkJoinClicked replaces a tick that was due in 2 s.
     */
    private void scheduleLoop(long delay) {
        looperHandler.removeMessages(MSG_RUN);
        looperHandler.sendEmptyMessageDelayed(MSG_RUN, delay);
    }

    /**
     * 加入会议
     */
    private synchronized void joinMeeting() {
        // Rate limit: when a call index is held, invites are at least 6000 ms apart, otherwise
        // 2000 ms. Example: with no call held and the last invite 1500 ms ago, the method returns
        // and the next tick tries again.
        final long minInterval = currentCallIndex > -1 ? LOOPER_NORMAL : LOOPER_QUICK;
        if (System.currentTimeMillis()-lastInviteTime<minInterval){
            return;
        }
        if (!voipService.isConnected()) {
            LogUtils.logInfo(simpleClassName,"run looper: service还未连上");
            return;//等待连接
        }
        // Before inviting, event 518 is posted, the tracked call is hung up, and so is any call
        // index the service reports through getCallState.
        invitePending =false;
        LogUtils.logDebug(simpleClassName, "主动加入会议 capture " + captureSource);
        postEvent(new ConferenceEvent(conferenceId, 518));
        if (currentCallIndex >= 0) {
            LogUtils.logInfo(simpleClassName,"run looper : 挂断上次的call_index " + currentCallIndex);
            hangupCurrentCall();
        }
        int callState = voipService.getCallState();
        if (callState >= 0) {
            LogUtils.logInfo(simpleClassName,"run looper: 挂断当前的call_index " + callState);
            voipService.setVideoQuality(callState);
        }
        boolean isLive = getConferenceInfo().isLiveStream();
        // A selected camera source is reopened before the invite, but only when a preview is
        // attached.
        if ((captureSource == 1 || captureSource == 2) && cameraPreview !=null ) {
            openCamera(cameraId);
        }
        // A negative result unbinds and stops the service. runLooper then finds it disconnected
        // and restarts it once 5 seconds have passed since the last start.
        int callIndex = voipService.inviteCall(getConferenceInfo().getSipUri(), isLive);
        if (callIndex < 0) {
            LogUtils.logWarning(simpleClassName,"run looper:  invite failed, result:" + callIndex + " capture " + captureSource);
            voipService.unbindRemoteService();
            voipService.stopService();
            return;
        } else {
            currentCallIndex = callIndex;
            lastInviteTime =System.currentTimeMillis();
        }
    }

    /**
     * Needs a remote layout; without one the track is only logged. The view is tagged with the
     * track id as a Long, the key that getRemoteViewByTrackId2 and updateRemoteSurface read back.
     */
    private void addRemoteView(final long trackId) {
        if (remoteVideoLayout ==null){
            LogUtils.logInfo(simpleClassName,"addRemoteView "+trackId+" failed, but not remote layout");
            return;
        }
        LogUtils.logInfo(simpleClassName,"addRemoteView: "+trackId);
        final VoIPGLSurfaceView view = new VoIPGLSurfaceView(context.getApplicationContext());
        view.setZOrderOnTop(true);
        view.setZOrderMediaOverlay(false);
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(viewClickListener);
        view.setTag(trackId);

        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN_MR1){
            view.setSecure(secure);
        }

        remoteVideoLayout.setVisibility(View.VISIBLE);
        remoteVideoLayout.addView(view);
        // The render surface can only be handed to the service once the view's texture exists, so
        // updateRemoteSurface runs from this callback and not here.
        view.setSurfaceTexureCallback(new VoIPGLSurfaceView.SurfaceTextureListener() {
            @Override
            public void onTextureAvailable(SurfaceTexture surfaceTexture) {
                LogUtils.logInfo(simpleClassName,"onSurfaceTexureReady setRemoteView trackId "+trackId+", surfaceTexture "+surfaceTexture);
                updateRemoteSurface(view, surfaceTexture);
            }

            @Override
            public void onTextureSizeChanged(SurfaceTexture arg0, int arg1, int arg2) {

            }
        });
        if (trackListener !=null){
            trackListener.onTrackAdded(trackId);
        }
    }

    private int networkChangeCount =0;

    /**
     * With a null member nothing is checked. The counter must go above 3, so four ticks in a row
     * where the device's reported network differs from CallInfo.mapStatusCode(defaultLimit)
     * schedule a status update after 1000 ms and reset the counter. At the 2-second loop that
     * takes about 8 seconds. Any matching tick resets it to 0.
     */
    private void checkNetworkChange(Attendee self) {
        if (self==null){
            return;
        }
        int network = CallInfo.mapStatusCode(defaultLimit);
        CallInfo deviceInfo =self.findDevice(extraParam);
        if (deviceInfo !=null&&deviceInfo.getNetwork()!=network){
            networkChangeCount ++;
            if (networkChangeCount >3){
                LogUtils.logWarning(simpleClassName,"网络改变 ");
                networkChangeCount =0;
                scheduleNetworkStatusUpdate(1000);
            }
        }else {
            networkChangeCount =0;
        }
    }

    /**
     * 更新本地预览的surface
     */
    private void updateLocalSurface(SurfaceTexture surfaceTexture) {
        // Skipped while the service is disconnected, and a null texture is ignored. The texture
        // buffer is sized to the preview (API 15 and up), wrapped in a Surface for setSurface, and
        // the local Surface wrapper is released right after the call.
        if (!voipService.isConnected()){
            LogUtils.logWarning(simpleClassName,"VoIP Service not yet connected,updateLocalServiceSurfaceTexture");
            return;
        }
        if (surfaceTexture!=null) {
            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
                LogUtils.logInfo(simpleClassName,"updateLocalServiceSurfaceTexture: width "+cameraPreview.getWidth()+", height "+cameraPreview.getHeight());
                surfaceTexture.setDefaultBufferSize(cameraPreview.getWidth(), cameraPreview.getHeight());
            }
            Surface surface = new Surface(surfaceTexture);
            voipService.setSurface(surface);
            surface.release();
        }
    }

    /**
     * Click handler on each remote video view; it only logs the view id and width.
     */
    private View.OnClickListener viewClickListener=new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            LogUtils.logInfo(simpleClassName, "onClick: " + v.getId() + ",with: " + v.getLayoutParams().width);
        }
    };
    private Toast toast;

    /**
     * 弹出Toast，替换已有的
     * @param text
     */
    @SuppressLint("ShowToast")
    protected void showToast(CharSequence text) {
        // A single Toast is reused, so a new message replaces the text of the one showing instead
        // of queueing behind it.
        if (toast == null) {
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
        }
        toast.show();
    }

    /**
     * Attached only to the current camera preview by setCameraPreview. Both a new texture and a
     * size change push the texture through updateLocalSurface.
     */
    private VoIPGLSurfaceView.SurfaceTextureListener surfaceListener=new VoIPGLSurfaceView.SurfaceTextureListener() {

        @Override
        public void onTextureAvailable(SurfaceTexture surfaceTexture) {
            LogUtils.logInfo(simpleClassName,"onSurfaceTexureReady setLocalPreview");
            updateLocalSurface(surfaceTexture);
        }

        @Override
        public void onTextureSizeChanged(SurfaceTexture arg0,int arg1,final int arg2) {
            LogUtils.logInfo(simpleClassName, "onSurfaceTextureChange setLocalPreview " + arg1 + "，" + arg2);
            updateLocalSurface(arg0);
        }
    };

    /**
     * 为远程画面设置渲染的surface
     */
    private void updateRemoteSurface(VoIPGLSurfaceView views, SurfaceTexture surfaceTexture) {
        // Skipped while disconnected. The view's Long tag supplies the track id, and the texture
        // is wrapped in a Surface and handed to renderVideo with an empty Rect.
        if (!voipService.isConnected()){
            LogUtils.logWarning(simpleClassName,"VoIP Service not yet connected, updateServiceSurfaceTexture");
            return;
        }
        if (surfaceTexture!=null){
            Surface surface = new Surface(surfaceTexture);
            long trackId = (Long) views .getTag();
            voipService.renderVideo(trackId,surface,new Rect());
            surface.release();
        }
    }

    /**
     * 断开完成以后，将Service完成关闭
     */
    private void cleanupVoipService(){
        //结束通话
        if(currentCallIndex>=0 && voipService.getCallStatus(currentCallIndex)==4) {
            voipService.setVideoQuality(currentCallIndex);
        }
        // A call is ended first only when its status is exactly 4. The service is unbound either
        // way, but stopService is not called here.
        voipService.unbindRemoteService();
    }

    /**
     * 延时在主线程刷新远程画面
     * @param delay
     */
    private void scheduleRemoteViewUpdate(int delay) {
        // Does nothing while the service is disconnected or no layout is set. The refresh runs on
        // the main looper because it touches views.
        if (!voipService.isConnected()){
            LogUtils.logWarning(simpleClassName,"VoIP Service not yet connected,updateRemoteView");
            return;
        }
        if (remoteVideoLayout ==null){
            return;
        }
        final Runnable corver = new Runnable() {
            @Override
            public void run() {
                updateRemoteViewsOnMainLooper();
            }
        };

        new Handler(Looper.getMainLooper()).postDelayed(corver, delay);
    }

    /**
     * 刷新远程画面
     */
    private void updateRemoteViewsOnMainLooper() {
        // Syncs the child views with the service's track list from getStatistics. Example: tracks
        // [7, 3] sort to [3, 7]; with views tagged 3 and 5, view 5 is removed with onTrackRemoved,
        // view 3 stays, a view for 7 is added, and the layout is redone once.
        if (remoteVideoLayout ==null){
            return;
        }
        long[] tracks =voipService.getStatistics();
        LogUtils.logInfo(simpleClassName,"updateRemoteViewInMainLooper tracks "+ Arrays.toString(tracks));
        // binarySearch below needs the sorted array.
        Arrays.sort(tracks);
        boolean lastTime = false;
        ArrayList<View> toClose = new ArrayList<View>();
        final int childCount =remoteVideoLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = remoteVideoLayout.getChildAt(i);
            if (child instanceof VoIPGLSurfaceView){
                final long trackId = (Long) child.getTag();
                if (Arrays.binarySearch(tracks, trackId)<0) {
                    LogUtils.logInfo(simpleClassName,"updateRemoteViewInMainLooper: track invalid "+trackId);
                    toClose.add(child);
                }
            }
        }
        // Views are removed in a second pass, because removing during the scan would shift child
        // indices.
        for (int i = 0; i < toClose.size(); i++) {
            lastTime = true;
            final View v = toClose.get(i);
            if (v instanceof VoIPGLSurfaceView){
                long trackId=(Long)v.getTag();
                remoteVideoLayout.removeView(v);
                if (trackListener !=null){
                    trackListener.onTrackRemoved(trackId);
                }
            }
        }
        toClose.clear();
        for (long trackId : tracks) {
            View view = getRemoteViewByTrackId2(trackId);
            if (view == null) {
                addRemoteView(trackId);
                lastTime = true;
            }
        }
        // Relayout happens only when something was added or removed.
        if (lastTime) {
            remoteVideoLayout.updateLayout(remoteVideoLayout.getWidth(), remoteVideoLayout.getHeight(), lastTime);
        }
    }

    /**
     * 通过TrackId找到对应的渲染器
     * @param trackId
     * @return
     */
    private VoIPGLSurfaceView getRemoteViewByTrackId2(long trackId) {
        // Linear scan over the layout's children, comparing each render view's Long tag with the
        // id. Returns null without a layout or a match.
        if (remoteVideoLayout ==null){
            return null;
        }
        int count = remoteVideoLayout.getChildCount();
        LogUtils.logInfo(simpleClassName,String.format("getRemoteViewByTrackId(%x), views %d",trackId,count));
        for (int i = 0; i < count; i++) {
            View view = remoteVideoLayout.getChildAt(i);
            if (view instanceof VoIPGLSurfaceView) {
                if(((Long)view.getTag()) == trackId){
                    return (VoIPGLSurfaceView) view;
                }
            }
        }
        return null;
    }

    public int getCallState() {
        // Returns 5 when no call is tracked, otherwise the service's status for the tracked index.
        if (currentCallIndex ==-1){
            return 5;
        }else {
            return voipService.getCallStatus(currentCallIndex);
        }
    }

    /**
     * 获取采集状态
     */
    public int getCaptureSourceType() {
        // While disconnected it returns the local captureSource; otherwise it returns the
        // service's getActiveCallCount value, which closeCamera, stopScreenCapture and
        // switchCamera also read as the capture type.
        if (!voipService.isConnected()){
            LogUtils.logWarning(simpleClassName,"VoIP Service not yet connected,getCaptureSourceType");
            return captureSource;
        }
        return voipService.getActiveCallCount();
    }

    /**
     * Guarded like the other requests, and it returns after the toast without calling back. It
     * grants the floor to userKey through SessionManager.
     */
    public void inviteByAccount(String userKey, final ActionResultCallback callback) {
        if (!isCallActive()){
            showToast("会议已经结束");
            return;
        }
        SessionManager.getInstance().grantFloor(conferenceId,userKey,callback);
    }

    public void requestRoomSwitch(ActionResultCallback callback) {
        if (!isCallActive()){
            showToast("会议已经结束");
        }else {
            // Requests the floor for this user through SessionManager.
            SessionManager.getInstance().getFloor(conferenceId, userId,callback);
        }
    }

    /**
     * Asks the server to close this conference's video. stopSession, closeCamera, closeCapture,
     * stopScreenCapture and runLooper's reconciliation call it with no callback.
     */
    public void requestAudioMode(ActionResultCallback callback) {
        if (!isCallActive()){
            showToast("会议已经结束");
        }else {
            SessionManager.getInstance().closeVideo(conferenceId,callback);
        }
    }

    /**
     * 关闭摄像头
     */
    public void closeCamera() {

        // The server video is closed first, even when the service is disconnected. Capture is
        // stopped only when the service reports a camera source (1 or 2); otherwise only the local
        // camera state is cleared. The preview is hidden when nothing is left selected.
        if (isCameraActive()){
            requestAudioMode(null);
        }
        if (!voipService.isConnected()){
            LogUtils.logWarning(simpleClassName,"VoIP Service not yet connected,closeCamera");
            return;
        }
        LogUtils.logInfo(simpleClassName,"closeCamera");
        int vc = voipService.getActiveCallCount();
        if (vc == 1||vc == 2){
            captureSource=0;
            cameraId =0;
            voipService.sendExtras(0, null);
        }else {
            if (captureSource ==1||captureSource ==2){
                captureSource=0;
                cameraId =0;
            }
        }
        int _captureSource = captureSource;
        if (_captureSource==0){
            final VoIPCameraPreview preview = cameraPreview;
            if (preview !=null){
                preview.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 停止采集
     */
    public void closeCapture() {
        // Unlike closeCamera, this always asks the server to close video, then stops any capture
        // on a connected service and hides the preview.
        requestAudioMode(null);
        if (!voipService.isConnected()){
            LogUtils.logWarning(simpleClassName,"VoIP Service not yet connected,closeCapture");
            return;
        }
        LogUtils.logInfo(simpleClassName,"closeCapture");
        captureSource=0;
        cameraId =0;
        voipService.sendExtras(0, null);
        final VoIPCameraPreview preview= cameraPreview;
        if (preview !=null){
            preview.setVisibility(View.GONE);
        }
    }

    /**
     * A user-started join: the on-hold hangup is skipped until the next invite, and the loop runs
     * in 500 ms. joinMeeting's rate limit still applies.
     */
    public void onNetworkJoinClicked() {
        LogUtils.logDebug(simpleClassName, "点击成员的【网络参会】按钮");
        invitePending =true;
        scheduleLoop(500);
    }

    /**
     * The mute command is sent only on a change while connected, but the flag is always stored and
     * is re-sent on each connection.
     */
    public void setMute(boolean isChecked) {
        if (micMuted!=isChecked){
            if (voipService.isConnected()){
                voipService.setMicrophoneMute(isChecked);
            }
        }
        micMuted =isChecked;
    }

    /**
     * Stored and sent through setHold when connected. reportCallDuration re-sends it every second
     * while the conference runs.
     */
    public void setVideoEnabled(boolean isChecked) {
        videoEnabled =isChecked;
        if (voipService.isConnected()){
            voipService.setHold(videoEnabled);
        }
    }

    /**
     * 分享桌面
     */
    public void startScreenCapture(int resultCode, Intent captureIntent) {
        // The result code and intent are passed in a Bundle to start source 3. captureSource
        // changes only when the service accepts; otherwise a toast says screen sharing could not
        // start.
        if (!voipService.isConnected()){
            LogUtils.logWarning(simpleClassName,"VoIP Service not yet connected,startScreenCapture");
            return;
        }
        Bundle bundle=new Bundle();
        bundle.putInt("KEY_RESULTCODE", resultCode);
        bundle.putParcelable("KEY_INTENT", captureIntent);
        if (!voipService.sendExtras(3,bundle)){
            showToast("无法开启屏幕共享");
        }else {
            captureSource =3;
        }
    }

    public void requestRemoteVideo(ActionResultCallback callback) {
        if (!isCallActive()){
            showToast("会议已经结束");
        }else {
            // Guarded like the other requests. It calls SessionManager.startMusic for this
            // conference.
            SessionManager.getInstance().startMusic(conferenceId,callback);
        }
    }

    /**
     * 停止桌面共享
     */
    public void stopScreenCapture() {

        // Mirrors closeCamera for source 3: capture is stopped only when the service reports
        // screen sharing, otherwise only a local value of 3 is cleared. The camera preview is left
        // as it is.
        if (isScreenShareActive()){
            requestAudioMode(null);
        }
        if (!voipService.isConnected()){
            LogUtils.logWarning(simpleClassName,"VoIP Service not yet connected,stopScreenCapture");
            return;
        }
        LogUtils.logInfo(simpleClassName,"stopScreenCapture");
        int vc = voipService.getActiveCallCount();
        if (vc == 3){
            captureSource=0;
            cameraId =0;
            voipService.sendExtras(0, null);
        }else {
            if (captureSource ==3){
                captureSource =0;
                cameraId =0;
            }
        }
    }

    @Override
    protected void refreshConferenceData() {
        // Event 260 is posted on each such refresh, while stopSession does its teardown only once
        // because of its hangupStage guard.
        super.refreshConferenceData();
        // After a refresh that reports isConferenceEnded, event 260 is posted and the session is
        // stopped.
        if(isConferenceEnded()){
            postEvent(new ConferenceEvent(conferenceId, 260));
            stopSession();
        }
    }

    /**
     * 切换前后摄像头
     */
    public void switchCamera() {
        // Toggles between the two camera sources according to the service's reported capture type.
        // Any other value does nothing, and captureSource changes only when the service accepts.
        int vc = voipService.getActiveCallCount();
        if (vc==1){
            if (!voipService.sendExtras(2, new Bundle())){
                showToast("无法切换摄像头");
            }else {
                captureSource=2;
            }
        }else  if (vc==2){
            if (!voipService.sendExtras(1, new Bundle())){
                showToast("无法切换摄像头");
            }else {
                captureSource=1;
            }
        }
    }

    /**
     * Holds the session weakly, so a pending lookup does not keep a finished session in memory.
     * inviteUuid is assigned the fourth constructor argument; fetchInviteDetails passes the
     * invite's SIP URI there, and event 769 carries it.
     */
    private abstract class InviteCallback extends SessionAwareCallback {

        String inviteUuid;
        int inviterIndex;
        WeakReference<VoipCallSession> sessionWeakReference;

        InviteCallback(VoipCallSession session, int inviterIndex, String inviteUuid, String ccid) {
            this.sessionWeakReference = new WeakReference<VoipCallSession>(session);
            this.inviterIndex = inviterIndex;
            this.inviteUuid = ccid;
        }

    }

    /**
     * 拉取邀请信息
     * @param inviterIndex
     * @param inviteCode
     * @param inviterId
     */
    private void fetchInviteDetails(int inviterIndex, String inviteCode, final String inviterId) {
        // An incoming call at inviterIndex is resolved through the server. A reply missing
        // "inviter_id" or "confid", a parse error, or any API error declines the call with code
        // 603. An invite for this same conference goes to setVolume on that index. An invite for
        // another conference posts event 769 with the index, conference, inviter, subject and
        // inviteUuid.
        conferenceApi.getInviterInfo(inviteCode,new InviteCallback(this, inviterIndex, inviteCode, inviterId) {
            @Override
            public void onSuccess(String json) {
                VoipCallSession session = sessionWeakReference.get();
                if (session==null||session.voipService==null){
                    return;
                }
                try {
                    JSONObject jsonObject=new JSONObject(json);
                    String inviterId=jsonObject.optString("inviter_id");
                    String inviterConf=jsonObject.optString("confid");
                    String inviterName=jsonObject.optString("subject");
                    if (TextUtils.isEmpty(inviterId)||TextUtils.isEmpty(inviterConf)){
                        session.voipService.sendInfo(inviterIndex,603, "Canceled");
                        return;
                    }
                    if (TextUtils.equals(inviterConf,conferenceId)){
                        session.voipService.setVolume(inviterIndex);
                    }else {
                        postEvent(new ConferenceEvent(conferenceId,769,
                                inviterIndex,inviterConf,inviterId,inviterName,inviteUuid));
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    session.voipService.sendInfo(inviterIndex,603, "JSON Error");
                }
            }

            @Override
            public void onApiError(int httpStatus, int errCode, String errMsg) {
                VoipCallSession session = sessionWeakReference.get();
                if (session!=null&&session.voipService!=null){
                    session.voipService.sendInfo(inviterIndex,603, errMsg);
                }
            }

            @Override
            public void onSessionExpired(int httpStatus, int errCode, String errMsg) {
                VoipCallSession session = sessionWeakReference.get();
                if (session!=null&&session.voipService!=null){
                    session.voipService.sendInfo(inviterIndex,603, errMsg);
                }
            }
        });
    }

    private VoIPCallCallback callEventListener=new VoIPCallCallback.VoIPCallCallbackStub() {

        @Override
        public void onHangUp(int statsInCallIndex) {
            LogUtils.logInfo(simpleClassName,"forceKeyFrame");
            postEvent(new ConferenceEvent(conferenceId, 1025));
        }
        @Override
        public void onTimeout(int callIndex, final long trackId) {
            LogUtils.logInfo(simpleClassName, String.format("onVoIPCallRemoveTrack (%x)", trackId));
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    VoIPGLSurfaceView view = getRemoteViewByTrackId2(trackId);
                    if (view != null && remoteVideoLayout !=null) {
                        remoteVideoLayout.removeView(view);
                        remoteVideoLayout.updateLayout(remoteVideoLayout.getWidth(),remoteVideoLayout.getHeight(), true);
                        if (trackListener !=null) {
                            trackListener.onTrackRemoved(trackId);
                        }
                    } else {
                        LogUtils.logWarning(simpleClassName,String.format("Track %x not found",trackId));
                    }
                }
            });
        }

        @Override
        public void onMuteChanged(int callIndex, boolean hasVideo) {
            if(currentCallIndex!=callIndex){
                LogUtils.logWarning(simpleClassName,"应答时，不是当前呼叫 currentCallIndex:" + currentCallIndex +",index="+callIndex);
                return;
            }
            LogUtils.logInfo(simpleClassName, "onVoIPCallConnected " + callIndex+" hasVideo:"+hasVideo);
            if(hasVideo){
                scheduleRemoteViewUpdate(0);
            }
            scheduleNetworkStatusUpdate(500);
            ConferenceEvent conferenceEvent=new ConferenceEvent(conferenceId, 771);
            conferenceEvent.setExtra(callIndex);
            postEvent(conferenceEvent);
        }

        @Override
        public void onStatusReport(int callIndex, int cause, String reason) {
            LogUtils.logInfo(simpleClassName, "onVoIPCallDisconnected " + callIndex);
            if(currentCallIndex!=callIndex){
                return;
            }
            if(isCallActive()){
                scheduleLoopSoon();
            }
            if(isConferenceEnded()){
                // An ended conference closes the camera on the server and in the service.
                // Otherwise capture is stopped with source 0 on API 18 and up.
                closeCamera();
            }else {
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2){
                    voipService.sendExtras(0,null);
                }
            }
            currentCallIndex = -1;
            lastInviteTime =System.currentTimeMillis();
            ConferenceEvent conferenceEvent=new ConferenceEvent(conferenceId, 772);
            conferenceEvent.setExtra(callIndex);
            postEvent(conferenceEvent);
        }

        @Override
        public void onFrameReceived(int callIndex, final long trackId, boolean local, int cameraIdx) {
            LogUtils.logInfo(simpleClassName,String.format("onVoIPCallAddTrack (%x %b %d)",trackId,local,cameraIdx));
            if (local){
                return;
            }
            if (cameraIdx== 6){
                if (getRemoteViewByTrackId2(trackId)==null){
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (getRemoteViewByTrackId2(trackId) ==null){
                                addRemoteView(trackId);
                                //刷新
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (remoteVideoLayout !=null) {
                                            LogUtils.logInfo(simpleClassName,"updateLayout w " + remoteVideoLayout.getWidth());
                                            remoteVideoLayout.updateLayout(remoteVideoLayout.getWidth(),remoteVideoLayout.getHeight(), true);
                                        }else {
                                            LogUtils.logInfo(simpleClassName,"No video layout");
                                        }
                                    }
                                }, 100);
                            }

                        }
                    });
                }
            }
        }

        @Override
        public void onCallStateChanged(int callIndex) {

        }

        @Override
        public void onStats(int callIndex, final long trackId, final int width, final int height) {
            LogUtils.logInfo(simpleClassName, String.format("onVoIPCallVideoSizeChange (%x %d %d)", trackId, width, height));
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    final VoIPGLSurfaceView view = getRemoteViewByTrackId2(trackId);
                    if (view!=null){
                        view.setVisibility(View.VISIBLE);
                        view.setViewSize(width, height);
                    }else {
                        updateRemoteViewsOnMainLooper();
                        final VoIPGLSurfaceView view2 = getRemoteViewByTrackId2(trackId);
                        if (view2!=null){
                            view2.setVisibility(View.VISIBLE);
                            view2.setViewSize(width, height);
                        }
                    }
                }
            });
        }

        @Override
        public void onError(int callIndex, String message) {
            if(currentCallIndex!=callIndex){
                return;
            }
            currentCallIndex = -1;
            ConferenceEvent conferenceEvent=new ConferenceEvent(conferenceId, 770);
            conferenceEvent.setExtra(callIndex);
            postEvent(conferenceEvent);
        }

        @Override
        public void onMessage(int callIndex, int error, String message) {
            if(currentCallIndex!=callIndex){
                return;
            }
            currentCallIndex = -1;
            ConferenceEvent conferenceEvent=new ConferenceEvent(conferenceId, 770);
            conferenceEvent.setExtra(callIndex);
            postEvent(conferenceEvent);
        }

        @Override
        public  void onEvent(int callIndex, long trackId, int type, String message) {

        }

        @Override
        public void onStateChanged(int callIndex, int state) {
            if (state == 0) {
                postEvent(new ConferenceEvent(conferenceId, 774));
            } else if (1 == state) {
                postEvent(new ConferenceEvent(conferenceId, 773));
            } else if (2 == state) {
                postEvent(new ConferenceEvent(conferenceId, 784));
            } else if (3 == state) {
                postEvent(new ConferenceEvent(conferenceId, 777));
            } else if (4 == state) {
                postEvent(new ConferenceEvent(conferenceId, 775));
            } else if (5 == state) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pub.devrel.easypermissions.EasyPermissions.hasPermissions(context, "android.permission.RECORD_AUDIO");
                }
                postEvent(new ConferenceEvent(conferenceId, 776));
            } else if (6 != state) {
                LogUtils.logDebug(simpleClassName, "UnHandle event " + state);
            }
        }
    };

    /**
     * Capture callbacks from the service. The ones that change views post to the main looper.
     */
    private VoIPCaptureCallback captureEventListener=new VoIPCaptureCallback.VoIPCaptureCallbackStub(){

        @Override
        public void setCaptureEnabled(final int messageWhat, final boolean mute) {
            LogUtils.logInfo(simpleClassName, "VoIPCapture#onStart(" + messageWhat + ")");
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int count = voipService.getActiveCallCount();
                    if(mute){
                        if (messageWhat == 1||messageWhat==2) {
                            final VoIPCameraPreview preview = cameraPreview;
                            if (preview !=null){
                                preview.setVisibility(View.VISIBLE);
                            }
                            postEvent(new MessageEvent(conferenceId));
                        }
                    }else if (count == 0) {
                        final VoIPCameraPreview preview = cameraPreview;
                        if (preview !=null){
                            preview.setVisibility(View.GONE);
                        }
                        postEvent(new MessageEvent(conferenceId));
                    }
                }
            });
        }
        @Override
        public void onFrame(final int captureSourceType) {

            LogUtils.logInfo(simpleClassName, "VoIPCapture#onClose(" + captureSourceType + ")");
            // Acts only on the source currently selected, and checks again on the main thread
            // because captureSource may change before the post runs. For a camera source the
            // preview is hidden, and a MessageEvent is posted for any matching source.
            if(captureSourceType != captureSource){
                return;
            }
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(captureSourceType != captureSource){
                        return;
                    }
                    if(captureSource ==1|| captureSource ==2 ){
                        final VoIPCameraPreview preview = cameraPreview;
                        if (preview !=null){
                            preview.setVisibility(View.GONE);
                        }
                    }
                    postEvent(new MessageEvent(conferenceId));
                }
            });
        }

        @Override
        public void onCaptureSize(int captureSourceType, int width, int height) {
            // Only logs the size, and only for the selected source while the session is live.
            if(!isCallActive()){
                return;
            }
            if(captureSourceType!=captureSource){
                return;
            }
            LogUtils.logInfo(simpleClassName,"VoIPCapture#onPreviewSizeChange: id="+captureSourceType + ", width=" + width+",height="+height);
        }

        /**
         * 获取关键帧
         */
        @Override
        public void onCaptureStarted() {
            // Posts event 1025 only while the session is live.
            if(!isCallActive()){
                return;
            }
            LogUtils.logInfo(simpleClassName,"VoIPCapture#forceKeyFrame");
            postEvent(new ConferenceEvent(conferenceId, 1025));
        }


    };
}
