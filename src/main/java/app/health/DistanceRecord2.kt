/*
 * Holds a distance at a timestamp with a zone offset and a free-form label, ordered by timestamp;
 * companion helpers give the earliest and latest timestamp in a list.
 */
package app.health

import java.time.OffsetDateTime
import java.time.ZoneOffset

class DistanceRecord2(
    val timestamp: Long,
    val distance: Double,
    zoneOffsetValue: ZoneOffset = OffsetDateTime.now().offset
) : Comparable<DistanceRecord2> {

    /**
     * Defaults to the system offset at construction time, so a record built without an offset
     * keeps the offset the device had then.
     */
    var zoneOffset: ZoneOffset = zoneOffsetValue

    companion object {

        /**
         * Both helpers return 0L for an empty list instead of throwing.
         */
        @JvmStatic
        fun minTimestamp(rDataList: List<DistanceRecord2>)
                = rDataList.minOfOrNull { it.timestamp } ?: 0L

        @JvmStatic
        fun maxTimestamp(rDataList: List<DistanceRecord2>)
                = rDataList.maxOfOrNull { it.timestamp } ?: 0L
    }

    var label: String = ""

    fun compareByTimestamp(other: DistanceRecord2): Int {

        return if (this.timestamp < other.timestamp)
            -1
        else if (this.timestamp > other.timestamp)
            1
        else 0
    }

    override operator fun compareTo(other: DistanceRecord2) = compareByTimestamp(other)

}
