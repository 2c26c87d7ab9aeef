package nl.tornebex.healthsync.util

import kotlin.comparisons.compareValues
import nl.tornebex.healthsync.data.LiveData

/**
 * Orders live data by start_time alone, so records with equal start times compare as equal.
 */
class LiveDataStartTimeComparator : Comparator<LiveData> {
    override fun compare(live1: LiveData, live2: LiveData): Int {
        return compareValues(live1.start_time, live2.start_time)
    }
}
