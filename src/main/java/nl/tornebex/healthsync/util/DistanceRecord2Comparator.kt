package nl.tornebex.healthsync.util

import app.health.DistanceRecord2
import comparison.ComparisonUtil

class DistanceRecord2Comparator : Comparator<DistanceRecord2> {
    override fun compare(a: DistanceRecord2, b: DistanceRecord2): Int {
        return ComparisonUtil.compareTimes(a.timestamp, b.timestamp)
    }
}
