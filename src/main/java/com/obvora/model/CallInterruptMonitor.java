/*
 * Watches the phone's call state and tells an InterferenceListener when a regular phone call
 * interrupts and when it ends. A ring or pick-up marks the monitor interrupted and schedules a
 * check one second later, which confirms the call and starts a poll. While the network is up and
 * the call lasts, the poll calls onInterferenceStart every ten seconds. Going idle, or a poll
 * finding no call, clears the state and calls onInterferenceStop. Tasks run on the Handler made
 * with the monitor, so it must be built on a thread with a Looper.
 */
package com.obvora.model;

import android.content.Context;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import app.logging.LogUtils;
import app.logging.NetworkUtils;
import com.fenlanix.voip.util.CallStateChecker;

public class CallInterruptMonitor{
    private final String tag = CallInterruptMonitor.class.getSimpleName();
    private final Object lock = new Object();     // 同步锁
    private InterferenceListener callback;
    private Context context;
    private TelephonyManager telephonyManager;
    private boolean interrupted = false;
    private Handler handler = new Handler();
    private boolean started = false;
    /**
     * Runs one second after a ring or pick-up: a call still in progress hands over to pollTask at
     * once, otherwise the interference is cleared.
     */
    private Runnable checkInterruptTask = new Runnable() {
        @Override
        public void run() {
            synchronized (lock){
                if(CallStateChecker.isInCall(context)){
                    LogUtils.logDebug(tag, "目前处于中断状态");
                    postPoll();
                }
                else{
                    LogUtils.logDebug(tag, "没有被中断");
                    clearInterference();
                }
            }
        }
    };
    /**
     * Reposts itself every 10 s while there is no network or while the call lasts. With network,
     * each run repeats onInterferenceStart, and a finished call ends the loop through
     * clearInterference.
     */
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            synchronized (lock){
                if(NetworkUtils.isNetworkConnected(context)){
                    LogUtils.logDebug(tag, "网络可用");
                    if(CallStateChecker.isInCall(context)){
                        LogUtils.logDebug(tag, "发送干扰信号");
                        notifyStart();
                        handler.postDelayed(this, 10 * 1000);
                    }
                    else{
                        LogUtils.logDebug(tag, "误判，没有中断");
                        clearInterference();
                    }
                }
                else{
                    LogUtils.logDebug(tag, "无网络，继续起定时器");
                    handler.postDelayed(this, 10 * 1000);
                }
            }
        }
    };

    public CallInterruptMonitor(Context context, InterferenceListener callback){
        this.context = context;
        this.callback = callback;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private void cancelCallbacks(){
        handler.removeCallbacks(checkInterruptTask);
        handler.removeCallbacks(pollTask);
    }

    private void notifyStop(){
        if(callback != null){
            callback.onInterferenceStop();
        }
    }

    private void notifyStart(){
        if(callback != null){
            callback.onInterferenceStart();
        }
    }

    /**
     * Resets the flag and removes pending tasks under the lock, then always notifies stop, even
     * when no start signal was sent yet.
     */
    private void clearInterference(){
        synchronized (lock){
            interrupted = false;
            cancelCallbacks();
        }
        LogUtils.logInfo(tag, "发送取消干扰信号");
        notifyStop();
    }

    /**
     * Removes any pending check or poll first, so repeated ring and off-hook events keep a single
     * timer, restarted at one second.
     */
    private void startInterference(){
        synchronized (lock){
            interrupted = true;
            cancelCallbacks();
            scheduleCheck();
        }
    }

    /**
     * 1秒后检查通话状态
     */
    private void scheduleCheck(){
        handler.postDelayed(checkInterruptTask, 1000);
    }

    private void postPoll(){
        handler.post(pollTask);
    }

    /**
     * Registers only once. interrupted starts from the current call state, so a call already
     * running can be cleared by a later idle event.
     */
    public void startListening(){
        if(!started) {
            LogUtils.logDebug(tag, "开启 来电干扰监听");
            started = true;
            this.interrupted = CallStateChecker.isInCall(context);
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        else{
            LogUtils.logDebug(tag, "已开启 干扰监听程序");
        }
    }

    /**
     * Sends a closing onInterferenceStop only if an interruption is open, then unregisters and
     * cancels pending tasks so no callback follows.
     */
    public void stopListening(){
        if(started) {
            LogUtils.logDebug(tag, "停止 来电干扰监听程序");
            if(this.interrupted){
                // 结束上一次干扰
                notifyStop();
            }
            started = false;
            this.interrupted = false;
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            cancelCallbacks();
        }
        else{
            LogUtils.logDebug(tag, "已停止 来电干扰监听");
        }
    }

    private final PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // Events arriving after stopListening are ignored.
            if(!started)  return;
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    // 电话铃响
                    LogUtils.logDebug(tag, "state：响铃");
                    startInterference();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // 已接听
                    LogUtils.logDebug(tag, "state：接听");
                    startInterference();
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // 挂断
                    if(interrupted){
                        LogUtils.logDebug(tag, "state：挂断");
                        clearInterference();
                    }
                    break;
                default:
                    break;
            }

        }
    };
}
