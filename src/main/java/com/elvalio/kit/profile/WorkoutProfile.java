/*
 * Keeps voice feedback and auto-lap settings in an Android SharedPreferences file chosen by
 * workout type, and turns the stored text labels into numbers for callers. getInstance builds a
 * new object on each call. The constructor picks the file from the type id, then seeds the
 * calorie, time and distance triggers if none of them exist yet. The setters for the three
 * triggers and the voice type pass through setProfileChangedIfValuesDifferent. Only between
 * beginTrackingProfileDataChanges and endTrackingProfileDataChanges does that method stamp a UTC
 * change date, which hasProfileDataChangedSinceSyncDate compares with a last sync date.
 * getProfileDataForSync and updateProfileDataFromSync move the three trigger labels to and from
 * JSON.
 */
package com.elvalio.kit.profile;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

import java.util.Date;

import org.json.JSONObject;

public class WorkoutProfile {
	private static final String TAG = "VoiceProfile";
	
	public static final String WORKOUT_PREFERENCES_RUN = "digifit_voice_prefs_run_file";
    public static final String WORKOUT_PREFERENCES_CARDIO ="digifit_voice_prefs_cardio_file";
    public static final String WORKOUT_PREFERENCES_BIKE = "digifit_voice_prefs_bike_file";
    public static final String WORKOUT_PREFERENCES_OTHER = "digifit_voice_prefs_other_file";
    public static final String WORKOUT_PREFERENCES_HIKE = "digifit_voice_prefs_hike_file";
    public static final String WORKOUT_PREFERENCES_WALK = "digifit_voice_prefs_walk_file";
    public static final String WORKOUT_PREFERENCES_SPIN = "digifit_voice_prefs_walk_file";

	/**
	 * Backing file, chosen once in the constructor; every getter and setter reads or commits
	 * through it, so two instances for the same type share stored data but not the tracking flag.
	 */
	private SharedPreferences sp;
	/**
	 * Assigned as a side effect of getStringForWorkoutType rather than directly by the
	 * constructor; init and getAutoLapDistance read it.
	 */
	private int workoutType;
	
	/**
	 * Holds the most recently built instance; getInstance overwrites it on every call and clear
	 * sets it to null, and clear does nothing while it is already null.
	 */
	private static WorkoutProfile profile;

	//Tracking changes...
	boolean isTrackingProfileChanges;	

	private WorkoutProfile(Context ctx, int workoutType) {
		// The file lookup must run before init because it is what sets workoutType, which init
		// needs to choose the seeded defaults.
		this.sp = ctx.getSharedPreferences(getStringForWorkoutType(workoutType), Context.MODE_PRIVATE);
		init();
	}

	public static WorkoutProfile getInstance(Context ctx, int workoutType) {
		// Always constructs a fresh instance, so change tracking starts off and init runs again,
		// seeding only if the trigger keys are absent.
		profile = new WorkoutProfile(ctx, workoutType);
		return profile;
	}
	
	/**
	 * Maps a raw type id to a preferences file name and records the id in workoutType. Listed ids
	 * map to fixed names, for example 128 gives the run file; any other id is looked up as a
	 * workout type definition and named from its title id plus "_workout_profile", and an id with
	 * no definition logs an error and falls back to the other file.
	 */
	public String getStringForWorkoutType(int type) {
		String name = WORKOUT_PREFERENCES_OTHER;
		workoutType = type;
		// raw workout type ids
		switch (type) {
			case 1:
				name = WORKOUT_PREFERENCES_CARDIO;
				break;
			case 2:
				name = WORKOUT_PREFERENCES_BIKE;
				break;
			case 128:
				name = WORKOUT_PREFERENCES_RUN;
				break;
			case 512:
				name = WORKOUT_PREFERENCES_HIKE;
				break;
			case 256:
				name = WORKOUT_PREFERENCES_WALK;
				break;
			case 1024:
				name = WORKOUT_PREFERENCES_OTHER;
				break;
			case 4:
				name = WORKOUT_PREFERENCES_SPIN;
				break;
			default:
				// look up the workout type definition
				WorkoutTypeDef workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinition(type, 0);
				if(workoutTypeDef != null){
					name = workoutTypeDef.getTitleId() + "_workout_profile";
				}else {
					DebugLog.e(TAG, "workout type did not exist: " + type);
					name = WORKOUT_PREFERENCES_OTHER;
				}
				break;
		}
		return name;
	}

	/**
	 * Seeds the three triggers only when all of them are missing, so a file holding any one of
	 * them is left as it is. A new instance is not yet tracking changes, so these writes never
	 * stamp a change date.
	 */
	private void init(){
		// intitialize values
		// if first time install, or SharedPrefs file was cleared...
		if ((getStringValueForKey(TPREF_CALORIES)==null) && (getStringValueForKey(TPREF_ELAPSED_TIME)==null) && (getStringValueForKey(TPREF_DISTANCE)==null)) {

			WorkoutTypeDef workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinition(workoutType, 0);
			// With no definition nothing is written, and the getters fall back to their own
			// defaults: "100 Calories", "5 Minutes" and "1 Mile".
			if(workoutTypeDef == null){
				DebugLog.e(TAG, "workout type did not exist: " + workoutType);
				return;
			}
			
			// indoors only: time trigger instead of distance
			if (workoutTypeDef.isWorkoutTypeDefinitionIndoorsOnly()) {
				
				// Indoor workouts get only a five-minute time trigger; "Off" matches no label in
				// the converters below, so the calorie and distance triggers convert to 0.
				setCalories("Off");
				setElapsedTime(TPREF_TIMETRIGGER_5MIN);
				setDistance("Off");
			
			} else if(workoutTypeDef.usesLocomotionWheels()){
				// wheeled workouts use a longer distance
				setCalories("Off");
				// Wheeled workouts get a "5 Mile" distance trigger, which
				// getDistanceTriggerFraction turns into 5.0; the remaining workouts get "1 Mile",
				// which converts to 1.0.
				setElapsedTime("Off");
				setDistance(TPREF_DISTANCETRIGGER_FIVE_MILE);
			} else {
				setCalories("Off");
				setElapsedTime("Off");
				setDistance(TPREF_DISTANCETRIGGER_MILE);
			}
		}
	}

	// setting profile to null will allow it to get garbage collected
	public void clear() {

		// Acts only while the static reference is set. It drops that reference and erases every
		// key in this instance's file, so the next constructor for this type finds no triggers and
		// seeds them again.
		if(profile != null)
		{
			this.profile = null;
			
			SharedPreferences.Editor editor = sp.edit();
			editor.clear();
			editor.commit();
		}
	}

	public static final String TPREF_PROFILE_CHANGED = "vProfileChanged";
	/**
	 * A stored flag kept apart from the change-date tracking; it reads false until
	 * setVoiceProfileChanged writes it.
	 */
	public boolean isVoiceProfileChanged(){
		return sp.getBoolean(TPREF_PROFILE_CHANGED, false);
	}

	public void setVoiceProfileChanged(boolean b){
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(TPREF_PROFILE_CHANGED, b);
		editor.commit();
	}

	/**
	 * Writes the key that isMasterSwitchOn reads, which reports true while the key is unset.
	 */
	public void setMasterSwitchOnOff(boolean val)
	{
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(TPREF_MASTER_ONOFF, val);
		editor.commit();
	}


	public static final String TPREF_VOICE_TYPE = "voiceType";

	public String getVoiceType() {
		String voiceType =  getStringValueForKey(TPREF_VOICE_TYPE);
		//set default
		if (voiceType == null) {
			voiceType = "Female";
		}

		return voiceType;
	}

	public void setVoiceType(String val) {
		// Compares against the effective value, default included, so storing "Female" into a file
		// without a voice type counts as no change.
		setProfileChangedIfValuesDifferent(getVoiceType(), val);
		setStringValueForKey(TPREF_VOICE_TYPE, val);
	}

	public static final String TPREF_CALORIES = "caloriesList";

	public String getCalories() {
		String calories = getStringValueForKey(TPREF_CALORIES);
		//set default
		if (calories == null) {
			calories = TPREF_CALORIESTRIGGER_100;
		}
		return calories;
	}

	public void setCalories(String val) {
		// As in the other tracked setters, the comparison runs before the write and goes through
		// the getter, so writing the default, such as "100 Calories", into an unset key records no
		// change.
		setProfileChangedIfValuesDifferent(getCalories(), val);
		setStringValueForKey(TPREF_CALORIES, val);
	}

	public static final String TPREF_ELAPSED_TIME = "elapsedTime";

	public String getElapsedTime() {
		String elapsedTime = getStringValueForKey(TPREF_ELAPSED_TIME);
		//set default
		if (elapsedTime == null) {
			elapsedTime = TPREF_TIMETRIGGER_5MIN;
		}
		return elapsedTime;
	}

	public void setElapsedTime(String val) {
		setProfileChangedIfValuesDifferent(getElapsedTime(), val);
		setStringValueForKey(TPREF_ELAPSED_TIME, val);
	}

	public static final String TPREF_DISTANCE = "distanceList";

	public String getDistance() {
		String distance = getStringValueForKey(TPREF_DISTANCE);
		//set default
		if (distance == null) {
			distance = TPREF_DISTANCETRIGGER_MILE;
		}
		return distance;
	}

	public void setDistance(String val) {
		setProfileChangedIfValuesDifferent(getDistance(), val);
		setStringValueForKey(TPREF_DISTANCE, val);
	}


	/**
	 * Converts the stored calorie label into a count by exact string match; "Off", an unknown
	 * synced string or any other label gives 0.
	 */
	public int getCalorieTrigger()
	{
		int triggerValue = 0;
		String calTrigger = getCalories();
		if(calTrigger.equals(TPREF_CALORIESTRIGGER_50))
		{
			triggerValue = 50;
		}else if(calTrigger.equals(TPREF_CALORIESTRIGGER_100))
		{
			triggerValue = 100;
		}else if(calTrigger.equals(TPREF_CALORIESTRIGGER_200))
		{
			triggerValue = 200;
		}else if(calTrigger.equals(TPREF_CALORIESTRIGGER_500))
		{
			triggerValue = 500;
		}else if(calTrigger.equals(TPREF_CALORIESTRIGGER_1000))
		{
			triggerValue = 1000;
		}

		return triggerValue;
	}

	/**
	 * Returns the time trigger in seconds, for example "10 Minutes" gives 600; "Off" or any
	 * unmatched label gives 0.
	 */
	public int getTimeTriggerInSeconds()
	{
		int triggerInSeconds = 0;
		String timeTrigger = getElapsedTime();
		if(timeTrigger.equals(TPREF_TIMETRIGGER_1MIN))
		{
			triggerInSeconds = 60;
		}else if(timeTrigger.equals(TPREF_TIMETRIGGER_2MIN))
		{
			triggerInSeconds = 120;
		}else if(timeTrigger.equals(TPREF_TIMETRIGGER_3MIN))
		{
			triggerInSeconds = 180;
		}else if(timeTrigger.equals(TPREF_TIMETRIGGER_5MIN))
		{
			triggerInSeconds = 300;
		}else if(timeTrigger.equals(TPREF_TIMETRIGGER_10MIN))
		{
			triggerInSeconds = 600;
		}else if(timeTrigger.equals(TPREF_TIMETRIGGER_15MIN))
		{
			triggerInSeconds = 900;
		}else if(timeTrigger.equals(TPREF_TIMETRIGGER_20MIN))
		{
			triggerInSeconds = 1200;
		}else if(timeTrigger.equals(TPREF_TIMETRIGGER_30MIN))
		{
			triggerInSeconds = 1800;
		}else if(timeTrigger.equals(TPREF_TIMETRIGGER_1HOUR))
		{
			triggerInSeconds = 3600;
		}

		return triggerInSeconds;
	}


	/**
	 * Mile and Km labels of the same size map to the same number, so the result carries no unit:
	 * "1/4 Km" and "1/4 Mile" both give 0.25. Unmatched labels such as "Off" give 0.0.
	 */
	public float getDistanceTriggerFraction()
	{
		float distTrigger = 0.0f;
		String distTriggerStr = getDistance();

		if(distTriggerStr.equals(TPREF_DISTANCETRIGGER_EIGHTHMILE) || distTriggerStr.equals(TPREF_DISTANCETRIGGER_EIGHTHKM))
		{ 
			distTrigger = 0.125f;
		}else if(distTriggerStr.equals(TPREF_DISTANCETRIGGER_QUARTERMILE) || distTriggerStr.equals(TPREF_DISTANCETRIGGER_QUARTERKM))
		{
			distTrigger = 0.25f;
		}else if(distTriggerStr.equals(TPREF_DISTANCETRIGGER_HALFMILE) || distTriggerStr.equals(TPREF_DISTANCETRIGGER_HALFKM))
		{
			distTrigger = 0.5f;
		}else if(distTriggerStr.equals(TPREF_DISTANCETRIGGER_THREEQUARTERMILE) || distTriggerStr.equals(TPREF_DISTANCETRIGGER_THREEQUARTERKM))
		{
			distTrigger = 0.75f;
		}else if(distTriggerStr.equals(TPREF_DISTANCETRIGGER_MILE) || distTriggerStr.equals(TPREF_DISTANCETRIGGER_KM))
		{
			distTrigger = 1.0f;
		}else if(distTriggerStr.equals(TPREF_DISTANCETRIGGER_TWO_MILE) || distTriggerStr.equals(TPREF_DISTANCETRIGGER_TWO_KM))
		{
			distTrigger = 2.0f;
		}else if(distTriggerStr.equals(TPREF_DISTANCETRIGGER_THREE_MILE) || distTriggerStr.equals(TPREF_DISTANCETRIGGER_THREE_KM))
		{
			distTrigger = 3.0f;
		}else if(distTriggerStr.equals(TPREF_DISTANCETRIGGER_FOUR_MILE) || distTriggerStr.equals(TPREF_DISTANCETRIGGER_FOUR_KM))
		{
			distTrigger = 4.0f;
		}else if(distTriggerStr.equals(TPREF_DISTANCETRIGGER_FIVE_MILE) || distTriggerStr.equals(TPREF_DISTANCETRIGGER_FIVE_KM))
		{
			distTrigger = 5.0f;
		}

		return distTrigger;
	}

	public static final String TPREF_AUTOLAP_TYPE = "autoLapType";

	public void setAutoLapType(String val) {
		// Written directly, so unlike the trigger setters it never stamps a change date.
		setStringValueForKey(TPREF_AUTOLAP_TYPE, val);
	}

	public String getAutoLapType() {
		String lapType = getStringValueForKey(TPREF_AUTOLAP_TYPE);
		if(lapType == null)
		{
			lapType = "Distance";
		}

		return lapType;
	}

	/**
	 * Encodes the lap mode: unset or "Distance" gives 1, "Time" gives 2, and anything else 0.
	 */
	public int autoLapType()
	{
		int lapType = 0;
		String value = getAutoLapType();

		if("Distance".equals(value))
		{
			lapType = 1;
		}
		else if("Time".equals(value))
		{
			lapType = 2;
		}

		return lapType;
	}

	public static final String TPREF_AUTOLAP_DISTANCE= "autoLapDistance";

	public void setAutoLapDistance(String val)
	{
		setStringValueForKey(TPREF_AUTOLAP_DISTANCE, val);
	}

	public String getAutoLapDistance()
	{
		String distance = getStringValueForKey(TPREF_AUTOLAP_DISTANCE);
		// An unset distance defaults to "1", or to "5" for workout types 2 and 4; workoutType is
		// the id that was passed to the constructor.
		if(distance == null)
		{
			distance = "1";

			// workout types 2 and 4 default to a longer lap distance
			if(((workoutType == 2) || (workoutType == 4)))
			{
				distance = "5";
			}
		}

		return distance;
	}

	public float autoLapDistance()
	{
		// Parses the stored text, so a non-numeric value makes Float.parseFloat throw
		// NumberFormatException out to the caller.
		return Float.parseFloat(getAutoLapDistance());
	}

	public static final String TPREF_AUTOLAP_DURATION = "autoLapDuration";

	public void setAutoLapDuration(String val)
	{
		setStringValueForKey(TPREF_AUTOLAP_DURATION, val);
	}

	public String getAutoLapDuration()
	{
		String duration = getStringValueForKey(TPREF_AUTOLAP_DURATION);

		if(duration == null)
		{
			// Defaults to "600", which autoLapDuration reads as 600 seconds.
			duration = "600";
		}

		return duration;
	}

	// the duration is stored in seconds
	public int autoLapDuration()
	{
		int durationInSeconds = 0;
		String duration = getAutoLapDuration();

		// An integer string is returned as seconds. Other numeric text is read as minutes: "2.5"
		// parses to 2.5, truncates to 2 and becomes 120 seconds, which is written back as "120" so
		// that later calls parse it directly. Text that is not numeric at all makes
		// Float.parseFloat throw from inside the catch block.
		try {
			durationInSeconds = Integer.parseInt(duration);
		}catch(NumberFormatException e) {
			DebugLog.i(TAG, "NumberFormatException: " + e);

			// a non-integer value is taken as minutes:
			// convert it to seconds and store it back
			durationInSeconds = (int)Float.parseFloat(duration);
			DebugLog.i(TAG, "Setting users autoLapDuration as seconds and storing");
			durationInSeconds = durationInSeconds * 60;
			setAutoLapDuration("" + durationInSeconds);
		}

		return durationInSeconds;
	}

	public static final String TPREF_COUNTDOWN_TIMER_SECONDS = "countdownTimerSeconds";

	public void setCountdownTimerSeconds(int seconds) {
		// Stored as text, like every other numeric setting in this file.
		setStringValueForKey(TPREF_COUNTDOWN_TIMER_SECONDS, ""+seconds);
	}

	public int getCountdownTimerSeconds() {
		String value = getStringValueForKey(TPREF_COUNTDOWN_TIMER_SECONDS);
		int i=5;
		// An unset key passes null to Integer.parseInt, which throws NumberFormatException. That
		// case, like any non-integer text, stores 5 and returns 5, so the first read also writes
		// the default.
		try {
			i = Integer.parseInt(value);
		} catch(NumberFormatException e) {
			DebugLog.i(TAG, "NumberFormatException: " + e);
			setCountdownTimerSeconds(5);
		}
		return i;
	}

	/**
	 * Boolean keys read by the switch getters below; each getter supplies its own default while
	 * its key is unset.
	 */
	public static final String TPREF_LAP_SCREEN = "lapScreen";
	public static final String TPREF_LAP_CHIME_ALERT = "lapChimeAlert";
	public static final String TPREF_LAP_VIBRATE_ALERT = "lapVibrateAlert";
	public static final String TPREF_LAP_POPUP_ALERT = "lapPopupAlert";
	public static final String TPREF_MASTER_ONOFF = "enableFeedback";
	public static final String TPREF_HEART_ONOFF = "enableHRZone";
	public static final String TPREF_ZONE_ONOFF = "enableHRRange";
	public static final String TPREF_CURRENT_BPM_ONOFF = "currentBPM";
	public static final String TPREF_CALORIES_ONOFF = "calories";
	public static final String TPREF_DISTANCE_ONOFF = "distance";
	public static final String TPREF_TIME_ONOFF = "time";
	public static final String TPREF_PACE_ONOFF = "pace";
	public static final String TPREF_SPEED_ONOFF = "speed";
	public static final String TPREF_ELEVATION_ONOFF = "elevation";

	/**
	 * Labels for the calorie trigger; getCalorieTrigger matches them by exact equality, so
	 * changing one changes how already stored and synced values convert.
	 */
	public static final String TPREF_CALORIESTRIGGER_50 = "50 Calories";
	public static final String TPREF_CALORIESTRIGGER_100 = "100 Calories";
	public static final String TPREF_CALORIESTRIGGER_200 = "200 Calories";
	public static final String TPREF_CALORIESTRIGGER_500 = "500 Calories";
	public static final String TPREF_CALORIESTRIGGER_1000 = "1000 Calories";

	public static final String TPREF_TIMETRIGGER_1MIN = "1 Minute";
	public static final String TPREF_TIMETRIGGER_2MIN = "2 Minutes";
	public static final String TPREF_TIMETRIGGER_3MIN = "3 Minutes";
	public static final String TPREF_TIMETRIGGER_5MIN = "5 Minutes";
	public static final String TPREF_TIMETRIGGER_10MIN = "10 Minutes";
	public static final String TPREF_TIMETRIGGER_15MIN = "15 Minutes";
	public static final String TPREF_TIMETRIGGER_20MIN = "20 Minutes";
	public static final String TPREF_TIMETRIGGER_30MIN = "30 Minutes";
	public static final String TPREF_TIMETRIGGER_1HOUR = "1 Hour";

	/**
	 * Distance labels come in Mile and Km pairs that differ only in the unit word, which
	 * updateDistanceUnits relies on when it swaps units by text replacement.
	 */
	public static final String TPREF_DISTANCETRIGGER_EIGHTHMILE = "1/8 Mile";
	public static final String TPREF_DISTANCETRIGGER_EIGHTHKM = "1/8 Km";
	public static final String TPREF_DISTANCETRIGGER_QUARTERMILE = "1/4 Mile";
	public static final String TPREF_DISTANCETRIGGER_QUARTERKM = "1/4 Km";
	public static final String TPREF_DISTANCETRIGGER_THREEQUARTERMILE = "3/4 Mile";
	public static final String TPREF_DISTANCETRIGGER_THREEQUARTERKM = "3/4 Km";
	public static final String TPREF_DISTANCETRIGGER_HALFMILE = "1/2 Mile";
	public static final String TPREF_DISTANCETRIGGER_HALFKM = "1/2 Km";
	public static final String TPREF_DISTANCETRIGGER_MILE = "1 Mile";
	public static final String TPREF_DISTANCETRIGGER_KM = "1 Km";
	public static final String TPREF_DISTANCETRIGGER_TWO_MILE = "2 Mile";
	public static final String TPREF_DISTANCETRIGGER_TWO_KM = "2 Km";
	public static final String TPREF_DISTANCETRIGGER_THREE_MILE = "3 Mile";
	public static final String TPREF_DISTANCETRIGGER_THREE_KM = "3 Km";
	public static final String TPREF_DISTANCETRIGGER_FOUR_MILE = "4 Mile";
	public static final String TPREF_DISTANCETRIGGER_FOUR_KM = "4 Km";
	public static final String TPREF_DISTANCETRIGGER_FIVE_MILE = "5 Mile";
	public static final String TPREF_DISTANCETRIGGER_FIVE_KM = "5 Km";


	/**
	 * Lap screen, chime, HR range, calories and time default to off while unset; all the other
	 * switches default to on.
	 */
	public boolean isLapScreenOn(){
		return sp.getBoolean(TPREF_LAP_SCREEN, false);
	}

	public boolean isLapVibrateAlertOn(){
		return sp.getBoolean(TPREF_LAP_VIBRATE_ALERT, true);
	}

	public boolean isLapChimeAlertOn(){
		return sp.getBoolean(TPREF_LAP_CHIME_ALERT, false);
	}

	public boolean isLapPopupAlertOn(){
		return sp.getBoolean(TPREF_LAP_POPUP_ALERT, true);
	}

	public boolean isMasterSwitchOn() {
		return sp.getBoolean(TPREF_MASTER_ONOFF, true); 
	}

	public boolean isHeartSwitchOn() {
		return sp.getBoolean(TPREF_HEART_ONOFF, true);
	}

	public boolean isZoneSwitchOn() {
		return sp.getBoolean(TPREF_ZONE_ONOFF, false);
	}

	public boolean isCurrentBPMSwitchOn() {
		return sp.getBoolean(TPREF_CURRENT_BPM_ONOFF, true);
	}

	public boolean isCaloriesSwitchOn() {
		return sp.getBoolean(TPREF_CALORIES_ONOFF, false);
	}

	public boolean isDistanceSwitchOn() {
		return sp.getBoolean(TPREF_DISTANCE_ONOFF, true);
	}

	public boolean isTimeSwitchOn() {
		return sp.getBoolean(TPREF_TIME_ONOFF, false);
	}

	public boolean isPaceSwitchOn() {
		return sp.getBoolean(TPREF_PACE_ONOFF, true);
	}

	public boolean isSpeedSwitchOn() {
		return sp.getBoolean(TPREF_SPEED_ONOFF, true);
	}

	public boolean isElevationSwitchOn() {
		return sp.getBoolean(TPREF_ELEVATION_ONOFF, true);
	}

	/**
	 * Holds the UTC-formatted date of the latest tracked change; setProfileDataChangeDate writes
	 * it, and the sync-date methods parse it back.
	 */
	public static final String TPREF_DATA_CHANGED_SINCE_LAST_SYNC = "hasprofiledatachanged";


	/**
	 * Swaps the unit word in the stored distance label: with useMiles true, "1/4 Km" becomes "1/4
	 * Mile", while a label without the other unit, such as "Off", stays the same. The write goes
	 * through setDistance, so it is tracked while tracking is on.
	 */
	public void updateDistanceUnits(boolean useMiles) {
		String distance = getDistance();
		if (useMiles) {
			//was Km
			setDistance(distance.replace("Km", "Mile"));
		} else {
			//was Mile
			setDistance(distance.replace("Mile", "Km"));
		}
	}

	public JSONObject getProfileDataForSync(){

		JSONObject json = new JSONObject();

		String sCalories = getCalories();
		// Each getter substitutes a default for a missing key and never returns null, so these
		// checks always pass and the object always carries all three trigger keys.
		if (sCalories != null) {
			JSONUtils.put(json, TPREF_CALORIES, sCalories);
		}

		String sElapsedTime = getElapsedTime();
		if (sElapsedTime != null) {
			JSONUtils.put(json, TPREF_ELAPSED_TIME, sElapsedTime);
		}

		String sDistance = getDistance();
		if (sDistance != null) {
			JSONUtils.put(json, TPREF_DISTANCE, sDistance);
		}

		return json;
	}

	public void updateProfileDataFromSync(String jsonString) {

		// Applies each trigger label for which JSONUtils.getString returns non-null, through the
		// tracked setters, so with tracking on a differing incoming value stamps a new change
		// date. Values are stored as given, without checking them against the label constants.
		JSONObject json = JSONUtils.getJSONObjectFromString(jsonString);

		String ks = JSONUtils.getString(json, TPREF_CALORIES);
		if (ks != null) {
			setCalories(ks);
		}

		ks = JSONUtils.getString(json, TPREF_ELAPSED_TIME);
		if (ks != null) {
			setElapsedTime(ks);
		}


		ks = JSONUtils.getString(json, TPREF_DISTANCE);
		if (ks != null) {
			setDistance(ks);
		}



	}




	/**
	 * Returns true only when a change date is stored and it is strictly later than lastSyncDate;
	 * equal dates or no stored date give false.
	 */
	public boolean hasProfileDataChangedSinceSyncDate(Date lastSyncDate) {
		DebugLog.i(TAG, "hasVoiceProfileDataChangedSinceSyncDate()");
		boolean bDataHasChanged = false;
		String sProfileDataChangeDate = getStringValueForKey(TPREF_DATA_CHANGED_SINCE_LAST_SYNC);

		if (sProfileDataChangeDate != null) {

			Date profileNextDataChangeDate = DateUtil.dateFromUTCDateTimeString(sProfileDataChangeDate);

			int compareResult =  profileNextDataChangeDate.compareTo(lastSyncDate);
			DebugLog.i(TAG, "Comparing: " + profileNextDataChangeDate.toString() + " to " + lastSyncDate.toString());

			if (compareResult > 0) {
				bDataHasChanged = true;
				DebugLog.i(TAG, "Date passed in is older than date stored.");
			} else {
				DebugLog.i(TAG, "Date passed in is more recent than date stored.");
			}
		}
		return bDataHasChanged;
	}

	public Date getProfileNextDataChangedDate(){

		DebugLog.i(TAG, "getProfileNextDataChangedDate()");

		// Proposes the stamp for a new change: the current UTC time, unless the stored change date
		// is at or after now, in which case the stored date plus one second. For example, stored T
		// and now T minus 2 seconds gives T plus 1 second, so each proposed stamp is later than
		// the one already stored, even when the clock lags behind it.
		Date localDate = DateUtil.dateUTC();
		Date profileNextDataChangeDate = localDate;
		String sProfileDataChangeDate = getStringValueForKey(TPREF_DATA_CHANGED_SINCE_LAST_SYNC);

		if (sProfileDataChangeDate != null)
		{
			Date storedDate = DateUtil.dateFromUTCDateTimeString(sProfileDataChangeDate);

			int compareResult = localDate.compareTo(storedDate);
			DebugLog.i(TAG, "Comparing: " + localDate.toString() + " to " + storedDate.toString());

			if (compareResult <= 0)
			{
				// the stored date is not in the past: move one second past it
				DebugLog.i(TAG, "current time is not less than stored date");
				DebugLog.i(TAG, "Date before adding one second: " + storedDate.toString());
				profileNextDataChangeDate = DateUtil.addTimeInterval(storedDate, 1000L);
				DebugLog.i(TAG, "Date after adding one second: " + profileNextDataChangeDate.toString());
			}
			else
			{
				DebugLog.i(TAG, "current time is in descending order from stored date");
			}
		}


		return profileNextDataChangeDate;

	}

	public void setProfileDataChangeDate(Date dateChanged)
	{

		DebugLog.i(TAG, "setProfileDataChangeDate()");

		// Stored as a UTC string so that the parsing in the two sync-date methods reads it back
		// with DateUtil.dateFromUTCDateTimeString.
		String sDateChanged = DateUtil.formatDateUTC(dateChanged);
		setStringValueForKey(TPREF_DATA_CHANGED_SINCE_LAST_SYNC, sDateChanged);
	}


	public void setProfileChangedIfValuesDifferent(String stored, String newValue) {
		// Does nothing unless tracking is on. Two nulls or two equal strings count as no change;
		// null against a value, in either direction, counts as a change, and then the next change
		// date is computed and stored.
		if (!isTrackingProfileChanges) {
			return;
		}

		boolean bChangeHasOccurred = false;

		if (stored != null && newValue == null) {
			bChangeHasOccurred = true;
		} else if (stored == null && newValue != null) {
			bChangeHasOccurred = true;
		} else if (stored != null && newValue != null && !stored.equals(newValue)) {
			bChangeHasOccurred = true;
		}


		if (bChangeHasOccurred) {
			DebugLog.i(TAG, "setProfileChangedIfValuesDifferent: Values are different");
			setProfileDataChangeDate(getProfileNextDataChangedDate());
		} else {
			DebugLog.i(TAG, "setProfileChangedIfValuesDifferent: Values are not different");
		}
	}

	public void beginTrackingProfileDataChanges() {
		// The flag lives only on this instance and is never persisted; a new instance from
		// getInstance starts with it off, so begin must be called on the same object whose setters
		// should be tracked.
		isTrackingProfileChanges = true;
	}

	public void endTrackingProfileDataChanges() {
		isTrackingProfileChanges = false;
	}





	/*-------------------------------------------------------------------------*/
	/*                               Preferences                               */
	/*-------------------------------------------------------------------------*/
	/**
	 * Get a string setting from the prefs file for this workout type
	 * @param  key
	 * @return String the string value
	 */
	String getStringValueForKey(String key) {

		// Returns null for a missing key; the getters rely on that null to apply their defaults,
		// and init relies on it to detect an unseeded file.
		return sp.getString(key, null);

	}

	/*-------------------------------------------------------------------------*/
	/**
	 * Set a string setting in the prefs file for this workout type
	 * @param  key
	 * @param  newValue
	 */
	void setStringValueForKey(String key, String newValue) {

		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, newValue);
		// commit writes synchronously and reports success; a failed write is only logged and the
		// caller is not told.
		if (editor.commit()) {
			DebugLog.i(TAG, "putStringValueForKey: key = " + key + ": value = " + newValue + " was successful");
		} else {
			DebugLog.e(TAG, "SEVERE: putStringValueForKey: key = " + key + ": value = " + newValue + " was unsuccessful");
		}

	}

	/*-------------------------------------------------------------------------*/
	/**
	 * Get a boolean setting from the prefs file for this workout type
	 * @param  key
	 * @return boolean the value, false if not set
	 */
	boolean getBoolValueForKey(String key) {

		// Defaults to false for a missing key, whereas several switch getters pass true as their
		// own default.
		boolean val = sp.getBoolean(key, false);

		DebugLog.i(TAG, "getBoolValForKey: key = " + key + ": is returning: " + val);

		return val;
	}

	/*-------------------------------------------------------------------------*/
	/**
	 * Set a boolean setting in the prefs file for this workout type
	 * @param  key
	 * @param  value
	 */
	void setBoolValueForKey(String key, boolean value) {

		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, value);
		if (editor.commit()) {
			DebugLog.i(TAG, "putBoolValueForKey: key = " + key + ": value = " + value + " was successful");
		} else {
			DebugLog.e(TAG, "SEVERE: putBoolValueForKey: key = " + key + ": value = " + value + " was unsuccessful");
		}

	}

	void removeEntryForKey(String key) {

		SharedPreferences.Editor editor = sp.edit();
		editor.remove(key);
		// As with the setters, a failed removal is only logged.
		if (editor.commit()) {
			DebugLog.i(TAG, "removeEntryForKey: key = " + key + " was successful");
		} else {
			DebugLog.e(TAG, "SEVERE: removeEntryForKey: key = " + key + " was unsuccessful");
		}

	}

	/**
	 * Check for the existence of profile data.  Returns true if every
	 * profile file has data, returns false otherwise.
	 */
	public boolean hasData(Context ctx) {
		// Inspects the fixed named files through the given context, not this instance's file, and
		// returns false if any of them holds no keys at all. Files named from workout type
		// definitions in getStringForWorkoutType are not checked.
		boolean hasData = true;
		SharedPreferences cardio = ctx.getSharedPreferences(WorkoutProfile.WORKOUT_PREFERENCES_CARDIO, Context.MODE_PRIVATE);
		SharedPreferences run = ctx.getSharedPreferences(WorkoutProfile.WORKOUT_PREFERENCES_RUN, Context.MODE_PRIVATE);
		SharedPreferences walk = ctx.getSharedPreferences(WorkoutProfile.WORKOUT_PREFERENCES_WALK, Context.MODE_PRIVATE);
		SharedPreferences hike = ctx.getSharedPreferences(WorkoutProfile.WORKOUT_PREFERENCES_HIKE, Context.MODE_PRIVATE);
		SharedPreferences bike = ctx.getSharedPreferences(WorkoutProfile.WORKOUT_PREFERENCES_BIKE, Context.MODE_PRIVATE);
		SharedPreferences spin = ctx.getSharedPreferences(WorkoutProfile.WORKOUT_PREFERENCES_SPIN, Context.MODE_PRIVATE);
		SharedPreferences other = ctx.getSharedPreferences(WorkoutProfile.WORKOUT_PREFERENCES_OTHER, Context.MODE_PRIVATE);
		if (cardio.getAll().isEmpty() || run.getAll().isEmpty() || walk.getAll().isEmpty() || hike.getAll().isEmpty() || bike.getAll().isEmpty()|| spin.getAll().isEmpty() || other.getAll().isEmpty()) {
			hasData = false;
		}
		return hasData;
	}

}
