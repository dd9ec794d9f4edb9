// Stand-in for the vivo push SDK (not served): only the members the app calls. The vivo push service exists only on
// vivo phones, so isSupport() is false elsewhere; on a vivo phone turning push on registers the device and issues its
// registration id, as the vendor's service would.
package com.vivo.push;

import android.content.Context;
import android.os.Build;

import com.vivo.push.util.VivoPushException;

public class PushClient {
    private static PushClient instance;
    private String alias;
    private String regId;

    private PushClient() {
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) {
            instance = new PushClient();
        }
        return instance;
    }

    /** The service is part of vivo's system only. */
    public boolean isSupport() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public void checkManifest() throws VivoPushException {
        if (!isSupport()) {
            throw new VivoPushException("vivo push is not supported on this device");
        }
    }

    public void initialize() {
    }

    /** Reports state 101 (not supported) when the system has no vivo push service, else registers (state 0). */
    public void turnOnPush(IPushActionListener listener) {
        if (isSupport() && regId == null) {
            regId = java.util.UUID.randomUUID().toString().replace("-", "");
        }
        listener.onStateChanged(isSupport() ? 0 : 101);
    }

    public void turnOffPush(IPushActionListener listener) {
        regId = null;
        listener.onStateChanged(0);
    }

    /** Null until push was turned on. */
    public String getRegId() {
        return regId;
    }

    public void bindAlias(String alias, IPushActionListener listener) {
        listener.onStateChanged(isSupport() ? 1002 : 101);
    }

    public void unBindAlias(String alias, IPushActionListener listener) {
        listener.onStateChanged(isSupport() ? 1002 : 101);
    }
}
