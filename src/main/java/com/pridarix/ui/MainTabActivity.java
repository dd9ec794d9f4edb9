/*
 * Hosts the signed-in home screen, where three tab views switch one content area between three
 * fragments kept in fields. On creation it registers for push, creates notification channels on
 * Android O and later, starts the VoIP service with the user's SIP account, checks for updates and
 * schedules a repeating refresh alarm. Logout goes through a local broadcast: logout sends it, and
 * logoutReceiver turns it into a forced-offline service start. The receiver is registered in
 * initAccount and unregistered in onDestroy. Each onStart re-checks the session and the tab badge,
 * and each onResume tries to resume a conference left running when its screen is no longer alive.
 */
package com.pridarix.ui;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridarix.ActivityStack;
import com.pridarix.BaseActivity;
import com.pridarix.LoadableFragment;
import com.pridarix.R;
import com.pridarix.model.ConferenceArgument;
import com.pridarix.preference.RedDotPreferences;
import com.pridarix.service.ExtraTaskIntentService;
import com.pridarix.service.ForceOfflineService;
import com.pridarix.ui.conference.ConferenceMainTabActivity;
import com.pridarix.fragment.ConferenceListFragment;
import com.pridarix.fragment.MyRoomFragment;
import com.pridarix.fragment.PersonalFragment;
import com.pridarix.ui.widget.TabbarItemView;
import com.pridarix.util.update.UpdateInfo;
import com.pridarix.util.update.UpdateUtils;
import com.obvora.model.UserInfo;
import com.obvora.model.call.ConferenceDetail;
import com.obvora.model.conference.SessionManager;
import com.fenlanix.push_library.PushManager2;
import com.fenlanix.voip.model.SipAccount;
import com.fenlanix.voip.model.VoIPServiceWrapper;
import com.tencent.bugly.crashreport.CrashReport;

import app.config.ServerConfig;
import app.logging.AlarmScheduler;
import app.logging.DeviceUtil;
import app.logging.LogUtils;
import app.net.callback.SessionAwareCallback;
import app.net.callback.SimpleResultCallback;
import app.error.ErrorCodes;
import app.notify.NotificationHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainTabActivity extends BaseActivity {
    /**
     * Created only in initAccount and only when a signed-in user exists; otherwise it stays null.
     */
    private VoIPServiceWrapper sipHelper;
    /**
     * The three fragment instances are created once per activity and reused on every tab switch,
     * which is why onCreate discards saved fragment state.
     */
    private LoadableFragment firstFragment = new ConferenceListFragment();
    private LoadableFragment secondFragment = new MyRoomFragment();
    private LoadableFragment thirdFragment = new PersonalFragment();
    private TabbarItemView firstTab, secondTab, thirdTab;
    /**
     * Per-user preferences created in onCreate from the current user id; onStart reads them to
     * decide whether the third tab shows a badge.
     */
    private RedDotPreferences sessionHelper;
    /*广播管理器，监听登出广播*/
    private LocalBroadcastManager broadcastManager = null;

    /**
     * initAccount registers this receiver only for the logout action, so the warning branch covers
     * any other action that still reaches it.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pridarix.ui.conference.ACTION_LOGOUT".equals(action)) {
                forceOffline();
            } else {
                LogUtils.logWarning(tag, "WARN:unknown action " + action);
            }
        }
    };

    /**
     * Runs autoLogin on every onStart. Success needs no action, while an auth failure sends the
     * user to the login screen and closes this activity.
     */
    private void checkSession() {
        SessionManager.getInstance().autoLogin(new SimpleResultCallback() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onFailure(int statusCode, int errorCode, String errorMessage) {
                // Counts as an auth failure either when the HTTP status itself is an auth error,
                // or when the status is 200 and the server's error code is one. Any other failure
                // is ignored and the user stays on this screen.
                if (ErrorCodes.isAuthError(statusCode) || statusCode == 200 && ErrorCodes.isAuthError(errorCode)) {
                    showToastMessage("登录信息已过期，请重新登录");
                    LoginActivity.start(activity);
                    finish();
                }
            }
        });
    }

    /**
     * 下载更新
     */
    private void showUpdate(UpdateInfo updateInfo) {
        // Passes the name and URL from the update check result to the downloader; it is called
        // only when the check reports a newer version.
        UpdateUtils.downloadUpdate(activity, updateInfo.getName(), updateInfo.getUrl());
    }

    // 发送登出广播
    public static void logout(Context context) {
        // Unregisters push before broadcasting, then every registered logoutReceiver in this
        // process gets the action. The broadcast is local, so other apps never see it.
        PushManager2.unregister(context);
        Intent intent = new Intent();
        intent.setAction("com.pridarix.ui.conference.ACTION_LOGOUT");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Deselects all three tabs so the click handler can then select exactly one.
     */
    private void resetTabs() {
        secondTab.deselect();
        firstTab.deselect();
        thirdTab.deselect();
    }

    /**
     * Must run after broadcastManager is assigned in onCreate, because it registers logoutReceiver
     * on it. The SIP service and the tracking user ids are set only when a user is signed in. The
     * receiver, cleanup task, update check and alarm are set up either way.
     */
    private void initAccount() {
        UserInfo user = SessionManager.getInstance().getUser();
        if (user != null) {
            Tracker.setUserId(user.getUserId());
            sipHelper = new VoIPServiceWrapper(this);

            String deviceId = DeviceUtil.getDeviceId(this);
            SipAccount account = new SipAccount(
                    user.getNickname(), user.getSipAccount(),
                    ServerConfig.getSipDomain(), ServerConfig.getProxyServer(),
                    user.getSipAccount(), user.getSipPassword(), deviceId, ServerConfig.getIceServer());

            // An intent pointing back at this activity, handed to the VoIP service start together
            // with the account.
            Intent startIntent = new Intent(this, MainTabActivity.class);
            sipHelper.startService(startIntent, account, true);
            CrashReport.setUserId(user.getUserId());
        }

        /*注册广播监听*/
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pridarix.ui.conference.ACTION_LOGOUT");
        // Registered once per onCreate; onDestroy unregisters the same receiver.
        broadcastManager.registerReceiver(logoutReceiver, filter);

        ExtraTaskIntentService.startClearPassSevenDays(activity);
        // 检查更新
        UpdateUtils.checkUpdate(activity, new UpdateUtils.UpdateCallback() {
            @Override
            public void onResult(boolean newVersionExists, UpdateInfo updateInfo) {
                if (newVersionExists) {
                    showUpdate(updateInfo);
                }
            }

        });

        // Schedules ExtraTaskIntentService with the login-info refresh action, passing the
        // platform's half-hour and one-hour interval constants.
        AlarmScheduler.scheduleRepeating(activity,
                AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_HOUR,
                ExtraTaskIntentService.class,
                "com.pridarix.service.ACTION_REFRESH_LOGIN_INFO");
    }

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            TabbarItemView cur = (TabbarItemView) v;
            // A click on the tab that is already selected is ignored, so its fragment is neither
            // replaced nor reloaded.
            if (cur.isSelected()) {
                return;
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Clears every selection first; the clicked tab is selected again only after the
            // transaction is committed.
            resetTabs();
            switch (id) {
                case R.id.tab_first:
                    transaction.replace(R.id.main_content, firstFragment);
                    break;

                case R.id.tab_second:
                    transaction.replace(R.id.main_content, secondFragment);
                    break;

                case R.id.tab_third:
                    transaction.replace(R.id.main_content, thirdFragment);
                    break;
            }
            transaction.commit();
            cur.select();
        }
    };

    /**
     * Binds the three tab views to their icons, colors, titles and the shared click listener, then
     * clicks the first tab from code so the first fragment shows on launch.
     */
    private void initTabs() {
        firstTab = (TabbarItemView) findViewById(R.id.tab_first);
        firstTab.setIconResources(R.drawable.xml_tab_icon_share, R.drawable.xml_tab_icon_share_selected);
        firstTab.setColors(R.color.tab_normal, R.color.tab_selected);
        firstTab.setName(R.string.tab_share_title);
        firstTab.setOnClickListener(tabClickListener);

        secondTab = (TabbarItemView) findViewById(R.id.tab_second);
        secondTab.setIconResources(R.drawable.xml_tab_icon_conf, R.drawable.xml_tab_icon_conf_selected);
        secondTab.setColors(R.color.tab_normal, R.color.tab_selected);
        secondTab.setName(R.string.tab_conf_title);
        secondTab.setOnClickListener(tabClickListener);

        thirdTab = (TabbarItemView) findViewById(R.id.tab_third);
        thirdTab.setIconResources(R.drawable.xml_tab_icon_me, R.drawable.xml_tab_icon_me_selected);
        thirdTab.setColors(R.color.tab_normal, R.color.tab_selected);
        thirdTab.setName(R.string.tab_me_title);
        thirdTab.setOnClickListener(tabClickListener);
        // Goes through tabClickListener just like a user tap; this is what puts firstFragment into
        // the content area.
        firstTab.performClick();
    }

    private void forceOffline() {
        // Reached only from logoutReceiver; it hands the work to the forced-offline service with
        // this activity as the context.
        ForceOfflineService.startForceOfflineForLogin(activity);
    }

    // 启动Activity的静态函数
    public static void start(Context context) {
        // Does nothing while ActivityStack reports a MainTabActivity alive, so repeated calls
        // never stack a second home screen.
        if (ActivityStack.isActivityAlive(MainTabActivity.class)) {
            return;
        }
        Intent intent = new Intent(context, MainTabActivity.class);
        context.startActivity(intent);
    }

    // 启动Activity的静态函数，启动模式FLAG_ACTIVITY_NEW_TASK
    public static void startNewTask(Context context) {
        if (ActivityStack.isActivityAlive(MainTabActivity.class)) {
            return;
        }
        Intent intent = new Intent(context, MainTabActivity.class);
        // Needed when the caller is not an activity, because starting an activity from a
        // non-activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 打印Intent
     *
     * @param intent 意向Intent实例
     */
    private void logIntent(Intent intent) {
        String msg = intent.toString();
        LogUtils.logInfo(tag, msg);
    }

    @Override
    protected void onNetworkStateChanged(boolean isUp, String objectName) {
        // Only a connection coming up triggers work, and only the fragments currently visible
        // reload; hidden ones keep their data.
        if (isUp) {
            if (firstFragment.isVisible()) {
                firstFragment.loadData();
            }

            if (secondFragment.isVisible()) {
                secondFragment.loadData();
            }

            if (thirdFragment.isVisible()) {
                thirdFragment.loadData();
            }
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        // Forwards every permission result to secondFragment before handling request code 51 here.
        secondFragment.onPermissionsGranted(requestCode, perms);
        // For request code 51, a grant re-runs the update check and starts the download if a newer
        // version exists.
        if (requestCode == 51) {
            UpdateUtils.checkUpdate(activity, new UpdateUtils.UpdateCallback() {
                @Override
                public void onResult(boolean newVersionExists, UpdateInfo updateInfo) {
                    if (newVersionExists) {
                        showUpdate(updateInfo);
                    }
                }

            });

        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        secondFragment.onPermissionsDenied(requestCode, perms);
        // For request code 51, a denial opens the system screen for allowing installs from unknown
        // sources, in a new task.
        if (requestCode == 51) {
            // 打开“安装未知应用”设置页
            @SuppressLint("InlinedApi") Intent intentInstall = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            intentInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intentInstall);
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of finishing, so Back never destroys this
        // activity.
        moveTaskToBack(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Drops saved fragment state under both the legacy key and the saved-state registry
        // bundle. Without this, super.onCreate would restore old fragments next to the new
        // instances held in the fields.
        if (savedInstanceState != null) {
            savedInstanceState.putParcelable("android:support:fragments", null);
            Bundle savedState = savedInstanceState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key");
            if (savedState != null) {
                savedState.remove("android:support:fragments");
            }
        }
        //下面一行super.onCreate要在添加savedInstanceState以后
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tab);

        UserInfo userInfo = SessionManager.getInstance().getUser();
        // Registers push for the current user id before any UI is built.
        PushManager2.register(this.getApplicationContext(), userInfo.getUserId());

        // Notification channels exist only from Android O. The first channel uses the bundled tone
        // as its sound; the second has none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 注册通知通道
            Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.tone);
            NotificationHelper.createNotificationChannel(activity,
                    "pridarix", "会享", false, sound, true, false);
            NotificationHelper.createNotificationChannel(activity,
                    "pridarix_conf", "会议中熄屏信息通知", true, null, true, true);
        }

        // Must be set before initAccount, which registers the logout receiver on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        initTabs();
        // Assigned after initTabs but before onStart, which reads it for the badge.
        sessionHelper = new RedDotPreferences(activity, SessionManager.getInstance().getUser().getUserId());
        initAccount();
        logIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 注销广播接收器
        broadcastManager.unregisterReceiver(logoutReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Behaves like onBackPressed: the Back key is consumed and the task moves to the
        // background.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls see the latest intent rather than
        // the launch intent.
        setIntent(intent);
        logIntent(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs only when no conference screen is alive and a running conference was recorded; it
        // then asks the server whether that conference is still running. If the server reports it
        // running, the record is cleared and the conference relaunched. If it reports it ended, or
        // returns an API error, the record is only cleared. An expired session or an unparseable
        // reply keeps the record for the next resume.
        if (!ActivityStack.isActivityAlive(ConferenceMainTabActivity.class)) {
            final ConferenceArgument argument = ConferenceMainTabActivity.getRunningArgument(this);
            if (argument != null) {
                SessionManager.getInstance().getConferenceV2(argument.getConferenceId(), new SessionAwareCallback() {
                    @Override
                    public void onSuccess(String responseString) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseString);
                            ConferenceDetail detail = new ConferenceDetail();
                            // The detail is parsed from the response's "data" object; if that
                            // object is missing, a JSONException is thrown and the record stays in
                            // place.
                            detail.parseFromJson(jsonObject.getJSONObject("data"));
                            if (detail.isRunning()) {
                                ConferenceMainTabActivity.clearRunningConference(MainTabActivity.this, argument);
                                ConferenceMainTabActivity.launchConference(MainTabActivity.this, argument);
                            } else {
                                ConferenceMainTabActivity.clearRunningConference(MainTabActivity.this, argument);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onSessionExpired(int statusCode, int errorCode, String errorMessage) {

                    }

                    @Override
                    public void onApiError(int statusCode, int errorCode, String errorMessage) {
                        ConferenceMainTabActivity.clearRunningConference(MainTabActivity.this, argument);
                    }
                });
            }
        }
        // Notifies the push manager on every resume, whether or not a conference check started.
        PushManager2.onActivityResumed(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-checks the session every time the screen becomes visible, not only on creation.
        checkSession();
        // The badge stays visible until the preferences report the share step as complete.
        thirdTab.setBadgeVisible(!sessionHelper.isShareComplete());
    }
}
