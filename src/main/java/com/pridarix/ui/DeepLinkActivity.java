/*
 * Routes links opened from outside the app to the conference, invitation-detail or meeting-room
 * screen, taking the id from the last path segment. onCreate and onNewIntent both pass the intent
 * to checkLoginAndHandle. That method sends a user without a valid session to the login screen and
 * otherwise parses the link after a 200 ms delay. handleIntent accepts the custom scheme, where
 * the host picks the target, and https on two fixed hosts, where the path prefix picks it. The
 * activity closes itself once the link has been dispatched.
 */
package com.pridarix.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.pridarix.BaseActivity;
import com.pridarix.R;
import com.pridarix.model.ConferenceArgument;
import com.pridarix.ui.conference.ConferenceMainTabActivity;
import com.pridarix.ui.conference.room.ConferenceResultForVisitorActivity;
import com.pridarix.ui.conference.room.MeetingRoomForCommonActivity;
import com.obvora.model.conference.SessionManager;

import app.logging.LogUtils;

/**
 * 处理外部跳转
 *
 * 自定义 scheme:
 * conferences/id 处理直接进会议
 * invitation/id 处理会议详情界面
 * rooms/id 处理会客室
 *
 * https:
 * /conferences/id 处理直接进会议
 * /invitation/id 处理会议详情界面
 * /rooms/id 处理会客室
 *
 */
public class DeepLinkActivity extends BaseActivity {

    /**
     * 启动会议
     * @param conferenceId 会议ID
     */
    private void openConference(String conferenceId) {
        // Joins as the logged-in user, using their user id and name.
        String phone = SessionManager.getInstance().getUser().getUserId();
        String name = SessionManager.getInstance().getUser().getNickname();

        ConferenceArgument conferenceArgument = new ConferenceArgument(conferenceId, phone, name);
        ConferenceMainTabActivity.launchConference(activity, conferenceArgument);
    }

    /**
     * 打开会客室
     * @param roomId 会客室编号
     */
    private void openMeetingRoom(String roomId) {
        MeetingRoomForCommonActivity.launchWithRoomId(activity, roomId);
    }

    /**
     * 打开会议详情界面
     * @param invitationId 会议ID
     */
    private void openInvitation(String invitationId) {
        ConferenceResultForVisitorActivity.start(activity, invitationId);
    }

    /**
     * 处理好Intent
     * @param intent Intent
     */
    private void handleIntent(Intent intent) {
        // Without data there is nothing to route, and the activity still closes after this
        // returns.
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }

        String scheme = intent.getScheme();
        if (TextUtils.equals("pridarix", scheme)) {
            String host = uri.getHost();

            String path = uri.getPath();
            // For a custom link with host conferences and path /123, the split gives an empty
            // first element and "123", so the last element is the id; startsWith also accepts
            // hosts that merely begin with one of the three words.
            String[] paths = (path != null) ? path.split("/") : null;
            // paths[0]为空字符串
            if(paths == null || paths.length == 0 || TextUtils.isEmpty(host)){
                return ;
            }

            if (host.startsWith("conferences")) {
                LogUtils.logInfo(tag, "直接参加会议 path:" + uri.getPath() + " id:" + paths[paths.length - 1]);
                openConference(paths[paths.length - 1]);
            } else if (host.startsWith("invitation")) {
                LogUtils.logInfo(tag, "会议详情界面 path:" + uri.getPath() + " id:" + paths[paths.length - 1]);
                openInvitation(paths[paths.length - 1]);
            } else if (host.startsWith("rooms")) {
                LogUtils.logInfo(tag, "会客室界面 path:" + uri.getPath() + " id:" + paths[paths.length - 1]);
                openMeetingRoom(paths[paths.length - 1]);
            } else {
                LogUtils.logDebug(tag, "path not exit  --> " + host);
            }
        } else if (TextUtils.equals(scheme, "https")) {
            String host = uri.getHost();

            // Only two fixed hosts are accepted; any other https host is logged and ignored.
            if (TextUtils.equals(host, "www.confapp.example") || TextUtils.equals(host, "confapp.example")) {
                String path = uri.getPath();

                // For path /conferences/123 the split yields an empty element, "conferences" and
                // "123", so the last element is the id; String.split drops trailing empty
                // elements, so a path of "/" produces an empty array and is rejected below.
                String[] paths = path.split("/");
                // paths[0]为空字符串
                if(paths.length == 0){
                    return ;
                }

                if (path.startsWith("/conferences")) {
                    LogUtils.logInfo(tag, "直接参加会议 path:" + path + " id:" + paths[paths.length - 1]);
                    openConference(paths[paths.length - 1]);
                } else if (path.startsWith("/invitation")) {
                    LogUtils.logInfo(tag, "会议详情界面 path:" + path + " id:" + paths[paths.length - 1]);
                    openInvitation(paths[paths.length - 1]);
                } else if (path.startsWith("/rooms")) {
                    LogUtils.logInfo(tag, "会客室界面 path:" + path + " id:" + paths[paths.length - 1]);
                    openMeetingRoom(paths[paths.length - 1]);
                } else {
                    LogUtils.logDebug(tag, "path not exit  --> " + path);
                }
            } else {
                LogUtils.logWarning(tag, "WARN unknown host:" + host);
            }
        } else {
            LogUtils.logWarning(tag, "WARN unknown scheme:" + scheme);
        }
    }

    /**
     * 先检查登录
     * @param intent Intent
     */
    private void checkLoginAndHandle(final Intent intent) {
        // A user without a valid session is sent to the login screen and this activity closes
        // without routing the link.
        if (!SessionManager.getInstance().isValid()) {
            LoginActivity.start(activity);
            finish();
        } else {
            // The handler posts to the looper of the thread running onCreate or onNewIntent, and
            // the activity closes right after the link has been routed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleIntent(intent);

                    // 将当前activity关闭
                    finish();
                }
            }, 200);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deeplink);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        checkLoginAndHandle(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent == null) {
            finish();
            return;
        }

        // Storing the new intent makes later getIntent calls return this link instead of the one
        // that first created the activity.
        setIntent(intent);

        checkLoginAndHandle(intent);
    }
}
