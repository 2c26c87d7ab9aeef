/*
 * Orders Health Connect distance records by their startTime instant ascending, so a sort puts the
 * earliest interval first.
 */
package nl.tornebex.healthsync.util

import androidx.health.connect.client.records.DistanceRecord
import kotlin.comparisons.compareValues

class DistanceStartTimeComparator : Comparator<DistanceRecord> {
    override fun compare(d1: DistanceRecord, d2: DistanceRecord): Int {
        return compareValues(d1.startTime, d2.startTime)
    }
}
