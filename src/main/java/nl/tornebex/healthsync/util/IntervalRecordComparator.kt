package nl.tornebex.healthsync.util

import app.health.IntervalRecord
import kotlin.comparisons.compareValues

class IntervalRecordComparator : Comparator<IntervalRecord> {
    override fun compare(a: IntervalRecord, b: IntervalRecord): Int {
        return compareValues(a.startTime, b.startTime)
    }
}
