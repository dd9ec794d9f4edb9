/*
 * Template for a place that persists the mid record. Subclasses supply availability, a raw read
 * and a raw write. load and store add MidUtil encoding and JSON conversion around them, and skip
 * the backend when it is unavailable.
 */
package f.h.a.a.a.mid;

import android.content.Context;

public abstract class MidStore {
    protected Context context = null;

    protected abstract boolean isAvailable();

    protected abstract String readMid();

    protected abstract void writeMid(String str);

    protected MidStore(Context context2) {
        this.context = context2;
    }

    public final MidInfo load() {
        String sMid = null;
        if (isAvailable()) {
            sMid = MidUtil.decode(readMid());
        }
        // Once decoding gives a non-null string, a record is always returned, even if parsing
        // fails.
        if (sMid != null) {
            return MidInfo.parse(sMid);
        }
        return null;
    }

    public final void store(MidInfo cache) {
        if (cache != null) {
            String sMid = cache.toString();
            if (isAvailable()) {
                writeMid(MidUtil.encode(sMid));
            }
        }
    }
}
