package com.pridarix.config;

import android.os.Environment;

import java.io.File;

/**
 * Folders the app writes its temporary files to, under the app's folder on external storage.
 */
public class AppPaths {
    public static final String CACHE_DIR = Environment.getExternalStorageDirectory() + File.separator + "huixiang" + File.separator + "cache";
    public static final String IMAGE_CACHE_DIR = CACHE_DIR + File.separator + "images";
}
