package nl.tornebex.healthsync.util

import app.health.PointRecord
import kotlin.comparisons.compareValues

/**
 * Orders point records by timestamp alone. Other fields never affect the order.
 */
class PointRecordComparator : Comparator<PointRecord> {
    override fun compare(a: PointRecord, b: PointRecord): Int {
        return compareValues(a.timestamp, b.timestamp)
    }
}
