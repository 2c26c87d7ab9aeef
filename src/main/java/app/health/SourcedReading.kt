/*
 * Pairs a mutable value and time span with its source app. compareTo orders by startTime only, so
 * readings sharing a start compare as 0.
 */
package app.health

// sensor reading with the app it came from
class SourcedReading (val startTime: Long, val endTime: Long, var value: Float, val sourceApp:String="") : Comparable<SourcedReading> {

    fun compareByStartTime(other: SourcedReading): Int {
        try {
            if (startTime < other.startTime) return -1
            if (startTime > other.startTime) return 1
        } catch (e: ClassCastException) {
        }
        return 0
    }

    override fun compareTo(other: SourcedReading): Int {
        return compareByStartTime(other)
    }
}
