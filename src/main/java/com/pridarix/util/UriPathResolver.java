package com.pridarix.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.notify.CrashLogger;

/**
 * Turns a Uri that a picker returned into a local file path: a file Uri gives its path, a content
 * Uri the path the media store records for it. Anything else, or a content Uri without a recorded
 * path, gives null.
 */
public class UriPathResolver {
    private static UriPathResolver instance;

    private final Context context;

    private UriPathResolver(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UriPathResolver getInstance(Context context) {
        if (instance == null) {
            instance = new UriPathResolver(context);
        }
        return instance;
    }

    public String getPath(Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return column < 0 ? null : cursor.getString(column);
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
