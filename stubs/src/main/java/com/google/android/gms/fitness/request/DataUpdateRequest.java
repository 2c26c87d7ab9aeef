/*
 * Stand-in for Google Fit (com.google.android.gms.fitness): replaces the points of a data set's source
 * within a time interval by the set's points.
 */
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSet;

import java.util.concurrent.TimeUnit;

public final class DataUpdateRequest {
    private final DataSet dataSet;
    private final long startMillis;
    private final long endMillis;

    private DataUpdateRequest(DataSet dataSet, long startMillis, long endMillis) {
        this.dataSet = dataSet;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public static final class Builder {
        private DataSet dataSet;
        private long startMillis = -1;
        private long endMillis = -1;

        public Builder() {
        }

        public Builder setDataSet(DataSet dataSet) {
            this.dataSet = dataSet;
            return this;
        }

        public Builder setTimeInterval(long start, long end, TimeUnit unit) {
            startMillis = unit.toMillis(start);
            endMillis = unit.toMillis(end);
            return this;
        }

        public DataUpdateRequest build() {
            // Only a present data set and an ordered interval are checked here; Google Fit's build
            // also rejects data points that lie outside the interval.
            if (dataSet == null || startMillis < 0 || endMillis < startMillis) {
                throw new IllegalStateException("a data set and a valid time interval are needed");
            }
            return new DataUpdateRequest(dataSet, startMillis, endMillis);
        }
    }
}
