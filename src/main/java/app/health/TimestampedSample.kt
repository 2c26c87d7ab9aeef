/*
 * Holds a float value at a timestamp, with a label and offset, ordered by timestamp.
 */
package app.health

import java.time.OffsetDateTime

class TimestampedSample(
    /**
     * timestamp
     */
    val timestamp: Long,
    /**
     * value at timestamp
     */
    val value: Float) : Comparable<TimestampedSample> {

    var label = ""

    // default tz offset
    val offset = OffsetDateTime.now().offset!!

    /**
     * implementation of comparable on timestamp
     */
    override fun compareTo(other: TimestampedSample): Int {
        try {
            if (timestamp < other.timestamp) {
                return -1
            }
            else if (timestamp > other.timestamp) {
                return 1
            }
        }
        catch (castException: ClassCastException) {
        }

        return 0
    }
}
