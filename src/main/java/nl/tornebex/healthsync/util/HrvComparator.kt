package nl.tornebex.healthsync.util

import health.HrvData
import comparison.ComparisonUtil

class HrvComparator : Comparator<HrvData> {
    override fun compare(a: HrvData, b: HrvData): Int {
        return ComparisonUtil.compareTimes(a.timestamp, b.timestamp)
    }
}
