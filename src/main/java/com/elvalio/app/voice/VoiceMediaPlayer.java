/*
 * Plays one VoiceMessage as a gapless chain of Android MediaPlayer instances, one per clip, loaded
 * from an asset folder picked by the selected voice. play() turns component names into
 * "<folder>/<name>.ogg" paths, prepares a player for each, links each player to the next with
 * setNextMediaPlayer and starts the first. When the last player completes, a player reports an
 * error, or setup fails, all players are released, audio focus is abandoned and
 * VoiceFeedback.onPlayerComplete is called so the next queued message can start. selectVoice must
 * run before play, because it fills the clip list that the path lookup reads.
 */
package com.elvalio.app.voice;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.elvalio.kit.development.DebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VoiceMediaPlayer {
	private Context context;
    public static final String TAG = "VoiceMediaPlayer";
    private String extension;
    /**
     * File names found in the current voice's asset folder; a component plays only if its name
     * plus ".ogg" is in this list.
     */
    private List<String> mVoiceClips;
	public static VoiceMediaPlayer instance;
	/**
	 * Asset paths for the message in play, in the same order as mediaPlayers: player i plays clip
	 * i.
	 */
	private List<String> clipQueue;
	private List<MediaPlayer> mediaPlayers;
	private AudioManager audioManager;
	
	/**
	 * Focus changes are only logged; nothing here pauses, ducks or stops playback.
	 */
	private AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
	    public void onAudioFocusChange(int focusChange) {

	        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {

	        	DebugLog.i(TAG, "AudioFocus LossTransient");
	        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
	        	DebugLog.i(TAG, "AudioFocus Loss");
	        	
	           
	        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
	        	DebugLog.i(TAG, "AudioFocus Gain");
	        
	        }
	    }
	};
	
	private VoiceMediaPlayer(Context context) {
		this.context = context.getApplicationContext();
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mediaPlayers = new ArrayList<MediaPlayer>();
		clipQueue = new ArrayList<String>();
	}

	public static synchronized VoiceMediaPlayer getInstance(Context context) {
		if(instance == null) {
    		instance = new VoiceMediaPlayer(context);
    	}

        return instance;
	}
	
	/**
	 * "female" selects the FemaleVoice folder, "male" selects MaleVoice, and any other string
	 * selects Assessment; the clip cache is then cleared and reloaded from that folder.
	 */
	void selectVoice(String voice) {
		if(voice.equals("female")) {
			extension = "FemaleVoice";
		} else if(voice.equals("male")) {
			extension = "MaleVoice";
		} else {
			extension = "Assessment";
		}
		mVoiceClips = null;
		getAvailableVoiceClips();
	}

	public boolean play(VoiceMessage message) {
		MediaPlayer player;
		
		if(message == null) {
			DebugLog.e(TAG, "play(): message is null");
			return false;
		}

		List<String> voiceMessageComponents = message.getVoiceMessageComponents();
		// The begin and end markers are copied as they are so they can be stripped below, and
		// names without a matching asset are dropped without error. Example: [BEGIN_VOICE_MESSAGE,
		// Pace, END_VOICE_MESSAGE] with Pace.ogg present under FemaleVoice becomes
		// [BEGIN_VOICE_MESSAGE, FemaleVoice/Pace.ogg, END_VOICE_MESSAGE].
		for(int i = 0; i < voiceMessageComponents.size(); i++) {
			if(voiceMessageComponents.get(i).equals("BEGIN_VOICE_MESSAGE")) {
				clipQueue.add(voiceMessageComponents.get(i));
			} else if(voiceMessageComponents.get(i).equals("END_VOICE_MESSAGE")) {
				clipQueue.add(voiceMessageComponents.get(i));
			} else {
				String path = getPathToClipByName(voiceMessageComponents.get(i));
				DebugLog.i(TAG, "addVoiceMessage: path = " + path);
				if(path != null) {
					clipQueue.add(path);
				}
			}
		}

		if(clipQueue.size() == 0) {
			DebugLog.e(TAG, "play(): clipQueue is empty");
			return false;
		}

		// After stripping, the example above leaves one path, so one MediaPlayer is created below.
		if(clipQueue.get(0).equals("BEGIN_VOICE_MESSAGE")) {
			DebugLog.i(TAG, "Begin voice message");
			clipQueue.remove(0);
		}
		if(clipQueue.get(clipQueue.size() - 1).equals("END_VOICE_MESSAGE")) {
			clipQueue.remove(clipQueue.size() - 1);
		}

		for(int i = 0; i < clipQueue.size(); i++) {
			player = new MediaPlayer();

			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setLooping(false);
			player.setOnErrorListener(new MediaPlayerOnErrorListener());
			mediaPlayers.add(player);
		}

		setVolume();
		
		// Transient focus that allows ducking lets other audio keep playing at lower volume while
		// the message speaks; if the request is refused, every player is released and the queue
		// moves on.
		int result = audioManager.requestAudioFocus(afChangeListener,// Use the music stream.
				AudioManager.STREAM_MUSIC,// Request transient focus, other audio may duck.
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

			for(int i = 0; i < clipQueue.size(); i++) {
				String clipPath = clipQueue.get(i);
				player = mediaPlayers.get(i);
				AssetFileDescriptor afd = null;
				boolean prepared = false;
				// The asset descriptor is closed in finally whether or not preparation succeeded;
				// MediaPlayer does not need it open after setDataSource returns.
				try {
					afd = context.getAssets().openFd(clipPath);
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()); 
					player.prepare();
					prepared = true;
				} catch (IllegalArgumentException e) {
					DebugLog.i(TAG, e.getMessage());
				} catch (IllegalStateException e) {
					DebugLog.i(TAG, e.getMessage());
				} catch (IOException e) {
					DebugLog.i(TAG, e.getMessage());
				} finally {
					if(afd != null) {
						try {
							afd.close();
						} catch (IOException e) {
							DebugLog.i(TAG, e.getMessage());
						}
					}
				}
				// One clip that fails to load aborts the whole message rather than playing the
				// rest with a gap.
				if(!prepared) {
					releaseAll();
					return false;
				}

				// Chaining makes player i-1 hand over to player i when it ends, so only the first
				// player is started explicitly.
				if(i != 0) {
					mediaPlayers.get(i-1).setNextMediaPlayer(player);
				}

				// Only the last player gets a completion listener, because reaching its end means
				// the whole message has been heard.
				if(i == clipQueue.size()-1) {
					player.setOnCompletionListener(new NewMediaPlayerOnCompletionListener());
				}
			}
		} else {
			releaseAll();
			return false;
		}

		// mediaPlayers is empty here when removing the markers left no clips, and that case is
		// treated as a failed play.
		if(!mediaPlayers.isEmpty()) {
			// start the playing of the sounds
			mediaPlayers.get(0).start();
		} else {
			releaseAll();
			return false;
		}

		return true;
    }
	
	private String getPathToClipByName(String clipName) {
		if(mVoiceClips.contains(clipName + ".ogg")) {
			
			return extension + "/" + clipName + ".ogg";
		}
		return null;
	}
	
	private List<String> getAvailableVoiceClips() {

        // The list is cached per voice; selectVoice sets it to null so that the next call reads
        // the folder again.
        if (mVoiceClips == null) {
           
            mVoiceClips = new ArrayList<String>();

            String clips[] = null;
            
            try {
				 clips = context.getAssets().list(extension);
			} catch (IOException e) {
				DebugLog.i(TAG, e.getMessage());
			}
			
            for(String clip : clips) {
            	mVoiceClips.add(clip);
            }
           
        }

        return mVoiceClips;
    }
	
	private class MediaPlayerOnErrorListener implements MediaPlayer.OnErrorListener {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			DebugLog.i(TAG, "MediaPlayer Error: " + what + "," + extra);
			finish();
			// Returning true marks the error as handled, so MediaPlayer does not also call a
			// completion listener; finish() has already moved the queue on.
			return true;
		}
	}

	private class NewMediaPlayerOnCompletionListener implements MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mp) {
			DebugLog.i(TAG, "end voice message");
			finish();
		}
	}
	
	/**
	 * Stops and frees every player in the chain, then tells VoiceFeedback the message is done;
	 * both listeners and VoiceFeedback.cancelAll call this.
	 */
	public void finish() {
		
		clipQueue.clear();

		for(MediaPlayer mp : mediaPlayers) {
			if(mp.isPlaying()) {
				mp.stop();
			}
			mp.reset();
			mp.release();
		}
		mediaPlayers.clear();
		audioManager.abandonAudioFocus(afChangeListener);
		VoiceFeedback.getInstance(this.context).onPlayerComplete();
	}

	/**
	 * Used before playback has started, so players are released without stop or reset; it still
	 * notifies VoiceFeedback so a failed message does not stall the queue.
	 */
	private void releaseAll() {
		clipQueue.clear();
		for(MediaPlayer mp : mediaPlayers) {
			mp.release();
		}
		mediaPlayers.clear();
		audioManager.abandonAudioFocus(afChangeListener);
		VoiceFeedback.getInstance(this.context).onPlayerComplete();
	}
	
	private void setVolume() {
		// Every player is set to the music stream's current level as a fraction of its maximum;
		// for example, level 9 of 15 gives 0.6 on both channels.
		float volume = (float) audioManager.getStreamVolume( AudioManager.STREAM_MUSIC ) / audioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
		for(MediaPlayer mp : mediaPlayers) 
		{
			mp.setVolume(volume, volume);
		}
	}
}
