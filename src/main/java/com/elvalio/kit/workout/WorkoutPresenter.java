/*
 * Declares the read and write contract for a single workout record that other code uses without
 * knowing its class. It covers location and tags, start time and durations, distance and speed,
 * heart-rate zones, calories, laps and splits, snapshots, recovery, altitude, foot-pod and bike
 * metrics, notes, the routine, and sync metadata. Many quantities come as a numeric getter plus a
 * display String and a matching ...Title label. WorkoutManager reaches it through
 * ActiveWorkout.getWorkout(): it sets the location and tags when creating a workout, sets a
 * routine for assessments, reads getRoutineDef to forward events, and reads elapsed time and total
 * distance for voice messages.
 */
package com.elvalio.kit.workout;

import android.location.Location;

import com.elvalio.kit.routines.RoutineDef;
import com.elvalio.kit.targetzones.TargetHeartZone;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;

import java.util.ArrayList;
import java.util.Date;

public interface WorkoutPresenter {

    /**
     * WorkoutManager.createWorkout always sets this, using either the caller's location or a
     * default picked from the type's indoors-only flag.
     */
    void setWorkoutLocation(WorkoutType.WorkoutLocation location);
    WorkoutType.WorkoutLocation getWorkoutLocation();
    boolean isLocationIndoors();

    // Other Setters...
    void setSPM(float spm);
    void setCurrRPM(float rpm);
    float getCurrRPM();
    void setCurrentCoordinate(final Location lastSignificantUpdateLoc);

    void setIsRecording(boolean isRecordingExtended);
    boolean isRecording();

    Location getCurrentCoordinate();

    Date getStartTime();
    void setStartTime(Date date);

    /**
     * WorkoutNotes carries optional calorie, distance and elapsed-second overrides alongside the
     * recorded values declared here, with is...Edited checks that tell whether an override is set.
     */
    void setNotes(WorkoutNotes notes);
    WorkoutNotes getNotes();

    /**
     * Two overloads exist, one taking a WorkoutTypeDef and one taking an int; getWorkoutType
     * returns the int form and getWorkoutTypeDef the definition.
     */
    void setWorkoutType(WorkoutTypeDef workoutTypeDef);
    void setWorkoutType(int workoutType);
    int getWorkoutType();

    WorkoutTypeDef getWorkoutTypeDef();

    boolean isBPMStraddlingZone(TargetHeartZone bpmRange);

    String getCalories();
    /**
     * Calories are written as a float, but read back both as a String and as a float through
     * getCaloriesValue.
     */
    void setCalories(float cal);

    float getCaloriesValue();
    float getFatCalories();

    float getTotalBeats();
    void setTotalBeats(float value);

    int getElapsedSeconds();
    void setElapsedSeconds(int seconds);

    /**
     * WorkoutManager reads this both for its getWorkoutElapsedTimeValue accessor and as the time
     * or duration passed to the elapsed-time, workout-complete and recovery-complete voice alerts.
     */
    int getElapsedTimeValue();

    void setElapsedSecondsForReadingInterval(int value);
    int getElapsedSecondsForReadingInterval();

    String getAvgSpeed();
    String getAvgSpeedTitle();
    float getAvgSpeedValue();
    String getMaxSpeedTitle();
    float getMaxSpeedValue();

    /**
     * WorkoutManager passes getTotalDistanceValue to the distance voice alert;
     * getTotalDistanceValueInStandard is a separate variant, so callers must choose the one that
     * matches the unit they need.
     */
    void setTotalDistanceValue(float distance);
    float getTotalDistanceValue();
    float getTotalDistanceValueInStandard();

    String getTotalDistance();

    boolean isManualEntry();
    void setIsManualEntry(boolean manual);

    void setWorkoutId(String uniqueString);
    String getWorkoutId();

    boolean isIOSCreatedWorkout();

    String getDateUTC();
    void setDateUTC(String dateUTC);

    /**
     * WorkoutManager adds "QuickStart", "Indoors", "Outdoors" and a routine's name through addTag
     * when it sets up a workout.
     */
    ArrayList<String> getTags();

    void setTags(ArrayList<String> tags);
    void addTag(String tag);
    boolean hasTags();
    void clearTags();

    /**
     * Splits are replaced as a whole list through the setter; getSnapshotForSplit further down
     * maps a single split to a snapshot.
     */
    ArrayList<WSplit> getSplitsArray();
    void setSplitsArray(ArrayList<WSplit> splitsArray);

    ArrayList<WSnapshot> getSnapshotArray();


    /**
     * The recovery accessors are declared alongside the recovery snapshot list; shouldShowRecovery
     * and the ...WithSeconds methods further down take a number of recovery seconds.
     */
    ArrayList<WSnapshot> getRecoverySnapshotArray();
    public int getRecovery2MinDrop();
    public int getRecoveryTimeRemainingInSeconds();

    /**
     * Per-lap values are addressed by an int lap argument, while the CurrentLap and PreviousLap
     * forms take no argument and come in numeric and String variants.
     */
    int getDurationValueForLap(int lap);

    float getDistanceValueForLap(int lap);

    float getPaceValueForLap(int lap);

    float getSpeedValueForLap(int lap);

    float getCurrentLapBPMValue();

    float getCurrentLapDistanceValue();

    int getCurrentLapDurationValue();

    float getBPMValueForLap(int lap);

    float getCurrentLapPaceValue();

    float getCurrentLapSpeedValue();

    boolean shouldShowRecovery();

    float getPercentForRecoveryWithSeconds(int recoverySeconds);

    float getBPMForRecoveryWithSeconds(int recoverySeconds);

    String getCurrentLapDurationString();

    String getCurrentLapDistanceString();
    String getCurrentLapPaceString();
    String getCurrentLapSpeedString();
    String getCurrentLapBPMString();

    String getPreviousLapDurationString();
    String getPreviousLapDistanceString();
    String getPreviousLapPaceString();
    String getPreviousLapSpeedString();

    int getSnapshotCount();

    int getNumMileSplits();

    String getBPMStringForLap(int lap);

    String getDurationStringForLap(int lap);

    String getDistanceStringForLap(int lap);

    String getPaceStringForLap(int lap);

    String getSpeedStringForLap(int lap);

    /**
     * Nested interfaces are implicitly static, so implementers do not need a WorkoutPresenter
     * instance. Named apart from the AssessmentResults class, which getAssessmentResults returns.
     */
    public interface AssessmentResultsPresenter {
        /**
         * Each result offers a title and a detail string.
         */
        String getResultTitle();
        String getResultDetail();
    }

    /**
     * getAssessmentResults returns the AssessmentResults class, not the nested
     * AssessmentResultsPresenter interface declared above.
     */
    public boolean isAssessment();
    public boolean supportsOutdoor();
    public boolean checkLegacySpeedSupport();
    public int convertPaceToTimeInSeconds(float pace);
    public AssessmentResults getAssessmentResults();
    public boolean isAssessmentCompleted();
    public void evaluateCalories();
    public void calcCalories();

    /**
     * Replaces the whole snapshot list in one call, whereas getSnapshotArray above only reads it.
     */
    void setSnapshotArray(ArrayList<WSnapshot> parsedSnapshots);

    float getSnapshotBPMAtIndex(int index);

    public String getDesc();
    public String getTargetZoneBPMRangeTitle();
    public String getTimeOfDayTitle();

    // header accessors
    String getDate();
    String getShortDate();
    String getShortMonthDate();
    String getTime();
    String getTimeOfDay();
    String getTimeHourMinute();

    float getWeatherTemperature();

    WSnapshot getSnapshotForSplit(WSplit split);

    float getSnapshotSpeedAtIndex(int index);

    /**
     * Time in zones is split into three separately settable totals: above, below and other.
     */
    public int getTimeInAboveZones();
    public int getTimeInBelowZones();
    public int getTimeInOtherZones();
    public void setTimeInAboveZones(int timeInAboveZones);
    public void setTimeInBelowZones(int timeInBelowZones);
    public void setTimeInOtherZones(int timeInOtherZones);

    /**
     * The zone queries further down, such as isBPMInZone and getZoneBPMRangeLow, each take a
     * TargetHeartZone argument.
     */
    public TargetHeartZoneSet getTargetHeartZoneSet();
    public void setTargetHeartZoneSet(TargetHeartZoneSet set);

    /**
     * setupAssessment calls setRoutine with the selected routine, and WorkoutManager.processEvent
     * forwards each WorkoutEvent to getRoutineDef whenever it is non-null.
     */
    public RoutineDef getRoutineDef();
    public void setRoutine(RoutineDef routineDef);

    /**
     * Sync and change dates are each exposed as a separate getter and setter pair.
     */
    public Date getSyncTransactionDate();
    public void setSyncTransactionDate(Date date);

    String getTimeRemainingInTargetZoneTitle();

    TargetHeartZone getHighestBPMRangeSettingIfBPMIsAbove();

    TargetHeartZone getLowestBPMRangeSettingIfBPMIsBelow();

    boolean isBPMInZone(TargetHeartZone zone);

    /**
     * A max-speed getter in the ...InStandard form, declared separately from getMaxMPHValue
     * further down.
     */
    float getMaxMPHValueInStandard();

    int getZoneBPMRangeLow(TargetHeartZone zone);

    int getZoneBPMRangeHigh(TargetHeartZone zone);

    TargetHeartZone getZoneSettingForCurrentBPM();

    boolean isBike();
    String getTotalDistanceTitle();

    Date getLastChangeDate();
    void setLastChangeDate(Date date);

    public String getMilesTitle();
    public String getSpeedTitle();
    public float getSpeedValue();
    public String getRollingCaloriesPerMinute();
    public String getRollingCaloriesPerMinuteTitle();
    public String getCaloriesTitle();
    public float getRollingCaloriesPerMinuteValue();

    /**
     * Calorie values also come in ...ForZonePreference variants, each with numeric, String and
     * title forms.
     */
    float getRollingCaloriesPerMinuteForZonePreferenceValue();
    float getCaloriesForZonePreferenceValue();
    String getRollingCaloriesPerMinuteForZonePreference();
    String getCaloriesForZonePreference();
    String getRollingCaloriesPerMinuteForZonePreferenceTitle();


    String getRemainingTimeTitle();
    String getElapsedTimeTitle();
    String getTotalElapsedTimeTitle();
    String getRideElapsedTimeTitle();
    String getRemainingTime();
    String getElapsedTime();
    String getCurrMPHTitle();
    String getMPHTitle();
    String getBikerElapsedTimeForLastMileSplitTitle();
    String getBikerElapsedTimeForLastMileSplit();
    String getBikerAvgSpeedForLastMileSplitTitle();
    String getBikerAvgSpeedForLastMileSplit();
    String getBikerDistanceForLastMileSplit();
    String getBikerDistanceForLastMileSplitTitle();
    String getBikerDistanceTitle();
    String getTotalMilesTitle();
    String getAvgBPMTitle();
    float getAvgBPM();
    float getAvgBPMFromEndOfWorkout(int seconds);
    String getMaxBPMTitle();
    float getMaxBPM();
    String getMinBPMTitle();
    String getMaxMPHTitle();
    String getMaxMPH();
    float getMaxMPHValue();

    /**
     * Share fields are read-only here; the interface declares no setter for them.
     */
    String getShareUrl();
    String getShareId();
    String getFinalSnapshotTime();
    int getSteps();
    int getStrides();
    float getNumRpmReadings();
    float getLastWorkoutBPMValue();
    float getBpmReadCount();

    /**
     * Setters for the aggregate counters and extremes, several of whose getters appear above.
     */
    void setSteps(int steps);
    void setStrides(int strides);
    void setNumRpmReadings(float numRpmReadings);
    void setBpmReadCount(float bpmReadCount);
    void setMaxRPM(float maxRPM);
    void setMaxBPM(float maxBPM);
    void setMinBPM(float minBPM);
    void setTotalRPM(float totalRPM);
    void setTotalWatts(float totalWatts);
    void setMaxWatts(float maxWatts);

    void setTotalDurationSeconds(int duration);
    int getTotalDurationSeconds();


    public String getAvgMPHTitle();
    public String getAvgMPHForSummary();
    public String getAvgRPMTitle();
    public float getAvgRPM();
    public String getRPMTitle();
    public String getMaxRPMTitle();
    public String getSpeed();
    public String getAverageCaloriesPerMinuteTitle();
    public String getAverageCaloriesPerMinute();
    public String getAverageCaloriesPerMinuteForZonePreference();
    public String getAverageCaloriesPerMinuteForZonePreferenceTitle();
    public float getAverageCaloriesPerMinuteForZonePreferenceValue();
    public String getOdometerTitle();
    public float getTotalRPM();
    public float getTotalWatts();
    public float getAvgWatts();
    public float getMaxWatts();
    public float getMaxRPM();
    public String getWattsTitle();
    public String getAvgWattsTitle();
    public String getMaxWattsTitle();

    public float getMinBPM();
    /**
     * A temporary id can be generated, and isWorkoutIdTemporary reports whether the current id is
     * such an id rather than one passed to setWorkoutId.
     */
    public void generateTempId();
    public boolean isWorkoutIdTemporary();

    boolean isHRMUsedAndWorking();
    boolean isGPSUsedForSpeedAndDistance();

    public String getRangeCurrentZoneTitle();
    public String getRangeCurrentZone();

    public String getDescriptionCurrentZone();

    public String getDescriptionForBPMRelationToCurrentZone();
    public String getNumberCurrentZone();
    public String getBPMPercentTitle();
    public String getBPMPercent();
    public String getCurrBPMTitle();
    public String getCurrBPM();
    public int getCurrBPMValueAsInt();

    /**
     * Declared without parameters or a return value.
     */
    public void initWorkoutStart();

    /**
     * Altitude comes as start, current, end, average, min and max values with String, numeric and
     * title forms, plus ascent, descent and a units title.
     */
    String getAltitudeStart();
    float getAltitudeStartValue();
    String getAltitudeStartTitle();
    String getAltitudeUnitsTitle();
    String getAltitudeAvg();
    float getAltitudeAvgValue();
    String getAltitudeMin();
    float getAltitudeMinValue();
    String getAltitudeMax();
    float getAltitudeMaxValue();
    String getAltitudeAscent();
    String getAltitudeDescent();
    String getAltitudeCurrent();
    float getAltitudeCurrentValue();
    String getAltitudeCurrentTitle();
    String getAltitudeAvgTitle();
    String getAltitudeEnd();
    float getAltitudeEndValue();
    String getAltitudeEndTitle();
    String getAltitudeMinTitle();
    String getAltitudeMaxTitle();

    /**
     * Foot-pod fields are titles and last-mile-split strings only, while getSPM returns the
     * steps-per-minute value written by setSPM.
     */
    String getFootPodDistanceTitle();
    String getFootPodElapsedTimeForLastMileSplitTitle();
    String getFootPodSpeedTitle();
    String getFootPodElapsedTimeForLastMileSplit();
    String getFootPodAvgSpeedForLastMileSplitTitle();
    String getFootPodDistanceForLastMileSplitTitle();
    String getFootPodAvgSpeedTitle();
    String getFootPodStepCountTitle();
    String getFootPodAvgStepsTitle();
    String getFootPodStrideCountTitle();
    String getFootPodAvgStridesTitle();
    float getSPM();

    /**
     * Presence checks for heart, elevation and GPS data, and checks for missed speed or BPM
     * readings.
     */
    boolean hasHeartData();

    boolean hasElevationData();

    boolean hasGPSData();

    boolean didMissAnySpeedReadings();

    boolean didMissAnyBPMReadings();

    boolean didAltitudeChangeDuringWorkout();

    /**
     * Takes the number of consecutive readings to group when searching for the highest average
     * BPM.
     */
    public float getHighestAvgBPMValueForConsecutiveReadings(int consecutiveCount);

    /**
     * The showDecimal flag selects whether the returned String includes a decimal part.
     */
    String calcNetAltitudeGain(boolean showDecimal);
}
