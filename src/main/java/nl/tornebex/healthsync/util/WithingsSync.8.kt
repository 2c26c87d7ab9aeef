package nl.tornebex.healthsync.util

import android.content.Context
import android.os.AsyncTask
import androidx.health.connect.client.HealthConnectClient
import androidx.preference.PreferenceManager
import com.samsung.android.sdk.healthdata.HealthDataStore
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.data.TemperatureData
import java.text.DateFormat
import java.time.OffsetDateTime
import java.util.Locale

object WithingsSync {

    private val dateTimeFormat: DateFormat =
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH)

    /**
     * Runs updateSettings off the main thread, passing the task's string arguments through
     * unchanged.
     */
    class SettingsSyncTask(private val context: Context) :
        AsyncTask<String, Void?, Void?>() {
        override fun doInBackground(vararg settingsData: String): Void? {
            updateSettings(context, *settingsData)
            return null
        }
    }

    /**
     * Fetches Withings measures for the window from (inclusive) to to (exclusive) and passes each
     * kind to every enabled target. Returns the latest synced timestamp, or -2 if the fetch or any
     * later step fails.
     */
    private suspend fun syncWithingsMeasures(
        context: Context,
        accountId: String,
        samsungHealthDataStore: HealthDataStore?,
        healthConnectClient: HealthConnectClient?,
        writeSamsungHeartRate: Boolean,
        syncFileWriteHeartRate: Boolean,
        syncHealthConnectHeartRate: Boolean,
        syncMoveMeHeartRate: Boolean,
        writeSamsungBloodPressure: Boolean,
        writeGoogleFitBloodPressure: Boolean,
        syncRunalyzeBloodPressure: Boolean,
        syncHuaweiHealthBloodPressure: Boolean,
        syncHealthConnectBloodPressure: Boolean,
        writeSamsungOxygenSaturation: Boolean,
        writeGoogleFitOxygenSaturation: Boolean,
        syncHealthConnectOxygenSaturation: Boolean,
        from: Long,
        to: Long,
        recalculateBaseline: Boolean,
        lastSyncTimestamp: Long
    ): Long {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val syncHR = preferences.getBoolean(context.getString(R.string.sync_hr), false)
        val sendHeartRateToSurvon = syncHR && SyncSettings.hasSyncDirection(context, "heart_rate_sync_direction", "SURVONMD")

        val syncOS = preferences.getBoolean(context.getString(R.string.sync_oxygen_saturation), false)
        val sendIntervalsOxygenSaturation = syncOS && SyncSettings.hasSyncDirection(context, "oxygen_saturation_sync_direction", "intervals_icu")
        val sendSurvonOxygenSaturation = syncOS && SyncSettings.hasSyncDirection(context, "oxygen_saturation_sync_direction", "SURVONMD")
        val sendSelfloopsOxygenSaturation = syncOS && SyncSettings.hasSyncDirection(context, "oxygen_saturation_sync_direction", "Selfloops")
        val sendCoachWattsOxygenSaturation = syncOS && SyncSettings.hasSyncDirection(context, "oxygen_saturation_sync_direction", "CoachWatts")

        val syncBP = preferences.getBoolean(context.getString(R.string.sync_blood_pressure), false)
        val sendIntervalsBP = syncBP && SyncSettings.hasSyncDirection(context, "blood_pressure_sync_direction", "intervals_icu")
        val sendCoachWattsBP = syncBP && SyncSettings.hasSyncDirection(context, "blood_pressure_sync_direction", "CoachWatts")
        val sendSurvonBloodPressure = syncBP && SyncSettings.hasSyncDirection(context, "blood_pressure_sync_direction", "SURVONMD")

        val syncTemp = preferences.getBoolean(context.getString(R.string.sync_temperature), false)
        val sendSurvonTemp = syncTemp && SyncSettings.hasSyncDirection(context, "temperature_sync_direction", "SURVONMD")
        val sendHealthConnectTemp = syncTemp && SyncSettings.hasSyncDirection(context, "temperature_sync_direction", "health_connect")
        val sendCoachWattsTemp = SyncSettings.hasSyncDirection(context, "temperature_sync_direction", "CoachWatts")

        try {
            val syncFrom = Utilities.toRequestStartTime(from)
            val syncTo = Utilities.toRequestEndTime(to)

            // A null response and a non-zero Withings status both give the same -2 failure value
            // as an exception, so callers cannot tell them apart.
            val json = fetchHeartRates(context, accountId, syncFrom, syncTo) ?: return -2L
            if (json.g("status") != 0) return -2L

            val fetchedBloodPressures = parseBloodPressure(context, json)
            val fetchedHeartRates = parseHeartRates(context, json)
            val fetchedSpo2 = parseSpo2Measurements(context, json)
            val vo2Max = parseVo2Max(context, json)
            val fetchedSkinTemps = parseTemperature(context, json)
            val fetchedTemps = parseBodyTemperatures(context, json)

            // The range is half-open: a reading at exactly from is kept and one at exactly to is
            // dropped, so back-to-back windows never handle the same reading twice.
            var hrRec = fetchedHeartRates.filter { it.d() in from until to }.toMutableList()
            var bpRec = fetchedBloodPressures.filter { it.b() in from until to }.toMutableList()
            var osRec = fetchedSpo2.filter { it.d() in from until to }.toMutableList()
            val vo2Intervals = vo2Max.filter { it.c() in from until to }.toMutableList()
            val skinTempRec = fetchedSkinTemps.filter { it.startTime in from until to }.toMutableList()
            val tempRec = fetchedTemps.filter { it.startTime in from until to }.toMutableList()

            val curHeartMaxTime = hrRec.maxOfOrNull { it.d() } ?: 0L
            val curBloodPressureMaxTime = bpRec.maxOfOrNull { it.b() } ?: 0L
            val curOxygenSaturationMaxTime = osRec.maxOfOrNull { it.c() } ?: 0L
            val curVo2MaxTime = vo2Intervals.maxOfOrNull { it.c() } ?: 0L
            val curSkinTempMaxTime = skinTempRec.maxOfOrNull { it.startTime } ?: 0L
            val curBodyTempMaxTime = tempRec.maxOfOrNull { it.startTime } ?: 0L

            // Latest timestamp over all kinds, or 0 when every filtered list is empty. For
            // example, a heart rate max of 1000 and a blood pressure max of 1500 give 1500.
            var latestSyncedValue = maxOf(
                curHeartMaxTime,
                curBloodPressureMaxTime,
                curOxygenSaturationMaxTime,
                curVo2MaxTime,
                curSkinTempMaxTime,
                curBodyTempMaxTime
            )

            if (samsungHealthDataStore != null && writeSamsungHeartRate) {
                SamsungHealthSync.writeHeartRate(context, samsungHealthDataStore, hrRec)
            }
            if (samsungHealthDataStore != null && writeSamsungBloodPressure) {
                SamsungHealthSync.writeBloodPressure(context, samsungHealthDataStore, bpRec)
            }
            if (samsungHealthDataStore != null && writeSamsungOxygenSaturation) {
                SamsungHealthSync.writeOxygenSaturation(context, samsungHealthDataStore, osRec)
            }

            if (syncFileWriteHeartRate) {
                GoogleFitSync.storeHeartRate(context, hrRec)
            }

            if (syncHealthConnectHeartRate && healthConnectClient != null) {
                // When this branch runs, the maximum computed above is replaced by the writer's
                // result, even if hrRec is empty.
                val healthConnectWriter = HealthConnectWriter(context)
                // the Health Connect heart rate write determines the returned sync time
                latestSyncedValue = healthConnectWriter.writeHeartRates(healthConnectClient, hrRec, null, recalculateBaseline)
                if (vo2Intervals.isNotEmpty()) {
                    healthConnectWriter.writeVo2Max(healthConnectClient, vo2Intervals, null, recalculateBaseline)
                }
            }

            if (syncMoveMeHeartRate) {
                MoveMeClient.writeHeartRate(context, hrRec)
            }

            if (sendHeartRateToSurvon && vo2Intervals.isNotEmpty()) {
                SurvonSync.syncHeartRateList(context, vo2Intervals, "withings", recalculateBaseline)
            }

            if (writeGoogleFitBloodPressure) {
                GoogleFitSync.insertBloodPressureSamples(context, bpRec)
            }

            if (writeGoogleFitOxygenSaturation) {
                GoogleFitSync.storeOsData(context, osRec)
            }

            if (syncHealthConnectOxygenSaturation && healthConnectClient != null) {
                HealthConnectWriter(context).writeIntervals(healthConnectClient, osRec, null, false)
            }

            // The interval targets for oxygen saturation get the full fetched list, not osRec.
            // Where the call takes them, from and to are passed alongside.
            if (sendIntervalsOxygenSaturation) {
                IntervalsIcuSync.syncOxygenSaturation(context, from, to, fetchedSpo2)
            }

            if (sendSurvonOxygenSaturation) {
                SurvonSync.syncOxygenSaturationList(context, fetchedSpo2, "withings", recalculateBaseline, false)
            }

            if (sendSelfloopsOxygenSaturation) {
                SelfloopsSync.uploadSpo2Daily(context, from, to, fetchedSpo2)
            }

            if (sendCoachWattsOxygenSaturation) {
                CoachWattsSync.syncOxygenSaturationDefault(context, from, to, fetchedSpo2)
            }

            // The Survon list merges skin and body temperatures from the unfiltered fetch, sorted
            // oldest first.
            if (sendSurvonTemp && syncTemp) {
                val combined = mutableListOf<TemperatureData>()
                combined.addAll(fetchedSkinTemps)
                combined.addAll(fetchedTemps)
                if (combined.size > 1) {
                    combined.sortWith(compareBy { it.startTime })
                }
                if (combined.isNotEmpty()) {
                    SurvonSync.syncTemperatureList(
                        context,
                        combined,
                        "withings",
                        TemperatureData.BaselinePeriod.UNKNOWN,
                        recalculateBaseline
                    )
                }
            }

            // Health Connect instead gets only readings inside the window, sorted newest first.
            if (sendHealthConnectTemp && syncTemp && healthConnectClient != null) {
                val healthConnectWriter = HealthConnectWriter(context)
                val combined = mutableListOf<TemperatureData>()
                combined.addAll(skinTempRec)
                combined.addAll(tempRec)
                if (combined.size > 1) {
                    combined.sortWith(compareByDescending { it.startTime })
                }
                if (combined.isNotEmpty()) {
                    healthConnectWriter.writeTemperatures(healthConnectClient, combined, null, recalculateBaseline)
                }
            }

            // syncTemp is checked here because sendCoachWattsTemp depends only on the sync
            // direction setting.
            if (sendCoachWattsTemp && syncTemp) {
                if (skinTempRec.isNotEmpty()) {
                    // The reported span runs from the earliest start to the latest end of the skin
                    // readings inside the window.
                    val skinMin = skinTempRec.minOf { it.startTime }
                    val skinMax = skinTempRec.maxOf { it.endTime }
                    CoachWattsSync.syncSkinTemperatureDefault(context, skinMin, skinMax, skinTempRec)
                }
            }

            if (syncRunalyzeBloodPressure) {
                RunalyzeSync.sendBloodPressures(context, bpRec)
            }

            if (syncHuaweiHealthBloodPressure) {
                // If HealthKit is available, readings are written through ConnectionChecker.
                // Otherwise they go to HuaweiHealthHelper.saveBloodPressures.
                if (HuaweiHealthHelper.isHealthKitAvailable(context)) {
                    ConnectionChecker.writeBloodPressures(context, bpRec)
                } else {
                    HuaweiHealthHelper.saveBloodPressures(context, bpRec)
                }
            }

            if (syncHealthConnectBloodPressure && healthConnectClient != null) {
                val healthConnectWriter = HealthConnectWriter(context)
                // This is the device's current UTC offset, and it is applied to every reading
                // whatever its date.
                val offset = OffsetDateTime.now().offset
                healthConnectWriter.writeBloodPressures(healthConnectClient, bpRec, offset, recalculateBaseline)
            }

            if (sendIntervalsBP) {
                IntervalsIcuSync.syncBloodPressure(context, from, to, bpRec)
            }

            if (sendCoachWattsBP) {
                CoachWattsSync.syncBloodPressure(context, bpRec)
            }

            if (sendSurvonBloodPressure) {
                SurvonSync.syncBloodPressureList(context, bpRec, "withings", recalculateBaseline)
            }

            return latestSyncedValue
        } catch (e: Exception) {
            Utilities.writeLog(
                context,
                "exception while processing withings hr/bp/os measures: $e"
            )
            return -2L
        }
    }

}
