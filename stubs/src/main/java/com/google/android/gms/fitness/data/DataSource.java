/*
 * Stand-in for Google Fit (com.google.android.gms.fitness): where data points come from: a data type, the
 * app package, a stream name and a type (raw or derived).
 */
package com.google.android.gms.fitness.data;

/**
 * There is no equals here, so sources compare by identity, unlike the real class.
 */
public final class DataSource {
    public static final int TYPE_RAW = 0;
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

    public int getType() {
        return type;
    }

    public String getStreamName() {
        return streamName;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    @Override
    public String toString() {
        return "DataSource{" + dataType + ":" + appPackageName + ":" + streamName + "}";
    }

    public static final class Builder {
        private DataType dataType;
        /**
         * Defaults to 0 (raw) here, whereas the real builder throws when no type is set.
         */
        private int type;
        private String streamName = "";
        private String appPackageName;

        public Builder() {
        }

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

        public Builder setAppPackageName(String packageName) {
            this.appPackageName = packageName;
            return this;
        }

        public DataSource build() {
            if (dataType == null) {
                throw new IllegalStateException("no data type");
            }
            return new DataSource(this);
        }
    }
}
