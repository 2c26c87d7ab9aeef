package nl.tornebex.healthsync.util

import android.content.Context
import android.database.Cursor
import androidx.preference.PreferenceManager
import app.health.BodyComposition
import app.health.SourcedMeasurement
import app.health.SourcedMeasurement2
import app.health.SourcedReading
import app.health.StepRecord
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import java.text.DateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import nl.tornebex.healthsync.R
import runtime.SleepData

object SamsungHealthSync {
    /**
     * A fixed English locale with short date and long time keeps log timestamps in one format
     * whatever the device locale is.
     */
    private val dateFormat: DateFormat =
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, Locale.ENGLISH)

    /**
     * Read step, distance and calorie data from SH
     */
    fun readStepData(context: Context, store: HealthDataStore, phoneDeviceIDs: ArrayList<String>,
                     startTime: Long, endTime: Long)
    : SleepData {
        // On the daily-trend path only stepData is filled, so distance and calories come back
        // empty.
        val stepData = ArrayList<StepRecord>()
        val kcalData = ArrayList<SourcedMeasurement2>()
        val distanceData = ArrayList<SourcedReading>()

        // Start times before this cutoff are read from daily totals. Later start times are read
        // from individual step_count records.
        val purgeTimeStamp = Utilities.lookbackMillis(25)
        val shMaxTimeStamp = purgeTimeStamp
        if (shMaxTimeStamp > startTime) {
            // time window starts before the lookback period, so use the daily step trend data
            val dayStartTime = Utilities.startOfDay(startTime)
            // Subtracting 1 ms treats endTime as exclusive, so an endTime exactly at midnight
            // stays in the previous day. This value is used only for logging.
            val dayEndTime = Utilities.endOfDay(endTime - 1)

            // get steps per day
            val filterTimeRange = HealthDataResolver.Filter.eq("source_type", "-2")

            Utilities.logDebug(context,"get SH daily trend steps for: ${dateFormat.format(dayStartTime)} - ${dateFormat.format(dayEndTime)}")

            // get daily step trend data starting at startTime
            val zonedDateTime = Instant.ofEpochMilli(startTime)
                .atZone(ZoneId.systemDefault())
            // translate the local date to its UTC midnight timestamp
            val formatter = DateTimeFormatter.ofPattern("MM-dd-yyyy")
            // The round trip through text keeps only the local calendar date. Example: 01:30 local
            // in a UTC+2 zone is 23:30 UTC on the previous day, yet x becomes midnight UTC of the
            // local day.
            val y: String = zonedDateTime.format(formatter)
            val instant = LocalDate.parse(y, formatter)
                .atStartOfDay()
                .toInstant(ZoneOffset.UTC)
            val x = instant.toEpochMilli()

            Utilities.logDebug(context,"sh get step data (daily) for " + instant + " with time in millis " + x)

            // This is an exact match on one day_time, so only the day containing startTime is
            // read, however far endTime reaches.
            val filterForStepDailyTrend = HealthDataResolver.Filter.eq("day_time", x)
            val request: HealthDataResolver.ReadRequest? = HealthDataResolver.ReadRequest.Builder()
                .setDataType("com.samsung.shealth.step_daily_trend")
                .setProperties(arrayOf("count", "day_time", "distance"))
                .setSort("day_time", HealthDataResolver.SortOrder.ASC)
                .setFilter(
                    HealthDataResolver.Filter.and(
                        filterForStepDailyTrend,
                        filterTimeRange
                    )
                )
                .build()
            try {
                val result: HealthDataResolver.ReadResult =
                    HealthDataResolver(store, null).read(request).await()
                val daySteps = result.resultCursor
                var lastDayTime: Long = 0
                var lastCount = 0
                daySteps.let { result ->
                    Utilities.logInfo(context,"daily trend steps count number of elements: " + result.count)
                    while (result.moveToNext()) {
                        val count = result.getInt(result.getColumnIndex("count"))
                        val dayTime = result.getLong(result.getColumnIndex("day_time"))
                        // A row is kept only if both its count and its day differ from the last
                        // kept row. Because lastCount starts at 0, a first row with zero steps is
                        // skipped.
                        if ((count != lastCount) && (lastDayTime != dayTime)) {
                            // Daily totals carry no duration, so start and end are the same
                            // instant.
                            val dayTimeEnd = dayTime
                            stepData.add(StepRecord(
                                dayTime,
                                dayTimeEnd,
                                count))
                            lastDayTime = dayTime
                            lastCount = count
                        }
                    }
                }
            } catch (e: Exception) {
                Utilities.logDebug(context, "Getting SH daily step trend fails." + e)
            }
        }
        else {
            val resolver = HealthDataResolver(store, null)
            // limit the resulting by time
            val filterForCount: HealthDataResolver.Filter =
                HealthDataResolver.Filter.and(
                    HealthDataResolver.Filter.greaterThanEquals("start_time", startTime),
                    HealthDataResolver.Filter.lessThan("start_time", endTime)
                )
            val request: HealthDataResolver.ReadRequest? = HealthDataResolver.ReadRequest.Builder()
                .setDataType("com.samsung.health.step_count")
                .setProperties(arrayOf("start_time", "end_time", "time_offset", "deviceuuid", "distance", "calorie", "count"))
                .setFilter(filterForCount)
                .setSort("start_time", HealthDataResolver.SortOrder.ASC)
                .build()
            try {
                val result: HealthDataResolver.ReadResult =
                    resolver.read(request).await()
                var c: Cursor? = null
                try {
                    c = result.resultCursor
                    if (c != null) {
                        Utilities.logDebug(
                            context,
                            "watch steps listener cursor is not null, number of elements: " + c.count
                        )
                    } else {
                        Utilities.logDebug(context, "cursor == null")
                    }
                    // moveToFirst returns false on an empty cursor, so the do-while never reads a
                    // missing row.
                    if ((c != null) && c.moveToFirst()) {
                        do {
                            // skip steps from the phone itself
                            val startTime: Long = c.getLong(c.getColumnIndex("start_time"))
                            val endTime: Long = c.getLong(c.getColumnIndex("end_time"))
                            val value = c.getInt(c.getColumnIndex("count"))
                            val distance: Float = c.getFloat(c.getColumnIndex("distance"))
                            val calories: Float = c.getFloat(c.getColumnIndex("calorie"))
                            val deviceID: String = c.getString(c.getColumnIndex("deviceuuid"))

                            // Records from the phone's own device IDs are dropped, so only steps
                            // from other devices are returned. Zero-count records are skipped too.
                            if (!phoneDeviceIDs.contains(deviceID) && (value > 0)) {
                                // Trimming one second keeps back-to-back records from sharing a
                                // boundary. For example, 10:00:00–10:01:00 becomes
                                // 10:00:00–10:00:59.
                                val endTimeNoOverlap = endTime - 1000
                                stepData.add(StepRecord(
                                    startTime,
                                    endTimeNoOverlap,
                                    value))
                                // A non-positive distance or calorie value adds no point, so the
                                // three lists can differ in length.
                                if (distance > 0.0f) {
                                    distanceData.add(SourcedReading(startTime, endTimeNoOverlap, distance))
                                }
                                if (calories > 0.0f) {
                                    kcalData.add(SourcedMeasurement2(startTime, endTimeNoOverlap, calories))
                                }
                            }
                        } while (c.moveToNext())
                    }
                } catch (e: Exception) {
                    Utilities.logDebug(context, "exception occurred while reading sh watch steps: $e")
                } finally {
                    // The cursor is closed on every path, including an exception partway through
                    // the rows.
                    if (c != null) {
                        c.close()
                    }
                }
            }
            catch (e: Exception) {
                Utilities.logDebug(context, "exception while reading SH watch steps: $e")
            }
        }

        return SleepData(stepData, distanceData, kcalData)
    }

    /**
     * Write weight data to Samsung Health
     */
    fun syncWeightData(context: Context, store: HealthDataStore, weightDataList: List<BodyComposition>): Boolean {
        // storeWeight results are not inspected. The method returns true for every list, including
        // an empty one.
        for (weightData in weightDataList) {
            storeWeight(
                context,
                store,
                weightData.timestamp,
                weightData.weight,
                weightData.bodyFatPerc,
                weightData.skeletalMuscleMass,
                weightData.skeletalMusclePerc,
                weightData.muscleMassPerc,
                weightData.bodyFatMass,
                weightData.bodyWater,
                weightData.bmr,
                weightData.height
            )
        }
        return true
    }

    /**
     * Read Water Intake data from Samsung Health (from startTime to endTime)
     */
    suspend fun readWaterIntake(
        context: Context,
        store: HealthDataStore,
        startTime: Long,
        endTime: Long): ArrayList<SourcedMeasurement> {

        val data = ArrayList<SourcedMeasurement>()
        val resolver = HealthDataResolver(store, null)
        // limit read result by time
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        var request: HealthDataResolver.ReadRequest?
        var filter: HealthDataResolver.Filter =
            if (preferences.getBoolean(context.getString(R.string.pref_allow_synced_sh_data_key), false)) {
                // only limit by time window
                HealthDataResolver.Filter.and(
                    HealthDataResolver.Filter.greaterThanEquals("start_time", startTime),
                    HealthDataResolver.Filter.lessThanEquals("start_time", endTime)
                )
            } else {
                // exclude data written by this app
                HealthDataResolver.Filter.and(
                    HealthDataResolver.Filter.greaterThanEquals("start_time", startTime),
                    HealthDataResolver.Filter.lessThanEquals("start_time", endTime),
                    HealthDataResolver.Filter.not(HealthDataResolver.Filter.eq("pkg_name", "nl.tornebex.healthsync"))
                )
            }
        // Both filters include endTime, unlike the step read in readStepData, which stops before
        // it.
        request = HealthDataResolver.ReadRequest.Builder()
            .setDataType("com.samsung.health.water_intake")
            .setProperties(
                arrayOf(
                    "deviceuuid",
                    "start_time",
                    "time_offset",
                    "pkg_name",
                    "amount",
                    "unit_amount"
                )
            )
            .setFilter(filter)
            .setSort("start_time", HealthDataResolver.SortOrder.ASC)
            .build()
        try {
            val result: HealthDataResolver.ReadResult = resolver.read(request).await()
            Utilities.logDebug(context, "water listener invoked")

            var c: Cursor? = null

            try {
                c = result.resultCursor
                if (c == null) {
                    Utilities.logDebug(context, "cursor in water listener is null")
                } else {
                    Utilities.logDebug(context, "number of elements for cursor in water listener: ${c.count}")
                }

                if (c != null) {
                    while (c.moveToNext()) {
                        // Rows from this app are dropped here even when the preference lets them
                        // through the filter.
                        val pkgName = c.getString(c.getColumnIndex("pkg_name"))

                        // ignore water intake from this app
                        if (pkgName != "nl.tornebex.healthsync") {
                            val sampleWaterStartTime: Long =
                                c.getLong(c.getColumnIndex("start_time"))
                            // Water entries are single instants. One second is added so each has a
                            // non-empty interval.
                            val sampleWaterEndTime: Long = 1000 + sampleWaterStartTime
                            // The amount is taken as stored, with no conversion by unit_amount.
                            val sampleWaterValue: Float = c.getFloat(c.getColumnIndex("amount"))

                            data.add(
                                SourcedMeasurement(
                                    sampleWaterStartTime,
                                    sampleWaterEndTime,
                                    sampleWaterValue
                                )
                            )
                        }
                    }
                }
            } finally {
                c?.close()
            }
        } catch (e: Exception) {
            Utilities.logDebug(context, "exception while reading SH to F water: $e")
        }
        return data
    }

    /**
     * Sync the step data from Samsung Health within the time range.
     * Returns the start time of the last processed minute, or 0.
     */
    fun syncSteps(
        context: Context,
        store: HealthDataStore,
        startTime: Long,
        endTime: Long,
        isStepReceiver: Boolean
    ): Long {
        var maxStartTimeSynced: Long = 0
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Biking exclusion and distance writing apply only when activities sync to Google Fit and
        // exercise sync is on. Otherwise both lists stay null, and every !! below sits behind this
        // flag, so they are never dereferenced.
        val fitActivSyncEnabled =
            SyncSettings.hasSyncDirection(context, "activities_sync_direction", "google_fit") &&
                    preferences.getBoolean(context.getString(R.string.sync_exercise), false)
        val exerciseData =
            if (fitActivSyncEnabled) GoogleFitSync.getSyncedBikingActivities(context, startTime, endTime)
            else null
        val bikingSessionData =
            if (fitActivSyncEnabled) GoogleFitSync.readActivitySessions(context, startTime, endTime)
            else null

        val stepCountDataSet = GoogleFitSync.createStepCountDataSet(context)
        val distanceDataSet = GoogleFitSync.createDistanceDataSet(context)

        val resolver = HealthDataResolver(store, null)
        // sync only the steps registered with time stamp in startTime - endTime interval
        val filterForTimeRange: HealthDataResolver.Filter = HealthDataResolver.Filter.and(
            HealthDataResolver.Filter.greaterThanEquals("start_time", startTime),
            HealthDataResolver.Filter.lessThanEquals("start_time", endTime)
        )
        val request: HealthDataResolver.ReadRequest = HealthDataResolver.ReadRequest.Builder()
            .setDataType("com.samsung.health.step_count")
            .setProperties(
                arrayOf(
                    "start_time",
                    "end_time",
                    "pkg_name",
                    "time_offset",
                    "distance",
                    "count"
                )
            )
            .setFilter(filterForTimeRange)
            .setSort("start_time", HealthDataResolver.SortOrder.ASC)
            .build()
        try {
            val result: HealthDataResolver.ReadResult =
                resolver.read(request).await()
            var c: Cursor? = null
            var somePreviousDataExcluded: Boolean = false
            try {
                c = result.resultCursor
                if (c != null) {
                    Utilities.logDebug(
                        context,
                        "steps listener cursor is not null, number of elements: " + c.count
                    )
                } else {
                    Utilities.logDebug(context, "cursor == null")
                }
                var retrievedStepCount = 0
                var distance: Float
                var lastStartTime: Long = 0
                var lastEndTime: Long = 0
                // only the first processed minute is passed to updateSteps
                var writeToHS = true
                if ((c != null) && c.moveToFirst()) {
                    lastStartTime = c.getLong(c.getColumnIndex("start_time"))
                    retrievedStepCount = c.getInt(c.getColumnIndex("count"))
                    distance = c.getFloat(c.getColumnIndex("distance"))

                    // collect all step-records from the same minute:
                    while (c.moveToNext()) {
                        val recordStartTime: Long = c.getLong(c.getColumnIndex("start_time"))
                        val recordStepCount = c.getInt(c.getColumnIndex("count"))
                        val recordDistance: Float = c.getFloat(c.getColumnIndex("distance"))
                        // Integer division by 60000 groups records by the wall-clock minute of
                        // start_time. Within a minute, the record with the largest count wins and
                        // brings its own distance.
                        if (lastStartTime / 60000 == recordStartTime / 60000) {
                            // collect the largest step count in the same minute
                            if (retrievedStepCount < recordStepCount) {
                                retrievedStepCount = recordStepCount
                                distance = recordDistance
                            }
                        } else {
                            // process the step records of the previous minute
                            lastEndTime = (retrievedStepCount * 1000) + lastStartTime
                            // avoid overlapping time intervals
                            if (lastEndTime > recordStartTime - 1) {
                                // Each step is given one second, clipped to 1 ms before the next
                                // record. Example: 90 steps starting at 10:00:00 end at 10:01:30,
                                // but a next record at 10:01:00 clips the end to 10:00:59.999. The
                                // count * 1000 product is Int arithmetic.
                                lastEndTime = recordStartTime - 1
                            }

                            // A minute overlapping an excluded exercise is dropped, and the
                            // current record starts the next group. writeToHS stays true, so the
                            // first kept minute still goes to updateSteps.
                            if (fitActivSyncEnabled && GoogleFitSync.overlapsExcludedActivity(context, lastStartTime, lastEndTime, exerciseData!!, false)) {
                                somePreviousDataExcluded = true
                                lastStartTime = recordStartTime
                                retrievedStepCount = recordStepCount
                                distance = recordDistance
                                continue
                            }
                            // This is true only when sync is enabled and no biking session
                            // overlaps. Otherwise distance is passed as 0 and no distance point is
                            // added.
                            val sameValueFound = fitActivSyncEnabled && !GoogleFitSync.overlapsExcludedActivity(context, lastStartTime, lastEndTime, bikingSessionData!!, false)

                            if (writeToHS) {
                                updateSteps(
                                    context,
                                    lastStartTime,
                                    lastEndTime,
                                    retrievedStepCount,
                                    if (sameValueFound) distance else 0.0f,
                                    isStepReceiver
                                )
                                writeToHS = false
                            } else {
                                // add these steps data points to the data sets for storing to GoogleFit
                                try {
                                    // A failure drops only this minute, and the loop goes on with
                                    // the next group.
                                    GoogleFitSync.addStepsDataPoint(
                                        context,
                                        stepCountDataSet,
                                        lastStartTime,
                                        lastEndTime,
                                        retrievedStepCount
                                    )
                                    if (sameValueFound) GoogleFitSync.addDistancePoint(
                                        context,
                                        distanceDataSet,
                                        lastStartTime,
                                        lastEndTime,
                                        distance
                                    )
                                } catch (e: Exception) {
                                    Utilities.logDebug(context, "error, ignored steps with start " + dateFormat.format(lastStartTime))
                                }
                            }
                            lastStartTime = recordStartTime
                            retrievedStepCount = recordStepCount
                            distance = recordDistance
                        }
                    }

                    if (somePreviousDataExcluded) Utilities.logDebug(context, "SH detected steps during biking activity")

                    // process the last set of step records
                    lastEndTime = lastStartTime + (retrievedStepCount * 1000)
                    // trim interval if needed:
                    if (lastEndTime > endTime) lastEndTime = endTime
                    // The last group has no following record, so only the cap at endTime applies.
                    val sameValueFound =
                        fitActivSyncEnabled && !GoogleFitSync.overlapsExcludedActivity(
                            context,
                            lastStartTime,
                            lastEndTime,
                            bikingSessionData!!,
                            false
                        )

                    if (writeToHS) {
                        updateSteps(
                            context,
                            lastStartTime,
                            lastEndTime,
                            retrievedStepCount,
                            if (sameValueFound) distance else 0.0f,
                            isStepReceiver
                        )
                    } else {
                        // add these steps data points to the data sets for storing to GoogleFit
                        try {
                            GoogleFitSync.addStepsDataPoint(
                                context,
                                stepCountDataSet,
                                lastStartTime,
                                lastEndTime,
                                retrievedStepCount
                            )
                            if (sameValueFound) GoogleFitSync.addDistancePoint(
                                context,
                                distanceDataSet,
                                lastStartTime,
                                lastEndTime,
                                distance
                            )
                        } catch (e: Exception) {
                            Utilities.logDebug(context, "error, ignored steps with start " + dateFormat.format(lastStartTime))
                        }
                    }

                    // Data sets are written once after all minutes. This happens even when they
                    // hold no points because only one minute was found.
                    try {
                        // store the collected steps and distance in GoogleFit
                        GoogleFitSync.updateOrInsertSteps(context, null, stepCountDataSet)
                        GoogleFitSync.updateDistanceData(context, null, distanceDataSet)
                    } catch (e: Exception) {
                        Utilities.logDebug(context, "exception when storing final steps: $e")
                    }

                    // This is the start of the last group. It stays 0 when the cursor is null or
                    // empty, or when reading fails before this point.
                    maxStartTimeSynced = lastStartTime
                }

            } catch (e: Exception) {
                Utilities.logDebug(context, "exception occurred while syncing steps: $e")
            } finally {
                if (c != null) {
                    c.close()
                }
            }
        }
        catch (e: Exception) {
            Utilities.logDebug(context, "exception while reading S Health: $e")
        }
        return maxStartTimeSynced
    }

}
