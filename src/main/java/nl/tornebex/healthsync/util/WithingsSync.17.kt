package nl.tornebex.healthsync.util

import android.content.Context
import android.os.AsyncTask
import androidx.health.connect.client.HealthConnectClient
import com.samsung.android.sdk.healthdata.HealthDataStore
import java.text.DateFormat
import java.time.Instant
import java.util.Locale

/**
 * Pulls Withings sleep data and pushes it to every destination the user has turned on.
 * Destinations run one after another in this fixed order.
 */
object WithingsSync {

    private val dateTimeFormat = DateFormat.getDateTimeInstance(
        DateFormat.SHORT,
        DateFormat.SHORT,
        Locale.ENGLISH
    )

    /**
     * Runs updateSettings off the main thread and hands it the string arguments given to
     * execute().
     */
    class SettingsSyncTask(private val context: Context): AsyncTask<String, Void, Void>() {
        override fun doInBackground(vararg params: String): Void? {
            updateSettings(context, *params)
            return null
        }
    }

    //
    //  Public function for syncing sleep data to health stores
    //
    suspend fun syncWithingsSleep(context: Context, accountId: String, googleFitId: String?, googleFitUserKey: String?,
                          tZip: String?, dataStore: HealthDataStore?, samsungEnabled: Boolean, googleFitEnabled: Boolean,
                          googleFitDriveEnabled: Boolean, runalyzeEnabled: Boolean, connectEnabled: Boolean,
                          trackerEnabled: Boolean, legacyEnabled: Boolean, hrEnabled: Boolean,
                          startTime: Long, endTime: Long, goal: Long, dryRun: Boolean): Long {
        // The result stays 0 when the response is missing, has a non-zero status or has no series.
        // Samsung Health, Google Fit and Runalyze each overwrite it, so the last of these that is
        // enabled decides the returned count.
        var nSessions = 0L

        // determine the sleep sync destinations set by the user
        val intervalsident = SyncSettings.isSyncDirection(context, "sleep_sync_direction", "intervals_icu")
        // These two directions are read once, before the request. The other sleep destinations are
        // checked only when they are reached.
        val survonmd = SyncSettings.isSyncDirection(context, "sleep_sync_direction", "SURVONMD")

        try {
            val json = fetchSleep(context, accountId, startTime, endTime)
            // Only a status of 0 is processed. Any other status is ignored without logging and
            // returns 0.
            if ((json != null) && (json.getInt("status") == 0)) {
                val body = json.getObject("body")
                if (body.getArray("series").size != 0) {
                    val sleepPeriods = parseSleep(context, json)

                    // unless this is a dry run, only keep the periods that end after the goal time
                    val newSleepPeriods = if (dryRun) sleepPeriods else sleepPeriods.filter {
                        // Strictly greater, so a period ending exactly at the goal is not synced
                        // again. With goal 1000, a period ending at 1000 is dropped and one ending
                        // at 1001 is kept.
                        it.endTime > goal
                    }

                    // log the periods to be synced
                    for (i in newSleepPeriods.indices) {
                        // Instant prints as ISO-8601 in UTC, so logged times do not follow the
                        // device time zone.
                        val bStartTime = Instant.ofEpochMilli(newSleepPeriods[i].startTime)
                        val bEndTime = Instant.ofEpochMilli(newSleepPeriods[i].endTime)
                        Utilities.logDebug(context, "W sleep period to be synced: " + bStartTime + " - " + bEndTime)
                    }

                    // sync with samsung health if user selected this
                    if ((dataStore != null) && samsungEnabled) {
                        nSessions = SamsungHealthSync.syncSleep(context, goal, newSleepPeriods, dataStore, dryRun)
                        // sync heart rate details if user selected this
                        if (hrEnabled &&
                            SyncSettings.isSyncDirection(context, "heart_rate_sync_direction", "samsung_health") &&
                            SyncSettings.isSyncPartner(context, "heart_rate_sync_direction", "withings")) {
                            for (i in newSleepPeriods.indices) {
                                // Stage details are optional. Periods without stages still count
                                // as sleep but add no heart rate data.
                                if ((newSleepPeriods[i].stages != null) && newSleepPeriods[i].stages!!.isNotEmpty()) {
                                    SamsungHealthSync.syncSleepStages(context, dataStore, newSleepPeriods[i].stages!!)
                                }
                            }
                        }
                    }

                    // sync with google fit if user selected this
                    if (googleFitEnabled) {
                        nSessions = GoogleFitSync.syncSleepPeriods(context, newSleepPeriods, false, dryRun, goal)
                        // sync heart rate details if user selected this
                        if (hrEnabled &&
                            SyncSettings.isSyncDirection(context, "heart_rate_sync_direction", "google_fit") &&
                            SyncSettings.isSyncPartner(context, "heart_rate_sync_direction", "withings")) {
                            for (i in newSleepPeriods.indices) {
                                if ((newSleepPeriods[i].stages != null) && newSleepPeriods[i].stages!!.isNotEmpty()) {
                                    GoogleFitSync.storeHeartRate(context, newSleepPeriods[i].stages!!)
                                }
                            }
                        }
                    }

                    // store the sleep records if user selected this
                    if (googleFitDriveEnabled && (googleFitId != null) && (googleFitUserKey != null)) {
                        DayRecordStore.storeSleepRecords(context, googleFitId, googleFitUserKey, newSleepPeriods,
                            true, dryRun, goal)
                    }

                    // sync with Runalyze if user selected this
                    if (runalyzeEnabled && (tZip != null)) {
                        nSessions = RunalyzeSync.syncSleep(context, tZip, newSleepPeriods)
                    }

                    // sync with Intervals.icu if user selected this
                    if (intervalsident) {
                        IntervalsIcuSync.syncSleep(context, newSleepPeriods)
                    }

                    // sync with Selfloops if user selected this
                    if (SyncSettings.isSyncDirection(context, "sleep_sync_direction", "Selfloops")) {
                        SelfloopsSync.uploadSleepPeriods(context, newSleepPeriods)
                    }

                    // sync with CoachWatts if user selected this
                    if (SyncSettings.isSyncDirection(context, "sleep_sync_direction", "CoachWatts")) {
                        CoachWattsSync.syncSleepPeriods(context, newSleepPeriods)
                    }

                    // sync with TrainItAll if user selected this
                    if (SyncSettings.isSyncDirection(context, "sleep_sync_direction", "TrainItAll")) {
                        TrainItAllSync.syncSleepPeriods(context, newSleepPeriods)
                    }

                    // sync with SURVON if user selected this
                    // note that the source is hard coded
                    if (survonmd) {
                        SurvonSync.syncActivityList(context, newSleepPeriods, "withings", dryRun)
                    }

                    // sync to Health Connect (Android) if user selected this
                    if (connectEnabled) {
                        val healthConnectClient = HealthConnectClient.getOrCreate(context)
                        val hcWriter = HealthConnectWriter(context)
                        hcWriter.storeSleep(healthConnectClient, newSleepPeriods, null, dryRun)

                        // sync heart rate details if user selected this
                        if (hrEnabled &&
                            SyncSettings.isSyncDirection(context, "heart_rate_sync_direction", "health_connect") &&
                            SyncSettings.isSyncPartner(context, "heart_rate_sync_direction", "withings")) {
                            for (i in newSleepPeriods.indices) {
                                if ((newSleepPeriods[i].stages != null) && newSleepPeriods[i].stages!!.isNotEmpty()) {
                                    // The period bounds are passed with the stages so they stay
                                    // tied to their own sleep session.
                                    hcWriter.writeSleepStages(healthConnectClient, newSleepPeriods[i].stages!!, null,
                                        newSleepPeriods[i].startTime,
                                        newSleepPeriods[i].endTime)
                                }
                            }
                        }
                    }

                    // export the sleep periods, starting at the earliest start time
                    if (trackerEnabled) {
                        // The export starts at the earliest period start, not at startTime, so it
                        // covers only the periods being synced.
                        DriveExportHelper().exportSleepData(context, newSleepPeriods.minOf{it.startTime}, newSleepPeriods, "withings")
                    }

                    // export the sleep periods, starting at the earliest start time
                    if (legacyEnabled) {
                        HealthCsvExporter().exportSleep(context, newSleepPeriods.minOf{ it.startTime }, newSleepPeriods, "withings")
                    }
                }
            }
        } catch (e: Exception) {
            Utilities.logError(context, "exception while processing withings sleep: $e")
            // -2 marks a failure, so callers can tell it apart from a run that synced zero
            // sessions. Any exception from any destination stops all remaining destinations.
            nSessions = -2
        }
        return nSessions
    }
}
