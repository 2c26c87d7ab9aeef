/*
 * Holds a floor count at a timestamp with an optional note and a zone offset, and sorts readings
 * by timestamp.
 */
package app.health

import java.text.DateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Locale

class FloorsClimbedData(val timestamp: Long, val floors: Int, private val note: String?, offset: ZoneOffset? ) : Comparable<FloorsClimbedData> {
    /**
     * A null offset falls back to the system zone's offset at the timestamp itself, so a reading
     * from before a daylight-saving change keeps the offset that applied then.
     */
    private var offset = offset ?: zoneOffsetAt(timestamp)
    private fun zoneOffsetAt(time: Long): ZoneOffset {
        val zoneId = ZoneId.systemDefault()
        return ZonedDateTime.ofInstant(
            Instant.ofEpochMilli(time), zoneId
        ).offset
    }
    /**
     * Equal timestamps compare as 0 whatever the floor counts.
     */
    fun compareByTimestamp(other: FloorsClimbedData): Int {
        try {
            if (timestamp < other.timestamp) return -1
            if (timestamp > other.timestamp) return 1
        } catch (e: ClassCastException) {
        }
        return 0
    }

    override fun compareTo(other: FloorsClimbedData): Int {
        return compareByTimestamp(other)
    }

    override fun toString(): String {
        val f= DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH)
        return "floors climbed $floors at ${f.format(timestamp)}"
    }
}
