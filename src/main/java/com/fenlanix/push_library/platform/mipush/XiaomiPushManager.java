/*
 * Wraps the Xiaomi push client behind the PushService contract, using the app id, key and context
 * given at construction. start registers using the application context, stop unregisters, and
 * alias calls go straight to the client without checking that registration has completed.
 * Availability depends only on both credentials being non-empty, with no device check. The
 * callback is stored and exposed through getCallback but not invoked here.
 */
package com.fenlanix.push_library.platform.mipush;

import android.content.Context;
import android.text.TextUtils;

import com.fenlanix.push_library.LogUtil;
import com.fenlanix.push_library.core.PushCallback;
import com.fenlanix.push_library.core.PushService;
import com.xiaomi.mipush.sdk.MiPushClient;

import app.logging.LogUtils;

public class XiaomiPushManager implements PushService {
    static String TAG = "XiaomiPushManager";
    private String appId;
    private String appKey;
    private Context context;
    PushCallback callback;

    public XiaomiPushManager(Context context, String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
        this.context = context;
        LogUtil.logDebug(TAG, "appId %s appKey %s", appId, appKey);
    }

    @Override
    public void start() {
        // 注册push服务
        MiPushClient.registerPush(this.context.getApplicationContext(), this.appId, this.appKey);
        // Reads the reg id right after requesting registration, so on a first start it may not be
        // set yet.
        LogUtils.logInfo(TAG, "registerPush appId : " + appId + "  appKey : " + appKey + "  regid : " + MiPushClient.getRegId(this.context));

    }

    @Override
    public void setCallback(PushCallback callback) {
        this.callback = callback;
    }

    @Override
    public void stop() {
        LogUtils.logInfo(TAG, "unRegisterPush  appId : " + appId + "  appKey : " + appKey + "  regid : " + MiPushClient.getRegId(this.context));
        MiPushClient.unregisterPush(this.context.getApplicationContext());
    }

    @Override
    public String getName() {
        return "xiaomi";
    }

    @Override
    public boolean isAvailable() {
        return !TextUtils.isEmpty(this.appId) && !TextUtils.isEmpty(this.appKey);
    }

    public PushCallback getCallback() {
        return this.callback;
    }

    @Override
    public void setAlias(String alias) {
        LogUtils.logInfo(TAG, "setAlias  regid : " + MiPushClient.getRegId(this.context));
        // Passes null as the category, so the alias applies without one.
        MiPushClient.setAlias(context, alias, null);
    }

    @Override
    public void unsetAlias(String alias) {
        MiPushClient.unsetAlias(context, alias, null);
    }

}
