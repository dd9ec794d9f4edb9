/*
 * Stores each user's custom contact groups and their members in the SQLite database opened by
 * CustomGroupDbHelper. Every method locks the helper, opens a database handle, does its work and
 * closes the handle before releasing the lock, so calls on one DAO instance run one at a time.
 * Groups are tied to a user by the login string in the userid column, and member rows point to a
 * group through its row id in the groupid column. Removing a group removes only the group row; its
 * members stay until deleteMembersByGroup is called for the same id.
 */
package com.pridarix.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pridarix.db.CustomGroupDbHelper;
import com.pridarix.model.contact.Contact;
import com.pridarix.model.contact.ContactCustomMember;
import com.pridarix.model.contact.ContactPinyin;
import com.pridarix.model.contact.ContactSelectable;
import com.pridarix.model.contact.IdName;

import java.util.ArrayList;

/**
 * 自定义群组数据访问对象。
 */
public class CustomGroupDao {
    /**
     * Serves as both the lock and the source of database handles; each DAO instance builds its own
     * helper, so the lock orders calls only on the same instance.
     */
    private final CustomGroupDbHelper helper;

    /**
     * 构造函数。
     *
     * @param context 上下文
     */
    public CustomGroupDao(Context context) {
        helper = new CustomGroupDbHelper(context);
    }

    /**
     * 添加群组。
     *
     * @param name 群组名称
     * @param user 用户登录名称
     * @return 成功返回群组ID, 失败返回-1
     */
    public long addGroup(String name, String user) {
        // Null or empty input is rejected before the database is opened, with the same -1 that the
        // insert returns on failure.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(user)) {
            return -1;
        }

        synchronized (helper) {
            SQLiteDatabase db = null;
            try {
                db = helper.getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put(CustomGroupDbHelper.COLUMN_NAME_GROUP_NAME, name);
                values.put(CustomGroupDbHelper.COLUMN_NAME_GROUP_USER, user);

                // The new row's AUTOINCREMENT _id is returned, or -1 if SQLite could not insert
                // the row.
                long id = db.insert(CustomGroupDbHelper.TABLE_NAME_GROUP, null, values);
                return id;
            } catch (Exception e) {
                // The exception is ignored; after finally closes the handle, control reaches the
                // closing return -1.
                ;
            } finally {
                // db is still null when getWritableDatabase itself threw, so there is no handle to
                // close.
                if (db != null) {
                    db.close();
                }
            }
        }

        return -1;
    }

    /**
     * 重命名群组。
     *
     * @param id   群组ID
     * @param name 群组名称
     */
    public void renameGroup(long id, String name) {
        synchronized (helper) {
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(CustomGroupDbHelper.COLUMN_NAME_GROUP_NAME, name);

            // The row is matched by _id; when no row has that id nothing changes and nothing is
            // reported, and a null name is written as NULL.
            db.update(CustomGroupDbHelper.TABLE_NAME_GROUP, values, "_id=?",
                    new String[]{String.valueOf(id)});
            db.close();
        }
    }

    /**
     * 删除群组。
     *
     * @param id 群组ID
     */
    public void deleteGroup(long id) {
        synchronized (helper) {
            SQLiteDatabase db = helper.getWritableDatabase();
            // Only the group row goes; member rows with this groupid remain until
            // deleteMembersByGroup is called.
            db.delete(CustomGroupDbHelper.TABLE_NAME_GROUP, "_id=?", new String[]{String.valueOf(id)});
            db.close();
        }
    }

    /**
     * 添加群组成员。
     *
     * @param groupId 群组ID
     * @param members 成员列表
     */
    public void addMembers(long groupId, ArrayList<ContactSelectable> members) {
        synchronized (helper) {
            SQLiteDatabase db = helper.getWritableDatabase();

            // All inserts share one open handle; null entries are skipped, and a failed insert
            // only returns -1, so the remaining members are still written.
            for (int i = 0; i < members.size(); i++) {
                ContactPinyin member = members.get(i);
                if (member == null) {
                    continue;
                }

                ContentValues values = new ContentValues();
                values.put(CustomGroupDbHelper.COLUMN_NAME_MEMBER_NAME, member.getName());
                values.put(CustomGroupDbHelper.COLUMN_NAME_MEMBER_PHONE, member.getPhone());
                // The group id goes into a TEXT column, so SQLite stores 5 as '5', which matches
                // the String.valueOf(groupId) argument used when querying members.
                values.put(CustomGroupDbHelper.COLUMN_NAME_MEMBER_GROUP_ID, groupId);

                db.insert(CustomGroupDbHelper.TABLE_NAME_MEMBER, null, values);
            }

            db.close();
        }
    }

    /**
     * 删除群组成员。
     *
     * @param id 群组成员ID
     */
    public void deleteMember(long id) {
        synchronized (helper) {
            SQLiteDatabase db = helper.getWritableDatabase();
            // This id is a member row id, as returned in ContactCustomMember by getMembers, not a
            // group id.
            db.delete(CustomGroupDbHelper.TABLE_NAME_MEMBER, "_id=?", new String[]{String.valueOf(id)});
            db.close();
        }
    }

    /**
     * 根据群组ID删除群组成员。
     *
     * @param id 群组ID
     */
    public void deleteMembersByGroup(long id) {
        synchronized (helper) {
            SQLiteDatabase db = helper.getWritableDatabase();
            // The literal groupid is the same column as COLUMN_NAME_MEMBER_GROUP_ID, so this
            // removes every member of the given group.
            db.delete(CustomGroupDbHelper.TABLE_NAME_MEMBER, "groupid=?", new String[]{String.valueOf(id)});
            db.close();
        }
    }

    /**
     * 获取用户所有自定群群组。
     *
     * @param user 用户名称
     * @return 群组列表
     */
    public ArrayList<IdName> getGroups(String user) {
        ArrayList<IdName> groups = new ArrayList<>();

        // An empty or null user returns the empty list without opening the database.
        if (TextUtils.isEmpty(user)) {
            return groups;
        }

        synchronized (helper) {
            SQLiteDatabase db = helper.getReadableDatabase();
            // Rows must match the user exactly; no ORDER BY is given, so the order is whatever
            // SQLite returns.
            Cursor cursor = db.query(CustomGroupDbHelper.TABLE_NAME_GROUP, null,
                    CustomGroupDbHelper.COLUMN_NAME_GROUP_USER + "=? ",
                    new String[]{user}, null, null, null);
            try {
                // moveToFirst is false for an empty result, leaving the list empty; otherwise the
                // loop reads getCount rows, stepping once per row.
                if (cursor.moveToFirst()) {
                    int count = cursor.getCount();
                    for (int i = 0; i < count; i++) {
                        // The _id column is read as an int and widened to long for IdName.
                        long id = cursor.getInt(cursor.getColumnIndex(CustomGroupDbHelper.COLUMN_NAME_GROUP_ID));
                        String name = cursor.getString(cursor.getColumnIndex(CustomGroupDbHelper.COLUMN_NAME_GROUP_NAME));

                        groups.add(new IdName(id, name));
                        cursor.moveToNext();
                    }
                }
            } finally {
                // The cursor is closed before the database handle it came from, even when reading
                // threw.
                if (cursor != null) {
                    cursor.close();
                }

                db.close();
            }
        }

        return groups;
    }

    /**
     * 获取群组所有成员。
     *
     * @param groupId 群组ID
     * @return 成员列表
     */
    public ArrayList<ContactCustomMember> getMembers(long groupId) {
        ArrayList<ContactCustomMember> members = new ArrayList<>();

        // groupId is not checked; an id with no member rows simply yields an empty list.
        synchronized (helper) {
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor cursor = db.query(CustomGroupDbHelper.TABLE_NAME_MEMBER, null,
                    CustomGroupDbHelper.COLUMN_NAME_MEMBER_GROUP_ID + "=? ",
                    new String[]{String.valueOf(groupId)}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    int count = cursor.getCount();
                    for (int i = 0; i < count; i++) {
                        long id = cursor.getInt(cursor.getColumnIndex(CustomGroupDbHelper.COLUMN_NAME_MEMBER_ID));
                        String name = cursor.getString(cursor.getColumnIndex(CustomGroupDbHelper.COLUMN_NAME_MEMBER_NAME));
                        String phone = cursor.getString(cursor.getColumnIndex(CustomGroupDbHelper.COLUMN_NAME_MEMBER_PHONE));

                        // The member row id is kept next to the contact so that deleteMember can
                        // later remove this exact row.
                        members.add(new ContactCustomMember(id, new Contact(name, phone)));
                        cursor.moveToNext();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

                db.close();
            }
        }

        return members;
    }
}
