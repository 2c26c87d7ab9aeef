/*
 * Holds a heart rate in beats per minute over a time span, with an optional source, a label and a
 * zone offset, and sorts readings by start timestamp. The secondary constructors build point
 * readings whose endTime equals timestamp. Companion helpers find the latest timestamp in a list
 * and thin a list to a minimum spacing.
 */
package app.health

import java.text.DateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Locale

class HeartRateData(
    val timestamp: Long,
    val endTime: Long,
    var bpm: Int,
    val source: String? = null
) : Comparable<HeartRateData> {

    constructor(timestamp: Long, bpm: Int, source: String? = null):
            this(timestamp, timestamp, bpm, source)

    // offset given by the caller, else the system zone's offset at the timestamp
    constructor(timestamp: Long, bpm: Int, offset: ZoneOffset?) : this(timestamp, timestamp, bpm, null){
        // This body runs after the offset property initializer, so a non-null offset replaces the
        // default computed from the system zone.
        this.offset = offset ?: zoneOffsetAt(timestamp)
    }

    /**
     * Default for every constructor: the system zone's offset at the reading's own timestamp, not
     * at construction time.
     */
    var offset: ZoneOffset = zoneOffsetAt(timestamp)
        private set

    private fun zoneOffsetAt(time: Long): ZoneOffset {
        val zoneId = ZoneId.systemDefault()
        return ZonedDateTime.ofInstant(
            Instant.ofEpochMilli(time), zoneId
        ).offset
    }
    var label=""

    fun compareByTimestamp(other: HeartRateData): Int {
        try {
            if (timestamp < other.timestamp) return -1
            if (timestamp > other.timestamp) return 1
        } catch (e: ClassCastException) {
        }
        return 0
    }

    override fun compareTo(other: HeartRateData): Int {
        return compareByTimestamp(other)
    }

    override fun toString(): String {
        val f= DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH)
        return "hr $bpm at ${f.format(timestamp)}"
    }

    companion object{
        fun latestTimestamp(hrDataList: List<HeartRateData>): Long {
            // An empty list returns 0.
            var latestTimestamp = 0.toLong()
            for (hr in hrDataList)
                if (latestTimestamp < hr.timestamp) latestTimestamp = hr.timestamp
            return latestTimestamp
        }

        // returns only entries at least [samplingInterval] millisec apart
        fun getHrDataList(hrDataList: List<HeartRateData>, samplingInterval: Long): List<HeartRateData> {
            // Scans in list order and expects ascending timestamps. Each kept entry becomes the
            // new reference: with interval 60000, readings at T, T+30000, T+60000 and T+90000 keep
            // T and T+60000. Because the reference starts at 0, the first entry is kept only if
            // its timestamp is at least samplingInterval.
            val subList = mutableListOf<HeartRateData>()
            var oldtime: Long = 0
            for (hr in hrDataList){
                if (hr.timestamp >= oldtime +samplingInterval){
                    subList.add(hr)
                    oldtime = hr.timestamp
                }
            }
            return subList
        }
    }
}
