/*
 * Keeps a short list of recent volume samples and reports up to three of them to a Listener. add
 * replaces or appends a sample and reports at once. The thread started by start wakes every 500
 * ms, drops samples past the third or older than 500 ms, and reports again. stop ends the thread
 * after its current sleep and empties the list.
 */
package com.obvora.model;

import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class SampleQueue implements Runnable{
    public interface Listener{
        void onSamples(VolumeSample[] samples);
    }

    private final Object lock = new Object();     // 同步锁
    private final ArrayList<VolumeSample> samples = new ArrayList<>(20);
    private final VolumeSample[] emptyArray = new VolumeSample[]{};
    private boolean running = false;     // 音量监听
    /**
     * Orders samples by ascending timestamp, oldest first.
     */
    private Comparator<VolumeSample> comparator = new Comparator<VolumeSample>() {
        @Override
        public int compare(VolumeSample s1, VolumeSample s2) {
            if(s1.getTimestamp() == s2.getTimestamp()){
                return 0;
            }

            if(s1.getTimestamp() > s2.getTimestamp()){
                return 1;
            }
            else{
                return -1;
            }
        }
    };
    private boolean emptyNotified = false;
    private Listener listener;

    public SampleQueue(Listener listener){
        synchronized (lock){
            this.listener = listener;
        }
    }
    /**
     * Reports the first three samples in timestamp order. An empty list is reported once, then
     * suppressed until samples return. Runs on whichever thread called add, or on the worker
     * thread.
     */
    private synchronized void flush(){
        if(listener == null){
            return;
        }

        VolumeSample[] list = samples.subList(0, samples.size() <= 3? samples.size() : 3).toArray(emptyArray);
        if(list.length == 0 && emptyNotified){
            return;
        }
        emptyNotified = list.length == 0;

        listener.onSamples(list);
    }
    private void clear(){
        synchronized (lock){
            samples.clear();
        }
    }
    /**
     * Ignored until start. A sample whose key matches one of the first three replaces it,
     * otherwise it is appended; the list is then re-sorted.
     */
    public void add(VolumeSample sample){
        synchronized (lock){
            if(!running) return;
            boolean replaced = false;
            for(int i = 0; i < 3; i++){
                if(i < samples.size()){
                    if(sample != null && TextUtils.equals(samples.get(i).getKey(), sample.getKey())){
                        samples.set(i, sample);
                        replaced = true;
                    }
                }
            }

            if(!replaced){
                samples.add(sample);
            }

            Collections.sort(samples, this.comparator);
            flush();
        }
    }
    public void start(){
        synchronized (lock){
            if(this.running) return;
            this.running = true;
            clear();
            new Thread(this).start();
        }
    }
    public void stop(){
        synchronized (lock){
            if(!this.running) return;
            this.running = false;
            clear();
        }
    }
    @Override
    public void run() {
        while (this.running){
            synchronized (lock){
                if(!this.samples.isEmpty()){
                    int i = 0;
                    long ct = System.currentTimeMillis();

                    Iterator<VolumeSample> it = this.samples.iterator();
                    while (it.hasNext()){
                        VolumeSample sample = it.next();
                        // i counts positions before removal, so entries past the third go
                        // regardless of age. E.g. at time 10000 a sample stamped 9400 is 600 ms
                        // old and is removed.
                        if(i++ >= 3 || Math.abs(ct - sample.getTimestamp()) > 500){
                            it.remove();
                        }
                    }
                }

                flush();
            }

            SystemClock.sleep(500);
        }
    }
}
