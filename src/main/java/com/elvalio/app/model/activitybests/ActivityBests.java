/*
 * Holds a user's best records in four lists (calories, cardio, distance, time) and checks workouts
 * against them. Each CategoryBest pairs a comparison key and a description with items; each item
 * names a workout id, a module number as text and a best measure as text.
 * getAchievementsForWorkout returns the records a given workout already holds.
 * evaluateAchievementsForWorkout loads that workout's summary and, through runEvaluation and
 * runComparison, reports each item the workout would beat. Nothing here assigns the four lists,
 * and every method treats a null list as empty.
 */
package com.elvalio.app.model.activitybests;

import android.content.Context;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutSummary;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActivityBests
{
    private static final String TAG = "ActivityBests";

    /**
     * runComparison picks its test by matching CategoryBest.comparison against these keys with
     * equals.
     */
    private static final String WORKOUT_COMPARE_CALORIES = "WORKOUT_COMPARE_CALORIES";
    private static final String WORKOUT_COMPARE_CALORIES_MAX = "WORKOUT_COMPARE_CALORIES_MAX";
    private static final String WORKOUT_COMPARE_CALORIES_PER_MINUTE = "WORKOUT_COMPARE_CALORIES_PER_MINUTE";

    private static final String WORKOUT_COMPARE_TIME = "WORKOUT_COMPARE_TIME";

    private static final String WORKOUT_COMPARE_DISTANCE = "WORKOUT_COMPARE_DISTANCE";

    private static final String WORKOUT_COMPARE_BPM_MAX = "WORKOUT_COMPARE_BPM_MAX";
    private static final String WORKOUT_COMPARE_BPM_HIGH_AVG = "WORKOUT_COMPARE_BPM_HIGH_AVG";
    private static final String WORKOUT_COMPARE_BPM_LOW_AVG = "WORKOUT_COMPARE_BPM_LOW_AVG";
    private static final String WORKOUT_COMPARE_HEARTBEATS_TOTAL = "WORKOUT_COMPARE_HEARTBEATS_TOTAL";
    private static final String WORKOUT_COMPARE_HR_RECOVERY = "WORKOUT_COMPARE_HR_RECOVERY";
    private static final String WORKOUT_COMPARE_BEATS_PER_MILE_MIN = "WORKOUT_COMPARE_BEATS_PER_MILE_MIN";

    /**
     * The check uses <=, so a workout of exactly 600 seconds is still rejected.
     */
    private static final int MINIMUM_ACTIVITY_DURATION_SECONDS = 10 * 60; // workouts must be more than 10 minutes

    public static enum CategoryType {
        CALORIES,
        CARDIO,
        DISTANCE,
        TIME
    }

    /**
     * A non-static inner class, so an instance can only be created through an enclosing
     * ActivityBests. workoutID is matched against a workout file path, eco_module is parsed as an
     * int and matched against the workout type, and bestMeasure is parsed according to the
     * comparison key.
     */
    public class CategoryBestItem
    {
        public String activityType;
        public String workoutID;
        public String eco_module;
        public Date   date;
        public String bestMeasure;
        public String comments;
        public String title;
    }

    public class CategoryBest
    {
        public String comparison;
        public String description;
        public List<CategoryBestItem> items;

        /**
         * Skipped in both directions when Gson is set to honour Expose annotations;
         * getCategoryBestByComparisonType fills it in instead, based on which list held the match.
         */
        @Expose (serialize = false, deserialize = false)
        public CategoryType categoryType;
    }

    /**
     * Immutable pair of a record's description and the measure, as text, that set or would set it.
     */
    public class Achievement
    {
        private String description;
        private String bestMeasure;

        public Achievement(String d, String m)
        {
            description = d;
            bestMeasure = m;
        }

        public String getDescription()
        {
            return description;
        }

        public String getBestMeasure()
        {
            return bestMeasure;
        }
    }

    private List<CategoryBest> CALORIES_CATEGORY;
    private List<CategoryBest> CARDIO_CATEGORY;
    private List<CategoryBest> DISTANCE_CATEGORY;
    private List<CategoryBest> TIME_CATEGORY;

    /**
     * Returns true only when each of the four lists is null or empty.
     */
    public boolean isEmpty()
    {
        if (CALORIES_CATEGORY != null && !CALORIES_CATEGORY.isEmpty())
            return false;

        if (CARDIO_CATEGORY != null && !CARDIO_CATEGORY.isEmpty())
            return false;

        if (DISTANCE_CATEGORY != null && !DISTANCE_CATEGORY.isEmpty())
            return false;

        if (TIME_CATEGORY != null && !TIME_CATEGORY.isEmpty())
            return false;

        return true;
    }

    /**
     * Lists are searched in the order calories, cardio, distance, time, and the first entry with
     * an equal comparison key wins if keys repeat. The matched object is changed in place: its
     * categoryType is set before it is returned. A null key, or no match, returns null.
     */
    public CategoryBest getCategoryBestByComparisonType(String aComparisonType)
    {
        if (aComparisonType == null)
            return null;

        if (CALORIES_CATEGORY != null)
        {
            for (CategoryBest categoryBest : CALORIES_CATEGORY)
            {
                if (categoryBest.comparison != null && categoryBest.comparison.equals(aComparisonType))
                {
                    categoryBest.categoryType = CategoryType.CALORIES;
                    return categoryBest;
                }
            }
        }

        if (CARDIO_CATEGORY != null)
        {
            for (CategoryBest categoryBest : CARDIO_CATEGORY)
            {
                if (categoryBest.comparison != null && categoryBest.comparison.equals(aComparisonType))
                {
                    categoryBest.categoryType = CategoryType.CARDIO;
                    return categoryBest;
                }
            }
        }

        if (DISTANCE_CATEGORY != null)
        {
            for (CategoryBest categoryBest : DISTANCE_CATEGORY)
            {
                if (categoryBest.comparison != null && categoryBest.comparison.equals(aComparisonType))
                {
                    categoryBest.categoryType = CategoryType.DISTANCE;
                    return categoryBest;
                }
            }
        }

        if (TIME_CATEGORY != null)
        {
            for (CategoryBest categoryBest : TIME_CATEGORY)
            {
                if (categoryBest.comparison != null && categoryBest.comparison.equals(aComparisonType))
                {
                    categoryBest.categoryType = CategoryType.TIME;
                    return categoryBest;
                }
            }
        }

        return null;
    }

    /**
     * Adds one Achievement for each item whose workoutID equals the path, across all four lists in
     * order. A workout holding several records yields several entries, and duplicates are kept.
     * Every CategoryBest's items list must be non-null here.
     */
    public List<Achievement> getAchievementsForWorkout(String workoutFilePath)
    {
        long startTime = System.currentTimeMillis();
        List<Achievement> achievements = new ArrayList<Achievement>();

        if (workoutFilePath == null)
            return achievements;

        if (CALORIES_CATEGORY != null)
        {
            for (CategoryBest categoryBest : CALORIES_CATEGORY)
            {
                for (CategoryBestItem item : categoryBest.items)
                {
                    if (workoutFilePath.equals(item.workoutID))
                    {
                        Achievement a = new Achievement(categoryBest.description, item.bestMeasure);
                        achievements.add(a);
                    }
                }
            }
        }

        if (CARDIO_CATEGORY != null)
        {
            for (CategoryBest categoryBest : CARDIO_CATEGORY)
            {
                for (CategoryBestItem item : categoryBest.items)
                {
                    if (workoutFilePath.equals(item.workoutID))
                    {
                        Achievement a = new Achievement(categoryBest.description, item.bestMeasure);
                        achievements.add(a);
                    }
                }
            }
        }

        if (DISTANCE_CATEGORY != null)
        {
            for (CategoryBest categoryBest : DISTANCE_CATEGORY)
            {
                for (CategoryBestItem item : categoryBest.items)
                {
                    if (workoutFilePath.equals(item.workoutID))
                    {
                        Achievement a = new Achievement(categoryBest.description, item.bestMeasure);
                        achievements.add(a);
                    }
                }
            }
        }

        if (TIME_CATEGORY != null)
        {
            for (CategoryBest categoryBest : TIME_CATEGORY)
            {
                for (CategoryBestItem item : categoryBest.items)
                {
                    if (workoutFilePath.equals(item.workoutID))
                    {
                        Achievement a = new Achievement(categoryBest.description, item.bestMeasure);
                        achievements.add(a);
                    }
                }
            }
        }

        DebugLog.i(TAG, "getAchievementsForWorkout(): processed in " + (System.currentTimeMillis() - startTime) + " millis");

        return achievements;
    }

    /**
     * A null path returns an empty list without any lookup. If the summary lookup finds nothing,
     * runEvaluation receives null and also returns an empty list.
     */
    public List<Achievement> evaluateAchievementsForWorkout(Context context, String workoutFilePath)
    {
        if (workoutFilePath == null)
            return new ArrayList<>();

        WorkoutSummary ws = WorkoutHistory.getInstance(context).getLocalWorkoutById(workoutFilePath);

        return runEvaluation(ws);
    }

    private List<Achievement> runEvaluation(WorkoutSummary ws)
    {
        long startTime = System.currentTimeMillis();

        List<Achievement> achievements = new ArrayList<>();

        if (ws == null)
        {
            DebugLog.e(TAG, "workout summary was null!");
            return achievements;
        }

        // Only workouts longer than 600 seconds, and not in status "PD", can earn achievements:
        // 600 s is rejected and 601 s passes.
        if (ws.elapsedSeconds <= MINIMUM_ACTIVITY_DURATION_SECONDS || "PD".equals(ws.status))
        {
            DebugLog.i(TAG, "not an eligible workout for achievements");
            return achievements;
        }

        // Merging the lists in this order makes the results come out as calories, cardio,
        // distance, then time.
        List<CategoryBest> categories = new ArrayList<>();
        if (CALORIES_CATEGORY != null)
            categories.addAll(CALORIES_CATEGORY);
        if (CARDIO_CATEGORY != null)
            categories.addAll(CARDIO_CATEGORY);
        if (DISTANCE_CATEGORY != null)
            categories.addAll(DISTANCE_CATEGORY);
        if (TIME_CATEGORY != null)
            categories.addAll(TIME_CATEGORY);

        for (CategoryBest categoryBest : categories)
        {
            String aComparisonType = categoryBest.comparison;
            String aAchievementDescription = categoryBest.description;

            // Records without a comparison key or a description are skipped. Every other record
            // must have a non-null items list.
            if (aComparisonType != null && aAchievementDescription != null)
            {
                for (CategoryBestItem item : categoryBest.items)
                {
                    String eco_module = item.eco_module;
                    // Integer.parseInt throws NumberFormatException for both null and non-numeric
                    // text, so such items fall back to 0 and are then compared against workouts
                    // whose type is 0.
                    int ecoModuleType = 0; /* default to 0 */
                    try {
                        ecoModuleType = Integer.parseInt(eco_module);
                    }
                    catch (NumberFormatException e)
                    {
                        DebugLog.e(TAG, "error parsing ecomodule: " + eco_module);
                    }

                    // is this item relevant to the workout summary we're processing?
                    if (ws.getWorkoutType() == ecoModuleType)
                    {
                        // The catch is per item, so a best measure that will not parse skips only
                        // that item and evaluation continues.
                        try
                        {
                            Achievement achievement = runComparison(aComparisonType, aAchievementDescription, ws, item.bestMeasure);
                            if (achievement != null)
                                achievements.add(achievement);
                        }
                        catch (NumberFormatException e)
                        {
                            DebugLog.e(TAG, "error parsing best measure: " + item.bestMeasure + " for comparison type: " + aComparisonType);
                        }
                    }
                }
            }
        }

        DebugLog.i(TAG, "evaluateAchievementsForWorkout(): processed in " + (System.currentTimeMillis() - startTime) + " millis");

        return achievements;
    }

    private Achievement runComparison(String aComparisonType, String aAchievementDescription, WorkoutSummary ws, String aBestMeasure) throws NumberFormatException
    {
        // Each branch parses the stored best and creates an Achievement only when the workout
        // strictly beats it; ties never count. Most tests need a higher value, but the low average
        // rate and beats per mile need a lower one. An unknown key leaves achievement null.
        float totalDistance = ws.distance;
        Achievement achievement = null;

        if (aComparisonType.equals(WORKOUT_COMPARE_TIME))
        {
            int curBestMeasure = Integer.parseInt(aBestMeasure);
            if (ws.elapsedSeconds > curBestMeasure)
            {
                // The new best is stored as text through string concatenation, matching how
                // bestMeasure is kept in the items.
                achievement = new Achievement(aAchievementDescription, "" + ws.elapsedSeconds);
            }
        }
        else if (aComparisonType.equals(WORKOUT_COMPARE_DISTANCE))
        {
            float curBestMeasure = Float.parseFloat(aBestMeasure);
            if (totalDistance > curBestMeasure)
            {
                achievement = new Achievement(aAchievementDescription, "" + totalDistance);
            }
        }
        else if (aComparisonType.equals(WORKOUT_COMPARE_CALORIES_MAX))
        {
            int curBestMeasure = Integer.parseInt(aBestMeasure);
            if (ws.calories > curBestMeasure)
            {
                achievement = new Achievement(aAchievementDescription, "" + ws.calories);
            }
        }
        else if (aComparisonType.equals(WORKOUT_COMPARE_CALORIES_PER_MINUTE))
        {
            float caloriesBestMeasure = Float.parseFloat(aBestMeasure);
            // For example, 500 calories over 1500 s is 25 minutes, or 20.0 per minute; against a
            // best of 18.5 this records "20". When called from runEvaluation, elapsedSeconds is
            // over 600, so minutes is never 0.
            float minutes = (float) (ws.elapsedSeconds / 60.0);
            float calsPer = ws.calories / minutes;

            if (calsPer > caloriesBestMeasure)
            {
                // notify achievement
                achievement = new Achievement(aAchievementDescription, "" + (int) calsPer);
            }
        }
        else
        {
            if (ws.totalBeats > 50) // fixes divide by 0
            {
                // Math.max keeps the divisor at least 1. For example, totalBeats 14000 with
                // readCountBPM 100 gives 140.0.
                double avgBPM = ws.totalBeats / Math.max(1.0, ws.readCountBPM);
                if (aComparisonType.equals(WORKOUT_COMPARE_BPM_HIGH_AVG))
                {
                    float highAvgBestMeasure = Float.parseFloat(aBestMeasure);
                    if (avgBPM > highAvgBestMeasure)
                    {
                        // notify achievement
                        achievement = new Achievement(aAchievementDescription, "" + (int) avgBPM);
                    }
                }
                else if (aComparisonType.equals(WORKOUT_COMPARE_BPM_LOW_AVG))
                {
                    float lowAvgBestMeasure = Float.parseFloat(aBestMeasure);
                    if (avgBPM < lowAvgBestMeasure)
                    {
                        // notify achievement
                        achievement = new Achievement(aAchievementDescription, "" + (int) avgBPM);
                    }
                }
                else if (aComparisonType.equals(WORKOUT_COMPARE_HEARTBEATS_TOTAL))
                {
                    // Commas are removed first, so a stored "1,250" parses as 1250. The workout
                    // value is totalBeats divided by 20, so 14000 gives 700.
                    long heartbeatsBestMeasure = Long.parseLong(aBestMeasure.replace(",", ""));
                    long heartbeats = (long) (ws.totalBeats / 20.0);
                    if (heartbeats > heartbeatsBestMeasure)
                    {
                        // notify achievement
                        achievement = new Achievement(aAchievementDescription, "" + heartbeats);
                    }
                }
                else if (aComparisonType.equals(WORKOUT_COMPARE_HR_RECOVERY))
                {
                    long hrRecoveryBestMeasure = Long.parseLong(aBestMeasure);
                    // The workout's recovery2MinDrop must be strictly greater than the stored
                    // value to count.
                    long hrRecovery2MinDrop = ws.recovery2MinDrop;
                    if (hrRecovery2MinDrop > hrRecoveryBestMeasure)
                    {
                        achievement = new Achievement(aAchievementDescription, "" + hrRecovery2MinDrop);
                    }
                }
                else if (aComparisonType.equals(WORKOUT_COMPARE_BPM_MAX))
                {
                    Float bpmMaxBestMeasure = Float.parseFloat(aBestMeasure);
                    if (ws.maxBPM > bpmMaxBestMeasure)
                    {
                        // notify achievement
                        achievement = new Achievement(aAchievementDescription, "" + (int) ws.maxBPM);
                    }
                }
                else if (aComparisonType.equals(WORKOUT_COMPARE_BEATS_PER_MILE_MIN))
                {
                    // Only distances above 1.0 are compared. For example, totalBeats 30000 over a
                    // distance of 3.0 gives 10000, which counts only if it is below the stored
                    // best.
                    if (totalDistance > 1.0)
                    {
                        float beatsPerMileBestMeasure = Float.parseFloat(aBestMeasure);
                        float beatsPerMile = ws.totalBeats / totalDistance;
                        if (beatsPerMile < beatsPerMileBestMeasure)
                        {
                            // notify achievement
                            achievement = new Achievement(aAchievementDescription, "" + (int) beatsPerMile);
                        }
                    }
                }
            }
        }

        if (achievement != null)
            DebugLog.i(TAG, "found an achievement for: " + aAchievementDescription + " with new best: " + achievement.getBestMeasure());

        return achievement;
    }
}
