/*
 * Saves, reads and clears one domains string in the "domains.io" preferences, stored as NO_WRAP
 * Base64 of its platform-charset bytes.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

public class DomainStore {
    public static final void clearDomains(Context context) {
        SharedPreferences pref = context.getSharedPreferences("domains.io", 0);
        pref.edit().remove("domains").commit();
    }

    /**
     * Returns an empty string when nothing has been saved.
     */
    public static final String getDomains(Context context) {
        SharedPreferences pref = context.getSharedPreferences("domains.io", 0);
        String base64 = pref.getString("domains", "");
        return new String(Base64.decode(base64, 2));
    }

    /**
     * A null domains throws NullPointerException at getBytes before anything is written.
     */
    public static final void saveDomains(Context context, String domains) {
        SharedPreferences pref = context.getSharedPreferences("domains.io", 0);
        String base64 = Base64.encodeToString(domains.getBytes(), 2);
        pref.edit().putString("domains", base64).commit();
    }
}
