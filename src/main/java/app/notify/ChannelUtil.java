/*
 * Reads UMENG_CHANNEL for this app's package through the inherited getMetaDataOrDefault, with
 * "unknown" as fallback.
 */
package app.notify;

import android.content.Context;

import app.logging.SystemUtils;

public class ChannelUtil extends SystemUtils {
    public static String getUmengChannel(Context context) {
        return getMetaDataOrDefault(context, context.getPackageName(), "UMENG_CHANNEL", "unknown");
    }
}
