package nl.tornebex.healthsync.util

import app.health.FloorsClimbedData
import comparison.ComparisonUtil

/**
 * Orders floors climbed data by timestamp only. Floor counts are never compared.
 */
class FloorsClimbedComparator : Comparator<FloorsClimbedData> {
    override fun compare(a: FloorsClimbedData, b: FloorsClimbedData): Int {
        return ComparisonUtil.compareTimes(a.timestamp, b.timestamp)
    }
}
