/*
 * Sorts SourcedMeasurement2 items by startTime alone, earliest first, using compareValues.
 */
package nl.tornebex.healthsync.util

import app.health.SourcedMeasurement2

class RecordValueComparator : Comparator<SourcedMeasurement2> {
    override fun compare(s1: SourcedMeasurement2, s2: SourcedMeasurement2): Int {
        return compareValues(s1.startTime, s2.startTime)
    }
}
