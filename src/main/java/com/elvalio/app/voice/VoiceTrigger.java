package com.elvalio.app.voice;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.profile.WorkoutProfile;
import com.elvalio.kit.routines.RoutineDef;
import com.elvalio.kit.targetzones.TargetHeartZone;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.util.MathUtil;
import com.elvalio.kit.util.UnitsUtil;
import com.elvalio.kit.workout.ActiveWorkout;
import com.elvalio.kit.workout.WorkoutPresenter;
import com.elvalio.kit.workout.WorkoutTypeDef;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 *	Central class for handling all voice alert triggers that occur while a workout is in progress
 *	It is created for an active workout and receives workout time ticks and other trigger events,
 *	and it will check its own logic to see if the event meets criteria to trigger voice alert
 *	If it does, it will build and play a VoiceMessage
 *	(more advanced message than just playing a clip)
 */
public class VoiceTrigger {
	/**
	 * Log tag passed to DebugLog by this class.
	 */
	private final static String TAG = "VoiceTrigger";
	
	/**
	 * Static, so every VoiceTrigger shares one preference object, and the most recent
	 * initVoiceAlerts call decides which workout type's settings all instances read.
	 */
	private static WorkoutProfile		mVoiceAlertPrefs		= null;
	
	private Context				context						= null;
	private ActiveWorkout 		activeWorkout				= null;
	private WorkoutPresenter	workout						= null;
	private WorkoutTypeDef		mWorkoutType				= null;
	
	private boolean				isVoiceFeedbackInitialized	= false;
	
	private boolean				shouldTriggerDistance		= false;
	private boolean				shouldTriggerElapsedTime	= false;
	
	private boolean 			mAboveMaxHeartRate 			= false;   
    
	private boolean mInRecovery = false;
	
	private java.util.Date lastSensorDisconnectedVoiceAlertDate;
	
	
	public VoiceTrigger(Context context, ActiveWorkout activeWorkout) {
		super();
		// The application context is stored so this object, which lives for the whole workout,
		// does not hold on to an Activity.
		this.context = context.getApplicationContext();
		this.activeWorkout = activeWorkout;
		workout = activeWorkout.getWorkout();
		mWorkoutType = workout.getWorkoutTypeDef();
		initVoiceAlerts();
	}
    
    /**
     * Re-reads the preferences for this workout type and selects the stored voice again. Call it
     * after the user edits voice settings, or the old switches and voice stay in effect.
     */
    public void voiceSettingChanged() {
        // reload the voice alert settings and the selected voice
        if (mVoiceAlertPrefs != null) {
            mVoiceAlertPrefs = null;
        }
        
        initVoiceAlerts();
        
    }
    
    private void initVoiceAlerts() {

    	// Replaces the shared static preferences with those for this workout's type.
    	mVoiceAlertPrefs = WorkoutProfile.getInstance(context,mWorkoutType.getWorkoutType());
		
		// Lower-cased with Locale.US so the voice name does not change with the device language,
		// for example under Turkish dotted and dotless i rules.
		String voiceType = mVoiceAlertPrefs.getVoiceType().toLowerCase(Locale.US);
		
        VoiceFeedback.getInstance(context).selectVoice(voiceType);
        
        // Set only after the voice has been selected. The enable checks below read this flag.
        isVoiceFeedbackInitialized = true;
    }
    
    /**
     * Sensor alerts need only the master switch. Unlike isVoiceAlertsEnabled, they are not blocked
     * by a routine that suppresses standard alerts, and they are not blocked during recovery.
     */
    boolean shouldAllowSensorAlert() {
   		return ((mVoiceAlertPrefs.isMasterSwitchOn() && isVoiceFeedbackInitialized));
    }
    
    public boolean isVoiceAlertsEnabled() {
    	// If a training routine is assigned with an interval that specifies to shouldSuppressStandardVoiceAlerts
    	// then never allow any standard voice alerts - only alerts specified according to interval voice alert rules...
    	
    	RoutineDef routineDef = workout.getRoutineDef();
    	
    	// Routine suppression takes priority over the user's master switch.
    	if (routineDef != null 
    			&& workout.getRoutineDef().getShouldSuppressStandardVoiceAlerts() ) {
    		return false;
    	}
    	
    	return ((mVoiceAlertPrefs.isMasterSwitchOn() && isVoiceFeedbackInitialized));
    }
    
    /**
     * call the trigger method if the user has passed a multiple of the threshold
     * @param currentDistance
     * @param previousDistance
     */
    public void voiceAlertWorkoutPassedDistanceThreshold(float currentDistance, float previousDistance) {

		// Reads the preferences directly, so this check does not consider routine suppression.
		// voiceAlertTriggerWorkoutDistance applies that check again before speaking.
		boolean isVoiceMasterSwitchOn = mVoiceAlertPrefs.isMasterSwitchOn();
        boolean unitOfMeasureIsStandard = Profile.getInstance(context).isUnitOfMeasureStandard();
        
        if (isVoiceMasterSwitchOn) {
	        float distanceTriggerFraction = mVoiceAlertPrefs.getDistanceTriggerFraction();
			if (distanceTriggerFraction > 0) {
				
	            // Both distances are converted together so the sum below uses one unit. The
	            // trigger fraction is then applied in kilometres.
	            if (!unitOfMeasureIsStandard) {
	                currentDistance = UnitsUtil.milesToKilometers(currentDistance);
	                previousDistance = UnitsUtil.milesToKilometers(previousDistance);
	            }
	            
	            // The sum of the two distances is rounded by MathUtil.roundDownToNearest using the
	            // trigger fraction as the step. That rounded value is what gets spoken, not the
	            // raw distance.
	            float distanceToTriggerAlert = MathUtil.roundDownToNearest(previousDistance+currentDistance, distanceTriggerFraction);
	            
	    		// send it for an alert trigger if the current distance is >0 and <= than the distance to trigger alert
                if (currentDistance > 0 && currentDistance <= distanceToTriggerAlert) {
		    		voiceAlertTriggerWorkoutDistance( distanceToTriggerAlert, false);
	    		}
			}
        }
    }
    
    /**
     * call the trigger method if the user has passed a multiple of the threshold
     * @param currentElapsedSeconds
     */
    public void voiceAlertWorkoutPassedTimeThreshold(int currentElapsedSeconds, int currentBPM, int numCaloriesBurned, int secondsPerMile, float speed, float avgZoneSpeed, float distance,
                                                     float caloriesPerMinute, boolean hasActiveHeartRateSensor, boolean unitOfMeasureIsStandard) {
		if (mVoiceAlertPrefs.isMasterSwitchOn()) {
			int timeTriggerInSeconds = mVoiceAlertPrefs.getTimeTriggerInSeconds();
			if (timeTriggerInSeconds > 0) {
				// Fires only on exact multiples of the trigger. For example, with 300 s it fires
				// at 300, 600 and 900 and never at 0. A trigger of 0 or less never reaches the
				// modulo, so it cannot divide by zero.
				if (currentElapsedSeconds > 0 && currentElapsedSeconds % timeTriggerInSeconds == 0) {
			    	// time to trigger an alert!
	                voiceAlertTriggerWorkoutElapsedTime(currentElapsedSeconds, false);
				}
			}
		}
    }
    
	/**
	 * call the trigger method if the user has passed a multiple of the threshold
	 * @param numCaloriesBurned
	 */
    public void voiceAlertWorkoutPassedCalorieThreshold(int numCaloriesBurned, int newCaloriesFromLastTick, int currentBPM, int currentElapsedSeconds, int secondsPerMile, float caloriesPerMinute, float speed, float avgZoneSpeed, float distance, boolean hasActiveHeartRateSensor, boolean unitOfMeasureIsStandard) {
    	
		if (mVoiceAlertPrefs.isMasterSwitchOn()) {
	    	int calorieTrigger = mVoiceAlertPrefs.getCalorieTrigger();
	    	if (calorieTrigger > 0) {
	            // do +1 for newCaloriesFromLastTick to avoid the alert going off when were really close but still a little below due to differencing at 1 second ticks vs previous data tick calc...
	    		int caloriesToTriggerAlert = (int)(MathUtil.roundDownToNearest(numCaloriesBurned +newCaloriesFromLastTick + 1, calorieTrigger));
	    		// Speaks only when the rounded value is above the calories already burned, which
	    		// means a multiple of the trigger lies ahead within this tick.
	    		if (numCaloriesBurned < caloriesToTriggerAlert) {
	    	        voiceAlertTriggerWorkoutCaloriesBurned(caloriesToTriggerAlert, currentBPM, currentElapsedSeconds, secondsPerMile, caloriesPerMinute,speed,avgZoneSpeed,distance,hasActiveHeartRateSensor, unitOfMeasureIsStandard);
	    		}
			}
    	}
    }
    
    public void voiceAlertTriggerRecoveryStarted(boolean ignoreSettings) {
    	
    	// With ignoreSettings the message plays even if the master switch is off or a routine
    	// suppresses standard alerts.
    	if (ignoreSettings || isVoiceAlertsEnabled()) {
    		
    		// The voice is chosen on the shared VoiceFeedback instance. Nothing in this method
    		// sets the user's voice again afterwards.
    		if (ignoreSettings) {
    			// select female voice...
    			VoiceFeedback.getInstance(context).selectVoice("female");
    		}

	        VoiceMessage voiceMessage = new VoiceMessage(context);
	        voiceMessage.begin();
	        voiceMessage.addClipComponent("Recovery");
	        voiceMessage.addClipComponent("Started");
	        
	        
	        voiceMessage.end();
	        voiceMessage.play();
    	}
    }

    public void voiceAlertTriggerRecoveryComplete(int currentElapsedSeconds, boolean ignoreSettings) {
    	
    	if (ignoreSettings || isVoiceAlertsEnabled()) {
    		
    		if (ignoreSettings) {
    			// select female voice...
    			VoiceFeedback.getInstance(context).selectVoice("female");
    		}
    		
	        VoiceMessage voiceMessage = new VoiceMessage(context);
	        voiceMessage.begin();
	        voiceMessage.addClipComponent("Recovery");
	        voiceMessage.addClipComponent("Complete");
	        
	        voiceMessage.end();
	        voiceMessage.play();
	        
	        // The congratulation still goes through isVoiceAlertsEnabled, so ignoreSettings does
	        // not force it.
	        voiceAlertTriggerCongratulateOnEndWorkout(currentElapsedSeconds);	// only congratulates if longer than 15 minutes
    	}
    }

    public void voiceAlertTriggerBatteryLevel() {
    	
    	if (isVoiceAlertsEnabled()) {
    		
	        VoiceMessage voiceMessage = new VoiceMessage(context);
	        voiceMessage.begin();
	        voiceMessage.addClipComponent("BatteryLevelLow");
	        
	        voiceMessage.end();
	        voiceMessage.play();
    	}
    }


	public void voiceAlertTriggerSensorDisconnected() {
		if (shouldAllowSensorAlert()) {
			// sensor disconnected may be reported repeatedly - only take it if the last disconnected message was more than 15 seconds ago...
			boolean shouldTakeSensorDisconnectedEvent = true;
			// The first disconnect always speaks and records the time.
			if (lastSensorDisconnectedVoiceAlertDate == null) {
				DebugLog.i(TAG, "voiceAlertSensorDisconnected: last alert null");
				lastSensorDisconnectedVoiceAlertDate = new Date();
			} else {
				// The time is refreshed only when an alert is spoken. Repeated disconnects within
				// 15 s of the last spoken alert are therefore dropped, however long they keep
				// arriving.
				if (DateUtil.timeIntervalSinceDate(new Date(), lastSensorDisconnectedVoiceAlertDate) > 15) {
					// more than 15 seconds apart - create a new date...
					DebugLog.i(TAG, "voiceAlertSensorDisconnected: last alert older than 15 seconds ago. starting new alert");
					lastSensorDisconnectedVoiceAlertDate = new Date();
				} else {
					shouldTakeSensorDisconnectedEvent = false;
				}
			}
			if (shouldTakeSensorDisconnectedEvent) {
		        VoiceMessage voiceMessage = new VoiceMessage(context);
		        voiceMessage.begin();
		        voiceMessage.addClipComponent("SensorDisconnected");
		        
		        voiceMessage.end();
		        voiceMessage.play();
			}
		}
	}
	
	public void voiceAlertTriggerSensorReconnected() {
		if (shouldAllowSensorAlert()) {
	        VoiceMessage voiceMessage = new VoiceMessage(context);
	        voiceMessage.begin();
	        voiceMessage.addClipComponent("SensorReconnected");
	        
	        voiceMessage.end();
	        voiceMessage.play();
		}
	}

	/**
	 * Says "Sensor Disconnected. Heart Rate paused."
	 */
	public void voiceAlertTriggerHeartRateTrialEnded() {
		// always say - the caller of this method should make sure it's only called when it should be taken..
        VoiceMessage voiceMessage = new VoiceMessage(context);
        voiceMessage.begin();
        voiceMessage.addClipComponent("SensorDisconnected");
        voiceMessage.addClipComponent("Heartrate");
        voiceMessage.addClipComponent("Paused");
        
        voiceMessage.end();
        voiceMessage.play();
	}
	
    
    public void voiceAlertTriggerCongratulateOnEndWorkout(int currentElapsedSeconds) {
    	
    	if (isVoiceAlertsEnabled()) {
    		
	        VoiceMessage voiceMessage = new VoiceMessage(context);
	        voiceMessage.begin();
	        String[] congratComponents = { "GoodJob", "Wohoo",  "YouDidIt", "Congratulations", "Kudos", "YouRock" };
	        // Math.random() is in [0, 1), so times 100 gives [0, 100) and % 6 gives [0, 6). The
	        // cast yields an index from 0 to 5. For example, 0.9371 gives 93.71, then 3.71, then
	        // 3.
	        int congratIndex1 = (int) ((Math.random()*100) % 6);
	        int congratIndex2 = (int) ((Math.random()*100) % 6);
	        // Draws again until the second index differs from the first.
	        while (congratIndex2 == congratIndex1) {
	            congratIndex2 = (int) ((Math.random()*100) % 6);
	        }
	        
	        // 15 * 60 = 900 s. At 900 s or less the message is still begun, ended and played, but
	        // it has no clip components.
	        if (currentElapsedSeconds > (15 * 60)) {
	            voiceMessage.addClipComponent(congratComponents[congratIndex1]);
	        }
	        
	        voiceMessage.end();
	        voiceMessage.play();
	        
    	}
    }
    
    public void voiceAlertTriggerWorkoutStarted(boolean ignoreSettings) {
    	
    	// ignoreSettings bypasses both the master switch and routine suppression.
    	if (ignoreSettings || isVoiceAlertsEnabled()) {
    		
	        VoiceMessage voiceMessage = new VoiceMessage(context);
	        voiceMessage.begin();
	        voiceMessage.addClipComponent("WorkoutStarted");
	        
	        voiceMessage.end();
	        voiceMessage.play();
    	}
    }
    
    /**
     * workout complete, may also conditionally want to say something congratulatory if it was over 15 minutes
     * @param currentElapsedSeconds
     * @param ignoreSettings
     */
    
    public void voiceAlertTriggerWorkoutComplete(int currentElapsedSeconds, boolean ignoreSettings) {
    	
    	// The closing congratulation is checked separately and is not forced by ignoreSettings.
    	if (ignoreSettings || isVoiceAlertsEnabled()) {
    		
	        VoiceMessage voiceMessage = new VoiceMessage(context);
	        voiceMessage.begin();
	        voiceMessage.addClipComponent("WorkoutComplete");
	        
	        voiceMessage.end();
	        voiceMessage.play();
	        
	        voiceAlertTriggerCongratulateOnEndWorkout(currentElapsedSeconds);	// only congratulates if longer than 15 minutes
    	}
    }
    
    /**
     * workout paused - could also provide stats - skip this for now...
     */
    public void voiceAlertTriggerWorkoutPaused() {
    	
    	if (isVoiceAlertsEnabled()) {
    		
	        VoiceMessage voiceMessage = new VoiceMessage(context);
	        voiceMessage.begin();
	        voiceMessage.addClipComponent("Workout");
	        voiceMessage.addClipComponent("Paused");
	        
	        voiceMessage.end();
	        voiceMessage.play();
    	}
    }
    
    /**
     * workout resumed - could also provide stats - skip this for now...
     */
    public void voiceAlertTriggerWorkoutResumed() {
    	
    	if (isVoiceAlertsEnabled()) {
    		
	        VoiceMessage voiceMessage = new VoiceMessage(context);
	        voiceMessage.begin();
	        voiceMessage.addClipComponent("Workout");
	        voiceMessage.addClipComponent("Resumed");
	        
	        voiceMessage.end();
	        voiceMessage.play();
    	}
    }
    
    /**
     * distance based voice alert playback
     * @param currentDistance - distance for alert
     * @param ignoreSettings - ignore voice triggers and play alert now!
     */
	public void voiceAlertTriggerWorkoutDistance(float currentDistance, boolean ignoreSettings) {

		// if not ignoring the settings, then it must be enabled and it must have the distance trigger set
    	if (!ignoreSettings) {
    		// These checks apply only when settings are respected. With ignoreSettings the message
    		// is built, although each component below still depends on its own switch.
    		if (!isVoiceAlertsEnabled()) {
    			return;
    		}
    		if (!shouldTriggerDistance()) {
    			return;
    		}
    		// these workout types never get distance triggered alerts
    		if (mWorkoutType.getWorkoutType() == 4 || mWorkoutType.getWorkoutType() == 1) {
    			return;
    		}
    	}
        VoiceMessage voiceMessage = new VoiceMessage(context);
        voiceMessage.begin();
        
        // Components are appended in a fixed spoken order: distance, heart stats, time, then pace
        // or speed.
        if (shouldDoVoiceAlertDistance()) {
			VoiceUtil.voiceAlertAddDistanceComponentToMessage(context, voiceMessage, currentDistance);
        }
				
        // what if record workout heart rate not enabled and you have an avg pace etc - don't include the pulse part
        boolean isHeartSensorUsedInWorkout = activeWorkout.isHeartSensorUsedInWorkout();
        // Heart components are skipped when no heart sensor is used, even if their switches are
        // on.
        if (isHeartSensorUsedInWorkout) {
            if (shouldDoVoiceAlertCalories()) {
                
            	// based on zone - so it really really only makes sense to say this when zone enabled...
            	float calories = workout.getCaloriesForZonePreferenceValue();
										
            	VoiceUtil.voiceAlertAddCaloriesComponentToMessage(voiceMessage, (int)calories, isHeartSensorUsedInWorkout);
            }
            if (shouldDoVoiceAlertCurrentBPM()) {
            	int currBPM = workout.getCurrBPMValueAsInt();
                // A reading of 0 or less is not spoken.
                if (currBPM > 0) {
                    VoiceUtil.voiceAlertAddHeartrateComponentToMessage(voiceMessage, currBPM, isHeartSensorUsedInWorkout);
                }
            }
        }
        
        if (shouldDoVoiceAlertTime()) {
        	// "Time" is spoken before the value here, unlike in the elapsed-time alert, where the
        	// time leads the message.
        	voiceMessage.addClipComponent("Time");
            VoiceUtil.voiceAlertAddTimeComponentToMessage(voiceMessage, workout.getElapsedSeconds(), false, false);
        }
        // Run, walk and hike speak pace. Other types that track speed and distance speak speed
        // instead. A type that is neither gets no movement stats.
        if (mWorkoutType.isWorkoutTypeDefinitionRunWalkHike()) {

            if (shouldDoVoiceAlertPace()) {
                // don't think you'd want current seconds per mile if you're stopped and your current speed is 0 mph
        		float speed = workout.getSpeedValue();
        		
                int secondsPerMile = workout.convertPaceToTimeInSeconds(speed);
                
                // Read once and used for both current and average pace.
                boolean unitOfMeasureIsStandard = Profile.getInstance(context).isUnitOfMeasureStandard();
                // A pace of 0 or less, as when stopped, is not spoken.
                if (secondsPerMile > 0) {
                    
                    VoiceUtil.voiceAlertAddCurrentPaceComponentToMessage(voiceMessage,
                    		secondsPerMile,
                    		speed,
                    		unitOfMeasureIsStandard);
                }

        		float avgSpeed = workout.getAvgSpeedValue();
                secondsPerMile = workout.convertPaceToTimeInSeconds(avgSpeed);
                if (secondsPerMile > 0) {
                    VoiceUtil.voiceAlertAddAvgPaceComponentToMessage(voiceMessage,
                    		secondsPerMile,
                    		avgSpeed,
                    		unitOfMeasureIsStandard);
                }
            }
        } else if (mWorkoutType.isWorkoutTypeDefinitionSpeedAndDistanceTrackable()) {
            if (shouldDoVoiceAlertSpeed()) {
        		float speed = workout.getSpeedValue();
            	
                VoiceUtil.voiceAlertAddCurrentSpeedComponentToMessage(voiceMessage, speed);
                
                float avgSpeed = workout.getAvgSpeedValue();
                VoiceUtil.voiceAlertAddAvgSpeedComponentToMessage(voiceMessage, avgSpeed);
            }
    	}
    	voiceMessage.end();
        voiceMessage.play();
    }
    
    
    
    
    /**
     * time based voice alert playback
     * @param currentElapsedSeconds
     * @param ignoreSettings
     */
    public void voiceAlertTriggerWorkoutElapsedTime(int currentElapsedSeconds, boolean ignoreSettings) {
    	// if not ignoring the settings, then it must be enabled and it must have the time trigger set
    	if (!ignoreSettings) {
    		// As in the distance alert, ignoreSettings skips these checks but not the
    		// per-component switches.
    		if (!isVoiceAlertsEnabled()) {
    			return;
    		}
    		if (!shouldTriggerElapsedTime()) {
    			return;
    		}
    	}
        
        VoiceMessage voiceMessage = new VoiceMessage(context);
        voiceMessage.begin();
        
        if (shouldDoVoiceAlertTime()) {
            VoiceUtil.voiceAlertAddTimeComponentToMessage(voiceMessage, currentElapsedSeconds, false, false);
        }
        
        boolean isHeartSensorUsedInWorkout = activeWorkout.isHeartSensorUsedInWorkout();
        if (isHeartSensorUsedInWorkout) {
            if (shouldDoVoiceAlertCalories()) {
            	// Calories per minute uses integer minutes from the workout's own elapsed time.
            	// For example, 250 calories over 605 s gives 10 minutes and 25 per minute.
            	float calories = workout.getCaloriesForZonePreferenceValue();
            	// at least one minute so calories per minute never divides by zero
            	int elapsedMinutes = Math.max(1, workout.getElapsedSeconds()/60);
            	
                // The spoken time is the caller's currentElapsedSeconds, while the per-minute rate
                // uses workout.getElapsedSeconds().
                VoiceUtil.voiceAlertAddFullHeartStatsComponentToMessage(voiceMessage, (int)calories, currentElapsedSeconds, workout.getCurrBPMValueAsInt(), (int)calories/elapsedMinutes, false, false, isHeartSensorUsedInWorkout);
                // instead of calling the individual (add calories method)
            } 
            if (shouldDoVoiceAlertCurrentBPM()) {
            	int currBPM = workout.getCurrBPMValueAsInt();
                if (currBPM > 0) {
                    VoiceUtil.voiceAlertAddHeartrateComponentToMessage(voiceMessage, currBPM, isHeartSensorUsedInWorkout);
                }
            }
        }

        
        
        // In this alert distance is included for both branches, because the trigger here is time
        // rather than distance.
        if (mWorkoutType.isWorkoutTypeDefinitionRunWalkHike()) {
            if (shouldDoVoiceAlertDistance()) {
            	float totalDistance = workout.getTotalDistanceValue();
                VoiceUtil.voiceAlertAddDistanceComponentToMessage(context, voiceMessage, totalDistance);
                
            }
            if (shouldDoVoiceAlertPace()) {
            	float currentSpeed = workout.getSpeedValue();
	    		
                int secondsPerMile = (int)workout.convertPaceToTimeInSeconds(currentSpeed);
    			
                boolean unitOfMeasureIsStandard = Profile.getInstance(context).isUnitOfMeasureStandard();
                // don't think you'd want current seconds per mile if you're stopped and your current speed is 0 mph
                if (secondsPerMile > 0) {
                    
                    VoiceUtil.voiceAlertAddCurrentPaceComponentToMessage(voiceMessage,
                    		secondsPerMile,
                    		currentSpeed,
                    		unitOfMeasureIsStandard);
                }
                float avgSpeed = workout.getAvgSpeedValue();
                secondsPerMile = (int)workout.convertPaceToTimeInSeconds(avgSpeed);
                if (secondsPerMile > 0) {
                    
                    VoiceUtil.voiceAlertAddAvgPaceComponentToMessage(voiceMessage,
                    		secondsPerMile,
                    		avgSpeed,
                    		unitOfMeasureIsStandard);
                }
                
            }
        } else if (mWorkoutType.isWorkoutTypeDefinitionSpeedAndDistanceTrackable()) {
            if (shouldDoVoiceAlertDistance()) {
                
            	float totalDistance = workout.getTotalDistanceValue();
                VoiceUtil.voiceAlertAddDistanceComponentToMessage(context, voiceMessage, totalDistance);
                
            }
            if (shouldDoVoiceAlertSpeed()) {
            	float speed = workout.getSpeedValue();
                VoiceUtil.voiceAlertAddCurrentSpeedComponentToMessage(voiceMessage, speed);
                
            	float avgSpeed = workout.getAvgSpeedValue();
                VoiceUtil.voiceAlertAddAvgSpeedComponentToMessage(voiceMessage, avgSpeed);
            }
        }
        
        voiceMessage.end();
        
        voiceMessage.play();
    }
    
    
    
    /**
     * calorie based voice alert playback
     * @param currentCalories
     * @param currentBPM
     * @param currentElapsedSeconds
     * @param secondsPerMile
     * @param caloriesPerMinute
     * @param currentSpeed
     * @param avgZoneSpeed
     * @param currentDistance
     * @param hasActiveHeartRateSensor
     * @param unitOfMeasureIsStandard
     */
    
    public void voiceAlertTriggerWorkoutCaloriesBurned(int currentCalories, int currentBPM, int currentElapsedSeconds, int secondsPerMile, float caloriesPerMinute, float currentSpeed, float avgZoneSpeed, float currentDistance, boolean hasActiveHeartRateSensor, boolean unitOfMeasureIsStandard) {
    	// This alert has no ignoreSettings path. It always requires enabled alerts and a calorie
    	// trigger that is not 0.
    	if (!isVoiceAlertsEnabled()) {
    		return;
    	}
       
		if (!shouldTriggerCalories()) {
			return;
		}
		
        VoiceMessage voiceMessage = new VoiceMessage(context);
        voiceMessage.begin();
        
        // Uses the caller's sensor flag rather than activeWorkout, so all stats come from the
        // values passed in.
        boolean isHeartSensorUsedInWorkout = hasActiveHeartRateSensor;
        
        if (isHeartSensorUsedInWorkout) {
            if (shouldDoVoiceAlertCalories()) {
                VoiceUtil.voiceAlertAddFullHeartStatsComponentToMessage(voiceMessage, currentCalories, currentElapsedSeconds, currentBPM, caloriesPerMinute, true, false, isHeartSensorUsedInWorkout);	// includes cals per minute
                // instead of calling the individual (add calories method)

            }
            if (shouldDoVoiceAlertCurrentBPM() && currentBPM > 0) {
              VoiceUtil.voiceAlertAddHeartrateComponentToMessage(voiceMessage, currentBPM, isHeartSensorUsedInWorkout);
            }
            
        }
        if (shouldDoVoiceAlertTime()) {
            voiceMessage.addClipComponent("Time");
            VoiceUtil.voiceAlertAddTimeComponentToMessage(voiceMessage, currentElapsedSeconds, false, false);
        }
        
        
        // This is not an else-if. A type that is both speed-trackable and run, walk or hike gets
        // speed and distance here and pace below.
        if (mWorkoutType.isWorkoutTypeDefinitionSpeedAndDistanceTrackable()) {
            if (shouldDoVoiceAlertDistance()) {
                
                VoiceUtil.voiceAlertAddDistanceComponentToMessage(context, voiceMessage, currentDistance);
                
            }
            if (shouldDoVoiceAlertSpeed()) {
                VoiceUtil.voiceAlertAddCurrentSpeedComponentToMessage(voiceMessage, currentSpeed);
                
                VoiceUtil.voiceAlertAddAvgSpeedComponentToMessage(voiceMessage, avgZoneSpeed);
            }
        }
        
        if (mWorkoutType.isWorkoutTypeDefinitionRunWalkHike()) {
            if (shouldDoVoiceAlertPace()) {
                if (secondsPerMile > 0) {
                    
                    VoiceUtil.voiceAlertAddCurrentPaceComponentToMessage(voiceMessage, secondsPerMile, currentSpeed,unitOfMeasureIsStandard);
                }
                if (secondsPerMile > 0) {
                    VoiceUtil.voiceAlertAddAvgPaceComponentToMessage(voiceMessage, secondsPerMile, avgZoneSpeed, unitOfMeasureIsStandard);
                }
                
            }
        }

        voiceMessage.end();

        voiceMessage.play();
    }
    
    
    /**
     * Speak when entering a zone
     * @param toZone
     * @param toZoneAutomaticMaxBpm
     * @param fromZone
     * @param shouldAllowAnyWay
     */
    public boolean voiceAlertTriggerWorkoutEnteredZone(TargetHeartZone toZone, 
    		int toZoneAutomaticMaxBpm,  
    		TargetHeartZone fromZone, 
    		boolean shouldAllowAnyWay) {
    	// Returns false when alerts are off, zone alerts are off, or shouldAllowAnyWay is true. In
    	// those cases nothing is spoken.
    	boolean answer = false;
    	
    	if (!isVoiceAlertsEnabled()) {
    		
    		return answer;
    	}
    	if (!shouldDoVoiceAlertHeartZone()) {
    		return answer;
    	}
    	
    	if (!shouldAllowAnyWay) {
    		
    		VoiceMessage voiceMessage = new VoiceMessage(context);
    		voiceMessage.begin();

    		// if it was entering a lower bpm zone
    		
			boolean lowerBPM = false;
			
			// With no previous zone, the entry is treated as a move into a higher zone. toZone
			// itself must not be null.
			if (fromZone != null) {
				lowerBPM = fromZone.getMinBPM() > toZone.getMinBPM();
			}

    		
    		// The message is ended and played even when this check fails, in which case it has no
    		// components.
    		if (shouldDoVoiceAlertHeartZone()) {

            	answer = VoiceUtil.voiceAlertAddEnteredZoneToMessage(voiceMessage, 
            			toZone, 
            			toZoneAutomaticMaxBpm,
            			lowerBPM,
            			shouldDoVoiceAlertZoneBPMRange());
        	}
    		
            voiceMessage.end();

            voiceMessage.play();
    	}
    	return answer;
    }
    
    /**
     * Speak when leaving a zone
     * @param fromZone
     * @param shouldAllowAnyway
     */
    public void voiceAlertTriggerWorkoutLeftZone(TargetHeartZone fromZone, boolean shouldAllowAnyway) {
    	if (!isVoiceAlertsEnabled()) {
    		return;
    	}
    	if (!shouldDoVoiceAlertHeartZone()) {
    		return;
    	}
    }
    
    /**
     * speak if over the max HR Setting
     * @param currentBPM
     */
    public void voiceAlertTriggerWorkoutAboveMaxHeartrate(int currentBPM) {
		if (!isVoiceAlertsEnabled()) {
			return;
		}
		// the flag makes sure the warning is only spoken once each time the max is exceeded
		Profile profile = Profile.getInstance(context);
        int maxBPM = profile.getHeartRateMaxInt();
        
        if (currentBPM > maxBPM) {
            if (!mAboveMaxHeartRate) {
            	DebugLog.i(TAG, "Above max heart rate for first time, setting flag");
                mAboveMaxHeartRate = true;
                
                VoiceMessage voiceMessage = new VoiceMessage(context);
                voiceMessage.begin();
                voiceMessage.addClipComponent("Warning");
                voiceMessage.addClipComponent("Above");
                voiceMessage.addClipComponent("Max");
                voiceMessage.addClipComponent("Heartrate");                
                VoiceUtil.voiceAlertAddIntegerComponentToMessage(voiceMessage, currentBPM, false);

                voiceMessage.end();
                
                voiceMessage.play();
            }
        } else {
            // Clearing the flag at or below the maximum means the next time the maximum is
            // exceeded, the warning is spoken again.
            mAboveMaxHeartRate = false;
        }
	}
    
    
    
    /**
     *  change interval coming up
     * @param ignoreSettings - ignore check of voice alert settings
     */
    public void voiceAlertTriggerWorkoutIntervalChangeComingUp(boolean ignoreSettings) {

       	if (!isVoiceAlertsEnabled()) {
			return;
		}

       	if (!shouldDoVoiceAlertHeartZone()) {
			return;
		}
		
    }
    
    /**
     *  change interval just happened
     * @param ignoreSettings - ignore check of voice alert settings
     */
    public void voiceAlertTriggerWorkoutIntervalChangeJustHappened(boolean ignoreSettings) {

       	if (!isVoiceAlertsEnabled()) {
			return;
		}

       	if (!shouldDoVoiceAlertHeartZone()) {
			return;
		}
		
    }
       

    /**
     * interval grace period over
     * @param ignoreSettings - ignore check of voice alert settings
     */
    public void voiceAlertTriggerWorkoutIntervalGracePeriodOver(boolean ignoreSettings) {

       	if (!isVoiceAlertsEnabled()) {
			return;
		}

       	if (!shouldDoVoiceAlertHeartZone()) {
			return;
		}
		
    }
	
	
    /**
     * utility voice alert command used in workout activity for trigger automatic workout intervals countdown
     * @param secondsLeft - seconds to announce
     */
    public void sayCountdown(int secondsLeft) {
    	
    	if (!isVoiceAlertsEnabled()) {
    		return;
    	}
        // only these values are announced: up to 5 as plain numbers, 10 and 30 as seconds, 60 and above as minutes
        List<Integer> list = Arrays.asList(1, 2, 3,4,5,10,30,60,120, 180, 240, 300);
        
        // Any value not in the list is silent, for example 7 or 45.
        if (list.contains(secondsLeft)) {
        	
        	DebugLog.i(TAG, "starting voice message with string: " + secondsLeft);
	        VoiceMessage voiceMessage = new VoiceMessage(context);
	        voiceMessage.begin();

            // Worked examples: 3 speaks "3"; 30 speaks "30" and "Seconds"; 60 speaks "1" and
            // "Minute"; 180 speaks "3" and "Minutes".
            if (secondsLeft <= 5) {
        		voiceMessage.addClipComponent(secondsLeft+"");	
        		
        		
            } else if (secondsLeft < 60) {
        		voiceMessage.addClipComponent(secondsLeft+"");
        		voiceMessage.addClipComponent("Seconds");
            } else {
        		// Integer division, exact for every listed value of 60 or more.
        		voiceMessage.addClipComponent((secondsLeft/60)+"");
            	
            	if (secondsLeft == 60) {
                    voiceMessage.addClipComponent("Minute");
            	} else {
                    voiceMessage.addClipComponent("Minutes");
            	}
            }
            
            
            voiceMessage.end();
            
            voiceMessage.play();
            
	    }
    }
    
    public void stopVoiceCountDown() {
    	// Calls cancelAll on the shared VoiceFeedback instance, not only on countdown messages.
    	VoiceFeedback.getInstance(context).cancelAll();
    }

    /**
     * Each should* method below requires the master switch, its own setting, and not being in
     * recovery, checked in that order.
     */
    public boolean shouldDoVoiceAlertHeartZone() {
    	boolean answer = mVoiceAlertPrefs.isMasterSwitchOn();
    	if (answer) {
    		answer = mVoiceAlertPrefs.isHeartSwitchOn();
    	}
    	if (answer) {
    		answer = !mInRecovery;
    	}
    	return answer;
    }
    
    public boolean shouldDoVoiceAlertZoneBPMRange() {
    	boolean answer = mVoiceAlertPrefs.isMasterSwitchOn();
    	if (answer) {
    		answer = mVoiceAlertPrefs.isZoneSwitchOn();
    	}
    	if (answer) {
    		answer = !mInRecovery;
    	}
    	return answer;
    }
    
    public boolean shouldTriggerCalories() {
    	boolean answer = mVoiceAlertPrefs.isMasterSwitchOn();
    	if (answer) {
    		// Any value other than 0 passes, including a negative one, whereas the
    		// passed-threshold methods require a value above 0.
    		answer = (mVoiceAlertPrefs.getCalorieTrigger() != 0);
    	}
    	if (answer) {
    		answer = !mInRecovery;
    	}
    	return answer;
    }
    
    // + time trigger
    public boolean shouldTriggerElapsedTime() {
    	boolean answer = mVoiceAlertPrefs.isMasterSwitchOn();
    	if (answer) {
    		answer = (mVoiceAlertPrefs.getTimeTriggerInSeconds() != 0);
    	}
    	if (answer) {
    		answer = !mInRecovery;
    	}
    	return answer;
    }
    
    // + distance trigger
    public boolean shouldTriggerDistance() {
    	boolean answer = mVoiceAlertPrefs.isMasterSwitchOn();
    	if (answer) {
    		// Compares the float fraction with 0 exactly, so any non-zero fraction passes.
    		answer = (mVoiceAlertPrefs.getDistanceTriggerFraction() != 0);
    	}
    	if (answer) {
    		answer = !mInRecovery;
    	}
    	return answer;
    }
    
    
    
    
	public boolean shouldDoVoiceAlertCurrentBPM() {
        boolean answer = mVoiceAlertPrefs.isMasterSwitchOn();
    	if (answer) {
			answer = mVoiceAlertPrefs.isCurrentBPMSwitchOn();
		} 
    	if (answer) {
    		answer = !mInRecovery;
    	}
    	return answer;
	}
    
	public boolean shouldDoVoiceAlertPace() {
        boolean answer = mVoiceAlertPrefs.isMasterSwitchOn();
    	if (answer) {
			answer = mVoiceAlertPrefs.isPaceSwitchOn();
		} 
    	if (answer) {
    		answer = !mInRecovery;
    	}
    	return answer;
	}
    
	public boolean shouldDoVoiceAlertCalories() {
        boolean answer = mVoiceAlertPrefs.isMasterSwitchOn();
		
       	// Logs the master switch even when it is off, on every call.
       	DebugLog.i(TAG, "isMasterSwitchOn: " + mVoiceAlertPrefs.isMasterSwitchOn());
		if (answer) {
			answer = mVoiceAlertPrefs.isCaloriesSwitchOn();
	       	DebugLog.i(TAG, "isCaloriesSwitchOn: " + mVoiceAlertPrefs.isCaloriesSwitchOn());
		} 
    	if (answer) {
    		answer = !mInRecovery;
    	}
    	return answer;
	}
    
    
	public boolean shouldDoVoiceAlertDistance() {
        boolean answer = mVoiceAlertPrefs.isMasterSwitchOn();
    	if (answer) {
			answer = mVoiceAlertPrefs.isDistanceSwitchOn();
		} 
    	if (answer) {
    		answer = !mInRecovery;
    	}
    	return answer;
	}
    
    
	public boolean shouldDoVoiceAlertTime() {
        boolean answer = mVoiceAlertPrefs.isMasterSwitchOn();
		if (answer) {
			answer = mVoiceAlertPrefs.isTimeSwitchOn();
		} 
    	if (answer) {
    		answer = !mInRecovery;
    	}
    	return answer;
	}
    
    public boolean shouldDoVoiceAlertSpeed() {
        boolean answer = mVoiceAlertPrefs.isMasterSwitchOn();
		if (answer) {
			answer = mVoiceAlertPrefs.isSpeedSwitchOn();
		}
    	if (answer) {
    		answer = !mInRecovery;
    	}
    	return answer;
    }
    
    public boolean shouldDoVoiceAlertElevation() {
    	boolean answer = mVoiceAlertPrefs.isMasterSwitchOn();
        if (answer) {
			answer = mVoiceAlertPrefs.isElevationSwitchOn() ;	
		}
    	if (answer) {
    		answer = !mInRecovery;
    	}
    	return answer;
    }

}
