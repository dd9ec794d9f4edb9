/*
 * Persists and reads conference chat messages in the confChats table, one row per message id,
 * scoped by a user id and a conference id. Each method takes dbLock, opens the database, does its
 * work and closes the database in its finally block, so calls on the same instance run one at a
 * time. Saving keeps each message's raw JSON text, and loading parses that text back into Message2
 * objects. Errors in delete, save and insert are logged to CrashLogger rather than thrown.
 */
package app.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.notify.CrashLogger;

import com.obvora.model.z.Message2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ChatStore extends ChatDbHelper {
    // 数据库操作相关
    private final Object dbLock = new Object();

    public ChatStore(Context context) {
        super(context);
    }

    /**
     * 删除会议某一聊天记录
     */
    public void deleteConfChats(String uid, String tokenId, String confId) {
        // TextUtils.isEmpty treats null as empty, so a null or blank id returns without touching
        // the database.
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(tokenId) || TextUtils.isEmpty(confId))
            return;
        SQLiteDatabase database = null;
        synchronized (dbLock) {
            try {
                database = getWritableDatabase();
                // Rows are matched on tokenId as userId together with confId; uid takes part only
                // in the empty check above.
                database.delete("confChats", "userId=? AND confId=?", new String[]{tokenId, confId});
            } catch (Exception e) {
                CrashLogger.logException(e);
            } finally {
                if (database != null)
                    database.close();
            }
        }
    }

    /**
     * Writes the whole list in one transaction; a null or empty list returns at once, and tokenId
     * fills the userId column of every row.
     */
    public void saveChats(List<Message2> list, String tokenId, String confId) {
        if (list == null || list.size() <= 0)
            return;
        SQLiteDatabase database = null;
        synchronized (dbLock) {
            try {
                database = getWritableDatabase();
                database.beginTransaction();
                for (Message2 message : list) {

                    ContentValues values = new ContentValues();
                    values.put("msgId", message.getMsgId());
                    values.put("message", message.getRawJson());
                    values.put("confId", confId);
                    values.put("userId", tokenId);
                    // replace removes any row with the same msgId before inserting, so saving a
                    // message again overwrites its text and ids instead of failing on the primary
                    // key.
                    database.replace("confChats", null, values);
                }
                // Skipped when the loop throws, so endTransaction below rolls the batch back
                // instead of committing part of it.
                database.setTransactionSuccessful();
            } catch (Exception e) {
                CrashLogger.logException(e);
            } finally {
                if (database != null) {
                    try {
                        // endTransaction must come before close to commit or roll back; its own
                        // try keeps a failure here from escaping the finally block.
                        database.endTransaction();
                        database.close();
                    } catch (Exception e) {
                        CrashLogger.logException(e);
                    }
                }
            }
        }
    }

    /**
     * Returns an empty list for empty ids or when no rows match; no ORDER BY is given, so the
     * order is whatever the query yields.
     */
    public ArrayList<Message2> loadChats(String uid, String confId) {
        ArrayList<Message2> messages = new ArrayList<>();
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(confId))
            return messages;
        SQLiteDatabase database = null;
        Cursor cursor = null;
        synchronized (dbLock) {
            try {
                database = getReadableDatabase();
                // Null columns selects all columns; the user and conference ids are bound as
                // arguments rather than spliced into the SQL.
                cursor = database.query("confChats", null, "userId=? AND confId=?", new String[]{uid, confId}, null, null, null);
                if (cursor.moveToFirst()) {
                    // Walks exactly getCount rows, advancing at the end of each pass, so a row
                    // whose text fails to parse is logged and skipped while the rest still load.
                    for (int i = 0; i < cursor.getCount(); i++) {
                        try {
                            String jstr = cursor.getString(cursor.getColumnIndex("message"));
                            JSONObject json = new JSONObject(jstr);
                            messages.add(new Message2(json));
                        } catch (Exception e) {
                            CrashLogger.logException(e);
                        }
                        cursor.moveToNext();
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (database != null) {
                    database.close();
                }
            }
        }
        return messages;
    }

    public long insertChat(String msgId, String message,String uid,String confId){
        // Returns -1 without writing when msgId, uid or confId is empty; message may be null
        // because its column allows it.
        if(TextUtils.isEmpty(msgId) || TextUtils.isEmpty(uid) || TextUtils.isEmpty(confId))
            return (-1);
        SQLiteDatabase database = null;
        synchronized (dbLock) {
            try {
                database = getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("msgId", msgId);
                values.put("message", message);
                values.put("confId", confId);
                values.put("userId", uid);
                // insert returns the new row id, or -1 when it fails, for example on a duplicate
                // msgId; unlike saveChats it does not overwrite an existing row. The finally block
                // still closes the database before this value is returned.
                return database.insert("confChats", null, values);
            } catch (Exception e) {
                CrashLogger.logException(e);
            } finally {
                if (database != null) {
                    database.close();
                }
            }
        }
        // Reached only after an exception was caught and logged above.
        return (-1);
    }
}
