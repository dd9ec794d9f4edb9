/*
 * Runs one conference call session on screen. It builds a VoipCallSession from the conference id
 * and call index, binds the track listener, remote video layout and camera preview to it, and
 * joins. After that it reacts to EventBus events in onEvent, and ConferenceEvent instances are
 * dispatched to eventHandler, which drives status texts, dialogs, teardown and conference
 * switching. A three-tab pager for chat, participants and tools sits below a display container,
 * where the document viewer and the remote video swap between a large slot and a small slot
 * according to fitScreenMode. The running conference is written to the preferences file
 * "hx.conference.running" when a session is created or added, and cleared on removal or exit.
 * onCreate must measure the screen before initViews, because every view size is computed from
 * screenWidth and screenHeight.
 */
package com.pridarix.ui.conference;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.material.tabs.TabLayout;
import com.pridarix.ActivityCallbacks;
import com.pridarix.R;
import com.pridarix.adapter.DocumentPagerAdapter;
import com.pridarix.adapter2.TabPagerAdapter;
import com.pridarix.callback.ConferenceInfoProvider;
import com.pridarix.callback.PageChangeListener;
import com.pridarix.db.ConferenceDbHelper;
import com.pridarix.glide.GlideCache;
import com.pridarix.glide.ProgressAppGlideModule;
import com.pridarix.model.ConferenceArgument;
import com.pridarix.model.Guest;
import com.pridarix.model.LocalFileBrowser;
import com.pridarix.model.TabItem;
import com.pridarix.model.contact.ContactPinyin;
import com.pridarix.model.contact.ContactSelectable;
import com.pridarix.receiver.NetworkChangeReceiver;
import com.pridarix.service.ConferenceCallService;
import com.pridarix.ui.YunNetdiskActivity;
import com.pridarix.ui.conference.chat.BaseConferenceFragment;
import com.pridarix.ui.conference.chat.ChatMessageFragment;
import com.pridarix.ui.conference.chat.ParticipantListFragment;
import com.pridarix.ui.conference.chat.ToolGridFragment;
import com.pridarix.ui.conference.fragment.viewer.BaseViewerFragment;
import com.pridarix.ui.conference.room.ConferenceResultForOwnerActivity;
import com.pridarix.ui.conference.room.ConferenceResultForVisitorActivity;
import com.pridarix.ui.view.AudioDeviceView;
import com.pridarix.ui.view.ChatCtrlView;
import com.pridarix.ui.view.ConferenceSimpleTalkingView;
import com.pridarix.ui.view.ConferenceSmallScreenView;
import com.pridarix.ui.view.ConferenceTopbarView;
import com.pridarix.ui.view.HackyViewPager;
import com.pridarix.ui.view.KnockDoorListView;
import com.pridarix.ui.view.MusicRotateView;
import com.pridarix.ui.widget.BadgeItemView;
import com.pridarix.ui.widget.HandsupView;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.pridarix.ui.widget.dialog.LongTimedDialog;
import com.pridarix.ui.widget.dialog.ShortTimedDialog;
import com.pridarix.ui.widget.popup.MemberListPopup;
import com.pridarix.util.OrientationMonitor;
import com.pridarix.util.SoundPlayer;
import com.multi.imageselector.MultiImageSelectorActivity;
import com.obvora.event.BaseEvent;
import com.obvora.event.ConferenceEvent;
import com.obvora.event.ConferenceEventHandler;
import com.obvora.event.ModelArrayEvent;
import com.obvora.event.NoticeEvent;
import com.obvora.event.PlainEvent;
import com.obvora.event.SignalEvent;
import com.obvora.event.StatusEvent;
import com.obvora.event.KnockEvent;
import com.obvora.event.user.SilentModelEvent;
import com.obvora.model.Attendee;
import com.obvora.model.InviteList;
import com.obvora.model.KnockRecord;
import com.obvora.model.VolumeSample;
import com.obvora.model.conference.SessionManager;
import com.obvora.model.z.KnockContent;
import com.obvora.model.z.StatusContent;
import com.obvora.model.z.SystemContent;
import com.obvora.model.z.TextContent;
import com.obvora.model.call.VoipCallSession;
import com.obvora.model.sharing.NetworkFileInfo;
import com.obvora.model.sharing.SharingFile;
import com.fenlanix.voip.model.VoIPServiceWrapper;
import com.fenlanix.voip.video.VoIPCameraPreview;
import com.fenlanix.voip.video.VoIPVideoLayout;

import app.logging.DateUtils;
import app.logging.FileUtils;
import app.logging.LogUtils;
import app.logging.NetworkUtils;
import app.logging.ScreenUtils;
import app.logging.SystemUtils;
import app.net.callback.ActionResultCallback;
import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;
import app.notify.NotificationHelper;
import f.g.share.WeChatShare;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the callbacks of its tab fragments and document viewer. Fragments call back into this
 * activity for photos, files, camera, screen sharing, member invites, viewer taps and chat scroll
 * state, and getRecordInfo hands them the current session.
 */
public class ConferenceMainTabActivity extends BaseConferenceRoomActivity implements ConferenceInfoProvider,
        BaseViewerFragment.OnTapListener, ToolGridFragment.ToolClickListener, ParticipantListFragment.Listener,
        ChatMessageFragment.BottomScrollListener {
    /**
     * Request codes for startActivityForResult and for the camera permission flow.
     * onActivityResult and handleCameraRequest branch on them, and each chat/tool pair differs
     * only in which tab fragment receives the result.
     */
    private static final int PENDING_INVITE_PARTICIPANTS = 256;
    private static final int PENDING_OPERATE_CONFERENCE_MULTI_FILES = 257;
    private static final int PENDING_TAKE_PHOTO_FOR_TOOL = 258;
    private static final int PENDING_SELECT_FILE = 259;
    private static final int PENDING_OPEN_CAMERA_FOR_CAPTURE0 = 260;
    private static final int PENDING_SELECT_CHAT_PICTURES = 261;
    private static final int PENDING_ADD_CONF_MEMBER = 262;
    private static final int PENDING_OPEN_CAMERA_FOR_SHARING = 263;
    /**
     * Used when the full-screen viewer is started. Its result is handled before the RESULT_OK
     * check, so the session is rebound to this screen's views on every return, including a
     * cancelled one.
     */
    private static final int PENDING_START_FULLSCREEN = 265;

    /**
     * Notification ids. Posting an id again replaces the earlier notification with that id.
     * NOTIFY_SYSTEM has the same value, 256, as PENDING_INVITE_PARTICIPANTS, but notification ids
     * and request codes are used separately.
     */
    private static final int NOTIFY_SYSTEM = 256;
    private static final int NOTIFY_CHAT = 512;
    private static final int NOTIFY_FLOOR = 768;
    private static final int NOTIFY_NETWORK = 1024;
    private static final int NOTIFY_MIC = 1025;
    private static final int NOTIFY_CONFERENCE = 1026;

    /**
     * App id handed to WeChatShare in onShareToWechat.
     */
    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * The tab order is fixed: index 0 is chat, 1 is participants, 2 is tools. Casts in
     * onActivityResult, in the pager listener, in the gesture callbacks and in the sharing
     * callbacks all rely on these indexes, so reordering the array breaks them.
     */
    private final TabItem[] tabPages = new TabItem[]
            {
                    new TabItem("消息", ChatMessageFragment.newInstance()),
                    new TabItem("会场", ParticipantListFragment.newInstance()),
                    new TabItem("工具", ToolGridFragment.newInstance()),
            };

    private ConferenceTopbarView topbarView;
    private TabLayout tabLayout;
    private HackyViewPager contentPager;
    // 消息
    private BadgeItemView chatTabBadge;

    private TextView micStatusText;
    private TextView statusText;
    private TextView hintText;

    /**
     * switchDialogShowing is true while the invite-to-switch dialog is open. pendingSwitchRequest
     * holds that invite's call index, and -1 means there is none.
     */
    private boolean switchDialogShowing = false;
    private AlertDialog switchConferenceDialog = null;
    private int pendingSwitchRequest = -1;
    /**
     * Counts chat messages received while a tab other than chat is selected. It is reset to 0 when
     * tab 0 becomes the selected page.
     */
    private int unreadCount = 0;
    private MusicRotateView musicRotateView;
    private AudioDeviceView audioDeviceView;
    private ConferenceSimpleTalkingView simpleTalkingView;
    private ConferenceSmallScreenView smallScreenView;
    private FrameLayout smallScreenContainer;
    private RelativeLayout screenOverlay;
    private ImageButton btnMinimize;
    private ImageButton btnFullScreen;
    private VoIPVideoLayout remoteVideoLayout;
    private VoIPCameraPreview cameraPreview;
    private ChatCtrlView chatControlView;
    /**
     * Plays the close sound when the conference ends, and is released in onDestroy.
     */
    private SoundPlayer screenKeeper;
    private OrientationMonitor orientationMonitor;
    /**
     * True between the orientation monitor's onShow and onHide. While it is set,
     * refreshDisplayingScreen returns without loading anything.
     */
    private boolean pausedByGesture = false;
    private View rootView;
    private View coverView;
    /**
     * When true, the remote video takes the large slot and the document viewer takes the small
     * one; when false it is the other way round. The remote-video click sets it to true, and onTap
     * sets it to false.
     */
    private boolean fitScreenMode;
    private HandsupView handsupView;
    /**
     * Request code to act on once camera permission is granted. onCameraPermitted forwards it to
     * handleCameraRequest.
     */
    private int pendingRequestCode;
    private KnockDoorListView knockDoorList;
    private View knockDoorPanel;
    private DocumentPagerAdapter filePageAdapter;
    /**
     * Target file of the last system-camera capture. onActivityResult reads the photo back from
     * this file because the camera result intent carries no path.
     */
    private File capturedPhotoFile = null;
    /**
     * Guards currentSharingFile and updatingSharing, which onPageUpdated and sharingPageListener
     * both read and write.
     */
    private final Object sharingLock = new Object();
    private SharingFile currentSharingFile;
    /**
     * Set only while onPageUpdated moves the viewer to the presenter's page. It keeps
     * sharingPageListener from sending that move back to the session as a new page request.
     */
    private boolean updatingSharing = false;
    /**
     * Display size in pixels. onCreate fills it before initViews, and every video, viewer and
     * preview size is derived from it.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;

    private LinearLayout bodyLayout;
    private ViewGroup contentContainer;
    private LongTimedDialog infoDialog;
    private AlertDialog micErrorDialog;
    private AlertDialog alertDialog;
    private int operatorType = 0;
    /**
     * Network name suffix such as "(Office)", or empty. It is inserted into the connecting status
     * texts.
     */
    private String networkLabel = "";
    /**
     * Set when the user cancels the microphone error dialog. Later calls to showMicErrorDialog
     * then show a hint instead of the dialog, until Retry clears the flag.
     */
    private boolean micUnavailable;
    private AudioManager audioManager;
    private NetworkChangeReceiver networkReceiver3;
    /**
     * Records whether connectivityReceiver is registered, so unregisterNetworkReceivers
     * unregisters it only once.
     */
    private boolean receiverRegistered = false;

    /**
     * Listens for the platform connectivity broadcast. It refreshes the minimize button and the
     * network label, and shows or clears the network notification and the status text.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        // Wraps the network type name in parentheses after stripping double quotes; for example
        // "\"Office\"" becomes "(Office)". An empty name yields an empty string.
        private String getNetworkName() {
            String type = NetworkUtils.getNetworkTypeName(activity);
            return !TextUtils.isEmpty(type) ? "(" + type.replace("\"", "") + ")" : "";
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                updateMinimizeButton();
                networkLabel = getNetworkName();
            }
            // This check runs for any received intent, not only CONNECTIVITY_ACTION. When the
            // network is down and the app is in the background, the old network notification is
            // cancelled before a new one is posted, so only one is ever shown.
            if (!NetworkUtils.isNetworkConnected(activity)) {
                if (!ActivityCallbacks.getInstance().isForeground()) {
                    String message = getResources().getString(R.string.tips_network_disconnected);
                    NotificationHelper.cancelNotification(activity, NOTIFY_NETWORK);
                    showNotification(activity, NOTIFY_NETWORK, message);
                }
                statusText.setText(R.string.tips_network_disconnected);
                statusText.setVisibility(View.VISIBLE);
            } else {
                NotificationHelper.cancelNotification(activity, NOTIFY_NETWORK);
            }
        }
    };

    /**
     * Session connection callback. Both methods post their view updates through runOnUiThread, so
     * the updates run on the UI thread whichever thread calls them.
     */
    private VoIPServiceWrapper.ConnectionCallback conferenceListener = new VoIPServiceWrapper.ConnectionCallback() {
        @Override
        public void onDisconnected() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusText.setText(R.string.tips_network_disconnected_may_speak);
                    vibrate(200);
                }
            });
        }

        @Override
        public void onConnected() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Mic label rules: unmuted and forbidden shows tips_mic_on; muted shows
                    // tips_mic_off; unmuted and not forbidden hides the label. In the chat
                    // buttons, checked means muted or speaker off.
                    boolean mute = conferenceInfo.isMicMuted();
                    boolean forbidden = conferenceInfo.isSpeechForbidden();
                    micStatusText.setText(!mute && forbidden ? R.string.tips_mic_on : R.string.tips_mic_off);
                    micStatusText.setVisibility(!mute && !forbidden ? View.GONE : View.VISIBLE);
                    chatControlView.setMicImgBtnChecked(mute);
                    chatControlView.setSpeakerImgBtnChecked(!conferenceInfo.isSpeakerOn());
                }
            });
        }
    };

    /**
     * Reacts to remote video tracks arriving and leaving. Both methods return at once after the
     * conference has ended.
     */
    private VoipCallSession.VideoTrackListener voipListener = new VoipCallSession.VideoTrackListener() {
        @Override
        public void onTrackAdded(long addTrackId) {
            if (conferenceInfo.isConferenceEnded())
                return;
            // With no host name, the top bar hides and the remote video is forced into the large
            // slot for this track only. fitScreenMode itself is not changed.
            boolean fit = fitScreenMode;
            if (TextUtils.isEmpty(conferenceInfo.getHostName())) {
                hideTopbar();
                fit = true;
            }
            remoteVideoLayout.setVisibility(View.VISIBLE);
            setSmallScreenVisible(true, false);
            LogUtils.logInfo(tag, "onAddTrack fit " + fit);
            switchSmallScreenLayout(fit);
        }

        @Override
        public void onTrackRemoved(long removeTrackId) {
            if (conferenceInfo.isConferenceEnded())
                return;
            // Runs only when no remote view remains. The document then takes the large slot. After
            // 200 ms the container hides, but only if there is still no remote view and no host
            // name, so a track re-added within that time keeps it open.
            if (!conferenceInfo.hasRemoteViews()) {
                LogUtils.logInfo(tag, "onRemoveTrack ");
                remoteVideoLayout.setVisibility(View.GONE);
                switchSmallScreenLayout(false);
                new WeakActivityHandler(ConferenceMainTabActivity.this).postDelayed(() -> {
                    if (!conferenceInfo.hasRemoteViews()
                            && TextUtils.isEmpty(conferenceInfo.getHostName())) {
                        LogUtils.logInfo(tag, "hide small screen");
                        setSmallScreenVisible(false, false);
                    }
                }, 200);
            }
        }
    };

    /**
     * Receives ConferenceEvent callbacks, which onEvent dispatches on the UI thread. It maps each
     * session state to status texts, dialogs and layout changes.
     */
    private final ConferenceEventHandler eventHandler = new ConferenceEventHandler() {
        // Tells the first connecting message apart from later reconnecting messages. It is never
        // reset for the life of this handler.
        private boolean firstAttempt = true;

        // Vibrates three 500 ms pulses separated by 600 ms pauses, starting at once and not
        // repeating, because the repeat index is -1. The VibrationEffect waveform is used from API
        // 26 and the raw pattern array before that.
        private void vibrateForInvite(Context context) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                if (Build.VERSION.SDK_INT >= 26) {
                    vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 500, 600, 500, 600, 500, 600}, -1));
                } else {
                    vibrator.vibrate(new long[]{0, 500, 600, 500, 600, 500, 600}, -1);
                }
            }
        }

        // Handles an invitation to another conference. If a switch dialog is already open, the new
        // invite goes straight to switchConference without asking. Otherwise a non-cancelable
        // dialog opens. Switching ends the current call, stops the session, builds a session for
        // the invited conference, rebinds the listener and video views, updates the knock list and
        // joins. Refusing passes the invite to switchConference.
        @Override
        protected void onConferenceEvent(final int callIndex, final String conferenceId, final String inviterId,
                                          final String subject, final String inviterName) {
            // 正在处理其他会议的邀请
            if (switchDialogShowing) {
                conferenceInfo.switchConference(callIndex, conferenceId, inviterId);
                return;
            }
            pendingSwitchRequest = callIndex;
            switchDialogShowing = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(subject);
            builder.setMessage(inviterName + " 邀请您参加会议");
            builder.setCancelable(false);
            builder.setPositiveButton("切换会议", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ShortTimedDialog switchingDialog = new ShortTimedDialog(activity);
                    switchingDialog.setMessage("正在切换，请稍后...");
                    switchingDialog.show();
                    conferenceInfo.endCall(callIndex, conferenceId);
                    conferenceInfo.stopSession();
                    argument.setConferenceInfo(conferenceId, callIndex);
                    // The new session must be bound to the same listener and views as in onCreate;
                    // otherwise remote tracks and the camera preview would not appear.
                    conferenceInfo = createConferenceRoom(conferenceId, callIndex);
                    conferenceInfo.setTrackListener(voipListener);
                    conferenceInfo.setRemoteLayout(remoteVideoLayout);
                    conferenceInfo.setCameraPreview(cameraPreview);
                    knockDoorList.setConferenceRoom(conferenceInfo);
                    joinConference();
                    switchDialogShowing = false;
                }
            });
            builder.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switchDialogShowing = false;
                    conferenceInfo.switchConference(callIndex, conferenceId, inviterId);
                }
            });
            switchConferenceDialog = builder.create();
            switchConferenceDialog.show();
            vibrateForInvite(activity);
        }

        // Called when the session reaches its normal state. It shows the loading animation while
        // the socket is down, enables the controls, and refreshes the title, shared screen,
        // recording icon and tab visibility. For host or self it also selects the participants
        // tab.
        @Override
        protected void onConferenceNormal() {
            if (!conferenceInfo.isSocketConnected()) {
                topbarView.startLoadingAnimation();
            } else {
                topbarView.stopLoadingAnimation();
            }
            setControlsEnabled(true);
            topbarView.setSubject(conferenceInfo.getMeetingTitle());
            refreshDisplayingScreen();
            updateMusicRotate();
            updateTabVisibility();
            if (conferenceInfo.isHostOrSelf()) {
                TabLayout.Tab tabAt = tabLayout.getTabAt(1);
                if (tabAt != null) {
                    tabAt.select();
                }
            }
        }

        // Error codes 402 and 404 lead to the exit dialog. Any other code opens the retry-or-leave
        // dialog with the error detail as its message.
        @Override
        protected void onConferenceEventCode(int errorId, String errorDetail) {
            if (errorId != 402 && errorId != 404) {
                showRetryDialog(errorDetail);
            } else {
                showExitDialog("会议不存在或结束");
            }
        }

        @Override
        protected void onConferenceKicked() {
            super.onConferenceKicked();
        }

        // Tears the screen down at the end of a conference. It stops the session, dismisses every
        // dialog field, stops the orientation monitor, hides video and status texts, marks the top
        // bar as ended, notifies if in the background and plays the close sound. It does not
        // finish the activity.
        @Override
        protected void onConferenceError() {
            LogUtils.logInfo(tag, "onConferenceTerminated");
            if (conferenceInfo != null) {
                conferenceInfo.stopSession();
            }
            chatControlView.setVisibility(View.INVISIBLE);
            showTopbar();
            if (infoDialog != null && infoDialog.isShowing())
                infoDialog.dismiss();
            if (switchConferenceDialog != null && switchConferenceDialog.isShowing())
                switchConferenceDialog.dismiss();
            if (micErrorDialog != null && micErrorDialog.isShowing())
                micErrorDialog.dismiss();
            if (alertDialog != null && alertDialog.isShowing())
                alertDialog.dismiss();
            orientationMonitor.stop();
            setSmallScreenVisible(false, true);
            smallScreenView.setVisibility(View.GONE);
            remoteVideoLayout.setVisibility(View.GONE);
            hintText.setText("");
            statusText.setText("");
            hintText.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            topbarView.setExitInfo("会议已结束");
            if (!ActivityCallbacks.getInstance().isForeground()) {
                showNotification(activity, NOTIFY_CONFERENCE, "会议已经结束");
            }
            screenKeeper.playCloseSound();
        }

        // Shows the connecting text on the first call and the reconnecting text on every later
        // call.
        @Override
        protected void onConferenceBeOnHold() {
            topbarView.setVoipInfo(firstAttempt ? "正在连接..." : "重新连接，请稍候...");
            firstAttempt = false;
        }

        // Shows the exit dialog. Dismissing it in any way, by button or otherwise, exits the
        // conference.
        protected void onKickedOut() {
            showExitDialog("您被请出会议");
        }

        @Override
        protected void onConferenceOnHold() {
            if (Build.VERSION.SDK_INT >= 19) {
                LogUtils.logInfo(tag, "onForceKeyFrame: todo ....");
            }
        }

        // Shows the tips_rc_mic_start hint. onConferenceJoinFailed removes this hint only if it is
        // still the text on screen.
        @Override
        protected void onConferenceInviting() {
            if (conferenceInfo.isConferenceEnded())
                return;
            hintText.setText(R.string.tips_rc_mic_start);
            hintText.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onConferenceJoinFailed() {
            // Compares against the current hint text, so a different hint set in the meantime is
            // left in place.
            if (TextUtils.equals(hintText.getText(), getResources().getString(R.string.tips_rc_mic_start))) {
                hintText.setText("");
                hintText.setVisibility(View.GONE);
            }
        }

        // Records the running conference and syncs the mic and speaker buttons with the session.
        // It also writes the speaker state into the settings when the two disagree, so settings
        // and session stay consistent.
        @Override
        protected void onConferenceAdded() {
            saveRunningConference();
            chatControlView.setMicImgBtnChecked(conferenceInfo.isMicMuted());
            chatControlView.setSpeakerImgBtnChecked(!conferenceInfo.isSpeakerOn());
            if (conferenceInfo.getSettings().isSpeakerOff() != !conferenceInfo.isSpeakerOn()) {
                conferenceInfo.getSettings().setSpeakerOff(!conferenceInfo.isSpeakerOn());
            }
            topbarView.setVoipInfo("");
        }

        // The saved running state is cleared before the early return, so it is cleared even when
        // the call is no longer active.
        @Override
        protected void onConferenceRemoved() {
            clearRunningState();
            LogUtils.logInfo(tag, "onVoipDisconnected++++");
            if (!conferenceInfo.isCallActive())
                return;
            // The status text depends on connectivity: the retry text when the network is up, and
            // the disconnected text when it is down.
            if (!conferenceInfo.isConferenceEnded()) {
                if (NetworkUtils.isNetworkConnected(activity)) {
                    statusText.setText(R.string.tips_network_disconnected_retry);
                } else {
                    statusText.setText(R.string.tips_network_disconnected);
                }
                statusText.setVisibility(View.VISIBLE);
                vibrate(200);
            }
        }

        // Closes the switch dialog only when it belongs to this call index, and resets the pending
        // request to -1. The status text is then updated the same way as in onConferenceRemoved.
        @Override
        protected void onConferenceReason(int callIndex) {
            if (pendingSwitchRequest == callIndex && switchDialogShowing && switchConferenceDialog != null) {
                pendingSwitchRequest = -1;
                switchDialogShowing = false;
                switchConferenceDialog.dismiss();
            }
            topbarView.setVoipInfo("");
            if (NetworkUtils.isNetworkConnected(activity)) {
                statusText.setText(R.string.tips_network_disconnected_retry);
            } else {
                statusText.setText(R.string.tips_network_disconnected);
            }
            statusText.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onConferenceLeft() {
            // The connecting text is a format string; networkLabel fills its placeholder, for
            // example "(Office)", or an empty string when no name is known.
            if (NetworkUtils.isNetworkConnected(activity)) {
                String text = getResources().getText(R.string.tips_network_connecting_around).toString();
                statusText.setText(String.format(text, networkLabel));
            } else {
                statusText.setText(R.string.tips_network_disconnected);
            }
            statusText.setVisibility(View.VISIBLE);
        }

        // Below API 23, where runtime permissions do not apply, or when RECORD_AUDIO is granted,
        // showMicErrorDialog runs. Without the permission, only the tips_rc_mic_stop hint is
        // shown.
        @Override
        protected void onConferenceJoined() {
            if (!conferenceInfo.isCallActive())
                return;
            if (Build.VERSION.SDK_INT < 23) {
                showMicErrorDialog();
            } else if (EasyPermissions.hasPermissions(ConferenceMainTabActivity.this, "android.permission.RECORD_AUDIO")) {
                showMicErrorDialog();
            } else {
                hintText.setText(R.string.tips_rc_mic_stop);
                hintText.setVisibility(View.VISIBLE);
            }
        }

        // Clears everything the mic error path may have shown: its notification, the hint text and
        // the dialog.
        @Override
        protected void onConferenceCalling() {
            cancelNotification(activity, NOTIFY_MIC);
            hintText.setVisibility(View.GONE);
            if (micErrorDialog != null)
                micErrorDialog.dismiss();
        }

        @Override
        protected void onConferenceStart() {
            statusText.setText("");
            statusText.setVisibility(View.GONE);
        }

        // Shows the connecting status with the network label, but only while the call is active
        // and the network is up.
        @Override
        protected void onConferenceUpdated() {
            if (!conferenceInfo.isCallActive())
                return;
            if (NetworkUtils.isNetworkConnected(activity)) {
                String desc = getResources().getText(R.string.tips_network_connecting).toString();
                statusText.setText(String.format(desc, networkLabel));
                statusText.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onConferenceCalled() {
            if (NetworkUtils.isNetworkConnected(activity)) {
                String text = getResources().getText(R.string.tips_network_connecting_around).toString();
                statusText.setText(String.format(text, networkLabel));
                statusText.setVisibility(View.VISIBLE);
            }
        }

        // Receives the duration string and passes it to the top bar.
        @Override
        protected void onConferenceNotice(String duration) {
            topbarView.setDuration(duration);
        }
    };

    /**
     * Callbacks from OrientationMonitor. onShow pauses shared-screen refreshes and, when the chat
     * controls are visible, slides the display container up by 300 px if a video or document is
     * showing. onHide resumes refreshes and slides the container back.
     */
    private OrientationMonitor.Listener gestureListener = new OrientationMonitor.Listener() {
        @Override
        public void onShow() {
            pausedByGesture = true;
            if (chatControlView.getVisibility() == View.VISIBLE) {
                if (remoteVideoLayout.getVisibility() == View.VISIBLE
                        || smallScreenView.getVisibility() == View.VISIBLE) {
                    // An empty listener is passed so that animateSmallScreenMargin animates; with
                    // null it would set the margin at once.
                    animateSmallScreenMargin(-300, new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                        }
                    });
                }
                // After 100 ms, hides the unread cover and scrolls the chat to the bottom without
                // animation.
                new WeakActivityHandler(ConferenceMainTabActivity.this).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        coverView.setVisibility(View.GONE);
                        ((ChatMessageFragment) tabPages[0].getFragment()).scrollToBottom(false);
                    }
                }, 100);
            }
        }

        @Override
        public void onHide() {
            // The flag is cleared first so that the following refreshDisplayingScreen is allowed
            // to run.
            pausedByGesture = false;
            refreshDisplayingScreen();
            animateSmallScreenMargin(0, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                }
            });
            // The cover reset is scheduled only when the cover is not visible; a visible cover
            // stays until the user dismisses it.
            if (coverView.getVisibility() != View.VISIBLE) {
                new WeakActivityHandler(ConferenceMainTabActivity.this).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        coverView.setVisibility(View.GONE);
                        ((ChatMessageFragment) tabPages[0].getFragment()).scrollToBottom(false);
                    }
                }, 200);
            }
        }
    };

    /**
     * Turns a user page change in the viewer into a request to the session. This happens only when
     * a file is shared, the change did not come from onPageUpdated, and this user can control.
     * Image files are paged per image, and the matching file's doc id is requested. Other files
     * send the 1-based page; for example, position 2 of a 10-page file shows "3/10" and requests
     * page 3.
     */
    private PageChangeListener sharingPageListener = new PageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            synchronized (sharingLock) {
                if (currentSharingFile != null && !updatingSharing && conferenceInfo.canControl()) {
                    if (LocalFileBrowser.isImageExtension(currentSharingFile.getFileType())) {
                        ArrayList<SharingFile> remoteFiles = conferenceInfo.getSharingFiles();
                        ArrayList<String> allPaths = new ArrayList<>();
                        // The position indexes the image URLs of all shared files in list order.
                        // The map finds the file for that URL; with duplicate URLs the last file
                        // wins, while the list keeps every entry.
                        HashMap<String, SharingFile> fileMap = new HashMap<>();
                        for (SharingFile f : remoteFiles) {
                            if (LocalFileBrowser.isImageExtension(f.getFileType())) {
                                allPaths.add(f.getFileUrl());
                                fileMap.put(f.getFileUrl(), f);
                            }
                        }
                        SharingFile file = fileMap.get(allPaths.get(position));
                        smallScreenView.setPagesNumVisible(false);
                        conferenceInfo.getMemberInfo(file.getDocId(), null);
                    } else {
                        smallScreenView.setPagesNumVisible(true);
                        int page = position + 1;
                        smallScreenView.setPagesNum(page + "/" + currentSharingFile.getFilePages());
                        conferenceInfo.scheduleDelayedRequest(currentSharingFile.getSequenceNumber(), page, null);
                    }
                }
            }
            // Mirroring runs on every page change, outside the lock and regardless of what the
            // checks above decided.
            mirrorView(smallScreenView.getViewPagerScreen());
        }
    };

    /**
     * Cancels the system, chat, floor and mic notifications. The network and conference
     * notifications are left in place.
     */
    private void cancelConferenceNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFY_SYSTEM);
        manager.cancel(NOTIFY_CHAT);
        manager.cancel(NOTIFY_FLOOR);
        manager.cancel(NOTIFY_MIC);
    }

    private void cancelNotification(Context context, int notifyId) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notifyId);
    }

    /**
     * Slides the top bar and the recording icon up by the bar's height over 200 ms, but only if
     * the bar has not already been moved up.
     */
    private void hideTopbar() {
        if (topbarView.getTranslationY() >= 0) {
            ObjectAnimator.ofFloat(topbarView, "translationY", -topbarView.getHeight()).setDuration(200).start();
            ObjectAnimator.ofFloat(musicRotateView, "translationY", -topbarView.getHeight()).setDuration(200).start();
        }
    }

    /**
     * Entry point for starting a conference. FLAG_ACTIVITY_NEW_TASK lets a non-activity context
     * start it.
     */
    public static void launchConference(Context context, ConferenceArgument argument) {
        Intent intent = new Intent(context, ConferenceMainTabActivity.class);
        intent.putExtras(BaseConferenceRoomActivity.createArgumentBundle(argument));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Asks the user to confirm ending the conference. On confirm it shows a loader and calls
     * requestCameraOff. Both success and failure dismiss the loader and exit, so the screen leaves
     * whatever the result.
     */
    private void showEndConferenceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("结束当前会议？");
        builder.setMessage("结束会议后，所有参会方将被请出会议");
        builder.setCancelable(false);
        builder.setPositiveButton("结束", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final LoadingDialog loadingDialog = new LoadingDialog(activity);
                loadingDialog.show();
                conferenceInfo.requestCameraOff(new ActionResultCallback() {
                    @Override
                    public void onComplete() {
                        loadingDialog.dismiss();
                        exitConference();
                    }

                    @Override
                    public void onFailure(int errorCode, int errorResId, String errorDetail) {
                        loadingDialog.dismiss();
                        exitConference();
                    }
                });
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Returns false only below API 19. If openCamera fails it still returns true, but hides the
     * preview. On success the preview is shown and raised, with the recording icon kept above it.
     */
    @TargetApi(19)
    private boolean openCameraForVideo() {
        if (Build.VERSION.SDK_INT < 19) {
            showToast("系统版本过低(Android 4.4+)，不支持视频分享");
            return false;
        }
        LogUtils.logInfo(tag, "openCameraForVideo: shouldOpenCamera " + conferenceInfo.isCameraActive());
        if (conferenceInfo.openCamera(0)) {
            cameraPreview.setVisibility(View.VISIBLE);
            cameraPreview.bringToFront();
            musicRotateView.bringToFront();
        } else {
            cameraPreview.setVisibility(View.GONE);
        }
        return true;
    }

    /**
     * Static form of clearRunningState for callers that have no instance of this activity. It
     * clears the saved record only when the record belongs to the given conference id, so another
     * conference's record survives.
     */
    public static void clearRunningConference(Context context, ConferenceArgument argument) {
        if (argument == null)
            return;
        SharedPreferences preferences = context.getSharedPreferences("hx.conference.running", Context.MODE_PRIVATE);
        if (preferences != null && preferences.getString("conferenceId", "").equals(argument.getConferenceId())) {
            preferences.edit().clear().apply();
        }
    }

    /**
     * Host or self sees the tab bar and can swipe between tabs. Everyone else gets the simple
     * talking view, a locked pager and the chat tab. Nothing changes when there is no session or
     * the conference has ended.
     */
    private void updateTabVisibility() {
        if (conferenceInfo != null && !conferenceInfo.isConferenceEnded()) {
            if (conferenceInfo.isHostOrSelf()) {
                tabLayout.setVisibility(View.VISIBLE);
                simpleTalkingView.setVisibility(View.GONE);
                contentPager.setLocked(false);
            } else {
                tabLayout.setVisibility(View.GONE);
                simpleTalkingView.setVisibility(View.VISIBLE);
                contentPager.setLocked(true);
                contentPager.setCurrentItem(0);
            }
        }
    }

    /**
     * Slides the bar back into place and shows the overlay, then restores the z-order: bar, mic
     * label, overlay, camera preview when visible, and the recording icon last, so it ends up on
     * top.
     */
    private void showTopbar() {
        ObjectAnimator.ofFloat(topbarView, "translationY", 0).setDuration(200).start();
        ObjectAnimator.ofFloat(musicRotateView, "translationY", 0).setDuration(200).start();
        screenOverlay.setVisibility(View.VISIBLE);
        updateMinimizeButton();
        topbarView.bringToFront();
        micStatusText.bringToFront();
        screenOverlay.bringToFront();
        if (cameraPreview.getVisibility() == View.VISIBLE)
            cameraPreview.bringToFront();
        musicRotateView.bringToFront();
    }

    /**
     * Stores id, user, nickname and call index so that getRunningArgument can rebuild the
     * ConferenceArgument later. With no argument it clears the saved state instead.
     */
    private void saveRunningConference() {
        if (argument != null) {
            activity.getSharedPreferences("hx.conference.running", Context.MODE_PRIVATE).edit()
                    .putString("conferenceId", argument.getConferenceId())
                    .putString("userId", argument.getUserId())
                    .putString("nickname", argument.getNickName())
                    .putInt("callIndex", argument.getCallIndex())
                    .apply();
        } else {
            clearRunningState();
        }
    }

    /**
     * Moves the display container's top margin to dest. If the margin is already there, nothing
     * happens and the callback never fires. A null callback sets the margin at once; otherwise the
     * margin animates over 200 ms and the callback runs at the end.
     */
    private void animateSmallScreenMargin(int dest, AnimatorListenerAdapter callback) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) smallScreenContainer.getLayoutParams();
        int current = lp.topMargin;
        if (current == dest)
            return;

        if (callback != null) {
            ValueAnimator animator = ValueAnimator.ofInt(current, dest);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) smallScreenContainer.getLayoutParams();
                    params.topMargin = (Integer) animation.getAnimatedValue();
                    smallScreenContainer.setLayoutParams(params);
                }
            });
            animator.addListener(callback);
            animator.setDuration(200);
            animator.start();
        } else {
            lp.topMargin = dest;
            smallScreenContainer.setLayoutParams(lp);
        }
    }

    /**
     * Shows or hides the display container, and moves the body and content below the container or
     * below the top bar. The top bar is hidden or shown first, even when the container's
     * visibility already matches and the method returns early.
     */
    private void setSmallScreenVisible(boolean show, boolean animate) {
        final int visibility = show ? View.VISIBLE : View.GONE;
        if (show) {
            hideTopbar();
        } else {
            showTopbar();
        }

        if (smallScreenContainer.getVisibility() == visibility)
            return;

        // When the container is newly shown: in the background a notification is posted; in the
        // foreground the screen is woken, unless screen sharing is on.
        if (visibility == View.VISIBLE) {
            if (!ActivityCallbacks.getInstance().isForeground()) {
                showNotification(this, NOTIFY_CONFERENCE, "正在分享");
            } else if (!conferenceInfo.isScreenShareOn()) {
                wakeUpScreen(this);
            }
        }
        LogUtils.logInfo(tag, "setSmallScreenVisible " + visibility);
        conferenceInfo.setVideoEnabled(show);
        int anchorId = show ? R.id.layout_display_container : R.id.layout_topbar;
        RelativeLayout.LayoutParams bodyParams = (RelativeLayout.LayoutParams) bodyLayout.getLayoutParams();
        // addRule with BELOW replaces any earlier BELOW anchor, so switching back and forth always
        // leaves exactly one anchor.
        bodyParams.addRule(RelativeLayout.BELOW, anchorId);
        bodyLayout.setLayoutParams(bodyParams);
        RelativeLayout.LayoutParams paramsContent = (RelativeLayout.LayoutParams) contentContainer.getLayoutParams();
        if (show) {
            paramsContent.addRule(RelativeLayout.BELOW, R.id.layout_display_container);
        } else {
            paramsContent.addRule(RelativeLayout.BELOW, R.id.layout_topbar);
        }
        contentContainer.setLayoutParams(paramsContent);

        // Animated path, traced for show: the margin jumps to -300, then animates to 0. For hide:
        // it jumps to 0, animates to -300, then resets to 0. Visibility is applied only in the end
        // callback, which always fires because the two targets differ.
        if (animate) {
            animateSmallScreenMargin(show ? -300 : 0, null);
            animateSmallScreenMargin(!show ? -300 : 0, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    LogUtils.logInfo(tag, "onAnimationEnd: ");
                    animateSmallScreenMargin(0, null);
                    smallScreenContainer.setVisibility(visibility);
                }
            });
        } else {
            smallScreenContainer.setVisibility(visibility);
        }
    }

    /**
     * A sharing request opens the in-app camera and shares it. Any other request code launches the
     * system camera to capture a photo into the public Pictures folder.
     */
    private void handleCameraRequest(int requestCode) {
        if (requestCode == PENDING_OPEN_CAMERA_FOR_SHARING) {
            if (openCameraForVideo()) {
                conferenceInfo.shareCamera(new ActionResultCallback() {
                    @Override
                    public void onComplete() {
                        // After sharing completes, audio mode is requested if the camera is not
                        // on. A failure closes the camera and shows the error.
                        if (!conferenceInfo.isCameraOn()) {
                            conferenceInfo.requestAudioMode(null);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, int errorResId, String errorDetail) {
                        LogUtils.logWarning(tag, "无法开启摄像头：" + errorDetail);
                        showToast("无法开启摄像头：" + errorDetail);
                        conferenceInfo.closeCamera();
                    }
                });
            }
            return;
        }
        // The file name is a prefix plus a yyyyMMddHHmmss timestamp plus ".png": hx_chat_ for chat
        // captures, hx_pic_ for all others. Two captures within the same second get the same name.
        File pictureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        FileUtils.ensureDir(pictureDir.toString());
        if (pictureDir.exists()) {
            StringBuilder sb = new StringBuilder();
            if (requestCode == PENDING_OPEN_CAMERA_FOR_CAPTURE0)
                sb.append("hx_chat_");
            else
                sb.append("hx_pic_");
            sb.append(DateUtils.getCurrentTime("yyyyMMddHHmmss")).append(".png");
            capturedPhotoFile = new File(pictureDir, sb.toString());
            Intent systemCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (systemCamera.resolveActivity(activity.getPackageManager()) != null) {
                Uri outputUri;
                // From API 24, a MediaStore row holding the file path supplies a content URI,
                // because file URIs may not be passed to another app there. Earlier versions pass
                // the file URI directly.
                if (Build.VERSION.SDK_INT >= 24) {
                    ContentValues value = new ContentValues(1);
                    value.put(MediaStore.Images.Media.DATA, capturedPhotoFile.getAbsolutePath());
                    outputUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, value);
                } else {
                    outputUri = Uri.fromFile(capturedPhotoFile);
                }
                systemCamera.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
                startActivityForResult(systemCamera, requestCode);
            } else {
                showToast("系统没有拍照功能");
            }
        } else {
            showToast("无法启动系统照相机");
        }
    }

    /**
     * Replaces any open info dialog. Dismissing the new one for any reason exits the conference;
     * its button only dismisses.
     */
    private void showExitDialog(String msg) {
        if (infoDialog != null && infoDialog.isShowing())
            infoDialog.dismiss();
        infoDialog = new LongTimedDialog(activity);
        infoDialog.setMessage(msg);
        infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                exitConference();
            }
        });
        infoDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        infoDialog.show();
    }

    /**
     * Controls are disabled in initViews and enabled again in onConferenceNormal.
     */
    private void setControlsEnabled(boolean enabled) {
        topbarView.setMoreButtonVisible(enabled);
        chatControlView.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Non-cancelable dialog: retry calls joinConference again, and leave exits.
     */
    private void showRetryDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                joinConference();
            }
        });
        builder.setNegativeButton("离开", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitConference();
            }
        });
        builder.show();
    }

    /**
     * Exits directly when the conference has ended. Otherwise it asks first; host or self also
     * gets a neutral button that opens the end-conference confirmation.
     */
    private void showLeaveDialog() {
        if (conferenceInfo.isConferenceEnded()) {
            exitConference();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("离开会议?");
        builder.setCancelable(false);
        builder.setPositiveButton("暂时离开", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitConference();
            }
        });
        if (conferenceInfo.isHostOrSelf() && !conferenceInfo.isConferenceEnded()) {
            builder.setMessage("您暂时离开，会议仍然可以继续进行");
            builder.setNeutralButton("结束会议", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showEndConferenceDialog();
                }
            });
        }
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * Does nothing while muted. After a cancel, shows a hint instead of the dialog. An existing
     * dialog is shown again rather than rebuilt. A background notification is posted only when the
     * dialog is first created.
     */
    private void showMicErrorDialog() {
        if (conferenceInfo.isMicMuted())
            return;
        if (micUnavailable) {
            hintText.setText("麦克风不可用，被其他应用占用");
            hintText.setVisibility(View.VISIBLE);
            return;
        }
        if (micErrorDialog != null) {
            if (!micErrorDialog.isShowing())
                micErrorDialog.show();
            return;
        }
        if (!ActivityCallbacks.getInstance().isForeground())
            showNotification(activity, NOTIFY_MIC, "提示: 无法使用麦克风");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("麦克风故障");
        builder.setMessage("无法使用麦克风，可能是因为其他应用正在占用麦克风，请关闭其他应用后重试");
        builder.setCancelable(false);
        builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                micUnavailable = false;
                conferenceInfo.onNetworkJoinClicked();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                micUnavailable = true;
            }
        });
        micErrorDialog = builder.create();
        micErrorDialog.show();
    }

    /**
     * Posts a notification in channel pridarix_conf, which is created on API 26 and above. Tapping
     * it reopens this activity with SINGLE_TOP and CLEAR_TOP. Defaults are added for every id
     * except NOTIFY_SYSTEM unless the settings are silent, and the screen is woken after posting.
     */
    private void showNotification(Context context, int notificationId, String title) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.createNotificationChannel(context, "pridarix_conf", "会议中熄屏信息通知", true, null, true, true);
        }
        // 点击通知回到会议界面
        Context appContext = getApplicationContext();
        Intent intent = new Intent(appContext, ConferenceMainTabActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "pridarix_conf");
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setContentTitle("会议消息");
        builder.setTicker(title);
        builder.setContentText(title);
        builder.setContentIntent(pendingIntent);
        if ((notificationId == NOTIFY_CHAT || notificationId == NOTIFY_FLOOR || notificationId == NOTIFY_NETWORK
                || notificationId == NOTIFY_MIC || notificationId == NOTIFY_CONFERENCE)
                && !conferenceInfo.getSettings().isSilent()) {
            builder.setDefaults(2);
        }
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(notificationId, notification);
            wakeUpScreen(context);
        }
    }

    /**
     * The hand-raise button reflects the self member's raised state. It is visible only for a
     * non-host member with an active device, and is left untouched when the self member is
     * missing.
     */
    private void showRequestFloorButton() {
        if (conferenceInfo != null && !conferenceInfo.isConferenceEnded()) {
            Attendee participant = conferenceInfo.getSelfMember();
            if (participant == null) {
                LogUtils.logWarning(tag, "showRequestFloorButton: participant is null");
                return;
            }
            handsupView.setHandsupOn(participant.isHandRaised());
            if (!conferenceInfo.isHostOrSelf() && participant.hasActiveDevice()) {
                handsupView.setVisibility(View.VISIBLE);
            } else {
                handsupView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Requires API 21. It asks for screen capture permission unless the capture source type is
     * already 3; the grant arrives in onScreenCaptureGranted.
     */
    @TargetApi(21)
    private void startScreenShare() {
        if (Build.VERSION.SDK_INT < 21) {
            showToast("系统版本过低(Android 5.0+)，不支持屏幕分享");
            return;
        }
        if (conferenceInfo.getCaptureSourceType() != 3) {
            requestScreenCapturePermission();
        }
    }

    /**
     * Hides the bar and overlay when the bar is in place; otherwise brings both back through
     * showTopbar.
     */
    private void toggleTopbar() {
        if (topbarView.getTranslationY() >= 0) {
            ObjectAnimator.ofFloat(topbarView, "translationY", -topbarView.getHeight()).setDuration(200).start();
            ObjectAnimator.ofFloat(musicRotateView, "translationY", -topbarView.getHeight()).setDuration(200).start();
            screenOverlay.setVisibility(View.GONE);
        } else {
            showTopbar();
        }
    }

    /**
     * Loads pending knock records into the list. With records, the panel slides in from its own
     * width to 0, and knock2.wav plays if needNotify is set. With none, a visible panel slides
     * back out but stays VISIBLE off to the side. The animations are posted to the UI thread.
     */
    private void updateKnockDoorList(boolean needNotify) {
        if (conferenceInfo == null)
            return;

        ArrayList<KnockRecord> records = conferenceInfo.getAttendees();
        knockDoorList.setData(records);
        if (records.size() > 0) {
            if (needNotify)
                conferenceInfo.playAssetFile(getAssets(), "knock2.wav");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    knockDoorPanel.setVisibility(View.VISIBLE);
                    knockDoorPanel.setTranslationX(knockDoorPanel.getWidth());
                    ObjectAnimator.ofFloat(knockDoorPanel, "translationX", 0).setDuration(200).start();
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (knockDoorPanel.getVisibility() == View.VISIBLE)
                        ObjectAnimator.ofFloat(knockDoorPanel, "translationX", knockDoorPanel.getWidth()).setDuration(200).start();
                }
            });
        }
    }

    private void updateMicStatus() {
        boolean mute = conferenceInfo.isMicMuted();
        boolean forbidden = conferenceInfo.isSpeechForbidden();
        micStatusText.setText(!mute && forbidden ? R.string.tips_mic_on : R.string.tips_mic_off);
        micStatusText.setVisibility(!mute && !forbidden ? View.GONE : View.VISIBLE);
    }

    /**
     * Gives one view the large slot and the other the small slot. For example, with screenWidth
     * 1080, the large slot is 1080x810 (4:3) and the small one is 270x202, at the bottom-left with
     * 10 px margins. The small view is brought to the front so it overlays the large one.
     */
    private void switchSmallScreenLayout(boolean fitScreen) {
        FrameLayout.LayoutParams bigParams = new FrameLayout.LayoutParams(screenWidth, screenWidth * 3 / 4);
        FrameLayout.LayoutParams smallParams = new FrameLayout.LayoutParams(screenWidth / 4, screenWidth * 3 / 16);
        smallParams.gravity = Gravity.START | Gravity.BOTTOM;
        smallParams.leftMargin = 10;
        smallParams.bottomMargin = 10;
        if (fitScreen) {
            remoteVideoLayout.setLayoutParams(bigParams);
            smallScreenView.setLayoutParams(smallParams);
            smallScreenView.bringToFront();
        } else {
            smallScreenView.setLayoutParams(bigParams);
            remoteVideoLayout.setLayoutParams(smallParams);
            remoteVideoLayout.bringToFront();
        }
    }

    /**
     * One-shot vibration, using VibrationEffect from API 26. Any exception, such as a missing
     * vibrator service, is logged and not thrown.
     */
    private void vibrate(long duration) {
        try {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(duration);
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
    }

    /**
     * When the keyguard is on, a bright wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on;
     * it is acquired with a 1000 ms timeout and released right after. From API 27, setTurnScreenOn
     * is also called, whether or not the device is locked.
     */
    private void wakeUpScreen(Context context) {
        // 锁屏时点亮屏幕
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (km != null && km.inKeyguardRestrictedInputMode()) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP, "huixiang:confernece.notify");
                if (wl != null) {
                    wl.acquire(1000);
                    wl.release();
                }
            }
        }
        if (Build.VERSION.SDK_INT >= 27) {
            activity.setTurnScreenOn(true);
        }
    }

    /**
     * Acts only while the top bar is VISIBLE, which hiding by translation does not change. The
     * minimize button shows on Wi-Fi and hides otherwise.
     */
    private void updateMinimizeButton() {
        if (topbarView.getVisibility() == View.VISIBLE) {
            if (NetworkUtils.isWifiConnected(this))
                btnMinimize.setVisibility(View.VISIBLE);
            else
                btnMinimize.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the saved running record only when it belongs to the current argument's conference
     * id.
     */
    private void clearRunningState() {
        if (argument == null) {
            return;
        }
        SharedPreferences preferences = activity.getSharedPreferences("hx.conference.running", Context.MODE_PRIVATE);
        if (preferences != null && preferences.getString("conferenceId", "").equals(argument.getConferenceId())) {
            preferences.edit().clear().apply();
        }
    }

    /**
     * Fetches the session for the id from SessionManager, sets the call index and connection
     * listener, starts it and saves the running state. Callers must then bind the track listener,
     * remote layout and camera preview, as onCreate and the switch dialog do.
     */
    private VoipCallSession createConferenceRoom(String conferenceId, int callIndex) {
        VoipCallSession conferenceRoom = SessionManager.getInstance().getConference(conferenceId);
        conferenceRoom.setCurrentCallIndex(callIndex);
        conferenceRoom.setCallListener(conferenceListener);
        conferenceRoom.startSession();
        saveRunningConference();
        return conferenceRoom;
    }

    /**
     * Registers the connectivity broadcast and a NetworkChangeReceiver. On disconnect, while the
     * conference is live and the socket is down, the top bar subject shows a syncing text.
     */
    private void registerNetworkReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, intentFilter);
        receiverRegistered = true;
        networkReceiver3 = NetworkChangeReceiver.register(activity);
        networkReceiver3.setOnNetworkChangeListener(new NetworkChangeReceiver.OnNetworkChangeListener() {
            @Override
            public void onNetworkChanged(boolean connected, String typeName) {
                if (!connected) {
                    if (conferenceInfo.isConferenceEnded())
                        return;
                    if (!conferenceInfo.isSocketConnected()) {
                        topbarView.setSubject("同步数据中...");
                    }
                }
            }
        });
    }

    /**
     * Unregister errors are logged and the flag is reset anyway, so a second call never tries
     * again.
     */
    private void unregisterNetworkReceivers() {
        if (receiverRegistered) {
            try {
                unregisterReceiver(connectivityReceiver);
            } catch (Exception e) {
                CrashLogger.logException(e);
            }
            receiverRegistered = false;
        }
        if (networkReceiver3 != null)
            NetworkChangeReceiver.unregister(activity, networkReceiver3);
    }

    /**
     * Spins the recording icon while recording is active and stops it otherwise. Nothing changes
     * after the conference has ended.
     */
    private void updateMusicRotate() {
        if (conferenceInfo != null && !conferenceInfo.isConferenceEnded()) {
            if (conferenceInfo.isRecordingActive()) {
                musicRotateView.start();
            } else {
                musicRotateView.stop();
            }
        }
    }

    /**
     * Stops an active session, clears the saved state, dismisses the open dialogs, and finishes
     * the activity after 100 ms.
     */
    private void exitConference() {
        if (conferenceInfo != null && conferenceInfo.isCallActive()) {
            conferenceInfo.stopSession();
        }
        clearRunningState();
        if (infoDialog != null && infoDialog.isShowing())
            infoDialog.dismiss();
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
        if (micErrorDialog != null && micErrorDialog.isShowing())
            micErrorDialog.dismiss();
        new WeakActivityHandler(this).postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 100);
    }

    /**
     * Only contacts with a phone number are invited. Null entries are skipped, and no request is
     * sent when none remain.
     */
    private void inviteContacts(ArrayList<ContactSelectable> source) {
        if (source == null) return;
        InviteList inviteList = InviteList.create();
        for (ContactSelectable object : source) {
            ContactPinyin c = object;
            if (c == null || TextUtils.isEmpty(c.getPhone())) continue;

            inviteList.addPhoneInvite(c.getPhone(), c.getName());
        }
        if (inviteList.length() == 0) return;

        conferenceInfo.inviteMembers(inviteList, null);
    }

    /**
     * Invites by user id when present, and by phone number otherwise. Guests with neither are
     * skipped, and no request is sent when the list is empty.
     */
    private void inviteGuests(ArrayList<Guest> source) {
        if (source == null) return;
        InviteList inviteList = InviteList.create();
        for (Guest c : source) {
            if (!TextUtils.isEmpty(c.userId)) {
                inviteList.addUserInvite(c.userId, c.nickname);
            } else if (!TextUtils.isEmpty(c.phone)) {
                inviteList.addPhoneInvite(c.phone, c.nickname);
            }
        }
        if (inviteList.length() == 0) return;

        conferenceInfo.inviteMembers(inviteList, null);
    }

    /**
     * Rebuilds the argument saved by saveRunningConference. Returns null when no conference id is
     * stored; a missing call index becomes -1.
     */
    public static ConferenceArgument getRunningArgument(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("hx.conference.running", Context.MODE_PRIVATE);
        if (preferences != null) {
            String id = preferences.getString("conferenceId", null);
            if (id != null) {
                String userId = preferences.getString("userId", null);
                String nickname = preferences.getString("nickname", null);
                int callIndex = preferences.getInt("callIndex", -1);
                return new ConferenceArgument(id, userId, nickname, callIndex);
            }
        }
        return null;
    }

    /**
     * Ratio of the voice-call volume to its maximum, shifted by one so it is never zero. For
     * example, volume 3 of max 7 gives 4/8 = 0.5, and volume 0 gives 1/8. Without an AudioManager
     * it returns 1.
     */
    private float getVolumeRatio() {
        float volumeRatio = 1;
        if (audioManager != null) {
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            volumeRatio = (audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + 1) * 1f / (maxVolume + 1);
        }
        return volumeRatio;
    }

    private int getColorCompat(int colorResId) {
        if (Build.VERSION.SDK_INT >= 23) {
            return activity.getResources().getColor(colorResId, activity.getTheme());
        }
        return activity.getResources().getColor(colorResId);
    }

    /**
     * Looks up the platform status_bar_height dimension by name and returns it in pixels.
     */
    private int getStatusBarHeight() {
        Resources resources = activity.getResources();
        return resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));
    }

    /**
     * Tool-tab photo: remembers the tool request code, then asks for camera permission; the
     * capture starts in onCameraPermitted.
     */
    @Override
    public void onTakePhoto() {
        pendingRequestCode = PENDING_TAKE_PHOTO_FOR_TOOL;
        requestCameraPermission();
    }

    public void resetChatInput() {
        chatControlView.hideKeyboardAndPanel(activity);
    }

    /**
     * Opens the multi-image picker. Its result goes to the tools tab fragment in onActivityResult.
     */
    @Override
    public void onEndMeeting() {
        MultiImageSelectorActivity.startForResult(activity, PENDING_OPERATE_CONFERENCE_MULTI_FILES);
    }

    @Override
    public ConferenceArgument getConferenceArgument() {
        return argument;
    }

    /**
     * Toggles screen sharing: stops capture when it is on, and otherwise starts the permission
     * flow.
     */
    @Override
    public void onRecord() {
        if (conferenceInfo.isConferenceEnded())
            return;
        if (conferenceInfo.isScreenShareOn()) {
            conferenceInfo.stopScreenCapture();
        } else {
            startScreenShare();
        }
    }

    protected void joinConference() {
        conferenceInfo.joinConference(null);
    }

    /**
     * Looks up and wires every view. The pager stays locked and the controls disabled until the
     * session reports its state. The camera preview is built only on API 19 and above.
     */
    protected void initViews() {
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), tabPages);
        audioDeviceView = (AudioDeviceView) findViewById(R.id.view_audiodevice);

        musicRotateView = (MusicRotateView) findViewById(R.id.view_music_rotate);
        // Only host or self may open the member list popup from the recording icon.
        musicRotateView.setOnClickListener(v -> {
            if (conferenceInfo.isHostOrSelf()) {
                new MemberListPopup(activity, getRecordInfo()).showAt(screenOverlay, Gravity.TOP, 0, 0);
            }
        });

        contentContainer = (ViewGroup) findViewById(R.id.container_content);

        statusText = (TextView) findViewById(R.id.text_status);
        statusText.setVisibility(View.GONE);
        hintText = (TextView) findViewById(R.id.text_hint);
        hintText.setVisibility(View.GONE);

        knockDoorList = (KnockDoorListView) findViewById(R.id.knockdoor_list);
        // When the list is dismissed with entries still remaining and the panel is off to the
        // side, the panel slides back in.
        knockDoorList.setOnKnockDoorListener(new KnockDoorListView.OnKnockDoorListener() {
            @Override
            public void onDismissed(int remainingCount) {
                if (remainingCount > 0 && knockDoorPanel.getTranslationX() != 0) {
                    ObjectAnimator.ofFloat(knockDoorPanel, "translationX", 0).setDuration(200).start();
                }
            }
        });
        knockDoorPanel = findViewById(R.id.layout_knockpanel);
        knockDoorPanel.setVisibility(View.GONE);
        // Tapping the panel shows the full list and slides the panel out of the way.
        knockDoorPanel.setOnClickListener(v -> {
            knockDoorList.setVisibility(View.VISIBLE);
            ObjectAnimator.ofFloat(knockDoorPanel, "translationX", knockDoorPanel.getWidth()).setDuration(200).start();
        });

        topbarView = (ConferenceTopbarView) findViewById(R.id.layout_topbar);
        // Host or self gets the leave dialog while the conference is live; everyone else exits at
        // once.
        topbarView.setOnBackbtnClickListener(v -> {
            if (conferenceInfo.isHostOrSelf() && !conferenceInfo.isConferenceEnded())
                showLeaveDialog();
            else
                exitConference();
        });
        // The owner, matched by the logged-in user's id, opens the owner result screen; everyone
        // else opens the visitor one.
        topbarView.setOnMorebtnClickListener(v -> {
            if (TextUtils.equals(conferenceInfo.getOwnerId(), SessionManager.getInstance().getUser().getUserId())) {
                ConferenceResultForOwnerActivity.startWithControl(activity, conferenceInfo.getConferenceId(), false);
            } else {
                ConferenceResultForVisitorActivity.startWithControl(activity, conferenceInfo.getConferenceId(), false);
            }
        });
        bodyLayout = (LinearLayout) findViewById(R.id.layout_body);
        // At first the body sits below the top bar; setSmallScreenVisible moves it below the
        // display container.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bodyLayout.getLayoutParams();
        layoutParams.addRule(RelativeLayout.BELOW, R.id.layout_topbar);
        bodyLayout.setLayoutParams(layoutParams);

        simpleTalkingView = (ConferenceSimpleTalkingView) findViewById(R.id.view_simple_talk);
        simpleTalkingView.setVisibility(View.GONE);

        contentPager = (HackyViewPager) findViewById(R.id.view_content_pager);
        // Locked until updateTabVisibility unlocks it for host or self.
        contentPager.setLocked(true);
        contentPager.setAdapter(pagerAdapter);
        // Selecting chat clears the unread badge, shows the input controls and starts the
        // orientation monitor. Selecting another tab hides the input and stops the monitor. The
        // participants tab also gets the shared file's name as its search text.
        contentPager.addOnPageChangeListener(new PageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {// 聊天消息界面清除未读消息统计
                    unreadCount = 0;
                    chatTabBadge.setUnreadCount(unreadCount);
                    chatTabBadge.setTextColor(getColorCompat(R.color.colorPrimary));
                    chatControlView.setVisibility(View.VISIBLE);
                    orientationMonitor.start();
                } else {
                    if (position == 1) {
                        ParticipantListFragment fragment = (ParticipantListFragment) tabPages[1].getFragment();
                        if (fragment != null) {
                            if (currentSharingFile != null)
                                fragment.setSearchText(currentSharingFile.getFileName());
                            else
                                fragment.setSearchText("");
                        }
                    }
                    chatTabBadge.setTextColor(getColorCompat(R.color.md_grey_500));
                    resetChatInput();
                    chatControlView.setVisibility(View.GONE);
                    orientationMonitor.stop();
                }
                showRequestFloorButton();
            }
        });
        // 顶部导航栏
        tabLayout = (TabLayout) findViewById(R.id.view_content_tabs);
        tabLayout.setVisibility(View.GONE);
        tabLayout.setupWithViewPager(contentPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        micStatusText = (TextView) findViewById(R.id.text_turnoff_mic);
        micStatusText.setVisibility(View.INVISIBLE);

        // The chat tab uses a badge view so the unread count can be shown on it.
        TabLayout.Tab tabAt = tabLayout.getTabAt(0);
        chatTabBadge = new BadgeItemView(activity);
        chatTabBadge.setTitle(tabPages[0].getTitle());
        if (tabAt != null) {
            tabAt.setCustomView(chatTabBadge);
        }
        // 当前屏幕视图
        smallScreenContainer = (FrameLayout) findViewById(R.id.layout_display_container);
        smallScreenContainer.setVisibility(View.GONE);
        // The display container gets the full width and a 4:3 height, for example 1080x810.
        ViewGroup.MarginLayoutParams layoutParams1 = (ViewGroup.MarginLayoutParams) smallScreenContainer.getLayoutParams();
        layoutParams1.width = screenWidth;
        layoutParams1.height = screenWidth * 3 / 4;
        smallScreenContainer.setLayoutParams(layoutParams1);
        screenOverlay = (RelativeLayout) findViewById(R.id.layout_display_overlay);
        remoteVideoLayout = (VoIPVideoLayout) findViewById(R.id.remote_video_layout);
        remoteVideoLayout.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, screenWidth * 3 / 4));
        remoteVideoLayout.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT >= 19) {
            cameraPreview = new VoIPCameraPreview(getApplicationContext());
            if (Build.VERSION.SDK_INT >= 21)
                cameraPreview.setTransitionName("cameraView");
            // Preview size from the shorter screen edge, for example 1080x1920 gives 270x360 (a
            // quarter of the edge, times 4/3). It is placed top-left below the status bar.
            int edge = Math.min(screenHeight, screenWidth) / 4;
            int height = edge * 4 / 3;
            RelativeLayout.LayoutParams cameraParams = new RelativeLayout.LayoutParams(edge, height);
            cameraParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            cameraParams.leftMargin = 10;
            cameraParams.topMargin = ScreenUtils.getStatusBarHeight(activity) + 10;
            cameraPreview.setLayoutParams(cameraParams);
            cameraPreview.setVisibility(View.GONE);
            // Tapping the preview enlarges it toward three quarters of the screen in each
            // dimension.
            cameraPreview.setOnClickListener(v -> {
                int newWidth = screenWidth * 3 / 4;
                int newHeight = screenHeight * 3 / 4;
                cameraPreview.shrinkToSize(newWidth, newHeight);
            });
            cameraPreview.setOnCameraControl(new VoIPCameraPreview.CameraControlListener() {
                @Override
                public void onFlipFinished() {
                    conferenceInfo.switchCamera();
                }

                // When the zoom ends, the preview is centered at 3/4 of the screen, its
                // translation is reset and its controls are shown.
                @Override
                public void onZoomFinished() {
                    int newWidth = screenWidth * 3 / 4;
                    int newHeight = screenHeight * 3 / 4;
                    LogUtils.logInfo(tag, "onAnimationEnd: ");
                    RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(newWidth, newHeight);
                    newParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    cameraPreview.setLayoutParams(newParams);
                    cameraPreview.setTranslationY(0);
                    cameraPreview.setTranslationX(0);
                    cameraPreview.setControlsVisible(true);
                }

                @Override
                public void onCloseRequested() {
                    conferenceInfo.closeCamera();
                }

                // Minimizing returns to the small size, this time at the top-right below the
                // status bar, with the controls hidden.
                @Override
                public void onMinimizeRequested() {
                    int edge = Math.min(screenHeight, screenWidth) / 4;
                    int height = edge * 4 / 3;
                    RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(edge, height);
                    newParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    newParams.rightMargin = 10;
                    newParams.topMargin = getStatusBarHeight() + 10;
                    cameraPreview.setLayoutParams(newParams);
                    cameraPreview.setControlsVisible(false);
                }
            });
            ((RelativeLayout) findViewById(R.id.layout_root)).addView(cameraPreview);
        }

        btnMinimize = (ImageButton) findViewById(R.id.buttonMinimize);
        btnFullScreen = (ImageButton) findViewById(R.id.buttonFullscreen);

        smallScreenView = (ConferenceSmallScreenView) findViewById(R.id.view_small_screen);
        smallScreenView.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, screenWidth * 3 / 4));
        smallScreenView.setVisibility(View.GONE);
        filePageAdapter = new DocumentPagerAdapter(getSupportFragmentManager(), true);
        smallScreenView.setFilePageInfoAdapter(filePageAdapter);
        smallScreenView.addPageChangeListener(sharingPageListener);

        // Minimize starts AirPlay. Full screen opens the full-screen viewer with a shared-element
        // transition on API 21 and above, passing the current fitScreenMode.
        btnMinimize.setOnClickListener(v -> startAirPlay());
        btnFullScreen.setOnClickListener(v -> {
            ActivityOptionsCompat options;
            if (Build.VERSION.SDK_INT >= 21) {
                androidx.core.view.ViewCompat.setTransitionName(smallScreenView.getViewPagerScreen(), "displayView");
                options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity);
            } else {
                options = null;
            }
            ConferenceFullSreenActivity.start(activity, argument, options, fitScreenMode, PENDING_START_FULLSCREEN);
        });
        // 消息
        chatControlView = (ChatCtrlView) findViewById(R.id.layout_control_container);
        chatControlView.setVisibility(View.VISIBLE);
        // Checked means muted. Unmuting shows tips_mic_on with a toast only when the self member
        // has an active device; otherwise the label is hidden.
        chatControlView.setMicImgBtnOnClickListener(v -> {
            if (chatControlView.isMicChecked()) {
                audioDeviceView.showMicMuted();
                micStatusText.setText(R.string.tips_mic_off);
                micStatusText.setVisibility(View.VISIBLE);
                micStatusText.bringToFront();
                conferenceInfo.setMute(true);
            } else {
                audioDeviceView.showMicUnmuted();
                conferenceInfo.setMute(false);
                Attendee participant = conferenceInfo.getSelfMember();
                if (participant != null && participant.hasActiveDevice()) {
                    micStatusText.setText(R.string.tips_mic_on);
                    showToast(R.string.tips_mic_on_and_talk);
                } else {
                    micStatusText.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Checked means speaker off. The device view shows the earpiece or the speaker, scaled by
        // the current call volume.
        chatControlView.setSpeakerImgBtnOnClickListener(v -> {
            boolean speakerOff = chatControlView.isSpeakerChecked();
            conferenceInfo.setSpeakerphone(!speakerOff);
            if (speakerOff) {
                audioDeviceView.showEarpiece(getVolumeRatio());
            } else {
                audioDeviceView.showSpeaker(getVolumeRatio());
            }
        });
        chatControlView.setOnMsgSendListener(new ChatCtrlView.OnMsgSendListener() {
            @Override
            public void onSend(String content) {
                conferenceInfo.sendTextMessage(content);
            }
        });
        chatControlView.setOnPictrueChoiceListener(new ChatCtrlView.OnPictureChoiceListener() {
            @Override
            public void onPickFromAlbum() {
                MultiImageSelectorActivity.startForResult(activity, PENDING_SELECT_CHAT_PICTURES);
            }

            @Override
            public void onTakePhoto() {
                pendingRequestCode = PENDING_OPEN_CAMERA_FOR_CAPTURE0;
                requestCameraPermission();
            }
        });
        // 遮罩层
        coverView = findViewById(R.id.view_cover);
        coverView.setVisibility(View.GONE);
        // Tapping the cover hides it and scrolls the chat to the bottom with animation.
        coverView.setOnClickListener(v -> {
            coverView.setVisibility(View.GONE);
            ((ChatMessageFragment) tabPages[0].getFragment()).scrollToBottom(true);
        });
        handsupView = (HandsupView) findViewById(R.id.layout_handsup);
        handsupView.setVisibility(View.GONE);
        // The button is disabled until the request returns. When the hand is raised it calls
        // requestRoomSwitch; otherwise requestMemberList2, and success shows the waiting toast.
        handsupView.setOnClickListener(v -> {
            v.setEnabled(false);
            if (conferenceInfo.getSelfMember().isHandRaised()) {
                conferenceInfo.requestRoomSwitch(new ActionResultCallback() {
                    @Override
                    public void onComplete() {
                        v.setEnabled(true);
                    }

                    @Override
                    public void onFailure(int errorCode, int errorResId, String errorDetail) {
                        v.setEnabled(true);
                    }
                });
            } else {
                conferenceInfo.requestMemberList2(new ActionResultCallback() {
                    @Override
                    public void onComplete() {
                        v.setEnabled(true);
                        showToast("正在申请发言，请等待主持人确认");
                    }

                    @Override
                    public void onFailure(int errorCode, int errorResId, String errorDetail) {
                        v.setEnabled(true);
                    }
                });
            }
        });
        // Controls stay hidden until onConferenceNormal enables them.
        setControlsEnabled(false);
        if (Build.VERSION.SDK_INT >= 19) {
            topbarView.setFitsSystemWindows(true);
        } else {
            topbarView.setFitsSystemWindows(false);
        }
    }

    /**
     * Collects the current participants' user ids and phone numbers into one list for the member
     * picker. A participant with both contributes two entries.
     */
    @Override
    public void onAddMembers() {
        if (conferenceInfo.isConferenceEnded()) {
            showToast("会议已经结束");
            return;
        }
        // 已在会议中的参会者
        ArrayList<Attendee> participants = conferenceInfo.getParticipants();
        ArrayList<String> userIds = new ArrayList<>();
        for (int i = 0; i < participants.size(); i++) {
            if (!TextUtils.isEmpty(participants.get(i).getUserId())) {
                userIds.add(participants.get(i).getUserId());
            }
            if (!TextUtils.isEmpty(participants.get(i).getPhone())) {
                userIds.add(participants.get(i).getPhone());
            }
        }
        ConferenceMemberSelectActivity.start(activity, userIds, PENDING_ADD_CONF_MEMBER);
    }

    /**
     * Skipped while paused by a gesture or when there is no session. Otherwise it loads the host's
     * sharing preview, with this activity as the listener.
     */
    protected void refreshDisplayingScreen() {
        if (pausedByGesture)
            return;

        if (conferenceInfo == null)
            return;

        LogUtils.logInfo(tag, "refreshDisplayingScreen: " + conferenceInfo.getHostName());
        conferenceInfo.loadSharingPreview(conferenceInfo.getHostName(), this);
    }

    /**
     * Hides the document viewer when a share starts.
     */
    @Override
    public void onSharingStart() {
        smallScreenView.setVisibility(View.GONE);
    }

    /**
     * For capture source types 1 and 2, only the preview is shown and raised. Every other type
     * goes on with the pending request through handleCameraRequest.
     */
    @Override
    protected void onCameraPermitted() {
        int shareMode = conferenceInfo.getCaptureSourceType();
        if (shareMode != 1 && shareMode != 2) {
            handleCameraRequest(pendingRequestCode);
            return;
        }
        if (cameraPreview.getVisibility() == View.GONE) {
            cameraPreview.setVisibility(View.VISIBLE);
            cameraPreview.bringToFront();
            musicRotateView.bringToFront();
        }
    }

    /**
     * Closes the camera when it is on. Otherwise it asks for permission, with the sharing request
     * code pending.
     */
    @Override
    public void onToggleCamera() {
        if (conferenceInfo.isConferenceEnded())
            return;
        if (conferenceInfo.isCameraOn()) {
            conferenceInfo.closeCamera();
        } else {
            pendingRequestCode = PENDING_OPEN_CAMERA_FOR_SHARING;
            requestCameraPermission();
        }
    }

    @Override
    public void onStopSharing() {
        conferenceInfo.requestRecordingStatus(null);
    }

    /**
     * If screen sharing is already active, capture starts at once. Otherwise sharing is requested
     * first and capture starts on success. Both paths require API 21.
     */
    @Override
    protected void onScreenCaptureGranted(final int resultCode, final Intent data) {
        final VoipCallSession callSession = getRecordInfo();
        LogUtils.logInfo(tag, "doScreenCapturePermissionGranted: " + resultCode);
        if (callSession.isScreenShareActive()) {
            if (Build.VERSION.SDK_INT >= 21) {
                callSession.startScreenCapture(resultCode, data);
            }
        } else {
            callSession.shareScreen(new ActionResultCallback() {
                @Override
                public void onComplete() {
                    if (Build.VERSION.SDK_INT >= 21) {
                        callSession.startScreenCapture(resultCode, data);
                    }
                }

                @Override
                public void onFailure(int errorCode, int errorResId, String errorDetail) {
                    showToast("共享屏幕失败 " + errorDetail);
                }
            });
        }
    }

    /**
     * Passes the doc ids of the files already shared to the netdisk picker.
     */
    @Override
    public void onSelectFile() {
        ArrayList<SharingFile> files = conferenceInfo.getSharingFiles();
        ArrayList<String> ids = new ArrayList<>(files.size());
        for (SharingFile file : files)
            ids.add(file.getDocId());
        YunNetdiskActivity.startMultiSelect(activity, ids.toArray(new String[0]), true, PENDING_SELECT_FILE);
    }

    /**
     * Shows the presenter's current file and page. It sets the participants' search text (unless
     * the pager is being fake-dragged), picks the layout, shows the container, then moves the
     * viewer under the lock.
     */
    @Override
    public void onPageUpdated(SharingFile currentFile, ArrayList<String> allPaths, int activePosition) {
        if (conferenceInfo.isConferenceEnded())
            return;

        // 给成员列表设搜索条件
        if (tabPages.length > 1 && !contentPager.isFakeDragging()) {
            ((ParticipantListFragment) tabPages[1].getFragment()).setSearchText(currentFile.getFileName());
        }

        // When the remote video would be large but the container is still hidden, the document
        // takes the large slot this time and the top bar hides.
        boolean fit = fitScreenMode;
        if (fit && smallScreenContainer.getVisibility() == View.GONE) {
            hideTopbar();
            fit = false;
        }

        if (smallScreenView.getVisibility() != View.VISIBLE) {
            smallScreenView.setVisibility(View.VISIBLE);
            // Scrolling is allowed only when the document is large and this user can control.
            smallScreenView.setAllowScroll(!fitScreenMode && conferenceInfo.canControl());
        }

        if (LocalFileBrowser.isImageExtension(currentFile.getFileType())) {
            smallScreenView.setPagesNumVisible(false);
        } else {
            smallScreenView.setPagesNumVisible(true);
            // Non-image files show "current/total", for example "4/12".
            smallScreenView.setPagesNum(currentFile.getCurrentPage() + "/" + currentFile.getFilePages());
        }

        switchSmallScreenLayout(fit);
        setSmallScreenVisible(true, false);

        LogUtils.logDebug(tag, "onDisplayViewer " + allPaths.size() + ", pos " + activePosition);
        // The page listener fired by setCurrentItemPosition runs on this thread. The lock is
        // reentrant, so the listener sees updatingSharing set and sends no request.
        synchronized (sharingLock) {
            updatingSharing = true;
            currentSharingFile = currentFile;
            filePageAdapter.setData(currentFile.getDocId(), allPaths);
            smallScreenView.setCurrentItemPosition(activePosition);
            updatingSharing = false;
        }
    }

    /**
     * Fetches share data as JSON with title, subtitle, url and img. The image is loaded at 200x200
     * and shared with the link; with no image, the app icon is used. API and session errors are
     * ignored, and JSON errors are logged.
     */
    @Override
    public void onShareToWechat() {
        showToast("正在启动微信...");
        SessionManager.getInstance().getLiveShare(conferenceInfo.getConferenceId(), new SessionAwareCallback() {
            @Override
            public void onSuccess(String value) {
                try {
                    JSONObject jsonObject = new JSONObject(value);
                    String title = jsonObject.optString("title");
                    String subtitle = jsonObject.optString("subtitle");
                    String url = jsonObject.optString("url");
                    String image = jsonObject.optString("img");
                    WeChatShare share = new WeChatShare(WECHAT_APP_ID, activity);
                    if (!TextUtils.isEmpty(image)) {
                        ProgressAppGlideModule.loadBitmap(activity, image, 200, 200,
                                bitmap -> share.shareWebpage(bitmap, url, title, subtitle, 0));
                    } else {
                        share.shareWebpageWithResource(getResources(), R.drawable.app_icon, url, title, subtitle, 0);
                    }
                } catch (JSONException e) {
                    CrashLogger.logException(e);
                }
            }

            @Override
            public void onApiError(int status, int errorCode, String msg) {
            }

            @Override
            public void onSessionExpired(int status, int errorCode, String msg) {
            }
        });
    }

    /**
     * Mirrors the viewer's overscroll view once an AirPlay target is found.
     */
    @Override
    protected void onAirPlayFound() {
        mirrorView(smallScreenView.getViewPagerScreen().getOverscrollView());
    }

    /**
     * Every finish uses the back transition animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.anim_activity_back_in, R.anim.anim_activity_back_out);
    }

    /**
     * Clears the search text, and after 200 ms hides the container if there is no remote view and
     * no host name. If remote video is visible, it takes the large slot. currentSharingFile is
     * cleared outside sharingLock.
     */
    @Override
    public void onSharingEnd() {
        if (conferenceInfo.isConferenceEnded())
            return;
        if (tabPages.length > 1) {
            ((ParticipantListFragment) tabPages[1].getFragment()).setSearchText("");
        }
        new WeakActivityHandler(this).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!conferenceInfo.hasRemoteViews() && TextUtils.isEmpty(conferenceInfo.getHostName())) {
                    LogUtils.logInfo(tag, "hide small screen 2");
                    setSmallScreenVisible(false, false);
                }
            }
        }, 200);
        if (remoteVideoLayout.getVisibility() == View.VISIBLE) {
            switchSmallScreenLayout(true);
        }
        LogUtils.logInfo(tag, "onEmptyViewer smallDisplayView GONE");
        smallScreenView.setVisibility(View.GONE);
        currentSharingFile = null;
    }

    /**
     * The cover only follows the chat's scroll state while the chat tab is selected.
     */
    @Override
    public void onBottomStateChanged(boolean atBottom) {
        if (contentPager.getCurrentItem() == 0) {
            coverView.setVisibility(atBottom ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Routes results to invites, file handling and sharing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from full screen always rebinds the session to this screen's views, reopens
        // the camera if it is on, and otherwise closes capture unless screen sharing is on.
        if (requestCode == PENDING_START_FULLSCREEN) {
            conferenceInfo.setRemoteLayout(remoteVideoLayout);
            conferenceInfo.setTrackListener(voipListener);
            conferenceInfo.setCameraPreview(cameraPreview);
            conferenceInfo.refreshConferenceDocument();
            if (conferenceInfo.isCameraOn()) {
                if (conferenceInfo.openCamera(0)) {
                    cameraPreview.setVisibility(View.VISIBLE);
                    cameraPreview.bringToFront();
                    musicRotateView.bringToFront();
                } else {
                    cameraPreview.setVisibility(View.GONE);
                }
            } else if (!conferenceInfo.isScreenShareOn()) {
                conferenceInfo.closeCapture();
            }
        }

        // The branches below need RESULT_OK; a cancelled pick does nothing.
        if (resultCode != Activity.RESULT_OK)
            return;
        if (requestCode == PENDING_INVITE_PARTICIPANTS) {// 手机联系人邀请
            if (data == null) return;
            Serializable object = data.getSerializableExtra("extra_result_phone_data");
            if (object instanceof ArrayList)
                inviteContacts((ArrayList<ContactSelectable>) object);
        } else if (requestCode == PENDING_ADD_CONF_MEMBER) {
            if (data == null) return;
            Serializable object = data.getSerializableExtra("com.pridarix.ui.conference.ConferenceMemberSelectActivity.EXTRA_RESUT_DATA");
            if (object instanceof ArrayList)
                inviteGuests((ArrayList<Guest>) object);
        } else if (requestCode == PENDING_OPERATE_CONFERENCE_MULTI_FILES
                || requestCode == PENDING_SELECT_CHAT_PICTURES) {// 从图库中选择图片
            if (data == null) return;
            ArrayList<String> pathList = data.getStringArrayListExtra("select_result");
            if (pathList == null || pathList.size() == 0) {
                showToast("获取照片失败");
                return;
            }
            // The chat picker goes to tab 0, the other picker to the tools tab, 2.
            int pageIndex = requestCode != PENDING_SELECT_CHAT_PICTURES ? 2 : 0;
            ((BaseConferenceFragment) tabPages[pageIndex].getFragment()).handleSelectedFiles(pathList);
        } else if (requestCode == PENDING_TAKE_PHOTO_FOR_TOOL || requestCode == PENDING_OPEN_CAMERA_FOR_CAPTURE0) {
            // 拍摄一张照片
            File imageFile = capturedPhotoFile;
            // The photo exists only if the camera wrote capturedPhotoFile; otherwise a failure
            // toast is shown.
            if (imageFile == null || !imageFile.exists()) {
                showToast("拍照不成功");
                return;
            }
            ArrayList<String> paths = new ArrayList<>();
            paths.add(capturedPhotoFile.getAbsolutePath());
            int pageIndex = requestCode != PENDING_OPEN_CAMERA_FOR_CAPTURE0 ? 2 : 0;
            ((BaseConferenceFragment) tabPages[pageIndex].getFragment()).handleSelectedFiles(paths);
        } else if (requestCode == PENDING_SELECT_FILE) {
            // Each chosen netdisk file is shared to this conference under the logged-in user.
            if (data == null) return;
            Serializable object = data.getSerializableExtra("com.pridarix.ui.YunNetdiskActivity.EXTRA_RESULT_VALUES");
            if (object instanceof ArrayList) {
                for (NetworkFileInfo file : (ArrayList<NetworkFileInfo>) object) {
                    String userId = SessionManager.getInstance().getUser().getUserId();
                    String nickname = SessionManager.getInstance().getUser().getNickname();
                    SessionManager.getInstance().manageSharing(conferenceInfo.getConferenceId(), file, userId, nickname, null);
                }
            }
        }
    }

    /**
     * Back always goes through the leave flow, never a direct finish.
     */
    @Override
    public void onBackPressed() {
        showLeaveDialog();
    }

    /**
     * Setup order: window flags, the argument, measuring the screen, initViews, receivers, then
     * the session bound to views, the EventBus registration, joining, the orientation monitor and
     * the call service.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.logInfo(tag, "onCreating");
        // Saved fragment state is removed before super.onCreate, so the fragment manager does not
        // restore fragments from an earlier instance while tabPages creates new ones.
        if (savedInstanceState != null) {
            savedInstanceState.putParcelable("android:fragments", null);
            savedInstanceState.putParcelable("android:support:fragments", null);
            Bundle savedState = savedInstanceState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key");
            if (savedState != null) {
                savedState.remove("android:support:fragments");
            }
        }
        super.onCreate(savedInstanceState);
        // Restores the argument from saved state when it is still null.
        if (savedInstanceState != null) {
            ConferenceArgument saved = (ConferenceArgument) savedInstanceState.getSerializable("key_conference_argument");
            if (saved != null && argument == null)
                argument = saved;
        }
        WindowManager manager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // 设置状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and above, content is laid out under a transparent status bar; on API 19
            // and 20, the status bar is translucent instead.
            Window w = getWindow();
            w.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        new ConferenceDbHelper(activity, SessionManager.getInstance().getUser().getUserId());
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        screenKeeper = new SoundPlayer(activity);
        // Without a usable argument, the activity finishes before any view is created.
        if (!readArgumentFromIntent()) {
            finish();
            return;
        }

        setContentView(R.layout.activity_conference_main_tab);
        rootView = findViewById(R.id.layout_root);

        // Must run before initViews, which sizes views from these fields.
        Point outSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(outSize);
        screenWidth = outSize.x;
        screenHeight = outSize.y;
        int thirdHeight = screenHeight / 3;

        initViews();

        operatorType = NetworkUtils.getProviderType(this);
        LogUtils.logDebug(tag, "当前运营商：" + NetworkUtils.getProviderName(operatorType));
        registerNetworkReceivers();

        // The session must be bound to the listener and views before the EventBus registration and
        // join, so early events find them.
        conferenceInfo = createConferenceRoom(argument.getConferenceId(), argument.getCallIndex());
        conferenceInfo.setTrackListener(voipListener);
        conferenceInfo.setRemoteLayout(remoteVideoLayout);
        conferenceInfo.setCameraPreview(cameraPreview);

        EventBus.getDefault().register(this);
        knockDoorList.setConferenceRoom(conferenceInfo);
        remoteVideoLayout.setClickable(true);
        // If the remote video is large, a tap toggles the top bar. If it is small, it sets
        // fitScreenMode so the remote video takes the large slot.
        remoteVideoLayout.setOnClickListener(v -> {
            ViewGroup.LayoutParams params = remoteVideoLayout.getLayoutParams();
            if (params.width == screenWidth || params.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                toggleTopbar();
            } else {
                fitScreenMode = true;
                smallScreenView.setAllowScroll(false);
                switchSmallScreenLayout(fitScreenMode);
            }
        });

        joinConference();

        orientationMonitor = new OrientationMonitor(activity, rootView);
        orientationMonitor.setListener(gestureListener);
        orientationMonitor.start();

        // After 10 ms, starts ConferenceCallService with type 1 if it is not running: as a
        // foreground service from API 26, falling back to startService on error.
        if (Build.VERSION.SDK_INT >= 16 && !SystemUtils.isServiceRunning(this, ConferenceCallService.getServiceName())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(ConferenceMainTabActivity.this, ConferenceCallService.class);
                    intent.putExtra("type", 1);
                    if (Build.VERSION.SDK_INT >= 26) {
                        // 8.0以上开启前台服务
                        try {
                            ConferenceMainTabActivity.this.startForegroundService(intent);
                        } catch (Exception e) {
                            CrashLogger.logException(e);
                            ConferenceMainTabActivity.this.startService(intent);
                        }
                    } else {
                        ConferenceMainTabActivity.this.startService(intent);
                    }
                }
            }, 10);
        }
        LogUtils.logInfo(tag, "onCreate");
    }

    /**
     * Releases everything onCreate set up: EventBus, receivers, an active session, sound, the
     * monitor, notifications, the service and the Glide cache.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        unregisterNetworkReceivers();
        if (conferenceInfo != null && conferenceInfo.isCallActive())
            conferenceInfo.stopSession();
        screenKeeper.release();
        if (orientationMonitor != null) {
            orientationMonitor.stop();
            orientationMonitor.setListener(null);
        }
        NotificationHelper.cancelNotification(activity, R.id.notification_conference_start);
        stopService(new Intent(this, ConferenceCallService.class));
        cancelConferenceNotifications(activity);
        GlideCache.getInstance().clearCache(activity);
        System.gc();
    }

    /**
     * EventBus entry on the main thread, so runOnUiThread calls here run at once. Chat models
     * update the badge and notifications, signals refresh mic and member info, volume samples
     * update the speaker, ConferenceEvent goes to eventHandler, and knock events refresh the knock
     * list.
     */
    @Override
    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onEvent(BaseEvent event) {
        if (event instanceof SilentModelEvent) {// 消息回调
            if (conferenceInfo == null) {
                LogUtils.logWarning(tag, "No conference room, Ignore event " + event);
                return;
            }
            SilentModelEvent modelEvent = (SilentModelEvent) event;
            String messageType = modelEvent.model.getType();
            // Knock events in a locked room only fetch knock requests and return, so they do not
            // count as unread.
            if (TextUtils.equals(messageType, "event") && modelEvent.model.getContent() instanceof KnockContent
                    && conferenceInfo.getConferenceInfo().isLocked()) {
                conferenceInfo.fetchKnockRequests();
                return;
            }

            if (tabLayout.getSelectedTabPosition() != 0) {
                unreadCount++;
                if (null != chatTabBadge)
                    chatTabBadge.setUnreadCount(unreadCount);
            }
            // In the background, a notification is posted by message type: sys, txt, img, or a
            // status event with status 1. In the foreground, the screen is woken unless the
            // settings are silent.
            if (!ActivityCallbacks.getInstance().isForeground()) {
                String text;
                if (TextUtils.equals(messageType, "sys")) {
                    text = ((SystemContent) modelEvent.model.getContent()).getMsg();
                    showNotification(activity, NOTIFY_SYSTEM, text);
                } else if (TextUtils.equals(messageType, "txt")) {
                    text = modelEvent.model.getNickname() + ": " + ((TextContent) modelEvent.model.getContent()).getText();
                    showNotification(activity, NOTIFY_CHAT, text);
                } else if (TextUtils.equals(messageType, "img")) {
                    text = modelEvent.model.getNickname() + ": [图片]";
                    showNotification(activity, NOTIFY_CHAT, text);
                } else if (TextUtils.equals(messageType, "event")) {
                    if (modelEvent.model.getContent() instanceof StatusContent
                            && ((StatusContent) modelEvent.model.getContent()).getStatus() == 1) {
                        text = modelEvent.model.getNickname() + ": [举手发言]";
                        showNotification(activity, NOTIFY_FLOOR, text);
                    }
                } else {
                    LogUtils.logDebug(tag, "不发出通知");
                }
            } else if (!conferenceInfo.getSettings().isSilent()) {
                wakeUpScreen(this);
            }
        } else if (event instanceof SignalEvent) {
            if (conferenceInfo == null) {
                LogUtils.logWarning(tag, "No conference room, Ignore event " + event);
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showRequestFloorButton();
                    updateMicStatus();
                }
            });
            if (simpleTalkingView.getVisibility() == View.VISIBLE) {
                int onlineCount = conferenceInfo.countActive();
                int inviteCount = conferenceInfo.getParticipantCount();
                // Room ready shows online and invited counts; otherwise only the invited count.
                final String extra = conferenceInfo.isRoomReady()
                        ? String.format(getString(R.string.tip_conference_member_count_visitor), onlineCount, inviteCount)
                        : String.format(getString(R.string.tip_conference_member_count), inviteCount);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        simpleTalkingView.setExtraInfo(extra);
                    }
                });
            }
        } else if (event instanceof PlainEvent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showRequestFloorButton();
                    refreshDisplayingScreen();
                    if (conferenceInfo == null)
                        return;
                    if (!conferenceInfo.isSocketConnected()) {
                        topbarView.startLoadingAnimation();
                    } else {
                        topbarView.stopLoadingAnimation();
                    }
                    topbarView.setSubject(conferenceInfo.getMeetingTitle());
                    updateMusicRotate();
                    updateTabVisibility();
                }
            });
        } else if (event instanceof NoticeEvent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshDisplayingScreen();
                }
            });
        } else if (event instanceof ModelArrayEvent) {
            if (conferenceInfo == null)
                return;
            // 取音量最大的发言样本
            VolumeSample top = null;
            // Picks the loudest sample. On a tie, the first one stays because the comparison is
            // strict. An empty array leaves null, which clears the talking info.
            VolumeSample[] samples = ((ModelArrayEvent) event).getModels();
            for (VolumeSample s : samples) {
                if (top == null || top.getVolume() < s.getVolume())
                    top = s;
            }
            final VolumeSample newTalking = top;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (conferenceInfo == null)
                        return;
                    if (newTalking != null) {
                        if (simpleTalkingView.getVisibility() == View.VISIBLE) {
                            simpleTalkingView.setSpeakerInfo(newTalking.getLabel(), "");
                            simpleTalkingView.startTalkingAnimation();
                            topbarView.setTalkingInfo("");
                        } else {
                            topbarView.setTalkingInfo(newTalking.getLabel() + "发言中");
                            simpleTalkingView.stopTalkingAnimation();
                            Attendee host = conferenceInfo.findParticipant(conferenceInfo.getParticipantId());
                            if (host != null) {
                                simpleTalkingView.setSpeakerInfo("", host.getNickName());
                            } else {
                                simpleTalkingView.setTalkingInfo("当前无人发言");
                            }
                        }
                    } else {
                        topbarView.setTalkingInfo("");
                        Attendee host = conferenceInfo.findParticipant(conferenceInfo.getParticipantId());
                        if (host != null) {
                            simpleTalkingView.setSpeakerInfo("", host.getNickName());
                        } else {
                            simpleTalkingView.setTalkingInfo("当前无人发言");
                        }
                        simpleTalkingView.stopTalkingAnimation();
                    }
                }
            });
        } else if (event instanceof ConferenceEvent) {
            final ConferenceEvent conferenceEvent = (ConferenceEvent) event;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    conferenceEvent.dispatch(eventHandler);
                }
            });
        } else if (event instanceof StatusEvent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (conferenceInfo != null) {
                        topbarView.setSubject(conferenceInfo.getMeetingTitle());
                    }
                }
            });
            // A locked room refreshes the knock list with sound on every status event.
            if (conferenceInfo != null && conferenceInfo.getConferenceInfo().isLocked()) {
                updateKnockDoorList(true);
            }
        } else if (event instanceof KnockEvent) {
            updateKnockDoorList(true);
        }
    }

    /**
     * Resyncs the mic label and buttons with the session after returning from the background,
     * using the same rules as onConnected.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtils.logInfo(tag, "onRestart");
        boolean mute = conferenceInfo.isMicMuted();
        boolean forbidden = conferenceInfo.isSpeechForbidden();
        micStatusText.setText(!mute && forbidden ? R.string.tips_mic_on : R.string.tips_mic_off);
        micStatusText.setVisibility(!mute && !forbidden ? View.GONE : View.VISIBLE);
        chatControlView.setMicImgBtnChecked(mute);
        chatControlView.setSpeakerImgBtnChecked(!conferenceInfo.isSpeakerOn());
    }

    /**
     * Refreshes the knock list silently, restarts the monitor and clears conference notifications.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.logInfo(tag, "onResume");
        updateKnockDoorList(false);
        orientationMonitor.start();
        cancelConferenceNotifications(activity);
    }

    /**
     * Saves the argument so onCreate can restore it after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("key_conference_argument", argument);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.logInfo(tag, "onStop");
        orientationMonitor.stop();
    }

    /**
     * A tap on a small document view gives it the large slot (fitScreenMode false), with scrolling
     * only for controllers. A tap on a large document view toggles the top bar.
     */
    @Override
    public void onTap() {
        int width = ((FrameLayout.LayoutParams) smallScreenView.getLayoutParams()).width;
        if (width != screenWidth && width != ViewGroup.LayoutParams.MATCH_PARENT) {
            fitScreenMode = false;
            smallScreenView.setAllowScroll(conferenceInfo.canControl());
            switchSmallScreenLayout(fitScreenMode);
        } else {
            toggleTopbar();
        }
    }

    @Override
    public VoipCallSession getRecordInfo() {
        return conferenceInfo;
    }

    /**
     * Handler used for the delayed posts in this class. handleMessage defers to the base Handler.
     */
    private static class WeakActivityHandler extends Handler {
        public WeakActivityHandler(ConferenceMainTabActivity activity) {
            new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }
}
