package nl.tornebex.healthsync.util

import android.content.Context
import android.database.Cursor
import androidx.health.connect.client.HealthConnectClient
import androidx.preference.PreferenceManager
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.health.BloodPressure
import app.health.BloodSugarData
import app.health.BodyComposition
import com.garmin.fit.Sport
import com.garmin.fit.SubSport
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthPermissionManager
import java.text.DateFormat
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Locale
import nl.tornebex.healthsync.MessageWorker
import nl.tornebex.healthsync.R

object SamsungHealthSync {

    // English locale for all log date strings
    private val dateFormat: DateFormat = DateFormat.getDateTimeInstance(
        DateFormat.SHORT, DateFormat.LONG, Locale.ENGLISH
    )

    /**
     * Reads weight and body composition rows whose start_time lies in [startTime, endTime], with
     * both ends inclusive. Returns an empty list when nothing matches or the read fails at once.
     */
    fun readWeightFromSamsungHealth(
        context: Context,
        store: HealthDataStore?,
        startTime: Long,
        endTime: Long,
    ): List<BodyComposition> {
        var allowSyncFromOtherSources = false
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        var cursor: Cursor? = null
        val resolver = HealthDataResolver(store, null)

        val filter: HealthDataResolver.Filter
        // By default, records written under this app's own package are excluded, so weights this
        // app stored in Samsung Health are not read back as new input. The preference turns that
        // exclusion off.
        if (sharedPreferences.getBoolean(
                context.getString(R.string.pref_allow_synced_sh_data_key), allowSyncFromOtherSources
            )
        ) {
            filter = HealthDataResolver.Filter.and(
                HealthDataResolver.Filter.greaterThanEquals(
                    "start_time",
                    startTime
                ),
                HealthDataResolver.Filter.lessThanEquals(
                    "start_time",
                    endTime
                ),
            )
        } else {
            filter = HealthDataResolver.Filter.and(
                HealthDataResolver.Filter.greaterThanEquals(
                    "start_time",
                    startTime
                ),
                HealthDataResolver.Filter.lessThanEquals(
                    "start_time",
                    endTime
                ),
                HealthDataResolver.Filter.not(
                    HealthDataResolver.Filter.eq(
                        "pkg_name",
                        "nl.tornebex.healthsync"
                    )
                )
            )
        }

        val req =
            HealthDataResolver.ReadRequest.Builder().setDataType("com.samsung.health.weight")
                .setProperties(
                    arrayOf(
                        "deviceuuid",
                        "start_time",
                        "time_offset",
                        "pkg_name",
                        "body_fat",
                        "basal_metabolic_rate",
                        "body_fat_mass",
                        "fat_free_mass",
                        "fat_free",
                        "skeletal_muscle",
                        "skeletal_muscle_mass",
                        "muscle_mass",
                        "total_body_water",
                        "weight",
                    )
                ).setFilter(filter)
                .setSort("start_time", HealthDataResolver.SortOrder.ASC).build()

       var recordsList = mutableListOf<BodyComposition>()

       try {
            // await() waits for the read result on the calling thread, even though this function
            // is not suspending.
            val readResult = resolver.read(req).await()
            cursor = readResult.resultCursor

            if (cursor == null) {
                Utilities.logDebug(context,"cursor in sh weight listener is null")
            } else {
                Utilities.logDebug(context,"number of elements for cursor in sh weight listener: ${cursor.count}")
            }

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    val timeStamp = cursor.getLong(cursor.getColumnIndex("start_time"))
                    val weight = cursor.getFloat(cursor.getColumnIndex("weight"))
                    val fat = cursor.getFloat(cursor.getColumnIndex("body_fat"))
                    val fatMass = cursor.getFloat(cursor.getColumnIndex("body_fat_mass"))
                    val leanBodyMass = cursor.getFloat(cursor.getColumnIndex("fat_free"))
                    val leanBodyMassMass = cursor.getFloat(cursor.getColumnIndex("fat_free_mass"))
                    val muscle = cursor.getFloat(cursor.getColumnIndex("skeletal_muscle"))
                    val muscleMass = cursor.getFloat(cursor.getColumnIndex("skeletal_muscle_mass"))
                    val skeletalMuscle = cursor.getFloat(cursor.getColumnIndex("muscle_mass"))
                    val water = cursor.getFloat(cursor.getColumnIndex("total_body_water"))
                    val bmr = cursor.getInt(cursor.getColumnIndex("basal_metabolic_rate"))

                    val bodyComposition = BodyComposition(
                        timeStamp, weight, 0f, fat,
                        fatMass, leanBodyMass, leanBodyMassMass, muscle, muscleMass, water,
                        skeletalMuscle, bmr
                    )
                    recordsList.add(bodyComposition)
                }
            }

        } catch (e: Exception) {
            // Any failure, including one part way through the cursor, is only logged. The records
            // read up to that point are still returned.
            val errorMessage = "exception while reading weight from sh: $e"
            Utilities.logDebug(context,errorMessage)
        }
        finally {
            // The cursor is closed on both the success and the failure path.
            cursor?.close()
        }

        if (recordsList.isNotEmpty() && recordsList.size > 1) {
            recordsList.sortWith(RecordRankComparator())
        }

        return recordsList
    }

    /**
     * Reads blood pressure since the last stored sync time once, then pushes the same list to
     * every enabled destination in the order below.
     */
    suspend fun syncBloodPressure(
        context: Context, endTime: Long,
        store: HealthDataStore,
        bAllowSyncFromOtherSources: Boolean
    ) {
        var startTime = 0L

        val bpInfoList: List<BloodPressure>

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = sharedPreferences.edit()

        val lastSyncTime = sharedPreferences.getLong(
            context.getString(R.string.last_time_bp_from_shealth_synced),
            0L
        )

        // A stored value of 1000 or less, including the 0 default, counts as never synced and
        // falls back to the default start time.
        if (lastSyncTime > 1000L) {
            startTime = lastSyncTime
        } else {
            startTime = Utilities.defaultStartTime()
        }

        Utilities.logDebug(context,"sh bp, start time: ${dateFormat.format(startTime)}")

        // Returns without reading or storing anything, so the stored start time is left as it was.
        if (endTime <= startTime) {
            val message =
                "sh bp, end time before start time: ${dateFormat.format(startTime)} end time: ${
                    dateFormat.format(endTime)
                }"
            Utilities.logDebug(context,message)
            return
        }

        bpInfoList = readBloodPressure(context, store, startTime, endTime, true)

        // sync to google fit
        if (SyncSettings.hasSyncDestination(context, "blood_pressure_sync_direction", "google_fit")) {
            GoogleFitSync.insertBloodPressureSamples(context, bpInfoList)
        }

        // sync to Runalyze
        if (SyncSettings.hasSyncDestination(context, "blood_pressure_sync_direction", "runalyze")) {
            RunalyzeSync.sendBloodPressureList(context, RunalyzeSync.getToken(context), bpInfoList)
        }

        // sync to Huawei Health
        if (SyncSettings.hasSyncDestination(context, "blood_pressure_sync_direction", "huawei_health")) {
            if (HuaweiHealthHelper.isHuaweiRestApiEnabled(context)) {
                ConnectionChecker.uploadBloodPressures(context, bpInfoList)
            } else {
                HuaweiHealthHelper.saveBloodPressures(context, bpInfoList)
            }
        }

        // sync to Health Connect
        if (SyncSettings.hasSyncDestination(context, "blood_pressure_sync_direction", "health_connect")) {
            val healthConnectClient = HealthConnectClient.getOrCreate(context)
            val healthConnectManager = HealthConnectWriter(context)
            // The device's current offset is applied to every sample in the list, whatever offset
            // applied when each one was taken.
            val zoneOffset = OffsetDateTime.now().offset
            healthConnectManager.writeBloodPressures(
                healthConnectClient, bpInfoList, zoneOffset,
                bAllowSyncFromOtherSources
            )
        }

        // sync to Intervals.icu
        if (SyncSettings.hasSyncDestination(context, "blood_pressure_sync_direction", "intervals_icu")) {
            IntervalsIcuSync.syncBloodPressure(context,startTime, endTime, bpInfoList)
        }

        // sync to CoachWatts
        if (SyncSettings.hasSyncDestination(context, "blood_pressure_sync_direction", "CoachWatts")) {
            CoachWattsSync.postBloodPressures(context, bpInfoList)
        }

        // sync to SurvonMD
        if (SyncSettings.hasSyncDestination(context, "blood_pressure_sync_direction", "SURVONMD")) {
            SurvonSync.sendBloodPressures(context, bpInfoList, "samsung_health", bAllowSyncFromOtherSources)
        }

        val latestTimeStampBp1 = BloodPressure.latestTimestamp(bpInfoList)

        // An empty read or a timestamp of 1000 or less leaves the stored start unchanged. Example:
        // a latest sample at 1,700,000,000,000 stores 1,700,000,001,000 as the next start.
        if (latestTimeStampBp1 > 1000L) {
            // the next sync starts 1000 ms after the latest stored sample
            val latestTimeStampBp = latestTimeStampBp1 + 1000L
            Utilities.logInfo(context,"store sh bp end time: ${dateFormat.format(latestTimeStampBp)}")
            editor.putLong(
                context.getString(R.string.last_time_bp_from_shealth_synced),
                latestTimeStampBp
            )
            // This is saved only after every destination has been called. If one of them throws,
            // the stored time stays put, and the same window is read and sent again on the next
            // run.
            editor.commit()
        }
    }

    // Maps the sport code to a FIT sport and sub sport and checks the speed for them
    fun checkSportSpeed(
        context: Context,
        sportCode: Int,
        timestamp1: Long,
        regularSpeed1: Float,
        addTrackPoints: Boolean
    ): Boolean {
        val sport: Sport = FitExporter.sportFromCode(
            context,
            sportCode
        )
        val subSport: SubSport = FitExporter.subSportFromCode(
            context, sportCode, addTrackPoints = addTrackPoints
        )

        return Utilities.checkSpeed(
            context,
            sport,
            subSport,
            timestamp1,
            regularSpeed1,
            addTrackPoints
        )
    }

    /**
     * Scans from the first row and stops once a row from one of the two listed packages is found.
     * Rows from this app or any other package never count, and an empty cursor gives false. The
     * cursor position is changed, so callers must reposition it before reading.
     */
    fun hasOtherAppSource(cursor: Cursor): Boolean {
        var isOtherAppSource: Boolean = false

        var hasNextValue = cursor.moveToFirst()
        while (hasNextValue && !isOtherAppSource) {
            if (cursor.getString(cursor.getColumnIndex("pkg_name")) == "nl.tornebex.healthsync") {
                isOtherAppSource = false
            } else if (cursor.getString(cursor.getColumnIndex("pkg_name")) == "com.sillens.shapeupclub") {
                isOtherAppSource = true
            } else if (cursor.getString(cursor.getColumnIndex("pkg_name")) == "com.yazio.android") {
                isOtherAppSource = true
            }
            hasNextValue = cursor.moveToNext()
        }

        return isOtherAppSource
    }

    /**
     * Returns false only when the permission map holds a false value. A null store, an empty set
     * or an exception while checking all count as granted.
     */
    fun checkSHealthPermissions(
        context: Context,
        store: HealthDataStore?,
        set: Set<HealthPermissionManager.PermissionKey>
    ): Boolean {
        var permissionGranted = true
        if (store == null) {
            val errorMessage = "store is null when invoking checkSHealthPermissions"
            Utilities.logDebug(context,errorMessage)
            return true
        } else {
            val pmsManager = HealthPermissionManager(store)
            try {
                // Check whether the permissions that this application needs are acquired
                val resultMap = pmsManager.isPermissionAcquired(set)
                if (resultMap.containsValue(false)) {
                    val errorMessage = "S Health permissions contains false return value"
                    Utilities.logDebug(context,errorMessage)
                    permissionGranted = false
                }
            } catch (e: Exception) {
                // a failing permission check counts as granted
            }
        }
        return permissionGranted
    }

    fun isIgnorableErrorCode(errorCode: Int): Boolean {
        val ignorableCode: Boolean
        // Only these two codes count as ignorable.
        if ((errorCode == 11007) || errorCode == 13004) {
            ignorableCode = true
        } else {
            ignorableCode = false
        }
        return ignorableCode
    }

    /**
     * Same flow as blood pressure: blood sugar since the last stored time is read once and sent to
     * each enabled destination.
     */
    suspend fun syncBloodSugar(
        context: Context, endTime: Long,
        store: HealthDataStore,
        bAllowSyncFromOtherSources: Boolean
    ) {
        var startTime = 0L

        val bsDataList: List<BloodSugarData>

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = sharedPreferences.edit()

        val lastSyncTime =
            sharedPreferences.getLong(
                context.getString(R.string.last_time_bs_from_shealth_synced),
                0L
            )

        // Same threshold as for blood pressure: 0 or any value up to 1000 falls back to the
        // default start time.
        if (lastSyncTime > 1000L) {
            startTime = lastSyncTime
        } else {
            startTime = Utilities.defaultStartTime()
        }

        Utilities.logDebug(context,"sh bs, start time: ${dateFormat.format(startTime)}")

        if (endTime <= startTime) {
            val message =
                "sh bs, end time before start time: ${dateFormat.format(startTime)} end time: ${dateFormat.format(endTime)}"
            Utilities.logDebug(context,message)
            return
        }

        bsDataList = readBloodGlucose(context, store, startTime, endTime)

        // sync to Diabetes:M
        if (SyncSettings.hasSyncDestination(context, "blood_sugar_sync_direction", "diabetesm")) {
            DiabetesMSync.pushBloodSugarData(context, bsDataList)
        }

        // sync to google fit
        if (SyncSettings.hasSyncDestination(context, "blood_sugar_sync_direction", "google_fit")) {
            GoogleFitSync.insertBloodSugarSamples(context, bsDataList)
        }

        // sync to Huawei Health
        if (SyncSettings.hasSyncDestination(context, "blood_sugar_sync_direction", "huawei_health")) {
            if (HuaweiHealthHelper.isHuaweiRestApiEnabled(context)) {
                ConnectionChecker.uploadBloodSugars(context, bsDataList)
            } else {
                HuaweiHealthHelper.saveMeasurements(context, bsDataList)
            }
        }

        // sync to Health Connect
        if (SyncSettings.hasSyncDestination(context, "blood_sugar_sync_direction", "health_connect")) {
                val healthConnectClient = HealthConnectClient.getOrCreate(context)
            val healthConnectManager = HealthConnectWriter(context)
            val zoneOffset = OffsetDateTime.now().offset
            healthConnectManager.writeBloodSugars(
                healthConnectClient, bsDataList, zoneOffset,
                bAllowSyncFromOtherSources
            )
        }

        // sync to Intervals.icu
        if (SyncSettings.hasSyncDestination(context, "blood_sugar_sync_direction", "intervals_icu")) {
            IntervalsIcuSync.syncBloodGlucose(context, startTime, endTime, bsDataList)
        }

        // sync to SurvonMD
        if (SyncSettings.hasSyncDestination(context, "blood_sugar_sync_direction", "SURVONMD")) {
            SurvonSync.sendBloodSugars(context, bsDataList, "samsung_health", bAllowSyncFromOtherSources)
        }

        // sync to CoachWatts
                if (SyncSettings.hasSyncDestination(context, "blood_sugar_sync_direction", "CoachWatts")) {
            CoachWattsSync.postBloodGlucoseList(context, bsDataList)
        }

        val latestTimeStampBsEpochSecond = BloodSugarData.latestTimestamp(bsDataList)

        if (latestTimeStampBsEpochSecond > 1000L) {
            // the next sync starts 1000 ms after the latest stored sample
            val latestTimeStampBs = latestTimeStampBsEpochSecond + 1000L
            Utilities.logInfo(context,"store sh bs end time: ${dateFormat.format(latestTimeStampBs)}")
            editor.putLong(
                context.getString(R.string.last_time_bs_from_shealth_synced),
                latestTimeStampBs
            )
            // Same rule as for blood pressure. Storing happens after all destinations ran, and
            // only for a latest timestamp above 1000.
            editor.commit()
        }
    }

    // Deletes Samsung Health nutrition data day by day for days with more than 100 records.
    // Runs at most once per day.
    fun cleanUpNutritionData(context: Context, store: HealthDataStore) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        val lastNutritionCleanUp =
            sharedPreferences.getLong(
                context.getString(R.string.last_time_sh_nutrition_clean_up),
                0,
            )

        if (lastNutritionCleanUp < Utilities.startOfToday()) {
            var periodInDays = 30
            var startTime = Utilities.startOfDayDaysAgo(periodInDays)
            var totalPeriod = 1

            var prevStartTime = Utilities.startOfDayDaysAgo(1)
            var prevEndTime = Utilities.startOfToday()
            var totalNutritionDataRemoved = 0

            // Walks back one day per pass, starting with yesterday's [start, end) window, so today
            // is never counted. With the window at 30 days the loop covers days 1 to 29, because
            // day 30 starts exactly at startTime.
            while (prevStartTime > startTime) {
                val nutritionCount = countNutritionRecords(context, store, prevStartTime, prevEndTime)
                Utilities.logDebug(context,"found #$nutritionCount for day ${
                    dateFormat.format(prevStartTime)
                }")
                if (nutritionCount > 100) {
                    deleteNutrition(context, store, prevStartTime, prevEndTime)
                    // This counts cleaned days, not removed records.
                    totalNutritionDataRemoved += 1
                    // A deletion past the first ten days of the current window pushes the window
                    // back 30 more days. Example: a deletion on day 12 with a 30-day window moves
                    // it to 60 days. Scanning then goes on through day 59, and the next extension
                    // needs a deletion after day 40.
                    if (totalPeriod > (periodInDays - 20)) {
                        periodInDays += 30
                        startTime = Utilities.startOfDayDaysAgo(periodInDays)
                    }
                    // The user is messaged only when yesterday itself had more than 100 records.
                    // Older days with too many records are deleted without a message.
                    if (totalPeriod == 1) {
                        val inputData = workDataOf(
                            MessageWorker.messageKey to "SH excessive nutrition data: $nutritionCount"
                        )

                        val messageWorker =
                            OneTimeWorkRequestBuilder<MessageWorker>()
                                .setInputData(inputData)
                                .setConstraints(
                                    Constraints.Builder()
                                        .setRequiredNetworkType(NetworkType.CONNECTED)
                                        .build()
                                )
                                .build()

                        WorkManager.getInstance(context).enqueue(messageWorker)
                    }
                }
                totalPeriod += 1
                prevEndTime = prevStartTime
                prevStartTime = Utilities.startOfDayDaysAgo(totalPeriod)
            }

            if (totalNutritionDataRemoved > 0) {
                Utilities.logDebug(context,
                    "finished nutrition data in SH cleanup, cleaned $totalNutritionDataRemoved days with total period $periodInDays days"
                )
            }

            // The run time is stored even when nothing was removed. The check above compares it
            // with the start of today, so a second call on the same day is skipped.
            val editor = sharedPreferences.edit()
            editor.putLong(
                context.getString(R.string.last_time_sh_nutrition_clean_up),
                System.currentTimeMillis()
            )
            editor.commit()
        } else {
            Utilities.logDebug(context,"skip nutrition data in SH cleanup, already done today")
            return
        }
    }

    /**
     * Only the six listed codes count as retryable, and every other code returns false.
     */
    fun isRetryableErrorCode(errorCode: Int): Boolean {
        val retryableCode: Boolean
        if ((errorCode == 1001) || (errorCode == 1002) || (errorCode == 15005) || (errorCode == 15001) || (errorCode == 13001) || (errorCode == 13003)) {
            retryableCode = true
        } else {
            retryableCode = false
        }
        return retryableCode
    }

    fun syncStepsToGoogleFit(
        context: Context,
        store: HealthDataStore?,
        endTime: Long,
        phoneDeviceIDs: ArrayList<String>
    ) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        val editor = sharedPreferences.edit()

        val startTime: Long

        val lastSyncTime =
            sharedPreferences.getLong(
                context.getString(R.string.last_time_steps_from_sh_to_gf),
                0L
            )

        // never start before the minimum start time
        if (lastSyncTime < Utilities.minimumStartTime()) {
            // A stored time below the minimum start time is raised and saved before any data is
            // read, so it persists even if the read fails.
            editor.putLong(
                context.getString(R.string.last_time_steps_from_sh_to_gf),
                Utilities.minimumStartTime()
            )
            editor.commit()
            startTime = Utilities.minimumStartTime()
        } else {
            startTime = lastSyncTime
        }

        // sleepDataList.first holds the step records and .second the distances, and both go to
        // Google Fit unchanged.
        val sleepDataList = readStepData(context, store, phoneDeviceIDs, startTime, endTime)

        // sync steps to google fit
        GoogleFitSync.writeSteps(context, sleepDataList.first)
        GoogleFitSync.storeDistances(context, sleepDataList.second)

        var latestTimeStampSteps: Long? = null
        val stepsIterator = sleepDataList.first.iterator()

        if (stepsIterator.hasNext()) {
            latestTimeStampSteps = stepsIterator.next().endTime
            while (stepsIterator.hasNext()) {
                val nextValue = stepsIterator.next().endTime
                if (latestTimeStampSteps.compareTo(nextValue) < 0) {
                    latestTimeStampSteps = nextValue
                }
            }
        }

        if (latestTimeStampSteps == null) {
            latestTimeStampSteps = 0L
        }

        // The saved time only moves forward, and an empty list gives 0, which is never stored.
        // Unlike blood pressure and blood sugar, no 1000 ms is added, so the next run starts
        // exactly at the latest end time.
        if (latestTimeStampSteps > startTime) {
            editor.putLong(
                context.getString(R.string.last_time_steps_from_sh_to_gf),
                latestTimeStampSteps
            )
            editor.commit()
            Utilities.logDebug(context,"sh watch step end time (utc) " + Instant.ofEpochMilli(latestTimeStampSteps))
        }
    }
}
