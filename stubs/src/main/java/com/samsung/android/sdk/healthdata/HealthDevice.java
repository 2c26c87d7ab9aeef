/*
 * Stand-in for the Samsung health data SDK (com.samsung.android.sdk.healthdata): a device known to the
 * store.
 */
package com.samsung.android.sdk.healthdata;

public class HealthDevice {
    private final String uuid;
    private final String customName;

    HealthDevice(String uuid, String customName) {
        this.uuid = uuid;
        this.customName = customName;
    }

    public String getUuid() {
        return uuid;
    }

    public String getCustomName() {
        return customName;
    }
}
