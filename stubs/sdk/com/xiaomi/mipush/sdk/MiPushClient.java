// Stand-in for the Xiaomi MiPush SDK (not served): only the members the app calls. No Xiaomi push service runs here, so registration never completes and no reg id is issued.
package com.xiaomi.mipush.sdk;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public class MiPushClient {
    private static final Set<String> aliases = new LinkedHashSet<>();
    private static String appId;

    public static synchronized void registerPush(Context context, String id, String key) {
        appId = id;
    }

    public static synchronized void unregisterPush(Context context) {
        appId = null;
        aliases.clear();
    }

    /** Null until the push service answered a registration, which never happens here. */
    public static String getRegId(Context context) {
        return null;
    }

    public static synchronized void setAlias(Context context, String alias, String category) {
        aliases.add(alias);
    }

    public static synchronized void unsetAlias(Context context, String alias, String category) {
        aliases.remove(alias);
    }
}
