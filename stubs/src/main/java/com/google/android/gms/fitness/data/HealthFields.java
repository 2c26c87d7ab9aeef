/*
 * Stand-in for Google Fit (com.google.android.gms.fitness): the health fields that the app names.
 */
package com.google.android.gms.fitness.data;

public final class HealthFields {
    public static final Field FIELD_OXYGEN_SATURATION = new Field("oxygen_saturation", Field.FORMAT_FLOAT);

    private HealthFields() {
    }
}
