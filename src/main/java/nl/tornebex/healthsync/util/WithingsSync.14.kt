package nl.tornebex.healthsync.util

import android.content.Context
import android.os.AsyncTask
import androidx.health.connect.client.HealthConnectClient
import androidx.preference.PreferenceManager
import com.samsung.android.sdk.healthdata.HealthDataStore
import java.text.DateFormat
import java.util.Calendar
import java.util.Locale
import nl.tornebex.healthsync.R

object WithingsSync {
    /**
     * Locale.ENGLISH with the SHORT styles keeps the log timestamps the same whatever the device
     * language.
     */
    private val dateTimeFormat =
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH)

    /**
     * Runs updateSettings off the main thread with the strings passed to execute(); it always
     * yields null, so there is nothing to hand back on completion.
     */
    class SettingsSyncTask(private var context: Context) : AsyncTask<String, Void, Void?>() {
        override fun doInBackground(vararg settingsData: String): Void? {
            updateSettings(context, *settingsData)
            return null
        }
    }

    // Re-runs the selected Withings syncs for the given period and logs the outcome of each one
    suspend fun resyncWithings(
        context: Context,
        accountId: String,
        healthStore: HealthDataStore,
        healthConnectClient: HealthConnectClient,
        workoutOption1: Boolean,
        stepsOption1: Boolean,
        workoutOption2: Boolean,
        stepsOption2: Boolean,
        workoutOption3: Boolean,
        stepsOption3: Boolean,
        stepsOption4: Boolean,
        stepsOption5: Boolean,
        stepsOption6: Boolean,
        stepsOption7: Boolean,
        workoutOption4: Boolean,
        workoutOption5: Boolean,
        workoutOption6: Boolean,
        workoutOption7: Boolean,
        workoutOption8: Boolean,
        workoutOption9: Boolean,
        workoutOption10: Boolean,
        workoutOption11: Boolean,
        workoutOption12: Boolean,
        workoutOption13: Boolean,
        workoutOption14: Boolean,
        workoutOption15: Boolean,
        workoutOption16: Boolean,
        weightOption1: Boolean,
        weightOption2: Boolean,
        weightOption3: Boolean,
        weightOption4: Boolean,
        weightOption5: Boolean,
        weightOption6: Boolean,
        weightOption7: Boolean,
        weightOption8: Boolean,
        weightOption9: Boolean,
        weightOption10: Boolean,
        sharedSetting1: String,
        sharedSetting2: String,
        workoutSetting1: String,
        workoutSetting2: String,
        workoutWeightSetting: String,
        sleepSetting: String,
        sleepOption1: Boolean,
        sleepOption2: Boolean,
        sleepOption3: Boolean,
        sleepOption4: Boolean,
        sleepOption5: Boolean,
        sleepOption6: Boolean,
        sleepOption7: Boolean,
        stepsHeartRateOption1: Boolean,
        stepsHeartRateOption2: Boolean,
        stepsHeartRateOption3: Boolean,
        stepsOption8: Boolean,
        stepsOption9: Boolean,
        stepsOption10: Boolean,
        heartRateOption1: Boolean,
        heartRateOption2: Boolean,
        heartRateOption3: Boolean,
        heartRateOption4: Boolean,
        heartRateOption5: Boolean,
        ignoredOption1: Boolean,
        ignoredOption2: Boolean,
        heartRateOption6: Boolean,
        heartRateOption7: Boolean,
        heartRateOption8: Boolean,
        fromTime: Long,
        tillTime: Long,
        resyncSteps: Boolean,
        resyncStepsAndHeartRate: Boolean,
        resyncHeartRate: Boolean,
        resyncOther: Boolean,
        resyncIntradayHeartRate: Boolean,
        resyncHeartRateOnly: Boolean,
        resyncWeight: Boolean,
        resyncSleep: Boolean,
        resyncActivities: Boolean
    ): Boolean {

        // Remember the day of this resync and count it
        val healthSyncUtils = PreferenceManager.getDefaultSharedPreferences(context)
        var healthSyncUtilEditor = healthSyncUtils.edit()

        val today = Calendar.getInstance()
        // Gives 1 to 366 in the device's default time zone.
        val dayOfYear = today[Calendar.DAY_OF_YEAR]

        healthSyncUtilEditor.putInt(
            context.getString(R.string.last_day_resync_done),
            dayOfYear
        )
        // This method only ever increments the count and never resets it on a new day.
        var counter = healthSyncUtils.getInt(
            context.getString(R.string.last_day_resync_count), 0
        ) + 1
        healthSyncUtilEditor.putInt(
            context.getString(R.string.last_day_resync_count),
            counter
        )
        // commit() writes synchronously, so the day and count are stored before any sync runs and
        // count even if every stage later fails.
        healthSyncUtilEditor.commit()

        val strFromTime = dateTimeFormat.format(fromTime)
        val strTillTime = dateTimeFormat.format(tillTime)

        var result = 0L
        if (resyncActivities) {
            val activityResult = syncWithingsWorkouts(
                context, accountId, healthStore, workoutOption1, workoutOption2, workoutOption3,
                workoutOption4, workoutOption5, workoutOption6, workoutOption7, workoutOption8, workoutOption9,
                workoutOption10, workoutOption11, workoutOption12, workoutOption13, workoutOption14,
                workoutOption15, workoutOption16, sharedSetting1, sharedSetting2, workoutSetting1,
                workoutSetting2, workoutWeightSetting, fromTime, tillTime, true
            )
            // Unlike steps, a failed activity sync never stops the later stages.
            if (activityResult > 0) {
                Utilities.logMessage(
                    context,
                    "resync from W for activity from $strFromTime till $strTillTime succeeded"
                )
            } else {
                Utilities.logMessage(
                    context,
                    "resync from W for activity from $strFromTime till $strTillTime failed"
                )
            }
        }

        // Steps come from the intraday measures
        if (resyncSteps || resyncStepsAndHeartRate) {
            result = syncWithingsIntraday(
                context, accountId, resyncSteps, resyncStepsAndHeartRate, resyncIntradayHeartRate, healthStore,
                stepsOption1, stepsOption2, stepsOption3, stepsOption4, stepsOption5, stepsOption6, stepsOption7,
                stepsHeartRateOption3, stepsOption8, stepsOption9, stepsOption10, sharedSetting1, sharedSetting2,
                stepsHeartRateOption1, stepsHeartRateOption2, fromTime, tillTime, true, true
            )
            // A result of -1 stops the whole resync: heart rate, weight and sleep are skipped and
            // false is returned. The resync day and count were already committed above.
            if (result == -1L) {
                return false
            }
            // Any other result of zero or less is only logged as failed, and the later stages
            // still run.
            if (result > 0) {
                Utilities.logMessage(
                    context,
                    "resync from W for steps from $strFromTime till $strTillTime succeeded"
                )
            } else {
                Utilities.logMessage(context, "resync from W for steps from $strFromTime till $strTillTime failed")
            }
        }

        // Heart-rate options 1 to 5 only take effect when resyncHeartRate is set, and options 6 to
        // 8 only when resyncIntradayHeartRate is set. A steps-and-heart-rate resync on its own
        // therefore passes all of them as false.
        if (resyncStepsAndHeartRate || resyncHeartRate || resyncIntradayHeartRate || resyncHeartRateOnly) {
            result = syncWithingsHeartRate(
                context, accountId, healthStore, healthConnectClient,
                stepsHeartRateOption1, stepsHeartRateOption2, stepsHeartRateOption3, false,
                heartRateOption1 && resyncHeartRate,
                heartRateOption2 && resyncHeartRate,
                heartRateOption3 && resyncHeartRate,
                heartRateOption4 && resyncHeartRate,
                heartRateOption5 && resyncHeartRate,
                heartRateOption6 && resyncIntradayHeartRate,
                heartRateOption7 && resyncIntradayHeartRate,
                heartRateOption8 && resyncIntradayHeartRate,
                fromTime, tillTime, true, tillTime
            )
            if (result > 0) {
                Utilities.logMessage(context, "resync from W for hr from $strFromTime till $strTillTime succeeded")
            } else {
                Utilities.logMessage(context, "resync from W for hr from $strFromTime till $strTillTime failed")
            }
        }

        if (resyncWeight) {
            result = syncWithingsMeasures(
                context, accountId, healthStore, weightOption1, weightOption2, weightOption3, false,
                weightOption4, weightOption5, weightOption6, weightOption7, weightOption8, weightOption9,
                weightOption10, sharedSetting1, sharedSetting2, null, workoutWeightSetting,
                fromTime, tillTime, true
            )
            if (result > 0) {
                Utilities.logMessage(
                    context,
                    "resync from W for weight from $strFromTime till $strTillTime succeeded"
                )
            } else {
                Utilities.logMessage(
                    context,
                    "resync from W for weight from $strFromTime till $strTillTime failed"
                )
            }
        }

        // 43200000 ms is 12 × 3,600,000 ms, or 12 hours. A period from 08:00 to 18:00 is fetched
        // from 20:00 the day before until 06:00 the next day. The log lines still show the
        // unwidened period.
        if (resyncSleep) {
            // The sleep period is widened by 12 hours on each side
            result = syncWithingsSleep(
                context, accountId, sharedSetting1, sharedSetting2, sleepSetting, healthStore,
                sleepOption1, sleepOption2, sleepOption3, sleepOption4, sleepOption5, sleepOption6, sleepOption7,
                resyncStepsAndHeartRate, fromTime - 43200000L, tillTime + 43200000L,
                Utilities.syncTimestamp(), true
            )
            if (result > 0) {
                Utilities.logMessage(
                    context,
                    "resync from W for sleep from $strFromTime till $strTillTime succeeded"
                )
            } else {
                Utilities.logMessage(
                    context,
                    "resync from W for sleep from $strFromTime till $strTillTime failed"
                )
            }
        }

        // Only the last sync that ran decides this value, since each stage overwrites result. The
        // activity outcome never feeds into it, so a resync of activities alone always returns
        // false.
        return result > 0
    }
}
