/*
 * Stand-in for Google Fit's DataType (see stubs/com/google/android/gms/fitness/Fitness.java).
 * The step and calorie sums keep the type that they add up, since GoogleFitClient reads the
 * aggregated points under TYPE_STEP_COUNT_DELTA and TYPE_CALORIES_EXPENDED.
 */
package com.google.android.gms.fitness.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class DataType {
    public static final DataType TYPE_STEP_COUNT_DELTA =
            new DataType("com.google.step_count.delta", Field.FIELD_STEPS);
    public static final DataType TYPE_CALORIES_EXPENDED =
            new DataType("com.google.calories.expended", Field.FIELD_CALORIES);
    /** Calories per day at rest. */
    public static final DataType TYPE_BASAL_METABOLIC_RATE =
            new DataType("com.google.calories.bmr", Field.FIELD_CALORIES);
    public static final DataType TYPE_ACTIVITY_SEGMENT =
            new DataType("com.google.activity.segment", Field.FIELD_ACTIVITY);

    public static final DataType AGGREGATE_STEP_COUNT_DELTA = TYPE_STEP_COUNT_DELTA;
    public static final DataType AGGREGATE_CALORIES_EXPENDED = TYPE_CALORIES_EXPENDED;
    public static final DataType AGGREGATE_BASAL_METABOLIC_RATE_SUMMARY =
            new DataType("com.google.calories.bmr.summary", Field.FIELD_AVERAGE, Field.FIELD_MAX, Field.FIELD_MIN);
    /** One point per activity, with the time spent in it. */
    public static final DataType AGGREGATE_ACTIVITY_SUMMARY =
            new DataType("com.google.activity.summary", Field.FIELD_ACTIVITY, Field.FIELD_DURATION);

    private final String name;
    private final List<Field> fields;

    private DataType(String name, Field... fields) {
        this.name = name;
        this.fields = Collections.unmodifiableList(Arrays.asList(fields));
    }

    public String getName() {
        return name;
    }

    public List<Field> getFields() {
        return fields;
    }

    @Override
    public String toString() {
        return name;
    }
}
