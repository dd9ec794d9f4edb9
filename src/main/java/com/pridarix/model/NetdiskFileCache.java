/*
 * Holds the file list for one network-disk category, filled either from a locally stored copy by
 * loadCache or from the server by fetchFiles. The type given at construction picks both the
 * storage key and which server list is requested. A successful fetch replaces the list and stores
 * the raw JSON for the next loadCache. A loading flag stops a second fetch from starting while one
 * is in flight.
 */
package com.pridarix.model;

import android.text.TextUtils;

import com.obvora.model.conference.SessionManager;
import com.obvora.model.sharing.NetworkFileInfo;

import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetdiskFileCache {
    private int type;
    private final ArrayList<NetworkFileInfo> files = new ArrayList<>();
    private boolean loading = false;
    /**
     * For example, type 0x0101 gives "key_netdisk_document"; all unmatched types share
     * "key_netdisk_unknown".
     */
    private String cacheKey;

    public NetdiskFileCache(int type) {
        this.type = type;
        this.cacheKey = "key_netdisk" + cacheSuffix(this.type);
    }

    public interface LoadCallback {
        void onSuccess();
        void onFailure(int errCode, String errMsg);
    }

    private void parseList(String json, boolean saveCache) {
        // Empty input keeps the current list rather than clearing it, so an empty cache read
        // leaves files untouched.
        if (TextUtils.isEmpty(json))
            return;
        // Cleared before parsing, so a JSON error partway through leaves only the entries parsed
        // before it.
        files.clear();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                files.add(new NetworkFileInfo(obj));
            }

            // Written only after every element has parsed, so a list that failed here is never
            // stored.
            if (saveCache) {
                SessionManager.getInstance().writeValue(cacheKey, json);
            }
        } catch (JSONException e) {
            CrashLogger.logException(e);
        }
    }

    public boolean hasWritableFile() {
        for (NetworkFileInfo fileInfo : files) {
            int state = fileInfo.getState();
            // Returns true as soon as any file reports state 0, 2 or 5; an empty list gives false.
            if (state == 0 || state == 2 || state == 5) {
                return true;
            }
        }
        return false;
    }

    public ArrayList<NetworkFileInfo> getFiles() {
        // Returns the live list, which parseList clears and refills in place.
        return files;
    }

    private String cacheSuffix(int type) {
        if (type == 0x0101) {
            return "_document";
        } else if (type == 0x0201) {
            return "_picture";
        } else if (type == 0x0100) {
            return "_all";
        } else {
            return "_unknown";
        }
    }

    public void loadCache() {
        String cache = SessionManager.getInstance().readValue(cacheKey);
        parseList(cache, false);
    }

    public void fetchFiles(final LoadCallback callback) {
        if (loading)
            return;

        loading = true;
        SessionAwareCallback serverCallback = new SessionAwareCallback() {
            @Override
            public void onSuccess(String json) {
                parseList(json, true);
                // Reset after parsing and before the callback, so the callback may start another
                // fetch.
                loading = false;
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onSessionExpired(int oldSession, int errCode, String errMsg) {
                // Session expiry reports errCode and API errors report responseCode, both through
                // onFailure; the list is left unchanged.
                loading = false;
                if (callback != null) {
                    callback.onFailure(errCode, errMsg);
                }
            }

            @Override
            public void onApiError(int requestedCode, int responseCode, String errMsg) {
                loading = false;
                if (callback != null) {
                    callback.onFailure(responseCode, errMsg);
                }
            }
        };
        if (this.type == 0x0101) {
            SessionManager.getInstance().getDocumentList(serverCallback);
        } else if (this.type == 0x0201) {
            SessionManager.getInstance().getImageDocuments(serverCallback);
        } else {
            SessionManager.getInstance().getDocuments(serverCallback);
        }
    }
}
