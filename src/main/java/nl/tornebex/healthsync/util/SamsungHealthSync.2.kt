package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import app.health.CaloriesEntry
import app.health.DistanceEntry
import app.health.SessionSummary
import com.garmin.fit.Sport
import com.garmin.fit.SubSport
import com.google.android.gms.fitness.request.DataUpdateRequest
import com.samsung.android.sdk.healthdata.HealthData
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthDeviceManager
import java.io.IOException
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import nl.tornebex.healthsync.R

object SamsungHealthSync {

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
        val googleFit = GoogleFitHelper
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
            val retryDataSet = GoogleFitHelper.createStepsDataSet(context)
            // The retry end time is the earlier of the end of the start day and the current time.
            // A start at 23:00 gives an end at midnight, unless now is before that.
            val dayEndTime = Utilities.getMillisToEndOfDay(startTime) + startTime
            var retryEndTime = Calendar.getInstance().timeInMillis
            if (dayEndTime <= retryEndTime) {
                retryEndTime = dayEndTime
            }
            GoogleFitHelper.addStepsDataPoint(context, retryDataSet, startTime, retryEndTime, steps)
            if (distance > 0.0f) {
                GoogleFitHelper.addDistanceDataPoint(context, distanceDataSet, startTime, retryEndTime, distance)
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
            GoogleFitHelper.updateStepsData(context, stepsRequest, null)
            // Distance is only sent when a request exists and its data set holds points. The steps
            // request is sent either way.
            if (distanceRequest != null && !distanceRequest.dataSet.isEmpty) {
                GoogleFitHelper.updateDistanceData(context, distanceRequest, null)
            }
        } catch (e: Exception) {
            Utilities.logMessage(context, "exception when storing update steps: $e")
        }
    }

    // true when the distance entry overlaps one of the activities
    @JvmStatic
    private fun distanceOverlapsActivity(activities: List<SessionSummary>, distance: DistanceEntry): Boolean {
        // The bounds are strict, so intervals that only touch do not overlap. An activity from
        // 10:00 to 11:00 and a distance entry from 11:00 to 11:05 give false.
        return activities.any { distance.startTime < it.endTime && it.startTime < distance.endTime }
    }

    // true when the calories entry overlaps one of the activities
    @JvmStatic
    private fun caloriesOverlapsActivity(activities: List<SessionSummary>, calories: CaloriesEntry): Boolean {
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

    @Throws(IOException::class)
    private fun createActivities(
        context: Context,
        startTimes: LongArray,
        endTimes: LongArray,
        exerciseTypes: IntArray,
        titles: Array<String>,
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
        liveData: Array<List<*>>,
        locationData: Array<List<*>>,
        additionalData: Array<ByteArray?>
    ): List<SessionSummary> {
        val list = ArrayList<SessionSummary>()
        // All arrays are read at the same index, so each must be at least as long as startTimes. A
        // shorter one throws ArrayIndexOutOfBoundsException.
        for (i in startTimes.indices) {
            val mapper = FitSportMapper
            val sport = mapper.getSport(context, exerciseTypes[i])
            val subSport = FitSportMapper.getSubSport(
                context,
                exerciseTypes[i],
                poolLengths[i],
                !locationData[i].isNullOrEmpty()
            )
            val activity = SessionSummary(sport)
            activity.subSport = subSport
            activity.startTime = startTimes[i]
            activity.endTime = endTimes[i]
            activity.duration = durations[i]
            activity.subSport = FitSportMapper.getSubSport(
                context,
                exerciseTypes[i],
                hasLocationData = !locationData[i].isEmpty()
            )
            activity.meanHeartRate = meanHeartRates[i]
            activity.maxHeartRate = maxHeartRates[i]
            activity.distance = distances[i]
            activity.calories = calories[i]
            activity.meanSpeed = meanSpeeds[i]
            activity.maxSpeed = maxSpeeds[i]
            activity.meanCadence = meanCadences[i]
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
                        activity.fitFile = mapper.createLapSwimmingFitFile(
                            context,
                            startTimes[i],
                            endTimes[i],
                            durations[i],
                            null,
                            calories[i],
                            distances[i],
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
}
