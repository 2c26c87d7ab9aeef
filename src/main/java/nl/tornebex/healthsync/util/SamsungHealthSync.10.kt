package nl.tornebex.healthsync.util

import android.content.Context
import android.database.Cursor
import androidx.preference.PreferenceManager
import com.samsung.android.sdk.healthdata.HealthData
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataResolver.Filter
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthDeviceManager
import com.samsung.android.sdk.healthdata.HealthPermissionManager
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionKey
import app.health.SleepSession
import app.health.SleepStage
import app.health.SourcedMeasurement2
import app.health.SourcedReading
import app.health.StepRecord
import runtime.SleepData
import java.text.DateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlin.math.max
import nl.tornebex.healthsync.R

object SamsungHealthSync {

    /**
     * Used only to format times in log messages; the fixed English locale keeps log text the same
     * on every device.
     */
    private val dateFormat : DateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, Locale.ENGLISH)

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
                        s.setSleepStages(stages)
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
                        s.setSleepOnset(sleepCreate)
                        s.setWakeTime(sleepUpdate)
                        s.setSource(sleepStageUuid)
                        s.setSleepStages(stages)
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
    fun readStepData(context: Context, store: HealthDataStore?, start: Long, end: Long) : SleepData {

        val stepRecords: MutableList<StepRecord> = ArrayList()
        val calorieRecords: MutableList<SourcedReading> = ArrayList()
        val distanceRecords: MutableList<SourcedMeasurement2> = ArrayList()


        // periods starting before the threshold time are read from the detailed step trend
        if (Utilities.getThresholdTime(25) > start) {
            val stepSet : SleepData = readDetailedStepTrend(context, store, start)
            stepRecords.addAll(stepSet.steps)
            distanceRecords.addAll(stepSet.distances)
            calorieRecords.addAll(stepSet.calories)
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
        distanceRecords.removeAll { isOverlapDistance(exerciseList, it) }
        for (i in exerciseList) {
            // Only positive exercise values are added; an exercise with 0 leaves its period
            // without a distance record.
            if (i.getMaxSpeed() > 0) {
                distanceRecords.add(SourcedMeasurement2(i.getStartTime(), i.getEndTime(), i.getMaxSpeed()))
            }
        }
        // Exercise entries are appended after the time-ordered step entries, so the list is
        // re-sorted.
        if (distanceRecords.size > 1) {
            distanceRecords.sortWith(SampleValueComparator())
        }

        // we have also to add total calories from Exercise records
        calorieRecords.removeAll { isOverlapCalorie(exerciseList, it) }
        for (i in exerciseList) {
            if (i.getAvgTemperature() > 0) {
                calorieRecords.add(SourcedReading(i.getStartTime(), i.getEndTime(), i.getAvgTemperature()))
            }
        }
        // Re-sorted because exercise entries were appended out of order.
        if (calorieRecords.size > 1) {
            calorieRecords.sortWith(RecordTimeComparator())
        }

        return SleepData(stepRecords, distanceRecords, calorieRecords)
    }
}
