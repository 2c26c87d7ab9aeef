/*
 * Describes one temperature measurement: its time, duration, body location, source app and
 * validity, plus the UTC offset in force at that moment. By default the offset comes from the
 * device's current zone rules applied at timestamp, which is read as epoch milliseconds. A reading
 * from before a daylight-saving change therefore keeps the offset it had then. The two enums carry
 * the label text for each body location and for each baseline period.
 */
package nl.tornebex.healthsync.data

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime

class TemperatureData (val timestamp: Long, val duration: Long,
                       val temperature: Float,
                       val valid: Boolean = true, val location: TemperatureLocation = TemperatureLocation.UNKNOWN,
                       val sourceApp: String = "", val zoneOffset: ZoneOffset = OffsetResolver.offsetAt(timestamp)) {

    companion object OffsetResolver {
        private fun offsetAt(timestamp: Long): ZoneOffset {
            val currentZone: ZoneId = ZoneId.systemDefault()
            val dt: Instant = Instant.ofEpochMilli(timestamp)
            val ldt: ZonedDateTime = ZonedDateTime.ofInstant(dt, currentZone)
            return ldt.offset
        }
    }

    enum class TemperatureLocation(val label: String) {
        ARMPIT("armpit"),
        EAR("ear"),
        FINGER("finger"),
        FOREHEAD("forehead"),
        MOUTH("mouth"),
        RECTUM("rectum"),
        TEMPORAL_ARTERY("temporal_artery"),
        TOE("toe"),
        VAGINA("vagina"),
        WRIST("wrist"),
        UNKNOWN("unknown"),
    }

    enum class BaselinePeriod(val label: String) {
        SEVEN_DAYS("7_days"),
        FOURTEEN_DAYS("14_days"),
        TWENTY_DAYS("20_days"),
        THIRTY_DAYS("30_days"),
        UNKNOWN("unknown_period"),
    }
}
