package nl.tornebex.healthsync.util

import android.content.Context
import android.os.AsyncTask
import androidx.health.connect.client.HealthConnectClient
import androidx.preference.PreferenceManager
import com.samsung.android.sdk.healthdata.HealthDataStore
import java.text.DateFormat
import java.util.Locale
import nl.tornebex.healthsync.R

object OuraDataFetcher {
    private var dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH)


    suspend fun syncRespirationData(context: Context, accessToken: String, startDate: Long, endDate: Long, fullResync: Boolean): Long {
        val healthConnectDirection = SyncSettings.isSyncDirection(context, "respiration_sync_direction", "health_connect")
        val intervalsDirection     = SyncSettings.isSyncDirection(context, "respiration_sync_direction", "intervals_icu")
        val coachWattsDirection    = SyncSettings.isSyncDirection(context, "respiration_sync_direction", "CoachWatts")
        val survonDirection        = SyncSettings.isSyncDirection(context, "respiration_sync_direction", "SURVONMD")
        // Windows of one minute or less are neither fetched nor written, and the method returns 0.
        Utilities.log(context, "sync O respiration data from ${dateFormat.format(startDate)} to ${dateFormat.format(endDate)} with resync $fullResync"
        )
        // Step 1: Fetch respiration data
        if (startDate < endDate - 60*1000) {
            val respirationDataList = fetchAverageBreath(context, accessToken, startDate, endDate)
            if (respirationDataList.isEmpty()) {
                Utilities.log(context, "no O respiration data found")
            } else {
                // Step 2: Write respiration data
                if (healthConnectDirection) {
                    val healthConnectClient = HealthConnectClient.getOrCreate(context)
                    HealthConnectWriter(context).writeRespiration(healthConnectClient, respirationDataList, null, fullResync)
                }
                if (intervalsDirection) {
                    IntervalsIcuSync.syncRespiration(context, startDate, endDate, respirationDataList)
                }
                if (survonDirection) {
                    SurvonSync.syncRespiration(context, respirationDataList, "oura", fullResync)
                }
                if (coachWattsDirection) {
                    CoachWattsSync.syncRespiration(context, startDate, endDate, respirationDataList)
                }
            }
            // Newest sample time, or 0 when the list is empty; this is also the return value.
            val lastRespirationTime = respirationDataList.maxOfOrNull { it.timestamp } ?: 0L
            if (!fullResync && lastRespirationTime > startDate) {
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                val editor = prefs.edit()
                // Store one second past the newest sample so the next incremental sync starts
                // after it. Skipped on full resync, and when nothing newer than startDate was
                // found.
                editor.putLong(context.getString(R.string.last_time_respiration_from_oura_synced), lastRespirationTime + 1000)
                // commit() writes synchronously, so the new start time is stored before this
                // method returns.
                editor.commit()
            }
            return lastRespirationTime
        } else {
            return 0L
        }
    }


    suspend fun syncSleepData(
        context: Context,
        accessToken: String,
        folderId: String?,
        dateFileName: String?,
        runAlyzeAccessToken: String?,
        store: HealthDataStore?,
        writeSamsungHealth: Boolean,
        writeGoogleFit: Boolean,
        writeGoogleDrive: Boolean,
        writeRunAlyze: Boolean,
        writeHealthConnect: Boolean,
        exportData: Boolean,
        csvFile: Boolean,
        startDate: Long,
        endDate: Long,
        fetchSleep: Boolean,
        fullResync: Boolean
    ) :  Long {
        // Check these sync directions once
        val intervalsDirection = SyncSettings.isSyncDirection(context, "sleep_sync_direction", "intervals_icu")
        val survonDirection    = SyncSettings.isSyncDirection(context, "sleep_sync_direction", "SURVONMD")

        // Days run from the midnight starting startDate's day through the day holding endDate.
        // Example: a start at 10:00 on day 1 and an end at 08:00 on day 3 fetch days 1, 2 and 3.
        // With fetchSleep false no day is fetched and 0 is returned.
        var currentDate = Utilities.startOfDay(startDate)
        var lastSleepTime: Long = 0L
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // A full resync passes 0, so no stored sync time limits which periods are parsed.
        val lastSleepTimeSynced = if (fullResync) 0L else prefs.getLong(context.getString(R.string.last_time_sleep_from_o), 0L)
        // Sync sleep data per day
        while (currentDate <= endDate && fetchSleep ) {
            // Step 1: Fetch sleep data
            val sleepPeriodsJson = fetchSleepData(context, accessToken, currentDate)

            // Step 2: Parse sleep data
            val sleepPeriods = parseSleepPhases(context, sleepPeriodsJson, lastSleepTimeSynced)
                .filter { Utilities.isSyncPending(context, it.startTime, it.endTime) }
            // Only periods still pending after the filter are written, so targets do not get them
            // again.
            if (sleepPeriods.isNotEmpty()) {
                val sleepEndTime = sleepPeriods.maxOf { it.endTime }
                // Keeps the latest end time across all days; stays 0 when no day yields a pending
                // period. It is returned, not stored in preferences here.
                lastSleepTime = if (sleepEndTime > lastSleepTime) sleepEndTime else lastSleepTime
                Utilities.log(context, "O sleep found last sleep end time: ${dateFormat.format(lastSleepTime)}")
                // Step 3: Write sleep data
                if (writeSamsungHealth && store != null) {
                    SamsungHealthSync.syncSleep(context, sleepPeriods, store, false, fullResync)
                }
                if (writeGoogleFit) {
                    GoogleFitSync.writeSleep(context, sleepPeriods, false, fullResync)
                }
                if (writeGoogleDrive && folderId != null && dateFileName != null) {
                    GoogleFitWriter.writeSleep(context, folderId, dateFileName, sleepPeriods, true, fullResync)
                }
                if (writeRunAlyze && runAlyzeAccessToken != null && fetchSleep) {
                    RunalyzeSync.syncSleep(context, runAlyzeAccessToken, sleepPeriods)
                }
                if (writeHealthConnect) {
                    val healthConnectClient = HealthConnectClient.getOrCreate(context)
                    HealthConnectWriter(context).writeSleepSessions(healthConnectClient, sleepPeriods, null, fullResync)
                }
                if (intervalsDirection) {
                    IntervalsIcuSync.syncSleep(context, sleepPeriods)
                }
                if (SyncSettings.isSyncDirection(context, "sleep_sync_direction", "Selfloops")) {
                    SelfloopsSync.uploadSleepPeriods(context, sleepPeriods)
                }
                if (SyncSettings.isSyncDirection(context, "sleep_sync_direction", "CoachWatts")) {
                    CoachWattsSync.syncSleepPeriods(context, sleepPeriods)
                }
                if (SyncSettings.isSyncDirection(context, "sleep_sync_direction", "TrainItAll")) {
                    TrainItAllSync.syncSleepPeriods(context, sleepPeriods)
                }
                if (survonDirection) {
                    SurvonSync.syncSleep(context, sleepPeriods, "oura", fullResync)
                }
                // The earliest start among this day's periods is the time handed to both
                // exporters.
                val firstSleepTime = sleepPeriods.minOf { it.startTime }
                if (exportData) {
                    DriveExportHelper().exportSleepData(context, firstSleepTime, sleepPeriods, "oura")
                }
                if (csvFile) {
                    HealthCsvExporter().exportSleep(context, firstSleepTime, sleepPeriods, "oura")
                }
            } else {
                Utilities.log(context, "no O sleep periods found after: ${dateFormat.format(lastSleepTimeSynced)}")
            }
            currentDate = Utilities.nextDay(currentDate)
        }
        return  lastSleepTime
    }


    /**
     * Runs syncSettings off the main thread with the given strings as its arguments; the result is
     * ignored.
     */
    class SettingsSyncTask(context: Context) : AsyncTask<String, Void, Void>() {
        lateinit var context: Context

        init {
            this.context = context
        }

        override fun doInBackground(vararg settingsData: String): Void? {
            syncSettings(context, *settingsData)
            return null
        }
    }

}
