// Stand-in for the QQ open SDK (com.tencent.tauth, not served): only the members the app calls.
// Sharing goes through the QQ app; where it is not installed (always, on this host) the listener
// hears an error that says so, as the SDK's own answer would.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Tencent {
    public static final int ERROR_QQ_NOT_INSTALLED = -6;
    private final String appId;
    private final Context context;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context.getApplicationContext();
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        // Only a share started through the QQ app comes back here; none is ever started.
        return false;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(params, listener);
    }

    private void share(Bundle params, IUiListener listener) {
        if (listener == null) {
            return;
        }
        if (params == null || params.getString("targetUrl") == null) {
            listener.onError(new UiError(-5, "targetUrl missing", appId));
            return;
        }
        try {
            context.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
            listener.onCancel();
        } catch (PackageManager.NameNotFoundException e) {
            listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, "QQ is not installed", appId));
        }
    }
}
