/*
 * Hosts the native SIP stack in an Android service that is both started and bound. onCreate starts
 * sipservice, builds the SipClientRemoteStub that onBind returns plus the two event processors,
 * and listens for connectivity changes. Each onStartCommand tries to go foreground, sets a wake
 * alarm and takes an account from the intent or from AccountStore, which initAccount turns into a
 * client on the stub. Registration, renegotiation and account polling are Runnables on one
 * Handler, started and stopped by posting or removing callbacks, and all of them rely on onCreate
 * having run.
 */
package com.fenlanix.voip.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.fenlanix.voip.ISipClientSipEvent;
import com.fenlanix.voip.VoIPCallCallback;
import com.fenlanix.voip.model.SipAccount;
import com.fenlanix.voip.sipservice;
import com.fenlanix.voip.util.AccountStore;
import com.fenlanix.voip.util.CrashLogger;

import app.logging.DateUtils;
import app.logging.FileUtils;
import app.logging.LogUtils;
import app.logging.NetworkUtils;
import app.logging.SystemUtils;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class VOIPService extends Service{
    private final String tag = VOIPService.class.getSimpleName();

    /**
     * Intent extra holding a Serializable SipAccount; when it is present onStartCommand saves that
     * account, and when it is absent the stored account is used.
     */
    public static final String KEY_SIP_ACCOUNT = "com.fenlanix.sip.service.VoipService.KEY_SIP_ACCOUNT";

    /**
     * Companion service started with the same notification id, -1001, as the outer service: it
     * enters the foreground with the notification from the "grey_notification" extra when one is
     * given, then stops itself about three seconds later.
     */
    public static class GrayInnerService extends Service {

        private MyHandler handler;

        @Override
        public IBinder onBind(Intent intent) {
            throw new UnsupportedOperationException("Not yet implemented");
        }

        @Override
        public void onCreate() {
            LogUtils.logInfo("VOIPService", "GrayInnerService -> onCreate");
            super.onCreate();
            // Created on the main thread so stopSelf runs there; the worker thread in
            // onStartCommand posts to it.
            handler = new MyHandler();
        }

        @Override
        public void onDestroy() {
            LogUtils.logInfo("VOIPService", "GrayInnerService -> onDestroy");
            super.onDestroy();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Notification notification = intent.getParcelableExtra("grey_notification");
            LogUtils.logInfo("VOIPService", "GrayInnerService -> onStartCommand " + notification);
            if (notification != null) {
                startForeground(-1001, notification);
            }

            // The wait runs on a separate thread so onStartCommand returns at once; the start id
            // travels as the message's what field, and an interrupt is logged without cancelling
            // the stop.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        CrashLogger.logException(e);
                    }
                    handler.sendEmptyMessage(startId);
                }
            };
            thread.start();

            return super.onStartCommand(intent, flags, startId);
        }

        private class MyHandler extends Handler {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // stopSelf with a start id stops only if no newer start has arrived, so a repeat
                // start within three seconds keeps the service alive until its own delayed
                // message.
                stopSelf(msg.what);
            }
        }
    }

    private ISipClientSipEvent sipEventListener;
    private VOIPCallEventProcessor callEventProcessor;

    private SipClientRemoteStub sipStub = null;
    private Handler handler = new Handler();

    private Service service = null;

    /**
     * Userinfo of the account the stub's client was created for; it is null until the first
     * initAccount and lets a repeat of the same account skip recreating the client.
     */
    private String currentAccountKey = null;

    /**
     * Polls once a second until the client exists and the network is up, then connects and
     * re-posts itself every 10 s until stopSipRegister removes it. Example: client ready at 0 s
     * and network at 2 s gives connects near 2, 12 and 22 s.
     */
    private Runnable registerRunnable = new Runnable() {
        @Override
        public void run() {
            if (!sipStub.isClientCreated()) {
                handler.postDelayed(registerRunnable, 1000);
                return;
            }
            boolean connected = NetworkUtils.isNetworkConnected(service);
            if (!connected) {
                handler.postDelayed(registerRunnable, 1000);
                return;
            }
            sipStub.connect();
            handler.postDelayed(registerRunnable, 10 * 1000);
        }
    };


    /**
     * Retries each second while offline, then connects once and, if getNetworkType gives a
     * non-negative id, passes it to setBitrate with -1; unlike registerRunnable it does not
     * re-post itself after connecting.
     */
    private Runnable renegotiateRunnable = new Runnable() {

        @Override
        public void run() {
            if (sipStub == null)
                return;
            if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
                handler.postDelayed(renegotiateRunnable, 1000);
                return;
            }
            sipStub.connect();

            int cid = sipStub.getNetworkType();
            if (cid > -1) {
                LogUtils.logDebug(tag, "callRenegotiate " + cid);
                sipStub.setBitrate(cid, -1);
            } else {
                LogUtils.logDebug(tag, "No CurrentCall " + cid);
            }
        }
    };

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            boolean connected = NetworkUtils.isNetworkConnected(context);
            if (connected) {
                LogUtils.logInfo(tag, "网络状态 on ");
                // Removing before posting collapses a burst of broadcasts into one renegotiation
                // 500 ms after the last one.
                handler.removeCallbacks(renegotiateRunnable);
                handler.postDelayed(renegotiateRunnable, 500);
            } else {
                LogUtils.logInfo(tag, "网络状态 off ");
                // The periodic connect loop resumes only when startSipRegister is called again.
                stopSipRegister();
                sipservice.clearconnections();
            }
        }
    };

    /**
     * Looks through up to 100 running services for an exact class-name match; the first match
     * decides, and its component is returned only if it was started rather than just bound. A
     * SecurityException is logged and treated as not found.
     */
    private static ComponentName findRunningService(Context context, String serviceClassName) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningServiceInfo> runningServiceInfoList = null;
        try {
            runningServiceInfoList = activityManager == null ? null : activityManager.getRunningServices(100);
            if (runningServiceInfoList == null) {
                return null;
            }
            if (runningServiceInfoList.size() <= 0) {
                return null;
            }
            for (int i = 0; i < runningServiceInfoList.size(); i++) {
                RunningServiceInfo serviceInfo = runningServiceInfoList.get(i);
                if (serviceInfo.service.getClassName().equals(serviceClassName)) {
                    if (serviceInfo.started) {
                        return runningServiceInfoList.get(i).service;
                    } else {
                        return null;
                    }
                }
            }
        } catch (SecurityException e) {
            CrashLogger.logException(e);
        }
        return null;
    }

    /**
     * With ensureRunning, startService is always called, so a running instance also gets a new
     * onStartCommand. Without it, a started instance that is found is returned as is and does not
     * receive the account or notification.
     */
    public static ComponentName startVoipService(Context context, SipAccount account, Notification notification, boolean ensureRunning) {
        ComponentName ret;
        if (ensureRunning) {
            Intent intent = new Intent(context, VOIPService.class);

            if (account != null) {
                intent.putExtra(KEY_SIP_ACCOUNT, account);
            }
            if (notification != null) {
                intent.putExtra("grey_notification", notification);
            }
            ret = context.startService(intent);
        } else {
            ret = findRunningService(context, VOIPService.class.getName());
            if (ret == null) {
                Intent intent = new Intent(context, VOIPService.class);

                if (account != null) {
                    intent.putExtra(KEY_SIP_ACCOUNT, account);
                }
                if (notification != null) {
                    intent.putExtra("grey_notification", notification);
                }
                ret = context.startService(intent);
            }
        }
        return ret;
    }

    /**
     * onCreate uses the result to pick native log level 1 when debuggable and 3 otherwise.
     */
    public boolean isDebuggable(Context context) {
        boolean debuggable = false;

        try {
            ApplicationInfo appinfo = context.getApplicationInfo();
            debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (Exception e) {
            // treated as a release build
        }
        return debuggable;
    }

    /**
     * Must be called after onCreate, which assigns callEventProcessor.
     */
    public void dispatchCallEvent(VoIPCallCallback callback) {
        callEventProcessor.setEventCallback(callback);
    }

    public void startSipRegister(int delay) {
        LogUtils.logDebug(tag, "startSipRegister");
        // Removing first keeps at most one registerRunnable chain pending; a delay of zero or less
        // posts it at once.
        handler.removeCallbacks(registerRunnable);
        if (delay > 0) {
            handler.postDelayed(registerRunnable, delay);
        } else {
            handler.post(registerRunnable);
        }
    }

    /**
     * Returns false only for a null account. An account with the same userinfo as the current one
     * returns true and changes nothing. A different account destroys the existing client, creates
     * a new one with the shared listeners, is saved when observable is true and starts
     * registration at once. Example: A, then B, then A again creates three clients in turn.
     */
    private boolean initAccount(SipAccount account, boolean observable) {
        if (account == null) {
            LogUtils.logError(tag, "sip account is null");
            return false;
        }
        if (account.getUserinfo().equals(currentAccountKey)) {
            return true;
        }
        if (currentAccountKey != null) {
            sipStub.destroyClient();
        }
        currentAccountKey = account.getUserinfo();
        LogUtils.logInfo(tag, "sip account initialise");
        sipStub.createClient(account, sipEventListener, callEventProcessor);
        if (observable) {
            AccountStore.saveAccount(service, account);
        }
        startSipRegister(0);
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.logInfo(tag, "onBind");
        // Every binder client gets the same stub, which onCreate built before any bind can arrive.
        return sipStub;
    }

    private static String logFilePath;

    private void initLogFile() {
        // One file per day under the external cache's vlogs folder, named vlog_ plus the yyyyMMdd
        // date, so restarts on the same day share a name. The path is static, so it outlives this
        // instance.
        File logFile = FileUtils.createFile(getExternalCacheDir() + File.separator + "vlogs", "vlog_" + DateUtils.getCurrentTime("yyyyMMdd"));
        if (logFile != null) {
            logFilePath = logFile.getAbsolutePath();
        } else {
            LogUtils.logWarning(tag, "can not create file vlog");
        }
    }
    @Override
    public void onCreate() {
        initLogFile();

        service = this;

        sipStub = new SipClientRemoteStub(service);

        sipservice.loadLibrary();
        sipservice.init("HuiXiang");
        int logLevel = isDebuggable(service) ? 1 : 3;
        sipservice.setloglevel(logLevel);
        if (!TextUtils.isEmpty(logFilePath)) {
            sipservice.setlogfile(logFilePath);
        } else {
            LogUtils.logWarning(tag, "NOT SET logFile:" + logFilePath + " logLebel:" + logLevel);
        }
        sipservice.enabletcp(0);
        sipservice.start();

        LogUtils.logInfo(tag, "onCreate: voip service");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, intentFilter);

        // Created after sipStub because both take it; onStartCommand, which calls initAccount,
        // runs only after onCreate returns.
        sipEventListener = new VOIPClientEventProcessor(this, sipStub);
        callEventProcessor = new VOIPCallEventProcessor(this, sipStub);

    }

    @Override
    public void onDestroy() {
        LogUtils.logInfo(tag, "onDestroy");
        // Pending callbacks are removed and the receiver is unregistered before the stub and
        // native stack are torn down; an unregister failure is only logged so teardown continues.
        handler.removeCallbacks(renegotiateRunnable);
        handler.removeCallbacks(loadAccountRunnable);
        try {
            unregisterReceiver(networkReceiver);
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
        if (callEventProcessor != null) {
            callEventProcessor.unregisterCallListeners();
        }
        stopSipRegister();
        sipStub.destroy();
        sipservice.stop();
        sipservice.finit();
    }

    /**
     * Polls AccountStore every 2 s until an account is stored, then initialises it without saving
     * it again.
     */
    private Runnable loadAccountRunnable = new Runnable() {
        @Override
        public void run() {
            final SipAccount account = AccountStore.loadAccount(service);
            if (account != null) {
                initAccount(account, false);
            } else {
                handler.postDelayed(loadAccountRunnable, 2000);
            }
        }
    };

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.logInfo(tag, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.logInfo(tag, "onStartCommand intent:" + intent + ", flags:" + flags + ", startId:" + startId);

        // On O and later the service goes foreground only when the caller supplied a notification;
        // below O an empty Notification is used; before API 18 only this service goes foreground,
        // without the companion.
        if (SystemUtils.isHuawei() || SystemUtils.isEmui()) {
            // no foreground workaround on these systems
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Intent innerIntent = new Intent(this, GrayInnerService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = null;
                if (intent != null) {
                    notification = intent.getParcelableExtra("grey_notification");
                }
                innerIntent.putExtra("grey_notification", notification);
                if (notification != null) {
                    startForeground(-1001, notification);
                    startService(innerIntent);
                }
            } else {
                innerIntent.putExtra("grey_notification", new Notification());
                startForeground(-1001, new Notification());
                startService(innerIntent);
            }
        } else {
            startForeground(-1001, new Notification());
        }

        // Repeats every 60 s with inexact timing, first at the current time. The fixed request
        // code and FLAG_UPDATE_CURRENT yield the same PendingIntent on each start, so the alarm is
        // replaced rather than added again.
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            Intent alarmIntent = new Intent();
            alarmIntent.setAction("com.vmloft.develop.daemon.wake");
            PendingIntent pi = PendingIntent.getBroadcast(this, 5121, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            long firstTime = System.currentTimeMillis();
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstTime, 60 * 1000, pi);
        }

        // A null intent or a missing extra falls back to the stored account, polling if none is
        // stored; an account from the intent is saved, and any other Serializable type is ignored.
        Serializable serializable = intent != null ? intent.getSerializableExtra(KEY_SIP_ACCOUNT) : null;
        if (serializable == null) {
            final SipAccount account = AccountStore.loadAccount(service);
            if (account != null) {
                initAccount(account, false);
            } else {
                handler.postDelayed(loadAccountRunnable, 2000);
            }
        } else if (serializable instanceof SipAccount) {
            initAccount((SipAccount) serializable, true);
        }

        // START_STICKY makes the system recreate the service after it is killed and call this
        // method with a null intent, which the checks above handle.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        LogUtils.logInfo(tag, "onTaskRemoved");
        if (sipStub != null) {
            // If getLineStatus reports 4 for the id from getNetworkType, setCodec is called with
            // it before the stub is cleared.
            int cid = sipStub.getNetworkType();
            int ls = sipStub.getLineStatus(cid);
            if (ls == 4) {
                sipStub.setCodec(cid);
            }
            sipStub.clear();
        }
        super.onTaskRemoved(rootIntent);
    }

    public void stopSipRegister() {
        LogUtils.logDebug(tag, "stopSipRegister");
        // Only the periodic connect loop is cancelled; the client and any pending renegotiation
        // are left alone.
        handler.removeCallbacks(registerRunnable);
    }
}
