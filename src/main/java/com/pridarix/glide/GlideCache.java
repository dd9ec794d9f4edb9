package com.pridarix.glide;

import android.content.Context;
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

    /**
     * Clears the memory cache at once (it must happen on the main thread) and the disk cache on a
     * worker thread (it must not), and returns once both are clear, so that the size read next is
     * the cleared one.
     */
    public void clearCache(Context context) {
        final Glide glide = Glide.get(context.getApplicationContext());
        if (Looper.myLooper() == Looper.getMainLooper()) {
            glide.clearMemory();
            Thread disk = new Thread() {
                @Override
                public void run() {
                    glide.clearDiskCache();
                }
            };
            disk.start();
            try {
                disk.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else {
            glide.clearDiskCache();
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
