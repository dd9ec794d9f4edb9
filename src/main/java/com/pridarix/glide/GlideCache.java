package com.pridarix.glide;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;

import app.logging.FileUtils;

import java.io.File;

/**
 * Glide's caches: the disk cache lives in the "GlideImgCache" folder that ProgressAppGlideModule
 * configures.
 */
public class GlideCache {
    private static final String DISK_CACHE_NAME = "GlideImgCache";

    private static final GlideCache instance = new GlideCache();

    public static GlideCache getInstance() {
        return instance;
    }

    public void init(Context context) {
        Glide.get(context.getApplicationContext());
    }

    public void clearCache(Context context) {
        clearCache(context, null);
    }

    /**
     * Clears the memory cache at once (it must happen on the main thread) and the disk cache on a
     * worker thread (it must not), without waiting for it; once the disk cache is clear, onCleared
     * (when not null) runs on the main thread, so that a size read there is the cleared one. Off
     * the main thread it clears the disk cache and runs onCleared at once.
     */
    public void clearCache(Context context, final Runnable onCleared) {
        final Glide glide = Glide.get(context.getApplicationContext());
        if (Looper.myLooper() == Looper.getMainLooper()) {
            glide.clearMemory();
            Thread disk = new Thread() {
                @Override
                public void run() {
                    glide.clearDiskCache();
                    if (onCleared != null) {
                        new Handler(Looper.getMainLooper()).post(onCleared);
                    }
                }
            };
            disk.start();
        } else {
            glide.clearDiskCache();
            if (onCleared != null) {
                onCleared.run();
            }
        }
    }

    public String getCacheSize(Context context) {
        File dir = Glide.getPhotoCacheDir(context.getApplicationContext(), DISK_CACHE_NAME);
        return FileUtils.formatFileSize(folderSize(dir));
    }

    private static long folderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += folderSize(child);
            }
        }
        return size;
    }
}
