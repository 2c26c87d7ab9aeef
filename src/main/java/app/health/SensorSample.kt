/*
 * Holds a sensor value over a time span and sorts by startTime. The secondary constructor makes a
 * point sample by using one time for both ends.
 */
package app.health

import java.time.OffsetDateTime
import java.time.ZoneOffset

class SensorSample (val startTime: Long, val endTime: Long, val value: Float) : Comparable<SensorSample> {
    /**
     * Read from the system clock when the object is built, so it gives the offset at that moment,
     * not at startTime.
     */
    val offset: ZoneOffset = OffsetDateTime.now().offset //for timezone offset

    constructor(time: Long, value: Float) : this(time, time, value)

    fun compareByStartTime(other: SensorSample): Int {
        try {
            if (startTime < other.startTime) return -1
            if (startTime > other.startTime) return 1
        } catch (e: ClassCastException) {
        }
        return 0
    }

    override fun compareTo(other: SensorSample): Int {
        return compareByStartTime(other)
    }
}
