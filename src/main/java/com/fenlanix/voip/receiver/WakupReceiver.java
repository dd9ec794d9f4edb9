/*
 * Starts the VoIP service without an account when the wake action arrives. It passes along the
 * launch intent of the package found running, or of a fixed fallback package. Screen-off and
 * user-present broadcasts are only logged.
 */
package com.fenlanix.voip.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.logging.LogUtils;
import com.fenlanix.voip.model.VoIPServiceWrapper;
import com.fenlanix.voip.util.ActivityUtil;

public class WakupReceiver extends BroadcastReceiver {

    private static final String tag = WakupReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        LogUtils.logInfo(tag, "onReceive: " + action);

        //接收到广播首先判断是不是我们想要的广播
        if(action.equals("com.vmloft.develop.daemon.wake")){
            // 启动后台服务
            VoIPServiceWrapper wrapper = new VoIPServiceWrapper(context);
            Intent topAppIntent = getTopAppIntent(context);
            // The launch intent is copied so the service receives its own instance; when no launch
            // intent resolves, an empty Intent is sent instead.
            wrapper.startServiceNoAccount(topAppIntent != null ? new Intent(topAppIntent) : new Intent(), false);

        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            LogUtils.logInfo(tag, "onReceive: 锁屏了！");

        } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
            LogUtils.logInfo(tag, "onReceive: 解锁了！");

        }
    }


    /**
     * Resolves a launch intent for the package ActivityUtil reports as running, substituting a
     * fixed name when that is null. getLaunchIntentForPackage returns null when the package is not
     * installed or has no launcher entry.
     */
    private Intent getTopAppIntent(Context context) {

        String packageName = ActivityUtil.getRunningPackageName(context);
        if (packageName == null) {
            String DEFAULT_PACKAGE_NAME = "com.pridarix";
            packageName = DEFAULT_PACKAGE_NAME;
        }

        PackageManager packageManager = context.getPackageManager();
        return packageManager.getLaunchIntentForPackage(packageName);
    }

}
