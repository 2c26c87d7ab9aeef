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
    val steps: List<StepRecord>,
    val heartRate: List<HeartRateData>,
    val oxygenSaturation: List<IntervalRecord>,
    val hrv: List<HrvData>,
    val calories: List<SourcedReading>
)
