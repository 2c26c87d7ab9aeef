package nl.tornebex.healthsync.util

import android.content.Context
import android.os.AsyncTask
import androidx.health.connect.client.HealthConnectClient
import com.samsung.android.sdk.healthdata.HealthDataStore
import lj.c_2
import nl.tornebex.healthsync.HSDatabase
import java.text.DateFormat
import java.util.Locale

object WithingsSync {
    /**
     * The short date-time format with a fixed English locale is used only for the log line, so
     * logs read the same whatever the device language.
     */
    private val dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH)

    // this function processes intraday activity data received from Withings
    suspend fun syncWithingsIntraday(context: Context, uid: String, serviceSync: Boolean, stepsSync: Boolean, o2Sync: Boolean, healthDataStore: HealthDataStore?, googleSync: Boolean, fitnessSync: Boolean, activitySync: Boolean, heartRateSync: Boolean, sleepSync: Boolean, weightSync: Boolean, bodyFatSync: Boolean, healthConnectSync: Boolean, caloriesSync: Boolean, stressSync: Boolean, recoverySync: Boolean, startDate: String?, endDate: String?, samsungStepsSync: Boolean, googleStepsSync: Boolean, startTime: Long, endTime: Long, resetLast: Boolean, logRest: Boolean): Long {
        try {
            // The method returns 0 when it skips the sync or the fetch gives nothing usable, -2 on
            // an exception, and otherwise the latest sample time.
            var lastSyncTime: Long = 0

            // check if we should do a sync
            if(endTime <= startTime + 5 * 1000) return lastSyncTime

            // retrieve the data from server, start date truncated to 00:00:00.000
            val startTimeIntra = Utilities.startOfDay(startTime)
            // EndTimeIntra is the end of the day that contains startTime, not endTime, so the
            // day-based services below cover only that first day even when endTime falls on a
            // later day.
            val EndTimeIntra = Utilities.endOfDay(startTimeIntra)

            // The fetch starts at midnight of startTime's day, so it returns samples from before
            // startTime. For example, with startTime at 14:30 the list also holds samples from
            // 00:00 to 14:30.
            val result = fetchIntradayActivity(context, uid, startTimeIntra, endTime)

            // A null result or any non-zero "status" ends the sync before anything is parsed or
            // uploaded, and returns 0.
            if(result == null) return lastSyncTime
            else if(result.g("status") != 0) return lastSyncTime

            // parse intraday activity data
            val intradayData = parseIntradayData(context, result)

            // find the latest time from the steps data, or else from the heart rate data
            lastSyncTime = intradayData.first.maxOfOrNull { it.b() } ?: intradayData.second.maxOfOrNull { it.c() } ?: 0L

            // log what has been processed
            Utilities.log(context, "processed intraday Withings with #${intradayData.first.size} steps, #${intradayData.second.size} hr, #${intradayData.third.size} os, #${intradayData.fourth.size} hrv, and end time: ${dateTimeFormat.format(lastSyncTime)}")

            // process activity data only if any of routines need it
            var resultActivity: c_2? = null
            // Activities are fetched for startTime..endTime, not from midnight like the intraday
            // data. Without serviceSync and one of these five flags, resultActivity stays null.
            if((serviceSync) and (fitnessSync || sleepSync || bodyFatSync || activitySync || weightSync)) {
                resultActivity = fetchActivities(context, uid, startTime, endTime)
            }

            // --- it is now time to process data to different clients
            // create Samsung Health data for heart rate
            if(samsungStepsSync and stepsSync and (healthDataStore != null)) {
                SamsungHealthSync.uploadHeartRate(context, healthDataStore,
                    intradayData.second.filter { it.d() >= startTime })
            }

            if(o2Sync and SyncSettings.isSyncDirection(context, "oxygen_saturation_sync_direction", "samsung_health")) {
                SamsungHealthSync.uploadOxygenSaturation(context, healthDataStore,
                    intradayData.third.filter { it.d() >= startTime })
            }

            // create google fit data
            if (googleSync && serviceSync) {
                // The per-sample clients get only samples at or after startTime. The day-based
                // services further down get the full lists, back to midnight.
                GoogleFitSync.storeSteps(context, intradayData.first
                    .filter{it.d() >= startTime}, resetLast)
            }
            if (googleStepsSync && stepsSync) {
                GoogleFitSync.storeHeartRate(context, intradayData.second
                    .filter{it.d() >= startTime})
            }
            if(o2Sync and SyncSettings.isSyncDirection(context, "oxygen_saturation_sync_direction", "google_fit")) {
                GoogleFitSync.storeOsData(context, intradayData.third
                    .filter{it.d() >= startTime})
            }
            // create health connect data
            if (SyncSettings.isServiceEnabled(context, "health_connect")) {
                val healthConnectClient = HealthConnectClient.getOrCreate(context)
                val healthConnectWriter = HealthConnectWriter(context)

                if (bodyFatSync && serviceSync) {
                    healthConnectWriter.writeSteps(
                        healthConnectClient, intradayData.first
                            .filter { it.d() >= startTime }, null, resetLast, origin = "withings"
                    )
                }
                if (healthConnectSync && stepsSync) {
                    healthConnectWriter.writeHeartRate(
                        healthConnectClient, intradayData.second
                            .filter { it.d() >= startTime }, null, resetLast
                    )
                }
                if(o2Sync and SyncSettings.isSyncDirection(context, "oxygen_saturation_sync_direction", "health_connect")) {
                    healthConnectWriter.writeOxygenSaturation(healthConnectClient, intradayData.third
                        .filter{it.d() >= startTime }, null, resetLast)
                }
            }

            // process activities data
            if (fitnessSync && serviceSync && resultActivity != null && startDate != null && endDate != null) {
                WithingsSync.importDailyStepsF(context, resultActivity, startDate, endDate)
            }

            if (activitySync && serviceSync) {
                WithingsSync.importDailyStepsSchritt(context, resultActivity)
            }

            if (sleepSync && serviceSync) {
                WithingsSync.importDailyStepsMovemeAlt(context, resultActivity)
            }

            if (weightSync && serviceSync) {
                WithingsSync.importDailyStepsMoveme(context, resultActivity)
            }

            // process services that use intraday activity data, startDate is "00:00:00.000" on current date
            if (stepsSync && SyncSettings.isSyncDirection(context, "heart_rate_sync_direction", "intervals_icu")) {
                IntervalsIconSync.syncHrv(
                    context,
                    startTimeIntra, EndTimeIntra, intradayData.fourth
                )
            }

            if(o2Sync and SyncSettings.isSyncDirection(context, "oxygen_saturation_sync_direction", "intervals_icu")) {
                IntervalsIconSync.syncOxygenSaturation(context, startTimeIntra, EndTimeIntra, intradayData.third)
            }
            if (SyncSettings.isSyncDirection(context, "steps_sync_direction", "Selfloops") and serviceSync) {
                SelfloopsSync.uploadStepList(context, startTimeIntra,
                    intradayData.first)
            }
            if (SyncSettings.isSyncDirection(context, "steps_sync_direction", "TrainItAll") and serviceSync) {
                TrainItAllSync.syncStepRecords(
                    context, startTimeIntra,
                    intradayData.first
                )
            }

            if (heartRateSync and serviceSync) {
                SurvonSync.syncSteps(context, startTimeIntra,
                    intradayData.first, "withings")
            }

            if (caloriesSync and stepsSync) {
                SurvonSync.syncHeartRate(context, startTimeIntra,
                    intradayData.second, "withings", resetLast)
                SurvonSync.syncHrvInterval(
                    context,
                    startTimeIntra, intradayData.fourth, "withings", resetLast, true
                )
            }

            if(stressSync and stepsSync) {
                SelfloopsSync.uploadHrvDaily(context, startTimeIntra,EndTimeIntra, intradayData.fourth)
            }

            // Unlike the other HRV and oxygen services, CoachWatts HRV gets the raw startTime and
            // endTime instead of the day bounds.
            if(recoverySync and stepsSync) {
                CoachWattsSync.syncHrv(
                    context,
                    startTime, endTime, intradayData.fourth
                )
            }

            if(o2Sync and SyncSettings.isSyncDirection(context, "oxygen_saturation_sync_direction", "SURVONMD")) {
                SurvonSync.syncOxygenSaturationInterval(
                    context, startTimeIntra,
                    intradayData.third, "withings", resetLast, true
                )
            }
            if(o2Sync and SyncSettings.isSyncDirection(context, "oxygen_saturation_sync_direction", "Selfloops")) {
                SelfloopsSync.uploadSpo2Daily(context, startTimeIntra,EndTimeIntra, intradayData.third)
            }
            if(o2Sync and SyncSettings.isSyncDirection(context, "oxygen_saturation_sync_direction", "CoachWatts")) {
                CoachWattsSync.syncOxygenSaturation(context, startTimeIntra,EndTimeIntra, intradayData.third)
            }
            // The stored sync time moves forward only when an activity result was actually fetched
            // in this run.
            if(bodyFatSync and serviceSync and (resultActivity != null)) {
                val db = HSDatabase.getInstance(context)
                db.syncStatusDao().updateSyncTime(Utilities.currentTime())
            }

            // This is the latest step sample time from b(), or the latest heart-rate time from c()
            // when there are no steps, or 0 when both lists are empty.
            return lastSyncTime
        } catch (e: Exception) {
            Utilities.log(context, "exception while processing withings intraday data: ${e}")
            // Any exception thrown by a fetch or an upload stops all the later uploads, so the
            // order of the blocks above decides which clients still get data.
            return -2
        }
    }

    // background task that passes the given settings on for updating
    class SettingsSyncTask(private val context: Context) :
        AsyncTask<String, Void, Void?>() {
        override fun doInBackground(vararg settingsData: String): Void? {
            // The vararg array is spread so updateSettings receives the same strings that were
            // passed to execute.
            WithingsSync.updateSettings(context, *settingsData)
            return null
        }
    }

}
