/*
 * Holds one time-stamped set of workout readings and turns lists of them into the per-metric
 * sample types of the health library. A zero field means no reading, and power starts at -1
 * instead. mergeWith overlays only the positive fields of another reading onto this one. The
 * companion converters walk a list in its given order and skip items whose metric is not above
 * zero: heart rate, speed and power become point samples at start_time, while cadence and distance
 * become intervals from the previous kept time stamp to the item's start_time. Each converter
 * returns null for a null list and an empty list when no item qualifies.
 */
package nl.tornebex.healthsync.data

import android.content.Context
import app.health.HeartRateData
import app.health.MeasurementRecord
import app.health.PointRecord
import app.health.SensorSample
import app.health.SourcedMeasurement2

class LiveData (var start_time: Long) {
    var segment = 1
    var calorie = 0f
    var distance = 0f
    var heart_rate = 0f
    var cadence = 0f
    var count = 0
    /**
     * Starts at -1 rather than 0; mergeWith and toPowerSamples only use values above zero, so both
     * -1 and 0 count as no power.
     */
    var power = -1f
    var speed = 0f

    /**
     * Sets heart_rate after the primary constructor has run, leaving the other readings at their
     * defaults.
     */
    constructor(start_time_: Long, heart_rate_: Float): this(start_time_) {
        heart_rate = heart_rate_
    }

    /**
     * Returns a new object with the same start_time, calorie, distance, heart rate, cadence,
     * count, power and speed, so either one can then change without affecting the other.
     */
    fun copy(): LiveData {
        val copy = LiveData(start_time)
        copy.calorie = this.calorie
        copy.distance = this.distance
        copy.heart_rate = this.heart_rate
        copy.cadence = this.cadence
        copy.count = this.count
        copy.power = this.power
        copy.speed = this.speed
        return copy
    }

    /**
     * Each field is taken only when the incoming value is above zero, so a missing reading never
     * wipes a present one. Example: this has hr 120 and cad 80, incoming has hr 0 and cad 85; the
     * result is hr 120 and cad 85. A null argument leaves this unchanged, and start_time and
     * segment are never touched.
     */
    fun mergeWith(livedata: LiveData?) {
        if (livedata != null) {
            if (livedata.calorie > 0) {
                calorie = livedata.calorie
            }
            if (livedata.distance > 0) {
                distance = livedata.distance
            }
            if (livedata.heart_rate > 0) {
                heart_rate = livedata.heart_rate
            }
            if (livedata.cadence > 0) {
                cadence = livedata.cadence
            }
            if (livedata.count > 0) {
                count = livedata.count
            }
            if (livedata.power > 0) {
                power = livedata.power
            }
            if (livedata.speed > 0) {
                speed = livedata.speed
            }
        }
    }

    override fun toString(): String {
        return "starttime: $start_time segment: $segment cal: $calorie dist: $distance hr: $heart_rate" +
                " cad: $cadence count: $count power: $power speed: $speed"
    }

    companion object {

        /**
         * One sample per item with a positive heart rate, at that item's start_time; toInt()
         * truncates, so 72.9 becomes 72.
         */
        fun toHeartRateSamples(liveData: List<LiveData>?): List<HeartRateData>? {
            if (liveData == null) {
                return null
            }
            val samples: MutableList<HeartRateData> = mutableListOf()
            for (live_item in liveData) {
                if (live_item.heart_rate > 0) {
                    samples.add(
                        HeartRateData(live_item.start_time, live_item.heart_rate.toInt())
                    )
                }
            }
            return samples
        }

        fun toCadenceSamples(liveData: List<LiveData>?): List<SensorSample>? {
            if (liveData == null) {
                return null
            }
            val samples: MutableList<SensorSample> = mutableListOf()
            // each sample spans from the previous time stamp to the start time of the current item
            var last_time_stamp= 0L
            for (live_item in liveData) {
                // The first item only opens the first interval, even when it has cadence. Example:
                // items at 1000 (cad 80), 2000 (cad 0) and 3000 (cad 90) give one sample, 1000 to
                // 3000 at 90. The 2000 item is skipped without moving the start.
                if (live_item.cadence > 0 && last_time_stamp > 0) {
                    samples.add(
                        SensorSample(
                            last_time_stamp, live_item.start_time, live_item.cadence
                        )
                    )
                    last_time_stamp = live_item.start_time
                } else if (last_time_stamp == 0L) {
                    last_time_stamp = live_item.start_time
                }
            }
            return samples
        }

        /**
         * Uses the same interval rule as toCadenceSamples, but the first interval can start at
         * workout_start_time. With the default 0, the first item only sets the start. Example:
         * workout_start_time 500 and an item at 1000 with distance 12 give a sample from 500 to
         * 1000 of 12.
         */
        fun toDistanceSamples(liveData: List<LiveData>?, workout_start_time: Long= 0L,
                              context: Context? = null): List<SourcedMeasurement2>? {
            if (liveData == null) {
                return null
            }
            var samples: MutableList<SourcedMeasurement2> = mutableListOf()
            var last_time_stamp= workout_start_time
            for (live_item in liveData) {
                if (live_item.distance > 0 && last_time_stamp > 0) {
                    samples.add(
                        SourcedMeasurement2(
                            last_time_stamp, live_item.start_time, live_item.distance
                        )
                    )
                    last_time_stamp = live_item.start_time
                } else if (last_time_stamp == 0L) {
                    last_time_stamp = live_item.start_time
                }
            }
            return samples
        }

        /**
         * Point samples at start_time, only for items whose speed is above zero.
         */
        fun toSpeedSamples(liveData: List<LiveData>?): List<MeasurementRecord>? {
            if (liveData == null) {
                return null
            }
            val samples: MutableList<MeasurementRecord> = mutableListOf()
            for (live_item in liveData) {
                if (live_item.speed > 0) {
                    samples.add(
                        MeasurementRecord(
                            live_item.start_time, live_item.speed
                        )
                    )
                }
            }
            return samples
        }

        /**
         * The -1 default and 0 are both left out, because only power above zero is kept.
         */
        fun toPowerSamples(liveData: List<LiveData>?): List<PointRecord>? {
            if (liveData == null) {
                return null
            }
            val samples: MutableList<PointRecord> = mutableListOf()
            for (live_item in liveData) {
                if (live_item.power > 0) {
                    samples.add(
                        PointRecord(
                            live_item.start_time, live_item.power
                        )
                    )
                }
            }
            return samples
        }
    }
}
