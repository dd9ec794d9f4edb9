/*
 * Wraps one reused MediaPlayer in a small state machine whose int state decides which calls reach
 * the player. setDataSource resets it and starts an async prepare, the player's listeners move the
 * state on, and play, pause, resume, seekTo and stop act only in the states where the player
 * accepts them. A self-reposting Runnable on the main-thread Handler reports the position each
 * second while the state is PLAYING. The volume and a pending-play flag persist between calls;
 * release frees the player, and the next setDataSource builds a new one.
 */
package com.pridarix.util;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import app.notify.CrashLogger;

/**
 * Plays one audio source at a time through a MediaPlayer and reports its states to a listener:
 * loading, prepared, started, paused, resumed, buffering, progress (once a second while playing),
 * completion and errors. A play() asked for while the source is still loading starts it once it is
 * prepared. Durations are whole seconds; positions are milliseconds.
 */
public class PlayerManager {
    private static final int IDLE = 0, LOADING = 1, PREPARED = 2, PLAYING = 3, PAUSED = 4, COMPLETED = 5, ERROR = 6;

    /**
     * Main looper, so progress reports always arrive on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private PlayerListener listener;
    private int state = IDLE;
    private boolean playWhenPrepared;
    private float volume = 1f;

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            // Stops reposting itself as soon as the state leaves PLAYING, so a pause or completion
            // ends the chain even without removeCallbacks.
            if (state == PLAYING && player != null) {
                if (listener != null) listener.onProgress(player.getCurrentPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    /** Drops the current source and starts loading this one. */
    public void setDataSource(String url) {
        handler.removeCallbacks(progressTask);
        playWhenPrepared = false;
        // The player and its listeners are built once; later sources reuse it through reset().
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_MEDIA).build());
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    state = PREPARED;
                    if (listener != null) listener.onPrepare();
                    // Carries out a play() that came in while LOADING.
                    if (playWhenPrepared) play();
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // A completion after fail() leaves the ERROR state and skips onCompletion.
                    if (state == ERROR) return;
                    state = COMPLETED;
                    handler.removeCallbacks(progressTask);
                    if (listener != null) listener.onCompletion();
                }
            });
            player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    if (listener != null) listener.onBufferingUpdate(percent);
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    fail(what, extra);
                    // True marks the error handled, so MediaPlayer does not also call the
                    // completion listener.
                    return true;
                }
            });
        } else {
            player.reset();
        }
        player.setVolume(volume, volume);
        state = LOADING;
        if (listener != null) listener.onLoading();
        try {
            player.setDataSource(url);
            player.prepareAsync();
        } catch (Exception e) {
            CrashLogger.logException(e);
            // A source that cannot be set or prepared is reported through the same path as an
            // async error, with unknown/IO codes.
            fail(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void fail(int what, int extra) {
        state = ERROR;
        playWhenPrepared = false;
        handler.removeCallbacks(progressTask);
        if (listener != null) listener.onError(what, extra);
    }

    /** Starts from the current position, or once the source is prepared. */
    public void play() {
        if (state == LOADING) {
            playWhenPrepared = true;
        } else if (state == PREPARED || state == COMPLETED || state == PAUSED) {
            player.start();
            state = PLAYING;
            if (listener != null) listener.onStart();
            // Removing first keeps a single progress chain; the post runs at once, so the first
            // report is the position at start.
            handler.removeCallbacks(progressTask);
            handler.post(progressTask);
        }
    }

    public void pause() {
        // Also cancels a play() waiting on the prepare.
        playWhenPrepared = false;
        if (state == PLAYING) {
            player.pause();
            state = PAUSED;
            handler.removeCallbacks(progressTask);
            if (listener != null) listener.onPause();
        }
    }

    public void resume() {
        if (state == PAUSED) {
            player.start();
            state = PLAYING;
            if (listener != null) listener.onResume();
            handler.removeCallbacks(progressTask);
            handler.post(progressTask);
        }
    }

    public void stop() {
        playWhenPrepared = false;
        handler.removeCallbacks(progressTask);
        // MediaPlayer.stop is called only in these states; from LOADING, IDLE or ERROR only the
        // state becomes IDLE.
        if (state == PLAYING || state == PAUSED || state == PREPARED || state == COMPLETED) {
            player.stop();
        }
        state = IDLE;
    }

    public void seekTo(int millis) {
        if (state == PREPARED || state == PLAYING || state == PAUSED || state == COMPLETED) {
            player.seekTo(millis);
            // Reports the target right away rather than waiting for the next tick.
            if (listener != null) listener.onProgress(millis);
        }
    }

    /** 0 (silent) to 1 (full), kept across sources. */
    public void setVolume(float volume) {
        // Clamped: 1.5 becomes 1 and -0.2 becomes 0.
        this.volume = Math.max(0f, Math.min(1f, volume));
        if (player != null) player.setVolume(this.volume, this.volume);
    }

    public boolean isPlaying() {
        return state == PLAYING;
    }

    public boolean isPaused() {
        return state == PAUSED;
    }

    /** Whole seconds, 0 until the source is prepared. */
    public int getDuration() {
        if (state == PREPARED || state == PLAYING || state == PAUSED || state == COMPLETED) {
            // Integer division drops the remainder: 90999 ms gives 90.
            return player.getDuration() / 1000;
        }
        return 0;
    }

    public void release() {
        handler.removeCallbacks(progressTask);
        playWhenPrepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
        state = IDLE;
    }

    public interface PlayerListener {
        void onLoading();

        void onPrepare();

        void onStart();

        void onPause();

        void onResume();

        void onBufferingUpdate(int percent);

        void onProgress(int position);

        void onCompletion();

        void onError(int what, int extra);
    }
}
