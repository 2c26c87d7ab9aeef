package nl.tornebex.healthsync.util

import android.content.Context
import android.content.SharedPreferences
import androidx.health.connect.client.HealthConnectClient
import androidx.preference.PreferenceManager
import app.health.StepRecord
import com.samsung.android.sdk.healthdata.HealthDataStore
import java.text.DateFormat
import java.util.Locale
import nl.tornebex.healthsync.R

// This file shows part of the PolarSync object: the Polar step and training sync routines,
// and the check that tells whether Polar is connected.
// Used here, declared in other parts:
//   fun fetchStepData(context: Context, startTime: Long, endTime: Long)
//   private fun fetchExerciseTransaction(context: Context, accessToken: String?, userId: String?, transactionId: Long)
//   private fun commitExerciseTransaction(context: Context, accessToken: String?, userId: String?, transactionId: Long): Boolean
//   private fun migrateTokenToEncryptedPrefs(context: Context)
//   private fun createExerciseTransaction(context: Context, accessToken: String?, userId: String?)
//   private suspend fun processExerciseTransaction(...): Boolean
object PolarSync {
    /**
     * Syncs step data from Polar to various health platforms
     */
    suspend fun syncSteps (context : Context,
                           startTime : Long,
                           endTime : Long,
                           accountId : String?,
                           accountToken : String?,
                           syncGoogleFit : Boolean,
                           syncSchrittmeister: Boolean,
                           syncNutrition : Boolean,
                           syncHealthConnect : Boolean,
                           syncIntervalsICU : Boolean,
                           forceSync : Boolean) :Boolean {

        val prefs : SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Initialize lastTimeStepsFromPolar
        val lastTimeStepsFromPolar = prefs.getLong(context.getString(R.string.last_time_steps_from_polar), 0)

        val polarSleepData = fetchStepData(context, startTime, endTime)
        // now iterate through polarStepList
        // first sort
        var nsteps = 0
        val sleepDataList = polarSleepData.first

        // Sorting by timestamp makes lastOrNull() below the record that starts latest, and its end
        // time is what gets compared with the stored mark.
        if (sleepDataList.size > 1)
            sleepDataList.sortWith(compareBy { it.timestamp })

        val stepsList = ArrayList<StepRecord>()

        for (steps in sleepDataList) {
            // The window opens at the start of startTime's day, not at startTime, so the first day
            // is counted whole. A record that ends after endTime is left out.
            if (steps.timestamp >= Utilities.getStartOfDay(startTime) && steps.endTime <= endTime) {
                stepsList.add(steps)
            }
        }

        for (steps in stepsList) {
            nsteps += steps.steps
        }

        val lastItem = stepsList.lastOrNull()

        val lastSyncEndTime =
                if (lastItem != null)
                    lastItem.endTime
                else
                    0L

        // Nothing is sent unless forced or the newest record in the window ends after the stored
        // mark. An empty window gives 0, so it is skipped unless forced.
        if (!forceSync && (lastSyncEndTime <= lastTimeStepsFromPolar)) {
            Utilities.writeLog(context, "no new Polar step data, last time synced " + dateFormat.format(lastTimeStepsFromPolar))
            return false
        }
        else {
            Utilities.writeLog(context, "Polar step data sync with #" + stepsList.size + " records, last sync end time: " + dateFormat.format(lastSyncEndTime))

            // and also per day for other purposes then Health Connect and Google Fit
            val allItems = sleepDataList
            if (allItems.isNotEmpty()) {
                // The per-day loop uses every fetched record, not just the windowed ones. It runs
                // from the start of startTime's day until a day starts at or after endTime. For
                // example, startTime Monday 14:00 and endTime Wednesday 09:00 give three days:
                // Monday, Tuesday and Wednesday.
                var startTimeDay = Utilities.getStartOfDay(startTime)
                var endTimeDay = Utilities.getEndOfDay(startTime)

                while (startTimeDay < endTime) {
                    val stepsListDay = ArrayList<StepRecord>()

                    for (steps in allItems) {
                        // A record that runs past endTimeDay, such as one crossing midnight, is
                        // counted on neither day.
                        if (steps.timestamp >= startTimeDay && steps.endTime <= endTimeDay) {
                            stepsListDay.add(steps)
                        }
                    }

                    // Each target below gets one total per day, and a day with no records sends 0.
                    var nstepsDay = 0
                    for (steps in stepsListDay) {
                        nstepsDay += steps.steps
                    }

                    if (syncIntervalsICU) {
                        IntervalsIcuSync.syncSteps(context, nstepsDay, startTimeDay)
                    }

                    if (syncNutrition && accountToken != null && accountId != null) {
                        NutritionStore.syncSteps(context, accountId, accountToken, nstepsDay, nstepsDay, 0, startTimeDay, 0)
                    }

                    if (SyncSettings.isSyncEnabled(context, "steps_sync_direction", "Selfloops")) {
                        SelfloopsSync.syncSteps(context, startTimeDay, nstepsDay)
                    }

                    if (SyncSettings.isSyncEnabled(context, "steps_sync_direction", "TrainItAll")) {
                        TrainItAllSync.syncSteps(context, startTimeDay, nstepsDay)
                    }

                    if (SyncSettings.isSyncEnabled(context, "steps_sync_direction", "SURVONMD")) {
                        SurvonSync.syncSteps(context, startTimeDay, nstepsDay, "polar")
                        if (polarSleepData.third.isNotEmpty()) {
                            for (sensor in polarSleepData.third)
                                SurvonSync.syncMeasurement(context, sensor.startTime, sensor.value, "polar")
                        }
                    }

                    if (syncSchrittmeister) {
                        SchrittmeisterClient.syncSteps(context, startTimeDay, nstepsDay)
                    }

                    startTimeDay = Utilities.getNextDay(startTimeDay)
                    endTimeDay = Utilities.getEndOfDay(startTimeDay)
                }
            }

            // Health Connect and Google Fit get the individual records from the window, not the
            // daily totals.
            if (stepsList.isNotEmpty()) {
                if (syncHealthConnect) {
                    val healthConnectClient = HealthConnectClient.getOrCreate(context)
                    HealthConnectWriter(context).writeSteps(healthConnectClient, stepsList, null, source = context.getString(R.string.polar))
                }
                if (syncGoogleFit) {
                    GoogleFitSync.writeSteps(context, stepsList, forceSync)
                }
            }

            // The second list from fetchStepData is written as it is, with no window filter.
            if (polarSleepData.second.isNotEmpty()) {
                if (syncHealthConnect) {
                    val healthConnectClient = HealthConnectClient.getOrCreate(context)
                    HealthConnectWriter(context).writeRecords(healthConnectClient, polarSleepData.second, null, forceSync)
                }
                if (syncGoogleFit)
                    GoogleFitSync.writeRecords(context, polarSleepData.second)
            }

            // The stored mark only moves when the newest record ends after it. A forced sync of
            // data that is already synced therefore leaves it unchanged.
            if (lastTimeStepsFromPolar < lastSyncEndTime) {
                // store last time for next transfer
                prefs.edit().putLong(context.getString(R.string.last_time_steps_from_polar), endTime).commit()
                Utilities.writeLog(context, "store Polar last sync steps end time: " + dateFormat.format(lastSyncEndTime))
            }
        }
        return true
    }
    /**
     * Syncs training data from Polar to various health platforms.
     */
    suspend fun syncTraining (context : Context,
                              startTimeISO : String?,
                              endTimeISO : String?,
                              lastTimeTrainingFromPolar : String?,
                              exerciseId : String?,
                              errorSuffix : String?,
                              fxFile : String?,
                              healthDataStore : HealthDataStore?,
                              syncSamsungHealth : Boolean,
                              syncGoogleFit : Boolean,
                              syncHealthConnect : Boolean,
                              syncIntervalsICU : Boolean,
                              forceSync : Boolean,
                              preferHRMfromHC : Boolean,
                              overrideExercises : Boolean,
                              useFXfile : Boolean,
                              useExtraData : Boolean,
                              useRRIntervals : Boolean,
                              useDistance : Boolean,
                              useStrides : Boolean,
                              useTemperature : Boolean,
                              useDirectTrainingLocation : Boolean,
                              useCadence : Boolean,
                              usePower : Boolean,
                              useAltitude : Boolean,
                              useLaps : Boolean) :Boolean {

        val prefs : SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // if encrypted polar prefs not initialized yet,
        // copy polar token to encrypted prefs
        val encPrefs = Utilities.getEncryptedPreferences(context)

        // The token has to be moved into encrypted prefs before the read below, which looks only
        // there.
        if (!prefs.getBoolean(context.getString(R.string.encrypted_polar), false)) {
            migrateTokenToEncryptedPrefs(context)
        }

        var polarTokenValue: String? = encPrefs.getString(context.getString(R.string.polar_token), null)

        val polarUserIdValue: String? = prefs.getString(context.getString(R.string.polar_user_id), null)

        try {
            // This is a three-step transaction: create, fetch, then commit. A null from create or
            // fetch ends the sync with false.
            val transactionJson = createExerciseTransaction(context, polarTokenValue, polarUserIdValue)

            if (transactionJson != null) {
                val transactionIdLong = transactionJson.k("transaction-id")

                val exercisesTransactionJson =
                    fetchExerciseTransaction(context, polarTokenValue, polarUserIdValue, transactionIdLong)

                if (exercisesTransactionJson != null) {
                    var success = processExerciseTransaction(context, startTimeISO, endTimeISO, lastTimeTrainingFromPolar, exerciseId, errorSuffix, fxFile,
                        healthDataStore, syncSamsungHealth, syncGoogleFit, syncHealthConnect, syncIntervalsICU,
                        forceSync, preferHRMfromHC, overrideExercises, useFXfile, useExtraData, useRRIntervals,
                        useDistance, useStrides, useTemperature, useDirectTrainingLocation, useCadence, usePower, useAltitude,
                        polarTokenValue, polarUserIdValue, exercisesTransactionJson)

                    // The transaction is committed only after processing succeeds, so a failed run
                    // leaves it uncommitted. The result of the commit is not checked.
                    if (success)
                        commitExerciseTransaction(context, polarTokenValue, polarUserIdValue, transactionIdLong)

                    return success
                }
            }
        }
        catch (e : Exception) {
            Utilities.writeLog(context, "exception while syncing training from P: " + e)
        }
        return false
    }

    /**
     * Checks if Polar is connected based on stored credentials.
     */
    fun isPolarConnected(context: Context): Boolean {
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        val pToken: String? =
            if (prefs.getBoolean(context.getString(R.string.encrypted_polar), false)) {
                val encPrefs = Utilities.getEncryptedPreferences(context)
                encPrefs.getString(context.getString(R.string.polar_token), null)
            } else {
                prefs.getString(context.getString(R.string.polar_token), null)
            }

        val pUserId: String? = prefs.getString(context.getString(R.string.polar_user_id), null)
        // if error from Polar, then polar token is invalid, so do not sync
        val pError: Boolean = prefs.getBoolean(context.getString(R.string.polar_connection_error), false)

        // Polar counts as connected only with no error flag, a token and a user id.
        return !pError && pToken != null && pUserId != null
    }

    /**
     * English locale with a SHORT date and LONG time, so log lines look the same on every device
     * whatever its locale.
     */
    private val dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, Locale.ENGLISH)
}
