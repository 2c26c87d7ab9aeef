/*
 * Holds a step count over a timestamp–endTime span with an optional source and zone offset;
 * companion helpers give a list's latest end time and its summed steps, and ordering is by
 * timestamp.
 */
package app.health

import java.time.OffsetDateTime
import java.time.ZoneOffset

class StepRecord(val timestamp: Long,
                 var endTime: Long,
                 var steps: Int,
                 var source: String? = null
) : Comparable<StepRecord> {

    // A null offset keeps the current local offset
    constructor(timestamp: Long, endTime: Long, steps: Int, zoneOffset: ZoneOffset?) : this(timestamp, endTime, steps) {
        // Runs after the zoneOffset initializer declared below, so a non-null offset here
        // overrides the now-based default.
        if (zoneOffset != null) this.zoneOffset = zoneOffset
    }

    /***********************************************************************************************
                                       Vars
     ***********************************************************************************************/

    var zoneOffset: ZoneOffset = OffsetDateTime.now().offset

    companion object  {

        @JvmStatic
        fun maxEndTime(stepDataDataList: List<StepRecord>): Long {

            // Seeded with 0, so an empty list returns 0.
            var maxTimestamp = 0L
            for (x in stepDataDataList) if (maxTimestamp < x.endTime) maxTimestamp = x.endTime
            return maxTimestamp
        }

        @JvmStatic
        fun totalSteps(stepDataDataList: List<StepRecord>): Int {

            // Int sum: an empty list gives 0 and a total beyond Int.MAX_VALUE wraps around
            // silently.
            var totalSteps = 0
            for (x in stepDataDataList) totalSteps += x.steps
            return totalSteps
        }

    }

    fun compareByTimestamp(other: StepRecord): Int {

        return if (this.timestamp < other.timestamp)
            -1
        else if (this.timestamp > other.timestamp)
            1
        else 0
    }

    override operator fun compareTo(other: StepRecord) = compareByTimestamp(other)

}
