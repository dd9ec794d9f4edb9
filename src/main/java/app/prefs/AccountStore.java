/*
 * Keeps account data in the private preferences file "ncu.io". kun holds the user name as given,
 * ksc holds the Credential in its toBase64 form and pm5 holds a string as given. kai and kui hold
 * NO_WRAP Base64 (flag 2) of their platform-charset bytes. Every write uses commit, so it reaches
 * storage before the method returns.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import app.logging.TextCodec;
import com.obvora.model.Credential;

public class AccountStore {
    /**
     * Removes only ksc and pm5, so kun, kai and kui survive.
     */
    public static void clearSession(Context context) {
        SharedPreferences pref = context.getSharedPreferences("ncu.io", 0);
        pref.edit().remove("ksc").remove("pm5").commit();
    }

    public static void clearKui(Context context) {
        SharedPreferences pref = context.getSharedPreferences("ncu.io", 0);
        pref.edit().remove("kui").commit();
    }

    public static String getPm5(Context context) {
        SharedPreferences pref = context.getSharedPreferences("ncu.io", 0);
        return pref.getString("pm5", TextCodec.encode(""));
    }

    /**
     * When nothing is saved under ksc, Credential.parse receives an empty string.
     */
    public static Credential getAccount(Context context) {
        SharedPreferences pref = context.getSharedPreferences("ncu.io", 0);
        String session = pref.getString("ksc", "");
        return Credential.parse(session);
    }

    /**
     * Decodes with the same NO_WRAP flag that saveKai uses; an absent kai decodes to an empty
     * string.
     */
    public static String getKai(Context context) {
        SharedPreferences pref = context.getSharedPreferences("ncu.io", 0);
        String base64 = pref.getString("kai", "");
        return new String(Base64.decode(base64, 2));
    }

    public static String getKui(Context context) {
        SharedPreferences pref = context.getSharedPreferences("ncu.io", 0);
        String base64 = pref.getString("kui", "");
        return new String(Base64.decode(base64, 2));
    }

    public static String getKun(Context context) {
        SharedPreferences pref = context.getSharedPreferences("ncu.io", 0);
        return pref.getString("kun", "");
    }

    /**
     * Writes the user name and the credential in one commit, so both land together.
     */
    public static void saveAccount(Context context, String userName, Credential credential) {
        SharedPreferences pref = context.getSharedPreferences("ncu.io", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("kun", userName);
        editor.putString("ksc", credential.toBase64());
        editor.commit();
    }

    public static void savePm5(Context context, String pm5) {
        SharedPreferences pref = context.getSharedPreferences("ncu.io", 0);
        pref.edit().putString("pm5", pm5).commit();
    }

    /**
     * A null context or an empty value writes nothing, so saving an empty string cannot clear the
     * stored value.
     */
    public static void saveKai(Context context, String kai) {
        if (context != null && !TextUtils.isEmpty(kai)) {
            SharedPreferences pref = context.getSharedPreferences("ncu.io", 0);
            String base64 = Base64.encodeToString(kai.getBytes(), 2);
            pref.edit().putString("kai", base64).commit();
        }
    }

    /**
     * Same rules as saveKai; clearKui is what removes kui.
     */
    public static void saveKui(Context context, String kui) {
        if (context != null && !TextUtils.isEmpty(kui)) {
            SharedPreferences pref = context.getSharedPreferences("ncu.io", 0);
            String base64 = Base64.encodeToString(kui.getBytes(), 2);
            pref.edit().putString("kui", base64).commit();
        }
    }
}
