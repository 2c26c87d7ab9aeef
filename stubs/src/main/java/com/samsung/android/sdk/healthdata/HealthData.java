/*
 * Stand-in for the Samsung health data SDK (com.samsung.android.sdk.healthdata): one record to insert or
 * to update with, as property values and the uuid of the device it comes from.
 */
package com.samsung.android.sdk.healthdata;

import java.util.LinkedHashMap;
import java.util.Map;

public class HealthData {
    final Map<String, Object> values = new LinkedHashMap<>();
    private String sourceDevice;

    public HealthData() {
    }

    public String getSourceDevice() {
        return sourceDevice;
    }

    public void setSourceDevice(String deviceUuid) {
        sourceDevice = deviceUuid;
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putFloat(String key, float value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putBlob(String key, byte[] value) {
        values.put(key, value);
    }
}
