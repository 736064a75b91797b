/*
 * Stand-in for Google Fit's DataSource (see stubs/com/google/android/gms/fitness/Fitness.java).
 * The stand-in keeps one merged history per data type, so reading from a source gives every
 * point held of the source's data type, whichever source it was inserted under.
 */
package com.google.android.gms.fitness.data;

public final class DataSource {
    public static final int TYPE_DERIVED = 1;

    private final DataType dataType;
    private final int type;
    private final String streamName;
    private final String appPackageName;

    private DataSource(Builder builder) {
        dataType = builder.dataType;
        type = builder.type;
        streamName = builder.streamName;
        appPackageName = builder.appPackageName;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return "DataSource{" + type + ":" + dataType + ":" + appPackageName + ":" + streamName + "}";
    }

    public static final class Builder {
        private DataType dataType;
        private int type;
        private String streamName = "";
        private String appPackageName;

        public Builder setDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setStreamName(String streamName) {
            this.streamName = streamName;
            return this;
        }

        public Builder setAppPackageName(String appPackageName) {
            this.appPackageName = appPackageName;
            return this;
        }

        public DataSource build() {
            return new DataSource(this);
        }
    }
}
