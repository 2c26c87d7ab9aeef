package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.Field
import com.samsung.android.sdk.healthdata.HealthData
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataResolver.DeleteRequest
import com.samsung.android.sdk.healthdata.HealthDataResolver.Filter
import com.samsung.android.sdk.healthdata.HealthDataResolver.InsertRequest
import com.samsung.android.sdk.healthdata.HealthDataResolver.ReadRequest
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthDataUtil
import com.samsung.android.sdk.healthdata.HealthResultHolder
import app.health.BloodSugarData
import app.health.IntervalRecord
import app.health.NutritionRecord
import app.health.SessionSummary
import app.health.SourcedMeasurement2
import app.health.SourcedReading
import app.health.StepRecord
import runtime.SleepData
import java.text.DateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.data.BinningStepData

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
        healthDataStore: HealthDataStore,
        start: Long,
        end: Long = 0L
    ): SleepData {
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
    private fun insertBloodPressure(
        context: Context,
        healthDataStore: HealthDataStore,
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
                bsData.mealSlotCodeSecond,
                bsData.mealSlotCodeFirst,
                bsData.timeSlotCode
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
        healthData.putFloat("saturated_fat", nutritionRecord.cholesterol)
        healthData.putFloat("polysaturated_fat", nutritionRecord.sodium)
        healthData.putFloat("monosaturated_fat", nutritionRecord.sugar)
        healthData.putFloat("carbohydrate", nutritionRecord.protein)
        healthData.putFloat("dietary_fiber", nutritionRecord.fiber)
        healthData.putFloat("sugar", nutritionRecord.vitaminC)
        healthData.putFloat("protein", nutritionRecord.iron)
        healthData.putFloat("cholesterol", nutritionRecord.carbohydrates)
        healthData.putFloat("sodium", nutritionRecord.calcium)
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
}
