/*
 * Stand-in for Google Fit (com.google.android.gms.fitness): a session (a workout or a night's sleep).
 */
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class Session {
    private final String name;
    private final String description;
    private final String activity;
    private final long startMillis;
    private final long endMillis;

    /**
     * This constructor is package-private and there is no builder, so only this package can create
     * a session, whereas the real class offers Session.Builder.
     */
    Session(String name, String description, String activity, long startMillis, long endMillis) {
        this.name = name;
        this.description = description;
        this.activity = activity;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getActivity() {
        return activity;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }
}
