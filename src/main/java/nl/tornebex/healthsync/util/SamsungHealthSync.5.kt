package nl.tornebex.healthsync.util

import android.content.Context
import android.database.Cursor
import androidx.preference.PreferenceManager
import com.samsung.android.sdk.healthdata.HealthData
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import java.text.DateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max
import kotlin.math.min
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.data.LiveData
import nl.tornebex.healthsync.data.LocationData
import app.health.WorkoutRecord

object SamsungHealthSync {
    private val dateFormat: DateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, Locale.ENGLISH)

    /**
     * Builds one exercise record and inserts it. Returns exerciseEnd when either insert attempt
     * reports status 1, otherwise 0L. Callers can tell failure from success only by that 0L.
     */
    private fun storeExercise(context: Context, healthDataStore: HealthDataStore, exercise_type_name: String?, note: String?, exercise_type: Int, exerciseStart: Long, exerciseEnd: Long, exerciseDuration: Long, steps: Int, calories: Float, distance: Float, meanPower: Float, maxPower: Float, meanHR: Float, maxHR: Float, meanSpeedParam: Float, maxSpeed: Float, sumCadence: Int, meanCadence: Float, maxCadence: Float, altitudeGain: Float, altitudeLoss: Float, livedata_items: List<LiveData>?, locationDataItemsParam: List<LocationData>?, cadence_list: ArrayList<WorkoutRecord>?, debugging: Boolean): Long {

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
        context: Context, healthDataStore: HealthDataStore,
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
        val newLastSync = steps_distance_data.first.maxOfOrNull { it.time } ?: 0L
        return newLastSync
    }

    @JvmStatic
    fun deleteHeartRate(context: Context, healthDataStore: HealthDataStore, deleteStartTime: Long, deleteEndTime: Long): Boolean {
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
    private fun syncSleepInPeriod(context: Context, _healthDataStore: HealthDataStore, startSync: Long, endSync: Long, debugging: Boolean): Long {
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
}
