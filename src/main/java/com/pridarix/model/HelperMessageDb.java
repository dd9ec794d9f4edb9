/*
 * Stores helper messages per user in a SQLite file named from the user id, with one row per
 * message id holding the message JSON, its timestamp and a read time. save updates existing rows
 * without touching their read state, and markRead stamps the read time. The query methods rebuild
 * HelperMessage objects from the stored JSON. Every public query and write runs under one lock and
 * closes the database when done, so each call reopens it.
 */
package com.pridarix.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.notify.CrashLogger;

import java.util.ArrayList;

import org.json.JSONObject;

public class HelperMessageDb extends SQLiteOpenHelper {
    /**
     * Raising this makes existing databases go through onUpgrade.
     */
    private static final int DB_VERSION = 3;

    private static final String TABLE_NAME = "t_helperMessage";
    private static final String COL_MESSAGE_ID = "msgId";
    private static final String COL_CONTENT = "content";
    private static final String COL_TIME = "time";
    /**
     * Zero or NULL is treated as unread; markRead stores epoch seconds here.
     */
    private static final String COL_READ_TIME = "rtime";

    /**
     * Serializes every public read and write across threads, including the close each one ends
     * with.
     */
    private final Object lock = new Object();

    public HelperMessageDb(Context context, String userId) {
        // One database file per user; for example, user "42" gets "42hxHelperMsg.db".
        super(context, userId + "hxHelperMsg.db", null, DB_VERSION);
    }

    public ArrayList<HelperMessage> queryAll() {
        synchronized (lock) {
            ArrayList<HelperMessage> messages = new ArrayList<>();
            SQLiteDatabase db = getReadableDatabase();
            // No ORDER BY is given, so rows come back in no defined order.
            Cursor cursor = db.query(TABLE_NAME, new String[]{COL_CONTENT, COL_READ_TIME},
                    null, null, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    // Bounded by getCount, with moveToNext at the end of each pass, so each row is
                    // visited once.
                    for (int i = 0; i < cursor.getCount(); i++) {
                        String content = cursor.getString(
                                cursor.getColumnIndex(COL_CONTENT));
                        long rtime = cursor.getLong(cursor.getColumnIndex(COL_READ_TIME));

                        // A row whose content fails to parse throws into the catch, which ends the
                        // loop; messages parsed before it are still returned.
                        JSONObject jsonObj = new JSONObject(content);
                        messages.add(new HelperMessage(jsonObj, rtime));

                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                CrashLogger.logException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }
            return messages;
        }
    }

    public HelperMessage queryLatest() {
        synchronized (lock) {
            SQLiteDatabase db = getReadableDatabase();
            // Orders by time descending with limit 1, so the loop below runs at most once; the
            // method returns null when the table is empty.
            String sql = String.format("SELECT * FROM %s order by %s DESC limit 0,1;",
                    TABLE_NAME, COL_TIME);
            Cursor cursor = db.rawQuery(sql, null);

            HelperMessage message = null;
            try {
                if (cursor.moveToFirst()) {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        String content = cursor.getString(
                                cursor.getColumnIndex(COL_CONTENT));
                        long rtime = cursor.getLong(cursor.getColumnIndex(COL_READ_TIME));

                        JSONObject jsonObj = new JSONObject(content);
                        message = new HelperMessage(jsonObj, rtime);

                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                CrashLogger.logException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }
            return message;
        }
    }

    public int countUnread() {
        synchronized (lock) {
            SQLiteDatabase db = getReadableDatabase();
            // Counts rows whose read time is 0 or NULL; the method returns 0 if the query throws.
            String sql = String.format("SELECT count(*) unread FROM %s where %s=0 or %s is null;",
                    TABLE_NAME, COL_READ_TIME, COL_READ_TIME);
            Cursor cursor = db.rawQuery(sql, null);

            int count = 0;
            try {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            } catch (Exception e) {
                CrashLogger.logException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }
            return count;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // msgId is the primary key, so each message id appears at most once; time and rtime
        // default to 0.
        String sql = String.format(
                "CREATE TABLE %s (%s TEXT NOT NULL PRIMARY KEY, %s TEXT, %s INTEGER DEFAULT 0, %s INTEGER DEFAULT 0);",
                TABLE_NAME,
                COL_MESSAGE_ID,
                COL_CONTENT,
                COL_TIME,
                COL_READ_TIME);
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Older databases keep their stored rows; an exception from the ALTER is swallowed, so the
        // upgrade still completes.
        if (oldVersion < 3) {
            // 添加阅读状态
            try {
                String sql = String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0",
                        TABLE_NAME, COL_READ_TIME);
                db.execSQL(sql);
            } catch (Exception ignored) {
            }
        } else {
            // Any other upgrade path discards all stored messages and rebuilds an empty table.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }

    public void save(HelperMessage message) {
        // A null message is ignored.
        if (message == null)
            return;

        synchronized (lock) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COL_CONTENT, message.toJsonString());
            // Only content and time go into an update, so saving a known id again leaves its read
            // time as it was.
            values.put(COL_TIME, message.timestamp);

            // 检查指定消息是否存在
            String sql = String.format("SELECT count(*) FROM %s where %s =?;",
                    TABLE_NAME, COL_MESSAGE_ID);
            Cursor cursor = db.rawQuery(sql, new String[]{message.id});
            boolean exists = false;
            if (cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                exists = count > 0;
            }

            cursor.close();

            // The count check under the lock decides update versus insert; only new rows get their
            // id and an unread read time of 0.
            if (exists) {
                db.update(TABLE_NAME, values, COL_MESSAGE_ID + "=?", new String[]{message.id});
            } else {
                values.put(COL_MESSAGE_ID, message.id);
                values.put(COL_READ_TIME, 0);
                db.replace(TABLE_NAME, null, values);
            }
            db.close();
        }
    }

    public void markRead(String msgId) {
        synchronized (lock) {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues values = new ContentValues();
            // Stored in epoch seconds; an unknown id updates no rows.
            values.put(COL_READ_TIME, System.currentTimeMillis() / 1000);

            db.update(TABLE_NAME, values, COL_MESSAGE_ID + "=?", new String[]{msgId});
            db.close();
        }
    }
}
