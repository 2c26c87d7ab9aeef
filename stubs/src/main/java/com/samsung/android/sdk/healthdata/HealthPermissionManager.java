/*
 * Stand-in for the Samsung health data SDK (com.samsung.android.sdk.healthdata): the app's read and write
 * permissions on the store's data types. Every permission counts as acquired while the store is connected,
 * but those that the user took back (a run calls revokePermissions, as the user does in Samsung Health's
 * settings). requestPermissions plays Samsung Health's permission screen with a user who allows what is
 * asked: the asked permissions are acquired again and the result listener gets them.
 */
package com.samsung.android.sdk.healthdata;

import android.app.Activity;
import android.content.Context;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class HealthPermissionManager {
    private final HealthDataStore store;

    public HealthPermissionManager(HealthDataStore store) {
        this.store = store;
    }

    public Map<PermissionKey, Boolean> isPermissionAcquired(Set<PermissionKey> keys) {
        HealthDataStore.Tables tables = store.tables();
        Map<PermissionKey, Boolean> result = new HashMap<>();
        for (PermissionKey key : keys) {
            result.put(key, !tables.withheld.contains(key));
        }
        return result;
    }

    public HealthResultHolder<PermissionResult> requestPermissions(Set<PermissionKey> keys, Activity activity) {
        HealthDataStore.Tables tables = store.tables();
        tables.withheld.removeAll(keys);
        PermissionResult result = new PermissionResult(isPermissionAcquired(keys));
        return () -> result;
    }

    /** The user takes the permissions back from the app (Samsung Health's settings). */
    public static void revokePermissions(Context context, Set<PermissionKey> keys) {
        HealthDataStore.tablesOf(context).withheld.addAll(keys);
    }

    public static class PermissionResult extends HealthResultHolder.BaseResult {
        private final Map<PermissionKey, Boolean> resultMap;

        PermissionResult(Map<PermissionKey, Boolean> resultMap) {
            super(STATUS_SUCCESSFUL, resultMap.size());
            this.resultMap = resultMap;
        }

        public Map<PermissionKey, Boolean> getResultMap() {
            return resultMap;
        }
    }

    public enum PermissionType {
        READ, WRITE
    }

    public static class PermissionKey {
        private final String dataType;
        private final PermissionType type;

        public PermissionKey(String dataType, PermissionType type) {
            this.dataType = dataType;
            this.type = type;
        }

        public String getDataType() {
            return dataType;
        }

        public PermissionType getPermissionType() {
            return type;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof PermissionKey && ((PermissionKey) o).dataType.equals(dataType) && ((PermissionKey) o).type == type;
        }

        @Override
        public int hashCode() {
            return Objects.hash(dataType, type);
        }

        @Override
        public String toString() {
            return dataType + ":" + type;
        }
    }
}
