package nl.tornebex.healthsync.util

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.preference.PreferenceManager
import com.samsung.android.sdk.healthdata.HealthDataStore
import app.health.HeartRateData
import app.health.SleepSession
import java.io.FileNotFoundException
import java.text.DateFormat
import java.time.Instant
import java.util.Locale
import nl.tornebex.healthsync.R

object PolarSync {

    private val dateFormat: DateFormat =
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, Locale.ENGLISH)

    suspend fun syncHeartRate(context: Context,
                              healthDataStore: HealthDataStore?,
                              healthConnectClient: HealthConnectClient?,
                              writeToSamsungHealth: Boolean,
                              writeToGoogleFit: Boolean,
                              writeToHealthConnect: Boolean,
                              writeToSurvon: Boolean,
                              startTime: Long,
                              endTime: Long,
                              updateExistingSurvon: Boolean): Long {

        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        // A default of 0 means that on the first sync every sample counts as new and goes to every
        // destination.
        val lastSyncedTime = sp.getLong(context.getString(R.string.last_time_p_hr_synced), 0L)
        val polarPref = Utilities.getSecurePreferences(context)
        val polarToken = polarPref.getString(context.getString(R.string.polar_token), null)
        // This holds the newest new-sample time across all days and is the return value. It stays
        // 0 when no new sample was found.
        var latestHrEncountered: Long = 0L

        var startCalHr = Utilities.startOfDay(startTime)
        val endCalHr = Utilities.endOfDay(endTime)
        Utilities.log(context, "sync P hr from: ${Instant.ofEpochMilli(startCalHr)} to: ${Instant.ofEpochMilli(endCalHr)}")
        // Whole days are walked from the start of the first day. The end is pushed to the end of
        // the last day, so that day is fetched too.
        while (startCalHr < endCalHr) {

            // Get heart rate data
            val hrDay = fetchHeartRate(context, polarToken, startCalHr)
            if ((hrDay != null) && (hrDay.m("heart_rate_samples"))) {

                // This starts at the current time. If a day has no new samples it stays there, so
                // the delete checks below are skipped.
                var earliestHrEncountered: Long = System.currentTimeMillis()
                val hrDateStr = hrDay.l("date")
                val hrDataList: ArrayList<HeartRateData> = ArrayList()
                val hrSamplesList = ArrayList<HeartRateData>()
                var latestHrOfDay: Long = 0L

                // iterate over samples to write them to caches/health connect
                val samples = hrDay.h("heart_rate_samples")
                for (index in 0 until samples.f()) {
                    val sample = samples.b(index)
                    val num = sample.g("heart_rate")
                    // Each sample only carries a time of day, so the day's date is put in front of
                    // it. Samples whose time cannot be parsed are dropped.
                    val timeStamp = parseDate(context, "${hrDateStr}T${sample.l("sample_time")}")?.time

                    if (timeStamp != null) {
                        val hrData = HeartRateData(timeStamp, num)
                        // samples synced previously only go to the list destined for Survon
                        if (!updateExistingSurvon && timeStamp <= lastSyncedTime) {
                            hrSamplesList.add(hrData)
                        } else {
                            hrDataList.add(hrData)
                            // unconditionally add hr to list destined for Survon
                            hrSamplesList.add(hrData)

                            if (latestHrEncountered < timeStamp)
                                latestHrEncountered = timeStamp
                            if (earliestHrEncountered > timeStamp)
                                earliestHrEncountered = timeStamp
                            if (latestHrOfDay < timeStamp)
                                latestHrOfDay = timeStamp
                        }
                    }
                }
                // One second is added so the delete range still covers the latest sample. For
                // example, a latest sample at 10:00:00.000 gives an end of 10:00:01.000.
                val tempEndTime = latestHrOfDay + (1000L * 1) // add one second to latest time

                // save samples in database for Samsung Health
                healthDataStore?.let { hds ->
                    if (writeToSamsungHealth) {
                        // first remove data from earliest HR to be written up to the latest one
                        if (earliestHrEncountered < lastSyncedTime) {
                            // Old data is only removed when new samples reach back before the last
                            // synced time. Because of the split above, that can only happen when
                            // updateExistingSurvon is true.
                            SamsungHealthSync.deleteHeartRate(context, hds, earliestHrEncountered, tempEndTime)
                        }

                        // write heart rate data downsampled to one sample per minute
                        SamsungHealthSync.writeHeartRate(context, hds,
                            HeartRateData.downsample(hrDataList, 1000 * 60L))
                    }
                }

                // Write heart rate samples for Google Fit
                if (writeToGoogleFit) {
                    if (earliestHrEncountered < lastSyncedTime) {
                        GoogleFitSync.deleteHeartRate(context, earliestHrEncountered, tempEndTime)
                    }
                    GoogleFitSync.writeHeartRate(context, hrDataList)
                }

                // save samples for SURVON
                if (writeToSurvon) {
                    // This list also holds samples synced before, so this destination gets the
                    // whole day.
                    SurvonSync.writeHeartRate(context, startCalHr, hrSamplesList, "polar",
                        updateExistingSurvon)
                }

                // write HR samples for Health Connect
                if (writeToHealthConnect && healthConnectClient != null) {
                    val writer = HealthConnectWriter(context)
                    writer.writeHeartRate(healthConnectClient, hrDataList,
                        null, updateExistingSurvon)
                }
            }
            startCalHr = Utilities.nextDay(startCalHr)
            Utilities.log(context, "next P hr start from: ${Instant.ofEpochMilli(startCalHr)}")
        }

        return latestHrEncountered
    }

    @Throws(FileNotFoundException::class)
    suspend fun syncSleep(context: Context,
                          accountUser: String?,
                          accountToken: String?,
                          stageSyncKey: String?,
                          healthDataStore: HealthDataStore?,
                          writeToSamsungHealth: Boolean,
                          writeToGoogleFit: Boolean,
                          writeToAccountSync: Boolean,
                          writeToStageSync: Boolean,
                          writeToHealthConnect: Boolean,
                          writeToDriveCsv: Boolean,
                          writeToTabularCsv: Boolean,
                          startTime: Long,
                          endTime: Long,
                          includeSleepHeartRate: Boolean,
                          overwriteExisting: Boolean
    ): Long {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val polarPref = Utilities.getSecurePreferences(context)

        // migrate the Polar token to the encrypted preferences if not yet done
        if (!(sp.getBoolean(context.getString(R.string.encrypted_polar), false)))
            // This runs before the token read below, so the token is taken from the encrypted
            // preferences.
            migrateTokenToEncryptedPrefs(context)

        val polarToken = polarPref.getString(context.getString(R.string.polar_token), null)

        // Test if sleep data can be written to Intervals ICU
        val writeToIntervalsICU = SyncSettings.hasSyncDirection(context,
            "sleep_sync_direction", "intervals_icu")
        // Test if sleep data can be written to SURVON
        val writeToSurvon = SyncSettings.hasSyncDirection(context,
            "sleep_sync_direction", "SURVONMD")

        var sleepForDate = Utilities.startOfDay(startTime)
        val requestEndTime = Utilities.startOfDay(endTime)
        var latestSleepEnd = 0L

        // Both bounds are start-of-day values, so the last requested day is included.
        while (sleepForDate <= requestEndTime) {
            // get sleep session(s) for sleepForDate from web api
            val sleepData = fetchSleepData(context, polarToken, sleepForDate)

            if (sleepData != null) {
                // The filter keeps only sessions that Utilities.isSleepOnSyncDay accepts for their
                // start and end times.
                val finalSleepSessionsArrayList = parseSleepPeriod(context, sleepData)
                    .filterTo(ArrayList<SleepSession>()) {
                        Utilities.isSleepOnSyncDay(context, it.startTime, it.endTime)
                    }

                if (finalSleepSessionsArrayList.isEmpty()) {
                    Utilities.log(context, "P no sleep period found")
                    // A day with no matching session ends the whole sync here and returns 0,
                    // whatever earlier days wrote.
                    return 0L
                }
                Utilities.log(context, "P sleep periods found #${finalSleepSessionsArrayList.size}")
                // This is overwritten on each day that has sessions, not kept as a maximum across
                // days.
                latestSleepEnd = finalSleepSessionsArrayList.maxOf { it.endTime }

                // This is declared outside the session loop, so a later session that writes no
                // heart rate still sees the list from an earlier session. It stays null while
                // includeSleepHeartRate is false.
                var sleepHeartRateList: ArrayList<HeartRateData>? = null
                if (writeToSamsungHealth || writeToGoogleFit || writeToStageSync || writeToAccountSync) {
                    for (session in finalSleepSessionsArrayList) {
                        val sleepStartTime = session.startTime
                        val sleepEndTime = session.endTime
                        // only sessions starting within the requested period are written
                        if (startTime <= sleepStartTime && sleepStartTime < endTime) {
                            val sleepStages = parseSleepStages(context, sleepData, sleepStartTime, sleepEndTime)
                            Utilities.logDebug(context,
                                "P sleep period (utc): ${Instant.ofEpochMilli(sleepStartTime)} - " +
                                        "${Instant.ofEpochMilli(sleepEndTime)} with stages #${sleepStages.size}")
                            if (includeSleepHeartRate) {
                                sleepHeartRateList = parseHeartRateSamples(context, sleepData,
                                    sleepStartTime, sleepEndTime)
                            }

                            // write sleep samples for Samsung Health
                            if ((healthDataStore != null) && writeToSamsungHealth) {
                                // remove existing sleep with a margin of ten minutes around the session
                                if (overwriteExisting) {
                                    // 600000 ms is ten minutes, added before the start and after
                                    // the end of the session.
                                    SamsungHealthSync.deleteSleep(context, healthDataStore,
                                        sleepStartTime - 600000L, sleepEndTime + 600000L)
                                }
                                SamsungHealthSync.writeSleep(context, finalSleepSessionsArrayList,
                                    sleepStages, healthDataStore, true)
                                SamsungHealthSync.writeSleepHeartRate(context, sleepHeartRateList,
                                    healthDataStore, true)
                            }

                            // write sleep samples for Google Fit
                            if (writeToGoogleFit) {
                                if (overwriteExisting) {
                                    GoogleFitSync.deleteSleep(context,
                                        sleepStartTime - 600000L, sleepEndTime + 600000L)
                                }
                                GoogleFitSync.writeSleep(context, finalSleepSessionsArrayList, sleepStages, true)
                                GoogleFitSync.writeSleepHeartRate(context, sleepHeartRateList, true)
                            }

                            if (writeToAccountSync) {
                                // This throws NullPointerException when account sync is on but the
                                // user or token is null.
                                AccountSync.writeSleep(context, accountUser!!, accountToken!!,
                                    finalSleepSessionsArrayList, true)
                            }

                            if (writeToStageSync && stageSyncKey != null) {
                                SleepStageSync.writeSleep(context, stageSyncKey,
                                    finalSleepSessionsArrayList, sleepStages)
                            }
                        }
                    }
                }

                // Stage summaries are set on every session, including those outside the requested
                // period, before the remaining destinations are written.
                for (session in finalSleepSessionsArrayList) {
                    session.stageSummary = session.summarizeStages(context,
                        parseSleepStages(context, sleepData, session.startTime, session.endTime))
                }

                // write sleep samples for Health Connect
                if (writeToHealthConnect) {
                    val client = HealthConnectClient.getOrCreate(context)
                    val writer = HealthConnectWriter(context)
                    writer.writeSleep(client, finalSleepSessionsArrayList, null, overwriteExisting)
                }

                // add sleep session(s) to the post sleeps request
                if (writeToIntervalsICU) {
                    IntervalsIcuSync.writeSleep(context, finalSleepSessionsArrayList)
                }

                if (SyncSettings.hasSyncDirection(context, "sleep_sync_direction", "Selfloops")) {
                    SelfloopsSync.writeSleep(context, finalSleepSessionsArrayList)
                }

                if (SyncSettings.hasSyncDirection(context, "sleep_sync_direction", "CoachWatts")) {
                    CoachWattsSync.writeSleep(context, finalSleepSessionsArrayList)
                }

                if (SyncSettings.hasSyncDirection(context, "sleep_sync_direction", "TrainItAll")) {
                    TrainItAllSync.writeSleep(context, finalSleepSessionsArrayList)
                }

                // for SURVON: save sleep sessions
                if (writeToSurvon) {
                    SurvonSync.writeSleep(
                        context, finalSleepSessionsArrayList, "polar",
                        overwriteExisting
                    )
                }

                if (writeToDriveCsv || writeToTabularCsv) {
                    // minOf cannot fail here, because an empty list has already returned above.
                    val minSleepStartTime = finalSleepSessionsArrayList.minOf { it.startTime }
                    if (writeToDriveCsv) {
                        DriveExportHelper().exportSleep(
                            context, minSleepStartTime,
                            finalSleepSessionsArrayList, "polar"
                        )
                    }
                    if (writeToTabularCsv) {
                        HealthCsvExporter().exportSleep(
                            context, minSleepStartTime,
                            finalSleepSessionsArrayList, "polar"
                        )
                    }
                }
            }
            sleepForDate = Utilities.nextDay(sleepForDate)
        }
        return latestSleepEnd
    }
}
