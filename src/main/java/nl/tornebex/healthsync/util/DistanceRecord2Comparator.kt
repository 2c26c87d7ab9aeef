/*
 * Orders DistanceRecord2 items by their timestamp field ascending, and records with equal
 * timestamps compare as equal.
 */
package nl.tornebex.healthsync.util

import app.health.DistanceRecord2
import kotlin.comparisons.compareValues

class DistanceRecord2Comparator : Comparator<DistanceRecord2> {
    override fun compare(a: DistanceRecord2, b: DistanceRecord2): Int {
        return compareValues(a.timestamp, b.timestamp)
    }
}
