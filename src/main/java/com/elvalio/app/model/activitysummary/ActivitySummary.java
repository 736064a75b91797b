package com.elvalio.app.model.activitysummary;

import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.workout.WorkoutSummary;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Totals and per-workout averages of the workouts in a date range, over all workouts and per
 * workout type. The server's workout/summary_for_range answers in this form, and
 * fromWorkouts builds the same from the local workout history. Values are display strings:
 * distance in miles with two decimals, duration as h:mm:ss, calories as a whole number.
 */
public class ActivitySummary {

    /**
     * Workouts pending deletion are left out, as they are of the bests.
     */
    private static final String PENDING_DELETE_STATUS = "PD";

    private int total;
    private SummaryForMetric distance;
    private SummaryForMetric duration;
    private SummaryForMetric calories;
    /**
     * Keyed by the workout type number as a string, e.g. "1".
     */
    private Map<String, SummaryByWorkoutType> by_workout_type;

    public static class SummaryForMetric {
        public String total;
        public String workout_average;
    }

    public static class SummaryByWorkoutType {
        public int total_workouts;
        public String distance;
        public String duration;
        public String calories;
        public String distance_average;
        public String duration_average;
        public String calorie_average;
    }

    public int getTotal() {
        return total;
    }

    public SummaryForMetric getDistanceSummary() {
        return distance;
    }

    public SummaryForMetric getDurationSummary() {
        return duration;
    }

    public SummaryForMetric getCalorieSummary() {
        return calories;
    }

    public Map<String, SummaryByWorkoutType> getSummariesByWorkoutType() {
        return by_workout_type;
    }

    /**
     * Null when no workout of that type is in the summary.
     */
    public SummaryByWorkoutType getSummaryByWorkoutType(String workoutType) {
        if (by_workout_type == null) {
            return null;
        }
        return by_workout_type.get(workoutType);
    }

    /**
     * Sums the given workouts, all of which are counted; the caller picks them by date.
     */
    public static ActivitySummary fromWorkouts(List<WorkoutSummary> workouts) {
        Totals all = new Totals();
        Map<String, Totals> byType = new HashMap<>();

        for (WorkoutSummary workout : workouts) {
            if (PENDING_DELETE_STATUS.equals(workout.status)) {
                continue;
            }
            all.add(workout);

            String type = "" + workout.getWorkoutType();
            Totals typeTotals = byType.get(type);
            if (typeTotals == null) {
                typeTotals = new Totals();
                byType.put(type, typeTotals);
            }
            typeTotals.add(workout);
        }

        ActivitySummary summary = new ActivitySummary();
        summary.total = all.count;
        summary.distance = metric(formatDistance(all.miles), formatDistance(all.average(all.miles)));
        summary.duration = metric(StringUtil.formatSeconds(all.seconds), StringUtil.formatSeconds((int) all.average(all.seconds)));
        summary.calories = metric(formatCalories(all.calories), formatCalories(all.average(all.calories)));

        summary.by_workout_type = new HashMap<>();
        for (Map.Entry<String, Totals> entry : byType.entrySet()) {
            Totals t = entry.getValue();
            SummaryByWorkoutType typeSummary = new SummaryByWorkoutType();
            typeSummary.total_workouts = t.count;
            typeSummary.distance = formatDistance(t.miles);
            typeSummary.duration = StringUtil.formatSeconds(t.seconds);
            typeSummary.calories = formatCalories(t.calories);
            typeSummary.distance_average = formatDistance(t.average(t.miles));
            typeSummary.duration_average = StringUtil.formatSeconds((int) t.average(t.seconds));
            typeSummary.calorie_average = formatCalories(t.average(t.calories));
            summary.by_workout_type.put(entry.getKey(), typeSummary);
        }
        return summary;
    }

    private static SummaryForMetric metric(String total, String average) {
        SummaryForMetric metric = new SummaryForMetric();
        metric.total = total;
        metric.workout_average = average;
        return metric;
    }

    /**
     * Locale.US keeps a dot, so the views can parse the value back as a float.
     */
    private static String formatDistance(double miles) {
        return String.format(Locale.US, "%1.2f", miles);
    }

    private static String formatCalories(double calories) {
        return String.format(Locale.US, "%d", Math.round(calories));
    }

    private static class Totals {
        int count;
        double miles;
        int seconds;
        double calories;

        void add(WorkoutSummary workout) {
            count++;
            miles += workout.distance;
            seconds += workout.elapsedSeconds;
            calories += workout.calories;
        }

        /**
         * Zero for no workouts.
         */
        double average(double sum) {
            return count == 0 ? 0 : sum / count;
        }
    }
}
