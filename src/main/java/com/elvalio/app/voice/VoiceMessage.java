/*
 * Builds one spoken message as an ordered list of clip names framed by BEGIN_VOICE_MESSAGE and
 * END_VOICE_MESSAGE markers and stamped with the time begin() was called. Callers chain begin(),
 * one addClipComponent() per clip and end(), then call play(), which hands the message to the
 * VoiceFeedback queue. VoiceMediaPlayer later reads the components, and VoiceFeedback reads the
 * timestamp to skip stale messages. The string constants are the clip names callers pass in, each
 * equal to an asset file name without its ".ogg" suffix.
 */
package com.elvalio.app.voice;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class VoiceMessage {
	private static final String TAG = "VoiceMessage";
	/**
	 * Each value is looked up as "<value>.ogg" in the selected voice's asset folder. Changing a
	 * value therefore needs the matching file renamed in each voice folder that should speak it,
	 * and a value with no file is silently left out of playback.
	 */
	public static final String SOUND_SOSUMI =					"Sosumi";
	public static final String SOUND_PURR =						"Purr";
	public static final String ABOVE =							"Above";
	public static final String ABOVE_TARGET_ZONE =				"AboveTargetZone";
	public static final String ALMOST_FINISHED =				"AlmostFinished";
	public static final String AND =							"And";
	public static final String A_NEW =							"ANew";
	public static final String AT_A_BOY =						"AtABoy";
	public static final String AT_A_GIRL =						"AtAGirl";
	public static final String AVERAGE =						"Average";
	public static final String BATTERY_LEVEL_LOW =				"BatteryLevelLow";
	public static final String BURNED =							"Burned";
	public static final String CALORIES =						"Calories";
	public static final String CALORIES_PER_MINUTE =			"CaloriesPerMinute";
	public static final String COMPLETE =						"Complete";
	public static final String COMPLETED =						"Completed";
	public static final String CONGRATULATIONS =				"Congratulations";
	public static final String CONGRATULATIONS_1 =				"Congratulations1";
	public static final String CURRENT =						"Current";
	public static final String DECREASE_EFFORT =				"DecreaseEffort";
	public static final String DIGIFIT =						"Digifit";
	public static final String DISTANCE =						"Distance";
	/**
	 * Number clips use digit file names, so EIGHT plays "8.ogg", while ZERO, HUNDRED and THOUSAND
	 * use word file names.
	 */
	public static final String EIGHT =							"8";
	public static final String EIGHTEEN =						"18";
	public static final String EIGHTY =							"80";
	public static final String ELAPSED =						"Elapsed";
	public static final String ELEVEN =							"11";
	public static final String ENDURANCE_ENERGY_ZONE =			"EnduranceEnergyZone";
	public static final String ENTER =							"Enter";
	public static final String ENTERING =						"Entering";
	public static final String ENTERING_TARGET_ZONE =			"EnteringTargetZone";
	public static final String ERROR =							"Error";
	public static final String EXITING =						"Exiting";
	public static final String FIFTEEN =						"15";
	public static final String FIFTY =							"50";
	public static final String FIVE =							"5";
	public static final String FOUR =							"4";
	public static final String FOURTEEN =						"14";
	public static final String FOURTY =							"40";
	public static final String FROM =							"From";
	public static final String GOOD_JOB =						"GoodJob";
	public static final String HALF =							"Half";
	public static final String HEARTRATE =						"Heartrate";
	public static final String HOUR = 							"Hour";
	public static final String HOURS = 							"Hours";
	public static final String HUNDRED =						"Hundred";
	public static final String IN =								"In";
	public static final String INCREASE_EFFORT =				"IncreaseEffort";
	public static final String INTERVAL_ENERGY_ZONE =			"IntervalEnergyZone";
	public static final String IN_TARGET_ZONE =					"InTargetZone";
	public static final String KILOMETER =						"Kilometer";
	public static final String KILOMETERS =						"Kilometers";
	public static final String KUDOS =							"Kudos";
	public static final String LEAVING =						"Leaving";
	public static final String LEFT =							"Left";
	public static final String LETS_GO =						"LetsGo";
	public static final String MAX =							"Max";
	public static final String MAXIMUM =						"Maximum";
	public static final String MILE =							"Mile";
	public static final String MILES =							"Miles";
	public static final String MINUTE =							"Minute";
	public static final String MINUTES =						"Minutes";
	public static final String NINE =							"9";
	public static final String NINETEEN =						"19";
	public static final String NINETY =							"90";
	public static final String OH =								"Oh";
	public static final String ONE =								"1";
	public static final String PACE =							"Pace";
	public static final String PAUSED =							"Paused";
	public static final String PER =							"Per";
	public static final String PERSONAL_BEST =					"PersonalBest";
	public static final String PICK_IT_UP =						"PickItUp";
	public static final String POINT =							"Point";
	public static final String PREPARE =						"Prepare";
	public static final String PREPARE_TO_ENTER_ZONE =			"PrepareToEnterZone";
	public static final String QUARTER =						"Quarter";
	public static final String RACEDAY_ENERGY_ZONE =			"RacedayEnergyZone";
	public static final String RECOVERY =						"Recovery";
	public static final String RECOVERY_ENERGY_ZONE =			"RecoveryEnergyZone";
	public static final String RESUMED =						"Resumed";
	public static final String SECOND =							"Second";
	public static final String SECONDS =						"Seconds";
	public static final String SENSOR_DISCONNECTED =			"SensorDisconnected";
	public static final String SENSOR_RECONNECTED =				"SensorReconnected";
	public static final String SEVEN =							"7";
	public static final String SEVENTEEN =						"17";
	public static final String SEVENTY =						"70";
	public static final String SIX =							"6";
	public static final String SIXTEEN =						"16";
	public static final String SIXTY =							"60";
	public static final String SLOW_DOWN =						"SlowDown";
	public static final String SPEED =							"Speed";
	public static final String SPEED_UP =						"SpeedUp";
	public static final String STARTED =						"Started";
	public static final String STRENGTH_ENERGY_ZONE =			"StrengthEnergyZone";
	public static final String STRIDES =						"Strides";
	public static final String SUMMARY =						"Summary";
	public static final String TARGET =							"Target";
	public static final String TEN =							"10";
	public static final String THIRTEEN =						"13";
	public static final String THIRTY =							"30";
	public static final String THOUSAND =						"Thousand";
	public static final String THREE =							"3";
	public static final String TIME =							"Time";
	public static final String TO =								"To";
	public static final String TOTAL =							"Total";
	public static final String TWELVE =							"12";
	public static final String TWENTY =							"20";
	public static final String TWO =							"2";
	public static final String WARNING =						"Warning";
	public static final String WATTS =							"Watts";
	public static final String WOHOO =							"Wohoo";
	public static final String WORKOUT =						"Workout";
	public static final String WORKOUT_STARTED_VOICE =			"WorkoutStarted";
	public static final String WORKOUT_COMPLETE =				"WorkoutComplete";
	public static final String YOU_DID_IT =						"YouDidIt";
	public static final String YOU_ROCK =						"YouRock";
	public static final String ZERO =							"Zero";
	public static final String ZONE =							"Zone";
	public static final String RECORD = 						"Record";
	public static final String PERSONAL_RECORD = 				"PersonalRecord";
	public static final String PACE_ZONE = 						"PaceZone";
	public static final String REVOLUTIONS = 					"Revolutions";
	
	/**
	 * Event codes numbered 1 to 13 in declaration order; unlike the clip names, these fields are
	 * not final.
	 */
	public static int WORKOUT_STARTED = 1;
	public static int WORKOUT_ENDED = 2;
	public static int WORKOUT_PAUSED = 3;
	public static int WORKOUT_RESUMED = 4;
	public static int WORKOUT_TRIGGER_ELAPSED_TIME = 5;
	public static int WORKOUT_TRIGGER_DISTANCE = 6;
	public static int WORKOUT_TRIGGER_CALORIES_BURNED = 7;
	public static int WORKOUT_TRIGGER_ENTERED_ZONE = 8;
	public static int WORKOUT_TRIGGER_LEFT_ZONE = 9;
	public static int WORKOUT_TRIGGER_ABOVE_MAX_HEART_RATE = 10;
	public static int WORKOUT_TRIGGER_INTERVAL_CHANGE_COMING_UP = 11;
	public static int WORKOUT_TRIGGER_INTERVAL_CHANGE_JUST_HAPPENED = 12;
	public static int WORKOUT_TRIGGER_INTERVAL_GRACE_PERIOD_OVER = 13;
	
	/**
	 * Null until begin() runs, so addClipComponent, end, messageClipCount and
	 * messageComponentsAsString all need begin() to be called first.
	 */
	private List<String> voiceMessageComponents;
	/**
	 * Milliseconds from System.currentTimeMillis; VoiceFeedback compares this with the time the
	 * message reaches the front of its queue.
	 */
	private long messageTimestamp;
	private int messageType;
	/**
	 * The application context is kept so that play() can still reach the VoiceFeedback singleton
	 * after the caller that built the message is gone.
	 */
	private Context context;
	
	public VoiceMessage(Context context) {
		this.context = context.getApplicationContext();
	}
	
    /**
     * Calling begin() again discards any components added so far and restarts the age clock.
     */
    public VoiceMessage begin() {
    	messageTimestamp = System.currentTimeMillis();
		voiceMessageComponents = new ArrayList<String>();
		voiceMessageComponents.add("BEGIN_VOICE_MESSAGE");
		return this;
    }
    
    /**
     * Names are not checked here; an unknown name only drops out later, when VoiceMediaPlayer
     * finds no matching asset.
     */
    public VoiceMessage addClipComponent(String clipName) {
		voiceMessageComponents.add(clipName);
		DebugLog.i(TAG, voiceMessageComponents.get(voiceMessageComponents.size()-1));
		return this;
    }
   
    public VoiceMessage end() {
		voiceMessageComponents.add("END_VOICE_MESSAGE");
    	return this;
    }
    
    /**
     * Playback starts now if nothing else is playing, otherwise after earlier messages finish; by
     * then the message may be older than 15 seconds and be skipped.
     */
    public void play() {
    	VoiceFeedback.getInstance(this.context).enqueueVoiceMessage(this);
    }
    
    /**
     * Joins every component, markers included, each followed by "::"; a single Pace clip gives
     * BEGIN_VOICE_MESSAGE::Pace::END_VOICE_MESSAGE:: .
     */
    public String messageComponentsAsString() {
    	String str = "";

		for(int i=0; i < voiceMessageComponents.size(); i++) {
			str += voiceMessageComponents.get(i) + "::";
		}
		
		return str;
    }
    
    /**
     * The two markers are counted too, so a message with one clip returns 3.
     */
    public int messageClipCount() {
    	return voiceMessageComponents.size();
    }

	/**
	 * The field itself is returned, and VoiceMediaPlayer iterates it directly.
	 */
	public List<String> getVoiceMessageComponents() {
		return voiceMessageComponents;
	}
	
	/**
	 * VoiceMediaPlayer strips markers only from the first and last positions, so in a list without
	 * them every entry is looked up as a clip name.
	 */
	public void setVoiceMessageComponents(ArrayList<String> voiceMessageComponents) {
		this.voiceMessageComponents = voiceMessageComponents;
	}

	public long getMessageTimestamp() {
		return messageTimestamp;
	}

	/**
	 * Overriding the timestamp changes how VoiceFeedback judges age; a value set 20000 ms before
	 * the message is dequeued gets it skipped.
	 */
	public void setMessageTimestamp(long messageTimestamp) {
		this.messageTimestamp = messageTimestamp;
	}
}
