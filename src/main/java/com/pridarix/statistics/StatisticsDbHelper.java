package com.pridarix.statistics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens statistics.db at schema version 4 and creates the playback table; the constructor is
 * package-private, so only subclasses in this package use it.
 */
public abstract class StatisticsDbHelper extends SQLiteOpenHelper {

    StatisticsDbHelper(Context context) {
        super(context, "statistics.db", null, 4);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE playback (" + "evtid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," + "content TEXT,"
                + "conferenceId TEXT," + "status INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops and recreates the table, which discards all stored rows.
        db.execSQL("DROP TABLE IF EXISTS playback");
        onCreate(db);
    }
}
