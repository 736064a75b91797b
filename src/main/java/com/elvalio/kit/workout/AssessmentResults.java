/*
 * Decides whether a finished assessment workout counts, derives heart-rate and fitness figures
 * from its snapshots, and persists them. getResultsForWorkout drives the flow:
 * checkIfValidAssessment records pause, completion, sensor-gap and distance flags in fields,
 * calculate runs one of four VO2 max methods chosen by the routine definition, and
 * setFailureReason later reads those same flags to pick one message. The save methods copy the
 * results into the profile and build or reuse a heart zone set, and toJson, fromJson and
 * fromJsonReader round-trip the result fields under one set of keys.
 */
package com.elvalio.kit.workout;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.routines.RoutineDef;
import com.elvalio.kit.sensors.SensorList;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;
import com.elvalio.kit.targetzones.TargetHeartZoneSetList;
import com.elvalio.kit.util.TableLookups;
import com.elvalio.kit.util.UnitsUtil;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

public class AssessmentResults {

    private static final String TAG = "AssessmentResults";

    /**
     * Set true only in getResultsForWorkout, when the workout passes every check and the VO2 max
     * floor does not apply or is met; isCompleted returns this, not assessmentCompleted.
     */
    boolean successful;

    /**
     * The numeric results keep their default of zero when a method does not compute them, and the
     * save methods and later calculation steps treat zero as not computed.
     */
    int fitnessLevel;
    int fitRank;
    float vO2Max;
    float lthr;
    float maxHR;
    float restingHR;
    
    String strFailureReason;
    String hrzId;    // Heart Zone ID
    String pzId;     // Pace Zone ID
    String hrzPermId; // Permanent heart Zone ID
    String pzPermId;  // Permanent Pace Zone ID

    /**
     * Holding the application context keeps this object from retaining whatever Activity or
     * Service was passed in.
     */
    private Context context;
    
    /**
     * Null for instances built by fromJson and fromJsonReader, so only instances from
     * getResultsForWorkout can run the validity, calculation and failure-reason steps.
     */
    private Workout activeWorkout;

    private boolean paused;
    private boolean fullRoutineCompleted;
    private boolean missedHeartReadings;
    private boolean missedPaceReadings;
    private boolean missedSensorReadings;
    private boolean vO2MaxInvalid;
    private boolean failedMinimumRequiredDistance;

    private boolean shouldCalcVO2Max;
    private boolean assessmentCompleted;

    /**
     * Used only by the JSON readers; it leaves every result field at its default for the reader to
     * fill and does not generate permanent ids.
     */
    private AssessmentResults(Context context) {
        this.context = context.getApplicationContext();
    }

    private AssessmentResults(Context context, Workout workout) {
        this.context = context.getApplicationContext();
        this.activeWorkout = workout;

        // Both permanent ids share one timestamp written in octal, so they differ only in prefix;
        // a time of 8 gives "pzPID10" and "hrzPID10".
        long time = System.currentTimeMillis();
        pzPermId = String.format("pzPID%o", time);
        hrzPermId = String.format("hrzPID%o", time);
    }

    /**
     * The floor is 16 for women and 14 for men, and it is computed after calculate, so an
     * uncomputed VO2 max of 0 is always below it; a routine that skips VO2 max passes only because
     * its shouldCalcVO2Max flag is false.
     */
    public static AssessmentResults getResultsForWorkout(Context context, Workout workout)  {
        DebugLog.i(TAG, "getResultsForWorkout()");
        AssessmentResults assResults = new AssessmentResults(context, workout);
        assResults.successful = false;
        if(assResults.checkIfValidAssessment()){
            DebugLog.i(TAG, "Assessment Valid");
            assResults.calculate();
            assResults.shouldCalcVO2Max = workout.getRoutineDef().getShouldCalcVO2Max();
            assResults.vO2MaxInvalid =
                    (assResults.vO2Max  < 16 && Profile.getInstance(context).isFemale()) ||
                    (assResults.vO2Max  < 14 && !Profile.getInstance(context).isFemale());
            if (assResults.shouldCalcVO2Max && assResults.vO2MaxInvalid) {
                assResults.setFailureReason();
            }
            else {
            	assResults.successful = true;
            }
        }
        else {
            DebugLog.i(TAG, "Assessment invalid");
        	// On this path vO2MaxInvalid is still false, so the reason comes from the pause,
        	// completion, sensor or distance flags.
        	assResults.setFailureReason();
        }


     return assResults;
    }



    /**
     * Method 1 scales max HR by resting HR, 2 uses the Kline formula over the last seven readings,
     * 3 uses the Cooper twelve-minute distance, and 4 works from the average of the final 1200
     * seconds; any other value leaves vO2Max at 0 and skips the fitness lookup.
     */
    private void calculate() {
        DebugLog.i(TAG, "calculate()");
        RoutineDef def = activeWorkout.getRoutineDef();
        final int vo2MaxCalcMethod = def.getVO2MaxCalcMethod();
        final float adjFactor;

        // Methods 1 and 4 overwrite this value with the profile's sitting heart rate, so the
        // workout minimum survives only for methods 2 and 3.
        if(def.getShouldCalcRestingHr()) {
        	restingHR = activeWorkout.getMinBPM();
            DebugLog.i(TAG, "Resting HR: " + restingHR);
        }

        if(vo2MaxCalcMethod == 2) {
            DebugLog.i(TAG, "KLINE Calculation");

            float weight = Profile.getInstance(context).getWeightInLbs();
            boolean female = Profile.getInstance(context).isFemale();
            int age = Profile.getInstance(context).getAge();
            float elapsedTime = activeWorkout.getElapsedTimeValue();

            int nSnapshots = activeWorkout.getSnapshotCount();
            final int numReadings = 7;
            float totalHR = 0;
            int count = 0;

            // Walks back over the newest seven snapshots; a reading of -1 means no heart rate and
            // is left out, so 150, -1 and 152 average to 151, and with no valid readings vO2Max
            // stays 0.
            for(int i = nSnapshots-1; i >= nSnapshots-numReadings; i--) {
                final float hr = activeWorkout.getSnapshotBPMAtIndex(i);
                if(hr != -1) {
                    totalHR += hr;
                    count++;
                }
            }
            if(count > 0) {
                float averageHR = totalHR / count;
                vO2Max = TableLookups.calcVO2MaxKlineFormula(weight, female, age, elapsedTime, averageHR);
            }
        }
        else if(vo2MaxCalcMethod == 3) {
            DebugLog.i(TAG, "COOPER Calculation");
            // Max HR is the highest average over any three consecutive readings; a factor strictly
            // between 0 and 1 scales it up, so 170 with 0.9 becomes about 188.9, while 0, 1 or
            // larger leave it as is.
            maxHR = activeWorkout.getHighestAvgBPMValueForConsecutiveReadings(3);
            adjFactor = def.getEffortAdjustmentFactor();
            if(adjFactor > 0 && adjFactor < 1.0) {
            	maxHR /= adjFactor;
            }
        	vO2Max = TableLookups.calcVO2MaxCooperMethodUsingDistanceCoveredIn12Minutes(activeWorkout.getTotalDistanceValueInStandard());
            // Threshold is 85 percent of the adjusted max, so 188.9 gives about 160.6.
            lthr = maxHR * 0.85f;
        }
        else if(vo2MaxCalcMethod == 4) {
            DebugLog.i(TAG, "LACTATETHRESHOLD Calculation");

            // Extract avg BPM for last 20 minutes of test
            lthr = activeWorkout.getAvgBPMFromEndOfWorkout(1200);
            // A sitting rate of -1 in the profile means none is stored, so the workout minimum
            // less 5 beats stands in; a minimum of 62 gives 57.
            restingHR = Profile.getInstance().getHeartRateSittingInt();
            if(restingHR == -1) {
            	restingHR = activeWorkout.minBPM - 5.0f;
            }
            // Max HR is set 6 percent above the threshold, so 160 gives 169.6 before any effort
            // adjustment.
            maxHR = lthr * 1.06f;

            adjFactor = def.getEffortAdjustmentFactor();
            if(adjFactor > 0 && adjFactor < 1.0) {
            	maxHR /= adjFactor;
            }

            DebugLog.i(TAG, "vO2Max = 15.3 * (" + maxHR + "/" + restingHR + ")");
    		// With max 180 and resting 60 this gives 15.3 times 3, or 45.9.
    		vO2Max = 15.3f * (maxHR / restingHR);
        }
        else if(vo2MaxCalcMethod == 1) {
            DebugLog.i(TAG, "DIGIFIT Calculation");
            maxHR = activeWorkout.getHighestAvgBPMValueForConsecutiveReadings(3);

            adjFactor = def.getEffortAdjustmentFactor();
            DebugLog.i(TAG, "Adjustment Factor: " + adjFactor);
            if(adjFactor > 0 && adjFactor < 1.0) {
            	maxHR /= adjFactor;
            }
            // Same fallback as method 4: profile sitting rate, or workout minimum less 5 when the
            // profile holds -1.
            restingHR = Profile.getInstance().getHeartRateSittingInt();
            if(restingHR == -1) {
            	restingHR = activeWorkout.minBPM - 5.0f;
            }

            DebugLog.i(TAG, "vO2Max = 15.3 * (" + maxHR + "/" + restingHR + ")");
            vO2Max = 15.3f * (maxHR / restingHR);

            lthr = maxHR * 0.85f;
        }




        // If we did calculate VO2Max then
        // Calculate Fitness Rank/Level
        if(vO2Max != 0) {
            // Level and rank come from separate age and sex tables, so both use the same age and
            // VO2 max.
            DebugLog.i(TAG, "Calculating Fitness Level with vO2 max : " + vO2Max);
            int age = Profile.getInstance(context).getAge();
            if (Profile.getInstance(context).isFemale()) {
                fitnessLevel = TableLookups.getFemaleFitnessLevel(age, vO2Max);
                fitRank = TableLookups.getFemaleFitnessRank(age, vO2Max);
            } else {
                fitnessLevel = TableLookups.getMaleFitnessLevel(age, vO2Max);
                fitRank = TableLookups.getMaleFitnessRank(age, vO2Max);
            }
            DebugLog.i(TAG, String.format("FitnessLevel: %d   FitnessRank: %d", fitnessLevel, fitRank));
        }

        // If we did not calculate Max Heart Rate AND we did calculate VO2Max
        // then we can calculate Max Hr from VO2 Max and Resting HR
        if(vO2Max != 0 && maxHR == 0 && restingHR != 0) {
            DebugLog.i(TAG, "Calculate Max HR from vO2 Max");

            // Inverts the 15.3 ratio; VO2 max 45.9 with resting 60 gives 180. Only method 2
            // reaches this, and only when resting HR was taken from the workout minimum.
            maxHR = (vO2Max/15.3f) * restingHR;
        }

    }

    private boolean checkIfValidAssessment() {
    	
        // Any paused second at all fails the assessment.
        paused = activeWorkout.totalSecondsPaused > 0;
        fullRoutineCompleted = false;

        RoutineDef def = activeWorkout.getRoutineDef();
        float elapsedTimeValue = activeWorkout.getElapsedTimeValue();
        // Despite the variable name this is the routine's duration in seconds, and the workout
        // must run at least that long to count as completed.
        float totalRequiredDistance = def.getDurationInSeconds();
        fullRoutineCompleted = elapsedTimeValue >= totalRequiredDistance;
        missedHeartReadings = didMissTooManyBPMReadings();
        missedPaceReadings = didMissTooManySpeedReadings();

        missedSensorReadings = false;
        failedMinimumRequiredDistance = false;

        // Test if missedHeartReadings
        if(missedHeartReadings)
        {
        	// A heart-rate gap matters only if the routine needs heart data and the heart sensor
        	// is enabled; with good speed data it downgrades to a minimum-distance test instead of
        	// a sensor failure.
        	if(def.getRequiresHrData() && SensorList.getInstance(context).isHeartSensorEnabled()) {
        		if(!def.getRequiresSpeedData() || missedPaceReadings) {
        			missedSensorReadings = true;
        		}
        		else {
        			float requiredDistance = def.getMinimumRequiredDistance();
        			float totalDistance = activeWorkout.getTotalDistanceValue();
        			// The minimum is compared in standard units, so a metric total in kilometres
        			// is converted to miles first.
        			if(!Profile.getInstance(context).isUnitOfMeasureStandard()) {
        				totalDistance = UnitsUtil.kilometersToMiles(totalDistance);
        			}
        			if(totalDistance < requiredDistance) {
        				failedMinimumRequiredDistance = true;
        			}
        		}
        	}
        }
        
        if(!missedSensorReadings) {
        	// If ROUTINE requires HR - don't check again
        	// Else if ROUTINE requires speed and we have GPS/FOOTPOD
        	//          then make sure we have GPS/FOOTPOD readings
        	//          and that we went a minimum amount of distance
			if(!def.getRequiresHrData() && def.getRequiresSpeedData() && (SensorList.getInstance(context).isGPSSensorEnabled() || SensorList.getInstance(context).isFootPodSensorEnabled())) {
				// This branch applies only to speed-only routines with GPS or a foot pod enabled;
				// heart-rate routines were already handled above.
				if(missedPaceReadings) {
        			missedSensorReadings = true;
				}
				else {
        			float requiredDistance = def.getMinimumRequiredDistance();
        			float totalDistance = activeWorkout.getTotalDistanceValue();
        			if(!Profile.getInstance(context).isUnitOfMeasureStandard()) {
        				totalDistance = UnitsUtil.kilometersToMiles(totalDistance);
        			}
        			if(totalDistance < requiredDistance) {
        				failedMinimumRequiredDistance = true;
        			}
				}
			}
        }

        DebugLog.i(TAG, String.format("Paused: %b  Completed: %b  MissedReadings: %b", paused, fullRoutineCompleted, missedSensorReadings));
        // All four must hold. failedMinimumRequiredDistance enters this result and also picks a
        // failure reason.
        assessmentCompleted = !paused && fullRoutineCompleted && !missedSensorReadings && !failedMinimumRequiredDistance;
        return assessmentCompleted;
    }

    private void setFailureReason() {
        RoutineDef def = activeWorkout.getRoutineDef();

    	// Checks run in a fixed priority, so a paused workout reports the pause even if readings
    	// were also missing, and a sensor failure hides a short distance.
    	if(paused) {
            setStrFailureReason("Workout was paused during assessment");
        }
        else if(!fullRoutineCompleted) {
            setStrFailureReason("Assessment was stopped before completion");
        }
        else if(missedSensorReadings)
        {
            // Each way missedSensorReadings is set in checkIfValidAssessment matches one of these
            // two branches, heart data for heart routines and pace data for speed-only routines.
            if(missedHeartReadings && def.getRequiresHrData()) {
                setStrFailureReason("Heartrate readings were missing");
            } 
            else if(missedPaceReadings && def.getRequiresSpeedData()) {
                setStrFailureReason("Pace readings were missing");
            }
        }
        else if(vO2MaxInvalid) {
            // Reached from getResultsForWorkout only when the workout was valid, so this is the
            // message a valid run with a low VO2 max gets.
            setStrFailureReason("VO2Max is below minimum calculation") ;
        }
        else if(failedMinimumRequiredDistance) {
            setStrFailureReason("Failed to complete minimum distance");
        }
        DebugLog.i(TAG, "Failure Reason: " + this.getStrFailureReason());
    }


    /**
     * Fails on a gap of more than 20 missing readings in a row, more than 10 percent missing
     * overall, or any missing among the newest nine snapshots; with 300 snapshots, 31 gaps fail
     * and 30 pass.
     */
    private boolean didMissTooManyBPMReadings(){
        int count = 0;
        int lastFewSecondsMissingReadings = 0;
        int maxPeriod = 0;
        int period = 0;
        int nSnapshots = activeWorkout.getSnapshotCount();
        for(int i = nSnapshots - 1; i >= 0; i--) {
            float bpm = activeWorkout.getSnapshotBPMAtIndex(i);
            if(bpm == -1) {
                count++;
                period++;
                // The test i > nSnapshots-10 covers indices nSnapshots-9 to nSnapshots-1, the nine
                // newest snapshots.
                if(i > nSnapshots-10) {
                	lastFewSecondsMissingReadings++;
                }
            }
            else {
                maxPeriod = Math.max(maxPeriod, period);
                period = 0;
            }
        }
        // Closes a run of gaps that reaches the oldest snapshot, which the loop body never closes.
        maxPeriod = Math.max(maxPeriod, period);
        boolean didMiss = false;
        if(maxPeriod > 20 ||
           count > nSnapshots * 0.1 ||
           lastFewSecondsMissingReadings > 0)
        {
            didMiss = true;
        }
        DebugLog.i(TAG, "didMisstooManyBPMReadings: " + didMiss);
        return didMiss;
    }

    /**
     * Same run and 10 percent rules as the heart-rate check, but with no special case for the
     * newest snapshots.
     */
    private boolean didMissTooManySpeedReadings(){
        int count = 0;
        int maxPeriod = 0;
        int period = 0;
        int nSnapshots = activeWorkout.getSnapshotCount();
        for(int i = nSnapshots - 1; i >= 0; i--) {
            final float speed = activeWorkout.getSnapshotSpeedAtIndex(i);
            if(speed == -1) {
                count++;
                period++;
            }
            else {
                maxPeriod = Math.max(maxPeriod, period);
                period = 0;
            }
        }
        maxPeriod = Math.max(maxPeriod, period);
        boolean didMiss = false;
        if(maxPeriod > 20 ||
           count > nSnapshots * 0.1)
        {
        	didMiss = true;
        }
        DebugLog.i(TAG, "didMisstooManySpeedReadings: " + didMiss);
        return didMiss;

    }


    /**
     * Writes every figure without consulting successful itself; heart zones come last because they
     * read the threshold, max and resting values.
     */
    public void saveToProfile(Workout workout) {

        saveVO2ToProfile();
        saveLTHRToProfile();
        saveFitnessLevelToProfile();
        saveMHRToProfile();
        saveRHRToProfile();
        saveHeartZones(workout);
    }

    public void saveVO2ToProfile(){
        // Rounds to a whole number with US digits, so 45.6 is stored as "46"; unlike the other
        // savers this one has no zero guard.
        final int reportedVO2 = (int)Math.round(vO2Max);
        String strRoundedVO2 = String.format(Locale.US, "%d", reportedVO2);

        if(strRoundedVO2 != null) {
            DebugLog.i(TAG, "Setting VO2 to profile: " + strRoundedVO2);
            Profile.getInstance(context).setVO2Max(strRoundedVO2);
        }
    }

    public void saveFitnessLevelToProfile() {
        final int reportedFitnessLevel = fitnessLevel;
        final int reportedFitRank = fitRank;
        // Level must be positive but rank only nonzero, and rank is stored both as text and as an
        // int.
        if(reportedFitnessLevel > 0) {
            DebugLog.i(TAG, "Setting FitnessLevel to profile: " + reportedFitnessLevel);
            Profile.getInstance(context).setFitnessLevel(reportedFitnessLevel + "");
        }
        if(reportedFitRank != 0) {
            DebugLog.i(TAG, "Setting FitRank to profile: " + reportedFitRank);
            Profile.getInstance(context).setFitRank(reportedFitRank + "");
            Profile.getInstance(context).setFitRankInt(reportedFitRank);            
        }
    }
         

    public void saveLTHRToProfile() {
        // Rounds before formatting, so 160.6 becomes "161", and a threshold rounding to 0 or below
        // is not written.
        final float reportedLTHR = (float)Math.round(lthr);
        String strLthr = String.format("%.0f", reportedLTHR);
        if(reportedLTHR > 0) {
            DebugLog.i(TAG, "Setting LTHR to profile: " + strLthr);
            Profile.getInstance(context).setLactateThreshold(strLthr);
        }
    }

    public void saveMHRToProfile(){
        // Rounds half up, so 188.9 is stored as "189".
        final int reportedMaxHR = (int) Math.round(maxHR);
        String strMHR = String.format("%d", reportedMaxHR);

        // don't set profile if maxHR was not computed
        if(reportedMaxHR != 0) {
            DebugLog.i(TAG, "Setting MaxHr to profile: " + strMHR);
            Profile.getInstance(context).setHeartRateMax(strMHR);
        }
    }

    public void saveRHRToProfile(){
        final int reportedRestingHR = Math.round(restingHR);
        // don't set profile if no resting HR was calcuated
        if(reportedRestingHR != 0){
            DebugLog.i(TAG, "Setting Resting HR to profile: " + reportedRestingHR);
            Profile.getInstance(context).setHeartRateSitting(reportedRestingHR + "");
        }
    }

    public void saveHeartZones(Workout workout) {
        DebugLog.i(TAG, String.format("save hrzs with hrzid : %s",hrzId));

        // Looking up by permanent id lets repeated calls reuse the zone set made the first time
        // instead of adding another.
        TargetHeartZoneSet zs = TargetHeartZoneSetList.getInstance(context).getZoneSetByPermanentId(hrzPermId);

        if(zs == null) {
        	zs = createHeartZones(workout);
        	if(zs != null) {
        		// Stamping the permanent id before adding is what lets the lookup above find this
        		// set on a later call.
        		zs.setPermanentId(hrzPermId);
        		TargetHeartZoneSetList.getInstance(context).addZoneSet(zs);
                DebugLog.i(TAG, "adding zone set");
        	}
        }
        
        if(zs != null) {
        	final String tmpHRZID = zs.getId();
            DebugLog.i(TAG, String.format("setting default id: %s",tmpHRZID));
	    	Profile.getInstance(context).setDefaultHeartRateZoneSetId(tmpHRZID);
        
	    	hrzId = zs.getId();
	    	// Links the workout back to these results only when a zone set exists.
	    	workout.assessmentResults = this;
        }
    	
    	// The list is saved even when no zone set was found or created.
    	TargetHeartZoneSetList.save(context);
    	
    }

    public TargetHeartZoneSet createHeartZones(Workout wo) {
        RoutineDef def = wo.getRoutineDef();
        // If a routine sets both flags, only the lactate-threshold path is tried; a threshold of 0
        // or below returns null without falling back to max HR.
        if(def.getShouldCreateHeartZonesFromLactateThreshold()) {
            DebugLog.i(TAG, "Create Zones from Lactate Threshold");
                final String strZoneName = String.format("%s %s %s", wo.getRoutineDef().getName(), wo.getDate(), wo.getTimeHourMinute());
                DebugLog.i(TAG, "LTHR: " + lthr);
                if(lthr > 0) 
                {
                	return TargetHeartZoneSetList.createHeartZoneSetFromLactateThreshold(context, lthr, strZoneName);
                }
        }
        else if(def.getShouldCreateHeartZonesFromMaxHr()) {
            DebugLog.i(TAG, "Create Zones from Max HR");
                final String strZoneName = String.format("%s %s %s", wo.getRoutineDef().getName(), wo.getDate(), wo.getTimeHourMinute());
                final int ageFromProfile = Profile.getInstance(context).getAge();
                DebugLog.i(TAG, "Age from Profile: " + ageFromProfile);

                // Enforce a cieling on the MaxHr
                final float cielingMaxHr = Math.min( Math.min(maxHR,210.0f), 220 - ageFromProfile + 20);
                // Enforce a floor on the MinHr
                final float floorMinHr = restingHR - 5.0f;
                DebugLog.i(TAG, "MaxHr: " + cielingMaxHr + " and MinHr: " + floorMinHr);
                if(cielingMaxHr > 0)
                {
                	return TargetHeartZoneSetList.createHeartZoneSetFromMaxHR(context, cielingMaxHr, floorMinHr, strZoneName);
                }
        }
        
    	DebugLog.i(TAG, "createHeartZones: failure to create zones.");
        return null;
    }


    /**
     * Returns successful, which also requires the VO2 max floor, not just the workout checks.
     */
    public boolean isCompleted() {
        return successful;
    }

    public String getStrFailureReason() {
        return strFailureReason;
    }

    public void setStrFailureReason(String strFailureReason) {
        this.strFailureReason = strFailureReason;
    }


    public float getVO2Max() {
		return vO2Max;
	}


	public void setVO2Max(float vO2Max) {
		this.vO2Max = vO2Max;
	}


	public float getLthr() {
		return lthr;
	}


	public void setLthr(float lthr) {
		this.lthr = lthr;
	}


	public int getFitnessLevel() {
		return fitnessLevel;
	}


	public void setFitnessLevel(int fitnessLevel) {
		this.fitnessLevel = fitnessLevel;
	}


	public int getFitRank() {
		return fitRank;
	}


	public void setFitRank(int fitRank) {
		this.fitRank = fitRank;
	}


	public float getMaxHR() {
		return maxHR;
	}


	public void setMaxHR(float maxHR) {
		this.maxHR = maxHR;
	}


	public float getRestingHR() {
		return restingHR;
	}


	public void setRestingHR(float restingHR) {
		this.restingHR = restingHR;
	}


	public String getHrzId() {
		return hrzId;
	}


	public void setHrzId(String hrzId) {
		this.hrzId = hrzId;
	}

	JSONObject toJson(){
		JSONObject jsonAssessmentResults = new JSONObject();
		JSONUtils.put(jsonAssessmentResults, "fitnessLevel", fitnessLevel);
		JSONUtils.put(jsonAssessmentResults, "fitRank", fitRank);
		JSONUtils.put(jsonAssessmentResults, "lthr", lthr);
		JSONUtils.put(jsonAssessmentResults, "v02Max", vO2Max);
		JSONUtils.put(jsonAssessmentResults, "maxHR", maxHR);
		JSONUtils.put(jsonAssessmentResults, "restingHR", restingHR);
		// successful is written as the text "true" or "false", and fromJsonReader reads it with
		// nextString and parseBoolean, so both sides must change together; the "v02Max" key is
		// likewise shared with both readers.
		JSONUtils.put(jsonAssessmentResults, "successful", Boolean.toString(successful));

		// Null text fields are left out, and both readers leave them null when their keys are
		// absent.
		if(strFailureReason != null)JSONUtils.put(jsonAssessmentResults, "failureReason", strFailureReason);
		if(hrzId != null) JSONUtils.put(jsonAssessmentResults, "hrzID", hrzId);
		if(pzId != null) JSONUtils.put(jsonAssessmentResults, "pzID", pzId);
		if(hrzPermId != null) JSONUtils.put(jsonAssessmentResults, "hrzPermID", hrzPermId);
		if(pzPermId != null) JSONUtils.put(jsonAssessmentResults, "pzPermID", pzPermId);

		DebugLog.i(TAG, JSONUtils.toString(jsonAssessmentResults, 3));
		return jsonAssessmentResults;
	}

	public static AssessmentResults fromJson(Context context, JSONObject jsonObject) {
		AssessmentResults assessmentResults = new AssessmentResults(context);
		assessmentResults.fitnessLevel = JSONUtils.getInt(jsonObject, "fitnessLevel");
		assessmentResults.fitRank = JSONUtils.getInt(jsonObject, "fitRank");
		assessmentResults.lthr = JSONUtils.getFloat(jsonObject, "lthr");
		assessmentResults.vO2Max = JSONUtils.getFloat(jsonObject, "v02Max");
		assessmentResults.maxHR = JSONUtils.getFloat(jsonObject, "maxHR");
		assessmentResults.restingHR = JSONUtils.getFloat(jsonObject, "restingHR");
		assessmentResults.successful = JSONUtils.getBoolean(jsonObject, "successful");
		assessmentResults.strFailureReason = JSONUtils.getString(jsonObject, "failureReason");
		assessmentResults.hrzId = JSONUtils.getString(jsonObject, "hrzID");
		assessmentResults.pzId = JSONUtils.getString(jsonObject, "pzID");
		assessmentResults.hrzPermId = JSONUtils.getString(jsonObject, "hrzPermID");
		assessmentResults.pzPermId = JSONUtils.getString(jsonObject, "pzPermID");

		// The built object is discarded; the call only logs the restored values.
		assessmentResults.toJson();
		return assessmentResults;
	}

	/**
	 * The reader must sit at the start of an object; unknown keys are skipped, missing keys leave
	 * defaults of 0, false or null, and the permanent ids are not regenerated.
	 */
	public static AssessmentResults fromJsonReader(Context context, JsonReader jsonReader) throws IOException {
		AssessmentResults assessmentResults = new AssessmentResults(context);

		jsonReader.beginObject();
		while(jsonReader.hasNext()) {
			String name = jsonReader.nextName();
			if(name.equals("fitnessLevel")) assessmentResults.fitnessLevel = jsonReader.nextInt();
			else if(name.equals("fitRank")) assessmentResults.fitRank = jsonReader.nextInt();
			else if(name.equals("lthr")) assessmentResults.lthr = (float) jsonReader.nextDouble();
			else if(name.equals("v02Max")) assessmentResults.vO2Max = (float) jsonReader.nextDouble();
			else if(name.equals("maxHR")) assessmentResults.maxHR = (float) jsonReader.nextDouble();
			else if(name.equals("restingHR")) assessmentResults.restingHR = (float) jsonReader.nextDouble();
			else if(name.equals("successful")) assessmentResults.successful = Boolean.parseBoolean(jsonReader.nextString());
			else if(name.equals("failureReason")) assessmentResults.strFailureReason = jsonReader.nextString();
			else if(name.equals("hrzID")) assessmentResults.hrzId = jsonReader.nextString();
			else if(name.equals("pzID")) assessmentResults.pzId = jsonReader.nextString();
			else if(name.equals("hrzPermID")) assessmentResults.hrzPermId = jsonReader.nextString();
			else if(name.equals("pzPermID")) assessmentResults.pzPermId = jsonReader.nextString();
			else jsonReader.skipValue();
		}
		jsonReader.endObject();

		// As in fromJson, this only logs the restored values.
		assessmentResults.toJson();
		return assessmentResults;
	}

}
