/*
 * Loads three sets of data for one room in parallel: its three most recent past conferences, its
 * live conferences, and the first page of playback records. These go into public lists, and
 * history and playback can first be seeded from cached JSON. doneMask tracks a round: loadAll
 * clears it, each response ORs in its own bit, and the caller hears back only from the response
 * that completes 0b1110. That last response alone picks the callback method, onDone on success or
 * onFinished on error or expiry. History and playback successes are written back to the cache
 * under room-specific keys, while live results are not cached.
 */
package com.pridarix.ui.conference.room;

import android.text.TextUtils;

import com.pridarix.model.ConferenceSummary;
import com.pridarix.model.ItemList;
import com.pridarix.model.OpusEntity;
import com.pridarix.model.WeekdaySummary;
import com.obvora.model.conference.SessionManager;

import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoomRecordLoader {

  private final String playbackKey, roomId, historyKey;
  private boolean loading;
  /**
   * Starting with all three bits set lets the first loadAll pass its guard.
   */
  private int doneMask = 0b1110;

  // Each request sets its own bit; the callback runs once all three bits are set.
  private void markDone(int mask, DoneCallback callback) {
    // Worked round: history gives 0b0010, playback brings it to 0b1010, and live brings it to
    // 0b1110, so only the live response's callback runs.
    doneMask |= mask;
    if (null != callback && 0b1110 == doneMask) {
      callback.onDone();
    }
  }

  /**
   * Public lists that callers read directly. Each load clears or extends these same instances.
   */
  public final ArrayList<ConferenceSummary> historyItems = new ArrayList<>(10);
  public final ArrayList<WeekdaySummary> playbackItems = new ArrayList<>(10);
  public final ItemList records = new ItemList();

  /**
   * Unlike RoomHistoryLoader's version, this returns true only when at least one item is present
   * afterwards, so an empty array "[]" is not written to the cache by loadAll.
   */
  private boolean parseHistory(String response, boolean extended) {
    if (TextUtils.isEmpty(response))
      return false;
    try {
      if (!extended) {
        this.historyItems.clear();
      }
      JSONArray array = new JSONArray(response);
      for (int index = 0; index < array.length(); index += 1) {
        JSONObject obj = array.optJSONObject(index);
        this.historyItems.add(new ConferenceSummary(obj));
      }
      return this.historyItems.size() > 0;
    } catch (Exception e) {
      CrashLogger.logException(e);
      return false;
    }
  }

  /**
   * When reset is true, records are cleared before parsing. The raw result is cached only when
   * saveValue is true and the whole array parsed without an exception. Errors are logged and not
   * returned.
   */
  private void parsePlayback(String result, boolean reset, boolean saveValue) {

    if (TextUtils.isEmpty(result))
      return;

    if (reset) {
      this.records.clear();
    }

    try {
      JSONArray array = new JSONArray(result);
      for (int j = 0; j < array.length(); j += 1) {
        JSONObject json = array.optJSONObject(j);
        this.records.add(new OpusEntity(json));
      }
      if (saveValue) {
        SessionManager.getInstance().writeValue(playbackKey, result);
      }
    } catch (Exception e) {
      CrashLogger.logException(e);
    }
  }

  public RoomRecordLoader(String roomId) {
    this.roomId = roomId;
    this.historyKey = String.format("conf_roomId_%s_history", roomId);
    this.playbackKey = String.format("conf_roomId_%s_playback", this.roomId);
    this.loading = false;
  }

  /**
   * loading works as a one-shot guard here: nothing in this class clears it, so only the first
   * call reads the cache.
   */
  public boolean loadCache() {
    if (!loading) {
      loading = true;
      // Playback is reset from the cache but not saved again. The return value reflects only the
      // history part.
      parsePlayback(SessionManager.getInstance().readValue(playbackKey), true, false);
      return parseHistory(SessionManager.getInstance().readValue(historyKey), false);
    }
    return false;
  }

  public void loadAll(final LoadCallback callback) {
    // Skipped while any request of the previous round is still pending. Once all three bits are
    // set, a new round resets the mask and starts.
    if (0b1110 != doneMask) {
      // A round still waiting on any response is left alone, and its eventual last response still
      // reaches its own callback.
      return;
    }

    doneMask = 0;

    // Requests offset 0 with a count of 3, so at most three history items are shown here.
    SessionManager.getInstance().getConfroomConferences(roomId, 0, 3, new SessionAwareCallback() {
      @Override
      public void onSuccess(String response) {
        if (parseHistory(response, false)) {
          SessionManager.getInstance().writeValue(historyKey, response);
        }
        markDone(0b0010, new DoneCallback() {
          @Override
          public void onDone() {
            if (null != callback) {
              callback.onDone();
            }
          }
        });
      }

      @Override
      public void onApiError(final int code, final int subCode, final String message) {
        markDone(0b0010, new DoneCallback() {
          @Override
          public void onDone() {
            if (null != callback) {
              callback.onFinished(false, code, subCode, message);
            }
          }
        });
      }

      @Override
      public void onSessionExpired(final int code, final int subCode, final String message) {
        markDone(0b0010, new DoneCallback() {
          @Override
          public void onDone() {
            if (null != callback) {
              callback.onFinished(true, code, subCode, message);
            }
          }
        });
      }
    });

    SessionManager.getInstance().getConfroomLiveConferences(roomId, new SessionAwareCallback() {
      @Override
      public void onSuccess(String response) {
        // Cleared before parsing, so a malformed response leaves only the items parsed before the
        // exception.
        playbackItems.clear();
        try {
          JSONArray array = new JSONArray(response);
          for (int i = 0; i < array.length(); i += 1) {
            JSONObject json = array.optJSONObject(i);
            playbackItems.add(new WeekdaySummary(json));
          }
          // Sorts ascending by scheduleTime, e.g. times 200 then 100 become 100, 200. Because this
          // comparator is typed on ConferenceSummary, WeekdaySummary must be a subtype of it. The
          // sort is skipped if parsing throws.
          Collections.sort(playbackItems, new Comparator<ConferenceSummary>() {
            @Override
            public int compare(ConferenceSummary o1, ConferenceSummary o2) {
              return Long.compare(o1.scheduleTime, o2.scheduleTime);
            }
          });
        } catch (Exception e) {
          CrashLogger.logException(e);
        }
        markDone(0b0100, new DoneCallback() {
          @Override
          public void onDone() {
            if (null != callback) {
              callback.onDone();
            }
          }
        });
      }

      @Override
      public void onApiError(final int code, final int subCode, final String message) {
        markDone(0b0100, new DoneCallback() {
          @Override
          public void onDone() {
            if (null != callback) {
              callback.onFinished(false, code, subCode, message);
            }
          }
        });
      }

      @Override
      public void onSessionExpired(final int code, final int subCode, final String message) {
        markDone(0b0100, new DoneCallback() {
          @Override
          public void onDone() {
            if (null != callback) {
              callback.onFinished(true, code, subCode, message);
            }
          }
        });
      }
    });

    // Fetches page 0 of playbacks. Success resets records and caches the raw response.
    SessionManager.getInstance().getPlaybacks(roomId, 0, new SessionAwareCallback() {
      @Override
      public void onSuccess(String response) {
        parsePlayback(response, true, true);
        markDone(0b1000, new DoneCallback() {
          @Override
          public void onDone() {
            if (null != callback) {
              callback.onDone();
            }
          }
        });
      }

      @Override
      public void onApiError(final int code, final int subCode, final String message) {
        markDone(0b1000, new DoneCallback() {
          @Override
          public void onDone() {
            if (null != callback) {
              callback.onFinished(false, code, subCode, message);
            }
          }
        });
      }

      @Override
      public void onSessionExpired(final int code, final int subCode, final String message) {
        markDone(0b1000, new DoneCallback() {
          @Override
          public void onDone() {
            if (null != callback) {
              callback.onFinished(true, code, subCode, message);
            }
          }
        });
      }
    });
  }

  /**
   * onDone means the round's last response succeeded. onFinished carries that last response's
   * error, with expired set for a session expiry.
   */
  interface LoadCallback extends DoneCallback {
    void onFinished(boolean expired, int code, int subCode, String message);
  }

  interface DoneCallback {
    void onDone();
  }
}
