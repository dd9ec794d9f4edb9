/*
 * Plays the looping incoming-call ringtone from a raw resource and adds a repeating vibration when
 * the ring stream is quiet. playRingtone returns the player it created, and the caller owns that
 * player until it passes it to stopRingtone. stopRingtone cancels vibration and releases the
 * player. createMediaPlayer supplies the player, while vibrate and cancelVibration both act on the
 * system vibrator service.
 */
package com.pridarix.sip.ringtone;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.pridarix.R;

import app.logging.LogUtils;
import app.notify.CrashLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 声音播放
 */

public class RingtoneHelper {
    private static final String TAG = "a";


    /**
     * Stops any vibration on the device vibrator and does nothing when the service lookup returns
     * null; stopRingtone calls it before stopping playback.
     */
    public static void cancelVibration(Context context) {
        Vibrator mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (mVibrator != null) {
            mVibrator.cancel();
        }
    }


    /**
     * Below KitKat a plain player is returned. Otherwise it looks up the subtitle classes by name
     * and builds a SubtitleController, setting its mHandler field to a new Handler on the calling
     * thread's Looper. It then attaches the controller as the player's subtitle anchor. Any
     * failure in these reflective steps is logged, and the same non-null player is still returned.
     */
    private static MediaPlayer createMediaPlayer(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return new MediaPlayer();
        }

        MediaPlayer mPlayer = new MediaPlayer();
        try {
            Class mediaTimeProvider = Class.forName("android.media.MediaTimeProvider");
            Class subtitleController = Class.forName("android.media.SubtitleController");
            Class anchor = Class.forName("android.media.SubtitleController$Anchor");
            Class listener = Class.forName("android.media.SubtitleController$Listener");

            // Build a SubtitleController with its own Handler and hand it to the player through reflection
            Constructor constructor = subtitleController.getConstructor(new Class[]{Context.class, mediaTimeProvider, listener});
            Object subtitleInstance = constructor.newInstance(context, null, null);

            Field mHandler = subtitleController.getDeclaredField("mHandler");
            mHandler.setAccessible(true);
            // Accessibility is reset in finally whether or not the set succeeds; an access failure
            // returns the player without attaching the controller.
            try {
                mHandler.set(subtitleInstance, new Handler());
            } catch (IllegalAccessException e) {
                return mPlayer;
            } finally {
                mHandler.setAccessible(false);
            }

            Method method = mPlayer.getClass().getMethod("setSubtitleAnchor", subtitleController, anchor);
            method.invoke(mPlayer, subtitleInstance, null);
        } catch (Exception e) {
            LogUtils.logWarning(TAG, "getMediaPlayer crash ,exception = " + e);
        }

        return mPlayer;
    }


    public static MediaPlayer playRingtone(Context context) {
        MediaPlayer mediaPlayer = null;
        try {
            // Defaults to full volume, so no vibration is added when the audio manager is
            // unavailable.
            float maxVolume = 1.0f;

            AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (null != audioManager) {
                audioManager.setMode(AudioManager.MODE_RINGTONE);
                // Ratio of current to maximum ring volume. For example, 2 of 7 gives about 0.29,
                // which is below the 0.3 threshold further down and turns vibration on.
                maxVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING) / (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
            }

            AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.opsound_in);
            // With no descriptor for the resource, null is returned before any player is created.
            if (afd == null) {
                return null;
            }

            mediaPlayer = createMediaPlayer(context);

            try {
                // API 21 and above tag playback with ringtone usage attributes; older versions
                // select the ring stream type directly.
                if (Build.VERSION.SDK_INT >= 21) {
                    mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build());
                } else {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                }

                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }

            mediaPlayer.setLooping(true);
            // Playback starts from this prepared listener, so it has to be registered before
            // prepare() is called below.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });

            mediaPlayer.prepare();
            LogUtils.logDebug(TAG, "播放来电铃声" + mediaPlayer);

            if (maxVolume < 0.3) {
                vibrate(context);
            }

            return mediaPlayer;
        } catch (Exception e) {
            CrashLogger.logException(e);
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
        }
        return null;
    }

    /**
     * A null player is ignored. Vibration is cancelled first, then a playing player is paused,
     * rewound and stopped. The finally block releases it in every case, so the caller must not use
     * it afterwards.
     */
    public static void stopRingtone(Context context, MediaPlayer ringtone) {
        if (ringtone == null) {
            return;
        }

        //取消震动
        cancelVibration(context);

        try {
            if (ringtone.isPlaying()) {
                ringtone.pause();
                ringtone.seekTo(0);
                ringtone.stop();
            }
        } catch (IllegalStateException e) {
            CrashLogger.logException(e);
        } finally {
            ringtone.release();
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void vibrate(Context context) {
        Vibrator mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (mVibrator != null) {
            // From O on, the waveform is 1000 ms off then 800 ms on, repeating from index 0.
            // Before O, the pattern is no delay, 1000 ms on, then 800 ms off, also repeating. Both
            // run until cancelVibration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                VibrationEffect effect = VibrationEffect.createWaveform(new long[]{1000, 800}, 0);
                mVibrator.vibrate(effect);
            } else {
                mVibrator.vibrate(new long[]{0, 1000, 800}, 0);
            }
        }
    }
}
