package nl.tornebex.healthsync.util

import android.content.Context
import android.database.Cursor
import androidx.health.connect.client.HealthConnectClient
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import nl.tornebex.healthsync.data.LiveData
import java.text.DateFormat
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.Locale

object SamsungHealthSync {
    /**
     * A fixed English locale keeps the log timestamps in the same format on every device.
     */
    private var dateFormat: DateFormat =
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, Locale.ENGLISH)

    /**
     * Reads one batch of exercise rows from the Samsung Health result. Consecutive rows of a
     * series are merged into one exercise, and the result is sent to every enabled target. The
     * return value is the latest sync time reported by the writers, or 0 when the cursor is null
     * or processing fails.
     */
    private suspend fun syncExercises(context: Context, writeTimeStampData: Boolean, shStore: HealthDataStore, deviceID: String?, startTime: String?, endTime: String?, syncWithTarget: Boolean, syncWithRunAlyze: Boolean, syncWithSmashRun: Boolean, syncWithDriveExport: Boolean, syncWithGoogleFit: Boolean, syncWithHealthconnect: Boolean, syncWithIntervals: Boolean, syncWithSelfloops: Boolean, syncWithCoachWatts: Boolean, syncWithTrainItAll: Boolean, syncWithSurvon: Boolean, syncWithUnderArmour: Boolean, syncWithExerciseExport: Boolean, result: HealthDataResolver.ReadResult, timeStamp_long: Long, request: HealthDataResolver.ReadRequest, healthDataHCList: ArrayList<SetExerciseRecordsRequestJson>, forceUpdateHC: Boolean): Long {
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
            val live_data_array = Array<MutableList<LiveData>>(size) { ArrayList() }
            val location_data_array = Array<MutableList<LiveData>>(size) { ArrayList() }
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
                        live_data_array[index - 1].addAll(Utilities.decodeLiveData(context, live_data_current))
                        location_data_array[index - 1].addAll(Utilities.decodeLocationData(context, location_data_current))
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
                    live_data_array[index] = Utilities.decodeLiveData(context, live_data_current).toMutableList()
                    location_data_array[index] = Utilities.decodeLocationData(context, location_data_current)
                    additional_data_array[index] = exercise_additional_current
                    custom_data_array[index] = exercise_custom_current

                    pkg_name_array[index] = cursor.getString(cursor.getColumnIndex("pkg_name"))
                    device_id_array[index] = getDeviceName(context, shStore, deviceUuid)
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
                val exerciseRecords = createExerciseRecords(context, start_time_array, end_time_array, exercise_type_array, device_id_array, count_array, count_type_array, duration_array, min_heart_rate_array, mean_heart_rate_array, max_heart_rate_array, calorie_array, distance_array, mean_speed_array, max_speed_array, mean_cadence_array, max_cadence_array, mean_rpm_array, live_data_array, location_data_array, additional_data_array)
                if (syncWithHealthconnect) {
                    // A Health Connect failure is only logged, so the uploads and writers that
                    // follow still run.
                    try {
                        val healthConnectClient: HealthConnectClient = HealthConnectClient.getOrCreate(context)
                        val healthConnectWriter = HealthConnectWriter(context)
                        healthConnectWriter.insertExerciseRecords(healthConnectClient, exerciseRecords, null, forceUpdateHC)
                    } catch (e: Exception) {
                        Utilities.writeLog(context, "exception with act data to hc: $e")
                    }
                }
                if (syncWithIntervals) {
                    for (healthDataHC in exerciseRecords) {
                        IntervalsIcuSync.uploadExercise(context, healthDataHC)
                    }
                }
                if (syncWithSelfloops) {
                    for (healthDataHC in exerciseRecords) {

                        SelfloopsSync.uploadExercise(context, healthDataHC)
                    }
                }
                if (syncWithCoachWatts) {
                    for (healthDataHC in exerciseRecords) {
                        CoachWattsSync.uploadExercise(context, healthDataHC)
                    }
                }
                if (syncWithTrainItAll) {
                    for (healthDataHC in exerciseRecords) {

                        TrainItAllSync.uploadExercise(context, healthDataHC)
                    }
                }
                if (syncWithSurvon) {
                    SurvonSync.uploadExercises(context, exerciseRecords, "samsung_health", false)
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
                targetSyncTime = TargetSync.writeExercises(context, writeTimeStampData, deviceID, index, start_time_array, end_time_array, exercise_type_array, device_id_array, count_array, count_type_array, duration_array, min_heart_rate_array, mean_heart_rate_array, max_heart_rate_array, calorie_array, distance_array, mean_speed_array, max_speed_array, mean_cadence_array, max_cadence_array, mean_rpm_array, live_data_array, location_data_array, additional_data_array, indicesForBing)
            }
            if (syncWithRunAlyze) {
                // startTime!! throws when it is null, which ends the batch through the outer catch
                // before the remaining writers run.
                runAlyzeSyncTime = RunAlyzeSync.writeExercises(context, startTime!!, index, start_time_array, end_time_array, exercise_type_array, count_array, count_type_array, duration_array, min_heart_rate_array, mean_heart_rate_array, max_heart_rate_array, calorie_array, distance_array, mean_speed_array, max_speed_array, mean_cadence_array, max_cadence_array, mean_rpm_array, live_data_array, location_data_array)
            }
            if (activitiesSync) {
                corosSyncTime = CorosSync.writeExercises(context, index, start_time_array, end_time_array, exercise_type_array, count_array, count_type_array, duration_array, min_heart_rate_array, mean_heart_rate_array, max_heart_rate_array, calorie_array, distance_array, mean_speed_array, max_speed_array, mean_cadence_array, max_cadence_array, mean_rpm_array, live_data_array, location_data_array)
            }
            if (syncWithSmashRun && endTime != null) {
                smashRunSyncTime = SmashRunSync.writeExercises(context, writeTimeStampData, endTime, index, start_time_array, end_time_array, exercise_type_array, count_array, count_type_array, duration_array, min_heart_rate_array, mean_heart_rate_array, max_heart_rate_array, calorie_array, distance_array, mean_speed_array, max_speed_array, mean_cadence_array, max_cadence_array, mean_rpm_array, live_data_array, location_data_array)
            }
            if (syncWithDriveExport) {
                driveExportSyncTime = DriveExportSync.writeExercises(context, writeTimeStampData, DriveExportSync.getAccount(context), index, start_time_array, end_time_array, exercise_type_array, count_array, count_type_array, duration_array, min_heart_rate_array, mean_heart_rate_array, max_heart_rate_array, calorie_array, distance_array, mean_speed_array, max_speed_array, mean_cadence_array, max_cadence_array, mean_rpm_array, live_data_array, location_data_array)
            }
            if (syncWithUnderArmour) {
                exportSyncTime = UnderArmourSync().writeExercises(context, writeTimeStampData, index, start_time_array, end_time_array, exercise_type_array, count_array, count_type_array, duration_array, min_heart_rate_array, mean_heart_rate_array, max_heart_rate_array, calorie_array, distance_array, mean_speed_array, max_speed_array, mean_cadence_array, max_cadence_array, mean_rpm_array, live_data_array, location_data_array)
            }
            if (syncWithExerciseExport) {
                exportSyncTime = ExerciseExportSync.writeExercises(context, writeTimeStampData, index, start_time_array, end_time_array, exercise_type_array, count_array, count_type_array, duration_array, min_heart_rate_array, mean_heart_rate_array, max_heart_rate_array, calorie_array, distance_array, mean_speed_array, max_speed_array, mean_cadence_array, max_cadence_array, mean_rpm_array, live_data_array, location_data_array)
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

}
