/*
 * Persists the encoded mid record in the app's default shared preferences. isAvailable always
 * returns true, so this store takes part in every save. It is also read last in MidManager's order
 * and acts as the final fallback. Reads and writes lock on this instance.
 */
package f.h.a.a.a.mid;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

final class SharedPrefsMidStore extends MidStore {
    public SharedPrefsMidStore(Context context) {
        super(context);
    }

    @Override
    protected final void writeMid(String mid) {
        synchronized (this) {
            Log.i("MID", "write mid to sharedPreferences");
            SharedPreferences.Editor et = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
            et.putString(MidUtil.decode(""), mid);
            // commit writes synchronously, and its boolean result is ignored.
            et.commit();
        }
    }

    @Override
    protected final boolean isAvailable() {
        return true;
    }

    @Override
    protected final String readMid() {
        String string;
        synchronized (this) {
            Log.i("MID", "read mid from sharedPreferences");
            // When the key is absent this returns null, which load passes on to MidUtil.decode.
            string = PreferenceManager.getDefaultSharedPreferences(this.context).getString(MidUtil.decode(""), null);
        }
        return string;
    }
}
