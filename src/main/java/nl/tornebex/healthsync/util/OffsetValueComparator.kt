/*
 * Orders IntervalRecord objects by ascending startTime; any other item type makes the cast throw.
 */
package nl.tornebex.healthsync.util

import app.health.IntervalRecord

class OffsetValueComparator: java.util.Comparator<Any> {

    override fun compare(item1: Any, item2: Any): Int {
        return compareValues(
            (item1 as IntervalRecord).startTime, (item2 as IntervalRecord).startTime)
    }

}
