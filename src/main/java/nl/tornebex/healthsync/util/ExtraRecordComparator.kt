package nl.tornebex.healthsync.util

import app.health.SessionSummary
import comparison.ComparisonUtil

/**
 * Orders session summaries by startTime alone. Other fields never affect the order.
 */
class ExtraRecordComparator : Comparator<SessionSummary> {
    override fun compare(a: SessionSummary, b: SessionSummary): Int {
        return ComparisonUtil.compareTimes(a.startTime, b.startTime)
    }
}
