package nl.tornebex.healthsync.util

import app.health.PointRecord
import comparison.ComparisonUtil

/**
 * Orders point records by timestamp alone. Other fields never affect the order.
 */
class PointRecordComparator : Comparator<PointRecord> {
    override fun compare(a: PointRecord, b: PointRecord): Int {
        return ComparisonUtil.compareTimes(a.timestamp, b.timestamp)
    }
}
