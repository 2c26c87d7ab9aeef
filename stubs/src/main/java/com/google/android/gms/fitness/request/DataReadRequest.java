/*
 * Stand-in for Google Fit (com.google.android.gms.fitness): a history read: the data types to read, or
 * one data source to aggregate into time buckets, over a time range.
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataReadRequest {
    private final List<DataType> dataTypes;
    private final DataSource aggregateSource;
    private final DataType aggregateType;
    private final long bucketMillis;
    private final long startMillis;
    private final long endMillis;

    private DataReadRequest(Builder builder) {
        dataTypes = Collections.unmodifiableList(builder.dataTypes);
        aggregateSource = builder.aggregateSource;
        aggregateType = builder.aggregateType;
        bucketMillis = builder.bucketMillis;
        startMillis = builder.startMillis;
        endMillis = builder.endMillis;
    }

    public List<DataType> getDataTypes() {
        return dataTypes;
    }

    public DataSource getAggregatedDataSource() {
        return aggregateSource;
    }

    public DataType getAggregatedDataType() {
        return aggregateType;
    }

    /** Bucket length in the given unit, 0 for one bucket over the whole range. */
    public long getBucketDuration(TimeUnit unit) {
        return unit.convert(bucketMillis, TimeUnit.MILLISECONDS);
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public static final class Builder {
        private final List<DataType> dataTypes = new ArrayList<>();
        private DataSource aggregateSource;
        private DataType aggregateType;
        private long bucketMillis;
        private long startMillis = -1;
        private long endMillis = -1;

        public Builder() {
        }

        public Builder read(DataType dataType) {
            dataTypes.add(dataType);
            return this;
        }

        /**
         * A second call replaces the first source and type here, while Google Fit's builder adds
         * each aggregate to the request.
         */
        public Builder aggregate(DataSource dataSource, DataType outputType) {
            aggregateSource = dataSource;
            aggregateType = outputType;
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit unit) {
            bucketMillis = unit.toMillis(duration);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            startMillis = unit.toMillis(start);
            endMillis = unit.toMillis(end);
            return this;
        }

        /** The stand-in has no server: every read is answered from the store on this device. */
        public Builder enableServerQueries() {
            return this;
        }

        /**
         * Aggregating without bucketByTime, or bucketing without aggregating, still builds here,
         * where Google Fit's build throws IllegalStateException for want of a matching bucketing
         * strategy.
         */
        public DataReadRequest build() {
            if (startMillis < 0 || endMillis < startMillis) {
                throw new IllegalStateException("no valid time range");
            }
            if (dataTypes.isEmpty() && aggregateSource == null) {
                throw new IllegalStateException("nothing to read");
            }
            return new DataReadRequest(this);
        }
    }
}
