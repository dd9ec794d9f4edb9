/*
 * Defines the schema of frequentContact.db, a single table of contacts per user with a timestamp
 * column. FrequentContactDao reads and writes it through the public constants.
 */
package com.pridarix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 常用联系人数据库
 */
public class FrequentContactDbHelper extends SQLiteOpenHelper {
    /**
     * 构造函数。
     *
     * @param context 上下文
     */
    public FrequentContactDbHelper(Context context) {
        // One file serves every user; rows are kept apart by the user column.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /// 数据名称
    private static final String DATABASE_NAME = "frequentContact.db";
    /// 数据库版本号
    private static final int DATABASE_VERSION = 1;

    /// 常用联系人表
    public static final String TABLE_FREQUENT = "frequent";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PHONE = "phone";
    public static final String COLUMN_USER = "user";
    /**
     * Holds System.currentTimeMillis values written by FrequentContactDao, which it sorts on in
     * descending order.
     */
    public static final String COLUMN_TIME = "time";

    /**
     * Nothing here makes the user and phone pair unique; FrequentContactDao keeps one row per pair
     * by querying before it inserts.
     */
    private static final String SQL_CREATE = "CREATE TABLE " + TABLE_FREQUENT + " ("
            + COLUMN_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_NAME + " TEXT,"
            + COLUMN_PHONE + " TEXT,"
            + COLUMN_TIME + " INTEGER,"
            + COLUMN_USER + " TEXT)";
    private static final String SQL_DELETE = "DROP TABLE IF EXISTS " + TABLE_FREQUENT;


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

        // All stored contacts are dropped on upgrade and the table is recreated empty.
        db.execSQL(SQL_DELETE);
        onCreate(db);
    }
}
