package nl.tornebex.healthsync.util

import android.content.Context
import android.os.AsyncTask
import androidx.health.connect.client.HealthConnectClient
import androidx.preference.PreferenceManager
import app.health.HeartRateData
import com.samsung.android.sdk.healthdata.HealthDataStore
import java.io.FileNotFoundException
import java.text.DateFormat
import java.util.Locale
import nl.tornebex.healthsync.R

/**
 * Helper functions for getting data from Oura API
 */
object OuraDataFetcher {

    class SettingsSyncTask(context: Context) :
        AsyncTask<String, Void, Void>() {
        lateinit var mContext: Context

        init {
            mContext = context
        }

        /**
         * All strings are passed unchanged to syncSettings on the background thread.
         */
        override fun doInBackground(vararg settingsData: String): Void? {
            syncSettings(mContext, *settingsData)
            return null
        }
    }

    /**
     * Fixed to English with short date and time, used for log lines.
     */
    private var dateFormat = DateFormat.getDateTimeInstance(
        DateFormat.SHORT,
        DateFormat.SHORT, Locale.ENGLISH
    )


    /**
     * Returns false when no scope string is stored. Otherwise "email" is always required, and each
     * data scope is required only when that data type is synced from Oura and its switch is on.
     */
    fun hasRequiredScopes(context: Context): Boolean {

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        val userScopes = sharedPreferences.getString(context.getString(R.string.oura_scope), null)
        // Granted scopes are stored as one space-separated string.
        userScopes?.split(" ")?.toTypedArray()?.let {

            var stepsSyncedToOuraPhone = false
            if (SyncSettings.isSyncedFrom(context, "steps_sync_direction", "oura")
                && sharedPreferences.getBoolean(context.getString(R.string.sync_steps_phone), false)) {
                stepsSyncedToOuraPhone = true
            }

            var excsyncSamsung = false
            if (SyncSettings.isSyncedFrom(context, "activities_sync_direction", "oura")
                && sharedPreferences.getBoolean(context.getString(R.string.sync_exercise), false)) {
                excsyncSamsung = true
            }

            var sleepSyncedToSamsung = false
            if (SyncSettings.isSyncedFrom(context, "sleep_sync_direction", "oura")
                && sharedPreferences.getBoolean(context.getString(R.string.sync_sleep), false)) {
                sleepSyncedToSamsung = true
            }

            var hrSyncedToSamsung = false
            if (SyncSettings.isSyncedFrom(context, "heart_rate_sync_direction", "oura")
                && sharedPreferences.getBoolean(context.getString(R.string.sync_hr), false)) {
                hrSyncedToSamsung = true
            }

            var o2SyncedToSamsung = false
            if (SyncSettings.isSyncedFrom(context, "oxygen_saturation_sync_direction", "oura")
                && sharedPreferences.getBoolean(context.getString(R.string.sync_oxygen_saturation), false)) {
                o2SyncedToSamsung = true
            }

            var temperatureSyncedToSamsung = false
            if (SyncSettings.isSyncedFrom(context, "temperature_sync_direction", "oura")
                && sharedPreferences.getBoolean(context.getString(R.string.sync_temperature), false)) {
                temperatureSyncedToSamsung = true
            }

            val scopes = it.toHashSet()

            // "heartrate" is needed for exercise sync as well as heart rate; "daily" covers sleep,
            // steps to the phone and temperature.
            return (scopes.contains("email")
                && (scopes.contains("heartrate") || !hrSyncedToSamsung && !excsyncSamsung)
                && (scopes.contains("workout") || !excsyncSamsung)
                && (scopes.contains("spo2") || !o2SyncedToSamsung)
                && (scopes.contains("daily") || !sleepSyncedToSamsung && !stepsSyncedToOuraPhone && !temperatureSyncedToSamsung)
                    )
            }

        return false
    }

    /*
        get new access token
    */
    fun refreshOuraToken(context: Context, refreshToken: String): OuraTokenResult {
        return refreshToken(context, refreshToken, false)
    }

    /**
     * exchanges a code (returned by web flow OAuth2) for an access token
     *
     * @param context the current context for retrieving the string from strings.xml
     * @param code the code that was returned by the web flow OAuth2
     */
    fun runCodeExchange(context: Context, code: String) {
        val backgroundThread = BackgroundCallThread(context, code)
        // Set before start so that a failure during the code exchange goes to handleTokenException
        // instead of the default handler.
        backgroundThread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { thread, e ->
            handleTokenException(context, thread, e)
        }
        backgroundThread.start()
    }

    /*
        synchronize heart rate and hrv data from Oura to other apps for the given timeframe
    */
    @Throws(FileNotFoundException::class)
    suspend fun syncHeartRate(context: Context, token: String, healthDataStore: HealthDataStore?,
                              storeFit: Boolean, storeGoogleFit: Boolean, storeToHealthConnect: Boolean,
                              storeMoveMeData: Boolean, storeRunalyze: Boolean, storeDrive: Boolean,
                              storeCSV: Boolean, starttime: Long, endtime: Long, lastSyncOtherApps: Long,
                              overwrite: Boolean = false): Long {
        val syncToIntervals = SyncSettings.isSyncedTo(context, "heart_rate_sync_direction",
            "intervals_icu")
        val syncToSurvon = SyncSettings.isSyncedTo(context, "heart_rate_sync_direction",
            "SURVONMD")
        val syncToSelfloops = SyncSettings.isSyncedTo(context, "heart_rate_sync_direction",
            "Selfloops")
        val syncToTrainItAll = SyncSettings.isSyncedTo(context, "heart_rate_sync_direction",
            "TrainItAll")
        val syncToCoachWatts = SyncSettings.isSyncedTo(context, "heart_rate_sync_direction",
            "CoachWatts")

        // Windows of one minute or less are skipped and return 0, e.g. starttime 10:00:00 with
        // endtime 10:00:45 is under the 60,000 ms margin, so nothing is fetched.
        if (starttime < endtime - 60 * 1000L) {

            // fetch HR and HRV for the given time period
            val sleepData = fetchHeartRates(context, token, Utilities.getFetchStartTime(starttime), endtime)
            // The fetch may begin before starttime (via getFetchStartTime), so local stores,
            // Intervals, Runalyze, MoveMe, Drive and CSV only get samples at or after starttime to
            // avoid rewriting older data.
            val hrvDataFiltered = sleepData.second.filter { it.timestamp >= starttime }
            val hrDataFiltered = sleepData.first.filter { it.timestamp >= starttime }
            val activityHrFiltered = sleepData.third.filter { it.timestamp >= starttime }
            // The returned progress mark comes from heart rate samples only; HRV and resting
            // values do not move it, and it is taken from the filtered list.
            val last = HeartRateData.lastTimestamp(hrDataFiltered)
            if (healthDataStore != null && storeFit) {
                SamsungHealthSync.writeHeartRates(context, healthDataStore, hrDataFiltered)
            }
            if (storeGoogleFit)
                GoogleFitSync.storeHeartRate(context, hrDataFiltered)
            if (storeToHealthConnect) {
                val healthConnectClient =
                    HealthConnectClient.getOrCreate(context)
                val healthConnectWriter = HealthConnectWriter(context)
                healthConnectWriter.writeHeartRates(healthConnectClient, hrDataFiltered, endTime = null, overwrite)
                healthConnectWriter.writeHrv(healthConnectClient, hrvDataFiltered, endTime = null, overwrite)
                healthConnectWriter.writeRestingHeartRates(healthConnectClient, activityHrFiltered, endTime = null, overwrite)
            }
            // the following targets receive the unfiltered data
            if (syncToSurvon) {
                SurvonSync.syncHeartRates(context, sleepData.first, "oura", overwrite)
                SurvonSync.syncHrv(context, sleepData.second, "oura", overwrite)
                SurvonSync.syncRestingHeartRates(context, sleepData.third, "oura", overwrite)
            }
            if (syncToSelfloops) {
                SelfloopsSync.uploadHrvDaily(context, starttime, endtime, sleepData.second)
                SelfloopsSync.uploadRestingHrDaily(context, sleepData.third, overwrite)
            }
            if (syncToCoachWatts) {
                CoachWattsSync.syncHrv(context, starttime, endtime, sleepData.second)
                CoachWattsSync.syncRestingHr(context, sleepData.third, overwrite)
            }
            if (syncToTrainItAll) {
                TrainItAllSync.syncRestingHr(context, sleepData.third, overwrite)
            }
            if (syncToIntervals) {
                // Intervals is called only when there is something to send, so an empty window
                // makes no request.
                if (hrvDataFiltered.isNotEmpty())
                    IntervalsIcuSync.syncHrv(context, starttime, endtime, hrvDataFiltered)
                if (activityHrFiltered.isNotEmpty())
                    IntervalsIcuSync.syncRestingHr(context, starttime, endtime, activityHrFiltered, overwrite)
            }
            if (storeRunalyze && activityHrFiltered.isNotEmpty()) {
                for (item in activityHrFiltered) {
                    RunalyzeSync.storeRestingHr(context, item)
                }
            }
            if (storeMoveMeData) {
                MoveMeClient.writeHeartRate(context, hrDataFiltered)
            }
            if (storeDrive) {
                val driveExportHelper = DriveExportHelper()
                driveExportHelper.exportHeartRateDay(context, starttime, hrDataFiltered, "oura")
                driveExportHelper.writeHrvDayCsv(context, starttime, hrvDataFiltered,
                    "oura")
            }
            if (storeCSV) {
                val healthCsvExporter = HealthCsvExporter()
                healthCsvExporter.exportDayHeartRate(context, starttime, hrDataFiltered, "oura")
                healthCsvExporter.exportDayHrv(context, starttime, hrvDataFiltered, "oura")
            }

            return last
        }
        return 0L
    }

    /*
        synchronize oxygen saturation data from Oura to other apps for the given timeframe
    */
    suspend fun syncOxygen(context: Context, token: String, healthDataStore: HealthDataStore?,
                           starttime: Long, endtime: Long,
                           overwrite: Boolean = false): Long {
        // Each target is checked against the oxygen saturation direction setting, independent of
        // the heart rate settings.
        val syncToHealthConnect = SyncSettings.isSyncedTo(context, "oxygen_saturation_sync_direction",
            "health_connect")
        val syncToGoogleFit = SyncSettings.isSyncedTo(context, "oxygen_saturation_sync_direction",
            "google_fit")
        val syncToSamsungHealth = SyncSettings.isSyncedTo(context, "oxygen_saturation_sync_direction",
            "samsung_health")
        val syncToIntervals = SyncSettings.isSyncedTo(context, "oxygen_saturation_sync_direction",
            "intervals_icu")
        val syncToSurvon = SyncSettings.isSyncedTo(context, "oxygen_saturation_sync_direction",
            "SURVONMD")
        val syncToSelfloops = SyncSettings.isSyncedTo(context, "oxygen_saturation_sync_direction",
            "Selfloops")
        val syncToCoachWatts = SyncSettings.isSyncedTo(context, "oxygen_saturation_sync_direction",
            "CoachWatts")

        Utilities.log(context, "sync O oxygen data from ${dateFormat.format(starttime)} to ${dateFormat.format(endtime)} "
                + "with resync ${overwrite}")

        // Same one-minute minimum window as for heart rate.
        if (starttime < endtime - 60 * 1000L) {

            // fetch O2 for the given time period
            val oxygenData = fetchSpo2(context, token, starttime, endtime)
            // With no samples no target is called, but the function still continues to compute its
            // return value.
            if (oxygenData.isEmpty()) {
                Utilities.log(context, "no O oxygen data found")
            }
            else {
                if (syncToHealthConnect) {
                    val healthConnectClient =
                        HealthConnectClient.getOrCreate(context)
                    val healthConnectWriter = HealthConnectWriter(context)
                    healthConnectWriter.writeOxygenSaturation(healthConnectClient, oxygenData, endTime = null, overwrite)
                }
                if (syncToIntervals) {
                    IntervalsIcuSync.syncOxygenSaturation(context, starttime, endtime, oxygenData)
                }
                if (syncToSurvon) {
                    SurvonSync.syncOxygenSaturation(context, oxygenData, "oura", overwrite)
                }
                if (syncToSelfloops) {
                    SelfloopsSync.uploadSpo2Daily(context, starttime, endtime, oxygenData)
                }
                if (syncToCoachWatts) {
                    CoachWattsSync.syncOxygenSaturation(context, starttime, endtime, oxygenData)
                }
                if (syncToSamsungHealth) {
                    SamsungHealthSync.writeOxygenSaturation(context, healthDataStore, oxygenData)
                }
                if (syncToGoogleFit)
                    GoogleFitSync.storeOsData(context, oxygenData)
            }

            // Returns 0 when no samples were found, so callers cannot tell an empty window from a
            // skipped one by the value alone.
            val last = oxygenData.maxOfOrNull { it.endTime } ?: 0L
            // A resync (overwrite) never moves the stored mark, and the mark is only saved when it
            // lies beyond starttime.
            if (!overwrite && last > starttime) {
                val sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                sharedPreferencesEditor.putLong(context.getString(R.string.last_time_oxygen_from_oura_synced),
                    last)
                // commit writes synchronously, so the new mark is stored before this function
                // returns.
                sharedPreferencesEditor.commit()
            }
            return last
        }
        return 0L
    }

}
