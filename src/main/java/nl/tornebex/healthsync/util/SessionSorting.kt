/*
 * Provides a comparator that orders SessionSummary values by startTime, earliest first; any other
 * element type fails its cast.
 */
package nl.tornebex.healthsync.util

import app.health.SessionSummary

class SessionSorting {

    class StartTimeComparator : Comparator<Any> {
        override fun compare(o1: Any, o2: Any): Int {
            return compareValues((o1 as SessionSummary).startTime, (o2 as SessionSummary).startTime)
        }
    }

}
