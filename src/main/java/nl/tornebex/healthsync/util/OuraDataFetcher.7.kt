package nl.tornebex.healthsync.util

import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import androidx.health.connect.client.HealthConnectClient
import androidx.preference.PreferenceManager
import java.text.DateFormat
import java.util.Locale
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.data.TemperatureData

object OuraDataFetcher {
    /**
     * Runs syncSettings off the main thread with the strings given to execute. The context is kept
     * for the task's lifetime.
     */
    class SettingsSyncTask(context: Context) : AsyncTask<String, Void?, Void?>() {
        lateinit var mContext: Context
        init {
            this.mContext = context
        }
        protected override fun doInBackground(vararg settingsData: String): Void? {
            syncSettings(mContext, *settingsData)
            return null
        }
    }
    /**
     * The fixed English locale keeps log timestamps in the same format whatever the device
     * language.
     */
    private var DATE_FORMAT: DateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
        Locale.ENGLISH)
    /**
     * Syncs Oura day summaries, day by day, to each selected destination.
     *
     * @param context Application context used for preferences and Health Connect access
     * @param token Oura access token
     * @param ouraKey key passed on when storing day summaries
     * @param ouraName name passed on when storing day summaries
     * @param syncGoogleFit Whether to sync data to Google Fit
     * @param syncFile Whether to store day summaries
     * @param syncSchrittmeister Whether to sync data to Schrittmeister
     * @param syncMoveMe Whether to sync data to MoveMe
     * @param syncIntervalsIcu Whether to sync data to Intervals.icu
     * @param syncHealthConnect Whether to sync data to Health Connect
     * @param lastSyncedMs Timestamp of last synchronization
     * @param endSyncDateMs End date for synchronization
     * @param isHistoricalImport whether this is a historic data import
     * @return start of the last day with steps, or lastSyncedMs if there was none
     */
    suspend fun syncDailySummaries(context: Context, token: String?,
                                   ouraKey: String, ouraName: String, syncGoogleFit: Boolean,
                                   syncFile: Boolean, syncSchrittmeister: Boolean,
                                   syncMoveMe: Boolean, syncIntervalsIcu: Boolean,
                                   syncHealthConnect: Boolean,
                                   lastSyncedMs: Long, endSyncDateMs: Long,
                                   isHistoricalImport: Boolean): Long {
        var lastSyncedMsV = lastSyncedMs
        // Starts at the start of day, so a partly synced day is fetched and sent again in full.
        var tmpDate = Utilities.startOfDay(lastSyncedMsV)
        // When the start of the first day is already after endSyncDateMs, the loop never runs and
        // lastSyncedMs is returned unchanged.
        while (tmpDate <= endSyncDateMs) {
            // get day summary for this date: steps and three activity values
            val (stepsAct, caloriesFloat, floorsClimbedFloat, activeMinutesFloat) =
                fetchActivitySummary(context, token, tmpDate)
            // Only days with steps move the returned mark. Trailing zero-step days are not
            // counted, so the next sync starts again from the last day that had steps.
            if (stepsAct > 0) lastSyncedMsV = tmpDate
            // Each destination gets one call per calendar day, never one call spanning several
            // days.
            val syncFrom = tmpDate // this is at start of day; sync each day separately
            // Caps the last day at endSyncDateMs so no destination gets data past the requested
            // end.
            val syncTo = minOf(endSyncDateMs, Utilities.endOfDay(tmpDate))
            if (syncGoogleFit) GoogleFitSync.syncDaySteps(context, stepsAct, tmpDate, syncTo,
                    isHistoricalImport)
            if (syncFile) storeDaySummary(context, ouraKey, ouraName, stepsAct, tmpDate,
                endSyncDateMs,true)
            if (syncSchrittmeister) SchrittmeisterClient.syncSteps(context, tmpDate, stepsAct)

            // Sync to each service that has a direction set for steps.
            val syncSettings = SyncSettings.Companion
            if (syncSettings.isDirectionSet(context,
                    "steps_sync_direction", "Selfloops")) {
                SelfloopsSync.uploadStepsAndCalories(context, tmpDate, stepsAct, caloriesFloat.toInt())
            }
            if (syncSettings.isDirectionSet(context,
                    "steps_sync_direction", "TrainItAll")) {
                TrainItAllSync.syncSteps(context, tmpDate, stepsAct, caloriesFloat.toInt())
            }
            if (syncSettings.isDirectionSet(context,
                    "steps_sync_direction", "SURVONMD")) {
                SurvonSync.syncSteps(context, tmpDate, stepsAct,
                    "oura")
                if (caloriesFloat > 0f) SurvonSync.syncDistance(context, tmpDate, caloriesFloat,
                    "oura")
                if (floorsClimbedFloat > 0f) SurvonSync.syncFloorsClimbed(context, tmpDate,
                    floorsClimbedFloat, "oura")
                if (activeMinutesFloat > 0f) SurvonSync.syncActiveMinutes(context, tmpDate,
                    activeMinutesFloat, "oura")
            }
            if (syncSettings.isDirectionSet(context,
                    "steps_sync_direction", "CoachWatts")) {
                if (caloriesFloat > 0f) CoachWattsSync.postActiveCalories(context, tmpDate, caloriesFloat)
                if (floorsClimbedFloat > 0f) CoachWattsSync.postRestingCalories(context, tmpDate, floorsClimbedFloat)
            }
            if (syncIntervalsIcu) IntervalsIcuSync.uploadSteps(context, stepsAct, tmpDate)

            if (syncMoveMe) MoveMeClient.writeSteps(context, tmpDate, stepsAct)

            // this is the Health Connect code
            if (syncHealthConnect) {
                val healthConnectClient = HealthConnectClient.getOrCreate(context)
                val healthConnectWriter = HealthConnectWriter(context)
                val intervalStartTime = syncFrom
                var intervalEndTime = syncTo

                // move the interval start later in the day once that time has passed
                val now = System.currentTimeMillis()
                val timeAtNine = syncFrom + 9 * 60 * 60 * 1000
                val timeAtEight = syncFrom + 8 * 60 * 60 * 1000
                val timeAtTwo = syncFrom + 2 * 60 * 60 * 1000
                // Worked example with syncFrom at midnight: once now is past 09:00 (and the
                // interval ends after it), steps are written from 08:00. Between 08:00 and 09:00
                // they are written from 07:00. Between 02:00 and 08:00 the interval becomes the
                // last hour, now minus one hour up to now. Otherwise the whole interval from the
                // start of the day is used.
                val adjustedIntrSt = if (now > intervalStartTime
                    && now > timeAtNine && intervalEndTime > timeAtNine)
                        syncFrom + 8 * 60 * 60 * 1000
                    else if (now > intervalStartTime
                        && now > timeAtEight && intervalEndTime > timeAtEight)
                        syncFrom + 7 * 60 * 60 * 1000
                    else if (now > intervalStartTime
                        && now > timeAtTwo && intervalEndTime > timeAtTwo) {
                        intervalEndTime = now
                        now - 1 * 60 * 60 * 1000
                    }
                    else
                            intervalStartTime
                // Skips the write when the adjusted interval is empty or inverted, for example
                // when syncTo falls before the adjusted start.
                if (intervalEndTime > adjustedIntrSt) {
                    val sourceApp = context.getString(R.string.oura)
                    healthConnectWriter.writeSteps(healthConnectClient, stepsAct,
                            adjustedIntrSt, intervalEndTime, sourceApp = sourceApp)
                }

            }


            tmpDate = Utilities.nextDay(tmpDate)
        }
        return lastSyncedMsV
    }

    /**
     * Syncs Oura temperature data to each selected destination.
     *
     * @param context Application context used for preferences and Health Connect access
     * @param token Oura access token
     * @param lastSyncMs timestamp of previous sync
     * @param endSyncMs end-time of sync
     * @param isHistoricalImport whether this is a historic data import
     * @return latest timestamp of fetched temperature data, or 0 if there is none
     */
    suspend fun syncTemperature(context: Context, token: String?,
                                lastSyncMs: Long, endSyncMs: Long,
                                isHistoricalImport: Boolean): Long {
        val lastSyncMsV = lastSyncMs
        var ouraTemperatureReadings: List<TemperatureData>
        // Determine which services have directions set
        val syncSettings = SyncSettings.Companion
        // Each direction is read once before fetching, so all readings in this run go to the same
        // set of destinations.
        val healthConnectTempDirection = syncSettings.isDirectionSet(context,
                "temperature_sync_direction", "health_connect")
        val survonTemperatureDirection = syncSettings.isDirectionSet(context,
                "temperature_sync_direction", "SURVONMD")
        val coachWattsTemperatureDirection = syncSettings.isDirectionSet(context,
            "temperature_sync_direction", "CoachWatts")
        Utilities.log(context, "sync O temperature data from " +
                "${DATE_FORMAT.format(lastSyncMsV)} to " +
                DATE_FORMAT.format(endSyncMs) + " with resync $isHistoricalImport")
        // Windows shorter than a minute return 0 without fetching. For example, last sync 12:00:30
        // and end 12:01:00 give 30 s, which is less than 60 s.
        if (lastSyncMsV >= endSyncMs - 60000) return 0L  // only sync once a minute
        ouraTemperatureReadings = fetchTemperatureReadings(context,
            token, lastSyncMsV, endSyncMs)
        if (ouraTemperatureReadings.isEmpty()) {
            Utilities.log(context, "no O temperature data found")
        } else {
            if (healthConnectTempDirection) {
                val healthConnectClient = HealthConnectClient.getOrCreate(context)
                val healthConnectWriter = HealthConnectWriter(context)
                healthConnectWriter.writeTemperatures(healthConnectClient,
                        ouraTemperatureReadings, null, isHistoricalImport)
            }
            if (survonTemperatureDirection) {
                SurvonSync.syncTemperatureDeltas(
                        context, ouraTemperatureReadings,
                        "oura",
                        TemperatureData.BaselinePeriod.FOURTEEN_DAYS,
                        isHistoricalImport)
            }
            if (coachWattsTemperatureDirection) {
                // Safe on this branch only because the else of the isEmpty check guarantees at
                // least one reading; minOf and maxOf throw on an empty list.
                var latestStart: Long = ouraTemperatureReadings.minOf { it.timestamp }
                var longestDuration: Long =   ouraTemperatureReadings.maxOf { it.duration }

                CoachWattsSync.syncSkinTemperature(context, latestStart, longestDuration, ouraTemperatureReadings)
            }
        }
        // An empty reading list yields 0L here, matching the documented return value.
        val latestTempTimeFromOura: Long = ouraTemperatureReadings.maxOfOrNull { it.duration } ?: 0L
        // save latest temperature time from Oura
        if (!isHistoricalImport && latestTempTimeFromOura > lastSyncMsV) {
            val preferencesEditor: SharedPreferences.Editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
            preferencesEditor.putLong(
                    context.getString(R.string.last_time_temperature_from_oura_synced),
                    latestTempTimeFromOura)
            // commit writes synchronously and blocks until the preference is persisted.
            preferencesEditor.commit()
        }
        return latestTempTimeFromOura
    }

}
