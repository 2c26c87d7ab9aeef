/*
 * Stand-in for Google Fit (com.google.android.gms.fitness): the fitness history on this device, one per
 * application context, kept in this process. It starts empty, keeps the points inserted or updated, and
 * answers reads from them: a point is in a range when it overlaps it. An aggregated read sums the int and
 * float fields of the points of the source's data type that start in each bucket, and gives a bucket with
 * no such point an empty data set. Tasks complete before they are returned.
 */
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.DataUpdateRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

public class HistoryClient {
    /**
     * History lives only in this process, one list per application context, held weakly, so it is
     * gone when the process ends; the real client keeps data in the Google Fit service for the
     * signed-in account, which here is only checked for null.
     */
    private static final Map<Context, List<DataPoint>> STORES = new WeakHashMap<>();

    private final List<DataPoint> points;

    HistoryClient(Context context, GoogleSignInAccount account) {
        if (account == null) {
            throw new IllegalArgumentException("no signed-in account");
        }
        synchronized (STORES) {
            points = STORES.computeIfAbsent(context.getApplicationContext(), c -> new ArrayList<>());
        }
    }

    public Task<Void> insertData(DataSet dataSet) {
        synchronized (points) {
            points.addAll(dataSet.getDataPoints());
        }
        // The task is already complete on return, whereas the real client completes it later and
        // can fail it.
        return Tasks.forResult(null);
    }

    public Task<Void> updateData(DataUpdateRequest request) {
        DataSet set = request.getDataSet();
        long start = request.getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        synchronized (points) {
            points.removeIf(p -> sameSource(p.getDataSource(), set.getDataSource()) && overlaps(p, start, end));
            points.addAll(set.getDataPoints());
        }
        return Tasks.forResult(null);
    }

    /** Removes the points of the request's data types that overlap its interval. */
    public Task<Void> deleteData(DataDeleteRequest request) {
        long start = request.getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        synchronized (points) {
            points.removeIf(p -> request.getDataTypes().contains(p.getDataType()) && overlaps(p, start, end));
        }
        return Tasks.forResult(null);
    }

    public Task<DataReadResponse> readData(DataReadRequest request) {
        long start = request.getStartTime(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        List<DataSet> sets = new ArrayList<>();
        for (DataType type : request.getDataTypes()) {
            sets.add(found(type, start, end));
        }
        List<Bucket> buckets = new ArrayList<>();
        DataSource source = request.getAggregatedDataSource();
        if (source != null) {
            long step = request.getBucketDuration(TimeUnit.MILLISECONDS);
            for (long from = start; from < end; from = step > 0 ? from + step : end) {
                long to = step > 0 ? Math.min(from + step, end) : end;
                List<DataSet> bucketSets = new ArrayList<>();
                bucketSets.add(sum(source, request.getAggregatedDataType(), from, to));
                buckets.add(new Bucket(bucketSets));
            }
        }
        return Tasks.forResult(new DataReadResponse(sets, buckets));
    }

    private DataSet found(DataType type, long start, long end) {
        DataSet set = DataSet.create(new DataSource.Builder().setDataType(type).build());
        List<DataPoint> matching = new ArrayList<>();
        synchronized (points) {
            for (DataPoint p : points) {
                if (p.getDataType() == type && overlaps(p, start, end)) {
                    matching.add(p);
                }
            }
        }
        matching.sort(Comparator.comparingLong(p -> p.getStartTime(TimeUnit.MILLISECONDS)));
        for (DataPoint p : matching) {
            set.add(p);
        }
        return set;
    }

    /**
     * Every int and float field of the output type is summed here, whereas the real service
     * reports non-cumulative types such as weight or heart rate as average, maximum and minimum;
     * string and map fields are left unset here.
     */
    private DataSet sum(DataSource source, DataType outputType, long from, long to) {
        DataSource output = new DataSource.Builder().setDataType(outputType).setType(source.getType())
                .setStreamName(source.getStreamName()).setAppPackageName(source.getAppPackageName()).build();
        DataSet set = DataSet.create(output);
        boolean any = false;
        long[] ints = new long[outputType.getFields().size()];
        double[] floats = new double[ints.length];
        synchronized (points) {
            for (DataPoint p : points) {
                long startTime = p.getStartTime(TimeUnit.MILLISECONDS);
                if (p.getDataType() == source.getDataType() && startTime >= from && startTime < to) {
                    any = true;
                    for (int i = 0; i < ints.length; i++) {
                        Field field = outputType.getFields().get(i);
                        if (p.getValue(field).isSet() && field.getFormat() == Field.FORMAT_INT32) {
                            ints[i] += p.getValue(field).asInt();
                        } else if (p.getValue(field).isSet() && field.getFormat() == Field.FORMAT_FLOAT) {
                            floats[i] += p.getValue(field).asFloat();
                        }
                    }
                }
            }
        }
        if (any) {
            DataPoint.Builder total = DataPoint.builder(output).setTimeInterval(from, to, TimeUnit.MILLISECONDS);
            for (int i = 0; i < ints.length; i++) {
                Field field = outputType.getFields().get(i);
                if (field.getFormat() == Field.FORMAT_INT32) {
                    total.setField(field, (int) ints[i]);
                } else if (field.getFormat() == Field.FORMAT_FLOAT) {
                    total.setField(field, (float) floats[i]);
                }
            }
            set.add(total.build());
        }
        return set;
    }

    private static boolean overlaps(DataPoint p, long start, long end) {
        long s = p.getStartTime(TimeUnit.MILLISECONDS);
        long e = p.getEndTime(TimeUnit.MILLISECONDS);
        return s < end && (e > start || (e == s && s >= start));
    }

    private static boolean sameSource(DataSource a, DataSource b) {
        return a.getDataType() == b.getDataType() && a.getType() == b.getType()
                && String.valueOf(a.getAppPackageName()).equals(String.valueOf(b.getAppPackageName()))
                && String.valueOf(a.getStreamName()).equals(String.valueOf(b.getStreamName()));
    }
}
