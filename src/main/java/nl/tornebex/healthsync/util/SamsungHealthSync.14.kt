package nl.tornebex.healthsync.util

import android.content.Context
import android.database.Cursor
import androidx.preference.PreferenceManager
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataResolver.Filter
import com.samsung.android.sdk.healthdata.HealthDataResolver.ReadRequest
import com.samsung.android.sdk.healthdata.HealthDataResolver.ReadResult
import com.samsung.android.sdk.healthdata.HealthDataResolver.SortOrder
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthDataUtil
import java.io.FileNotFoundException
import java.text.DateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.data.BinningStepData
import app.health.StepRecord

object SamsungHealthSync {

    /**
     * SHORT date with LONG time in a fixed English locale. It is used only for log messages.
     */
    private var dateFormat: DateFormat =
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, Locale.ENGLISH)

    // helper function, get the exercise name from the Samsung Health exercise type
    fun activityTypeName(context: Context, activityType: Int): String {
        // Unknown types map to an empty string. 16002 and 16008 both map to "AlpineSki".
        return when(activityType) {
            1001 -> "Walk"
            1002 -> "Run"
            13001 -> "Hike"
            13004 -> "MountainBikeRide"
            11001 -> "InlineSkate"
            14007 -> "Kayaking"
            6001 -> "Squash"
            6003 -> "Badminton"
            6005 -> "Racquetball"
            9001 -> "Pilates"
            14003 -> "Canoeing"
            14008 -> "Kitesurf"
            15002 -> "WeightTraining"
            15006 -> "Elliptical"
            16002 -> "AlpineSki"
            16007 -> "Snowboard"
            16008 -> "AlpineSki"
            16004 -> "IceSkate"
            16009 -> "Snowshoe"
            3001 -> "Golf"
            else -> ""
        }
    }

    // helper function, bin and process detailed daily step trend data from Samsung Health
    fun readDetailedStepTrend(
        context: Context,
        store: HealthDataStore?, startTime: Long
    ): Long {
        var elapsedEnd: Long = 0

        // timeStart and timeEnd are only used in the log line below. The bins are placed from
        // syncStartTimeP instead.
        val timeStart: Long = Utilities.startOfDay(startTime)
        val timeEnd: Long = Utilities.endOfDay(startTime)

        val syncStartTimeP: Long = Utilities.startOfDay(startTime)
        // The value is compared for equality on source_type in both daily trend reads, so the two
        // must stay identical.
        val sourceFilter = Filter.eq("source_type", 0xFFFFFFFE.toInt())
        Utilities.logDebug(context,"get daily trend steps for day: " +
                    dateFormat.format(timeStart) + " - " + dateFormat.format(timeEnd)
        )
        val instant: Instant = Instant.ofEpochMilli(startTime)
        val zonedDateTime: ZonedDateTime = instant.atZone(ZoneId.systemDefault())

        // get timestring in Format MM-dd-yyyy
        val formatter: DateTimeFormatter= DateTimeFormatter.ofPattern("MM-dd-yyyy")
        val dateTimeFormatted: String = zonedDateTime.format(formatter)
        val localDate: LocalDate = LocalDate.parse(dateTimeFormatted, formatter)

        // The day filter matches day_time exactly, so it needs that local date at 00:00 UTC, not
        // local midnight. For example, 23:30 on 5 March at UTC+2 becomes 5 March 00:00Z.
        val localDateMidnightUTC: Instant = localDate.atStartOfDay().toInstant(ZoneOffset.UTC)
        val startTimeSearch: Long = localDateMidnightUTC.toEpochMilli()
        Utilities.logDebug(context,
            "sh sync daily trend detailed steps for " + localDateMidnightUTC
                    + " with time in millis " + startTimeSearch
        )

        val dayFilter = Filter.eq("day_time", startTimeSearch)
        val request: ReadRequest = ReadRequest.Builder()
            .setDataType("com.samsung.shealth.step_daily_trend")
            .setFilter(Filter.and(dayFilter, sourceFilter))
            .build()

        try {
            val resolver = HealthDataResolver(store, null)
            val result: ReadResult = resolver.read(request).await()
            val cursor: Cursor = result.resultCursor

            Utilities.logDebug(context,"steps detailed trend history number of elements: " + cursor.count)

            while (cursor.moveToNext()) {
                val binningData: List<BinningStepData>?
                var totalThisDay: Int
                var startTimeUse: Long
                var endTimeUse: Long

                val dayTimeObject: Long =
                    cursor.getLong(cursor.getColumnIndex("day_time"))
                Utilities.logDebug(context,"found sh step trend data for: " +
                    dateFormat.format(dayTimeObject)
                )

                binningData = HealthDataUtil.getStructuredDataList(
                    cursor.getBlob(cursor.getColumnIndex("binning_data")),
                    BinningStepData::class.java
                )
                // A row without a readable binning blob is skipped without writing anything.
                // elapsedEnd then keeps its previous value, which is 0 if no row was written.
                if ((binningData == null) || binningData.isEmpty()) {
                    Utilities.logDebug(context,"no binning step data for day: " + localDateMidnightUTC)
                    continue
                }

                // Every row starts its bins at the start of the requested day, not at that row's
                // day_time.
                startTimeUse = syncStartTimeP // start of day
                totalThisDay = 0
                val stepForDay = ArrayList<StepRecord>()
                // 144 bins of 10 minutes
                for (i in 0..143) {
                    // 600000 ms is 10 minutes, so 144 bins cover 86,400,000 ms, or 24 hours.
                    endTimeUse = startTimeUse + 600000L
                    // The record ends 1 ms before the next bin starts, so adjacent records never
                    // share a millisecond. For example, the bins are 0–599999 and 600000–1199999.
                    val stepForTime = StepRecord(startTimeUse,
                                                 startTimeUse + 599999L,
                                                 binningData[i].count)
                    // only keep bins with steps
                    if (stepForTime.steps > 0) {
                        stepForDay.add(stepForTime)
                    }
                    totalThisDay += binningData[i].count
                    startTimeUse = endTimeUse
                }
                // After the loop, startTimeUse is day start + 86,400,000. The returned value is
                // therefore day start + 86,999,999.
                elapsedEnd = startTimeUse + 599999L
                // The whole day is written in one call, after all 144 bins are built.
                GoogleFitSync.writeSteps(context, stepForDay)

                // log the total steps of the day
                Utilities.logInfo(context,"sync daily detailed trend for day: " +
                    dateFormat.format(dayTimeObject) +
                    " total: " + totalThisDay)
            }
        } catch (e: Exception) {
            // Any failure ends processing of the remaining rows. The method then returns whatever
            // elapsedEnd was last set to.
            Utilities.logDebug(context,"Getting daily step trend failed " + e)
        }

        return(elapsedEnd)
    }

    // helper function to read step daily trend from Samsung Health
    fun findEarliestDailyTrendDay(
        context: Context,
        store: HealthDataStore?, startTime: Long, flags: Int,
        syncEnabled: Boolean, syncAll: Boolean
    ): Long {
        val timeStart: Long = Utilities.startOfDay(startTime)
        val timeEnd: Long = Utilities.endOfDay(startTime)
        // 0 means that no day was synced yet. It is also what is returned when nothing syncs or
        // the read throws.
        var syncStartTime: Long = 0
        val sourceFilter = Filter.eq("source_type", 0xFFFFFFFE.toInt())

        Utilities.logDebug(context, "get sync daily trend steps for day: " +
                    dateFormat.format(timeStart) + " - " + dateFormat.format(timeEnd))
        val instant: Instant = Instant.ofEpochMilli(startTime)
        val zonedDateTime: ZonedDateTime = instant.atZone(ZoneId.systemDefault())

        // get timestring in Format MM-dd-yyyy
        val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern("MM-dd-yyyy")
        val dateTimeFormatted: String = zonedDateTime.format(formatter)
        val localDate: LocalDate = LocalDate.parse(dateTimeFormatted, formatter)

        val localDateMidnightUTC: Instant = localDate.atStartOfDay().toInstant(ZoneOffset.UTC)
        val startTimeSearch: Long = localDateMidnightUTC.toEpochMilli()
        Utilities.logDebug(context,
            "sh daily trend for " + localDateMidnightUTC
                + " with time in millis " + startTimeSearch
        )

        val dayFilter = Filter.eq("day_time", startTimeSearch)
        val request: ReadRequest = ReadRequest.Builder()
            .setDataType("com.samsung.shealth.step_daily_trend")
            .setProperties(arrayOf("count", "day_time"))
            .setSort("day_time", SortOrder.ASC)
            .setFilter(Filter.and(dayFilter, sourceFilter))
            .build()

        try {
            val resolver = HealthDataResolver(store, null)
            val result: ReadResult = resolver.read(request).await()
            val cursor: Cursor = result.resultCursor

            Utilities.logDebug(context, "steps history number of elements: " + cursor.count)

            syncStartTime = 0
            while (cursor.moveToNext()) {
                val countObject: Int =  cursor.getInt(cursor.getColumnIndex("count"))
                val dayTimeObject: Long =
                    cursor.getLong(cursor.getColumnIndex("day_time"))
                Utilities.logInfo(context, "sync daily trend for day: " +
                    dateFormat.format(dayTimeObject))

                val writeGoogleFitSync = GoogleFitSync.syncDaySteps(context,
                    countObject, dayTimeObject, 86400000L + dayTimeObject,
                    syncAll)
                // Only days for which syncDaySteps reports a positive result count toward the
                // earliest day.
                if (writeGoogleFitSync > 0) {
                    // sync successful, remember the earliest synced day
                    if ((dayTimeObject < syncStartTime) || (syncStartTime == 0.toLong())) {
                        syncStartTime = dayTimeObject
                    }
                }
            }
        } catch (e: Exception) {
            Utilities.logDebug(context, "Getting daily step trend failed " + e)
        }

        return(syncStartTime)
    }

    // reads the exercises in the time range from Samsung Health and processes them
    fun readExercises(
        context: Context,
        store: HealthDataStore?,
        startTime: Long,
        endTime: Long,
        phoneDeviceIDs: ArrayList<String>,
        syncEnabled: Boolean,
        previousEnd: Long,
        syncAll: Boolean,
        writeToHH: Boolean
    ) : Long {
        var elapsedEnd: Long = 0
        val resolver = HealthDataResolver(store, null)

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        var useFilter: Filter

        // data written by Health Sync itself is only included when allowed in the settings
        val useHealthSyncSH = sharedPref.getBoolean(
            context.getString(R.string.pref_allow_synced_sh_data_key),
            false
        )
        if (useHealthSyncSH) {
            // The range is half-open on start_time: [startTime, endTime). An exercise starting
            // before endTime is included even if it ends after it.
            useFilter = Filter.and(
                Filter.greaterThanEquals("start_time", startTime),
                Filter.lessThan("start_time", endTime),
            )
        } else {
            useFilter = Filter.and(
                Filter.greaterThanEquals("start_time", startTime),
                Filter.lessThan("start_time", endTime),
                Filter.not(Filter.eq("pkg_name", "nl.tornebex.healthsync"))
            )
        }
        val request: ReadRequest = ReadRequest.Builder()
            .setDataType("com.samsung.health.exercise")
            .setProperties(
                arrayOf(
                    "deviceuuid", "start_time", "end_time",
                    "time_offset", "calorie", "duration",
                    "distance", "count", "count_type",
                    "max_speed", "mean_speed", "mean_cadence",
                    "max_cadence", "mean_rpm", "min_heart_rate",
                    "mean_heart_rate", "max_heart_rate", "exercise_type",
                    "exercise_custom_type", "comment", "live_data",
                    "location_data", "additional", "pkg_name"
                )
            )
            .setFilter(useFilter)
            .setSort("start_time", SortOrder.ASC)
            .build()

        try {
            val result: ReadResult? = resolver.read(request).await()

            result?.let {
                // On success, processExercises decides the return value. elapsedEnd stays 0 and is
                // returned only if the result is null or the read throws.
                return processExercises(
                    context, syncEnabled,
                    store, it, endTime,
                    request, phoneDeviceIDs, previousEnd, syncAll
                )
            }
        } catch (e: Exception) {
            Utilities.logConditional(context,writeToHH,"exception while reading S Health for exercises: " + e)
        }

        return(elapsedEnd)
    }

    // resyncs the blood pressure data of the day, and of the previous week and month when a new
    // week or month starts, to the drive exports
    @Throws(FileNotFoundException::class)
    fun resyncBloodPressure(
        context: Context, store: HealthDataStore?, startTime: Long,
        multiplierEndTime: Long
    ) {
        val synchronize = SyncSettings

        // Nothing is read unless at least one drive export is configured for blood pressure.
        if (synchronize.isSyncDirection(
                context, "blood_pressure_sync_direction",
                "google_drive"
            ) || synchronize.isSyncDirection(
                context, "blood_pressure_sync_direction",
                "huawei_drive"
            )
        ) {
            val currentDayStart = startTime
            val currentDayEnd = multiplierEndTime
            // The same list is exported to every configured target, so the day is read only once.
            val resyncHHList =
                readBloodPressure(
                    context, store, currentDayStart,
                    currentDayEnd
                )

            // write the list to the Google Drive file
            if (synchronize.isSyncDirection(
                    context, "blood_pressure_sync_direction",
                    "google_drive"
                )
            ) {
                val updateGoogleDrive = DriveExportHelper()
                updateGoogleDrive.exportBloodPressureDay(
                    context,
                    currentDayStart,
                    resyncHHList, "samsung_health"
                )
            }
            // write the list to the Huawei Drive file
            if (synchronize.isSyncDirection(
                    context, "blood_pressure_sync_direction",
                    "huawei_drive"
                )
            ) {
                val updateHuaweiDrive = HealthCsvExporter()
                updateHuaweiDrive.exportBloodPressureDay(
                    context, currentDayStart, resyncHHList, "samsung_health"
                )
            }

            // on the first day of a week, also resync the previous week
            val currentWeekStart: Long = Utilities.startOfWeek(currentDayStart)
            Utilities.logDebug(context, "resync bp from hh to drive, start week: " + dateFormat.format(currentWeekStart))

            // The previous week is resent only when the current day is the first day of its week.
            if (Utilities.isSameDay(currentWeekStart, currentDayStart)) {
                // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms. This is still below Int.MAX_VALUE
                // before it is widened to Long. The range read is [start of previous week, start
                // of this week).
                val previousDateWeekStart: Long = currentWeekStart - (7 * 24 * 60 * 60 * 1000)

                val previousWeekList = readBloodPressure(
                    context, store, previousDateWeekStart,
                    currentWeekStart
                )

                // write the list to the Google Drive file
                if (synchronize.isSyncDirection(
                        context, "blood_pressure_sync_direction",
                        "google_drive"
                    )
                ) {
                    val updateWeekGoogleDrive = DriveExportHelper()
                    updateWeekGoogleDrive.exportBloodPressureWeekData(
                        context, previousDateWeekStart,
                        previousWeekList, "samsung_health"
                    )
                }
                // write the list to the Huawei Drive file
                if (synchronize.isSyncDirection(
                        context, "blood_pressure_sync_direction",
                        "huawei_drive"
                    )
                ) {
                    val updateWeekHuaweiDrive = HealthCsvExporter()
                    updateWeekHuaweiDrive.exportBloodPressureWeek(
                        context, previousDateWeekStart,
                        previousWeekList, "samsung_health"
                    )
                }
            }

            // on the first day of a month, also resync the previous month
            val currentMonthStart: Long = Utilities.startOfMonth(currentDayStart)
            Utilities.logDebug(
                context,
                "resync bp from hh to drive, start month: " + dateFormat.format(
                    currentMonthStart
                )
            )

            // The previous month is resent only on the first day of the month. Its range ends at
            // this month's start.
            if (Utilities.isSameDay(currentMonthStart,currentDayStart)) {
                // startOfPreviousMonth handles the varying month lengths that a fixed millisecond
                // offset would not.
                val previousDateMonthStart: Long = Utilities.startOfPreviousMonth(currentMonthStart)
                Utilities.logDebug(
                    context,
                    "bp from hh to drive, start last month: " + dateFormat.format(
                        previousDateMonthStart
                    )
                )

                val monthFullList = readBloodPressure(
                    context, store, previousDateMonthStart,
                    currentMonthStart
                )

                // write the list to the Google Drive file
                if (synchronize.isSyncDirection(
                        context, "blood_pressure_sync_direction",
                        "google_drive"
                    )
                ) {
                    val updateMonthGoogleDrive = DriveExportHelper()
                    updateMonthGoogleDrive.writeBloodPressureMonthData(
                        context, previousDateMonthStart,
                        monthFullList, "samsung_health"
                    )
                }
                // write the list to the Huawei Drive file
                if (synchronize.isSyncDirection(
                        context, "blood_pressure_sync_direction",
                        "huawei_drive"
                    )
                ) {
                    val updateMonthHuaweiDrive = HealthCsvExporter()
                    updateMonthHuaweiDrive.exportBloodPressureMonth(
                        context, previousDateMonthStart,
                        monthFullList, "samsung_health"
                    )
                }
            }
        }
    }

    // reads the exercises in the time range from Samsung Health (including custom data) and
    // syncs them
    suspend fun readExercisesAsync(
        context: Context, store: HealthDataStore?, startSetting: String, endSetting: String,
        label: String, clearFirst: Boolean, syncFlag1: Boolean, syncFlag2: Boolean,
        syncFlag3: Boolean, syncFlag4: Boolean, syncFlag5: Boolean, syncFlag6: Boolean,
        syncFlag7: Boolean, syncFlag8: Boolean, syncFlag9: Boolean, syncFlag10: Boolean,
        syncFlag11: Boolean, syncFlag12: Boolean, startTime: Long, endTime: Long,
        syncEnabled: Boolean, phoneDeviceIds: ArrayList<String>, syncAll: Boolean
    ) : Long {
        var elapsedEnd: Long = 0
        val resolver = HealthDataResolver(store, null)

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        var useFilter: Filter

        // data written by Health Sync itself is only included when allowed in the settings
        val useHealthSyncSH = sharedPref.getBoolean(
            context.getString(R.string.pref_allow_synced_sh_data_key),
            false
        )
        if(useHealthSyncSH) {
            // This uses the same preference-driven start_time range and pkg_name exclusion as
            // readExercises.
            useFilter= Filter.and(
                Filter.greaterThanEquals("start_time", startTime),
                Filter.lessThan("start_time", endTime),
            )
        } else {
            useFilter= Filter.and(
                Filter.greaterThanEquals("start_time", startTime),
                Filter.lessThan("start_time", endTime),
                Filter.not(Filter.eq("pkg_name", "nl.tornebex.healthsync"))
            )
        }
        val request: ReadRequest = ReadRequest.Builder()
            .setDataType("com.samsung.health.exercise")
            .setProperties(
                arrayOf(
                    "deviceuuid", "start_time", "end_time",
                    "time_offset", "calorie", "duration",
                    "distance", "count", "count_type",
                    "max_speed", "mean_speed", "mean_cadence",
                    "max_cadence", "mean_rpm", "min_heart_rate",
                    "mean_heart_rate", "max_heart_rate", "exercise_type",
                    "exercise_custom_type", "comment", "live_data",
                    "location_data", "additional", "custom", "pkg_name"
                )
            )
            .setFilter(useFilter)
            .setSort("start_time", SortOrder.ASC)
            .build()

        try {
            val result: ReadResult? = resolver.read(request).await()

            result?.let {
                // elapsedEnd takes syncExercises' result only when a result was read. Otherwise 0
                // is returned.
                elapsedEnd = syncExercises(
                    context, syncEnabled, store, startSetting, endSetting, label,
                    clearFirst, syncFlag1, syncFlag2, syncFlag3, syncFlag4, syncFlag5,
                    syncFlag6, syncFlag7, syncFlag8, syncFlag9, syncFlag10, syncFlag11,
                    syncFlag12, it, endTime, request, phoneDeviceIds, syncAll
                )
            }
        } catch (e: Exception) {
            Utilities.logDebug(context, "exception while reading S Health for exercises: $e")
        }

        return(elapsedEnd)
    }
}
