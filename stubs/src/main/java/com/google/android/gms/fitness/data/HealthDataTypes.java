/*
 * Stand-in for Google Fit (com.google.android.gms.fitness): the health data types that the app names.
 */
package com.google.android.gms.fitness.data;

public final class HealthDataTypes {
    public static final DataType TYPE_BLOOD_PRESSURE = new DataType("com.google.blood_pressure",
            HealthFields.FIELD_BLOOD_PRESSURE_SYSTOLIC, HealthFields.FIELD_BLOOD_PRESSURE_DIASTOLIC);
    public static final DataType TYPE_BLOOD_GLUCOSE = new DataType("com.google.blood_glucose", HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL);
    public static final DataType TYPE_OXYGEN_SATURATION = new DataType("com.google.oxygen_saturation", HealthFields.FIELD_OXYGEN_SATURATION);

    private HealthDataTypes() {
    }
}
