/*
 * Records the phone numbers a user contacts in the frequent table of FrequentContactDbHelper,
 * keeping one row per user and phone pair. recordContact inserts a new pair, or refreshes the name
 * and timestamp of an existing one through updateContact, and getFrequentContacts returns the
 * user's rows with the newest timestamp first. All methods lock the helper, and recordContact
 * calls updateContact while it already holds that lock.
 */
package com.pridarix.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pridarix.db.FrequentContactDbHelper;
import com.pridarix.model.contact.Contact;
import com.pridarix.model.contact.FrequentContact;

import java.util.ArrayList;

/**
 * 常用联系人数据访问对象。
 */
public class FrequentContactDao {
    /**
     * Lock and handle source shared by every method of this instance.
     */
    private final FrequentContactDbHelper helper;

    /**
     * 构造函数。
     *
     * @param context 上下文
     */
    public FrequentContactDao(Context context) {
        helper = new FrequentContactDbHelper(context);
    }

    /**
     * 更新常用联系人。
     *
     * @param id 常用联系人ID
     * @param name 常用联系人名称
     */
    private void updateContact(String name, int id) {
        // recordContact calls this while it still holds the lock; Java monitors are reentrant, so
        // this block does not wait on itself.
        synchronized (helper) {
            SQLiteDatabase db = helper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(FrequentContactDbHelper.COLUMN_NAME, name);
            // A fresh timestamp moves the row to the front of getFrequentContacts, which sorts by
            // time descending.
            values.put(FrequentContactDbHelper.COLUMN_TIME, System.currentTimeMillis());

            // Only name and time change; phone and user keep their stored values.
            db.update(FrequentContactDbHelper.TABLE_FREQUENT, values,
                    FrequentContactDbHelper.COLUMN_ID + "=? ",
                    new String[]{String.valueOf(id)});
            db.close();
        }
    }

    /**
     * 移除常用联系人。
     *
     * @param id 常用联系人ID
     */
    public void deleteFrequentContact(int id) {
        synchronized (helper) {
            SQLiteDatabase db = helper.getWritableDatabase();
            // The id is the row id carried by the FrequentContact objects that getFrequentContacts
            // returns.
            db.delete(FrequentContactDbHelper.TABLE_FREQUENT,
                    FrequentContactDbHelper.COLUMN_ID + "=? ", new String[]{String.valueOf(id)});
        }
    }

    /**
     * 记录常用联系人。
     *
     * @param name 常用联系人名称
     * @param phone 手机号码
     * @param user 用户登录名称
     */
    public void recordContact(String name, String phone, String user) {
        // Phone and user are required, while the name may be empty or null.
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(user)) {
            return;
        }

        synchronized (helper) {
            SQLiteDatabase db = helper.getWritableDatabase();
            // Looks for a row already stored for this user and phone pair.
            Cursor cursor = db.query(FrequentContactDbHelper.TABLE_FREQUENT, null,
                    FrequentContactDbHelper.COLUMN_USER + "=? AND "
                            + FrequentContactDbHelper.COLUMN_PHONE + "=? ",
                    new String[]{user, phone}, null, null, null);
            try {
                // Only the first matching row is used, so when several exist only that one is
                // refreshed.
                if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                    int id = cursor.getInt(cursor.getColumnIndex(FrequentContactDbHelper.COLUMN_ID));
                    // updateContact opens and closes its own handle; the return then runs finally,
                    // which closes the cursor and this method's handle.
                    updateContact(name, id);
                    return;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

                db.close();
            }

            // Reached only when no row matched; finally has already closed the earlier handle, so
            // a new one is opened for the insert.
            db = helper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(FrequentContactDbHelper.COLUMN_NAME, name);
            values.put(FrequentContactDbHelper.COLUMN_PHONE, phone);
            values.put(FrequentContactDbHelper.COLUMN_TIME, System.currentTimeMillis());
            values.put(FrequentContactDbHelper.COLUMN_USER, user);
            // The new row id that insert returns is not used.
            db.insert(FrequentContactDbHelper.TABLE_FREQUENT, null, values);

            db.close();
        }
    }

    /**
     * 获取常用联系人列表。
     *
     * @param user 用户登录名称
     * @return 成功返回列表, 失败返回空
     */
    public ArrayList<FrequentContact> getFrequentContacts(String user) {
        ArrayList<FrequentContact> contacts = new ArrayList<>();
        // An empty or null user returns the empty list without opening the database.
        if (TextUtils.isEmpty(user)) {
            return contacts;
        }

        synchronized (helper) {
            SQLiteDatabase db = helper.getReadableDatabase();
            // Sorted by time descending, so a row recorded at 2000 ms comes before one recorded at
            // 1000 ms.
            Cursor cursor = db.query(FrequentContactDbHelper.TABLE_FREQUENT, null,
                    FrequentContactDbHelper.COLUMN_USER + "=? ",
                    new String[]{user}, null, null, FrequentContactDbHelper.COLUMN_TIME + " DESC");
            try {
                if (cursor.moveToFirst()) {
                    int count = cursor.getCount();
                    for (int i = 0; i < count; i++) {
                        int id = cursor.getInt(cursor.getColumnIndex(FrequentContactDbHelper.COLUMN_ID));
                        String name = cursor.getString(cursor.getColumnIndex(FrequentContactDbHelper.COLUMN_NAME));
                        String phone = cursor.getString(cursor.getColumnIndex(FrequentContactDbHelper.COLUMN_PHONE));

                        // The row id travels with the contact so deleteFrequentContact can remove
                        // it later.
                        contacts.add(new FrequentContact(id, new Contact(name, phone)));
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

        return contacts;
    }
}
