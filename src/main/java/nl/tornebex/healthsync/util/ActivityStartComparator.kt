/*
 * Orders SessionSummary objects by ascending startTime; any other item type makes the cast throw
 * ClassCastException.
 */
package nl.tornebex.healthsync.util

import app.health.SessionSummary

class ActivityStartComparator : java.util.Comparator<Any> {

    override fun compare(item1: Any, item2: Any): Int {
        return compareValues((item1 as SessionSummary).startTime,
                (item2 as SessionSummary).startTime)
    }
}
