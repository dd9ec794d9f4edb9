// Stand-in for the OpenPlayer library (com.audionowdigital.android.openplayer, not served): only the members the app calls.
// It has no decoder: nothing sets a data source, so it never becomes ready and play/pause only act in the states they need.
package com.audionowdigital.android.openplayer;

import android.os.Handler;

public class Player {

    public enum DecoderType { OPUS }

    private enum State { STOPPED, READY, PLAYING, PAUSED }

    private final Handler handler;
    private final DecoderType type;
    private State state = State.STOPPED;
    private long duration;
    private long position;

    public Player(Handler handler, DecoderType type) {
        this.handler = handler;
        this.type = type;
    }

    public boolean isReadyToPlay() {
        return state == State.READY || state == State.PAUSED;
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public void play() {
        if (isReadyToPlay()) {
            state = State.PLAYING;
        }
    }

    public void pause() {
        if (state == State.PLAYING) {
            state = State.PAUSED;
        }
    }

    public void stop() {
        state = State.STOPPED;
        position = 0;
    }

    public long getDuration() {
        return duration;
    }

    /** Seeks to a percentage of the track, as the seek bar gives it. */
    public void setPosition(int percent) {
        position = duration * percent / 100;
    }
}
