/*
 * Stores playback statistics payloads in the playback table as rows with status 0 and returns them
 * later. Each operation takes a private lock, opens the database through the inherited helper,
 * runs one statement and closes it. Rows come back as PlaybackRecord values that carry the
 * generated evtid, which deleteRecord takes to remove that row.
 */
package com.pridarix.statistics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.notify.CrashLogger;

import java.util.ArrayList;

public class PlaybackDao extends StatisticsDbHelper {

    /**
     * This lock is shared by all methods of this instance; other instances that open the same
     * database do not share it.
     */
    private final Object lock = new Object();

    public PlaybackDao(Context context) {
        super(context);
    }

    public interface PlaybackListener {
        void onRecordsLoaded(PlaybackRecord[] records);
    }

    /**
     * This is an inner, non-static class, so each record holds a reference to the dao that created
     * it.
     */
    public class PlaybackRecord {

        public final int evtId;
        public final String conferenceId;
        public final String content;

        public PlaybackRecord(int evtId, String conferenceId, String content) {
            this.evtId = evtId;
            this.conferenceId = conferenceId;
            this.content = content;
        }

    }

    public void deleteRecord(int evtId) {
        synchronized (lock) {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("playback", "evtid=?", new String[]{String.valueOf(evtId)});
            db.close();
        }
    }

    public void insertRecord(String conferenceId, String content) {
        synchronized (lock) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("content", content);
            values.put("conferenceId", conferenceId);
            values.put("status", 0);
            db.insert("playback", null, values);
            db.close();
        }
    }

    public PlaybackRecord[] getUnsentRecords() {
        ArrayList<PlaybackRecord> list = new ArrayList<>();

        synchronized (lock) {
            SQLiteDatabase db = getReadableDatabase();
            // Only rows still at status 0, the value that insertRecord writes, are returned.
            Cursor cur = db.query("playback", null, "status=?", new String[]{String.valueOf(0)}, null, null, null);

            try {
                if (cur.moveToFirst()) {

                    for (int i = 0; i < cur.getCount(); i++) {
                        int evtid = cur.getInt(cur.getColumnIndex("evtid"));
                        String content = cur.getString(cur.getColumnIndex("content"));
                        String conferenceId = cur.getString(cur.getColumnIndex("conferenceId"));
                        list.add(new PlaybackRecord(evtid, conferenceId, content));
                        cur.moveToNext();
                    }
                }
            } catch (Exception ex) {
                // A failure partway through the read is logged, and the rows read so far are still
                // returned.
                CrashLogger.logException(ex);
            } finally {
                if (cur != null) {
                    cur.close();
                }
                db.close();
            }
        }

        return list.toArray(new PlaybackRecord[list.size()]);
    }

    /**
     * The listener is called on the new background thread, not on the caller's thread; with a null
     * listener the thread does nothing.
     */
    public void loadUnsentAsync(final PlaybackListener listener) {
        new Thread() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onRecordsLoaded(getUnsentRecords());
                }
            }
        }.start();
    }
}
