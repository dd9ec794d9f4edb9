package app.logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Device identity and build names.
 */
public class DeviceUtil {

    /**
     * The device's ANDROID_ID. Where the system gives none, a random UUID made once and kept in
     * the app's preferences stands in, so the id stays the same across launches.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences pref = context.getSharedPreferences("device.id", Context.MODE_PRIVATE);
        id = pref.getString("uuid", null);
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            pref.edit().putString("uuid", id).commit();
        }
        return id;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    /** The maker (Build.MANUFACTURER), e.g. "HUAWEI", "OPPO", "vivo". */
    public static String getProduct() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }
}
