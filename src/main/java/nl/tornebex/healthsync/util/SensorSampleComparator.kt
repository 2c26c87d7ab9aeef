package nl.tornebex.healthsync.util

import app.health.SensorSample
import comparison.ComparisonUtil

/**
 * Orders sensor samples by startTime only. Sample values never break ties.
 */
class SensorSampleComparator : Comparator<SensorSample> {
    override fun compare(a: SensorSample, b: SensorSample): Int {
        return ComparisonUtil.compareTimes(a.startTime, b.startTime)
    }
}
