/*
 * Adapts the Meizu push SDK to the library's PushService contract: start registers with the stored
 * app id and key, stop unregisters, and alias calls subscribe or unsubscribe through the SDK. The
 * receiver in this package stores the push id reported after registration and reads the callback,
 * so alias changes only take effect once a push id has arrived.
 */
package com.fenlanix.push_library.platform.meizu;

import android.content.Context;
import android.text.TextUtils;

import com.meizu.cloud.pushsdk.PushManager;
import com.meizu.cloud.pushsdk.util.MzSystemUtils;
import com.fenlanix.push_library.LogUtil;
import com.fenlanix.push_library.core.PushCallback;
import com.fenlanix.push_library.core.PushService;

public class MeizuPushManager implements PushService {
    public static final String PUSH_FLAG = "meizu";

    private PushCallback callback;
    private Context context;
    private String appId;
    private String appKey;
    private String pushId;

    public MeizuPushManager(Context context, String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
        this.context = context;
        LogUtil.logDebug("MeizuPushManager", "appId %s appKey %s", appId, appKey);
    }

    @Override
    public void start() {
        // 注册appid，appkey
        PushManager.register(this.context, this.appId, this.appKey);
    }

    @Override
    public void setCallback(PushCallback callback) {
        this.callback = callback;
    }

    @Override
    public void stop() {
        // 取消注册appid，appkey
        PushManager.unRegister(this.context, this.appId, this.appKey);
    }

    @Override
    public String getName() {
        return PUSH_FLAG;
    }

    @Override
    public boolean isAvailable() {
        // Available only when both credentials are non-empty and the brand check reports a Meizu
        // device; an empty key alone makes it false.
        return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey) && MzSystemUtils.isBrandMeizu(this.context);
    }

    public PushCallback getCallback() {
        return this.callback;
    }

    /**
     * Package-private so the receiver in this package can record the id returned by registration.
     */
    void setPushId(String id) {
        this.pushId = id;
    }


    @Override
    public void setAlias(String alias) {
        // Without a push id the request is dropped silently, so calling this before registration
        // finishes has no effect and is not retried.
        if (TextUtils.isEmpty(this.pushId)) {
            return;
        }
        PushManager.subScribeAlias(this.context, this.appId, this.appKey, this.pushId, alias);
    }

    @Override
    public void unsetAlias(String alias) {
        if (TextUtils.isEmpty(this.pushId)) {
            return;
        }
        PushManager.unSubScribeAlias(this.context, this.appId, this.appKey, this.pushId, alias);
    }
}
