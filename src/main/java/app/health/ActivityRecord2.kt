/*
 * Holds an activity span with an intensity and an active flag, and orders records by timestamp
 * alone, so two records at the same timestamp compare as 0 whatever their other fields.
 */
package app.health

class ActivityRecord2(
    val timestamp: Long,
    val endTime: Long,
    val intensity: Int,
    val active: Boolean
) : Comparable<ActivityRecord2> {

    fun compareByTimestamp(other: ActivityRecord2): Int {

        return if (this.timestamp < other.timestamp)
            -1
        else if (this.timestamp > other.timestamp)
            1
        else 0
    }

    override operator fun compareTo(other: ActivityRecord2) = compareByTimestamp(other)


}
