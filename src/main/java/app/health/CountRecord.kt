/*
 * Pairs a count with a timestamp and orders records by timestamp alone, so two records at the same
 * time compare as 0 even with different counts.
 */
package app.health

class CountRecord (val timestamp: Long, val count: Int) : Comparable<CountRecord> {

    fun compareByTimestamp(other: CountRecord): Int {

        return if (this.timestamp < other.timestamp)
            -1
        else if (this.timestamp > other.timestamp)
            1
        else 0
    }

    override operator fun compareTo(other: CountRecord) = compareByTimestamp(other)
}
