/*
 * Orders HeartRateData samples by ascending timestamp; equal timestamps compare as equal.
 */
package nl.tornebex.healthsync.util

import app.health.HeartRateData
import java.util.Comparator

class ByValueA : Comparator<HeartRateData> {
    override fun compare(a: HeartRateData, b: HeartRateData): Int {
        return compareValues(a.timestamp, b.timestamp)
    }
}
