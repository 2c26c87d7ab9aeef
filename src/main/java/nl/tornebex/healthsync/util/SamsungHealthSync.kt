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
import app.health.HeartRateData
import app.health.IntervalRecord
import app.health.NutritionRecord
import app.health.SessionSummary
import app.health.SleepPeriod
import app.health.SleepSession
import app.health.SleepStage
import app.health.SourcedMeasurement
import app.health.SourcedMeasurement2
import app.health.SourcedReading
import app.health.StepRecord
import app.health.WorkoutRecord
import com.garmin.fit.Sport
import com.garmin.fit.SubSport
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.request.DataUpdateRequest
import com.samsung.android.sdk.healthdata.HealthData
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataResolver.DeleteRequest
import com.samsung.android.sdk.healthdata.HealthDataResolver.Filter
import com.samsung.android.sdk.healthdata.HealthDataResolver.InsertRequest
import com.samsung.android.sdk.healthdata.HealthDataResolver.ReadRequest
import com.samsung.android.sdk.healthdata.HealthDataResolver.ReadResult
import com.samsung.android.sdk.healthdata.HealthDataResolver.SortOrder
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthDataUtil
import com.samsung.android.sdk.healthdata.HealthDevice
import com.samsung.android.sdk.healthdata.HealthDeviceManager
import com.samsung.android.sdk.healthdata.HealthPermissionManager
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionKey
import com.samsung.android.sdk.healthdata.HealthResultHolder
import java.io.FileNotFoundException
import java.io.IOException
import java.text.DateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import java.util.Calendar
import java.util.LinkedHashSet
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlin.math.max
import kotlin.math.min
import nl.tornebex.healthsync.MessageWorker
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.data.BinningHRData
import nl.tornebex.healthsync.data.BinningStepData
import nl.tornebex.healthsync.data.LiveData
import nl.tornebex.healthsync.data.LocationData
import nl.tornebex.healthsync.util.Utilities.Companion.getEndOfDay
import nl.tornebex.healthsync.util.Utilities.Companion.getExceptionDetails
import nl.tornebex.healthsync.util.Utilities.Companion.getLiveDataList
import nl.tornebex.healthsync.util.Utilities.Companion.getStartOfDay
import nl.tornebex.healthsync.util.Utilities.Companion.writeDebugLog
import nl.tornebex.healthsync.util.Utilities.Companion.writeLog
import runtime.SleepData

// Samsung Health helpers that delete, read and insert health data.
object SamsungHealthSync {
    /**
     * A fixed English locale keeps log timestamps the same whatever the device language is.
     */
    private var dateFormat: DateFormat =
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, Locale.ENGLISH)

    /**
     * Deletes sleep data for a specific time period.
     * 
     * @param context Application context
     * @param healthDataStore Health data store
     * @param start Start time in milliseconds
     * @param end End time in milliseconds
     * @return True if deletion was successful, false otherwise
     */
    @JvmStatic
    fun deleteSleepForPeriod(
        context: Context,
        healthDataStore: HealthDataStore?,
        start: Long,
        end: Long
    ): Boolean {
        // The DST preference defaults to false when it has never been set.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val dstAdjustment = sharedPreferences.getBoolean(
            context.getString(R.string.pref_sleep_shift_dst_key),
            false
        )

        val resolver = HealthDataResolver(healthDataStore, null)
        var startTime = start
        var endTime = end
        if (dstAdjustment) {
            // shift the period back by one hour
            startTime -= 3600000L
            endTime -= 3600000L
            Utilities.log(
                context,
                "adapt delete start time and end time, now from: " + dateFormat.format(startTime) + " to: " + dateFormat.format(endTime)
            )
        }
        // Both bounds are inclusive on start_time. The water and weight deletes exclude the end
        // instead.
        val deleteFilter = Filter.and(
            Filter.greaterThanEquals("start_time", startTime),
            Filter.lessThanEquals("start_time", endTime)
        )

        val request = DeleteRequest.Builder()
            .setFilter(deleteFilter)
            .setDataType("com.samsung.health.sleep")
            .build()
        // Stays false if the first delete throws. The method returns true only when both the sleep
        // delete and the sleep stage delete succeed.
        var status = false
        try {
            val result = resolver.delete(request).await()
            status = if (result.status == HealthResultHolder.BaseResult.STATUS_SUCCESSFUL) {
                Utilities.logSummary(
                    context,
                    "delete sleep for period start " + dateFormat.format(startTime) + " in S Health succeeded"
                )
                true
            } else {
                Utilities.logSummary(
                    context,
                    "error while deleting sleep for period " + dateFormat.format(startTime) + " in S Health"
                )
                false
            }
        } catch (e: Exception) {
            Utilities.log(
                context,
                "exception when deleting sleep for period " + dateFormat.format(startTime) + " s health for specific day: " + e
            )
        }

        // sleep stage data
        val deleteFilter2 = Filter.and(
            Filter.greaterThanEquals("start_time", startTime),
            Filter.lessThanEquals("start_time", endTime)
        )

        val request2 = DeleteRequest.Builder()
            .setFilter(deleteFilter2)
            .setDataType("com.samsung.health.sleep_stage")
            .build()
        try {
            val result2 = resolver.delete(request2).await()
            status = if (result2.status == HealthResultHolder.BaseResult.STATUS_SUCCESSFUL) {
                Utilities.logSummary(
                    context,
                    "delete sleep stage for period " + dateFormat.format(startTime) + " in S Health succeeded"
                )
                // A successful stage delete keeps the earlier sleep result and cannot turn a
                // failed sleep delete into true.
                status
            } else {
                Utilities.logSummary(
                    context,
                    "error while deleting sleep stage for period " + dateFormat.format(startTime) + " in S Health"
                )
                false
            }
        } catch (e: Exception) {
            Utilities.logSummary(
                context,
                "exception when deleting sleep for period " + dateFormat.format(startTime) + " s health for specific day: " + e
            )
            status = false
        }

        return status
    }

    /**
     * Deletes Samsung Health water data for a specific period.
     *
     * @param context Application context.
     * @param healthDataStore Samsung Health data store.
     * @param start Start timestamp in milliseconds.
     * @param end End timestamp in milliseconds.
     */
    @JvmStatic
    fun deleteWaterIntake(
        context: Context,
        healthDataStore: HealthDataStore?,
        start: Long,
        end: Long
    ): Boolean {
        // delete water with timestamp during the period
        val resolver = HealthDataResolver(healthDataStore, null)
        // The range is half-open [start, end), so back-to-back periods never both match a record
        // that starts exactly on their shared boundary.
        val deleteFilter = Filter.and(
            Filter.greaterThanEquals("start_time", start),
            Filter.lessThan("start_time", end)
        )
        val request = DeleteRequest.Builder()
            .setFilter(deleteFilter)
            .setDataType("com.samsung.health.water_intake")
            .build()
        try {
            val result = resolver.delete(request).await()
            if (result.status == HealthResultHolder.BaseResult.STATUS_SUCCESSFUL) {
                Utilities.log(context, "delete water in S Health succeeded")
                return true
            } else {
                Utilities.log(context, "error while deleting water in S Health: " + result.status)
                return false
            }
        } catch (e: Exception) {
            Utilities.log(context, "exception when deleting water in s health: " + e)
            return false
        }
    }

    /**
     * Deletes Samsung Health weight data for a specific period.
     *
     * @param context Application context.
     * @param healthDataStore Samsung Health data store.
     * @param start Start timestamp in milliseconds.
     * @param end End timestamp in milliseconds.
     */
    @JvmStatic
    fun deleteWeight(
        context: Context,
        healthDataStore: HealthDataStore?,
        start: Long,
        end: Long
    ): Boolean {
        // delete weight with timestamp during the period in S Health
        val resolver = HealthDataResolver(healthDataStore, null)
        // The range is half-open [start, end), as in the water delete.
        val deleteFilter = Filter.and(
            Filter.greaterThanEquals("start_time", start),
            Filter.lessThan("start_time", end)
        )
        val request = DeleteRequest.Builder()
            .setFilter(deleteFilter)
            .setDataType("com.samsung.health.weight")
            .build()
        try {
            val result = resolver.delete(request).await()
            if (result.status == HealthResultHolder.BaseResult.STATUS_SUCCESSFUL) {
                Utilities.log(context, "delete weight for specific day in S Health succeeded")
                return true
            } else {
                Utilities.log(context, "error while deleting weight for specific day in S Health")
                return false
            }
        } catch (e: Exception) {
            Utilities.log(
                context,
                "exception when deleting weight in s health for specific day: " + e
            )
            return false
        }
    }

    /**
     * Reads binned daily step trend data from Samsung Health and maps it to step, calorie, and distance records.
     *
     * @param context Application context.
     * @param healthDataStore Samsung Health data store.
     * @param start Start timestamp in milliseconds.
     * @param end End timestamp in milliseconds (0 for the end of the day of start).
     * @return Collected step, calorie, and distance data.
     */
    private fun getDailyStepTrend(
        context: Context,
        healthDataStore: HealthDataStore?,
        start: Long,
        end: Long = 0L
    ): SleepData<List<StepRecord>, List<SourcedMeasurement2>, List<SourcedReading>> {
        // sh detail step data for a certain day (collects data in 10 minute intervals)
        val stepDataPoints: MutableList<StepRecord> = ArrayList()
        val caloriesDataPoints: MutableList<SourcedReading> = ArrayList()
        val distanceDataPoints: MutableList<SourcedMeasurement2> = ArrayList()
        val actualStart = Utilities.startOfDay(start)
        // An end of 0 means the end of the day of start. actualStart and actualEnd only appear in
        // the log. The query always covers the whole day derived from start.
        val actualEnd = if (end == 0L) (Utilities.endOfDay(start)) else (end)

        val intervalStart = Utilities.startOfDay(start)

        // Only rows whose source_type equals -2 are read.
        val deviceFilter = Filter.eq(
            "source_type", -2
        )
        Utilities.log(
            context,
            "get daily trend steps for day: " + dateFormat.format(actualStart) + " - " + dateFormat.format(
                actualEnd
            )
        )
        val dateTime =
            Instant.ofEpochMilli(start).atZone(ZoneId.systemDefault())

        // Formatting to "MM-dd-yyyy" and parsing back keeps only the local calendar date of start
        // and drops the time of day.
        val dateFormatter = DateTimeFormatter.ofPattern("MM-dd-yyyy")
        val dateOnly = dateTime.format(dateFormatter)
        val localDate = LocalDate.parse(dateOnly, dateFormatter)

        // The step_daily_trend row for a day is looked up by 00:00 UTC of the local calendar date,
        // not by the local midnight instant. For example, 01:30 local time in a UTC+2 zone gives
        // that date at 00:00 UTC, while local midnight would be 22:00 UTC on the previous day.
        val utcStartInstant = localDate.atStartOfDay().toInstant(ZoneOffset.UTC)
        val startTimeInMillis = utcStartInstant.toEpochMilli() // set to 00:00 UTC
        Utilities.log(
            context,
            "sh sync daily trend detailed steps for " + utcStartInstant + " with time in millis " + startTimeInMillis
        )

        val filter = Filter.and(
            Filter.eq("day_time", startTimeInMillis),
            deviceFilter
        )
        val readRequest = ReadRequest.Builder()
            .setDataType("com.samsung.shealth.step_daily_trend")
            .setFilter(filter)
            .build()
        try {
            val resolver = HealthDataResolver(healthDataStore, null)
            val readResult = resolver.read(readRequest).await()
            val historyStepCursor = readResult.resultCursor
            Utilities.log(
                context,
                "steps detailed trend history number of elements: " + historyStepCursor.count
            )
            while (historyStepCursor.moveToNext()) {
                val dayTime = historyStepCursor.getLong(
                    historyStepCursor.getColumnIndex("day_time")
                )
                Utilities.log(context, "found sh step trend data for: " + dateFormat.format(dayTime))
                val binningData = historyStepCursor.getBlob(
                    historyStepCursor.getColumnIndex("binning_data")
                )

                val binningDataList = HealthDataUtil.getStructuredDataList(
                    binningData, BinningStepData::class.java
                )
                if (binningDataList != null && !binningDataList.isEmpty()) {
                    // 144 bins of 10 minutes per day
                    var idx = 0
                    var dataTs = intervalStart
                    // If binning_data has fewer than 144 entries, indexing throws. The outer catch
                    // then logs the error, and the lists keep the bins already added.
                    while (idx < 144) {
                        val endTime = dataTs + 600000L
                        val stepInterval: StepRecord = StepRecord(
                            dataTs,
                            endTime - 1,
                            binningDataList[idx].count
                        )
                        val caloriesInterval: SourcedReading = SourcedReading(
                            dataTs,
                            endTime - 1,
                            binningDataList[idx].calorie
                        )
                        val distanceInterval: SourcedMeasurement2 =
                            SourcedMeasurement2(
                                dataTs,
                                endTime - 1,
                                binningDataList[idx].distance
                            )

                        // Bins whose value is zero are left out, so a day with no activity returns
                        // empty lists.
                        if (stepInterval.steps > 0) {
                            stepDataPoints.add(stepInterval)
                        }
                        if (caloriesInterval.value > 0f) {
                            caloriesDataPoints.add(caloriesInterval)
                        }
                        if (distanceInterval.value > 0f) {
                            distanceDataPoints.add(distanceInterval)
                        }

                        dataTs = endTime
                        idx++
                    }
                } else {
                    Utilities.log(context, "no binning step data for day: " + utcStartInstant)
                }
            }
        } catch (e: Exception) {
            Utilities.log(context, "Getting daily step trend failed " + e)
        }

        return SleepData(
            stepDataPoints,
            distanceDataPoints,
            caloriesDataPoints
        )
    }

    /**
     * Writes a blood pressure sample to Samsung Health.
     *
     * @param context Application context.
     * @param healthDataStore Samsung Health data store.
     * @param timestamp Reading timestamp in milliseconds.
     * @param systolic Systolic blood pressure.
     * @param diastolic Diastolic blood pressure.
     * @param heartRate Optional pulse value (0 when unavailable).
     * @param comment Optional note for the reading.
     */
    private fun insertBloodPressureEntry(
        context: Context,
        healthDataStore: HealthDataStore?,
        timestamp: Long,
        systolic: Float,
        diastolic: Float,
        heartRate: Int,
        comment: String
    ): Boolean {
        val resolver = HealthDataResolver(healthDataStore, null)
        val request = InsertRequest.Builder()
            .setDataType("com.samsung.health.blood_pressure")
            .build()

        val healthData: HealthData = HealthData()
        // The offset includes daylight saving at the reading time, so readings taken under
        // different offsets each keep their own.
        val timeOffset = TimeZone.getDefault().getOffset(timestamp).toLong()

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val sourceDevice = sharedPreferences.getString(
            context.getString(R.string.sh_local_device_uuid),
            null
        )
        // The source device is the UUID saved in preferences. It is null when the UUID has not
        // been stored.
        healthData.setSourceDevice(sourceDevice)

        healthData.putFloat("systolic", systolic)
        healthData.putFloat("diastolic", diastolic)
        // mean is always written as 0. pulse is added only for a positive heart rate, and comment
        // only when it is not empty.
        healthData.putFloat("mean", 0f)
        if (heartRate > 0) {
            healthData.putInt("pulse", heartRate)
        }
        if (comment.isNotEmpty()) {
            healthData.putString("comment", comment)
        }
        healthData.putLong("start_time", timestamp)
        healthData.putLong("time_offset", timeOffset)
        request.addHealthData(healthData)

        // Becomes false on a failed status or an exception. No retry is made.
        var insertSucceeded = true
        try {
            val result = resolver.insert(request).await()
            if (result.status == HealthResultHolder.BaseResult.STATUS_SUCCESSFUL) {
                Utilities.logSummary(
                    context,
                    "store bp to SH, start: " + dateFormat.format(timestamp)
                )
            } else {
                insertSucceeded = false
                Utilities.log(
                    context,
                    "error store bp to SH, start: " + dateFormat.format(timestamp) + " bp: " + systolic + " - " + diastolic
                )
            }
        } catch (e: Exception) {
            insertSucceeded = false
            Utilities.log(context, "exception when storing bp to SH: " + e)
        }
        return insertSucceeded
    }

    /**
     * Stores blood glucose records to Samsung Health.
     *
     * @param context Application context.
     * @param healthDataStore Samsung Health data store.
     * @param bsDataList Blood glucose values to write.
     */
    @JvmStatic
    fun storeBloodPressureList(
        context: Context,
        healthDataStore: HealthDataStore?,
        bsDataList: List<BloodSugarData>
    ): Boolean {
        // Each entry is inserted separately. The result of each insert is ignored, and the method
        // always returns true.
        val count = bsDataList.size
        for (i in 0..<count) {
            val bsData = bsDataList[i]
            insertBloodGlucose(
                context,
                healthDataStore,
                bsData.timestamp,
                bsData.glucose,
                bsData.getMealSlotCodeSecond(),
                bsData.getMealSlotCodeFirst(),
                bsData.getTimeSlotCode()
            )
        }
        return true
    }

    /**
     * Stores a batch of heart rate samples in Samsung Health.
     *
     * @param context Application context.
     * @param healthDataStore Samsung Health data store.
     * @param hrsList Heart-rate entries to insert.
     */
    @JvmStatic
    fun insertHeartRateList(
        context: Context,
        healthDataStore: HealthDataStore?,
        hrsList: List<HealthData>
    ): Boolean {
        // insert the heart rate data in batches of 500 records
        var insertSucceeded = true
        val nrStored = hrsList.size
        val resolver = HealthDataResolver(healthDataStore, null)
        var startIdx = 0
        var endIdx = 500
        if (endIdx > nrStored) {
            endIdx = nrStored
        }
        // An empty list gives endIdx 0, so no request is made and the method returns true.
        var completed = endIdx <= 0
        while (!completed) {
            val request = InsertRequest.Builder()
                .setDataType("com.samsung.health.heart_rate")
                .build()

            request.addHealthData(hrsList.subList(startIdx, endIdx))
            try {
                val result = resolver.insert(request).await()
                if (result.status == HealthResultHolder.BaseResult.STATUS_SUCCESSFUL) {
                    Utilities.log(
                        context,
                        "stored hr to S Health, index: " + endIdx + " count: " + result.count
                    )
                    // The next batch starts where this one ended and is capped at the list size,
                    // so every record is sent exactly once.
                    if (endIdx < nrStored) {
                        startIdx = endIdx
                        endIdx += 500
                        if (endIdx > nrStored) {
                            endIdx = nrStored
                        }
                    } else {
                        completed = true
                    }
                } else {
                    // The loop stops at the first batch that fails or throws. Batches already
                    // inserted stay in Samsung Health, and the method returns false.
                    insertSucceeded = false
                    Utilities.log(context, "error when storing hr history to S Health: " + result)
                    completed = true
                }
            } catch (e: Exception) {
                insertSucceeded = false
                Utilities.log(context, "exception when storing hr to s health: " + e)
                completed = true
            }
        }
        return insertSucceeded
    }

    /**
     * Writes a nutrition sample to Samsung Health.
     *
     * @param context Application context.
     * @param healthDataStore Samsung Health data store.
     * @param nutritionRecord Nutrition values to store.
     */
    private fun insertNutrition(
        context: Context,
        healthDataStore: HealthDataStore,
        nutritionRecord: NutritionRecord
    ) {
        val resolver = HealthDataResolver(healthDataStore, null)
        val request = InsertRequest.Builder()
            .setDataType("com.samsung.health.nutrition")
            .build()

        // The title falls back from meal name to meal type, and then to the unknown-food resource
        // string, so it is never null.
        var title = nutritionRecord.mealName
        if (title == null) {
            // store meal type as name
            title = nutritionRecord.mealType
            if (title == null) {
                title = context.getString(R.string.unknown_food_info_name)
            }
        }

        val healthData: HealthData = HealthData()
        val timeOffset = TimeZone.getDefault().getOffset(nutritionRecord.timestamp)
            .toLong()

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val sourceDevice = sharedPreferences.getString(
            context.getString(R.string.sh_local_device_uuid),
            null
        )
        healthData.setSourceDevice(sourceDevice)

        healthData.putString("title", title)
        // Codes 1, 2 and 3 map to distinct meal_type values. Every other code, including 0 and
        // negative values, maps to 100005.
        val mealTypeCode = nutritionRecord.servings
        // map the meal type code to a Samsung Health meal type
        when (mealTypeCode) {
            1 -> {
                healthData.putInt("meal_type", 100001)
            }

            2 -> {
                healthData.putInt("meal_type", 100002)
            }

            3 -> {
                healthData.putInt("meal_type", 100003)
            }

            else -> {
                healthData.putInt("meal_type", 100005)
            }
        }
        healthData.putLong("start_time", nutritionRecord.timestamp)
        healthData.putLong("time_offset", timeOffset)
        healthData.putFloat("calorie", nutritionRecord.calories)
        healthData.putFloat("total_fat", nutritionRecord.fat)
        healthData.putFloat("saturated_fat", nutritionRecord.saturatedFat)
        healthData.putFloat("polysaturated_fat", nutritionRecord.polyunsaturatedFat)
        healthData.putFloat("monosaturated_fat", nutritionRecord.monounsaturatedFat)
        healthData.putFloat("carbohydrate", nutritionRecord.carbohydrates)
        healthData.putFloat("dietary_fiber", nutritionRecord.fiber)
        healthData.putFloat("sugar", nutritionRecord.sugar)
        healthData.putFloat("protein", nutritionRecord.protein)
        healthData.putFloat("cholesterol", nutritionRecord.cholesterol)
        healthData.putFloat("sodium", nutritionRecord.sodium)
        healthData.putFloat("potassium", nutritionRecord.potassium)
        request.addHealthData(healthData)

        // Failures are only logged. The method returns nothing, so callers cannot tell whether the
        // insert succeeded.
        try {
            val result = resolver.insert(request).await()
            if (result.status == HealthResultHolder.BaseResult.STATUS_SUCCESSFUL) {
                Utilities.logSummary(
                    context,
                    "store nutrition to SH, start: " + dateFormat.format(nutritionRecord.timestamp)
                )
            } else {
                Utilities.log(
                    context,
                    "error store nutrition to SH, status: " + result.status + " start: " + dateFormat.format(
                        nutritionRecord.timestamp
                    )
                )
            }
        } catch (e: Exception) {
            Utilities.log(context, "exception when storing nutrition to SH: " + e)
        }
    }

    /**
     * Stores oxygen saturation samples to Samsung Health.
     *
     * @param context Application context.
     * @param healthDataStore Samsung Health data store.
     * @param osDataList Oxygen saturation values to write.
     */
    @JvmStatic
    fun insertOxygenSaturationList(
        context: Context,
        healthDataStore: HealthDataStore?,
        osDataList: List<IntervalRecord>
    ): Boolean {
        val nrStored = osDataList.size
        // The count is logged only for a non-empty list. The method always returns true, whatever
        // each store call does.
        if (nrStored > 0) {
            Utilities.log(context, "store os to SH: #" + nrStored)
        }
        for (i in 0..<nrStored) {
            val osValue = osDataList[i]
            storeOxygenSaturation(
                context, healthDataStore,
                osValue.startTime, osValue.endTime, osValue.value, osValue.count
            )
        }
        return true
    }

    /**
     * Inserts a sleep stage data point into Samsung Health.
     * @return The end time of the inserted data point, or 0 if insertion fails.
     */
    @JvmStatic
    fun insertSleepStage(
        context: Context,
        healthDataStore: HealthDataStore?,
        sleepStageDataPoint: DataPoint,
        sleepId: String?,
        isManual: Boolean
    ): Long {
        // Same preference as in deleteSleepForPeriod. Here it selects the time_offset that is
        // stored, not a time shift.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val dstAdjustment = sharedPreferences.getBoolean(
            context.getString(R.string.pref_sleep_shift_dst_key),
            false
        )
        try {
            val resolver = HealthDataResolver(healthDataStore, null)
            val request = InsertRequest.Builder()
                .setDataType("com.samsung.health.sleep_stage")
                .build()

            val startTime = sleepStageDataPoint.getStartTime(TimeUnit.MILLISECONDS)
            val endTime = sleepStageDataPoint.getEndTime(TimeUnit.MILLISECONDS)
            // getOffset includes daylight saving for the instant of startTime. DST_OFFSET is the
            // daylight part alone, and it is 0 outside daylight saving time.
            val timeOffset =
                TimeZone.getDefault().getOffset(startTime).toLong()
            val cal = Calendar.getInstance()
            cal.setTimeInMillis(startTime)
            val dstOffset = cal[Calendar.DST_OFFSET].toLong()


            val healthData: HealthData = HealthData()
            val sourceDevice = sharedPreferences.getString(
                context.getString(R.string.sh_local_device_uuid),
                null
            )
            healthData.setSourceDevice(sourceDevice)

            healthData.putLong("start_time", startTime)
            healthData.putLong("end_time", endTime)
            healthData.putString("sleep_id", sleepId)
            val stageCode = sleepStageDataPoint.getValue(Field.FIELD_SLEEP_SEGMENT_TYPE)
            val sleepStageCode = stageCode.asInt()
            // The sleep segment type read from the DataPoint is converted by
            // Utilities.sleepStageCode before it is stored as the stage.
            val sleepStage = Utilities.sleepStageCode(context, sleepStageCode)
            healthData.putInt("stage", sleepStage)
            // Example: in a UTC+1 zone during summer, timeOffset is 7,200,000 ms and dstOffset is
            // 3,600,000 ms. With the preference off, 3,600,000 ms is stored. With it on, 7,200,000
            // ms is stored.
            if (dstAdjustment) {
                healthData.putLong("time_offset", timeOffset)
            } else {
                // subtract the dst offset from the time zone offset
                healthData.putLong("time_offset", timeOffset - dstOffset)
            }

            request.addHealthData(healthData)

            val result = resolver.insert(request).await()
            if (result.status == HealthResultHolder.BaseResult.STATUS_SUCCESSFUL) {
                // Returns the stage end time on success, and 0 on a failed status or an exception,
                // so a caller can tell the two apart.
                return endTime
            } else {
                Utilities.logConditional(
                    context, isManual,
                    "error while storing sleep stage to S Health, start: " + dateFormat.format(startTime) + " end: " + dateFormat.format(endTime) + " stage: " + sleepStage
                )
            }
        } catch (e: Exception) {
            Utilities.logConditional(
                context, isManual,
                "exception when storing sleep stage to s health: " + e
            )
        }
        return 0
    }

    /**
     * Checks if a distance data point overlaps with any of the given sessions.
     */
    private fun hasOverlappingCalories(
        caloriesData: List<SessionSummary>,
        distanceDataPoint: SourcedMeasurement2
    ): Boolean {
        // An empty list returns false without checking anything.
        if (caloriesData.isEmpty()) return false

        // The intervals overlap only when each one starts strictly before the other ends.
        // Intervals that only touch at an end point do not count as overlapping.
        return caloriesData.any { caloriesDataPoint ->
            distanceDataPoint.startTime < caloriesDataPoint.endTime &&
                    caloriesDataPoint.startTime < distanceDataPoint.endTime
        }
    }

    /**
     * Checks if a calories data point overlaps with any of the given sessions.
     */
    private fun hasOverlappingDistance(
        distanceData: List<SessionSummary>,
        caloriesDataPoint: SourcedReading
    ): Boolean {
        // An empty list returns false without checking anything.
        if (distanceData.isEmpty()) return false

        // Same strict overlap rule as hasOverlappingCalories: touching end points do not count.
        return distanceData.any { distanceDataPoint ->
            caloriesDataPoint.startTime < distanceDataPoint.endTime &&
                    distanceDataPoint.startTime < caloriesDataPoint.endTime
        }
    }

    // stores a sleep period in Samsung Health and returns the uuid of the stored record, or null on failure
    @JvmStatic
    fun storeSleep(context: Context, store: HealthDataStore?, startTime: Long, endTime: Long): String? {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The shift setting is off unless the user has enabled it.
        val shiftDst = preferences.getBoolean(context.getString(R.string.pref_sleep_shift_dst_key), false)
        try {
            val resolver = HealthDataResolver(store, null)
            val request = HealthDataResolver.InsertRequest.Builder()
                .setDataType("com.samsung.health.sleep").build()
            HealthDeviceManager(store).localDevice.uuid
            val timeOffset = TimeZone.getDefault().getOffset(startTime).toLong()
            val rawOffset = TimeZone.getDefault().rawOffset
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = startTime
            val dstOffset = calendar.get(Calendar.DST_OFFSET).toLong()
            val dstSavings = TimeZone.getDefault().dstSavings.toLong()
            Utilities.logMessage(
                context,
                "raw offset: ${rawOffset.toLong()} timeoffset ori: $timeOffset raw dst: $dstSavings dst: $dstOffset"
            )
            val data = HealthData()
            // The source device comes from a stored preference and is null when that preference
            // was never set.
            data.sourceDevice = preferences.getString(context.getString(R.string.sh_local_device_uuid), null)
            data.putLong("start_time", startTime)
            data.putLong("end_time", endTime)
            // without the shift setting the daylight saving part is removed from the offset
            if (shiftDst) {
                data.putLong("time_offset", timeOffset)
            } else {
                // Without the shift setting, the stored offset is the zone offset at the start
                // time minus its daylight saving part. For example, in a UTC+1 zone with one hour
                // of summer time, 7200000 becomes 3600000. In winter the DST part is 0, so both
                // branches store the same value.
                data.putLong("time_offset", timeOffset - dstOffset)
            }
            request.addHealthData(data)
            // The read-back only runs when the insert reports status 1. Any other status skips it
            // and the method returns null.
            if (resolver.insert(request).await().status == 1) {
                val readResolver = HealthDataResolver(store, null)
                val filter = HealthDataResolver.Filter.and(
                    HealthDataResolver.Filter.greaterThanEquals("start_time", startTime),
                    HealthDataResolver.Filter.lessThanEquals("end_time", endTime)
                )
                val readRequest = HealthDataResolver.ReadRequest.Builder()
                    .setDataType("com.samsung.health.sleep")
                    .setProperties(arrayOf("start_time", "end_time", "time_offset", "datauuid"))
                    .setFilter(filter)
                    .setSort("start_time", HealthDataResolver.SortOrder.ASC)
                    .build()
                try {
                    val result = readResolver.read(readRequest).await()
                    if (result != null) {
                        val cursor = result.resultCursor
                        if (cursor == null) {
                            Utilities.logMessage(context, "error: sleep cursor for stored sleep period is null")
                        } else {
                            while (cursor.moveToNext()) {
                                val storedStart = cursor.getLong(cursor.getColumnIndex("start_time"))
                                val storedEnd = cursor.getLong(cursor.getColumnIndex("end_time"))
                                // The filter also matches records that lie wholly inside the
                                // period. Only a record with exactly the same start and end counts
                                // as the one just stored. With the ascending sort, the earliest
                                // such record wins.
                                if (storedStart == startTime && storedEnd == endTime) {
                                    Utilities.logInfo(
                                        context,
                                        "found sleep period stored in S Health with id: " +
                                                cursor.getString(cursor.getColumnIndex("datauuid"))
                                    )
                                    return cursor.getString(cursor.getColumnIndex("datauuid"))
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    Utilities.logMessage(context, "exception while reading S Health sleep: $e")
                }
            }
        } catch (e: Exception) {
            Utilities.logMessage(context, "exception when storing sleep to s health: $e")
        }
        // Every unsuccessful path ends here. That covers an exception, an insert status other than
        // 1, a null result or cursor, and a read with no exact match.
        Utilities.logMessage(context, "error when storing sleep to S Health, ended where we never should be")
        return null
    }

    private fun updateStepsInGoogleFit(
        context: Context,
        startTime: Long,
        endTime: Long,
        steps: Int,
        distance: Float,
        forceUpdate: Boolean
    ) {
        val googleFit = GoogleFitSync
        val stepsDataSet = googleFit.createStepsDataSet(context)
        val distanceDataSet = googleFit.createDistanceDataSet(context)
        googleFit.addStepsDataPoint(context, stepsDataSet, startTime, endTime, steps)
        if (distance > 0.0f) {
            googleFit.addDistanceDataPoint(context, distanceDataSet, startTime, endTime, distance)
        }
        var stepsRequest: DataUpdateRequest? = null
        var distanceRequest: DataUpdateRequest? = null
        // If building either request throws, both are rebuilt with the shortened end time below.
        try {
            stepsRequest = DataUpdateRequest.Builder()
                .setDataSet(stepsDataSet!!)
                .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                .build()
            // No distance request is built when no distance point was added, for example when the
            // distance is 0 or below.
            if (!distanceDataSet.isEmpty) {
                distanceRequest = DataUpdateRequest.Builder()
                    .setDataSet(distanceDataSet)
                    .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                    .build()
            }
        } catch (e: Exception) {
            Utilities.logMessage(context, "exception when updating steps: $e")
            // retry with the end time limited to the end of the day and to now
            val retryDataSet = GoogleFitSync.createStepsDataSet(context)
            // The retry end time is the earlier of the end of the start day and the current time.
            // A start at 23:00 gives an end at midnight, unless now is before that.
            val dayEndTime = Utilities.getMillisToEndOfDay(startTime) + startTime
            var retryEndTime = Calendar.getInstance().timeInMillis
            if (dayEndTime <= retryEndTime) {
                retryEndTime = dayEndTime
            }
            GoogleFitSync.addStepsDataPoint(context, retryDataSet, startTime, retryEndTime, steps)
            if (distance > 0.0f) {
                GoogleFitSync.addDistanceDataPoint(context, distanceDataSet, startTime, retryEndTime, distance)
            }
            try {
                stepsRequest = DataUpdateRequest.Builder()
                    .setDataSet(retryDataSet)
                    .setTimeInterval(startTime, retryEndTime, TimeUnit.MILLISECONDS)
                    .build()
                if (!distanceDataSet.isEmpty) {
                    distanceRequest = DataUpdateRequest.Builder()
                        .setDataSet(distanceDataSet)
                        .setTimeInterval(startTime, retryEndTime, TimeUnit.MILLISECONDS)
                        .build()
                }
            } catch (e2: Exception) {
                Utilities.logMessage(context, "exception second intent updating steps: $e2")
            }
        }
        try {
            GoogleFitSync.updateStepsData(context, stepsRequest, null)
            // Distance is only sent when a request exists and its data set holds points. The steps
            // request is sent either way.
            if (distanceRequest != null && !distanceRequest.dataSet.isEmpty) {
                GoogleFitSync.updateDistanceData(context, distanceRequest, null)
            }
        } catch (e: Exception) {
            Utilities.logMessage(context, "exception when storing update steps: $e")
        }
    }

    // true when the distance entry overlaps one of the activities
    @JvmStatic
    private fun distanceOverlapsActivity(activities: List<SessionSummary>, distance: SourcedMeasurement2): Boolean {
        // The bounds are strict, so intervals that only touch do not overlap. An activity from
        // 10:00 to 11:00 and a distance entry from 11:00 to 11:05 give false.
        return activities.any { distance.startTime < it.endTime && it.startTime < distance.endTime }
    }

    // true when the calories entry overlaps one of the activities
    @JvmStatic
    private fun caloriesOverlapsActivity(activities: List<SessionSummary>, calories: SourcedReading): Boolean {
        return activities.any { calories.startTime < it.endTime && it.startTime < calories.endTime }
    }

    @JvmStatic
    fun storeWeight(
        context: Context,
        store: HealthDataStore?,
        time: Long,
        weight: Float,
        bodyFat: Float,
        height: Float
    ): Boolean {
        // Only weight, body fat and height are passed on. All other body composition values are
        // stored as zero.
        return storeBodyComposition(context, store, time, weight, bodyFat, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0, height)
    }

    // true when the user's activity filter leaves this Samsung Health exercise type out
    fun isFilteredExercise(context: Context, exerciseType: Int, duration: Long, distance: Float, hasLocationData: Boolean): Boolean {
        return Utilities.isActivityExcluded(context, FitExporter.sportFromCode(context, exerciseType),
            FitExporter.subSportFromCode(context, exerciseType), duration, distance, hasLocationData)
    }

    @Throws(IOException::class)
    private fun createActivities(
        context: Context,
        startTimes: LongArray,
        endTimes: LongArray,
        exerciseTypes: IntArray,
        titles: Array<String?>,
        poolLengths: IntArray,
        poolLengthUnits: IntArray,
        durations: LongArray,
        counts: IntArray,
        meanHeartRates: IntArray,
        maxHeartRates: IntArray,
        distances: FloatArray,
        calories: FloatArray,
        meanSpeeds: FloatArray,
        maxSpeeds: FloatArray,
        meanCadences: FloatArray,
        maxCadences: FloatArray,
        altitudeGains: FloatArray,
        liveData: Array<List<LiveData>>,
        locationData: Array<List<LocationData>>,
        additionalData: Array<ByteArray?>
    ): List<SessionSummary> {
        val list = ArrayList<SessionSummary>()
        // All arrays are read at the same index, so each must be at least as long as startTimes. A
        // shorter one throws ArrayIndexOutOfBoundsException.
        for (i in startTimes.indices) {
            val mapper = FitExporter
            val sport = mapper.sportFromCode(context, exerciseTypes[i])
            val subSport = FitExporter.subSportFromCode(
                context,
                exerciseTypes[i],
                poolLengths[i],
                !locationData[i].isNullOrEmpty()
            )
            val activity = SessionSummary(sport)
            activity.subSport = subSport
            activity.startTime = startTimes[i]
            activity.endTime = endTimes[i]
            activity.activeTime = durations[i]
            activity.subSport = FitExporter.subSportFromCode(
                context,
                exerciseTypes[i],
                indoor = !locationData[i].isEmpty()
            )
            activity.avgHeartRate = meanHeartRates[i]
            activity.maxHeartRate = maxHeartRates[i]
            activity.distance = distances[i]
            activity.calories = calories[i]
            activity.avgSpeed = meanSpeeds[i]
            activity.maxSpeed = maxSpeeds[i]
            activity.avgCadence = meanCadences[i]
            activity.maxCadence = maxCadences[i]
            // The pool length is only copied when the unit is 0. For other units it keeps its
            // default.
            if (poolLengthUnits[i] == 0) {
                activity.poolLength = poolLengths[i]
            }
            activity.liveData = liveData[i]
            activity.locationData = locationData[i]
            // This test uses the sub sport computed with the pool length. When additionalData is
            // null, no fit file is made and nothing is logged.
            if (sport == Sport.SWIMMING && subSport == SubSport.LAP_SWIMMING) {
                val data = additionalData[i]
                if (data != null) {
                    val swimmingData = Utilities.parseSwimmingData(context, data)
                    if (swimmingData != null) {
                        activity.fitFile = mapper.createIndoorSwimFit(
                            context,
                            startTimes[i],
                            endTimes[i],
                            durations[i],
                            null,
                            distances[i],
                            calories[i],
                            maxSpeeds[i],
                            meanSpeeds[i],
                            maxHeartRates[i],
                            meanHeartRates[i],
                            liveData[i],
                            swimmingData
                        )
                        Utilities.logMessage(context, "sh indoor swimming, prepared special fit file with laps if present")
                    } else {
                        Utilities.logMessage(context, "sh indoor swimming, but no sh additional data")
                    }
                }
            }
            // Entries without a positive start and end time are logged and dropped. The returned
            // list can therefore be shorter than the inputs, and its indices need not match
            // theirs.
            if (activity.startTime > 0L && activity.endTime > 0L) {
                list.add(activity)
            } else {
                Utilities.logMessage(
                    context,
                    "strange sh activity: index $i with start time ${startTimes[i]} end time ${endTimes[i]}" +
                            " exercise type: ${exerciseTypes[i]}"
                )
            }
        }
        return list
    }

    /**
     * Reads one batch of exercise rows from the Samsung Health result. Consecutive rows of a
     * series are merged into one exercise, and the result is sent to every enabled target. The
     * return value is the latest sync time reported by the writers, or 0 when the cursor is null
     * or processing fails.
     */
    private suspend fun syncExercises(context: Context, writeTimeStampData: Boolean, shStore: HealthDataStore?, deviceID: String?, startTime: String?, endTime: String?, syncWithTarget: Boolean, syncWithRunAlyze: Boolean, syncWithSmashRun: Boolean, syncWithDriveExport: Boolean, syncWithGoogleFit: Boolean, syncWithHealthconnect: Boolean, syncWithIntervals: Boolean, syncWithSelfloops: Boolean, syncWithCoachWatts: Boolean, syncWithTrainItAll: Boolean, syncWithSurvon: Boolean, syncWithUnderArmour: Boolean, syncWithExerciseExport: Boolean, result: HealthDataResolver.ReadResult, timeStamp_long: Long, request: HealthDataResolver.ReadRequest, healthDataHCList: ArrayList<String>, forceUpdateHC: Boolean): Long {
        // Retrieve the exercise data from Samsung Health and put it in arrays
        val activitiesSync = SyncSettings.isSyncDirectionEnabled(context, "activities_sync_direction", "coros")
        // Declared outside the try so the finally block can close it.
        var cursor: Cursor? = null
        var syncTime = 0L
        try {
            cursor = result.resultCursor
            if (cursor == null) {
                Utilities.writeLog(context, "sh exercise cursor is null")
                // With no cursor, nothing is sent to any target and 0 is returned.
                return 0
            } else {
                Utilities.writeLog(context, "sh exercise cursor #: " + cursor.count)
            }
            // Every array is sized to the full row count, but only the first `index` slots are
            // filled. Skipped and merged rows leave the trailing slots at their defaults, so
            // writers receive `index` as the number of valid exercises.
            val size = cursor.count
            val indicesForBing = LinkedHashSet<Int>()
            val start_time_array = LongArray(size)
            val end_time_array = LongArray(size)
            val exercise_type_array = IntArray(size)
            val count_type_array = IntArray(size)
            val duration_array = LongArray(size)
            val min_heart_rate_array = IntArray(size)
            val mean_heart_rate_array = IntArray(size)
            val max_heart_rate_array = IntArray(size)
            val distance_array = FloatArray(size)
            val calorie_array = FloatArray(size)
            val max_speed_array = FloatArray(size)
            val mean_speed_array = FloatArray(size)
            val max_cadence_array = FloatArray(size)
            val mean_rpm_array = FloatArray(size)
            val mean_cadence_array = FloatArray(size)
            val count_array = IntArray(size)
            // Pre-filled with empty lists so no slot is ever null, even the unused trailing ones.
            val live_data_array = Array<List<LiveData>>(size) { ArrayList() }
            val location_data_array = Array<List<LocationData>>(size) { ArrayList() }
            val pkg_name_array = arrayOfNulls<String>(size)
            val device_id_array = arrayOfNulls<String>(size)
            val additional_data_array = arrayOfNulls<ByteArray>(size)
            val custom_data_array = arrayOfNulls<ByteArray>(size)
            var index = 0
            var lastExerciseType = -1
            var lastEndTime: Long = 0
            // Acts as a flag with values 0 or 1: 1 means the previous merged row was a type-0
            // pause.
            var pausedTimeInSeries = 0

            while (cursor.moveToNext()) {
                val deviceUuid = cursor.getString(cursor.getColumnIndex("deviceuuid"))
                val start_time_current = cursor.getLong(cursor.getColumnIndex("start_time"))
                val end_time_current = cursor.getLong(cursor.getColumnIndex("end_time"))
                val live_data_current = cursor.getBlob(cursor.getColumnIndex("live_data"))
                val location_data_current = cursor.getBlob(cursor.getColumnIndex("location_data"))
                val exercise_additional_current = cursor.getBlob(cursor.getColumnIndex("additional"))
                val exercise_custom_current = cursor.getBlob(cursor.getColumnIndex("custom"))
                val exercise_type_current = cursor.getInt(cursor.getColumnIndex("exercise_type"))
                val duration_current = cursor.getLong(cursor.getColumnIndex("duration"))
                val distance_current = cursor.getFloat(cursor.getColumnIndex("distance"))
                val count_type_current = cursor.getInt(cursor.getColumnIndex("count_type"))
                val min_heart_rate_current = cursor.getInt(cursor.getColumnIndex("min_heart_rate"))
                val mean_heart_rate_current = cursor.getInt(cursor.getColumnIndex("mean_heart_rate"))
                val max_heart_rate_current = cursor.getInt(cursor.getColumnIndex("max_heart_rate"))
                val count_current = cursor.getInt(cursor.getColumnIndex("count"))
                val calorie_current = cursor.getFloat(cursor.getColumnIndex("calorie"))
                val max_speed_current = cursor.getFloat(cursor.getColumnIndex("max_speed"))
                val mean_speed_current = cursor.getFloat(cursor.getColumnIndex("mean_speed"))
                val max_cadence_current = cursor.getFloat(cursor.getColumnIndex("max_cadence"))
                val mean_rpm_current = cursor.getFloat(cursor.getColumnIndex("mean_rpm"))
                val mean_cadence_current = cursor.getFloat(cursor.getColumnIndex("mean_cadence"))

                // Merges this row into the last stored exercise when it starts at or before the
                // last stored end time and the last stored type is 0 or falls in 10000..10999. A
                // merge needs a stored slot, so index - 1 is at least 0 here. lastExerciseType
                // starts at -1 and is reset to -1 after every skip, so the first row can never
                // merge. A row right after a skipped one cannot merge either.
                if (lastEndTime >= start_time_current && (lastExerciseType == 0 || (lastExerciseType in 10000..10999))) {
                    // a workout that continues a series is merged into the previously stored exercise
                    Utilities.writeLog(context, "detected series of workouts, from " + this.dateFormat.format(start_time_current) + " (" + start_time_current + ") to " + this.dateFormat.format(end_time_current) + " (" + end_time_current + ") with type: " + exercise_type_current + " and cals: " + calorie_current + " previous was pause: " + (pausedTimeInSeries != 0))
                    // Records which slots received merged rows. The set keeps each slot once even
                    // when several rows are merged into it, and it keeps insertion order.
                    indicesForBing.add(index - 1)
                    // A type-0 row inside a series is treated as a pause: only its calories are
                    // added, and pausedTimeInSeries is set. The next row that continues the series
                    // is then merged in full, even if it is also type 0. For example, rows A(type
                    // 10001), B(type 0), C(type 0) give A plus B's calories, then C's full values.
                    if (exercise_type_current != 0 || pausedTimeInSeries != 0) {
                        end_time_array[index - 1] = end_time_current
                        count_array[index - 1] = count_array[index - 1] + count_current
                        min_heart_rate_array[index - 1] = min_heart_rate_current.coerceAtMost(min_heart_rate_array[index - 1])
                        // A mean cannot be combined from two means without their weights, so it is
                        // cleared. For merged slots it is recomputed from the combined live data
                        // after the loop.
                        mean_heart_rate_array[index - 1] = 0
                        max_heart_rate_array[index - 1] = max_heart_rate_current.coerceAtLeast(max_heart_rate_array[index - 1])
                        calorie_array[index - 1] = calorie_array[index - 1] + calorie_current
                        distance_array[index - 1] = distance_array[index - 1] + distance_current
                        // Mean speed stays 0 for merged slots; nothing recomputes it later.
                        mean_speed_array[index - 1] = 0f
                        max_speed_array[index - 1] = max_speed_current.coerceAtLeast(max_speed_array[index - 1])
                        max_cadence_array[index - 1] = max_cadence_current.coerceAtLeast(max_cadence_array[index - 1])
                        live_data_array[index - 1] = live_data_array[index - 1] + Utilities.decodeLiveData(context, live_data_current)
                        location_data_array[index - 1] = location_data_array[index - 1] + Utilities.decodeLocationData(context, location_data_current)
                        // Advancing the end time lets a following row chain onto the same merged
                        // exercise.
                        lastEndTime = end_time_current
                        pausedTimeInSeries = 0
                    } else {
                        calorie_array[index - 1] = calorie_array[index - 1] + calorie_current
                        lastEndTime = end_time_current
                        pausedTimeInSeries = 1
                    }
                } else if (Utilities.shouldSkipExercise(context, timeStamp_long, healthDataHCList, deviceUuid!!, shStore, request, start_time_current, end_time_current, (live_data_current != null && live_data_current.isNotEmpty()), (location_data_current != null && location_data_current.isNotEmpty()))) {
                    Utilities.writeSyncLog(context, "skipped exercise with start " + this.dateFormat.format(start_time_current) + " device uuid: " + deviceUuid)
                    // Clearing the last type and end time prevents the next row from being merged
                    // across a skipped exercise.
                    lastExerciseType = -1
                    lastEndTime = 0
                } else if (isFilteredExercise(context, exercise_type_current, duration_current, distance_current, location_data_current != null && location_data_current.isNotEmpty())) {
                    Utilities.writeSyncLog(context, "filter skip exercise " + exercise_type_current + " start: " + this.dateFormat.format(start_time_current))
                    lastExerciseType = -1
                    lastEndTime = 0
                } else if (device_id_array[index] == "Strava") {
                    Utilities.writeSyncLog(context, "skip Strava exercise " + exercise_type_current + " start: " + this.dateFormat.format(start_time_current))
                    lastExerciseType = -1
                    lastEndTime = 0
                } else {
                    start_time_array[index] = start_time_current
                    end_time_array[index] = end_time_current
                    exercise_type_array[index] = exercise_type_current
                    count_type_array[index] = count_type_current
                    duration_array[index] = duration_current
                    min_heart_rate_array[index] = min_heart_rate_current
                    mean_heart_rate_array[index] = mean_heart_rate_current
                    max_heart_rate_array[index] = max_heart_rate_current
                    count_array[index] = count_current
                    calorie_array[index] = calorie_current
                    distance_array[index] = distance_current
                    max_speed_array[index] = max_speed_current
                    mean_speed_array[index] = mean_speed_current
                    mean_cadence_array[index] = mean_cadence_current
                    max_cadence_array[index] = max_cadence_current
                    mean_rpm_array[index] = mean_rpm_current
                    live_data_array[index] = Utilities.decodeLiveData(context, live_data_current)
                    location_data_array[index] = Utilities.decodeLocationData(context, location_data_current)
                    additional_data_array[index] = exercise_additional_current
                    custom_data_array[index] = exercise_custom_current

                    pkg_name_array[index] = cursor.getString(cursor.getColumnIndex("pkg_name"))
                    device_id_array[index] = getDeviceCustomName(context, shStore, deviceUuid)
                    Utilities.writeLog(context, "found exercise of type: " + exercise_type_array[index] + " additional size: " + (exercise_additional_current?.size ?: 0) + " custom size: " + (exercise_custom_current?.size ?: 0) + " calories: " + calorie_current)
                    // Custom type and comment are logged only for type 0.
                    if (exercise_type_array[index] == 0) {
                        Utilities.writeLog(context, "custom type: " + cursor.getString(cursor.getColumnIndex("exercise_custom_type")))
                        Utilities.writeLog(context, "comment: " + cursor.getString(cursor.getColumnIndex("comment")))
                    }
                    Utilities.writeLog(context, "exercise start: " + this.dateFormat.format(start_time_array[index]) + " (" + start_time_array[index] + ") end: " + this.dateFormat.format(end_time_array[index]) + " (" + end_time_array[index] + ") live data count: " + live_data_array[index].size + " device: " + device_id_array[index] + " package: " + pkg_name_array[index])
                    lastExerciseType = exercise_type_current
                    lastEndTime = end_time_current
                    index++
                }
            }

            // merged series get their mean heart rate from the combined live data
            for (index in indicesForBing) {
                var heartRateCount = 0
                var heartRateSum = 0f
                for (data in live_data_array[index]) {
                    if (data.heart_rate > 0f) {
                        heartRateSum += data.heart_rate
                        heartRateCount++
                    }
                }
                if (heartRateCount > 0) {
                    mean_heart_rate_array[index] = (heartRateSum / heartRateCount).toInt()
                }
            }

            if (syncWithHealthconnect || syncWithIntervals || syncWithSurvon) {
                // The records are built once, after the merge pass and the heart-rate averaging,
                // and are shared by every upload below.
                val exerciseRecords = createActivities(context, start_time_array, end_time_array, exercise_type_array, device_id_array, count_array, count_type_array, duration_array, min_heart_rate_array, mean_heart_rate_array, max_heart_rate_array, distance_array, calorie_array, mean_speed_array, max_speed_array, mean_cadence_array, max_cadence_array, mean_rpm_array, live_data_array, location_data_array, additional_data_array)
                if (syncWithHealthconnect) {
                    // A Health Connect failure is only logged, so the uploads and writers that
                    // follow still run.
                    try {
                        val healthConnectClient: HealthConnectClient = HealthConnectClient.getOrCreate(context)
                        val healthConnectWriter = HealthConnectWriter(context)
                        healthConnectWriter.writeWorkouts(healthConnectClient, exerciseRecords, null, forceUpdateHC)
                    } catch (e: Exception) {
                        Utilities.writeLog(context, "exception with act data to hc: $e")
                    }
                }
                if (syncWithIntervals) {
                    for (healthDataHC in exerciseRecords) {
                        IntervalsIcuSync.syncActivity(context, healthDataHC)
                    }
                }
                if (syncWithSelfloops) {
                    for (healthDataHC in exerciseRecords) {

                        SelfloopsSync.uploadActivityRecord(context, healthDataHC)
                    }
                }
                if (syncWithCoachWatts) {
                    for (healthDataHC in exerciseRecords) {
                        CoachWattsSync.syncActivity(context, healthDataHC)
                    }
                }
                if (syncWithTrainItAll) {
                    for (healthDataHC in exerciseRecords) {

                        ActivityWriter.syncActivity(context, healthDataHC)
                    }
                }
                if (syncWithSurvon) {
                    SurvonSync.syncActivityList(context, exerciseRecords, "samsung_health", false)
                }
            }

            var targetSyncTime = 0L
            var runAlyzeSyncTime = 0L
            var corosSyncTime = 0L
            var smashRunSyncTime = 0L
            var driveExportSyncTime = 0L
            var exportSyncTime = 0L
            var googleFitSyncTime = 0L
            if (syncWithTarget && deviceID != null) {
                // Unlike the other writers, this one also receives indicesForBing, so it can tell
                // which slots are merged series.
                targetSyncTime = GoogleFitSync.writeExercises(context, index, start_time_array, end_time_array, exercise_type_array, count_array, count_type_array, duration_array, mean_heart_rate_array, max_heart_rate_array, calorie_array, distance_array, mean_speed_array, max_speed_array, live_data_array, location_data_array)
            }
            if (syncWithRunAlyze) {
                // startTime!! throws when it is null, which ends the batch through the outer catch
                // before the remaining writers run.
                runAlyzeSyncTime = RunalyzeSync.syncSamsungExercises(context, writeTimeStampData, startTime!!, index, start_time_array, end_time_array, exercise_type_array, count_array, count_type_array, duration_array, min_heart_rate_array, mean_heart_rate_array, max_heart_rate_array, calorie_array, distance_array, mean_speed_array, max_speed_array, mean_cadence_array, max_cadence_array, mean_rpm_array, live_data_array, location_data_array)
            }
            if (activitiesSync) {
                corosSyncTime = CorosSync.uploadLegacyActivities(context, index, start_time_array, end_time_array, exercise_type_array, count_array, count_type_array, duration_array, min_heart_rate_array, mean_heart_rate_array, max_heart_rate_array, calorie_array, distance_array, mean_speed_array, max_speed_array, mean_cadence_array, max_cadence_array, mean_rpm_array, live_data_array, location_data_array)
            }
            if (syncWithSmashRun && endTime != null) {
                smashRunSyncTime = SmashrunClient.syncSamsungExercises(context, writeTimeStampData, endTime, index, start_time_array, end_time_array, exercise_type_array, count_array, count_type_array, duration_array, min_heart_rate_array, mean_heart_rate_array, max_heart_rate_array, calorie_array, distance_array, mean_speed_array, max_speed_array, mean_cadence_array, max_cadence_array, mean_rpm_array, live_data_array, location_data_array)
            }
            if (syncWithDriveExport) {
                driveExportSyncTime = DriveExportHelper().exportSamsungHealthExercises(context, writeTimeStampData, index, start_time_array, end_time_array, exercise_type_array, count_array, count_type_array, duration_array, min_heart_rate_array, mean_heart_rate_array, max_heart_rate_array, calorie_array, distance_array, mean_speed_array, max_speed_array, mean_cadence_array, max_cadence_array, mean_rpm_array, live_data_array, location_data_array)
            }
            if (syncWithUnderArmour) {
                exportSyncTime = SportSyncer.saveActivities(context, index, start_time_array, end_time_array, exercise_type_array, count_array, count_type_array, duration_array, mean_heart_rate_array, max_heart_rate_array, calorie_array, distance_array, mean_speed_array, max_speed_array, live_data_array, location_data_array)
            }
            if (syncWithExerciseExport) {
                exportSyncTime = GoogleFitReader.syncSamsungHealthActivities(context, writeTimeStampData, index, start_time_array, end_time_array, exercise_type_array, count_array, count_type_array, duration_array, min_heart_rate_array, mean_heart_rate_array, max_heart_rate_array, calorie_array, distance_array, mean_speed_array, max_speed_array, mean_cadence_array, max_cadence_array, mean_rpm_array, live_data_array, location_data_array)
            }
            if (syncWithGoogleFit) {
                googleFitSyncTime = GoogleFitSync.writeExercises(context, index, start_time_array, end_time_array, exercise_type_array, count_array, count_type_array, duration_array, mean_heart_rate_array, max_heart_rate_array, calorie_array, distance_array, mean_speed_array, max_speed_array, live_data_array, location_data_array)
            }
            // The result is the largest time returned by the writers that ran. A writer that did
            // not run contributes 0, and the Health Connect, Intervals, Selfloops, CoachWatts,
            // TrainItAll and Survon uploads are not counted here.
            syncTime = maxOf(targetSyncTime, runAlyzeSyncTime, googleFitSyncTime, corosSyncTime, smashRunSyncTime, driveExportSyncTime, exportSyncTime)
        } catch (e: Exception) {
            Utilities.writeLog(context, "exception while processing exercise read results from SH: $e")
        } finally {
            // The cursor is closed on every path, including the early return for a null cursor.
            cursor?.close()
        }
        return syncTime
    }

    /**
     * Codes 100004 to 100006 share category 4; every other code falls into 5.
     */
    private fun mapExerciseCategory(shExercise: Int): Int {
        return when(shExercise) {
            100001 -> 1
            100002 -> 2
            100003 -> 3
            100004 -> 4
            100005 -> 4
            100006 -> 4
            else -> 5
        }
    }

    private fun processExercises(
        context: Context,
        forceClearData: Boolean,
        shStore: HealthDataStore?,
        shResult: HealthDataResolver.ReadResult,
        lastTimeStoredShDataToGf: Long,
        shReadReq: HealthDataResolver.ReadRequest,
        googleFitBgPackages: java.util.ArrayList<String>,
        deleteActivitiesEndTime: Long,
        deleteSyncedActivitiesIfNeeded: Boolean
    ): Long {
        var cursor: Cursor? = null
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        var lastTimeStoredExerciseData = 0L
        val historicLastTimeStoredExerciseData = prefs.getLong(
            context.getString(R.string.last_time_steps_from_sh_to_gf),
            0
        )
        try {
            cursor = shResult.resultCursor
            var hivecursor_count : Int = 0
            if(cursor == null) {
                Utilities.log(context, "exercise cursor is null")
            } else {
                hivecursor_count = cursor.count
                Utilities.log(context, "exercise cursor number of elements: " + hivecursor_count )
            }
            val liveDataList = ArrayList<ByteArray?>()
            var liveData : ByteArray?
            val locationDataList = ArrayList<ByteArray?>()
            var locationData : ByteArray?
            var exerciseCount = 0
            if (cursor != null) {
                // Arrays are sized to the full cursor count, but skipped rows do not advance
                // exerciseCount, so only the first exerciseCount entries are filled; that count is
                // passed along to mark the valid length.
                val exerciseStartArray = LongArray(hivecursor_count)
                val exerciseEndArray = LongArray(hivecursor_count)
                val exerciseTypeArray = IntArray(hivecursor_count)
                val countTypeArray = IntArray(hivecursor_count)
                val durationArray = LongArray(hivecursor_count)
                val minHeartRateArray = IntArray(hivecursor_count)
                val meanHeartRateArray = IntArray(hivecursor_count)
                val maxHeartRateArray = IntArray(hivecursor_count)
                val countTotalArray = IntArray(hivecursor_count)
                val calorieTotalArray = FloatArray(hivecursor_count)
                val distanceTotalArray = FloatArray(hivecursor_count)
                val maxSpeedArray = FloatArray(hivecursor_count)
                val meanSpeedArray = FloatArray(hivecursor_count)
                val meanCadenceArray = FloatArray(hivecursor_count)
                val maxCadenceArray = FloatArray(hivecursor_count)
                val meanRpmArray = FloatArray(hivecursor_count)
                val commentArray = arrayOfNulls<String>(hivecursor_count)
                val pkgNameArray = arrayOfNulls<String>(hivecursor_count)
                val deviceUuidArray = arrayOfNulls<String>(hivecursor_count)
                while (cursor.moveToNext()) {
                    // Reset for each row so that an exception part-way through returns 0 rather
                    // than a stale value.
                    lastTimeStoredExerciseData = 0
                    val deviceuuid = cursor.getString(cursor.getColumnIndex("deviceuuid"))
                    val start_time = cursor.getLong(cursor.getColumnIndex("start_time"))
                    val end_time = cursor.getLong(cursor.getColumnIndex("end_time"))
                    liveData = cursor.getBlob(cursor.getColumnIndex("live_data"))
                    locationData = cursor.getBlob(cursor.getColumnIndex("location_data"))
                    val exercise_type = cursor.getInt(cursor.getColumnIndex("exercise_type"))
                    var duration = cursor.getLong(cursor.getColumnIndex("duration"))
                    val distance = cursor.getFloat(cursor.getColumnIndex("distance"))
                    // An empty blob counts the same as a missing one.
                    val hasLiveData = liveData != null && liveData.size > 0
                    val hasLocationData = locationData != null && locationData.size > 0
                    // A null deviceuuid throws here, and the outer catch then ends the whole read,
                    // so 0 is returned and no session from this batch is stored.
                    if (Utilities.shouldSkipExercise(context, lastTimeStoredShDataToGf, googleFitBgPackages,
                            deviceuuid!!, shStore, shReadReq, start_time, end_time, hasLiveData, hasLocationData)) {
                        Utilities.logDetail(context, "skipped exercise with start " + dateFormat.format(start_time) + " device uuid: " + deviceuuid)
                        continue
                    }

                    // A true result drops this record before anything is deleted or stored.
                    if (isFilteredExercise(context, exercise_type, duration, distance, hasLocationData)) {
                        Utilities.logDetail(context, "filter skip exercise with start: " + dateFormat.format(start_time))
                        continue
                    }
                    // Activities already synced in this window are deleted first, with one second
                    // of margin on each side, e.g. 09:00:00-09:30:00 clears 08:59:59-09:30:01.
                    if(start_time < deleteActivitiesEndTime) {
                        GoogleFitSync.deleteSyncedActivities(context, start_time - 1000, end_time + 1000, true, true)
                    }

                    exerciseStartArray[exerciseCount] = start_time
                    exerciseEndArray[exerciseCount] = end_time
                    exerciseTypeArray[exerciseCount] =
                        cursor.getInt(cursor.getColumnIndex("exercise_type"))
                    countTypeArray[exerciseCount] =
                        cursor.getInt(cursor.getColumnIndex("count_type"))
                    durationArray[exerciseCount] =
                        cursor.getLong(cursor.getColumnIndex("duration"))
                    minHeartRateArray[exerciseCount] =
                        cursor.getInt(cursor.getColumnIndex("min_heart_rate"))
                    meanHeartRateArray[exerciseCount] =
                        cursor.getInt(cursor.getColumnIndex("mean_heart_rate"))
                    maxHeartRateArray[exerciseCount] =
                        cursor.getInt(cursor.getColumnIndex("max_heart_rate"))
                    countTotalArray[exerciseCount] =
                        cursor.getInt(cursor.getColumnIndex("count"))
                    calorieTotalArray[exerciseCount] =
                        cursor.getFloat(cursor.getColumnIndex("calorie"))
                    distanceTotalArray[exerciseCount] =
                        cursor.getFloat(cursor.getColumnIndex("distance"))
                    maxSpeedArray[exerciseCount] =
                        cursor.getFloat(cursor.getColumnIndex("max_speed"))
                    meanSpeedArray[exerciseCount] =
                        cursor.getFloat(cursor.getColumnIndex("mean_speed"))
                    meanCadenceArray[exerciseCount] =
                        cursor.getFloat(cursor.getColumnIndex("mean_cadence"))
                    maxCadenceArray[exerciseCount] =
                        cursor.getFloat(cursor.getColumnIndex("max_cadence"))
                    meanRpmArray[exerciseCount] =
                        cursor.getFloat(cursor.getColumnIndex("mean_rpm"))
                    commentArray[exerciseCount] =
                        cursor.getString(cursor.getColumnIndex("comment"))
                    // The index always equals the list's current size, so this appends and keeps
                    // the blob lists aligned with the arrays even when rows are skipped.
                    liveDataList.add(exerciseCount, liveData)
                    locationDataList.add(exerciseCount, locationData)
                    pkgNameArray[exerciseCount] =
                        cursor.getString(cursor.getColumnIndex("pkg_name"))
                    deviceUuidArray[exerciseCount] = deviceuuid
                    Utilities.logDetail(context, "found exercise of type: " + exerciseTypeArray[exerciseCount])
                    if (exerciseTypeArray[exerciseCount] == 0) {
                        Utilities.logDetail(context, "custom type: " + cursor.getString(cursor.getColumnIndex("exercise_custom_type")))
                        Utilities.logDetail(context, "comment: " + cursor.getString(cursor.getColumnIndex("comment")))
                    }
                    Utilities.logDetail(context, "exercise start: " +
                            dateFormat.format(exerciseStartArray[exerciseCount]) + " end: " + dateFormat.format(exerciseEndArray[exerciseCount]) +
                            "live data zip size: " + liveDataList[exerciseCount]?.size + "device: " +
                            deviceUuidArray[exerciseCount] + " package: " + pkgNameArray[exerciseCount])
                    exerciseCount++
                }
                lastTimeStoredExerciseData = 0
                // The time returned by storeExerciseSessions becomes the result; it stays 0 if the
                // cursor is null or an exception occurs.
                lastTimeStoredExerciseData = GoogleFitSync.storeExerciseSessions(context, forceClearData, exerciseCount,
                    historicLastTimeStoredExerciseData,
                    exerciseStartArray, exerciseEndArray, exerciseTypeArray, countTotalArray,
                    countTypeArray, durationArray, minHeartRateArray, meanHeartRateArray,
                    maxHeartRateArray, calorieTotalArray, distanceTotalArray, meanSpeedArray,
                    maxSpeedArray, meanCadenceArray, maxCadenceArray, meanRpmArray,
                    commentArray, liveDataList.toTypedArray(), locationDataList.toTypedArray(), deleteSyncedActivitiesIfNeeded
                )
            }
        } catch (e: Exception) {
            Utilities.log(context, "exception while processing exercise read results from S Health for history: $e")
        } finally {
            cursor?.close()
        }
        return lastTimeStoredExerciseData
    }

    /**
     * Any unknown stage code maps to "light".
     */
    private fun toSleepStageName(sleep_stage: Int) : String
    {
        return when(sleep_stage) {
            40001 -> "awake"
            40002 -> "light"
            40003 -> "deep"
            40004 -> "rem"
            else -> "light"
        }
    }

    /**
     * Any unknown name maps to 40002, so a round trip through toSleepStageName returns the four
     * known codes unchanged and 40002 for anything else.
     */
    private fun toSleepStageCode(sleep_stage: String) : Int
    {
        return when(sleep_stage) {
            "awake" -> 40001
            "light" -> 40002
            "deep" -> 40003
            "rem" -> 40004
             else -> 40002
        }
    }

    private fun syncHeartRatesToGoogleFit(
        context: Context,
        shStore: HealthDataStore?,
        lastTimeStoredHrDataToGf: Long,
        forceClearData: Long,
        deleteSyncedActivitiesIfNeeded: Boolean
    ): Long {
        var shReadReq: HealthDataResolver.ReadRequest?
        var hrResult : HealthDataResolver.ReadResult
        val hrResolver = HealthDataResolver(shStore, null)
        var newLastTimeStoredHrData : Long = 0
        var cursor : Cursor? = null
        var dataCount : Int = 0
        var lastStart : Long = 0
        var hrCount : Int = 0
        // start one hour before the last stored time
        val startTimeFilter = HealthDataResolver.Filter.greaterThanEquals(
            "start_time", lastTimeStoredHrDataToGf - 3600000
        )
        // Both bounds compare against start_time, so a record that starts inside the window but
        // ends after it is still read.
        val endTimeFilter = HealthDataResolver.Filter.lessThanEquals(
            "start_time", forceClearData
        )
        val filter2 = HealthDataResolver.Filter.eq("pkg_name", "com.sec.android.app.shealth")

        val filter = HealthDataResolver.Filter.and(startTimeFilter, endTimeFilter, filter2)

        // Create a read request
        shReadReq = HealthDataResolver.ReadRequest.Builder()
            .setDataType("com.samsung.health.heart_rate")
            .setProperties(
                arrayOf(
                    "deviceuuid",
                    "start_time",
                    "end_time",
                    "time_offset",
                    "pkg_name",
                    "binning_data",
                    "heart_rate"
                )
            )
            .setFilter(filter)
            .setSort("start_time", HealthDataResolver.SortOrder.ASC)
            .build()
        try {
            // await blocks the calling thread until Samsung Health answers the read.
            hrResult = hrResolver.read(shReadReq).await()
            cursor = hrResult.resultCursor
            if (cursor != null) {
                dataCount = cursor.count
                Utilities.log(context, "hr cursor sh number of elements: " + dataCount + " for period " + dateFormat.format(lastTimeStoredHrDataToGf) + " - " + dateFormat.format(forceClearData))
            } else {
                Utilities.log(context, "hr cursor is null" )
            }
            var healthDataSet = GoogleFitSync.createHeartRateDataSet(context)
            if (cursor != null) {
                while (true) {
                    // skip records written by this app
                    var foundRecordToProcess = false
                    // Advances past records whose package is this app, so data it wrote itself is
                    // not read back; the loop below ends once the cursor runs out.
                    while (!foundRecordToProcess && cursor.moveToNext()) {
                        val pkgName = cursor.getString(cursor.getColumnIndex("pkg_name"))
                        if(pkgName != "nl.tornebex.healthsync") {
                            foundRecordToProcess = true
                        }
                    }
                    if(!foundRecordToProcess) {
                        break;
                    }
                    val start_time = cursor.getLong(cursor.getColumnIndex("start_time"))
                    var end_time = cursor.getLong(cursor.getColumnIndex("end_time"))
                    Utilities.log(context, "hr start time: " + dateFormat.format(start_time) + " end time: " + dateFormat.format(end_time) + " raw: " + start_time + " - " + end_time + " package: " + cursor.getString(cursor.getColumnIndex("pkg_name")))
                    val heartRate = cursor.getInt(cursor.getColumnIndex("heart_rate"))
                    val binningData = cursor.getBlob(cursor.getColumnIndex("binning_data"))
                    // The query reaches back one hour, so a binned record that started before the
                    // last stored time can still add its later bins; plain records are only taken
                    // from the last stored time onward.
                    if ((start_time >= lastTimeStoredHrDataToGf) && (binningData == null)) {
                        if(lastStart < start_time) {
                            lastStart = start_time
                        }
                        // An end before the start is clamped to a zero-length point at the start
                        // time.
                        if (end_time < start_time) {
                            end_time = start_time
                        }
                        Utilities.log(context, "binning hr data is null" )
                        GoogleFitSync.addHeartRatePoint(
                            healthDataSet,
                            start_time,
                            end_time,
                            heartRate
                        )
                        hrCount++
                    }
                    if (hrCount % 500 == 0) {
                        GoogleFitSync.insertHeartRate(context, healthDataSet)
                        healthDataSet = GoogleFitSync.createHeartRateDataSet(context)
                    }
                    try {
                        if (binningData != null) {
                            try {
                                val hrDataList = HealthDataUtil.getStructuredDataList(
                                    binningData,
                                    BinningHRData::class.java
                                )
                                if (hrDataList.isEmpty()) {
                                    Utilities.log(context, "no binning hr data")
                                } else {
                                    Utilities.logDetail(context,"binning hr data for hr at: " + dateFormat.format(start_time) + " #" + hrDataList.size)
                                    for (hrdata in hrDataList) {
                                        val bin_start_time = hrdata.start_time
                                        val bin_end_time = hrdata.end_time
                                        val binning_heart_rate = hrdata.heart_rate
                                        // Bins before the last stored time have already been
                                        // written, so they are skipped; a record can hold both old
                                        // and new bins.
                                        if(bin_start_time < lastTimeStoredHrDataToGf) {
                                            continue
                                        }
                                        // Bins with a heart rate of zero or less are not added.
                                        if(binning_heart_rate > 0) {
                                            if (lastStart < bin_start_time) {
                                                lastStart = bin_start_time
                                            }
                                            GoogleFitSync.addHeartRatePoint(
                                                healthDataSet,
                                                bin_start_time,
                                                bin_end_time,
                                                binning_heart_rate.toInt()
                                            )
                                            // Every 500 points the set is inserted and replaced
                                            // with a fresh one, so no single insert holds more
                                            // than 500 points; the remainder is inserted after the
                                            // loop.
                                            hrCount++
                                            if (hrCount % 500 == 0) {
                                                GoogleFitSync.insertHeartRate(
                                                    context,
                                                    healthDataSet
                                                )
                                                healthDataSet =
                                                    GoogleFitSync.createHeartRateDataSet(context)
                                            }
                                        }
                                    }
                                }
                            } catch (oome : OutOfMemoryError) {
                                Utilities.log(context, "out of memory error while reading binning hr data from Samsung Health")
                            }
                        }
                    } catch (e: Exception) {
                        Utilities.log(context, "exception with hr binning data: " + Utilities.describeError(e))
                    }
                }
                // One second past the latest stored point, e.g. a last point at 10:00:00.000 gives
                // 10:00:01.000; 0 means no point was added in this run.
                newLastTimeStoredHrData = if (lastStart > 0) lastStart + 1000 else 0
                GoogleFitSync.insertHeartRate(context, healthDataSet)
            }
        } catch (e: Exception) {
            Utilities.log(context, "exception while reading S Health: $e")
        } finally {
            cursor?.close()
        }
        return newLastTimeStoredHrData
    }

    /**
     * Counts nutrition records written by this app with a start_time inside startTime..endTime,
     * both ends inclusive. Both a null cursor and a failed read return 0, so 0 does not tell them
     * apart from an empty range.
     */
    private fun countNutritionRecords(context: Context, shStore: HealthDataStore, startTime: Long, endTime: Long) : Long {
        val shExResolver = HealthDataResolver(shStore, null)
        val startTimeFilter = HealthDataResolver.Filter.greaterThanEquals(
            "start_time",
            startTime
        )
        val endTimeFilter = HealthDataResolver.Filter.lessThanEquals(
            "start_time",
            endTime
        )
        val filterReadFromApp = HealthDataResolver.Filter.eq(
            "pkg_name",
            "nl.tornebex.healthsync"
        )
        val filter = HealthDataResolver.Filter.and(startTimeFilter, endTimeFilter, filterReadFromApp)

        val nutritionReadReq = HealthDataResolver.ReadRequest.Builder()
            .setDataType("com.samsung.health.nutrition")
            .setProperties(
                arrayOf(
                    "deviceuuid",
                    "start_time"
                )
            )
            .setFilter(filter)
            .build()
        var readNutritionResult: HealthDataResolver.ReadResult
        var numberNutritionTransactions : Long = 0
        try {
            readNutritionResult = shExResolver.read(nutritionReadReq).await()
            Utilities.log(context, "nutrition listener invoked")
            val cursor: Cursor? = readNutritionResult.resultCursor
            if (cursor == null) {
                Utilities.log(context, "cursor in nutrition listener is null")
                return 0
            }
            Utilities.log(context, "number of elements for cursor in nutrition listener: "
                + cursor.count + " for period: " + dateFormat.format(startTime) + " - " + dateFormat.format(endTime))
            numberNutritionTransactions = cursor.count.toLong()
        } catch (e1 : Exception) {
            Utilities.log(context, "error with reading nutrition count in SH: $e1")
            numberNutritionTransactions = 0
        }
        return numberNutritionTransactions

    }

    /**
     * Builds one heart rate sample lasting one second (end is timestamp + 1000). time_offset is
     * the default zone's offset at that instant, including daylight saving, e.g. 3600000 for
     * UTC+1. The source device is null when the preference was never set.
     */
    @JvmStatic
    fun createHeartRateData(context: Context, timestamp: Long, heartRate: Float) : com.samsung.android.sdk.healthdata.HealthData {
        val healthdata = com.samsung.android.sdk.healthdata.HealthData()
        val timeZone = TimeZone.getDefault()
        val tzOffset = timeZone.getOffset(timestamp).toLong()
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val localDeviceUuid = prefs.getString(
            context.getString(R.string.sh_local_device_uuid), null)
        healthdata.setSourceDevice(localDeviceUuid)
        healthdata.putFloat("heart_rate", heartRate)
        healthdata.putInt("heart_beat_count", 1)
        healthdata.putLong("start_time", timestamp)
        healthdata.putLong("end_time", timestamp + 1000)
        healthdata.putLong("time_offset", tzOffset)
        return healthdata
    }

    /**
     * Builds one exercise record and inserts it. Returns exerciseEnd when either insert attempt
     * reports status 1, otherwise 0L. Callers can tell failure from success only by that 0L.
     */
    fun storeExercise(context: Context, healthDataStore: HealthDataStore?, exercise_type_name: String?, note: String?, exercise_type: Int, exerciseStart: Long, exerciseEnd: Long, exerciseDuration: Long, steps: Int, calories: Float, distance: Float, meanPower: Float, maxPower: Float, meanHR: Float, maxHR: Float, meanSpeedParam: Float, maxSpeed: Float, sumCadence: Int, meanCadence: Float, maxCadence: Float, altitudeGain: Float, altitudeLoss: Float, livedata_items: List<LiveData>?, locationDataItemsParam: List<LocationData>?, cadence_list: ArrayList<WorkoutRecord>?, debugging: Boolean): Long {

        // Copied because points are removed further down, and the caller's list must stay
        // untouched. The copy is shallow, so the altitude writes below still change the caller's
        // LocationData objects.
        val locationDataItems = if (locationDataItemsParam != null) ArrayList(locationDataItemsParam) else ArrayList<LocationData>()
        val livedataList = livedata_items ?: emptyList<LiveData>()
        Utilities.log(context, "store exercise to SH with livedata #${livedataList.size} loc data: #${locationDataItems.size} distance: #${livedataList.count { it.distance > 0f }} power: #${livedataList.count { it.power > 0f }}")

        val healthDataResolver = HealthDataResolver(healthDataStore, null)

        val request: HealthDataResolver.InsertRequest = HealthDataResolver.InsertRequest.Builder()
                .setDataType("com.samsung.health.exercise").build()

        // Despite the name, this is the current time. It is used only to pick which time zone
        // offset applies.
        val mTimezoneOffsetMillis = Calendar.getInstance().timeInMillis

        // Offset of the default time zone at the current moment, in ms. For example, 3_600_000 for
        // UTC+1.
        val calScValue = TimeZone.getDefault().getOffset(mTimezoneOffsetMillis).toLong()

        // The duration is cut to whole seconds by integer division first. For example, 5000 m over
        // 1_800_000 ms gives 5000 / 1800 = 2.78. Durations under 1000 ms give a zero divisor, so
        // the result is infinite or NaN, and the <= 140 check below keeps either out.
        var meanSpeed: Float = distance / (exerciseDuration / 1000L)
        if (meanSpeedParam > 0) {
            meanSpeed = meanSpeedParam
        }

        val healthData = HealthData()

        // The value is null when the preference has never been set.
        healthData.setSourceDevice(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.sh_local_device_uuid), null))

        healthData.putLong("start_time", exerciseStart)
        healthData.putLong("end_time", exerciseEnd)
        healthData.putLong("time_offset", calScValue)

        if (note != null) {
            // Notes longer than 200 characters are truncated to their first 200.
            healthData.putString("comment", if (note.length> 200) note.substring(0, 200) else note)
        }
        healthData.putInt("exercise_type", exercise_type)

        if (meanHR > 0) {
            healthData.putFloat("mean_heart_rate", meanHR)
        }
        if (maxHR > 0) {
            healthData.putFloat("max_heart_rate", maxHR)
        }

        if (exercise_type == 0) {  // other exercise
            healthData.putString("exercise_custom_type", exercise_type_name)
        }

        // A zero step count falls back to the summed intensity of cadence_list, stored with a
        // different count_type. If that sum is also 0, neither field is written.
        when (steps) {
            0 -> {
                if (cadence_list != null && !cadence_list.isEmpty()) {
                    val sumSteps = cadence_list.sumOf { workoutRecord -> workoutRecord.intensity }
                    if (sumSteps > 0) {
                        healthData.putInt("count", sumSteps)
                        healthData.putInt("count_type", 30004)
                    }
                }
            }
            else -> {
                healthData.putInt("count", steps)
                healthData.putInt("count_type", 30001)
            }
        }

        healthData.putFloat("calorie", calories)

        healthData.putFloat("distance", distance)

        healthData.putLong("duration", exerciseDuration)

        if (meanPower > 0) healthData.putFloat("mean_power", meanPower)
        if (maxPower > 0) healthData.putFloat("max_power", maxPower)

        if (meanSpeed <= 140) {
            healthData.putFloat("mean_speed", meanSpeed)
        }
        if (maxSpeed <= 140) {
            healthData.putFloat("max_speed", maxSpeed)
        }

        // Both bounds are exclusive, so 0 and 500000 are dropped.
        if ((0 < meanCadence)  and (meanCadence < 500000)) {
            healthData.putFloat("mean_cadence", meanCadence)
        }
        if ((0 < maxCadence)  and (maxCadence < 500000)) {
            healthData.putFloat("max_cadence", maxCadence)
        }

        if (altitudeGain > 0) healthData.putFloat("altitude_gain", altitudeGain)
        if (altitudeLoss > 0) healthData.putFloat("altitude_loss", altitudeLoss)

        // If building the blob fails, the exception is only logged. The exercise is still
        // inserted, just without live_data.
        if (livedataList.isNotEmpty()) {
            // insert live data blob
            try {
                val livedataBlob = Utilities.liveDataBlob(livedataList)
                healthData.putBlob("live_data", livedataBlob)
                Utilities.log(context, "added live data blob for exercise: $exercise_type with start time: ${dateFormat.format(exerciseStart)}")
            } catch (ioe: java.io.IOException) {
                Utilities.log(context, "io exception when creating live data blob for exercise: $exercise_type start time: ${dateFormat.format(exerciseStart)} end time: ${dateFormat.format(exerciseEnd)}")
            } catch (e: Exception) {

                Utilities.log(context, "exception while storing SH live data blob for exericise with start time: ${dateFormat.format(exerciseStart)} end time: ${dateFormat.format(exerciseEnd)} exception: $e ")
            }
        } else {
            Utilities.log(context, "empty live data blob for exercise with start time: ${dateFormat.format(exerciseStart)}")
        }

        if (locationDataItems.isNotEmpty()) {
            // insert location data
            var locationBlob: ByteArray?
            try {
                // A zero altitude is treated as "no reading" throughout this block.
                val altitudeCount = locationDataItems.count { it.altitude != 0f }
                val hasAltitudeData = altitudeCount > 0

                // The max includes zero entries, so a track with only negative altitudes reports
                // 0. It is computed before interpolation, so only recorded values count.
                fun lreduce_maxAlt(locDataList: List<LocationData>): Float {
                    return locDataList.fold(locDataList.first().altitude) {
                        acc, data -> max(acc, data.altitude) }
                }
                val maxAltitude = lreduce_maxAlt(locationDataItems)

                // The min skips zero entries and returns 0 when there are none.
                fun lreduce_minAlt(locDataList: List<LocationData>): Float {
                    val withAltitude = locDataList.filter{ it.altitude != 0f}
                    if (withAltitude.isEmpty()) return 0f
                    return withAltitude.fold(withAltitude.first().altitude) {
                        acc, data -> min(acc, data.altitude) }
                }
                val minAltitude = lreduce_minAlt(locationDataItems)

                if (maxAltitude > -1000f && maxAltitude < 10000f) {
                    healthData.putFloat("max_altitude", maxAltitude)
                }
                if (minAltitude > -1000f && maxAltitude < 10000f) {
                    healthData.putFloat("min_altitude", minAltitude)
                }
                // Gaps between two non-zero altitudes are filled linearly. For example, [10, 0, 0,
                // 16] becomes [10, 12, 14, 16]. Leading and trailing zeros stay 0 because they
                // have no neighbour on one side.
                if (hasAltitudeData) {
                    // fill missing altitude data by linear interpolation
                    var goodIdx = -1
                    for (idx in locationDataItems.indices) {
                        if (locationDataItems[idx].altitude != 0f) {
                            if (goodIdx != -1) {
                                if (idx > goodIdx + 1) {
                                    val prevAltitude = locationDataItems[goodIdx].altitude
                                    val delta = locationDataItems[idx].altitude - prevAltitude
                                    val divisions = idx - goodIdx
                                    var alIndex = goodIdx + 1
                                    while (alIndex < idx) {
                                        val altEstimate = prevAltitude +
                                                (alIndex - goodIdx).toFloat().div(divisions).times(delta)
                                        locationDataItems[alIndex].altitude = altEstimate
                                        alIndex += 1
                                    }
                                }
                            }
                            goodIdx = idx
                        }
                    }
                }
                // One point per 5 s of duration. A one-hour exercise gives 3_600_000 / 5000 = 720.
                val maxDataPointsAllowed = (exerciseDuration / 5000L)
                // Thinning happens only when both limits are exceeded, so tracks of 100 points or
                // fewer are never thinned.
                if ((locationDataItems.size > maxDataPointsAllowed) && (locationDataItems.size > 100)) {
                    Utilities.log(context, "SH max loc items allowed: $maxDataPointsAllowed loc count: ${locationDataItems.size} original alt count: $altitudeCount start reduce action" )
                    // keep first and last point, drop points within 5 seconds of the last kept one
                    var lastLocItem = locationDataItems.last()
                    // Walking backwards keeps the indices still to be visited valid after each
                    // removeAt. The first and last points are never removed.
                    for (idx in locationDataItems.size-2 downTo 1) {
                        if (locationDataItems[idx].start_time > (lastLocItem.start_time - 5000)) {
                            locationDataItems.removeAt(idx)
                        } else {
                            lastLocItem = locationDataItems[idx]
                        }
                    }
                    Utilities.log(context, "SH loc count after 5 sec reduction: ${locationDataItems.size}")
                } else {
                    Utilities.log(context, "SH max loc items allowed: $maxDataPointsAllowed loc count: ${locationDataItems.size} alt count: $altitudeCount no reduce action" )
                }

                // If only the blob encoding fails, it is logged here and the rest of the exercise
                // still goes in. Any other failure in this block is caught by the outer handler,
                // and location_data is left unset.
                try {
                    locationBlob = Utilities.locationDataBlob(locationDataItems)
                    healthData.putBlob("location_data", locationBlob)
                    Utilities.log(context, "added location data blob for exercise: $exercise_type with start time: ${dateFormat.format(exerciseStart)} size: ${locationDataItems.size}")
                } catch (ioe: java.io.IOException) {
                    Utilities.log(context, "io exception when creating location data blob for exercise with start time: ${dateFormat.format(exerciseStart)}")
                }
            } catch (e: Exception) {
                Utilities.log(context, "exception with storing SH location data for exercise with start time: ${dateFormat.format(exerciseStart)} exception: $e  strack trace: ${Utilities.stackTraceOf(e)}")
            }
        } else {
            Utilities.log(context, "empty location data blob for exercise: $exercise_type with start time: ${dateFormat.format(exerciseStart)}")
        }

        request.addHealthData(healthData)

        try {
            val insertResult = healthDataResolver.insert(request).await()
            // Only status 1 counts as success. Any other status falls through to return 0L without
            // the retry below, which runs only on an exception.
            if (insertResult.status == 1) {
                Utilities.logSuccess(context, debugging, "exercise insert success for exercise start: ${dateFormat.format(exerciseStart)}" )
                return exerciseEnd
            } else {
                Utilities.logWarning(context, debugging, "exercise insert to S Health failed: $insertResult")
            }
        } catch (sshe: Exception) {
            Utilities.logWarning(context, debugging, "try again because of exercise insert to S Health exception: $sshe")

            // second intend: try again with insert of no location no live data blobs
            val request2: HealthDataResolver.InsertRequest = HealthDataResolver.InsertRequest.Builder()
                .setDataType("com.samsung.health.exercise").build()
            // The retry reuses the same record with both blobs cleared, so all summary fields are
            // kept.
            healthData.putBlob("location_data", null)
            healthData.putBlob("live_data", null)
            request2.addHealthData(healthData)

            try {
                val insertResult2 = healthDataResolver.insert(request2).await()
                if (insertResult2.status == 1) {
                    // insert hr data anyway, because second intend does not use hr blob above
                    if (livedataList.isNotEmpty()) {
                        val hrsList = livedataList.filter {livedata -> livedata.heart_rate > 0}.map { livedata -> createHeartRateData(context, livedata.start_time, livedata.heart_rate) }
                        insertHeartRateList(context, healthDataStore, hrsList)
                        Utilities.logWarning(context, debugging, "stored hr data for exercise, count: ${hrsList.size}")
                    }
                    Utilities.logSuccess(context, debugging, "exercise insert 2nd intend success for exercise: $exercise_type start: ${dateFormat.format(exerciseStart)} end time: ${dateFormat.format(exerciseEnd)}" )
                    return exerciseEnd
                } else {
                    Utilities.logWarning(context, debugging, "exercise insert 2nd intend to S Health failed: $insertResult2")
                }
            } catch (ssheTwo: Exception) {
                Utilities.logWarning(context, debugging, "exercise insert 2nd intend to S Health exception: $ssheTwo")
            }
        }

        return 0L
    }

    @JvmStatic
    fun deleteExercise(context: Context, healthDataStore: HealthDataStore, exerciseStart: Long, exerciseEnd: Long): Boolean {
        /***
         * Delete an object based on a filter condition
         */
        val resolver = HealthDataResolver(healthDataStore, null)

        // The range is half-open on start_time, [exerciseStart, exerciseEnd). An exercise starting
        // exactly at exerciseEnd is kept, whatever its end time.
        val filter = HealthDataResolver.Filter.and(HealthDataResolver.Filter.greaterThanEquals("start_time", exerciseStart), HealthDataResolver.Filter.lessThan("start_time", exerciseEnd))

        val request = HealthDataResolver.DeleteRequest.Builder()
                .setFilter(filter)
                .setDataType("com.samsung.health.exercise")
                .build()
        try {
            val result = resolver.delete(request).await()
            if (result.status == 1) {
                Utilities.log(context, "delete exercise in S Health succeeded for period: ${dateFormat.format(exerciseStart)} - ${dateFormat.format(exerciseEnd)}")
                return true
            } else {
                Utilities.log(context, "error while deleting exercise for specific day in SH")
                return false
            }
        } catch (e: Exception) {
            Utilities.log(context, "exception when deleting exercise in SH: $e")
            return false
        }
    }

    private fun resyncWatchSteps(
        context: Context, healthDataStore: HealthDataStore?,
        startTime: Long, endTime: Long, phoneDeviceIDs: ArrayList<String>): Long {
        // Windows starting more than 25 days back return 0 without reading anything.
        if (Utilities.daysAgoMillis(25) > startTime) {
            Utilities.log(context, "don't resync only watch steps longer than 25 days ago, not possible")
            return 0
        }
        val steps_distance_data = readStepData(context, healthDataStore, phoneDeviceIDs, startTime, endTime)
        GoogleFitSync.writeSteps(context, steps_distance_data.first)
        GoogleFitSync.storeDistances(context, steps_distance_data.second)
        // The newest step timestamp becomes the new sync point. When no steps were read, the
        // result is 0L.
        val newLastSync = steps_distance_data.first.maxOfOrNull { it.timestamp } ?: 0L
        return newLastSync
    }

    @JvmStatic
    fun deleteHeartRate(context: Context, healthDataStore: HealthDataStore?, deleteStartTime: Long, deleteEndTime: Long): Boolean {
        val resolver = HealthDataResolver(healthDataStore, null)

        // The range is half-open on start_time, [deleteStartTime, deleteEndTime). The same rule
        // applies to oxygen saturation below.
        val filter = HealthDataResolver.Filter.and(HealthDataResolver.Filter.greaterThanEquals("start_time", deleteStartTime), HealthDataResolver.Filter.lessThan("start_time", deleteEndTime))

        val request = HealthDataResolver.DeleteRequest.Builder()
                .setFilter(filter)
                .setDataType("com.samsung.health.heart_rate")
                .build()
        try {
            val result = resolver.delete(request).await()
            if (result.status == 1) {
                Utilities.log(context, "delete hr in SH succeeded, period: ${dateFormat.format(deleteStartTime)} - ${dateFormat.format(deleteEndTime)}")
                return true
            } else {
                Utilities.log(context, "error while deleting hr for specific day in S Health")
                return false
            }
        } catch (e: Exception) {
            Utilities.log(context, "exception when deleting hr in s health for specific day: $e")
            return false
        }
    }

    /**
     * Returns what GoogleFitSync.syncSleepPeriods returns. It returns 0L when no cursor is
     * available or a RuntimeException occurs while reading rows, and -1L when the read request
     * itself throws.
     */
    private fun syncSleepInPeriod(context: Context, _healthDataStore: HealthDataStore?, startSync: Long, endSync: Long, debugging: Boolean): Long {
        var resultCursor: Cursor? = null

        val healthDataResolver = HealthDataResolver(_healthDataStore, null)

        // Set time range filter
        val filter = if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_allow_synced_sh_data_key), false)) {
            HealthDataResolver.Filter.and(HealthDataResolver.Filter.greaterThanEquals("start_time", startSync), HealthDataResolver.Filter.lessThanEquals("start_time", endSync))
        } else {
            HealthDataResolver.Filter.and(
                    HealthDataResolver.Filter.greaterThanEquals("start_time", startSync),
                    HealthDataResolver.Filter.lessThanEquals("start_time", endSync),
                    HealthDataResolver.Filter.not(HealthDataResolver.Filter.eq("pkg_name", "nl.tornebex.healthsync"))
            )
        }

        val request: HealthDataResolver.ReadRequest = HealthDataResolver.ReadRequest.Builder().setDataType("com.samsung.health.sleep")
                .setProperties(arrayOf("start_time", "end_time", "create_time", "update_time", "time_offset", "datauuid"))
                .setFilter(filter).setSort("start_time", HealthDataResolver.SortOrder.ASC)
                .build()

        try {
            val readResult = healthDataResolver.read(request).await()
            var retLastSyncSleepData  = 0L
            try {
                if (readResult == null) {
                    Utilities.logWarning(context, debugging, "syncSleepWithStartInPeriod - result sleep is null")
                }
                resultCursor = readResult.resultCursor

                if (resultCursor == null) {
                    Utilities.logWarning(context, debugging, "syncSleepWithStartInPeriod - sleep cursor is null")
                } else {
                    Utilities.logWarning(context, debugging, "syncSleepWithStartInPeriod- sleep cursor #: ${resultCursor.count}")
                }

                if (resultCursor != null) {
                    val cursor = resultCursor
                    // All five collections are sized from one count and filled at the same index
                    // i, so entry i of each belongs to the same sleep record.
                    val startTimeArr = LongArray(cursor.count)
                    val endTimeArr = LongArray(cursor.count)
                    val createTimeArr = LongArray(cursor.count)
                    val updateTimeArr = LongArray(cursor.count)
                    val dataUuidArrList = ArrayList<String>(cursor.count)
                    var i = 0
                    while (cursor.moveToNext()) {
                        val startTime = cursor.getLong(cursor.getColumnIndex("start_time"))
                        val endTime = cursor.getLong(cursor.getColumnIndex("end_time"))
                        val createTime = cursor.getLong(cursor.getColumnIndex("create_time"))
                        val updateTime = cursor.getLong(cursor.getColumnIndex("update_time"))
                        val dataUuid = cursor.getString(cursor.getColumnIndex("datauuid"))

                        startTimeArr[i] = startTime
                        endTimeArr[i] = endTime
                        createTimeArr[i] = createTime
                        updateTimeArr[i] = updateTime
                        dataUuidArrList.add(dataUuid)
                        i++
                    }
                    retLastSyncSleepData = GoogleFitSync.syncSleepPeriods(context, _healthDataStore, startTimeArr, endTimeArr, dataUuidArrList.toTypedArray(), createTimeArr, updateTimeArr)
                }
            } catch (ap: RuntimeException) {
                Utilities.log(context, "exception sleep 3: $ap")
            } finally {
                // The cursor is closed on every path, including after an exception while reading
                // rows.
                resultCursor?.close()
            }
            return retLastSyncSleepData

        } catch (syshe: Exception) {
            Utilities.logWarning(context, debugging, "exception while reading SH sleep: $syshe")
            return -1L
        }
    }

    @JvmStatic
    fun deleteOxygenSaturation(context:Context, healthDataStore: HealthDataStore, deleteStartTime: Long, deleteEndTime: Long): Boolean {
        val resolver = HealthDataResolver(healthDataStore, null)

        // The range is half-open on start_time, as in deleteHeartRate.
        val filter = HealthDataResolver.Filter.and(HealthDataResolver.Filter.greaterThanEquals("start_time", deleteStartTime), HealthDataResolver.Filter.lessThan("start_time", deleteEndTime))

        val request = HealthDataResolver.DeleteRequest.Builder()
                .setFilter(filter)
                .setDataType("com.samsung.health.oxygen_saturation")
                .build()
        try {
            val result = resolver.delete(request).await()
            if (result.status == 1) {
                Utilities.log(context, "delete oxygen for specific day in S Health succeeded")
                return true
            } else {
                Utilities.log(context, "error while deleting oxygen for specific day in S Health")
                return false
            }
        } catch (e: Exception) {
            Utilities.log(context, "exception when deleting oxygen in s health for specific day: $e")
            return false
        }
    }

    /**
     * Reads the water entries for the whole day containing lastSyncTime and stores them in Google
     * Fit as one data set. Returns the next sync time, or 0 on failure.
     */
    private fun syncWaterFromSamsungHealth(
        context: Context,
        store: HealthDataStore?,
        lastSyncTime: Long
    ): Long {
        var cursor: Cursor? = null
        val resolver = HealthDataResolver(store, null)
        var returnLastSyncTime: Long = 0L
        val lastUpdateTime: Long = lastSyncTime

        val preferences = PreferenceManager.getDefaultSharedPreferences(context)

        val allowSyncedDataFromHealthSyncApp: Boolean = preferences.getBoolean(
            context.getString(R.string.pref_allow_synced_sh_data_key),
            false
        )

        // read the whole day of the last sync time
        val startTime = Utilities.getStartOfDay(lastUpdateTime)
        val endTime = Utilities.getEndOfDay(lastUpdateTime)
        // Records written by this app's own package are excluded unless the preference allows
        // them, so data this app pushed into Samsung Health is not read back as new input.
        val filter =
            if (allowSyncedDataFromHealthSyncApp)
                HealthDataResolver.Filter.and(
                    HealthDataResolver.Filter.greaterThanEquals("start_time", startTime),
                    HealthDataResolver.Filter.lessThanEquals("start_time", endTime)
                )
            else
                HealthDataResolver.Filter.and(
                    HealthDataResolver.Filter.greaterThanEquals("start_time", startTime),
                    HealthDataResolver.Filter.lessThanEquals("start_time", endTime),
                    HealthDataResolver.Filter.not(
                        HealthDataResolver.Filter.eq(
                            "pkg_name",
                            "nl.tornebex.healthsync"
                        )
                    )
                )

        Utilities.logInfo( context, "allow read sh water data stored by Health Sync: $allowSyncedDataFromHealthSyncApp")

        // The sort is on create_time, not start_time, because the midnight shifting below follows
        // insertion order.
        val request = HealthDataResolver.ReadRequest.Builder()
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
            .setSort("create_time", HealthDataResolver.SortOrder.ASC)
            .build()

        try {
            val readResult: HealthDataResolver.ReadResult = resolver.read(request).await()
            val s = Instant.ofEpochMilli( startTime )
            val e = Instant.ofEpochMilli( endTime )
            Utilities.logInfo( context, "water sync from SH, start time (utc) $s end time $e")
            try {
                cursor = readResult.resultCursor
                if( cursor != null ) {
                    Utilities.logInfo( context, "number of elements for cursor in water listener: " + cursor.count)
                }
                else
                    Utilities.logInfo( context, "cursor in water listener is null")
                // first add all water consumption to one GoogleFit dataSet ...
                val waterIntakeDataSet: DataSet.Builder = GoogleFitSync.createHydrationDataSetBuilder( context )
                if (cursor != null) {
                    // time at which the last water entry is stored
                    var lasttime: Long = 0
                    while (cursor.moveToNext()) {
                        val timestamp = cursor.getLong(cursor.getColumnIndex("start_time"))
                        // The first row seeds lasttime, so a first entry at midnight is stored one
                        // minute after its own timestamp.
                        if (lasttime == 0L)
                            lasttime = timestamp
                        val watervalue = cursor.getFloat( cursor.getColumnIndex("amount"))
                        val unitamount = cursor.getFloat( cursor.getColumnIndex("unit_amount"))
                        val ldt = Instant.ofEpochMilli(timestamp)
                            .atZone(ZoneId.systemDefault())
                            .toLocalTime()
                        // Entries at exactly midnight get no time of their own: each is stored one
                        // minute after the previous entry's store time. This relies on the
                        // create_time ascending sort, e.g. two midnight entries after an 08:00
                        // entry land at 08:01 and 08:02.
                        if (ldt.hour == 0 && ldt.minute == 0)
                            lasttime += 1000 * 60 // entries at midnight are stored one minute after the previous one
                        else
                            lasttime = timestamp
                        val stimestamp = Instant.ofEpochMilli(timestamp)
                        val sstoretime = Instant.ofEpochMilli(lasttime)
                        Utilities.logInfo( context, "found sh water at time (utc) " + stimestamp
                                + " store time: " + sstoretime
                                + " amount: " + watervalue + " unit " + unitamount + " ")
                        // The check uses the shifted store time, so a midnight entry pushed past
                        // endTime is dropped from the data set.
                        if (startTime <= lasttime && lasttime <= endTime)
                            GoogleFitSync.addVolumePoint(
                                waterIntakeDataSet, lasttime, watervalue * 0.001.toFloat()
                            )
                    }
                    // The next sync starts one second after the last store time, so that entry is
                    // not read twice.
                    returnLastSyncTime = lasttime + 1000

                    val storingSucceeded = GoogleFitSync.insertWaterToGoogleFit(
                        context, waterIntakeDataSet.build())
                    // A failed insert returns 0 so the caller does not move the sync point
                    // forward.
                    if (!storingSucceeded)
                        returnLastSyncTime = 0
                }
                else
                    returnLastSyncTime = 0

            } catch (e: Exception) {
                // only log exception and continue
                Utilities.logInfo( context, "exception while reading S Health water: $e")
            } finally {
                cursor?.close()
            }
        } catch (e: Exception) {
            // only log exception and continue
            Utilities.logInfo( context, "exception while reading S Health water: $e")
        }
        return returnLastSyncTime
    }

    /**
     * Reads step data for the window and uploads the step total and active energy total.
     */
    fun syncStepsToIntervals(
        context: Context,
        store: HealthDataStore?,
        startTime: Long,
        endTime: Long,
        phoneDeviceIDs: ArrayList<String>
    ) {
        // With more than one sync direction for steps, the overload taking phoneDeviceIDs is used.
        val syncDirections = SyncSettings.getSyncDirections(context, "steps_sync_direction")

        // only read data from other devices if these should be used in the sync
        val sleepData = if(syncDirections.size > 1)
            readStepData(context, store, phoneDeviceIDs, startTime, endTime)
        else
            readStepData(context, store, startTime, endTime)

        // step count to intervals.icu
        val totalSteps = sleepData.first.sumOf { it.steps }
        // The total is the plain sum of steps over all records in the window and is uploaded under
        // startTime.
        IntervalsIcuSync.uploadSteps(context, totalSteps, startTime)

        //active energy to intervals.icu
        var sumCalToday = 0.0
        // Calories are summed in Double and converted to Float only for the upload.
        for (elem in sleepData.third) {
            sumCalToday += elem.value.toDouble()
        }
        IntervalsIcuSync.uploadActiveEnergy(context, sumCalToday.toFloat(), startTime)

    }

    /**
     * Copies Samsung Health water entries to Fitbit day by day. Returns the latest accepted
     * start_time, or 0 if none was accepted.
     */
    fun syncWaterToFitbit(
        context: Context,
        store: HealthDataStore?,
        startTime: Long,
        endTime: Long,
        logEnabled: Boolean
    ): Long {
        val userId = DayRecordStore.getUserId(context)
        val accessToken = DayRecordStore.getAccessToken(context)
        var cursor: Cursor? = null
        val resolver = HealthDataResolver(store, null)
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val filter =
            if (preferences.getBoolean(context.getString(R.string.pref_allow_synced_sh_data_key), false))
                HealthDataResolver.Filter.and(
                    HealthDataResolver.Filter.greaterThanEquals("start_time", startTime),
                    HealthDataResolver.Filter.lessThanEquals("start_time", endTime)
                )
            else
                HealthDataResolver.Filter.and(
                    HealthDataResolver.Filter.greaterThanEquals("start_time", startTime),
                    HealthDataResolver.Filter.lessThanEquals("start_time", endTime),
                    HealthDataResolver.Filter.not(
                        HealthDataResolver.Filter.eq(
                            "pkg_name",
                            "nl.tornebex.healthsync"
                        )
                    )
                )
        val request = HealthDataResolver.ReadRequest.Builder()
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

        var returnLastSyncTime: Long = 0L
        try {
            val readResult: HealthDataResolver.ReadResult = resolver.read(request).await()
            Utilities.logSync(context, logEnabled, "water listener invoked")
            try {
                cursor = readResult.resultCursor
                if (cursor == null)
                    Utilities.logSync(context, logEnabled, "cursor in water listener is null")
                else
                    Utilities.logSync(context, logEnabled, "number of elements for cursor in water listener: " + cursor.count)
                if (cursor != null) {
                    var lastDay: Long = 0
                    var timestamp: Long = 0
                    while (cursor.moveToNext()) {
                        // This check skips this app's own entries even when the preference lets
                        // the filter return them.
                        if (cursor.getString(cursor.getColumnIndex("pkg_name")) != "nl.tornebex.healthsync") {
                            timestamp = cursor.getLong(cursor.getColumnIndex("start_time"))
                            // a new day: clear the water of that day before adding its entries
                            if (!Utilities.isSameDay(lastDay, timestamp)) {
                                // A null userId or accessToken throws here. The outer catch logs
                                // it, and the method returns the latest timestamp reached so far.
                                DayRecordStore.deleteWaterForDay(context, userId!!, accessToken!!, timestamp)
                                lastDay = timestamp
                            }
                            val watervalue = cursor.getFloat(cursor.getColumnIndex("amount"))
                            DayRecordStore.addWater(context, userId!!, accessToken!!, timestamp, watervalue)
                        }
                        // Rows that are skipped keep the previous timestamp, so the result is the
                        // latest start_time among accepted rows, or 0 if there are none.
                        if (returnLastSyncTime < timestamp)
                            returnLastSyncTime = timestamp
                    }
                }
            } finally {
                cursor?.close()
            }
        } catch (e: Exception) {
            // only log exception and continue
            Utilities.logSync(context, logEnabled, "exception while reading SH to F water: $e")
        }
        return returnLastSyncTime
    }

    /**
     * Deletes every nutrition record whose start_time is after the start of today.
     */
    fun deleteNutritionForToday(
        context: Context,
        store: HealthDataStore?
    ) {

        val resolver = HealthDataResolver(store, null)
        val startofToday = Utilities.getStartOfToday()

        // This is a strict greater-than, so a record starting exactly at the start of today is not
        // deleted.
        val filter = HealthDataResolver.Filter.greaterThan( "start_time", startofToday)

        val deleteRequest = HealthDataResolver.DeleteRequest.Builder()
            .setFilter(filter)
            .setDataType( "com.samsung.health.nutrition")
            .build()
        try {
            val result: HealthResultHolder.BaseResult = resolver.delete(deleteRequest).await()
            // A non-successful status is only logged; the caller gets no result either way.
            if ( result.status == HealthResultHolder.BaseResult.STATUS_SUCCESSFUL) {
                Utilities.logInfo( context, "delete nutrition for today in SH")
            } else {
                Utilities.logInfo( context, "error while deleting nutritions for today in SH")
            }
        } catch (e: java.lang.Exception) {
            Utilities.logInfo( context, "exception when deleting nutrition in SH: $e")
        }
    }

    fun syncStepsToSchrittmeister(
        context: Context,
        store: HealthDataStore?,
        startTime: Long,
        endTime: Long,
        phoneDeviceIDs: ArrayList<String>
    ) {

        // The choice between readStepData overloads follows the steps sync direction setting, not
        // a nutrition setting.
        val syncDirections = SyncSettings.getSyncDirections(context, "steps_sync_direction")

        // only read data from other devices if these should be used in the sync
        val sleepData = if(syncDirections.size > 1)
            readStepData(context, store, phoneDeviceIDs, startTime, endTime)
        else
            readStepData(context, store, startTime, endTime)

        val newRecords: List<StepRecord> = sleepData.first

        // write steps to Schrittmeister
        SchrittmeisterClient.syncStepData(
            context, startTime, newRecords
        )
    }

    /**
     * Copies weight and body fat recorded between lastSyncTime and lastUpdateTime into Google Fit.
     * Returns the latest start time read, or 0.
     */
    fun syncWeightFromSamsungHealth(
        context: Context, store: HealthDataStore?, lastSyncTime: Long, lastUpdateTime: Long,
        logEnabled: Boolean
    ): Long {

        // read weight data from S Health
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        var cursor: Cursor? = null
        val resolver = HealthDataResolver(store, null)

        val allowSyncedDataFromHealthSyncApp: Boolean = preferences.getBoolean(
            context.getString(R.string.pref_allow_synced_sh_data_key),
            false
        )

        // synchronize from last sync time to last update time for weight
        val filter =
            if (allowSyncedDataFromHealthSyncApp)
                HealthDataResolver.Filter.and(
                    HealthDataResolver.Filter.greaterThanEquals(
                        "start_time", lastSyncTime
                    ),
                    HealthDataResolver.Filter.lessThanEquals(
                        "start_time", lastUpdateTime
                    )
                )
            else
                HealthDataResolver.Filter.and(
                    HealthDataResolver.Filter.greaterThanEquals(
                        "start_time", lastSyncTime
                    ),
                    HealthDataResolver.Filter.lessThanEquals(
                        "start_time", lastUpdateTime
                    ),
                    HealthDataResolver.Filter.not(
                        HealthDataResolver.Filter.eq(
                            "pkg_name",
                            "nl.tornebex.healthsync"
                        )
                    )
                )
        val request = HealthDataResolver.ReadRequest.Builder()
            .setDataType("com.samsung.health.weight")
            .setProperties(
                arrayOf<String>(
                    "deviceuuid",
                    "start_time",
                    "time_offset",
                    "pkg_name",
                    "body_fat",
                    "weight"
                )
            )
            .setFilter(filter)
            .setSort("start_time", HealthDataResolver.SortOrder.ASC)
            .build()

        var returnLastSyncTime: Long = 0L
        try {
            val readResult: HealthDataResolver.ReadResult = resolver.read(request).await()
            try {
                cursor = readResult.resultCursor
                if( cursor == null )
                    Utilities.logSync(context, logEnabled, "cursor in weight listener is null")
                else
                    Utilities.logSync(context, logEnabled, "number of elements for cursor in weight listener: " + cursor.count)
                val weightDataSet: DataSet = GoogleFitSync.createWeightDataSet(context)
                val bodyFatDataSet: DataSet = GoogleFitSync.createBodyFatDataSet(context)
                if (cursor != null) {
                    var timestamp: Long = 0
                    while (cursor.moveToNext()) {
                        timestamp = cursor.getLong(
                            cursor.getColumnIndex(
                                "start_time"
                            )
                        )
                        val weight = cursor.getFloat(
                            cursor.getColumnIndex(
                                "weight"
                            )
                        )
                        val bodyfat = cursor.getFloat(
                            cursor.getColumnIndex("body_fat")
                        )
                        // Rows starting at or before 315532800000 ms are not stored, but their
                        // timestamp still counts as the last one read.
                        if( timestamp > 315532800000L ) {   // year 1980
                            GoogleFitSync.addWeightPoint(weightDataSet, timestamp, weight)
                            // Body fat is stored only when positive, so a weight row without body
                            // fat adds only a weight point.
                            if (bodyfat > 0)
                                GoogleFitSync.addPercentagePoint(bodyFatDataSet, timestamp, bodyfat)
                        }
                    }

                    // insert weight if collected data for weight
                    val weightStoringSucceeded: Boolean = GoogleFitSync.insertWeightToGoogleFit(
                        context, weightDataSet
                    )

                    // insert bodyfat if collected data for bodyfat
                    val bodyFatStoringSucceeded: Boolean = GoogleFitSync.insertBodyFat(
                        context, bodyFatDataSet
                    )

                    // return the last read time only if both were stored
                    if (weightStoringSucceeded && bodyFatStoringSucceeded)
                        // Rows are sorted by start_time ascending, so this is the latest row read.
                        // An empty cursor gives 0, as does a failed insert of either set.
                        returnLastSyncTime = timestamp
                }
            } catch (e: Exception) {
                // An exception here leaves the result at 0; the cursor is still closed by finally.
                Utilities.logInfo(context, "in exception readresult S Health weight: $e")
            } finally {
                cursor?.close()
            }
        } catch (e: Exception) {
            // only log exception and continue
            Utilities.logSync(context, logEnabled, "exception while reading S Health weight: $e")
        }
        return returnLastSyncTime

    }

    /**
     * Sends the day's steps, calorie total and distance total to Survon.
     */
    fun syncSamsungHealthData(
        context: Context,
        store: HealthDataStore?,
        startTime: Long,
        endTime: Long,
        phoneDeviceIDs: ArrayList<String>
    ) {

        // The steps sync direction setting decides whether the phoneDeviceIDs overload is used.
        val syncDirections = SyncSettings.getSyncDirections(context, "steps_sync_direction")

        // only read data from other devices if these should be used in the sync
        val sleepData = if(syncDirections.size > 1)
            readStepData(context, store, phoneDeviceIDs, startTime, endTime)
        else
            readStepData(context, store, startTime, endTime)

        val newRecords: List<StepRecord> = sleepData.first

        // write steps to Survon
        SurvonSync.syncStepsList(
            context, startTime, newRecords, "samsung_health"
        )

        // sum of the calories
        var sumCalToday = 0.0
        for (elem in sleepData.third) {
            sumCalToday += elem.value.toDouble()
        }
        // Calories and distance are each sent as one day total under startTime.
        SurvonSync.syncCaloriesActive( context, startTime, sumCalToday.toFloat(), "samsung_health")

        // sum of the distances
        var sumDistToday = 0.0
        for (elem in sleepData.second) {
            sumDistToday += elem.value.toDouble()
        }
        SurvonSync.syncDistanceTotal( context, startTime, sumDistToday.toFloat(), "samsung_health")

    }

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
                                .uploadWeights(context, bodyCompositionList)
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
                        ActivityWriter.syncWeightList(context, bodyCompositionList, resetAfterSync)
                    }
                    if (SyncSettings.isSyncDirection(context, "weight_sync_direction", "CoachWatts") && bodyCompositionList.isNotEmpty()) {
                        CoachWattsSync.postWeights(context, bodyCompositionList)
                    }
                    if (survonSync && bodyCompositionList.isNotEmpty()) {
                        SurvonSync.syncWeightList(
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
            val data = readWeightFromSamsungHealth(context, healthDataStore, startTime, endTime)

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
                val weekBodyComposition = readWeightFromSamsungHealth(context, healthDataStore, startPreviousWeek, endWeek)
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
                val monthBodyComposition = readWeightFromSamsungHealth(context, healthDataStore, startPreviousMonth, endMonth)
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
    }

    const val HS_SH_PKG_NAME_KEY = "pkg_name"
    const val HS_SH_WEIGHT_KEY = "weight"
    const val HS_SH_HEIGHT_KEY = "height"
    const val HS_SH_BODY_FAT_KEY = "body_fat"
    const val HS_SH_WEIGHT_TYPE = "com.samsung.health.weight"
    const val HS_SH_DEVICE_UUID_KEY = "deviceuuid"
    const val HS_SH_START_TIME_KEY = "start_time"
    const val HS_SH_END_TIME_KEY = "end_time"
    const val HS_SH_TIME_OFFSET_KEY = "time_offset"
    const val HS_SH_EXERCISE_TYPE_KEY = "exercise_type"
    const val HS_SH_EXERCISE_CUSTOM_TYPE_KEY = "exercise_custom_type"
    const val HS_SH_EXERCISE_COMMENT_KEY = "comment"
    const val HS_SH_EXERCISE_DURATION_KEY = "duration"
    const val HS_SH_EXERCISE_MEAN_SPEED_KEY = "mean_speed"
    const val HS_SH_EXERCISE_MAX_SPEED_KEY = "max_speed"
    const val HS_SH_EXERCISE_MEAN_HR_KEY = "mean_heart_rate"
    const val HS_SH_EXERCISE_MAX_HR_KEY = "max_heart_rate"
    const val HS_SH_EXERCISE_CALORIE_KEY = "calorie"
    const val HS_SH_EXERCISE_MEAN_CADENCE_KEY = "mean_cadence"
    const val HS_SH_EXERCISE_MAX_CADENCE_KEY = "max_cadence"
    const val HS_SH_EXERCISE_DISTANCE_KEY = "distance"
    const val HS_SH_EXERCISE_COUNT_KEY = "count"
    const val HS_SH_EXERCISE_COUNT_TYPE_KEY = "count_type"
    const val HS_SH_EXERCISE_COUNT_TYPE_SWIM_LAP_VALUE = 30001
    const val HS_SH_EXERCISE_COUNT_TYPE_WEIGHT_VALUE = 30004
    const val HS_SH_HEALTHSYNC_PKG_NAME = "nl.tornebex.healthsync"

    const val HS_SH_BLOOD_PRESSURE_TYPE = "com.samsung.health.blood_pressure"
    const val HS_SH_DIASTOLIC_KEY: String = "diastolic"
    const val HS_SH_SYSTOLIC_KEY: String = "systolic"
    const val HS_SH_PULSE_KEY: String = "pulse"

    const val HS_SH_BLOOD_GLUCOSE_TYPE = "com.samsung.health.blood_glucose"
    const val HS_SH_BLOOD_GLUCOSE_KEY: String = "glucose"
    const val HS_SH_BLOOD_GLUCOSE_MEAL_TYPE_KEY: String = "meal_type"
    const val HS_SH_BLOOD_GLUCOSE_GLUCOSE_TYPE_KEY: String = "measurement_type"

    private const val HS_SH_DATA_SOURCE_TYPE_KEY: String = "sample_source_type"

    private const val HS_SH_OXYGEN_SATURATION_TYPE: String = "com.samsung.health.oxygen_saturation"

    fun readWeight(context: Context, store: HealthDataStore?, startTime: Long,
                   maxTime: Long, showLog: Boolean): Long {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val securePref = Utilities.getEncryptedPreferences(context)
        // Credentials are migrated before the two reads below, so the tokens come from the
        // encrypted store even on the first run after the flag was unset.
        if (!sharedPref.getBoolean(context.getString(R.string.encrypted_fatsecret), false)) {
            FatSecretClient.migrateCredentials(context)
        }
        var accessToken = securePref.getString(context.getString(R.string.fatsecret_user_access_token), null)
        var accessSecret = securePref.getString(context.getString(R.string.fatsecret_user_access_secret), null)

        val resolver = HealthDataResolver(store, null)
        val filter3: HealthDataResolver.Filter

        // With the preference off, the filter drops records whose package name is this app's own.
        // Weight this app wrote is then not read back and synced again.
        if (sharedPref.getBoolean(context.getString(R.string.pref_allow_synced_sh_data_key), false)) {
            filter3 = HealthDataResolver.Filter.and(HealthDataResolver.Filter.greaterThanEquals(
                HS_SH_START_TIME_KEY, startTime),
                HealthDataResolver.Filter.lessThanEquals(
                    HS_SH_START_TIME_KEY,
                    maxTime))
        }
        else {
            filter3 = HealthDataResolver.Filter.and(HealthDataResolver.Filter.greaterThanEquals(
                HS_SH_START_TIME_KEY, startTime),
                HealthDataResolver.Filter.lessThanEquals(
                    HS_SH_START_TIME_KEY,
                    maxTime),
                HealthDataResolver.Filter.not(
                    HealthDataResolver.Filter.eq(
                        HS_SH_PKG_NAME_KEY,
                        HS_SH_HEALTHSYNC_PKG_NAME)))
        }
        val weightReadRequest = HealthDataResolver.ReadRequest.Builder()
            .setDataType(HS_SH_WEIGHT_TYPE)
            .setProperties(arrayOf(HS_SH_DEVICE_UUID_KEY,
                HS_SH_START_TIME_KEY,
                HS_SH_TIME_OFFSET_KEY,
                HS_SH_PKG_NAME_KEY,
                HS_SH_BODY_FAT_KEY,
                HS_SH_HEIGHT_KEY,
                HS_SH_WEIGHT_KEY))
            .setFilter(filter3)
            .setSort(HS_SH_START_TIME_KEY, HealthDataResolver.SortOrder.ASC)
            .build()
        var readResult: HealthDataResolver.ReadResult?
        var cursor: Cursor? = null
        try {
            readResult = resolver.read(weightReadRequest).await()
            try {
                // A null cursor skips the loop and the method falls through to return 0, the same
                // value as for an exception.
                cursor = readResult.getResultCursor()
                if (cursor == null) {
                    Utilities.writeSyncLog(context, showLog,"cursor in weight listener is null")
                }
                else {
                    val count = cursor!!.getCount()
                    Utilities.writeSyncLog(context, showLog,"number of elements for cursor in weight listener: $count")
                }
                if (cursor != null) {
                    var localTime : Long = 0
                    var weight : Float = 0f
                    var time : Long = 0
                    var height : Float = 0f
                    while (cursor.moveToNext()) {
                        time = cursor.getLong(cursor.getColumnIndex(HS_SH_START_TIME_KEY))

                        weight = cursor!!.getFloat(cursor.getColumnIndex(HS_SH_WEIGHT_KEY))
                        height = cursor!!.getFloat(cursor.getColumnIndex(HS_SH_HEIGHT_KEY))
                        // Records at or before the 1980 cutoff are not sent, but their start time
                        // still feeds the value returned below.
                        if (time > 315532800000) {
                            // skip values pre 1980
                            FatSecretClient.syncWeightEntry(context, accessToken, accessSecret,
                                weight, height, time)
                        }
                    }
                    // Rows are sorted ascending by start time, so after the loop time holds the
                    // last row's start time, which is the latest. With no rows it stays 0 and 0 is
                    // returned.
                    if (localTime < time) localTime = time
                    return localTime
                }
            }
            catch (e2: Exception) {
                Utilities.writeLog(context, "in exception readresult SH weight: $e2")
            }
            finally {
                if (cursor != null) {
                    cursor.close()
                }
            }
        }
        catch (e: Exception) {
            Utilities.writeSyncLog(context, showLog, "exception while reading SH weight: $e")
        }
        return 0
    }

    /**
     * Returns the custom name of the first device whose UUID equals deviceID. It returns null when
     * no device matches or the lookup throws.
     */
    fun getDeviceCustomName(context: Context, shStore: HealthDataStore?, deviceID: String): String? {
        val manager = HealthDeviceManager(shStore)
        try {
            val devices = manager.getAllDevices()
            var deviceFound: HealthDevice? = null
            for (device in devices) {
                if (device.getUuid() == deviceID) {
                    deviceFound = device
                    break
                }
            }
            if (deviceFound != null) {
                return deviceFound.getCustomName()
            }
        }
        catch (e: Exception) {
            Utilities.writeLog(context, "exception sh find device $e")
        }
        return null
    }

    fun insertActivity(context: Context, shStore: HealthDataStore, activityData: SessionSummary): Long {
        val title = activityData.sport.name
        var comment = activityData.tag
        // A null or blank tag falls back to the source name. Otherwise the tag is kept as it is.
        if (comment.isNullOrBlank()){
            comment = activityData.sourceName
        }
        else {
            comment = activityData.tag
        }
        //check FIT sport type
        val exerciseType = FitExporter.getFitProfileCode(
            activityData.sport,
            activityData.subSport
        )
        return storeExercise(context, shStore, title, comment, exerciseType, activityData.startTime,
            activityData.endTime, activityData.activeTime, activityData.lapCount, activityData.calories, activityData.distance, activityData.avgPower,
            activityData.maxPower, activityData.avgHeartRate.toFloat(), activityData.maxHeartRate.toFloat(), activityData.avgSpeed,
            activityData.maxSpeed, 0, activityData.avgCadence, activityData.maxCadence,
            activityData.avgTemperature, activityData.maxAltitude, activityData.liveData, activityData.locationData, null, true)
    }
    fun readWeightForUser(context: Context, store: HealthDataStore?, account: String?,
                   startTime: Long, maxTime: Long, showLog: Boolean): Long {
        var cursor: Cursor? = null
        val resolver = HealthDataResolver(store, null)
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val filter: HealthDataResolver.Filter
        if (sharedPref.getBoolean(context.getString(R.string.pref_allow_synced_sh_data_key), false)) {
            filter = HealthDataResolver.Filter.and(HealthDataResolver.Filter.greaterThanEquals(
                HS_SH_START_TIME_KEY, startTime),
                HealthDataResolver.Filter.lessThanEquals(
                    HS_SH_START_TIME_KEY,
                    maxTime))
        }
        else {
            filter = HealthDataResolver.Filter.and(HealthDataResolver.Filter.greaterThanEquals(
                HS_SH_START_TIME_KEY, startTime),
                HealthDataResolver.Filter.lessThanEquals(
                    HS_SH_START_TIME_KEY,
                    maxTime),
                HealthDataResolver.Filter.not(
                    HealthDataResolver.Filter.eq(
                        HS_SH_PKG_NAME_KEY,
                        HS_SH_HEALTHSYNC_PKG_NAME)))
        }

        // Height and body fat are not requested here, so only start time and weight can be read
        // from this cursor.
        val weightReadRequest = HealthDataResolver.ReadRequest.Builder()
            .setDataType(HS_SH_WEIGHT_TYPE)
            .setProperties(arrayOf(HS_SH_DEVICE_UUID_KEY,
                HS_SH_START_TIME_KEY,
                HS_SH_TIME_OFFSET_KEY,
                HS_SH_PKG_NAME_KEY,
                HS_SH_WEIGHT_KEY))
            .setFilter(filter)
            .setSort(HS_SH_START_TIME_KEY, HealthDataResolver.SortOrder.ASC)
            .build()
        var readResult: HealthDataResolver.ReadResult?
        try {
            readResult = resolver.read(weightReadRequest).await()
            try {
                cursor = readResult.getResultCursor()
                if (cursor == null) {
                    Utilities.writeSyncLog(context, showLog,"cursor in weight listener is null")
                }
                else {
                    val count = cursor!!.getCount()
                    Utilities.writeSyncLog(context, showLog,"number of elements for cursor in weight listener: $count")
                }
                if (cursor != null) {
                    var localTime : Long = 0
                    var weight : Float = 0f
                    var time : Long = 0
                    while (cursor!!.moveToNext()) {
                        time = cursor!!.getLong(cursor!!.getColumnIndex(HS_SH_START_TIME_KEY))
                        weight = cursor!!.getFloat(cursor!!.getColumnIndex(HS_SH_WEIGHT_KEY))
                        // A null account throws on the first row. The inner catch logs it, finally
                        // closes the cursor, and 0 is returned.
                        AppLinkHelper.updateWeight(context, account!!, weight)
                        // Unlike readWeight, the maximum is tracked per row, and every row is sent
                        // regardless of its date.
                        if (localTime < time) localTime = time
                    }
                    return localTime
                }
            } catch (e2: Exception) {
                Utilities.writeLog(context, "in exception read result SH weight: $e2")
            } finally {
                if (cursor != null) {
                    cursor!!.close()
                }
            }
        }
        catch (e: Exception) {
            Utilities.writeSyncLog(context, showLog,"exception while reading SH weight: $e")
        }
        return 0
    }

    /**
     * Returns readings in [startTime, maxTime] in ascending order. The list is empty when the
     * cursor is null or the read fails.
     */
    fun readBloodPressure(context: Context, store: HealthDataStore?, startTime: Long, maxTime: Long, showLog: Boolean = false) : List<BloodPressure>{
        val resolver = HealthDataResolver(store, null)
        val filter3: HealthDataResolver.Filter

        // Unlike the weight readers, this filter always excludes this app's own records, whatever
        // the preference says.
        filter3 = HealthDataResolver.Filter.and(HealthDataResolver.Filter.greaterThanEquals(
            HS_SH_START_TIME_KEY,
            startTime),
            HealthDataResolver.Filter.lessThanEquals(
                HS_SH_START_TIME_KEY,
                maxTime),
            HealthDataResolver.Filter.not(HealthDataResolver.Filter.eq(
                HS_SH_PKG_NAME_KEY,
                HS_SH_HEALTHSYNC_PKG_NAME)))

        val bpReadRequest = HealthDataResolver.ReadRequest.Builder()
            .setDataType(HS_SH_BLOOD_PRESSURE_TYPE)
            .setProperties(arrayOf(HS_SH_DEVICE_UUID_KEY,
                HS_SH_START_TIME_KEY,
                HS_SH_TIME_OFFSET_KEY,
                HS_SH_PKG_NAME_KEY,
                HS_SH_SYSTOLIC_KEY,
                HS_SH_DIASTOLIC_KEY,
                HS_SH_PULSE_KEY))
            .setFilter(filter3)
            .setSort(HS_SH_START_TIME_KEY, HealthDataResolver.SortOrder.ASC)
            .build()

        var bloodPressureList = ArrayList<BloodPressure>()
        var readResult: HealthDataResolver.ReadResult?
        var cursor: Cursor? = null
        try {
            readResult = resolver.read(bpReadRequest).await()
            try {
                cursor = readResult.getResultCursor()
                if (cursor == null) {
                    Utilities.writeLog(
                        context, "bp cursor is null for: " +
                            dateFormat.format(startTime) + " - " +
                            dateFormat.format(maxTime)
                    )
                } else {
                    val count = cursor!!.getCount()
                    Utilities.writeLog(
                        context,
                        "bp cursor number of elements: $count period: " + dateFormat.format(
                            startTime
                        ) + " - " +
                            dateFormat.format(maxTime)
                    )
                }
                if (cursor != null) {
                    var systolic: Float
                    var diastolic: Float
                    var pulse: Int
                    var time: Long
                    while (cursor.moveToNext()) {
                        // This repeats the package check of the filter at row level, so a row from
                        // this app is skipped even if the filter let it through.
                        if (cursor.getString(cursor.getColumnIndex(HS_SH_PKG_NAME_KEY)) != HS_SH_HEALTHSYNC_PKG_NAME
                        ) {
                            time = cursor.getLong(cursor.getColumnIndex(HS_SH_START_TIME_KEY))
                            // The values are read as Int and then widened, so any fractional part
                            // in the store is dropped before building BloodPressure.
                            systolic =
                                cursor.getInt(cursor.getColumnIndex(HS_SH_SYSTOLIC_KEY))
                                    .toFloat()
                            diastolic =
                                cursor.getInt(cursor.getColumnIndex(HS_SH_DIASTOLIC_KEY))
                                    .toFloat()
                            pulse = cursor.getInt(cursor.getColumnIndex(HS_SH_PULSE_KEY))
                            bloodPressureList.add(BloodPressure(time, systolic, diastolic, pulse))
                        }
                    }

                }
            }
            catch (e2: Exception) {
                // After an exception the rows read so far stay in the list and are still returned.
                Utilities.writeLog(context, "exception while reading bp S Health: $e2")
            }
            finally {
                if (cursor != null) {
                    cursor.close()
                }
            }
        }
        catch (e: Exception) {
            Utilities.writeLog(context, "exception while reading bp S Health: $e")
        }
        return bloodPressureList
    }

    fun insertOxygenSaturation(
        context: Context,
        shStore: HealthDataStore?,
        bosList: List<HealthData>
    ): Boolean {
        var toIndex: Int
        var fromIndex: Int
        val resolver = HealthDataResolver(shStore, null)
        val maxRecords = 500

        val size = bosList.size
        fromIndex = 0
        toIndex = if (maxRecords > size) size else maxRecords
        // Records go out in batches of at most 500. With 1200 records the batches are [0,500),
        // [500,1000) and [1000,1200), and then toIndex drops to 0. An empty list skips the loop
        // and returns true.
        while (toIndex > 0) {
            val sendData = bosList.subList(fromIndex, toIndex)
            val insRequest: HealthDataResolver.InsertRequest = HealthDataResolver.InsertRequest.Builder()
                .setDataType(HS_SH_OXYGEN_SATURATION_TYPE)
                .build()
            insRequest.addHealthData(sendData)

            try {
                val insertResult = resolver.insert(insRequest).await()
                if (insertResult.getStatus() == HealthResultHolder.BaseResult.STATUS_SUCCESSFUL) {
                    Utilities.writeLog(context, "stored os data to SH, index: $toIndex count: " + insertResult.getCount())
                }
                else {
                    Utilities.writeLog(context, "error when storing os data to SH: " + insertResult)
                    // The first failed batch stops the loop. Batches already inserted stay in the
                    // store.
                    return false
                }
            }
            catch (e: Exception) {
                Utilities.writeLog(context, "exception when storing os to SH: $e")
                return false
            }
            // fromIndex always advances by exactly maxRecords, so toIndex must track it. With 1000
            // records the second batch is [500,1000) and the loop then ends because toIndex equals
            // size.
            if (toIndex < size) {
                fromIndex += maxRecords
                if (fromIndex + maxRecords > size) {
                    toIndex = size
                }
                else {
                    toIndex += maxRecords
                }
            }
            else {
                toIndex = 0
            }
        }
        return true
    }

    /**
     * Overwrites matching exercises on this device with the given values. Fields that are zero or
     * out of range are left out of the update.
     */
    fun updateExercise(context: Context, store: HealthDataStore?, sport: String?,
                       comment: String?, exerciseType: Int, startTime: Long,
                       endTime: Long, activeTime: Long, lapCount: Int, calories: Float,
                       distance: Float, maxPower: Float, avgHeartRate: Float,
                       maxHeartRate: Float, avgSpeed: Float, maxSpeed: Float,
                       activeCalories: Int, avgCadence: Float, maxCadence: Float,
                       ascent: Float, descent: Float, workoutRecords: ArrayList<WorkoutRecord>?,
                       showLog: Boolean) : Long {
        val resolver = HealthDataResolver(store, null)
        val updateRequestBuilder = HealthDataResolver.UpdateRequest.Builder()
            .setDataType("com.samsung.health.exercise")
        var mCalendar = Calendar.getInstance()
        // The offset is taken for the current moment, not for startTime, so an exercise from the
        // other side of a daylight-saving change gets today's offset.
        var timeOffsetFromMillis: Long = TimeZone.getDefault().getOffset(mCalendar.timeInMillis).toLong()
        // activeTime is in milliseconds and the Long division truncates to whole seconds, so 5000
        // over 1_500_000 ms gives 5000 / 1500 = 3.33 per second. Below 1000 ms the divisor is 0
        // and the Float result is Infinity, or NaN when distance is also 0. Neither passes the 140
        // check further down.
        var meanSpeed = distance / (activeTime / 1000)
        // A positive avgSpeed from the caller always replaces the derived value, including the
        // Infinity or NaN case.
        if (avgSpeed > 0) {
            meanSpeed = avgSpeed
        }
        val dataToUpdate = HealthData()
        val shLocalDeviceUuid = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.sh_local_device_uuid), null)
        dataToUpdate.setSourceDevice(shLocalDeviceUuid)
        dataToUpdate.putLong(HS_SH_START_TIME_KEY, startTime)
        dataToUpdate.putLong(HS_SH_END_TIME_KEY, endTime)
        dataToUpdate.putLong(HS_SH_TIME_OFFSET_KEY, timeOffsetFromMillis)


        // The comment is cut to at most 200 characters. A 250-character comment keeps its first
        // 200, and a 50-character one is kept whole.
        if (comment != null) {
            var SH_max_comment_length = 200
            if (comment.length < SH_max_comment_length) SH_max_comment_length =
                comment.length
            dataToUpdate.putString(
                HS_SH_EXERCISE_COMMENT_KEY,
                comment.substring(0, SH_max_comment_length)
            )
        }
        dataToUpdate.putInt(HS_SH_EXERCISE_TYPE_KEY, exerciseType)
        if (avgHeartRate > 0) {
            dataToUpdate.putFloat(
                HS_SH_EXERCISE_MEAN_HR_KEY,
                avgHeartRate
            )
        }
        if (maxHeartRate > 0) dataToUpdate.putFloat(
            HS_SH_EXERCISE_MAX_HR_KEY,
            maxHeartRate
        )
        // exercise type 0 is a user defined exercise
        if (exerciseType == 0) {
            dataToUpdate.putString(
                HS_SH_EXERCISE_CUSTOM_TYPE_KEY,
                sport
            )
        }
        // A nonzero lapCount takes priority, and the workout records are then ignored even when
        // present.
        if (lapCount != 0) {
            dataToUpdate.putInt(HS_SH_EXERCISE_COUNT_KEY, lapCount)
            dataToUpdate.putInt(
                HS_SH_EXERCISE_COUNT_TYPE_KEY,
                HS_SH_EXERCISE_COUNT_TYPE_SWIM_LAP_VALUE
            )
        }
        else if (workoutRecords != null && !workoutRecords.isEmpty()) {
            // The count is the sum of the intensity field over all records. It is written only
            // when that sum is positive.
            val listSize1 = workoutRecords.size
            var activeSteps = 0
            for (index in 0 until listSize1) {
                activeSteps += workoutRecords.get(index).intensity
            }
            if (activeSteps > 0) {
                dataToUpdate.putInt(HS_SH_EXERCISE_COUNT_KEY, activeSteps)
                dataToUpdate.putInt(
                    HS_SH_EXERCISE_COUNT_TYPE_KEY,
                    HS_SH_EXERCISE_COUNT_TYPE_WEIGHT_VALUE
                )
            }
        }
        dataToUpdate.putFloat(HS_SH_EXERCISE_CALORIE_KEY, calories)
        dataToUpdate.putFloat(HS_SH_EXERCISE_DISTANCE_KEY, distance)
        dataToUpdate.putLong(HS_SH_EXERCISE_DURATION_KEY, activeTime)
        // mean speed can't be larger than 140
        if (meanSpeed <= 140) dataToUpdate.putFloat(
            HS_SH_EXERCISE_MEAN_SPEED_KEY,
            meanSpeed
        )
        // max speed can't be larger than 140
        if (maxSpeed <= 140) dataToUpdate.putFloat(
            HS_SH_EXERCISE_MAX_SPEED_KEY,
            maxSpeed
        )
        // mean cadence can't be over 500000
        // only set when the value is available
        if (avgCadence > 0 && avgCadence < 500000) dataToUpdate.putFloat(
            HS_SH_EXERCISE_MEAN_CADENCE_KEY,
            avgCadence
        )
        // max cadence can't be over 500000
        // only set when the value is available
        if (maxCadence > 0 && maxCadence < 500000) dataToUpdate.putFloat(
            HS_SH_EXERCISE_MAX_CADENCE_KEY,
            maxCadence
        )
        // Ascent and descent are written only when positive, so zero values are left out of the
        // update.
        if (ascent > 0) dataToUpdate.putFloat("altitude_gain", ascent)
        if (descent > 0) dataToUpdate.putFloat("altitude_loss", descent)
        updateRequestBuilder.setHealthData(dataToUpdate)
        // This matches every exercise on the local source device that starts at or after startTime
        // and ends at or before endTime. Several records inside the window all receive the same
        // values.
        val filter3 = HealthDataResolver.Filter.and(
            HealthDataResolver.Filter.greaterThanEquals(
                HS_SH_START_TIME_KEY,
                startTime
            ),
            HealthDataResolver.Filter.lessThanEquals(HS_SH_END_TIME_KEY, endTime)
        )
        updateRequestBuilder.setFilter(filter3)
        updateRequestBuilder.setSourceDevices(listOf(shLocalDeviceUuid))
        val updateRequest: HealthDataResolver.UpdateRequest =
            updateRequestBuilder.build()
        try {
            val updateResult = resolver.update(updateRequest).await()
            if (updateResult.getStatus() == HealthResultHolder.BaseResult.STATUS_SUCCESSFUL) {
                Utilities.writeSyncInfo(
                    context, showLog, "exercise update success for exercise start: " +
                        dateFormat.format(startTime)
                )
                // Callers get endTime on success and 0 on any failure, so 0 cannot be told apart
                // from "nothing updated".
                return endTime
            }
            else {
                Utilities.writeSyncLog(context, showLog, "exercise update to S Health failed: $updateResult")
                return 0
            }
        }
        catch (e: Exception) {
            Utilities.writeSyncLog(context, showLog, "error exercise update to SH exception: $e")
            return 0
        }
    }


    /**
     * Entries are inserted one at a time, and each call's result is ignored, so this always
     * returns true, even for an empty list.
     */
    fun insertBloodPressure(
        context: Context,
        store: HealthDataStore?,
        bpDataList: List<BloodPressure>
    ): Boolean {
        val listSize = bpDataList.size
        for (i in 0 until listSize) {
            insertBloodPressureEntry(
                context, store, bpDataList[i].timestamp, bpDataList[i].systolic,
                bpDataList[i].diastolic, bpDataList[i].pulse, bpDataList[i].comment
            )
        }
        return true
    }

    /**
     * Reads glucose records in [startTime, maxTime], oldest first, leaving out this app's own
     * records. Any exception returns whatever was collected so far.
     */
    fun readBloodGlucose(context: Context, store: HealthDataStore?, startTime: Long, maxTime: Long): List<BloodSugarData>{
        val resolver = HealthDataResolver(store, null)
        val filter: HealthDataResolver.Filter = HealthDataResolver.Filter.and(
            HealthDataResolver.Filter.greaterThanEquals(HS_SH_START_TIME_KEY, startTime),
            HealthDataResolver.Filter.lessThanEquals(HS_SH_START_TIME_KEY, maxTime),
            HealthDataResolver.Filter.not(HealthDataResolver.Filter.eq(HS_SH_PKG_NAME_KEY, HS_SH_HEALTHSYNC_PKG_NAME)))
        var bloodSugarList = ArrayList<BloodSugarData>()
        val readRequest = HealthDataResolver.ReadRequest.Builder()
            .setDataType(HS_SH_BLOOD_GLUCOSE_TYPE)
            .setProperties(
                arrayOf(
                    HS_SH_DEVICE_UUID_KEY,
                    HS_SH_START_TIME_KEY,
                    HS_SH_TIME_OFFSET_KEY,
                    HS_SH_PKG_NAME_KEY,
                    HS_SH_BLOOD_GLUCOSE_KEY,
                    HS_SH_BLOOD_GLUCOSE_GLUCOSE_TYPE_KEY,
                    HS_SH_BLOOD_GLUCOSE_MEAL_TYPE_KEY,
                    HS_SH_DATA_SOURCE_TYPE_KEY)
            )
            .setFilter(filter)
            .setSort(HS_SH_START_TIME_KEY, HealthDataResolver.SortOrder.ASC)
            .build()
        var readResult: HealthDataResolver.ReadResult
        var cursor: Cursor? = null
        var time: Long
        var glucose: Float
        var measurementType: Int
        var sourceType: Int
        var mealType: Int
        try {
            readResult = resolver.read(readRequest).await()
            // There is no inner catch here. The finally block closes the cursor and the exception
            // then reaches the outer catch.
            try {
                cursor = readResult.resultCursor
                if (cursor == null) {
                    Utilities.writeLog(context, "bs cursor is null")
                }
                else {
                    val count = cursor.count
                    Utilities.writeLog(context, "bs cursor number of elements: $count")
                }
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // As in readBloodPressure, this row check repeats the package exclusion
                        // already in the filter.
                        if (cursor.getString(cursor.getColumnIndex(HS_SH_PKG_NAME_KEY)) != HS_SH_HEALTHSYNC_PKG_NAME) {
                            time = cursor.getLong(cursor.getColumnIndex(HS_SH_START_TIME_KEY))
                            glucose = cursor.getFloat(cursor.getColumnIndex(HS_SH_BLOOD_GLUCOSE_KEY))
                            measurementType = cursor.getInt(
                                cursor.getColumnIndex(
                                    HS_SH_BLOOD_GLUCOSE_GLUCOSE_TYPE_KEY)
                            )
                            sourceType = cursor.getInt(cursor.getColumnIndex(HS_SH_DATA_SOURCE_TYPE_KEY))
                            mealType = cursor.getInt(cursor.getColumnIndex(HS_SH_BLOOD_GLUCOSE_MEAL_TYPE_KEY))
                            val bloodSugarData = BloodSugarData(time,
                                3, glucose,
                                mealType,
                                0,
                                measurementType, sourceType)

                            bloodSugarList.add(bloodSugarData)
                        }
                    }
                }
            }
            finally {
                if (cursor != null) {
                    cursor.close()
                }
            }
        }
        catch (e: Exception) {
            Utilities.writeLog(context, "exception while reading sh bs: $e")
        }
        return bloodSugarList
    }

    fun storeBloodPressure(context: Context, store: HealthDataStore?, bpDataList: List<BloodPressure>,
                        startTime: Long, maxTimeSynced: Long, maxTimeReceived: Long): Boolean {

        // An empty list returns true without deleting anything.
        if (bpDataList.isNotEmpty()){
            // Old entries are deleted only when the synced time lies before startTime. The delete
            // range runs from maxTimeSynced to 1000 ms past maxTimeReceived, so an entry at
            // exactly maxTimeReceived is included.
            if (maxTimeSynced < startTime) {
                deleteBloodPressure(context, store, maxTimeSynced, maxTimeReceived + 1000)
            }
            return insertBloodPressure(context, store, bpDataList)
        }
        return true
    }

    // Samsung Health read and write functions for daily steps, blood glucose, exercises, heart rates,
    // oxygen saturation and nutrition.
    fun insertNutritionList(
        context: Context,
        store: HealthDataStore,
        nutritionDataList: List<NutritionRecord>
    ) {
        // Records are sent one at a time in list order.
        for (data in nutritionDataList)
            insertNutrition(context, store, data)
    }

    fun insertBloodGlucose(
        context: Context, store: HealthDataStore?, timestamp: Long, bloodGlucose: Float,
        sampledSourceType: Int, measurementType: Int, mealType: Int
    ): Boolean {
        val healthDataResolver = HealthDataResolver(store, null)
        val insertRequest = InsertRequest.Builder()
            .setDataType("com.samsung.health.blood_glucose").build()
        val healthData = HealthData()
        // The offset is taken for the sample's own instant, so it includes daylight saving time in
        // force at that moment, not today's.
        val timeOffset = TimeZone.getDefault().getOffset(timestamp).toLong()
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The device uuid comes from preferences and is null if it was never stored.
        val mDeviceUuid = prefs.getString(context.getString(R.string.sh_local_device_uuid), null)
        healthData.setSourceDevice(mDeviceUuid)
        healthData.putFloat("glucose", bloodGlucose)
        healthData.putInt("measurement_type", measurementType)
        healthData.putInt("meal_type", mealType)
        healthData.putInt(
            "sample_source_type",
            sampledSourceType
        )
        healthData.putLong("start_time", timestamp)
        healthData.putLong("time_offset", timeOffset)
        insertRequest.addHealthData(healthData)
        try {
            val insertResult = healthDataResolver.insert(insertRequest).await()
            // Any status other than successful gives false. Exceptions are logged and also give
            // false, so callers never see a throw from the insert.
            if (insertResult.status == HealthResultHolder.BaseResult.STATUS_SUCCESSFUL) {
                writeDebugLog(context, "store bs to SH, start: ${dateFormat.format(timestamp)}")
                return true
            } else {
                writeLog(context, "error store bs to SH, start: ${dateFormat.format(timestamp)}")
                return false
            }
        } catch (e: Exception) {
            writeLog(context, "exception when storing bs to SH: $e")
            return false
        }

    }

    fun countDetailedExerciseData(context: Context, data: ByteArray?): Int {
        var count: Int = 0
        try {
            // Null or unreadable data ends up in the catch and counts as 0. Otherwise the counts
            // of all live records are summed.
            val liveData = getLiveDataList(context, data)
            for (liveRecord in liveData)
                count += liveRecord.count
            return count
        } catch (e: Exception) {
            writeLog(context, "exception with SH detailed exercise data: $e")
            return 0
        }
    }


    fun getDailyStepCount(
        context: Context, store: HealthDataStore?, startTime: Long, healthSyncApp: Boolean
    ): Int {
        val startOfDay = getStartOfDay(startTime)
        val endOfDay = getEndOfDay(startTime)
        val packageFilter = Filter.eq("source_type", -2)

        writeLog(context,"get daily trend steps for day: ${dateFormat.format(startOfDay)} - " +
                    "${dateFormat.format(endOfDay)}")

        // the daily trend records are stored with the day's start at UTC
        val dt = Instant.ofEpochMilli(startTime).atZone(ZoneId.systemDefault())
        val dateTimeFormatter = DateTimeFormatter.ofPattern("MM-dd-yyyy")
        // Takes the calendar day of startTime in the device zone and rebuilds midnight of that
        // day. For example, 01:30 local time at UTC+2 is still day D locally but day D-1 in UTC.
        // Using the local date first makes day_time midnight of D in UTC.
        val searchDate = LocalDate.parse(dt.format(dateTimeFormatter), dateTimeFormatter).atStartOfDay()
        // day_time is compared for exact equality, so this must be midnight UTC of the local date,
        // not local midnight.
        val rawInstant = searchDate.toInstant(ZoneOffset.UTC)
        val rawTimeInMillis=  rawInstant.toEpochMilli()
        writeLog(context, "sh daily trend for $rawInstant with time in millis $rawTimeInMillis")

        var step_count: Int = 0
        val dtFilter = Filter.eq("day_time", rawTimeInMillis)
        val packageDtFilter = Filter.and(dtFilter, packageFilter)

        val request = ReadRequest.Builder()
            .setDataType("com.samsung.shealth.step_daily_trend")
            .setProperties(
                arrayOf(
                    "count",
                    "day_time",
                    "distance"
                )
            )
            .setSort("day_time", SortOrder.ASC)
            .setFilter(packageDtFilter)
            .build()

        try {
            // Any failure in the read or cursor access gives 0 steps, the same as a day with no
            // data.
            val c = HealthDataResolver(store, null).read(request).await().resultCursor
            var duplicateSteps = 0
            var duplicateCount = 0L
            writeLog(context, "daily trend steps count number of elements: ${c.count} looking for " +
                        "day $searchDate")
            while (c.moveToNext()) {
                val stepCount = c.getInt(c.getColumnIndex("count"))
                val startTime = c.getLong(c.getColumnIndex("day_time"))
                val start = Instant.ofEpochMilli(startTime).atZone(ZoneId.of("UTC"))
                writeDebugLog(context,"daily trend sh steps on $start with step count: "  +
                            "${c.getInt(c.getColumnIndex("count"))}")
                // A row is added only when both its count and its day_time differ from the
                // previous row. The filter pins day_time to one value, so every row after the
                // first repeats it and is skipped, leaving the first row's count as the result. If
                // the first row's count is 0 it is skipped too, which still leaves 0.
                if (duplicateSteps != stepCount && duplicateCount != startTime) {
                    step_count += stepCount
                    duplicateSteps = stepCount
                    duplicateCount = startTime
                } else {
                    writeDebugLog(context,"skip daily count $stepCount due to duplicate data")
                }
            }
            // The cursor is not needed after this, since only the summed count is returned.
            return step_count
        } catch (e: Exception) {
            writeLog(context, "Getting daily step trend fails."+ e)
            // Errors are logged and reported as 0 rather than rethrown.
            return 0
        }
    }

    fun readExerciseSummaries(
        context: Context, store: HealthDataStore?, startTime: Long, endTime: Long
    ): List<SessionSummary> {
        val exerciseList = mutableListOf<SessionSummary>()
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Returns an empty list unless exercise sync from samsung_health is on and the
        // sync_exercise preference is set.
        if (SyncSettings.hasSyncDirection(context, "activities_sync_direction", "samsung_health")
            && prefs.getBoolean(context.getString(R.string.sync_exercise), false)
        ) {
            var c: Cursor? = null
            val healthDataResolver = HealthDataResolver(store, null)
            val filter = if (PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean(context.getString(R.string.pref_allow_synced_sh_data_key), false)
            ) {
                // The range is half-open: an exercise starting exactly at endTime belongs to the
                // next period.
                Filter.and(
                    Filter.greaterThanEquals("start_time", startTime),
                    Filter.lessThan("start_time", endTime)
                )
            } else {
                // leave out the exercises that HealthSync has written itself
                Filter.and(
                    Filter.greaterThanEquals("start_time", startTime),
                    Filter.lessThan("start_time", endTime),
                    Filter.not(Filter.eq("pkg_name", "nl.tornebex.healthsync"))
                )
            }
            val readRequest = ReadRequest.Builder()
                .setDataType("com.samsung.health.exercise")
                .setProperties(
                    arrayOf(
                        "deviceuuid", "exercise_type", "start_time", "end_time", "time_offset",
                        "calorie", "duration", "distance", "count"
                    )
                )
                .setFilter(filter)
                .setSort("start_time", SortOrder.ASC)
                .build()
            try {
                val result = healthDataResolver.read(readRequest).await()
                if (result != null) {
                    try {
                        c = result.resultCursor
                        if (c == null) {
                            writeLog(context, "sh exercise cursor is null")
                            // A null cursor gives an empty list. The finally below still runs.
                            return exerciseList
                        }
                        writeLog(context, "sh exercise cursor #: ${c.count}")
                        while (c.moveToNext()) {
                            val sampleStartTime = c.getLong(c.getColumnIndex("start_time"))
                            val sampleEndTime = c.getLong(c.getColumnIndex("end_time"))
                            val exerciseType = c.getInt(c.getColumnIndex("exercise_type"))
                            val duration = c.getLong(c.getColumnIndex("duration"))
                            val distance = c.getFloat(c.getColumnIndex("distance"))
                            val count = c.getInt(c.getColumnIndex("count"))
                            val calories = c.getFloat(c.getColumnIndex("calorie"))
                            val summary =
                                SessionSummary(FitExporter.sportFromCode(context, exerciseType))
                            summary.startTime = sampleStartTime
                            summary.endTime = sampleEndTime
                            summary.calories = calories
                            summary.distance = distance
                            summary.activeTime = duration
                            summary.lapCount = count
                            exerciseList.add(summary)
                        }
                    } catch (e: Exception) {
                        // A failure partway through returns the summaries read so far rather than
                        // nothing.
                        writeLog(context, "exception while processing exercise read results from SH: $e")
                    } finally {
                        c?.close()
                    }
                }
            } catch (e: Exception) {
                writeLog(context, "exception while reading S Health for exercise summaries: $e")
            }
            return exerciseList
        }
        writeLog(context,
            "no exercise read from SH: not possible to update step count based distance and calories data")
        return exerciseList
    }

    fun readHeartRates(
        context: Context, store: HealthDataStore?, startTime: Long, endTime: Long
    ): List<HeartRateData> {
        val hrList = ArrayList<HeartRateData>()
        var c: Cursor? = null
        val healthDataResolver = HealthDataResolver(store, null)
        // start an hour earlier: binned samples of an earlier record may still fall in the period
        val filter = Filter.and(
            Filter.greaterThanEquals("start_time", startTime - 3600000L),
            Filter.lessThan("start_time", endTime),
            Filter.eq("pkg_name", "com.sec.android.app.shealth")
        )
        val readRequest = ReadRequest.Builder()
            .setDataType("com.samsung.health.heart_rate")
            .setProperties(
                arrayOf(
                    "deviceuuid", "start_time", "end_time", "time_offset", "pkg_name",
                    "binning_data", "heart_rate"
                )
            )
            .setFilter(filter)
            .setSort("start_time", SortOrder.ASC)
            .build()
        try {
            val result = healthDataResolver.read(readRequest).await()
            try {
                c = result.resultCursor
                if (c == null) {
                    writeLog(context, "hr cursor is null")
                } else {
                    writeLog(context, "hr cursor sh number of elements: ${c.count} for period " +
                            "${dateFormat.format(startTime)} - ${dateFormat.format(endTime)}")
                }
                if (c != null) {
                    while (c.moveToNext()) {
                        val sampleStartTime = c.getLong(c.getColumnIndex("start_time"))
                        var sampleEndTime = c.getLong(c.getColumnIndex("end_time"))
                        // The end time is clamped to the start so no sample has a negative length.
                        if (sampleEndTime < sampleStartTime) {
                            sampleEndTime = sampleStartTime
                        }
                        writeLog(context, "hr start time: ${dateFormat.format(sampleStartTime)} end time: " +
                                "${dateFormat.format(sampleEndTime)} raw: $sampleStartTime - $sampleEndTime package: " +
                                c.getString(c.getColumnIndex("pkg_name")))
                        val blob = c.getBlob(c.getColumnIndex("binning_data"))
                        // A plain record counts only if it starts inside [startTime, endTime).
                        // Records pulled in by the extra hour add only their in-range bins.
                        if (startTime <= sampleStartTime && sampleStartTime < endTime && blob == null) {
                            writeLog(context, "binning hr data is null")
                            val heartRate = c.getInt(c.getColumnIndex("heart_rate"))
                            hrList.add(HeartRateData(sampleStartTime, sampleEndTime, heartRate))
                        }
                        if (blob != null) {
                            try {
                                val binningList =
                                    HealthDataUtil.getStructuredDataList(blob, BinningHRData::class.java)
                                if (binningList.isEmpty()) {
                                    writeLog(context, "no binning hr data")
                                    // Moves on to the next record. The finally below still closes
                                    // the cursor once the loop ends.
                                    continue
                                }
                                writeLog(context, "sh binning data #${binningList.size}")
                                for (data in binningList) {
                                    val binStartTime = data.start_time
                                    val binEndTime = data.end_time
                                    val heartRate = data.heart_rate
                                    // Bins are filtered one by one against the same half-open
                                    // range. Bins with a rate of 0 or less are dropped.
                                    if (startTime <= binStartTime && binStartTime < endTime && heartRate > 0.0f) {
                                        hrList.add(HeartRateData(binStartTime, binEndTime, heartRate.toInt()))
                                    }
                                }
                            } catch (e: OutOfMemoryError) {
                                writeLog(context,
                                    "out of memory error while reading binning hr data from Samsung Health")
                            } catch (e: Exception) {
                                writeLog(context, "exception with hr binning data: ${getExceptionDetails(e)}")
                            }
                        }
                    }
                }
            } finally {
                c?.close()
            }
        } catch (e: Exception) {
            writeLog(context, "exception while reading hr from sh: $e")
        }
        if (hrList.isNotEmpty()) {
            // Bins from overlapping records can interleave, so the merged list is sorted again by
            // timestamp.
            hrList.sortBy { it.timestamp }
        }
        writeLog(context, "sh hr to be synced #${hrList.size}")
        return hrList
    }


    /**
     * Returns the shared instance itself, so changes to it affect every log line written here.
     */
    fun getDateFormat(): DateFormat {
        return dateFormat
    }

    fun readOxygenSaturations(
        context: Context, store: HealthDataStore?, startTime: Long, endTime: Long
    ): List<IntervalRecord> {
        // read the the data points from the given start/end time which have been added by other
        // applications than HealthSync
        val healthDataResolver = HealthDataResolver(store, null)

        val startTimeCondition = Filter.greaterThanEquals("start_time", startTime)
        // The end here is inclusive, unlike the half-open ranges used for exercises and heart
        // rates.
        val endTimeCondition = Filter.lessThanEquals("start_time", endTime)
        val packageCondition = Filter.not(Filter.eq("pkg_name", "nl.tornebex.healthsync"))
        val startEndPackageCondition = Filter.and(startTimeCondition, endTimeCondition, packageCondition)
        val osList = mutableListOf<IntervalRecord>()

        val readRequest =
            ReadRequest.Builder()
                .setDataType("com.samsung.health.oxygen_saturation")
                .setProperties(
                    arrayOf(
                        "deviceuuid",
                        "start_time",
                        "time_offset",
                        "pkg_name",
                        "spo2",
                        "heart_rate"
                    )
                )
                .setFilter(startEndPackageCondition)
                .setSort("start_time", SortOrder.ASC)
                .build()
        var c: Cursor? = null
        try {
            val result: ReadResult = healthDataResolver.read(readRequest).await()
            try {
                c = result.resultCursor
                if (c == null) {
                    writeLog(context, "os cursor is null")
                } else {
                    writeLog(context,"os cursor number of elements: ${c.count}")
                }
                if (c != null) {
                    while (c!!.moveToNext()) {
                        val sourcePackageName = c.getString(c.getColumnIndex("pkg_name"))
                        // Rows written by this app are checked again, in addition to the query
                        // filter.
                        if (sourcePackageName != "nl.tornebex.healthsync") {
                            val sampleStartTimeTemp = c.getLong(c.getColumnIndex("start_time"))
                            val spo2 = c.getFloat(c.getColumnIndex("spo2"))
                            val hr = c.getFloat(c.getColumnIndex("heart_rate"))
                            // Each reading is stored as a 1000 ms interval starting at its
                            // timestamp. The heart rate is truncated to an int.
                            val os = IntervalRecord(sampleStartTimeTemp, sampleStartTimeTemp+1000L, spo2, hr.toInt())
                            osList.add(os)
                        }
                    }
                }
            } finally {
                if (c != null) {
                    c.close()
                }
            }
        } catch (e: Exception) {
            writeLog(context, "exception while reading sh os: $e")
        }
        return osList
    }

    fun insertNutritionValues(
        context: Context,
        store: HealthDataStore?,
        startTime: Long,
        name: String?,
        mealType: Int,
        foodDescription: NutritionRecord
    ): Boolean {
        val healthDataResolver = HealthDataResolver(store, null)
        val insertRequest = InsertRequest.Builder()
            .setDataType("com.samsung.health.nutrition").build()
        // A null name falls back to the localized unknown-food title, so the record always has a
        // title.
        val mName = name ?: context.getString(R.string.unknown_food_info_name)
        val healthData = HealthData()
        // The offset is computed at startTime for the same reason as in the glucose insert.
        val timeOffset = TimeZone.getDefault().getOffset(startTime).toLong()
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val mDeviceUuid = prefs.getString(context.getString(R.string.sh_local_device_uuid), null)
        healthData.setSourceDevice(mDeviceUuid)
        healthData.putString("title", mName)
        healthData.putInt("meal_type", mealType)
        healthData.putLong("start_time", startTime)
        healthData.putLong("time_offset", timeOffset)
        healthData.putFloat("calorie", foodDescription.calories)
        healthData.putFloat("total_fat", foodDescription.fat)
        healthData.putFloat("saturated_fat", foodDescription.saturatedFat)
        healthData.putFloat("polysaturated_fat",
            foodDescription.polyUnsaturatedFat)
        healthData.putFloat("monosaturated_fat",
            foodDescription.monoUnsaturatedFat)
        healthData.putFloat("trans_fat", foodDescription.transFat)
        healthData.putFloat("carbohydrate", foodDescription.carbohydrates)
        healthData.putFloat("dietary_fiber", foodDescription.fiber)
        healthData.putFloat("sugar", foodDescription.sugar)
        healthData.putFloat("protein", foodDescription.protein)
        healthData.putFloat("cholesterol", foodDescription.cholesterol)
        healthData.putFloat("sodium", foodDescription.sodium)
        healthData.putFloat("potassium", foodDescription.potassium)
        healthData.putFloat("vitamin_a", foodDescription.vitaminA)
        healthData.putFloat("vitamin_c", foodDescription.vitaminC)
        healthData.putFloat("calcium", foodDescription.calcium)
        healthData.putFloat("iron", foodDescription.iron)
        insertRequest.addHealthData(healthData)
        try {
            val insertResult = healthDataResolver.insert(insertRequest).await()
            if (insertResult.status == HealthResultHolder.BaseResult.STATUS_SUCCESSFUL) {
                writeDebugLog(context, "store nutrition to S Health, start: ${dateFormat.format(startTime)}")
                return true
            } else {
                writeLog(context,"error store nutrition to S Health, status: ${insertResult.status} " +
                            "start: ${dateFormat.format(startTime)}"
                )
                return false
            }
        } catch (e: Exception) {
            writeLog(context,"exception when storing nutrition to s health: $e")
            return false
        }
    }

    fun insertHeartRates(context: Context, store: HealthDataStore?, hrList: List<HeartRateData>?):
            Boolean {

        val resolver: HealthDataResolver = HealthDataResolver(store, null)
        var prevHR: HealthData? = null
        var lastPutTimestamp: Long = 0
        val hrEntryList = ArrayList<HealthData>()
        val resultData = ArrayList<HealthData>()

        // keep at most one heart rate per 3 minutes
        for (i in 0..<hrList!!.size) {
            val hr = createHeartRateData(context, hrList[i].timestamp, hrList[i].bpm.toFloat())
            if (prevHR == null) {
                prevHR = hr
                lastPutTimestamp = hrList[i].timestamp
                resultData.add(prevHR)
            } else {
                // A record is kept only if it is at least 180000 ms (3 minutes) after the last
                // kept one, not the last one seen. Readings at 0, 2, 4 and 5 minutes keep 0 and 4.
                // Input is expected in time order.
                if (hrList[i].timestamp <  lastPutTimestamp + 180000)
                    continue
                prevHR = hr
                resultData.add(prevHR)
                lastPutTimestamp = hrList[i].timestamp
            }
        }

        // insert data, max 500 HR records per request
        val totalDataCount = resultData.size
        var index = 0
        var interval = 500
        var cont = true
        if (interval > totalDataCount) {
            interval = totalDataCount
        }
        // With an empty list no request is sent, and the method still returns true.
        if (0 >= interval) {
            cont = false
        }
        while (cont) {

            val request: InsertRequest =
                InsertRequest.Builder().setDataType("com.samsung.health.heart_rate").build()
            // subList takes an end index, not a length, so interval is the exclusive end of the
            // batch. With 1200 kept records the batches are [0,500), [500,1000) and [1000,1200).
            val inputData: List<HealthData> = resultData.subList(index, interval)
            request.addHealthData(inputData)
            try {
                val result = resolver.insert(request).await()
                if (result.status == HealthResultHolder.BaseResult.STATUS_SUCCESSFUL) {
                    writeLog(context, "stored hr history to S Health, index: $interval count: ${result.count}")
                    // Stops after the batch that reaches totalDataCount. A later failure returns
                    // false, but batches already inserted stay in Samsung Health.
                    cont = interval < totalDataCount
                    if (cont) {
                        index = interval
                        interval += 500
                        if (interval > totalDataCount) {
                            interval = totalDataCount
                        }
                    }
                } else {
                    writeLog(context, "error when storing hr history to S Health: $result")
                    return false
                }
            } catch (e: Exception) {
                writeLog(context, "exception when storing hr to s health: $e")
                return false
            }
        }
        return true
    }

    /**
     * Retrieve missing permissions for queried data
     */
    fun getMissingPermissions(context: Context, store: HealthDataStore?, permKeySet: Set<PermissionKey>?) : Set<PermissionKey> {

        // The set is also empty when store is null or the check throws, so an empty result does
        // not prove that all permissions were granted.
        val missingPermissions : MutableSet<PermissionKey> = HashSet()

        if (store == null) {
            Utilities.log(context,"store is null when invoking get SH missing permissions")
            return missingPermissions
        }
        val pmsManager = HealthPermissionManager(store)
        try {
            val resultMap = pmsManager.isPermissionAcquired(permKeySet)
            // Only keys whose value is false are collected.
            for ((key, value) in resultMap) {
                if (!value) {
                    missingPermissions.add(key)
                }
            }
        } catch (e: Exception) {
            Utilities.log(context,"exception when invoking get SH missing permissions: $e")
        }
        return missingPermissions
    }

    fun readSleepSessions(context: Context, store: HealthDataStore, start: Long, end: Long) : List<SleepSession> {

        val sleepSessions: MutableList<SleepSession> = ArrayList<SleepSession>()
        var sleepCursor: Cursor? = null
        val resolver = HealthDataResolver(store, null)

        var filter : Filter
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        // When the preference is off, records written by this app's package are excluded, so data
        // it stored earlier is not read back as source data.
        if (sharedPrefs.getBoolean(context.getString(R.string.pref_allow_synced_sh_data_key), false)) {
            // read ALL data so synced data as well!
            filter = Filter.and(Filter.greaterThanEquals("start_time", start),
                Filter.lessThan("start_time", end))
        }
        else {
            // read only non-synced data
            filter = Filter.and(Filter.greaterThanEquals("start_time", start),
                Filter.lessThan("start_time", end),
                Filter.not(Filter.eq("pkg_name", "nl.tornebex.healthsync")))
        }

        // Build Read Request
        val builder = HealthDataResolver.ReadRequest.Builder()
        val request = builder.setDataType("com.samsung.health.sleep")
            .setProperties(arrayOf("start_time", "end_time", "time_offset", "datauuid"))
            .setFilter(filter)
            .setSort("start_time", HealthDataResolver.SortOrder.ASC)
            .build()

        try {
            // await waits synchronously for the read to finish before the cursor is used.
            val sleepResult = resolver.read(request).await()
            try {
                if (sleepResult == null) {
                    Utilities.log(context, "getSleepDataWithStartInPeriod - result sleep is null")
                }

                sleepCursor = sleepResult.resultCursor
                if (sleepCursor == null) {
                    Utilities.log(context, "getSleepDataWithStartInPeriod - sleep cursor is null")
                } else {
                    Utilities.log(context, "getSleepDataWithStartInPeriod - sleep cursor #: " + sleepCursor.getCount())
                }
                if (sleepCursor != null) {
                    while (sleepCursor.moveToNext()) {
                        val sleepBegin  : Long = sleepCursor.getLong(sleepCursor.getColumnIndex("start_time"))
                        val sleepEnd : Long = sleepCursor.getLong(sleepCursor.getColumnIndex("end_time"))
                        val sleepStageUuid : String = sleepCursor.getString(sleepCursor.getColumnIndex("datauuid"))
                        // Each session triggers one extra read for its stages, so n sessions cost
                        // n + 1 queries.
                        val stages = readSleepStages(context,store, sleepStageUuid)
                        val s = SleepSession(sleepBegin, sleepEnd)
                        s.sleepStages = stages
                        sleepSessions.add(s)
                    }
                }
            } catch (e: RuntimeException) {
                Utilities.log(context, "exception sleep 2: $e")
            } finally {
                // The cursor is closed in finally, so it is released even when reading a row
                // throws.
                sleepCursor?.close()
            }
        } catch (e: Exception) {
            Utilities.log(context, "exception while reading SH sleep: $e")
        }
        // On an exception, the sessions collected up to that point are still returned.
        return sleepSessions
    }

    /*
     * Stores an oxygen saturation (SpO2) reading to S Health. The stored reading
     * ends 1000 millis after its start time.
     */
    fun storeOxygenSaturation(
        context: Context,
        store: HealthDataStore?,
        start: Long,
        end: Long,
        oxygenSat: Float,
        heartRate: Int
    ) : Boolean  {
        var success = false
        val resolver = HealthDataResolver(store, null)

        // Build data map and insert it into the request
        val oxygenRequest : HealthDataResolver.InsertRequest = HealthDataResolver.InsertRequest.Builder().setDataType("com.samsung.health.oxygen_saturation").build()
        val oxygenData: HealthData  = HealthData()

        // The offset is the one in effect at start, DST included.
        val offsetMillis = TimeZone.getDefault().getOffset(start).toLong()
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val sDeviceUuid = sharedPrefs.getString(context.getString(R.string.sh_local_device_uuid), null)
        oxygenData.setSourceDevice(sDeviceUuid)
        oxygenData.putFloat("spo2", oxygenSat)
        // Heart rate is stored only when it is in 1..299; otherwise the reading is stored without
        // it.
        if ((heartRate > 0) && (heartRate < 300)) {
            oxygenData.putFloat("heart_rate", heartRate.toFloat())
        }
        oxygenData.putLong("start_time", start)
        oxygenData.putLong("end_time", start + 1000)
        oxygenData.putLong("time_offset", offsetMillis)

        oxygenRequest.addHealthData(oxygenData)

        try {
            val insertResult = resolver.insert(oxygenRequest).await()
            // Only status 1 counts as success; any other status is logged and false is returned.
            if (insertResult.status == 1) {
                success = true
            } else {
                Utilities.log(
                    context,
                    "error store os to SH, start: " +
                            dateFormat.format(start) + " os: " + oxygenSat)
            }
        } catch (e: Exception) {
            Utilities.log(context,"exception when storing os to SH: $e")
        }
        return success
    }

    /*
     * This function reads all existing sleep sessions with the corresponding sleep
     * stages from S Health.
     */
    fun readSleepPeriodsWithStages(context: Context, store: HealthDataStore?, start: Long, end: Long) : List<SleepSession> {

        val sleepSessions: MutableList<SleepSession> = ArrayList<SleepSession>()

        var sleepCursor : Cursor? = null
        val resolver = HealthDataResolver(store, null)
        var filter : Filter
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        if (sharedPrefs.getBoolean(context.getString(R.string.pref_allow_synced_sh_data_key), false)) {
            // read ALL data so synced data as well!
            filter = Filter.and(
                Filter.greaterThanEquals("start_time", start),
                Filter.lessThanEquals("end_time", end)
            )
        }
        else {
            // read only non-synced data
            filter = Filter.and(
                Filter.greaterThanEquals("start_time", start),
                Filter.lessThanEquals("end_time", end),
                Filter.not(Filter.eq("pkg_name", "nl.tornebex.healthsync"))
            )
        }

        val builder = HealthDataResolver.ReadRequest.Builder()
        val request = builder.setDataType(
            "com.samsung.health.sleep"
        )
            .setProperties(
                arrayOf<String>(
                    "start_time",
                    "end_time",
                    "create_time",
                    "update_time",
                    "time_offset",
                    "datauuid"
                )
            )
            .setFilter(filter)
            .setSort(
                "start_time",
                HealthDataResolver.SortOrder.ASC
            )
            .build()

        try {
            val sleepResult = resolver.read(request).await()
            try {
                if (sleepResult == null) {
                    Utilities.log(context, "getSleepPeriodsWithStages -result sleep is null")
                }

                sleepCursor = sleepResult.resultCursor
                if (sleepCursor == null) {
                    Utilities.log(context, "getSleepPeriodsWithStages - sleep cursor is null")
                } else {
                    Utilities.log(
                        context,
                        "getSleepPeriodsWithStages - sleep cursor #: " + sleepCursor.getCount()
                    )
                }
                if (sleepCursor != null) {
                    while (sleepCursor.moveToNext()) {
                        val sleepBegin: Long = sleepCursor.getLong(sleepCursor.getColumnIndex("start_time"))
                        val sleepEnd: Long = sleepCursor.getLong(sleepCursor.getColumnIndex("end_time"))
                        val sleepCreate: Long = sleepCursor.getLong(sleepCursor.getColumnIndex("create_time"))
                        val sleepUpdate: Long = sleepCursor.getLong(sleepCursor.getColumnIndex("update_time"))
                        val sleepStageUuid: String = sleepCursor.getString(sleepCursor.getColumnIndex("datauuid"))
                        val stages = readSleepStages(context, store, sleepStageUuid)
                        val s = SleepSession(sleepBegin, sleepEnd)
                        // The session's create_time is used as sleep onset and update_time as wake
                        // time, and datauuid is kept as the source.
                        s.sleepOnset = sleepCreate
                        s.wakeTime = sleepUpdate
                        s.source = sleepStageUuid
                        s.sleepStages = stages
                        sleepSessions.add(s)
                    }
                }
            } catch (e: RuntimeException) {
                Utilities.log(context, "exception sleep 2: $e")
            } finally {
                sleepCursor?.close()
            }
        } catch (e: Exception) {
            Utilities.log(context, "exception while reading SH sleep: $e")
        }
        return sleepSessions
    }

    /*
     * This function stores the passed sleep stage data to S Health.
     */
    fun storeSleepStage(context: Context, store: HealthDataStore?, sleepUuid: String?, sleepStage: SleepStage) : Long {
        // Storage failures of this call are always written with addToBasalLog set to true.
        return insertSleepStage(context, store, sleepStage.startTime,sleepStage.endTime, sleepStage.stageValue, sleepUuid, true)
    }

    /*
     * This function reads the sleep stages for the corresponding sleep session UUID
     * from S Health.
     */
    fun readSleepStages(context: Context, store: HealthDataStore?, sleepUUID: String) : MutableList<SleepStage> {

        val sleepStages: MutableList<SleepStage> = ArrayList<SleepStage>()
        val resolver = HealthDataResolver(store, null)
        // Stages are linked to their session by sleep_id, which holds the session's datauuid.
        val filter = Filter.eq("sleep_id", sleepUUID)
        val builder = HealthDataResolver.ReadRequest.Builder()
        val request = builder.setDataType("com.samsung.health.sleep_stage")
            .setProperties(arrayOf<String>("start_time", "end_time", "time_offset", "sleep_id", "stage"))
            .setFilter(filter)
            .setSort("start_time", HealthDataResolver.SortOrder.ASC)
            .build()

        try {
            val result = resolver.read(request).await()
            if (result != null) {
                val stageCursor = result.resultCursor
                if (stageCursor == null) {
                    Utilities.log(context,"error: sleep stage cursor for sleep period $sleepUUID is null")
                } else {
                    while (stageCursor.moveToNext()) {
                        val sleepBegin = stageCursor.getLong(stageCursor.getColumnIndex("start_time"))
                        val sleepEnd = stageCursor.getLong(stageCursor.getColumnIndex("end_time"))
                        val sleepStageOrd = stageCursor.getInt(stageCursor.getColumnIndex("stage"))
                        val sleepStage = toSleepStageName(sleepStageOrd)
                        val seStage = SleepStage(sleepBegin, sleepEnd, sleepStage)
                        sleepStages.add(seStage)
                    }
                }
            }
        } catch (e: Exception) {
            Utilities.log(context, "exception while reading S Health sleep stages: $e")
        }
        // On a null result, a null cursor or an exception, the list is returned empty or with the
        // stages read so far.
        return sleepStages
    }

    /*
     * This function inserts a sleep stage
     */
    fun insertSleepStage(context: Context, store: HealthDataStore?, start: Long, end: Long, stage: Int, sleepId: String?, addToBasalLog: Boolean) : Long {

        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val correctSleepDst = sharedPrefs.getBoolean(context.getString(R.string.pref_sleep_shift_dst_key), false)

        try {
            val resolver = HealthDataResolver(store, null)

            // Build Insert Request
            val insertRequest = HealthDataResolver.InsertRequest.Builder()
                .setDataType("com.samsung.health.sleep_stage").build()

            val deviceManager = HealthDeviceManager(store)
            val localDevice = deviceManager.localDevice
            val localDeviceUuid = localDevice.uuid

            // Build data map and insert it into the request
            val sleepStageData = HealthData()
            var offsetMillis = TimeZone.getDefault().getOffset(start).toLong()
            val calendar = Calendar.getInstance()
            // Calendar.getInstance uses the default time zone, the same zone getOffset uses above,
            // so both values refer to the same instant and zone.
            calendar.setTimeInMillis(start)
            // we need the DST offset value corresponding to the sleep start date/time
            val dstOffset = calendar.get(Calendar.DST_OFFSET).toLong()

            val nativeOffset = TimeZone.getDefault().rawOffset
            val dstSaving = TimeZone.getDefault().dstSavings

            val sDeviceUuid = sharedPrefs.getString(context.getString(R.string.sh_local_device_uuid), null)
            sleepStageData.setSourceDevice(sDeviceUuid)
            sleepStageData.putLong("start_time", start)
            sleepStageData.putLong("end_time", end)
            sleepStageData.putString("sleep_id", sleepId)
            sleepStageData.putInt("stage", stage)
            if (correctSleepDst) {
                // With the preference on, the stored offset keeps the DST shift, e.g. 7_200_000
                // for a UTC+1 zone in summer.
                sleepStageData.putLong("time_offset", offsetMillis)
            }
            else {
                // getOffset includes the DST shift in effect at start, and DST_OFFSET is that same
                // shift, so this stores the raw zone offset. For a UTC+1 zone in summer: 7_200_000
                // - 3_600_000 = 3_600_000.
                sleepStageData.putLong("time_offset", offsetMillis - dstOffset)
            }

            insertRequest.addHealthData(sleepStageData)
            val insertResult = resolver.insert(insertRequest).await()
            if (insertResult.status == 1) {
                // A successful insert returns the stage's end time; 0 means the insert failed or
                // threw.
                return end
            } else {
                Utilities.logWithFlag(
                    context, addToBasalLog,
                    "error while storing sleep stage to S Health, start: " +
                            dateFormat.format(start) + " end: " + dateFormat.format(end) + " stage: " + stage
                )
            }
        } catch (e: Exception) {
            Utilities.logWithFlag(context, addToBasalLog,"exception when storing sleep stage to s health: $e")
        }
        return 0
    }

    /*
     * This function reads the step (activity) data from S Health together with the
     * distance and calorie values, and adds the distance and calorie values from
     * Exercise records.
     */
    fun readStepData(context: Context, store: HealthDataStore?, start: Long, end: Long) : SleepData<List<StepRecord>, List<SourcedMeasurement2>, List<SourcedReading>> {

        val stepRecords: MutableList<StepRecord> = ArrayList()
        val calorieRecords: MutableList<SourcedReading> = ArrayList()
        val distanceRecords: MutableList<SourcedMeasurement2> = ArrayList()


        // periods starting before the threshold time are read from the detailed step trend
        if (Utilities.getThresholdTime(25) > start) {
            val stepSet = getDailyStepTrend(context, store, start)
            stepRecords.addAll(stepSet.first)
            distanceRecords.addAll(stepSet.second)
            calorieRecords.addAll(stepSet.third)
        }
        else {

            val resolver = HealthDataResolver(store, null)
            // Records written by this app's own package are always excluded here, regardless of
            // the synced-data preference.
            var filter = Filter.and(
                Filter.greaterThanEquals("start_time", start),
                Filter.lessThan("start_time", end),
                Filter.not(Filter.eq("pkg_name", "nl.tornebex.healthsync"))
            )
            val builder = HealthDataResolver.ReadRequest.Builder()
            val request: HealthDataResolver.ReadRequest = builder.setDataType("com.samsung.health.step_count")
                .setProperties(arrayOf<String>("start_time", "end_time", "time_offset", "distance", "calorie", "count"))
                .setFilter(filter)
                .setSort("start_time", HealthDataResolver.SortOrder.ASC)
                .build()
            try {
                val readResult = resolver.read(request).await()
                var stepCursor: Cursor? = null
                try {
                    stepCursor = readResult.resultCursor
                    if (stepCursor != null) {
                        Utilities.log(
                            context,
                            "steps listener cursor is not null, number of elements: " + stepCursor.count
                        )
                    } else {
                        Utilities.log(context, "cursor == null")
                    }
                    // moveToFirst returns false on an empty cursor, so no records are added and
                    // the lists stay empty.
                    if (stepCursor != null && stepCursor.moveToFirst()) {
                        var firstStartTime =
                            stepCursor.getLong(stepCursor.getColumnIndex("start_time"))
                        var firstStepCount =
                            stepCursor.getInt(stepCursor.getColumnIndex("count"))
                        var firstCalorie =
                            stepCursor.getFloat(stepCursor.getColumnIndex("calorie"))
                        var firstDistance =
                            stepCursor.getFloat(stepCursor.getColumnIndex("distance"))
                        var minuteEnd = firstStartTime
                        // Grouping relies on the ascending start_time sort of the request;
                        // unsorted rows would split one minute into several records.
                        while (stepCursor.moveToNext()) {
                            val timeStamp =
                                stepCursor.getLong(stepCursor.getColumnIndex("start_time"))
                            val stepCount =
                                stepCursor.getInt(stepCursor.getColumnIndex("count"))
                            val calorie =
                                stepCursor.getFloat(stepCursor.getColumnIndex("calorie"))
                            val distance =
                                stepCursor.getFloat(stepCursor.getColumnIndex("distance"))
                            // Rows are merged per whole minute, because toMinutes truncates: start
                            // times 60_000 and 119_999 both fall in minute 1. Within a minute only
                            // the row with the highest count is kept, along with its own calorie
                            // and distance; on a tie the earlier row stays.
                            if (MILLISECONDS.toMinutes(firstStartTime) == MILLISECONDS.toMinutes(
                                    timeStamp
                                )
                            ) {
                                // max 1 record per minute -> take the higher value of current step value and new one
                                val maxSteps = max(firstStepCount, stepCount)
                                if (maxSteps > firstStepCount) {
                                    firstStepCount = maxSteps
                                    firstCalorie = calorie
                                    firstDistance = distance
                                }
                                // Nothing is emitted here; the merged minute stays pending until a
                                // row from a later minute arrives or the cursor ends.
                                continue
                            } else {
                                // The end time is estimated as one second per step. For example,
                                // 90 steps starting at 10:00:00 give an end of 10:01:30.
                                minuteEnd =
                                    firstStartTime + firstStepCount * 1000 // step count times 1000 millis
                                // The end is clipped to one millisecond before the next row's
                                // start so consecutive records never overlap. With the next row at
                                // 10:01:00, the record above ends at 10:00:59.999.
                                if (minuteEnd > timeStamp - 1) {
                                    minuteEnd = timeStamp - 1
                                }
                                stepRecords.add(
                                    StepRecord(
                                        firstStartTime,
                                        minuteEnd,
                                        firstStepCount
                                    )
                                )
                                calorieRecords.add(
                                    SourcedReading(
                                        firstStartTime,
                                        minuteEnd,
                                        firstCalorie
                                    )
                                )
                                distanceRecords.add(
                                    SourcedMeasurement2(
                                        firstStartTime,
                                        minuteEnd,
                                        firstDistance
                                    )
                                )
                                // The current row becomes the new pending record; it is only
                                // emitted when the minute changes or after the loop.
                                firstStepCount = stepCount
                                firstStartTime = timeStamp
                                firstCalorie = calorie
                                firstDistance = distance
                            }
                        }

                        //get last entry
                        minuteEnd =
                            firstStartTime + firstStepCount * 1000 // step count times 1000 millis
                        // The last pending record has no following row, so it is clipped to the
                        // end of the requested period instead.
                        if (minuteEnd > end) {
                            minuteEnd = end
                        }
                        stepRecords.add(StepRecord(firstStartTime, minuteEnd, firstStepCount))
                        calorieRecords.add(
                            SourcedReading(
                                firstStartTime,
                                minuteEnd,
                                firstCalorie
                            )
                        )
                        distanceRecords.add(
                            SourcedMeasurement2(
                                firstStartTime,
                                minuteEnd,
                                firstDistance
                            )
                        )
                    }
                } catch (e: Exception) {
                    Utilities.log(context, "exception occurred while reading steps: $e")
                } finally {
                    stepCursor?.close()
                }
            } catch (e: Exception) {
                Utilities.log(context, "exception while reading SH steps: $e")
            }
        }

        // we have now to add data from Exercise records
        val exerciseList = readExerciseSummaries(context, store, start, end)

        // add the distance records from the exercise list
        distanceRecords.removeAll { distanceOverlapsActivity(exerciseList, it) }
        for (i in exerciseList) {
            // Only positive exercise values are added; an exercise with 0 leaves its period
            // without a distance record.
            if (i.distance > 0) {
                distanceRecords.add(SourcedMeasurement2(i.startTime, i.endTime, i.distance))
            }
        }
        // Exercise entries are appended after the time-ordered step entries, so the list is
        // re-sorted.
        if (distanceRecords.size > 1) {
            distanceRecords.sortWith(SampleValueComparator())
        }

        // we have also to add total calories from Exercise records
        calorieRecords.removeAll { caloriesOverlapsActivity(exerciseList, it) }
        for (i in exerciseList) {
            if (i.calories > 0) {
                calorieRecords.add(SourcedReading(i.startTime, i.endTime, i.calories))
            }
        }
        // Re-sorted because exercise entries were appended out of order.
        if (calorieRecords.size > 1) {
            calorieRecords.sortWith(RecordTimeComparator())
        }

        return SleepData(stepRecords, distanceRecords, calorieRecords)
    }

    /**
     * Short date with long time in English, so log lines look the same whatever the device locale.
     */
    private var sdf: DateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, Locale.ENGLISH)


    /**
     * Returns the latest end time among the periods actually stored, or 0 when the list is null or
     * empty or every period is skipped by shouldSyncSleep.
     */
    fun syncSleepPeriods(context: Context, sleepList: List<SleepPeriod>?, store: HealthDataStore?, addHR: Boolean, removeExisting: Boolean): Long {
        var endTimeLastAddedSleepPeriod = 0L
        Utilities.writeLog(context, "sync sleep to SH, sleep periods #" + (sleepList?.size ?: 0))
        if (sleepList != null) {
            for (sleepPeriod in sleepList) {
                val hr = sleepPeriod.stages
                val stages = sleepPeriod.sleepStages
                if (removeExisting) {
                    deleteSleepForPeriod(context, store, sleepPeriod.startTime, sleepPeriod.endTime)
                    // Heart rate is removed only when it will be re-added, which needs addHR and a
                    // non-empty stages list.
                    if (addHR && hr != null && hr.isNotEmpty()) {
                        deleteHeartRate(context, store, sleepPeriod.startTime, sleepPeriod.endTime)
                    }
                }
                // Removal above runs before this check, so with removeExisting a period that is
                // then skipped here still has its existing sleep, and its heart rate when addHR
                // applies, deleted.
                if (Utilities.shouldSyncSleep(context, sleepPeriod.startTime,sleepPeriod.endTime)) {
                    val sleepId = storeSleep(context, store, sleepPeriod.startTime, sleepPeriod.endTime)
                    if (stages != null && stages.isNotEmpty()) {
                        for (sleepStage in stages) {
                            // Each stage is linked to the sleep record just stored through
                            // sleepId.
                            insertSleepStage(
                                context,
                                store,
                                sleepStage.startTime,
                                sleepStage.endTime,
                                toSleepStageCode(sleepStage.level),
                                sleepId,
                                true
                            )
                        }
                    }
                    if (addHR && hr != null && hr.isNotEmpty()) {
                        insertHeartRates(context, store, hr)
                    }
                    if (endTimeLastAddedSleepPeriod < sleepPeriod.endTime) {
                        endTimeLastAddedSleepPeriod = sleepPeriod.endTime
                    }
                }
                else Utilities.writeLog(context, "sleep period not synced to SH, do not sync short sleep")
            }
        }
        return endTimeLastAddedSleepPeriod
    }

    fun readStepTrends(
        context: Context,
        store: HealthDataStore?,
        startTimeSleep: Long,
        endTimeSleep: Long
    ): SleepData<List<StepRecord>, List<SourcedMeasurement2>, List<SourcedReading>> {
        var listStepRecords = ArrayList<StepRecord>()
        var calories = ArrayList<SourcedReading>()
        var distances = ArrayList<SourcedMeasurement2>()

        // When Utilities.getReferenceTime(25) is later than the sleep start, only the
        // step_daily_trend row for that day is read; otherwise the raw step_count records of the
        // period are read and merged per minute.
        if (Utilities.getReferenceTime(25) > startTimeSleep) {
            Utilities.getDayStartTime(startTimeSleep)
            Utilities.getDayEndTime(endTimeSleep - 1L)

            // Combined below with the day_time match, so only trend rows with source_type -2 are
            // read.
            val fltHealthData = HealthDataResolver.Filter.eq("source_type", -2)
            Utilities.writeLog(
                context,
                "get daily trend steps for day: " + sdf.format(startTimeSleep)+" - "+sdf.format(endTimeSleep)
            )

            // get the day start time in UTC
            val daylyStepsEndTime = Instant.ofEpochMilli(startTimeSleep)
                .atZone(ZoneId.systemDefault())
            // The local calendar date of startTimeSleep is formatted and parsed again, then taken
            // as midnight UTC of that date. At 01:30 local time in UTC+2 (23:30 UTC the day
            // before), day_time is midnight UTC of the local date, not of the UTC date.
            val formatter = DateTimeFormatter.ofPattern("MM-dd-yyyy")
            val date = LocalDate.parse(daylyStepsEndTime.format(formatter), formatter)
            val endDateOfTrend = date.atStartOfDay().toInstant(ZoneOffset.UTC)
            val endTimeTrendMillis = endDateOfTrend.toEpochMilli()
            Utilities.writeLog(
                context,
                "sh get step data with sh end time (daily) for " + endDateOfTrend + " with time in millis " + endTimeTrendMillis
            )

            val filter = HealthDataResolver.Filter.and(
                HealthDataResolver.Filter.eq("day_time", endTimeTrendMillis),
                fltHealthData
            )

            val request =
                HealthDataResolver.ReadRequest.Builder()
                    .setDataType("com.samsung.shealth.step_daily_trend")
                    .setProperties(
                        arrayOf(
                            "count",
                            "day_time",
                            "distance"
                        )
                    )
                    .setSort("day_time", HealthDataResolver.SortOrder.ASC)
                    .setFilter(filter)
                    .build()
            try {
                val readResult = HealthDataResolver(store, null).read(request).await()
                val cursor = readResult.resultCursor
                Utilities.writeVerboseLog(
                    context,
                    "daily trend steps count number of elements: " + cursor.count
                )
                var oldEndTime = 0L
                var oldCount = 0
                while (cursor.moveToNext()) {
                    val count = cursor.getInt(cursor.getColumnIndex("count"))
                    val endTime = cursor.getLong(cursor.getColumnIndex("day_time"))
                    // A trend row is kept only when both its count and its day_time differ from
                    // the last kept row; a row that repeats either value is dropped.
                    if (oldCount != count && oldEndTime != endTime) {
                        listStepRecords.add(StepRecord(endTime, endTime, count))
                        oldEndTime = endTime
                        oldCount = count
                    }
                }
            } catch (e: Exception) {
                Utilities.writeLog(context, "Getting SH daily step trend fails." + e)
            }
        }
        else {
            // read steps

            val resolver = HealthDataResolver(store, null)
            val filter = HealthDataResolver.Filter.and(
                HealthDataResolver.Filter.greaterThanEquals(
                    "start_time",
                    startTimeSleep
                ),
                HealthDataResolver.Filter.lessThan(
                    "start_time",
                    endTimeSleep
                )
            )
            val request = HealthDataResolver.ReadRequest.Builder()
                .setDataType("com.samsung.health.step_count")
                .setProperties(
                    arrayOf(
                        "start_time",
                        "end_time",
                        "time_offset",
                        "distance",
                        "calorie",
                        "count"
                    )
                )
                .setFilter(filter)
                .setSort("start_time", HealthDataResolver.SortOrder.ASC)
                .build()
            try {
                val result = resolver.read(request).await()
                var cursor: Cursor? = null
                try {
                    cursor = result.resultCursor
                    if (cursor != null) {
                        Utilities.writeLog(
                            context,
                            "steps listener cursor is not null, number of elements: " + cursor.count
                        )
                    } else {
                        Utilities.writeLog(context, "cursor == null")
                    }
                    // moveToFirst seeds the first group; an empty cursor adds nothing to any list.
                    if (cursor != null && cursor.moveToFirst()) {
                        var startTime = cursor.getLong(cursor.getColumnIndex("start_time"))
                        var endTime = cursor.getLong(cursor.getColumnIndex("end_time"))
                        var count = cursor.getInt(cursor.getColumnIndex("count"))
                        var cal = cursor.getFloat(cursor.getColumnIndex("calorie"))
                        var dist = cursor.getFloat(cursor.getColumnIndex("distance"))

                        while (cursor.moveToNext()) {
                            val startTime1 =
                                cursor.getLong(cursor.getColumnIndex("start_time"))
                            val endTime1 =
                                cursor.getLong(cursor.getColumnIndex("end_time"))
                            val count1 =
                                cursor.getInt(cursor.getColumnIndex("count"))
                            val cal1 =
                                cursor.getFloat(cursor.getColumnIndex("calorie"))
                            val dist1 =
                                cursor.getFloat(cursor.getColumnIndex("distance"))
                            // Rows are grouped by the whole minute of the group's first
                            // start_time. The sort by start_time keeps a minute's rows next to
                            // each other. Rows at 10:00:05 with 40 steps and 10:00:40 with 55
                            // steps become one record of 55 steps with that row's calories and
                            // distance, but the first row's start and end times.
                            if ((startTime / 1000L / 60L) == (startTime1 / 1000L / 60L)) {
                                // only one record per minute:
                                // use largest step count value per minute
                                if (count < count1) {
                                    count = count1
                                    cal = cal1
                                    dist = dist1
                                }
                            } else {
                                // A new minute flushes the previous group into all three lists, so
                                // steps, calories and distances keep the same time ranges.
                                listStepRecords.add(StepRecord(startTime, endTime, count))
                                calories.add(
                                    SourcedReading(
                                        startTime,
                                        endTime,
                                        cal
                                    )
                                )
                                distances.add(
                                    SourcedMeasurement2(
                                        startTime,
                                        endTime,
                                        dist
                                    )
                                )
                                startTime = startTime1
                                endTime = endTime1
                                count = count1
                                cal = cal1
                                dist = dist1
                            }
                        }
                        // The last group is never flushed inside the loop, so it is added here.
                        listStepRecords.add(StepRecord(startTime, endTime, count))
                        calories.add(SourcedReading(startTime, endTime, cal))
                        distances.add(
                            SourcedMeasurement2(
                                startTime,
                                endTime,
                                dist
                            )
                        )
                    }
                } catch (e: java.lang.Exception) {
                    Utilities.writeLog(
                        context,
                        "exception occurred while reading SH with end time steps: $e"
                    )
                } finally {
                    // The cursor is closed whether reading succeeds or throws.
                    cursor?.close()
                }
            } catch (e: Exception) {
                Utilities.writeLog(
                    context,
                    "exception while reading SH with real end time steps: $e"
                )
            }
        }
        // add distances and calories of exercise sessions
        val exerciseStepCounts = readExerciseSummaries(context, store, startTimeSleep, endTimeSleep)
        // Distance samples that matchesSessionSamples ties to an exercise session are replaced by
        // that session's distance, which is added only when above zero.
        distances.removeAll { sample -> distanceOverlapsActivity(exerciseStepCounts, sample) }
        for (exercise in exerciseStepCounts){
            if (exercise.distance > 0.0F){
                distances.add(SourcedMeasurement2(exercise.startTime, exercise.endTime, exercise.distance.toFloat()))
            }
        }
        // Sorting is skipped for zero or one element, where order cannot change.
        if (distances.size > 1){
            distances.sortWith(RecordValueComparator())
        }

        // update calories:
        calories.removeAll { record -> caloriesOverlapsActivity(exerciseStepCounts, record) }
        // add calories for exercise
        for (exercise in exerciseStepCounts){
            // The session's fitFile value is added as its calories when above zero, after removing
            // the step-based readings that matchesSessionReadings ties to the session.
            if (exercise.calories > 0.0F){
                calories.add(SourcedReading(exercise.startTime, exercise.endTime, exercise.calories))
            }
        }
        if (calories.size > 1){
            calories.sortWith(LapTimeComparator())
        }
        val sleepData = SleepData(listStepRecords, distances, calories)
        return sleepData
    }

    fun storeWater(
        context: Context,
        healthDataStore: HealthDataStore?,
        startTime: Long,
        volume: Float
    ): Boolean {
        // insert water intake via Data SDK of Samsung
        val resolver = HealthDataResolver(healthDataStore, null)

        // Create water intake data map
        val request: HealthDataResolver.InsertRequest =
            HealthDataResolver.InsertRequest.Builder()
                .setDataType("com.samsung.health.water_intake").build()

        val data = HealthData()

        // get time zone offset
        val defaultTimeZone = TimeZone.getDefault()
        // Offset of the default zone at startTime in milliseconds, so daylight saving in force at
        // that moment is applied; UTC+2 gives 7200000.
        val offset = defaultTimeZone.getOffset(startTime).toLong()
        // The source device is the uuid saved in preferences under sh_local_device_uuid, or null
        // when none is saved.
        data.setSourceDevice(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.sh_local_device_uuid), null))
        data.putFloat("amount", volume)
        // Fixed at 250 whatever volume is given.
        data.putFloat("unit_amount", 250.0f) // actual unit amount value
        data.putLong("start_time", startTime)
        data.putLong("time_offset", offset)
        request.addHealthData(data)
        return try {
            val result = resolver.insert(request).await()
            // Only status 1 counts as stored; any other status or an exception returns false.
            if (result.status == 1) {
                Utilities.writeVerboseLog(
                    context,
                    "store water to S Health, start: " + sdf.format(startTime)
                )
                true
            } else {
                Utilities.writeLog(
                    context,
                    "error store water to S Health, start: " + sdf.format(startTime)
                )
                false
            }
        } catch (e: java.lang.Exception) {
            Utilities.writeLog(context, "exception when storing water to s health: $e")
            false
        }
    }

    /**
     * Stops inserting after the first failure and returns false; later items are not attempted. An
     * empty list returns true.
     */
    fun storeWaterRecords(context: Context, healthDataStore: HealthDataStore, dataList: List<SourcedMeasurement>): Boolean {
        var dataStored = true
        for (data in dataList) {
            if (dataStored) {
                if (!storeWater(context, healthDataStore, data.timestamp, data.value.toFloat()))
                    dataStored = false
            }
        }
        return dataStored
    }

    fun countSteps(
        context: Context,
        store: HealthDataStore?,
        startTime: Long,
        endTime: Long
    ): Int {
        var stepCount = 0
        val resolver = HealthDataResolver(store, null)
        // read steps for the period
        val filter = HealthDataResolver.Filter.greaterThanEquals("start_time", startTime)
        // The end bound is inclusive here, while readStepTrends excludes a record starting exactly
        // at endTimeSleep.
        val filters = arrayOf(HealthDataResolver.Filter.lessThanEquals("start_time", endTime))
        val request = HealthDataResolver.ReadRequest.Builder()
            .setDataType("com.samsung.health.step_count")
            .setProperties(arrayOf(
                "start_time",
                "end_time",
                "pkg_name",
                "time_offset",
                "count"
            ))
            .setFilter(HealthDataResolver.Filter.and(filter, *filters))
            .setSort("start_time", HealthDataResolver.SortOrder.ASC)
            .build()
        try {
            val result = resolver.read(request).await()
            var cursor: Cursor? = null
            try {
                cursor = result.resultCursor
                if (cursor != null) {
                    Utilities.writeLog(context, "steps listener cursor is not null, number of elements: " + cursor.count)
                } else {
                    Utilities.writeLog(context, "cursor == null")
                }
                if (cursor != null && cursor.moveToFirst()) {
                    var oldStartTime: Long = cursor.getLong(cursor.getColumnIndex("start_time"))
                    var oldCount = cursor.getInt(cursor.getColumnIndex("count"))

                    while(cursor.moveToNext()) {
                        val startTime = cursor.getLong(cursor.getColumnIndex("start_time"))
                        val count = cursor.getInt(cursor.getColumnIndex("count"))

                        //Check if records are in the same minute so only one record / minute
                        if((oldStartTime / 1000L / 60L) == (startTime /1000L / 60L)){
                            //use largest step count value per minute
                            if (oldCount < count){
                                oldCount = count
                            }
                        } else {
                            // only when startTime in different minute count the previous steps block
                            stepCount += oldCount
                            oldStartTime = startTime
                            oldCount = count
                        }
                    }
                    // add last block
                    stepCount += oldCount
                }
            } catch (e: Exception) {
                // A failure part way through returns the steps summed so far; a failed read
                // returns 0.
                Utilities.writeLog(context, "exception occurred while counting steps: $e")
            } finally {
                cursor?.close()
            }
        } catch (e: Exception) {
            Utilities.writeLog(context, "exception while reading S Health: $e")
        }
        return stepCount
    }

    // count the number of steps for the period
    fun getStepCount(context: Context, store: HealthDataStore?, startTime: Long, endTime: Long): Int{
        return countSteps(context, store,  startTime, endTime)
    }

    fun storeBodyComposition(
        context: Context,
        healthDataStore: HealthDataStore?,
        startTime: Long,
        weight: Float,
        bodyFat: Float,
        boneMass: Float,
        muscleRatio: Float,
        skeletalMuscle: Float,
        visceralFat: Float,
        bodyWater: Float,
        bmr: Int,
        height: Float
    ): Boolean {
        // insert weight via Data SDK of Samsung
        val resolver = HealthDataResolver(healthDataStore, null)

        // Create weight data map
        val request: HealthDataResolver.InsertRequest =
            HealthDataResolver.InsertRequest.Builder()
                .setDataType("com.samsung.health.weight").build()

        val data = HealthData()

        // get time zone offset
        val defaultTimeZone = TimeZone.getDefault()
        val offset = defaultTimeZone.getOffset(startTime).toLong()
        data.setSourceDevice(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.sh_local_device_uuid), null))
        data.putFloat("weight", weight)
        if (bodyFat > 0) {
            data.putFloat("body_fat", bodyFat)
        }
        // Only the first positive value among muscleRatio, boneMass and skeletalMuscle picks a
        // branch.
        if (muscleRatio > 0){
            data.putFloat("skeletal_muscle", muscleRatio)
        }
        else if (boneMass > 0){
            data.putFloat("skeletal_muscle_mass", muscleRatio*weight/100)
        }
        else if (skeletalMuscle > 0){
            data.putFloat("skeletal_muscle", skeletalMuscle)
            // Mass is derived from the percentage: 80 kg with 40 gives 32.
            data.putFloat("skeletal_muscle_mass", weight*skeletalMuscle/100)
        }
        // Written after the branch above, so a positive boneMass is the last value put for
        // skeletal_muscle_mass.
        if (boneMass > 0){
            data.putFloat("skeletal_muscle_mass", boneMass)
        }
        // A positive visceralFat is used as body_fat_mass directly; otherwise the mass is derived
        // from the percentage, so 80 kg at 25 gives 20.
        if (visceralFat > 0) {
            data.putFloat("body_fat_mass", visceralFat)
        } else if (bodyFat > 0 && weight > 0)
            data.putFloat("body_fat_mass", weight * bodyFat / 100)
        if (skeletalMuscle > 0){
            data.putFloat("muscle_mass", skeletalMuscle)
        }
        if (bodyWater > 0) {
            data.putFloat("total_body_water", bodyWater)
        }
        // Rates outside 100 to 10000 are left out instead of stored.
        if ((bmr >= 100) && (bmr < 10001)) {
            data.putInt("basal_metabolic_rate", bmr)
        }
        // Heights outside 20 to 300, both ends excluded, are left out.
        if ((height > 20) && (height < 300)) {
            data.putFloat("height", height)
        }
        data.putLong("start_time", startTime)
        data.putLong("time_offset", offset)
        request.addHealthData(data)
        return try {
            val result = resolver.insert(request).await()
            if (result.status == 1) {
                Utilities.writeVerboseLog(
                    context,
                    "store weight to SH, start: " + sdf.format(
                        startTime
                    )
                )
                true
            } else {
                Utilities.writeLog(
                    context,
                    "error store weight to SH, start: " + sdf.format(
                        startTime
                    )
                )
                false
            }
        } catch (e: java.lang.Exception) {
            Utilities.writeLog(context, "exception when storing weight to SH: $e")
            false
        }
    }

    /**
     * Read step, distance and calorie data from SH
     */
    fun readStepData(context: Context, store: HealthDataStore?, phoneDeviceIDs: ArrayList<String>,
                     startTime: Long, endTime: Long)
    : SleepData<List<StepRecord>, List<SourcedMeasurement2>, List<SourcedReading>> {
        // On the daily-trend path only stepData is filled, so distance and calories come back
        // empty.
        val stepData = ArrayList<StepRecord>()
        val kcalData = ArrayList<SourcedReading>()
        val distanceData = ArrayList<SourcedMeasurement2>()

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
                                    distanceData.add(SourcedMeasurement2(startTime, endTimeNoOverlap, distance))
                                }
                                if (calories > 0.0f) {
                                    kcalData.add(SourcedReading(startTime, endTimeNoOverlap, calories))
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
            storeBodyComposition(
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
        store: HealthDataStore?,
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
                                updateStepsInGoogleFit(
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
                        updateStepsInGoogleFit(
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
            SurvonSync.syncBloodPressureList(context, bpInfoList, "samsung_health", bAllowSyncFromOtherSources)
        }

        val latestTimeStampBp1 = BloodPressure.findLatestTimestamp(bpInfoList)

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
        val subSport: SubSport? = FitExporter.subSportFromCode(
            context, sportCode, indoor = addTrackPoints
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
            SurvonSync.syncBloodGlucoseList(context, bsDataList, "samsung_health", bAllowSyncFromOtherSources)
        }

        // sync to CoachWatts
                if (SyncSettings.hasSyncDestination(context, "blood_sugar_sync_direction", "CoachWatts")) {
            CoachWattsSync.postBloodGlucoses(context, bsDataList)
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
                            MessageWorker.messageTextKey to "SH excessive nutrition data: $nutritionCount"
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
                if (latestTimeStampSteps!!.compareTo(nextValue) < 0) {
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
                updateHuaweiDrive.exportDayBloodPressure(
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
                    updateWeekHuaweiDrive.exportWeekBloodPressure(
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
                    updateMonthHuaweiDrive.exportMonthBloodPressure(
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
        context: Context, store: HealthDataStore?, startSetting: String?, endSetting: String?,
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

    // Reads Samsung Health data and resyncs it to the other services.
    /**
     * Returns false without reading anything when listenerResetSteps is false. Otherwise success
     * means readExercisesAsync reported a positive last-synced time.
     */
    suspend fun resyncShExercise(context: Context, uuid: String?, localDeviceUUID: String?, type: String, healthDataStore: HealthDataStore, cycling: Boolean, functionalStrengthTraining: Boolean, multiSport: Boolean, traditionalStrengthTraining: Boolean, walking: Boolean, treadmill: Boolean, otherWorkout: Boolean, alpineSki: Boolean, backCountrySki: Boolean, elliptical: Boolean, smartCycle: Boolean, rowing: Boolean, others: Boolean, startTime: Long, endTime: Long, phoneDeviceIDs: ArrayList<String>, listenerResetSteps: Boolean, checkLastUpdateTime: Boolean): Boolean {
        if (listenerResetSteps) {
            val lastSyncedTime = readExercisesAsync(context, healthDataStore, uuid, localDeviceUUID, type,
                cycling, functionalStrengthTraining, multiSport, traditionalStrengthTraining, walking, treadmill,
                otherWorkout, alpineSki, backCountrySki, elliptical, smartCycle, rowing, others,
                startTime, endTime, checkLastUpdateTime, phoneDeviceIDs, true)
            if (lastSyncedTime > 0L) {
                Utilities.logMessage(context, "resync for SH exercise from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " succeeded")
            } else {
                Utilities.logMessage(context, "resync for SH exercise from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " failed")
            }
            return (lastSyncedTime > 0L)
        } else {
            return false
        }
    }

    /**
     * The nutrition result is discarded; this only runs syncNutrition when syncingEnabled is true.
     */
    suspend fun syncNutritionSuspend(context: Context, healthDataStore: HealthDataStore, startTime: Long, endTime: Long, syncingEnabled: Boolean): Unit {
        Unit.also {
            if (syncingEnabled) {
                SamsungHealthSync.syncNutritionToCoachWatts(context, healthDataStore, startTime, endTime)
            }
        }
    }

    /**
     * Returns the newest sample timestamp, or 0 when samples is null or empty. A non-null empty
     * list is still passed to insertHeartRateList. Sample order does not matter because the
     * maximum is tracked.
     */
    fun insertSamples(context: Context, samples: ArrayList<HeartRateData>?, healthDataStore: HealthDataStore?, sync: Boolean): Long {
        var lastUpdateTime: Long = 0L
        samples?.let {
            val healthDataList = ArrayList<HealthData>()
            for (sample in samples) {
                val data = createHeartRateData(context, sample.timestamp, sample.bpm.toFloat())
                healthDataList.add(data)
                if (sample.timestamp > lastUpdateTime) lastUpdateTime = sample.timestamp
            }

            SamsungHealthSync.insertHeartRateList(context, healthDataStore, healthDataList)
        }
        return lastUpdateTime
    }

    /**
     * uuid is used as the sample time in epoch millis. The record spans one second (end_time =
     * uuid + 1000).
     */
    fun createSpo2Data(context: Context, uuid: Long, oxygenSaturation: Float): HealthData {
        val healthData = HealthData()
        // The offset is taken at the sample instant, so daylight saving is applied per sample. For
        // example, a zone at UTC+2 on that date gives 7,200,000.
        val timeOffset = TimeZone.getDefault().getOffset(uuid)
        // The source device is whatever sh_local_device_uuid holds, which is null when the
        // preference was never set.
        healthData.setSourceDevice(PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.sh_local_device_uuid), null))
        healthData.putFloat("spo2", oxygenSaturation)
        healthData.putLong("start_time", uuid)
        healthData.putLong("end_time", uuid + 1000)
        healthData.putLong("time_offset", timeOffset.toLong())

        return healthData
    }

    /**
     * uuid and localDeviceUUID must be non-null when exercise, steps or weight is selected,
     * because `!!` throws otherwise. Sleep is skipped when either is null, and nutrition accepts
     * null.
     */
    fun resyncSelectedTypesToGf(context: Context, uuid: String?, localDeviceUUID: String?, healthDataStore: HealthDataStore?, startTime: Long, endTime: Long,
                             phoneDeviceIDs: ArrayList<String>, steps: Boolean, weight: Boolean, sleep: Boolean, exercise: Boolean,
                             nutrition: Boolean, water: Boolean): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Each selected type overwrites lastTime, so the Boolean result reflects only the last
        // type that ran (order: exercise, steps, weight, nutrition, water, sleep).
        var lastTime: Long = 0
        if (exercise) {
                val syncResult = DayRecordStore.resyncExercises(context, uuid!!, localDeviceUUID!!, healthDataStore, startTime, endTime,phoneDeviceIDs, true)
                lastTime = syncResult.lastTime
                if (lastTime > 0) {
                    Utilities.logMessage(context, "resync for exercise SH to F from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " succeeded")
                } else {
                    Utilities.logMessage(context, "resync for exercise SH to F from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " failed")
                }
        }
        if (steps) {
            // Cutoff used below to choose between the daily count and the ranged count for the
            // period.
            val lastStepUpdateTime = Instant.ofEpochMilli(Utilities.pastTimeMillis(25))
            val startTimeInstant = Instant.ofEpochMilli(startTime)
            // readStepData is read on every path. Its step and calorie sums are passed to
            // resyncStepCounts even when the period count comes from elsewhere.
            val stepData = readStepData (context, healthDataStore, phoneDeviceIDs, startTime, endTime)
            var stepCount = 0
            for (step in stepData.first) {
                stepCount += step.steps
            }
            var activeCaloriesBurned = 0.0
            for (calorie in stepData.third) {
                activeCaloriesBurned += calorie.value.toDouble()
            }
            var dailyStepCount = 0
            var stepPeriodCount = 0
            // More than one selected steps sync direction switches to the summed values from
            // readStepData. Otherwise stepPeriodCount is queried from the store.
            if (SyncSettings.getSelectedOptions(context, "steps_sync_direction").size > 1) {
                dailyStepCount = activeCaloriesBurned.toFloat().toInt()
                stepPeriodCount = stepCount
            } else {
                // A start earlier than the cutoff uses the daily count for startTime. Later starts
                // count steps in [startTime, endTime].
                if (lastStepUpdateTime.isAfter(startTimeInstant)) {
                    stepPeriodCount = getDailyStepCount(context, healthDataStore, startTime, true)
                } else {
                    stepPeriodCount = getStepCount(context, healthDataStore, startTime, endTime)
                }
            }
            lastTime = DayRecordStore.resyncStepCounts(context, uuid!!, localDeviceUUID!!, stepPeriodCount, stepCount, dailyStepCount, startTime, endTime)
            if (lastTime > 0) {
                Utilities.logMessage(context, "resync for steps from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " succeeded")
            } else {
                Utilities.logMessage(context, "resync for steps from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " failed")
            }
        }
        if (weight) {
            val syncResult = DayRecordStore.resyncWeight(context, uuid!!, localDeviceUUID!!, healthDataStore, startTime, endTime, true)
            lastTime = syncResult
            if (lastTime > 0) {
                Utilities.logMessage(context, "resync for weight SH to F from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " succeeded")
            } else {
                Utilities.logMessage(context, "resync for weight SH to F from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " failed")
            }
        }
        if (nutrition) {
            val syncResult = SamsungHealthSync.syncNutritionFromSamsungHealth(context, uuid, localDeviceUUID,
                healthDataStore, startTime, endTime, true)
            lastTime = syncResult
            if (lastTime > 0) {
                Utilities.logMessage(context, "resync for nutrition SH to F from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " succeeded")
            } else {
                Utilities.logMessage(context, "resync for nutrition SH to F from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " failed")
            }
        }
        if (water) {
            val syncResult = SamsungHealthSync.syncWaterToFitbit(context, healthDataStore, startTime, endTime,true)
            lastTime = syncResult
            if (lastTime > 0) {
                Utilities.logMessage(context, "resync for water SH to F from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " succeeded")
            } else {
                Utilities.logMessage(context, "resync for water SH to F from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " failed")
            }
        }
        if (sleep && uuid != null && localDeviceUUID != null) {
            val syncResult = DayRecordStore.resyncSleep(context, uuid, localDeviceUUID, healthDataStore, startTime, endTime, true)
            lastTime = syncResult
            if (lastTime > 0) {
                Utilities.logMessage(context, "resync for sleep SH to F from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " succeeded")
            } else {
                Utilities.logMessage(context, "resync for sleep SH to F from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " failed")
            }
        }
        // True only when the last type processed produced a positive time; earlier successes or
        // failures are not kept.
        if (lastTime > 0) {
            return true
        } else {
            return false
        }
    }

    /**
     * Reads nutrition entries with start_time in [startTime, endTime], inclusive at both ends,
     * oldest first. Other apps' entries are included, but this app's own entries are excluded so
     * they are not sent back. Returns 0 when nothing is read.
     */
    fun syncNutritionToCoachWatts(context: Context, healthDataStore: HealthDataStore?,
                      startTime: Long, endTime: Long): Long {
        var lastSyncTime: Long = 0
        val resolver = HealthDataResolver(healthDataStore, null)
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val timeFilter = HealthDataResolver.Filter.greaterThanEquals("start_time", startTime)
        val endFilter = HealthDataResolver.Filter.lessThanEquals("start_time", endTime)
        // Own entries are also skipped inside the loop, so a row that gets past this filter is
        // still dropped.
        val localFilter = HealthDataResolver.Filter.not(HealthDataResolver.Filter.eq("pkg_name", "nl.tornebex.healthsync"))
        val filter = HealthDataResolver.Filter.and(timeFilter, endFilter, localFilter)!!
        val request =
            HealthDataResolver.ReadRequest.Builder()
                .setDataType("com.samsung.health.nutrition")
                .setProperties(
                    arrayOf(
                        "deviceuuid",
                        "start_time",
                        "time_offset",
                        "pkg_name",
                        "title",
                        "total_fat",
                        "calorie",
                        "saturated_fat",
                        "polysaturated_fat",
                        "monosaturated_fat",
                        "trans_fat",
                        "carbohydrate",
                        "dietary_fiber",
                        "sugar",
                        "protein",
                        "cholesterol",
                        "sodium",
                        "potassium",
                        "vitamin_a",
                        "vitamin_c",
                        "calcium",
                        "iron",
                        "meal_type"
                    )
                )
                .setFilter(filter)
                .setSort(
                    "start_time",
                    HealthDataResolver.SortOrder.ASC
                )
                .build()
            try {
                var count = 0
                var result: HealthDataResolver.ReadResult? = null
                var cursor: Cursor? = null
                var nutritionList = ArrayList<NutritionRecord>()
                // Waits for the read to finish before the cursor is used.
                result = resolver.read(request).await()
                Utilities.logMessage(context, "nutrition listener invoked")
                try {
                    cursor = result.getResultCursor()
                    // A null cursor leaves lastSyncTime at 0, and nothing is sent.
                    if (cursor == null) {
                        Utilities.logMessage(context, "cursor in nutrition listener is null")
                    } else {
                        count = cursor.getCount()
                        Utilities.logMessage(context, "number of elements for cursor in nutrition listener: " + count)
                    }

                    if (cursor != null) {
                        var prefOther = false
                        // Decided once for the whole cursor, before iterating. When another app
                        // supplies nutrition, or the user has set sh_other_nutrition_source, only
                        // entries from the Samsung Health app itself are kept.
                        if (hasOtherAppSource(cursor)) {
                            prefOther = true
                        } else if (prefs.getBoolean(context.getString(R.string.sh_other_nutrition_source), false)) {
                            prefOther = true
                        }
                        // An empty cursor makes moveToFirst false, so the loop body never runs and
                        // 0 is returned.
                        var moreEntries = cursor.moveToFirst()
                        while (moreEntries) {
                            var startTime: Long = 0
                            if ((cursor.getString(cursor.getColumnIndex("pkg_name")) == "nl.tornebex.healthsync") ||
                                (prefOther && (cursor.getString(cursor.getColumnIndex("pkg_name")) != "com.sec.android.app.shealth"))) {
                                // skip entry
                            } else {
                                startTime = cursor.getLong(cursor.getColumnIndex("start_time"))
                                val cals = cursor.getFloat(cursor.getColumnIndex("calorie"))
                                val name = cursor.getString(cursor.getColumnIndex("title"))
                                val meal_type = cursor.getInt(cursor.getColumnIndex("meal_type"))
                                val calcium = cursor.getFloat(cursor.getColumnIndex("calcium"))
                                val carbohydrate = cursor.getFloat(cursor.getColumnIndex("carbohydrate"))
                                val chlosterol = cursor.getFloat(cursor.getColumnIndex("cholesterol"))
                                val iron = cursor.getFloat(cursor.getColumnIndex("iron"))
                                val potassius = cursor.getFloat(cursor.getColumnIndex("potassium"))
                                val saturated_fat = cursor.getFloat(cursor.getColumnIndex("saturated_fat"))
                                val sodium = cursor.getFloat(cursor.getColumnIndex("sodium"))
                                val sugar = cursor.getFloat(cursor.getColumnIndex("sugar"))
                                val fat = cursor.getFloat(cursor.getColumnIndex("total_fat"))
                                val vit_a = cursor.getFloat(cursor.getColumnIndex("vitamin_a"))
                                val vit_c = cursor.getFloat(cursor.getColumnIndex("vitamin_c"))
                                val protein = cursor.getFloat(cursor.getColumnIndex("protein"))
                                Utilities.logMessage(context, "found sh nutrition with name: " + name + " cals: " + cals + " protein " + protein + " start time " + dateFormat.format(startTime))
                                // The record id is the start time as text, so two entries with the
                                // same start_time millisecond get the same id.
                                val nutritionRecord = NutritionRecord(startTime, startTime.toString(), mapExerciseCategory(meal_type))
                                nutritionRecord.calories = cals
                                nutritionRecord.fat = fat
                                nutritionRecord.calcium = calcium
                                nutritionRecord.carbohydrates = carbohydrate
                                nutritionRecord.cholesterol = chlosterol
                                nutritionRecord.iron = iron
                                nutritionRecord.potassium = potassius
                                nutritionRecord.saturatedFat = saturated_fat
                                nutritionRecord.sodium = sodium
                                nutritionRecord.sugar = sugar
                                nutritionRecord.vitaminA = vit_a
                                nutritionRecord.vitaminC = vit_c
                                nutritionRecord.protein = protein
                                nutritionList.add(nutritionRecord)
                            }
                            moreEntries = cursor.moveToNext()
                            // Skipped rows leave startTime at 0, so only kept entries can advance
                            // lastSyncTime.
                            if (lastSyncTime < startTime) lastSyncTime = startTime
                        }
                    }
                    else lastSyncTime = 0
                } finally {
                    // Closed on every path, including when reading a column throws.
                    cursor?.close()
                }
                // When any record was kept, the result is whatever CoachWattsSync returns, not
                // lastSyncTime. An empty list means every row was skipped, so lastSyncTime is 0
                // here.
                if (!nutritionList.isEmpty()) {
                    return CoachWattsSync.syncNutrition(context, startTime, endTime, nutritionList)
                }
                return lastSyncTime
            } catch (e: Exception) {
                // On failure the time reached so far is returned, which is 0 if the read itself
                // failed.
                Utilities.logMessage(context, "exception sync SH to coachwatts nutrition: " + e.toString())
            }
        return lastSyncTime
    }

    /**
     * Exercise must run before steps: activitiesFromSh is computed there and passed to
     * findEarliestDailyTrendDay. It stays 0 when exercise is not selected.
     */
    fun resyncAllTypesToGf(context: Context, healthDataStore: HealthDataStore?, startTime: Long, endTime: Long,
                           phoneDeviceIDs: ArrayList<String>, steps: Boolean, heartRate: Boolean, ox: Boolean,
                           weight: Boolean, sleep: Boolean, exercise: Boolean, nutrition: Boolean, water: Boolean): Boolean {
        // As in resyncSelectedTypesToGf, each type overwrites lastTime, so the result reflects the
        // last type that set it.
        var lastTime: Long = 0
        var activitiesFromSh = 0
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        if (exercise) {
            // Passes the stored last exercise sync time, defaulting to 0 when none has been saved.
            lastTime = readExercises(context, healthDataStore, startTime, endTime, phoneDeviceIDs, true,
                prefs.getLong(context.getString(R.string.last_time_exercise_from_sh_to_gf),0),
                true, true)
            if (lastTime > 0) {
                Utilities.logMessage(context, "resync for exercise from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " succeeded")
            } else {
                Utilities.logMessage(context, "resync for exercise from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " failed")
            }
            activitiesFromSh = GoogleFitSync.sumIntervalValues(context, GoogleFitSync.getSyncedActivities(context, startTime, endTime))
        }
        if (steps) {
            if (SyncSettings.getSelectedOptions(context, "steps_sync_direction").size > 1) {
                lastTime = resyncWatchSteps(context, healthDataStore, startTime, endTime, phoneDeviceIDs)
            }
            else {
                // The 20-day window below is computed in Int: 20 * 3600 * 1000 * 24 =
                // 1,728,000,000 ms, which fits. 25 days (2,160,000,000) would exceed Int.MAX_VALUE
                // and wrap negative before being subtracted from this Long.
                val lastStepUpdateTime = Utilities.getTimeMillis()
                val checkDailyTrendStepMode = prefs.getBoolean(context.getString(R.string.pref_sync_steps_to_gf_as_one_block), false)
                if (checkDailyTrendStepMode) {
                    // A 0 from the daily-trend path means it found nothing usable, so the regular
                    // step sync over the same range is tried instead.
                    lastTime = findEarliestDailyTrendDay(context, healthDataStore, startTime, activitiesFromSh, true, true)
                    if (lastTime == 0L) {
                        Utilities.logMessage(context, "resync for daily steps trend failed, try regular")
                        lastTime = syncSteps(context, healthDataStore, startTime, endTime, true)
                    }
                } else {
                    // start lies more than 20 days back
                    if (startTime < lastStepUpdateTime - 20 * 3600 * 1000 * 24) {
                        // Starts older than 20 days use the detailed step trend; only startTime is
                        // passed, so endTime is not applied on this path.
                        lastTime = readDetailedStepTrend(context, healthDataStore, startTime)
                    } else {
                        lastTime = syncSteps(context, healthDataStore, startTime, endTime, true)
                    }
                }
            }
            if (lastTime > 0) {
                Utilities.logMessage(context, "resync for steps from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " succeeded")
            } else {
                Utilities.logMessage(context, "resync for steps from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " failed")
            }
        }
        if (heartRate) {
            val syncResult = (SamsungHealthSync.syncHeartRatesToGoogleFit(context, healthDataStore, startTime, endTime, true))
            lastTime = syncResult
            if (lastTime > 0) {
                Utilities.logMessage(context, "resync for hr from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " succeeded")
            } else {
                Utilities.logMessage(context, "resync for hr from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " failed")
            }
        }
        // The oxygen result is only logged. It never sets lastTime, so it cannot affect the
        // returned value.
        if (ox) {
            val samples = readOxygenSaturations(context, healthDataStore, startTime, endTime)
            val syncResult = GoogleFitSync.storeOsData(context, samples)
            if (syncResult) {
                Utilities.logMessage(context, "resync for os from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " succeeded")
            } else {
                Utilities.logMessage(context, "resync for os from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " failed")
            }
        }
        if (weight) {
            val syncResult = (SamsungHealthSync.syncWeightFromSamsungHealth(context, healthDataStore, startTime, endTime, true))
            lastTime = syncResult
            if (lastTime > 0) {
                Utilities.logMessage(context, "resync for weight from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " succeeded")
            } else {
                Utilities.logMessage(context, "resync for weight from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " failed")
            }
        }
        if (water) {
            val syncResult = SamsungHealthSync.syncWater(context, healthDataStore, startTime, endTime)
            lastTime = syncResult
            if (lastTime > 0) {
                Utilities.logMessage(context, "resync for water intake from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " succeeded")
            } else {
                Utilities.logMessage(context, "resync for water intake from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " failed")
            }
        }
        if (sleep) {
            val syncResult = syncSleepInPeriod(context, healthDataStore, startTime, endTime, true)
            lastTime = syncResult
            if (lastTime > 0) {
                Utilities.logMessage(context, "resync for sleep from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " succeeded")
            } else {
                Utilities.logMessage(context, "resync for sleep from " + dateFormat.format(startTime) + " till " + dateFormat.format(endTime) + " failed")
            }
        }
        // True when the last type that set lastTime returned a positive time.
        if (lastTime > 0) {
            return true
        } else {
            return false
        }
    }

    /**
     * Reads the record store id and device UUID from DayRecordStore instead of taking them as
     * arguments.
     */
    fun syncNutritionFromSamsungHealthDefault(context: Context,
                                              store: HealthDataStore?, startTime: Long,
                                              endTime: Long, enableLogging: Boolean
    ): Long {
        val recordStoreId = DayRecordStore.getRecordStoreId(context)
        val deviceUuid = DayRecordStore.getDeviceUuid(context)
        return syncNutritionFromSamsungHealth(context, recordStoreId, deviceUuid, store,
                                              startTime, endTime, enableLogging)
    }

    suspend fun syncNutritionTotals(context: Context, store:HealthDataStore, startTime:
    Long, endTime: Long, clearNutritionFirst: Boolean, enableSync: Boolean ) {
        if (clearNutritionFirst) {
            // This runs before the enableSync check, so clearing and forwarding to Intervals
            // happens even when enableSync is false.
            syncNutritionToIntervals(context, store, startTime, endTime)
        }
        // check whether sync is enabled
        if (!enableSync) return
        val quantityList = SamsungHealthSync.readWaterIntake(context, store, startTime, endTime)
        var waterAmount = 0.0
        for (element in quantityList) {
            waterAmount += element.value
        }
        // The sum is truncated, not rounded, and stored once at startTime rather than at each
        // entry's own time. For example, 250.7 + 300.6 = 551.3 is stored as 551. With no entries,
        // 0 is stored.
        IntervalsIcuSync.uploadWaterIntake(context, waterIntake = waterAmount.toInt(), dateTime = startTime)
    }

    fun syncNutritionFromSamsungHealth(context: Context, recordStoreId: String?,
        deviceUuid: String?, store:HealthDataStore?, startTime:
        Long, endTime: Long, enableLogging: Boolean):
                Long {
        var lastRecordTimeStamp = 0L
        var cursor : Cursor? = null
        val resolver = HealthDataResolver(store,null)
        val prefHelper = PreferenceManager.getDefaultSharedPreferences(context)
        val filter: Filter
            // Both bounds are inclusive, and rows written by this app are excluded so its own
            // output is not imported again.
            filter = Filter.and(
                Filter.greaterThanEquals("start_time", startTime),
                Filter.lessThanEquals("start_time", endTime),
                Filter.not(Filter.eq("pkg_name", "nl.tornebex.healthsync"))
            )

        // The ascending start_time sort is required by the forward-only last record time check in
        // the loop.
        val readMealRequest = HealthDataResolver.ReadRequest.Builder()
            .setDataType("com.samsung.health.nutrition")
            .setProperties(
                arrayOf(
                    "deviceuuid",
                    "start_time",
                    "time_offset",
                    "pkg_name",
                    "title",
                    "total_fat",
                    "calorie",
                    "saturated_fat",
                    "polysaturated_fat",
                    "monosaturated_fat",
                    "trans_fat",
                    "carbohydrate",
                    "dietary_fiber",
                    "sugar",
                    "protein",
                    "cholesterol",
                    "sodium",
                    "potassium",
                    "vitamin_a",
                    "vitamin_c",
                    "calcium",
                    "iron",
                    "meal_type"
                )
            )
            .setFilter(filter)
            .setSort("start_time", HealthDataResolver.SortOrder.ASC)
            .build()
        try {
            // The read result is awaited here, so the method does not return until the query has
            // finished or thrown.
            val readMealResult = resolver.read(readMealRequest).await()
            Utilities.logMessageIf(
                context, enableLogging,
                "nutrition listener invoked"
                )
            cursor = readMealResult.resultCursor
            if (cursor == null) {
                Utilities.logMessageIf(
                    (context),
                    enableLogging,
                    "cursor in nutrition listener is null"
                )
            } else {
                Utilities.logMessageIf(
                    context, enableLogging,
                    "number of elements for cursor in nutrition listener: "
                            + cursor.count
                )
                // hasOtherAppSource gets the cursor before the loop, which is safe because
                // moveToFirst below rewinds it to the first row.
                val otherAppSource = hasOtherAppSource(cursor)
                // when set, entries written by Samsung Health itself are skipped
                var usedInputSource = otherAppSource ||
                        prefHelper.getBoolean(context.getString(R.string.sh_other_nutrition_source), false)

                var previousStartTime = 0L
                var recordStartTime = 0L
                // moveToFirst returns false on an empty cursor, so the do-while body never runs
                // and nothing is stored.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        var pkgName = cursor.getString(cursor.getColumnIndex("pkg_name"))
                        if (pkgName != "nl.tornebex.healthsync"){
                            // When usedInputSource is true, only rows from packages other than
                            // Samsung Health's own are processed.
                            if (usedInputSource == false ||
                                (cursor.getString(cursor.getColumnIndex("pkg_name")) != "com.sec.android.app.shealth")
                            ) {
                                recordStartTime = cursor.getLong(cursor.getColumnIndex("start_time"))
                                // Start times only move forward: a row updates the stored last
                                // record time only if it is strictly later than the previous one
                                // and Utilities.isSameTime does not treat the two as equal. This
                                // relies on the ascending sort. A null recordStoreId or deviceUuid
                                // throws here, and the catch below then makes the method return 0.
                                if (!Utilities.isSameTime(previousStartTime, recordStartTime) &&
                                    previousStartTime < recordStartTime) {
                                    previousStartTime = recordStartTime
                                    DayRecordStore.updateLastRecordTime(
                                        context,
                                        recordStoreId!!,
                                        deviceUuid!!,
                                        recordStartTime
                                    )
                                }
                                val cals =
                                    cursor.getFloat(cursor.getColumnIndex("calorie"))
                                val mealName =
                                    cursor.getString(cursor.getColumnIndex("title"))
                                val mealType =
                                    cursor.getInt(cursor.getColumnIndex("meal_type"))
                                val calcium =
                                    cursor.getFloat(cursor.getColumnIndex("calcium"))
                                val carboHydrSum =
                                    cursor.getFloat(cursor.getColumnIndex("carbohydrate"))
                                val cholesterol =
                                    cursor.getFloat(cursor.getColumnIndex("cholesterol"))
                                val dietFiber =
                                    cursor.getFloat(cursor.getColumnIndex("dietary_fiber"))
                                val iron =
                                    cursor.getFloat(cursor.getColumnIndex("iron"))
                                val potassium =
                                    cursor.getFloat(cursor.getColumnIndex("potassium"))
                                val protein =
                                    cursor.getFloat(cursor.getColumnIndex("protein"))
                                val satFat =
                                    cursor.getFloat(cursor.getColumnIndex("saturated_fat"))
                                val sodium =
                                    cursor.getFloat(cursor.getColumnIndex("sodium"))
                                val sugar =
                                    cursor.getFloat(cursor.getColumnIndex("sugar"))
                                val totalFat =
                                    cursor.getFloat(cursor.getColumnIndex("total_fat"))
                                val transFat =
                                    cursor.getFloat(cursor.getColumnIndex("trans_fat"))
                                val vitA =
                                    cursor.getFloat(cursor.getColumnIndex("vitamin_a"))
                                val vitC =
                                    cursor.getFloat(cursor.getColumnIndex("vitamin_c"))

                                Utilities.logMessage(
                                    context, "found sh nutrition with name: " +
                                            mealName + " cals: " + cals + " protein " + protein
                                )
                                DayRecordStore.storeNutrition(
                                    context, recordStoreId!!, deviceUuid!!,
                                    recordStartTime,
                                    mealName, Utilities.getMealType(context, mealType),
                                    cals, totalFat, satFat, transFat, carboHydrSum, dietFiber,
                                    sugar, protein, cholesterol, sodium, potassium, vitA, vitC, calcium, iron
                                )
                            }
                        }
                    } while (cursor.moveToNext())
                }
                // return the start time of the last processed record
                if (0L < recordStartTime) {
                    // recordStartTime holds the last row that passed both package checks, not
                    // necessarily the last row in the cursor. It stays 0 when no row passed.
                    lastRecordTimeStamp = recordStartTime
                }
            }
        } catch (e: Exception) {
            Utilities.logMessageIf(
                (context), enableLogging, "exception sync"
                        + " SH to F nutrition: " + e
            )
        } finally {
            // The cursor is closed on every path, including after an exception.
            cursor?.close()
        }
        // The result is 0 when the cursor is null or empty, when every row was skipped, or when
        // any exception occurred.
        return lastRecordTimeStamp
    }

    fun syncNutritionToIntervals(context: Context, health: HealthDataStore?,
                                 startTime: Long, endTime: Long):
            Long {
        var lastRecordTimeStamp = 0L
        var cursor: Cursor? = null
        val resolver = HealthDataResolver(health, null)
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        // With this preference on, the query also returns rows written by this app, while the loop
        // below still drops them.
        val filter : Filter =
            if (pref.getBoolean(context.getString(R.string.pref_allow_synced_sh_data_key), false)) {
                Filter.and(
                    Filter.greaterThanEquals("start_time", startTime),
                    Filter.lessThanEquals("start_time", endTime))
            } else {
                Filter.and(
                    Filter.greaterThanEquals("start_time", startTime),
                    Filter.lessThanEquals("start_time", endTime),
                    Filter.not(Filter.eq("pkg_name", "nl.tornebex.healthsync"))
                )
            }

        val readNutritionRequest: HealthDataResolver.ReadRequest =
            HealthDataResolver.ReadRequest.Builder()
                .setDataType("com.samsung.health.nutrition")
                .setProperties(
                    arrayOf(
                        "deviceuuid",
                        "start_time",
                        "time_offset",
                        "pkg_name",
                        "title",
                        "calorie",
                    )
                )
                .setFilter(filter)
                .setSort("start_time", HealthDataResolver.SortOrder.ASC)
                .build()
        try {
            val readNutritionResult: HealthDataResolver.ReadResult = resolver.read(readNutritionRequest).await()
                    Utilities.logMessage(context, "nutrition listener invoked")

            cursor = readNutritionResult.resultCursor
            // A null cursor is logged only, and the method returns 0.
            if (cursor == null) Utilities.logMessage(
                (context),
                "cursor in nutrition listener is null"
            )
            else {
                Utilities.logMessage(
                    context, "number of elements for cursor in nutrition listener: "
                            + cursor.count
                )
                val otherAppSource = hasOtherAppSource(cursor)
                // when set, entries written by Samsung Health itself are skipped
                val usedInputSource = otherAppSource ||
                        pref.getBoolean(context.getString(R.string.sh_other_nutrition_source), false)
                // This list collects every accepted row so that all of them are sent to Intervals
                // in a single call after the loop.
                val foodList = ArrayList<NutritionRecord>()

                if (cursor.moveToFirst()) {
                    do {
                        var pkgName =
                            cursor.getString(cursor.getColumnIndex("pkg_name"))
                        // Rows written by this app never reach foodList, even when the preference
                        // above widened the filter to include them.
                        if (pkgName != "nl.tornebex.healthsync") {
                            if (usedInputSource == false ||
                                (cursor.getString(cursor.getColumnIndex("pkg_name")) != "com.sec.android.app.shealth")
                            ) {
                                val startTimeNutr =
                                    cursor.getLong(cursor.getColumnIndex("start_time"))
                                val cals =
                                    cursor.getFloat(cursor.getColumnIndex("calorie"))
                                val mealName =
                                    cursor.getString(cursor.getColumnIndex("title"))
                                Utilities.logMessage(
                                    context, "found sh nutrition with name: " +
                                            mealName + " cals: " + cals + " on " + dateFormat.format(
                                        startTimeNutr
                                    )
                                )

                                val foodItem = NutritionRecord(
                                    startTimeNutr, mealName, 5
                                )
                                // Only calories are copied into the record. The other nutrient
                                // columns are not requested by this query.
                                foodItem.calories = cals

                                foodList.add(foodItem)
                            }
                        }
                    } while (cursor.moveToNext())
                }
                // syncCaloriesConsumed is called only when at least one row passed the filters,
                // otherwise the method returns 0.
                if (!foodList.isEmpty()) {
                        // A negative result from syncCaloriesConsumed is clamped to 0, so callers
                        // only ever see 0 or a positive timestamp.
                        lastRecordTimeStamp = maxOf(0L, IntervalsIcuSync.syncCaloriesConsumed(context,
                                    startTime, endTime, foodList))
                }

            }
        } catch (e: java.lang.Exception) {
            Utilities.logMessage(
                (context), "exception sync"
                        + " SH to Intervals nutrition: " + e
            )
        } finally {
            // The cursor is closed here even when the read or syncCaloriesConsumed throws.
            if (cursor != null) cursor.close()
        }
        return lastRecordTimeStamp
    }

    suspend fun syncSamsungHealthNutritionAsync(
        context: Context,
        store: HealthDataStore,
        startTime: Long,
        endTime: Long,
        clearNutritionFirst: Boolean,
        pushHRFlag: Boolean
    ) {
        // When clearNutritionFirst is set, readSamsungNutrition runs first, before the optional
        // water push.
        if (clearNutritionFirst) {
            readSamsungNutrition(context, store, startTime, endTime, true)
        }
        // Water intake is pushed to SurvonSync only when pushHRFlag is set.
        if (pushHRFlag) {
            val nutritionList =
                readWaterIntake(context, store, startTime, endTime)
            SurvonSync.syncWaterIntakeList(
                context,
                nutritionList,
                "samsung_health",
                true
            )
        }
    }

    fun syncActivityWithDefaults(
        context: Context,
        store: HealthDataStore?,
        name: String?, deviceId: String?,
        exerciseType: Int,
        startTime: Long, endTime: Long, lastUpdate: Long,
        sampleType: Int, calories: Float,
        distance: Float, steps: Float, avgSpeedKmh: Float,
        avgHeartRate: Float,
        maxHeartRate: Float, minHeartRate: Float, avgWatts: Float,
        exerciseLaps: List<LiveData>?,
        locations: List<LocationData>?,
        recordList: ArrayList<WorkoutRecord>?,
        sendToFitdroidWhenZeroOnly: Boolean
    ): Long {
        // The five values passed between avgWatts and exerciseLaps are all fixed at zero.
        return storeExercise(
            context, store, name, deviceId,
            exerciseType,
            startTime, endTime, lastUpdate, sampleType, calories,
            distance, steps, avgSpeedKmh,
            avgHeartRate, maxHeartRate, minHeartRate, avgWatts,
            0, 0.0f, 0.0f, 0.0f, 0.0f,
            exerciseLaps, locations, recordList, sendToFitdroidWhenZeroOnly
        )
    }

    fun syncActivityWithSparseDefaults(
        context: Context,
        store: HealthDataStore?,
        name: String?, deviceId: String?,
        exerciseType: Int,
        startTime: Long, endTime: Long, lastUpdate: Long,
        sampleType: Int, calories: Float,
        distance: Float, steps: Float, avgSpeedKmh: Float,
        exerciseLaps: List<LiveData>?,
        locations: List<LocationData>?,
        recordList: ArrayList<WorkoutRecord>?,
        sendToFitdroidWhenZeroOnly: Boolean
    ): Long {
        // avgHeartRate, maxHeartRate, minHeartRate and avgWatts are all passed as 0.0f.
        return syncActivityWithDefaults(
            context, store, name, deviceId,
            exerciseType,
            startTime, endTime, lastUpdate, sampleType, calories, distance,
            steps, avgSpeedKmh, 0.0f, 0.0f, 0.0f, 0.0f,
            exerciseLaps, locations, recordList, sendToFitdroidWhenZeroOnly
        )
    }

    // Syncs Samsung Health nutrition and heart rate data, and deletes all Samsung Health data synced by this app.
    // Declared elsewhere in this object:
    //   suspend fun readWaterIntake(context: Context, store: HealthDataStore, startTime: Long, endTime: Long): List
    //   fun hasOtherAppSource(cursor: Cursor): Boolean
    //   fun mapExerciseCategory(code: Int): Int
    //   fun readHeartRates(context: Context, store: HealthDataStore, startTime: Long, endTime: Long): List
    //   fun syncNutritionToTrainItAll(context: Context, store: HealthDataStore, startTime: Long, endTime: Long, clearFirst: Boolean): Long
    // Optionally syncs nutrition first, then writes the summed water intake
    suspend fun syncNutritionSummary(
        context: Context,
        mHealthDataStore: HealthDataStore,
        startTime: Long,
        endTime: Long,
        hadlePartialData: Boolean,
        samsungHealthSyncNutrition: Boolean
    ) {
        // The nutrition sync with `clearFirst` set runs whenever partial data is handled, even if
        // nutrition syncing is off. Its returned time is not used.
        if (hadlePartialData)
            syncNutritionToTrainItAll(context, mHealthDataStore, startTime, endTime, true)
        // When nutrition sync is off, no water intake is written.
        if (!samsungHealthSyncNutrition)
            return

        // Water entries are summed into one value for the whole `startTime`..`endTime` range.
        val waters = readWaterIntake(context, mHealthDataStore, startTime, endTime)
        var count = 0.0
        for (w in waters)
            count += w.value
        // The sum is truncated, not rounded. For example, 250.5 + 300.7 = 551.2 is written as 551.
        // With no water entries, 0 is written for `startTime`.
        ActivityWriter.syncWaterIntake(context, startTime, count.toInt())
    }

    /**
     * Reads nutrition records in the range and writes each eligible one through `SurvonSync`.
     * Returns the start time of the last written record, or 0.
     */
    fun readSamsungNutrition(
        context: Context,
        mHealthDataStore: HealthDataStore,
        startTime: Long,
        endTime: Long,
        samsungHealthSyncNutrition: Boolean
    ): Long {
        // A return value of 0 means no record was written, or the read failed before any row was
        // written.
        var lastSyncTime: Long = 0
        // Only rows with `start_time` between `startTime` and `endTime` (both inclusive) that were
        // not created by this package are read.
        var createdByMe = HealthDataResolver.Filter.eq("pkg_name", "nl.tornebex.healthsync")
        val notFromMe = HealthDataResolver.Filter.not(createdByMe)
        val startFilter = HealthDataResolver.Filter.greaterThanEquals("start_time", startTime)
        val endFilter = HealthDataResolver.Filter.lessThanEquals("start_time", endTime)
        val filter = HealthDataResolver.Filter.and(startFilter, endFilter, notFromMe)
        // The resolver is created with a null handler.
        val mResolver = HealthDataResolver(mHealthDataStore, null)

        val sharedPref =
            PreferenceManager.getDefaultSharedPreferences(context)
        // Create a HealthDataResolver.ReadRequest that queries nutrition records.
        val readRequest =
            HealthDataResolver.ReadRequest.Builder()
                .setDataType("com.samsung.health.nutrition")
                .setProperties(
                    arrayOf(
                        "deviceuuid",
                        "start_time",
                        "time_offset",
                        "pkg_name",
                        "title",
                        "total_fat",
                        "calorie",
                        "saturated_fat",
                        "polysaturated_fat",
                        "monosaturated_fat",
                        "trans_fat",
                        "carbohydrate",
                        "dietary_fiber",
                        "sugar",
                        "protein",
                        "cholesterol",
                        "sodium",
                        "potassium",
                        "vitamin_a",
                        "vitamin_c",
                        "calcium",
                        "iron",
                        "meal_type"
                    )
                )
                .setFilter(filter)
                .setSort(
                    "start_time",
                    HealthDataResolver.SortOrder.ASC
                )
                .build()
        try {
            // Waits for the read result. A failure here or while walking the cursor is caught
            // below, logged, and the method then returns normally.
            val readResult = mResolver.read(readRequest).await()
            Utilities.logMessage(context, "nutrition listener invoked")
            var resultCursor: Cursor? = null
            try {
                resultCursor = readResult.resultCursor
                if (resultCursor == null) {
                    Utilities.logMessage(context, "cursor in nutrition listener is null")
                } else {
                    Utilities.logMessage(
                        context,
                        "number of elements for cursor in nutrition listener: " + resultCursor.count
                    )

                    // when another nutrition source is active, records written by Samsung Health itself are skipped
                    val possibleCircular = hasOtherAppSource(resultCursor) ||
                        sharedPref.getBoolean(context.getString(R.string.sh_other_nutrition_source), false)
                    // Holds the start time of the most recently written row. It is not reset for
                    // skipped rows.
                    var recordStartTime: Long = 0
                    var hasRecord = resultCursor.moveToFirst()
                    while (hasRecord) {
                        // Rows from this app's own package are never written back, so its own
                        // output is not re-imported. This holds even if the query filter changes.
                        if (resultCursor.getString(resultCursor.getColumnIndex("pkg_name")) != "nl.tornebex.healthsync") {
                            // When another nutrition source is active (`possibleCircular`), rows
                            // whose package is the Samsung Health app are skipped, so only
                            // third-party rows pass.
                            if (!possibleCircular || resultCursor.getString(resultCursor.getColumnIndex("pkg_name")) != "com.sec.android.app.shealth") {
                                recordStartTime = resultCursor.getLong(resultCursor.getColumnIndex("start_time"))
                                val nutritionName = resultCursor.getString(resultCursor.getColumnIndex("title"))
                                val mealType = resultCursor.getInt(resultCursor.getColumnIndex("meal_type"))
                                val sugar = resultCursor.getFloat(resultCursor.getColumnIndex("sugar"))
                                val cholest = resultCursor.getFloat(resultCursor.getColumnIndex("cholesterol"))
                                val cals = resultCursor.getFloat(resultCursor.getColumnIndex("calorie"))
                                val protein = resultCursor.getFloat(resultCursor.getColumnIndex("protein"))
                                val fat = resultCursor.getFloat(resultCursor.getColumnIndex("total_fat"))
                                val saturatedFat = resultCursor.getFloat(resultCursor.getColumnIndex("saturated_fat"))
                                val carbs = resultCursor.getFloat(resultCursor.getColumnIndex("carbohydrate"))
                                val sodium = resultCursor.getFloat(resultCursor.getColumnIndex("sodium"))
                                val potassium = resultCursor.getFloat(resultCursor.getColumnIndex("potassium"))
                                val vitA = resultCursor.getFloat(resultCursor.getColumnIndex("vitamin_a"))
                                val vitC = resultCursor.getFloat(resultCursor.getColumnIndex("vitamin_c"))
                                val ca = resultCursor.getFloat(resultCursor.getColumnIndex("calcium"))
                                val iron = resultCursor.getFloat(resultCursor.getColumnIndex("iron"))
                                Utilities.logMessage(
                                    context,
                                    "found sh nutrition with name: $nutritionName cals: $cals protein $protein"
                                )
                                // The record id is the start time as text, so two meals with the
                                // same start time get the same id.
                                val mealRecord = NutritionRecord(
                                    recordStartTime,
                                    recordStartTime.toString(),
                                    mapExerciseCategory(mealType)
                                )
                                mealRecord.fat = fat
                                mealRecord.protein = protein
                                mealRecord.carbohydrates = carbs
                                mealRecord.saturatedFat = saturatedFat
                                mealRecord.potassium = potassium
                                mealRecord.cholesterol = cholest
                                mealRecord.calcium = ca
                                mealRecord.sodium = sodium
                                mealRecord.sugar = sugar
                                mealRecord.vitaminA = vitA
                                mealRecord.vitaminC = vitC
                                mealRecord.iron = iron

                                SurvonSync.syncNutrition(
                                    context,
                                    mealRecord,
                                    "samsung_health",
                                    samsungHealthSyncNutrition
                                )
                            }
                        }
                        // Advancing happens before the time update, so the last row's start time
                        // is still recorded after `moveToNext` returns false.
                        hasRecord = resultCursor.moveToNext()
                        // `recordStartTime` is only updated for rows that are written, so skipped
                        // rows keep the previous value. Rows are sorted by `start_time` ascending,
                        // so `lastSyncTime` ends as the start time of the latest written row. It
                        // stays 0 when nothing was written.
                        if (lastSyncTime < recordStartTime)
                            lastSyncTime = recordStartTime
                    }
                }
            } finally {
                // The cursor is closed even when reading a column throws. It may be null when the
                // result had no cursor.
                resultCursor?.close()
            }
        } catch (e: Exception) {
            Utilities.logMessage(context, "exception sync SH to F nutrition: $e")
        }
        // On an exception the loop stops and the time reached so far is returned, not 0. With rows
        // at 1000, 2000 and a failure at the third, the result is 2000.
        return lastSyncTime
    }

    /**
     * Deletes weight, steps, exercise, sleep stages, sleep, heart rate, nutrition, blood glucose,
     * blood pressure, oxygen saturation and water intake, in that order. No request carries a
     * filter, so every record of each type the resolver allows is removed. Returns true only if
     * every step either succeeded or hit a `SecurityException`.
     */
    fun deleteAllSamsungHealthData(context: Context, mHealthDataStore: HealthDataStore): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        with(sharedPref.edit()) {
            // The delete-all flag is cleared and committed before any deletion runs. It stays
            // false whether or not the deletions below succeed.
            putBoolean(context.getString(R.string.samsung_health_delete_all_synced_data), false)
            commit()
        }
        val mResolver = HealthDataResolver(mHealthDataStore, null)

        // delete weights
        var request =
            HealthDataResolver.DeleteRequest.Builder()
                .setDataType("com.samsung.health.weight")
                .build()
        try {
            // `deleteResult.count` is logged only on success. On failure the whole result object
            // is logged instead.
            var deleteResult = mResolver.delete(request).await()
            // Only status 1 counts as success. Any other status or a general exception returns
            // false at once, and the types after this one are left untouched.
            if (deleteResult.status == 1) {
                Utilities.logMessage(context, "deleted weights, number of weights: " + deleteResult.count)
            } else {
                Utilities.logMessage(context, "error delete weights, number of weights:  " + deleteResult)
                return false
            }
        } catch (e1: SecurityException) {
            // A missing permission for one type is logged and does not stop deletion of the
            // remaining types.
            Utilities.logMessage(context, "security exception when deleting weights: $e1")
        } catch (e: Exception) {
            Utilities.logMessage(context, "exception when deleting weights: $e")
            return false
        }

        // delete steps
        HealthDataResolver.Filter.eq("pkg_name", context.packageName)
        request =
            HealthDataResolver.DeleteRequest.Builder()
                .setDataType("com.samsung.health.step_count")
                .build()
        try {
            // This request has no package filter, so step records from every source that the
            // resolver permits are deleted.
            var deleteResult = mResolver.delete(request).await()
            if (deleteResult.status == 1) {
                Utilities.logMessage(context, "deleted steps, number: " + deleteResult.count)
            } else {
                Utilities.logMessage(context, "error delete steps, error:  " + deleteResult)
                return false
            }
        } catch (e1: SecurityException) {
            // As with weights, a `SecurityException` here is logged and deletion continues with
            // exercise.
            Utilities.logMessage(context, "security exception when deleting steps: $e1")
        } catch (e: Exception) {
            Utilities.logMessage(context, "exception when deleting steps: $e")
            return false
        }

        // delete exercise
        request =
            HealthDataResolver.DeleteRequest.Builder()
                .setDataType("com.samsung.health.exercise")
                .build()
        try {
            var deleteResult = mResolver.delete(request).await()
            if (deleteResult.status == 1) {
                Utilities.logMessage(context, "deleted exercise, number: " + deleteResult.count)
            } else {
                Utilities.logMessage(context, "error delete exercise, error:  " + deleteResult)
                return false
            }
        } catch (e1: SecurityException) {
            Utilities.logMessage(context, "security exception when deleting exercise: $e1")
        } catch (e: Exception) {
            Utilities.logMessage(context, "exception when deleting exercise: $e")
            return false
        }

        // delete sleep stages
        request =
            HealthDataResolver.DeleteRequest.Builder()
                .setDataType("com.samsung.health.sleep_stage")
                .build()
        try {
            var deleteResult = mResolver.delete(request).await()
            if (deleteResult.status == 1) {
                Utilities.logMessage(context, "deleted sleep stage, number: " + deleteResult.count)
            } else {
                Utilities.logMessage(context, "error delete sleep stage, error:  " + deleteResult)
                return false
            }
        } catch (e1: SecurityException) {
            Utilities.logMessage(context, "security exception when deleting sleep stage: $e1")
        } catch (e: Exception) {
            Utilities.logMessage(context, "exception when deleting sleep stage: $e")
            return false
        }

        // delete sleep entries
        request =
            HealthDataResolver.DeleteRequest.Builder()
                .setDataType("com.samsung.health.sleep")
                .build()
        try {
            var deleteResult = mResolver.delete(request).await()
            if (deleteResult.status == 1) {
                Utilities.logMessage(context, "deleted sleep, number: " + deleteResult.count)
            } else {
                Utilities.logMessage(context, "error delete sleep, error:  " + deleteResult)
                return false
            }
        } catch (e1: SecurityException) {
            Utilities.logMessage(context, "security exception when deleting sleep: $e1")
        } catch (e: Exception) {
            Utilities.logMessage(context, "exception when deleting sleep: $e")
            return false
        }

        // delete hr
        request =
            HealthDataResolver.DeleteRequest.Builder()
                .setDataType("com.samsung.health.heart_rate")
                .build()
        try {
            var deleteResult = mResolver.delete(request).await()
            if (deleteResult.status == 1) {
                Utilities.logMessage(context, "deleted hr, number: " + deleteResult.count)
            } else {
                Utilities.logMessage(context, "error delete hr, error:  " + deleteResult)
                return false
            }
        } catch (e1: SecurityException) {
            Utilities.logMessage(context, "security exception when deleting hr: $e1")
        } catch (e: Exception) {
            Utilities.logMessage(context, "exception when deleting hr: $e")
            return false
        }
        // delete food
        request =
            HealthDataResolver.DeleteRequest.Builder()
                .setDataType("com.samsung.health.nutrition")
                .build()
        try {

            // Deletes all nutrition records the resolver allows, including ones
            // `readSamsungNutrition` would import.
            var deleteResult = mResolver.delete(request).await()
            if (deleteResult.status == 1) {
                Utilities.logMessage(context, "deleted food, number: " + deleteResult.count)
            } else {
                Utilities.logMessage(context, "error delete food, error:  " + deleteResult)
                return false
            }
        } catch (e1: SecurityException) {
            Utilities.logMessage(context, "security exception when deleting food: $e1")
        } catch (e: Exception) {
            Utilities.logMessage(context, "exception when deleting food: $e")
            return false
        }

        // delete blood glucose
        request =
            HealthDataResolver.DeleteRequest.Builder()
                .setDataType("com.samsung.health.blood_glucose")
                .build()
        try {
            var deleteResult = mResolver.delete(request).await()
            if (deleteResult.status == 1) {
                Utilities.logMessage(context, "deleted blood glucose, number: " + deleteResult.count)
            } else {
                Utilities.logMessage(context, "error delete blood glucose, error:  " + deleteResult)
                return false
            }
        } catch (e1: SecurityException) {
            Utilities.logMessage(context, "security exception when deleting blood glucose: $e1")
        } catch (e: Exception) {
            Utilities.logMessage(context, "exception when deleting blood glucose: $e")
            return false
        }

        // delete blood pressure
        request =
            HealthDataResolver.DeleteRequest.Builder()
                .setDataType("com.samsung.health.blood_pressure")
                .build()
        try {

            var deleteResult = mResolver.delete(request).await()
            if (deleteResult.status == 1) {
                Utilities.logMessage(context, "deleted blood pressure, number: " + deleteResult.count)
            } else {
                Utilities.logMessage(context, "error delete blood pressure, error:  " + deleteResult)
                return false
            }
        } catch (e1: SecurityException) {
            Utilities.logMessage(context, "security exception when deleting blood pressure: $e1")
        } catch (e: Exception) {
            Utilities.logMessage(context, "exception when deleting blood pressure: $e")
            return false
        }

        // delete oxygen saturation
        request =
            HealthDataResolver.DeleteRequest.Builder()
                .setDataType("com.samsung.health.oxygen_saturation")
                .build()
        try {

            var deleteResult = mResolver.delete(request).await()
            if (deleteResult.status == 1) {
                Utilities.logMessage(context, "deleted ox, number: " + deleteResult.count)
            } else {
                Utilities.logMessage(context, "error delete ox, error:  " + deleteResult)
                return false
            }
        } catch (e1: SecurityException) {
            Utilities.logMessage(context, "security exception when deleting ox: $e1")
        } catch (e: Exception) {
            Utilities.logMessage(context, "exception when deleting ox: $e")
            return false
        }

        // delete water intake
        request =
            HealthDataResolver.DeleteRequest.Builder()
                .setDataType("com.samsung.health.water_intake")
                .build()
        try {
            var deleteResult = mResolver.delete(request).await()
            if (deleteResult.status == 1) {
                Utilities.logMessage(context, "deleted water, number: " + deleteResult.count)
            } else {
                Utilities.logMessage(context, "error delete water, error:  " + deleteResult)
                return false
            }
        } catch (e1: SecurityException) {
            Utilities.logMessage(context, "security exception when deleting water: $e1")
        } catch (e: Exception) {
            Utilities.logMessage(context, "exception when deleting water: $e")
            return false
        }

        // Reached only when no step returned false.
        return true
    }

    /**
     * Heart rates are read and written only when the sync direction setting for heart rate equals
     * "SURVONMD". Otherwise nothing is read.
     */
    fun syncHeartRateData(context: Context, mHealthDataStore: HealthDataStore, startTime: Long, endTime: Long) {
        if (SyncSettings.hasSyncDirection(
                context,
                "heart_rate_sync_direction",
                "SURVONMD"
            )
        ) {
            // Both ends of the range are passed through unchanged to `readHeartRates`.
            val hrs = readHeartRates(context, mHealthDataStore, startTime, endTime)
            SurvonSync.syncHeartRateDaily(
                context,
                hrs,
                "samsung_health", true
            )
        }
    }

    /**
     * Reads nutrition entries with start_time in [startTime, endTime], both bounds inclusive. It
     * passes them to ActivityWriter in one call and returns the latest start_time passed on, or 0.
     */
    fun syncNutritionToTrainItAll(context: Context, shStore: HealthDataStore?, startTime: Long, endTime: Long, overwrite: Boolean): Long {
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

                        // Shadows the startTime parameter inside the loop. The ActivityWriter call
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
                        nutritionRecord.fat = totalFat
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
                ActivityWriter.syncNutritionHistory(context, startTime, endTime, nutritionList, overwrite)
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
            val masterId: String?

            // The delete must run before storeSleep. Its window covers the period plus 60000
            // ms (1 minute) on each side, so deleting afterwards would remove the period just
            // written. It runs only when overwrite is set or the period began before startTime.
            if (overwrite || sleepPeriod.startTime < startTime)
                deleteSleepForPeriod(context, shStore, sleepPeriod.startTime - 1000 * 60 /*1 minute margin*/, sleepPeriod.endTime + 1000 * 60 /*1 minute margin*/)

            masterId = storeSleep(context, shStore, sleepPeriod.startTime, sleepPeriod.endTime)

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
                    val masterId = storeSleep(context, shStore, sleepPeriod.startTime, sleepPeriod.endTime)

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
    fun syncActiveCaloriesToCoachWatts(context: Context, shStore: HealthDataStore?, startTime: Long, endTime: Long, phoneDeviceIDs: ArrayList<String>) {

        var activeCalories = 0.0

        if (SyncSettings.getSyncDirections(context, "steps_sync_direction").size > 1) {
            val stepsDataFromDevice = readStepData(context, shStore, phoneDeviceIDs, startTime, endTime)
            for (stepData in stepsDataFromDevice.third) {
                activeCalories += stepData.value.toDouble()
            }
            CoachWattsSync.postActiveCalories(context, startTime, activeCalories.toFloat())
        }
        else {
            val totalStepsData = readStepData(context, shStore, startTime, endTime)
            for (stepData in totalStepsData.third) {
                activeCalories += stepData.value.toDouble()
            }
            CoachWattsSync.postActiveCalories(context, startTime, activeCalories.toFloat())
        }
    }

    const val DATATYPE_NUTRITION = "com.samsung.health.nutrition"

    fun deleteNutrition(
        context: Context,
        mHealthDataStore: HealthDataStore?,
        startTime: Long,
        endTime: Long
    ): Boolean {
        var deleteSucceeded = false

        val resolver = HealthDataResolver(mHealthDataStore, null)

        // Both bounds test start_time, so the range is half-open: an entry starting exactly at
        // endTime is kept.
        val startFilter =
            HealthDataResolver.Filter.greaterThanEquals("start_time", startTime)
        val endFilter =
            HealthDataResolver.Filter.lessThan("start_time", endTime)
        val filter =
            HealthDataResolver.Filter.and(startFilter, endFilter)

        val request = HealthDataResolver.DeleteRequest.Builder()
            .setFilter(filter)
            .setDataType(DATATYPE_NUTRITION)
            .build()

        try {
            // Blocks until Samsung Health answers, so this must not run on the main thread.
            val deleteResult = resolver.delete(request).await()

            when (deleteResult.status) {
                HealthResultHolder.BaseResult.STATUS_SUCCESSFUL -> {
                    deleteSucceeded = true
                    Utilities.log(
                        context,
                        "delete nutrition in S Health succeeded"
                    )
                }
                else -> Utilities.log(
                    context,
                    "error while deleting nutrition in S Health: " + deleteResult.status
                )
            }
        } catch (e: Exception) {
            // Exceptions are logged and swallowed; the caller only sees false.
            Utilities.log(
                context,
                "exception when deleting nutrition in s health: $e"
            )
        }
        return deleteSucceeded
    }

    /**
     * Declared for Java callers, since Kotlin does not force handling of checked exceptions.
     */
    @Throws(FileNotFoundException::class)
    fun resyncStepsToDrive(
        context: Context,
        mHealthDataStore: HealthDataStore?,
        startTime: Long,
        endTime: Long
    ) {

        if (SyncSettings.hasValue(context, "steps_sync_direction", "google_drive") ||
            SyncSettings.hasValue(context, "steps_sync_direction", "huawei_drive")) {
           val sleepData = readStepData(context, mHealthDataStore, startTime, endTime)
            val stepData = sleepData.first

            if (SyncSettings.hasValue(context, "steps_sync_direction", "google_drive")) {
                // The day export is keyed by startTime only; endTime limits just the read.
                DriveExportHelper().exportDaySteps(context, startTime, stepData, "samsung_health")
            }

            if (SyncSettings.hasValue(context, "steps_sync_direction", "huawei_drive")) {
                HealthCsvExporter().exportDaySteps(context, startTime, stepData, "samsung_health")
            }

            var periodStartTime = Utilities.getStartOfWeek( startTime)

            Utilities.log(context, "resync step from sh to drive, start week: ${dateFormat.format(periodStartTime)}")

            // on the first day of a week, the previous week is exported too
            if (Utilities.isSameDay(periodStartTime, startTime)) {

                // one week in milliseconds
                val startLastWeek = periodStartTime - 604800000L

                // The previous week is read as the half-open range up to this week's start.
                val lastWeekData = readStepData(context, mHealthDataStore, startLastWeek, periodStartTime)
                val lastWeekStepData = lastWeekData.first

                if (SyncSettings.hasValue(context, "steps_sync_direction", "google_drive")) {
                    DriveExportHelper().exportWeekSteps(context, startLastWeek, lastWeekStepData, "samsung_health")
                }

                if (SyncSettings.hasValue(context, "steps_sync_direction", "huawei_drive")) {
                    HealthCsvExporter().exportWeekSteps(context, startLastWeek, lastWeekStepData, "samsung_health")
                }
            }

            periodStartTime = Utilities.getStartOfMonth( startTime)

            Utilities.log(context, "resync step from sh to drive, start month: ${dateFormat.format(periodStartTime)}")

            // on the first day of a month, the previous month is exported too
            if (Utilities.isSameDay(periodStartTime, startTime)) {

                // The previous month runs up to, not including, the start of the current month.
                val startLastMonth = Utilities.getStartOfPreviousMonth(periodStartTime)

                Utilities.log(context, "step from sh to drive, start last month: ${dateFormat.format(startLastMonth)}")

                val lastMonthData =
                    readStepData(context, mHealthDataStore, startLastMonth, periodStartTime)
                val lastMonthStepData = lastMonthData.first

                if (SyncSettings.hasValue(context, "steps_sync_direction", "google_drive")) {
                    DriveExportHelper().exportMonthSteps(context, startLastMonth, lastMonthStepData, "samsung_health")
                }

                if (SyncSettings.hasValue(context, "steps_sync_direction", "huawei_drive")) {
                    HealthCsvExporter().exportMonthSteps(context, startLastMonth, lastMonthStepData, "samsung_health")
                }
            }
        }
    }

    suspend fun resyncStepsToHealthConnect(
        context: Context,
        mHealthDataStore: HealthDataStore?,
        phoneDeviceIDs: ArrayList<String>,
        startTime: Long,
        endTime: Long
    ) {
        // Instant prints in UTC, whatever the device's zone.
        Utilities.log(context, "resync steps from sh to hc for (utc): ${Instant.ofEpochMilli(startTime)}")

        val healthConnectClient = HealthConnectClient.getOrCreate(context)

        val writer = HealthConnectWriter(context)

        val numberOfStepControllers = SyncSettings.getValues(context, "steps_sync_direction").size

        // With more than one sync direction, data is read per device using phoneDeviceIDs;
        // otherwise the trend totals are read.
        val readData = if (numberOfStepControllers > 1) {
            readStepData(context, mHealthDataStore, phoneDeviceIDs, startTime, endTime)
        } else {
            readStepTrends(context, mHealthDataStore, startTime, endTime)
        }

        // The triple holds steps first, distance second and calories third.
        writer.writeSteps(healthConnectClient, readData.first, null, true, sourceName = context.getString(R.string.samsung_health))
        writer.writeCalories(healthConnectClient, readData.third, null, true)
        writer.writeDistance(healthConnectClient, readData.second, null, true)
    }

    fun syncWater(
        context: Context,
        mHealthDataStore: HealthDataStore?,
        startTime: Long,
        endTime: Long
    ): Long {

        val start =  Utilities.getStartOfDay(startTime)

        val startInstant = Instant.ofEpochMilli(start)
        val endInstant = Instant.ofEpochMilli(endTime)

        Utilities.log(context, "invoke sync water for start day: $startInstant and end time: $endInstant")

        // Each call covers at most one calendar day, beginning at that day's start. Example: start
        // 14:00 on day 1 with endTime 10:00 on day 2 syncs day 1 here and recurses once for day 2.
        if ((start < endTime) && (Utilities.isSameDay(start, endTime))) {
            return syncWaterFromSamsungHealth(context, mHealthDataStore, start)
        } else if (start < endTime) {
            // Recursion adds one call level per day, so long ranges mean deep stacks.
            val nextDay = Utilities.getNextDay(start)
            return maxOf(
                syncWaterFromSamsungHealth(context, mHealthDataStore, start),
                syncWater(
                    context,
                    mHealthDataStore,
                    nextDay,
                    endTime
                )
            )
        }
        // Reached only when start is not before endTime, so an empty or reversed range yields 0.
        return 0L
    }
}
