/*
 * Stand-in for Google Fit (com.google.android.gms.fitness): one data point of a data source: a time (or
 * time interval) and a value for each field of its data type.
 */
package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DataPoint {
    private final DataSource dataSource;
    private final long startMillis;
    private final long endMillis;
    private final Map<Field, Value> values;

    private DataPoint(DataSource dataSource, long startMillis, long endMillis, Map<Field, Value> values) {
        this.dataSource = dataSource;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.values = values;
    }

    public static Builder builder(DataSource dataSource) {
        return new Builder(dataSource);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Gives the same source as getDataSource, whereas the real class keeps the original source
     * apart, so the two can differ once data is merged or derived.
     */
    public DataSource getOriginalDataSource() {
        return dataSource;
    }

    public DataType getDataType() {
        return dataSource.getDataType();
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public Value getValue(Field field) {
        if (!getDataType().getFields().contains(field)) {
            throw new IllegalArgumentException(field + " is not a field of " + getDataType());
        }
        Value value = values.get(field);
        return value != null ? value : new Value(field.getFormat(), null);
    }

    @Override
    public String toString() {
        return "DataPoint{" + getDataType() + " " + startMillis + "-" + endMillis + " " + values + " " + dataSource + "}";
    }

    public static final class Builder {
        private final DataSource dataSource;
        private final Map<Field, Value> values = new HashMap<>();
        private long startMillis = -1;
        private long endMillis = -1;

        private Builder(DataSource dataSource) {
            this.dataSource = dataSource;
        }

        public Builder setTimeInterval(long startTime, long endTime, TimeUnit unit) {
            startMillis = unit.toMillis(startTime);
            endMillis = unit.toMillis(endTime);
            return this;
        }

        public Builder setTimestamp(long timestamp, TimeUnit unit) {
            startMillis = unit.toMillis(timestamp);
            endMillis = startMillis;
            return this;
        }

        public Builder setField(Field field, int value) {
            return set(field, Field.FORMAT_INT32, value);
        }

        public Builder setField(Field field, float value) {
            return set(field, Field.FORMAT_FLOAT, value);
        }

        public Builder setField(Field field, String value) {
            return set(field, Field.FORMAT_STRING, value);
        }

        public Builder setField(Field field, Map<String, Float> value) {
            return set(field, Field.FORMAT_MAP, new HashMap<>(value));
        }

        /** An activity by its name; its int value is 0 (unknown) in this stand-in. */
        public Builder setActivityField(Field field, String activity) {
            set(field, Field.FORMAT_INT32, 0);
            values.put(field, new Value(Field.FORMAT_INT32, 0, activity));
            return this;
        }

        private Builder set(Field field, int format, Object value) {
            if (!dataSource.getDataType().getFields().contains(field)) {
                throw new IllegalArgumentException(field + " is not a field of " + dataSource.getDataType());
            }
            if (field.getFormat() != format) {
                throw new IllegalStateException(field + " does not have format " + format);
            }
            values.put(field, new Value(format, value));
            return this;
        }

        public DataPoint build() {
            if (startMillis < 0) {
                throw new IllegalStateException("no time set");
            }
            return new DataPoint(dataSource, startMillis, endMillis, values);
        }
    }
}
