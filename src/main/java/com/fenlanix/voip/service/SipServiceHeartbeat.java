/*
 * Watches for a stalled heartbeat. start launches a timer thread that checks once a second whether
 * refreshHeartbeat has been called within the last 3000 ms, and if not it calls the listener given
 * at construction. The timer, task, last refresh time and running flag are all read and written
 * under one lock, so start, stop and refresh can come from different threads. start does nothing
 * while already running, and after stop it builds a new Timer and task.
 */
package com.fenlanix.voip.service;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 心跳追踪：超过3秒未刷新心跳时回调超时
 */
class SipServiceHeartbeat {
    private Timer timer;
    private HeartbeatTask heartbeatTask;
    /**
     * Wall-clock time of the last refresh, or of start; the task compares the current time against
     * it.
     */
    private long lastHeartbeatTime;
    private final Object lock = new Object();
    private boolean running = false;
    private OnHeartbeatTimeoutListener listener;

    public interface OnHeartbeatTimeoutListener {
        void onHeartbeatTimeout();
    }

    SipServiceHeartbeat(OnHeartbeatTimeoutListener listener) {
        if (listener == null) {
            throw new NullPointerException("error: OnHeartbeatTimeoutListener can not be null!");
        }
        this.listener = listener;
    }

    private void cancelHeartbeatTask() {
        if (heartbeatTask != null) {
            heartbeatTask.cancel();
            heartbeatTask = null;
        }
    }

    private void cancelTimer() {
        if (timer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is cleared and start
            // creates a new one.
            timer.cancel();
            timer = null;
        }
    }

    public boolean isRunning() {
        return running;
    }

    void refreshHeartbeat() {
        synchronized (lock) {
            // While stopped no time is recorded, so a late refresh cannot affect the next start,
            // which sets its own stamp.
            if (!running) {
                cancelHeartbeatTask();
            } else {
                lastHeartbeatTime = System.currentTimeMillis();
            }
        }
    }

    void start() {
        synchronized (lock) {
            if (!running) {
                timer = new Timer("HBTimer");
                heartbeatTask = new HeartbeatTask();
                // First check runs at once, then every 1000 ms. Example: started at t=0 with no
                // refresh, the checks at 1000, 2000 and 3000 do not exceed the limit, and the one
                // near 4000 fires the timeout.
                timer.schedule(heartbeatTask, 0, 1000);
                running = true;
                lastHeartbeatTime = System.currentTimeMillis();
            }
        }
    }

    void stop() {
        synchronized (lock) {
            cancelHeartbeatTask();
            cancelTimer();
            running = false;
        }
    }

    private class HeartbeatTask extends TimerTask {
        @Override
        public void run() {
            boolean timedOut = false;
            synchronized (lock) {
                if (!running) {
                    return;
                }
                if ((System.currentTimeMillis() - lastHeartbeatTime) > 3000) {
                    // Resetting the stamp spaces repeated timeouts about 3 s apart instead of
                    // firing on every tick while no refresh arrives.
                    lastHeartbeatTime = System.currentTimeMillis();
                    timedOut = true;
                }
            }
            // Called outside the lock: the listener clears the client, which waits for the engine
            // thread, and that thread may be stopping this heartbeat.
            if (timedOut) {
                listener.onHeartbeatTimeout();
            }
        }
    }
}
