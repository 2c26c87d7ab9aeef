package nl.tornebex.healthsync.util

import app.health.SourcedMeasurement2
import kotlin.comparisons.compareValues

/**
 * Orders SourcedMeasurement2 values by startTime, returning negative when the first starts earlier
 * and positive when it starts later.
 */
class SourcedMeasurementComparator : Comparator<SourcedMeasurement2> {
    override fun compare(a: SourcedMeasurement2, b: SourcedMeasurement2): Int {
        return compareValues(a.startTime, b.startTime)
    }
}
