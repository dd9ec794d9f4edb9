/*
 * Persists upload records in UploadInfoTable, with each row tagged by the uploader that owns it.
 * Every public operation rejects an empty uploader with a log entry and does no database work.
 * Otherwise it locks on the shared helper, opens the database, runs one statement and closes it
 * again, so no connection is held between calls. The list methods map rows back into
 * UploadFileInfo objects, including _id and progress, and the update methods use that id to change
 * one row.
 */
package com.pridarix.db.upload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pridarix.db.UploadDbHelper;
import com.pridarix.model.UploadFileInfo;

import app.logging.LogUtils;

import java.util.ArrayList;

public class UploadDao {

    /**
     * Serves as both the connection source and the lock object, so all reads and writes made
     * through this instance run one at a time.
     */
    private final UploadDbHelper dbHelper;

    public UploadDao(Context context) {
        this.dbHelper = new UploadDbHelper(context);
    }

    public void closeDatabase() {
        dbHelper.close();
    }

    public void insertUpload(UploadFileInfo fileInfo, String uploader) {
        // A null record is skipped silently, unlike an empty uploader, which is also logged.
        if (fileInfo == null) return;
        if (TextUtils.isEmpty(uploader)) {
            LogUtils.logError("UploadDaoHelper", "error: uploader can not be null, it will be do nothing!");
            return;
        }

        synchronized (dbHelper) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("name", fileInfo.getName());
            values.put("path", fileInfo.getPath());
            values.put("size", fileInfo.getSize());
            values.put("state", fileInfo.getState());
            values.put("extension", fileInfo.getExtension());
            values.put("uploader", uploader);

            database.insert("UploadInfoTable", null, values);
            // Because the database is closed after each statement, the next call reopens it
            // through the helper.
            database.close();
        }
    }

    /**
     * Returns all of the uploader's rows sorted by state ascending; an empty uploader or no
     * matching rows yields an empty list, never null.
     */
    public ArrayList<UploadFileInfo> listByUploader(String uploader) {
        ArrayList<UploadFileInfo> result = new ArrayList<>();
        if (TextUtils.isEmpty(uploader)) {
            LogUtils.logError("UploadDaoHelper", "error: uploader can not be null, it will be do nothing!");
            return result;
        }

        synchronized (dbHelper) {
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            Cursor cursor = database.query("UploadInfoTable", null,
                    "uploader=?", new String[]{uploader}, null, null,
                    "state ASC");

            try {
                // moveToFirst is false for an empty result, which skips the loop; otherwise
                // getCount rows are read, with moveToNext after each one.
                if (cursor.moveToFirst()) {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        UploadFileInfo evt = new UploadFileInfo();

                        // Columns are looked up by name on every row, so the mapping does not
                        // depend on the column order in the table.
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        String path = cursor.getString(cursor.getColumnIndex("path"));
                        long size = cursor.getLong(cursor.getColumnIndex("size"));
                        int state = cursor.getInt(cursor.getColumnIndex("state"));
                        long progress = cursor.getLong(cursor.getColumnIndex("progress"));
                        String extension = cursor.getString(cursor.getColumnIndex("extension"));

                        evt.setId(id);
                        evt.setName(name);
                        evt.setPath(path);
                        evt.setSize(size);
                        evt.setState(state);
                        evt.setProgress(progress);
                        evt.setExtension(extension);

                        result.add(evt);  // add to result
                        cursor.moveToNext();
                    }
                }
            } finally {
                // The cursor and the database are closed even when reading a row throws; the
                // exception still reaches the caller.
                if (cursor != null) {
                    cursor.close();
                }
                database.close();
            }
        }

        return result;
    }

    /**
     * Same mapping as listByUploader, but limited to rows whose state is 0 or 1 and with no
     * ordering clause, so SQLite decides the row order.
     */
    public ArrayList<UploadFileInfo> listPendingByUploader(String uploader) {
        ArrayList<UploadFileInfo> result = new ArrayList<>();
        if (TextUtils.isEmpty(uploader)) {
            LogUtils.logError("UploadDaoHelper", "error: uploader can not be null, it will be do nothing!");
            return result;
        }

        synchronized (dbHelper) {
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            // Values bind by position: the first two fill the state placeholders and the third
            // fills the uploader.
            Cursor cursor = database.query("UploadInfoTable", null,
                    "(state=? OR state=?) and uploader=?",
                    new String[]{"1", "0", uploader}, null, null, null);

            try {
                if (cursor.moveToFirst()) {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        UploadFileInfo evt = new UploadFileInfo();

                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        String path = cursor.getString(cursor.getColumnIndex("path"));
                        long size = cursor.getLong(cursor.getColumnIndex("size"));
                        int state = cursor.getInt(cursor.getColumnIndex("state"));
                        long progress = cursor.getLong(cursor.getColumnIndex("progress"));
                        String extension = cursor.getString(cursor.getColumnIndex("extension"));

                        evt.setId(id);
                        evt.setName(name);
                        evt.setPath(path);
                        evt.setSize(size);
                        evt.setState(state);
                        evt.setProgress(progress);
                        evt.setExtension(extension);

                        result.add(evt);  // add to result
                        cursor.moveToNext();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                database.close();
            }
        }

        return result;
    }

    /**
     * Changes the state of one row; the uploader is part of the match, so an unknown id, or an id
     * owned by another uploader, updates nothing and raises no error.
     */
    public void updateState(int id, int state, String uploader) {
        if (TextUtils.isEmpty(uploader)) {
            LogUtils.logError("UploadDaoHelper", "error: uploader can not be null, it will be do nothing!");
            return;
        }

        synchronized (dbHelper) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("state", state);
            database.update("UploadInfoTable", values,
                    "_id=? and uploader=?",
                    new String[]{"" + id, uploader});
            database.close();
        }
    }

    /**
     * Same matching rules as updateState, but this writes only the progress column and leaves
     * state untouched.
     */
    public void updateProgress(int id, long progress, String uploader) {
        if (TextUtils.isEmpty(uploader)) {
            LogUtils.logError("UploadDaoHelper", "error: uploader can not be null, it will be do nothing!");
            return;
        }

        synchronized (dbHelper) {
            SQLiteDatabase database = dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("progress", progress);
            database.update("UploadInfoTable", values,
                    "_id=? and uploader=?",
                    new String[]{"" + id, uploader});
            database.close();
        }
    }

}
