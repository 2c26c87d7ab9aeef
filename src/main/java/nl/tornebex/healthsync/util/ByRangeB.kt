/*
 * Orders DistanceRecord2 values by ascending timestamp, using compareValues; equal timestamps
 * compare as equal.
 */
package nl.tornebex.healthsync.util

import app.health.DistanceRecord2
import java.util.Comparator

class ByRangeB : Comparator<DistanceRecord2> {
    override fun compare(a: DistanceRecord2, b: DistanceRecord2): Int {
        return compareValues(a.timestamp, b.timestamp)
    }
}
