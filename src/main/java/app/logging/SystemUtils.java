/*
 * Small static helpers over Android system services. The version name and code come from this
 * app's own PackageInfo through one private lookup, and manifest meta-data is read from any
 * package's ApplicationInfo. The soft keyboard is hidden or shown through InputMethodManager, and
 * running processes and services are scanned through ActivityManager. The device maker is checked
 * from Build fields or from a system property read by reflection. No state is kept, so each call
 * queries the system again.
 */
package app.logging;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Method;
import java.util.List;

/**
 * App version, soft keyboard, running processes and services, and ROM checks.
 */
public class SystemUtils {

    /**
     * Looks up this app's own PackageInfo with no extra flags. When the package manager reports
     * the name unknown, it logs and returns null, so both version getters must handle null.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.logException(e);
            return null;
        }
    }

    /** The versionName of this app, or "" when unknown. */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Two cases give "": no PackageInfo at all, or a package that declares no versionName.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /** The versionCode of this app, or 0 when unknown. */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // versionCode is a primitive field, so only a missing PackageInfo needs the 0 fallback.
        return info == null ? 0 : info.versionCode;
    }

    /** The application meta-data value of key in packageName, or defaultValue when absent. */
    public static String getMetaDataOrDefault(Context context, String packageName, String key, String defaultValue) {
        try {
            android.os.Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
            // metaData is null when the package declares no meta-data; that case and a missing key
            // both give defaultValue.
            Object value = metaData == null ? null : metaData.get(key);
            // Values of any type pass through String.valueOf, so an integer meta-data value 42
            // comes back as "42".
            return value == null ? defaultValue : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown packageName quietly yields defaultValue; unlike getPackageInfo, nothing
            // is logged.
            return defaultValue;
        }
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        // hideSoftInputFromWindow needs a window token, so with no focused view the decor view
        // supplies the token of the activity's window.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Activity activity, View input) {
        // The view takes focus before showSoftInput is asked. Neither argument is null-checked,
        // unlike in hideKeyboard.
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * True when a process with this name is running.
     */
    public static boolean isAppAlive(Context context, String processName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The process list may be null; names are compared exactly, so a partial process name
        // never matches.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (TextUtils.equals(process.processName, processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the service with this class name is running.
     */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, String serviceClassName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for as many running services as the system will report. Only the
        // ComponentName's class name is compared, not its package.
        List<ActivityManager.RunningServiceInfo> services = am == null ? null : am.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo service : services) {
                if (service.service != null && TextUtils.equals(service.service.getClassName(), serviceClassName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isHuawei() {
        // The test is a case-insensitive exact match on either field, so a brand that only
        // contains the name does not count.
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER) || "huawei".equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isSamsung() {
        // Only the manufacturer is read here, not the brand.
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** True when the system property ro.build.version.emui is set. */
    public static boolean isEmui() {
        return !TextUtils.isEmpty(getSystemProperty("ro.build.version.emui"));
    }

    private static String getSystemProperty(String key) {
        try {
            // The class is reached by reflection. Any exception during lookup or invoke gives
            // null, which isEmui treats as unset.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }
}
