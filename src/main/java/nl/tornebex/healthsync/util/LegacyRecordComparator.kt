package nl.tornebex.healthsync.util

import app.health.SessionSummary
import comparison.ComparisonUtil

/**
 * Orders session summaries by startTime alone. No other field ever affects the order.
 */
class LegacyRecordComparator : Comparator<SessionSummary> {
    override fun compare(a: SessionSummary, b: SessionSummary): Int {
        return ComparisonUtil.compareTimes(a.startTime, b.startTime)
    }
}
