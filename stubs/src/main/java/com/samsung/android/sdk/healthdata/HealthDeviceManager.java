/*
 * Stand-in for the Samsung health data SDK (com.samsung.android.sdk.healthdata): the devices known to the
 * store. The stand-in store knows one, this phone, named after its model, with a uuid that the store makes
 * once.
 */
package com.samsung.android.sdk.healthdata;

import android.os.Build;

import java.util.Collections;
import java.util.List;

public class HealthDeviceManager {
    private final HealthDataStore store;

    public HealthDeviceManager(HealthDataStore store) {
        this.store = store;
    }

    public HealthDevice getLocalDevice() {
        return new HealthDevice(store.tables().localDeviceUuid, Build.MODEL);
    }

    public List<HealthDevice> getAllDevices() {
        return Collections.singletonList(getLocalDevice());
    }
}
