/*
 * Reports whether audio recording is allowed: below API 23 permissions are granted at install, so
 * it returns true; otherwise it checks RECORD_AUDIO through ContextCompat.
 */
package com.fenlanix.voip.audio;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class RecordPermission {

    public static boolean hasRecordAudioPermission(Context context) {
        if (Build.VERSION.SDK_INT < 23) return true;
        int res = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
        return res == PackageManager.PERMISSION_GRANTED ;
    }

}
