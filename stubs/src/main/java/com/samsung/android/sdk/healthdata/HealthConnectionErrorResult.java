/*
 * Stand-in for the Samsung health data SDK (com.samsung.android.sdk.healthdata): why a connection to the
 * store failed. The stand-in store always connects, so it makes none of these.
 */
package com.samsung.android.sdk.healthdata;

public class HealthConnectionErrorResult {
    private final int errorCode;
    private final boolean resolution;

    HealthConnectionErrorResult(int errorCode, boolean resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean hasResolution() {
        return resolution;
    }
}
