/*
 * Keeps the attendees from a JSON array document in two forms, an ordered list and a map keyed by
 * user id. Both are cleared and rebuilt each time the base class calls parse after a replace or a
 * patch. Both collections are guarded by a private lock, which is separate from the monitor the
 * base class holds while it calls parse.
 */
package com.obvora.model.y.f;

import com.obvora.model.Attendee;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.notify.CrashLogger;

public class ItemListDocument extends JsonDocument {

    private final ArrayList<Attendee> items = new ArrayList<>();
    /**
     * When two entries share a user id, the later one replaces the earlier one here, but the list
     * keeps both, so the list can be longer than the map.
     */
    private final HashMap<String, Attendee> itemsByKey = new HashMap<>();
    private final Object lock = new Object();

    @Override
    public void reset() {
        super.reset();
        synchronized (lock) {
            items.clear();
            itemsByKey.clear();
        }
    }

    @Override
    protected boolean parse() {
        synchronized (lock) {
            try {
                items.clear();
                itemsByKey.clear();
                JSONArray rootArray = new JSONArray(document.toString());
                int count = rootArray.length();
                for (int i = 0; i < count; i++) {
                    JSONObject rootObject = rootArray.optJSONObject(i);
                    // Array entries that are not objects are skipped, but i still counts them, so
                    // the indexes passed to fromJson can have gaps.
                    if (rootObject != null) {
                        Attendee item = Attendee.fromJson(i, rootObject);
                        items.add(item);
                        itemsByKey.put(item.getUserId(), item);
                    }
                }
            } catch (Exception e) {
                CrashLogger.logException(e);
                return false;
            }
            return true;
        }
    }

    public Attendee getItem(String key) {
        synchronized (lock) {
            return itemsByKey.get(key);
        }
    }

    public ArrayList<Attendee> getItems() {
        synchronized (lock) {
            return items;
        }
    }
}
