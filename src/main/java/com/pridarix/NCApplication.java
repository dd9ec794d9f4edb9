/*
 * Application startup: onCreate feeds the debuggable flag into logging, registers activity
 * callbacks, starts StatService and CrashReport, and in the main process only initialises the
 * session, a ring notification channel and push registration for a stored user. It then registers
 * a ComponentCallbacks2 logger and logs a sample deep-link intent URI. saveLastUser rebuilds the
 * image loader through GlideCache when a different user than the saved one logs in.
 */
package com.pridarix;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.multidex.MultiDexApplication;

import com.pridarix.glide.GlideCache;
import com.pridarix.sip.CallNotifier;
import com.obvora.model.UserInfo;
import com.obvora.model.conference.SessionManager;
import com.fenlanix.push_library.PushManager2;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.wxop.stat.StatConfig;
import com.tencent.wxop.stat.StatReportStrategy;
import com.tencent.wxop.stat.StatService;

import app.logging.LogUtils;
import app.logging.SystemUtils;
import app.notify.ChannelUtil;
import app.notify.CrashLogger;

import java.util.ArrayList;
import java.util.List;

public class NCApplication extends MultiDexApplication {

    /**
     * Set once in onCreate from the manifest's debuggable bit and passed to LogUtils.
     */
    private boolean debuggable = false;
    private final String tag = NCApplication.class.getSimpleName();

    private Context appContext;

    /**
     * Logs configuration changes, low-memory events and trim levels as warnings; registered for
     * every process at the end of onCreate.
     */
    static class ConfigLogger implements ComponentCallbacks2 {

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            LogUtils.logWarning("APP", "onConfigurationChanged " + newConfig);
        }

        @Override
        public void onLowMemory() {
            LogUtils.logWarning("APP", "onLowMemory ");
        }

        @Override
        public void onTrimMemory(int level) {
            LogUtils.logWarning("APP", "onTrimMemory " + level);
        }
    }

    private void initBugly(Context context) {

        // Any exception while configuring goes to CrashLogger, so application start continues
        // without crash reporting.
        try {
            CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
            strategy.setAppChannel(ChannelUtil.getUmengChannel(context));
            strategy.setAppVersion(SystemUtils.getVersionName(context));
            // 5 * 1000 = 5000 ms report delay; native crash monitoring is off and ANR monitoring
            // on.
            strategy.setAppReportDelay(5 * 1000);
            strategy.setEnableNativeCrashMonitor(false);
            strategy.setEnableANRCrashMonitor(true);
            strategy.setEnableUserInfo(true);
            strategy.setBuglyLogUpload(true);
            // Only the main process uploads reports; other processes still call initCrashReport.
            strategy.setUploadProcess(isMainProcess(context));
            CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false, strategy);
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
    }

    /**
     * Only builds and logs the intent: URI string for a sample rooms link with CLEAR_TOP; nothing
     * is launched.
     */
    private void logDeepLinkUri() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("pridarix://rooms/100000"));
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String url = i.toUri(Intent.URI_INTENT_SCHEME);
        LogUtils.logDebug(tag, "intentUri: " + url);
    }

    /**
     * True only when a running process has this process's pid and a name equal to the package
     * name; with no ActivityManager the list is empty and the result is false.
     */
    private static boolean isMainProcess(Context context) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am != null ? am.getRunningAppProcesses() : new ArrayList<ActivityManager.RunningAppProcessInfo>();
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    public void initImageLoader() {
        GlideCache.getInstance().init(this);
    }

    private void initHooks(Context context) {
    }

    public boolean isDebuggable(Context ctx) {
        boolean debuggable = false;

        try {
            debuggable = ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        } catch (Exception e) {
            /* debuggable variable will remain false */
        }

        return debuggable;
    }

    /**
     * The loader is rebuilt and the id stored when a non-empty saved id differs from userid.
     * With nothing saved yet, the id is stored without a rebuild.
     */
    public void saveLastUser(String userid) {
        SharedPreferences sp = getSharedPreferences("lastone" + ".file", MODE_PRIVATE);
        String lastuid = sp.getString("last_user", null);
        // Trace: saved "u1" and userid "u2" gives false, so the loader is rebuilt and "u2" stored;
        // saved "u2" and userid "u2" gives true with a non-empty saved id, so nothing is written.
        boolean isLastUser = TextUtils.isEmpty(lastuid) || TextUtils.equals(lastuid, userid);
        if (!isLastUser) { // 如果用户不一致
            initImageLoader(); // 重建图像加载器
            sp.edit().putString("last_user", userid).apply();
        } else if (TextUtils.isEmpty(lastuid)) {
            sp.edit().putString("last_user", userid).apply();
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();

        appContext = this;
        debuggable = isDebuggable(this);
        LogUtils.setDebugMode(this, debuggable);
        registerActivityLifecycleCallbacks(ActivityCallbacks.getInstance());

        try {
            // 3600 * 1000 ms makes a one-hour session timeout, and reports are sent at app launch.
            StatConfig.setSessionTimoutMillis(3600 * 1000);
            StatConfig.setDebugEnable(false);
            StatConfig.setStatSendStrategy(StatReportStrategy.APP_LAUNCH);
            StatService.startStatService(this, "YOUR_MTA_APP_KEY", "2.0.4");
        } catch (Exception e) {
            // 捕获统计服务可能发生的任何异常，避免影响APP的正常运行
            CrashLogger.logException(e);
        }

        initBugly(appContext);

        // Everything in this block is skipped in secondary processes, so they get no session,
        // notification channel or push setup.
        boolean isMainProcess = isMainProcess(this);
        if (isMainProcess) {
            SessionManager.init(this);

            initHooks(getApplicationContext());
            int notifyId = R.raw.msgarrive;
            String channelId = null;
            CallNotifier cn = new CallNotifier(this);
            // Channels exist only from Android O; below that, or when createRingChannel returns
            // null, PushManager2.init receives a null channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = cn.createRingChannel(notifyId);
                if (channel != null)
                    channelId = channel.getId();
            }
            PushManager2.init(appContext, channelId);
            UserInfo user = SessionManager.getInstance().getUser();
            // Push registration needs a stored user with a non-empty id; with no such user only
            // PushManager2.init has run.
            if (user != null && !TextUtils.isEmpty(user.getUserId())) PushManager2.register(appContext, user.getUserId());
        }
        appContext.registerComponentCallbacks(new ConfigLogger());
        logDeepLinkUri();

        LogUtils.logDebug(tag, "pridarix started");
    }
}
