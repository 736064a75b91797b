/*
 * Keeps one shared instance that vibrates the device and plays short asset sounds through a
 * SoundPool. soundPoolMap maps each sound name to its pool sample id. The first request for a name
 * only starts loading, and the load-complete callback plays that sound; later requests play the
 * stored id at once. Volume follows the current music-stream level as a fraction of its maximum.
 * releaseInstance cancels vibration, releases the pool and clears the instance, so the next
 * getInstance builds a fresh one.
 */
package com.elvalio.kit.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;

import com.elvalio.kit.development.DebugLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SoundUtil implements SoundPool.OnLoadCompleteListener {

	private static final String TAG = "SoundUtil";

	// System sound constants
	public static final String SOUND_BASSO = "Basso";
	public static final String SOUND_BLOW = "Blow";
	public static final String SOUND_BOTTLE = "Bottle";
	public static final String SOUND_COWBELL = "Cowbell";
	public static final String SOUND_FROG = "Frog";
	public static final String SOUND_FUNK = "Funk";
	public static final String SOUND_GLASS = "Glass";
	public static final String SOUND_HERO = "Hero";
	public static final String SOUND_MORSE = "Morse";
	public static final String SOUND_POP = "Pop";
	public static final String SOUND_PURR = "Purr";
	public static final String SOUND_SUBMARINE = "Submarine";
	public static final String SOUND_TINK = "Tink";
	public static final String SOUND_PING = "Ping";
	public static final String SOUND_SPLASH = "splashSound";
	public static final String SOUND_MAILSENT = "mail-sent";
	public static final String SOUND_SOSUMI = "Sosumi";
	public static final String SOUND_SILENCE = "MMPSilence";
	
	private Vibrator vibrator;
	private SoundPool soundPool;
	private Context context;

	/**
	 * An entry is added when loading starts, not when it finishes.
	 */
	Map<String, Integer> soundPoolMap;
	
	private static SoundUtil instance;


	SoundUtil(Context ctx) {

		vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);

		// At most two streams play at once; the last argument, source quality, is 0.
		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(this);

		soundPoolMap = new HashMap<String, Integer>();

		// Only the application context is kept, so the shared instance holds no activity.
		this.context = ctx.getApplicationContext();
	}


	/**
	 * The first context passed creates the instance; later calls ignore their argument until
	 * releaseInstance clears it.
	 */
	public static SoundUtil getInstance(Context ctx) {

		if (instance == null) {
			instance = new SoundUtil(ctx);
		}

		return instance;
	}

	public static void releaseInstance() {

		DebugLog.i(TAG, "Releasing instance");

		if (instance != null) {

			instance.vibrator.cancel();
			instance.vibrator = null;

			instance.soundPool.release();
			instance.soundPool = null;

			instance = null;
		}
	}

	public void playVibrate(long milliseconds) {

		vibrator.vibrate(milliseconds);
	}
	
	// Plays a sound from the assets; the first call only loads it and it is played once loading completes
	public void playInternalSound(String name) {
		
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		float actualVolume = (float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Ratio of the current music volume to its maximum, used for both channels: 7 of 15 gives
		// about 0.47.
		float volume = actualVolume / maxVolume;
		
		if (soundPoolMap.get(name) == null) {

			AssetFileDescriptor afd = null;
			try {
				// Sound names map to Sounds/<name>.ogg inside the app's assets.
				afd = context.getAssets().openFd("Sounds/"+name+".ogg");

			} catch (IOException e) {
				DebugLog.i(TAG, "IOException: " + e);
			}

			// The sample id is stored before loading finishes; this first request is played by
			// onLoadComplete, not here.
			soundPoolMap.put(name, soundPool.load(afd, 1));
			if (afd != null) {
				try {
					afd.close();
				} catch (IOException e) {
					DebugLog.i(TAG, "IOException: " + e);
				}
			}
		} 
		else {
			// Plays once (loop 0) at normal rate 1.0 with priority 1.
			soundPool.play(soundPoolMap.get(name), volume, volume, 1, 0, 1.0f);
		}
	}

	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

		DebugLog.i(TAG, "onLoadComplete: " + sampleId + " and the status: " + status);
		// Status 0 means the load succeeded; every successful load is played, which is how a first
		// request gets heard.
		if (status == 0) {
			AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			float actualVolume = (float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			float maxVolume = (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			float volume = actualVolume / maxVolume;

			soundPool.play(sampleId, volume, volume, 1, 0, 1.0f);
		}
	}
}
