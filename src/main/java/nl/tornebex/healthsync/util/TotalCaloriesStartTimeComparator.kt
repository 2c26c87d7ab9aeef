package nl.tornebex.healthsync.util

import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import comparison.ComparisonUtil

/**
 * Orders total calories records by startTime. Energy and end time are never compared.
 */
class TotalCaloriesStartTimeComparator : Comparator<TotalCaloriesBurnedRecord> {
    override fun compare(tc1: TotalCaloriesBurnedRecord, tc2: TotalCaloriesBurnedRecord): Int {
        return ComparisonUtil.compareTimes(tc1.startTime, tc2.startTime)
    }
}
