package nl.tornebex.healthsync.util

import kotlin.comparisons.compareValues
import nl.tornebex.healthsync.data.TemperatureData

/**
 * Orders TemperatureData readings by timestamp ascending, and readings with equal timestamps
 * compare as zero and keep their order under a stable sort.
 */
class TemperatureComparator : Comparator<TemperatureData> {
    override fun compare(temp1: TemperatureData, temp2: TemperatureData): Int {
        return compareValues(temp1.timestamp, temp2.timestamp)
    }
}
