package nl.tornebex.healthsync.util

import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import kotlin.comparisons.compareValues

/**
 * Orders Health Connect total-calories records by their startTime instants, earliest first. End
 * time and energy values play no part in the ordering.
 */
class TotalCaloriesStartTimeComparator : Comparator<TotalCaloriesBurnedRecord> {
    override fun compare(tc1: TotalCaloriesBurnedRecord, tc2: TotalCaloriesBurnedRecord): Int {
        return compareValues(tc1.startTime, tc2.startTime)
    }
}
