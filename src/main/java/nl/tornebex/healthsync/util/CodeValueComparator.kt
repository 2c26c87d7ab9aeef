/*
 * Orders HrvData objects by ascending timestamp, earliest first; any other item type fails the
 * cast.
 */
package nl.tornebex.healthsync.util

import app.health.HrvData

class CodeValueComparator : java.util.Comparator<Any> {

    override fun compare(item1: Any, item2: Any): Int {
        return compareValues((item1 as HrvData).timestamp, (item2 as HrvData).timestamp)
    }

}
