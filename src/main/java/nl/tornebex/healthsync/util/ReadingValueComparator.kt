/*
 * Orders BodyComposition readings by ascending timestamp, earliest first; other item types fail
 * the cast.
 */
package nl.tornebex.healthsync.util

import app.health.BodyComposition

class ReadingValueComparator : java.util.Comparator<Any> {

    override fun compare(item1: Any, item2: Any): Int {
        return compareValues((item1 as BodyComposition).timestamp, (item2 as BodyComposition).timestamp)
    }

}
