/*
 * Orders HeartRateData objects by ascending timestamp; passing any other type throws
 * ClassCastException.
 */
package nl.tornebex.healthsync.util

import app.health.HeartRateData
import java.util.Comparator

class LapValueComparator : Comparator<Any> {
    override fun compare(item1: Any, item2: Any): Int {
        return compareValues((item1 as HeartRateData).timestamp, (item2 as HeartRateData).timestamp)
    }
}
