package app.lib.logging;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept for one user only, in a private preference file of that user's own.
 */
public class SecureStore {
    private final SharedPreferences pref;

    private SecureStore(SharedPreferences pref) {
        this.pref = pref;
    }

    public static SecureStore open(Context context, String userId) {
        return new SecureStore(context.getSharedPreferences("store_" + userId, Context.MODE_PRIVATE));
    }

    public String read(String key) {
        return pref.getString(key, "");
    }

    public void write(String key, String value) {
        pref.edit().putString(key, value).commit();
    }

    public void clear() {
        pref.edit().clear().commit();
    }
}
