package nl.tornebex.healthsync.util

import android.content.Context
import android.database.Cursor
import androidx.health.connect.client.HealthConnectClient
import androidx.preference.PreferenceManager
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import app.health.BodyComposition
import nl.tornebex.healthsync.R
import java.io.FileNotFoundException
import java.text.DateFormat
import java.time.OffsetDateTime
import java.util.Locale

object SamsungHealthSync {

    private var dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, Locale.ENGLISH)

    /**
     * Reads Samsung Health weight records whose start_time lies in [startTime, endTime], both ends
     * included, and pushes them to every enabled target. Returns the largest start_time read, or 0
     * when nothing was read or the read failed.
     */
    suspend fun syncSamsungWeight(
        context: Context, healthDataStore: HealthDataStore,
        email: String?,
        huaweiSync: Boolean, smashrunSync: Boolean, runalyzeSync: Boolean,
        healthConnectSync: Boolean, intervalsSync: Boolean, survonSync: Boolean,
        startTime: Long, endTime: Long, resetAfterSync: Boolean
    ): Long {
        // Stays 0 when the cursor is null or empty, or when reading throws, so callers get 0 on
        // failure as well as on no data.
        var lastSyncTimestamp: Long = 0
        val resolver = HealthDataResolver(healthDataStore, null)
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Defaults to false, so records whose pkg_name is this app are left out unless the user
        // opts in.
        val allowSynced = sharedPreferences.getBoolean(context.getString(R.string.pref_allow_synced_sh_data_key), false)
        // unless synced data is allowed, skip records that this app wrote itself
        val filter = if (allowSynced) {
            HealthDataResolver.Filter.and(
                HealthDataResolver.Filter.greaterThanEquals("start_time", startTime),
                HealthDataResolver.Filter.lessThanEquals("start_time", endTime)
            )
        } else {
            HealthDataResolver.Filter.and(
                HealthDataResolver.Filter.greaterThanEquals("start_time", startTime),
                HealthDataResolver.Filter.lessThanEquals("start_time", endTime),
                HealthDataResolver.Filter.not(HealthDataResolver.Filter.eq("pkg_name", "nl.tornebex.healthsync"))
            )
        }
        val readRequest: HealthDataResolver.ReadRequest = HealthDataResolver.ReadRequest.Builder()
            .setDataType("com.samsung.health.weight")
            .setProperties(
                arrayOf(
                    "deviceuuid", "start_time", "time_offset",
                    "pkg_name", "body_fat", "basal_metabolic_rate",
                    "body_fat_mass", "fat_free", "fat_free_mass",
                    "muscle_mass", "skeletal_muscle", "skeletal_muscle_mass",
                    "total_body_water", "height", "weight"
                )
            )
            .setFilter(filter)
            .setSort("start_time", HealthDataResolver.SortOrder.ASC)
            .build()
        var cursor: Cursor? = null
        try {
            // Any exception here or in the outer block is logged and swallowed rather than thrown.
            val readResult = resolver.read(readRequest).await()
            try {
                cursor = readResult.resultCursor
                if (cursor == null) {
                    Utilities.log(context, "cursor in sh weight listener is null")
                } else {
                    Utilities.log(context, "cursor in sh weight listener: #" + cursor.count)
                }
                val bodyCompositionList = ArrayList<BodyComposition>()
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // get and interpret the data from each column
                        val startTimeInLoop = cursor.getLong(cursor.getColumnIndex("start_time"))
                        val weight = cursor.getFloat(cursor.getColumnIndex("weight"))
                        val height = cursor.getFloat(cursor.getColumnIndex("height"))
                        val bodyFat = cursor.getFloat(cursor.getColumnIndex("body_fat"))
                        val bodyFatMass = cursor.getFloat(cursor.getColumnIndex("body_fat_mass"))
                        val bmr = cursor.getInt(cursor.getColumnIndex("basal_metabolic_rate"))
                        val fatFree = cursor.getFloat(cursor.getColumnIndex("fat_free"))
                        val fatFreeMass = cursor.getFloat(cursor.getColumnIndex("fat_free_mass"))
                        val muscleMass = cursor.getFloat(cursor.getColumnIndex("muscle_mass"))
                        var skeletalMuscleMass =
                            cursor.getFloat(cursor.getColumnIndex("skeletal_muscle_mass"))
                        val skeletalMuscle =
                            cursor.getFloat(cursor.getColumnIndex("skeletal_muscle"))
                        val totalBodyWater =
                            cursor.getFloat(cursor.getColumnIndex("total_body_water"))
                        // muscle_mass is a percentage of weight and is turned into kilograms, e.g.
                        // 80 kg at 40 gives 32 kg.
                        var muscleMassKg = 0F
                        if (muscleMass > 0) {
                            muscleMassKg = weight * muscleMass / 100
                        }
                        // A skeletal muscle percentage only fills the mass when the mass column
                        // read 0, e.g. 80 kg at 35 gives 28 kg. A stored mass is never
                        // overwritten.
                        if (skeletalMuscle > 0 && skeletalMuscleMass == 0.0F) {
                            skeletalMuscleMass = weight * skeletalMuscle / 100
                        }
                        // Skeletal muscle mass stands in for muscle mass only when no muscle
                        // percentage produced a value, so the order of these three steps matters.
                        if (skeletalMuscleMass != 0.0F && muscleMassKg == 0.0F) muscleMassKg =
                            skeletalMuscleMass

                        val bodyComposition = BodyComposition(
                            startTimeInLoop, weight, height, bodyFat, bodyFatMass, fatFree, fatFreeMass,
                            skeletalMuscle, skeletalMuscleMass, totalBodyWater, muscleMass, muscleMassKg, bmr
                        )

                        bodyCompositionList.add(bodyComposition)
                        // Keeps the maximum, so the result does not rely on the ascending sort.
                        if (lastSyncTimestamp < startTimeInLoop) lastSyncTimestamp = startTimeInLoop
                    }
                    // Targets run in this fixed order and share one list. If one throws, every
                    // later target, Health Connect included, is skipped, and the catch below logs
                    // the error.
                    if (huaweiSync && bodyCompositionList.isNotEmpty()) {
                        if (HuaweiHealthHelper.isHuaweiRestApiEnabled(context)) {
                            ConnectionChecker
                                .syncBodyComposition(context, bodyCompositionList)
                        } else {
                            HuaweiHealthHelper.saveSamples(context, bodyCompositionList)
                        }
                    }
                    if (smashrunSync && bodyCompositionList.isNotEmpty()) {
                        SmashrunClient.syncWeights(context, email, bodyCompositionList)
                    }
                    if (runalyzeSync && bodyCompositionList.isNotEmpty()) {
                        val runalyzeToken = RunalyzeSync.getToken(context)
                        RunalyzeSync.syncWeightData(context, runalyzeToken, bodyCompositionList)
                    }
                    if (intervalsSync && bodyCompositionList.isNotEmpty()) {
                        // Intervals.icu gets one call per record rather than one for the whole
                        // list.
                        for (bodyComposition in bodyCompositionList) {
                            IntervalsIcuSync.syncWeightRecord(context, bodyComposition)
                        }
                    }
                    if (SyncSettings.isSyncDirection(context, "weight_sync_direction", "Selfloops") && bodyCompositionList.isNotEmpty()) {
                        SelfloopsSync.uploadWeightList(context, bodyCompositionList, resetAfterSync)
                    }
                    if (SyncSettings.isSyncDirection(context, "weight_sync_direction", "TrainItAll") && bodyCompositionList.isNotEmpty()) {
                        TrainItAllSync.syncWeightList(context, bodyCompositionList, resetAfterSync)
                    }
                    if (SyncSettings.isSyncDirection(context, "weight_sync_direction", "CoachWatts") && bodyCompositionList.isNotEmpty()) {
                        CoachWattsSync.postWeights(context, bodyCompositionList)
                    }
                    if (survonSync && bodyCompositionList.isNotEmpty()) {
                        SurvonSync.syncRespirationDaily(
                            context, bodyCompositionList, "samsung_health", resetAfterSync
                        )
                    }

                    if (healthConnectSync && bodyCompositionList.isNotEmpty()) {
                        val hcClient = HealthConnectClient.getOrCreate(context)
                        val hcWriter = HealthConnectWriter(context)
                        // Every record is written with the device's current offset, not with its
                        // own time_offset.
                        val offset = OffsetDateTime.now().offset
                        hcWriter.writeWeights(hcClient, bodyCompositionList, offset, resetAfterSync)
                    }
                }
            } catch (e: Exception) {
                Utilities.log(context, "in exception readresult SH weight: $e")
            } finally {
                // Closed even when a target throws partway through the list.
                cursor?.close()
            }
        } catch (e: Exception) {
            Utilities.log(context, "exception while reading SH weight: $e")
        }
        return lastSyncTimestamp
    }

    /**
     * Exports the day at startTime, then the previous full week and month, to Google Drive and/or
     * Huawei Drive. It does nothing unless weight_sync_direction selects one of them.
     */
    @Throws(FileNotFoundException::class)
    fun resyncWeightToDrive(context: Context, healthDataStore: HealthDataStore, startTime: Long, endTime: Long) {
        val syncSettings = SyncSettings
        if (syncSettings.isSyncDirection(context, "weight_sync_direction", "google_drive")
            || syncSettings.isSyncDirection(context, "weight_sync_direction", "huawei_drive")
        ) {
            // One read feeds both day exports.
            val data = readWeightData(context, healthDataStore, startTime, endTime)

            if (syncSettings.isSyncDirection(context, "weight_sync_direction", "google_drive")) {
                val helper = DriveExportHelper()
                helper.writeWeightDayData(context, startTime, data, "samsung_health")
            }
            if (syncSettings.isSyncDirection(context, "weight_sync_direction", "huawei_drive")) {
                val exporter = HealthCsvExporter()
                exporter.exportDayWeight(context, startTime, data, "samsung_health")
            }

            // full week data
            val startWeek = Utilities.startOfWeek(startTime)
            Utilities.log(context, "resync weight from hh to drive, start week: " + dateFormat.format(startWeek))
            // The week export runs only when isInRange accepts the week start. It covers the seven
            // days that end where the current week begins.
            if (Utilities.isInRange(startWeek, startTime)) {
                val endWeek = startWeek
                // 604800000 ms is 7 days. For example, a startWeek of 1,209,600,000 gives a
                // previous week starting at 604,800,000.
                val startPreviousWeek = startWeek - 604800000L
                val weekBodyComposition = readWeightData(context, healthDataStore, startPreviousWeek, endWeek)
                if (syncSettings.isSyncDirection(context, "weight_sync_direction", "google_drive")) {
                    val helper = DriveExportHelper()
                    helper.exportWeekWeight(context, startPreviousWeek, weekBodyComposition, "samsung_health")
                }
                if (syncSettings.isSyncDirection(context, "weight_sync_direction", "huawei_drive")) {
                    val exporter = HealthCsvExporter()
                    exporter.exportWeekWeight(context, startPreviousWeek, weekBodyComposition, "samsung_health")
                }
            }

            // full month data
            val startMonth = Utilities.startOfMonth(startTime)
            Utilities.log(context, "resync weight from hh to drive, start month: " + dateFormat.format(startMonth))
            // Same rule as the week block. The range ends at the current month's start.
            if (Utilities.isInRange(startMonth, startTime)) {
                val endMonth = startMonth
                // previousMonthStart is used instead of a fixed offset because months differ in
                // length.
                val startPreviousMonth = Utilities.previousMonthStart(endMonth)
                Utilities.log(context, "weight from hh to drive, start last month: " + dateFormat.format(startPreviousMonth))
                val monthBodyComposition = readWeightData(context, healthDataStore, startPreviousMonth, endMonth)
                if (syncSettings.isSyncDirection(context, "weight_sync_direction", "google_drive")) {
                    val helper = DriveExportHelper()
                    helper.exportMonthWeight(context, startPreviousMonth, monthBodyComposition, "samsung_health")
                }
                if (syncSettings.isSyncDirection(context, "weight_sync_direction", "huawei_drive")) {
                    val exporter = HealthCsvExporter()
                    exporter.exportMonthWeight(context, startPreviousMonth, monthBodyComposition, "samsung_health")
                }
            }
        }
    }}
