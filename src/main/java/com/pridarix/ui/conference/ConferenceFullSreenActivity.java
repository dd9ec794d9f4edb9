/*
 * Runs a conference room in full screen, where the remote video and the shared-document pager
 * trade places between a full-screen view and a small bottom-left window, with the local camera
 * preview floating above both. onCreate reads the arguments, looks up the conference, binds the
 * views, registers the connectivity receiver and the EventBus subscription, and hands the remote
 * layout, track listener and camera preview to the conference. Sharing callbacks (onSharingStart,
 * onPageUpdated, onSharingEnd) fill the viewer, and the page listener sends the user's swipes back
 * to the conference. sessionLock and switchingViewer keep programmatic page moves from being
 * reported as user swipes. The top and bottom control bars hide themselves 5 seconds after they
 * are shown.
 */
package com.pridarix.ui.conference;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.free.overscroll.OverscrollContainer;
import com.pridarix.R;
import com.pridarix.adapter.DocumentPagerAdapter;
import com.pridarix.callback.PageChangeListener;
import com.pridarix.model.ConferenceArgument;
import com.pridarix.model.LocalFileBrowser;
import com.pridarix.ui.conference.fragment.viewer.BaseViewerFragment;
import com.pridarix.ui.view.AudioDeviceView;
import com.pridarix.ui.view.HackyViewPager;
import com.pridarix.ui.view.MusicRotateView;
import com.pridarix.ui.view.OverscrollHackyViewPager;
import com.pridarix.ui.view.SimpleChatListView;
import com.pridarix.ui.view.TalkingView;
import com.pridarix.ui.widget.popup.MemberListPopup;
import com.pridarix.ui.widget.popup.MoreMenuPopup;
import com.pridarix.ui.widget.popup.SharingPopup;
import com.obvora.event.BaseEvent;
import com.obvora.event.ModelArrayEvent;
import com.obvora.event.NoticeEvent;
import com.obvora.event.PlainEvent;
import com.obvora.event.SignalEvent;
import com.obvora.event.user.SilentModelEvent;
import com.obvora.model.Attendee;
import com.obvora.model.VolumeSample;
import com.obvora.model.call.VoipCallSession;
import com.obvora.model.conference.SessionManager;
import com.obvora.model.z.StatusContent;
import com.obvora.model.z.TextContent;
import com.obvora.model.sharing.SharingFile;
import com.fenlanix.voip.video.VoIPCameraPreview;
import com.fenlanix.voip.video.VoIPVideoLayout;

import app.logging.LogUtils;
import app.logging.NetworkUtils;
import app.logging.ScreenUtils;
import app.net.callback.ActionResultCallback;
import app.notify.CrashLogger;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Handles clicks on its own controls plus tap and zoom callbacks from the viewer fragments;
 * conferenceInfo, argument, activity and tag are not declared here and come from
 * BaseConferenceRoomActivity.
 */
public class ConferenceFullSreenActivity extends BaseConferenceRoomActivity implements View.OnClickListener, BaseViewerFragment.OnTapListener, BaseViewerFragment.OnZoomListener {
    /**
     * True when the remote video should fill the screen and the viewer shrink to the corner; it
     * starts from the "video_fullscreen" extra and is rewritten by taps, sharing end and track
     * removal.
     */
    private boolean fullscreenVideo;

    /**
     * Inner pager that holds the adapter; it is taken from viewerPager's overscroll view in
     * initViews, so it is null before that.
     */
    private ViewPager viewerInnerPager;
    private OverscrollHackyViewPager viewerPager;
    private DocumentPagerAdapter viewerAdapter;
    private VoIPVideoLayout remoteVideoLayout;
    private VoIPCameraPreview localCameraPreview;

    /**
     * Guards currentFile and switchingViewer between onPageUpdated and
     * pageListener.onPageSelected.
     */
    private final Object sessionLock = new Object();
    /**
     * True only while onPageUpdated moves the pager itself, so the resulting onPageSelected is
     * ignored instead of being sent back to the conference as a page request.
     */
    private boolean switchingViewer = false;
    // 组件
    private TextView mutedLabel;
    private TextView pageIndicator;
    private AudioDeviceView audioDeviceView;
    private TalkingView talkingView;
    private View waitingView;
    private TextView fileNameView;
    private View controlsTop;
    private View controlsBottom;
    private ImageButton micButton;
    private ImageButton cameraToggleButton;
    private View networkIcon;
    private ImageButton rotateButton;
    private MusicRotateView musicRotateView;
    private SimpleChatListView chatList;
    // 屏幕尺寸
    private int screenWidth = 0;
    /**
     * Both sizes are 0 until initViews reads the screen size; onConfigurationChanged refreshes
     * them, and buildLayoutParams and every preview size derive from them.
     */
    private int screenHeight = 0;
    /**
     * Registered in onCreate and unregistered in onDestroy; each connectivity change refreshes the
     * Wi-Fi icon.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                updateNetworkIndicator();
            }
        }
    };
    /**
     * Schedules hideControlsTask; toggleControls removes pending posts before adding new ones.
     */
    private Handler handler = new Handler();

    /**
     * Last file shown by onPageUpdated; while it is null the page listener ignores page changes.
     */
    private SharingFile currentFile;

    /**
     * Non-null only while the popup is open, because the dismiss listener clears it; onPageUpdated
     * refreshes it only in that case.
     */
    private SharingPopup sharingPopup;

    private MoreMenuPopup moreMenu = null;

    /**
     * Tracks whether the top and bottom bars are showing, so hideControlsTask and toggleControls
     * know which way to switch.
     */
    private boolean controlsVisible = true;

    /**
     * Puts the conference argument bundle and the fullscreen flag on the intent and starts for a
     * result; a null options object starts with no transition bundle.
     */
    public static void start(Activity activity, ConferenceArgument argument, androidx.core.app.ActivityOptionsCompat options, boolean fullscreenVideo, int requestCode) {
        Intent intent = new Intent(activity, ConferenceFullSreenActivity.class);
        Bundle extras = BaseConferenceRoomActivity.createArgumentBundle(argument);
        intent.putExtras(extras);
        intent.putExtra("video_fullscreen", fullscreenVideo);
        androidx.core.app.ActivityCompat.startActivityForResult(activity, intent, requestCode, options != null ? options.toBundle() : null);
    }

    /**
     * With the camera on, the preview is laid out again, using rotation 0 for a portrait request
     * and 270 for anything else. The two surfaces are then rebuilt for the new screen size.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        LogUtils.logDebug(tag, "onConfigurationChanged " + config.orientation);
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            LogUtils.logDebug(tag, "竖屏");
        }
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LogUtils.logDebug(tag, "横屏");
        }
        if (conferenceInfo.isCameraOn()) {
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {//竖屏
                layoutLocalPreview(0);
            } else {//横屏
                layoutLocalPreview(270);
            }
        }
        // Read before the sizes are refreshed, because the comparison must use the width the
        // layout was built with. Example: in portrait at 1080x1920 a 1080-wide video counts as
        // full; after rotating, the video is rebuilt as 1920x1080 and the viewer as the corner
        // window.
        boolean videoFull = remoteVideoLayout.getLayoutParams().width == screenWidth;
        // 刷新屏幕尺寸
        Point size = ScreenUtils.getScreenSize(activity);
        screenWidth = size.x;
        screenHeight = size.y;

        // 重新调整远程视图尺寸
        remoteVideoLayout.setLayoutParams(buildLayoutParams(videoFull));
        // 更新查看页布局
        viewerPager.setLayoutParams(buildLayoutParams(!videoFull));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views, the receiver and the EventBus subscription are set up only when the arguments
        // are readable.
        if (readArgumentFromIntent()) {
            Intent intent = getIntent();
            if (intent != null) {
                // The extra defaults to false, so the viewer starts large unless the caller asked
                // for full-screen video.
                fullscreenVideo = intent.getBooleanExtra("video_fullscreen", false);
            }
            setContentView(R.layout.activity_conference_fullscreen);

            // The conference is looked up by the argument's id; if it is missing the activity
            // finishes before any view, receiver or EventBus registration is set up.
            conferenceInfo = SessionManager.getInstance().getConference(argument.getConferenceId());
            if (conferenceInfo == null) {
                finish();
                return;
            }
            // 初始化视图
            initViews();
            // 设置网络变化广播接收器
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver, filter);
            // 注册事件总线
            EventBus.getDefault().register(this);

            // 如果已经有远程流, 则显示视图
            conferenceInfo.setTrackListener(trackListener);
            conferenceInfo.setRemoteLayout(remoteVideoLayout);

            if (conferenceInfo.hasRemoteViews()) {
                // 不再显示默认壁纸
                waitingView.setVisibility(View.GONE);

                boolean showFullscreenVideo = fullscreenVideo;
                // An empty host name forces full-screen video even when the extra asked for the
                // viewer to be large.
                if (!showFullscreenVideo && TextUtils.isEmpty(conferenceInfo.getHostName())) {
                    showFullscreenVideo = true;
                }
                remoteVideoLayout.setLayoutParams(buildLayoutParams(showFullscreenVideo));
                viewerPager.setLayoutParams(buildLayoutParams(!showFullscreenVideo));
                // The full-screen surface is left behind and the small one is brought to the
                // front, so the corner window stays visible on top.
                if (showFullscreenVideo) {
                    viewerPager.bringToFront();
                } else {
                    remoteVideoLayout.bringToFront();
                }
                remoteVideoLayout.setVisibility(View.VISIBLE);
            }
            // The preview is null before KitKat, because initCameraPreview only runs on KitKat and
            // later.
            conferenceInfo.setCameraPreview(localCameraPreview);
            // 初始化控件
            refreshControls();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // AirPlay is stopped first, then the bus subscription and the receiver are released; a
        // failed unregister is logged rather than thrown.
        stopAirPlay();
        // 注销事件总线
        EventBus.getDefault().unregister(this);
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
    }

    /**
     * Sizes the preview from a quarter of the shorter screen side with a 16:9 ratio. Example:
     * 1080x1920 gives min 270 and max 480. Rotation 0 makes it 270x480 at the top right, 10 px
     * below the status bar; any other rotation makes it 480x270 at the bottom left with 10 px
     * margins.
     */
    private void layoutLocalPreview(int rotation) {
        int min = Math.min(screenHeight, screenWidth) / 4;
        int max = min * 16 / 9;
        RelativeLayout.LayoutParams paramsZoomedIn;
        if (rotation == 0) {
            paramsZoomedIn = new RelativeLayout.LayoutParams(min,  max);
            paramsZoomedIn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            paramsZoomedIn.rightMargin = 10;
            // 随本地相机预览视图一起插入到视图层级根部时, 相对父级视图的上边界位于状态栏下方
            // 顶部增加10px边,不能紧贴状态栏
            paramsZoomedIn.topMargin = ScreenUtils.getStatusBarHeight(activity) + 10;
        } else {
            paramsZoomedIn = new RelativeLayout.LayoutParams(max,  min);
            paramsZoomedIn.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            paramsZoomedIn.leftMargin = 10;
            paramsZoomedIn.bottomMargin = 10;
        }
        localCameraPreview.updateScreenSize();
        // The layout is applied only when the camera opens at this rotation; if it fails to open,
        // the preview is hidden.
        if (conferenceInfo.openCamera(rotation)) {
            localCameraPreview.setLayoutParams(paramsZoomedIn);
            localCameraPreview.bringToFront();
        } else {
            localCameraPreview.setVisibility(View.GONE);
        }
    }

    /**
     * isSpeakerOn decides the direction. When it is true, the method calls setSpeakerphone(false)
     * and shows the mic-on icon. The muted label stays, with a toast, while the self member has an
     * active device. Otherwise the method calls setSpeakerphone(true), shows the mic-off icon and
     * the label.
     */
    private void toggleMute() {
        // 如果已经静音, 则恢复静音, 否则静音, 恢复麦克风音量
        if (conferenceInfo.isSpeakerOn()) {
            audioDeviceView.showMicUnmuted();
            conferenceInfo.setSpeakerphone(false);
            micButton.setImageResource(R.drawable.ic_mic_on);
            Attendee self = conferenceInfo.getSelfMember();
            if (self != null && self.hasActiveDevice()) {
                Toast.makeText(activity, "已被主持人静音，暂不能发言", Toast.LENGTH_SHORT).show();
            } else {
                mutedLabel.setVisibility(View.GONE);
            }
        } else {
            audioDeviceView.showMicMuted();
            mutedLabel.setVisibility(View.VISIBLE);

            conferenceInfo.setSpeakerphone(true);
            micButton.setImageResource(R.drawable.ic_mic_off);
        }
    }

    protected void updateNetworkIndicator() {
        // A broadcast can arrive before initViews binds the icon, hence the null check. INVISIBLE
        // rather than GONE keeps the icon's space in the bar.
        if (networkIcon != null) {
            if (NetworkUtils.isWifiConnected(this)) {
                networkIcon.setVisibility(View.VISIBLE);
            } else {
                networkIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onSharingStart() {
        viewerAdapter.reset();
        pageIndicator.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void showCameraDisabledToast() {
        super.showCameraDisabledToast();
        // The camera button was disabled when it was clicked, so it must be enabled again when the
        // camera is refused.
        cameraToggleButton.setEnabled(true);
    }

    @Override
    protected void onCameraPermitted() {
        // Enables the button again, then either lays out an already active camera or asks the
        // conference to share it. The callback lays out the preview only if the camera is active
        // on completion, and shows a toast on failure.
        cameraToggleButton.setEnabled(true);
        if (conferenceInfo.isCameraActive()) {
            // 显示界面
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {//竖屏
                layoutLocalPreview(0);
            } else {//横屏
                layoutLocalPreview(270);
            }
        } else {
            // 发起拍摄
            ActionResultCallback callback = new ActionResultCallback() {
                @Override
                public void onComplete() {
                    if (conferenceInfo.isCameraActive()) {
                        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {//竖屏
                            layoutLocalPreview(0);
                        } else {//横屏
                            layoutLocalPreview(270);
                        }
                    }
                }
                @Override
                public void onFailure(int statusCode, int errorCode, String reason) {
                    showToastMessage("无权共享视频");
                }
            };
            conferenceInfo.shareCamera(callback);
        }
    }

    /**
     * Brings every control in line with the conference state: the mic icon (isSpeakerOn true shows
     * mic-off), the sharing preview, the rotating view, and the muted label, which is hidden with
     * GONE.
     */
    protected void refreshControls() {
        if (conferenceInfo.isSpeakerOn()) {
            micButton.setImageResource(R.drawable.ic_mic_off);
        } else {
            micButton.setImageResource(R.drawable.ic_mic_on);
        }
        // 刷新共享文件列表
        refreshSession();
        // 更新音频播放状态
        updateRotateState();
        // 更新禁音禁言状态
        updateMutedLabel(conferenceInfo.getSelfMember(), View.GONE);
    }

    /**
     * A muted device reads 被静音, else a closed microphone 已关麦; otherwise the label takes
     * hiddenVisibility.
     */
    private void updateMutedLabel(Attendee self, int hiddenVisibility) {
        // refreshControls passes GONE while the SignalEvent handler passes INVISIBLE, so after a
        // member change a hidden label keeps its space.
        if (self != null && self.hasActiveDevice()) {
            mutedLabel.setText("被静音");
            mutedLabel.setVisibility(View.VISIBLE);
        } else if (conferenceInfo.isSpeakerOn()) {
            mutedLabel.setText("已关麦");
            mutedLabel.setVisibility(View.VISIBLE);
        } else {
            mutedLabel.setVisibility(hiddenVisibility);
        }
    }

    /**
     * Binds the views and wires their listeners. viewerPager must be bound before its inner pager
     * is taken, and the screen size is read before initCameraPreview sizes the preview from it.
     * The 5-second hide timer is posted at the end.
     */
    protected void initViews() {
        chatList = findViewById(R.id.list_chat);
        musicRotateView = findViewById(R.id.view_rotate);
        // Tapping the rotating view opens the member list anchored at the top of the root
        // container.
        musicRotateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View anchorView = findViewById(R.id.CONTAINER_MASK);
                MemberListPopup memberListPopup = new MemberListPopup(activity, conferenceInfo);
                memberListPopup.showAt(anchorView, Gravity.TOP, 0, 0);
            }
        });

        mutedLabel = findViewById(R.id.label_muted);
        // The label, the waiting view, the viewer and the remote video all start hidden; later
        // sharing, track and member callbacks reveal them.
        mutedLabel.setVisibility(View.INVISIBLE);
        talkingView = (TalkingView)findViewById(R.id.view_talking);
        waitingView = findViewById(R.id.view_waiting);
        waitingView.setVisibility(View.INVISIBLE);
        waitingView.setOnClickListener(this);

        fileNameView = findViewById(R.id.text_viewer_filename);
        fileNameView.setOnClickListener(this);
        pageIndicator = findViewById(R.id.text_filepage);
        audioDeviceView = findViewById(R.id.image_audio_device);

        controlsTop = findViewById(R.id.layout_controls_top);
        controlsBottom = findViewById(R.id.layout_controls_bottom);
        findViewById(R.id.button_back).setOnClickListener(this);
        findViewById(R.id.button_menu).setOnClickListener(this);

        networkIcon = findViewById(R.id.icon_activity_network_wifi);
        networkIcon.setOnClickListener(this);
        micButton = findViewById(R.id.button_mic);
        micButton.setOnClickListener(this);
        cameraToggleButton = findViewById(R.id.button_camera_toggle);
        cameraToggleButton.setOnClickListener(this);

        // 文件查看器
        viewerPager = findViewById(R.id.layout_viewer);
        viewerPager.setVisibility(View.GONE);
        viewerPager.setLayoutParams(buildLayoutParams(!fullscreenVideo));
        // The inner pager is read when the overscroll fires, not when the listener is created, so
        // it may still be null here. Single-page content shows no toast.
        viewerPager.setOnHorizontalOverscrollListener(new OverscrollContainer.OnHorizontalOverscrollListener() {
            @Override
            public void onOverscrollEnd() {
                // The end-of-document and start-of-document toasts appear only when the inner
                // pager holds more than one child view.
                if (viewerInnerPager.getChildCount() > 1) {
                    showToastMessage("当前已是尾页");
                }
            }
            @Override
            public void onOverscrollStart() {
                if (viewerInnerPager.getChildCount() > 1) {
                    showToastMessage("当前已是首页");
                }
            }
        });

        viewerInnerPager = viewerPager.getOverscrollView();

        // Both the page margin of 8 and the listener are set once here; page selections then reach
        // pageListener.
        viewerAdapter = new DocumentPagerAdapter(getSupportFragmentManager(), true);
        viewerInnerPager.setAdapter(viewerAdapter);
        viewerInnerPager.setPageMargin(8);
        viewerInnerPager.addOnPageChangeListener(pageListener);

        rotateButton = findViewById(R.id.button_rotate);
        rotateButton.setOnClickListener(this);

        // 屏幕尺寸
        Point size = ScreenUtils.getScreenSize(activity);
        screenWidth = size.x;
        screenHeight = size.y;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            initCameraPreview();
        }

        remoteVideoLayout = findViewById(R.id.video_remote_layout);
        remoteVideoLayout.setVisibility(View.GONE);
        remoteVideoLayout.setLayoutParams(buildLayoutParams(fullscreenVideo));
        remoteVideoLayout.setClickable(true);
        // A tap on full-width video toggles the controls. A tap on the corner video promotes it to
        // full screen, shrinks the viewer to the corner and brings the viewer to the front.
        remoteVideoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (remoteVideoLayout.getWidth() == screenWidth) {
                    toggleControls();
                } else {
                    fullscreenVideo = true;
                    remoteVideoLayout.setLayoutParams(buildLayoutParams(fullscreenVideo));
                    viewerPager.setLayoutParams(buildLayoutParams(!fullscreenVideo));
                    viewerPager.bringToFront();
                }
            }
        });

        // 延迟5秒后隐藏工具栏
        handler.postDelayed(hideControlsTask, 5000);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void initCameraPreview() {
        // Created with the application context and added last to the root container, so it is
        // drawn above the children added before it.
        localCameraPreview = new VoIPCameraPreview(getApplicationContext());
        // 随本地相机预览视图一起插入到视图层级根部时, 相对父级视图的上边界位于状态栏下方
        int min = Math.min(screenHeight, screenWidth) / 4;
        int max = min * 16 / 9;
        RelativeLayout.LayoutParams mirrorParams = new RelativeLayout.LayoutParams(min, max);
        mirrorParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mirrorParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mirrorParams.rightMargin = 10;
        // 随本地相机预览视图一起插入到视图层级根部时, 相对父级视图的上边界位于状态栏下方
        // 顶部增加10px边,不能紧贴状态栏
        mirrorParams.topMargin = ScreenUtils.getStatusBarHeight(activity) + 10;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The "cameraView" transition name lets a shared-element transition, passed through
            // start's options, match this view.
            localCameraPreview.setTransitionName("cameraView");
        }
        // Visible only if the camera is already on when the activity opens.
        localCameraPreview.setVisibility(conferenceInfo.isCameraOn() ? View.VISIBLE : View.GONE);
        localCameraPreview.setLayoutParams(mirrorParams);
        localCameraPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shrinks toward three quarters of the screen; 1080x1920 gives 810x1440.
                localCameraPreview.shrinkToSize(screenWidth * 3 / 4, screenHeight * 3 / 4);
            }
        });
        // Flip switches the camera. Zoom centres the preview at 3/4 of the screen and shows its
        // controls. Close shuts the camera. Minimize hides the controls and returns the preview to
        // the top-right corner size.
        localCameraPreview.setOnCameraControl(new VoIPCameraPreview.CameraControlListener() {
            @Override
            public void onFlipFinished() {
                // 纯切换摄像头
                conferenceInfo.switchCamera();
            }
            @Override
            public void onZoomFinished() {
                // 缩放为屏幕的3/4大小, 居中
                int width = screenWidth * 3 / 4;
                int height = screenHeight * 3 / 4;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                localCameraPreview.setLayoutParams(params);
                // Translations are reset so an earlier drag offset does not push the centred
                // preview off centre.
                localCameraPreview.setTranslationY(0);
                localCameraPreview.setTranslationX(0);
                localCameraPreview.setControlsVisible(true);
            }
            @Override
            public void onCloseRequested() {
                conferenceInfo.closeCamera();
            }
            @Override
            public void onMinimizeRequested() {
                localCameraPreview.setControlsVisible(false);

                int min = Math.min(screenHeight, screenWidth) / 4;
                int max = min * 16 / 9;
                RelativeLayout.LayoutParams paramsZoomedIn = new RelativeLayout.LayoutParams(min,  max);
                paramsZoomedIn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                paramsZoomedIn.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                paramsZoomedIn.rightMargin = 10;
                // 随本地相机预览视图一起插入到视图层级根部时, 相对父级视图的上边界位于状态栏下方
                // 顶部增加10px边,不能紧贴状态栏
                paramsZoomedIn.topMargin = ScreenUtils.getStatusBarHeight(activity) + 10;

                localCameraPreview.setLayoutParams(paramsZoomedIn);
            }
        });

        RelativeLayout container = findViewById(R.id.CONTAINER_MASK);
        container.addView(localCameraPreview);
    }

    protected void refreshSession() {
        // Loads the sharing preview for the current host, passing this activity as the receiver of
        // the result.
        conferenceInfo.loadSharingPreview(conferenceInfo.getHostName(), this);
    }

    /**
     * Only a HackyViewPager can be locked; members who cannot control the sharing are locked so
     * they cannot swipe pages.
     */
    protected void setViewerLocked(final boolean canControl) {
        if (viewerPager.getOverscrollView() instanceof HackyViewPager) {
            ((HackyViewPager)viewerPager.getOverscrollView()).setLocked(!canControl);
        }
    }

    @Override
    public void onPageUpdated(SharingFile file, ArrayList<String> imageFiles, final int pageNumber) {
        LogUtils.logInfo(tag, "onDisplayViewer: isRemoteVideoInUse " + conferenceInfo.hasOtherVideoSource());
        viewerPager.setVisibility(View.VISIBLE);

        boolean showFullscreenVideo = fullscreenVideo;
        if (!conferenceInfo.hasOtherVideoSource()) {
            showFullscreenVideo  = false;
        }
        viewerPager.setLayoutParams(buildLayoutParams(!showFullscreenVideo));
        remoteVideoLayout.setLayoutParams(buildLayoutParams(showFullscreenVideo));
        if (showFullscreenVideo) {
            viewerPager.bringToFront();
        } else {
            remoteVideoLayout.bringToFront();
        }

        synchronized (sessionLock) {
            switchingViewer = true;

            currentFile = file;

            viewerAdapter.setData(file.getDocId(), imageFiles);
            setViewerLocked(conferenceInfo.canControl());
            // ViewPager dispatches onPageSelected synchronously here. Java monitors are reentrant,
            // so the listener can enter the lock on this thread, and it sees switchingViewer as
            // true and returns.
            viewerInnerPager.setCurrentItem(pageNumber);

            switchingViewer = false;

            fileNameView.setText(file.getFileName());
            // The counter is one-based: pageNumber 0 of a 12-page file reads "1/12". It is hidden
            // for image files.
            pageIndicator.setText(String.format("%d/%d", pageNumber + 1, file.getFilePages()));
            pageIndicator.setVisibility(LocalFileBrowser.isImageExtension(file.getFileType()) ? View.GONE : View.VISIBLE);
            waitingView.setVisibility(View.GONE);

            if (moreMenu != null) {
                moreMenu.setCurrentFile(currentFile);
            }

            if (sharingPopup != null) {
                sharingPopup.setFiles(conferenceInfo.getSharingFiles(), conferenceInfo.getHostName());
            }
        }
    }

    @Override
    protected void onAirPlayFound() {
        // When an AirPlay target is found, the document viewer is what gets mirrored.
        mirrorView(viewerPager);
    }

    @Override
    public void onSharingEnd() {
        // The waiting view returns only if no other video source is shown. The video is then made
        // full screen, since the viewer is gone.
        viewerAdapter.reset();
        pageIndicator.setVisibility(View.INVISIBLE);

        LogUtils.logInfo(tag, "onEmptyViewer: isRemoteVideoInUse " + conferenceInfo.hasOtherVideoSource());
        if (!conferenceInfo.hasOtherVideoSource()) {
            waitingView.setVisibility(View.VISIBLE);
        }
        viewerPager.setVisibility(View.GONE);

        fullscreenVideo = true;
        remoteVideoLayout.setLayoutParams(buildLayoutParams(true));
    }

    @Override
    public void onClick(View view) {
        // The camera button is disabled during its action. Closing enables it again at once.
        // Opening leaves it disabled until onCameraPermitted or showCameraDisabledToast enables
        // it.
        switch (view.getId()) {
            case R.id.button_menu:
                showMoreMenu(view);
                break;
            case R.id.button_back:
                onBackPressed();
                break;
            case R.id.text_viewer_filename:
                showSharingPopup(view);
                break;
            case R.id.view_waiting:
                toggleControls();
                break;
            case R.id.icon_activity_network_wifi:
                startAirPlay();
                break;
            case R.id.button_rotate:
                // Any requested orientation other than portrait, including unspecified, switches
                // to portrait.
                if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {//竖屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            case R.id.button_camera_toggle:
                view.setEnabled(false);
                if (conferenceInfo.isCameraOn()) {
                    conferenceInfo.closeCamera();
                    view.setEnabled(true);
                } else {
                    requestCameraPermission();
                }
                break;
            case R.id.button_mic:
                toggleMute();
                break;
        }
    }

    @Override
    public void onZoom(View view) {
        // Mirrors whichever view the viewer fragment reports as zoomed.
        mirrorView(view);
    }

    @Override
    public void onTap() {
        // A tap on the full-width viewer toggles the controls. A tap on the corner viewer makes it
        // full screen and puts the video in the corner on top.
        if (viewerPager.getWidth() == screenWidth) {
            toggleControls();
        } else {
            fullscreenVideo = false;
            viewerPager.setLayoutParams(buildLayoutParams(!fullscreenVideo));
            remoteVideoLayout.setLayoutParams(buildLayoutParams(fullscreenVideo));
            remoteVideoLayout.bringToFront();
        }
    }

    /**
     * Pending hides are removed first so an older timer cannot hide bars that were just shown.
     * Hiding is posted at once; showing starts a new 5-second timer.
     */
    private void toggleControls() {
        handler.removeCallbacks(hideControlsTask);
        if (controlsVisible) {
            handler.post(hideControlsTask);
        } else {
            controlsTop.setVisibility(View.VISIBLE);
            controlsBottom.setVisibility(View.VISIBLE);
            controlsVisible = true;
            handler.postDelayed(hideControlsTask, 5000);
        }
    }

    /**
     * The popup keeps the orientation it was built with. It is reused while open and rebuilt after
     * it is dismissed, because dismissal clears moreMenu.
     */
    private void showMoreMenu(View anchorView) {
        if (moreMenu == null) {
            moreMenu = new MoreMenuPopup(activity, conferenceInfo, getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        moreMenu.setCurrentFile(currentFile);
        moreMenu.showAtAnchor(anchorView);
        moreMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                moreMenu = null;
            }
        });
        moreMenu.setOnMenuItemListener(new MoreMenuPopup.OnMenuItemListener() {
        });
    }

    private void showSharingPopup(View anchor) {
        // 列表
        if (sharingPopup == null) {
            // The selection handler calls getMemberInfo with the file's docId only for
            // isHostOrSelf, and only when that docId differs from the current host name.
            sharingPopup = new SharingPopup(activity, new SharingPopup.OnFileSelectedListener() {
                @Override
                public void onFileSelected(SharingFile file) {
                    if (conferenceInfo.isHostOrSelf() && !TextUtils.equals(file.getDocId(), conferenceInfo.getHostName())) {
                        conferenceInfo.getMemberInfo(file.getDocId(), null);
                    }
                }
            });
        }
        sharingPopup.setFiles(conferenceInfo.getSharingFiles(), conferenceInfo.getHostName());
        sharingPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                sharingPopup = null;
            }
        });
        sharingPopup.showAsDropDown(anchor);
    }

    private Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            // Does nothing if the bars are already hidden. INVISIBLE keeps their layout space, so
            // the content does not jump.
            if (controlsVisible) {
                controlsTop.setVisibility(View.INVISIBLE);
                controlsBottom.setVisibility(View.INVISIBLE);
                controlsVisible = false;
            }
        }
    };


//    -------------------------------------页码滚动事件------------------------------------------
    private PageChangeListener pageListener = new PageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            synchronized (sessionLock) {
                if (currentFile == null || switchingViewer) {
                    return;
                }
                if (conferenceInfo.canControl()) {
                    if (LocalFileBrowser.isImageExtension(currentFile.getFileType())) {
                        ArrayList<SharingFile> files = conferenceInfo.getSharingFiles();
                        ArrayList<String> images = new ArrayList<>();
                        HashMap<String, SharingFile> mapping = new HashMap<>();
                        // Pager positions follow the image files in sharing order. Example: for
                        // [a.pdf, b.jpg, c.png], position 1 picks c.png. Two files with the same
                        // URL map to the later one.
                        for (SharingFile file : files) {
                            if (LocalFileBrowser.isImageExtension(file.getFileType())) {
                                images.add(file.getFileUrl());
                                mapping.put(file.getFileUrl(), file);
                            }
                        }
                        final SharingFile file = mapping.get(images.get(position));
                        conferenceInfo.getMemberInfo(file.getDocId(), null);
                    } else {
                        conferenceInfo.scheduleDelayedRequest(currentFile.getSequenceNumber(), position + 1, null);
                    }
                } else {
                    pageIndicator.setText(String.format("%d/%d", position + 1, currentFile.getFilePages()));
                }

                mirrorView(viewerPager);
            }
        }
    };

//    -----------------------------------视频轨道事件--------------------------------------------
    private VoipCallSession.VideoTrackListener trackListener = new VoipCallSession.VideoTrackListener() {
        // Uses the same layout choice as onCreate: full-screen video if requested or if there is
        // no host name. The small surface is brought to the front.
        @Override
        public void onTrackAdded(long streamId) {
            // 不再显示默认壁纸
            waitingView.setVisibility(View.GONE);

            boolean showFullscreenVideo = fullscreenVideo;
            if (!showFullscreenVideo && TextUtils.isEmpty(conferenceInfo.getHostName())) {
                showFullscreenVideo = true;
            }
            LogUtils.logInfo(tag, "onAddTrack w " + screenWidth + ", h " + screenHeight);
            remoteVideoLayout.setLayoutParams(buildLayoutParams(showFullscreenVideo));
            viewerPager.setLayoutParams(buildLayoutParams(!showFullscreenVideo));

            if (showFullscreenVideo) {
                viewerPager.bringToFront();
            } else {
                remoteVideoLayout.bringToFront();
            }
            remoteVideoLayout.setVisibility(View.VISIBLE);
        }
        @Override
        public void onTrackRemoved(long streamId) {
            // The video stays while any remote view remains. After the last one goes, the video is
            // hidden and the viewer returns to full screen.
            if (conferenceInfo.hasRemoteViews()) {
                return;
            }
            LogUtils.logInfo(tag, "onRemoveTrack video GONE");
            // 视频窗口隐藏
            fullscreenVideo = false;
            remoteVideoLayout.setVisibility(View.GONE);
            remoteVideoLayout.setLayoutParams(buildLayoutParams(fullscreenVideo));
            viewerPager.setLayoutParams(buildLayoutParams(!fullscreenVideo));
        }
    };

    /**
     * Full screen uses the cached screen size. The corner window is a third of the shorter side
     * wide with a 4:3 ratio, at the bottom left with 10 px margins. Example: 1080x1920 gives
     * 360x270.
     */
    private FrameLayout.LayoutParams buildLayoutParams(boolean fullscreen) {
        FrameLayout.LayoutParams layoutParams;
        if (fullscreen) {
            layoutParams = new FrameLayout.LayoutParams(screenWidth, screenHeight);
        } else {
            int min = Math.min(screenWidth, screenHeight) / 3;
            layoutParams = new FrameLayout.LayoutParams(min, min * 3 / 4);
            layoutParams.gravity = Gravity.BOTTOM | Gravity.START;
            layoutParams.leftMargin = 10;
            layoutParams.bottomMargin = 10;
        }
        return layoutParams;
    }

    private void updateRotateState() {
        // The rotating view animates only while recording is active.
        if (conferenceInfo.isRecordingActive()) {
            musicRotateView.start();
        } else {
            musicRotateView.stop();
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(BaseEvent event) {
        if (event instanceof SignalEvent) {
            // 成员状态更改
            Attendee member = conferenceInfo.getSelfMember();
            if (member == null) {
                finish();
                return;
            }
            updateMutedLabel(member, View.INVISIBLE);
        } else if (event instanceof PlainEvent) {
            refreshSession();
            updateRotateState();
        } else if (event instanceof NoticeEvent) {
            // 更新共享内容
            refreshSession();
        } else if (event instanceof ModelArrayEvent) {
            ModelArrayEvent modelArrayEvent = (ModelArrayEvent) event;
            int count = modelArrayEvent.getModels().length;

            // Speaker labels are joined with "、" and followed by a count-dependent suffix: [A]
            // gives "A在发言", and [A, B] gives "A、B等人在发言". An empty array gives "", which hides the
            // view.
            StringBuilder talking = new StringBuilder();
            if (count > 0) {
                VolumeSample[] samples = modelArrayEvent.getModels();
                talking.append(samples[0].getLabel());
                for (int i = 1; i < count; i++) {
                    talking.append("、" + samples[i].getLabel());
                }
                talking.append(count == 1 ? "在发言" : "等人在发言");
            }
            final String talkingInfo = talking.toString();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (talkingView != null) {
                        talkingView.setTalkingInfo(talkingInfo);
                        talkingView.setVisibility(TextUtils.isEmpty(talkingInfo) ? View.GONE : View.VISIBLE);
                    }
                }
            });
        } else if (event instanceof SilentModelEvent) {
            SilentModelEvent modelEvent = (SilentModelEvent) event;
            String subject = modelEvent.model.getType();
            // Text, image and event messages are appended to the chat list; an event is shown only
            // when its status is 1, and other types are dropped.
            if (TextUtils.equals(subject, "txt")) {
                String content = modelEvent.model.getNickname() + ": " + ((TextContent) modelEvent.model.getContent()).getText();
                chatList.addMessage(content);
            } else if (TextUtils.equals(subject, "img")) {
                String content = modelEvent.model.getNickname() + ": [图片]";
                chatList.addMessage(content);
            } else if (TextUtils.equals(subject, "event")) {
                StatusContent statusContent = (StatusContent) modelEvent.model.getContent();
                if (statusContent.getStatus() == 1) {
                    String content = modelEvent.model.getNickname() + ": [申请发言]";
                    chatList.addMessage(content);
                }
            }
        }
    }
}
