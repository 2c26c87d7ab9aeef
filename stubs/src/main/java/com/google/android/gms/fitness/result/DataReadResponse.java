/*
 * Stand-in for Google Fit (com.google.android.gms.fitness): the answer to a history read: a data set per
 * type read, or the buckets of an aggregated read.
 */
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;

import java.util.List;

public final class DataReadResponse {
    private final List<DataSet> dataSets;
    private final List<Bucket> buckets;

    public DataReadResponse(List<DataSet> dataSets, List<Bucket> buckets) {
        this.dataSets = dataSets;
        this.buckets = buckets;
    }

    public Status getStatus() {
        return Status.RESULT_SUCCESS;
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }

    public List<Bucket> getBuckets() {
        return buckets;
    }

    public DataSet getDataSet(DataType dataType) {
        for (DataSet set : dataSets) {
            if (set.getDataType() == dataType) {
                return set;
            }
        }
        throw new IllegalArgumentException(dataType + " was not read");
    }
}
