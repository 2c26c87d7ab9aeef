package nl.tornebex.healthsync.util

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.records.HeightRecord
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
import app.health.StepRecord
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlin.reflect.KClass

// Writes to and reads from Health Connect for one context. Each write takes the source's own records, turns them
// into Health Connect records and inserts them. A record's client id is made of its source, type and start time,
// so writing the same reading again replaces it instead of adding a copy. With overwrite, this app's records of
// that type in the written period are deleted first, so readings the source no longer has go away too.
class HealthConnectWriter(private val context: Context) {

    // Whether Health Connect on this device offers the feature (HealthConnectFeatures.FEATURE_*).
    fun isFeatureAvailable(feature: Int): Boolean {
        if (HealthConnectClient.getSdkStatus(context) != HealthConnectClient.SDK_AVAILABLE) {
            return false
        }
        return HealthConnectClient.getOrCreate(context).features.getFeatureStatus(feature) ==
            HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
    }

    fun isEnabled(feature: Int): Boolean = isFeatureAvailable(feature)

    /***********************************************************************************************
                                       Permissions
     ***********************************************************************************************/

    // The Health Connect permissions for the data types the app moves: read and/or write, and with optional the
    // background and history reads.
    fun buildPermissionSet(read: Boolean, write: Boolean, optional: Boolean): Set<String> {
        val permissions = mutableSetOf<String>()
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
        if (HealthConnectClient.getSdkStatus(context) != HealthConnectClient.SDK_AVAILABLE) {
            return Triple(false, false, "Health Connect not available")
        }
        return try {
            val granted = HealthConnectClient.getOrCreate(context).permissionController.getGrantedPermissions()
            val missing = filterOptional(granted, buildPermissionSet(true, true, true)) - granted
            Triple(true, missing.isEmpty(), missing.joinToString(", ") { it.substringAfterLast('.') })
        } catch (e: Exception) {
            Triple(false, false, e.toString())
        }
    }

    /***********************************************************************************************
                                       Writes
     ***********************************************************************************************/

    suspend fun writeSteps(client: HealthConnectClient, steps: List<StepRecord>, endTime: Long?,
                           overwrite: Boolean = false, source: String? = null, sourceName: String? = null,
                           origin: String? = null): Long {
        val from = source ?: sourceName ?: origin
        val records = steps.filter { it.steps > 0 && it.endTime > it.timestamp }.map {
            StepsRecord(Instant.ofEpochMilli(it.timestamp), it.zoneOffset, Instant.ofEpochMilli(it.endTime),
                it.zoneOffset, it.steps.toLong(), metadata(it.source ?: from, "steps", it.timestamp))
        }
        return write(client, StepsRecord::class, records, steps.flatMap { listOf(it.timestamp, it.endTime) }, endTime,
            overwrite)
    }

    // A day's step count from a source that gives totals only, as one block from startTime to endTime.
    suspend fun writeSteps(client: HealthConnectClient, steps: Int, startTime: Long, endTime: Long,
                           sourceApp: String? = null): Long =
        writeSteps(client, listOf(StepRecord(startTime, endTime, steps, sourceApp)), null, false)

    suspend fun insertSteps(client: HealthConnectClient, steps: Int, startTime: Long, endTime: Long,
                            sourceName: String? = null): Long =
        writeSteps(client, steps, startTime, endTime, sourceApp = sourceName)

    suspend fun writeWeights(client: HealthConnectClient, weights: List<BodyComposition>, offset: ZoneOffset?,
                             overwrite: Boolean): Long {
        val records = mutableListOf<Record>()
        for (it in weights) {
            val time = Instant.ofEpochMilli(it.timestamp)
            val zone = offset ?: it.offset
            if (it.weight > 0f) records.add(WeightRecord(time, zone, Mass.kilograms(it.weight.toDouble()),
                metadata(null, "weight", it.timestamp)))
            if (it.bodyFatPerc > 0f) records.add(BodyFatRecord(time, zone, Percentage(it.bodyFatPerc.toDouble()),
                metadata(null, "body_fat", it.timestamp)))
            if (it.height > 0f) records.add(HeightRecord(time, zone, Length.meters(it.height / 100.0),
                metadata(null, "height", it.timestamp)))
        }
        return write(client, WeightRecord::class, records, weights.map { it.timestamp }, null, overwrite,
            BodyFatRecord::class, HeightRecord::class)
    }

    suspend fun writeSleepSessions(client: HealthConnectClient, sessions: List<SleepSession>, endTime: Long?,
                                   overwrite: Boolean): Long {
        val records = sessions.filter { it.endTime > it.startTime }.map { session ->
            val offset = OffsetDateTime.now().offset
            val stages = (session.sleepStages ?: session.stages ?: emptyList())
                .filter { it.startTime >= session.startTime && it.endTime <= session.endTime && it.endTime > it.startTime }
                .sortedBy { it.startTime }
                .map { SleepSessionRecord.Stage(Instant.ofEpochMilli(it.startTime), Instant.ofEpochMilli(it.endTime), stageType(it)) }
            SleepSessionRecord(Instant.ofEpochMilli(session.startTime), offset, Instant.ofEpochMilli(session.endTime),
                offset, metadata(session.source, "sleep", session.startTime), session.tag, session.notes.ifEmpty { null },
                stages)
        }
        return write(client, SleepSessionRecord::class, records, sessions.flatMap { listOf(it.startTime, it.endTime) },
            endTime, overwrite)
    }

    suspend fun writeHeartRates(client: HealthConnectClient, heartRates: List<HeartRateData>, endTime: Long?,
                                overwrite: Boolean): Long {
        val records = heartRates.filter { it.bpm in 1..300 }.map {
            val end = maxOf(it.endTime, it.timestamp + 1000L)
            HeartRateRecord(Instant.ofEpochMilli(it.timestamp), it.offset, Instant.ofEpochMilli(end), it.offset,
                listOf(HeartRateRecord.Sample(Instant.ofEpochMilli(it.timestamp), it.bpm.toLong())),
                metadata(it.source, "heart_rate", it.timestamp))
        }
        return write(client, HeartRateRecord::class, records, heartRates.flatMap { listOf(it.timestamp, it.endTime) },
            endTime, overwrite)
    }

    suspend fun writeHeartRate(client: HealthConnectClient, heartRates: List<HeartRateData>, endTime: Long?,
                               overwrite: Boolean): Long = writeHeartRates(client, heartRates, endTime, overwrite)

    suspend fun writeRestingHeartRates(client: HealthConnectClient, heartRates: List<RestingHeartRateData>,
                                       endTime: Long?, overwrite: Boolean): Long {
        val records = heartRates.filter { it.bpm > 0 }.map {
            RestingHeartRateRecord(Instant.ofEpochMilli(it.timestamp), it.offset, it.bpm.toLong(),
                metadata(it.source, "resting_heart_rate", it.timestamp))
        }
        return write(client, RestingHeartRateRecord::class, records, heartRates.map { it.timestamp }, endTime, overwrite)
    }

    suspend fun insertRestingHeartRate(client: HealthConnectClient, heartRate: RestingHeartRateData, endTime: Long?): Long =
        writeRestingHeartRates(client, listOf(heartRate), endTime, false)

    suspend fun writeHrv(client: HealthConnectClient, hrv: List<HrvData>, endTime: Long?, overwrite: Boolean): Long {
        val records = hrv.filter { it.value > 0f }.map {
            HeartRateVariabilityRmssdRecord(Instant.ofEpochMilli(it.timestamp), it.offset, it.value.toDouble(),
                metadata(null, "hrv", it.timestamp))
        }
        return write(client, HeartRateVariabilityRmssdRecord::class, records, hrv.map { it.timestamp }, endTime, overwrite)
    }

    suspend fun writeOxygenSaturation(client: HealthConnectClient, readings: List<IntervalRecord>, endTime: Long?,
                                      overwrite: Boolean): Long {
        val records = readings.filter { it.value > 0f && it.value <= 100f }.map {
            OxygenSaturationRecord(Instant.ofEpochMilli(it.startTime), it.zoneOffset, Percentage(it.value.toDouble()),
                metadata(null, "oxygen_saturation", it.startTime))
        }
        return write(client, OxygenSaturationRecord::class, records, readings.map { it.startTime }, endTime, overwrite)
    }

    suspend fun writeBloodPressures(client: HealthConnectClient, pressures: List<BloodPressure>, offset: ZoneOffset?,
                                    overwrite: Boolean): Long {
        val records = pressures.filter { it.systolic > it.diastolic && it.diastolic > 0f }.map {
            BloodPressureRecord(Instant.ofEpochMilli(it.timestamp), offset ?: it.offset,
                metadata(null, "blood_pressure", it.timestamp), Pressure.millimetersOfMercury(it.systolic.toDouble()),
                Pressure.millimetersOfMercury(it.diastolic.toDouble()),
                BloodPressureRecord.BODY_POSITION_UNKNOWN, BloodPressureRecord.MEASUREMENT_LOCATION_UNKNOWN)
        }
        return write(client, BloodPressureRecord::class, records, pressures.map { it.timestamp }, null, overwrite)
    }

    // Glucose in mmol/L.
    suspend fun writeBloodSugarData(client: HealthConnectClient, readings: List<BloodSugarData>, offset: ZoneOffset?,
                                    overwrite: Boolean): Long {
        val records = readings.filter { it.glucose > 0f }.map {
            BloodGlucoseRecord(Instant.ofEpochMilli(it.timestamp), offset ?: it.offset,
                metadata(null, "blood_glucose", it.timestamp), BloodGlucose.millimolesPerLiter(it.glucose.toDouble()),
                BloodGlucoseRecord.SPECIMEN_SOURCE_UNKNOWN, 0, BloodGlucoseRecord.RELATION_TO_MEAL_UNKNOWN)
        }
        return write(client, BloodGlucoseRecord::class, records, readings.map { it.timestamp }, null, overwrite)
    }

    suspend fun writeBloodSugar(client: HealthConnectClient, readings: List<BloodSugarData>, offset: ZoneOffset?,
                                overwrite: Boolean): Long = writeBloodSugarData(client, readings, offset, overwrite)

    suspend fun writeBloodSugars(client: HealthConnectClient, readings: List<BloodSugarData>, offset: ZoneOffset?,
                                 overwrite: Boolean): Long = writeBloodSugarData(client, readings, offset, overwrite)

    suspend fun writeBloodGlucose(client: HealthConnectClient, readings: List<BloodSugarData>, offset: ZoneOffset?,
                                  overwrite: Boolean): Long = writeBloodSugarData(client, readings, offset, overwrite)

    /***********************************************************************************************
                                       Reads
     ***********************************************************************************************/

    // Steps of [startTime, endTime) in time order; first is false when Health Connect could not be read. With
    // ownOnly, only the records this app wrote.
    suspend fun readSteps(client: HealthConnectClient, startTime: Long, endTime: Long,
                          ownOnly: Boolean): Pair<Boolean, List<StepRecord>> = try {
        Pair(true, read(client, StepsRecord::class, startTime, endTime, ownOnly).map {
            StepRecord(it.startTime.toEpochMilli(), it.endTime.toEpochMilli(), it.count.toInt(),
                it.startZoneOffset).apply { source = it.metadata.dataOrigin.packageName }
        })
    } catch (e: Exception) {
        Utilities.log(context, "hc read steps exception: $e")
        Pair(false, emptyList())
    }

    suspend fun readSleep(client: HealthConnectClient, startTime: Long, endTime: Long,
                          ownOnly: Boolean): Pair<Boolean, List<SleepSession>> = try {
        Pair(true, read(client, SleepSessionRecord::class, startTime, endTime, ownOnly).map { record ->
            val stages = record.stages.map {
                SleepStage(it.startTime.toEpochMilli(), it.endTime.toEpochMilli(), stageLevel(it.stage))
            }
            SleepSession(record.startTime.toEpochMilli(), record.endTime.toEpochMilli(), stages, record.title).apply {
                source = record.metadata.dataOrigin.packageName
            }
        })
    } catch (e: Exception) {
        Utilities.log(context, "hc read sleep exception: $e")
        Pair(false, emptyList())
    }

    /***********************************************************************************************
                                       Helpers
     ***********************************************************************************************/

    private fun metadata(source: String?, type: String, start: Long): Metadata =
        Metadata.unknownRecordingMethod("${source ?: context.packageName}-$type-$start", System.currentTimeMillis())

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
        return records.filter { !ownOnly || it.metadata.dataOrigin.packageName == context.packageName }
    }

    // Inserts the records, in batches of the most Health Connect takes at once. With overwrite, this app's records
    // of the given types from the first start up to endTime (or the last end) in times go first.
    private suspend fun write(client: HealthConnectClient, type: KClass<out Record>, records: List<Record>,
                              times: List<Long>, endTime: Long?, overwrite: Boolean,
                              vararg alsoTypes: KClass<out Record>): Long {
        if (records.isEmpty()) return 0L
        val first = times.min()
        val last = times.max()
        try {
            if (overwrite) {
                val range = TimeRangeFilter.between(Instant.ofEpochMilli(first),
                    Instant.ofEpochMilli(maxOf(endTime ?: last, last) + 1))
                for (t in listOf(type) + alsoTypes) client.deleteRecords(t, range)
            }
            for (batch in records.chunked(1000)) client.insertRecords(batch)
            Utilities.log(context, "hc wrote ${records.size} ${type.simpleName}")
        } catch (e: Exception) {
            Utilities.log(context, "hc write ${type.simpleName} exception: $e")
            return 0L
        }
        return last
    }

    private fun stageType(stage: SleepStage): Int = when (stage.level) {
        "rem" -> SleepSessionRecord.STAGE_TYPE_REM
        "deep" -> SleepSessionRecord.STAGE_TYPE_DEEP
        "light" -> SleepSessionRecord.STAGE_TYPE_LIGHT
        "awake" -> SleepSessionRecord.STAGE_TYPE_AWAKE
        else -> SleepSessionRecord.STAGE_TYPE_SLEEPING
    }

    private fun stageLevel(type: Int): String = when (type) {
        SleepSessionRecord.STAGE_TYPE_REM -> "rem"
        SleepSessionRecord.STAGE_TYPE_DEEP -> "deep"
        SleepSessionRecord.STAGE_TYPE_LIGHT -> "light"
        SleepSessionRecord.STAGE_TYPE_AWAKE -> "awake"
        else -> "sleeping"
    }

    companion object {
        // The data types the app reads from and writes to Health Connect.
        val dataTypes = listOf(StepsRecord::class, WeightRecord::class, BodyFatRecord::class, HeightRecord::class,
            SleepSessionRecord::class, HeartRateRecord::class, RestingHeartRateRecord::class,
            HeartRateVariabilityRmssdRecord::class, OxygenSaturationRecord::class, BloodPressureRecord::class,
            BloodGlucoseRecord::class, ExerciseSessionRecord::class)

        val optionalPermissions = setOf(HealthPermission.PERMISSION_READ_HEALTH_DATA_IN_BACKGROUND,
            HealthPermission.PERMISSION_READ_HEALTH_DATA_HISTORY)
    }
}
