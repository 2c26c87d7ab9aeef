package nl.tornebex.healthsync.util

import app.health.HeartRateData
import comparison.ComparisonUtil

class HeartRateSecondComparator : Comparator<HeartRateData> {
    override fun compare(a: HeartRateData, b: HeartRateData): Int {
        return ComparisonUtil.compareTimes(a.timestamp, b.timestamp)
    }
}
