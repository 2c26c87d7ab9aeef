/*
 * Holds a measured value with a timestamp and a mutable end time, plus the zone offset captured
 * when the record is created; records order by timestamp only.
 */
package app.health

import java.time.OffsetDateTime
import java.time.ZoneOffset

class MeasurementRecord(val timestamp: Long,
                        var endTime: Long,
                        val value: Float) : Comparable<MeasurementRecord>{

    /**
     * Point form where endTime equals timestamp, e.g. (1000, 72.5f) gives the zero-length span
     * 1000–1000; endTime stays a var and can be widened later.
     */
    constructor(timestamp: Long, value: Float) : this(timestamp, timestamp, value)

    /***********************************************************************************************
                                   Instance Vars
    ***********************************************************************************************/
    var zoneOffset: ZoneOffset = OffsetDateTime.now().offset

    /***********************************************************************************************
                                   Instance Methods
    ***********************************************************************************************/

    fun compareByTimestamp(other: MeasurementRecord): Int {

        return if (this.timestamp < other.timestamp)
            -1
        else if (this.timestamp > other.timestamp)
            1
        else 0
    }

    /**
     * Ordering ignores endTime and value, so equal timestamps compare as 0.
     */
    override operator fun compareTo(other: MeasurementRecord) = compareByTimestamp(other)

}
