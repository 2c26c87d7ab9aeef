package nl.tornebex.healthsync.util

import app.health.IntervalRecord
import comparison.ComparisonUtil

class IntervalRecordComparator : Comparator<IntervalRecord> {
    override fun compare(a: IntervalRecord, b: IntervalRecord): Int {
        return ComparisonUtil.compareTimes(a.startTime, b.startTime)
    }
}
