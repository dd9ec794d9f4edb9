/*
 * Keeps the user's meeting rooms, plus the locally stored conferences that are not among them.
 * loadCache fills the rooms from the last network reply saved under a key in the session manager.
 * refresh fetches the list anew, saves the raw reply under that key, replaces the rooms, rebuilds
 * the candidates from the local conference store, and then tells the callback. Both lists are
 * created once, held here and handed out directly, so callers see later updates.
 */
package com.pridarix.model;

import android.content.Context;
import android.text.TextUtils;

import app.net.callback.SessionAwareCallback;
import app.logging.LogUtils;

import com.pridarix.db.conference.ConferenceInfoDao;
import com.pridarix.model.cache.ConferenceInfo;
import com.obvora.model.conference.SessionManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeetingRoomCache {
    private final ConferenceInfoDao cache;
    private final String tag = MeetingRoomCache.class.getSimpleName();
    private final ArrayList<MeetingRoom> rooms;
    public final ArrayList<ConferenceInfo> candidates;

    public MeetingRoomCache(Context context) {
        rooms = new ArrayList<MeetingRoom>();
        candidates = new ArrayList<ConferenceInfo>();

        // The local conference store is opened per user, so the session must already have a user
        // when this is built.
        cache = new ConferenceInfoDao(context, SessionManager.getInstance().getUser().getUserId());
    }

    /**
     * Null or empty input leaves the rooms untouched. Otherwise the list is cleared once the array
     * parses, so an exception midway leaves only the rooms read so far. The raw JSON is saved only
     * when it came from the network and every entry parsed.
     */
    private void parseRooms(String json, boolean isNetwork) {
        if (TextUtils.isEmpty(json)) return;
        try {
            JSONArray jr = new JSONArray(json);
            rooms.clear();
            for (int i = 0; i < jr.length(); ++i) {
                JSONObject jo = jr.optJSONObject(i);
                rooms.add(new MeetingRoom(jo));
            }

            if (isNetwork) {
                SessionManager.getInstance().writeValue("conference_room_cache", json);
            }
        } catch (Exception e) {
            LogUtils.logError(tag, e.getMessage());
        }
    }

    // Keeps only the locally stored conferences that are not already in the room list
    private void removeJoinedRooms() {
        ArrayList<ConferenceInfo> conflist = cache.getConferences();
        Iterator<ConferenceInfo> iter = conflist.iterator();
        while (iter.hasNext()) {
            ConferenceInfo ci = iter.next();
            for (int i = 0; i < rooms.size(); ++i) {
                MeetingRoom mr = rooms.get(i);
                // Compares the room id with the stored conference's room id or name. A match drops
                // the stored entry, and break stops the scan so each entry is removed at most
                // once.
                if (TextUtils.equals(mr.getRoomId(), ci.info.getRoomIdOrName())) {
                    iter.remove();
                    break;
                }
            }
        }

        // The final public list is refilled in place, so references callers already hold stay
        // current.
        candidates.clear();
        candidates.addAll(conflist);
    }

    public ArrayList<MeetingRoom> getRooms() {
        return rooms;
    }

    /**
     * Reads the saved reply without saving it again; candidates are rebuilt only by refresh.
     */
    public void loadCache() {
        String json = SessionManager.getInstance().readValue("conference_room_cache");
        parseRooms(json, false);
    }

    public void refresh(final RoomCallback callback) {
        SessionManager.getInstance().getConfrooms(new SessionAwareCallback() {
            @Override
            public void onSuccess(String response) {
                // Rooms must be parsed first, because the candidate filter compares against them;
                // if parsing failed, it uses whatever rooms remain.
                parseRooms(response, true);
                removeJoinedRooms();
                if (callback != null) callback.onSuccess();
            }

            @Override
            public void onSessionExpired(int rescode, int errcode, String errmesg) {
                if (callback != null) callback.onError(true, rescode, errcode, errmesg);
            }

            @Override
            public void onApiError(int rescode, int errcode, String errmesg) {
                if (callback != null) callback.onError(false, rescode, errcode, errmesg);
            }
        });
    }

    /**
     * onError's first argument tells an expired session apart from other API errors.
     */
    public interface RoomCallback {
        void onError(boolean sessionExpired, int rescode, int errcode, String errmesg);
        void onSuccess();
    }
}
