/*
 * Holds an integer value over a timestamp and end time, ordered by timestamp only, so endTime and
 * value never affect sorting.
 */
package app.health

class ValueRecord (val timestamp: Long,
                   val endTime: Long,
                   val value: Int) : Comparable<ValueRecord> {

    fun compareByTimestamp(other: ValueRecord): Int {

        return if (this.timestamp < other.timestamp)
            -1
        else if (this.timestamp > other.timestamp)
            1
        else 0
    }

    override operator fun compareTo(other: ValueRecord) = compareByTimestamp(other)
}
