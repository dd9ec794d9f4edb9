// Stand-in for the Meizu push SDK (not served): only the members the app calls. The Meizu push service exists only on Flyme, so isBrandMeizu() decides availability and nothing is registered here.
package com.meizu.cloud.pushsdk.util;

import android.content.Context;
import android.os.Build;

public class MzSystemUtils {
    public static boolean isBrandMeizu(Context context) {
        return "meizu".equalsIgnoreCase(Build.BRAND) || "meizu".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
