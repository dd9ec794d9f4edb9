/*
 * Runs a sticky background service that hosts the native sipservice stack and hands a
 * SipCallController to binding clients as their IBinder. onCreate prepares, configures and starts
 * the stack, then listens for connectivity changes and cellular call state. onStartCommand puts
 * the service in the foreground and picks an account from the start intent or from AccountStore,
 * polling the store every 2 s until an account exists. Two listener objects receive call and SIP
 * events, adjust the controller and re-send each event as an ordered broadcast restricted to this
 * package. Registration attempts run as self-reposting runnables on one shared Handler, which are
 * restarted on unregister or network return and cancelled on success or network loss.
 */
package com.fenlanix.sip.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.fenlanix.sip.ISipClientCallEvent;
import com.fenlanix.sip.ISipClientSipEvent;
import com.fenlanix.sip.sipservice;
import com.fenlanix.sip.store.AccountStore;
import com.fenlanix.sip.account.SipAccount;
import com.fenlanix.sip.log.SipLog;
import com.tornado.util.FileUtils;
import com.tornado.util.NetworkUtils;
import com.tornado.util.PhoneUtils;
import com.tornado.util.DateUtils;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class VoipService extends Service {
    private final String tag = this.getClass().getSimpleName();
    /**
     * Delay of 10,000 ms between registration attempts; only registerTimerTask's repost uses it.
     */
    private final int timerIntervalMs = 10 * 1000;

    /**
     * Created in onCreate. The listeners, runnables and receiver below dereference it directly, so
     * they depend on onCreate having run first.
     */
    private SipCallController sipCallController = null;

    private static int sipPort = 5090;

    /**
     * Static, so it is shared by every instance in the process. createVlogFile sets it, and it
     * stays null if the file cannot be created, in which case onCreate skips setlogfile.
     */
    private static String logFilePath = null;

    /**
     * Started from onStartCommand on API 18 and above. It enters the foreground with the same id,
     * -1001, as the outer service and then stops itself at once. Its onBind throws, so it can only
     * be started, not bound.
     */
    public static class GrayInnerService extends Service {
        private final String tag;

        public GrayInnerService() {
            // Uses the outer class name, so this service's log lines share VoipService's tag.
            this.tag = VoipService.class.getSimpleName();
        }

        @Override
        public IBinder onBind(final Intent intent) {
            // TODO: Return the communication channel to the service.
            throw new UnsupportedOperationException("Not yet implemented");
        }

        @Override
        public void onCreate() {
            SipLog.info(tag, "GrayInnerService -> onCreate");
            super.onCreate();
        }

        @Override
        public void onDestroy() {
            SipLog.info(tag, "GrayInnerService -> onDestroy");
            super.onDestroy();
        }

        @Override
        public int onStartCommand(final Intent intent, final int flags, final int startId) {
            SipLog.info(tag, "GrayInnerService -> onStartCommand");
            startForeground(-1001, new Notification());
            // stopSelf comes right after startForeground, so this service lives only for the one
            // start request; the returned start mode is the Service default.
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // 电话监听相关
    private TelephonyManager telephonyManager;

    /**
     * Filled in by onBind through findAppPid; -1 means no matching process was found or no client
     * has bound yet.
     */
    private int appPid = -1;

    /**
     * Set to true in onBind; onUnbind leaves it unchanged.
     */
    private boolean bound = false;

    /**
     * Keeps the SIP call out of the way of cellular calls. On RINGING or OFFHOOK with exactly one
     * SIP call, it flags the PSTN as active. On the later IDLE it resumes paused media, restores
     * the speaker, clears the flag and resumes the SIP call.
     */
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {

        // Set by both RINGING and OFFHOOK, so the IDLE restore runs only after one of them was
        // seen. An IDLE with no earlier RINGING or OFFHOOK does nothing.
        private boolean wasRinging = false;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            switch(state) {
            case TelephonyManager.CALL_STATE_IDLE:
                SipLog.info(tag, "state：挂断");
                if(wasRinging) {
                    // Media is resumed first, then audio is rerouted, and only then is the call
                    // itself resumed.
                    if (sipCallController.isMediaPaused()) {
                        sipCallController.resumeMedia();
                    }

                    try {
                        AudioManager nAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        // The speaker is switched back on only when the controller is in speaker
                        // mode and the system speaker is currently off. Bluetooth SCO is turned
                        // off first so the audio goes to the speaker rather than a headset.
                        if (!nAudioManager.isSpeakerphoneOn() && sipCallController.isSpeakerMode()) {
                            nAudioManager.setBluetoothScoOn(false);
                            nAudioManager.setSpeakerphoneOn(true);
                        }
                        // The PSTN flag is cleared before resumeCall is made.
                        sipCallController.setPstnActive(false);

                        sipCallController.resumeCall();
                    } catch (RemoteException e) {
                        SipLog.logException(e);
                    }

                    // This runs after the try/catch, so the flag is reset even when a
                    // RemoteException cut the restore short.
                    wasRinging = false;
                }

                break;
            case TelephonyManager.CALL_STATE_RINGING:
                SipLog.info(tag, "state：响铃");
                try {
                    // The flag is set only when there is exactly one SIP call. With zero or
                    // several calls it is left unchanged, although wasRinging is still set below.
                    if (sipCallController.getCallCount() == 1) {
                        sipCallController.setPstnActive(true);
                    }
                } catch (Exception e) {
                    SipLog.logException(e);
                }
                wasRinging = true;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                SipLog.info(tag, "state：接听");

                try {
                    if (sipCallController.getCallCount() == 1) {
                        sipCallController.setPstnActive(true);
                    }
                } catch (Exception e) {
                    SipLog.logException(e);
                }
                wasRinging = true;
                break;
            }

        }
    };

    //////////////////////////////////////////////////////////////////////////

    private Handler handler = new Handler();

    /**
     * Set to true only in initAccount's new-account branch. Until then networkReceiver ignores
     * every connectivity change.
     */
    private boolean accountInitialised = false; // 账号已经被初始化
    /**
     * Assigned to this in onCreate. The listeners use it as the Context for the package name, the
     * phone-busy check and the store.
     */
    private Service service = null;
    // 当前的sip账号ID
    private String currentAccountId = null;

    /**
     * 通话事件
     */
    private ISipClientCallEvent callEventListener = new ISipClientCallEvent() {
        @Override
        public void onAnswered(int index) {
            SipLog.debug(tag, "Rx --> onAnswered index:" + index);

            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.setAction("com.fenlanix.sip.model.intentfilter.ACTION_EVENT_ON_ANSWER");
            intent.setPackage(service.getPackageName());
            intent.putExtra("EXTRA_INDEX", index);
            intent.addCategory(service.getPackageName());

            VoipService.this.sendOrderedBroadcast(intent, null);
        }

        @Override
        public void onConnected(int index) {
            SipLog.debug(tag, "Rx --> onConnected index:" + index);
            // The controller is notified before the broadcast and again after it. Receivers
            // therefore run between onCallConnected and afterCallConnected.
            sipCallController.onCallConnected();

            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.setAction("com.fenlanix.sip.model.intentfilter.ACTION_EVENT_ON_CONNECTED");
            intent.setPackage(service.getPackageName());
            intent.putExtra("EXTRA_INDEX", index);
            intent.addCategory(service.getPackageName());

            VoipService.this.sendOrderedBroadcast(intent, null);

            sipCallController.afterCallConnected();
        }

        @Override
        public void onDisconnected(int index, int status, String reason) {
            SipLog.debug(tag, "Rx --> onDisconnected index:" + index + " status:" + status + " reason:" + reason);

            // Same ordering as onConnected: onCallDisconnected, then the broadcast, then
            // afterCallDisconnected.
            sipCallController.onCallDisconnected();

            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.setAction("com.fenlanix.sip.model.intentfilter.ACTION_EVENT_ON_DISCONNECTED");
            intent.setPackage(service.getPackageName());
            intent.putExtra("EXTRA_INDEX", index);
            intent.putExtra("EXTRA_ON_DISCONNECTED_INT_STATUS", status);
            intent.putExtra("EXTRA_ON_DISCONNECTED_STRING_REASON", reason);
            intent.addCategory(service.getPackageName());

            VoipService.this.sendOrderedBroadcast(intent, null);

            sipCallController.afterCallDisconnected();
        }

        @Override
        public void onFailure(int index, int status, String reason) {
            SipLog.error(tag, "Rx --> onFailure ==>  index:" + index + " + " + status + " + " + reason);

            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.setAction("com.fenlanix.sip.model.intentfilter.ACTION_EVENT_ON_FAILURE");
            intent.setPackage(service.getPackageName());
            intent.putExtra("EXTRA_INDEX", index);
            intent.putExtra("EXTRA_ON_FAILURE_INT_STATUS", status);
            intent.putExtra("EXTRA_ON_FAILURE_STRING_REASON", reason);
            intent.addCategory(service.getPackageName());

            VoipService.this.sendOrderedBroadcast(intent, null);
        }

        @Override
        public void onIdle(int index) {
            SipLog.debug(tag, "Rx --> onIdle index:" + index);

            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.setAction("com.fenlanix.sip.model.intentfilter.ACTION_EVENT_ON_IDLE");
            intent.setPackage(service.getPackageName());
            intent.putExtra("EXTRA_INDEX", index);
            intent.addCategory(service.getPackageName());

            VoipService.this.sendOrderedBroadcast(intent, null);
        }

        @Override
        public void onMediaEvent(int index, int event) {
            SipLog.debug(tag, "Rx --> onMediaEvent index:" + index + " event:" + event);

            // Events 2 and 3 refresh media. Events 1 and 6 only log warnings, and 0 and 4 do
            // nothing. Event 5 resumes the call when it is in state 4 and no cellular call is
            // busy. Any other value is logged as unknown. The broadcast below is sent for every
            // event, including unknown ones.
            if (event == 3 || event == 2) {
                try {
                    sipCallController.refreshMedia();
                } catch (RemoteException e) {
                    SipLog.logException(e);
                }
            }
            else if (event == 1) {
                SipLog.error(tag, "WARN:网络很糟糕");
            }
            else if (event == 0) {
            }
            else if (event == 5) {
                try {
                    // For example, event 5 on a call in state 4 while a cellular call is active
                    // leaves the call untouched, because isPhoneBusy is true.
                    if (sipCallController.getCallState(index) == 4 && !PhoneUtils.isPhoneBusy(service)) {
                        sipCallController.resumeCall();
                    }
                } catch (RemoteException e) {
                    SipLog.logException(e);
                }
            }
            else if (event == 6) {
                SipLog.error(tag, "WARN:麦克风长期没声音");
            }
            else if (event == 4) {
            }
            else {
                SipLog.error(tag, "WARN:未知状态" + event);
            }

            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.setAction("com.fenlanix.sip.model.intentfilter.ACTION_EVENT_ON_MEDIA_EVENT");
            intent.setPackage(service.getPackageName());
            intent.putExtra("EXTRA_INDEX", index);
            intent.putExtra("EXTRA_ON_MEDIA_EVENT_INT_EVENT", event);
            intent.addCategory(service.getPackageName());

            VoipService.this.sendOrderedBroadcast(intent, null);
        }

        @Override
        public void onProceeding(int index, int status) {
            SipLog.debug(tag, "Rx --> onProceeding ==> index:" + index + " + " + status);

            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.setAction("com.fenlanix.sip.model.intentfilter.ACTION_EVENT_ON_PROCEEDING");
            intent.setPackage(service.getPackageName());
            intent.putExtra("EXTRA_INDEX", index);
            intent.putExtra("EXTRA_ON_PROCEEDING_INT_STATUS", status);
            intent.addCategory(service.getPackageName());

            VoipService.this.sendOrderedBroadcast(intent, null);
        }

        @Override
        public void onRedirected(int index, String taraget) {
            SipLog.debug(tag, "Rx --> onRedirected ==> index:" + index + " + " + taraget);

            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.setAction("com.fenlanix.sip.model.intentfilter.ACTION_EVENT_ON_REDIRECTED");
            intent.setPackage(service.getPackageName());
            intent.putExtra("EXTRA_INDEX", index);
            // The extra key is used exactly as spelled here, so receivers must read the same
            // string.
            intent.putExtra("EXTRA_ON_REDIRECTED_STRING_TRAGET", taraget);
            intent.addCategory(service.getPackageName());

            VoipService.this.sendOrderedBroadcast(intent, null);
        }

    };

    /**
     * Posted 2 s after the network comes back, and acts only while the current call is in state 4.
     * Network types -1, 0, 1 and 2 select low bandwidth and any other type selects high bandwidth;
     * for example, type 3 calls setHighBandwidth(true). Media is then refreshed so the new setting
     * takes effect.
     */
    private Runnable networkRestartTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (sipCallController.getCurrentCallState() == 4) {
                    int networkType = NetworkUtils.getNetworkType(service);
                    if (-1 != networkType && 0 != networkType
                    && 1 != networkType && 2 != networkType) {
                        sipCallController.setHighBandwidth(true);
                    }
                    else {
                        sipCallController.setHighBandwidth(false);
                    }

                    sipCallController.refreshMedia();
                }
            } catch (RemoteException e) {
                SipLog.logException(e);
            }
        }
    };

    /**
     * Each run makes one registration attempt. It reposts itself after 10 s only if an attempt was
     * actually issued and the controller says to retry. If the account is already registered, the
     * network is down or the retries are used up, the chain ends.
     */
    private Runnable registerTimerTask = new Runnable() {
        @Override
        public void run() {
            if (startRegisterIfNeeded()) {
                if (sipCallController.shouldRetryRegister()) {
                    handler.postDelayed(registerTimerTask, timerIntervalMs);
                }
            }
        }
    };

    private ISipClientSipEvent sipEventListener = new ISipClientSipEvent() {
        // Counts only unregister causes 4 and 5; onRegistered sets it back to 0.
        private int unregisterCount = 0;

        @Override
        public void onInvite(final int index, String callerUri, String callerId, String callerName) {
            SipLog.debug(tag, "Rx --> onInvite ==> index:" + index + " + " + callerUri
                    + " + " + callerId + " + " + callerName);

            // While a cellular call is busy, the invite is rejected with 486 and no broadcast is
            // sent.
            if (PhoneUtils.isPhoneBusy(service)) {
                try {
                    SipLog.debug(tag, "warn:current PSTN working");
                    sipCallController.rejectCall(index, 486, "PSTN inused");
                } catch (RemoteException e) {
                    SipLog.logException(e);
                }
            }
            else {
                try {
                    // Only a call in state 2 is announced. If getCallState throws, the exception
                    // is printed and the broadcast still goes out.
                    if (sipCallController.getCallState(index) != 2) {
                        SipLog.error(tag, "warn:current call not alerting");
                        return;
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent();
                intent.setAction("com.fenlanix.sip.model.intentfilter.ACTION_SIP_EVENT_ON_INVITE");
                intent.setPackage(service.getPackageName());
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                intent.putExtra("EXTRA_INDEX", index);
                intent.putExtra("EXTRA_ON_INVITE_STRING_CALLER_ID", callerId);
                intent.putExtra("EXTRA_ON_INVITE_STRING_CALLER_URI", callerUri);
                intent.putExtra("EXTRA_ON_INVITE_STRING_CALLER_NAME", callerName);
                intent.addCategory(service.getPackageName());

                VoipService.this.sendOrderedBroadcast(intent, null);

                // 超时后仍在振铃则拒接
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (index >= 0) {
                            try {
                                if (sipCallController.getCallState(index) == 2) {
                                    sipCallController.rejectCall(index, 500, "Timeout");
                                } else {
                                    SipLog.debug(tag, "onInviteTimeout do nothing");
                                }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } , 4000);
            }
        }

        @Override
        public void onRegistered() {
            SipLog.debug(tag, "Rx --> onRegistered");
            unregisterCount = 0;
            // The retry budget is reset and the pending timer removed, so no further attempts are
            // made after a successful registration.
            sipCallController.resetRegisterRetry();
            cancelRegisterTimer();


            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.setAction("com.fenlanix.sip.model.intentfilter.ACTION_SIP_EVENT_REGISTERED");
            intent.setPackage(service.getPackageName());
            intent.addCategory(service.getPackageName());

            VoipService.this.sendOrderedBroadcast(intent, null);
        }

        @Override
        public void onUnRegistered(int cause) {
            SipLog.error(tag, "Rx --> onUnRegistered " + cause);
            if (4 == cause || 5 == cause) {
                unregisterCount++;
            }

            Intent intent = new Intent();
            // For example, three unregister events with cause 4 or 5 raise the count to 3. The
            // third one asks the UI to log out and skips restarting the timer. Below 3, and for
            // any other cause, the register timer is restarted.
            if (unregisterCount == 3) {
                SipLog.error(tag, "unregister evt 被invoke了三次，需要重新登录");
                // 通知界面需要重新登录
                intent.putExtra("EXTRA_ON_UNREGISTERED_EXECUTE_LOGOUT", true);
            }
            else {
                startRegisterTimer();
            }

            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.setAction("com.fenlanix.sip.model.intentfilter.ACTION_SIP_EVENT_UNREGISTERED");
            intent.setPackage(service.getPackageName());
            intent.putExtra("EXTRA_ON_UNREGISTERED_CAUSE", cause);
            intent.addCategory(service.getPackageName());

            VoipService.this.sendOrderedBroadcast(intent, null);
        }
    };

    /**
     * Does nothing until an account is initialised. When a network is available it attempts
     * registration at once and schedules networkRestartTask 2 s later; removing the pending run
     * first means a burst of changes collapses into one run. When no network is available it
     * clears native connections, resets the retry budget and stops the timer.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (accountInitialised) {
                NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (info != null && info.isAvailable()) {
                    SipLog.debug(tag, "网络状态 on " + info.getTypeName());

                    startRegisterIfNeeded();

                    handler.removeCallbacks(networkRestartTask);
                    handler.postDelayed(networkRestartTask, 2 * 1000);
                } else {
                    SipLog.debug(tag, "网络状态 off ");
                    sipservice.clearconnections();
                    sipCallController.resetRegisterRetry();
                    cancelRegisterTimer();
                }
            }
        }
    };

    // 定时重试
    private Runnable accountRetryTask = new Runnable() {
        @Override
        public void run() {
            SipAccount sipAccount = AccountStore.load(service);
            if (sipAccount != null) {
                initAccount(sipAccount, false);
            }
            else {
                handler.postDelayed(accountRetryTask, 2 * 1000);
            }
        }
    };


    /**
     * Scans the running processes for one that has this app's uid and exactly the process name
     * below, and returns its pid, or -1 if none matches. Each entry is logged with a counter
     * starting at 1.
     */
    private int findAppPid() {
        ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        int i = 0;
        for (ActivityManager.RunningAppProcessInfo run: list) {
            Log.i("Application", ++i + "PID: " + run.pid + "(processName=" + run.processName + "UID=" + run.uid + ")");
            if (run.uid == android.os.Process.myUid()) {
                if ("com.pridarix".equals(run.processName)) {
                    return run.pid;
                }
            }
        }

        return -1;
    }

    /**
     * Starts the service only if no running service has this class's name. The account travels as
     * a Serializable extra under the key that onStartCommand reads. With a null account,
     * onStartCommand falls back to the stored account.
     */
    public static void start(Context context, SipAccount sipAccount) {
        // 启动服务
        if (!isServiceRunning(context, VoipService.class.getName())) {
            Intent intent = new Intent(context, VoipService.class);
            if (sipAccount != null) {
                intent.putExtra("com.fenlanix.sip.service.VoipService.KEY_SIP_ACCOUNT", sipAccount);
            }
            context.startService(intent);
        }
    }

    /**
     * Compares class names against at most 100 running services; an empty list returns false.
     */
    public static boolean isServiceRunning(Context context, String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo>  serviceList
                = activityManager.getRunningServices(100);
        if (!(serviceList.size() > 0)) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().toString().equals(className)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    /**
     * Returns false only for a null account and true for any other. If the account id equals the
     * current one, only the event listeners are re-attached; for example, a second start with the
     * same account does not store it again or restart registration. A new id releases any previous
     * account, initialises the controller, optionally saves the account, starts the register timer
     * and marks the service initialised.
     */
    private boolean initAccount(SipAccount sipAccount, boolean bStore) {
        boolean bValid = false;
        if (sipAccount == null) {
            SipLog.warn(tag, "sip account is null");
            bValid = false;
        } else {
            if (currentAccountId != null && sipAccount.getAccountId().equals(currentAccountId)) {
                sipCallController.setEventListeners(sipEventListener, callEventListener);
                bValid = true;
            }
            else {
                // Releasing happens before currentAccountId is overwritten, so the controller
                // drops the old account before the new one is initialised.
                if (currentAccountId != null) {
                    sipCallController.releaseAccount();
                }

                currentAccountId = sipAccount.getAccountId();

                SipLog.info(tag, "sip account initialise");
                sipCallController.initAccount(sipAccount, sipEventListener, callEventListener);
                bValid = true;

                if (bStore) {
                    AccountStore.save(service, sipAccount);
                }

                startRegisterTimer();
                accountInitialised = true;
            }
        }

        return bValid;
    }

    /**
     * Creates the log file in a "vlogs" folder under the external cache directory, named "vlog_"
     * plus today's date as yyyyMMdd, so all starts on one day share one file name.
     */
    private void createVlogFile() {
        File logFile = FileUtils.createFile(
                getExternalCacheDir() + File.separator + "vlogs",
                "vlog_" + DateUtils.formatNow("yyyyMMdd"));
        if (logFile != null) {
            logFilePath = logFile.getAbsolutePath();
        } else {
            SipLog.error(tag, "can not create file vlog");
        }
    }

    /**
     *
     * @return 需要重新注册
     */
    private boolean startRegisterIfNeeded() {
        // 只有网络处于非关闭状态，才动态的重新注册
        boolean nReRegister = false;
        // Returns true only when the network is available, the controller is not registered, and
        // register() returned without a RemoteException. A false result ends registerTimerTask's
        // repost chain.
        if (NetworkUtils.isNetworkAvailable(service)) {
            // 需要重新注册
            try {
                if (!sipCallController.isRegistered()) {
                    sipCallController.register();
                    nReRegister = true;
                }
            } catch (RemoteException e) {
                SipLog.logException(e);
            }
        }

        return nReRegister;
    }

    /**
     * Cancelling first keeps a single chain running. Using post instead of postDelayed makes the
     * first attempt run on the next looper pass rather than after 10 s.
     */
    private void startRegisterTimer() {
        SipLog.debug(tag, "executeRegisterGlobalTimer");
        cancelRegisterTimer();
        handler.post(registerTimerTask);
    }

    private void cancelRegisterTimer() {
        SipLog.debug(tag, "cancelRegisterGlobalTimer");
        handler.removeCallbacks(registerTimerTask);
    }

    /**
     * Returns the controller as the binder, so every client talks to the same instance, and
     * records the app process pid at bind time.
     */
    @Override
    public IBinder onBind(Intent intent) {
        SipLog.info(tag, "onBind");
        bound = true;
        appPid = findAppPid();
        return sipCallController;
    }

    /**
     * The log file is created before the stack so setlogfile has a path. The stack is prepared,
     * initialised, given log level 3 and a log file, and switched with enabletcp(0) before
     * start(). The network and telephony listeners are registered last, once the stack is running.
     */
    @Override
    public void onCreate() {
        createVlogFile();

        service = this;
        sipCallController = new SipCallController(service);

        sipservice.prepare();
        sipservice.init();

        // 设置日志
        sipservice.setloglevel(3);
        if (!TextUtils.isEmpty(logFilePath)) {
            sipservice.setlogfile(logFilePath);
        } else {
            SipLog.error(tag, "NOT SET logFile:" + logFilePath + " logLebel:" + 3);
        }

        // UDP
        sipservice.enabletcp(0);
        sipservice.start();

        // 网络响应
        IntentFilter nFilter = new IntentFilter();
        nFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, nFilter);

        // 注册电话事件
        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Teardown runs roughly in reverse: the telephony listener stops first, then the controller is
     * destroyed, then the stack is stopped and finalised, and finally the network receiver is
     * unregistered.
     */
    @Override
    public void onDestroy() {
        SipLog.info(tag, "onDestroy");

        // 不监听电话事件
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        try {
            sipCallController.destroy();
        } catch (RemoteException e) {
            SipLog.logException(e);
        }

        SipLog.info(tag, "invoke sipservice stop()");
        sipservice.stop();
        SipLog.info(tag, "invoke sipservice finit()");
        sipservice.finit();

        unregisterReceiver(networkReceiver);

        // Only the register timer and the account retry task are removed here. Other posted
        // runnables are not.
        cancelRegisterTimer();
        handler.removeCallbacks(accountRetryTask);
    }

    /**
     * Each start request goes to the foreground with id -1001. A null intent, or one without the
     * account extra, loads the stored account, or schedules the 2 s retry if none is stored. An
     * extra that is a SipAccount is initialised and saved. START_STICKY asks the system to restart
     * the service, with a null intent, after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SipLog.debug(tag, "onStartCommand intent:" + intent + ", flags:" + flags + ", startId:" + startId);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForeground(-1001, new Notification());
        } else {
            // 4.3及以上先启动GrayInnerService再进入前台
            startService(new Intent(this, GrayInnerService.class));
            // Both branches use the same id and an empty Notification. API 18 and above only adds
            // the GrayInnerService start before this call.
            startForeground(-1001, new Notification());
        }

        if (intent == null) {
            // 获取本地当前的实际账号
            SipAccount sipAccount = AccountStore.load(service);
            if (sipAccount != null) {
                initAccount(sipAccount, false);
            }
            else {
                handler.postDelayed(accountRetryTask, 2 * 1000);
            }
        }
        else {
            Serializable serializable = intent.getSerializableExtra("com.fenlanix.sip.service.VoipService.KEY_SIP_ACCOUNT");
            if (serializable == null) {
                // 从本地保存的账户读取
                SipAccount sipAccount = AccountStore.load(service);
                if (sipAccount != null) {
                    initAccount(sipAccount, false);
                }
                else {
                    handler.postDelayed(accountRetryTask, 2 * 1000);
                }
            }
            else {
                // An extra that is not a SipAccount is ignored: no account is initialised and no
                // retry is scheduled.
                if (serializable instanceof SipAccount) {
                    SipAccount sipAccount
                            = (SipAccount)intent.getSerializableExtra("com.fenlanix.sip.service.VoipService.KEY_SIP_ACCOUNT");
                    initAccount(sipAccount, true);
                }
            }
        }

        return START_STICKY;
    }

    /**
     * When the app's task is removed, the current call is hung up if it is in state 4. Calls in
     * any other state are left as they are.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        SipLog.debug(tag, "onTaskRemoved");

        super.onTaskRemoved(rootIntent);

        try {
            if (sipCallController != null) {
                int callId = sipCallController.getCurrentCallIndex();
                if (sipCallController.getCallState(callId) == 4) {
                    sipCallController.hangup(callId);
                }
            }
        } catch (RemoteException e) {
            SipLog.logException(e);
        }
    }

    /**
     * Returning false means onRebind will not be called when clients bind again; later binds still
     * go through onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        SipLog.info(tag, "onUnbind");
        return false;
    }
}
