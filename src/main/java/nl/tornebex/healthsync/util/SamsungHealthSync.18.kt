package nl.tornebex.healthsync.util

import android.content.Context
import android.database.Cursor
import androidx.preference.PreferenceManager
import app.health.NutritionRecord
import model.SleepPeriod
import app.health.SleepStage
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataResolver.Filter
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthResultHolder
import nl.tornebex.healthsync.R
import java.io.FileNotFoundException
import java.text.DateFormat
import java.util.Locale

object SamsungHealthSync {
    /**
     * Used only for log text. Locale.ENGLISH keeps the logged dates the same whatever the device
     * language.
     */
    private var dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, Locale.ENGLISH)

    /**
     * Reads nutrition entries with start_time in [startTime, endTime], both bounds inclusive. It
     * passes them to TrainItAllSync in one call and returns the latest start_time passed on, or 0.
     */
    fun syncNutrition(context: Context, shStore: HealthDataStore?, startTime: Long, endTime: Long, overwrite: Boolean): Long {
        var latestEnd: Long = 0
        var cursor: Cursor? = null

        val resolver = HealthDataResolver(shStore, null)

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)

        val filter1 = Filter.greaterThanEquals("start_time", startTime)
        val filter2 = Filter.lessThanEquals("start_time", endTime)
        // The query already drops rows written by this app. The pkg_name check in the loop repeats
        // that test.
        val filterPkgId = Filter.not(Filter.eq("pkg_name", "nl.tornebex.healthsync"))

        val filter = Filter.and(filter1, filter2, filterPkgId)

        val props = arrayOf(
            "deviceuuid", "start_time", "time_offset", "pkg_name",
            "title", "total_fat", "calorie", "saturated_fat",
            "polysaturated_fat", "monosaturated_fat", "trans_fat",
            "carbohydrate", "dietary_fiber", "sugar", "protein",
            "cholesterol", "sodium", "potassium", "vitamin_a",
            "vitamin_c", "calcium", "iron", "meal_type"
        )
        val request = HealthDataResolver.ReadRequest.Builder().setDataType("com.samsung.health.nutrition").setProperties(props)
                .setFilter(filter).setSort("start_time", HealthDataResolver.SortOrder.ASC).build()

        val nutritionList = ArrayList<NutritionRecord>()
        try {
            val readResult = resolver.read(request).await()
            Utilities.log(context, "nutrition listener invoked")
            try {
                cursor = readResult.resultCursor
                if (cursor == null)
                    Utilities.log(context, "cursor in nutrition listener is null")
                else
                    Utilities.log(context, "number of elements for cursor in nutrition listener: ${cursor.count}")
                if (cursor != null) {

                    // hasOtherAppSource is given the same cursor. The loop below starts with
                    // moveToFirst, so the scan begins at row 0 wherever that call leaves the
                    // cursor.
                    var otherNutritionAppSources: Boolean = hasOtherAppSource(cursor)
                    // The preference can only force the flag on. A false setting leaves the
                    // cursor-based result unchanged.
                    if (prefs.getBoolean(context.getString(R.string.sh_other_nutrition_source), false))
                        otherNutritionAppSources = true

                    // retrieve the first/next nutrition record
                    var hasRecord = cursor.moveToFirst()
                    while (hasRecord) {

                        val pkgName = cursor.getString(cursor.getColumnIndex("pkg_name"))
                        if (pkgName == "nl.tornebex.healthsync" || (otherNutritionAppSources && pkgName == "com.sec.android.app.shealth")) { // skip data written by this app, and Samsung Health's own entries when other nutrition sources are present
                            hasRecord = cursor.moveToNext()
                            continue
                        }

                        // Shadows the startTime parameter inside the loop. The TrainItAllSync call
                        // after the loop still receives the requested window start, not a record's
                        // start time.
                        val startTime = cursor.getLong(cursor.getColumnIndex("start_time"))

                        // Get TotalFat
                        val totalFat = cursor.getFloat(cursor.getColumnIndex("total_fat"))

                        // Get Calories
                        val calories = cursor.getFloat(cursor.getColumnIndex("calorie"))

                        val name = cursor.getString(cursor.getColumnIndex("title"))

                        val mealType = cursor.getInt(cursor.getColumnIndex("meal_type"))

                        // Get calcium
                        val calcium = cursor.getFloat(cursor.getColumnIndex("calcium"))
                        // Get carbohydrate
                        val carbohydrate = cursor.getFloat(cursor.getColumnIndex("carbohydrate"))
                        // Get cholesterol
                        val cholesterol = cursor.getFloat(cursor.getColumnIndex("cholesterol"))
                        // Get iron
                        val iron = cursor.getFloat(cursor.getColumnIndex("iron"))
                        // Get potassium
                        val potassium = cursor.getFloat(cursor.getColumnIndex("potassium"))
                        // Get saturatedFat
                        val saturatedFat = cursor.getFloat(cursor.getColumnIndex("saturated_fat"))
                        // Get sodium
                        val sodium = cursor.getFloat(cursor.getColumnIndex("sodium"))
                        // Get sugar
                        val sugar = cursor.getFloat(cursor.getColumnIndex("sugar"))
                        // Get vitamin-a
                        val vitaminA = cursor.getFloat(cursor.getColumnIndex("vitamin_a"))
                        // Get vitamin-c
                        val vitaminC = cursor.getFloat(cursor.getColumnIndex("vitamin_c"))
                        // Get proteins
                        val proteins = cursor.getFloat(cursor.getColumnIndex("protein"))

                        Utilities.log(context, "found sh nutrition with name: $name cals: $calories protein ${proteins}")

                        // The second argument is the start time in decimal milliseconds, e.g.
                        // 1700000000000 becomes "1700000000000". Two entries with the same start
                        // time therefore get the same value.
                        val nutritionRecord = NutritionRecord(startTime, startTime.toString(), mapExerciseCategory(mealType))
                        nutritionRecord.totalFat = totalFat
                        nutritionRecord.calcium = calcium
                        nutritionRecord.carbohydrates = carbohydrate
                        nutritionRecord.cholesterol = cholesterol
                        nutritionRecord.iron = iron
                        nutritionRecord.potassium = potassium
                        nutritionRecord.saturatedFat = saturatedFat
                        nutritionRecord.sodium = sodium
                        nutritionRecord.sugar = sugar
                        nutritionRecord.vitaminA = vitaminA
                        nutritionRecord.vitaminC = vitaminC
                        nutritionRecord.protein = proteins

                        nutritionList.add(nutritionRecord)
                        hasRecord = cursor.moveToNext()
                        // Rows are sorted by start_time ascending, so this ends as the start time
                        // of the last kept record. It is a start time, not an end time, and stays
                        // 0 if nothing is kept.
                        if (latestEnd < startTime)
                            latestEnd = startTime
                    }
                }
            } finally {
                // Close the cursor
                cursor?.close()
            }

            // Add nutrition data for this day
            if (!nutritionList.isEmpty()) {
                // Called only when at least one record was kept. It receives the requested window
                // rather than the span of the records.
                TrainItAllSync.syncNutritionHistory(context, startTime, endTime, nutritionList, overwrite)
            }
        } catch (e: Exception) {
            // Any exception is only logged. latestEnd may already be nonzero even when the
            // hand-off failed.
            Utilities.log(context, "exception sync SH to trainitall nutrition: $e")
        }
        return latestEnd
    }
    /**
     * Deletes blood pressure entries with start_time in the half-open range [startTime, endTime).
     * Returns true only for STATUS_SUCCESSFUL, and false on any other status or exception.
     */
    fun deleteBloodPressure(context: Context, shStore: HealthDataStore?, startTime: Long, endTime: Long): Boolean {
        var success = false

        val resolver = HealthDataResolver(shStore, null)

        val filterTime1 = Filter.greaterThanEquals("start_time", startTime)
        // The upper bound is exclusive, so two consecutive day ranges never both cover an entry
        // starting exactly at the boundary.
        val filterTime2 = Filter.lessThan("start_time", endTime)
        val filter = Filter.and(filterTime1, filterTime2)
        val deleteRequest = HealthDataResolver.DeleteRequest.Builder().setFilter(filter).setDataType("com.samsung.health.blood_pressure").build()

        try {
            val deleteResult = resolver.delete(deleteRequest).await()
            if (deleteResult.status == HealthResultHolder.BaseResult.STATUS_SUCCESSFUL) {
                success = true
                Utilities.log(context, "delete bp for specific day in S Health succeeded")
            } else {
                Utilities.log(context, "error while deleting bp for specific day in S Health")
            }
        } catch (e: Exception) {
            Utilities.log(context, "exception when deleting bp in s health for specific day: $e")
        }
        return success
    }

    /**
     * Exports the day, then the previous week, then the previous month, for each drive target
     * selected in heart_rate_sync_direction. Nothing happens when neither target is selected. Each
     * target is checked separately, so both are written from the same read.
     */
    @Throws(FileNotFoundException::class)
    fun resyncHeartRate(context: Context, shStore: HealthDataStore?, startDay: Long, endDay: Long) {
        if (SyncSettings.isSyncDirection(context, "heart_rate_sync_direction", "google_drive") ||
                SyncSettings.isSyncDirection(context, "heart_rate_sync_direction", "huawei_drive")) {

            // 1. read heart rate data from Samsung Health for this day
            val heartRates = readHeartRates(context, shStore, startDay, endDay)
            // 2. write to drive
            if (SyncSettings.isSyncDirection(context, "heart_rate_sync_direction", "google_drive"))
                DriveExportHelper().exportHeartRateDay(context, startDay, heartRates, "samsung_health")
            
            // Also export to Huawei Drive if enabled
            if (SyncSettings.isSyncDirection(context, "heart_rate_sync_direction", "huawei_drive")) {
                HealthCsvExporter().exportDayHeartRate(context, startDay, heartRates, "samsung_health")
            }

            // 3. calculate week start and export the previous week
            val weekStart = Utilities.getWeekStart(startDay)
            Utilities.log(context, "resync hr from hh to drive, start week: ${dateFormat.format(weekStart)}")
            if (Utilities.isBefore(weekStart, startDay)) {
                // 604800000 = 7 × 24 × 3600 × 1000. The week read is therefore [weekStart −
                // 604800000, weekStart), a fixed span of milliseconds.
                val prevWeekStart = weekStart - 604800000L // one week in milliseconds
                val heartRates = readHeartRates(context, shStore, prevWeekStart, weekStart)

                if (SyncSettings.isSyncDirection(context, "heart_rate_sync_direction", "google_drive"))
                    DriveExportHelper().exportHeartRateWeek(context, prevWeekStart, heartRates, "samsung_health")
                
                // Also export to Huawei Drive if enabled
                if (SyncSettings.isSyncDirection(context, "heart_rate_sync_direction", "huawei_drive")) {
                    HealthCsvExporter().exportWeekHeartRate(context, prevWeekStart, heartRates, "samsung_health")
                }
            }

            // 4. calculate month start and export the previous month
            val monthStart = Utilities.getMonthStart(startDay)
            Utilities.log(context, "resync hr from hh to drive, start month: ${dateFormat.format(monthStart)}")
            if (Utilities.isBefore(monthStart, startDay)) {
                // Month lengths vary, so the previous month comes from getPreviousMonth rather
                // than a fixed subtraction like the week.
                val prevMonthStart = Utilities.getPreviousMonth(monthStart)
                Utilities.log(context, "hr from hh to drive, start last month: ${dateFormat.format(prevMonthStart)}")
                val heartRates = readHeartRates(context, shStore, prevMonthStart, monthStart)
                if (SyncSettings.isSyncDirection(context, "heart_rate_sync_direction", "google_drive"))
                    DriveExportHelper().writeHeartRateMonthData(context, prevMonthStart, heartRates, "samsung_health")
                
                // Also export to Huawei Drive if enabled
                if (SyncSettings.isSyncDirection(context, "heart_rate_sync_direction", "huawei_drive")) {
                    HealthCsvExporter().exportMonthHeartRate(context, prevMonthStart, heartRates, "samsung_health")
                }
            }
        }
    }

    /**
     * Returns -1 when the read itself throws. Returns 0 when the cursor is null or processing hits
     * a RuntimeException. Otherwise returns whatever GoogleFitSync.syncSleepPeriods returns. Only
     * sessions lying wholly inside the window match: start_time >= startTime and end_time <=
     * endTime.
     */
    fun syncSleep(context: Context, shStore: HealthDataStore?, startTime: Long, endTime: Long, latestEnd: Long, synced: Boolean): Long {
        var endSyncTime: Long = 0
        var cursor: Cursor? = null

        val resolver = HealthDataResolver(shStore, null)
        val filter: Filter

        // exclude data written by this app unless synced data is allowed
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val allowSyncedData = prefs.getBoolean(context.getString(R.string.pref_allow_synced_sh_data_key), false)
        filter = if (allowSyncedData) {
            val filter1 = Filter.greaterThanEquals("start_time", startTime)
            val filter2 = Filter.lessThanEquals("end_time", endTime)
            Filter.and(filter1, filter2)
        } else {
            val filter1 = Filter.greaterThanEquals("start_time", startTime)
            val filter2 = Filter.lessThanEquals("end_time", endTime)
            val filterPkgId = Filter.not(Filter.eq("pkg_name", "nl.tornebex.healthsync"))

            Filter.and(filter1, filter2, filterPkgId)
        }
        val props = arrayOf("start_time", "end_time", "create_time", "update_time",
                "time_offset", "datauuid")
        val request = HealthDataResolver.ReadRequest.Builder().setDataType("com.samsung.health.sleep").setProperties(props)
                .setFilter(filter).setSort("start_time", HealthDataResolver.SortOrder.ASC).build()
        try {
            val readResult = resolver.read(request).await()
            try {
                if (readResult == null) Utilities.logSync(context, synced, "syncSleep - result sleep is null")
                // When readResult is null this throws a NullPointerException. The RuntimeException
                // handler below catches it, so the method returns 0 rather than -1.
                cursor = readResult!!.resultCursor
                if (cursor == null) Utilities.logSync(context, synced, "syncSleep - sleep cursor is null") else Utilities.logSync(context,
                        synced, "syncSleep - sleep cursor #: " + cursor.count)
                if (cursor != null) {
                    val startTimes = LongArray(cursor.count)
                    val endTimes = LongArray(cursor.count)
                    val uuids = ArrayList<String>(cursor.count)
                    val createTime = LongArray(cursor.count)
                    val updateTime = LongArray(cursor.count)
                    var i = 0
                    // A fresh cursor sits before the first row, so moveToNext visits row 0 first.
                    // i stays below cursor.count, which is the size of every array above.
                    while (cursor.moveToNext()) { // retrieve the first/next sleep record from Samsung Health
                        val startTimeRecord = cursor.getLong(cursor.getColumnIndex("start_time"))
                        val endTimeRecord = cursor.getLong(cursor.getColumnIndex("end_time"))
                        val createTimeRecord = cursor.getLong(cursor.getColumnIndex("create_time"))
                        val updateTimeRecord = cursor.getLong(cursor.getColumnIndex("update_time"))
                        val uuidRecord = cursor.getString(cursor.getColumnIndex("datauuid"))
                        startTimes[i] = startTimeRecord
                        endTimes[i] = endTimeRecord
                        uuids.add(uuidRecord)
                        createTime[i] = createTimeRecord
                        updateTime[i] = updateTimeRecord
                        i++ // index to array for storing startTime and endTime

                        // delete related sessions in Google Fit
                        if (endTimeRecord <= latestEnd) GoogleFitSync.deleteSleepSessionsInPeriod(context, startTimeRecord - 1000 * 60 * 5 /* 5 minutes margin*/, endTimeRecord + 1000 * 60 * 5 /* 5 minutes margin*/
                        )
                    }

                    // insert sessions in Google Fit
                    endSyncTime = GoogleFitSync.syncSleepPeriods(context, shStore, startTimes, endTimes, uuids.toTypedArray(), createTime, updateTime)
                }
            } catch (e: RuntimeException) {
                Utilities.log(context, "exception sleep 1: $e")
            } finally {
                // Close the cursor
                cursor?.close()
            }
        } catch (e: Exception) {
            Utilities.logSync(context, synced, "exception while reading S Health sleep: $e")
            return -1
        }
        return endSyncTime
    }

    /**
     * Same contract as deleteBloodPressure, for blood glucose: half-open range on start_time, true
     * only for STATUS_SUCCESSFUL.
     */
    fun deleteBloodGlucose(context: Context, shStore: HealthDataStore?, startTime: Long, endTime: Long): Boolean {
        var success = false

        val resolver = HealthDataResolver(shStore, null)

        val filterTime1 = Filter.greaterThanEquals("start_time", startTime)
        val filterTime2 = Filter.lessThan("start_time", endTime)
        val filter = Filter.and(filterTime1, filterTime2)
        val deleteRequest = HealthDataResolver.DeleteRequest.Builder().setFilter(filter).setDataType("com.samsung.health.blood_glucose").build()

        try {
            val deleteResult = resolver.delete(deleteRequest).await()
            if (deleteResult.status == HealthResultHolder.BaseResult.STATUS_SUCCESSFUL) {
                success = true
                Utilities.log(context, "delete bs in SH succeeded, period: ${dateFormat.format(startTime)} - ${dateFormat.format(endTime)}")
            } else {
                Utilities.log(context, "error while deleting bs for specific day in S Health")
            }
        } catch (e: Exception) {
            Utilities.log(context, "exception when deleting bs in s health for specific day: $e")
        }
        return success
    }

    /**
     * Same day, week and month export sequence as resyncHeartRate, driven by
     * oxygen_saturation_sync_direction.
     */
    @Throws(FileNotFoundException::class)
    fun resyncOxygenSaturation(context: Context, shStore: HealthDataStore?, startDay: Long, endDay: Long) {
        if (SyncSettings.isSyncDirection(context, "oxygen_saturation_sync_direction", "google_drive") ||
                SyncSettings.isSyncDirection(context, "oxygen_saturation_sync_direction", "huawei_drive")) {

            // 1. read oxygen saturation data from Samsung Health for this day
            val oxygenSaturations = readOxygenSaturations(context, shStore, startDay, endDay)
            // 2. write to drive
            if (SyncSettings.isSyncDirection(context, "oxygen_saturation_sync_direction", "google_drive"))
                DriveExportHelper().writeOsDayCsv(context, startDay, oxygenSaturations, "samsung_health")
            
            // Also export to Huawei Drive if enabled
            if (SyncSettings.isSyncDirection(context, "oxygen_saturation_sync_direction", "huawei_drive")) {
                HealthCsvExporter().exportDayOxygenSaturation(context, startDay, oxygenSaturations, "samsung_health")
            }

            // 3. calculate week start and export the previous week
            val weekStart = Utilities.getWeekStart(startDay)
            Utilities.log(context, "resync os from hh to drive, start week: ${dateFormat.format(weekStart)}")
            if (Utilities.isBefore(weekStart, startDay)) {
                val prevWeekStart = weekStart - 604800000L // one week in milliseconds
                val oxygenSaturations = readOxygenSaturations(context, shStore, prevWeekStart, weekStart)

                if (SyncSettings.isSyncDirection(context, "oxygen_saturation_sync_direction", "google_drive"))
                    DriveExportHelper().writeWeekOsCsv(context, prevWeekStart, oxygenSaturations, "samsung_health")
                
                // Also export to Huawei Drive if enabled
                if (SyncSettings.isSyncDirection(context, "oxygen_saturation_sync_direction", "huawei_drive")) {
                    HealthCsvExporter().exportWeekOxygenSaturation(context, prevWeekStart, oxygenSaturations, "samsung_health")
                }
            }

            // 4. calculate month start and export the previous month
            val monthStart = Utilities.getMonthStart(startDay)
            Utilities.log(context, "resync os from hh to drive, start month: ${dateFormat.format(monthStart)}")
            if (Utilities.isBefore(monthStart, startDay)) {
                val prevMonthStart = Utilities.getPreviousMonth(monthStart)
                Utilities.log(context, "os from hh to drive, start last month: ${dateFormat.format(prevMonthStart)}")
                val oxygenSaturations = readOxygenSaturations(context, shStore, prevMonthStart, monthStart)
                if (SyncSettings.isSyncDirection(context, "oxygen_saturation_sync_direction", "google_drive"))
                    DriveExportHelper().exportMonthOs(context, prevMonthStart, oxygenSaturations, "samsung_health")
                
                // Also export to Huawei Drive if enabled
                if (SyncSettings.isSyncDirection(context, "oxygen_saturation_sync_direction", "huawei_drive")) {
                    HealthCsvExporter().exportMonthOxygenSaturation(context, prevMonthStart, oxygenSaturations, "samsung_health")
                }
            }
        }
    }

    /**
     * Skips periods that isSyncEnabledForPeriod rejects. Each remaining period is stored first,
     * then its stages under the returned masterId. Returns the greatest endTime among the periods
     * written, or 0 if none.
     */
    fun syncSleepPeriods(context: Context, startTime: Long, sleepPeriods: List<SleepPeriod>, shStore: HealthDataStore, overwrite: Boolean): Long {
        var latestEnd: Long = 0

        for (sleepPeriod in sleepPeriods) {

            if (!Utilities.isSyncEnabledForPeriod(context, sleepPeriod.startTime, sleepPeriod.endTime)) {
                Utilities.log(context, "sleep period not synced to SH, do not sync short sleep")
                continue
            }

            // write period to Samsung Health and collect the UUID generated from doing so
            val masterId: String

            // The delete must run before storeSleepPeriod. Its window covers the period plus 60000
            // ms (1 minute) on each side, so deleting afterwards would remove the period just
            // written. It runs only when overwrite is set or the period began before startTime.
            if (overwrite || sleepPeriod.startTime < startTime)
                deleteSleepForPeriod(context, shStore, sleepPeriod.startTime - 1000 * 60 /*1 minute margin*/, sleepPeriod.endTime + 1000 * 60 /*1 minute margin*/)

            masterId = storeSleepPeriod(context, shStore, sleepPeriod.startTime, sleepPeriod.endTime)

            // Write individual stages to Samsung Health
            val sleepStages = sleepPeriod.sleepStages

            // A period with a null or empty stage list is still stored as a bare period.
            if (sleepStages == null || sleepStages.isEmpty()) {
                Utilities.log(context, "no sleep stages for sleep period to SH")
            } else {
                // write all stages from sleep period to Samsung Health
                for (stage in sleepStages) {
                    // Stages here are always inserted with the last argument true, whereas
                    // syncSleepPeriodsWithStages passes overwrite.
                    insertSleepStage(context, shStore, stage.startTime, stage.endTime, toSleepStageCode(stage.level), masterId, true)
                }
            }
            // track the end of the latest synced sleep period
            if (latestEnd < sleepPeriod.endTime) latestEnd = sleepPeriod.endTime
        }

        return latestEnd
    }

    /**
     * Returns 0 when sleepPeriods is null. No existing sleep is deleted before writing here.
     */
    fun syncSleepPeriodsWithStages(context: Context, sleepPeriods: List<SleepPeriod>?, sleepStages: List<SleepStage>?, shStore: HealthDataStore?, overwrite: Boolean): Long {
        var latestEnd: Long = 0

        if (sleepPeriods != null) {
            for (sleepPeriod in sleepPeriods) {

                if (!Utilities.isSyncEnabledForPeriod(context, sleepPeriod.startTime, sleepPeriod.endTime)) {
                    Utilities.log(context, "sleep period not synced to SH, do not sync short sleep")
                    continue
                }

                // When sleepStages is null no period is stored, yet latestEnd below still advances
                // past it.
                if (sleepStages != null) {
                    // write period to Samsung Health and collect the UUID generated from doing so
                    val masterId = storeSleepPeriod(context, shStore, sleepPeriod.startTime, sleepPeriod.endTime)

                    // write all stages within the sleep period to Samsung Health
                    for (stage in sleepPeriod.stagesWithin(context, sleepStages)) {
                        insertSleepStage(context, shStore, stage.startTime, stage.endTime, toSleepStageCode(stage.level), masterId, overwrite)
                    }
                }
                // track the end of the latest synced sleep period
                if (latestEnd < sleepPeriod.endTime) latestEnd = sleepPeriod.endTime
            }
            return latestEnd
        }

        return 0
    }

    /**
     * With more than one steps direction configured, only data for phoneDeviceIDs is read;
     * otherwise the total is read. The session values are summed and posted for startTime even
     * when the sum is 0.
     */
    fun syncSteps2(context: Context, shStore: HealthDataStore?, startTime: Long, endTime: Long, phoneDeviceIDs: ArrayList<String>) {

        var activeCalories = 0.0

        if (SyncSettings.getSyncDirections(context, "steps_sync_direction").size > 1) {
            val stepsDataFromDevice = readStepData(context, shStore, phoneDeviceIDs, startTime, endTime)
            for (stepData in stepsDataFromDevice.sessions) {
                activeCalories += stepData.value.toDouble()
            }
            CoachWattsSync.postActiveCalories(context, startTime, activeCalories.toFloat())
        }
        else {
            val totalStepsData = readStepData(context, shStore, startTime, endTime)
            for (stepData in totalStepsData.sessions) {
                activeCalories += stepData.value.toDouble()
            }
            CoachWattsSync.postActiveCalories(context, startTime, activeCalories.toFloat())
        }
    }

}
