/*
 * Plays spoken messages one at a time through one shared player. Each VoiceMessage enqueued here
 * waits in a first-in-first-out queue until the message in play reports completion, then the next
 * is taken and handed to VoiceMediaPlayer. A message whose begin() timestamp is more than 15
 * seconds old when it reaches the front is skipped instead of played. VoiceMediaPlayer calls
 * onPlayerComplete when its clips finish, fail or are stopped, and that callback is what moves the
 * queue forward.
 */
package com.elvalio.app.voice;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;

import java.util.LinkedList;
import java.util.Queue;

public class VoiceFeedback { 
	/**
	 * Age limit in milliseconds, compared with the gap between begin() and the moment a message is
	 * taken from the queue.
	 */
	private static final int MAXIMUM_AGE_OF_MESSAGE = 15000; // 15 seconds
	private static final String TAG = "VoiceFeedback";
	
	private static VoiceFeedback feedback;
	
	private VoiceMediaPlayer mediaPlayer;
	private Queue<VoiceMessage> messageQueue;
	/**
	 * Holds "STARTED" while a message is with the player and "COMPLETE" when idle; together with
	 * messageInPlay it decides whether a new message may start at once.
	 */
	private String messageInPlayStatus;
	private VoiceMessage messageInPlay;
	private String currentVoice;
	
    private VoiceFeedback(Context context) {
    	mediaPlayer = VoiceMediaPlayer.getInstance(context);
    	messageQueue = new LinkedList<VoiceMessage>();
    	messageInPlayStatus = "COMPLETE";
    	messageInPlay = null;
    }
    
    public static synchronized VoiceFeedback getInstance(Context context) {
    	if(feedback == null) {
    		feedback = new VoiceFeedback(context);
    	}

        return feedback;
    }
    
    public void selectVoice(String voice) {
    	currentVoice = voice;
    	mediaPlayer.selectVoice(voice);
    }
    
    public String getVoiceName() {
    	return currentVoice;
    }
    
    /**
     * The new message is queued before the idle check, so the poll below takes the oldest waiting
     * message, which is not necessarily this one.
     */
    void enqueueVoiceMessage(VoiceMessage voiceMessage) {
	    messageQueue.add(voiceMessage);

    	if (messageInPlay != null && messageInPlayStatus.equals("STARTED")) {
    		return;
    	}
    	
    	if (messageQueue.size() > 0 ) {
    		DebugLog.i(TAG, "no messageinplay and status is complete");
    		messageInPlay = messageQueue.poll();
    		messageInPlayStatus = "STARTED";
    	} 
    
		if(messageInPlayStatus.equals("STARTED")) {
			processMessageInPlay();
		}
	}
	
	private void processMessageInPlay() {
		// Skipping calls onPlayerComplete directly, which polls again, so a run of stale messages
		// is drained in a row until a fresh one plays or the queue is empty.
		if (isMessageTooOld(messageInPlay)) {
			onPlayerComplete();
		} else {
			DebugLog.i(TAG,"playMessage");
			mediaPlayer.play(messageInPlay);
		}
	}
	
	void onPlayerComplete() {
		DebugLog.i(TAG,"onPlayerComplete");

		messageInPlayStatus = "COMPLETE";
		messageInPlay = null;
		
		if (messageQueue.size() > 0) {
			DebugLog.i(TAG,"play next message");
			messageInPlay = messageQueue.poll();
			messageInPlayStatus = "STARTED";
    	} 
		
		if (messageInPlayStatus.equals("STARTED")) {
			processMessageInPlay();
		}

	}
	
	public void cancelAll() {
		DebugLog.i(TAG, "cancelAll(): disableMessageQueue");
		messageQueue = null;
		messageQueue = new LinkedList<VoiceMessage>();
		messageInPlayStatus = "COMPLETE";
		messageInPlay = null;
		// finish() calls back into onPlayerComplete; the queue has already been replaced by an
		// empty one, so that callback leaves the state at "COMPLETE".
		mediaPlayer.finish();
	}
	
	private static boolean isMessageTooOld(VoiceMessage message) {
		long now = System.currentTimeMillis();
		// Example: begin() at 1000 ms and processing at 16500 ms gives 15500 > 15000, so the
		// message is skipped; a gap of exactly 15000 still plays.
		boolean tooOld = now - message.getMessageTimestamp() > MAXIMUM_AGE_OF_MESSAGE;
		if (tooOld) {
			DebugLog.i(TAG, "Message: " + message.messageComponentsAsString() + " is too old!");
		}
		return tooOld;
	}
	
}
