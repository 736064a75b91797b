/*
 * Stand-in for Google Fit's Value (see stubs/com/google/android/gms/fitness/Fitness.java): one
 * field's value in a data point, read and written in its field's format.
 */
package com.google.android.gms.fitness.data;

public final class Value {
    private final int format;
    private boolean set;
    private int intValue;
    private float floatValue;
    private String stringValue;

    Value(int format) {
        this.format = format;
    }

    public int asInt() {
        checkFormat(Field.FORMAT_INT32);
        return intValue;
    }

    public float asFloat() {
        checkFormat(Field.FORMAT_FLOAT);
        return floatValue;
    }

    /**
     * This stub stores and returns the activity name as given, in a string-format value, whereas
     * Google Fit keeps an activity as an int and converts it to a name.
     */
    public String asActivity() {
        checkFormat(Field.FORMAT_STRING);
        return stringValue;
    }

    public void setInt(int value) {
        checkFormat(Field.FORMAT_INT32);
        intValue = value;
        set = true;
    }

    public void setFloat(float value) {
        checkFormat(Field.FORMAT_FLOAT);
        floatValue = value;
        set = true;
    }

    public void setActivity(String activity) {
        checkFormat(Field.FORMAT_STRING);
        stringValue = activity;
        set = true;
    }

    private void checkFormat(int wanted) {
        if (format != wanted) {
            throw new IllegalStateException("value has format " + format + ", not " + wanted);
        }
    }

    @Override
    public String toString() {
        if (!set) {
            return "unset";
        }
        switch (format) {
            case Field.FORMAT_INT32:
                return Integer.toString(intValue);
            case Field.FORMAT_FLOAT:
                return Float.toString(floatValue);
            default:
                return stringValue;
        }
    }
}
