/*
 * Orders SourcedReading objects by end time with Kotlin's compareValues, which puts nulls first;
 * any other type throws ClassCastException.
 */
package nl.tornebex.healthsync.util;

import app.health.SourcedReading;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

@SuppressWarnings({"deprecation"})
public final class EndTimeComparator implements Comparator {
    @Override
    public final int compare(Object left, Object right) {
        return ComparisonsKt.compareValues(((SourcedReading) left).getEndTime(), ((SourcedReading) right).getEndTime());
    }
}
