package nl.tornebex.healthsync.util

import app.health.MeasurementRecord
import kotlin.comparisons.compareValues

/**
 * Orders measurement records by timestamp only. Equal timestamps compare as equal.
 */
class MeasurementRecordComparator : Comparator<MeasurementRecord> {
    override fun compare(a: MeasurementRecord, b: MeasurementRecord): Int {
        return compareValues(a.timestamp, b.timestamp)
    }
}
