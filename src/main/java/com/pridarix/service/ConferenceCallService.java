/*
 * Service kept in the foreground during a call. Each start command posts a foreground notification
 * under id 1: for type 1 or no type, an "in conference" notice that reopens
 * ConferenceMainTabActivity; otherwise an icon-only one. It then starts a thread that, five
 * seconds later, sends CallHandler a message numbered with the start id. The handler holds the
 * service only weakly. Destroying the service removes the foreground notification.
 */
package com.pridarix.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.pridarix.R;
import com.pridarix.ui.conference.ConferenceMainTabActivity;

import app.notify.CrashLogger;
import app.notify.NotificationHelper;

import java.lang.ref.WeakReference;

public class ConferenceCallService extends Service {

    /**
     * Created in onCreate, which runs before any onStartCommand, so the delayed thread finds it
     * set.
     */
    private CallHandler handler;

    private static class CallHandler extends Handler {

        /**
         * A weak reference means a pending message doesn't keep a destroyed service in memory.
         * Once the reference is cleared, handleMessage returns early.
         */
        WeakReference<ConferenceCallService> serviceRef;
        CallHandler(ConferenceCallService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            final ConferenceCallService service = serviceRef.get();
            if (service == null) return;

            super.handleMessage(msg);
        }
    }

    /**
     * Used for any type other than 1. The notification has only the launcher icon and reuses id 1.
     */
    private void startPlainForeground() {
        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        Notification notification = builder.build();
        startForeground(1, notification);
    }

    private void startCallForeground() {
        NotificationHelper.cancelNotification(this, R.id.ji_capture_notification);

        Intent intent = new Intent(this, ConferenceMainTabActivity.class);
        Notification n =
                NotificationHelper.buildNotification(this, intent,
                        R.mipmap.ic_launcher,
                        "正在会议中", "会议正在进行", "点击返回会议");
        // Notification id 1 is used for this service's foreground notification.
        startForeground(1, n);
    }

    public ConferenceCallService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        handler = new CallHandler(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent != null) {
            // A missing "type" counts as 1, so a start without extras gets the call notification.
            // A null intent, as on a system restart, skips startForeground entirely.
            int type = intent.getIntExtra("type", 1);
            if (type == 1) {
                startCallForeground();
            } else {
                startPlainForeground();
            }
        }

        // Each start spawns its own thread. If the sleep is interrupted, the exception is logged
        // and the message is sent early.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Thread.sleep(5 * 1000);
                } catch (InterruptedException e) {
                    CrashLogger.logException(e);
                }
                handler.sendEmptyMessage(startId);
            }
        }.start();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
    }

    /**
     * 获取当前Service的名称
     *
     * @return 当前Service的名称
     */
    public static String getServiceName() {
        return "com.pridarix.service.ConferenceCallService";
    }
}
