/*
 * Estimates exercise calories. getCalories looks up a MET value through getMETValue and scales it
 * by weight and minutes. A second getCalories overload instead derives calories per minute from
 * heart rate, VO2max, time and age. getMETValue picks a run, walk, hike or bike table from the
 * workout type code. It then interpolates by speed within the row for the clamped fitness level,
 * or, when speed is not positive, reads the entry for the clamped intensity level. getMaxHr and
 * calculateAvgSpeed are separate helpers, and doUnitTests sweeps getCalories only for its log
 * output.
 */
package com.elvalio.kit.util;

import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;

public class CalculatorUtil {

    private static final String TAG = "CalculatorUtil";

    /**
     * Clamp bounds used by getMETValue: out-of-range levels are moved to the nearest bound rather
     * than rejected.
     */
    public static final int DIGIFITCALC_FITNESSLEVEL_MIN = 1;
    public static final int DIGIFITCALC_FITNESSLEVEL_MAX = 10;
    public static final int DIGIFITCALC_INTENSITYLEVEL_MIN = 1;
    public static final int DIGIFITCALC_INTENSITYLEVEL_MAX = 5;

    /**
     * One endpoint of a speed range: the MET value that applies at that speed in miles per hour.
     */
    private static class metLevelForSpeed {
        public float speedInMPH;
        public float metValue;

        public metLevelForSpeed(float speedInMPH,float metValue) {
            this.speedInMPH = speedInMPH;
            this.metValue = metValue;
        }

    }

    /**
     * One row of a speed table, holding the slowest and fastest endpoints for a single fitness
     * level; getMETValue interpolates linearly between them.
     */
    private static class metLevelForSpeedAndFitness {
        public int fitnessLevel;
        public metLevelForSpeed speedSlowest;
        public metLevelForSpeed speedFastest;

        public metLevelForSpeedAndFitness(int fitnessLevel, metLevelForSpeed speedSlowest, metLevelForSpeed speedFastest) {
            this.fitnessLevel = fitnessLevel;
            this.speedSlowest = speedSlowest;
            this.speedFastest = speedFastest;
        }

    }
/**
 * Pairs an intensity level with a fixed MET value, used when no positive speed is given.
 */
private static class metLevelForIntensity {
    public int intensityLevel;
    public float metValue;

    public metLevelForIntensity(int intensityLevel,float metValue) {
        this.intensityLevel = intensityLevel;
        this.metValue = metValue;
    }

}

    /**
     * Read by position at intensity minus one, so each intensity table must keep levels 1 to 5 in
     * order with no gaps.
     */
    static metLevelForIntensity[] aryMetLookupByIntensityForRun = {
            new metLevelForIntensity(1,3.0f),
            new metLevelForIntensity(2,6.0f),
            new metLevelForIntensity(3,9.0f),
            new metLevelForIntensity(4,12.0f),
            new metLevelForIntensity(5,16.0f),
    };
    static metLevelForIntensity[] aryMetLookupByIntensityForWalk = {
            new metLevelForIntensity(1,2.0f),
            new metLevelForIntensity(2,3.0f),
            new metLevelForIntensity(3,4.0f),
            new metLevelForIntensity(4,5.0f),
            new metLevelForIntensity(5,6.0f),
    };
    static metLevelForIntensity[] aryMetLookupByIntensityForHike = {
            new metLevelForIntensity(1,3.0f),
            new metLevelForIntensity(2,4.0f),
            new metLevelForIntensity(3,5.0f),
            new metLevelForIntensity(4,6.0f),
            new metLevelForIntensity(5,7.0f),
    };
    static metLevelForIntensity[] aryMetLookupByIntensityForBike = {
            new metLevelForIntensity(1,4.0f),
            new metLevelForIntensity(2,6.0f),
            new metLevelForIntensity(3,9.0f),
            new metLevelForIntensity(4,12.0f),
            new metLevelForIntensity(5,15.0f),
    };


    /**
     * Each speed table has ten rows, one per fitness level from 1 to 10, found by matching
     * fitnessLevel rather than by position. In this table the fastest endpoint is the same for
     * every level, while the slowest MET falls as the level rises.
     */
    static metLevelForSpeedAndFitness[] aryMetLookupBySpeedAndFitnessForRun = {
            new metLevelForSpeedAndFitness(1, new metLevelForSpeed(3.75f, 7.0f),  new metLevelForSpeed(10,16)),
            new metLevelForSpeedAndFitness(2, new metLevelForSpeed(3.75f, 6.56f), new metLevelForSpeed(10,16)),
            new metLevelForSpeedAndFitness(3, new metLevelForSpeed(3.75f, 6.11f), new metLevelForSpeed(10,16)),
            new metLevelForSpeedAndFitness(4, new metLevelForSpeed(3.75f, 5.67f), new metLevelForSpeed(10,16)),
            new metLevelForSpeedAndFitness(5, new metLevelForSpeed(3.75f, 5.22f), new metLevelForSpeed(10,16)),
            new metLevelForSpeedAndFitness(6, new metLevelForSpeed(3.75f, 4.78f), new metLevelForSpeed(10,16)),
            new metLevelForSpeedAndFitness(7, new metLevelForSpeed(3.75f, 4.33f), new metLevelForSpeed(10,16)),
            new metLevelForSpeedAndFitness(8, new metLevelForSpeed(3.75f, 3.89f), new metLevelForSpeed(10,16)),
            new metLevelForSpeedAndFitness(9, new metLevelForSpeed(3.75f, 3.44f), new metLevelForSpeed(10,16)),
            new metLevelForSpeedAndFitness(10, new metLevelForSpeed(3.75f, 3f),   new metLevelForSpeed(10,16)),

    };

    static metLevelForSpeedAndFitness[] aryMetLookupBySpeedAndFitnessForWalk = {
            new metLevelForSpeedAndFitness(1, new metLevelForSpeed(2.0f, 3.0f), new metLevelForSpeed(5,6)),
            new metLevelForSpeedAndFitness(2, new metLevelForSpeed(2.0f, 3.0f), new metLevelForSpeed(5,6)),
            new metLevelForSpeedAndFitness(3, new metLevelForSpeed(2.0f, 3.0f), new metLevelForSpeed(5,6)),
            new metLevelForSpeedAndFitness(4, new metLevelForSpeed(2.0f, 2.5f), new metLevelForSpeed(5,6)),
            new metLevelForSpeedAndFitness(5, new metLevelForSpeed(2.0f, 2.5f), new metLevelForSpeed(5,6)),
            new metLevelForSpeedAndFitness(6, new metLevelForSpeed(2.0f, 2.5f), new metLevelForSpeed(5,6)),
            new metLevelForSpeedAndFitness(7, new metLevelForSpeed(2.0f, 2.0f), new metLevelForSpeed(5,6)),
            new metLevelForSpeedAndFitness(8, new metLevelForSpeed(2.0f, 2.0f), new metLevelForSpeed(5,6)),
            new metLevelForSpeedAndFitness(9, new metLevelForSpeed(2.0f, 2.0f), new metLevelForSpeed(5,6)),
            new metLevelForSpeedAndFitness(10, new metLevelForSpeed(2.0f, 2.0f), new metLevelForSpeed(5,6)),
    };

    static metLevelForSpeedAndFitness[] aryMetLookupBySpeedAndFitnessForHike = {
        new metLevelForSpeedAndFitness(1, new metLevelForSpeed(2.0f, 4.0f), new metLevelForSpeed(5,7)),
        new metLevelForSpeedAndFitness(2, new metLevelForSpeed(2.0f, 4.0f), new metLevelForSpeed(5,7)),
        new metLevelForSpeedAndFitness(3, new metLevelForSpeed(2.0f, 4.0f), new metLevelForSpeed(5,7)),
        new metLevelForSpeedAndFitness(4, new metLevelForSpeed(2.0f, 3.5f), new metLevelForSpeed(5,7)),
        new metLevelForSpeedAndFitness(5, new metLevelForSpeed(2.0f, 3.5f), new metLevelForSpeed(5,7)),
        new metLevelForSpeedAndFitness(6, new metLevelForSpeed(2.0f, 3.5f), new metLevelForSpeed(5,7)),
        new metLevelForSpeedAndFitness(7, new metLevelForSpeed(2.0f, 3.0f), new metLevelForSpeed(5,7)),
        new metLevelForSpeedAndFitness(8, new metLevelForSpeed(2.0f, 3.0f), new metLevelForSpeed(5,7)),
        new metLevelForSpeedAndFitness(9, new metLevelForSpeed(2.0f, 3.0f), new metLevelForSpeed(5,7)),
        new metLevelForSpeedAndFitness(10, new metLevelForSpeed(2.0f, 3.0f), new metLevelForSpeed(5,7)),
    };

    static metLevelForSpeedAndFitness[] aryMetLookupBySpeedAndFitnessForBike = {
            new metLevelForSpeedAndFitness(1, new metLevelForSpeed(5.0f, 6.0f), new metLevelForSpeed(16,15)),
            new metLevelForSpeedAndFitness(2, new metLevelForSpeed(5.0f, 5.67f), new metLevelForSpeed(16,15)),
            new metLevelForSpeedAndFitness(3, new metLevelForSpeed(5.0f, 5.33f), new metLevelForSpeed(16,15)),
            new metLevelForSpeedAndFitness(4, new metLevelForSpeed(5.0f, 5.0f), new metLevelForSpeed(16,15)),
            new metLevelForSpeedAndFitness(5, new metLevelForSpeed(5.0f, 4.67f), new metLevelForSpeed(16,15)),
            new metLevelForSpeedAndFitness(6, new metLevelForSpeed(5.0f, 4.33f), new metLevelForSpeed(16,15)),
            new metLevelForSpeedAndFitness(7, new metLevelForSpeed(5.0f, 4.0f), new metLevelForSpeed(16,15)),
            new metLevelForSpeedAndFitness(8, new metLevelForSpeed(5.0f, 3.67f), new metLevelForSpeed(16,15)),
            new metLevelForSpeedAndFitness(9, new metLevelForSpeed(5.0f, 3.33f), new metLevelForSpeed(16,15)),
            new metLevelForSpeedAndFitness(10, new metLevelForSpeed(5.0f, 3.0f), new metLevelForSpeed(16,15)),
    };


    /*
    *
    * To calculate calories burned for cardio activity:
    * MET value * (3.5 * body weight / 200) * TIME (minutes)
    *
    * METs come from the lookup tables above, by fitness level and
    * speed, or by intensity level when no speed is given.
    * */

    // HR Max = 206.9 - (0.67 x Age) for RevUp Cardio builds, otherwise 220 - Age.
    static public float getMaxHr(int age) {
        // For age 40 the first branch gives 206.9 - 26.8 = 180.1 and the other gives 180.
        if (AppBuild.isRevUpCardioBuild())
            return 206.9f - (0.67f*age);
        else
            return 220 - age;
    }

    /**
     * Calories burned for a workout.
     *
     * Workout type 128 uses the run tables, 256 the walk tables,
     * 512 the hike tables and any other type the bike tables.
     */
     static public float getCalories(int workoutType, float minutes, float weight, int fitnessLevel, float speedInMPH, int intensityLevel) {

         float calories = 0.0f;
        // speedInMPH above zero drives the lookup; intensityLevel matters only when speed is 0 or
        // below.
        float MET = getMETValue(workoutType, fitnessLevel,speedInMPH,intensityLevel);
        // Example: MET 11.5, weight 70 and 30 minutes give 30 * (3.5 * 11.5 * 70 / 200) = 422.6.
        calories = minutes*(3.5f*MET*weight/200.0f);

        DebugLog.i(TAG, String.format("getCalories(): workoutType=%d fitLevel=%d speed=%1.2f intensity=%d MET=%1.2f cals=%1.2f",
                workoutType,fitnessLevel,speedInMPH,intensityLevel,MET,calories));
        return calories;
    }

    static public float calculateCalories(float speed, float time){
        // Divides time by 60, so time is taken in seconds. It fixes a run workout with weight 100,
        // fitness 5 and intensity 5, so a speed of 0 falls back to the run intensity-5 MET of 16.
        return getCalories(128, (time/60.0f), 100, 5, speed, 5);
    }

    static public float getMETValue(int workoutType, int fitnessLevel,float speedInMPH,int intensityLevel) {

        float MET = 0.0f;

        // A speed of zero or below switches to the intensity lookup.
        if (speedInMPH > 0) {
            MET = getMETValue(workoutType, fitnessLevel, speedInMPH);
        }
        else
        {
            MET = getMETValue(workoutType, intensityLevel);
        }
        return MET;
    }

    static public float getMETValue(int workoutType, int intensityLevel) {

        metLevelForIntensity[] theIntensityLevelArray = aryMetLookupByIntensityForBike;

         switch(workoutType)
            {
                case 128:
                    theIntensityLevelArray = aryMetLookupByIntensityForRun;
                    break;
                case 256:
                    theIntensityLevelArray = aryMetLookupByIntensityForWalk;
                    break;
                case 512:
                    theIntensityLevelArray = aryMetLookupByIntensityForHike;
                    break;
                default:
            }
        // Clamped into 1..5 before indexing, so intensity 0 reads the level-1 entry, 9 reads the
        // level-5 entry, and the array index stays within 0..4.
        int nIntensityLevel = Math.max(intensityLevel,DIGIFITCALC_INTENSITYLEVEL_MIN);
        nIntensityLevel = Math.min(nIntensityLevel,DIGIFITCALC_INTENSITYLEVEL_MAX);

        // Example: walk (256) at intensity 3 returns 4.0.
        return theIntensityLevelArray[nIntensityLevel-1].metValue;
    }

    static public float getMETValue(int workoutType, int fitnessLevel,float speedInMPH) {

        // default is bike
        metLevelForSpeedAndFitness[] theSpeedAndFitnessLevelArray = aryMetLookupBySpeedAndFitnessForBike;

        switch(workoutType)
        {
            case 128:
                theSpeedAndFitnessLevelArray = aryMetLookupBySpeedAndFitnessForRun;
                break;
            case 256:
                theSpeedAndFitnessLevelArray = aryMetLookupBySpeedAndFitnessForWalk;
                break;
            case 512:
                theSpeedAndFitnessLevelArray = aryMetLookupBySpeedAndFitnessForHike;
                break;
            default:
                break;
        }


        float MET = 0.0f;
        int nFitnessLevel = Math.max(fitnessLevel,DIGIFITCALC_FITNESSLEVEL_MIN);
        nFitnessLevel = Math.min(nFitnessLevel,DIGIFITCALC_FITNESSLEVEL_MAX);

        // Each table holds exactly one row for every level from 1 to 10, so exactly one row sets
        // MET, and the other rows the loop visits leave it unchanged.
        for (int i =0; i < theSpeedAndFitnessLevelArray.length; i++) {
            metLevelForSpeedAndFitness x = theSpeedAndFitnessLevelArray[i];
            if (x.fitnessLevel == nFitnessLevel) {
                metLevelForSpeed speedLow = x.speedSlowest;
                metLevelForSpeed speedHigh = x.speedFastest;
                float speed1 = speedLow.speedInMPH;
                float speed2 = speedHigh.speedInMPH;

                // Speeds at or below the slowest endpoint, or at or above the fastest, are pinned
                // to that endpoint's MET. Walk speeds under 2 mph or over 5 mph therefore give a
                // constant value.
                if (speedInMPH <= speed1) {
                    MET = speedLow.metValue;
                }
                else if (speedInMPH >= speed2) {
                    MET = speedHigh.metValue;
                }
                else if (speedInMPH >= speed1 && speedInMPH <= speed2) {
                    // linear interpolation between the slowest and fastest entries
                    float deltaMet = Math.abs(speedHigh.metValue - speedLow.metValue);
                    // Never zero here, because the two endpoint speeds differ in every table.
                    float deltaSpeed = Math.abs(speedHigh.speedInMPH - speedLow.speedInMPH);
                    float speedDiff = Math.abs(speedInMPH-speed1);

                    float deltaSpeedAsRatio = speedDiff/deltaSpeed;// ratio of low speed
                    // Example: run, fitness 1, 6.875 mph. speedDiff 3.125 over deltaSpeed 6.25
                    // gives a ratio of 0.5, and 7 + 9 * 0.5 = 11.5.
                    MET = speedLow.metValue + (deltaMet*deltaSpeedAsRatio);
                    break;
                }
            }
        }
        return MET;
    }

    /**
     * Results are discarded: each call only writes its inputs, MET and calories to the debug log.
     * Type 2 is not a listed code, so that sweep runs on the bike tables. Every speed is at least
     * 1 mph, so the intensity argument of 1 never takes effect.
     */
    static public void doUnitTests() {

        for(int lvl = 1; lvl <= 10; lvl++)
        {
            for (float speedInMPH = 1.00f; speedInMPH < 20.0f; speedInMPH += 0.5f) {
                CalculatorUtil.getCalories(128,  60, 79.3787f, lvl, speedInMPH, 1);
            }
        }


        for(int lvl = 1; lvl <= 10; lvl++)
        {
            for (float speedInMPH = 1.00f; speedInMPH < 20.0f; speedInMPH += 0.5f) {
                CalculatorUtil.getCalories(2,  60, 79.3787f, lvl, speedInMPH, 1);
            }
        }


        for(int lvl = 1; lvl <= 10; lvl++)
        {
            for (float speedInMPH = 1.00f; speedInMPH < 10.0f; speedInMPH += 0.5f) {
                CalculatorUtil.getCalories(256,  60, 79.3787f, lvl, speedInMPH, 1);
            }
        }

        for(int lvl = 1; lvl <= 10; lvl++)
        {
            for (float speedInMPH = 1.00f; speedInMPH < 10.0f; speedInMPH += 0.5f) {
                CalculatorUtil.getCalories(512,  60, 79.3787f, lvl, speedInMPH, 1);
            }
        }

    }

    static public float calculateAvgSpeed(float distance, float time) {
        float speedVal = 0.0f;
        // A distance or time of zero or below returns 0, which also keeps the division away from a
        // zero time.
        if (!(distance <= 0) && !(time <= 0)) {
            // Takes time in seconds and divides by 3600 to get hours: distance 3 over 1800 seconds
            // gives 3 / 0.5 = 6 per hour, in distance's own unit.
            float hours = time/60.0f/60.0f;
            speedVal = (float) (distance/hours);
        }
        return speedVal;
    }


    /**
     * Returns calories per minute, not a total. Dividing by 4.184 converts kilojoules to
     * kilocalories. The male formula subtracts an extra 36.3781.
     */
    static public float getCalories( float HRavg,
                                    boolean bisMale, float vo2max, float timeInMinutes, float age){

        float caloriesPerMinute = 0.0f;

        // When bisMale is false the second formula applies. For HR 150, VO2max 40, 30 minutes and
        // age 30 it sums 10.96 + 3.09 + 11.4 + 67.5 = 92.95, minus 59.3954 gives 33.55, and
        // dividing by 4.184 gives about 8.02.
        if (bisMale)
            caloriesPerMinute = (float) ((-59.3954f + (-36.3781f + 0.271f * vo2max + 0.394f * timeInMinutes + 0.404f * age + 0.634f * HRavg)) / 4.184f);
        else
            caloriesPerMinute = (float) ((-59.3954f + (0.274f * vo2max + 0.103f * timeInMinutes + 0.380f * age + 0.450f * HRavg)) / 4.184f);


        return caloriesPerMinute;
    }

}
