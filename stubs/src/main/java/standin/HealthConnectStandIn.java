/*
 * Stand-in for the Health Connect service, which Robolectric lacks. The app calls the real
 * androidx.health.connect client everywhere; on SDK 35 that client goes through the framework's
 * android.health.connect.HealthConnectManager, whose other end is the hidden IHealthConnectService. This class is
 * that other end; the harness (tests and the start command) registers it as the "healthconnect" binder service.
 * Records written are kept and answer reads, aggregates (totals) and deletes. Health permissions are the platform's
 * own runtime permissions: as the real service does, it refuses a write without the type's write permission and a
 * read without its read permission (an app that may write a type reads back its own records of it). As the real
 * service does, it refuses a batch with a record that starts in the future, the whole batch.
 */
package standin;

import android.app.ActivityThread;
import android.content.AttributionSource;
import android.content.pm.PackageManager;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthPermissions;
import android.health.connect.aidl.HealthConnectExceptionParcel;
import android.health.connect.internal.datatypes.utils.RecordTypePermissionCategoryMapper;
import android.os.Process;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.AggregateResult;
import android.health.connect.RecordIdFilter;
import android.health.connect.aidl.AggregateDataRequestParcel;
import android.health.connect.aidl.AggregateDataResponseParcel;
import android.health.connect.aidl.DeleteUsingFiltersRequestParcel;
import android.health.connect.aidl.IAggregateRecordsResponseCallback;
import android.health.connect.aidl.IEmptyResponseCallback;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.aidl.IInsertRecordsResponseCallback;
import android.health.connect.aidl.IReadRecordsResponseCallback;
import android.health.connect.aidl.InsertRecordsResponseParcel;
import android.health.connect.aidl.ReadRecordsRequestParcel;
import android.health.connect.aidl.ReadRecordsResponseParcel;
import android.health.connect.aidl.RecordsParcel;
import android.health.connect.datatypes.AggregationType;
import android.health.connect.datatypes.Record;
import android.health.connect.internal.datatypes.InstantRecordInternal;
import android.health.connect.internal.datatypes.IntervalRecordInternal;
import android.health.connect.internal.datatypes.RecordInternal;
import android.health.connect.internal.datatypes.utils.AggregationTypeIdMapper;
import android.health.connect.internal.datatypes.utils.RecordMapper;
import android.os.RemoteException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public final class HealthConnectStandIn extends IHealthConnectService.Default {
    public static final String SERVICE = "healthconnect";
    private static HealthConnectStandIn current;

    private final List<RecordInternal<?>> records = new ArrayList<>();
    private int failingInserts;

    /** A fresh, empty service; the harness registers it as the "healthconnect" binder service. */
    public static synchronized HealthConnectStandIn create() {
        current = new HealthConnectStandIn();
        return current;
    }

    /** The service last created (the one the app's Health Connect calls reach). */
    public static HealthConnectStandIn current() {
        return current;
    }

    /** The records kept, as the platform's records, of one type (e.g. android.health.connect.datatypes.StepsRecord). */
    public synchronized <T extends Record> List<T> records(Class<T> type) {
        List<T> out = new ArrayList<>();
        int id = RecordMapper.getInstance().getRecordType(type);
        for (RecordInternal<?> record : records) {
            if (record.getRecordType() == id) out.add(type.cast(record.toExternalRecord()));
        }
        return out;
    }

    /** The next count inserts fail on the service's end (an I/O error), as a busy or restarting service answers. */
    public synchronized void failInserts(int count) {
        failingInserts = count;
    }

    /** Records another app wrote (data a run puts into Health Connect as a source app's), kept as that package's. */
    public synchronized void put(String packageName, Record... written) {
        for (Record record : written) {
            RecordInternal<?> internal = record.toRecordInternal();
            internal.setUuid(UUID.randomUUID());
            internal.setPackageName(packageName);
            internal.setLastModifiedTime(System.currentTimeMillis());
            records.add(internal);
        }
    }

    @Override
    public synchronized void insertRecords(AttributionSource source, RecordsParcel parcel,
            IInsertRecordsResponseCallback callback) throws RemoteException {
        if (failingInserts > 0) {
            failingInserts--;
            callback.onError(new HealthConnectExceptionParcel(
                new HealthConnectException(HealthConnectException.ERROR_IO, "I/O error")));
            return;
        }
        for (RecordInternal<?> record : parcel.getRecords()) {
            if (!granted(write(record.getRecordType()))) {
                callback.onError(refused(write(record.getRecordType())));
                return;
            }
            if (start(record) > System.currentTimeMillis()) {
                callback.onError(new HealthConnectExceptionParcel(new HealthConnectException(
                    HealthConnectException.ERROR_INVALID_ARGUMENT, "start time must not be in the future")));
                return;
            }
        }
        List<String> ids = new ArrayList<>();
        for (RecordInternal<?> record : parcel.getRecords()) {
            String clientId = record.getClientRecordId();
            if (clientId != null) {
                records.removeIf(kept -> kept.getRecordType() == record.getRecordType()
                    && clientId.equals(kept.getClientRecordId()));
            }
            record.setUuid(UUID.randomUUID());
            record.setPackageName(source.getPackageName());
            record.setLastModifiedTime(System.currentTimeMillis());
            records.add(record);
            ids.add(record.getUuid().toString());
        }
        callback.onResult(new InsertRecordsResponseParcel(ids));
    }

    @Override
    public synchronized void readRecords(AttributionSource source, ReadRecordsRequestParcel request,
            IReadRecordsResponseCallback callback) throws RemoteException {
        boolean mayRead = granted(read(request.getRecordType()));
        if (!mayRead && !granted(write(request.getRecordType()))) {
            callback.onError(refused(read(request.getRecordType())));
            return;
        }
        List<RecordInternal<?>> found = new ArrayList<>();
        if (request.getRecordIdFiltersParcel() != null) {
            for (RecordIdFilter filter : request.getRecordIdFiltersParcel().getRecordIdFilters()) {
                for (RecordInternal<?> record : records) {
                    if (record.getRecordType() == request.getRecordType() && matches(filter, record)
                            && (mayRead || source.getPackageName().equals(record.getPackageName()))) {
                        found.add(record);
                    }
                }
            }
        } else {
            for (RecordInternal<?> record : records) {
                if (record.getRecordType() == request.getRecordType()
                        && inRange(record, request.getStartTime(), request.getEndTime())
                        && fromPackages(record, request.getPackageFilters())
                        && (mayRead || source.getPackageName().equals(record.getPackageName()))) {
                    found.add(record);
                }
            }
            Comparator<RecordInternal<?>> byTime = Comparator.comparingLong(HealthConnectStandIn::start);
            found.sort(request.isAscending() ? byTime : byTime.reversed());
            int from = (int) Math.max(0, request.getPageToken());
            int to = Math.min(found.size(), from + Math.max(1, request.getPageSize()));
            long next = to < found.size() ? to : -1;
            callback.onResult(new ReadRecordsResponseParcel(new RecordsParcel(new ArrayList<>(found.subList(from, to))), next));
            return;
        }
        callback.onResult(new ReadRecordsResponseParcel(new RecordsParcel(found), -1));
    }

    @Override
    public void deleteUsingFilters(AttributionSource source, DeleteUsingFiltersRequestParcel request,
            IEmptyResponseCallback callback) throws RemoteException {
        deleteUsingFiltersForSelf(source, request, callback);
    }

    @Override
    public synchronized void deleteUsingFiltersForSelf(AttributionSource source, DeleteUsingFiltersRequestParcel request,
            IEmptyResponseCallback callback) throws RemoteException {
        if (request.usesIdFilters()) {
            for (RecordIdFilter filter : request.getRecordIdFiltersParcel().getRecordIdFilters()) {
                records.removeIf(record -> matches(filter, record));
            }
        } else {
            List<Integer> types = request.getRecordTypeFilters();
            records.removeIf(record -> (types.isEmpty() || types.contains(record.getRecordType()))
                && inRange(record, request.getStartTime(), request.getEndTime())
                && source.getPackageName().equals(record.getPackageName()));
        }
        callback.onResult();
    }

    /** Totals: the sum of the one numeric field that the aggregation type adds up, over the records in range. */
    @Override
    public synchronized void aggregateRecords(AttributionSource source, AggregateDataRequestParcel request,
            IAggregateRecordsResponseCallback callback) throws RemoteException {
        Map<Integer, AggregateResult<?>> results = new TreeMap<>();
        for (int id : request.getAggregateIds()) {
            AggregationType<?> type = AggregationTypeIdMapper.getInstance().getAggregationTypeFor(id);
            for (int recordType : type.getApplicableRecordTypeIds()) {
                if (!granted(read(recordType))) {
                    callback.onError(refused(read(recordType)));
                    return;
                }
            }
            long total = 0;
            boolean any = false;
            List<String> origins = new ArrayList<>();
            for (RecordInternal<?> record : records) {
                if (!type.getApplicableRecordTypeIds().contains(record.getRecordType())
                        || !inRange(record, request.getStartTime(), request.getEndTime())
                        || !fromPackages(record, request.getPackageFilters())) {
                    continue;
                }
                Long value = count(record.toExternalRecord());
                if (value != null) {
                    total += value;
                    any = true;
                    if (!origins.contains(record.getPackageName())) origins.add(record.getPackageName());
                }
            }
            if (any) results.put(id, new AggregateResult<>(total).setDataOrigins(origins));
        }
        callback.onResult(new AggregateDataResponseParcel(List.of(new AggregateRecordsResponse<>(results))));
    }

    private static Long count(Record record) {
        try {
            Method getCount = record.getClass().getMethod("getCount");
            return ((Number) getCount.invoke(record)).longValue();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static String read(int recordType) {
        return HealthPermissions.getHealthReadPermission(
            RecordTypePermissionCategoryMapper.getHealthPermissionCategoryForRecordType(recordType));
    }

    private static String write(int recordType) {
        return HealthPermissions.getHealthWritePermission(
            RecordTypePermissionCategoryMapper.getHealthPermissionCategoryForRecordType(recordType));
    }

    // The app's own grants, as the platform's permission checks see them.
    private static boolean granted(String permission) {
        return ActivityThread.currentApplication().checkPermission(permission, Process.myPid(), Process.myUid())
            == PackageManager.PERMISSION_GRANTED;
    }

    private static HealthConnectExceptionParcel refused(String permission) {
        return new HealthConnectExceptionParcel(
            new HealthConnectException(HealthConnectException.ERROR_SECURITY, "Caller doesn't have " + permission));
    }

    private static boolean matches(RecordIdFilter filter, RecordInternal<?> record) {
        if (RecordMapper.getInstance().getRecordType(filter.getRecordType()) != record.getRecordType()) return false;
        if (filter.getId() != null) return filter.getId().equals(String.valueOf(record.getUuid()));
        return filter.getClientRecordId() != null && filter.getClientRecordId().equals(record.getClientRecordId());
    }

    private static boolean fromPackages(RecordInternal<?> record, List<String> packages) {
        return packages == null || packages.isEmpty() || packages.contains(record.getPackageName());
    }

    private static long start(RecordInternal<?> record) {
        if (record instanceof IntervalRecordInternal) return ((IntervalRecordInternal<?>) record).getStartTimeInMillis();
        return ((InstantRecordInternal<?>) record).getTimeInMillis();
    }

    private static long end(RecordInternal<?> record) {
        if (record instanceof IntervalRecordInternal) return ((IntervalRecordInternal<?>) record).getEndTimeInMillis();
        return ((InstantRecordInternal<?>) record).getTimeInMillis();
    }

    // A record is in [start, end) when it starts at or after start and ends at or before end (an instant
    // record: its time lies in the range); a bound of -1 is open.
    private static boolean inRange(RecordInternal<?> record, long startMillis, long endMillis) {
        boolean instant = record instanceof InstantRecordInternal;
        if (startMillis >= 0 && start(record) < startMillis) return false;
        if (endMillis >= 0 && (instant ? end(record) >= endMillis : end(record) > endMillis)) return false;
        return true;
    }
}
