/*
 * Orders StepRecord objects by ascending timestamp; each compared item must be a StepRecord.
 */
package nl.tornebex.healthsync.util

import app.health.StepRecord

class ItemKeyComparator : java.util.Comparator<Any> {

    override fun compare(item1: Any, item2: Any): Int {
        return compareValues((item1 as StepRecord).timestamp, (item2 as StepRecord).timestamp)
    }

}
