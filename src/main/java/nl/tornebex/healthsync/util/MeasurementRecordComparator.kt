package nl.tornebex.healthsync.util

import app.health.MeasurementRecord
import comparison.ComparisonUtil

/**
 * Orders measurement records by timestamp only. Equal timestamps compare as equal.
 */
class MeasurementRecordComparator : Comparator<MeasurementRecord> {
    override fun compare(a: MeasurementRecord, b: MeasurementRecord): Int {
        return ComparisonUtil.compareTimes(a.timestamp, b.timestamp)
    }
}
