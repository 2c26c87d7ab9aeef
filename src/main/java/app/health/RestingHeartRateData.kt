package app.health

import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime

/* Resting heart rate of a day or a moment */
class RestingHeartRateData(val timestamp: Long, val bpm: Int, val source: String? = null) {
    // the system zone's offset at the timestamp
    val offset: ZoneOffset = ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault()).offset
}
