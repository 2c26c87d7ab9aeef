package nl.tornebex.healthsync.util

import androidx.health.connect.client.records.DistanceRecord
import comparison.ComparisonUtil

/**
 * Orders distance records by startTime only. Distance and end time are never compared.
 */
class DistanceStartTimeComparator : Comparator<DistanceRecord> {
    override fun compare(d1: DistanceRecord, d2: DistanceRecord): Int {
        return ComparisonUtil.compareTimes(d1.startTime, d2.startTime)
    }
}
