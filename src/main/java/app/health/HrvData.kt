/*
 * Holds one heart rate variability value at a timestamp with a zone offset and a note. It sorts by
 * timestamp, and companion helpers find the earliest and latest timestamps in a list.
 */
package app.health

import java.time.OffsetDateTime
import java.time.ZoneOffset

/* Variability in time between heart beats */
class HrvData(val timestamp: Long, val value: Float) : Comparable<HrvData> {
    constructor(time: Long, value: Int):this(time, value.toFloat())
    /**
     * The offset initializer runs before this body, so offset keeps the system's current offset
     * unless a non-null one is passed. The Int value is widened to Float.
     */
    constructor(time: Long, value: Int, offset:ZoneOffset?):this(time, value.toFloat()) {
        if (offset != null) this.offset = offset
    }
    /**
     * The system zone's offset at construction time, not at timestamp.
     */
    var offset: ZoneOffset = OffsetDateTime.now().offset
        private set
    var note=""
    companion object{
        fun earliestTimestamp(hrvDataList: List<HrvData>): Long {
            // Starting from the current time means an empty list, or one whose timestamps are all
            // later than now, returns the current time.
            var earliestTimestamp = System.currentTimeMillis()
            for (bs in hrvDataList)
                if (earliestTimestamp > bs.timestamp) earliestTimestamp = bs.timestamp
            return earliestTimestamp
        }
        fun latestTimestamp(hrvDataList: List<HrvData>): Long {
            // An empty list returns 0.
            var latestTimestamp = 0.toLong()
            for (hrv in hrvDataList)
                if (latestTimestamp < hrv.timestamp) latestTimestamp = hrv.timestamp
            return latestTimestamp
        }
    }
    fun compareByTimestamp(other: HrvData): Int {
        try {
            if (timestamp < other.timestamp) return -1
            if (timestamp > other.timestamp) return 1
        } catch (e: ClassCastException) {
        }
        return 0
    }

    override fun compareTo(other: HrvData): Int {
        return compareByTimestamp(other)
    }
}
