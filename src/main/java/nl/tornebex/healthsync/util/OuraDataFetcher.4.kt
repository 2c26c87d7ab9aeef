package nl.tornebex.healthsync.util

import android.content.Context
import android.os.AsyncTask
import androidx.preference.PreferenceManager
import com.samsung.android.sdk.healthdata.HealthDataStore
import java.io.FileNotFoundException
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import nl.tornebex.healthsync.R

object OuraDataFetcher {
    /**
     * Styles 3 are DateFormat.SHORT for both date and time. The English locale keeps log lines the
     * same on every device.
     */
    private var dateFormat = DateFormat.getDateTimeInstance(3, 3, Locale.ENGLISH)

    /**
     * Runs syncSettings off the main thread and passes the given strings through unchanged.
     */
    class SettingsSyncTask(context: Context) : AsyncTask<String, Void, Void>() {
        lateinit var mContext: Context

        init {
            mContext = context
        }

        override fun doInBackground(vararg settingsData: String): Void? {
            OuraDataFetcher.syncSettings(mContext, *settingsData)
            return null
        }
    }

    @Throws(FileNotFoundException::class)
    suspend fun resyncAll(context: Context, username: String, password: String, schedule: String, resyncKey: String, dataStore: HealthDataStore, lastResync: Boolean, forceFullResync: Boolean, includeNutrition: Boolean, allowGapFill: Boolean, resyncSteps: Boolean, resyncHeartRate: Boolean, resyncSleep: Boolean, resyncDistance: Boolean, resyncCalories: Boolean, resyncExercise: Boolean, startResyncTime: Long, endResyncTime: Long, trackChanges: Boolean, synchronizeStepsWithMerge: Boolean, startSync: Boolean, hrGapSkipToday: Boolean, resyncRangeData: Boolean, resyncRangeEntries: Boolean): Boolean {
        var nRecords = 0L

        // remember the day of the year on which the last resync was done
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        // The day of the year is stored before any step runs, so it is kept even when a later step
        // aborts the resync and returns false.
        editor.putInt(context.getString(R.string.last_day_resync_done), Calendar.getInstance().get(Calendar.DAY_OF_YEAR))
        // commit() writes synchronously, so the day is saved before any sync call starts.
        editor.commit()

        if (trackChanges) {
            nRecords = syncStepsData(context, username, password, schedule, forceFullResync, includeNutrition, resyncSteps, resyncHeartRate, resyncSleep, resyncDistance, startResyncTime, endResyncTime, true)
            // -1 aborts the whole resync, so the remaining steps are skipped and false is
            // returned.
            if (nRecords == -1L) {
                return false
            }
            // Zero records is logged as failed, the same as an error.
            if (nRecords > 0) {
                Utilities.writeLog(context, "resync from O for steps from " + dateFormat.format(Date(startResyncTime)) + " till " + dateFormat.format(Date(endResyncTime)) + " succeeded")
            } else {
                Utilities.writeLog(context, "resync from O for steps from " + dateFormat.format(Date(startResyncTime)) + " till " + dateFormat.format(Date(endResyncTime)) + " failed")
            }
        }

        val startResyncTime2 = startResyncTime
        val endResyncTime2 = endResyncTime
        if (synchronizeStepsWithMerge) {
            nRecords = syncHeartRateData(context, username, dataStore, lastResync, forceFullResync, resyncDistance, resyncHeartRate, allowGapFill, resyncCalories, resyncExercise, startResyncTime2, endResyncTime2, 0, true)
            if (nRecords == -1L) {
                return false
            }
            if (nRecords > 0) {
                Utilities.writeLog(context, "resync from O for hr from " + dateFormat.format(Date(startResyncTime2)) + " till " + dateFormat.format(Date(endResyncTime2)) + " succeeded")
            } else {
                Utilities.writeLog(context, "resync from O for hr from " + dateFormat.format(Date(startResyncTime2)) + " till " + dateFormat.format(Date(endResyncTime2)) + " failed")
            }
        }

        if (hrGapSkipToday) {
            nRecords = syncStoreRange(context, username, dataStore, startResyncTime2, endResyncTime2, true)
        }

        if (resyncRangeData) {
            nRecords = syncRangeData(context, username, startResyncTime2, endResyncTime2, true)
        }

        if (resyncRangeEntries) {
            nRecords = syncRangeEntries(context, username, startResyncTime2, endResyncTime2, true)
        }

        val startResyncTime3 = startResyncTime2
        val endResyncTime3 = endResyncTime2
        if (startSync) {
            // This step has no -1 check, so a -1 here is only logged as failed.
            nRecords = syncSleepData(context, username, password, schedule, resyncKey, dataStore, lastResync, forceFullResync, includeNutrition, allowGapFill, resyncDistance, resyncCalories, resyncExercise, startResyncTime3, endResyncTime3, startSync, true)
            if (nRecords > 0) {
                Utilities.writeLog(context, "resync from O for sleep from " + dateFormat.format(Date(startResyncTime3)) + " till " + dateFormat.format(Date(endResyncTime3)) + " succeeded")
            } else {
                Utilities.writeLog(context, "resync from O for sleep from " + dateFormat.format(Date(startResyncTime3)) + " till " + dateFormat.format(Date(endResyncTime3)) + " failed")
            }
        }

        // The result reflects only the last step that ran, because each step overwrites nRecords.
        // With no step enabled it stays 0 and the result is false.
        return nRecords > 0
    }
}
