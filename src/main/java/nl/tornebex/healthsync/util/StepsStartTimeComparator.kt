package nl.tornebex.healthsync.util

import androidx.health.connect.client.records.StepsRecord
import kotlin.comparisons.compareValues

/**
 * Orders Health Connect step records by their startTime instant ascending, so a sort puts the
 * earliest interval first.
 */
class StepsStartTimeComparator : Comparator<StepsRecord> {
    override fun compare(step1: StepsRecord, step2: StepsRecord): Int {
        return compareValues(step1.startTime, step2.startTime)
    }
}
