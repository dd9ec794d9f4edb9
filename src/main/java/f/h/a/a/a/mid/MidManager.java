/*
 * Keeps a device mid in up to three stores and reads it back. One process-wide instance, tied to
 * the application context, holds a settings store, a storage store and a shared-preferences store
 * under keys 1, 2 and 4. getMid tries them in that order and returns the first record whose mid is
 * valid, or a default record. saveMid fills in missing device fields, sets the timestamp and
 * writes the same record to every store.
 */
package f.h.a.a.a.mid;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MidManager {
    private static MidManager instance = null;
    private Context context = null;
    private Map<Integer, MidStore> stores = null;

    private MidManager(Context context2) {
        // The application context is kept instead of the caller's, so the singleton does not hold
        // on to an activity.
        this.context = context2.getApplicationContext();
        this.stores = new HashMap<>(3);
        this.stores.put(Integer.valueOf(1), new SettingsMidStore(this.context));
        this.stores.put(Integer.valueOf(2), new StorageMidStore(this.context));
        this.stores.put(Integer.valueOf(4), new SharedPrefsMidStore(this.context));
    }

    /**
     * The method and the inner block both lock the class. Only the first caller's context builds
     * the instance; contexts from later calls are ignored.
     */
    public static synchronized MidManager getInstance(Context context2) {
        MidManager midManager;
        synchronized (MidManager.class) {
            if (instance == null) {
                instance = new MidManager(context2);
            }
            midManager = instance;
        }
        return midManager;
    }

    public final void saveMid(String mid) {
        // The update starts from the record currently resolved, so stored device fields are kept
        // and only the mid is replaced.
        MidInfo info = getMid();
        info.mid = mid;
        if (!MidUtil.isNotEmpty(info.imei)) {
            info.imei = MidUtil.getImei(this.context);
        }
        if (!MidUtil.isNotEmpty(info.mac)) {
            info.mac = MidUtil.getMacAddress(this.context);
        }
        info.timestamp = System.currentTimeMillis();
        // HashMap iteration, not 1-2-4, decides the write order. Each store skips the write when
        // it is unavailable.
        for (Map.Entry<Integer, MidStore> en : this.stores.entrySet()) {
            en.getValue().store(info);
        }
    }

    public final MidInfo getMid() {
        // order in which the stores are read
        Integer[] sarr = {Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(4)};
        List<Integer> arrayList = new ArrayList<>();
        for (Integer add : sarr) {
            arrayList.add(add);
        }
        return resolveMid(arrayList);
    }

    private MidInfo resolveMid(List<Integer> order) {
        MidInfo cache;
        if (order.size() >= 0) {
            for (Integer i : order) {
                MidStore store = this.stores.get(i);
                // A store that is unavailable or empty gives null from load. A record with an
                // invalid mid is passed over, so the next store gets its turn.
                if (store != null && (cache = store.load()) != null && MidUtil.isValidMid(cache.mid)) {
                    return cache;
                }
            }
        }
        return new MidInfo();
    }
}
