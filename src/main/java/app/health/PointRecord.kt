/*
 * Holds a float value at a timestamp with an end time and the zone offset captured at creation,
 * ordered by timestamp only.
 */
package app.health

import java.time.OffsetDateTime
import java.time.ZoneOffset

class PointRecord(
    val timestamp: Long,
    val endTime: Long,
    val value: Float
) : Comparable<PointRecord> {

    /**
     * Two-argument form sets endTime to timestamp, giving a zero-length point.
     */
    constructor(timestamp: Long, value: Float) : this(timestamp, timestamp, value)

    var zoneOffset: ZoneOffset = OffsetDateTime.now().offset

    fun compareByTimestamp(other: PointRecord): Int {

        return if (this.timestamp < other.timestamp)
            -1
        else if (this.timestamp > other.timestamp)
            1
        else 0
    }

    override operator fun compareTo(other: PointRecord) = compareByTimestamp(other)


}
