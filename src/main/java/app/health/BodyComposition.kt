/*
 * Holds one body-composition reading: a timestamp, a zone offset, weight, height and body fat
 * percent, plus further metrics that start at zero. The four constructors each take a larger set
 * of metrics, and any metric a constructor does not take keeps its zero default. compareTo orders
 * readings by timestamp alone, so lists of readings sort chronologically. The companion's
 * findLatestTimestamp scans such a list for its newest reading.
 */
package app.health

import java.time.OffsetDateTime
import java.time.ZoneOffset

class BodyComposition : Comparable<BodyComposition> {

    // log note
    var note = ""

    /**
     * timestamp
     */
    val timestamp: Long

    var weight: Float
    var height: Float
    var bodyFatPerc: Float
    /**
     * These metrics start at zero, and only the constructors that take them overwrite them, so a
     * reading built with fewer arguments reports 0 for the rest.
     */
    var bodyFatMass = 0f
    var fatFreePerc = 0f
    var fatFreeMass = 0f
    var skeletalMusclePerc = 0f
    var skeletalMuscleMass = 0f
    var bodyWater = 0f
    var boneMass = 0f
    var muscleMassPerc = 0f
    var proteinPerc = 0f
    /**
     * basal metabolism
     */
    var bmr = 0
    var visceralFatIndex = 0f
    var boneDensity = 0f

    /**
     * Set once per instance; when the caller passes no offset, it is the JVM's offset at the
     * moment of construction, not the offset in force at timestamp.
     */
    val offset: ZoneOffset

    /**
     * Shortest form: only weight, height and body fat percent are set, and every other metric
     * stays 0.
     */
    constructor(
        timestamp: Long,
        weight: Float,
        height: Float,
        bodyFatPerc: Float,
        aZoneOffset: ZoneOffset = OffsetDateTime.now().offset!!
    ) {
        this.timestamp = timestamp
        this.weight = weight
        this.height = height
        this.bodyFatPerc = bodyFatPerc
        offset = aZoneOffset
    }

    /**
     * Sets the fat, fat-free, skeletal muscle, body water, muscle mass and bmr values;
     * proteinPerc, boneMass, boneDensity and visceralFatIndex stay 0.
     */
    constructor(
        timestamp: Long,
        weight: Float,
        height: Float,
        bodyFatPerc: Float,
        bodyFatMass: Float,
        fatFreePerc: Float,
        fatFreeMass: Float,
        skeletalMusclePerc: Float,
        skeletalMuscleMass: Float,
        bodyWater: Float,
        muscleMassPerc: Float,
        bmr: Int,
        aZoneOffset: ZoneOffset = OffsetDateTime.now().offset!!
    ) {
        this.timestamp = timestamp
        this.weight = weight
        this.height = height
        this.bodyFatPerc = bodyFatPerc
        this.bodyFatMass = bodyFatMass
        this.fatFreePerc = fatFreePerc
        this.fatFreeMass = fatFreeMass
        this.skeletalMusclePerc = skeletalMusclePerc
        this.skeletalMuscleMass = skeletalMuscleMass
        this.bodyWater = bodyWater
        this.muscleMassPerc = muscleMassPerc
        this.bmr = bmr
        offset = aZoneOffset
    }

    /**
     * Same as the previous constructor plus proteinPerc; bone and visceral values stay 0.
     */
    constructor(
        timestamp: Long,
        weight: Float,
        height: Float,
        bodyFatPerc: Float,
        bodyFatMass: Float,
        fatFreePerc: Float,
        fatFreeMass: Float,
        skeletalMusclePerc: Float,
        skeletalMuscleMass: Float,
        bodyWater: Float,
        muscleMassPerc: Float,
        proteinPerc: Float,
        bmr: Int,
        aZoneOffset: ZoneOffset = OffsetDateTime.now().offset!!
    ) {
        this.timestamp = timestamp
        this.weight = weight
        this.height = height
        this.bodyFatPerc = bodyFatPerc
        this.bodyFatMass = bodyFatMass
        this.fatFreePerc = fatFreePerc
        this.fatFreeMass = fatFreeMass
        this.skeletalMusclePerc = skeletalMusclePerc
        this.skeletalMuscleMass = skeletalMuscleMass
        this.bodyWater = bodyWater
        this.muscleMassPerc = muscleMassPerc
        this.proteinPerc = proteinPerc
        this.bmr = bmr
        offset = aZoneOffset
    }

    /**
     * Full form; positional callers must follow this parameter order (boneMass after bodyWater,
     * boneDensity before visceralFatIndex, bmr last before the offset), even though the
     * assignments below run in a different order.
     */
    constructor(
        timestamp: Long,
        weight: Float,
        height: Float,
        bodyFatPerc: Float,
        bodyFatMass: Float,
        fatFreePerc: Float,
        fatFreeMass: Float,
        skeletalMusclePerc: Float,
        skeletalMuscleMass: Float,
        bodyWater: Float,
        boneMass: Float,
        muscleMassPerc: Float,
        proteinPerc: Float,
        boneDensity: Float,
        visceralFatIndex: Float,
        bmr: Int,
        aZoneOffset: ZoneOffset = OffsetDateTime.now().offset!!
    ) {
        this.timestamp = timestamp
        this.weight = weight
        this.height = height
        this.bodyFatPerc = bodyFatPerc
        this.bodyFatMass = bodyFatMass
        this.fatFreePerc = fatFreePerc
        this.fatFreeMass = fatFreeMass
        this.skeletalMusclePerc = skeletalMusclePerc
        this.skeletalMuscleMass = skeletalMuscleMass
        this.bodyWater = bodyWater
        this.boneMass = boneMass
        this.muscleMassPerc = muscleMassPerc
        this.proteinPerc = proteinPerc
        this.visceralFatIndex = visceralFatIndex
        this.boneDensity = boneDensity
        this.bmr = bmr
        offset = aZoneOffset
    }

    /**
     * implementation of comparable on timestamp
     */
    override fun compareTo(other: BodyComposition): Int {

        // Uses < and > instead of subtracting, so two Long timestamps far apart cannot overflow
        // the Int result; equal timestamps fall through to 0.
        try {
            if (timestamp < other.timestamp) {
                return -1
            } else if (timestamp > other.timestamp) {
                return 1
            }
        } catch (castException: ClassCastException) {
        }

        return 0
    }

    /**
     * stringify
     */
    override fun toString(): String {
        // Reports only the core metrics; note, timestamp, offset, proteinPerc, boneMass,
        // boneDensity and visceralFatIndex are not included.
        return "weight: $weight height $height bodyfatperc $bodyFatPerc bodyfatmass $bodyFatMass " +
                "fatfreeperc $fatFreePerc fatfreemass $fatFreeMass " +
                "skeletmuscleperc $skeletalMusclePerc skeletmusclemass $skeletalMuscleMass " +
                "bodywater $bodyWater musclemassperc $muscleMassPerc bmr $bmr"
    }
    companion object {

        /**
         * find the timestamp of the most recent weight reading in the list
         * @param weightDataList list of body composition readings
         * @return timestamp
         */
        fun findLatestTimestamp(weightDataList: List<BodyComposition>): Long {

            // Starting from 0L means an empty list returns 0, and a list whose timestamps are all
            // zero or negative also returns 0; for timestamps [500, 200] the loop keeps 500.
            var latest = 0L
            for(data in weightDataList) {
                if (latest < data.timestamp) {
                    latest = data.timestamp
                }
            }

            return latest
        }
    }
}
