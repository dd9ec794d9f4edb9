/*
 * Started service that logs the user out in one pass and then stops itself. Both actions call
 * forceOffline, which tears down the VoIP account, alarms and service, clears session storage and
 * logs out; all activities are then finished. The plain action broadcasts
 * ACTION_FORCE_OFFLINE_COMPLETE when logout completes. The login variant passes no callback and
 * opens the login screen in a new task.
 */
package com.pridarix.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.pridarix.ActivityStack;
import com.pridarix.ui.LoginActivity;
import com.obvora.model.conference.SessionManager;
import com.fenlanix.voip.model.VoIPServiceWrapper;
import com.fenlanix.voip.util.AccountStore;

import app.logging.AlarmScheduler;
import app.net.callback.StrictResultCallback;

public class ForceOfflineService extends Service {

    public ForceOfflineService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a restart after the process was killed, does nothing except stop
        // the service.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        final String action = intent.getAction();
        if (TextUtils.equals(ACTION_FORCE_OFFLINE, action)) { // 强制用户下线
            StrictResultCallback callback = new StrictResultCallback() {
                @Override
                public void onComplete() {
                    // Sent only when logoutPhone calls onComplete, independently of the finishAll
                    // and stopSelf calls that follow forceOffline.
                    Intent intent = new Intent(ACTION_FORCE_OFFLINE_COMPLETE);
                    ForceOfflineService.this.sendBroadcast(intent);
                }
            };
            forceOffline(callback);
            ActivityStack.finishAll();
        } else if (TextUtils.equals(ACTION_FORCE_OFFLINE_FOR_LOGIN, action)) { // 重新登录时强制下线
            forceOffline(null);
            ActivityStack.finishAll();
            LoginActivity.startNewTask(this);
        }

        // Any other action also ends up here, so an unknown action just stops the service.
        stopSelf();
        return START_NOT_STICKY;
    }

    /**
     * Local state is cleared before logoutPhone. Logout is the only step given the completion
     * callback; a null callback means nobody is notified.
     */
    private void forceOffline(StrictResultCallback completion) {
        // 清除VoIP账号信息
        AccountStore.clearAccount(this);

        // 停止VoIP开机启动的定时器
        AlarmScheduler.cancelAlarm(this, "com.fenlanix.voip.receiver.ACTION_ALARM_BOOT_SIP_SERVICE");

        // 停止刷新登录信息的定时器
        AlarmScheduler.cancelServiceAlarm(this, ExtraTaskIntentService.class, "com.pridarix.service.ACTION_REFRESH_LOGIN_INFO");

        // 停止VoIP服务
        VoIPServiceWrapper wrapper = new VoIPServiceWrapper(this);
        wrapper.stopService();

        // 清除本地存储并退出登录
        SessionManager.getInstance().clearStorage();
        SessionManager.getInstance().logoutPhone(completion);
    }

    /**
     * 启动给定的Intent准备强制下线（退出云会议系统）
     *
     * @param context 上下文
     */
    public static void startForceOfflineForLogin(Context context) {
        Intent intent = new Intent(context, ForceOfflineService.class);
        intent.setAction(ACTION_FORCE_OFFLINE_FOR_LOGIN);
        context.startService(intent);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, ForceOfflineService.class);
        intent.setAction(ACTION_FORCE_OFFLINE);
        context.startService(intent);
    }

    private static final String ACTION_FORCE_OFFLINE = "com.pridarix.service.ACTION_FORCE_OFFLINE";
    private static final String ACTION_FORCE_OFFLINE_FOR_LOGIN = "com.pridarix.service.ACTION_FORCE_OFFLINE_FOR_LOGIN";
    public static final String ACTION_FORCE_OFFLINE_COMPLETE = "com.pridarix.service.ACTION_FORCE_OFFLINE_COMPLETE";

}
