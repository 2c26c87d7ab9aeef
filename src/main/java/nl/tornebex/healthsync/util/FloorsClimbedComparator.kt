/*
 * Orders FloorsClimbedData entries by timestamp, earliest first, and entries sharing a timestamp
 * are treated as equal.
 */
package nl.tornebex.healthsync.util

import app.health.FloorsClimbedData
import kotlin.comparisons.compareValues

class FloorsClimbedComparator : Comparator<FloorsClimbedData> {
    override fun compare(a: FloorsClimbedData, b: FloorsClimbedData): Int {
        return compareValues(a.timestamp, b.timestamp)
    }
}
