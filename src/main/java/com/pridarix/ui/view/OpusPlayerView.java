/*
 * Wraps a PlayerManager with a play button, a progress bar counted in seconds and a gain bar from
 * 0 to 10. The player's callbacks set the button's label and enabled state and move the progress
 * bar, while the user's actions on the button and the bars are sent back to the player. A
 * recording is loaded with setOpusFile, and release frees the player when the view is no longer
 * used.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pridarix.R;
import com.pridarix.util.PlayerManager;
import com.obvora.model.OpusRecord;

import app.logging.DateUtils;

/**
 * Plays one recording of a conference: play/pause, the position (draggable) and the gain, a volume from 0 to
 * 10 tenths that the owner keeps.
 */
public class OpusPlayerView extends FrameLayout {
    private final PlayerManager player = new PlayerManager();
    private final TextView titleText, timeText;
    private final Button playButton;
    private final SeekBar progressBar, gainBar;
    private OnGainChangeListener gainListener;
    /**
     * Set from player.getDuration() in onPrepare and used as the progress bar's max and the total
     * in the time text; 0 before that.
     */
    private int durationSeconds;

    public OpusPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_opus_player, this);
        titleText = findViewById(R.id.opus_player_title);
        timeText = findViewById(R.id.opus_player_time);
        playButton = findViewById(R.id.opus_player_play);
        progressBar = findViewById(R.id.opus_player_progress);
        gainBar = findViewById(R.id.opus_player_gain);
        // Stays disabled until onPrepare reports the recording ready.
        playButton.setEnabled(false);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button covers three states: it pauses while playing, resumes while paused,
                // and otherwise calls play(), e.g. after completion.
                if (player.isPlaying()) {
                    player.pause();
                } else if (player.isPaused()) {
                    player.resume();
                } else {
                    player.play();
                }
            }
        });
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the drag ends, turning the bar's seconds into the milliseconds
                // the player reports: 75 becomes 75000.
                player.seekTo(seekBar.getProgress() * 1000);
            }
        });
        gainBar.setMax(10);
        gainBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 to 10 maps to volume 0.0 to 1.0, e.g. 7 gives 0.7; only user drags
                // reach the gain listener, so setGainProgress does not echo back to the owner.
                player.setVolume(progress / 10f);
                if (fromUser && gainListener != null) gainListener.onGainChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        player.setListener(new PlayerManager.PlayerListener() {
            @Override
            public void onLoading() {
                playButton.setEnabled(false);
                playButton.setText("加载中");
            }

            @Override
            public void onPrepare() {
                durationSeconds = player.getDuration();
                progressBar.setMax(durationSeconds);
                showTime(0);
                playButton.setEnabled(true);
                playButton.setText("播放");
            }

            @Override
            public void onStart() {
                playButton.setText("暂停");
            }

            @Override
            public void onPause() {
                playButton.setText("播放");
            }

            @Override
            public void onResume() {
                playButton.setText("暂停");
            }

            @Override
            public void onBufferingUpdate(int percent) {
                // Buffered percent scaled to the bar's seconds: 40 percent of 300 gives 120.
                progressBar.setSecondaryProgress(durationSeconds * percent / 100);
            }

            @Override
            public void onProgress(int position) {
                // Position arrives in milliseconds and integer division truncates it, so 61999
                // shows as 61.
                progressBar.setProgress(position / 1000);
                showTime(position / 1000);
            }

            @Override
            public void onCompletion() {
                progressBar.setProgress(durationSeconds);
                playButton.setText("播放");
            }

            @Override
            public void onError(int what, int extra) {
                playButton.setEnabled(false);
                // The player's error codes are shown in the label, and the button stays disabled
                // until a later load reaches onPrepare.
                playButton.setText(String.format("无法播放(%d, %d)", what, extra));
            }
        });
    }

    private void showTime(int seconds) {
        timeText.setText(DateUtils.formatDurationClock(seconds, false) + " / " + DateUtils.formatDurationClock(durationSeconds, false));
    }

    /** Loads the recording and plays it once it is ready. */
    public void setOpusFile(OpusRecord record) {
        titleText.setText(record.getTimeString());
        player.setDataSource(record.getUrl());
        // Applies the bar's current gain before playing, so the new recording starts at the volume
        // the bar shows.
        player.setVolume(gainBar.getProgress() / 10f);
        player.play();
    }

    public void setGainProgress(int progress) {
        gainBar.setProgress(progress);
        // SeekBar does not call onProgressChanged when the value is unchanged, so the volume is
        // also set here directly.
        player.setVolume(progress / 10f);
    }

    public void setOnChangeGainListener(OnGainChangeListener listener) {
        gainListener = listener;
    }

    public void release() {
        player.release();
    }

    public interface OnGainChangeListener {
        void onGainChanged(int progress);
    }
}
