/*
 * Sorts HeartRateData samples by timestamp, earliest first, using compareValues.
 */
package nl.tornebex.healthsync.util

import app.health.HeartRateData

class SampleTimeComparator : Comparator<HeartRateData> {
    override fun compare(s1: HeartRateData, s2: HeartRateData): Int {
        return compareValues(s1.timestamp, s2.timestamp)
    }
}
