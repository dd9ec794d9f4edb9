/*
 * Defines the SQLite schema for stored conference chat messages: one confChats table keyed by
 * message id, holding the message text plus user and conference ids.
 */
package app.chat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class ChatDbHelper extends SQLiteOpenHelper {

    ChatDbHelper(Context context) {
        super(context, "chats.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        String sqlCreateTable = "CREATE TABLE confChats (msgId TEXT NOT NULL PRIMARY KEY, "
                + "message TEXT, userId TEXT NOT NULL, "
                + "confId TEXT NOT NULL)";
        database.execSQL(sqlCreateTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int i, int i1) {
        // Any version change drops the table and recreates it empty, so stored chats are discarded
        // rather than migrated.
        String drop = "DROP TABLE IF EXISTS confChats";
        database.execSQL(drop);
        onCreate(database);
    }
}
