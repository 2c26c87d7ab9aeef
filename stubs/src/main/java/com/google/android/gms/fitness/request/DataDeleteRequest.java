/*
 * Stand-in for Google Fit (com.google.android.gms.fitness): deletes the points of some data types within
 * a time interval.
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataDeleteRequest {
    private final List<DataType> dataTypes;
    private final long startMillis;
    private final long endMillis;

    private DataDeleteRequest(List<DataType> dataTypes, long startMillis, long endMillis) {
        this.dataTypes = dataTypes;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }

    public List<DataType> getDataTypes() {
        return dataTypes;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public static final class Builder {
        private final List<DataType> dataTypes = new ArrayList<>();
        private long startMillis = -1;
        private long endMillis = -1;

        public Builder() {
        }

        public Builder addDataType(DataType dataType) {
            dataTypes.add(dataType);
            return this;
        }

        public Builder setTimeInterval(long start, long end, TimeUnit unit) {
            startMillis = unit.toMillis(start);
            endMillis = unit.toMillis(end);
            return this;
        }

        public DataDeleteRequest build() {
            // This stub accepts a start of 0 and an end equal to the start, and it checks them
            // only here in build. Google Fit's builder rejects such an interval already in
            // setTimeInterval, with an IllegalArgumentException.
            if (dataTypes.isEmpty() || startMillis < 0 || endMillis < startMillis) {
                throw new IllegalStateException("a data type and a valid time interval are needed");
            }
            return new DataDeleteRequest(dataTypes, startMillis, endMillis);
        }
    }
}
