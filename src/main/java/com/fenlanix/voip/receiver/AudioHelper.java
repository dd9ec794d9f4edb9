/*
 * Static helpers that report the device's audio capabilities. They give record and playback buffer
 * sizes in frames, say whether an echo-cancellation effect other than the one with aecUuid is
 * present, and check for low-latency or pro audio support. Effect descriptors come from
 * AudioEffect.queryEffects once and are cached in a static field that both AEC checks read. Checks
 * gated on SDK level return a fallback value on older releases.
 */
package com.fenlanix.voip.receiver;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AudioEffect.Descriptor;
import android.os.Build;

import java.util.UUID;

public class AudioHelper {

    private final static UUID aecUuid = UUID.fromString("bb392ec0-8d4d-11e0-a896-0002a5d5c51b");
    private final static UUID aosUuid = UUID.fromString("c06c8400-8e06-11e0-9cb6-0002a5d5c51b");

    /**
     * Stays null until the first lookup. If queryEffects itself returns null, nothing is cached
     * and the next call queries again.
     */
    private static Descriptor[] cachedEffects = null;

    private static Descriptor[] getEffectDescriptors() {
        if (cachedEffects != null) {
            return cachedEffects;
        }

        cachedEffects = AudioEffect.queryEffects();
        return cachedEffects;
    }

    /**
     * Returns 256 below API 17, when the AudioManager is unavailable, or when the platform reports
     * no value. Otherwise the reported string is parsed, so "192" gives 192, and a non-numeric
     * value throws NumberFormatException.
     */
    @TargetApi(17)
    public static int getOutputFramesPerBuffer(Context context) {
        if (android.os.Build.VERSION.SDK_INT < 17) {
            return 256;
        }
        AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        String framesPerBuffer = null;
        if (audioManager != null) {
            framesPerBuffer = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        }
        return framesPerBuffer != null ? Integer.parseInt(framesPerBuffer) : 256;
    }

    /**
     * Converts the minimum record buffer in bytes to frames by dividing by 2 bytes per 16-bit
     * sample times chn. For example, 3840 bytes in stereo gives 3840 / 4 = 960 frames. Any chn
     * other than 1 is queried as stereo but still divided by chn, a negative error code from
     * getMinBufferSize passes through the division, and chn 0 throws ArithmeticException.
     */
    public static int getRecordFrameCount(int freq, int chn) {

        int bufferSize = AudioRecord.getMinBufferSize(freq,
                (chn == 1)
                    ? AudioFormat.CHANNEL_IN_MONO
                    : AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        return bufferSize / (2 * chn);
    }

    /**
     * Same conversion for playback: for example, 1024 bytes in mono gives 1024 / 2 = 512 frames.
     */
    public static int getTrackFrameCount(int freq, int chn) {
        int bufferSize = AudioTrack.getMinBufferSize(freq,
                (chn == 1)
                        ? AudioFormat.CHANNEL_OUT_MONO
                        : AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);

        return bufferSize / (2 * chn);
    }

    /**
     * False below API 18; otherwise true when any cached descriptor has the AEC effect type.
     */
    @TargetApi(18)
    private static boolean isAecSupported() {
        if (android.os.Build.VERSION.SDK_INT < 18) {
            return false;
        }
        return hasEffectOfType(AudioEffect.EFFECT_TYPE_AEC);
    }

    /**
     * True only when one descriptor is both of AEC type and has exactly aecUuid; false below API
     * 18.
     */
    @TargetApi(18)
    private static boolean hasAecWithUuid() {
        if (android.os.Build.VERSION.SDK_INT < 18) {
            return false;
        }
        Descriptor[] effects = getEffectDescriptors();
        for (Descriptor effect : effects) {
            if (effect.type.equals(AudioEffect.EFFECT_TYPE_AEC) && effect.uuid.equals(aecUuid)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasHardwareAec() {
        // True if an AEC effect exists and none of the AEC effects has aecUuid, the platform's software AEC.
        return isAecSupported() && !hasAecWithUuid();
    }

    /**
     * Linear scan of the cached descriptors by type; false when the effect query produced null.
     */
    private static boolean hasEffectOfType(UUID type) {
        Descriptor[] effects = getEffectDescriptors();
        if (effects == null) {
            return false;
        }

        for (Descriptor e : effects) {
            if (e.type.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The pro audio feature is consulted only when the low-latency feature is absent; either one
     * is enough for true.
     */
    public static boolean hasLowLatencyAudio(Context context) {

        if (hasLowLatencyFeature(context)) {
            return true;
        }

        if (hasProAudioFeature(context)) {
            return true;
        }
        return false;
    }

    private static boolean hasLowLatencyFeature(Context context) {
        PackageManager pm = context.getApplicationContext().getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static boolean hasProAudioFeature(Context context) {
        // The SDK check short-circuits, so the pro audio feature is never queried below Android M.
        return ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) && context.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO));
    }
}
