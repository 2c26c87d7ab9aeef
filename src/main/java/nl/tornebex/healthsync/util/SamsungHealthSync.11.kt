package nl.tornebex.healthsync.util

import android.content.Context
import android.database.Cursor
import androidx.preference.PreferenceManager
import com.samsung.android.sdk.healthdata.HealthData
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import health.SleepPeriod
import app.health.SourcedMeasurement
import app.health.SourcedMeasurement2
import app.health.SourcedReading
import app.health.StepRecord
import java.text.DateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone
import runtime.SleepData
import nl.tornebex.healthsync.R

object SamsungHealthSync {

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
                    val sleepId = storeSleepPeriod(context, store, sleepPeriod.startTime, sleepPeriod.endTime)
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
    ): SleepData {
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
        distances.removeAll { sample -> matchesSessionSamples(exerciseStepCounts, sample) }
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
        calories.removeAll { record -> matchesSessionReadings(exerciseStepCounts, record) }
        // add calories for exercise
        for (exercise in exerciseStepCounts){
            // The session's fitFile value is added as its calories when above zero, after removing
            // the step-based readings that matchesSessionReadings ties to the session.
            if (exercise.fitFile > 0.0F){
                calories.add(SourcedReading(exercise.startTime, exercise.endTime, exercise.fitFile.toFloat()))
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

    fun storeWeight(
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
}
