/*
 * Caches conference records in the per-login database of ConferenceDbHelper. saveConference writes
 * selected fields of a ConferenceDetail together with the raw content string, keyed by conference
 * number. getConferences rebuilds ConferenceInfo objects by parsing each row's content as JSON,
 * skipping states 3 and 4 and putting the most recently updated first, while getContent returns
 * the raw string for one cid. Each method holds the helper lock for the whole time its database
 * handle is open.
 */
package com.pridarix.db.conference;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.notify.CrashLogger;

import com.pridarix.db.ConferenceDbHelper;
import com.pridarix.model.cache.ConferenceInfo;
import com.obvora.model.call.ConferenceDetail;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会议信息数据访问对象。
 */
public class ConferenceInfoDao {
    /**
     * Lock and handle source; because the helper is bound to one login's file, so is this DAO.
     */
    private final ConferenceDbHelper helper;

    /**
     * 构造函数。
     *
     * @param context 上下文
     * @param loginname 登录名称
     */
    public ConferenceInfoDao(Context context, String loginname) {
        helper = new ConferenceDbHelper(context, loginname);
    }

    /**
     * 移除会议信息。
     *
     * @param cid 会议ID
     */
    public void removeConference(String cid) {
        // An empty or null cid returns before the database is opened.
        if (TextUtils.isEmpty(cid)) {
            return;
        }

        synchronized (helper) {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.delete(ConferenceDbHelper.TABLE_NAME_CONF_INFO, "cid=?", new String[]{cid});
            db.close();
        }
    }

    /**
     * 保存创建会议信息。
     *
     * @param detail 会议明细
     * @param content 会议内容
     */
    public void saveConference(ConferenceDetail detail, String content) {
        // Both the detail and the content string must be non-null, otherwise nothing is saved.
        if (detail == null || content == null) {
            return;
        }

        synchronized (helper) {
            SQLiteDatabase db = helper.getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                // The conference number becomes cid, the primary key, so saving the same
                // conference twice keeps a single row.
                values.put("cid", detail.getConferenceNumber());
                values.put("roomId", detail.getRoomIdOrName());
                values.put("subject", detail.getSubject());
                values.put("coverurl", detail.getCoverUrl());
                values.put("owner", detail.getOwner());
                values.put("ownername", detail.getOwnerName());
                values.put("content", content);
                values.put("state", detail.getState());
                values.put("opentime", detail.getOpenTimeMillis());
                values.put("schedtime", detail.getScheduleTimeMillis());
                values.put("updatetime", detail.getUpdateTimeMillis());
                // replace removes any row with the same cid and inserts this one, so every column
                // is overwritten, not merged.
                db.replace(ConferenceDbHelper.TABLE_NAME_CONF_INFO, null, values);
            } catch (Exception e) {
                // The failure is only logged; the caller is not told that the save did not happen.
                CrashLogger.logException(e);
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * 获取会议信息列表。
     *
     * @return 会议信息列表, 失败返回空列表
     */
    public ArrayList<ConferenceInfo> getConferences() {
        ArrayList<ConferenceInfo> conferences = new ArrayList<>();

        synchronized (helper) {
            SQLiteDatabase db = helper.getReadableDatabase();
            // Only the content column is turned into objects; state and updatetime serve here just
            // to filter and order the rows.
            Cursor cursor = db.rawQuery("SELECT * FROM tab_conference_info where state!=3 and state!=4 order by updatetime desc;", null);

            try {
                if (cursor.moveToFirst()) {
                    do {
                        String content = cursor.getString(cursor.getColumnIndex("content"));
                        try {
                            // A row whose content is not valid JSON is logged and skipped, and the
                            // remaining rows are still read.
                            JSONObject object = new JSONObject(content);
                            conferences.add(new ConferenceInfo(object));
                        } catch (JSONException e) {
                            CrashLogger.logException(e);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                // Any other error ends the loop, but conferences already read are still returned.
                CrashLogger.logException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

                db.close();
            }
        }

        return conferences;
    }


    /**
     * 获取会议内容。
     *
     * @param cid 会议ID
     * @return 会议内容, 不存在或失败返回null
     */
    public String getContent(String cid) {
        String content = null;
        synchronized (helper) {
            SQLiteDatabase db = helper.getReadableDatabase();
            // String.valueOf turns a null cid into the text null, so no row is expected to match
            // and null is returned.
            Cursor cursor = db.rawQuery("SELECT * FROM tab_conference_info where cid=?;",
                    new String[]{String.valueOf(cid)});

            try {
                // cid is the primary key, so at most one row matches and only its content is read.
                if (cursor.moveToFirst()) {
                    content = cursor.getString(cursor.getColumnIndex("content"));
                }
            } catch (Exception e) {
                CrashLogger.logException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

                db.close();
            }
        }

        return content;
    }
}
