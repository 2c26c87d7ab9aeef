/*
 * Holds a numeric measurement over a time span with unit, metric type and kind codes. It sorts by
 * start timestamp alone, so equal starts compare as 0 whatever their endTime.
 */
package app.health

class MetricData(
    val timestamp: Long,
    val endTime: Long,
    val value: Float,
    private val unit: Int,
    private val metricType: Float,
    val kind: Int,
) : Comparable<MetricData> {
    fun compareByTimestamp(other: MetricData): Int {
        try {
            if (timestamp < other.timestamp) return -1
            if (timestamp > other.timestamp) return 1
        } catch (e: ClassCastException) {
        }
        return 0
    }

    override fun compareTo(other: MetricData): Int {
        return compareByTimestamp(other)
    }
}
