/*
 * Background work queue built on JobIntentService. Static starters enqueue an intent under job id
 * 1, and onHandleWork, running off the main thread, routes each action to its handler. A push
 * callback parses a JSON payload and either starts VoIP and waits briefly for registration, or
 * starts a log upload. Cache cleanup deletes files by age, and login refresh re-runs auto-login
 * when the network is up.
 */
package com.pridarix.service;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.pridarix.config.AppPaths;
import com.pridarix.model.LogUploadTask;
import com.pridarix.ui.MainTabActivity;
import com.obvora.model.conference.SessionManager;
import com.fenlanix.voip.model.VoIPServiceWrapper;

import app.logging.LogUtils;
import app.logging.NetworkUtils;
import app.notify.CrashLogger;

import java.io.File;

import org.json.JSONObject;

/**
 * 包含一些需要执行的后台任务
 */
public class ExtraTaskIntentService extends JobIntentService {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private static final String ACTION_PUSH_CALLBACK = "com.pridarix.service.ACTION_PUSH_CALLBACK"; // 推送消息的回调处理
    private static final String ACTION_CLEAR_PASS_SEVEN_DAYS = "com.pridarix.service.ACTION_CLEAR_PASS_SEVEN_DAYS"; // 清理过期文件
    private static final String ACTION_REFRESH_LOGIN_INFO = "com.pridarix.service.ACTION_REFRESH_LOGIN_INFO"; // 刷新登录信息

    private static final String logTag = ExtraTaskIntentService.class.getSimpleName();

    @Override
    protected void onHandleWork(Intent intent) {
        final String action = intent.getAction();
        if (ACTION_PUSH_CALLBACK.equals(action)) {
            handlePushCallback(intent);
        } else if (ACTION_CLEAR_PASS_SEVEN_DAYS.equals(action)) {
            clearExpiredCaches();
        } else if (ACTION_REFRESH_LOGIN_INFO.equals(action)) {
            refreshLoginInfo();
        } else {
            LogUtils.logWarning(logTag, "unhandle action: " + action);
        }
    }

    private void handlePushCallback(Intent intent) {
        final String key_push_content = intent.getStringExtra("key_push_content");
        // Only text that starts with '{' and ends with '}' is parsed, so null, empty or non-object
        // content is dropped without a log. Braced text that still fails to parse ends in the
        // catch block.
        if (!TextUtils.isEmpty(key_push_content)
                && key_push_content.startsWith("{") && key_push_content.endsWith("}")) {
            try {
                JSONObject json = new JSONObject(key_push_content);
                // A missing "type" becomes -1 and falls to the warning branch.
                int ptype = json.optInt("type", -1);
                if (ptype == 1) { // 启动VoIP服务并等待注册
                    json.optString("url");
                    VoIPServiceWrapper wrapper = new VoIPServiceWrapper(getApplicationContext());
                    wrapper.startServiceNoAccount(new Intent(getApplicationContext(), MainTabActivity.class), false);
                    int waitTime = 0;
                    // Polls at most 6 times, 500 ms apart, so the worker waits up to about 3
                    // seconds. The counter is checked before it is incremented: 0 through 5 pass,
                    // and at 6 the loop ends. It stops early once isRegistered is true.
                    while (waitTime++ < 6 && !wrapper.isRegistered()) {
                        SystemClock.sleep(500);
                    }
                    NetworkUtils.isNetworkConnected(this);
                } else if (ptype == 3) { // 发送日志到服务器
                    new LogUploadTask(this, false).execute();
                } else {
                    LogUtils.logWarning(logTag, "unhandle xiaomi message type:" + ptype);
                }
            } catch (Exception e) {
                CrashLogger.logException(e);
            }
        }
    }

    /**
     * 启动Intent以处理消息的弹窗回调事件
     *
     * @param context 上下文
     * @param pushContent 传入要处理的PUSH内容
     */
    public static void startPushCallback(Context context, String pushContent) {
        Intent intent = new Intent(context, ExtraTaskIntentService.class);
        intent.setAction(ACTION_PUSH_CALLBACK);
        intent.putExtra("key_push_content", pushContent);
        try {
            // JobIntentService expects one job id per service class, so both starters must keep
            // using the same id.
            JobIntentService.enqueueWork(context, ExtraTaskIntentService.class, 1, intent);
        } catch (SecurityException e) {
            CrashLogger.logException(e);
        }
    }

    /**
     * Files in logs older than 5 days are deleted, in vlogs older than 3 days, and in
     * AppPaths.CACHE_DIR older than 2 days. The aec folder is passed -1, which deletes every file
     * there whatever its age.
     */
    private void clearExpiredCaches() {
        // 清除5天前的日志
        final File logs = new File(getExternalCacheDir(), "logs");
        deleteOutdatedFiles(logs, 5);

        // 视频日志
        final File vlogs = new File(getExternalCacheDir(), "vlogs");
        deleteOutdatedFiles(vlogs, 3);

        // 清除2天前的文件
        final File rs = new File(AppPaths.CACHE_DIR);
        deleteOutdatedFiles(rs, 2);

        // 清除aec目录下的全部文件
        final File sdk = new File(Environment.getExternalStorageDirectory(), "huixiang");
        // The aec folder is only visited if its parent exists as a directory; deleteOutdatedFiles
        // also returns early if aec itself is missing.
        if (sdk.isDirectory() && sdk.exists()) {
            deleteOutdatedFiles(new File(sdk, "aec"), -1);
        }
    }

    /**
     * Recurses into subdirectories with the same limit and deletes only files. Directories,
     * including emptied ones, and any ".nomedia" file are kept at every level. A days value of
     * zero or less marks every file as outdated.
     */
    private void deleteOutdatedFiles(File dir, int days) {
        if (!dir.exists() || !dir.isDirectory()) {
            String msg = "can not clear directory:" + dir;
            LogUtils.logDebug(logTag, msg);
            return;
        }

        File[] files = dir.listFiles();
        if (files == null || files.length == 0) return;

        long currentTime = System.currentTimeMillis();
        for (File f : files) {
            if (f == null) continue;
            if (TextUtils.equals(".nomedia", f.getName())) continue;

            if (f.isDirectory()) {
                deleteOutdatedFiles(f, days);
            } else {
                boolean outDate = false;
                if (days <= 0) {
                    outDate = true;
                } else {
                    long lastTime = f.lastModified();
                    // Age is counted in whole days, rounded down. A file modified 47 hours ago
                    // gives span 1 and survives a 2-day limit; at 48 hours span is 2 and it is
                    // deleted. A future timestamp gives a negative span and keeps the file.
                    long span = (currentTime - lastTime) / (24 * 60 * 60 * 1000);
                    if (span >= days) outDate = true;
                }

                if (outDate) {
                    String msg = "out of date, delete:" + f.toString();
                    LogUtils.logDebug(logTag, msg);
                    f.delete();
                }
            }
        }
    }

    /**
     * Does nothing while offline. autoLogin gets a null callback, so its result isn't observed
     * here.
     */
    private void refreshLoginInfo() {
        if (NetworkUtils.isNetworkConnected(this)) {
            SessionManager.getInstance().autoLogin(null);
        }
    }

    /**
     * 启动Intent执行空间清理动作
     *
     * @param context 上下文
     */
    public static void startClearPassSevenDays(Context context) {
        Intent intent = new Intent(context, ExtraTaskIntentService.class);
        intent.setAction(ACTION_CLEAR_PASS_SEVEN_DAYS);
        try {
            JobIntentService.enqueueWork(context, ExtraTaskIntentService.class, 1, intent);
        } catch (SecurityException e) {
            CrashLogger.logException(e);
        }
    }
}
