/*
 * Stand-in for Google Fit (com.google.android.gms.fitness): the health data types that the app names.
 */
package com.google.android.gms.fitness.data;

public final class HealthDataTypes {
    public static final DataType TYPE_OXYGEN_SATURATION = new DataType("com.google.oxygen_saturation", HealthFields.FIELD_OXYGEN_SATURATION);

    private HealthDataTypes() {
    }
}
