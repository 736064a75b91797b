package com.elvalio.kit.workout;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.widget.Toast;

import com.elvalio.app.model.livetracking.LiveActivityTracker;
import com.elvalio.app.model.workout.WorkoutPrepare;
import com.elvalio.app.voice.VoiceFeedback;
import com.elvalio.app.voice.VoiceTrigger;
import com.elvalio.kit.account.ElvalioAppPrivileges;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.profile.WorkoutProfile;
import com.elvalio.kit.sensors.ActiveSensor;
import com.elvalio.kit.sensors.ActiveSensors;
import com.elvalio.kit.sensors.SensorService;
import com.elvalio.kit.sensors.SensorTroubleshooter;
import com.elvalio.kit.sensors.dataelement.BPMItem;
import com.elvalio.kit.sensors.dataelement.DeviceItem;
import com.elvalio.kit.sensors.dataelement.LocationItem;
import com.elvalio.kit.sensors.dataelement.SpeedItem;
import com.elvalio.kit.targetzones.TargetHeartZone;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;
import com.elvalio.kit.util.CalculatorUtil;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.util.SoundUtil;
import com.elvalio.kit.util.UnitsUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives one workout. Sensor items arrive in batches through onBeginDataReceived, onDataReceived
 * and onEndDataReceived, while a one-second timer updates elapsed time, time-based auto laps, the
 * end of recovery and the listener.
 */
public class ActiveWorkout implements SensorService.SensorServiceListener {
	
	public static final float WORKOUT_REASONABLE_SPEED                      = 85f;	 // used with the reasonable speed filter
	/**
	 * These are counts of missed packets in a row. The last reading is reused at the first and
	 * second, and the value is given up from the third.
	 */
	public static final int SENSOR_MISSED_FIRST		= 3;
	public static final int SENSOR_MISSED_GPS		= 4;	// missed speed packets before the GPS accuracy filter is raised
	public static final int SENSOR_MISSED_SECOND	= 6;
	public static final int SENSOR_MISSED_THIRD		= 9;
	private final static String TAG = "ActiveWorkout";
	/**
	 * 5 × 60 = 300 seconds of workout time.
	 */
	private static final int HEART_RATE_SENSOR_TRIAL_EXPIRATION_SECONDS = (5 * 60);	// (m * s/m) = total seconds
	
	// need to keep this handy reference for things like snapshots, timers, etc.
	private Workout workout;
	
	int numSpeedZero;
	private ActiveWorkoutListener listener;
	
	Timer timer;
	TimerTask timerTask;
	
    Date datePauseStarted;					// Used to calculate total time paused by user
    Date dateFirstSpeedZero;

	boolean isRecoveryComplete;
	boolean pause;
	
	boolean BPMWasRecvd;                    // used to keep track of missed packets
    boolean speedWasRecvd;
    boolean distanceWasRecvd;
    
    int BPMMissed;
    int speedMissed;
	int distanceMissed;
	
	// flags to detect if we should use lastBPMItem, etc. if we missed a packet
    boolean BPMRecvd;
    boolean speedRecvd;
    boolean distanceRecvd;
	
    BPMItem         lastBPMItem;
    SpeedItem       lastSpeedItem;
    LocationItem	lastLocationItem;
    
    private Context context;
    SensorService sensorService;
    ActiveSensors activeSensors;
    ArrayList<ActiveSensor> problemSensors;
    int expectedSensorTypes;

    /**
     * new Handler() binds to the Looper of the thread that constructs this object, so that thread
     * must have a Looper. Every timer tick's timerFunc runs there rather than on the Timer thread.
     */
    private Handler mHandler = new Handler();
	
	boolean recording;					// true if user is actually recording data snapshots
	boolean haveAlertedOutOfZone;		// True if we already yelled "You're out of zone"
	boolean isStraddlingZones;			// Is the current BPM in a grey area (between 2 zones)
	boolean shouldCheckActivityHeartRateTrialExpiration;
	boolean hasHeartRateTrialExpirationEnded;
	
	/**
	 * True if the workout was quick started.
	 */
	boolean isQuickStart = true;
	
	boolean isActiveBeingSaved;
	
	// track which zone we're in so we can alert on changes
	TargetHeartZone currentZS;
	
	String archiveFileName;

	VoiceTrigger mVoiceTrigger;
	boolean isVoiceFeedbackInitialized;
	
	public ActiveWorkout(Context context, WorkoutTypeDef workoutTypeDef) {
		// The application context is kept, so the workout doesn't hold on to the caller's
		// Activity.
		this.context = context.getApplicationContext();

		workout          = new Workout(context);
		workout.workoutType	= workoutTypeDef.getWorkoutType();
		workout.setWorkoutType(workoutTypeDef);
		shouldCheckActivityHeartRateTrialExpiration = !ElvalioAppPrivileges.isSensorsEnabled(context);
		shouldCheckActivityHeartRateTrialExpiration = !ElvalioAppPrivileges.isSensorsEnabled(context);
		
		initVoiceTrigger();
		
		pause = false;
		recording = false;
		isActiveBeingSaved = false;
		currentZS = null;
		archiveFileName = null;
		isVoiceFeedbackInitialized = false;
	}

    void resetStats() {
    	workout.clearData();
		BPMWasRecvd = false;
		speedWasRecvd = false;
		distanceWasRecvd = false;
        resetMissedPacketCounters();
        numSpeedZero = 0;

        lastBPMItem = null;
        lastSpeedItem = null;
    }
	
	void resetMissedPacketCounters() {
		DebugLog.i(TAG, "resetMissedPacketCounters");
		
		BPMMissed = 0;
        speedMissed = 0;
        distanceMissed = 0;		
	}
	
	void setMissedPacketCountersToMax() {
		DebugLog.i(TAG, "setMissedPacketCountersToMax");
		
		// Every counter goes to the give-up threshold, so the next miss lands directly in the
		// SENSOR_MISSED_THIRD branches.
		BPMMissed = SENSOR_MISSED_THIRD;
        speedMissed = SENSOR_MISSED_THIRD;
        distanceMissed = SENSOR_MISSED_THIRD;		
	}	

	private String activeWorkoutSessionId;
	public String getActiveWorkoutSessionId() {
		return activeWorkoutSessionId;
	}

	public void setActiveWorkoutSessionId(String activeWorkoutSessionId) {
		this.activeWorkoutSessionId = activeWorkoutSessionId;
	}
	
	/**
	 * Starts the sensor service and the once-per-second workout timer
	 */
	public int startWorkoutWithListener(ActiveWorkoutListener listener) {

		// Keep a temporary id to identify this workout while it's being created. 
		workout.generateTempId();
		// A new SensorService is made on every start. stopWorkout and cancelWorkout stop it and
		// detach this listener.
		sensorService = new SensorService(context);
		sensorService.addListener(this);
		workout.totalSecondsPaused = 0;
		this.listener = listener;
		
		buildActiveSensorsForWorkout();

		DebugLog.d(TAG, "startworkoutwithlistener, calling netdatareader start");

		ArrayList<ActiveSensor> arySensors = activeSensors.getActiveSensors();
		
		if (arySensors != null) {		
			int nSensorCount = arySensors.size();
			
			DebugLog.i(TAG, "startWorkoutWithListener(): nSensorCount: " + nSensorCount);
			
			if (nSensorCount > 0) {
				for (int x = 0; x < nSensorCount; x++) {
					ActiveSensor sensor = arySensors.get(x);
					
					DebugLog.i(TAG, "startWorkoutWithListener(): sensor: " + sensor.getDescription());
				}
			}
		}
		sensorService.setReasonableSpeedFilter(WORKOUT_REASONABLE_SPEED);
		
		// The sensor service's start code is returned unchanged to the caller.
		int success = sensorService.start(arySensors);
		DebugLog.i(TAG, "startWorkoutWithListener(): sensorService.start(sensorArray) return code: " + success);
	 	
	 	timer = new Timer();
	    
		timerTask = new TimerTask() 
		{
		    @Override
		    public void run() 
		    {
		    	if(!Thread.interrupted()) 
		    	{
		    		// The work is moved off the Timer thread, so timerFunc always runs on the
		    		// handler's thread.
		    		mHandler.post(new Runnable() {
		                public void run() 
		                {		                
		                	timerFunc();
		                }
		            }); 
		        }       
		    }
		};
	 
	    // The first tick runs at once, then one every 1000 ms. Elapsed time is read from the clock
	    // on each tick, so a late tick does not make the total drift.
	    timer.schedule(timerTask, 0, 1000);    
	    
	    /** send a workout launch event */
	    WorkoutEvent event = new WorkoutEvent();
		event.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTLAUNCHED);
		WorkoutManager.getInstance(context).processEvent(event);	
	    
	    return success;
	}
	
	public void setListener(ActiveWorkoutListener listener) {
		this.listener = listener;
	}
	
	public void stopWorkout() {
		if( timerTask != null ) {
			timerTask.cancel();
			timerTask = null;
		}
		
		if( timer != null ) {
			timer.cancel();
			timer = null;
		}
		
		sensorService.stop();
		sensorService.removeListener(this);
		listener = null;

		// This runs before saveWeatherDetail, which adds weather to the notes the workout holds at
		// that point.
		if (workout.getRoutineDef() != null && workout.getRoutineDef().isAssessment()) {
			evaluateAssessment();
		}	
		
		saveWeatherDetail();
		
		/*
		 * before completion make sure our workout object has calories
		 */
		if ((recording || isWorkoutPaused() || workout.inRecovery) && workout.getSnapshotArray().size() > 0) {
						
			// This is reached only for a workout that recorded at least one snapshot. A workout
			// stopped before recording keeps its calories unchanged.
			workout.dateUTC = DateUtil.formatDateUTC(workout.startTime);
			
			// get calories estimate
			float timeInMinutes = workout.elapsedSeconds / 60f;
			Profile user = Profile.getInstance(context);
			float weightInKg = user.getWeightInKgs();
			int fitnessLevel = user.getFitnessLevelInt();
			
			// For this calculation, average speed must be in mph.
			float avgSpeedMph = workout.getAvgSpeedValue();
			if (workout.getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()) {
				// For run/walk/hike the average is a pace in minutes per mile, and 60 / pace turns
				// it into mph. For example, 12 min/mile gives 5 mph. A zero pace stays 0 to avoid
				// dividing by zero.
				avgSpeedMph = avgSpeedMph > 0F ? 60f / avgSpeedMph : 0; // pace in minutes per mile to mph
			}
			
			float calEstimatedWithoutSensors = CalculatorUtil.getCalories(workout.workoutType, timeInMinutes, weightInKg, fitnessLevel, 
									avgSpeedMph, 2);

			DebugLog.i(TAG, String.format("Estimated calories: %f, calories according to hr: %f",
					calEstimatedWithoutSensors, workout.calories));
			
			// The heart-rate based value is kept whenever a heart sensor was configured, even if
			// that sensor never delivered data.
			if (!isHeartSensorUsedInWorkout()) {
				DebugLog.i(TAG, "No heart sensor was used during workout, using Estimated Calories!");
				workout.calories = calEstimatedWithoutSensors;
			}
		}		
		
		// empty the voice queue
		if(!workout.inRecovery) {
			// When stopping from recovery the voice queue is left alone, so speech already queued
			// during recovery still plays.
			VoiceFeedback.getInstance(context).cancelAll();
		}
	}
	
	/*
	 * If user chooses to NOT save workout..then we use this to clean up
	 */
	public void cancelWorkout() {
		// Unlike stopWorkout, this does no assessment, weather or calorie work. It only stops
		// timing, sensors and speech.
		if(timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		if(timer != null) {
			timer.purge();
			timer.cancel();
			timer = null;
		}
		sensorService.stop();
		sensorService.removeListener(this);

		listener = null;

		// empty the voice queue
		VoiceFeedback.getInstance(context).cancelAll();
	}
	
	public void pauseWorkout() {
		pause = true;
		recording = false;
		workout.setIsRecording(false);
		VoiceFeedback.getInstance(context).cancelAll();
		mVoiceTrigger.voiceAlertTriggerWorkoutPaused();
		/** send a workout paused event */
		WorkoutEvent event = new WorkoutEvent();
		event.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTPAUSED);
		WorkoutManager.getInstance(context).processEvent(event);
		if (datePauseStarted != null) {
			datePauseStarted = null;
		}
		// This starts the pause clock, and resumeWorkout adds the span from this date.
		datePauseStarted = new Date();
	}
	
	public boolean isWorkoutPaused() {
		return pause;
	}
	
	public boolean isInRecovery() {
		return workout.inRecovery;
	}
	
	public boolean isRecoveryComplete() {
		return isRecoveryComplete;
	}
	
	public void resumeWorkout() {
		pause = false;
		recording = true;
		workout.setIsRecording(true);
		VoiceFeedback.getInstance(context).cancelAll();
		mVoiceTrigger.voiceAlertTriggerWorkoutResumed();
		/** send a workout resumed event */
		WorkoutEvent event = new WorkoutEvent();
		event.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTRESUMED);
		WorkoutManager.getInstance(context).processEvent(event);
		if (datePauseStarted != null) {
			long totalMillisecondsPaused = System.currentTimeMillis() - datePauseStarted.getTime();
			// This adds milliseconds, not seconds. timerFunc subtracts the total from a
			// millisecond span before dividing by 1000.
			workout.totalSecondsPaused += (int)totalMillisecondsPaused;
		}
	}
	
	/**
	 * call when very first interval begins
	 */
	public void startRecording() {
		// This must be set before the timer records, because timerFunc measures elapsed time from
		// it.
		workout.startTime = new Date();
		DebugLog.i(TAG, "startRecording(): startTime = " + workout.startTime.toString());
		workout.startTimeCurrentSplit = new Date();
		recording = true;
		workout.setIsRecording(true);

		// image workout to disk
		ActiveWorkoutBackup.openWorkoutBackupFile(context, getWorkout());

		/** the first resume event starts the routine's phase and segment */
		WorkoutEvent event = new WorkoutEvent();
		event.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTRESUMED);
		WorkoutManager.getInstance(context).processEvent(event);
	}
	
	/**
	 * call when workout complete and user is done
	 */
	public void stopRecording() {
		recording = false;
		workout.setIsRecording(false);
		VoiceFeedback.getInstance(context).cancelAll();
		
		if(!workout.inRecovery) {
			mVoiceTrigger.voiceAlertTriggerWorkoutComplete(workout.elapsedSeconds, false);
		}
	}
	
	public void evaluateAssessment() {
		workout.assessmentResults = AssessmentResults.getResultsForWorkout(context, workout);
		
		WorkoutNotes notes = new WorkoutNotes();
		notes.title = workout.getRoutineDef().getName();
		
		workout.setNotes(notes);
	}
	
	public void beginRecovery() {
		/*
		 * We shouldn't record any further elapsed time
		 */
		mVoiceTrigger.voiceAlertTriggerRecoveryStarted(false);		
		// The snapshot goes into the main snapshot list before inRecovery is set. From then on,
		// heart-rate readings go to the recovery snapshots instead.
		recordAndAddSnapshot();		// record and add the snapshot for the first time
		workout.inRecovery = true;
		workout.dateRecoveryStarted = new Date();
		if(listener != null) {
			listener.onBeginRecovery();
		}
		
		/** send a recovery started event */
		WorkoutEvent event = new WorkoutEvent();
		event.setEventType(WorkoutEvent.WorkoutEventType.RECOVERYSTARTED);
		WorkoutManager.getInstance(context).processEvent(event);
		
	}
	
	public void endRecovery() {
		DebugLog.i(TAG, "endRecovery");
		
		// The listener is told here, before stopWorkout sets it to null.
		if(listener != null) {
			listener.onEndRecovery();
		}
		
		stopWorkout();
		isRecoveryComplete = true;
		
		mVoiceTrigger.voiceAlertTriggerRecoveryComplete(workout.elapsedSeconds, false);
		
		/** send a recovery ended event */
		WorkoutEvent event = new WorkoutEvent();
		event.setEventType(WorkoutEvent.WorkoutEventType.RECOVERYENDED);
		WorkoutManager.getInstance(context).processEvent(event);
	}
	
	/*
	 * This method gets called once every timerTask->timer interval;
	 * it also calls a listener that essentially refreshes the screen
	 */
	public void timerFunc() {
        if(recording && !pause && !workout.inRecovery) {                     
        	//**** Get Elapsed Workout Seconds...THIS NEEDS TO HAPPEN FIRST
        	long currTime = System.currentTimeMillis();
        	long totalMillisecondsElapsed = currTime - workout.startTime.getTime();	
        	
        	// totalSecondsPaused is kept in milliseconds, since resumeWorkout adds raw
        	// milliseconds, and it is subtracted here before the divide. Example: 600000 ms since
        	// start with 60000 ms paused gives (600000 - 60000) / 1000 = 540 seconds.
        	workout.elapsedSeconds = (int)((totalMillisecondsElapsed - workout.totalSecondsPaused) / 1000L);

        	DebugLog.d(TAG, "Total seconds since start: " + (totalMillisecondsElapsed / 1000L) + " & Elapsed Workout Seconds: " + workout.elapsedSeconds);

        	if (WorkoutProfile.getInstance(context, workout.workoutType).autoLapType() == 2) {
        		checkForNewAutoLap();	//we only need check if auto lap is set by seconds every second...autoLap by distance is checked in updateDistance
        	}
        	
        	currTime = System.currentTimeMillis();
        	totalMillisecondsElapsed = currTime - workout.startTimeCurrentSplit.getTime();

        	// This holds milliseconds since the split started, unlike elapsedSeconds.
        	workout.elapsedSecondsCurrentSplit = (int)totalMillisecondsElapsed;
					        	
			// workout triggered event.
			WorkoutEvent event = new WorkoutEvent();
			event.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTTIMER);
			WorkoutManager.getInstance(context).processEvent(event);
			
        	DebugLog.i(TAG, "Appending to Workout Image: " + workout.elapsedSeconds + " elapsed");
			ActiveWorkoutBackup.appendWorkoutData(getWorkout());
        	
			if(workout.snapshotArray.size() > 0) {
				ArrayList<WSnapshot> aryList = workout.snapshotArray;
				WSnapshot snapshot = aryList.get(aryList.size()-1);
				float paceInMetricPerMile = snapshot.getPace(workout.profile.isUnitOfMeasureStandard());
				float workoutPaceSeconds = workout.convertPaceToTimeInSeconds(paceInMetricPerMile);
				mVoiceTrigger.voiceAlertWorkoutPassedTimeThreshold(
						workout.elapsedSeconds,
						workout.getCurrBPMValueAsInt(), 
						(int)workout.getCaloriesForZonePreferenceValue(),
						(int)workoutPaceSeconds,
						workout.getSpeedValue(),
						workout.getAvgSpeedValue(), // average speed
						workout.getTotalDistanceValue(),
						workout.getRollingCaloriesPerMinuteValue(),  //calories per minute
						workout.isHRMUsedAndWorking(), 
						workout.profile.isUnitOfMeasureStandard()); 
			}
			
        }
		else {
			if (workout.inRecovery) {
				// recovery lasts two minutes
				if((System.currentTimeMillis() - workout.dateRecoveryStarted.getTime()) >= 120000L) {
					// The check runs once per tick, so recovery can end up to about a second after
					// the 120000 ms mark. endRecovery stops the workout and clears the listener,
					// so onDataUpdate below is skipped on this final tick.
					endRecovery();
				}
			}
		}
		
        if(listener != null) {
        	
        	DebugLog.i(TAG, "about to call listener.onDataUpdate()");
        	
        	/* we don't know what the user cares about, let them re-read the 
        	 * stats and figure it out, currently this will update UI
        	 */
        	listener.onDataUpdate();
        }

        if(recording && !pause) {
        	calcZones();
        }

	}

	public void calcZones() {
		calcHeartZones();
	}

	/**
	 * This will get called frequently during a workout. It determines what HR zone we are in and if we need to notify the HR voice alerts engine.
	 */
	public void calcHeartZones() {
		
		int bpm = (int)workout.currBPM;
		boolean bOtherZone = true;			// assume not in a legitimate zone to begin with
		TargetHeartZone currentTargetHeartZone = null;			// The legitimate target heart zone we're in this instant
		TargetHeartZoneSet heartZoneSet = workout.heartZoneSet;
		int numZones = heartZoneSet.getNum();
		boolean isStraddlingMultiHrZones = false;

		for(int i = 0; i < numZones; i++) {
			
			currentTargetHeartZone = heartZoneSet.getTargetHeartZone(i);
			int minBPM = workout.getZoneBPMRangeLow(currentTargetHeartZone);
			int maxBPM = workout.getZoneBPMRangeHigh(currentTargetHeartZone);
			
			if (bpm >= minBPM && bpm <= maxBPM) {
				bOtherZone = false;
				
				// figure out if the current BPM is graying up between zones or stays strictly black (in zone)
				isStraddlingMultiHrZones = workout.isBPMStraddlingZone(currentTargetHeartZone);
				// The first zone in set order that contains the BPM wins, so a later overlapping
				// zone is never picked.
				break;
			}
		}		
		
		// if we didn't halt early there is no curr zone
		if(bOtherZone) {
			currentTargetHeartZone = null;
			// This runs once per tick, so these counters count ticks. A dropped sensor's -1 is
			// below the set's minimum and counts as below zones.
			workout.timeInOtherZones++;
			if(bpm < heartZoneSet.getMinBPM()) {
				workout.timeInBelowZones++;
			}
			else {
				workout.timeInAboveZones++;
			}
		}
		
		// This should be efficient, otherwise, add a check to see that it's not already false
		if(!isStraddlingMultiHrZones) {
			haveAlertedOutOfZone = false;
		}
		
		// Only alert if we weren't straddling zones or haven't alerted yet
		if(!isStraddlingZones || !haveAlertedOutOfZone) {
			// Alerts are skipped only when the previous tick was straddling zones and an
			// out-of-zone alert had already been given.
			checkHeartAlarms(currentTargetHeartZone);
		}
		
		// Common housekeeping
		isStraddlingZones = isStraddlingMultiHrZones;
	}
	
	/**
	 * Make sure we know what zone we are in before running this
	 */
	public void checkHeartAlarms(TargetHeartZone currZS) {
		
		if(currZS != null) {
			// need to compare to old zone to see if we've changed zones
			if(currentZS != null) {
				// Zones are compared by reference, and an alert fires only on a change of zone. A
				// null zone clears currentZS, so coming back to the same zone alerts again.
				if(currentZS != currZS) {
					haveAlertedOutOfZone = mVoiceTrigger.voiceAlertTriggerWorkoutEnteredZone(currZS, getZoneNumber(currZS), currentZS, false);
				}				
			} else {
				// we need to set the curr zone
				haveAlertedOutOfZone = mVoiceTrigger.voiceAlertTriggerWorkoutEnteredZone(currZS, getZoneNumber(currZS), null, false);
			}
		}
		currentZS = currZS;
	}	
	
	public int getZoneNumber(TargetHeartZone zone) {
		int num = 1;
		int numZones = workout.heartZoneSet.getNum() ;
		for(int i = 0; i < numZones; i++) {
			if (zone.equals(workout.heartZoneSet.getTargetHeartZone(i))) {
				// There is no break, so the last matching index wins. Numbers are 1-based, and a
				// zone not in the set returns 1.
				num = i + 1;
			}
		}
		return num;
	}

    /**
	 * Occurs every second or so as we receive sensor data
	 * 
	 * @param item
	 */
	public void updateBPM(BPMItem item) {
		
		DebugLog.i(TAG, "paused: " + pause);
		
		// While paused, heart rate is dropped, except in recovery, where readings keep counting.
		if(pause && !workout.inRecovery) {
			return;
		}

		workout.currBPM = item.getDataValue();
		
		if(workout.inRecovery) {
			DebugLog.i(TAG, "updateBPM: inRecovery");
			// Recovery beats and reads are summed separately from the workout totals.
			workout.totalRecoveryBeats += workout.currBPM;
			workout.bpmRecoveryReadCount++;
			WSnapshot snapshot = this.getCurrentSnapshot();
			// Recovery snapshots carry seconds since recovery began, not workout elapsed time.
			snapshot.elapsedSeconds = (int)((System.currentTimeMillis() - workout.dateRecoveryStarted.getTime()) / 1000L);
			workout.aryRecoverySnapshots.add(snapshot);
			
			if(listener != null) {
				listener.onActiveWorkoutSnapshot(snapshot);
			}
		}
		else if(recording) {
			workout.totalBeats += workout.currBPM;
			workout.bpmReadCount++;
			if(workout.currBPM > workout.maxBPM) {
				workout.maxBPM = workout.currBPM;
			}
			// minBPM starts at 0, so the first reading always becomes the minimum
			if(workout.currBPM < workout.minBPM || workout.minBPM == 0) {
				workout.minBPM = workout.currBPM;
			}
		
			mVoiceTrigger.voiceAlertTriggerWorkoutAboveMaxHeartrate(workout.getCurrBPMValueAsInt());

			// Calculate difference in calories...
			int prevCalories = (int)workout.getCaloriesForZonePreferenceValue();
			workout.calcCalories();
			
			// Both values are whole calories, so the calorie-threshold alert sees the change
			// across this one reading.
			int deltaCalories = (int)workout.getCaloriesForZonePreferenceValue() - prevCalories;
			
			if(workout.snapshotArray.size() > 0) {				
				ArrayList<WSnapshot> aryList = workout.snapshotArray;
				WSnapshot snapshot = aryList.get(aryList.size()-1);
				float paceInMetricPerMile = snapshot.getPace(workout.profile.isUnitOfMeasureStandard());
				float workoutPaceSeconds = workout.convertPaceToTimeInSeconds(paceInMetricPerMile);
				mVoiceTrigger.voiceAlertWorkoutPassedCalorieThreshold(
						(int)prevCalories, 
						deltaCalories, 
						workout.getCurrBPMValueAsInt(), 
						workout.elapsedSeconds, 
						(int)workoutPaceSeconds,
						workout.getRollingCaloriesPerMinuteValue(),  //calories per minute
						workout.getSpeedValue(),
						workout.getAvgSpeedValue(), // average speed
						workout.getTotalDistanceValue(),
						workout.isHRMUsedAndWorking(), 
						workout.profile.isUnitOfMeasureStandard()); 
			}
		}
	}
	
	/**
	 * Occurs every second or so as we receive sensor data
	 * 
	 * @param item
	 */
	public void updateSensorSpeed(SpeedItem item) {
		
		// We're assuming that indoor workouts have no speed
		if (workout.isLocationIndoors()) {
			return;
		}
		
		if(workout.getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()) {
			
			// convert mph to min/mile or min/km
			updateFootPodSpeed(item);

		} else {
			
			updateBikeSpeed(item);
		}
	}
	
	public void updateBikeSpeed(SpeedItem item) {
		if(pause) {
			return;
		}

		workout.currMPH = item.getDataValue();

		// track a max
		if(recording && workout.currMPH > workout.maxspeed) {
			workout.maxspeed = workout.currMPH;
		}
	}
	
	/**
	 * Processes incoming sensor speed value for run/walk/hike workouts, called from updateSensorSpeed
	 */
	public void updateFootPodSpeed(SpeedItem item) {
		
		if(pause) {
			return;
		}

		float speedValueMph = item.getDataValue();	// passed in from sensor in mph
		
		if(speedValueMph == 0) {
			
			// avoid dividing by zero in the min/mile conversion
			workout.currMPH = 0;
			
		} else {
			
			// For foot pods, currMPH holds the converted pace, while maxspeed below keeps the raw
			// mph.
			workout.currMPH = (float)UnitsUtil.mphToMinutesPerMile(speedValueMph);
		}

		// track a max
		if(recording && speedValueMph > workout.maxspeed) {
			workout.maxspeed = speedValueMph;
		}
	}
	
	public void updateAltitude(float altitude) {
		if(pause) {
			return;
		}
		// Possible we'll get no altitude data...
		if (altitude != -999999.0F) {
			
			/*
			 * we set end to initial value so we have a triple in case we don't end up getting any more sensor data,
			 * also makes our avg calc easier if we need that
			 */
			workout.altitudeEnd = altitude;
			workout.altitudeCurrent = altitude;
			
			// -999999 marks missing altitude, both in the input and in start, max and min before
			// their first reading. Start, max and min track only while recording, while end and
			// current follow every reading.
			if(recording) {
				if(workout.altitudeStart == -999999.0F) {
					workout.altitudeStart = altitude;
				}
				if(workout.altitudeMax == -999999.0F || altitude > workout.altitudeMax) {
					workout.altitudeMax = altitude;
				}
				if(workout.altitudeMin == -999999.0F || altitude < workout.altitudeMin) {
					workout.altitudeMin = altitude;
				}
			}
		}
	}
	
	/**
	 * Called when we get a gps item. Not for bike distance
	 */
	public void updateDistance(float distanceValue) {
		// We're assuming that indoor workouts have no distance
		if (workout.isLocationIndoors()) {
			return;
		}
		
		if(recording) {
			
			// see if we need to trigger a voice splitthreshold feedback
			if(workout.snapshotArray.size() > 0) {
				// This compares the total before this increment with the increment itself, so the
				// total is updated only afterwards. Nothing fires until the first snapshot exists.
				mVoiceTrigger.voiceAlertWorkoutPassedDistanceThreshold(workout.distance, distanceValue);
				
				/** send a workout distance event */
				WorkoutEvent event = new WorkoutEvent();
				event.setEventType(WorkoutEvent.WorkoutEventType.WORKOUTDISTANCE);
				WorkoutManager.getInstance(context).processEvent(event);
			}

			workout.distance += distanceValue;

			// Distance auto laps are checked only here, after the new distance has been added.
			if (WorkoutProfile.getInstance(context, workout.workoutType).autoLapType() == 1) {
				checkForNewAutoLap();
			}

			workout.elapsedSecondsForReadingInterval = workout.elapsedSeconds;
		}
	}

	public void startNewLapWithLapType(int lapType) {
		
		WSplit split = new WSplit();

		split.type = lapType;
		
		float standardDistance = workout.getTotalDistanceValueInStandard();
		
		if (workout.getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()) {
			float totalFootpodDistance = standardDistance;
			split.setTotalFootpodDistance(totalFootpodDistance);
		}
		
		if (workout.isBike()) {
			float totalBikeSensorDistance = standardDistance;
			split.setTotalBikeSensorDistance(totalBikeSensorDistance);
		}
		
		float totalGPSDistance = standardDistance;
		split.setTotalGPSDistance(totalGPSDistance);
		
		int totalBeats = (int)workout.totalBeats;
		split.setTotalBeats(totalBeats);
		
		int bpmReadCount = (int)workout.bpmReadCount;
		split.setBpmReadCount(bpmReadCount);
		
		int totalSeconds = workout.elapsedSeconds;
		split.setTotalSeconds(totalSeconds);

		Location currentLocation = workout.currentCoordinate;
		if (currentLocation != null) {
			split.setLatitude(currentLocation.getLatitude());
			split.setLongitude(currentLocation.getLongitude());
		}
		
		DebugLog.i(TAG, String.format("NEW LAP: dist: %f, sec: %d", 
				standardDistance, totalSeconds));

		// The split holds running totals at the lap boundary, not per-lap amounts. It is added
		// before the alerts, so the popup's split number (splitsArray.size()) includes it and
		// counts from 1.
		workout.splitsArray.add(split);
		
		// lap type 4 shows no alerts
		if( lapType != 4 ) {
			showAlertsForSplit(split);
		}
		
		//then set new current split values
		workout.currentSplitDistance = 0f;
		workout.startTimeCurrentSplit = new Date();
		workout.elapsedSecondsCurrentSplit = 0;
	}
	
	public void showAlertsForSplit(WSplit split) {
		
		DebugLog.i(TAG, "showAlertsForSplit()");
		
		if(WorkoutProfile.getInstance(context, workout.workoutType).isLapVibrateAlertOn()) {
			SoundUtil.getInstance(context).playVibrate(2000L);
		}
		
		if(WorkoutProfile.getInstance(context, workout.workoutType).isLapChimeAlertOn()) {
			SoundUtil.getInstance(context).playInternalSound("Ping");
		}
		
		if(WorkoutProfile.getInstance(context, workout.workoutType).isLapPopupAlertOn()) {
			listener.showLapAlertForSplitNumber(workout.splitsArray.size(), this);
		}
	}

	/*
	 * autoLap types are 1 = by distance, 2 = by time
	 */
	public boolean checkForNewAutoLap() {
		DebugLog.i(TAG, "checkForNewAutoLap()");
		//first figure out distance and time for this split
		float currSplitDistance = workout.getCurrentLapDistanceValue();
		int currSplitDuration = workout.getCurrentLapDurationValue();
		//then check if either threshold has been reached
		float autoLapDistance = WorkoutProfile.getInstance(context, workout.workoutType).autoLapDistance();
		int autoLapDuration = WorkoutProfile.getInstance(context, workout.workoutType).autoLapDuration();
		
		// This puts the comparison below in kilometres for metric users and in miles otherwise.
		if(!workout.profile.isUnitOfMeasureStandard()) {
			currSplitDistance = (float)UnitsUtil.milesToKilometers((float)currSplitDistance);
		}
		
		DebugLog.i(TAG, "AutoLap curr split distance: " + currSplitDistance + "  and " + "AutoLap curr split duration: " + currSplitDuration);
		DebugLog.i(TAG, "AutoLapDistance: " + autoLapDistance + "  and " + "  AutoLapDuration: " + autoLapDuration);
		
		// At most one lap starts per call.
		if (WorkoutProfile.getInstance(context, workout.workoutType).autoLapType() == 1) {
            if (currSplitDistance >= autoLapDistance) {
                DebugLog.i(TAG, "Crossed auto-threshold distance.");
                startNewLapWithLapType(1);
                return true;
            }
        } 
        else if (WorkoutProfile.getInstance(context, workout.workoutType).autoLapType() == 2) {
        	if (currSplitDuration >= autoLapDuration) {
        		DebugLog.i(TAG, "Crossed auto-threshold duration.");
			    startNewLapWithLapType(2);
			    return true;
            }	
		}
		
		return false;
	}

	public boolean checkBPMSensor(BPMItem bpmItem) {
		if (bpmItem == null) {
			return false;
		}
		
		if(hasHeartRateTrialExpirationEnded) {
			DebugLog.i(TAG, "User's heart rate trial period has ended! Not collecting heart rate.");
			return false;
		}
		
		ActiveSensor activeSensor = bpmItem.getSensor();
		// The trial applies only when sensors aren't enabled for the account. Once 300 seconds of
		// workout time pass, the sensor is marked dropped, and the check above refuses every later
		// heart-rate item.
		if (shouldCheckActivityHeartRateTrialExpiration && !hasHeartRateTrialExpirationEnded &&
				workout.getElapsedSeconds() >= HEART_RATE_SENSOR_TRIAL_EXPIRATION_SECONDS)  
		{
			DebugLog.i(TAG, "Heart rate trial has reached 5 minutes. Setting sensor connection dropped!");
			Toast.makeText(context, 
					"Heart Rate Trial has reached 5 minutes. Please upgrade to have permanent access to heart rate.", Toast.LENGTH_LONG).show();
			mVoiceTrigger.voiceAlertTriggerHeartRateTrialEnded();
			activeSensor.setConnectionDropped(true);
			hasHeartRateTrialExpirationEnded = true;
			
			return false;
		}
		
		float bpmData = bpmItem.getDataValue();
		if (bpmData > 0f) {
			// A reconnect is announced only if a valid reading came earlier in this workout. All
			// sensors start marked dropped, so the first connection after start stays silent.
			if(listener != null && activeSensor.hasConnectionDropped() && BPMWasRecvd) {
				listener.reestablishedConnectionDuringWorkout();
				mVoiceTrigger.voiceAlertTriggerSensorReconnected();
			}
			BPMRecvd = true;
			activeSensor.setConnectionDropped(false);
			float BPM_SENSOR_MAX_READ = 240.0F;		// BPM data is limited to 240
			// In case the sensor pumps non-sense data
			if(bpmItem.getDataValue() > BPM_SENSOR_MAX_READ) {
				// Readings above 240 are replaced by the previous good value, or by 240 when there
				// is none yet.
				bpmItem.setDataValue(lastBPMItem != null ? lastBPMItem.getDataValue() : BPM_SENSOR_MAX_READ);
			}
			
			updateBPM(bpmItem);
			lastBPMItem = bpmItem;
			BPMMissed = 0;
			BPMWasRecvd = true;
			return true;
		}
		BPMMissed++;
		// If there has been no good reading yet, the first missed item becomes lastBPMItem, so the
		// replays below may carry a zero or negative value.
		if (lastBPMItem == null) {
			lastBPMItem = bpmItem;
		}
		// Misses are counted in a row. The last item is replayed on the 3rd and 6th miss, and from
		// the 9th on the heart rate reads -1.
		if(BPMMissed == SENSOR_MISSED_FIRST) {
			DebugLog.i(TAG, "checkBPMSensor, SENSOR_MISSED_FIRST, using last bpm item");
			updateBPM(lastBPMItem);
		}
		else if(BPMMissed == SENSOR_MISSED_SECOND) {
			DebugLog.i(TAG, "checkBPMSensor, SENSOR_MISSED_SECOND, using last bpm item");
			updateBPM(lastBPMItem);
		}
		else if(BPMMissed >= SENSOR_MISSED_THIRD) {
			DebugLog.i(TAG, "checkBPMSensor, SENSOR_MISSED_THIRD, setting curr bpm to -1");
			workout.currBPM = -1;
			if (listener != null) {
				// Loss is reported and a reconnect requested only on the change to dropped, not on
				// every further miss.
				if(!activeSensor.hasConnectionDropped()) {
					listener.lostConnectionDuringWorkout(activeSensor);
					sensorService.reconnectLostSensor(activeSensor);
					mVoiceTrigger.voiceAlertTriggerSensorDisconnected();
				}
			}
			activeSensor.setConnectionDropped(true);
		}
		return false;
	}
	
	public boolean checkSpeedSensor(SpeedItem sensItem) {
		// A null item, or a speed that isn't positive (NaN included), takes this branch. Only
		// positive speeds reach the update below.
		if(sensItem == null || !(sensItem.getDataValue() > 0.0F)) {
			if(sensItem != null) {
				ActiveSensor sensor = sensItem.getSensor();

				if(workout.isLocationIndoors()) {
					return false;
				}

				// Zero speed means the sensor is alive and the user is standing still, so the miss
				// count is reset instead of raised.
				if(sensItem.getDataValue() == 0f) {

					DebugLog.i(TAG, "checkSpeedSensor, speed item is zero");

					workout.currMPH = 0f;

					speedMissed = 0;
					speedRecvd = true;
					sensor.setConnectionDropped(false);
				}
				else {
					
					// Negative readings that come before any good reading are ignored and not
					// counted as misses.
					if(lastSpeedItem == null) {
						return false;
					}
					
					speedMissed++;
					
					if(speedMissed == SENSOR_MISSED_FIRST) {
						DebugLog.i(TAG, "checkSpeedSensor, SENSOR_MISSED_FIRST, using last speed item");
						updateSensorSpeed(lastSpeedItem);
					}
					else {
						// From the 4th miss on, the sensor is marked dropped. The 6th miss replays
						// the last speed, and the 9th onward sets -1.
						sensor.setConnectionDropped(true);
						if(speedMissed == SENSOR_MISSED_SECOND) {
							DebugLog.i(TAG, "checkSpeedSensor, SENSOR_MISSED_SECOND, using last speed item");
							updateSensorSpeed(lastSpeedItem);
						}
						else if(speedMissed >= SENSOR_MISSED_THIRD) {
							DebugLog.i(TAG, "checkSpeedSensor, SENSOR_MISSED_THIRD, setting currMPH to -1");
							workout.currMPH = -1f;
						}
					}
				}
			}
			return false;
		}
		
		speedRecvd = true;
		sensItem.getSensor().setConnectionDropped(false);
		
		DebugLog.i(TAG, String.format("checkSpeedSensor, speed is %f", sensItem.getDataValue()));
		updateSensorSpeed(sensItem);
		lastSpeedItem = sensItem;
		speedMissed = 0;
		speedWasRecvd = true;
		
		return true;
	}
	
	public boolean checkLocationAndSensor(LocationItem locationItem) {
		
		// An item is rejected only when it has neither a positive distance nor a valid coordinate.
		// A fix with a coordinate but zero distance still passes.
		if(locationItem == null || (!(locationItem.getDataValue() > 0.0F) && !locationItem.isValidCoordinate())) {
			if(locationItem != null) {
				// Zero distance counts as a live sensor with no movement. Any other rejected value
				// counts as a miss.
				if(locationItem.getDataValue() == 0) {
					distanceRecvd = true;
				}
				else {
					distanceMissed++;
				}
			}
			return false;
		}

		ActiveSensor sensor = locationItem.getSensor();
		sensor.setConnectionDropped(false);

		distanceRecvd = true;
		
		// Indoors, only the first fix is used. It sets currentCoordinate and can start the weather
		// request, while later indoor fixes leave distance, position and altitude alone.
		if(!workout.isLocationIndoors() || workout.currentCoordinate == null) {
			if(locationItem.isDistanceActive()) {
				float distance = locationItem.getDataValue();
				DebugLog.d(TAG, "Adding Distance from GPS: " + distance);
				updateDistance(distance);
			}
			
			workout.currentCoordinate = locationItem.getCurrentCoordinate();
			// This is called on every fix. requestWeather itself limits when a fetch starts.
			requestWeather(workout.currentCoordinate);
			
			float elevMoving = locationItem.altitudeInFeetAboveSeaLevel;		// This is average over window
			float elevConstant = UnitsUtil.metersToFeet((float)workout.currentCoordinate.getAltitude());
			
			// fall back to the coordinate's altitude when there is no averaged elevation
			float finalAltitude = Float.isNaN(elevMoving) ? elevConstant : elevMoving;
			updateAltitude(finalAltitude);
			
			DebugLog.i("ActiveWorkout", "Elevation averaged over window: " + finalAltitude);
			DebugLog.i("ActiveWorkout", "Elevation from coordinate: " + elevConstant);

			distanceMissed = 0;
			distanceWasRecvd = true;
		}
		
		return true;
	}

	/**
	 * True once SENSOR_MISSED_GPS or more speed packets have been missed
	 * @return
	 */
	public boolean haveMissedMaximumGPSPackets()
	{
		boolean skip = false;
		
		if (speedMissed >= SENSOR_MISSED_GPS) 
		{
			skip = true;
			DebugLog.i(TAG, "haveMissedMaximumGPSPackets: missed max bikespeed packets and we use GPS sensor for bike speed");
		}
		DebugLog.i(TAG, "haveMissedMaximumGPSPackets: " + skip);
		return skip;
	}
	
	/**
	 * Raises the accuracy filter to require a higher tolerance of GPS deviation. This should be called after enough packets have been missed
	 */
	public void raiseGPSAccuracyFilter() {
		sensorService.raiseGPSAccuracyFilter();
	}

	/**
	 * Sets the accuracy filter with the specified value.
	 * @param accuracy
	 */
	public void setGPSAccuracyFilter(int accuracy) {
		sensorService.setGPSAccuracyFilter(accuracy);
	}
	
	/**
	 * Buffers a 'Workout Started' voice alert
	 */
	public void setWorkoutStarted() {
		// empty the voice queue
		VoiceFeedback.getInstance(context).cancelAll();
		mVoiceTrigger.voiceAlertTriggerWorkoutStarted(false);
	}
	
	public boolean isActive() 
	{
		// This is true from startWorkoutWithListener until stopWorkout or cancelWorkout.
		return timer != null;
	}
	
	/**
	 * Calls the workout's initWorkoutStart function
	 */
	public void initWorkoutStart() {
		workout.initWorkoutStart();
	}
	
	public void initVoiceTrigger() {
		mVoiceTrigger = new VoiceTrigger(context, this);
	}
	
	public VoiceTrigger getVoiceTrigger() {
		return mVoiceTrigger;
	}

	public void voiceTriggerSettingsChanged() {
		mVoiceTrigger.voiceSettingChanged();
	}
	
	public boolean isQuickStart( ) {
		return isQuickStart;
	}

	/**
	 * Tells whether a GPS sensor is used in this workout
	 * @return
	 */
	public boolean isGPSOnlyWorkout()
	{
		return (activeSensors.getGPSSensor() != null);
	}
	
	public boolean isHeartSensorUsedInWorkout()
	{
		return (activeSensors.getHeartSensor() != null);
	}

	public void recordAndAddSnapshot() {
		WSnapshot snapshot = getCurrentSnapshot();
		if(listener != null) {
			listener.onActiveWorkoutSnapshot(snapshot);
		}
		addSnapshot(snapshot);
	}
	
	/**
	 * appends a snapshot object to the workout's snapshot list
	 * @param snapshot
	 */
	public void addSnapshot(WSnapshot snapshot) {
		workout.snapshotArray.add(snapshot);
	}

	/**
	 * Get the current snapshot
	 * @return
	 */
	public WSnapshot getCurrentSnapshot() {
		
		// -91 and -181 lie outside valid latitude and longitude, marking a snapshot with no
		// position.
		double workoutLatitude = -91.0;
		double workoutLongitude = -181.0;
		
		Location geo = workout.getCurrentCoordinate();
		
		if(geo != null) {
			workoutLatitude = geo.getLatitude();
			workoutLongitude = geo.getLongitude();
		}
		
		return new WSnapshot(workout.currBPM, workout.distance, workout.currMPH, workout.calories, workoutLatitude, workoutLongitude, workout.elapsedSeconds, workout.altitudeCurrent);
	}
	
	/**
	 * Builds the current live tracking data
	 * @return
	 */
	public JSONObject getLiveTrackingCurrentSnapshot() {
		JSONObject discreteData = new JSONObject();
		int valueInt = 0;
		/*
		 * The discrete set of data we need to generate is elapsed, energy, bpm, speed, distance, location coords (lat/long), altitude
		 */
		valueInt = workout.getElapsedSeconds();
		// Negative values are left out, such as the -1 heart rate or speed set when a sensor
		// drops.
		if (valueInt >= 0) {
			JSONUtils.put(discreteData, "elapsed", valueInt);
		}
		valueInt = (int)workout.getCaloriesValue();
		if (valueInt >= 0) {
			JSONUtils.put(discreteData, "kcal", valueInt);
		}
		valueInt = workout.getCurrBPMValueAsInt();
		if (valueInt >= 0) {
			JSONUtils.put(discreteData, "bpm", valueInt);
		}
		
		float valueFloat = workout.getSpeedValueForceSpeed();
		if (valueFloat >= 0) {
			JSONUtils.put(discreteData, "speed", valueFloat);
		}
		valueFloat = workout.getTotalDistanceValueInStandard();
		if (valueFloat >= 0) {
			JSONUtils.put(discreteData, "dist", valueFloat);
		}
		
		if (workout.getCurrentCoordinate() != null) {
			double valueDouble = workout.getCurrentCoordinate().getLatitude();
			if (valueDouble != -91.0) {
				JSONUtils.put(discreteData, "lat", valueDouble);
			}
			valueDouble = workout.getCurrentCoordinate().getLongitude();
			if (valueDouble != -181.0) {
				// Longitude is sent as a string, while latitude is sent as a number.
				JSONUtils.put(discreteData, "lon", String.valueOf(valueDouble));
			}

			valueDouble = workout.getAltitudeCurrentValue();
			if(valueDouble != -999999.0) {
				JSONUtils.put(discreteData, "alt", valueDouble);
			}
		}
		return discreteData;
	}

	// The information that we need to send before we send a set of snapshots
	public JSONObject getLiveTrackingStartPayload() {
		JSONObject dataObject = new JSONObject();

		// We need to get:
		//	Activity type String
		//	Metric String
		//	MaxHR Int
		//	HRZones Array of Ints
		
		JSONUtils.put(dataObject, "activity_type", workout.getWorkoutType());
		JSONUtils.put(dataObject, "is_metric", !Profile.getInstance(context).isUnitOfMeasureStandard());
		JSONUtils.put(dataObject, "maxhr", Profile.getInstance(context).getHeartRateMaxInt());
		
		TargetHeartZoneSet zoneSet = workout.getTargetHeartZoneSet();
		if (zoneSet != null) {
			JSONArray jArray = new JSONArray();
			int numZones = zoneSet.getNum();
			for (int i = 0; i < numZones; i++) {
				TargetHeartZone zone = zoneSet.getTargetHeartZone(i);
				
				// This falls back to the zone number when the zone has no name.
				String zoneName = zone.getName() == null ? zone.getZoneNumber() : zone.getName();
				try {
					JSONArray valueArray = new JSONArray();
					
					valueArray.put(0, (int)zone.getMinBPM());		// explicit conversion into int
					valueArray.put(1, (int)zone.getMaxBPM());
					
					JSONObject jObject = new JSONObject();
					JSONUtils.put(jObject, zoneName, valueArray);
					jArray.put(jObject);					
				} catch (JSONException e) {
					// A zone that fails to convert is skipped, and the rest are still sent.
					continue;
				}
			}
			JSONUtils.put(dataObject, "heartzones", jArray);
		}
		
		return dataObject;
	}

	public LiveActivityTracker.LiveTrackingStatus getLiveTrackingCurrentStatus() {
		LiveActivityTracker.LiveTrackingStatus status = LiveActivityTracker.LiveTrackingStatus.Active;
		
		status = isWorkoutPaused() ? LiveActivityTracker.LiveTrackingStatus.Paused : status;
		// Recovery takes precedence over paused when both hold.
		status = isInRecovery() ? LiveActivityTracker.LiveTrackingStatus.Recovery : status;
		return status;
	}
	
	public Workout getWorkout() {
		return workout;
	}
	
	public boolean isRecording() {
		return recording;
	}
	
	@Override
	public void onBeginDataReceived() {
		// Only the heart rate and distance flags start each batch false, and speedRecvd is not
		// reset here.
		DebugLog.i(TAG, "onBeginDataReceive() called");
        //reset data for packet received status
        BPMRecvd = false;
        distanceRecvd = false;
	}

	@Override
	public void onDataReceived(DeviceItem item) {

		DebugLog.i(TAG, "onDataReceived() called");

		// During recovery, only heart-rate items are processed.
		if(workout.inRecovery && !(item instanceof BPMItem)) {
			return;
		}

		if(item instanceof BPMItem) {
			checkBPMSensor((BPMItem)item);
		}
		else if(item  instanceof LocationItem) {
			checkLocationAndSensor((LocationItem)item);
		}
		else if(item instanceof SpeedItem) {
			checkSpeedSensor((SpeedItem)item);
		}
	}

	@Override
	public void onEndDataReceived() {

		DebugLog.i(TAG, "onEndDataReceived() called");

		if(!workout.inRecovery) {
			// While recording, each sensor batch adds one snapshot. Otherwise the listener gets a
			// preview that is not stored.
			if(recording) {
				recordAndAddSnapshot();
			}
			else if(listener != null) {
				listener.onActiveWorkoutSnapshot(getCurrentSnapshot());
			}
			
			// Whenever four or more speed packets have been missed, the GPS filter is raised and
			// all three miss counters go back to zero, heart rate and distance included.
			if(haveMissedMaximumGPSPackets()) {
				DebugLog.i(TAG, "max GPS packets missed, raising accuracy filter and resetting missedpacketcounters");
				raiseGPSAccuracyFilter();
				resetMissedPacketCounters();
			}			
		}
	}

	/**
	 * Notifies the listener that sensor configuration is complete
	 */
	public void sensorConfigurationComplete() {
		DebugLog.i(TAG, "ActiveWorkout calling sensor config complete");
		if(listener != null) {
			listener.sensorConfigurationComplete();
		}
	}
	
	/**
	 * Passes the troubleshooter to the listener and collects the problem sensors for a later retry
	 * @param sensorTroubleshooter
	 */
	public void troubleshootSensors(SensorTroubleshooter sensorTroubleshooter)
	{
		if(listener != null)
		{
			listener.troubleshootSensors(sensorTroubleshooter);
		}
		// The list is rebuilt on each call, so retrySensors uses only the sensors from the latest
		// troubleshooting.
		problemSensors = new ArrayList<ActiveSensor>();
		ArrayList<ActiveSensor> arySensors = activeSensors.getActiveSensors();
		for(ActiveSensor sensor : arySensors) {
			if(sensorTroubleshooter.isBPMError() && sensor.getType() == 1) {
				problemSensors.add(sensor);
			}
			
			if(sensorTroubleshooter.isLocationError() && sensor.getType() == 7) {
				problemSensors.add(sensor);
			}
		}
	}
	
	/**
	 * Useful for inspecting errors during startup and returning errors
	 * @return
	 */
	public ArrayList<ActiveSensor> getActiveSensors() {		
		return activeSensors.getActiveSensors();
	}
	
	/**
	 * Retries the problem sensors so the dialog doesn't have to know about the SensorService
	 * @return
	 */
	public int retrySensors() {
		int code = sensorService.retrySensors(problemSensors);
		
		return code;
	}
	
	/**
	 * Adds sensors to be used in the workout
	 */
	public void buildActiveSensorsForWorkout() {
		// Sensors are built once per object. Every start marks them all dropped, so each one must
		// deliver a valid reading to count as connected.
		if(activeSensors == null) {
			activeSensors = new ActiveSensors(context, workout.workoutType);
			activeSensors.build();
		}
		activeSensors.setAllSensorsToDropped();
	}
	
	/**
	 * Weather at the workout location, fetched during the workout and saved with it.
	 */
	private boolean hasWeather; 
	private int temperature;
	private int statusIcon;
	private int weatherStatus;
	private boolean weatherTaskActive;
	private int retryCount;
	
	public boolean hasWeather() {
		return hasWeather;
	}
	
	public int getTemperature() {
		return temperature;
	}
	
	public int getWeatherIcon() {
		return statusIcon;
	}
	
	private void requestWeather(Location gpsLocation) {
		if(gpsLocation == null) {
			return;
		}
		
		// At most three fetches are made, one at a time, and a fix that arrives while one is
		// running is ignored.
		if (!hasWeather && retryCount < 3 && !weatherTaskActive) {
			retryCount++;
	        weatherTaskActive = true;
	        final double latitude = gpsLocation.getLatitude();
			final double longitude = gpsLocation.getLongitude();
			Thread task = new Thread(new Runnable() {
	            
	            @Override
	            public void run() {
	                try {
	                	WorkoutPrepare.Weather currentWeather = WorkoutPrepare.getWeather(latitude, longitude);
	                	DebugLog.i(TAG, "weather: "+currentWeather);
	                	// A temperature of -9999 means no usable weather for this location, so
	                	// retries stop.
	                	if (currentWeather.getTemperature() == -9999) {
	                		//invalid weather data;
	                		retryCount = 3;	// invalid location. 
	                	} else {
		                	temperature = currentWeather.getTemperature();
		                	weatherStatus = currentWeather.getStatus();
		    				statusIcon = currentWeather.getWeatherIcon();
		    				hasWeather = true;
	                	}	                	
	                } catch (Exception e) {
	                    e.printStackTrace();
	                } finally {
	                    // This is cleared even on failure, so a later fix can retry while attempts
	                    // remain.
	                    weatherTaskActive = false;
	                }
	            }          
	        });
			task.start();
		}
	}
	
	private void saveWeatherDetail() {
		// Weather reaches the workout only if a fetch succeeded before stopping.
		if (hasWeather()) {
			workout.weatherTemperature = temperature;
			workout.weatherStatus = weatherStatus;
			if (workout.notes == null) {
				WorkoutNotes notes = new WorkoutNotes();
				workout.notes = notes;
			}
			workout.notes.weather = weatherStatus;
		}
	}

	public interface ActiveWorkoutListener {
		public void onActiveWorkoutSnapshot(WSnapshot currSnapshot);
		public void onBeginRecovery();
		public void onEndRecovery();
		public void onSpeedZero();				// speed is zero because user isn't moving
		public void onSpeedResume();
		
		public void onDataUpdate();
		
		public void sensorConfigurationComplete();
		
		public void lostConnectionDuringWorkout(ActiveSensor sensor);
		public void reestablishedConnectionDuringWorkout();
		public void sensorsNeverConnectedForWorkout();
		
		public void troubleshootSensors(SensorTroubleshooter sensorTroubleshooter);
		public void showLapAlertForSplitNumber(int splitNumber, ActiveWorkout activeWorkout);
	}

	public void setGPSSmoothingWindow(int pixels) {
		
	}
}
