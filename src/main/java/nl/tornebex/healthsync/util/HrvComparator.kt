package nl.tornebex.healthsync.util

import app.health.HrvData
import kotlin.comparisons.compareValues

class HrvComparator : Comparator<HrvData> {
    override fun compare(a: HrvData, b: HrvData): Int {
        return compareValues(a.timestamp, b.timestamp)
    }
}
