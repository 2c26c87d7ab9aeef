/*
 * Orders SourcedReading objects by start time with Kotlin's compareValues, which puts nulls first;
 * any other type throws ClassCastException.
 */
package nl.tornebex.healthsync.util;

import app.health.SourcedReading;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

@SuppressWarnings({"deprecation"})
public final class StartTimeComparator implements Comparator {
    @Override
    public final int compare(Object left, Object right) {
        return ComparisonsKt.compareValues(((SourcedReading) left).getStartTime(), ((SourcedReading) right).getStartTime());
    }
}
