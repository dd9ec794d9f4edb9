/*
 * Builds the File for a new JPEG whose name comes from the current time. The file goes in the
 * public pictures directory when external storage is mounted, and in the app cache otherwise. Only
 * the directory may be created here; the file itself is not.
 */
package com.multi.imageselector.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageFileCreator {

    public static File createImageFile(Context context) {
        String state = Environment.getExternalStorageState();
        // The name changes only once per second, so two calls within the same second return the
        // same name.
        String date = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
        String imageFileName = "pic_" + date + ".jpg";
        // Use the public pictures directory when external storage is mounted,
        // otherwise the app's cache directory
        File path,file;
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            path = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!path.exists()) {
                path.mkdirs();
            }
        } else {
            path = context.getCacheDir();
        }

        file = new File(path, imageFileName);
        return file;
    }
}
