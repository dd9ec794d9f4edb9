/*
 * Decides which phone maker's ROM is running by matching name lists against the lower-cased
 * manufacturer and brand. Each public check passes its own list to is.
 */
package com.fenlanix.push_library;

import android.os.Build;

/**
 * Tells the phone maker's ROM from the build's manufacturer and brand.
 */
public class RomUtil {

    private static boolean is(String... names) {
        // A null field becomes "", which contains no listed name. The match is by substring, so
        // "redmi note" matches "redmi".
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase() : "";
        String brand = Build.BRAND != null ? Build.BRAND.toLowerCase() : "";
        for (String name : names) {
            if (manufacturer.contains(name) || brand.contains(name)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isXiaomi() {
        return is("xiaomi", "redmi");
    }

    public static boolean isHuawei() {
        return is("huawei", "honor");
    }

    public static boolean isOppo() {
        return is("oppo", "realme", "oneplus");
    }

    public static boolean isVivo() {
        return is("vivo", "iqoo");
    }

    public static boolean isMeizu() {
        return is("meizu");
    }
}
