/*
 * Orders HeartRateData by timestamp ascending, and samples with identical timestamps keep their
 * relative order under a stable sort.
 */
package nl.tornebex.healthsync.util

import app.health.HeartRateData
import kotlin.comparisons.compareValues

class HeartRateSecondComparator : Comparator<HeartRateData> {
    override fun compare(a: HeartRateData, b: HeartRateData): Int {
        return compareValues(a.timestamp, b.timestamp)
    }
}
