/*
 * Full-screen incoming-call screen for one VoIP call index. It reads the call index and caller
 * from the intent and binds the VoIP service wrapper. Once the service reports the call still
 * ringing, it plays the ringtone and registers a listener, while a SessionManager lookup fetches
 * the inviter data in parallel; answer and reject stay disabled until both have arrived. Answering
 * accepts the invitation and waits for the listener to open the conference screen. Rejecting,
 * timeouts, errors and disconnects stop the ringtone and finish, and onStop shows a notification
 * that onStart removes.
 */
package com.pridarix.sip;

import com.pridarix.R;
import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridarix.ActivityStack;
import com.pridarix.BaseActivity;
import com.pridarix.model.ConferenceArgument;
import com.pridarix.sip.ringtone.RingtoneHelper;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.conference.ConferenceMainTabActivity;
import com.pridarix.util.ImageLoader;
import com.fenlanix.voip.VoIPCallCallback;
import com.fenlanix.voip.model.VoIPServiceWrapper;

import app.logging.LogUtils;
import app.logging.WindowUtils;
import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;
import app.notify.NotificationHelper;
import com.obvora.model.conference.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

public class CallRingActivity extends BaseActivity implements View.OnClickListener,
        VoIPServiceWrapper.ConnectionCallback {

    /**
     * Main-thread handler for timeoutTask; onDestroy removes every pending run.
     */
    private final Handler handler = new Handler();
    /**
     * Must be non-null after handleIntent, or the screen finishes.
     */
    String callerId = "";
    private VoIPServiceWrapper voipCall;
    /**
     * Set once the service reports the call ringing; enableButtonsIfReady also needs infoLoaded.
     */
    private boolean serviceBound = false;
    /**
     * Index of the tracked call; listener events for other indexes are ignored, and -1 means none.
     */
    private int callIndex;
    private View rejectButton;
    private View answerButton;
    private ImageView avatarView;
    private TextView subjectText;
    private TextView statusText;
    private MediaPlayer ringPlayer;
    private String callerName;
    private String inviterId;
    private String inviterAvatar;
    private String confId;
    private boolean infoLoaded = false;
    private String subject;
    /**
     * Set by answerCall; once it is true, finish no longer opens MainTabActivity.
     */
    private boolean answered = false;

    /**
     * Posted for 60 s when the screen opens and for 5 s after answering; whichever run comes first
     * stops the ringtone and closes the screen.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            stopRingtone();
            finish();
        }
    };

    /**
     * Each callback acts only when its call id equals callIndex and posts UI steps with
     * runOnUiThread; methods with empty bodies ignore their events.
     */
    VoIPCallCallback voipListener = new VoIPCallCallback.VoIPCallCallbackStub() {

        // Any status report for the tracked call disables the buttons and closes the screen,
        // whatever statusCode is.
        @Override
        public void onStatusReport(final int callId, final int statusCode, String reasonText) {
            LogUtils.logWarning(tag, callId + " onVoIPCallDisconnected " + callIndex);
            if (callId == callIndex) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disableButtons();
                        stopRingtone();
                        finish();
                    }
                });
            }
        }

        // For the tracked call this callback opens the conference with confId and the signed-in
        // user's id and name; confId is whatever the inviter lookup has stored by then.
        @Override
        public void onMuteChanged(final int callId, boolean answered) {
            LogUtils.logDebug(tag, "onSipConnected " + callId + "，" + callIndex);
            if (callId == callIndex) {
                final ConferenceArgument argument = new ConferenceArgument(confId,
                        SessionManager.getInstance().getUser().getUserId(),
                        SessionManager.getInstance().getUser().getNickname(),
                        callId);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Launches from MainTabActivity when it is on the activity stack,
                        // otherwise from the application context.
                        Activity activity = ActivityStack.getActivity(MainTabActivity.class);
                        if (activity == null) {
                            ConferenceMainTabActivity.launchConference(getApplicationContext(), argument);
                        } else {
                            ConferenceMainTabActivity.launchConference(activity, argument);
                        }
                        disableButtons();
                        stopRingtone();
                        finish();
                    }
                });
            }
        }

        // An error or a message for the tracked call stops ringing and closes the screen without
        // sending a decline.
        @Override
        public void onError(final int callId, String description) {
            LogUtils.logWarning(tag, callId + " onVoIPCallRedirected " + callIndex);
            if (callId == callIndex) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopRingtone();
                        finish();
                    }
                });
            }
        }

        @Override
        public void onMessage(int callId, int messageType, String message) {
            LogUtils.logWarning(tag, callId + " onVoIPCallFailure " + callIndex);
            if (callId == callIndex) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopRingtone();
                        finish();
                    }
                });
            }
        }

        @Override
        public void onCallStateChanged(int callIndex) {
        }

        @Override
        public void onStateChanged(int callIndex, int callState) {
        }

        @Override
        public void onTimeout(int callIndex, long transferred) {
        }

        @Override
        public void onHangUp(int callIndex) {
        }

        @Override
        public void onStats(int callIndex, long transferred, int conferenceId, int conferenceLeft) {
        }

        @Override
        public void onFrameReceived(int callId, long size, boolean hasAudio, int i) {
        }

        @Override
        public void onEvent(int callId, long l, int code, String info) {
        }
    };

    private void disableButtons() {
        rejectButton.setEnabled(false);
        answerButton.setEnabled(false);
    }

    /**
     * The two flags come from separate asynchronous paths, the service connection and the inviter
     * lookup, so whichever finishes second enables the buttons.
     */
    private void enableButtonsIfReady() {
        if (serviceBound && infoLoaded) {
            rejectButton.setEnabled(true);
            answerButton.setEnabled(true);
        }
    }

    /**
     * Builds the same extras as launchActivity but returns the intent without starting it.
     */
    public static Intent createIntent(Context context, int callIndex, String uri,
                                      String callerId, String nickName, boolean hasVideo) {
        Intent intent = new Intent(context, CallRingActivity.class);
        intent.putExtra("KEY_CALL_INDEX", callIndex);
        intent.putExtra("KEY_CALLER_ID", callerId);
        intent.putExtra("KEY_CALLER_URI", uri);
        intent.putExtra("KEY_CALLER_NAME", nickName);
        intent.putExtra("KEY_VIDEO", hasVideo);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void launch(Context context, int callIndex, String uri, String callerId,
                              String nickName, boolean hasVideo) {
        launchActivity(context, callIndex, uri, callerId, nickName, hasVideo);
    }

    private static void launchActivity(Context context, int callIndex, String uri, String callerId,
                                       String nickName, boolean hasVideo) {
        Intent intent = new Intent(context,CallRingActivity.class);
        intent.putExtra("KEY_CALL_INDEX", callIndex);
        intent.putExtra("KEY_CALLER_ID", callerId);
        intent.putExtra("KEY_CALLER_URI", uri);
        intent.putExtra("KEY_CALLER_NAME", nickName);
        intent.putExtra("KEY_VIDEO", hasVideo);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Runs from both onCreate and onNewIntent: it reads the call extras, rebuilds the views,
     * rebinds the service wrapper and starts the inviter lookup.
     */
    private void handleIntent(Intent intent) {
        int cid = intent.getIntExtra("KEY_CALL_INDEX",-1);

        // An intent without KEY_CALL_INDEX keeps the index, caller id and name that onCreate
        // restored; for example, a recreated screen whose intent lacks the index keeps index 7
        // from the saved bundle.
        if (cid != -1) {
            this.callIndex = cid;
            callerId = intent.getStringExtra("KEY_CALLER_ID");
            callerName = intent.getStringExtra("KEY_CALLER_NAME");
        }

        if ((callIndex == -1) || (callerId == null)) {
            finish();
            return;
        }

        // Both callers run setContentView first, which these lookups need.
        avatarView = (ImageView) findViewById(R.id.avatarImageView);

        TextView nameView = (TextView) findViewById(R.id.callerName);
        nameView.setText(callerName);


        subjectText = (TextView) findViewById(R.id.subjectTextview);
        subjectText.setText("");

        statusText = (TextView) findViewById(R.id.connectingTextView);
        statusText.setText("");

        rejectButton = findViewById(R.id.reject_button);
        rejectButton.setOnClickListener(this);

        answerButton = findViewById(R.id.answer_button);
        answerButton.setOnClickListener(this);
        // The buttons start disabled until both the service and the inviter info are ready.
        disableButtons();

        // A wrapper left from an earlier intent is unbound before the new one replaces it.
        if (voipCall != null) {
            voipCall.unbindRemoteService();
        }
        voipCall = new VoIPServiceWrapper(this);
        voipCall.setListener(this);
        voipCall.startServiceNoAccount(new Intent(this, CallRingActivity.class), false);
        voipCall.bindRemoteService();
        // If the wrapper is already connected, the steps of onServiceReady run here at once;
        // otherwise they run when onConnected fires.
        if (voipCall.isConnected()) {
            // 2: 来电响铃中
            if (voipCall.getCallStatus(callIndex) != 2) {
                Log.w(tag, "Call " + callIndex + " already tear down");
                finish();
                return;
            }

            serviceBound = true;
            enableButtonsIfReady();
            stopRingtone();
            ringPlayer = RingtoneHelper.playRingtone(activity);
            voipCall.sendCommand(voipListener);
            voipCall.setNetworkType(callIndex);
        }
        requestRecordPermission();
        // Ends the ringing after 60000 ms if nothing else closes the screen; each new intent posts
        // another run.
        handler.postDelayed(timeoutTask, 60000);

        SessionManager.getInstance().getInviterInfo(callerId, new SessionAwareCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject dataObject = new JSONObject(data);
                    inviterId = dataObject.optString("inviter_id");
                    confId = dataObject.optString("confid");
                    inviterAvatar = dataObject.optString("inviter_avatar");
                    subject = dataObject.optString("subject");
                    // Both ids are needed to accept or reject the invitation and to open the
                    // conference, so a response that lacks either declines the call with 603 and
                    // closes.
                    if (TextUtils.isEmpty(inviterId) || TextUtils.isEmpty(confId)) {
                        LogUtils.logWarning(tag, "inviterId:" + inviterId + ", confId:" + confId);
                        voipCall.sendInfo(callIndex, 603, "Reject");
                        stopRingtone();
                        finish();
                        return;
                    }
                    subjectText.setText(subject);
                    ImageLoader.loadImage(inviterAvatar, avatarView);
                    infoLoaded = true;
                    enableButtonsIfReady();
                } catch (JSONException e) {
                    CrashLogger.logException(e);
                    voipCall.sendInfo(callIndex, 603, "Reject");
                    stopRingtone();
                    finish();
                }
            }

            @Override
            public void onApiError(int errorCode, int subCode, String message) {
                showToastMessage(message);
                voipCall.sendInfo(callIndex, 603, "Reject");
                stopRingtone();
                finish();
            }

            @Override
            public void onSessionExpired(int i, int i1, String s) {
                showToastMessage(s);
                voipCall.sendInfo(callIndex, 603, "Reject");
                stopRingtone();
                finish();
            }
        });
    }

    /**
     * The player is set to null, so the several exit paths that call this stop it only once.
     */
    private void stopRingtone() {
        if (ringPlayer != null) {
            RingtoneHelper.stopRingtone(activity, ringPlayer);
            ringPlayer = null;
        }
    }

    /**
     * Losing the VoIP service connection stops ringing and closes the screen.
     */
    @Override
    public void onDisconnected() {
        LogUtils.logWarning(tag, "onVoipServiceDisconnected");
        stopRingtone();
        finish();
    }

    @Override
    public void onConnected() {
        // The wrapper calls this on a thread of its own; the views are touched on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onServiceReady();
            }
        });
    }

    /**
     * Rechecks the status, which may have changed while binding, and closes unless the call is
     * still ringing. stopRingtone runs before playing, so reaching this after the immediate path
     * in handleIntent does not leave two players.
     */
    private void onServiceReady() {
        LogUtils.logInfo(tag, "onVoipServiceConnected");
        if (voipCall.getCallStatus(callIndex) != 2) {
            finish();
            return;
        }
        serviceBound = true;
        enableButtonsIfReady();
        stopRingtone();
        ringPlayer = RingtoneHelper.playRingtone(activity);
        voipCall.sendCommand(voipListener);
        voipCall.setNetworkType(callIndex);
    }

    /**
     * Passes voipListener to sendCommand again before closing. Unless the call was answered, it
     * also opens MainTabActivity, so a declined or missed call leads there.
     */
    @Override
    public void finish() {
        if (voipCall != null) {
            voipCall.sendCommand(voipListener);
        }
        if (!answered) {
            MainTabActivity.start(activity);
        }
        super.finish();
    }

    protected void cancelNotification() {
        NotificationHelper.cancelCallNotification(activity);
    }


    /**
     * Stops ringing and accepts the invitation, and the screen stays on the connecting text until
     * the listener's connect callback finishes it or timeoutTask does after 5 s.
     */
    protected void answerCall() {
        disableButtons();
        stopRingtone();
        handler.postDelayed(timeoutTask, 5000);
        voipCall.setVolume(callIndex);
        statusText.setText("正在接通...");
        answered = true;
        SessionManager.getInstance().acceptInvitation(confId, SessionManager.getInstance().getUser().getUserId(), inviterId, null);
    }

    /**
     * Declines on both sides, the invitation through SessionManager and the call with 603 through
     * the wrapper, then finishes.
     */
    protected void rejectCall() {
        disableButtons();
        stopRingtone();
        SessionManager.getInstance().rejectInvitation(confId, SessionManager.getInstance().getUser().getUserId(), inviterId, null);
        voipCall.sendInfo(callIndex, 603, "Reject");
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.reject_button: // reject button
                rejectCall();
                break;
            case R.id.answer_button: // answer button
                answerCall();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Don't call super
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset to -1 so that, with neither saved state nor intent extras, handleIntent finishes
        // the screen.
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        } else {
            callIndex = -1;
        }
        // Saved state is read first, and extras in the intent then override it in handleIntent.
        if (savedInstanceState != null) {
            callIndex = savedInstanceState.getInt("KEY_CALL_INDEX");
            callerId = savedInstanceState.getString("KEY_CALLER_ID");
            callerName = savedInstanceState.getString("KEY_CALLER_NAME");
        }

        WindowUtils.enterFullScreen(activity);
        setContentView(R.layout.activity_call_ring);
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        stopRingtone();
        cancelNotification();
        // A call still ringing (status 2) when the screen closes is sent 603 "Reject" before the
        // service is unbound; a screen that is only recreated leaves it ringing.
        if (voipCall != null) {
            if (isFinishing() && voipCall.getCallStatus(callIndex) == 2) {
                LogUtils.logWarning(tag, "onDestroy() sipclient still ringing");
                voipCall.sendInfo(callIndex, 603, "Reject");
            }
            voipCall.unbindRemoteService();
        }
        handler.removeCallbacks(timeoutTask);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent == null) {
            finish();
            return;
        }
        WindowUtils.enterFullScreen(activity);
        setContentView(R.layout.activity_call_ring);
        handleIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These are the fields that onCreate restores.
        outState.putInt("KEY_CALL_INDEX", callIndex);
        outState.putString("KEY_CALLER_ID", callerId);
        outState.putString("KEY_CALLER_NAME", callerName);
    }

    @Override
    protected void onStart() {
        super.onStart();
        cancelNotification();
    }

    /**
     * While the screen is hidden, a notification with the caller's name leads back to it; onStart
     * and onDestroy remove it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        showInviteNotification(callerName);
    }

    /**
     * Request code 32 identifies this request in the permission result.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected final void requestRecordPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!EasyPermissions.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
                EasyPermissions.requestPermissions(this, "通话过程需要麦克风权限", 32, Manifest.permission.RECORD_AUDIO);
            }
        }
    }

    protected void showInviteNotification(String callerName) {
        NotificationHelper.showActivityNotification(activity, CallRingActivity.class,
                R.drawable.ic_app_logo, callerName + " 邀请你参加会议",
                callerName + " 邀请你参加会议", "点击返回");
    }

}
