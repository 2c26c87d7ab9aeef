package nl.tornebex.healthsync.util

import comparison.ComparisonUtil
import nl.tornebex.healthsync.data.TemperatureData

class TemperatureComparator : Comparator<TemperatureData> {
    override fun compare(temp1: TemperatureData, temp2: TemperatureData): Int {
        return ComparisonUtil.compareTimes(temp1.timestamp, temp2.timestamp)
    }
}
