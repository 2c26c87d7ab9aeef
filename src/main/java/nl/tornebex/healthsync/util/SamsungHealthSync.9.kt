package nl.tornebex.healthsync.util

import android.content.Context
import android.database.Cursor
import androidx.preference.PreferenceManager
import com.samsung.android.sdk.healthdata.HealthData
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataResolver.Filter
import com.samsung.android.sdk.healthdata.HealthDataResolver.InsertRequest
import com.samsung.android.sdk.healthdata.HealthDataResolver.ReadRequest
import com.samsung.android.sdk.healthdata.HealthDataResolver.ReadResult
import com.samsung.android.sdk.healthdata.HealthDataResolver.SortOrder
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthDataUtil
import com.samsung.android.sdk.healthdata.HealthResultHolder
import app.health.HeartRateData
import app.health.IntervalRecord
import app.health.NutritionRecord
import app.health.NutritionValues
import app.health.SessionSummary
import java.text.DateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import java.util.Locale
import java.util.TimeZone
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.data.BinningHRData
import nl.tornebex.healthsync.util.Utilities.Companion.getEndOfDay
import nl.tornebex.healthsync.util.Utilities.Companion.getExceptionDetails
import nl.tornebex.healthsync.util.Utilities.Companion.getLiveDataList
import nl.tornebex.healthsync.util.Utilities.Companion.getStartOfDay
import nl.tornebex.healthsync.util.Utilities.Companion.writeDebugLog
import nl.tornebex.healthsync.util.Utilities.Companion.writeLog

// Samsung Health read and write functions for daily steps, blood glucose, exercises, heart rates,
// oxygen saturation and nutrition.
object SamsungHealthSync {
    /**
     * Short date, long time and English locale. It is used only for log messages, so log text does
     * not depend on the device language.
     */
    private var dateFormat =
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, Locale.ENGLISH)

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
                                SessionSummary(ExerciseTypes.fromSamsungHealthType(context, exerciseType))
                            summary.startTime = sampleStartTime
                            summary.endTime = sampleEndTime
                            summary.calories = calories
                            summary.distance = distance
                            summary.duration = duration
                            summary.count = count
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
        foodDescription: NutritionValues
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
        healthData.putFloat("total_fat", foodDescription.totalFat)
        healthData.putFloat("saturated_fat", foodDescription.saturatedFat)
        healthData.putFloat("polysaturated_fat",
            foodDescription.polyUnsaturatedFat)
        healthData.putFloat("monosaturated_fat",
            foodDescription.monoUnsaturatedFat)
        healthData.putFloat("trans_fat", foodDescription.transFat)
        healthData.putFloat("carbohydrate", foodDescription.carbs)
        healthData.putFloat("dietary_fiber", foodDescription.dietaryFiber)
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
            val hr = createHeartRateData(context, hrList[i].timestamp, hrList[i].bpm)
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


}
