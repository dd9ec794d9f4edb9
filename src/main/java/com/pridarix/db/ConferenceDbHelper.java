/*
 * Opens a separate SQLite file for each login name, holding one table of conference records keyed
 * by cid. On any version change the table is dropped and created again, so stored records are
 * discarded.
 */
package com.pridarix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 会议信息数据库
 */
public class ConferenceDbHelper extends SQLiteOpenHelper {
    /**
     * 构造函数。
     *
     * @param context 上下文
     * @param loginname 登录名称
     */
    public ConferenceDbHelper(Context context, String loginname) {
        // The login name forms the file name, for example u1 gives u1_conf_info.db, so each
        // account reads and writes its own file.
        super(context, String.format("%s_conf_info.db", loginname), null, DATABASE_VERSION);
    }

    /// 数据库版本号
    private static final int DATABASE_VERSION = 1;

    // 会议信息表。
    public static final String TABLE_NAME_CONF_INFO = "tab_conference_info";

    /**
     * cid is the TEXT primary key, which lets replace in ConferenceInfoDao overwrite an existing
     * conference; IF NOT EXISTS keeps this statement harmless when the table is already there.
     */
    private static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_CONF_INFO
            + " (cid TEXT NOT NULL PRIMARY KEY, roomId TEXT, subject TEXT, coverurl TEXT, owner TEXT, ownername TEXT, content TEXT, "
            + "state INTEGER, opentime INTEGER, schedtime INTEGER, updatetime INTEGER);";
    /**
     * A format template that onUpgrade fills with the table name.
     */
    private static final String SQL_DELETE_TABLE = "DROP TABLE IF EXISTS %s";

    /**
     * 创建数据库表。
     *
     * @param db 数据库
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE);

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
        // Dropping before onCreate ensures the table is rebuilt with the current column set.
        db.execSQL(String.format(SQL_DELETE_TABLE, TABLE_NAME_CONF_INFO));
        onCreate(db);
    }
}
