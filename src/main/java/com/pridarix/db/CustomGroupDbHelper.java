/*
 * Defines the schema of customgroup.db: a groups table holding each user's groups and a members
 * table whose rows point to a group by id. CustomGroupDao uses the public table and column
 * constants to build its queries.
 */
package com.pridarix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 自定义群组数据库
 */
public class CustomGroupDbHelper extends SQLiteOpenHelper {
    /**
     * 构造函数。
     *
     * @param context 上下文
     */
    public CustomGroupDbHelper(Context context) {
        // One file serves every user; rows are told apart by the userid column, not by file.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /// 数据名称
    private static final String DATABASE_NAME = "customgroup.db";
    /// 数据库版本号
    private static final int DATABASE_VERSION = 1;

    /// 群组信息表
    public static final String TABLE_NAME_GROUP = "groups";
    /**
     * Shares the name _id with the member id column, but the two live in different tables.
     */
    public static final String COLUMN_NAME_GROUP_ID = "_id";
    public static final String COLUMN_NAME_GROUP_NAME = "name";
    public static final String COLUMN_NAME_GROUP_USER = "userid";

    /**
     * Group ids come from AUTOINCREMENT, so the ids handed out by addGroup are not reused after a
     * delete.
     */
    private static final String SQL_CREATE_TABLE_GROUP = "CREATE TABLE " + TABLE_NAME_GROUP + " ("
            + COLUMN_NAME_GROUP_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_NAME_GROUP_NAME + " TEXT,"
            + COLUMN_NAME_GROUP_USER + " TEXT)";
    private static final String SQL_DELETE_TABLE_GROUP = "DROP TABLE IF EXISTS " + TABLE_NAME_GROUP;

    /// 成员信息表
    public static final String TABLE_NAME_MEMBER = "members";
    public static final String COLUMN_NAME_MEMBER_ID = "_id";
    /**
     * Declared TEXT below even though it holds group row ids, so the ids are stored and compared
     * as strings.
     */
    public static final String COLUMN_NAME_MEMBER_GROUP_ID = "groupid";
    public static final String COLUMN_NAME_MEMBER_NAME = "name";
    public static final String COLUMN_NAME_MEMBER_PHONE = "phone";
    /**
     * No foreign key links members to groups, so deleting a group leaves its members in place.
     */
    private static final String SQL_CREATE_TABLE_MEMBER = "CREATE TABLE " + TABLE_NAME_MEMBER + " ("
            + COLUMN_NAME_MEMBER_ID + " INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_NAME_MEMBER_NAME + " TEXT,"
            + COLUMN_NAME_MEMBER_PHONE + " TEXT,"
            + COLUMN_NAME_MEMBER_GROUP_ID + " TEXT)";
    private static final String SQL_DELETE_TABLE_MEMBER = "DROP TABLE IF EXISTS " + TABLE_NAME_MEMBER;


    /**
     * 创建数据库表。
     *
     * @param db 数据库
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The two tables are independent, so the order of creation does not matter.
        db.execSQL(SQL_CREATE_TABLE_GROUP);
        db.execSQL(SQL_CREATE_TABLE_MEMBER);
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

        // Both tables are dropped, losing all groups and members, before onCreate builds them
        // again.
        db.execSQL(SQL_DELETE_TABLE_GROUP);
        db.execSQL(SQL_DELETE_TABLE_MEMBER);

        onCreate(db);
    }
}
