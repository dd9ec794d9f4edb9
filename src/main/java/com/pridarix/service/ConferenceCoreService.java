/*
 * Sticky service that, on each non-null start, posts an "in conference" notification under
 * R.id.yunxian_notification; tapping it opens ConferenceMainTabActivity. The same notification is
 * cancelled when the service is destroyed or its task is removed.
 */
package com.pridarix.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pridarix.R;
import com.pridarix.ui.conference.ConferenceMainTabActivity;

import app.notify.NotificationHelper;

public class ConferenceCoreService extends Service {

    public ConferenceCoreService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationHelper.cancelNotification(this, R.id.yunxian_notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The incoming intent is replaced, so its action and extras are ignored; only whether
            // it was null matters.
            intent = new Intent(this, ConferenceMainTabActivity.class);
            NotificationHelper.showIntentNotification(this, intent,
                    R.id.yunxian_notification, R.mipmap.ic_launcher,
                    "正在会议中",
                    "正在会议中",
                    "点击返回会议");
        }

        // The system recreates the service after killing it, but the restart's null intent posts
        // no notification.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        NotificationHelper.cancelNotification(this,R.id.yunxian_notification);
    }
}
