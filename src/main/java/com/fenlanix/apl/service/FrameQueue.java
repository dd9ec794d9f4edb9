/*
 * Holds pending frame uploads for one consumer thread that runs run(). enqueue keeps at most five
 * tasks and drops the oldest when full. run executes each task in order and, after ten seconds
 * with nothing new, executes the last task again. stop clears the queue and puts an
 * EmptyUploadTask that ends the loop.
 */
package com.fenlanix.apl.service;

import f.g.a.upload.EmptyUploadTask;
import f.g.a.upload.PhotoUploadTask;
import f.g.a.upload.UploadTask;
import app.logging.LogUtils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * AirPlay传输视频帧列表
 * 
 * */

public class FrameQueue implements Runnable {

    private final String TAG = FrameQueue.class.getSimpleName();

    private final ArrayBlockingQueue<UploadTask> frames = new ArrayBlockingQueue<>(5);
    /**
     * Set by run and cleared by stop; enqueue refuses tasks while it is false.
     */
    private boolean running = false;
    private UploadTask current = null;

    /**
     * 推送视频帧
     * */
    public void enqueue(PhotoUploadTask task) {
        if (task == null || !task.isValid()) {
            return;
        }
        if (!running) {
            return;
        }
        try {
            // add throws IllegalStateException when five tasks are waiting. The oldest is then
            // polled off and the add retried, so a sixth frame evicts the first.
            frames.add(task);
        } catch (IllegalStateException e) {
            LogUtils.logWarning(TAG, "queue is full");
            LogUtils.logException(e);
            frames.poll();
            enqueue(task);
        } catch (Exception e) {
            LogUtils.logException(e);
        }
    }

    public void clear() {
        frames.clear();
    }

    public boolean isRunning() {
        return running;
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        clear();
        try {
            // The sentinel wakes a poll that may be waiting up to ten seconds, so the loop exits
            // promptly.
            frames.put(new EmptyUploadTask());
        } catch (Exception e) {
            LogUtils.logException(e);
        }
    }

    @Override
    public void run() {
        // A second run while one is active returns at once.
        if (running) {
            return;
        }
        running = true;
        current = null;
        while (running) {
            try {
                UploadTask task = frames.poll(10, TimeUnit.SECONDS);
                if (task == null) {
                    // On a timeout after a previous task, that task is sent again; a still image
                    // therefore goes out every ten seconds.
                    if (current != null && running) {
                        //repeat
                        current.execute();
                    } else {
                        LogUtils.logWarning(TAG, "no data");
                    }
                    continue;
                }
                if (task instanceof EmptyUploadTask) {
                    break;
                }
                current = task;
                current.execute();
            } catch (Exception e) {
                // Failures are logged and the loop moves on to the next task.
                LogUtils.logException(e);
            }
        }
        LogUtils.logDebug(TAG, "===> queue is terminal");
        clear();
    }
}
