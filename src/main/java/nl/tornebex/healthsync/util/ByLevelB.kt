/*
 * Orders IntervalRecord values by ascending startTime, using compareValues; equal start times
 * compare as equal.
 */
package nl.tornebex.healthsync.util

import app.health.IntervalRecord
import java.util.Comparator

class ByLevelB : Comparator<IntervalRecord> {
    override fun compare(a: IntervalRecord, b: IntervalRecord): Int {
        return compareValues(a.startTime, b.startTime)
    }
}
