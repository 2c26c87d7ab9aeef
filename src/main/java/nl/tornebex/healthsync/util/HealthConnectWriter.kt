/*
 * Moves health data from the app's sources into Health Connect, reads it back, and exports chosen
 * Health Connect types to Google Drive CSVs. Each public write drops unusable readings, builds
 * Health Connect records whose client ids come from metadata(), and passes them with the readings'
 * times to write(). write() starts the hand-written suspending chain writeBatchAlt, writeBatch and
 * writeBatchRetry, in which each link resumes through its own continuation frame, driven by
 * resumeState. Reads page through readRecords. runSync combines them with the per-type export
 * preferences and the last-export time stored in preferences. The exportReadFailed field, shared
 * by runSync and readAll during a pass, decides whether that time moves forward.
 */
package nl.tornebex.healthsync.util

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import app.health.SourcedMeasurement2
import app.health.SourcedReading
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.Vo2MaxRecord
import app.health.DistanceRecord2
import app.health.TimestampedSample
import androidx.health.connect.client.records.BodyTemperatureMeasurementLocation
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Temperature
import androidx.preference.PreferenceManager
import app.health.SessionSummary
import com.garmin.fit.Sport
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.data.TemperatureData
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.HydrationRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.BloodGlucose
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.health.connect.client.units.Percentage
import androidx.health.connect.client.units.Pressure
import app.health.BloodPressure
import app.health.BloodSugarData
import app.health.BodyComposition
import app.health.HeartRateData
import app.health.HrvData
import app.health.IntervalRecord
import app.health.RestingHeartRateData
import app.health.SleepSession
import app.health.SleepStage
import app.health.SourcedMeasurement
import app.health.StepRecord
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.reflect.KClass
import kotlinx.coroutines.delay

// Writes to and reads from Health Connect for one context. Each write takes the source's own records, turns them
// into Health Connect records and inserts them. A record's client id is made of its source, type and start time,
// so writing the same reading again replaces it instead of adding a copy. With overwrite, the records that this
// app wrote earlier from the same source, of that type and in the written period, are deleted first, so readings
// the source no longer has go away too; other sources' records stay.
class HealthConnectWriter(private val context: Context) {

    // Whether Health Connect on this device offers the feature (HealthConnectFeatures.FEATURE_*).
    fun isFeatureAvailable(feature: Int): Boolean {
        // Checked first because HealthConnectClient.getOrCreate throws when Health Connect is
        // missing or must be updated.
        if (HealthConnectClient.getSdkStatus(context) != HealthConnectClient.SDK_AVAILABLE) {
            return false
        }
        // Only FEATURE_STATUS_AVAILABLE counts; an unavailable status gives false.
        return HealthConnectClient.getOrCreate(context).features.getFeatureStatus(feature) ==
            HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
    }

    /**
     * The same as isFeatureAvailable; no setting of the user is consulted.
     */
    fun isEnabled(feature: Int): Boolean = isFeatureAvailable(feature)

    /***********************************************************************************************
                                       Permissions
     ***********************************************************************************************/

    // The Health Connect permissions for the data types the app moves: read and/or write, and with optional the
    // background and history reads.
    fun buildPermissionSet(read: Boolean, write: Boolean, optional: Boolean): Set<String> {
        val permissions = mutableSetOf<String>()
        // One read and one write permission per type in dataTypes. With read, write and optional
        // all true, its 19 types give 38 permissions plus the 2 optional ones, 40 in all.
        for (type in dataTypes) {
            if (read) permissions.add(HealthPermission.getReadPermission(type))
            if (write) permissions.add(HealthPermission.getWritePermission(type))
        }
        if (optional) permissions.addAll(optionalPermissions)
        return permissions
    }

    // An optional permission that the user left ungranted while granting others is not asked for again.
    fun filterOptional(granted: Set<String>, required: Set<String>): Set<String> =
        required.filter { it !in optionalPermissions || it in granted }.toSet()

    // The selected permissions that Health Connect still knows, less optional ones left ungranted.
    fun filterOrphanPermissions(granted: Set<String>, selected: Set<String>): Set<String> =
        filterOptional(granted, selected)

    // Whether Health Connect answers, whether every permission the app asks for is granted (optional ones the user
    // left ungranted aside), and which are missing.
    suspend fun checkPermissions(): Triple<Boolean, Boolean, String> {
        // Without an available SDK the client cannot be created, so the first value reports that
        // Health Connect did not answer.
        if (HealthConnectClient.getSdkStatus(context) != HealthConnectClient.SDK_AVAILABLE) {
            return Triple(false, false, "Health Connect not available")
        }
        return try {
            val granted = HealthConnectClient.getOrCreate(context).permissionController.getGrantedPermissions()
            // Optional permissions are removed from the request when ungranted and subtracted when
            // granted, so they never appear among the missing ones.
            val missing = filterOptional(granted, buildPermissionSet(true, true, true)) - granted
            // Missing permissions are listed by the part after their last dot. A missing
            // android.permission.health.WRITE_STEPS shows as "WRITE_STEPS".
            Triple(true, missing.isEmpty(), missing.joinToString(", ") { it.substringAfterLast('.') })
        } catch (e: Exception) {
            // An exception from the permission controller is reported as Health Connect not
            // answering, with the exception text as the third value.
            Triple(false, false, e.toString())
        }
    }

    /***********************************************************************************************
                                       Writes
     ***********************************************************************************************/

    suspend fun writeSteps(client: HealthConnectClient, steps: List<StepRecord>, endTime: Long?,
                           overwrite: Boolean = false, source: String? = null, sourceName: String? = null,
                           origin: String? = null): Long {
        // The source used for readings that have none of their own: source if given, else
        // sourceName, else origin. With all three null, the client id falls back to the app's
        // package name.
        val from = source ?: sourceName ?: origin
        // Blocks with no steps or no length are dropped.
        val records = steps.filter { it.steps > 0 && it.endTime > it.timestamp }.map {
            // Start and end both use the reading's own zoneOffset.
            StepsRecord(Instant.ofEpochMilli(it.timestamp), it.zoneOffset, Instant.ofEpochMilli(it.endTime),
                it.zoneOffset, it.steps.toLong(), metadata(it.source ?: from, "steps", it.timestamp))
        }
        // The times include the readings that were dropped, so an overwrite period still covers
        // every reading passed in.
        return write(client, StepsRecord::class, records, steps.flatMap { listOf(it.timestamp, it.endTime) }, endTime,
            overwrite)
    }

    suspend fun writeCalories(client: HealthConnectClient, calories: List<SourcedReading>, endTime: Long?, overwrite: Boolean): Long {
        // Every record gets the zone offset in force now, not the one at the reading's time.
        val offset = OffsetDateTime.now().offset
        val records = calories.filter { it.value > 0f && it.endTime > it.startTime }.map {
            // An empty sourceApp becomes null, so the client id falls back to the app's package
            // name.
            ActiveCaloriesBurnedRecord(Instant.ofEpochMilli(it.startTime), offset, Instant.ofEpochMilli(it.endTime), offset,
                Energy.kilocalories(it.value.toDouble()), metadata(it.sourceApp.ifEmpty { null }, "calories", it.startTime))
        }
        return write(client, ActiveCaloriesBurnedRecord::class, records, calories.flatMap { listOf(it.startTime, it.endTime) }, endTime, overwrite)
    }

    suspend fun writeDistance(client: HealthConnectClient, distances: List<SourcedMeasurement2>, endTime: Long?, overwrite: Boolean): Long {
        val offset = OffsetDateTime.now().offset
        // Distances must be positive and span a positive interval; the value is in meters.
        val records = distances.filter { it.value > 0f && it.endTime > it.startTime }.map {
            DistanceRecord(Instant.ofEpochMilli(it.startTime), offset, Instant.ofEpochMilli(it.endTime), offset,
                Length.meters(it.value.toDouble()), metadata(it.sourceApp.ifEmpty { null }, "distance", it.startTime))
        }
        return write(client, DistanceRecord::class, records, distances.flatMap { listOf(it.startTime, it.endTime) }, endTime, overwrite)
    }

    // A day's step count from a source that gives totals only, as one block from startTime to endTime.
    suspend fun writeSteps(client: HealthConnectClient, steps: Int, startTime: Long, endTime: Long,
                           sourceApp: String? = null): Long =
        writeSteps(client, listOf(StepRecord(startTime, endTime, steps, sourceApp)), null, false)

    /**
     * Same as the single-block writeSteps, with the source passed as sourceName. Zero steps write
     * nothing and return 0.
     */
    suspend fun insertSteps(client: HealthConnectClient, steps: Int, startTime: Long, endTime: Long,
                            sourceName: String? = null): Long =
        writeSteps(client, steps, startTime, endTime, sourceApp = sourceName)

    suspend fun writeWeights(client: HealthConnectClient, weights: List<BodyComposition>, offset: ZoneOffset?,
                             overwrite: Boolean): Long {
        val records = mutableListOf<Record>()
        for (it in weights) {
            val time = Instant.ofEpochMilli(it.timestamp)
            // An offset passed by the caller wins over the one stored with the reading.
            val zone = offset ?: it.offset
            // One reading may give up to three records, weight, body fat and height, each only
            // when its value is above 0.
            if (it.weight > 0f) records.add(WeightRecord(time, zone, Mass.kilograms(it.weight.toDouble()),
                metadata(null, "weight", it.timestamp)))
            if (it.bodyFatPerc > 0f) records.add(BodyFatRecord(time, zone, Percentage(it.bodyFatPerc.toDouble()),
                metadata(null, "body_fat", it.timestamp)))
            // Height is stored in centimeters, so 180 becomes 1.80 m.
            if (it.height > 0f) records.add(HeightRecord(time, zone, Length.meters(it.height / 100.0),
                metadata(null, "height", it.timestamp)))
        }
        // All three record types go in one write, logged as WeightRecord. With overwrite,
        // writeBatchAlt clears each record class found in the list, so body fat and height are
        // replaced as well. The client ids use the app's package name as source.
        return write(client, WeightRecord::class, records, weights.map { it.timestamp }, null, overwrite)
    }

    suspend fun writeSleepSessions(client: HealthConnectClient, sessions: List<SleepSession>, endTime: Long?,
                                   overwrite: Boolean): Long {
        val records = sessions.filter { it.endTime > it.startTime }.map { session ->
            val offset = OffsetDateTime.now().offset
            // Stages are kept only inside their session and with a positive length, sorted by
            // start. A session with null stages gets none.
            val stages = (session.sleepStages ?: emptyList())
                .filter { it.startTime >= session.startTime && it.endTime <= session.endTime && it.endTime > it.startTime }
                .sortedBy { it.startTime }
                .map { SleepSessionRecord.Stage(Instant.ofEpochMilli(it.startTime), Instant.ofEpochMilli(it.endTime), stageType(it)) }
            // The session's tag becomes the title, and empty notes are stored as no notes.
            SleepSessionRecord(Instant.ofEpochMilli(session.startTime), offset, Instant.ofEpochMilli(session.endTime),
                offset, metadata(session.source, "sleep", session.startTime), session.tag, session.notes.ifEmpty { null },
                stages)
        }
        return write(client, SleepSessionRecord::class, records, sessions.flatMap { listOf(it.startTime, it.endTime) },
            endTime, overwrite)
    }

    suspend fun writeHeartRates(client: HealthConnectClient, heartRates: List<HeartRateData>, endTime: Long?,
                                overwrite: Boolean): Long {
        // Readings outside 1 to 300 bpm are dropped.
        val records = heartRates.filter { it.bpm in 1..300 }.map {
            // A reading without length gets one second, because the record's end must follow its
            // start. Timestamp 1000 with endTime 1000 gives end 2000.
            val end = maxOf(it.endTime, it.timestamp + 1000L)
            // Each reading becomes its own record with a single sample at its start.
            HeartRateRecord(Instant.ofEpochMilli(it.timestamp), it.offset, Instant.ofEpochMilli(end), it.offset,
                listOf(HeartRateRecord.Sample(Instant.ofEpochMilli(it.timestamp), it.bpm.toLong())),
                metadata(it.source, "heart_rate", it.timestamp))
        }
        return write(client, HeartRateRecord::class, records, heartRates.flatMap { listOf(it.timestamp, it.endTime) },
            endTime, overwrite)
    }

    /**
     * Same as writeHeartRates.
     */
    suspend fun writeHeartRate(client: HealthConnectClient, heartRates: List<HeartRateData>, endTime: Long?,
                               overwrite: Boolean): Long = writeHeartRates(client, heartRates, endTime, overwrite)

    suspend fun writeRestingHeartRates(client: HealthConnectClient, heartRates: List<RestingHeartRateData>,
                                       endTime: Long?, overwrite: Boolean): Long {
        // Zero and negative values are dropped; each remaining value becomes a record at its
        // timestamp.
        val records = heartRates.filter { it.bpm > 0 }.map {
            RestingHeartRateRecord(Instant.ofEpochMilli(it.timestamp), it.offset, it.bpm.toLong(),
                metadata(it.source, "resting_heart_rate", it.timestamp))
        }
        return write(client, RestingHeartRateRecord::class, records, heartRates.map { it.timestamp }, endTime, overwrite)
    }

    /**
     * Writes one resting heart rate without overwrite.
     */
    suspend fun insertRestingHeartRate(client: HealthConnectClient, heartRate: RestingHeartRateData, endTime: Long?): Long =
        writeRestingHeartRates(client, listOf(heartRate), endTime, false)

    suspend fun writeHrv(client: HealthConnectClient, hrv: List<HrvData>, endTime: Long?, overwrite: Boolean): Long {
        // RMSSD values at or below 0 are dropped; the record holds the value in milliseconds.
        val records = hrv.filter { it.value > 0f }.map {
            HeartRateVariabilityRmssdRecord(Instant.ofEpochMilli(it.timestamp), it.offset, it.value.toDouble(),
                metadata(null, "hrv", it.timestamp))
        }
        return write(client, HeartRateVariabilityRmssdRecord::class, records, hrv.map { it.timestamp }, endTime, overwrite)
    }

    suspend fun writeOxygenSaturation(client: HealthConnectClient, readings: List<IntervalRecord>, endTime: Long?,
                                      overwrite: Boolean): Long {
        // Only values above 0 and up to 100 percent are written.
        val records = readings.filter { it.value > 0f && it.value <= 100f }.map {
            // The reading is written at its start; its end is not used.
            OxygenSaturationRecord(Instant.ofEpochMilli(it.startTime), it.zoneOffset, Percentage(it.value.toDouble()),
                metadata(null, "oxygen_saturation", it.startTime))
        }
        return write(client, OxygenSaturationRecord::class, records, readings.map { it.startTime }, endTime, overwrite)
    }

    suspend fun writeBloodPressures(client: HealthConnectClient, pressures: List<BloodPressure>, offset: ZoneOffset?,
                                    overwrite: Boolean): Long {
        // Systolic must exceed diastolic and diastolic must be positive. 120/80 is written, while
        // 80/120 and 120/0 are dropped.
        val records = pressures.filter { it.systolic > it.diastolic && it.diastolic > 0f }.map {
            BloodPressureRecord(Instant.ofEpochMilli(it.timestamp), offset ?: it.offset,
                metadata(null, "blood_pressure", it.timestamp), Pressure.millimetersOfMercury(it.systolic.toDouble()),
                Pressure.millimetersOfMercury(it.diastolic.toDouble()),
                BloodPressureRecord.BODY_POSITION_UNKNOWN, BloodPressureRecord.MEASUREMENT_LOCATION_UNKNOWN)
        }
        // Without an endTime, the overwrite period ends one millisecond after the last reading.
        return write(client, BloodPressureRecord::class, records, pressures.map { it.timestamp }, null, overwrite)
    }

    // Glucose in mmol/L.
    suspend fun writeBloodSugarData(client: HealthConnectClient, readings: List<BloodSugarData>, offset: ZoneOffset?,
                                    overwrite: Boolean): Long {
        // Readings with no glucose value are dropped.
        val records = readings.filter { it.glucose > 0f }.map {
            // The meal type passed is 0, with unknown specimen source and relation to meal.
            BloodGlucoseRecord(Instant.ofEpochMilli(it.timestamp), offset ?: it.offset,
                metadata(null, "blood_glucose", it.timestamp), BloodGlucose.millimolesPerLiter(it.glucose.toDouble()),
                BloodGlucoseRecord.SPECIMEN_SOURCE_UNKNOWN, 0, BloodGlucoseRecord.RELATION_TO_MEAL_UNKNOWN)
        }
        return write(client, BloodGlucoseRecord::class, records, readings.map { it.timestamp }, null, overwrite)
    }

    /**
     * writeBloodSugar, writeBloodSugars and writeBloodGlucose all forward to writeBloodSugarData
     * unchanged.
     */
    suspend fun writeBloodSugar(client: HealthConnectClient, readings: List<BloodSugarData>, offset: ZoneOffset?,
                                overwrite: Boolean): Long = writeBloodSugarData(client, readings, offset, overwrite)

    suspend fun writeBloodSugars(client: HealthConnectClient, readings: List<BloodSugarData>, offset: ZoneOffset?,
                                 overwrite: Boolean): Long = writeBloodSugarData(client, readings, offset, overwrite)

    suspend fun writeBloodGlucose(client: HealthConnectClient, readings: List<BloodSugarData>, offset: ZoneOffset?,
                                  overwrite: Boolean): Long = writeBloodSugarData(client, readings, offset, overwrite)

    // A source's body measurements (e.g. Polar's physical information): the same records as writeWeights.
    suspend fun writeRecords(client: HealthConnectClient, weights: List<BodyComposition>, offset: ZoneOffset?,
                             overwrite: Boolean): Long = writeWeights(client, weights, offset, overwrite)

    // Distances walked per step sample (Polar's distance from steps), as writeDistance.
    suspend fun writeRecords(client: HealthConnectClient, distances: List<SourcedMeasurement2>, endTime: Long?,
                             overwrite: Boolean): Long = writeDistance(client, distances, endTime, overwrite)

    /**
     * Same as writeSleepSessions.
     */
    suspend fun writeSleep(client: HealthConnectClient, sessions: List<SleepSession>, endTime: Long?,
                           overwrite: Boolean): Long = writeSleepSessions(client, sessions, endTime, overwrite)

    // SpO2 readings over an interval, written at their start like writeOxygenSaturation.
    suspend fun writeIntervals(client: HealthConnectClient?, readings: List<IntervalRecord>, endTime: Long?,
                               overwrite: Boolean): Long =
        if (client == null) 0L else writeOxygenSaturation(client, readings, endTime, overwrite)

    suspend fun writeTemperatures(client: HealthConnectClient, temperatures: List<TemperatureData>, endTime: Long?,
                                  overwrite: Boolean): Long {
        // Only readings marked valid with a temperature above 0 °C are written.
        val records = temperatures.filter { it.valid && it.temperature > 0f }.map {
            // The location is translated by temperatureLocation; locations it does not know are
            // written as unknown.
            BodyTemperatureRecord(Instant.ofEpochMilli(it.timestamp), it.zoneOffset,
                metadata(it.sourceApp.ifEmpty { null }, "temperature", it.timestamp),
                Temperature.celsius(it.temperature.toDouble()), temperatureLocation(it.location))
        }
        return write(client, BodyTemperatureRecord::class, records, temperatures.map { it.timestamp }, endTime, overwrite)
    }

    // Workouts as exercise sessions, with their distance and calories where the source has them.
    suspend fun writeWorkouts(client: HealthConnectClient, sessions: List<SessionSummary>, endTime: Long? = null,
                              overwrite: Boolean = false): Long {
        val records = mutableListOf<Record>()
        // Every record of the pass uses the zone offset in force now.
        val offset = OffsetDateTime.now().offset
        // Sessions without a positive length are skipped, together with their distance and
        // calories.
        for (it in sessions.filter { it.endTime > it.startTime }) {
            val start = Instant.ofEpochMilli(it.startTime)
            val end = Instant.ofEpochMilli(it.endTime)
            // The FIT sport is mapped to a Health Connect exercise type; the title and description
            // go along as given.
            records.add(ExerciseSessionRecord(start, offset, end, offset, metadata(it.sourceName, "exercise", it.startTime),
                exerciseType(it.sport), it.title, it.description))
            if (it.distance > 0f) records.add(DistanceRecord(start, offset, end, offset, Length.meters(it.distance.toDouble()),
                metadata(it.sourceName, "distance", it.startTime)))
            if (it.calories > 0f) records.add(ActiveCaloriesBurnedRecord(start, offset, end, offset,
                Energy.kilocalories(it.calories.toDouble()), metadata(it.sourceName, "calories", it.startTime)))
        }
        // Logged as ExerciseSessionRecord, but with overwrite the distance and calories records
        // are cleared too, since writeBatchAlt goes through each record class in the list.
        return write(client, ExerciseSessionRecord::class, records, sessions.flatMap { listOf(it.startTime, it.endTime) },
            endTime, overwrite)
    }

    /**
     * Same as writeWorkouts.
     */
    suspend fun writeActivities(client: HealthConnectClient, activities: List<SessionSummary>, endTime: Long?,
                                overwrite: Boolean): Long = writeWorkouts(client, activities, endTime, overwrite)

    // Breaths per minute (the readings carry the rate in their distance field).
    suspend fun writeRespiration(client: HealthConnectClient, rates: List<DistanceRecord2>, endTime: Long?,
                                 overwrite: Boolean): Long {
        // The rate travels in the distance field of DistanceRecord2, and rates of 0 or less are
        // dropped.
        val records = rates.filter { it.distance > 0.0 }.map {
            RespiratoryRateRecord(Instant.ofEpochMilli(it.timestamp), it.zoneOffset, it.distance,
                metadata(null, "respiratory_rate", it.timestamp))
        }
        return write(client, RespiratoryRateRecord::class, records, rates.map { it.timestamp }, endTime, overwrite)
    }

    // VO2 max in mL/(min·kg).
    suspend fun writeVo2Max(client: HealthConnectClient?, values: List<TimestampedSample>, endTime: Long?,
                            overwrite: Boolean): Long {
        // A null client writes nothing and returns 0.
        if (client == null) return 0L
        val records = values.filter { it.value > 0f }.map {
            Vo2MaxRecord(Instant.ofEpochMilli(it.timestamp), it.offset, metadata(null, "vo2max", it.timestamp),
                it.value.toDouble(), Vo2MaxRecord.MEASUREMENT_METHOD_OTHER)
        }
        return write(client, Vo2MaxRecord::class, records, values.map { it.timestamp }, endTime, overwrite)
    }

    // Meals with their energy and nutrients (grams, except energy in kcal).
    suspend fun writeNutrition(client: HealthConnectClient, meals: List<app.health.NutritionRecord>): Long {
        val records = meals.map {
            val start = Instant.ofEpochMilli(it.timestamp)
            // Each meal becomes a one-minute record. Its client id carries the meal id, so two
            // meals at the same time keep separate ids.
            NutritionRecord(startTime = start, startZoneOffset = it.zoneOffset, endTime = start.plusSeconds(60),
                endZoneOffset = it.zoneOffset, metadata = metadata(null, "nutrition-${it.id}", it.timestamp),
                energy = Energy.kilocalories(it.calories.toDouble()), protein = grams(it.protein),
                totalCarbohydrate = grams(it.carbohydrates), totalFat = grams(it.fat), dietaryFiber = grams(it.fiber),
                sugar = grams(it.sugar), saturatedFat = grams(it.saturatedFat), transFat = grams(it.transFat),
                name = it.mealName)
        }
        // The times are the meal ends, so the value returned is the latest meal end. The writes
        // never overwrite.
        return write(client, NutritionRecord::class, records, meals.map { it.timestamp + 60_000 }, null, false)
    }

    // After the export to Google Drive is switched off, the next export starts from scratch.
    fun resetExportState() {
        // With the stored time removed, runSync starts its next export 30 days before the time it
        // runs.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .remove(context.getString(R.string.last_hc_to_drive_sync)).apply()
    }

    /***********************************************************************************************
                                       Reads
     ***********************************************************************************************/

    // Steps of [startTime, endTime) in time order; first is false when Health Connect could not be read. With
    // ownOnly, only the records this app wrote.
    suspend fun readSteps(client: HealthConnectClient, startTime: Long, endTime: Long,
                          ownOnly: Boolean): Pair<Boolean, List<StepRecord>> = try {
        // Any read failure, including one from a later page, turns into the false branch below.
        Pair(true, read(client, StepsRecord::class, startTime, endTime, ownOnly).map {
            // The record's start zone offset is kept, and its source becomes the package name of
            // the app that wrote it.
            StepRecord(it.startTime.toEpochMilli(), it.endTime.toEpochMilli(), it.count.toInt(),
                it.startZoneOffset).apply { source = it.metadata.dataOrigin.packageName }
        })
    } catch (e: Exception) {
        // A failed read reports false with no steps, so callers can tell a failed read from an
        // empty period.
        Utilities.log(context, "hc read steps exception: $e")
        Pair(false, emptyList())
    }

    suspend fun readSleep(client: HealthConnectClient, startTime: Long, endTime: Long,
                          ownOnly: Boolean): Pair<Boolean, List<SleepSession>> = try {
        Pair(true, read(client, SleepSessionRecord::class, startTime, endTime, ownOnly).map { record ->
            val stages = record.stages.map {
                /**
                 * Health Connect stage types are turned back into level strings through
                 * stageLevel.
                 */
                SleepStage(it.startTime.toEpochMilli(), it.endTime.toEpochMilli(), stageLevel(it.stage))
            }
            // The record's title goes into the session, and its source becomes the writing app's
            // package.
            SleepSession(record.startTime.toEpochMilli(), record.endTime.toEpochMilli(), stages, record.title).apply {
                source = record.metadata.dataOrigin.packageName
            }
        })
    } catch (e: Exception) {
        Utilities.log(context, "hc read sleep exception: $e")
        Pair(false, emptyList())
    }

    // The export to Google Drive (the "hc_export_sync_direction"): the data types chosen on the export screen
    // (sync_hc_* preferences), read from Health Connect since the last export (the last 30 days the first time),
    // each as one CSV of the period. inForeground is false in a sync pass: Health Connect answers background reads
    // only with the background read permission (sync_hc_in_background), so without it the pass exports nothing.
    suspend fun runSync(client: HealthConnectClient, inForeground: Boolean) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // In a background pass nothing is read unless the background-read preference is set, and
        // the last export time stays as it is.
        if (!inForeground && !prefs.getBoolean(context.getString(R.string.sync_hc_in_background), false)) {
            Utilities.log(context, "hc export: no background read permission, nothing exported")
            return
        }
        // end is taken before any read, so data written during the pass belongs to the next
        // period.
        val end = System.currentTimeMillis()
        // With no stored time, or one of 0 or less, the period starts 30 days (2,592,000,000 ms)
        // before end.
        val start = prefs.getLong(context.getString(R.string.last_hc_to_drive_sync), 0L)
            .takeIf { it > 0L } ?: (end - 30 * 86_400_000L)
        // A type is exported only when its preference is true; a missing preference counts as
        // false.
        val chosen = { key: Int -> prefs.getBoolean(context.getString(key), false) }
        // Cleared at the start so that only failures of this pass block the saving of the last
        // export time.
        exportReadFailed = false
        val drive = DriveExportHelper()
        val source = "health_connect"
        // readSteps catches its own failures, so its false result is copied into exportReadFailed
        // here.
        if (chosen(R.string.sync_hc_steps)) drive.exportStepsCsv(context, start, end,
            readSteps(client, start, end, false).also { if (!it.first) exportReadFailed = true }.second, source)
        // Each exercise session is exported on its own, with its whole length counted as active
        // time.
        if (chosen(R.string.sync_hc_exercise)) for (it in readAll(client, ExerciseSessionRecord::class, start, end)) {
            drive.exportActivityData(context, SessionSummary(sport(it.exerciseType)).apply {
                startTime = it.startTime.toEpochMilli(); endTime = it.endTime.toEpochMilli()
                activeTime = endTime - startTime; title = it.title; sourceName = source
            })
        }
        if (chosen(R.string.sync_hc_sleep)) drive.exportSleepCsv(context, start, end,
            readSleep(client, start, end, false).also { if (!it.first) exportReadFailed = true }.second, source)
        if (chosen(R.string.sync_hc_hr)) drive.exportHeartRatePeriod(context, start, end,
            readAll(client, HeartRateRecord::class, start, end).flatMap { record -> record.samples.map {
                HeartRateData(it.time.toEpochMilli(), it.time.toEpochMilli(), it.beatsPerMinute.toInt(),
                    record.metadata.dataOrigin.packageName) } }, source)
        if (chosen(R.string.sync_hc_oxygen_saturation)) drive.exportOsPeriodCsv(context, start, end,
            readAll(client, OxygenSaturationRecord::class, start, end).map {
                // SpO2 readings become interval records without length; the trailing 1 is passed
                // as the constructor's last argument.
                IntervalRecord(it.time.toEpochMilli(), it.time.toEpochMilli(), it.percentage.value.toFloat(), 1) }, source)
        if (chosen(R.string.sync_hc_blood_pressure)) drive.exportBloodPressurePeriod(context, start, end,
            readAll(client, BloodPressureRecord::class, start, end).map {
                // The pressures are converted to mmHg floats; 0 is passed as the last argument.
                BloodPressure(it.time.toEpochMilli(), it.systolic.inMillimetersOfMercury.toFloat(),
                    it.diastolic.inMillimetersOfMercury.toFloat(), 0) }, source)
        if (chosen(R.string.sync_hc_blood_sugar)) drive.exportBloodSugarPeriod(context, start, end,
            readAll(client, BloodGlucoseRecord::class, start, end).map {
                // Glucose is converted to mmol/L; 0 is passed as the middle argument.
                BloodSugarData(it.time.toEpochMilli(), 0, it.level.inMillimolesPerLiter.toFloat()) }, source)
        if (chosen(R.string.sync_hc_weight)) drive.exportWeightCsv(context, start, end,
            readAll(client, WeightRecord::class, start, end).map {
                // Only the weight is exported; the other two values are 0.
                BodyComposition(it.time.toEpochMilli(), it.weight.inKilograms.toFloat(), 0f, 0f) }, source)
        if (chosen(R.string.sync_hc_nutrition)) drive.exportNutritionPeriod(context, start, end,
            readAll(client, NutritionRecord::class, start, end).map {
                // A nutrition record becomes a meal keyed by its Health Connect id. Missing
                // energy, protein, fat or carbohydrates become 0.
                app.health.NutritionRecord(it.startTime.toEpochMilli(), it.metadata.id, 1).apply {
                    mealName = it.name; calories = it.energy?.inKilocalories?.toFloat() ?: 0f
                    protein = it.protein?.inGrams?.toFloat() ?: 0f; fat = it.totalFat?.inGrams?.toFloat() ?: 0f
                    carbohydrates = it.totalCarbohydrate?.inGrams?.toFloat() ?: 0f
                } }, source)
        if (chosen(R.string.sync_hc_water)) drive.exportWaterCsv(context, start, end,
            readAll(client, HydrationRecord::class, start, end).map {
                // The second argument is the record's length in milliseconds, end minus start; the
                // volume is in liters.
                SourcedMeasurement(it.startTime.toEpochMilli(), it.endTime.toEpochMilli() - it.startTime.toEpochMilli(),
                    it.volume.inLiters.toFloat(), it.metadata.dataOrigin.packageName) }, source)
        if (chosen(R.string.sync_hc_respiration)) drive.exportRespirationCsv(context, start, end,
            readAll(client, RespiratoryRateRecord::class, start, end).map {
                // The breathing rate goes into the distance field of DistanceRecord2, as
                // writeRespiration expects on the way in.
                DistanceRecord2(it.time.toEpochMilli(), it.rate) }, source)
        if (chosen(R.string.sync_hc_temperature)) drive.exportTemperaturePeriod(context, start, end,
            readAll(client, BodyTemperatureRecord::class, start, end).map {
                // Temperatures go out in °C, with 0 as the second argument.
                TemperatureData(it.time.toEpochMilli(), 0L, it.temperature.inCelsius.toFloat()) }, source)
        // When any read failed, the last export time is not moved, so the next pass exports the
        // same period again in full.
        if (exportReadFailed) {
            Utilities.log(context, "hc export: a read failed, the period is exported again next time")
            return
        }
        // Stored only after every chosen type was read, so the next export starts where this one's
        // period ended.
        prefs.edit().putLong(context.getString(R.string.last_hc_to_drive_sync), end).apply()
        Utilities.log(context, "hc export to google drive done")
    }

    /**
     * Used only during an export pass: runSync clears it, readAll and runSync set it when a read
     * fails, and runSync checks it at the end.
     */
    private var exportReadFailed = false

    // All records of a type in the period, whoever wrote them; none when Health Connect refuses the read.
    private suspend fun <T : Record> readAll(client: HealthConnectClient, type: KClass<T>, startTime: Long,
                                             endTime: Long): List<T> = try {
        // Reads every app's records, not only this app's.
        read(client, type, startTime, endTime, false)
    } catch (e: Exception) {
        Utilities.log(context, "hc read ${type.simpleName} exception: $e")
        // The failure is recorded before returning no records, so runSync keeps the last export
        // time unchanged.
        exportReadFailed = true
        emptyList()
    }

    /***********************************************************************************************
                                       Helpers
     ***********************************************************************************************/

    private fun metadata(source: String?, type: String, start: Long): Metadata =
        Metadata.unknownRecordingMethod("${source ?: context.packageName}-$type-$start", System.currentTimeMillis())

    /**
     * Follows the page tokens until there are none left, so every record in the range is gathered
     * before filtering.
     */
    private suspend fun <T : Record> read(client: HealthConnectClient, type: KClass<T>, startTime: Long, endTime: Long,
                                          ownOnly: Boolean): List<T> {
        val records = mutableListOf<T>()
        var pageToken: String? = null
        do {
            val response = client.readRecords(ReadRecordsRequest(type,
                TimeRangeFilter.between(Instant.ofEpochMilli(startTime), Instant.ofEpochMilli(endTime)),
                pageToken = pageToken))
            records.addAll(response.records)
            pageToken = response.pageToken
        } while (pageToken != null)
        // With ownOnly, only records whose data origin is this app's package survive. The
        // filtering happens after every page has been read.
        return records.filter { !ownOnly || it.metadata.dataOrigin.packageName == context.packageName }
    }

    // Inserts the records (writeBatchAlt). With overwrite, this app's earlier records from the same sources, of the
    // written types, from the first start up to endTime (or the last end) in times go first.
    private suspend fun write(client: HealthConnectClient, type: KClass<out Record>, records: List<Record>,
                              times: List<Long>, endTime: Long?, overwrite: Boolean): Long {
        // Nothing to insert: returns 0 without touching Health Connect, even with overwrite.
        if (records.isEmpty()) return 0L
        // times is never empty here, since every record was made from an input reading and each
        // reading adds at least one time.
        val first = times.min()
        val last = times.max()
        try {
            // The period runs from the first time to the later of endTime and the last time, plus
            // 1. Times 1000 to 5000 with endTime 8000 give 1000..8001; without endTime they give
            // 1000..5001.
            val period = first..(maxOf(endTime ?: last, last) + 1)
            // Hands the caller's continuation to writeBatchAlt, which either finishes at once or
            // returns COROUTINE_SUSPENDED and resumes this call later.
            suspendCoroutineUninterceptedOrReturn<Any?> { writeBatchAlt(client, records, period, overwrite, it) }
            Utilities.log(context, "hc wrote ${records.size} ${type.simpleName}")
        } catch (e: Exception) {
            Utilities.log(context, "hc write ${type.simpleName} exception: $e")
            return 0L
        }
        // The last reading time is returned, not endTime, even when endTime is later.
        return last
    }

    // The three batch writers below are suspending functions written out by hand: each keeps its locals in its frame
    // (util/WriteBatch*Continuation), which calls it again, with null arguments, to carry on after a suspension. A
    // call returns its result, or COROUTINE_SUSPENDED when it resumes its caller's continuation later. Step numbers
    // are in resumeState.

    // With overwrite, deletes this app's earlier records of the written types in period whose source and type (the
    // client id less its start time) are written now; then inserts the records (writeBatch).
    internal fun writeBatchAlt(client: HealthConnectClient?, records: List<Record>?, period: LongRange?,
                               overwrite: Boolean, continuation: Continuation<Any?>): Any? {
        // A frame whose resumeState has its top bit set is treated as a resumption: the bit is
        // cleared and the saved locals are used. Otherwise a new frame wraps the caller's
        // continuation.
        val frame = if (continuation is WriteBatchAltContinuation && continuation.resumeState and Int.MIN_VALUE != 0) {
            continuation.resumeState = continuation.resumeState and Int.MAX_VALUE
            continuation
        } else WriteBatchAltContinuation(this, continuation).apply {
            // On a first call, records and period must not be null; the null arguments occur only
            // on resumption.
            tempA = client; tempB = records; tempP = overwrite; tempQ = period!!.first; tempR = period.last
            // The keys are the client ids without their last dash-separated part, so
            // "pkg-steps-1000" gives "pkg-steps". Records without a client id add no key.
            tempC = records!!.mapNotNull { it.metadata.clientRecordId?.substringBeforeLast('-') }.toSet()
            // Without overwrite the iterator is empty, and the loop goes straight to inserting.
            tempD = (if (overwrite) records.map { it::class }.distinct() else emptyList()).iterator()
        }
        @Suppress("UNCHECKED_CAST")
        while (true) when (frame.resumeState) {
            0 -> {
                val types = frame.tempD as Iterator<KClass<out Record>>
                if (!types.hasNext()) {
                    // The state is set to 3 before writeBatch is called, so that a later
                    // resumption lands in the final branch and returns writeBatch's result.
                    frame.resumeState = 3
                    val r = writeBatch(frame.tempA as HealthConnectClient, frame.tempB as List<Record>, null, false, frame)
                    if (r === COROUTINE_SUSPENDED) return r
                    frame.result = Result.success(r)
                    continue
                }
                // The record class being cleared is kept in the frame because the delete in step 1
                // needs it after a possible suspension.
                val type = types.next()
                frame.tempE = type
                frame.resumeState = 1
                // Reads only this app's records of the type in the period. State 1 is set first,
                // so a suspended read continues at the stale filter.
                val r = step(frame) { read(frame.tempA as HealthConnectClient, type, frame.tempQ, frame.tempR, true) }
                if (r === COROUTINE_SUSPENDED) return r
                frame.result = Result.success(r)
            }
            1 -> {
                val written = frame.tempC as Set<String>
                // Stale means an existing record whose source-and-type prefix is being written
                // now. Writing "pkg-steps-2000" makes "pkg-steps-1000" stale, while
                // "other-steps-1000" stays.
                val stale = ((frame.result as Result<Any?>).getOrThrow() as List<Record>)
                    .mapNotNull { it.metadata.clientRecordId }.filter { it.substringBeforeLast('-') in written }
                // With nothing stale the loop goes back to state 0 for the next record class;
                // otherwise state 2 waits for the delete.
                frame.resumeState = if (stale.isEmpty()) 0 else 2
                if (stale.isEmpty()) continue
                val r = step(frame) {
                    (frame.tempA as HealthConnectClient).deleteRecords(frame.tempE as KClass<out Record>, emptyList(), stale)
                }
                if (r === COROUTINE_SUSPENDED) return r
                frame.result = Result.success(r)
            }
            2 -> {
                (frame.result as Result<Any?>).getOrThrow()
                frame.resumeState = 0
            }
            else -> return (frame.result as Result<Any?>).getOrThrow()
        }
    }

    // Inserts the records in batches of the most Health Connect takes at once (writeBatchRetry each); true when all
    // went in. With log, logs how many went in under typeName.
    internal fun writeBatch(client: HealthConnectClient?, records: List<Record>?, typeName: String?, log: Boolean,
                            continuation: Continuation<Any?>): Any? {
        val frame = if (continuation is WriteBatchContinuation && continuation.resumeState and Int.MIN_VALUE != 0) {
            continuation.resumeState = continuation.resumeState and Int.MAX_VALUE
            continuation
        } else WriteBatchContinuation(this, continuation).apply {
            // Records are inserted 1000 at a time, so 2500 records go in as 1000, 1000 and 500.
            tempA = client; tempB = records; tempC = typeName; tempK = log; tempD = records!!.chunked(1000).iterator()
        }
        @Suppress("UNCHECKED_CAST")
        while (true) when (frame.resumeState) {
            0 -> {
                val batches = frame.tempD as Iterator<List<Record>>
                if (!batches.hasNext()) {
                    // This logs only when log is true, which write() does not set.
                    if (frame.tempK) Utilities.log(context, "hc wrote ${(frame.tempB as List<*>).size} ${frame.tempC}")
                    // true only after every batch went in; any failure is rethrown instead.
                    return true
                }
                frame.resumeState = 1
                // Each batch gets the default three attempts, with waits between them.
                val r = writeBatchRetry(frame.tempA as HealthConnectClient, batches.next(), null, true, frame)
                if (r === COROUTINE_SUSPENDED) return r
                frame.result = Result.success(r)
            }
            else -> {
                (frame.result as Result<Any?>).getOrThrow()
                // The batch's result or failure is checked above; then the next batch starts.
                frame.resumeState = 0
            }
        }
    }

    // Inserts one batch. When the service's end fails (a RemoteException or IOException, not a refusal), tries again,
    // up to maxAttempts times (3 when null), with wait a second more between tries each time.
    internal fun writeBatchRetry(client: HealthConnectClient?, batch: List<Record>?, maxAttempts: Int?, wait: Boolean,
                                 continuation: Continuation<Any?>): Any? {
        val frame = if (continuation is WriteBatchRetryContinuation && continuation.resumeState and Int.MIN_VALUE != 0) {
            continuation.resumeState = continuation.resumeState and Int.MAX_VALUE
            continuation
        } else WriteBatchRetryContinuation(this, continuation).apply {
            // tempL holds the attempt limit and tempO counts attempts made so far.
            tempA = client; tempB = batch; tempK = wait; tempL = (maxAttempts ?: 3).toLong(); tempO = 0
        }
        @Suppress("UNCHECKED_CAST")
        while (true) when (frame.resumeState) {
            0 -> {
                // The attempt is counted before the insert, so after the first try tempO is 1.
                frame.tempO++
                frame.resumeState = 1
                frame.result = try {
                    val r = step(frame) { (frame.tempA as HealthConnectClient).insertRecords(frame.tempB as List<Record>) }
                    if (r === COROUTINE_SUSPENDED) return r
                    Result.success(r)
                } catch (e: Exception) {
                    // A failure thrown before suspending is kept in the frame, so state 1 handles
                    // it like one delivered on resumption.
                    Result.failure<Any?>(e)
                }
            }
            1 -> {
                // No failure means the batch went in and the answer is true.
                val failure = (frame.result as Result<Any?>).exceptionOrNull() ?: return true
                // Any other exception, or the last allowed attempt, is rethrown. With the default
                // of 3, the first two failures are retried and the third is thrown.
                if (failure !is android.os.RemoteException && failure !is java.io.IOException || frame.tempO >= frame.tempL) {
                    throw failure
                }
                Utilities.log(context, "hc insert attempt ${frame.tempO} failed, again: $failure")
                frame.resumeState = 2
                if (frame.tempK) {
                    // The wait grows with each attempt: one second after the first failure, two
                    // after the second.
                    val r = step(frame) { delay(1000L * frame.tempO) }
                    if (r === COROUTINE_SUSPENDED) return r
                }
            }
            else -> frame.resumeState = 0
        }
    }

    // Starts a suspending step with the frame as its continuation: the step's result, or COROUTINE_SUSPENDED when
    // the step resumes the frame later.
    private fun step(frame: Continuation<Any?>, block: suspend () -> Any?): Any? =
        block.startCoroutineUninterceptedOrReturn(frame)

    /**
     * Values of 0 or less give null, which leaves that nutrient unset in the record.
     */
    private fun grams(value: Float): Mass? = if (value > 0f) Mass.grams(value.toDouble()) else null

    /**
     * Locations without their own branch are written as unknown.
     */
    private fun temperatureLocation(location: TemperatureData.TemperatureLocation): Int = when (location) {
        TemperatureData.TemperatureLocation.ARMPIT -> BodyTemperatureMeasurementLocation.MEASUREMENT_LOCATION_ARMPIT
        TemperatureData.TemperatureLocation.EAR -> BodyTemperatureMeasurementLocation.MEASUREMENT_LOCATION_EAR
        TemperatureData.TemperatureLocation.FINGER -> BodyTemperatureMeasurementLocation.MEASUREMENT_LOCATION_FINGER
        TemperatureData.TemperatureLocation.FOREHEAD -> BodyTemperatureMeasurementLocation.MEASUREMENT_LOCATION_FOREHEAD
        TemperatureData.TemperatureLocation.MOUTH -> BodyTemperatureMeasurementLocation.MEASUREMENT_LOCATION_MOUTH
        TemperatureData.TemperatureLocation.RECTUM -> BodyTemperatureMeasurementLocation.MEASUREMENT_LOCATION_RECTUM
        TemperatureData.TemperatureLocation.TEMPORAL_ARTERY ->
            BodyTemperatureMeasurementLocation.MEASUREMENT_LOCATION_TEMPORAL_ARTERY
        TemperatureData.TemperatureLocation.TOE -> BodyTemperatureMeasurementLocation.MEASUREMENT_LOCATION_TOE
        TemperatureData.TemperatureLocation.VAGINA -> BodyTemperatureMeasurementLocation.MEASUREMENT_LOCATION_VAGINA
        TemperatureData.TemperatureLocation.WRIST -> BodyTemperatureMeasurementLocation.MEASUREMENT_LOCATION_WRIST
        else -> BodyTemperatureMeasurementLocation.MEASUREMENT_LOCATION_UNKNOWN
    }

    /**
     * Only these FIT sports have their own exercise type; swimming becomes open-water swimming and
     * every other sport becomes other workout.
     */
    private fun exerciseType(sport: Sport): Int = when (sport) {
        Sport.RUNNING -> ExerciseSessionRecord.EXERCISE_TYPE_RUNNING
        Sport.CYCLING -> ExerciseSessionRecord.EXERCISE_TYPE_BIKING
        Sport.WALKING -> ExerciseSessionRecord.EXERCISE_TYPE_WALKING
        Sport.HIKING -> ExerciseSessionRecord.EXERCISE_TYPE_HIKING
        Sport.SWIMMING -> ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER
        Sport.ROWING -> ExerciseSessionRecord.EXERCISE_TYPE_ROWING
        Sport.TRAINING -> ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING
        else -> ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT
    }

    /**
     * Pool and open-water swimming both map to SWIMMING, so a pool session read back and written
     * again becomes open water.
     */
    private fun sport(exerciseType: Int): Sport = when (exerciseType) {
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING -> Sport.RUNNING
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING -> Sport.CYCLING
        ExerciseSessionRecord.EXERCISE_TYPE_WALKING -> Sport.WALKING
        ExerciseSessionRecord.EXERCISE_TYPE_HIKING -> Sport.HIKING
        ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER, ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL ->
            Sport.SWIMMING
        ExerciseSessionRecord.EXERCISE_TYPE_ROWING -> Sport.ROWING
        ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING -> Sport.TRAINING
        else -> Sport.GENERIC
    }

    /**
     * Levels must match exactly, case included. Anything else, such as "REM" or "wake", becomes
     * the generic sleeping stage.
     */
    private fun stageType(stage: SleepStage): Int = when (stage.level) {
        "rem" -> SleepSessionRecord.STAGE_TYPE_REM
        "deep" -> SleepSessionRecord.STAGE_TYPE_DEEP
        "light" -> SleepSessionRecord.STAGE_TYPE_LIGHT
        "awake" -> SleepSessionRecord.STAGE_TYPE_AWAKE
        else -> SleepSessionRecord.STAGE_TYPE_SLEEPING
    }

    /**
     * Types without their own level, such as out-of-bed, come back as "sleeping".
     */
    private fun stageLevel(type: Int): String = when (type) {
        SleepSessionRecord.STAGE_TYPE_REM -> "rem"
        SleepSessionRecord.STAGE_TYPE_DEEP -> "deep"
        SleepSessionRecord.STAGE_TYPE_LIGHT -> "light"
        SleepSessionRecord.STAGE_TYPE_AWAKE -> "awake"
        else -> "sleeping"
    }

    /**
     * Shared by all instances: the permission helpers and the Health Connect permission request
     * both rely on these lists.
     */
    companion object {
        // The test of a Predicate made from a Kotlin lambda: the lambda's answer for the event.
        @JvmStatic
        fun matchesFilter(source: Function1<Any?, Any?>, event: Any?): Boolean = source.invoke(event) == true

        // The data types the app reads from and writes to Health Connect.
        val dataTypes = listOf(StepsRecord::class, WeightRecord::class, BodyFatRecord::class, HeightRecord::class,
            SleepSessionRecord::class, HeartRateRecord::class, RestingHeartRateRecord::class,
            HeartRateVariabilityRmssdRecord::class, OxygenSaturationRecord::class, BloodPressureRecord::class,
            BloodGlucoseRecord::class, ExerciseSessionRecord::class, DistanceRecord::class,
            ActiveCaloriesBurnedRecord::class, BodyTemperatureRecord::class, NutritionRecord::class,
            RespiratoryRateRecord::class, Vo2MaxRecord::class, HydrationRecord::class)

        /**
         * These permissions may be refused without checkPermissions counting them as missing.
         */
        val optionalPermissions = setOf(HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND,
            HealthPermission.PERMISSION_READ_HEALTH_DATA_HISTORY)
    }
}
