// Stand-in for the OPPO (heytap) push SDK (not served): only the members the app calls. The OPPO push service exists only on ColorOS, so isSupportPush() is false here.
package com.heytap.mcssdk;

import android.content.Context;
import android.os.Build;

import com.heytap.mcssdk.callback.PushAdapter;

import java.util.List;

public class PushManager {
    /** Error code for a device without the OPPO push service. */
    public static final int ERROR_NOT_SUPPORT = -2;
    private static final PushManager INSTANCE = new PushManager();
    private PushAdapter callback;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public static boolean isSupportPush(Context context) {
        String maker = Build.MANUFACTURER;
        return "oppo".equalsIgnoreCase(maker) || "realme".equalsIgnoreCase(maker) || "oneplus".equalsIgnoreCase(maker);
    }

    public void register(Context context, String appKey, String appSecret, PushAdapter callback) {
        this.callback = callback;
        callback.onRegister(ERROR_NOT_SUPPORT, null);
    }

    public void getRegister() {
        if (callback != null) {
            callback.onRegister(ERROR_NOT_SUPPORT, null);
        }
    }

    public String getRegisterID() {
        return null;
    }

    public void unRegister() {
        if (callback != null) {
            callback.onUnRegister(ERROR_NOT_SUPPORT);
        }
    }

    public void setAliases(List<String> aliases) {
        if (callback != null) {
            callback.onSetAliases(ERROR_NOT_SUPPORT, null);
        }
    }

    public void unsetAlias(String alias) {
    }

    public void requestNotificationPermission() {
    }
}
