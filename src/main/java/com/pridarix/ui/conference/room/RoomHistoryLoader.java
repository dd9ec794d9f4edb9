/*
 * Keeps a paged list of one room's past conferences, which can be seeded once from a cached JSON
 * string, replaced by the newest page of 10 from the server, or extended by the next page. Both
 * network loads share the loading flag, so a call made while a request is pending returns without
 * sending another. Only loadLatest writes its response back to the cache under the room's history
 * key. Results reach the caller through HistoryCallback, whose last argument tells whether no more
 * pages should be requested.
 */
package com.pridarix.ui.conference.room;

import android.text.TextUtils;

import com.pridarix.model.ConferenceSummary;
import com.obvora.model.conference.SessionManager;

import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoomHistoryLoader {

  private final String roomId;
  private final ArrayList<ConferenceSummary> items = new ArrayList<>(10);
  private final String historyKey;

  private boolean loading, loaded;

  /**
   * Expects a JSON array of conference objects, each wrapped in a ConferenceSummary. It appends
   * when extended and otherwise replaces the list. It returns false for a null or empty response
   * and on any parse error, which is logged. Clearing happens before parsing, so a malformed
   * non-empty response in replace mode leaves the list empty.
   */
  private boolean parseHistory(String response, boolean extended) {
    if (TextUtils.isEmpty(response))
      return false;
    try {
      if (!extended) {
        this.items.clear();
      }
      JSONArray array = new JSONArray(response);
      for (int index = 0; index < array.length(); index += 1) {
        JSONObject obj = array.optJSONObject(index);
        this.items.add(new ConferenceSummary(obj));
      }
      return true;
    } catch (Exception e) {
      CrashLogger.logException(e);
      return false;
    }
  }

  /**
   * Returns the list itself rather than a copy, so later loads clear or extend what the caller
   * holds.
   */
  public ArrayList<ConferenceSummary> getItems() {
    return items;
  }

  public RoomHistoryLoader(String roomId) {
    this.roomId = roomId;
    // For roomId "42" this gives "conf_roomId_42_history", the same key RoomRecordLoader reads and
    // writes, so both classes share one cache entry.
    this.historyKey = String.format("conf_roomId_%s_history", roomId);
    this.loading = false;
    this.loaded = false;
  }

  /**
   * Acts only once per instance: later calls return false without reading the cache.
   */
  public boolean loadCache() {
    if (!loaded) {
      loaded = true;
      return parseHistory(SessionManager.getInstance().readValue(historyKey), false);
    }
    return false;
  }

  public void loadLatest(final HistoryCallback callback) {
    if (loading)
      return;

    loading = true;
    SessionManager.getInstance().getConfroomConferences(roomId, 0, 10, new SessionAwareCallback() {
      @Override
      public void onSuccess(String response) {
        loading = false;
        if (parseHistory(response, false)) {
          SessionManager.getInstance().writeValue(historyKey, response);
        }
        if (null != callback) {
          // The last page is assumed when fewer than 10 items came back, e.g. 7 items gives
          // finished = true.
          callback.onResult(false, true, "", items.size() < 10);
        }
      }

      @Override
      public void onApiError(int code, int subCode, String message) {
        loading = false;
        if (null != callback) {
          // Failures report finished = true, so the caller stops asking for more pages.
          callback.onResult(false, false, message, true);
        }
      }

      @Override
      public void onSessionExpired(int code, int subCode, String message) {
        loading = false;
        if (null != callback) {
          callback.onResult(true, false, message, true);
        }
      }
    });
  }

  public void loadMore(final HistoryCallback callback) {
    if (loading)
      return;

    loading = true;
    // The offset is the current item count, e.g. with 20 items loaded the request starts at 20.
    SessionManager.getInstance().getConfroomConferences(roomId, items.size(), 10, new SessionAwareCallback() {
      @Override
      public void onSuccess(String response) {
        loading = false;

        int before = items.size();
        parseHistory(response, true);

        if (null != callback) {
          // Finished when the page added nothing, e.g. before 20 and after 20. A parse failure
          // also adds nothing and so counts as finished.
          callback.onResult(false, true, "", before == items.size());
        }
      }

      @Override
      public void onApiError(int code, int subCode, String message) {
        loading = false;
        if (null != callback) {
          callback.onResult(false, false, message, true);
        }
      }

      @Override
      public void onSessionExpired(int code, int subCode, String message) {
        loading = false;
        if (null != callback) {
          callback.onResult(true, false, message, true);
        }
      }
    });
  }

  public interface HistoryCallback {
    void onResult(boolean expired, boolean success, String message, boolean finished);
  }
}
