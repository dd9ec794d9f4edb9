/*
 * Keeps the chat messages of one user in one conference in memory and mirrors changes to a
 * ChatStore. In-memory changes run under a single lock on the calling thread. The persistence
 * calls are handed to a cached thread pool and return at once, so a save, insert or delete may
 * finish after its method returns. Queued tasks may also run concurrently and in any order.
 */
package com.obvora.model.call;

import android.content.Context;
import android.text.TextUtils;

import com.obvora.model.z.Message2;

import app.chat.ChatStore;
import app.notify.CrashLogger;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConferenceItemStore {
    private final Object lock = new Object();
    public final ArrayList<Message2> items = new ArrayList<Message2>();
    private final ChatStore cache;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String userId;
    private final String conferenceId;

    public ConferenceItemStore(Context context, String userId, String conferenceId) {
        cache = new ChatStore(context);
        this.userId = userId;
        this.conferenceId = conferenceId;
    }

    public void addItem(Message2 item) {

        synchronized (lock) {

            items.add(item);
        }
    }

    public void deleteItemRemote(final String msgId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                cache.deleteConfChats(msgId, userId, conferenceId);
            }
        });
    }

    public void reloadItems() {
        synchronized (lock) {
            items.clear();
            // Loads synchronously on the calling thread while holding the lock.
            items.addAll(cache.loadChats(userId, conferenceId));
        }
    }

    public boolean replaceItems(JSONArray json, boolean cached) {

        // A null array returns false and leaves the current items untouched.
        if (json == null) {
            return false;
        }

        final int length = json.length();

        synchronized (lock) {

            items.clear();

            for (int i = 0; i < length; i++) {
                // Non-object elements are skipped; a message that fails to parse is logged and
                // skipped, and the method still returns true.
                final JSONObject object = json.optJSONObject(i);
                if (object != null) {
                    try {
                        items.add(new Message2(object));
                    } catch (JSONException e) {
                        CrashLogger.logException(e);
                    }
                }
            }

            if (cached) {
                // The copy lets the background save write a fixed list while items keeps changing
                // under later calls.
                final ArrayList<Message2> snapshot = new ArrayList<Message2>(items);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        cache.saveChats(snapshot, userId, conferenceId);
                    }
                });
            }
        }

        return true;
    }

    public void removeItem(Message2 item) {

        synchronized (lock) {

            items.remove(item);
        }
    }

    public Message2 takeItemById(String msgId) {

        synchronized (lock) {

            for (Message2 item : items) {
                if (TextUtils.equals(item.getMsgId(), msgId)) {
                    // Removing inside the for-each works only because the method returns at once;
                    // continuing the loop would throw ConcurrentModificationException.
                    items.remove(item);
                    return item;
                }
            }
        }

        // Returns null when no item has that id.
        return null;
    }

    public void updateItemRemote(final String msgId, final String content) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                cache.insertChat(msgId, content, userId, conferenceId);
            }
        });
    }
}
