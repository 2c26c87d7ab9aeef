/*
 * Sorts TemperatureData readings oldest first by timestamp; an argument that is not
 * TemperatureData throws ClassCastException on the cast.
 */
package nl.tornebex.healthsync.util

import nl.tornebex.healthsync.data.TemperatureData

class TemperatureTimeComparatorB : java.util.Comparator<Any> {

    override fun compare(item1: Any, item2: Any): Int {
        return compareValues(
            (item1 as TemperatureData).timestamp,
            (item2 as TemperatureData).timestamp
        )
    }

}
