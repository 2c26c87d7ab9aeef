/*
 * Two comparators: one orders LocationData by start time and the other orders StepRecord by
 * timestamp, both oldest first. Items of any other type fail their cast.
 */
package nl.tornebex.healthsync.util

import app.health.StepRecord
import nl.tornebex.healthsync.data.LocationData

object LocationComparators {
    class LocationStartTimeComparator : Comparator<Any> {
        override fun compare(o1: Any, o2: Any): Int {
            return compareValues((o1 as LocationData).start_time, (o2 as LocationData).start_time)
        }
    }

    class StepRecordTimestampComparator : Comparator<Any> {
        override fun compare(o1: Any, o2: Any): Int =
            compareValues((o1 as StepRecord).timestamp, (o2 as StepRecord).timestamp)
    }

}
