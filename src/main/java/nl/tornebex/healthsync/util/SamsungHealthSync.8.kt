package nl.tornebex.healthsync.util

import android.content.Context
import android.database.Cursor
import androidx.preference.PreferenceManager
import com.samsung.android.sdk.healthdata.HealthData
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthDevice
import com.samsung.android.sdk.healthdata.HealthDeviceManager
import com.samsung.android.sdk.healthdata.HealthResultHolder
import app.health.BloodPressure
import app.health.BloodSugarData
import app.health.SessionSummary
import app.health.WorkoutRecord
import nl.tornebex.healthsync.R
import java.text.DateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object SamsungHealthSync {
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

    /**
     * Locale.ENGLISH keeps the logged timestamps in the same format whatever the device language.
     */
    private val dateFormat: DateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
        DateFormat.LONG, Locale.ENGLISH)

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
    fun getDeviceCustomName(context: Context, shStore: HealthDataStore, deviceID: String): String? {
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
        val exerciseType = SportTypeMapper.getFitProfileCode(
            activityData.sport,
            activityData.subSport
        )
        return storeExercise(context, shStore, title, comment, exerciseType, activityData.startTime,
            activityData.endTime, activityData.activeTime, activityData.lapCount, activityData.fitFile, activityData.distance, activityData.avgPower,
            activityData.maxPower, activityData.avgHeartRate, activityData.maxHeartRate, activityData.avgSpeed,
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
                        AppLinkHelper.sendWeight(context, account!!, weight)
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
    fun readBloodPressure(context: Context, store: HealthDataStore?, startTime: Long, maxTime: Long, showLog: Boolean) : List<BloodPressure>{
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

}
