/*
 * Sorts SourcedReading items by startTime, earliest first, using compareValues.
 */
package nl.tornebex.healthsync.util

import app.health.SourcedReading

class LapTimeComparator : Comparator<SourcedReading> {
    override fun compare(s1: SourcedReading, s2: SourcedReading): Int {
        return compareValues(s1.startTime, s2.startTime)
    }
}
