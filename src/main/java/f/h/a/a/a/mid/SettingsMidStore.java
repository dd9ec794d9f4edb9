/*
 * Persists the encoded mid record through a settings helper from the Tencent stat library. It is
 * used only when the app holds WRITE_SETTINGS. Reads and writes lock on this instance, so one
 * store object does not read and write at the same time.
 */
package f.h.a.a.a.mid;

import android.content.Context;
import android.util.Log;

public final class SettingsMidStore extends MidStore {
    public SettingsMidStore(Context context) {
        super(context);
    }

    @Override
    protected final void writeMid(String mid) {
        synchronized (this) {
            Log.i("MID", "write mid to Settings.System");
            // The key is produced by MidUtil.decode, and readMid uses the same key.
            com.tencent.wxop.stat.common.g_2.a(this.context).a(MidUtil.decode(""), mid);
        }
    }

    @Override
    protected final boolean isAvailable() {
        return MidUtil.hasPermission(this.context, "android.permission.WRITE_SETTINGS");
    }

    @Override
    protected final String readMid() {
        String a;
        synchronized (this) {
            Log.i("MID", "read mid from Settings.System");
            a = com.tencent.wxop.stat.common.g_2.a(this.context).a(MidUtil.decode(""));
        }
        return a;
    }
}
