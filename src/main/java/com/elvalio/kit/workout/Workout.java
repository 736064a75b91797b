/*
 * Holds one workout's recorded data (heart rate, cadence, power, speed, distance, altitude and
 * calorie totals, plus snapshot, split and recovery lists) and turns it into the values, strings
 * and unit-aware titles the presenter interface exposes. While recording, outside code fills the
 * fields through the setters and calcCalories, and the getters derive averages, paces, lap figures
 * and zone labels from those totals and from the snapshot list, converting miles and feet for
 * metric profiles through the shared Profile. The constructor runs initData so the lists and notes
 * exist, and initWorkoutStart runs clearData to set the starting values before a new recording.
 * toJsonStream writes the workout as nested JSON in either a streaming-upload layout or Gson's
 * default layout. fromJsonStream reads it back by streaming snapshots, recovery snapshots and
 * splits straight into the lists, while collecting every other token into text that fromJson and
 * summaryFromJson then parse.
 */
package com.elvalio.kit.workout;

import android.content.Context;
import android.location.Location;

import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.json.JsonStreamer;
import com.elvalio.kit.json.JsonStreamerListener;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.routines.RoutineDef;
import com.elvalio.kit.sensors.SensorService;
import com.elvalio.kit.targetzones.TargetHeartZone;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;
import com.elvalio.kit.targetzones.TargetHeartZoneSetList;
import com.elvalio.kit.util.CalculatorUtil;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.util.UnitsUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Workout implements WorkoutPresenter,  JsonStreamer.JsonStreamable  {


    /**
     * Log tag for the DebugLog calls in this class; generateTempId logs under its own literal tag
     * instead.
     */
    private static final String TAG = "WorkoutObject";
    /*-- Data Model --*/
    String workoutId;
    /**
     * getDesc, getDate, getShortMonthDate, getShortDate, getTime and getTimeHourMinute pass this
     * straight to SimpleDateFormat, so it has to be set (by setStartTime or fromJson) before any
     * of them run.
     */
    Date startTime;
    Date lastChangeDate;
    Date syncTransactionDate;
    /**
     * Stored UTC string; while it is null, getDateUTC formats startTime instead, so setting it
     * overrides the derived value.
     */
    String dateUTC;
    /**
     * getShareUrl returns a share page when this is non-empty and a landing page when it is null
     * or empty.
     */
    public String shareId;
    public boolean sharePermission;
    int totalSecondsPaused;
    boolean isManualEntry;
    boolean isRecording;

    Location currentCoordinate;
    /**
     * Numeric workout type. getWorkoutTypeDef resolves it to a definition on first use, isBike
     * compares it with 2, and the streaming header and writeSummary write it out.
     */
    int workoutType;

    /**
     * Cached definition for workoutType. getWorkoutTypeDef fills it lazily, and
     * setWorkoutType(WorkoutTypeDef) and summaryFromJson set it directly. Many getters branch on
     * its run/walk/hike flag to choose between a pace and a speed.
     */
    private WorkoutTypeDef workoutTypeDef;
    WorkoutType.WorkoutLocation workoutLocation;  // indoor vs outdoor

    /**
     * Highest heart rate as stored and written to the summary; getBPMPercent does not use it and
     * divides by the zone set's maximum instead.
     */
    float maxBPM;
    float minBPM;
    float calories;
    /**
     * Kept as a float so it can divide totalBeats directly; splits store cumulative copies of it,
     * so lap averages come from differences between splits.
     */
    float bpmReadCount;  // Number of bpm value readings since beginning
    float currBPM;

    /**
     * clearData sets the current readings to -1 while totals start at 0, so -1 stands for no
     * reading yet rather than a reading of zero.
     */
    float currRPM;      // Current Cadence
    float maxRPM;
    float totalRPM;     // Used to calc Avg RPM (numRpmReadings)
    float numRpmReadings;   // Number of rpm value readings since beginning

    /**
     * getAvgBPM divides this by bpmReadCount, so readings of 120, 130 and 140 give 390 / 3 = 130.
     */
    float totalBeats;   // Used to calc Avg BPM (bpmReadCount)

    float totalRecoveryBeats;       // beats read during recovery, kept apart from totalBeats
    float bpmRecoveryReadCount;     // number of bpm readings during recovery

// power data
    float watts;
    /**
     * getAvgWatts returns totalWatts / wattsReadCount, and returns 0 until the first reading has
     * been counted.
     */
    float wattsReadCount;
    float totalWatts;
    float maxWatts;

// Strides and Steps
    int strides;
    /**
     * Steps, strides and spm are only stored and returned through their setters and getters;
     * nothing in this class derives them.
     */
    int steps;
    float spm;

    /**
     * Distance is kept in miles throughout. The getters convert it with UnitsUtil for metric
     * profiles, and an edited distance in the notes can replace it.
     */
    float distance; // miles
    float footPodStrideCount;
    /**
     * For non-run types this holds a speed in mph. getFootPodSpeedValue passes the same field to
     * getAdjustedPace as minutes per mile for run/walk/hike types, so its meaning depends on the
     * workout type.
     */
    float currMPH; // speed
    /**
     * Peak speed in mph; getMaxMPHValue treats anything between 0 and 1 as 0 and converts to kph
     * for metric profiles.
     */
    float maxspeed;
    int elapsedSeconds; // time
    /**
     * The current-lap speed and pace use this in place of elapsedSeconds, and summaryFromJson
     * loads it from footpodElapsedSecondsInterval.
     */
    int elapsedSecondsForReadingInterval;
    int totalDurationSeconds;	// Set to target duration.  should have number of seconds, Use in field as progress tracker
    /**
     * Running sum of the heart-rate-based calories from calcCalories; while it is not positive,
     * calcCalories falls back to the BMR estimate.
     */
    float runningCalorieCalc;
    float bmrPerMinute;
    /**
     * BMR calories from the last reading at which runningCalorieCalc was not positive;
     * calcCalories uses it as the base once the running sum turns positive.
     */
    float lastBMRCalorieCalc;
    /**
     * Set only by evaluateCalories from the snapshot list, and stays zero until that runs.
     */
    float fatCalories;

    Date startTimeCurrentSplit;
    int elapsedSecondsCurrentSplit;
    float currentSplitDistance;
    float currentSplitAvgSpeed;

    /**
     * clearData copies this from the profile. calcCalories does nothing while it is 0 or less, so
     * a workout built only through the constructor produces no calories until initWorkoutStart
     * runs.
     */
    float age;

    /**
     * The time-in-zone counters are only stored through their setters; nothing here adds to them.
     */
    int timeInAboveZones;
    int timeInBelowZones;
    int timeInOtherZones;

    /**
     * Also names the summary keys that writeSummary uses for distance and max speed, as
     * "<source>_distance" and "<source>_maxspeed". summaryFromJson replaces it with the stored
     * value, but it reads distance from the gps keys whatever this holds.
     */
    String primarySourceSpeedDistance = "gps";   // the source of speed & distance used for display purposes

    /*-- Routine --*/
    RoutineDef routineDef;

    /*-- Assessment Info --*/
    AssessmentResults assessmentResults;

    /*-- Snapshots --*/
    ArrayList<WSnapshot> snapshotArray;
    /**
     * Each split holds cumulative totals (seconds, beats, readings, GPS and footpod distance) at
     * its lap boundary, so every lap value is the current split minus the one before it.
     */
    ArrayList<WSplit> splitsArray;
    /**
     * getBPMForRecoveryWithSeconds and getPercentForRecoveryWithSeconds look these up by their
     * elapsedSeconds against offsets of 0 to 120 seconds.
     */
    ArrayList<WSnapshot> aryRecoverySnapshots;

    /*-- Heart Zone Data --*/
    TargetHeartZoneSet heartZoneSet;

    /*-- Notes --*/
    WorkoutNotes notes;

    /*-- Environment --*/
    int weatherTemperature;
    /**
     * Written under weatherDetail and read back only when that object is present; clearData sets
     * the temperature to -9999 and the status to 0.
     */
    int weatherStatus;

    /*-- Tags --*/
    ArrayList<String> aryTags;

    /*-- GEO Fields --*/

    float altitudeStart;
    /**
     * The altitudes use -999999.0F to mean no value: clearData sets all six to it, and the string
     * getters print "--" for it.
     */
    float altitudeEnd;
    float altitudeCurrent;
    float altitudeMax;
    float altitudeMin;
    float altitudeAvg;

    /**
     * getRecoveryTimeRemainingInSeconds reads dateRecoveryStarted whenever inRecovery is true, so
     * it must be set whenever inRecovery is.
     */
    Date dateRecoveryStarted;
    boolean inRecovery;

    String pace = "";

    protected Profile profile;

    /**
     * Creation metadata loaded by summaryFromJson. checkLegacySpeedSupport is true only when these
     * three fields and createIOSVersion are all null. writeSummary writes the current device's
     * values, not these fields.
     */
    String createAndroidVersion;
    String createAppVersion;
    String createDevice;
    String createIOSVersion;

    /**
     * Application context, used to reach the profile, zone set list, device config and account
     * singletons.
     */
    private Context context;

    /**
     * generateTempId builds ids as this prefix plus the current time in milliseconds, and
     * isWorkoutIdTemporary treats any id containing the prefix as temporary.
     */
    public final static String WORKOUT_RECORD_TEMP_ID_PREFIX = "TID";
    /**
     * Switches toJsonStream to the streaming layout (deviceId, tempId, per-item writers, sensor
     * flags) and makes getFileName add the archive suffix.
     */
    boolean isStreamingUploadMode;

    public final static String WORKOUT_RECORD_TEMP_ARCHIVE_FILE_SUFFIX = "streaming_mode_temp_file";

    /**
     * Only initData runs here, so totals, current readings and altitudes start at Java's zero
     * defaults, not at the -1 and -999999 markers, until initWorkoutStart calls clearData.
     */
    public Workout( Context context )   {

        // Keep a reference to the Application Context
        this.context = context.getApplicationContext();

        initData();
    }

    /**
     * Creates the lists and notes so the getters and the JSON stream readers can use them at once;
     * the stream readers append to these lists rather than replacing them.
     */
    void initData()    {
        profile = Profile.getInstance( context );

        notes = new WorkoutNotes();
        snapshotArray = new ArrayList<WSnapshot>();
        splitsArray = new ArrayList<WSplit>();
        aryRecoverySnapshots = new ArrayList<WSnapshot>();
        aryTags = new ArrayList<String>();
        assessmentResults = null;
    }

    /**
     * Resets what a new recording accumulates. Current readings go to -1 and totals to 0, so the
     * getters can tell a missing reading from a zero one. It reads profile, so initData must have
     * run first. Tags, workoutId, startTime, steps, strides and fatCalories are left as they were.
     */
    void clearData()   {

        // clear meta data
        this.createDevice = null;
        this.createAndroidVersion = null;
        this.createAppVersion = null;
        this.createIOSVersion = null;

        assessmentResults = null;
        isRecording = false;

        currBPM = 0;
        maxBPM = 0;
        minBPM = 0;
        totalBeats = 0;
        calories = 0;
        bpmReadCount = 0;

        currRPM = -1;
        maxRPM = 0;
        totalRPM = 0;
        numRpmReadings = 0;

        distance = 0;
        currMPH = -1;
        maxspeed = 0;

        watts = -1;
        totalWatts = 0;
        wattsReadCount = 0;
        maxWatts = 0;


        footPodStrideCount = 0;
        totalDurationSeconds = 0;

        elapsedSeconds = 0;
        elapsedSecondsForReadingInterval = 0;
        runningCalorieCalc = 0;
        bmrPerMinute = 0;
        lastBMRCalorieCalc = 0;
        // Taken here so calcCalories has an age; a profile age of 0 or less turns calcCalories off
        // for this workout.
        age = profile.getAge();

        // clear arrays
        snapshotArray = new ArrayList<WSnapshot>();
        splitsArray = new ArrayList<WSplit>();
        aryRecoverySnapshots = new ArrayList<WSnapshot>();

        // Heart Zone setting
        String zoneId = profile.getDefaultHeartRateZoneSetId();
        // The profile's default zone set. A null result is only logged.
        // getZoneSettingForCurrentBPM and the other zone lookups call methods on heartZoneSet
        // directly, so they need a non-null set.
        heartZoneSet = TargetHeartZoneSetList.getInstance( context ).getZoneSetById( zoneId );

        if( heartZoneSet == null ) {
            DebugLog.e( TAG, "getZoneSetById: returned null" );
        }

        // Notes
        notes = new WorkoutNotes();

        // Environment
        weatherTemperature = -9999;
        weatherStatus = 0;

        // Altitude
        altitudeCurrent = -999999.0F;
        altitudeStart = -999999.0F;
        altitudeEnd = -999999.0F;
        altitudeMax = -999999.0F;
        altitudeMin = -999999.0F;
        altitudeAvg = -999999.0F;
    }

    /**
     * Counts down a fixed 120-second recovery from dateRecoveryStarted: 45 seconds after the start
     * it returns 120 - 45 = 75. Integer division drops partial seconds, and outside recovery the
     * result is 0.
     */
    @Override
    public int getRecoveryTimeRemainingInSeconds( )    {
        int retVal = 0;

        if( inRecovery )    {
            long now = System.currentTimeMillis();
            long startOfRecovery = dateRecoveryStarted.getTime();

            retVal = 120 - (int) ((now - startOfRecovery ) / 1000 );
        }

        DebugLog.i( TAG, "" + dateRecoveryStarted + " : " + retVal + " elapsed." );
        return( retVal );
    }

    /********************************************

     Section:    Values from database

     ********************************************/
    @Override
    public int getWorkoutType() {
        return workoutType;
    }

    /**
     * Resolves the definition from workoutType on the first call and caches it. A null result is
     * not cached, so the lookup repeats until one is found. The second argument is 0 here and in
     * summaryFromJson.
     */
    @Override
    public WorkoutTypeDef getWorkoutTypeDef() {
        if( workoutTypeDef == null ) {
            workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinition(workoutType, 0);
        }
        return workoutTypeDef;
    }

    /**
     * Any workout with assessmentResults set counts as an assessment, and toJsonStream then also
     * writes the routine and the results.
     */
    @Override
    public boolean isAssessment() {
        return assessmentResults != null;
    }

    @Override
    public boolean isAssessmentCompleted() {
        if( assessmentResults == null )    {
            return false;
        }
        return assessmentResults.isCompleted();
    }

    @Override
    public void setRoutine( RoutineDef routineDef ) {
        this.routineDef = routineDef;
    }

    @Override
    public RoutineDef getRoutineDef()   {
        return this.routineDef;
    }

    /********************************************

     Section:    Snapshot Data

     ********************************************/

    @Override
    public ArrayList<WSnapshot> getSnapshotArray() {
        return this.snapshotArray;
    }

    @Override
    public int getSnapshotCount()    {
        return snapshotArray != null ? snapshotArray.size() : 0;
    }

    @Override
    public ArrayList<WSnapshot> getRecoverySnapshotArray()    {
        return this.aryRecoverySnapshots;
    }

    /**
     * True when there is a recovery reading at or after 60 seconds with a positive heart rate;
     * getBPMForRecoveryWithSeconds gives -1 when it finds none.
     */
    @Override
    public boolean shouldShowRecovery()    {
        float bpm = getBPMForRecoveryWithSeconds( 60 );
        return bpm > 0;
    }

    /**
     * There is no bounds check, so the index must lie within the snapshot list, as it does in the
     * callers that loop down from size - 1.
     */
    @Override
    public float getSnapshotBPMAtIndex(int index) {

        return snapshotArray.get( index ).getCurrBPM();
    }

    /**
     * For run/walk/hike types the value is a pace in minutes per unit, for other types a speed;
     * both come from the snapshot in the profile's units. didMissAnySpeedReadings treats -1 from
     * either as a missing reading.
     */
    @Override
    public float getSnapshotSpeedAtIndex( int index ) {

        if( getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike() ) {

            return snapshotArray.get(index).getPace( profile.isUnitOfMeasureStandard() );
        }
        else    {

            return snapshotArray.get(index).getBikeSpeed( profile.isUnitOfMeasureStandard() );
        }
    }

	/**
	 * Resets all per-recording data through clearData; call it before recording starts so the
	 * calorie, zone and altitude fields have their starting values.
	 */
	@Override
    public void initWorkoutStart()   {
	    clearData();
    }

    /**
     * Picks a host from the AppBuild checks, testing the two build variants before the default.
     * Each host gives its share page for a non-empty shareId and its landing page when shareId is
     * null or empty.
     */
    @Override
    public String getShareUrl() {

        String url;
        DebugLog.i( TAG, "sharedId: " + shareId );
        if( AppBuild.isISpinBuild() )  {
            if( shareId == null || shareId.equals("") ) {
                DebugLog.i( TAG, "AppBuild.isSpinBuild, no shareId?" );
                url = "https://partner-a.example/app/";
            }
            else {
                DebugLog.i( TAG, "AppBuild.isSpinBuild, shareId != null or empty" );
                url = "https://partner-a.example/app/share/workout/" + shareId + ".html";
            }
        }
        else if( AppBuild.isBeColoradoBuild() ) {
            if( shareId == null || shareId.equals("") ) {
                DebugLog.i( TAG, "AppBuild.isBeColoradoBuild, no shareId?" );
                url = "https://partner-b.example/app/";
            }
            else {
                DebugLog.i( TAG, "AppBuild.isBeColoradoBuild, shareId != null or empty" );
                url = "https://partner-b.example/app/share/workout/" + shareId + ".html";
            }
        }
        else {
            if( shareId == null || shareId.equals("") ) {
                url = "https://portal.example/";
            }
            else {
                url = "https://portal.example/site/share/workout/" + shareId + ".html";
            }
        }

        return url;
    }

    /**
     * Prefers the notes title; otherwise formats the start time as weekday, month, day, year and
     * 12-hour time in the default locale.
     */
    @Override
    public String getDesc() {

        if( notes.title != "" ) {
            return notes.title;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat( "E',' MMM dd',' yyyy hh:mm a", Locale.getDefault() );
        String dateString = dateFormat.format( startTime );

        return dateString;
    }

    @Override
    public Date getStartTime() {
        return this.startTime;
    }

    @Override
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    @Override
    public String getDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy", Locale.getDefault());
        String dateString = dateFormat.format(this.startTime);

        return dateString;
    }

    @Override
    public String getShortMonthDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
        String dateString = dateFormat.format(this.startTime);

        return dateString;
    }

    @Override
    public String getShortDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd", Locale.getDefault());
        DebugLog.i( TAG, "this.startTime: " + this.startTime );
        DebugLog.i( TAG, "dateFormat.format: " + dateFormat.format(this.startTime) );
        String dateString = dateFormat.format( this.startTime );

        return dateString;
    }

    /**
     * Replaces the locale's AM/PM strings with lowercase "am" and "pm" before formatting, giving
     * the full weekday followed by a time such as 7:05pm.
     */
    @Override
    public String getTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, h:mma", Locale.getDefault());
        DateFormatSymbols symbols = dateFormat.getDateFormatSymbols();
        symbols.setAmPmStrings( new String[] {"am","pm"} );
        dateFormat.setDateFormatSymbols( symbols );
        String timeString = dateFormat.format( this.startTime );

        return timeString;
    }

    /**
     * Formats hour:minute and the lowercased am/pm marker separately and joins them with no space,
     * so 19:05 gives "7:05pm".
     */
    @Override
    public String getTimeHourMinute() {
        SimpleDateFormat dateFormat = new SimpleDateFormat( "h:mm", Locale.getDefault() );
        String timeString = dateFormat.format( this.startTime );

        dateFormat = new SimpleDateFormat( "a", Locale.getDefault());
        DateFormatSymbols symbols = dateFormat.getDateFormatSymbols();
        symbols.setAmPmStrings( new String[] {"am","pm"} );
        dateFormat.setDateFormatSymbols( symbols );

        String ampmString = dateFormat.format( this.startTime );
        String retVal = String.format( "%s%s", timeString, ampmString );

        return retVal;
    }

    /**
     * Unlike the other time getters, this and getTimeOfDayTitle format the current clock, not
     * startTime.
     */
    @Override
    public String getTimeOfDay() {

        SimpleDateFormat df = new SimpleDateFormat("h:mm", Locale.getDefault());
        String date = df.format(new Date());

        return date;
    }

    @Override
    public String getTimeOfDayTitle() {
        SimpleDateFormat df = new SimpleDateFormat("a",Locale.getDefault());
        String date = df.format(new Date());

        return date;
    }


    /********************************************

          Section:  Heart Rate

     ********************************************/
    @Override
    public float getAvgBPM() {

        // Mean of all heart-rate readings; 0 when none have been counted yet.
        float avg = 0;
        if (bpmReadCount > 0) {
            avg = (float) totalBeats / bpmReadCount;
        }
        return avg;
    }

    /**
     * Returns "--" for any value that is not positive, and in that case also rewrites currBPM to
     * -1, so a reading of 0 turns into the missing marker as a side effect of display.
     */
    @Override
    public String getCurrBPM() {

        String output = "--";
        if (currBPM > 0) {
            output = "" + (int)currBPM;
        } else {
            currBPM = -1;
        }
        return output;
    }

    /**
     * Rounds rather than truncates, so 141.6 becomes 142; isBPMInZone and the zone lookups use
     * this value, while isBPMStraddlingZone truncates.
     */
    @Override
    public int getCurrBPMValueAsInt() {

        return (int) Math.round( currBPM );
    }

    /**
     * Walks the snapshot list from the end and returns the first positive heart rate, so trailing
     * dropouts are skipped; 0 when no snapshot has one.
     */
    @Override
    public float getLastWorkoutBPMValue() {

        int snapWindow = getSnapshotCount();
        float valueToUse = 0;

        if( snapWindow > 0 )    {

            for( int i = snapWindow - 1; i >= 0; i-- )  {

                float bpm = getSnapshotBPMAtIndex( i );
                if( bpm > 0 )   {
                    valueToUse = bpm;
                    break;
                }
            }
        }

        return valueToUse;
    }

    /**
     * Averages the positive heart rates of snapshots within secondsWindow of the current elapsed
     * time. It scans backward and stops at the first older snapshot, so the list must be in
     * elapsed order. With 600 elapsed seconds and a 60-second window, snapshots from 540 s on are
     * used. 0 when none qualify.
     */
    @Override
    public float getAvgBPMFromEndOfWorkout(int secondsWindow) {

        float currentWorkoutTime = getElapsedSeconds(); // looking back secondsWindow seconds
        int snapWindow = getSnapshotCount();
        float totalBPMInWindow = 0;
        int bpmReadingsInWindow = 0;
        float valueToUse = 0;

        if( snapWindow > 0 )    {
            for( int i = snapWindow - 1; i >= 0; i-- )  {
                WSnapshot snapshot = snapshotArray.get( i );

                if( currentWorkoutTime - snapshot.elapsedSeconds > secondsWindow ) {
                    break;
                }
                float bpm = snapshot.getCurrBPM();
                if( bpm > 0 )   {
                    totalBPMInWindow += bpm;
                    bpmReadingsInWindow++;
                }
            }

            if( bpmReadingsInWindow > 0 ) {

                valueToUse = totalBPMInWindow/bpmReadingsInWindow;
            }
        }

        return( valueToUse );
    }

    /**
     * Slides a window of readingsCount snapshots over the list and keeps the best window average,
     * counting only positive readings in each window. With 5 snapshots and readingsCount 3, the
     * windows start at offsets 0, 1 and 2. With no more snapshots than readingsCount, it falls
     * back to the whole-workout average.
     */
    @Override
    public float getHighestAvgBPMValueForConsecutiveReadings( int readingsCount ) {

        int snapRem = getSnapshotCount();
        float highestAverageBMPValue = 0;

        if( snapRem > 0 )    {

            if( snapRem < readingsCount + 1 ) {
                highestAverageBMPValue = getAvgBPM();
            }
            else    {

                for( int offset = 0; offset < snapRem - readingsCount + 1; offset++ ) {

                    float sum = 0;
                    int count = 0;
                    for( int i = 0; i < readingsCount; i++ ) {
                        float bpm = snapshotArray.get( offset + i ).getCurrBPM();
                        if( bpm > 0 ) {
                            sum += bpm;
                            count++;
                        }
                    }
                    if( count > 0 ) {
                        float avg = sum / (float)count;
                        if( avg > highestAverageBMPValue ) {
                            highestAverageBMPValue = avg;
                        }
                    }
                }
            }
        }
        DebugLog.i( TAG, "getHighestAvgBPMValueForConsecutiveReadings(): " + highestAverageBMPValue );

        return( highestAverageBMPValue );
    }

    /**
     * A heart rate of exactly -1 in any snapshot counts as a missed reading; a heart rate of zero
     * does not.
     */
    @Override
    public boolean didMissAnyBPMReadings() {

        // loop through all snapshots looking for missing bpm readings
        int len = getSnapshotCount();

        for( int i = len - 1; i >= 0; i-- )  {

            float bpm = getSnapshotBPMAtIndex( i );
            if( bpm == -1 ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same test on getSnapshotSpeedAtIndex, so it checks paces for run/walk/hike types and speeds
     * for the others.
     */
    @Override
    public boolean didMissAnySpeedReadings() {
        int len = getSnapshotCount();

        for( int i = len - 1; i >= 0; i-- )  {

            float speed = getSnapshotSpeedAtIndex( i );
            if( speed == -1 ) {
                return true;
            }
        }

        return false;
    }

    /**
     * An edited calorie value from the notes replaces the recorded one; with neither, "-" is
     * returned.
     */
    @Override
    public String getCalories() {

        String output = "-";
        if (calories > 0) {
            output = Integer.toString(Math.round(calories));
        }
        if( notes.isCaloriesEdited() ) {
            float caloriesEdited = notes.getCaloriesEdited();
            output = Integer.toString( Math.round( caloriesEdited ));
        }
        return output;
    }

    @Override
    public float getCaloriesValue() {
        return calories;
    }

    @Override
    public float getFatCalories() {
        return fatCalories;
    }

    /**
     * Calories per minute between the last snapshot and the one ten places back, or the first
     * snapshot. With 12 snapshots, index 11 is compared with index 2: 150 and 120 calories at 330
     * and 60 seconds give 30 / 4.5 = 6.67. With 3 or fewer snapshots, the last snapshot is
     * compared with itself, the minutes come to 0 and the result is 0.
     */
    @Override
    public float getRollingCaloriesPerMinuteValue() {

        float cpm = 0;
        int lenSnapshots = snapshotArray.size();

        if (lenSnapshots > 0) {

            WSnapshot lastSnapshot = snapshotArray.get( lenSnapshots - 1 );
            float caloriesNow = lastSnapshot.getCalories();
            float elapsedNow = (float) lastSnapshot.elapsedSeconds;

            float calories5SecondsAgo = caloriesNow;

            int snapshotToCompareTo = Math.max( 0, lenSnapshots - 10 );
            float elapsedInSeconds = elapsedNow;
            if( snapshotToCompareTo >= 0 && lenSnapshots > 3 ) {

                WSnapshot oldSnapshot = snapshotArray.get( snapshotToCompareTo );
                elapsedInSeconds = oldSnapshot.elapsedSeconds;
                calories5SecondsAgo = oldSnapshot.getCalories();
            }

            float calsDiff = caloriesNow - calories5SecondsAgo;
            float minutesElapsed = ( elapsedNow - elapsedInSeconds ) /60;

            if( minutesElapsed > 0 ) {
                cpm = calsDiff / minutesElapsed;
            }
        }

        return( cpm );
    }

    /**
     * Gives "-" only when total calories are exactly zero; otherwise the rolling rate rounded to a
     * whole number.
     */
    @Override
    public String getRollingCaloriesPerMinute() {

        String output = "-";

        if( calories != 0 ) {
            float caloriesPerMinute = getRollingCaloriesPerMinuteValue();
            output = Integer.toString((int) Math.round(caloriesPerMinute));
        }

        return output;
    }

    /**
     * Total calories over elapsed minutes, with one decimal and a dot separator: 300 calories over
     * 1800 seconds gives "10.0". With zero elapsed time the calorie total itself is shown.
     */
    @Override
    public String getAverageCaloriesPerMinute() {
        String strVal = "-";

        if( calories > 0 ) {
            float fVal = calories;
            float divisor = (float) elapsedSeconds/60f;
            if (divisor != 0) {
                fVal = calories / divisor;
                if (fVal <= 0) {
                    fVal = calories;
                }
            }

            strVal = String.format(Locale.US, "%1.1f", fVal);
        }
        return strVal;
    }

    /**
     * Like the other averages, this is 0 until a cadence reading has been counted.
     */
    @Override
    public float getAvgRPM() {

        float avg = 0;
        if( numRpmReadings > 0 ) {
            avg = totalRPM / numRpmReadings;
        }

        return avg;
    }

    @Override
    public float getAvgWatts() {

        float avg = 0;
        if( wattsReadCount > 0 ) {
            avg = totalWatts / wattsReadCount;
        }

        return avg;
    }

    /**
     * Notes can carry an edited duration, which replaces the recorded one here and therefore in
     * getElapsedTime.
     */
    @Override
    public int getElapsedTimeValue() {
        int elapsed = elapsedSeconds;
        if( notes.isElapsedSecondsEdited() ) {
            elapsed = notes.getElapsedSecondsEdited();
        }

        return elapsed;
    }

    @Override
    public String getElapsedTime() {
        int elapsed = getElapsedTimeValue();

        String elapsedString = "--:--";
        if( elapsed > 0 ) {
            elapsedString = StringUtil.formatSeconds( elapsed, false, false);
        }

        return elapsedString;
    }

    /**
     * Uses the last snapshot's own elapsed time, which can differ from elapsedSeconds; with no
     * snapshots it falls back to getElapsedTime and any edit.
     */
    @Override
    public String getFinalSnapshotTime() {

        String elapsedString = "--:--";
        if( snapshotArray.size() > 0 ) {
            int elapsed = snapshotArray.get(snapshotArray.size() - 1 ).getElapsedSeconds();
            if( elapsed > 0 ) {
                elapsedString = StringUtil.formatSeconds(elapsed, false, false);
            }
        }
        else {
            elapsedString = getElapsedTime();
        }

        return elapsedString;
    }

    /**
     * Target minus elapsed, held at zero once the target is passed; with a totalDurationSeconds of
     * 0 it stays at zero.
     */
    @Override
    // Set when our workout is started and will update remaining time in real-time.
    public String getRemainingTime() {

        long remaining = (long) ( totalDurationSeconds - elapsedSeconds );
        if( remaining < 0 )
            remaining = 0;

        return( StringUtil.formatSeconds( (int)remaining, false, false ) );
    }

    /**
     * Current heart rate as a percentage of the zone set's maximum, rounded to a whole number: 150
     * of 190 gives "79%". Without a zone set the percent stays 0 and shows "0%". The -1 missing
     * marker gives a negative percent, which shows as "-".
     */
    @Override
    public String getBPMPercent() {
        String bpmPercent;

        float maxBPM = 0;
        float percent = 0;
        if( heartZoneSet != null ) {
            maxBPM = heartZoneSet.getMaxBPM();
            DebugLog.i( TAG, "current heart zone set max bpm is: " + maxBPM );

            percent = 100 * (currBPM / maxBPM);
        }

        if( percent < 0 ) {
            bpmPercent = "-";
        } else {
            bpmPercent = String.format( "%1.0f%%", percent );
        }

        return bpmPercent;
    }

    /********************************************

     Section:  GET Total Miles / Odometer

     ********************************************/
    @Override
    public float getTotalDistanceValueInStandard() {

        // Returns miles; the edited distance is requested in standard units so that it matches the
        // recorded value.
        float dist = distance;
        if( notes.isDistanceEdited() ) {
            float value = notes.getDistanceEdited( true );
            dist = value;
        }
        return dist;
    }

    @Override
    public float getTotalDistanceValue() {
        // Converts the recorded miles to kilometres for metric profiles, then lets an edited
        // distance in the profile's units replace the result.
        float value = distance;

        if( profile.isUnitOfMeasureStandard() == false ) {
            value = UnitsUtil.milesToKilometers( value );
        }
        if( notes.isDistanceEdited() ) {

            value = notes.getDistanceEdited( profile.isUnitOfMeasureStandard() );
        }

        return value;
    }

    /**
     * Takes miles whatever the profile's units are.
     */
    @Override
    public void setTotalDistanceValue( float miles ) {

        this.distance = miles;
    }

    /**
     * Shows "-.--" for exactly zero, one decimal from 100 upward and two below it, so 12.3 shows
     * as "12.30" and 123.4 as "123.4".
     */
    @Override
    public String getTotalDistance() {

        float dist = getTotalDistanceValue();
        String strDist;
        if( dist == 0 ) {
            strDist = "-.--";
        } else if( dist >= 100 ) {
            strDist = String.format("%3.1f", dist);
        } else {
            strDist = String.format("%3.2f", dist);
        }

        return strDist;
    }

    @Override
    public String getTotalDistanceTitle() {
        String title = "km";
        if( profile.isUnitOfMeasureStandard() ) {
            title = "mi";
        }
        return title;
    }

    /********************************************

     Section:  Speed

     ********************************************/
    @Override
    public String getSpeed() {
        // Run/walk/hike types show a pace from the footpod helpers; every other type shows the
        // speed from currMPH.
        String mph;
        if( getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike() ) {
            mph = getFootPodSpeed();
        } else {
            mph = getMPH();
        }

        return mph;
    }

    @Override
    public float getSpeedValue()    {
        float speed = 0;
        if( getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike() ) {
            speed = getFootPodSpeedValue();
        } else {
            speed = getMPHValue();
        }
        return speed;
    }

    /**
     * Unlike getSpeedValue, this gives a speed for run/walk/hike types too, by inverting the
     * smoothed pace. Paces of 0 or less, or of 300 or more, give 0.
     */
    public float getSpeedValueForceSpeed() {
        float speed = 0;
        if( getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike() ) {
            speed = getFootPodSpeedValue();

            float speedInMPH = 0;
            if( speed <= 0 || speed >= 300 ) {
                speedInMPH = 0;
            }
            else {
                // Invert the pace (minutes per unit) to get the speed (units per hour)
                speedInMPH = 60/speed;      // 5:12 per mile is 60 / 5.2 or 11.5 miles per hour - with rounding
                if( !profile.isUnitOfMeasureStandard() ) {
                    speedInMPH = UnitsUtil.mphToKph( speedInMPH );
                }
            }

            speed = speedInMPH;
        } else {
            speed = getMPHValue();
        }
        return speed;
    }

    @Override
    public String getSpeedTitle() {
        String title;
        if( getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike() ) {
            title = getFootPodSpeedTitle();
        } else {
            title = getMPHTitle();
        }

        return title;
    }

    @Override
    public String getAvgSpeed() {
        String avgSpeed;
        if (getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()) {
            avgSpeed = getFootPodAvgSpeed();
        } else {
            avgSpeed = getAvgMPH();
        }

        return avgSpeed;
    }

    @Override
    public float getAvgSpeedValue()    {
        float avgSpeed = 0;
        if( getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike() ) {
            avgSpeed = getFootPodAvgSpeedValue();
        } else {
            avgSpeed = getAvgMPHValue();
        }
        return avgSpeed;
    }

    @Override
    public String getAvgSpeedTitle() {
        String title;
        if( getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike() ) {
            title = getFootPodAvgSpeedTitle();
        } else {
            title = getAvgMPHTitle();
        }

        return title;
    }

    /********************************************

     Section:  Speed: Pace

     ********************************************/

    private float getFootPodSpeedValue() {

        // In testing mode, and before the first snapshot, currMPH is passed through
        // getAdjustedPace as the pace. Otherwise the pace is smoothed over the latest snapshots,
        // so a new reading moves it only gradually.
        float speed = 0;
        if( DeviceConfig.getInstance( context ).isTestingMode() )   {
            speed = getAdjustedPace( currMPH, profile.isUnitOfMeasureStandard() );
        }
        else {
            if( snapshotArray.size() == 0 ) {
                speed = getAdjustedPace( currMPH, profile.isUnitOfMeasureStandard() ); // use current speed since the workout just started (same as current pace)
            } else {
                // smooth the pace over the most recent snapshots
                speed = getFootPodAvgSpeedSmoothedFromSnapshotIndex(snapshotArray.size() - 1);
            }
        }
        return speed;
    }

    /**
     * Splits a decimal pace into minutes and truncated seconds, so 7.5 gives "7:30"; any pace of 0
     * or less shows "--:--".
     */
    private String getFootPodSpeed() {
        String speedStr;

        float fMPH = getFootPodSpeedValue();

        int min = (int)fMPH;
        int secs = (int)( (fMPH - min ) * 60);
        if( fMPH <= 0 ) {
            speedStr = "--:--";
        } else {
            speedStr = String.format("%01d:%02d", min, secs );
        }

        return speedStr;
    }

    /**
     * Minutes elapsed divided by distance in the profile's units: 30 minutes over 3.2 miles gives
     * 9.375 min/mi. The result is 0 when there is no distance, and paces slower than 60 minutes
     * per unit also become 0.
     */
    private float getFootPodAvgSpeedValue() {
        float avgSpeed = 0;
        if( distance > 0 ) {

            float minutes = elapsedSeconds /60f;
            float dist = distance;
            if( !profile.isUnitOfMeasureStandard() ) {
                dist = UnitsUtil.milesToKilometers( dist );
            }

            avgSpeed = minutes / dist;

            DebugLog.i( TAG, "minsElapsed = " + minutes + ".. Distance = " + dist + "... speed = " + avgSpeed );
            // Discard paces slower than 60 minutes per unit
            if( avgSpeed > 60.0 ) {
                avgSpeed = 0;
            }
        }
        return avgSpeed;
    }
    /**
     * Unlike getFootPodSpeed, a zero distance shows "0:00" rather than a dashed placeholder.
     */
    private String getFootPodAvgSpeed() {

        String avgSpeedStr = "";

        int min = 0;
        int secs = 0;
        float fAvgMPH = 0;

        if( distance > 0 ) {
            fAvgMPH = getFootPodAvgSpeedValue();
            min = (int)fAvgMPH;
            secs = (int)( (fAvgMPH - min ) * 60);
        }

        avgSpeedStr = String.format("%01d:%02d", min, secs );

        return avgSpeedStr;
    }

    /**
     * Averages the paces of up to 15 snapshots ending at index. A -1 reading adds nothing to the
     * total but still counts in the divisor: 15 snapshots with three missing and the rest at 8.0
     * give 96 / 15 = 6.4.
     */
    private float getFootPodAvgSpeedSmoothedFromSnapshotIndex( int index )    {
        float speed = 0;
        int totalAverages = index + 1;

        if( totalAverages == 0 )    {
            return( 0 );
        }
        else if( totalAverages > 15 )   {
            totalAverages = 15;
        }

        float total = 0;
        for( int i = 0; i < totalAverages; i++ ) {
            WSnapshot currentSnapShot = this.snapshotArray.get( (index - i) );
            float currentSpeed = currentSnapShot.getPace( profile.isUnitOfMeasureStandard() );
            if( currentSpeed != -1 )  { // If we had detected a value from footpod
                total += currentSpeed;
            }
        }
        speed = total/totalAverages;

        return( speed );
    }


    /********************************************

     Section:  Speed: MPH

     ********************************************/

    public String getMPH() {

        // Values of 0 or below, including the -1 marker, show as "0.0".
        float mph = getMPHValue();

        String strMPH = "0.0";
        if( mph <= 0 ) {
            strMPH = "0.0";
        }
        else {
            strMPH = String.format("%1.1f", mph);
        }

        return strMPH;
    }

    /**
     * Speeds above 0 and below 1 are returned as 0 before the metric conversion, so 0.6 mph gives
     * 0.
     */
    public float getMPHValue() {

        float mph = currMPH;
        if( (double) mph < 1 && (double) mph > 0 ) {
            mph = 0;
        }

        if( profile.isUnitOfMeasureStandard() == false ) {
            mph = UnitsUtil.mphToKph( mph );
        }

        return mph;
    }

    /**
     * The "%3.1f" format pads to at least three characters and keeps one decimal.
     */
    private String getAvgMPH() {
        float fAvgMPH = getAvgMPHValue();
        String avgSpeedStr = String.format("%3.1f", fAvgMPH );

        return avgSpeedStr;
    }

    /**
     * Distance over elapsed hours, with the same sub-1 cut-off as getMPHValue; 0 when there is no
     * distance or no elapsed time.
     */
    private float getAvgMPHValue() {
        float avgSpeed = 0;
        if( distance > 0 ) {

            float hrsElapsed = elapsedSeconds /60f /60f;
            float dist = distance;
            if( !profile.isUnitOfMeasureStandard() ) {
                dist = UnitsUtil.mphToKph( distance );
            }

            if (hrsElapsed > 0)
                avgSpeed = dist / hrsElapsed;

            float speed = getMPHValue();

            DebugLog.i( TAG, String.format( "getAvgMPHValue: elapsed:%d hrsElapsed:%f fDistance:%f avgSpeed:%f currSpeed:%f", elapsedSecondsForReadingInterval, hrsElapsed, dist, avgSpeed, speed ) );

            if( (double) avgSpeed < 1.0 && (double) avgSpeed > 0 ) {
                avgSpeed = 0;
            }
        }
        return avgSpeed;
    }

    /**
     * Paces slower than 60 minutes per mile become 0, and metric profiles get minutes per
     * kilometre from UnitsUtil.
     */
    private float getAdjustedPace(float min_per_mile, boolean standardUOM )    {

        if( min_per_mile > 60 ) {
            min_per_mile = 0;
        }

        float retMinPerMile = min_per_mile;

        if( !standardUOM )   {
            retMinPerMile = UnitsUtil.minPerMileToMinPerKilometer( min_per_mile );
        }

        return( retMinPerMile );
    }

    /**
     * Computed from the recorded distance and elapsed time without consulting note edits: 10 miles
     * in 3600 seconds gives "10.0". Speeds below 1 show as "0.0".
     */
    @Override
    public String getAvgMPHForSummary() {
	    float distance = this.distance;

        // Calculation
        float avgSpeed = 0;
        if( distance > 0 ) {

            if( !profile.isUnitOfMeasureStandard() ) {
                distance = UnitsUtil.milesToKilometers( distance );
            }

            // Elapsed time
            float minutes = elapsedSeconds /60f;
            float hrsElapsed = minutes / 60f;

            // Speed equation
            if( hrsElapsed > 0 ) {
                avgSpeed = distance / hrsElapsed;
            }

            // Catch errors
            if( avgSpeed < 1.0 && avgSpeed > 0 ) {
                avgSpeed = 0;
            }
        }

    	String strAvg = String.format( "%1.1f", avgSpeed );
		
    	return( strAvg );
	}

    /**
     * Only bike workouts report a maximum speed; every other type gets 0 here and a null title
     * from getMaxSpeedTitle.
     */
    @Override
    public float getMaxSpeedValue()    {
        float maxSpeed = 0;
        if( isBike() ) {
            maxSpeed = getMaxMPHValue();
        }
        return maxSpeed;
    }

    @Override
    public String getMaxSpeedTitle() {
        String title = null;
        if( isBike() ) {
            title = getMaxMPHTitle();
        }
        return title;
    }

    @Override
    public String getMaxMPH() {

        float maxMPH = getMaxMPHValue();
        String speedStr = String.format("%1.1f", maxMPH );

        return speedStr;
    }

    /**
     * Applies the same sub-1 cut-off as getMPHValue to the stored peak, before converting.
     */
    @Override
    public float getMaxMPHValue()    {

        float maxMPH = this.maxspeed;
        double mph = (double) maxMPH;
        if( mph < 1 && mph > 0 ) {
            maxMPH = 0;
        }

        if( !profile.isUnitOfMeasureStandard() ) {
            maxMPH = UnitsUtil.mphToKph( maxMPH );
        }

        return( maxMPH );
    }

    /**
     * Standard-unit variant: returns maxspeed unchanged except for the sub-1 cut-off.
     */
    @Override
    public float getMaxMPHValueInStandard()    {

        // Treat speeds below 1 as zero
        double mph = (double)this.maxspeed;
        if( mph < 1 && mph > 0 ) {
            return 0;
        }

        return( this.maxspeed );
    }

    /**
     * Decided from the snapshots alone: true once any snapshot holds a positive heart rate.
     */
    @Override
    public boolean isHRMUsedAndWorking() {

        return hasHeartData();
    }

    @Override
    public boolean isGPSUsedForSpeedAndDistance() {

        return hasGPSData();
    }

    @Override
    public boolean hasHeartData()   {

        boolean validData = false;

        int snapCount = snapshotArray.size();

        for( int i = 0; i < snapCount; i++) {
            WSnapshot snapshot = snapshotArray.get( i );
            if( snapshot.getCurrBPM() > 0 ) {
                validData = true;
                break;
            }
        }

        return( validData );
    }

    /**
     * Latitudes of -1.0 and -91.0 mean no fix. An indoor workout counts as having GPS once any
     * snapshot has a fix. Outdoors it needs a later fix that differs from the first one, so a
     * device that stays put reports no GPS. For fixes A, A, B the result becomes true at B.
     */
    @Override
    public boolean hasGPSData()   {

        boolean validData = false;

        int snapCount = snapshotArray.size();
        double lastLatitude = -1.0;
        double lastLongitude = -1.0;

        for( int i = 0; i < snapCount; i++) {
            WSnapshot snapshot = snapshotArray.get( i );
            double currentLatitude = snapshot.getLatitude();
            double currentLongitude = snapshot.getLongitude();
            if ( currentLatitude != -1.0 && currentLatitude != -91.0 ) {

                if (isLocationIndoors()) {
                    validData = true;
                    break;
                }

                if ( lastLatitude != -1.0 && lastLongitude != -1.0) {
                    if ( currentLatitude != lastLatitude || currentLongitude != lastLongitude ) {
                        validData = true;
                        break;
                    }
                } else {
                    lastLatitude = currentLatitude;
                    lastLongitude = currentLongitude;
                }
            }
        }

        return( validData );
    }

    /**
     * Needs both GPS data and a change in altitude; equal minimum and maximum means the altitude
     * never moved.
     */
    @Override
    public boolean hasElevationData() {

        return hasGPSData() && (altitudeMin != altitudeMax );
    }

    /**
     * Counts a split each time the distance since the last counted snapshot reaches one mile, or
     * one kilometre for metric profiles, plus one for the final snapshot. Miles of 0, 0.5, 1.0 and
     * 1.4 give a split at 1.0 and another at the end, so 2.
     */
    @Override
    public int getNumMileSplits()   {

        int numMileSplits = 0;
        int snapCount = this.snapshotArray.size();

        if( snapCount > 0 ) {
            WSnapshot lastSnapshot = this.snapshotArray.get(0);
            float splitBoundary = 1f;
            if( !this.profile.isUnitOfMeasureStandard()) {
                splitBoundary = 0.6213712f;   // one kilometer in miles
            }

            for( int i = 0; i < snapCount; i++) {

                WSnapshot snapshot = this.snapshotArray.get( i );

                if( snapshot.miles - lastSnapshot.miles >= splitBoundary || i == snapCount - 1 ) {
                    lastSnapshot = snapshot;
                    numMileSplits++;
                }
            }
        }

        return( numMileSplits );
    }

    /**
     * Jumps to a guessed index and then walks from there. Walking up, it returns the last snapshot
     * before the first one at or after the split time; walking down, the earliest snapshot still
     * after that time. With snapshots every 3 s from 0 and a split at 301 s, the guess 110 holds
     * 330 s, and the walk down stops at index 100 (300 s) and returns index 101 (303 s). An exact
     * hit at the guess is returned at once.
     */
    @Override
    public WSnapshot getSnapshotForSplit( WSplit split )   {
        WSnapshot snapshotResult = null;

        if( this.snapshotArray.isEmpty() ) {
            snapshotResult = null;
        }
        else if( split != null ) {

            WSnapshot lastSnapshot = this.snapshotArray.get(0);

            // figure out where we want to start the search, not a linear search here, a smarter.
            int i = Math.max( 0, split.getTotalSeconds() / 3 + 10 );  // assuming we read every 3 seconds
            i = Math.min( snapshotArray.size() - 1, i );

            // look at that entry
            WSnapshot snapshot = this.snapshotArray.get( i );
            if( snapshot.elapsedSeconds == split.getTotalSeconds() ) {
                return( snapshot );
            }
            else if( snapshot.elapsedSeconds < split.getTotalSeconds() ) { // need to go to higher indexed items

                while( i < snapshotArray.size() ) {
                    snapshot = this.snapshotArray.get( i );
                    if( snapshot.elapsedSeconds >= split.getTotalSeconds() ) {
                        return( lastSnapshot );
                    }
                    i++;
                    lastSnapshot = snapshot;
                }
            }
            else { // lower indexed items

                while( i >= 0 ) {
                    snapshot = this.snapshotArray.get( i );
                    if( snapshot.elapsedSeconds <= split.getTotalSeconds() ) {
                        return( lastSnapshot );
                    }
                    i--;
                    lastSnapshot = snapshot;
                }
            }

            snapshotResult = lastSnapshot;
        }

        return( snapshotResult );
    }

    /**
     * Last workout heart rate minus the recovery heart rate at 120 seconds: 160 - 118 gives 42.
     * The result is -1 when no recovery reading is found.
     */
    @Override
    public int getRecovery2MinDrop()  {
        int bpmDrop = -1;

        float currBPMValue = getBPMForRecoveryWithSeconds( 0 );
        float twoMinutesBPMValue = getBPMForRecoveryWithSeconds( 120 );

        if( twoMinutesBPMValue != -1 ) {

            float bpmFrom2Minutes = (float) ( currBPMValue - twoMinutesBPMValue );
            bpmDrop = (int) bpmFrom2Minutes;
        }

        return( bpmDrop );
    }

    /**
     * Percentage drop from the last workout heart rate to the first recovery reading at or after
     * secondsVal: 160 to 120 gives 25. For 110 seconds and up, a miss retries one second earlier,
     * down to 109, so a last reading at 117 s is still found for 120. The result is -1 when
     * nothing matches, and at least one workout snapshot is needed.
     */
    @Override
    public float getPercentForRecoveryWithSeconds( int secondsVal )   {

        float lastRecoveryPercent = -1;
        float steadyStateBPM = getSnapshotBPMAtIndex( snapshotArray.size() -1 );

        for (WSnapshot snapshot : aryRecoverySnapshots) {

            if( snapshot.elapsedSeconds >= secondsVal ) {

                lastRecoveryPercent = (100 * ((float) (steadyStateBPM - snapshot.getCurrBPM())) / steadyStateBPM);

                return( lastRecoveryPercent );
            }
        }
        // if we are still not found and we are trying to find the entry for 120 seconds, try smaller values in case we do not have
        // reading for that exact time
        if( secondsVal >= 110 ) {
            lastRecoveryPercent = getPercentForRecoveryWithSeconds( secondsVal-1 );
        }

        return( lastRecoveryPercent );
    }

    /**
     * An offset of 0 means the end of the workout and reads the last workout snapshot; with no
     * snapshots it falls through to the recovery list. Other offsets return the first recovery
     * reading at or after the offset, retrying down to 109 seconds like the percentage lookup. The
     * result is -1 when nothing matches.
     */
    @Override
    public float getBPMForRecoveryWithSeconds( int secondsVal )   {

        if( secondsVal == 0 )    {

            // use the last workout snapshot, guarding against an empty list
            int snapshotOfLastBPMIndex = this.snapshotArray.size();
            if( snapshotOfLastBPMIndex != 0 )   {
                snapshotOfLastBPMIndex = snapshotOfLastBPMIndex - 1;

                return( getSnapshotBPMAtIndex( snapshotOfLastBPMIndex ) );
            }
        }
        float lastRecoveryBPM = -1;
        for (WSnapshot snapshot : aryRecoverySnapshots) {
            if( snapshot.elapsedSeconds >= secondsVal ) {
                lastRecoveryBPM = snapshot.getCurrBPM();
                return( lastRecoveryBPM );
            }
        }

        // if we are still not found and we are trying to find the entry for 120 seconds, try smaller values in case we do not have
        // reading for that exact time
        if( secondsVal >= 110 ) {
            lastRecoveryBPM = getBPMForRecoveryWithSeconds( secondsVal-1 );
        }

        return( lastRecoveryBPM );
    }

    /********************************************

     Section:  Splits

     ********************************************/
    @Override
    public String getDistanceStringForLap( int lapIndex )   {

        // getDistanceValueForLap returns miles, which are converted here for metric profiles.
        float val = getDistanceValueForLap( lapIndex );

        if( !profile.isUnitOfMeasureStandard() ) {
            val = UnitsUtil.milesToKilometers( val );
        }

        String retString = String.format( "%1.2f", val );

        return( retString );
    }

    /**
     * Run/walk/hike types use footpod distance and other types GPS distance. Splits are
     * cumulative, so cumulative values of 2.1 and then 3.15 miles give a lap of 1.05. Out-of-range
     * indexes give 0.
     */
    @Override
    public float getDistanceValueForLap( int lapIndex )   {
        float val = 0;

        if( splitsArray.size() > lapIndex && lapIndex >= 0 ) {

            WSplit currentSplit = splitsArray.get( lapIndex );
            WSplit lastSplit = null;
            if( lapIndex > 0 ) {
                lastSplit = splitsArray.get( lapIndex - 1 );
            }

            if( getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike() ) {
                val = currentSplit.getTotalFootpodDistance();
                if( lastSplit != null ) {
                    val = val - lastSplit.getTotalFootpodDistance();
                }
            }
            else {
                val = currentSplit.getTotalGPSDistance();
                if( lastSplit != null ) {
                    val = val - lastSplit.getTotalGPSDistance();
                }
            }
        }

        return( val );
    }

    /**
     * The lap average is truncated to an int before the -1 check, so a lap without readings shows
     * "-".
     */
    @Override
    public String getBPMStringForLap( int lapIndex )   {

        int bpm = (int) getBPMValueForLap( lapIndex );
        String retVal = "-";

        if( bpm != -1 ) {
            retVal = String.format( "%d", bpm );
        }

        return( retVal );
    }

    /**
     * Average of the beats recorded during the lap: split totals of 900 beats over 6 readings,
     * then 2100 over 14, give 1200 / 8 = 150. The result is -1 when the lap has no readings and 0
     * for an index past the end; the index must not be negative.
     */
    @Override
    public float getBPMValueForLap( int lapIndex )   {
        float val = 0;

        if( splitsArray.size() > lapIndex ) {

            WSplit currentSplit = splitsArray.get( lapIndex );
            WSplit lastSplit = null;
            if( lapIndex > 0 ) {
                lastSplit = splitsArray.get( lapIndex - 1 );
            }

            float bpmReadCount = currentSplit.getBpmReadCount();
            if( lastSplit != null ) {
                bpmReadCount = bpmReadCount - lastSplit.getBpmReadCount();
            }

            float totalBeats = currentSplit.getTotalBeats();
            if( lastSplit != null ) {
                totalBeats = totalBeats - lastSplit.getTotalBeats();
            }

            if( bpmReadCount != 0 ) {
                val = totalBeats / bpmReadCount;
            }
            else {
                val = -1;   // no bpm readings in this lap
            }
        }

        return( val );
    }

    @Override
    public String getDurationStringForLap( int lapIndex )   {

        int val = getDurationValueForLap( lapIndex );
        String retString = StringUtil.formatSeconds( val, false, false );

        return( retString );
    }

    /**
     * Splits store cumulative seconds, so a lap's duration is its difference from the previous
     * split; out-of-range indexes give 0.
     */
    @Override
    public int getDurationValueForLap( int lapIndex )   {
        int val = 0;

        if( splitsArray.size() > lapIndex && lapIndex >= 0 ) {

            WSplit currentSplit = splitsArray.get( lapIndex );
            WSplit lastSplit = null;
            if( lapIndex > 0 ) {
                lastSplit = splitsArray.get( lapIndex - 1 );
            }

            val = currentSplit.getTotalSeconds();
            if( lastSplit != null ) {
                val = val - lastSplit.getTotalSeconds();
            }
        }

        return( val );
    }

    @Override
    public String getSpeedStringForLap( int lapIndex )   {

        float val = getSpeedValueForLap( lapIndex );
        String retString = String.format( "%1.2f", val );

        return( retString );
    }

    /**
     * Lap distance over lap hours: 1.05 miles in 300 seconds gives 12.6 mph. Speeds between 0 and
     * 1, and laps with no time, give 0.
     */
    @Override
    public float getSpeedValueForLap( int lapIndex )   {
        float val = 0;

        // Miles or Km?
        float distance = getDistanceValueForLap( lapIndex );

        if( !profile.isUnitOfMeasureStandard() ) {
            distance = UnitsUtil.milesToKilometers( distance );
        }

        // Hours
        float minutes = (float) getDurationValueForLap( lapIndex ) /60f;
        float hours = minutes /60f;

        // Catch dividing by 0
        if( hours > 0 ) {
            float speed = distance/hours;
            if( speed < 1 && speed > 0 ) {
                val = 0;
            }
            else    {
                val = speed;
            }
        }
        else {
            val = 0;
        }

        return( val );
    }

    /**
     * Rounds the seconds part, so 8.25 shows as "8:15".
     */
    @Override
    public String getPaceStringForLap( int lapIndex )   {

        float val = getPaceValueForLap( lapIndex );

        int min = (int) val;
        int secs = Math.round(((float) (val - min)) * 60f);
        String paceStr = String.format( "%01d:%02d", min, secs );

        return( paceStr );
    }

    /**
     * Minutes per unit over the lap. A lap with time but no distance divides by zero and gives
     * infinity, which the 60-minute cap turns into 0.
     */
    @Override
    public float getPaceValueForLap( int lapIndex )   {
        float val = 0;
        float distance = getDistanceValueForLap( lapIndex );
        if( !profile.isUnitOfMeasureStandard() ) {
            distance = UnitsUtil.milesToKilometers( distance );
        }
        float min = getDurationValueForLap( lapIndex ) /60f;
        if( min > 0 ) {
            float avgSpeed = min / distance;
            if( (double) avgSpeed > 60.0 ) {
                val = 0;
            }
            else    {
                val = avgSpeed;
            }
        }
        else    {
            val = 0;
        }
        return( val );
    }

    // see if we have a previous lap before calling this, else returns zero
    @Override
    public String getPreviousLapDistanceString()  {
        // Reports the last completed split, or the zero placeholder when there are no splits.
        String retVal = "0.00";
        if( !splitsArray.isEmpty() ) {
            retVal = getDistanceStringForLap(splitsArray.size() - 1);
        }
        return( retVal );
    }
    @Override
    public String getPreviousLapDurationString()  {
        String retVal = "0:00:00";
        if( !splitsArray.isEmpty() ) {
            retVal = getDurationStringForLap(splitsArray.size() - 1);
        }
        return( retVal );
    }
    @Override
    public String getPreviousLapSpeedString()     {
        String retVal = "0.00";
        if( !splitsArray.isEmpty() ) {
            retVal = getSpeedStringForLap(splitsArray.size() - 1);
        }
        return( retVal );
    }
    @Override
    public String getPreviousLapPaceString()     {
        String retVal = "0:00";
        if( !splitsArray.isEmpty() ) {
            retVal = getPaceStringForLap(splitsArray.size() - 1);
        }
        return( retVal );
    }
    /////////////////////////////////////////////////////////
    // current lap is the lap you are working on with no complete BPM average set yet

    @Override
    public String getCurrentLapDistanceString()  {


        float val = getCurrentLapDistanceValue();
        if( !profile.isUnitOfMeasureStandard() ) {
            val = UnitsUtil.milesToKilometers( val );
        }
        String retString = String.format( "%1.2f", val );
        return( retString );
    }

    /**
     * Total distance in miles, including any edited value, minus the cumulative distance of the
     * last split; the split field used follows the workout type, as in getDistanceValueForLap.
     */
    @Override
    public float getCurrentLapDistanceValue() {

        WSplit lastSplit = null;

        if( !splitsArray.isEmpty() ) {
            lastSplit = splitsArray.get( splitsArray.size() -1 );
        }

        float val = getTotalDistanceValueInStandard();

        if( getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike() ) {

            if( lastSplit != null )
                val = val - lastSplit.getTotalFootpodDistance();
        }
        else {
            if( lastSplit != null )
                val = val - lastSplit.getTotalGPSDistance();
        }

        return val;
    }

    /**
     * The cast truncates toward zero.
     */
    @Override
    public String getCurrentLapBPMString() {

        float val = getCurrentLapBPMValue();
        String retString = String.format( "%d", (int) val );
        return( retString );
    }

    /**
     * Running totals minus the last split's cumulative totals, which gives the average since the
     * last lap mark; 0 when there have been no readings since then.
     */
    @Override
    public float getCurrentLapBPMValue()   {

        WSplit lastSplit = null;
        if( !splitsArray.isEmpty() ) {
            lastSplit = splitsArray.get( splitsArray.size() -1 );
        }

        float bpmReadCount = this.bpmReadCount;
        if( lastSplit != null ) {
            bpmReadCount = bpmReadCount - lastSplit.getBpmReadCount();
        }

        float beats = this.totalBeats;
        if( lastSplit != null ) {
            beats = beats - lastSplit.getTotalBeats();
        }
        float val = 0;
        if( bpmReadCount != 0 ) {
            val = beats / bpmReadCount;
        }

        return( val );
    }

    @Override
    public String getCurrentLapDurationString()  {


        int currentLapDuration = getCurrentLapDurationValue();
        String retString = StringUtil.formatSeconds( currentLapDuration, false, false );
        return( retString );
    }

    /**
     * Elapsed seconds since the last split, or since the start when there are no splits.
     */
    @Override
    public int getCurrentLapDurationValue()   {

        WSplit lastSplit = null;
        if( !splitsArray.isEmpty() ) {
            lastSplit = splitsArray.get( splitsArray.size() -1 );
        }

        int secs = elapsedSeconds;
        if( lastSplit != null )
            secs = secs - lastSplit.getTotalSeconds();

        return secs;
    }

    /**
     * Lap duration minus (elapsedSeconds - elapsedSecondsForReadingInterval) equals
     * elapsedSecondsForReadingInterval minus the last split's seconds. With a split at 300 s, 610
     * seconds elapsed and an interval value of 600, 300 seconds are used. Speeds below 1 give 0.
     */
    @Override
    public float getCurrentLapSpeedValue()  {
        float distance = getCurrentLapDistanceValue();
        if( !profile.isUnitOfMeasureStandard() ) {
            distance = UnitsUtil.milesToKilometers( distance );
        }
        float elapsed = getCurrentLapDurationValue() - ( elapsedSeconds - elapsedSecondsForReadingInterval );
        float minutes = elapsed/60f;
        float hours = minutes /60f;
        float speed = 0;

        if( hours > 0 ) {
            speed = distance / hours;
        }

        if( speed < 1 && speed > 0 ) {
            speed = 0;
        }

        return speed;
    }

    @Override
    public String getCurrentLapSpeedString()  {

        return( String.format( "%1.1f", getCurrentLapSpeedValue() ) );
    }

    /**
     * Uses the same time as getCurrentLapSpeedValue; the value is minutes per unit, and anything
     * beyond 60 becomes 0.
     */
    @Override
    public float getCurrentLapPaceValue()  {

        float distance = getCurrentLapDistanceValue();
        if( !profile.isUnitOfMeasureStandard() ) {
            distance = UnitsUtil.milesToKilometers( distance );
        }

        float elapsed = getCurrentLapDurationValue() - ( elapsedSeconds - elapsedSecondsForReadingInterval );
        float min = elapsed /60f;
        float fAvgSpeed = 0; // Infinite Distance (min/mile)

        float hours = min/60f;
        if( hours > 0 ) { // our elapsed could include sub minutes of stuff
            fAvgSpeed = min / distance;
            if( fAvgSpeed > 60.0 ) { // if its greater than 60 minutes per mile
                fAvgSpeed = 0;
            }
        }

        return( fAvgSpeed );
    }

    /**
     * Same minutes and rounded-seconds layout as getPaceStringForLap.
     */
    @Override
    public String getCurrentLapPaceString()   {

        float paceFloat = getCurrentLapPaceValue();

        int min = (int) paceFloat;
        int secs = Math.round(((float) (paceFloat - min)) *60f);
        String fAvgSpeedStr = String.format("%01d:%02d", min, secs);

        return( fAvgSpeedStr );
    }

    /**
     * These four return the current-lap strings under the names the display uses for the last mile
     * split.
     */
    @Override
    public String getFootPodElapsedTimeForLastMileSplit()   {
        return getCurrentLapDurationString();
    }

    @Override
    public String getBikerAvgSpeedForLastMileSplit()    {
        return getCurrentLapSpeedString();
    }

    @Override
    public String getBikerDistanceForLastMileSplit()    {
        return getCurrentLapDistanceString();
    }

    @Override
    public String getBikerElapsedTimeForLastMileSplit() {
        return getCurrentLapDurationString();
    }


    /********************************************

     Section:  Calorie Calculator

     ********************************************/
    /*
     *  Heart rate based calorie calculation. While the running total is not positive,
     *  calories are estimated from the BMR for the elapsed time instead.
     */

    @Override
    public void calcCalories()    {

        // Make sure we have what we need to calculate calories burn before we try calc
        if( age <= 0 || profile.getVO2Max() == null || profile.getWeight() == null )    {
            // Without an age, a VO2max and a weight, the calorie fields are left as they were.
            return;
        }

        // Metabolic Energy (Age, Gender, Height, Weight)
        float bmr = profile.getBMR();
        // This local hides the bmrPerMinute field, which stays untouched. It spreads the profile
        // BMR over the 1440 minutes of a day, so 1728 gives 1.2 per minute.
        float bmrPerMinute = bmr/1440f;	// 1440 minutes in a day!

        // Values
        float vO2Max = Float.parseFloat( profile.getVO2Max() );
        float weight = profile.getWeightInKgs();
        boolean isFemale = profile.isFemale();

        DebugLog.i( TAG, String.format( "calcCalories: age = %1.0f, gender = %s, weight = %1.0f, vO2Max = %1.1f, currBPM = %1.0f", age, ( isFemale ? "Female" : "Male" ), weight, vO2Max, currBPM  ) );

        // 60 divided by the reading interval: a 3-second interval gives 20, so each call adds the
        // CalculatorUtil result divided by 20 as one reading's share.
        float minutesElapsedThisReading = 60/SensorService.getReadingIntervalInSeconds();

        // Cals per interval
        float cals = CalculatorUtil.getCalories( currBPM, isFemale, age, weight, vO2Max );
        float calorieCalc = cals / minutesElapsedThisReading;

        DebugLog.i( TAG, "CalorieCalc: " + calorieCalc );

        // cals count can go to zero if hr is below certain level or age is young
        // instead of getting complicated, we use the bmr for that minute
        runningCalorieCalc = runningCalorieCalc + calorieCalc;

        // While the heart-rate sum is not positive, calories are the BMR rate over all elapsed
        // minutes, so 1.2 per minute at 300 seconds gives 6.0; that figure is kept in
        // lastBMRCalorieCalc.
        if (runningCalorieCalc <= 0) {
            float bmrSinceStart = 0;
            bmrSinceStart += bmrPerMinute * (float)((float)elapsedSeconds/(float)60);

            calories = bmrSinceStart;
            DebugLog.i( TAG, "CalorieCalc: Running total less than zero: adjusting with bmrPerMinute: calories final: " + calories );

            lastBMRCalorieCalc = calories;

        } else {
            // Once the sum turns positive, the last BMR figure stays fixed as the base: a base of
            // 6.0 and a running sum of 40 give 46.
            float bmrSinceStart = lastBMRCalorieCalc;
            calories = bmrSinceStart + runningCalorieCalc;
            DebugLog.i( TAG, "CalorieCalc: calories final: " + calories );

        }
    }

    /**
     * Recomputes fatCalories from the snapshot list. Snapshots hold running calorie totals, so
     * each snapshot's share is its difference from the one before. Each share is multiplied by a
     * fat percentage chosen from the heart rate's percent of the zone set's maximum. Male and
     * female profiles use separate formulas, the percentage is clamped between 2 and 66.66, and a
     * missing heart rate uses 66.66.
     */
    @Override
    public void evaluateCalories()    {

        // Make sure we have HR data BEFORE we try determine the fat burning ration
        if( !hasHeartData() ) {
            return;
        }

        // Make sure we have a heart zone
        if( getTargetHeartZoneSet() == null) {
            return;
        }

        // Determine calories to fat for each snapshot
        float maxHR = (int) getTargetHeartZoneSet().getMaxBPM();
        float perFatBurnOutputForMinuteReading = 0;
        float runningTotalFatCalories = 0;

        float lastRunningTotalCalories = 0.0f;
        float runningTotalCalories = 0.0f;

        for( int i = 0; i < snapshotArray.size(); i++ ) {

            WSnapshot snapshot = snapshotArray.get( i );
            lastRunningTotalCalories = runningTotalCalories;
            runningTotalCalories = snapshot.getCalories();
            float currentCaloriesBurned = runningTotalCalories - lastRunningTotalCalories;

            float bpm = snapshot.getCurrBPM();
            if( bpm > 0 ) {

                // For a male profile at 150 of 200 bpm: 75 percent gives 1.5472 * 75 - 57.53 =
                // 58.51, which is 48 or more, so the percentage is -1.2746 * 58.51 + 108.24 =
                // 33.66. A 10-calorie share then adds 3.37 fat calories.
                float percentMaxbpm = bpm * 100f / maxHR;
                float subPercentCalsToFat = 1.5472f * percentMaxbpm - 57.53f;  // Determine Fat Cal Output

                // Male: = -1.2746x + 108.24; // based on x = percent cals to fat
                if( Profile.getInstance( context ).isFemale() == false ) {

                    // Nonlinear Regression to determine out of 5 Intensity Levels at a match Fat Burn level
                    if (subPercentCalsToFat < 48 && subPercentCalsToFat >= 41) {
                        perFatBurnOutputForMinuteReading = ((float) (-0.0497f * (subPercentCalsToFat * subPercentCalsToFat))) + (3.8528f * subPercentCalsToFat) - 23.55f;
                    } else if (subPercentCalsToFat >= 48) {
                        perFatBurnOutputForMinuteReading = ((float) (-1.2746f * subPercentCalsToFat)) + 108.24f;
                    } else {
                        perFatBurnOutputForMinuteReading = 66.66f;
                    }
                }
                else    {

                    // Nonlinear Regression to determine out of 5 Intensity Levels at a match Fat Burn level
                    if (subPercentCalsToFat < 53 && subPercentCalsToFat >= 41) {
                        perFatBurnOutputForMinuteReading = ((float) (-0.0497f * (subPercentCalsToFat * subPercentCalsToFat)) + (3.8528f * subPercentCalsToFat) - 13.55f );
                    } else if (subPercentCalsToFat >= 53) {
                        perFatBurnOutputForMinuteReading = ((float) (-1.5900f * subPercentCalsToFat)) + 135.11f;
                    } else {
                        perFatBurnOutputForMinuteReading = 66.66f;
                    }
                }

            } else {
                perFatBurnOutputForMinuteReading = 66.66f;
            }

            // Base clip
            if( perFatBurnOutputForMinuteReading < 2 ) {
                perFatBurnOutputForMinuteReading = 2;
            }

            // Upper limit on fat burning
            if( perFatBurnOutputForMinuteReading > 66.66 ) {
                perFatBurnOutputForMinuteReading = 66.66f;
            }

            runningTotalFatCalories += perFatBurnOutputForMinuteReading * currentCaloriesBurned / 100;

        }

        this.fatCalories = runningTotalFatCalories;
    }

    /**
     * True when the truncated heart rate lies within one beat of either zone bound: for a 120-140
     * zone, 119, 120, 121, 139, 140 and 141 all count.
     */
    @Override
    public boolean isBPMStraddlingZone( TargetHeartZone zoneSetting ) {
        int currentBPM = (int) currBPM;
        int bpmLowTarget = getZoneBPMRangeLow( zoneSetting );
        int bpmLimit = getZoneBPMRangeHigh( zoneSetting );
        return((currentBPM >= bpmLowTarget-1 && currentBPM <= bpmLowTarget+1) || (currentBPM >= bpmLimit-1 && currentBPM <= bpmLimit+1) );
    }

    /**
     * Both bounds are inclusive and the current rate is rounded, so 139.6 counts as 140 and is
     * inside a 120-140 zone.
     */
    @Override
    public boolean isBPMInZone( TargetHeartZone zoneSetting ) {
        int bpmLowTarget = getZoneBPMRangeLow( zoneSetting );
        int bpmLimit = getZoneBPMRangeHigh( zoneSetting );
        int currentBPMValue = getCurrBPMValueAsInt();
        return (currentBPMValue >= bpmLowTarget && currentBPMValue <= bpmLimit);
    }

    @Override
    public int getZoneBPMRangeLow( TargetHeartZone zoneSetting ) {
        return (int) zoneSetting.getMinBPM();
    }

    @Override
    public int getZoneBPMRangeHigh( TargetHeartZone zoneSetting ) {
        return (int) zoneSetting.getMaxBPM();
    }

    /**
     * Returns the first zone in set order that contains the current rate, so a rate on a shared
     * boundary belongs to the earlier zone; null when no zone contains it. heartZoneSet must be
     * non-null.
     */
    @Override
    public TargetHeartZone getZoneSettingForCurrentBPM( ) {

        TargetHeartZone foundZone = null;
        TargetHeartZoneSet tzSet = heartZoneSet;
        int count = tzSet.getNum();
        for (int i = 0; i < count; i++) {
            TargetHeartZone tzSetting = tzSet.getTargetHeartZone(i);
            if (isBPMInZone(tzSetting)) {
                foundZone = tzSetting;
                break;
            }
        }
        return (foundZone);
    }

    /**
     * Among zones whose lower bound is above the current rate, returns the one with the smallest
     * lower bound: zones starting at 100, 120 and 140 with a rate of 95 give the zone starting at
     * 100.
     */
    @Override
    public TargetHeartZone getLowestBPMRangeSettingIfBPMIsBelow() {
        TargetHeartZone foundZone = null;
        TargetHeartZone tzSetting;

        TargetHeartZoneSet tzSet = heartZoneSet;
        int currentBPM = getCurrBPMValueAsInt();
        int count = tzSet.getNum();

        int lowestRange = Integer.MAX_VALUE;

        for (int i = 0; i < count; i++) {

            tzSetting = tzSet.getTargetHeartZone(i);
            int range = getZoneBPMRangeLow(tzSetting);
            if (currentBPM < range )   {
                if (range < lowestRange) {
                    lowestRange = range;
                    foundZone = tzSetting;
                }
            }
        }

        return( foundZone );
    }

    /**
     * Mirror of the lower lookup: among zones whose upper bound is below the rate, returns the one
     * with the largest upper bound.
     */
    @Override
    public TargetHeartZone getHighestBPMRangeSettingIfBPMIsAbove() {
        TargetHeartZone foundZone = null;
        TargetHeartZone tzSetting;

        TargetHeartZoneSet tzSet = heartZoneSet;
        int currentBPM = getCurrBPMValueAsInt();
        int count = tzSet.getNum();

        int highestRange = 0;

        for (int i = 0; i < count; i++) {

            tzSetting = tzSet.getTargetHeartZone(i);
            int range = getZoneBPMRangeHigh(tzSetting);
            if( currentBPM > range ) {
                if( range > highestRange ) {
                    highestRange = range;
                    foundZone = tzSetting;
                }
            }
        }

        return( foundZone );
    }

    /**
     * Outside every zone, the label gets "<" before the nearest zone above the rate, or ">" before
     * the highest zone below it when no zone lies above. The below check runs first, so a rate in
     * a gap between zones is labelled as below the next zone: with zones 100-119 and 130-150, a
     * rate of 125 shows "<" and the description of the 130-150 zone.
     */
    @Override
    public String getDescriptionForBPMRelationToCurrentZone() {
        String strHzDesc = "zone --";

        if( !isRecording() || getCurrBPMValueAsInt() <= 0) {
            strHzDesc = "zone --";
        }
        else       {

            boolean bpmAboveRange = false;
            boolean bpmBelowRange = false;

            TargetHeartZone hzSetting = getZoneSettingForCurrentBPM();

            // see if it is above or below all
            if( hzSetting == null ) {

                hzSetting = this.getLowestBPMRangeSettingIfBPMIsBelow();
                if( hzSetting != null ) {
                    bpmBelowRange = true;
                }
                else {
                    hzSetting = this.getHighestBPMRangeSettingIfBPMIsAbove();
                    if( hzSetting != null ) {
                        bpmAboveRange = true;
                    }
                }
            }

            if( hzSetting != null ) {
                strHzDesc = String.format( "%s", hzSetting.getDesc() );
                if( bpmAboveRange ) {
                    strHzDesc = String.format( ">%s", hzSetting.getDesc() );
                }
                else if( bpmBelowRange ) {
                    strHzDesc = String.format( "<%s", hzSetting.getDesc() );
                }
            }


        }
        return strHzDesc;
    }

    /**
     * When no zone contains the rate, this shows "< " and the first zone's description whether the
     * rate is above or below; getNumberCurrentZone and getRangeCurrentZone do the same with the
     * name and the description.
     */
    @Override
    public String getDescriptionCurrentZone() {
        String strHzDesc = "-";

        if( !isRecording() )   {
            strHzDesc = "-";
        }
        else       {
            TargetHeartZone hzSetting = getZoneSettingForCurrentBPM();

            if( hzSetting != null ) {
                strHzDesc = String.format( "%s", hzSetting.getDesc() );
            }
            else    {
                hzSetting = heartZoneSet.getTargetHeartZone( 0 );
                if( hzSetting != null ) {
                    strHzDesc = String.format( "< %s", hzSetting.getDesc() );
                }
                else {
                    strHzDesc = "-";
                }
            }
        }

        return( strHzDesc );
    }

    @Override
    public String getNumberCurrentZone() {
        String strHzDesc = "-";

        if( !isRecording() )   {
            strHzDesc = "-";
        }
        else       {
            TargetHeartZone hzSetting = getZoneSettingForCurrentBPM();

            if( hzSetting != null ) {
                strHzDesc = String.format( "%s", hzSetting.getName() );
            }
            else    {
                hzSetting = heartZoneSet.getTargetHeartZone( 0 );
                if( hzSetting != null ) {
                    strHzDesc = String.format( "< %s", hzSetting.getName() );
                }
                else {
                    strHzDesc = "-";
                }
            }
        }

        return( strHzDesc );
    }

    @Override
    public String getRangeCurrentZone() {
        String strHzDesc = "-- - --";

        if( !isRecording() )   {
            strHzDesc = "-- - --";
        }
        else       {
            TargetHeartZone hzSetting = getZoneSettingForCurrentBPM();

            if( hzSetting != null ) {
                strHzDesc = String.format( "%s", hzSetting.getDesc() );
            }
            else    {
                hzSetting = heartZoneSet.getTargetHeartZone( 0 );
                if( hzSetting != null ) {
                    strHzDesc = String.format( "< %s", hzSetting.getDesc() );
                }
                else {
                    strHzDesc = "-";
                }
            }
        }

        return( strHzDesc );
    }

    @Override
    public String getMilesTitle()    {
        String title = "km";
        if( profile.isUnitOfMeasureStandard() ) {
            title = "mi";
        }
        return( title );
    }
    @Override
    public String getMPHTitle() {
        String title = "kph";
        if( profile.isUnitOfMeasureStandard() ) {
            title = "mph";
        }
        return( title );
    }
    @Override
    public String getOdometerTitle()    {
        String title = "total km";
        if( profile.isUnitOfMeasureStandard() ) {
            title = "total mi";
        }

        return( title );
    }
    @Override
    public String getTotalMilesTitle()    {
        String title = "Total Km";
        if( profile.isUnitOfMeasureStandard() ) {
            title = "Total Miles";
        }

        return( title );
    }


    @Override
    public String getAvgMPHTitle() {
        String title = "avg kph";
        if( profile.isUnitOfMeasureStandard() ) {
            title = "avg mph";
        }

        return( title );
    }

    @Override
    public String getFootPodElapsedTimeForLastMileSplitTitle()   {

        String title = "cur";
        if( profile.isUnitOfMeasureStandard() ) {
            title = "cur";
        }

        return( title );
    }
    @Override
    public String getFootPodAvgSpeedForLastMileSplitTitle()     {

        String title = "cur /km";
        if( profile.isUnitOfMeasureStandard() ) {
            title = "cur /mi";
        }

        return( title );
    }
    @Override
    public String getFootPodDistanceForLastMileSplitTitle()   {

        String title = "cur";
        if( profile.isUnitOfMeasureStandard() ) {
            title = "cur";
        }

        return( title );
    }

    @Override
    public String getBikerElapsedTimeForLastMileSplitTitle() {
        String title = "cur";
        if( profile.isUnitOfMeasureStandard() ) {
            title = "cur";
        }

        return( title );
    }
    @Override
    public String getBikerDistanceForLastMileSplitTitle() {
        String title = "cur";
        if( profile.isUnitOfMeasureStandard() ) {
            title = "cur";
        }

        return( title );
    }
    @Override
    public String getBikerAvgSpeedForLastMileSplitTitle() {

        String title = "cur avg kph";
        if( profile.isUnitOfMeasureStandard() ) {
            title = "cur avg mph";
        }

        return( title );
    }
    @Override
    public String getBikerDistanceTitle() {
        return( getMilesTitle() );
    }
    @Override
    public String getMaxMPHTitle() {
        String title = "max kph";
        if( profile.isUnitOfMeasureStandard() ) {
            title = "max mph";
        }

        return( title );
    }

    @Override
    public String getFootPodDistanceTitle()    {
        String title = "km";
        if( profile.isUnitOfMeasureStandard() ) {
            title = "mi";
        }
        return( title );
    }

    @Override
    public String getFootPodSpeedTitle()    {
        String title = "/km";
        if( profile.isUnitOfMeasureStandard() ) {
            title = "/mi";
        }

        return( title );
    }
    @Override
    public String getFootPodAvgSpeedTitle()    {
        String title = "avg /km";
        if( profile.isUnitOfMeasureStandard() ) {
            title = "avg /mi";
        }

        return( title );
    }

    @Override
    public float getAltitudeStartValue() {
        float val = altitudeStart;
        if( !profile.isUnitOfMeasureStandard() ) {
            val = UnitsUtil.feetToMeters( altitudeStart );
        }
        return( val );
    }

    @Override
    public float getAltitudeEndValue() {
        float val = altitudeEnd;
        if( !profile.isUnitOfMeasureStandard() ) {
            val = UnitsUtil.feetToMeters( altitudeEnd );
        }
        return( val );
    }

    @Override
    public float getAltitudeCurrentValue() {
        float val = altitudeCurrent;
        if( !profile.isUnitOfMeasureStandard() ) {
            val = UnitsUtil.feetToMeters( altitudeCurrent );
        }
        return( val );
    }

    @Override
    public float getAltitudeMaxValue() {
        float val = altitudeMax;
        if( !profile.isUnitOfMeasureStandard() ) {
            val = UnitsUtil.feetToMeters( altitudeMax );
        }
        return( val );
    }

    @Override
    public float getAltitudeMinValue() {
        float val = altitudeMin;
        if( !profile.isUnitOfMeasureStandard() ) {
            val = UnitsUtil.feetToMeters( altitudeMin );
        }
        return( val );
    }

    /**
     * Equal minimum and maximum, including both left at the -999999 marker, count as no change.
     */
    @Override
    public boolean didAltitudeChangeDuringWorkout()   {

        return (altitudeMin != altitudeMax);
    }

    /**
     * Averages each snapshot's altitude in profile units, skipping the -999999 marker, and returns
     * that marker when no snapshot has an altitude; it does not read the altitudeAvg field.
     */
    @Override
    public float getAltitudeAvgValue()   {
        float fAvgAltitude = -999999.0F;

        float avgSum = 0;
        int avgCount = 0;

        int size = snapshotArray.size();
        for( int i = 0; i < size; i++ ) {

            WSnapshot snapshot = snapshotArray.get( i );
            fAvgAltitude = snapshot.getAltitudeInUnits( profile.isUnitOfMeasureStandard() );

            if( fAvgAltitude != -999999.0F ) {

                avgSum += fAvgAltitude;
                avgCount++;
            }
        }

        fAvgAltitude = -999999.0F;
        if( avgCount > 0 ) {
            fAvgAltitude = avgSum/avgCount;
        }

        return( fAvgAltitude );
    }

    @Override
    public String getAltitudeStart()    {
        float val = getAltitudeStartValue();

        String retVal = "--";
        if( val != -999999.0F ) {
            retVal = "" + (int) val;
        }
        return( retVal );
    }

    @Override
    public String getAltitudeEnd()      {

        float val = getAltitudeEndValue();

        String retVal = "--";
        if( val != -999999.0F ) {
            retVal = "" + (int) val;
        }
        return( retVal );
    }
    @Override
    public String getAltitudeCurrent()   {

        float val = getAltitudeCurrentValue();

        String retVal = "--";
        if( val != -999999.0F ) {
            retVal = "" + (int) val;
        }
        return( retVal );
    }

    @Override
    public String getAltitudeMax()       {

        float val = getAltitudeMaxValue();

        String retVal = "--";
        if( val != -999999.0F ) {
            retVal = "" + (int) val;
        }
        return( retVal );
    }

    @Override
    public String getAltitudeMin()   {

        float val = getAltitudeMinValue();

        String retVal = "--";
        if( val != -999999.0F ) {
            retVal = "" + (int) val;
        }
        return( retVal );
    }
    @Override
    public String getAltitudeAvg()       {

        float val = getAltitudeAvgValue();

        String retVal = "--";
        if( val != -999999.0F ) {
            retVal = "" + (int) val;
        }
        return( retVal );
    }

    /**
     * Adds the climb between waypoints that are at least 0.25 snapshot miles apart, plus the climb
     * from the last waypoint to the last snapshot with an altitude. Altitudes of 100 at 0, 130 at
     * 0.25, 120 at 0.5 and 125 at 0.6 give 30 + 0 + 5 = 35.
     */
    @Override
    public String getAltitudeAscent()  {

        int size = snapshotArray.size();

        WSnapshot lastWP = null;
        WSnapshot currentWP = null;
        float netIncreaseInAltitude = 0;

        for( int i = 0; i < size; i++ ) {

            WSnapshot snapshot = snapshotArray.get( i );
            float fAltitude = snapshot.getAltitudeInUnits( profile.isUnitOfMeasureStandard() );

            if( fAltitude != -999999.0F ) {
                if( lastWP != null ) {
                    // look for a distance of .25 miles
                    if( snapshot.miles - lastWP.miles >= .25f ) {

                        netIncreaseInAltitude += Math.max( 0, snapshot.getAltitudeInUnits( profile.isUnitOfMeasureStandard() ) - lastWP.getAltitudeInUnits( profile.isUnitOfMeasureStandard() ) );
                        lastWP = snapshot;
                        currentWP = snapshot;
                    }
                    else {
                        currentWP = snapshot;
                    }
                }
                else    {
                    lastWP = snapshot;
                    currentWP = lastWP;
                }
            }
        }

        if( lastWP != currentWP && lastWP != null && currentWP != null ) {
            netIncreaseInAltitude += Math.max( 0, currentWP.getAltitudeInUnits( profile.isUnitOfMeasureStandard() ) - lastWP.getAltitudeInUnits( profile.isUnitOfMeasureStandard() ) );
        }

        String retVal = String.format( "%1.0f", netIncreaseInAltitude );
        return( retVal );
    }

    /**
     * Same waypoint walk as getAltitudeAscent but summing drops: the same samples give 0 + 10 + 0
     * = 10.
     */
    @Override
    public String getAltitudeDescent()  {

        int size = snapshotArray.size();

        WSnapshot lastWP = null;
        WSnapshot currentWP = null;
        float netDecreaseInAltitude = 0;

        for( int i = 0; i < size; i++ ) {

            WSnapshot snapshot = snapshotArray.get( i );
            float oldValueLaggingAltitude = snapshot.getAltitudeInUnits( profile.isUnitOfMeasureStandard() );

            if( oldValueLaggingAltitude != -999999.0F ) {
                if( lastWP != null ) {
                    // look for a distance of .25 miles
                    if( snapshot.miles - lastWP.miles >= .25f ) {

                        netDecreaseInAltitude += Math.max( 0, lastWP.getAltitudeInUnits( profile.isUnitOfMeasureStandard() ) - snapshot.getAltitudeInUnits( profile.isUnitOfMeasureStandard() ) );
                        lastWP = snapshot;
                        currentWP = snapshot;
                    }
                    else {
                        currentWP = snapshot;
                    }
                }
                else    {
                    lastWP = snapshot;
                    currentWP = lastWP;
                }
            }
        }

        if( lastWP != currentWP && lastWP != null && currentWP != null ) {
            netDecreaseInAltitude += Math.max( 0, lastWP.getAltitudeInUnits( profile.isUnitOfMeasureStandard() ) - currentWP.getAltitudeInUnits( profile.isUnitOfMeasureStandard() ) );
        }

        String retVal = String.format( "%1.0f", netDecreaseInAltitude );
        return( retVal );
    }

    /**
     * Builds a record for each snapshot with a usable time, mileage and altitude, and marks
     * waypoints among them. Each waypoint's altitude is then averaged with the records within
     * 0.125 mile on either side. Finally it sums the rises (isGainData true) or the drops between
     * successive waypoints.
     */
    @Override
    public String calcNetAltitudeGain( boolean isGainData )  {
        String retVal = "0";

        boolean isStandardUOM = profile.isUnitOfMeasureStandard();
        float val = 0;
        int size = snapshotArray.size();

        ElevationRecord recs[] = new ElevationRecord[size];

        // Generates only records with a travel distance!
        int elevIndex = 0;
        float mileage = -100f;
        float lastMileage = mileage;

        for( int i = 0; i < size; i++ ) {

            // Gathering
            WSnapshot snapShot = snapshotArray.get( i );
            float duration = snapShot.getElapsedSeconds();
            mileage = snapShot.getMiles();
            float aval = snapShot.getAltitudeInUnits( isStandardUOM );

            // validate
            if( duration > -100f && mileage > -99.99f && aval != -999999.0F ) {

                // Generate snapshot record
                recs[elevIndex] = new ElevationRecord();
                recs[elevIndex].fDistance = mileage;
                recs[elevIndex].fDuration = duration;
                recs[elevIndex].fElevation = aval;
                recs[elevIndex].isWaypoint = false;
                recs[elevIndex].nAveragedPoints = 0;
                recs[elevIndex].fAvgElevation = aval;

                // Determine Waypoints: the last point if more than 1/8 mile was traveled, or more than 1/4 mile traveled since the last waypoint
                boolean isEndOfRoute = (i == size - 1) && (mileage - lastMileage) > (0.125f);
                boolean quarterMilePass = mileage > (lastMileage + (0.25f));

                if( isEndOfRoute || quarterMilePass ) {

                    lastMileage = mileage;
                    recs[elevIndex].isWaypoint = true;
                }

                // Goto next index
                elevIndex++;

            } // end if

        } // end for loop - size loop


        // Intermediate point collection!
        if( elevIndex > 0 ) {

            float range_boundary = 0.125f;

            for( int i = 0; i < elevIndex; i++ ) {

                if( recs[i].isWaypoint ) {

                    // Save distance
                    float distance = recs[i].fDistance;

                    // Perform average - backward
                    int count = 0;
                    for( int n = i; n >= 0; n-- ) {
                        float diffDist = Math.abs(distance - recs[n].fDistance);

                        // Break if end of RANGE is exceeded
                        if (!(diffDist < range_boundary)) {
                            break;
                        }

                        recs[i].fAvgElevation += recs[n].fElevation;
                        count++;
                    }

                    // Perform average - forward
                    for( int n = i + 1; n < elevIndex; n++ ) {

                        // Break if end of RANGE is exceeded
                        if (!(Math.abs(distance - recs[n].fDistance) < range_boundary)) {
                            break;
                        }

                        recs[i].fAvgElevation += recs[n].fElevation;
                        count++;
                    }

                    // Finish average
                    recs[i].nAveragedPoints = count;
                    recs[i].fAvgElevation = recs[i].fAvgElevation / (float) count;
                }

            } // end for loop - size loop

            // Accumulate changes along waypoints, starting from the first record
            float lastWaypointElevation = recs[0].fAvgElevation;
            // Because lastMileage starts at -100, recs[0] is always a waypoint, so the sums start
            // from its averaged altitude.
            for( int i = 1; i < elevIndex; i++ ) {

                if( recs[i].isWaypoint ) {

                    float waypointElevation = recs[i].fAvgElevation;

                    if( isGainData ) {
                        val += Math.max(0, waypointElevation - lastWaypointElevation);
                    }
                    else    {
                        val += Math.max(0, lastWaypointElevation - waypointElevation);
                    }

                    lastWaypointElevation = waypointElevation;
                }

            } // end for loop - size loop
        }

        retVal = String.format( "%1.0f", val );

        DebugLog.i( TAG, "calcNetAltitudeGain(): Is Ascended Data: " + isGainData + " & Value: " + retVal );

        return( retVal );
    }

    @Override
    public String getAltitudeStartTitle() {
        String title = "elev start";
        if( profile.isUnitOfMeasureStandard() ) {
            title = "elev start";
        }
        return( title );
    }

    @Override
    public String getAltitudeEndTitle()   {
        String title = "elev end";
        if( profile.isUnitOfMeasureStandard() ) {
            title = "elev end";
        }
        return( title );
    }

    @Override
    public String getAltitudeCurrentTitle()   {
        String title = "elev";
        if( profile.isUnitOfMeasureStandard() ) {
            title = "elev";
        }
        return( title );
    }

    @Override
    public String getAltitudeMaxTitle() {
        String title = "elev high";
        if( profile.isUnitOfMeasureStandard() ) {
            title = "elev high";
        }
        return( title );
    }

    @Override
    public String getAltitudeMinTitle() {
        String title = "elev low";
        if( profile.isUnitOfMeasureStandard() ) {
            title = "elev low";
        }
        return( title );
    }

    @Override
    public String getAltitudeAvgTitle() {
        String title = "elev avg";
        if( profile.isUnitOfMeasureStandard() ) {
            title = "elev avg";
        }
        return( title );
    }

    @Override
    public String getAltitudeUnitsTitle()   {
        String title = "meters";
        if( profile.isUnitOfMeasureStandard() ) {
            title = "feet";
        }

        return( title );
    }

    /*************************
     *  Getters / Setters
     *************************/

    @Override
    public AssessmentResults getAssessmentResults() {
        return assessmentResults;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to it show up in every
     * getter here.
     */
    @Override
    public void setSnapshotArray(ArrayList<WSnapshot> snapshotArray) {
        this.snapshotArray = snapshotArray;
    }

    @Override
    public ArrayList<WSplit> getSplitsArray() {
        return splitsArray;
    }

    @Override
    public void setSplitsArray(ArrayList<WSplit> splitsArray) {
        this.splitsArray = splitsArray;
    }

    /**
     * While no stored value exists, formats startTime in UTC through DateUtil.
     */
    @Override
    public String getDateUTC() {

        if( dateUTC == null ) {
        	return DateUtil.formatDateUTC( this.startTime );
        }

        return dateUTC;
    }

    @Override
    public void setDateUTC(String dateUTC) {
        this.dateUTC = dateUTC;
    }

    @Override
    public String getWorkoutId() {
        return workoutId;
    }

    @Override
    public void setWorkoutId(String workoutId) {
        this.workoutId = workoutId;
    }

    @Override
    public void setWorkoutType( int type )
    {
        this.workoutType = type;
    }

    /**
     * Also copies the definition's numeric type into workoutType; a null definition clears the
     * cache but leaves workoutType as it was.
     */
    @Override
    public void setWorkoutType(WorkoutTypeDef workoutTypeDefinition ) {

        this.workoutTypeDef = workoutTypeDefinition;
        if( workoutTypeDef != null ) {
            this.workoutType = workoutTypeDef.getWorkoutType();
        }
    }

    @Override
    public WorkoutType.WorkoutLocation getWorkoutLocation() {
        return workoutLocation;
    }

    /**
     * hasGPSData accepts any single fix for indoor workouts through this check.
     */
    @Override
    public boolean isLocationIndoors() {
        boolean isIndoors = (WorkoutType.WorkoutLocation.WORKOUT_LOCATION_INDOORS == workoutLocation);
        return( isIndoors );
    }

    /**
     * Reads the cached definition directly, so this is false until getWorkoutTypeDef,
     * setWorkoutType(WorkoutTypeDef) or summaryFromJson has filled it.
     */
    @Override
    public boolean supportsOutdoor()    {

        if( workoutTypeDef == null ) {
            return false;
        }
        return workoutTypeDef.supportsOutdoor;
    }

    @Override
    public void setWorkoutLocation(WorkoutType.WorkoutLocation workoutLocation) {
        this.workoutLocation = workoutLocation;
    }

    @Override
    public ArrayList<String> getTags() {
        return aryTags;
    }

    @Override
    public void setTags(ArrayList<String> aryTags) {
        this.aryTags = aryTags;
    }

    /**
     * Creates the list if setTags has set it to null.
     */
    @Override
    public void addTag( String tag ) {
        if( aryTags == null )
            aryTags = new ArrayList<String>();

        aryTags.add( tag );
    }

    @Override
    public void clearTags()    {
        aryTags = new ArrayList<String>();
    }

    @Override
    public boolean hasTags()    {

        if( aryTags == null ) {
            return( false );
        }
        else {
            return( (aryTags.size() > 0) );
        }
    }

    @Override
    public Date getSyncTransactionDate() {
        return syncTransactionDate;
    }

    @Override
    public void setSyncTransactionDate(Date syncTransactionDate) {
        this.syncTransactionDate = syncTransactionDate;
    }

    @Override
    public Date getLastChangeDate() {
        return lastChangeDate;
    }

    @Override
    public void setLastChangeDate(Date lastChangeDate) {
        this.lastChangeDate = lastChangeDate;
    }

    @Override
    public float getMaxBPM() {
        return maxBPM;
    }

    @Override
    public void setMaxBPM(float maxBPM) {
        this.maxBPM = maxBPM;
    }

    @Override
    public float getMinBPM() {
        return minBPM;
    }

    @Override
    public void setMinBPM(float minBPM) {
        this.minBPM = minBPM;
    }

    @Override
    public float getTotalBeats() {
        return totalBeats;
    }

    @Override
    public void setTotalBeats(float totalBeats) {
        this.totalBeats = totalBeats;
    }

    @Override
    public void setCalories(float calories) {
        this.calories = calories;
    }

    @Override
    public float getBpmReadCount() {
        return bpmReadCount;
    }

    @Override
    public void setBpmReadCount(float bpmReadCount) {
        this.bpmReadCount = bpmReadCount;
    }

    @Override
    public float getCurrRPM() {
        return currRPM;
    }

    @Override
    public void setCurrRPM(float currRPM) {
        this.currRPM = currRPM;
    }

    @Override
    public float getMaxRPM() {
        return maxRPM;
    }

    @Override
    public void setMaxRPM(float maxRPM) {
        this.maxRPM = maxRPM;
    }
    @Override
    public float getTotalRPM() {
        return totalRPM;
    }

    @Override
    public void setTotalRPM(float totalRPM) {
        this.totalRPM = totalRPM;
    }

    @Override
    public float getMaxWatts() {
        return maxWatts;
    }

    @Override
    public void setMaxWatts(float maxWatts) {
        this.maxWatts = maxWatts;
    }
    @Override
    public float getTotalWatts() {
        return totalWatts;
    }

    @Override
    public void setTotalWatts(float totalWatts) {
        this.totalWatts = totalWatts;
    }

    @Override
    public void setSteps(int steps) {
        this.steps = steps;
    }

    @Override
    public int getSteps() {
        return this.steps;
    }

    @Override
    public void setStrides(int strides) {
        this.strides = strides;
    }

    @Override
    public int getStrides() {
        return this.strides;
    }

    @Override
    public void setSPM(float spm) {
        this.spm = spm;
    }

    @Override
    public float getSPM() {
        return this.spm;
    }

    @Override
    public float getNumRpmReadings() {
        return numRpmReadings;
    }

    @Override
    public void setNumRpmReadings(float numRpmReadings) {
        this.numRpmReadings = numRpmReadings;
    }

    @Override
    public Location getCurrentCoordinate() {
        return currentCoordinate;
    }

    @Override
    public void setCurrentCoordinate(Location currentCoordinate) {
        this.currentCoordinate = currentCoordinate;
    }

    @Override
    public int getElapsedSeconds() {
        return this.elapsedSeconds;
    }

    @Override
    public void setElapsedSeconds(int elapsedSeconds) {
        this.elapsedSeconds = elapsedSeconds;
    }

    @Override
    public int getTotalDurationSeconds() {
        return totalDurationSeconds;
    }

    @Override
    public void setTotalDurationSeconds(int totalDurationSeconds) {
        this.totalDurationSeconds = totalDurationSeconds;
    }

    @Override
    public int getElapsedSecondsForReadingInterval() {
        return elapsedSecondsForReadingInterval;
    }

    @Override
    public void setElapsedSecondsForReadingInterval(int elapsedSeconds) {
        this.elapsedSecondsForReadingInterval = elapsedSeconds;
    }

    @Override
    public int getTimeInOtherZones() {
        return timeInOtherZones;
    }

    @Override
    public void setTimeInOtherZones(int timePaceInOtherZones) {
        this.timeInOtherZones = timePaceInOtherZones;
    }

    @Override
    public int getTimeInAboveZones() {
        return timeInAboveZones;
    }

    @Override
    public void setTimeInAboveZones(int timePaceInAboveZones) {
        this.timeInAboveZones = timePaceInAboveZones;
    }

    @Override
    public int getTimeInBelowZones() {
        return timeInBelowZones;
    }

    @Override
    public void setTimeInBelowZones(int timePaceInBelowZones) {
        this.timeInBelowZones = timePaceInBelowZones;
    }

    @Override
    public TargetHeartZoneSet getTargetHeartZoneSet() {
        return this.heartZoneSet;
    }

    @Override
    public void setTargetHeartZoneSet( TargetHeartZoneSet tzSet ) {
        this.heartZoneSet = tzSet;
    }

    @Override
    public WorkoutNotes getNotes()    {
        return notes;
    }

    @Override
    public void setNotes( WorkoutNotes notes ) {
        this.notes = notes;
    }

    @Override
    public float getWeatherTemperature() {
        return this.weatherTemperature;
    }

    @Override
    public boolean isManualEntry() {
        return isManualEntry;
    }

    @Override
    public void setIsManualEntry( boolean isManualEntry ) {
        this.isManualEntry = isManualEntry;
    }



    /*************************
     *  HELPER Functions
     *************************/
    @Override
    public boolean isBike() {
        // True only when workoutType equals 2.
        return (this.workoutType == 2);
    }

    @Override
    public void setIsRecording( boolean isRecording ) {
        this.isRecording = isRecording;
    }

    @Override
    public boolean isRecording() {
        return (this.isRecording);
    }

    /************************************************
     ***********************************************

     Methods to Support Zone Preferences

     ***********************************************
     ***********************************************/

    @Override
    public String getCaloriesForZonePreference() {

        float cals = getCaloriesForZonePreferenceValue();

        String retVal = "-";
        if( cals != 0 ) {
            retVal = "" + (int)cals;
        }

        return retVal;
    }

    /**
     * Values above 1 are rounded to whole numbers and smaller ones keep one decimal, so 10.4 shows
     * "10" and 0.75 shows "0.8".
     */
    @Override
    public String getAverageCaloriesPerMinuteForZonePreference() {
        float fVal = getAverageCaloriesPerMinuteForZonePreferenceValue();
        String strVal = "-";

        if( fVal != 0.0f ) {
            if( fVal > 1.0f ) {
                strVal = "" + Math.round( fVal );
            }
            else {
                strVal = String.format("%1.1f", fVal);
            }
        }

        return strVal;
    }

    @Override
    public String getRollingCaloriesPerMinuteForZonePreference() {

        String output = "-";

        float val = getRollingCaloriesPerMinuteForZonePreferenceValue();
        if( val != 0.0f ) {
            output = String.format("%1.1f", val);
        }

        return output;
    }

    @Override
    public float getCaloriesForZonePreferenceValue() {
        return getCaloriesValue();
    }

    /**
     * Calories over elapsed minutes; with no elapsed time it returns the truncated calorie total.
     * 300 calories over 1800 seconds gives 10.
     */
    @Override
    public float getAverageCaloriesPerMinuteForZonePreferenceValue() {

        float fVal = 0;
        float fCals = getCaloriesForZonePreferenceValue();

        if( fCals != 0 ) {

            fVal = (int) fCals;
            float elapsed = (float) elapsedSeconds/60f;

            if( elapsed > 0 ) {
                fVal = fCals/elapsed;
            }
        }

        return fVal;
    }

    @Override
    public float getRollingCaloriesPerMinuteForZonePreferenceValue() {
        return getRollingCaloriesPerMinuteValue();
    }

    @Override
    public String getAverageCaloriesPerMinuteForZonePreferenceTitle() {

        return "avg cpm";
    }


	/*
	 ***********************************************
	 * Titles from Workout Presenter
	 ***********************************************
	 */
    @Override
    public String getAverageCaloriesPerMinuteTitle() {
        return( "avg cpm" );
    }

    @Override
    public String getAvgBPMTitle() {
        return( "avg bpm" );
    }

    @Override
    public String getAvgRPMTitle() {
        return( "avg rpm" );
    }

    @Override
    public String getAvgWattsTitle() {
        return( "avg watts" );
    }

    @Override
    public String getBPMPercentTitle() {
        return( "mhr" );
    }

    @Override
    public String  getCaloriesTitle() {

        return( "cals" );
    }

    @Override
    public String getCurrBPMTitle() {
        return( "bpm" );
    }

    @Override
    public String getCurrMPHTitle() {
        return( "mph" );
    }


    @Override
    public String getDirectoryName() {
        return( "workouts" );
    }

    @Override
    public String getElapsedTimeTitle() {
        return( "" );
    }

    @Override
    public String  getFootPodAvgStepsTitle()  {
        return( "spm" );
    }

    @Override
    public String  getFootPodAvgStridesTitle() {
        return( "spm" );
    }

    @Override
    public String  getFootPodStepCountTitle() {
        return( "steps" );
    }

    @Override
    public String  getFootPodStrideCountTitle()  {
        return( "strides" );
    }

    @Override
    public String getMaxBPMTitle() {

        String title = "max bpm";
        return( title );
    }

    @Override
    public String getMaxRPMTitle() {
        String title = "max rpm";
        return( title );
    }

    @Override
    public String getMaxWattsTitle() {
        String title = "max watts";
        return( title );
    }

    @Override
    public String getMinBPMTitle() {
        String title = "min bpm";
        return( title );
    }

    @Override
    public String getRPMTitle() {
        String title = "rpm";
        return( title );
    }

    @Override
    public String getRangeCurrentZoneTitle()  {
        return( "" );
    }

    @Override
    public String getRemainingTimeTitle() {

        return( "rem" );
    }

    @Override
    public String getRideElapsedTimeTitle() {
        return ("Ride Time");
    }


    @Override
    public String getRollingCaloriesPerMinuteForZonePreferenceTitle() {
        return "cpm";
    }

    @Override
    public String getRollingCaloriesPerMinuteTitle() {
        return( "cpm" );
    }

    @Override
    public String getTargetZoneBPMRangeTitle() {
        return( "" );
    }

    @Override
    public String getTimeRemainingInTargetZoneTitle()  {
        return( "rem in zone" );
    }

    @Override
    public String getTotalElapsedTimeTitle() {

        return( "Total Time" );
    }

    @Override
    public String getWattsTitle() {

        return( "watts" );
    }

    /**
     * The id is the prefix followed by the current time in milliseconds, so two calls in the same
     * millisecond produce the same id.
     */
    @Override
    public void generateTempId() {
        workoutId = WORKOUT_RECORD_TEMP_ID_PREFIX + System.currentTimeMillis();
        DebugLog.i( "Workout", "TEMP ID: " + workoutId );
    }

    /**
     * workoutId must be set, since contains is called on it.
     */
    @Override
    public boolean isWorkoutIdTemporary() {

        boolean isTemp = false;

        if( workoutId.contains( WORKOUT_RECORD_TEMP_ID_PREFIX ) ) {
            isTemp = true;
        }

        return isTemp;
    }

    @Override
    public String getShareId() {
        return shareId;
    }

    /**
     * In streaming mode the archive suffix is appended to the id.
     */
    @Override
    public String getFileName() {

        String fileName = workoutId;
        if( isStreamingUploadMode ) {

            fileName += WORKOUT_RECORD_TEMP_ARCHIVE_FILE_SUFFIX;
        }

        return fileName;
    }

    public boolean isStreamingUploadMode() {
        return isStreamingUploadMode;
    }

    public void setStreamingUploadMode(boolean streamingUploadMode) {
        isStreamingUploadMode = streamingUploadMode;
    }

    /**
     * Writes one root object: in streaming mode a deviceId, then a workout object with date, ids,
     * tags, zone set, notes, weather, splits, snapshots, recovery snapshots, summary and, for
     * assessments, the routine and results. The finally block closes the writer, so the caller
     * cannot write to it afterwards, even after an exception.
     */
    @Override
    public void toJsonStream( final JsonWriter jsonWriter, final JsonStreamerListener listener ) throws IOException  {

        jsonWriter.setLenient( true );
        Gson gson = new Gson();

        try {
            jsonWriter.beginObject();
            {
                if( isStreamingUploadMode ) {   // Write deviceId
                    jsonWriter.name( "deviceId" );
                    jsonWriter.value(ElvalioAccount.getInstance(context).getDeviceId());
                }

                // Start workout object
                jsonWriter.name( "workout" );
                jsonWriter.beginObject();

                // Date
                jsonWriter.name( "date" );
                jsonWriter.value( DateUtil.formatDate( startTime ) );

                // Date UTC
                jsonWriter.name( "dateUTC" );
                jsonWriter.value( getDateUTC() );

                // Is Manual
                jsonWriter.name( "manual" );
                jsonWriter.value( Boolean.toString( isManualEntry ) );

                // WorkoutId: Id vs TempId
                if( isStreamingUploadMode() ) {

                    jsonWriter.name( "tempId" );
                    jsonWriter.value( workoutId );

                    jsonWriter.name( "type" );
                    jsonWriter.value( String.valueOf( workoutType ) );

                    jsonWriter.name( "action" );
                    jsonWriter.value( "A" );

                    jsonWriter.name( "packageCount" );
                    jsonWriter.value( (isManualEntry == true) ? "0" : "1" );
                }
                else {
                    jsonWriter.name( "id" );
                    jsonWriter.value( workoutId );
                }

                // tags
                {
                    jsonWriter.name( "tags" );
                    jsonWriter.beginArray();
                    {
                        // Tags are encoded here and decoded again by tagsFromJson when read back.
                        for (String tag : aryTags) {
                            jsonWriter.value( StringUtil.encodeStringForJSON( tag ) );
                        }
                    }
                    jsonWriter.endArray();
                }

                // Custom Zone Set
                if( heartZoneSet != null ) {

                    writeZoneSet( jsonWriter );
                }

                // Description  / Notes
                {
                    jsonWriter.name( "description" );
                    notes.toJsonStream( jsonWriter );
                }

                //weatherDetail
                {
                    jsonWriter.name( "weatherDetail" );
                    jsonWriter.beginObject();
                    {
                        jsonWriter.name( "temperature" );
                        jsonWriter.value( weatherTemperature );
                        jsonWriter.name( "status" );
                        jsonWriter.value( weatherStatus );
                    }
                    jsonWriter.endObject();
                }

                // Splits
                jsonWriter.name( "splits" );
                jsonWriter.beginArray();
                {

                    // Streaming mode uses each split's own writer; otherwise Gson writes the
                    // split's fields by reflection.
                    for( WSplit split : splitsArray) {

                        if( isStreamingUploadMode() ) {
                            split.toJsonStream( jsonWriter );
                        }
                        else    {
                            gson.toJson( split, WSplit.class, jsonWriter );
                        }
                    }
                }
                jsonWriter.endArray();

                // Snapshots
                {
                    DebugLog.i(TAG, "About to write snapshots: " + snapshotArray.size());
                    int index = 0;

                    jsonWriter.name( "snapshots" );
                    jsonWriter.beginArray();
                    // In streaming mode each snapshot's writer also receives its position in the
                    // list and the speed/distance source.
                    for( WSnapshot snapshot : snapshotArray ) {
                        if( isStreamingUploadMode() ) {

                            snapshot.toJsonStream( jsonWriter, index, primarySourceSpeedDistance );
                        }
                        else {
                            gson.toJson( snapshot, WSnapshot.class, jsonWriter );
                        }
                        index++;
                    }
                    jsonWriter.endArray();
                }

                // Write Recovery Snapshots to JSON
                {
                    int index = 0;

                    jsonWriter.name( "recoverySnaps" );
                    jsonWriter.beginArray();
                    for( WSnapshot snapshot : aryRecoverySnapshots ) {
                        if( isStreamingUploadMode() ) {
                            snapshot.toJsonStream( jsonWriter, index, primarySourceSpeedDistance );
                        }
                        else {
                            gson.toJson( snapshot, WSnapshot.class, jsonWriter );
                        }
                        index++;
                    }
                    jsonWriter.endArray();
                }

                // Summary
                writeSummary( jsonWriter );

                // Assessment
                if( isAssessment() ) {
                    writeRoutine( jsonWriter );
                    writeAssessmentResults( jsonWriter );
                }

                jsonWriter.endObject();
            }
            jsonWriter.endObject();
        }
        finally {

            // Close writer
            jsonWriter.close();
        }


    }


    /**
     * Zones go under the keys zone1, zone2 and so on rather than into an array, with bounds
     * truncated to integer strings, so 120.7 becomes "120". In streaming mode the set's id is
     * named tempId.
     */
    void writeZoneSet( JsonWriter jsonWriter ) throws IOException   {
        jsonWriter.name( "customZoneSet" );
        jsonWriter.beginObject();
        {
            if( heartZoneSet.getDescription() != null ) {
                jsonWriter.name( "description" );
                jsonWriter.value( heartZoneSet.getDescription() );
            }
            if( isStreamingUploadMode() ) {
                jsonWriter.name("tempId");
                jsonWriter.value(heartZoneSet.getId());
            }
            else {
                jsonWriter.name("id");
                jsonWriter.value(heartZoneSet.getId());
            }

            jsonWriter.name( "name" );
            jsonWriter.value( heartZoneSet.getName() );

            for( int index = 0; index < heartZoneSet.getZones().size(); index++ ) {

                jsonWriter.name( "zone" + ( index + 1 ) );
                jsonWriter.beginObject();
                {
                    TargetHeartZone tz = heartZoneSet.getTargetHeartZone(index);
                    jsonWriter.name("zoneNumber");
                    jsonWriter.value(tz.getZoneNumber());
                    jsonWriter.name("bpmMin" );
                    jsonWriter.value(String.format("%d", (int) tz.getMinBPM()));
                    jsonWriter.name("bpmMax" );
                    jsonWriter.value(String.format("%d", (int) tz.getMaxBPM()));

                    if( tz.getDesc() != null ) {
                        jsonWriter.name("name");
                        jsonWriter.value(tz.getDesc());
                    }
                }
                jsonWriter.endObject();
            }

        }
        jsonWriter.endObject();
    }

    /**
     * Booleans are written as the strings "true" and "false", and the calculation method and
     * workout type as numeric strings.
     */
    void writeRoutine( JsonWriter jsonWriter ) throws IOException {

        jsonWriter.name( "routine" );
        jsonWriter.beginObject();
        {

            jsonWriter.name( "routineDef" );
            jsonWriter.beginObject();
            {

                if( routineDef.getId() != null ) {
                    jsonWriter.name("id" );
                    jsonWriter.value(routineDef.getId() );
                }
                jsonWriter.name( "assessment" );
                jsonWriter.value( Boolean.toString( routineDef.isAssessment() ) );

                jsonWriter.name( "createheartzonesfromlactatethreshold" );
                jsonWriter.value( Boolean.toString( routineDef.getShouldCreateHeartZonesFromLactateThreshold() ) );

                jsonWriter.name( "createheartzonesfrommaxhr" );
                jsonWriter.value( Boolean.toString( routineDef.getShouldCreateHeartZonesFromMaxHr() ) );

                jsonWriter.name( "name" );
                jsonWriter.value(routineDef.getName());


                jsonWriter.name( "requireshrdata" );
                jsonWriter.value( Boolean.toString( routineDef.getRequiresHrData() ) );

                jsonWriter.name( "requiresspeeddata" );
                jsonWriter.value( Boolean.toString( routineDef.getRequiresSpeedData() ) );

                jsonWriter.name( "shouldcalcrestinghr" );
                jsonWriter.value( Boolean.toString( routineDef.getShouldCalcRestingHr() ) );

                jsonWriter.name( "shouldcalcvo2max" );
                jsonWriter.value( Boolean.toString( routineDef.getShouldCalcVO2Max() ) );

                jsonWriter.name( "suppressstandardvoicealerts" );
                jsonWriter.value( Boolean.toString( routineDef.getShouldSuppressStandardVoiceAlerts()) );

                jsonWriter.name( "v02maxcalcmethod" );
                jsonWriter.value( String.valueOf( routineDef.getVO2MaxCalcMethod() ) );

                jsonWriter.name( "workoutType" );
                jsonWriter.value( String.valueOf( routineDef.getWorkoutType() ) );


            }
            jsonWriter.endObject();


        }
        jsonWriter.endObject();
    }

    /**
     * The failure reason and the four zone ids appear only when they are non-null.
     */
    void writeAssessmentResults( JsonWriter jsonWriter ) throws IOException {

        DebugLog.i(TAG, "Assessment Results: " + assessmentResults.toJson() );

        jsonWriter.name( "assessmentResults" );
        jsonWriter.beginObject();
        {
            jsonWriter.name( "fitnessLevel" );
            jsonWriter.value( assessmentResults.fitnessLevel );

            jsonWriter.name( "fitRank" );
            jsonWriter.value( assessmentResults.fitRank );

            jsonWriter.name( "lthr" );
            jsonWriter.value( assessmentResults.lthr );

            jsonWriter.name( "v02Max" );
            jsonWriter.value( assessmentResults.vO2Max );

            jsonWriter.name( "maxHR" );
            jsonWriter.value( assessmentResults.maxHR );

            jsonWriter.name( "restingHR" );
            jsonWriter.value( assessmentResults.restingHR );

            jsonWriter.name( "successful" );
            jsonWriter.value( Boolean.toString( assessmentResults.successful ) );

            if( assessmentResults.strFailureReason != null ) {
                jsonWriter.name("failureReason");
                jsonWriter.value(assessmentResults.strFailureReason );
            }
            if( assessmentResults.hrzId != null ) {
                jsonWriter.name("hrzID");
                jsonWriter.value(assessmentResults.hrzId );
            }
            if( assessmentResults.pzId != null ) {
                jsonWriter.name("pzID");
                jsonWriter.value(assessmentResults.pzId );
            }
            if( assessmentResults.hrzPermId != null ) {
                jsonWriter.name("hrzPermID");
                jsonWriter.value(assessmentResults.hrzPermId );
            }
            if( assessmentResults.pzPermId != null ) {
                jsonWriter.name("pzPermID");
                jsonWriter.value(assessmentResults.pzPermId );
            }
        }
        jsonWriter.endObject();
    }

    /**
     * Numbers are written as strings. Distance and max speed use keys built from
     * primarySourceSpeedDistance, such as gps_distance, which summaryFromJson reads back. Types
     * outside the original set are written as 1024 together with their title, which
     * summaryFromJson resolves again. The create entries describe the device doing the writing,
     * not the stored metadata fields.
     */
    void writeSummary( JsonWriter jsonWriter ) throws IOException {

        DebugLog.i(TAG, "Begin writing summary");

        // Write summary object
        jsonWriter.name( "summary" );
        jsonWriter.beginObject();
        {
            jsonWriter.name( "altitudeavg" );
            jsonWriter.value( String.valueOf(altitudeAvg) );

            jsonWriter.name( "altitudecurrent" );
            jsonWriter.value( String.valueOf(altitudeCurrent) );

            jsonWriter.name( "altitudeend" );
            jsonWriter.value( String.valueOf(altitudeEnd) );

            jsonWriter.name( "altitudemax" );
            jsonWriter.value( String.valueOf(altitudeMax) );

            jsonWriter.name( "altitudemin" );
            jsonWriter.value( String.valueOf(altitudeMin) );

            jsonWriter.name( "altitudestart" );
            jsonWriter.value( String.valueOf(altitudeStart) );

            jsonWriter.name( "altitudeAscent" );
            jsonWriter.value(String.valueOf(getAltitudeAscent()));

            jsonWriter.name( "altitudeDescent" );
            jsonWriter.value(String.valueOf(getAltitudeDescent()));

            jsonWriter.name( "calories" );
            jsonWriter.value( String.valueOf(calories) );

            jsonWriter.name( "elapsedSeconds" );
            jsonWriter.value( String.valueOf(elapsedSeconds) );

            jsonWriter.name( "primarySourceSpeedDistance" );
            jsonWriter.value( primarySourceSpeedDistance );

            jsonWriter.name( String.format( "%s_distance", primarySourceSpeedDistance ) );
            jsonWriter.value( String.valueOf(distance) );

            jsonWriter.name( String.format( "%s_maxspeed", primarySourceSpeedDistance ) );
            jsonWriter.value( String.valueOf(maxspeed) );

            jsonWriter.name( "maxBPM" );
            jsonWriter.value( String.valueOf(maxBPM) );

            jsonWriter.name( "minBPM" );
            jsonWriter.value( String.valueOf(minBPM) );

            jsonWriter.name( "readCountBPM" );
            jsonWriter.value( String.valueOf(bpmReadCount) );

            jsonWriter.name( "startTime" );
            jsonWriter.value( DateUtil.formatDate( startTime ));

            jsonWriter.name( "totalBeats" );
            jsonWriter.value( String.valueOf(totalBeats) );


            jsonWriter.name( "totalDurationSeconds" );
            jsonWriter.value( String.valueOf(totalDurationSeconds) );

            int workoutToWrite = this.workoutType;
            String otherWorkoutTypeName = null;
            if( !WorkoutTypeDefManager.isWorkoutTypeDefinitionAnOriginalWorkoutType( workoutTypeDef ) ) {
                workoutToWrite = 1024;   // "other" workout type, identified by its name
                otherWorkoutTypeName = workoutTypeDef.getTitle();
            }

            jsonWriter.name( "ecomodule" );
            jsonWriter.value( String.valueOf( workoutToWrite ) );

            if( otherWorkoutTypeName != null ) {
                jsonWriter.name("otherWorkoutTypeName");
                jsonWriter.value(otherWorkoutTypeName);
            }

            // A YES/NO string; summaryFromJson maps anything other than YES to outdoors.
            String isIndoors = ( WorkoutType.WorkoutLocation.WORKOUT_LOCATION_INDOORS == this.workoutLocation ) ? "YES" : "NO";
            jsonWriter.name("isLocationIndoors");
            jsonWriter.value(isIndoors);


            // Meta Data
            jsonWriter.name( "createAndroidVersion" );
            jsonWriter.value( DeviceConfig.getAndroidVersion() );

            jsonWriter.name( "createAppVersion" );
            jsonWriter.value( AppBuild.getAppName() + AppBuild.getAppVersion() );

            jsonWriter.name( "createDevice" );
            jsonWriter.value( DeviceConfig.getDeviceInfo() );

            // This section is only in the archive files ( Streaming mode )
            if( isStreamingUploadMode() ) {

                // Sensors
                {
                    // Only the GPS and heart-rate flags come from the data; the other sensor flags
                    // are fixed at "NO".
                    String hasGPS = hasGPSData() ? "YES" : "NO";
                    String hasHR = hasHeartData() ? "YES" : "NO";
                    String useIncremental = "NO";
                    String useFootPod = "NO";
                    String usePower = "NO";
                    String useSpeedAndDistance = "NO";
                    String useDistance = "NO";

                    jsonWriter.name("gpsSensor");
                    jsonWriter.value(hasGPS);
                    jsonWriter.name("heartSensor");
                    jsonWriter.value(hasHR);
                    jsonWriter.name("cadenceSensor");
                    jsonWriter.value(useIncremental);
                    jsonWriter.name("footPodSensor");
                    jsonWriter.value(useFootPod);
                    jsonWriter.name("powerSensor");
                    jsonWriter.value(usePower);
                    jsonWriter.name("speedAndCadenceSensor");
                    jsonWriter.value(useSpeedAndDistance);
                    jsonWriter.name("speedSensor");
                    jsonWriter.value(useDistance);
                }


                // Assessment
                if( isAssessmentCompleted() ) {
                    jsonWriter.name("isCompletedAssessment");
                    jsonWriter.value("YES");
                }
                else    {
                    jsonWriter.name("isCompletedAssessment");
                    jsonWriter.value("NO");
                }

            }
        }
        jsonWriter.endObject();
    }

    /**
     * Walks the tokens itself. Values under snapshots, recoverySnaps and splits go straight into
     * the lists through Gson. Every other token is appended to a text copy, with numbers and
     * booleans quoted, and the finally block parses that text with fromJson, also after a failure.
     * For example, {"workout":{"date":"x","manual":true}} becomes
     * {"workout":{"date":"x","manual":"true"}}.
     */
    @Override
    public void fromJsonStream(final JsonReader reader, final JsonStreamerListener listener ) throws IOException, JsonSyntaxException    {
        reader.setLenient( true );

        // Rebuilds the non-streamed parts of the document as a JSON string for fromJson()
        String debugString = "";

        try {

            boolean bContinue = true;

            for( ; bContinue; ) {

                JsonToken token = reader.peek();



                switch( token )     {

                    case BEGIN_OBJECT:
                        reader.beginObject();
                        debugString += "{";
                        break;

                    case END_OBJECT:
                        reader.endObject();
                        debugString += "}";
                        // After a closing brace, a comma is added only when another member or
                        // element follows.
                        token = reader.peek();
                        if( token != JsonToken.END_OBJECT && token != JsonToken.END_DOCUMENT ) {
                            debugString += ",";
                        }
                        break;

                    case BEGIN_ARRAY:
                        reader.beginArray();
                        debugString += "[";
                        break;

                    case END_ARRAY:
                        reader.endArray();
                        debugString += "]";
                        if( reader.peek() != JsonToken.END_OBJECT ) {
                            debugString += ",";
                        }
                        break;

                    // The streamed keys add nothing to the text; the comma written after the
                    // previous value carries over to the next key that is kept.
                    case NAME: {
                        String key = reader.nextName();
                        if( key.equals( "snapshots" ) ) {

                            streamSnapshots( reader, listener );
                        }
                        else if( key.equals( "recoverySnaps" ) ) {

                            streamRecoverySnapshots( reader );
                        }
                        else if( key.equals( "splits") )    {

                            streamSplits( reader );
                        }
                        else {
                            debugString += "\"" + key + "\"";
                            debugString += ":";
                        }
                        break;
                    }

                    case STRING: {
                        String s = reader.nextString();

                        debugString += "\"" + s + "\"";
                        token = reader.peek();
                        if( token != JsonToken.END_OBJECT && token != JsonToken.END_ARRAY ) {
                            debugString += ",";
                        }
                        break;
                    }

                    case NUMBER: {
                        String n = reader.nextString();

                        debugString += "\"" + n + "\"";
                        token = reader.peek();
                        if( token != JsonToken.END_OBJECT && token != JsonToken.END_ARRAY ) {
                            debugString += ",";
                        }
                        break;
                    }

                    case BOOLEAN: {
                        boolean b = reader.nextBoolean();

                        debugString += "\"" + b + "\"";
                        token = reader.peek();
                        if( token != JsonToken.END_OBJECT && token != JsonToken.END_ARRAY ) {
                            debugString += ",";
                        }
                        break;
                    }

                    case NULL:
                        reader.nextNull();
                        break;

                    case END_DOCUMENT:
                        bContinue = false;
                        break;
                }
            }

        }
        finally {

            // Close the reader
            reader.close();

            // Perform Conversion
            JSONObject jsonObject = JSONUtils.getJSONObjectFromString( debugString );
            fromJson( jsonObject );
        }
    }


    /**
     * Gson reads one snapshot per iteration from the shared reader. A snapshot that fails with
     * NumberFormatException is logged and skipped, and any other failure becomes an IOException
     * that ends the whole read. A value that is not an array is logged and left unread.
     */
    void streamSnapshots( final JsonReader reader, final JsonStreamerListener listener ) throws IOException, JsonSyntaxException {
        DebugLog.i( TAG, "Streaming Snapshots" );

        if( reader.peek() != JsonToken.BEGIN_ARRAY ) {
            DebugLog.e( TAG, "Other item for snapshots found: " + reader.toString() );
            return;
        }

        Gson gson = new Gson();
        reader.beginArray();

        // expected number of snapshots, used for progress reporting
        float numRecords = elapsedSeconds / SensorService.getReadingIntervalInSeconds();

        // Progress is the record index as a percentage of elapsedSeconds divided by the reading
        // interval: with 600 seconds and a 3-second interval, record 100 reports 50.
        for( int i = 0; reader.hasNext(); i++ ) {

            WSnapshot snapshot = null;

            try {
                snapshot = gson.fromJson(reader, WSnapshot.class);

                snapshotArray.add(snapshot);
            }
            catch( java.lang.NumberFormatException nfe )    {

                DebugLog.e( TAG, "streamSnapshots: NumberFormatException: on snapshot " + i + " : " + nfe );
            }
            catch( Exception e ) {

                // Fatal error
                DebugLog.e( TAG, "Fatal Exception: parsing snapshots: " + e );
                throw new IOException();
            }

            if( listener != null )  {

                listener.onProgress( (int)( ( i/numRecords )*100 ));
            }

        } // end for

        reader.endArray();
    }

    /**
     * Unlike streamSnapshots, any parse error here propagates to the caller.
     */
    void streamRecoverySnapshots( final JsonReader reader ) throws IOException, JsonSyntaxException {
        DebugLog.i( TAG, "Streaming Recovery Snapshots" );

        if( reader.peek() != JsonToken.BEGIN_ARRAY ) {
            DebugLog.e( TAG, "Other item for recovery snapshots found: " + reader.toString() );
            return;
        }

        Gson gson = new Gson();
        reader.beginArray();

        while( reader.hasNext() ) {

            WSnapshot snapshot = gson.fromJson( reader, WSnapshot.class );
            aryRecoverySnapshots.add( snapshot );
        }

        reader.endArray();
    }

    void streamSplits( final JsonReader reader ) throws IOException  {

        DebugLog.i( TAG, "Streaming Splits" );

        if( reader.peek() != JsonToken.BEGIN_ARRAY ) {
            DebugLog.e( TAG, "Other item for splits found: " + reader.toString() );
            return;
        }

        Gson gson = new Gson();
        reader.beginArray();

        while( reader.hasNext() ) {

            WSplit split = gson.fromJson( reader, WSplit.class );
            splitsArray.add( split );
        }

        reader.endArray();
    }

    /**
     * Accepts the object either bare or wrapped in response; an error object is logged and nothing
     * changes. The summary is read first so that the type and totals are in place. Tags are
     * appended to the current list and notes are replaced, while weather, zone set, assessment and
     * routine are replaced only when present.
     */
    public void fromJson( JSONObject workoutObject )    {
        if( workoutObject == null ) {
            DebugLog.e( TAG, "fromJson: data passed in is null" );
            return;
        }

        // Log Model
        DebugLog.i( TAG, "JSONModel: "  + JSONUtils.toString( workoutObject, 3 ) );

        // Error Handling
        if( workoutObject.has( "response" ) ) {
            workoutObject = JSONUtils.getJSONObject(workoutObject, "response");
        }
        if( workoutObject.has( "error" ) ) {

            JSONObject errorObj = JSONUtils.getJSONObject( workoutObject, "error" );
            String code = JSONUtils.getString( errorObj, "code" );
            String message = JSONUtils.getString( errorObj, "message" );

            DebugLog.e( TAG, String.format( "Server error: Code=%s, and Message=%s", code, message ) );
           return;
        }

        // Basic stuff
        JSONObject workout = JSONUtils.getJSONObject(workoutObject, "workout");

        startTime =  DateUtil.dateFromString(JSONUtils.getString(workout, "date"), "yyyy-MM-dd'T'HH:mm:ss");
        dateUTC = JSONUtils.getString( workout, "dateUTC" );
        shareId = JSONUtils.getString( workout, "shareId" );
        sharePermission = JSONUtils.getBoolean( workout, "sharePermission" );

        isManualEntry = JSONUtils.getBoolean( workout, "manual" );

        // Summary stuff
        summaryFromJson( JSONUtils.getJSONObject( workout, "summary" ) ); // get original type, dist, duration, cal, hr

        // Helper Methods
        tagsFromJson( JSONUtils.getJSONArray( workout, "tags" ) );

        // Notes
        notes = new WorkoutNotes( JSONUtils.getJSONObject( workout, "description" ));

        //weatherDetail
        if( workout.has( "weatherDetail" ) )  {
            JSONObject weather = JSONUtils.getJSONObject( workout, "weatherDetail" );
            weatherTemperature = JSONUtils.getInt( weather, "temperature" );
            weatherStatus = JSONUtils.getInt( weather, "status" );
        }

        if( workout.has( "customZoneSet" ) ) {

            DebugLog.i(TAG, "Getting Heart Zone Set");
            heartZoneSet = new TargetHeartZoneSet(JSONUtils.getJSONObject(workout, "customZoneSet"));
        }

        if( workout.has( "assessmentResults" ) ) {

            DebugLog.i(TAG, "Getting Assessment Results");
            assessmentResults = AssessmentResults.fromJson(context, JSONUtils.getJSONObject(workout, "assessmentResults"));
        }

        if( workout.has( "routine" ) ) {

            DebugLog.i(TAG, "Getting Routine");
            routineDef = new RoutineDef( JSONUtils.getJSONObject( workout, "routine" ) );
        }
    }

    /**
     * Type 1024 is resolved through otherWorkoutTypeName when a matching definition exists;
     * otherwise it stays 1024. The definition is then looked up from the final number. A missing
     * or non-YES isLocationIndoors means outdoors.
     */
    void summaryFromJson( JSONObject summary )    {

        // Basic Values

        workoutType = JSONUtils.getInt( summary, "ecomodule" );

        // "other" workout type: resolve it by its name
        if( workoutType == 1024 ) {
            String otherWorkoutTypeName = JSONUtils.getString( summary, "otherWorkoutTypeName" );
            if( otherWorkoutTypeName != null ) {
                WorkoutTypeDef workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinitionForWorkoutTypeTitle(otherWorkoutTypeName);
                if( workoutTypeDef != null ) {
                    workoutType = workoutTypeDef.getWorkoutType();
                }
            }
        }

        workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinition( workoutType, 0 );

        elapsedSeconds = JSONUtils.getInt( summary, "elapsedSeconds" );
        maxBPM = JSONUtils.getFloat( summary, "maxBPM" );
        minBPM = JSONUtils.getFloat( summary, "minBPM" );
        calories = JSONUtils.getFloat( summary, "calories" );
        totalBeats = JSONUtils.getFloat( summary, "totalBeats" );
        bpmReadCount = JSONUtils.getFloat( summary, "readCountBPM" );

        // RPM fields
        maxRPM = JSONUtils.getFloat( summary, "maxRPM" );
        totalRPM = JSONUtils.getFloat( summary, "totalRPM" );
        numRpmReadings = JSONUtils.getFloat( summary, "readCountRPM" );

        // Mile splits
        elapsedSecondsForReadingInterval = JSONUtils.getInt( summary, "footpodElapsedSecondsInterval" );
        footPodStrideCount = JSONUtils.getFloat( summary, "footpodStrideCount" );

        // Get altitude values
        altitudeCurrent = JSONUtils.getFloat( summary, "altitudecurrent" );
        altitudeEnd = JSONUtils.getFloat( summary, "altitudeend" );
        altitudeMax = JSONUtils.getFloat( summary, "altitudemax" );
        altitudeMin = JSONUtils.getFloat( summary, "altitudemin" );
        altitudeStart = JSONUtils.getFloat( summary, "altitudestart" );

        if( summary.has( "isLocationIndoors" ) ) {
            String strVal = JSONUtils.getString( summary, "isLocationIndoors" );
            if( strVal != null && strVal.equals( "YES" ) ) {
                this.workoutLocation = WorkoutType.WorkoutLocation.WORKOUT_LOCATION_INDOORS;
            }
            else {
                this.workoutLocation = WorkoutType.WorkoutLocation.WORKOUT_LOCATION_OUTDOORS;
            }
        }
        else {
            this.workoutLocation = WorkoutType.WorkoutLocation.WORKOUT_LOCATION_OUTDOORS;
        }

        // Check cross platform issues
        this.primarySourceSpeedDistance = JSONUtils.getString( summary, "primarySourceSpeedDistance" );
        DebugLog.i( TAG, "Primary Source: " + this.primarySourceSpeedDistance );

        // Pick source (ONLY SET THE PRIMARY)
        this.distance = JSONUtils.getFloat( summary, "gps_distance" );
        DebugLog.i( TAG, "value found: Summary gps_distance = " + distance );
        this.maxspeed = JSONUtils.getFloat( summary, "gps_maxspeed" );

        // Fall back to the legacy fields when the newer ones are missing
        if( summary.has( "maxMPH" ) ) {
            // The legacy maxMPH and miles values are used only when the gps value is exactly 0, so
            // a recorded zero is also replaced by a legacy value.
            if( this.maxspeed == 0 ) {
                this.maxspeed = JSONUtils.getFloat( summary, "maxMPH" );
                DebugLog.i( TAG, "Legacy value found: Summary maxspeed = " + maxspeed );
            }
        }
        if( summary.has( "miles" ) ) {
            if( this.distance == 0 )    {
                this.distance = JSONUtils.getFloat( summary, "miles" );
                DebugLog.i( TAG, "Legacy value found: Summary distance = " + distance );
            }
        }

        // Add meta data
        createAndroidVersion = JSONUtils.getString( summary, "createAndroidVersion" );
        DebugLog.i(TAG, "CreateAndroidVersion: " + createAndroidVersion );

        createAppVersion = JSONUtils.getString( summary, "createAppVersion" );
        DebugLog.i( TAG, "CreateAppVersion: " + createAppVersion );

        createDevice = JSONUtils.getString( summary, "createDevice" );
        DebugLog.i( TAG, "CreateDevice: " + createDevice );
    }

    /**
     * Each tag is decoded to undo the encoding applied in toJsonStream, and the tags are appended
     * to the existing list. Entries that cannot be read as strings are skipped.
     */
    void tagsFromJson( JSONArray tags )  {

        if( tags == null ) {
            DebugLog.e( TAG, "No Tags Array found." );
            return;
        }

        for( int i =0; i < tags.length(); i++ )    {

            try {
                String s = tags.getString( i );
                s = StringUtil.decodeStringForJSON( s );
                aryTags.add( s );
            }
            catch( JSONException e ) {

                // skip tags that can't be read
            }
        }

    }

    /**
     * True only when none of the three create fields is set and the workout is not marked as
     * created on iOS, that is, when the loaded summary carried no creation metadata.
     */
    @Override
    public boolean checkLegacySpeedSupport() {
        boolean legacySupport = !isIOSCreatedWorkout() &&
                (createAppVersion == null
                        && createAndroidVersion == null
                        && createDevice == null) ? true : false;

        return( legacySupport );
    }

    @Override
    public boolean isIOSCreatedWorkout()    {

        return( createIOSVersion != null );
    }

    /**
     * Whole minutes times 60 plus the fractional part times 60, truncated: 7.5 gives 420 + 30 =
     * 450 seconds.
     */
    @Override
    public int convertPaceToTimeInSeconds( float minPerUOM_Standard )  {

        // Convert a pace in decimal minutes to seconds
        int val = (int) minPerUOM_Standard;
        val = (int) (val*60 + ((minPerUOM_Standard - val)*60));

        return( val );
    }

    /**
     * One record per usable snapshot in calcNetAltitudeGain. It holds the snapshot's distance and
     * raw altitude, the waypoint flag, and the smoothed altitude that the gain and loss sums use.
     */
    class ElevationRecord {
        boolean isWaypoint;
        float fDistance;
        float fDuration;
        float fElevation;    // Raw
        int nAveragedPoints;
        float fAvgElevation;
    }

}
