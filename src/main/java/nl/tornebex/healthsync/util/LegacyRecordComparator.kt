package nl.tornebex.healthsync.util

import app.health.SessionSummary
import kotlin.comparisons.compareValues

/**
 * Orders session summaries by startTime alone. No other field ever affects the order.
 */
class LegacyRecordComparator : Comparator<SessionSummary> {
    override fun compare(a: SessionSummary, b: SessionSummary): Int {
        return compareValues(a.startTime, b.startTime)
    }
}
