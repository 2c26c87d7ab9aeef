/*
 * Holds a float value over a start–end interval with an optional count, zone offset and label,
 * ordered by startTime only; companion helpers scan a list for its earliest and latest start.
 */
package app.health

import java.time.OffsetDateTime
import java.time.ZoneOffset

class IntervalRecord (
    val startTime: Long,
    val endTime: Long,
    val value: Float,
    val count: Int) : Comparable<IntervalRecord> {

    constructor(startTime: Long, endTime: Long, value: Float) : this(startTime, endTime, value, 0)

    constructor(startTime: Long, endTime: Long, value: Float, zoneOffset: ZoneOffset?) : this(startTime, endTime, value, 0, zoneOffset)

    // A null offset keeps the current local offset
    constructor(startTime: Long, endTime: Long, value: Float, count: Int, zoneOffset: ZoneOffset?) : this(startTime, endTime, value, count) {
        // Runs after the property initializers, so a non-null offset replaces the now-based
        // default set on zoneOffset below.
        if (zoneOffset != null) this.zoneOffset = zoneOffset
    }

    var zoneOffset: ZoneOffset = OffsetDateTime.now().offset

    var label: String = ""

    companion object  {

        @JvmStatic
        fun minStartTime(osDataList: List<IntervalRecord>): Long {

            // Seeded with the current time, so an empty list returns now and the result is never
            // later than the clock; e.g. starts 5000 and 3000 give 3000.
            var minTimestamp = System.currentTimeMillis()
            for (x in osDataList) if (minTimestamp > x.startTime) minTimestamp = x.startTime
            return minTimestamp
        }

        @JvmStatic
        fun maxStartTime(osDataList: List<IntervalRecord>): Long {

            // Seeded with 0, so an empty list returns 0 and only positive start times can raise
            // it.
            var maxTimestamp = 0L
            for (x in osDataList) if (maxTimestamp < x.startTime) maxTimestamp = x.startTime
            return maxTimestamp
        }

    }

    fun compareByStartTime(other: IntervalRecord): Int {

        return if (this.startTime < other.startTime)
            -1
        else if (this.startTime > other.startTime)
            1
        else 0
    }

    override operator fun compareTo(other: IntervalRecord) = compareByStartTime(other)

}
