package nl.tornebex.healthsync.util

import android.content.Context
import android.database.Cursor
import androidx.preference.PreferenceManager
import com.google.android.gms.fitness.data.DataSet
import com.samsung.android.sdk.healthdata.HealthDataResolver
import com.samsung.android.sdk.healthdata.HealthDataStore
import com.samsung.android.sdk.healthdata.HealthResultHolder
import java.time.Instant
import java.time.ZoneId
import nl.tornebex.healthsync.R
import app.health.StepRecord

object SamsungHealthSync {

    /**
     * Reads the water entries for the whole day containing lastSyncTime and stores them in Google
     * Fit as one data set. Returns the next sync time, or 0 on failure.
     */
    private fun syncWaterFromSamsungHealth(
        context: Context,
        store: HealthDataStore,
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
                val waterIntakeDataSet: DataSet.Builder = GoogleFitSync.createDataSetBuilder2( context )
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
    fun syncSteps(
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
        val totalSteps = sleepData.stepRecords.sumOf { it.steps }
        // The total is the plain sum of steps over all records in the window and is uploaded under
        // startTime.
        IntervalsIcuSync.uploadSteps(context, totalSteps, startTime)

        //active energy to intervals.icu
        var sumCalToday = 0.0
        // Calories are summed in Double and converted to Float only for the upload.
        for (elem in sleepData.calorieReadings) {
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
        val userId = FitbitSync.getUserId(context)
        val accessToken = FitbitSync.getAccessToken(context)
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
                                FitbitSync.deleteWaterForDay(context, userId!!, accessToken!!, timestamp)
                                lastDay = timestamp
                            }
                            val watervalue = cursor.getFloat(cursor.getColumnIndex("amount"))
                            FitbitSync.addWater(context, userId!!, accessToken!!, timestamp, watervalue)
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

    fun syncNutrition(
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

        val newRecords: List<StepRecord> = sleepData.stepRecords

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

        val newRecords: List<StepRecord> = sleepData.stepRecords

        // write steps to Survon
        SurvonSync.syncStepsList(
            context, startTime, newRecords, "samsung_health"
        )

        // sum of the calories
        var sumCalToday = 0.0
        for (elem in sleepData.calorieReadings) {
            sumCalToday += elem.value.toDouble()
        }
        // Calories and distance are each sent as one day total under startTime.
        SurvonSync.syncCalories( context, startTime, sumCalToday.toFloat(), "samsung_health")

        // sum of the distances
        var sumDistToday = 0.0
        for (elem in sleepData.distanceReadings) {
            sumDistToday += elem.value.toDouble()
        }
        SurvonSync.syncDistance( context, startTime, sumDistToday.toFloat(), "samsung_health")

    }

}
