// Stand-in for the Xiaomi MiPush SDK (not served): only the members the app calls. As the MiPush service does on any Android phone,
// registerPush issues this device a registration id and hands it to the app's receiver of com.xiaomi.mipush.RECEIVE_MESSAGE.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";

    private static final Set<String> aliases = new LinkedHashSet<>();
    private static String appId;
    private static String regId;

    /**
     * Registers this device for the app id and answers, as the service does, with a broadcast of the
     * register command's result (the registration id as its argument) to the app's receiver.
     */
    public static synchronized void registerPush(Context context, String id, String key) {
        appId = id;
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
        }
        MiPushCommandMessage result = new MiPushCommandMessage(COMMAND_REGISTER, Collections.singletonList(regId));
        context.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .setPackage(context.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_COMMAND, result));
    }

    public static synchronized void unregisterPush(Context context) {
        appId = null;
        regId = null;
        aliases.clear();
    }

    /** Null until registerPush issued one. */
    public static synchronized String getRegId(Context context) {
        return regId;
    }

    public static synchronized void setAlias(Context context, String alias, String category) {
        aliases.add(alias);
    }

    public static synchronized void unsetAlias(Context context, String alias, String category) {
        aliases.remove(alias);
    }
}
