/*
 * Holds a float value with its timestamp, elapsed time, source app and zone offset, ordered by
 * timestamp.
 */
package app.health

import java.time.OffsetDateTime
import java.time.ZoneOffset

class SourcedMeasurement (

    /**
     * timestamp
     */
    val timestamp: Long,
    /**
     * elapsed time
     */
    val elapsed: Long,
    /**
     * value at timestamp
     */
    val value: Float

) : Comparable<SourcedMeasurement> {

    // source app
    var sourceApp = "unknown"
        /**
         * Only the secondary constructor can replace these defaults, and it runs after the primary
         * has set them.
         */
        private set
    // default tz offset
    var offset = OffsetDateTime.now().offset!!
        private set

    constructor(timestamp: Long, elapsed: Long, value: Float, sourceApp: String, offset: ZoneOffset? = null)
            : this(timestamp, elapsed, value)
    {
        this.sourceApp = sourceApp
        // A null offset keeps the current default offset.
        if (offset != null) {
            this.offset = offset
        }
    }

    /**
     * implementation of comparable on timestamp
     */
    override fun compareTo(other: SourcedMeasurement): Int {
        // Orders by timestamp only, so equal timestamps compare equal whatever their values.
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

    companion object

}
