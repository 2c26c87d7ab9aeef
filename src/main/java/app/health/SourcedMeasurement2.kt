/*
 * Holds a value over a time span plus the app it came from, which defaults to empty. Value can
 * change after construction, and sorting uses startTime alone, ignoring endTime and source.
 */
package app.health

// other sensor measurement with the app it came from
class SourcedMeasurement2(val startTime: Long, val endTime: Long, var value: Float, val sourceApp:String="") : Comparable<SourcedMeasurement2>{
    fun compareByStartTime(other: SourcedMeasurement2): Int {
        try {
            if (startTime < other.startTime) return -1
            if (startTime > other.startTime) return 1
        } catch (e: ClassCastException) {
        }
        return 0
    }
    override fun compareTo(other: SourcedMeasurement2): Int {
        return compareByStartTime(other)
    }
}
