/*
 * Stand-in for Google Fit (com.google.android.gms.fitness): the health fields that the app names.
 */
package com.google.android.gms.fitness.data;

public final class HealthFields {
    public static final Field FIELD_BLOOD_PRESSURE_SYSTOLIC = new Field("blood_pressure_systolic", Field.FORMAT_FLOAT);
    public static final Field FIELD_BLOOD_PRESSURE_DIASTOLIC = new Field("blood_pressure_diastolic", Field.FORMAT_FLOAT);
    public static final Field FIELD_BLOOD_GLUCOSE_LEVEL = new Field("blood_glucose_level", Field.FORMAT_FLOAT);
    public static final Field FIELD_OXYGEN_SATURATION = new Field("oxygen_saturation", Field.FORMAT_FLOAT);

    private HealthFields() {
    }
}
