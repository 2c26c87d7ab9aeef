/*
 * Orders TemperatureData objects by ascending timestamp, earliest first; any other item type makes
 * the cast throw ClassCastException.
 */
package nl.tornebex.healthsync.util

import java.util.Comparator
import nl.tornebex.healthsync.data.TemperatureData

class TemperatureTimeComparator : Comparator<Any> {

    override fun compare(item1: Any, item2: Any): Int {
        return compareValues((item1 as TemperatureData).timestamp,
            (item2 as TemperatureData).timestamp)
    }
}
