/*
 * Defines the schema of upload.db, a single table of upload records holding name, path, progress,
 * size, extension, uploader and state. Its version is 2, and any upgrade drops the table and
 * recreates it, so records written under version 1 are lost when the file is first opened with
 * this helper.
 */
package com.pridarix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 上传信息数据库
 */
public class UploadDbHelper extends SQLiteOpenHelper {
    /**
     * 构造函数。
     *
     * @param context 上下文
     */
    public UploadDbHelper(Context context) {
        // The file name and version are passed to SQLiteOpenHelper, which calls onCreate or
        // onUpgrade when the database is first opened.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /// 数据名称
    private static final String DATABASE_NAME = "upload.db";
    /// 数据库版本号
    private static final int DATABASE_VERSION = 2;

    /// 上传信息表
    public static final String TABLE_UPLOAD = "UploadInfoTable";
    /**
     * AUTOINCREMENT row id for each upload record.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PATH = "path";
    /**
     * Stored as INTEGER; the code shown does not set its range.
     */
    public static final String COLUMN_PROGRESS = "progress";
    public static final String COLUMN_SIZE = "size";
    public static final String COLUMN_EXTENSION = "extension";
    public static final String COLUMN_UPLOADER = "uploader";
    /**
     * An INTEGER state; its values are not defined in this helper.
     */
    public static final String COLUMN_STATE = "state";

    /**
     * No column is declared unique, so the same path can appear in more than one row.
     */
    private static final String SQL_CREATE = "CREATE TABLE " + TABLE_UPLOAD + " ("
            + COLUMN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_NAME + " TEXT,"
            + COLUMN_PATH + " TEXT,"
            + COLUMN_PROGRESS + " INTEGER,"
            + COLUMN_SIZE + " INTEGER,"
            + COLUMN_EXTENSION + " TEXT,"
            + COLUMN_UPLOADER + " TEXT,"
            + COLUMN_STATE + " INTEGER)";
    private static final String SQL_DELETE = "DROP TABLE IF EXISTS " + TABLE_UPLOAD;


    /**
     * 创建数据库表。
     *
     * @param db 数据库
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE);
    }

    /**
     * 数据库升级操作。
     *
     * @param db         数据库
     * @param oldVersion 旧版本号
     * @param newVersion 新版本号
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any upgrade, including one from version 1 to 2, deletes every upload record before the
        // table is recreated.
        db.execSQL(SQL_DELETE);
        onCreate(db);
    }
}
