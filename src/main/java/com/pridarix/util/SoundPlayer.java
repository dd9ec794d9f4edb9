/*
 * Loads two short sounds from the app's assets into one SoundPool at construction and plays them
 * on demand. A sound that fails to load keeps id -1, and playing it does nothing.
 */
package com.pridarix.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import app.notify.CrashLogger;

import java.io.IOException;

/**
 * 声音播放类
 */
public class SoundPlayer {
	public final SoundPool soundPool;
	private Context context;
	
	int knockSoundId = -1;
	int closeSoundId = -1;

	public SoundPlayer(Context context) {
		// Allows at most 10 simultaneous streams, played on the system audio stream.
		soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		this.context = context;
		knockSoundId = loadSound("sounds/knock.wav");
		closeSoundId = loadSound("close.wav");
	}

	public int loadSound(String soundName) {
		int streamId = -1;
		try {
			AssetManager assetManager = context.getAssets();
			AssetFileDescriptor descriptor = assetManager.openFd(soundName);
			// SoundPool.load returns a sound id right away but loads asynchronously, so playing
			// right after construction may be silent.
			streamId = soundPool.load(descriptor, 1);
			descriptor.close();
		} catch (IOException e) {
			CrashLogger.logException(e);
		}
		return streamId;
	}

	public void playSound(int soundId) {
		if (soundId == -1) {
			return;
		}
		soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
	}

	public void playCloseSound() {
		playSound(closeSoundId);
	}

	public void playKnockSound() {
		playSound(knockSoundId);
	}

	public void release() {
		// After release the pool can no longer load or play sounds.
		soundPool.release();
	}
}
