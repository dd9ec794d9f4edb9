/*
 * Shows a brief overlay naming the active audio output or the microphone state, with an icon and
 * volume or status text, then fades it out. Every show method fills the views and restarts a
 * 2-second fade from fully visible to transparent.
 */
package com.pridarix.ui.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridarix.R;

public class AudioDeviceView extends LinearLayout {

    private ImageView iconView;
    private TextView titleText;
    private TextView volumeText;
    private ObjectAnimator alphaAnimator;

    public AudioDeviceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_audio_device, this);
        titleText = findViewById(R.id.text_title);
        iconView = findViewById(R.id.icon);
        volumeText = findViewById(R.id.text_volume);
        // The view starts transparent, so nothing is seen until a show method runs.
        setAlpha(0);
    }

    private void cancelAnimation() {
        if (alphaAnimator != null) {
            // end() jumps a running fade to its final alpha of 0 before the new fade begins.
            alphaAnimator.end();
            alphaAnimator = null;
        }
    }

    private void startFadeOut() {
        cancelAnimation();

        // Set only after cancelAnimation, because ending the old fade leaves the alpha at 0.
        setAlpha(1.0f);
        alphaAnimator = ObjectAnimator.ofFloat(AudioDeviceView.this, View.ALPHA, 1f, 0f);
        alphaAnimator.setDuration(2000);
        alphaAnimator.start();
    }

    public void showEarpiece(float volume) {
        iconView.setImageResource(R.drawable.audio_earpeice_icon);
        titleText.setText("听筒");
        // Volume is a fraction from 0 to 1 rounded to a percentage: 0.456 shows "音量：46%".
        volumeText.setText("音量：" + Math.round(volume * 100) + "%");
        startFadeOut();
    }

    public void showSpeaker(float volume) {
        iconView.setImageResource(R.drawable.audio_loudspeaker_icon);
        titleText.setText("扬声器");
        volumeText.setText("音量：" + Math.round(volume * 100) + "%");
        startFadeOut();
    }

    public void showMicMuted() {
        titleText.setText("麦克风");
        iconView.setImageResource(R.drawable.audio_microphone_inactive_icon);
        volumeText.setText("已关麦");
        startFadeOut();
    }

    public void showMicUnmuted() {
        titleText.setText("麦克风");
        iconView.setImageResource(R.drawable.audio_microphone_active_icon);
        volumeText.setText("可发言");
        startFadeOut();
    }
}
