/*
 * Stand-in for the Samsung health data SDK (com.samsung.android.sdk.healthdata): the connection to the
 * device's health data store. Written from the app's calls; not the vendor's code.
 *
 * The store lives in this process, one per application context: it starts empty, keeps what is inserted
 * (HealthDataResolver) and forgets it when the process ends; putRecords puts in what another app recorded.
 * connectService connects at once and calls onConnected on the calling thread; disconnectService calls
 * onDisconnected.
 */
package com.samsung.android.sdk.healthdata;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class HealthDataStore {

    public interface ConnectionListener {
        void onConnected();

        void onConnectionFailed(HealthConnectionErrorResult error);

        void onDisconnected();
    }

    private static final Map<Context, Tables> STORES = new WeakHashMap<>();

    final Context context;
    private final ConnectionListener listener;
    private boolean connected;

    public HealthDataStore(Context context, ConnectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void connectService(long timeoutMillis) {
        connected = true;
        listener.onConnected();
    }

    public void disconnectService() {
        if (connected) {
            connected = false;
            listener.onDisconnected();
        }
    }

    /**
     * What another app recorded into the device's store (a run puts the Samsung Health app's data in here,
     * as the stand-in server takes a web source's data): the records go in under that app's package.
     */
    public static void putRecords(Context context, String packageName, String dataType, List<HealthData> records) {
        HealthDataStore other = new HealthDataStore(context, null);
        other.connected = true;
        HealthDataResolver.InsertRequest request = new HealthDataResolver.InsertRequest.Builder().setDataType(dataType).build();
        request.addHealthData(records);
        new HealthDataResolver(other, null).insert(request, packageName);
    }

    /** The rows of this store; only while connected. */
    Tables tables() {
        if (!connected) {
            throw new IllegalStateException("health data store is not connected");
        }
        return tablesOf(context);
    }

    static Tables tablesOf(Context context) {
        synchronized (STORES) {
            return STORES.computeIfAbsent(context.getApplicationContext(), c -> new Tables());
        }
    }

    /** Rows per data type, this device, and the permissions the user took back from the app. */
    static final class Tables {
        final Map<String, List<Map<String, Object>>> rows = new HashMap<>();
        final java.util.Set<HealthPermissionManager.PermissionKey> withheld = new java.util.HashSet<>();
        final String localDeviceUuid = UUID.randomUUID().toString();

        List<Map<String, Object>> of(String dataType) {
            return rows.computeIfAbsent(dataType, t -> new ArrayList<>());
        }
    }
}
