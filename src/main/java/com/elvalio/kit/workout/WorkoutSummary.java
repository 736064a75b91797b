/*
 * Holds one workout's totals for heart rate, cadence, distance, speed, power, footpod and
 * durations, together with a sync status, error details and assessment flags. It is filled either
 * from a live Workout by copying its getters, or from a JSON dictionary whose "summary" object
 * supplies the totals and whose "description" object can override elapsed seconds, distance and
 * calories. isEqualToWorkout compares two summaries field by field, and toJSON writes the whole
 * object out with Gson. The status checks call methods on status directly, so status must be
 * assigned before hasInvalidStatus or hasErrorUploadStatus runs.
 */
package com.elvalio.kit.workout;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.util.StringUtil;
import com.google.gson.Gson;

import java.util.Date;

import org.json.JSONObject;

public class WorkoutSummary {
	private static final String TAG = "WorkoutSummary";


		
	public final static String kWorkoutSummary_OKStatus = "";
	/**
	 * Values stored in status; hasInvalidStatus treats any string outside these nine constants as
	 * invalid, so a new status needs a constant here and an added clause there.
	 */
	public final static String kWorkoutSummary_PendingDeletedStatus = "PD";
	public final static String kWorkoutSummary_PendingUploadStatus = "PUpload";
	public final static String kWorkoutSummary_PendingUpdateStatus = "PUpdate";
	public final static String kWorkoutSummary_PendingDownloadStatus = "PDownload";
	public final static String kWorkoutSummary_ErrorUploadStatus = "EUpload";
	public final static String kWorkoutSummary_ErrorDownloadStatus = "EDownload";
	public final static String kWorkoutSummary_ErrorDeleteStatus = "EDelete";
	public final static String kWorkoutSummary_PendingPicturesUploadStatus = "PPictureUpload";

    /**
     * Picks which prefixed summary keys supply distance and max speed: "gps" reads "gps_distance"
     * and "gps_maxspeed". The JSON path overwrites this field, and a null result selects the
     * legacy "miles" and "maxMPH" keys.
     */
    String primarySourceSpeedDistance = "gps";
    /**
     * Workout type code, compared against WorkoutType constants and returned by getWorkoutType.
     */
    private int ecomodule;
    private WorkoutTypeDef workoutTypeDef;
    public String workoutId;
    String fileName;


    public String status;
    int errorCode;
    String errorMessage;

    public float maxBPM;
    public float minBPM;
    public float calories;
    public float readCountBPM;
    public float totalBeats;
    float maxRPM;
    float totalRPM;
    float readCountRPM;
    public float distance;
    float maxspeed;
    float watt;
    float maxWatt;
    float totalWatt;
    float readCountWatt;
    float footpodTotalSpeed;
    public int recovery2MinDrop;
    int readCountFootpod;
    int footpodElapsedSecondsInterval; // aka readingIntervalSeconds
    float footpodSpeed;
    float footpodStrideCount;
    public int elapsedSeconds;
    int totalDurationSeconds;
    int otherzonetimes;
    public Date startTime;

    Date syncTransactionDate;
    int routineId;
    public String notesTitle;

    float footPodCalibrationFactor;
    float speedCadenceCalibrationFactor; // unused

    boolean isgpsonly;
    boolean isContainPictures;
    boolean isAssessment;
    boolean isCompletedAssessment;



    /**
     * Sets fileName to the same value as workoutId. Fields not assigned here, such as the watt and
     * footpod totals, status and syncTransactionDate, keep whatever values they already had.
     */
    public void fillValuesWithWorkout(Workout w) {
		workoutId = w.getWorkoutId();
		fileName = w.getWorkoutId();

		maxBPM = w.getMaxBPM();
		minBPM = w.getMinBPM();
		calories = w.getCaloriesValue();
		readCountBPM = w.getBpmReadCount();
		totalBeats = w.getTotalBeats();
		maxRPM = w.getMaxRPM();
		totalRPM = w.getTotalRPM();
		readCountRPM = w.getNumRpmReadings();
		distance = w.getTotalDistanceValueInStandard();
		maxspeed = w.getMaxMPHValueInStandard();

		footpodElapsedSecondsInterval = w.getElapsedSecondsForReadingInterval();
		elapsedSeconds = w.getElapsedSeconds();
		totalDurationSeconds = w.getTotalDurationSeconds();
		otherzonetimes = w.getTimeInOtherZones();

		startTime = w.getStartTime();
		ecomodule = w.getWorkoutType();
        workoutTypeDef = w.getWorkoutTypeDef();
		notesTitle = w.getNotes().title;

        isAssessment = w.isAssessment();
        isCompletedAssessment = w.isAssessmentCompleted();
    }

    void fillValuesWithJsonDictionary(JSONObject dic) {
        // A value of -1 means no description distance was found, and distance is overwritten only
        // when this changes. A description distance of exactly -1 is therefore treated as absent.
        float tempDistance = -1;

        JSONObject summary = JSONUtils.getJSONObject(dic,"summary");
        JSONObject description = JSONUtils.getJSONObject(dic,"description");

        workoutId = JSONUtils.getString(dic, "id");

        String iphoneStartDateString = JSONUtils.getString(dic,"date");

        // The pattern has no zone designator or fractional seconds, so a date string carrying
        // either may not parse under it.
        String stringWithFormat = "yyyy-MM-dd'T'HH:mm:ss";
        startTime = DateUtil.dateFromString(iphoneStartDateString,stringWithFormat);

        maxBPM = JSONUtils.getFloat(summary,"maxBPM");
        minBPM = JSONUtils.getFloat(summary,"minBPM");
        calories = JSONUtils.getFloat(summary,"calories");
        readCountBPM = JSONUtils.getFloat(summary,"readCountBPM");
        totalBeats = JSONUtils.getFloat(summary,"totalBeats");
        maxRPM = JSONUtils.getFloat(summary, "maxRPM");
        totalRPM = JSONUtils.getFloat(summary, "totalRPM");
        readCountRPM = JSONUtils.getFloat(summary, "readCountRPM");
        primarySourceSpeedDistance = JSONUtils.getString(summary, "primarySourceSpeedDistance");

        // When the summary has no source name, the legacy keys are read. Otherwise the source
        // becomes a key prefix; for example, "gps" reads "gps_distance" and "gps_maxspeed".
        if (primarySourceSpeedDistance == null) {
            distance = JSONUtils.getFloat(summary, "miles");
            maxspeed = JSONUtils.getFloat(summary, "maxMPH");
            DebugLog.i(TAG, "Grabbing legacy values.. distance = " + distance + " & maxspeed = " + maxspeed);
        }
        else {
            distance = JSONUtils.getFloat(summary, String.format("%s_distance", primarySourceSpeedDistance));
            maxspeed = JSONUtils.getFloat(summary, String.format("%s_maxspeed", primarySourceSpeedDistance));
            DebugLog.i(TAG, "Grabbing " + primarySourceSpeedDistance + " data.. distance = " + distance + " & maxspeed = " + maxspeed);
        }

        watt = JSONUtils.getFloat(summary,"watts");
        maxWatt = JSONUtils.getFloat(summary,"maxWatt");
        totalWatt = JSONUtils.getFloat(summary,"totalWatt");
        readCountWatt = JSONUtils.getFloat(summary,"readCountWatt");


        footpodElapsedSecondsInterval = JSONUtils.getInt(summary, "footpodElapsedSecondsInterval");  // aka readingIntervalSeconds

        footpodStrideCount = JSONUtils.getFloat(summary,"footpodStrideCount");
        elapsedSeconds = JSONUtils.getInt(summary,"elapsedSeconds");
        totalDurationSeconds = JSONUtils.getInt(summary,"totalDurationSeconds");
        otherzonetimes = JSONUtils.getInt(summary,"otherzonetimes");
        ecomodule = JSONUtils.getInt(summary,"ecomodule");

        // For OTHER, a custom type name that matches a known definition title remaps ecomodule to
        // that definition's type. A missing name or an unmatched name leaves the type as OTHER.
        if (ecomodule == WorkoutType.OTHER) {
            String otherWorkoutTypeName = JSONUtils.getString(summary,"otherWorkoutTypeName");

            if (otherWorkoutTypeName != null) {
                WorkoutTypeDef workoutDef = WorkoutTypeDefManager.getWorkoutTypeDefinitionForWorkoutTypeTitle(otherWorkoutTypeName);

                if (workoutDef != null) {
                    ecomodule = workoutDef.getWorkoutType();
                }
            }
        }

        // Runs after the possible remap, so the stored definition matches the final ecomodule.
        workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinition(ecomodule, 0);

        // An absent title becomes an empty string. A present title is passed through
        // StringUtil.decodeStringForJSON before it is stored.
        if ((JSONUtils.getString(description,"title") != null))
            notesTitle = StringUtil.decodeStringForJSON(JSONUtils.getString(description, "title"));
        else
            notesTitle = "";

        // Presence is tested with getString, and the value is then read as a number. A present
        // description value replaces the one taken from the summary.
        if (JSONUtils.getString(description,"elapsedSeconds") != null)
        {
            DebugLog.i(TAG, "Found ElapsedSeconds string in summary, setting");
            elapsedSeconds = (JSONUtils.getInt(description,"elapsedSeconds"));
        }
        if (JSONUtils.getString(description,"distance") != null)
        {
            DebugLog.i(TAG, "Found distance string in summary, setting");
            tempDistance = (JSONUtils.getFloat(description,"distance"));
        }
        // Description distance keys are tried in order: "distance", then "miles", then
        // "footpodDistance". The first one present wins, because each later check needs
        // tempDistance to still be -1.
        if (tempDistance == -1 && JSONUtils.getString(description,"miles") != null)
        {
            DebugLog.i(TAG, "Found miles string in summary, setting");
            tempDistance = (JSONUtils.getFloat(description,"miles"));
        }
        if (tempDistance == -1 && JSONUtils.getString(description,"footpodDistance") != null)
        {
            DebugLog.i(TAG, "Found footpodDistance string in summary, setting");
            tempDistance = (JSONUtils.getFloat(description,"footpodDistance"));
        }
        if (tempDistance != -1)
            distance = tempDistance;
        if (JSONUtils.getString(description,"calories") != null)
        {
            DebugLog.i(TAG, "Found calories string in summary, setting");
            // This is read through getInt, so the calorie count from the description is stored as
            // a whole number.
            calories = (JSONUtils.getInt(description,"calories"));
        }

        // Only the strings "YES" and "NO" change the flags, and "YES" sets both flags true. A
        // missing key or any other value leaves the flags as they were.
        String isCompletedAssessmentString = JSONUtils.getString(summary,"isCompletedAssessment");
        if("YES".equals(isCompletedAssessmentString)) {
            isAssessment = true;
            isCompletedAssessment = true;
        } else if("NO".equals(isCompletedAssessmentString)) {
            isAssessment = false;
            isCompletedAssessment = false;
        }
    }

    /**
     * Numeric fields are compared with exact equality, so tiny float differences count as unequal,
     * and a NaN value never equals itself. fileName, notesTitle, errorCode, errorMessage and the
     * assessment flags are not compared.
     */
    boolean isEqualToWorkout(WorkoutSummary value2) {
        if (value2 == null)
            return false;
        if (maxBPM != value2.maxBPM)
            return false;
        if (minBPM != value2.minBPM)
            return false;
        if (calories != value2.calories)
            return false;
        if (totalBeats != value2.totalBeats)
            return false;
        if (readCountBPM != value2.readCountBPM)
            return false;
        if (maxRPM != value2.maxRPM)
            return false;
        if (totalRPM != value2.totalRPM)
            return false;
        if (readCountRPM != value2.readCountRPM)
            return false;
        if (distance != value2.distance)
            return false;
        if (maxspeed != value2.maxspeed)
            return false;
        if (watt != value2.watt)
            return false;
        if (maxWatt != value2.maxWatt)
            return false;
        if (totalWatt != value2.totalWatt)
            return false;
        if (readCountWatt != value2.readCountWatt)
            return false;
        if (footpodTotalSpeed != value2.footpodTotalSpeed)
            return false;
        if (readCountFootpod != value2.readCountFootpod)
            return false;
        if (footpodElapsedSecondsInterval != value2.footpodElapsedSecondsInterval)
            return false;
        if (footpodSpeed != value2.footpodSpeed)
            return false;
        if (footpodStrideCount != value2.footpodStrideCount)
            return false;
        if (elapsedSeconds != value2.elapsedSeconds)
            return false;
        if (totalDurationSeconds != value2.totalDurationSeconds)
            return false;
        if (otherzonetimes != value2.otherzonetimes)
            return false;
        if (ecomodule != value2.ecomodule)
            return false;
        if (isgpsonly != value2.isgpsonly)
            return false;

        // Each object field is compared only when both sides are non-null, so a null on either
        // side counts as a match for that field.
        if (startTime != null && value2.startTime != null)
            if (!this.startTime.equals(value2.startTime))
                return false;
        if (status != null && value2.status != null)
            if (!this.status.equals(value2.status))
                return false;
        if (workoutId != null && value2.workoutId != null)
            if (!this.workoutId.equals(value2.workoutId))
                return false;
        if (syncTransactionDate != null && value2.syncTransactionDate != null)
            if (!this.syncTransactionDate.equals(value2.syncTransactionDate))
                return false;

        return (routineId == value2.routineId);

    }

    /**
     * This does not override Object.equals, so hash-based collections and equals callers don't use
     * it. It returns true for the same instance and false for null or for objects of other types.
     */
    public boolean isEqual(Object object) {

        if (this == object)
            return true;
        if (object == null || !(object instanceof WorkoutSummary))
            return false;

        return isEqualToWorkout((WorkoutSummary)object);

    }

    // This method updates the error status and code of a workout
    public void updateErrorStatus(String errorStatus, int code, String message) {
        status = errorStatus;
        errorCode = code;
        errorMessage = message;
    }

    /**
     * A workout counts as new when its id is null, empty, or contains "TID"; for example, an id of
     * "TID12" is new. The null check comes first so the string calls are never made on null.
     */
    public boolean isNewWorkoutSinceLastSync() {
        return (workoutId == null || workoutId.contains("TID") || workoutId.length() == 0);
    }

    /**
     * Returns true only when status matches none of the nine status constants. A null status
     * throws NullPointerException here.
     */
    boolean hasInvalidStatus() {
        return ((!status.equals(kWorkoutSummary_OKStatus))
                        && (!status.equals(kWorkoutSummary_PendingDeletedStatus))
                        && (!status.equals(kWorkoutSummary_PendingUploadStatus))
                        && (!status.equals(kWorkoutSummary_PendingUpdateStatus))
                        && (!status.equals(kWorkoutSummary_PendingDownloadStatus))
                        && (!status.equals(kWorkoutSummary_ErrorUploadStatus))
                        && (!status.equals(kWorkoutSummary_ErrorDownloadStatus))
                        && (!status.equals(kWorkoutSummary_ErrorDeleteStatus))
                        && (!status.equals(kWorkoutSummary_PendingPicturesUploadStatus)));
    }

    /**
     * A null status throws NullPointerException here as well.
     */
    boolean hasErrorUploadStatus() {
        return status.equals(kWorkoutSummary_ErrorUploadStatus);
    }

    /**
     * True only when at least one beat was recorded.
     */
    public boolean hasHeartData() {
        return totalBeats > 0;
    }

    /**
     * True only when a positive distance was recorded.
     */
    public boolean hasMapData() {
        return distance > 0;
    }

    public boolean isAssessment() {
        return isAssessment;
    }

    public boolean isCompletedAssessment() { return isCompletedAssessment; }

    /**
     * Dividing by at least 1 avoids dividing by zero when there are no readings, and the cast
     * truncates the result. For example, 1505 beats over 12 readings gives 125.4, which becomes
     * 125, while zero readings give the raw totalBeats.
     */
    long getAverageBPM() {
        return (long)(totalBeats / Math.max(1, readCountBPM));
    }

    public String getShareId() { return ""; }

    /**
     * Gson writes every non-static field, private ones included, and nests the workoutTypeDef
     * object. Renaming a field therefore changes the JSON keys.
     */
    public String toJSON() {
        Gson gson = new Gson();
        String json = gson.toJson(this,WorkoutSummary.class);

        return json;
    }

    public int getWorkoutType() {
        return ecomodule;
    }

    public WorkoutTypeDef getWorkoutTypeDef() {
        // Without a stored definition, look it up by workout type
        if (workoutTypeDef == null) {
            // The looked-up definition is not cached in workoutTypeDef, so each call repeats the
            // lookup.
            return WorkoutTypeDefManager.getWorkoutTypeDefinition(ecomodule, 0);
        } else {
            return workoutTypeDef;
        }
    }

}
