/*
 * Stand-in for Google Fit's Field (see stubs/com/google/android/gms/fitness/Fitness.java): the
 * named values that a data point of each data type holds.
 */
package com.google.android.gms.fitness.data;

public final class Field {
    public static final int FORMAT_INT32 = 1;
    public static final int FORMAT_FLOAT = 2;
    public static final int FORMAT_STRING = 3;

    public static final Field FIELD_STEPS = new Field("steps", FORMAT_INT32);
    public static final Field FIELD_CALORIES = new Field("calories", FORMAT_FLOAT);
    /** The activity's name, such as "walking", "still" or "in_vehicle". */
    public static final Field FIELD_ACTIVITY = new Field("activity", FORMAT_STRING);
    /** Milliseconds. */
    public static final Field FIELD_DURATION = new Field("duration", FORMAT_INT32);
    public static final Field FIELD_AVERAGE = new Field("average", FORMAT_FLOAT);
    public static final Field FIELD_MAX = new Field("max", FORMAT_FLOAT);
    public static final Field FIELD_MIN = new Field("min", FORMAT_FLOAT);

    private final String name;
    private final int format;

    private Field(String name, int format) {
        this.name = name;
        this.format = format;
    }

    public String getName() {
        return name;
    }

    public int getFormat() {
        return format;
    }

    @Override
    public String toString() {
        return name;
    }
}
