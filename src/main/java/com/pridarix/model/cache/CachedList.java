/*
 * Base for lists that parse server JSON into items and store the raw JSON under a per-list key
 * through SessionManager. Subclasses implement parse. loadCache replays stored JSON through parse
 * with reset, and subclasses call writeCache after a successful fetch.
 */
package com.pridarix.model.cache;

import android.text.TextUtils;

import com.obvora.model.conference.SessionManager;

import java.util.ArrayList;

public abstract class CachedList<T> {
    protected String roomId;
    /**
     * Response time in milliseconds below which a load is reported to listeners as quick.
     */
    protected long loadThresholdMs = 500;

    public final int pageSize;
    public ArrayList<T> items = new ArrayList<>();

    private final String cacheKey;

    public CachedList(String roomId, int pageSize, String key) {
        this.roomId = roomId;
        this.pageSize = pageSize;
        this.cacheKey = key;
    }

    public void loadCache() {
        String json = this.readCache();
        if (!TextUtils.isEmpty(json)) {
            this.parse(json, true);
        }
    }

    protected String readCache() {
        return SessionManager.getInstance().readValue(cacheKey);
    }

    protected void writeCache(String value) {
        SessionManager.getInstance().writeValue(cacheKey, value);
    }

    protected abstract boolean parse(String json, boolean reset);

    public interface LoadListener {
        void onLoaded(boolean sessionExpired, boolean success, String errorMessage, boolean endOfList, boolean quick);
    }
}
