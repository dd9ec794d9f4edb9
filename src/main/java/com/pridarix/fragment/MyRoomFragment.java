/*
 * Shows the signed-in user's conference room: cover, name, number, counters for schedules,
 * followers, playbacks and history, and a header card for the room's current or scheduled
 * conference. roomModel is built once from the session user's room name. onStart draws it at once
 * and then calls requestRoomInfo, whose callback redraws through updateViews. The more button
 * opens a menu to change the cover or edit the room. A cover change runs as a chain of results:
 * the image picker (0x0100), then ConferenceRoomCoverChangeActivity (0x0300), then an upload of
 * coverPath and an update of the room logo. Entering a conference first asks for the microphone
 * permission under request code 546.
 */
package com.pridarix.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pridarix.BaseFragment;
import com.pridarix.LoadableFragment;
import com.pridarix.R;
import com.pridarix.model.ConferenceArgument;
import com.pridarix.model.ConferenceDetail;
import com.pridarix.ui.ConferenceRoomCoverChangeActivity;
import com.pridarix.ui.MainTabActivity;
import com.pridarix.ui.conference.ConferenceMainTabActivity;
import com.pridarix.ui.conference.room.ConfRoomCreateActivity;
import com.pridarix.ui.conference.room.ConferenceHistoryListActivity;
import com.pridarix.ui.conference.room.ConferencePlaybackListActivity;
import com.pridarix.ui.conference.room.ConferenceResultForOwnerActivity;
import com.pridarix.ui.conference.room.ConferenceRoomEditorActivity;
import com.pridarix.ui.conference.room.ConferenceScheduleListActivity;
import com.pridarix.ui.conference.room.FollowerActivity;
import com.pridarix.ui.view.ObservableScrollView;
import com.pridarix.ui.view.RoomItemView;
import com.pridarix.ui.view.room.MyRoomHeaderView;
import com.pridarix.ui.widget.dialog.LoadingDialog;
import com.pridarix.util.ImageLoader;
import com.multi.imageselector.MultiImageSelectorActivity;
import com.multi.imageselector.util.ImageFileCreator;
import com.obvora.model.ConferenceBuilder;
import com.obvora.model.conference.SessionManager;

import app.net.callback.SessionAwareCallback;
import app.net.callback.SessionEndCallback;
import app.notify.CrashLogger;
import app.logging.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 预约、历史、回放、关注、创建会议
 */
public class MyRoomFragment extends LoadableFragment implements View.OnClickListener {

    /**
     * Built once in onCreateView and shared by every view update, click handler and upload step.
     */
    private ConferenceDetail roomModel;

    private ObservableScrollView scrollView;
    private ImageView coverImage;
    private TextView titleView;
    private ImageButton moreButton;

    private View emptyView;

    private MyRoomHeaderView headerView;
    private TextView nameText, numberText;
    private View createRoomButton;

    private RoomItemView scheduleItem;
    private RoomItemView followerItem;
    private RoomItemView playbackItem;
    private RoomItemView historyItem;

    /**
     * Image file path made when the cover menu item is picked; it is passed to the cover-change
     * activity and later uploaded and deleted, so it must stay set between the two activity
     * results.
     */
    private String coverPath;
    /**
     * Tested by requestRoomInfo, cleared in its callback and in onStart.
     */
    private boolean loading = false;

    /**
     * On API 21 and later uses the getDrawable overload that takes a theme, passing null; older
     * levels use the single-argument form.
     */
    private Drawable loadDrawable(int drawableId) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getResources().getDrawable(drawableId, null);
        }
        //noinspection deprecation
        return getResources().getDrawable(drawableId);
    }


    private void showCoverMenu(View anchorView) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), anchorView);
        // Item ids 273 and 512 are matched again in the click listener, so they must change
        // together.
        popupMenu.getMenu().add(0, 273, 0, "更换会议室封面");
        popupMenu.getMenu().add(0, 512, 0, "编辑");
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 273) {
                    //选择图片
                    coverPath = ImageFileCreator.createImageFile(getActivity()).getAbsolutePath();
                    MultiImageSelectorActivity.startForResult(getActivity(), MyRoomFragment.this, 0x0100);
                } else if (item.getItemId() == 512) {
                   //编辑会议室信息
                    ConferenceRoomEditorActivity.start(getActivity(), roomModel.getRoomId(), roomModel.getName(), roomModel.getSubject());
                }
                // Returning false reports the click as not consumed; both actions have already
                // started.
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * The callback has three outcomes: an expired session logs out, a permitted result redraws
     * when the fragment is visible, and otherwise only a warning is logged.
     */
    private void requestRoomInfo() {
        if (loading) return;
        roomModel.loadDetail(new ConferenceDetail.DetailCallback() {
            @Override
            public void onResult(boolean sessionExpired, boolean permitted) {
                loading = false;
                if (sessionExpired) {
                    MainTabActivity.logout(getActivity());
                }
                else if (permitted) {
                    // The fragment can be off screen when the result arrives; skipping updateViews
                    // then leaves the next onStart to draw the data.
                    if (MyRoomFragment.this.isVisible()) {
                        updateViews();
                    }
                    else {
                        LogUtils.logWarning(tag, "TabMyRoomFragment.this can not visible");
                    }
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resets the flag so the refresh below is never skipped by a callback that never came
        // back.
        loading = false;
        // Draws whatever roomModel holds now, so the screen is filled before the network result.
        updateViews();
        requestRoomInfo();
    }

    @Override
    public void loadData() {
        requestRoomInfo();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        // 546 is the code used in enterWithAudioPermission, so a granted microphone request
        // continues into the conference.
        if (546 == requestCode) {
            enterConference();
        }
    }

    /**
     * Does nothing without an attached activity or a conference id; the user id and nickname of
     * the session user go into the launch argument.
     */
    protected void enterConference() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        String confId = roomModel.getConfId();
        if (TextUtils.isEmpty(confId)) return;

        String userId = SessionManager.getInstance().getUser().getUserId();
        String userName = SessionManager.getInstance().getUser().getNickname();
        ConferenceArgument arg = new ConferenceArgument(confId, userId, userName);
        ConferenceMainTabActivity.launchConference(activity, arg);
    }

    protected final void enterWithAudioPermission() {
        if (getActivity() == null) return;

        // Before API 23 permissions are granted at install, so the runtime check applies only from
        // API 23 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || EasyPermissions.hasPermissions(getActivity(), Manifest.permission.RECORD_AUDIO)) {
            enterConference();
            return;
        }

        // The answer arrives in onPermissionsGranted or onPermissionsDenied with code 546.
        EasyPermissions.requestPermissions(getActivity(),
                "没有麦克风权限，会导致您在会议过程中无法参与发言",
                546, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Needs the views from onCreateView and reads only roomModel, so it can run before and after
     * each detail load.
     */
    public void updateViews() {
        ImageLoader.loadImage(roomModel.getLogo(), coverImage, loadDrawable(R.drawable.bg_my_room_cover));
        titleView.setText(roomModel.getName());

        nameText.setText(roomModel.getName());
        numberText.setText(roomModel.getRoomId());

        // A schedule count of 0 shows no text, while the other three counters always show their
        // number, including "0".
        scheduleItem.setMoreText(roomModel.getScheduleStat().count == 0 ? "" :
                String.valueOf(roomModel.getScheduleStat().count)
        );
        followerItem.setMoreText(String.valueOf(roomModel.getFollowStat().count));
        playbackItem.setMoreText(String.valueOf(roomModel.getPlaybackStat().count));
        historyItem.setMoreText(String.valueOf(roomModel.getLaunchStat().count));

        // The header card replaces the empty view only when the room has a conference; isScheduled
        // selects the scheduled layout with a start time, otherwise the ongoing layout.
        if (roomModel.isConference()) {
            emptyView.setVisibility(View.GONE);
            headerView.setVisibility(View.VISIBLE);

            headerView.setTitle(roomModel.getConferenceSubject());
            if (roomModel.isScheduled()) {
                headerView.setSubtitle(roomModel.getStartText());
                headerView.showDetailOnly();
            }
            else {
                headerView.setSubtitle("正在进行");
                headerView.updateEnterState(false, false);
            }
        }
        else {
            emptyView.setVisibility(View.VISIBLE);
            headerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results from both steps of the cover flow are ignored, so coverPath
        // is kept but not uploaded.
        if (resultCode != Activity.RESULT_OK) return;
        switch (requestCode) {
            case 0x0100: {
                if (data == null) return;
                ArrayList<String> pathList = data.getStringArrayListExtra("select_result");
                // The first picked path is used; an empty or missing "select_result" list ends the
                // flow with a toast.
                if (pathList == null || pathList.size() <= 0) {
                    showToast("获取照片失败");
                    return;
                }
                // Requests 0x0300 so that the upload below starts when the cover-change activity
                // returns OK.
                ConferenceRoomCoverChangeActivity.startForFragment(getActivity(), this, pathList.get(0), coverPath, 0x0300);
                break;
            }
            case 0x0300: {
                showToast("正在上传...");
                // The dialog is dismissed on success, API error and expired session; each upload
                // path must close it.
                final LoadingDialog dialog = new LoadingDialog(getActivity());
                dialog.show();
                //上传会议室封面信息
                SessionManager.getInstance().uploadConfroomLogo(roomModel.getRoomId(),
                        new File(coverPath), new SessionAwareCallback() {
                            @Override
                            public void onSuccess(String response) {
                                dialog.dismiss();
                                //delete cover image in the sdcard cache.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            File src = new File(coverPath);
                                            if (src.exists() && src.isFile()) src.delete();
                                        } catch (Exception e) {
                                            CrashLogger.logException(e);
                                        }
                                    }
                                }.start();

                                try {
                                    //更新完头像信息
                                    String picUrl = new JSONObject(response).optString("url");
                                    ConferenceBuilder builder = new ConferenceBuilder();
                                    builder.setLogo(picUrl);
                                    SessionManager.getInstance().updateConfroom(roomModel.getRoomId(),
                                            builder, new SessionEndCallback() {
                                                @Override
                                                public void onApiError(int code, int subCode, String msg) {
                                                    showToast(msg + '(' + code + '/' +subCode + ')');
                                                }

                                                @Override
                                                public void onSessionExpired(int code, int subCode, String msg) {
                                                    showToast(msg);
                                                    MainTabActivity.logout(getActivity());
                                                }

                                                @Override
                                                public void onComplete() {
                                                    //更新完会议室信息
                                                    requestRoomInfo();
                                                }
                                            }
                                    );
                                } catch (Exception e) {
                                    // A response that is not valid JSON is logged; the dialog is
                                    // already closed and the room is not updated.
                                    CrashLogger.logException(e);
                                }
                            }

                            @Override
                            public void onApiError(int code, int subCode, String msg) {
                                dialog.dismiss();
                                showToast(msg + '(' + code +'/' + subCode + ')');
                            }

                            @Override
                            public void onSessionExpired(int code, int subCode, String msg) {
                                showToast(msg);
                                dialog.dismiss();
                                MainTabActivity.logout(getActivity());
                            }
                        }
                );
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        if (getActivity() == null) return;

        if (546 == requestCode) {
            if (EasyPermissions.somePermissionPermanentlyDenied(getActivity(), perms)) {
                // Runs only when the microphone request 546 was denied for good; a plain denial
                // does nothing.
                BaseFragment.showStoragePermissionDialog(getActivity(), null);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass is called for its side effects only; its returned view is not used.
        super.onCreateView(inflater, container, savedInstanceState);

        if (rootView == null) {
            // The model is made only with the root view, so it lasts as long as the retained view.
            roomModel = new ConferenceDetail(SessionManager.getInstance().getUser().getRoomName());

            rootView = inflater.inflate(R.layout.fragment_my_room, container, false);

            headerView = rootView.findViewById(R.id.view_header);
            // Stays hidden until updateViews finds that the room has a conference.
            headerView.setVisibility(View.GONE);
            headerView.setOnDetailClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(roomModel.getConfId())) {
                        ConferenceResultForOwnerActivity.start4(getActivity(), roomModel.getConfId());
                    }
                }
            });

            headerView.setOnEnterClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!TextUtils.isEmpty(roomModel.getConfId())) {
                        enterWithAudioPermission();
                    }
                }
            });

            scrollView = rootView.findViewById(R.id.sv_content);
            scrollView.setScrollViewListener(new ObservableScrollView.OnScrollChangedListener() {
                // 0 means not yet computed. It becomes 80% of the cover height, or 100 px if the
                // cover has no height yet. Once it is set, later layouts do not change it.
                float threshold = 0;
                @Override
                public void onScrollChanged(ObservableScrollView scrollView, int l, int t, int oldl, int oldt) {

                    // coverImage is assigned further down, but this listener reads the field only
                    // when the view scrolls.
                    if (threshold == 0) threshold = coverImage.getHeight() * 0.8f;
                    if (threshold == 0) threshold = 100;

                    float alpha = 0;
                    if (t >= threshold) {
                        alpha = 1f;
                        moreButton.setImageResource(R.drawable.ic_my_room_more_dark);
                    }
                    else {
                        // The title fades in as the page scrolls. With a 500 px cover the
                        // threshold is 400, so t = 200 gives alpha 0.5 with the light icon, and t
                        // ≥ 400 gives alpha 1 with the dark icon.
                        alpha = (float)t / threshold;
                        moreButton.setImageResource(R.drawable.ic_my_room_more_light);
                    }
                    titleView.setAlpha(alpha);
                }
            });

            coverImage = rootView.findViewById(R.id.iv_cover);

            titleView = rootView.findViewById(R.id.tv_conf_name);
            // Starts hidden; the scroll listener sets its alpha from then on.
            titleView.setAlpha(0);

            moreButton = rootView.findViewById(R.id.ib_more);
            moreButton.setOnClickListener(this);

            emptyView = rootView.findViewById(R.id.view_empty);

            nameText = rootView.findViewById(R.id.tv_name);
            numberText = rootView.findViewById(R.id.tv_number);

            createRoomButton = rootView.findViewById(R.id.rl_create);
            createRoomButton.setOnClickListener(this);

            scheduleItem = rootView.findViewById(R.id.riv_schedule);
            scheduleItem.setOnClickListener(this);

            followerItem = rootView.findViewById(R.id.riv_follower);
            followerItem.setOnClickListener(this);

            playbackItem = rootView.findViewById(R.id.riv_playback);
            playbackItem.setOnClickListener(this);

            historyItem = rootView.findViewById(R.id.riv_history);
            historyItem.setOnClickListener(this);
        }

        // A retained root view may still sit in its old container; a view can have only one
        // parent, so it is detached first.
        ViewGroup parent = (ViewGroup)rootView.getParent();
        if (parent != null) parent.removeView(rootView);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_create: {
                // The new conference title is the room subject, or the room name when the subject
                // is empty.
                String confTitle = TextUtils.isEmpty(roomModel.getSubject())
                        ? roomModel.getName() : roomModel.getSubject();
                ConfRoomCreateActivity.start(getActivity(), confTitle, roomModel.getRoomId());
                break;
            }
            case R.id.ib_more:
                showCoverMenu(view);
                break;
            case R.id.riv_schedule:
                ConferenceScheduleListActivity.start(getActivity(), roomModel.getRoomId());
                break;
            case R.id.riv_follower:
                FollowerActivity.start(getActivity(), roomModel.getRoomId());
                break;
            case R.id.riv_playback:
                ConferencePlaybackListActivity.start3(getActivity(), roomModel.getRoomId());
                break;
            case R.id.riv_history:
                ConferenceHistoryListActivity.start(getActivity(), roomModel.getRoomId());
                break;
            default:
                break;
        }
    }
}
