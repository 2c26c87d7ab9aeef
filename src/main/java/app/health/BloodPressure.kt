package app.health

import java.time.OffsetDateTime
import java.time.ZoneOffset

class BloodPressure(

    /**
     * posix timestamp (in ms!)
     */
    val timestamp: Long,

    val systolic: Float,
    val diastolic: Float,
    val pulse: Int,
    /**
     * log comment
     */
    val comment: String = "",
    /**
     * time zone offset
     */
    val offset: ZoneOffset = OffsetDateTime.now().offset!!

) : Comparable<BloodPressure> {

    var label = ""

    /**
     * implementation of comparable on timestamp
     */
    override fun compareTo(other: BloodPressure): Int {

        // Only timestamps are compared. Readings at the same millisecond compare equal whatever
        // their pressure and pulse.
        try {
            if (timestamp < other.timestamp) {
                return -1
            } else if (timestamp > other.timestamp) {
                return 1
            }
        } catch (castException: ClassCastException) {
        }

        return 0
    }

    companion object {

        /**
         * find the timestamp of the earliest bp reading in the list
         * @param bpDataList list of bp logs
         * @return timestamp (in ms!)
         */
        fun findEarliestTimestamp(bpDataList: List<BloodPressure>): Long {

            // Starting at the current time means an empty list returns now, and a reading later
            // than now is never returned. For example, with now at 1000, readings 1500 and 800
            // give 800.
            var earliest: Long = System.currentTimeMillis()
            for(data in bpDataList) {
                if (earliest > data.timestamp) {
                    earliest = data.timestamp
                }
            }

            return earliest
        }

        /**
         * find the timestamp of the most recent bp reading in the list
         * @param bpDataList list of bp logs
         * @return timestamp (in ms!)
         */
        fun findLatestTimestamp(bpDataList: List<BloodPressure>): Long {

            // An empty list returns 0.
            var latest = 0L
            for(data in bpDataList) {
                if (latest < data.timestamp) {
                    latest = data.timestamp
                }
            }

            return latest
        }
    }
}
