package nl.tornebex.healthsync.util

import app.health.HeartRateData
import app.health.HrvData
import app.health.IntervalRecord
import app.health.SourcedReading
import app.health.StepRecord

/**
 * The records of one Withings intraday series, each list sorted by time: steps, heart rate,
 * oxygen saturation, heart rate variability and calories.
 */
class IntradayData(
    val first: List<StepRecord>,
    val second: List<HeartRateData>,
    val third: List<IntervalRecord>,
    val fourth: List<HrvData>,
    val fifth: List<SourcedReading>
)
