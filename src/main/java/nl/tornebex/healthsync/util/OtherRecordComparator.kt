package nl.tornebex.healthsync.util

import app.health.SessionSummary
import kotlin.comparisons.compareValues

/**
 * Orders session summaries by startTime alone. Other fields never affect the order.
 */
class OtherRecordComparator : Comparator<SessionSummary> {
    override fun compare(a: SessionSummary, b: SessionSummary): Int {
        return compareValues(a.startTime, b.startTime)
    }
}
