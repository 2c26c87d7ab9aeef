package nl.tornebex.healthsync.util

import app.health.SensorSample
import kotlin.comparisons.compareValues

/**
 * Orders SensorSample items by startTime ascending, and samples with equal start times compare as
 * zero.
 */
class SensorSampleComparator : Comparator<SensorSample> {
    override fun compare(a: SensorSample, b: SensorSample): Int {
        return compareValues(a.startTime, b.startTime)
    }
}
