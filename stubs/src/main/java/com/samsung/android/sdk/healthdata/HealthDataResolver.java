/*
 * Stand-in for the Samsung health data SDK (com.samsung.android.sdk.healthdata): reads, inserts, updates
 * and deletes the records of the stand-in store (HealthDataStore), one table per data type.
 *
 * An insert gives each record the system properties datauuid (a new uuid), pkg_name (the package of the
 * store's context), deviceuuid (the record's source device), create_time and update_time. Updates and
 * deletes touch only records that the same package inserted. A read answers a Cursor with the requested
 * properties as columns (all properties of the matching records when none are requested).
 * Filters compare numbers by value, also when one side is a numeric string, and anything else as text.
 */
package com.samsung.android.sdk.healthdata;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Each request runs at once on the calling thread while it holds the store's tables, and the
 * returned holder only hands back the finished result. In the SDK the resolver works
 * asynchronously, and the result arrives later through the holder.
 */
public class HealthDataResolver {
    private final HealthDataStore store;

    /**
     * The handler argument is ignored, so no result is ever posted through it. In the SDK, this
     * handler is where result listeners are called back.
     */
    public HealthDataResolver(HealthDataStore store, Handler handler) {
        this.store = store;
    }

    public HealthResultHolder<ReadResult> read(ReadRequest request) {
        HealthDataStore.Tables tables = tables();
        List<Map<String, Object>> found = new ArrayList<>();
        synchronized (tables) {
            for (Map<String, Object> row : tables.of(request.dataType)) {
                if (request.filter == null || request.filter.test(row)) {
                    found.add(new LinkedHashMap<>(row));
                }
            }
        }
        if (request.sortProperty != null) {
            Comparator<Map<String, Object>> order = (a, b) -> order(a.get(request.sortProperty), b.get(request.sortProperty));
            found.sort(order);
        }
        Set<String> columns = new LinkedHashSet<>();
        if (request.properties != null) {
            columns.addAll(Arrays.asList(request.properties));
        } else {
            for (Map<String, Object> row : found) {
                columns.addAll(row.keySet());
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        for (Map<String, Object> row : found) {
            Object[] values = new Object[columns.size()];
            int i = 0;
            for (String column : columns) {
                values[i++] = row.get(column);
            }
            cursor.addRow(values);
        }
        ReadResult result = new ReadResult(found.size(), cursor);
        return () -> result;
    }

    public HealthResultHolder<HealthResultHolder.BaseResult> insert(InsertRequest request) {
        return insert(request, store.context.getPackageName());
    }

    /** Inserts the records as written by the app with the given package (the SDK stamps the writer's). */
    HealthResultHolder<HealthResultHolder.BaseResult> insert(InsertRequest request, String packageName) {
        HealthDataStore.Tables tables = tables();
        long now = System.currentTimeMillis();
        synchronized (tables) {
            List<Map<String, Object>> table = tables.of(request.dataType);
            for (HealthData data : request.data) {
                Map<String, Object> row = new LinkedHashMap<>(data.values);
                row.put("datauuid", UUID.randomUUID().toString());
                row.put("pkg_name", packageName);
                row.put("deviceuuid", data.getSourceDevice());
                row.put("create_time", now);
                row.put("update_time", now);
                table.add(row);
            }
        }
        return done(request.data.size());
    }

    public HealthResultHolder<HealthResultHolder.BaseResult> update(UpdateRequest request) {
        HealthDataStore.Tables tables = tables();
        int count = 0;
        synchronized (tables) {
            for (Map<String, Object> row : tables.of(request.dataType)) {
                if (ownAndMatching(row, request.filter)
                        && (request.sourceDevices == null || request.sourceDevices.contains(row.get("deviceuuid")))) {
                    row.putAll(request.data.values);
                    row.put("update_time", System.currentTimeMillis());
                    count++;
                }
            }
        }
        return done(count);
    }

    public HealthResultHolder<HealthResultHolder.BaseResult> delete(DeleteRequest request) {
        HealthDataStore.Tables tables = tables();
        int count = 0;
        synchronized (tables) {
            for (Iterator<Map<String, Object>> it = tables.of(request.dataType).iterator(); it.hasNext(); ) {
                if (ownAndMatching(it.next(), request.filter)) {
                    it.remove();
                    count++;
                }
            }
        }
        return done(count);
    }

    private HealthDataStore.Tables tables() {
        if (store == null) {
            throw new IllegalStateException("no health data store");
        }
        return store.tables();
    }

    private boolean ownAndMatching(Map<String, Object> row, Filter filter) {
        return store.context.getPackageName().equals(row.get("pkg_name")) && (filter == null || filter.test(row));
    }

    private static HealthResultHolder<HealthResultHolder.BaseResult> done(int count) {
        HealthResultHolder.BaseResult result = new HealthResultHolder.BaseResult(HealthResultHolder.BaseResult.STATUS_SUCCESSFUL, count);
        return () -> result;
    }

    /** Ascending order with missing values first. */
    private static int order(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        Integer c = compare(a, b);
        return c != null ? c : 0;
    }

    /** Numbers (and numeric strings) by value, other values as text; null when either is missing. */
    static Integer compare(Object a, Object b) {
        if (a == null || b == null || a instanceof byte[] || b instanceof byte[]) {
            return null;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object value) {
        try {
            return new BigDecimal(value.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public enum SortOrder {
        ASC
    }

    public static class Filter {
        private final Predicate<Map<String, Object>> test;

        private Filter(Predicate<Map<String, Object>> test) {
            this.test = test;
        }

        boolean test(Map<String, Object> row) {
            return test.test(row);
        }

        public static Filter and(Filter first, Filter... more) {
            return new Filter(row -> {
                if (!first.test(row)) {
                    return false;
                }
                for (Filter filter : more) {
                    if (!filter.test(row)) {
                        return false;
                    }
                }
                return true;
            });
        }

        public static Filter not(Filter filter) {
            return new Filter(row -> !filter.test(row));
        }

        public static Filter eq(String property, Object value) {
            return compared(property, value, c -> c == 0);
        }

        public static Filter greaterThan(String property, Object value) {
            return compared(property, value, c -> c > 0);
        }

        public static Filter greaterThanEquals(String property, Object value) {
            return compared(property, value, c -> c >= 0);
        }

        public static Filter lessThan(String property, Object value) {
            return compared(property, value, c -> c < 0);
        }

        public static Filter lessThanEquals(String property, Object value) {
            return compared(property, value, c -> c <= 0);
        }

        private static Filter compared(String property, Object value, Predicate<Integer> holds) {
            return new Filter(row -> {
                Integer c = compare(row.get(property), value);
                return c != null && holds.test(c);
            });
        }
    }

    public static class ReadRequest {
        final String dataType;
        final Filter filter;
        final String[] properties;
        final String sortProperty;

        private ReadRequest(Builder builder) {
            dataType = builder.dataType;
            filter = builder.filter;
            properties = builder.properties;
            sortProperty = builder.sortProperty;
        }

        public static class Builder {
            private String dataType;
            private Filter filter;
            private String[] properties;
            private String sortProperty;

            public Builder() {
            }

            public Builder setDataType(String dataType) {
                this.dataType = dataType;
                return this;
            }

            public Builder setFilter(Filter filter) {
                this.filter = filter;
                return this;
            }

            public Builder setProperties(String[] properties) {
                this.properties = properties;
                return this;
            }

            /**
             * The order argument is dropped, so every sort here is ascending, with missing values
             * first. The SDK sorts in the order it is given, and that includes descending.
             */
            public Builder setSort(String property, SortOrder order) {
                this.sortProperty = property;
                return this;
            }

            public ReadRequest build() {
                requireType(dataType);
                return new ReadRequest(this);
            }
        }
    }

    public static class InsertRequest {
        final String dataType;
        final List<HealthData> data = new ArrayList<>();

        private InsertRequest(String dataType) {
            this.dataType = dataType;
        }

        public void addHealthData(HealthData healthData) {
            data.add(healthData);
        }

        public void addHealthData(List<HealthData> healthData) {
            data.addAll(healthData);
        }

        public static class Builder {
            private String dataType;

            public Builder() {
            }

            public Builder setDataType(String dataType) {
                this.dataType = dataType;
                return this;
            }

            public InsertRequest build() {
                requireType(dataType);
                return new InsertRequest(dataType);
            }
        }
    }

    public static class UpdateRequest {
        final String dataType;
        final Filter filter;
        final HealthData data;
        final List<String> sourceDevices;

        private UpdateRequest(Builder builder) {
            dataType = builder.dataType;
            filter = builder.filter;
            data = builder.data;
            sourceDevices = builder.sourceDevices;
        }

        public static class Builder {
            private String dataType;
            private Filter filter;
            private HealthData data;
            private List<String> sourceDevices;

            public Builder() {
            }

            public Builder setDataType(String dataType) {
                this.dataType = dataType;
                return this;
            }

            public Builder setFilter(Filter filter) {
                this.filter = filter;
                return this;
            }

            public Builder setHealthData(HealthData data) {
                this.data = data;
                return this;
            }

            public Builder setSourceDevices(List<String> deviceUuids) {
                this.sourceDevices = deviceUuids;
                return this;
            }

            public UpdateRequest build() {
                requireType(dataType);
                if (data == null) {
                    throw new IllegalStateException("no health data to update with");
                }
                return new UpdateRequest(this);
            }
        }
    }

    public static class DeleteRequest {
        final String dataType;
        final Filter filter;

        private DeleteRequest(String dataType, Filter filter) {
            this.dataType = dataType;
            this.filter = filter;
        }

        public static class Builder {
            private String dataType;
            private Filter filter;

            public Builder() {
            }

            public Builder setDataType(String dataType) {
                this.dataType = dataType;
                return this;
            }

            public Builder setFilter(Filter filter) {
                this.filter = filter;
                return this;
            }

            public DeleteRequest build() {
                requireType(dataType);
                return new DeleteRequest(dataType, filter);
            }
        }
    }

    public static class ReadResult extends HealthResultHolder.BaseResult {
        private final Cursor cursor;

        ReadResult(int count, Cursor cursor) {
            super(STATUS_SUCCESSFUL, count);
            this.cursor = cursor;
        }

        public Cursor getResultCursor() {
            return cursor;
        }
    }

    private static void requireType(String dataType) {
        if (dataType == null || dataType.isEmpty()) {
            throw new IllegalStateException("no data type");
        }
    }
}
