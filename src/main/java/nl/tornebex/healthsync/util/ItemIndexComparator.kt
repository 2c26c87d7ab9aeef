/*
 * Sorts StepRecord objects oldest first by timestamp; a non-StepRecord argument throws
 * ClassCastException.
 */
package nl.tornebex.healthsync.util

import app.health.StepRecord

class ItemIndexComparator : java.util.Comparator<Any> {

    override fun compare(item1: Any, item2: Any): Int {
        // compare ascending
        return compareValues((item1 as StepRecord).timestamp, (item2 as StepRecord).timestamp)
    }

}
