/*
 * Sorts HeartRateData samples into time order by comparing their timestamp fields with
 * compareValues.
 */
package nl.tornebex.healthsync.util

import app.health.HeartRateData
import kotlin.comparisons.compareValues

class HeartRateComparator : Comparator<HeartRateData> {
    override fun compare(a: HeartRateData, b: HeartRateData): Int {
        return compareValues(a.timestamp, b.timestamp)
    }
}
