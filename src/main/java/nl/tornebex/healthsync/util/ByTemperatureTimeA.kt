/*
 * Orders TemperatureData readings by ascending timestamp, using compareValues; readings with equal
 * timestamps compare as equal.
 */
package nl.tornebex.healthsync.util

import java.util.Comparator
import nl.tornebex.healthsync.data.TemperatureData

class ByTemperatureTimeA : Comparator<TemperatureData> {
    override fun compare(a: TemperatureData, b: TemperatureData): Int {
        return compareValues(a.timestamp, b.timestamp)
    }
}
