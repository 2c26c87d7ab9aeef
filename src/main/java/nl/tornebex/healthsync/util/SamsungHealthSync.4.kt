package nl.tornebex.healthsync.util

import android.content.Context
import android.database.Cursor
import androidx.preference.PreferenceManager
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthDataUtil
import java.text.DateFormat
import java.util.Locale
import java.util.TimeZone
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.data.BinningHRData

object SamsungHealthSync {

    /**
     * Used only for log text; the fixed English locale keeps log output the same whatever the
     * device language is.
     */
    private var dateFormat = DateFormat.getDateTimeInstance(
        DateFormat.SHORT,
        DateFormat.LONG,
        Locale.ENGLISH
    )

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

    private fun readExercises(
        context: Context,
        forceClearData: Boolean,
        shStore: HealthDataStore,
        shResult: HealthDataResolver.ReadResult,
        lastTimeStoredShDataToGf: Long,
        shReadReq: HealthDataResolver.ReadRequest,
        googleFitBgPackages: java.util.ArrayList<Any>,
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
                    if (saveExercise(context, exercise_type, duration, distance, hasLocationData)) {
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

    private fun readHeartRates(
        context: Context,
        shStore: HealthDataStore,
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
    fun createHeartRateData(context: Context, timestamp: Long, heartRate: Float) : com.samsung.android.sdk.healthdata.HealthData? {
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
}
