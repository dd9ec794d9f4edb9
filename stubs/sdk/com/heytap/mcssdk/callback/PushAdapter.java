// Stand-in for the OPPO (heytap) push SDK (not served): only the members the app calls. The OPPO push service exists only on ColorOS, so isSupportPush() is false here.
package com.heytap.mcssdk.callback;

import com.heytap.mcssdk.mode.SubscribeResult;

import java.util.List;

public class PushAdapter {
    public void onRegister(int code, String registerId) {
    }

    public void onUnRegister(int code) {
    }

    public void onGetNotificationStatus(int code, int status) {
    }

    public void onSetAliases(int code, List<SubscribeResult> list) {
    }
}
