/*
 * Orders Health Connect active-calories records by their startTime instants through compareValues,
 * so a sort puts the earliest record first, with no tie-breaker.
 */
package nl.tornebex.healthsync.util

import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import kotlin.comparisons.compareValues

class ActiveCaloriesStartTimeComparator : Comparator<ActiveCaloriesBurnedRecord> {
    override fun compare(ac1: ActiveCaloriesBurnedRecord, ac2: ActiveCaloriesBurnedRecord): Int {
        return compareValues(ac1.startTime, ac2.startTime)
    }
}
