/*
 * Pulls measurements from the MedM REST API for a time window and passes them to each destination
 * configured for that data type. Each public sync method calls a private fetch method. The fetch
 * method sends a GET with the stored bearer token and runs the XML body through the matching parse
 * chain (streams, then chunks, then JSON value and offset pairs) down to record objects. The sync
 * method filters and sorts those records, hands them to each destination, then moves its
 * checkpoint preference forward. ensureValidToken, refreshAccessToken and exchangeCode keep the
 * tokens current, and any fetch failure can set medm_connection_error.
 */
package nl.tornebex.healthsync.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.util.Xml
import androidx.browser.customtabs.CustomTabsIntent
import androidx.health.connect.client.HealthConnectClient
import androidx.preference.PreferenceManager
import app.health.BloodPressure
import app.health.BloodSugarData
import app.health.BodyComposition
import app.health.DistanceRecord2
import app.health.HeartRateData
import app.health.IntervalRecord
import com.samsung.android.sdk.healthdata.HealthDataStore
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.DateFormat
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject
import nl.tornebex.healthsync.R
import org.xmlpull.v1.XmlPullParser

/**
 * Holds no state between calls apart from dateFormat. Tokens, checkpoints and error flags all live
 * in shared preferences and are read again on each call.
 */
@Suppress("SameParameterValue")
object MedmSync {

    /**
     * Used only to format timestamps for debug log lines. The fixed English locale makes those
     * lines read the same whatever the device language is.
     */
    private var dateFormat = DateFormat.getDateTimeInstance(
        DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH)

    /**
     * Returns true when the stored access token can be used for the next requests, refreshing it
     * first when needed. The outcome is also written to preferences: medm_connection_error is
     * cleared on success and set on a failed refresh, and the retry counter goes back to 0 on
     * every path. Exceptions thrown by refreshAccessToken are not caught here and reach the
     * caller.
     */
    fun ensureValidToken(context: Context): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val spEditor = sharedPref.edit()

        val tokenEndTime = getTokenRefreshTime(context)
        // Refreshes ten minutes early: if the stored refresh time is T, any call at T minus
        // 600,000 ms or later takes this branch. A stored time of 0, the default when none was
        // ever saved, always takes it.
        if (tokenEndTime < Calendar.getInstance().timeInMillis + (10 * 60 * 1000))      // within 10 minutes of token refresh time
        {
            Utilities.logDebug(context, "MedM token refresh needed")
            // Read fresh on each call, because a successful refreshAccessToken replaces the
            // refresh token in preferences.
            val medmRefreshToken = getRefreshToken(context)
            val result = refreshAccessToken(context, medmRefreshToken)
            if (result) {
                spEditor.putBoolean(context.getString(R.string.medm_connection_error), false)
                spEditor.putInt(context.getString(R.string.medm_token_refresh_retry_count), 0)
                spEditor.commit()
                Utilities.logDebug(context, "MedM token refresh succeeded")
                return true
            } else 
            {
                // A failed refresh sets the error flag and returns false with the old tokens still
                // in place, since refreshAccessToken writes tokens only on success.
                spEditor.putBoolean(context.getString(R.string.medm_connection_error), true)
                spEditor.putInt(context.getString(R.string.medm_token_refresh_retry_count), 0)
                spEditor.commit()
                return false
            }
        } else
        {
            // This path makes no network call. The flags are still reset, so an error left from an
            // earlier run does not outlive a valid token.
            Utilities.logDebug(context, "no MedM token refresh needed, token end time: " + dateFormat.format(tokenEndTime))
            spEditor.putBoolean(context.getString(R.string.medm_connection_error), false)
            spEditor.putInt(context.getString(R.string.medm_token_refresh_retry_count), 0)
            spEditor.commit()
            return true
        }
    }

    /**
     * Syncs heart rates measured from startTime to endTime. The fetch starts at the beginning of
     * startTime's day; the result is trimmed back to startTime, sorted, and sent to each
     * configured destination in the order below. Unless resetHistorie is set, the checkpoint
     * last_time_hr_from_medm_synced then moves to just past the newest sample. Drive files are
     * handled last and fetch their own windows, independent of startTime and endTime.
     */
    suspend fun syncHeartRates(context: Context, store: HealthDataStore, startTime: Long, endTime: Long, resetHistorie: Boolean = false) {

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val spEditor = sharedPref.edit()

        // An empty or inverted window returns before any network call and leaves the checkpoint
        // untouched.
        if (startTime >= endTime)
        {
            return
        }
        // Widening to the day start gives the SURVONMD receiver, which gets the unfiltered list,
        // the whole day. Destinations that are given fullList only see samples from startTime on.
        val start = Utilities.dayStart(startTime)
        val list = fetchHeartRates(context, start, endTime)

        // Samples before startTime are dropped and the rest are ordered by timestamp. Example:
        // with startTime 10:00 and samples at 08:00, 09:30 and 10:15, only the 10:15 sample is
        // kept. No upper bound is applied here; the request's to parameter is the only limit at
        // endTime.
        val fullList = list.filter {(it.timestamp >= startTime) }.sortedWith(HeartRateTimeComparator())

        Utilities.logDebug(context, "medm filtered hr list #" + fullList.size)

        // Each destination is checked with hasSyncDirection, which is true when the entity is on
        // either side of the heart-rate direction. The writers run one after another in this
        // order.
        if (SyncSettings.hasSyncDirection(context, "heart_rate_sync_direction", "google_fit")) {
            GoogleFitSync.storeHeartRate(context, fullList)
        }
        if (SyncSettings.hasSyncDirection(context, "heart_rate_sync_direction", "samsung_health")){
            SamsungHealthSync.insertHeartRates(context, store,fullList)
        }
        if (SyncSettings.hasSyncDirection(context, "heart_rate_sync_direction", "health_connect")){
            // getOrCreate builds a Health Connect client for this context on each sync.
            // resetHistorie is passed on to the writer unchanged.
            val hcClient = HealthConnectClient.getOrCreate(context)
            HealthConnectWriter(context).writeHeartRates(hcClient, fullList, null, resetHistorie)
        }
        if(SyncSettings.hasSyncDirection(context, "heart_rate_sync_direction", "SURVONMD")){
            // Gets list, the whole day from the day start, rather than fullList, so this receiver
            // also sees the samples from before startTime.
            SurvonSync.syncHeartRateDaily(context, list, "med_m", resetHistorie)
        }

        // Newest timestamp among the synced samples, or 0 when there are none. The checkpoint is
        // only written when this exceeds startTime, so an empty run leaves it unchanged.
        val lastHrTime = fullList.maxOfOrNull {it.timestamp } ?: 0
        if (!resetHistorie && lastHrTime > startTime) {
            // Stores one second past the newest sample so that the next run, starting from this
            // value, does not fetch that sample again. Example: a newest sample at 1,000,000 ms
            // stores 1,001,000. A resetHistorie run leaves the checkpoint where it was.
            spEditor.putLong(context.getString(R.string.last_time_hr_from_medm_synced), lastHrTime + 1000)
            spEditor.commit()
        }

        // Drive export writes files for yesterday, last week and last month to whichever of the
        // two drive destinations is configured. The gate is last_time_medm_hr_to_drive, which is
        // set to the current time only when the day file is written.
        if (SyncSettings.hasSyncDirection(context, "heart_rate_sync_direction", "google_drive") ||
            SyncSettings.hasSyncDirection(context, "heart_rate_sync_direction", "huawei_drive") ) {
            val driveExportHelper = DriveExportHelper()
            val lastTimedrive = sharedPref.getLong(context.getString(R.string.last_time_medm_hr_to_drive), 0L);
            val startTodayTime = Utilities.todayStart()
            // Today's samples are fetched only to see whether there are any. An empty result is
            // what the code calls timezoneChanged. It holds back the day file unless resetHistorie
            // is set, and the week and month files unless resetHistorie is set and the period is
            // due.
            val list = fetchHeartRates(context, startTodayTime, System.currentTimeMillis())
            val timezoneChanged = list.isEmpty()
            Utilities.logDebug(context, "last hr from medm to drive: " + dateFormat.format(lastTimedrive))

            // Entered while the gate time is before today's start. Once the day file is written
            // the gate moves to now, and later runs on the same day skip the whole block.
            if (lastTimedrive < startTodayTime )
            {
                // The day file covers yesterday, from yesterdayStart to todayStart. Each inner
                // list shadows the outer one, so every file uses its own fetch.
                if (!timezoneChanged || resetHistorie) {
                    // and also the day file
                    val startYesterdayTime = Utilities.yesterdayStart()
                    val list = fetchHeartRates(context, startYesterdayTime, startTodayTime)
                    if (SyncSettings.hasSyncDirection(context, "heart_rate_sync_direction", "google_drive")) {
                        driveExportHelper.exportHeartRateDay(
                            context,
                            startYesterdayTime,
                            list,
                            "med_m"
                        )
                    }
                    if (SyncSettings.hasSyncDirection(context, "heart_rate_sync_direction", "huawei_drive")) {
                        HealthCsvExporter().exportDayHeartRate(context, startYesterdayTime, list, "med_m" )
                    }

                    // Written only together with the day file. If the day file is skipped the gate
                    // keeps its old value, and this block is entered again on the next run.
                    spEditor.putLong(
                        context.getString(R.string.last_time_medm_hr_to_drive),
                        System.currentTimeMillis()
                    )

                    spEditor.commit()
                }

                // A var because it is moved back one week below to mark last week's start.
                var startWeekTime = Utilities.weekStart()

                Utilities.logDebug(context, "hr from medm to drive, start week: " + dateFormat.format(startWeekTime))
                // lastTimedrive is the value read before the day file updated the preference, so
                // this check still sees the old gate. Last week's file is therefore written on the
                // first run in a new week. On a reset run it is written when Utilities.isDue
                // reports the week start as due against startTime.
                if ((!timezoneChanged && lastTimedrive < startWeekTime) ||
                    (resetHistorie && Utilities.isDue(startWeekTime, startTime)))
                {
                    // write last week's data
                    startWeekTime -= (1000 * 60 * 60 * 24 * 7)

                    // One week is 1000 × 60 × 60 × 24 × 7 = 604,800,000 ms, computed in Int
                    // arithmetic and below Int.MAX_VALUE (2,147,483,647). The fetch covers the
                    // seven days from last week's start up to this week's start.
                    val list = fetchHeartRates(context, startWeekTime, startWeekTime + (1000 * 60 * 60 * 24 * 7))
                    if (SyncSettings.hasSyncDirection(context, "heart_rate_sync_direction", "google_drive")) {
                        driveExportHelper.exportHeartRateWeek(
                            context,
                            startWeekTime,
                            list,
                            "med_m"
                        )
                    }
                    if (SyncSettings.hasSyncDirection(context, "heart_rate_sync_direction", "huawei_drive")) {
                        HealthCsvExporter().exportWeekHeartRate(context, startWeekTime, list, "med_m" )
                    }
                }

                val startMonthTime = Utilities.monthStart()
                Utilities.logDebug(context, "hr from medm to drive, start month: " + dateFormat.format(startMonthTime))
                // Same rule as the week file, but against the start of the current month.
                // previousMonthStart gives the start of the month before, so the file covers that
                // previous month up to the current month's start.
                if ((!timezoneChanged && lastTimedrive < startMonthTime) || (resetHistorie && Utilities.isDue(startMonthTime, startTime)))
                {
                    // write last month's data
                    val startLastMonthTime = Utilities.previousMonthStart(startMonthTime)
                    Utilities.logDebug(context, "hr from medm to drive, start last month: " + dateFormat.format(startLastMonthTime))
                    val list = fetchHeartRates(context, startLastMonthTime, startMonthTime)
                    if (SyncSettings.hasSyncDirection(context, "heart_rate_sync_direction", "google_drive")) {
                        driveExportHelper.writeHeartRateMonthData(
                            context,
                            startLastMonthTime,
                            list,
                            "med_m"
                        )
                    }
                    if (SyncSettings.hasSyncDirection(context, "heart_rate_sync_direction", "huawei_drive")) {
                        HealthCsvExporter().exportMonthHeartRate(context, startLastMonthTime, list, "med_m" )
                    }
                }

            }
        }
    }

    /**
     * Syncs blood glucose from startTime to endTime. Unlike heart rate, the fetch starts at
     * startTime itself, and there is no drive export for this type. The destinations run in order,
     * then last_time_bs_from_medm_synced moves past the newest reading unless resetHistorie is
     * set.
     */
    suspend fun syncBloodSugars(context: Context,
                                store: HealthDataStore,
                                startTime: Long,
                                endTime: Long,
                                resetHistorie: Boolean = false)
    {
        if (startTime >= endTime)
        {
            return
        }
        val list = fetchBloodSugars(context, startTime, endTime)
        // The request already starts at startTime, so the filter only drops readings the server
        // returns from before it. Sorting puts the readings in time order for the writers.
        val fullList = list.filter {(it.timestamp >= startTime) }.sortedWith(BloodSugarTimeComparator() )

        Utilities.logDebug(context, "medm filtered bs list #" + fullList.size)

        if (SyncSettings.hasSyncDirection(context, "blood_sugar_sync_direction", "google_fit")) {
            GoogleFitSync.insertBloodSugarSamples(context, fullList)
        }
        if (SyncSettings.hasSyncDirection(context, "blood_sugar_sync_direction", "samsung_health")){
            SamsungHealthSync.storeBloodPressureList(context, store,fullList)
        }
        if (SyncSettings.hasSyncDirection(context, "blood_sugar_sync_direction", "health_connect")){
            val hcClient = HealthConnectClient.getOrCreate(context)
            HealthConnectWriter(context).writeBloodGlucose(hcClient, fullList, null, resetHistorie)
        }
        if(SyncSettings.hasSyncDirection(context, "blood_sugar_sync_direction", "huawei_health")){
            ConnectionChecker.uploadBloodSugars(context, fullList)
        }
        if (SyncSettings.hasSyncDirection(context, "blood_sugar_sync_direction", "intervals_icu")){
            IntervalsIcuSync.syncBloodGlucose(context, startTime, endTime, fullList)
        }
        if(SyncSettings.hasSyncDirection(context, "blood_sugar_sync_direction", "SURVONMD")) {
            SurvonSync.syncBloodGlucoseList(context, fullList, "med_m", resetHistorie)
        }
        if(SyncSettings.hasSyncDirection(context, "blood_sugar_sync_direction", "CoachWatts")) {
            CoachWattsSync.postBloodGlucoses(context, fullList)
        }
        // 0 when nothing was fetched; the checkpoint below then stays where it is, as it also does
        // on reset runs.
        val lastBsTime = fullList.maxOfOrNull {it.timestamp } ?: 0

        if (!resetHistorie && lastBsTime > startTime) {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            val spEditor = sharedPref.edit()
            // One second past the newest reading, as in syncHeartRates. The preferences are opened
            // only here because nothing earlier in this method writes them.
            spEditor.putLong(context.getString(R.string.last_time_bs_from_medm_synced), lastBsTime + 1000)
            spEditor.commit()
        }
    }

    /**
     * Syncs blood pressure from startTime to endTime. It sends the readings to each destination,
     * advances last_time_bp_from_medm_synced unless resetHistorie is set, then writes drive files.
     * The drive gate differs from heart rate: a reset run enters the block even when the gate is
     * already today, while an empty today holds back the day file even on a reset run.
     */
    suspend fun syncBloodPressures(context: Context,
                                   store: HealthDataStore,
                                   startTime: Long,
                                   endTime: Long,
                                   resetHistorie: Boolean = false)
    {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val spEditor = sharedPref.edit()

        if (startTime >= endTime)
        {
            return
        }
        // Fetched from startTime exactly, without widening to the day start.
        val list = fetchBloodPressures(context, startTime, endTime)
        val fullList = list.filter {(it.timestamp >= startTime) }.sortedWith(BloodPressureTimeComparator() )

        Utilities.logDebug(context, "medm filtered bp list #" + fullList.size)

        if (SyncSettings.hasSyncDirection(context, "blood_pressure_sync_direction", "google_fit")) {
            GoogleFitSync.insertBloodPressureSamples(context, fullList)
        }
        if (SyncSettings.hasSyncDirection(context, "blood_pressure_sync_direction", "samsung_health")){
            SamsungHealthSync.insertBloodPressure(context, store,fullList)
        }
        if (SyncSettings.hasSyncDirection(context, "blood_pressure_sync_direction", "health_connect")){
            val hcClient = HealthConnectClient.getOrCreate(context)
            HealthConnectWriter(context).writeBloodPressures(hcClient, fullList, null, resetHistorie)
        }
        if(SyncSettings.hasSyncDirection(context, "blood_pressure_sync_direction", "huawei_health")){
            ConnectionChecker.uploadBloodPressures(context, fullList)
        }
        if(SyncSettings.hasSyncDirection(context, "blood_pressure_sync_direction", "runalyze")){
            RunalyzeSync.sendBloodPressures(context, fullList)
        }
        if (SyncSettings.hasSyncDirection(context, "blood_pressure_sync_direction", "intervals_icu")){
            IntervalsIcuSync.syncBloodPressure(context, startTime, endTime, fullList)
        }
        if (SyncSettings.hasSyncDirection(context, "blood_pressure_sync_direction", "CoachWatts")){
            CoachWattsSync.postBloodPressures(context, fullList)
        }
        if (SyncSettings.hasSyncDirection(context, "blood_pressure_sync_direction", "SURVONMD")) {
            SurvonSync.syncBloodPressureList(context, fullList, "med_m", resetHistorie)
        }

        // 0 for an empty list, which never exceeds startTime, so the checkpoint only moves when
        // something was synced.
        val lastBpTime = fullList.maxOfOrNull {it.timestamp } ?: 0

        if (!resetHistorie && lastBpTime > startTime) {
            spEditor.putLong(context.getString(R.string.last_time_bp_from_medm_synced), lastBpTime + 1000)
            spEditor.commit()
        }

        // Drive export for blood pressure, gated by last_time_medm_bp_to_drive. That preference
        // moves to the current time only when the day file is written.
        if (SyncSettings.hasSyncDirection(context, "blood_pressure_sync_direction", "google_drive") ||
            SyncSettings.hasSyncDirection(context, "blood_pressure_sync_direction", "huawei_drive") ) {
            val driveExportHelper = DriveExportHelper()
            val lastTimedrive = sharedPref.getLong(context.getString(R.string.last_time_medm_bp_to_drive), 0L);
            val startTodayTime = Utilities.todayStart()
            val list = fetchBloodPressures(context, startTodayTime, System.currentTimeMillis())
            // An empty fetch for today sets timezoneChanged. It blocks the day file outright, and
            // blocks the week and month files unless resetHistorie is set and the period is due.
            val timezoneChanged = list.isEmpty()
            Utilities.logDebug(context, "last bp from medm to drive: " + dateFormat.format(lastTimedrive))

            // With resetHistorie this block runs every time, so a reset run can rewrite the week
            // and month files whenever Utilities.isDue allows, even if the gate is already today.
            if (lastTimedrive < startTodayTime || resetHistorie )
            {
                if (!timezoneChanged) {
                    // and also the day file
                    val startYesterdayTime = Utilities.yesterdayStart()
                    val list = fetchBloodPressures(context, startYesterdayTime, startTodayTime)
                    if (SyncSettings.hasSyncDirection(context, "blood_pressure_sync_direction", "google_drive")) {
                        driveExportHelper.exportBloodPressureDay(
                            context,
                            startYesterdayTime,
                            list,
                            "med_m"
                        )
                    }
                    if (SyncSettings.hasSyncDirection(context, "blood_pressure_sync_direction", "huawei_drive")) {
                        HealthCsvExporter().exportDayBloodPressure(context, startYesterdayTime, list, "med_m")
                    }

                    spEditor.putLong(
                        context.getString(R.string.last_time_medm_bp_to_drive),
                        System.currentTimeMillis()
                    )

                    spEditor.commit()
                }

                var startWeekTime = Utilities.weekStart()

                Utilities.logDebug(context, "bp from medm to drive, start week: " + dateFormat.format(startWeekTime))
                // Same rule as the heart-rate week file. lastTimedrive is still the value read
                // before the day file updated the gate, so the first run of a new week writes last
                // week's file.
                if ((!timezoneChanged && lastTimedrive < startWeekTime) ||
                    (resetHistorie && Utilities.isDue(startWeekTime, startTime)))
                {
                    // write last week's data
                    startWeekTime -= (1000 * 60 * 60 * 24 * 7)

                    // The seven days back from this week's start up to it, the same span as the
                    // heart-rate week file.
                    val list = fetchBloodPressures(context, startWeekTime, startWeekTime + (1000 * 60 * 60 * 24 * 7))
                    if (SyncSettings.hasSyncDirection(context, "blood_pressure_sync_direction", "google_drive")) {
                        driveExportHelper.exportBloodPressureWeekData(
                            context,
                            startWeekTime,
                            list,
                            "med_m"
                        )
                    }
                    if (SyncSettings.hasSyncDirection(context, "blood_pressure_sync_direction", "huawei_drive")) {
                        HealthCsvExporter().exportWeekBloodPressure(context, startWeekTime, list, "med_m")
                    }

                }

                val startMonthTime = Utilities.monthStart()
                Utilities.logDebug(context, "bp from medm to drive, start month: " + dateFormat.format(startMonthTime))
                // Month file from the start of the previous month up to the start of the current
                // one, written on the first run after the month changes or on a due reset run.
                if ((!timezoneChanged && lastTimedrive < startMonthTime) || (resetHistorie && Utilities.isDue(startMonthTime, startTime)))
                {
                    // write last month's data
                    val startLastMonthTime = Utilities.previousMonthStart(startMonthTime)
                    Utilities.logDebug(context, "bp from medm to drive, start last month: " + dateFormat.format(startLastMonthTime))
                    val list = fetchBloodPressures(context, startLastMonthTime, startMonthTime)
                    if (SyncSettings.hasSyncDirection(context, "blood_pressure_sync_direction", "google_drive")) {
                        driveExportHelper.writeBloodPressureMonthData(
                            context,
                            startLastMonthTime,
                            list,
                            "med_m"
                        )
                    }
                    if (SyncSettings.hasSyncDirection(context, "blood_pressure_sync_direction", "huawei_drive")) {
                        HealthCsvExporter().exportMonthBloodPressure(context, startLastMonthTime, list, "med_m")
                    }

                }

            }
        }
    }

    /**
     * Syncs weights from startTime to endTime. Destinations and the checkpoint
     * last_time_weight_from_medm_synced are only touched when at least one weight survives the
     * filter. The drive block runs even when nothing was fetched. Unlike heart rate and blood
     * pressure, it has no empty-today check: the day, week and month files depend only on the gate
     * time and resetHistorie.
     */
    suspend fun syncWeights(context: Context,
                            store: HealthDataStore,
                            startTime: Long,
                            endTime: Long,
                            resetHistorie: Boolean = false)
    {
        if (startTime >= endTime)
        {
            return
        }
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val spEditor = sharedPref.edit()

        val list = fetchWeights(context, startTime, endTime)
        val fullList = list.filter {(it.timestamp >= startTime) }.sortedWith(WeightTimeComparator())

        Utilities.logDebug(context, "medm filtered weight list #" + fullList.size)

        // An empty window skips every writer here, whereas the other sync methods call their
        // writers even with an empty list.
        if (fullList.isNotEmpty()) {
            if (SyncSettings.hasSyncDirection(context, "weight_sync_direction", "google_fit")) {
                GoogleFitSync.storeWeightToGoogleFit(context, fullList)
            }
            if (SyncSettings.hasSyncDirection(context, "weight_sync_direction", "samsung_health")) {
                SamsungHealthSync.syncWeightData(context, store, fullList)
            }
            if (SyncSettings.hasSyncDirection(context, "weight_sync_direction", "health_connect")){
                val hcClient = HealthConnectClient.getOrCreate(context)
                HealthConnectWriter(context).writeWeights(hcClient, fullList, null, resetHistorie)
            }
            if(SyncSettings.hasSyncDirection(context, "weight_sync_direction", "huawei_health")){
                // The huawei_health destination has two paths: the REST upload when
                // HuaweiHealthHelper reports it enabled, and the helper's saveSamples otherwise.
                if (HuaweiHealthHelper.isHuaweiRestApiEnabled(context)) {
                    ConnectionChecker.saveWeightsToHuawei(context, fullList)
                }
                else {
                    HuaweiHealthHelper.saveSamples(context, fullList)
                }
            }
            if(SyncSettings.hasSyncDirection(context, "weight_sync_direction", "fat_secret")){
                FatSecretClient.syncWeights(context, fullList)
            }
            if(SyncSettings.hasSyncDirection(context, "weight_sync_direction", "fitbit")){
                DayRecordStore.NutritionStore.syncWeightsToFitbit(context, fullList)
            }
            if(SyncSettings.hasSyncDirection(context, "weight_sync_direction", "runalyze")){
                RunalyzeSync.syncWeightsWithSavedToken(context, fullList)
            }
            if(SyncSettings.hasSyncDirection(context, "weight_sync_direction", "intervals_icu")){
                // This writer takes one record per call, so a window with five weights makes five
                // calls in time order.
                for (weight in fullList) {
                    IntervalsIcuSync.syncWeightRecord(context, weight)
                }
            }
            if (SyncSettings.hasSyncDirection(context, "weight_sync_direction", "smashrun")){
                SmashrunClient.syncWeightsIfConnected(context, fullList)
            }
            if (SyncSettings.hasSyncDirection(context, "weight_sync_direction", "Selfloops") &&
                fullList.isNotEmpty()){
                SelfloopsSync.uploadWeightList(context, fullList, resetHistorie)
            }
            if (SyncSettings.hasSyncDirection(context, "weight_sync_direction", "TrainItAll") &&
                fullList.isNotEmpty()){
                ActivityWriter.syncWeightList(context, fullList, resetHistorie)
            }
            if (SyncSettings.hasSyncDirection(context, "weight_sync_direction", "CoachWatts") &&
                fullList.isNotEmpty()){
                CoachWattsSync.postWeights(context, fullList)
            }
            if (SyncSettings.hasSyncDirection(context, "weight_sync_direction", "SURVONMD")) {
                SurvonSync.syncWeightList(context, fullList, "med_m", resetHistorie)
            }

            // Newest weight time, used for the checkpoint in the same way as for the other types.
            val lastWeightTime = fullList.maxOfOrNull { it.timestamp } ?: 0

            if (!resetHistorie && lastWeightTime > startTime) {
                spEditor.putLong(context.getString(R.string.last_time_weight_from_medm_synced), lastWeightTime + 1000)
                spEditor.commit()
            }
        }

        // Drive export for weights, gated by last_time_medm_weight_to_drive.
        if (SyncSettings.hasSyncDirection(context, "weight_sync_direction", "google_drive") ||
            SyncSettings.hasSyncDirection(context, "weight_sync_direction", "huawei_drive") ) {
            val driveExportHelper = DriveExportHelper()
            val lastTimedrive = sharedPref.getLong(context.getString(R.string.last_time_medm_weight_to_drive), 0L);
            val startTodayTime = Utilities.todayStart()

            Utilities.logDebug(context, "last weight from medm to drive: " + dateFormat.format(lastTimedrive))

            // Entered when the gate is before today's start, or on any reset run. The gate moves
            // to now right after the day file, with no condition on today's data.
            if (lastTimedrive < startTodayTime || resetHistorie )
            {
                // and also the day file
                val startYesterdayTime = Utilities.yesterdayStart()
                // Yesterday's weights only, from yesterdayStart to todayStart; this fetch is
                // separate from the sync window above.
                val list = fetchWeights(context, startYesterdayTime, startTodayTime)
                if (SyncSettings.hasSyncDirection(context, "weight_sync_direction", "google_drive")) {
                    driveExportHelper.writeWeightDayData(
                        context,
                        startYesterdayTime,
                        list,
                        "med_m"
                    )
                }
                if (SyncSettings.hasSyncDirection(context, "weight_sync_direction", "huawei_drive")) {
                    HealthCsvExporter().exportDayWeight(context, startYesterdayTime, list, "med_m")
                }
                spEditor.putLong(context.getString(R.string.last_time_medm_weight_to_drive), System.currentTimeMillis())
                spEditor.commit()

                var startWeekTime = Utilities.weekStart()

                Utilities.logDebug(context, "weight from medm to drive, start week: " + dateFormat.format(startWeekTime))
                // Uses lastTimedrive as read at the top, before the update just above, so the week
                // file is written on the first run after a new week starts.
                if (lastTimedrive < startWeekTime ||
                    (resetHistorie && Utilities.isDue(startWeekTime, startTime)))
                {
                    // write last week's data
                    startWeekTime -= (1000 * 60 * 60 * 24 * 7)

                    val list = fetchWeights(context, startWeekTime, startWeekTime + (1000 * 60 * 60 * 24 * 7))
                    if (SyncSettings.hasSyncDirection(context, "weight_sync_direction", "google_drive")) {
                        driveExportHelper.exportWeekWeight(context, startWeekTime, list, "med_m")
                    }
                    if (SyncSettings.hasSyncDirection(context, "weight_sync_direction", "huawei_drive")) {
                        HealthCsvExporter().exportWeekWeight(context, startWeekTime, list, "med_m")
                    }

                }
                val startMonthTime = Utilities.monthStart()

                Utilities.logDebug(context, "weight from medm to drive, start month: " + dateFormat.format(startMonthTime))
                // The same rule for the month file: the first run after the month changes, or a
                // reset run when the month is due.
                if (lastTimedrive < startMonthTime || (resetHistorie && Utilities.isDue(startMonthTime, startTime)))
                {
                    // write last month's data
                    val startLastMonthTime = Utilities.previousMonthStart(startMonthTime)
                    Utilities.logDebug(context, "weight from medm to drive, start last month: " + dateFormat.format(startLastMonthTime))
                    val list = fetchWeights(context, startLastMonthTime, startMonthTime)
                    if (SyncSettings.hasSyncDirection(context, "weight_sync_direction", "google_drive")) {
                        driveExportHelper.exportMonthWeight(context, startLastMonthTime, list, "med_m")
                    }
                    if (SyncSettings.hasSyncDirection(context, "weight_sync_direction", "huawei_drive")) {
                        HealthCsvExporter().exportMonthWeight(context, startLastMonthTime, list, "med_m")
                    }
                }

            }
        }
    }

    /**
     * Syncs respiration rates from startTime to endTime. The fetch is widened to whole days, from
     * the start of startTime's day to the end of endTime's day. Health Connect gets only the
     * samples inside the requested window, while the per-day receivers get the whole fetched list
     * together with the widened bounds. There is no drive export for this type.
     */
    suspend fun syncRespirations(context: Context, startTime: Long, endTime: Long, resetHistorie: Boolean = false)
    {
        if (startTime >= endTime)
        {
            return
        }
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val spEditor = sharedPref.edit()
        val start = Utilities.dayStart(startTime)
        val stop = Utilities.endOfDay(endTime)
        val list = fetchRespirations(context, start, stop)
        // Both bounds apply, start inclusive and end exclusive. With a window from 10:00 to 11:00,
        // samples at 10:00 and 10:59 stay and a sample at 11:00 is dropped.
        val fullList = list.filter {(it.timestamp >= startTime && it.timestamp < endTime) }.sortedWith(RespirationTimeComparator() )

        Utilities.logDebug(context, "medm filtered respiration list #" + fullList.size)

        if (SyncSettings.hasSyncDirection(context, "respiration_sync_direction", "health_connect")){
            val hcClient = HealthConnectClient.getOrCreate(context)
            HealthConnectWriter(context).writeRespiration(hcClient, fullList, null, resetHistorie)
        }
        if (SyncSettings.hasSyncDirection(context, "respiration_sync_direction", "intervals_icu")){
            // This receiver, and the two after it, are passed list and the day bounds start and
            // stop rather than fullList, so they work on whole days.
            IntervalsIcuSync.syncRespiration(context, start, stop, list)
        }
        if (SyncSettings.hasSyncDirection(context, "respiration_sync_direction", "SURVONMD")) {
            SurvonSync.syncRespirationDaily(context, list, "med_m", resetHistorie)
        }
        if (SyncSettings.hasSyncDirection(context, "respiration_sync_direction", "CoachWatts")) {
            CoachWattsSync.syncRespiration(context,start, stop, list)
        }

        // The checkpoint comes from the filtered list only, so samples outside the window that the
        // daily receivers got do not move it.
        val lastRespirationTime = fullList.maxOfOrNull {it.timestamp } ?: 0

        if (!resetHistorie && lastRespirationTime > startTime) {
            spEditor.putLong(context.getString(R.string.last_time_respiration_from_medm_synced), lastRespirationTime + 1000)
            spEditor.commit()
        }
    }

    /**
     * Syncs oxygen saturation with the same whole-day fetch and window filter as respiration, plus
     * drive export under the same gate rules as heart rate. The records are IntervalRecord, so
     * times are read from startTime rather than timestamp.
     */
    suspend fun syncOxygen(context: Context, store: HealthDataStore, startTime: Long, endTime: Long, resetHistorie: Boolean = false)
    {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val spEditor = sharedPref.edit()

        if (startTime >= endTime)
        {
            return
        }
        val start = Utilities.dayStart(startTime)
        val stop = Utilities.endOfDay(endTime)
        val list = fetchOxygen(context, start, stop)
        // Filtered on each record's start time, with startTime inclusive and endTime exclusive.
        val fullList = list.filter {(it.startTime >= startTime && it.startTime < endTime) }.sortedWith(OxygenTimeComparator() )

        Utilities.logDebug(context, "medm filtered os list #" + fullList.size)

        if (SyncSettings.hasSyncDirection(context, "oxygen_saturation_sync_direction", "google_fit")) {
            GoogleFitSync.storeOsData(context, fullList)
        }
        if (SyncSettings.hasSyncDirection(context, "oxygen_saturation_sync_direction", "samsung_health")){
            SamsungHealthSync.insertOxygenSaturationList(context, store, fullList)
        }
        if (SyncSettings.hasSyncDirection(context, "oxygen_saturation_sync_direction", "health_connect")){
            val hcClient = HealthConnectClient.getOrCreate(context)
            HealthConnectWriter(context).writeOxygenSaturation(hcClient, fullList, null, resetHistorie)
        }

        if (SyncSettings.hasSyncDirection(context, "oxygen_saturation_sync_direction", "intervals_icu")){
            // Like the respiration receivers, this receiver and the following ones get the
            // unfiltered whole-day list and the day bounds.
            IntervalsIcuSync.syncOxygenSaturation(context, start, stop, list)
        }
        if (SyncSettings.hasSyncDirection(context, "oxygen_saturation_sync_direction", "SURVONMD")) {
            SurvonSync.syncOxygenSaturationDaily(context, list, "med_m", resetHistorie)
        }
        if (SyncSettings.hasSyncDirection(context, "oxygen_saturation_sync_direction", "Selfloops")) {
            SelfloopsSync.uploadSpo2Daily(context, start, stop, list)
        }
        if (SyncSettings.hasSyncDirection(context, "oxygen_saturation_sync_direction", "CoachWatts")) {
            CoachWattsSync.syncOxygenSaturation(context,start, stop, list)
        }

        val lastOsTime = fullList.maxOfOrNull {it.startTime } ?: 0

        if (!resetHistorie && lastOsTime > startTime) {
            // One second past the newest start time, as for the other types; reset runs leave the
            // checkpoint alone.
            spEditor.putLong(context.getString(R.string.last_time_os_from_medm_synced), lastOsTime + 1000)
            spEditor.commit()
        }

        if (SyncSettings.hasSyncDirection(context, "oxygen_saturation_sync_direction", "google_drive") ||
            SyncSettings.hasSyncDirection(context, "oxygen_saturation_sync_direction", "huawei_drive") ) {
            val driveExportHelper = DriveExportHelper()
            val lastTimedrive = sharedPref.getLong(context.getString(R.string.last_time_medm_os_to_drive), 0L);
            val startTodayTime = Utilities.todayStart()
            val list = fetchOxygen(context, startTodayTime, System.currentTimeMillis())
            // An empty today holds back the day file unless resetHistorie is set, and holds back
            // the week and month files unless resetHistorie is set and the period is due, the same
            // rules as heart rate.
            val timezoneChanged = list.isEmpty()
            Utilities.logDebug(context, "last os from medm to drive: " + dateFormat.format(lastTimedrive))

            if (lastTimedrive < startTodayTime )
            {
                if (!timezoneChanged || resetHistorie) {
                    // and also the day file
                    val startYesterdayTime = Utilities.yesterdayStart()
                    val list = fetchOxygen(context, startYesterdayTime, startTodayTime)
                    if (SyncSettings.hasSyncDirection(context, "oxygen_saturation_sync_direction", "google_drive")) {
                        driveExportHelper.writeOsDayCsv(
                            context,
                            startYesterdayTime,
                            list,
                            "med_m"
                        )
                    }
                    if (SyncSettings.hasSyncDirection(context, "oxygen_saturation_sync_direction", "huawei_drive")) {
                        HealthCsvExporter().exportDayOxygenSaturation(
                            context,
                            startYesterdayTime,
                            list,
                            "med_m"
                        )
                    }

                    spEditor.putLong(
                        context.getString(R.string.last_time_medm_os_to_drive),
                        System.currentTimeMillis()
                    )

                    spEditor.commit()
                }

                var startWeekTime = Utilities.weekStart()

                // write last week's data
                Utilities.logDebug(context, "os from medm to drive, start week: " + dateFormat.format(startWeekTime))
                if ((!timezoneChanged && lastTimedrive < startWeekTime) ||
                    (resetHistorie && Utilities.isDue(startWeekTime, startTime)))
                {
                    // One week back, 604,800,000 ms, so the file covers the seven days before this
                    // week's start.
                    startWeekTime -= (1000 * 60 * 60 * 24 * 7)

                    val list = fetchOxygen(context, startWeekTime, startWeekTime + (1000 * 60 * 60 * 24 * 7))
                    if (SyncSettings.hasSyncDirection(context, "oxygen_saturation_sync_direction", "google_drive")) {
                        driveExportHelper.writeWeekOsCsv(
                            context,
                            startWeekTime,
                            list,
                            "med_m"
                        )
                    }
                    if (SyncSettings.hasSyncDirection(context, "oxygen_saturation_sync_direction", "huawei_drive")) {
                        HealthCsvExporter().exportWeekOxygenSaturation(context, startWeekTime, list, "med_m")
                    }
                }

                val startMonthTime = Utilities.monthStart()
                Utilities.logDebug(context, "os from medm to drive, start month: " + dateFormat.format(startMonthTime))
                // Month file rule as in syncHeartRates, using lastTimedrive as read before the day
                // file.
                if ((!timezoneChanged && lastTimedrive < startMonthTime) || (resetHistorie && Utilities.isDue(startMonthTime, startTime))) {
                    // write last month's data
                    val startLastMonthTime = Utilities.previousMonthStart(startMonthTime)
                    Utilities.logDebug(context, "os from medm to drive, start last month: " + dateFormat.format(startLastMonthTime))
                    val list = fetchOxygen(context, startLastMonthTime, startMonthTime)
                    if (SyncSettings.hasSyncDirection(context, "oxygen_saturation_sync_direction", "google_drive")) {
                        driveExportHelper.exportMonthOs(context, startLastMonthTime, list, "med_m")
                    }
                    if (SyncSettings.hasSyncDirection(context, "oxygen_saturation_sync_direction", "huawei_drive")) {
                        HealthCsvExporter().exportMonthOxygenSaturation(context, startLastMonthTime, list, "med_m")
                    }
                }

            }
        }
    }

    /**
     * Runs the enabled sync methods one after another over a single day window, from startTime to
     * the end of that day. resetHistorie is always false here, so each method advances its
     * checkpoint. The order is heart rate, weight, blood pressure, blood sugar, oxygen, then
     * respiration, and each method makes its own fetch.
     */
    suspend fun syncAll(context: Context, startTime: Long,
                        store: HealthDataStore, oauthEnabled: Boolean,
                        blueToothServiceConnected: Boolean,
                        fitAvailable: Boolean,
                        syncHR: Boolean,
                        syncWeight: Boolean,
                        syncBP: Boolean,
                        syncBS: Boolean,
                        syncOS: Boolean,
                        syncRespiration: Boolean)
    {
        if (syncHR) {
            // endOfDay(startTime) closes the window at the end of startTime's own day, so a
            // startTime two days back syncs only that day, not everything up to now.
            syncHeartRates(context, store, startTime, Utilities.endOfDay(startTime))
        }
        if (syncWeight) {
            syncWeights(context, store, startTime, Utilities.endOfDay(startTime))
        }
        if (syncBP) {
            syncBloodPressures(context, store, startTime, Utilities.endOfDay(startTime))
        }
        if (syncBS) {
            syncBloodSugars(context, store, startTime, Utilities.endOfDay(startTime))
        }
        if (syncOS) {
            syncOxygen(context, store, startTime, Utilities.endOfDay(startTime))
        }
        if (syncRespiration) {
            syncRespirations(context, startTime, Utilities.endOfDay(startTime))
        }
    }

    /**
     * Opens the MedM authorisation page so the user can grant read access. The token stored under
     * firebase_token travels in the state parameter, and the redirect goes to the token service
     * rather than back to the app; startTokenExchange is what turns a returned code into tokens. A
     * browser that supports Custom Tabs is used first, then a plain VIEW intent, then an error
     * dialog.
     */
    fun startAuthorization(activity: Activity) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
        val customTabsIntent = CustomTabsIntent.Builder().build()
        val firebaseToken = sharedPref.getString(activity.getString(R.string.firebase_token), "")
        // The two URLs differ only in the state value: when BuildFlavor.isHmsBuild() is true, a
        // fixed prefix comes before the token. The scope asks for read access to the profile and
        // to the six measurement types the fetch methods request.
        val authUrl = if (BuildFlavor.isHmsBuild()) {
            "https://health.medm.com/user/oauth/authorize?response_type=code&client_id=YOUR_MEDM_CLIENT_ID&response_type=code&redirect_uri=https%3A%2F%2Ftoken-service.example%2Fmedm-auth&state=H%20MS" +
                    firebaseToken +
                    "&scope=profile:read measurements.glucoses:read measurements.heartrate_streams:read measurements.bloodpressures:read measurements.oxygen_streams:read measurements.respiration_rate_streams:read measurements.weights:read"
        } else {
            "https://health.medm.com/user/oauth/authorize?response_type=code&client_id=YOUR_MEDM_CLIENT_ID&response_type=code&redirect_uri=https%3A%2F%2Ftoken-service.example%2Fmedm-auth&state=" +
                    firebaseToken +
                    "&scope=profile:read measurements.glucoses:read measurements.heartrate_streams:read measurements.bloodpressures:read measurements.oxygen_streams:read measurements.respiration_rate_streams:read measurements.weights:read"
        }
        val browserPackage = Utilities.getBrowserPackage(activity)
        Utilities.logDebug(activity, "browser package: $browserPackage")
        // No browser that supports Custom Tabs was found, so the page is opened with ACTION_VIEW
        // in whichever app handles the URL.
        if (browserPackage == null) {
            // no custom tabs browser: open the authorization page with a plain view intent
            try {
                val uri = Uri.parse(authUrl)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                // NO_HISTORY keeps the opened page out of the back stack once the user leaves it,
                // and NEW_TASK lets the activity be started in its own task.
                intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(intent)
                return
            } catch (e: ActivityNotFoundException) {
                // Reached only when no app can handle the VIEW intent. The dialog explains that a
                // browser is missing, and its button only dismisses it.
                val builder = AlertDialog.Builder(activity, R.style.AlertDialogMaterialStyle)
                builder.setIcon(R.mipmap.ic_launcher)
                builder.setTitle(activity.getString(R.string.problem_webbrowser_missing_title))
                builder.setMessage(activity.getString(R.string.problem_webbrowser_missing_explanation))
                builder.setPositiveButton(activity.getString(R.string.ok_button_text)) { dialog, which ->
                    onBrowserDialogClick(activity, dialog, which)
                }
                builder.show()
                return
            }
        }
        // Pins the Custom Tab to the browser package that was found and applies the same two flags
        // as the fallback path.
        customTabsIntent.intent.setPackage(browserPackage)
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK)
        customTabsIntent.launchUrl(activity, Uri.parse(authUrl))
    }

    /**
     * True when at least one data type is switched on in its toggle preference and also has med_m
     * among the sources of its direction. Every toggle defaults to false, so an install with no
     * toggles set answers false. && binds tighter than ||, so each line is one toggle-and-source
     * pair.
     */
    fun isMedmSyncEnabled(context: Context): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val syncWeight = sharedPref.getBoolean(context.getString(R.string.sync_weight), false)
        val syncHr = sharedPref.getBoolean(context.getString(R.string.sync_hr), false)
        val syncBloodPressure = sharedPref.getBoolean(context.getString(R.string.sync_blood_pressure), false)
        val syncBloodSugar = sharedPref.getBoolean(context.getString(R.string.sync_blood_sugar), false)
        val syncOxygenSaturation = sharedPref.getBoolean(context.getString(R.string.sync_oxygen_saturation), false)
        val syncRespiration = sharedPref.getBoolean(context.getString(R.string.sync_respiration), false)
        return syncWeight && SyncSettings.isSyncSource(context, "weight_sync_direction", "med_m") ||
                syncHr && SyncSettings.isSyncSource(context, "heart_rate_sync_direction", "med_m") ||
                syncBloodPressure && SyncSettings.isSyncSource(context, "blood_pressure_sync_direction", "med_m") ||
                syncBloodSugar && SyncSettings.isSyncSource(context, "blood_sugar_sync_direction", "med_m") ||
                syncOxygenSaturation && SyncSettings.isSyncSource(context, "oxygen_saturation_sync_direction", "med_m") ||
                syncRespiration && SyncSettings.isSyncSource(context, "respiration_sync_direction", "med_m")
    }

    /**
     * Reads one measurements-weight element into a BodyComposition, or returns null when the time
     * or weight is missing. Children may come in any order, and unknown ones are skipped whole.
     * Body composition children written as empty tags are skipped too, leaving their values at 0.
     * A missing UTC offset falls back to the device zone's offset at that instant.
     */
    private fun parseWeight(context: Context, parser: XmlPullParser): BodyComposition? {
        var measuredAt: Long = 0
        var measuredAtUtcOffset: ZoneOffset? = null
        var valueInMetric: Float = 0f
        var bodyCompFatPercent: Float = 0f
        var bodyCompMusclePercent: Float = 0f
        var bodyCompFfWeight: Float = 0f
        var bodyCompMuscleWeight: Float = 0f
        var bodyCompBonePercent: Float = 0f
        var bodyCompBoneWeight: Float = 0f
        var bodyCompWaterPercent: Float = 0f
        var bodyCompBmr: Float = 0f
        var bodyCompPartHeightMm: Float = 0f

        // The parser must stand on the start of measurements-weight; otherwise require throws, and
        // parseWeightXml turns the exception into an empty result.
        parser.require(XmlPullParser.START_TAG, ns, "measurements-weight")
        // Loops until the matching end tag. Each reader below leaves the parser on the end tag of
        // the child it read, so the next call to next() moves on to the following sibling.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            if (parser.name == "measured-at-local") {
                measuredAt = readTimestamp(parser)
            } else if (parser.name == "measured-at-utc-offset") {
                // The offset is given in seconds, so 3600 becomes +01:00. An element that is
                // present but empty reads as 0, which is UTC rather than the device fallback. A
                // value outside ±18 hours throws and ends the whole parse.
                measuredAtUtcOffset = ZoneOffset.ofTotalSeconds(readInt(parser))
            } else if (parser.name == "value-in-metric") {
                valueInMetric = readFloat(parser)
            } else if (parser.name == "bc-fat-percent" && !parser.isEmptyElementTag) {
                // Reached only for a non-empty element. An empty tag falls through to skipElement,
                // which consumes it, and the value stays 0.
                bodyCompFatPercent = readFloat(parser)
            } else if (parser.name == "bc-muscle-percent" && !parser.isEmptyElementTag) {
                bodyCompMusclePercent = readFloat(parser)
            } else if (parser.name == "bc-fat-free-weight" && !parser.isEmptyElementTag) {
                bodyCompFfWeight = readFloat(parser)
            } else if (parser.name == "bc-muscle-weight" && !parser.isEmptyElementTag) {
                bodyCompMuscleWeight = readFloat(parser)
            } else if (parser.name == "bc-water-percent" && !parser.isEmptyElementTag) {
                bodyCompWaterPercent = readFloat(parser)
            } else if (parser.name == "bc-bones-percent" && !parser.isEmptyElementTag) {
                bodyCompBonePercent = readFloat(parser)
            } else if (parser.name == "bc-bones-weight" && !parser.isEmptyElementTag) {
                bodyCompBoneWeight = readFloat(parser)
            } else if (parser.name == "bc-bmr" && !parser.isEmptyElementTag) {
                bodyCompBmr = readFloat(parser)
            } else if (parser.name == "bcp-height-in-mm" && !parser.isEmptyElementTag) {
                // Height arrives as whole millimetres and is kept as a Float for the centimetre
                // conversion below.
                bodyCompPartHeightMm = readInt(parser).toFloat()
            } else {
                skipElement(parser)
            }
        }

        // Both the time and the weight must be positive. A timestamp that failed to parse comes
        // back as 0 and is rejected here.
        if (!(measuredAt > 0 && valueInMetric > 0))
        {
            Utilities.logDebug(context, "error reading MedM weight value. Time: " + measuredAt + " weight metric: " + valueInMetric)
            return null
        }
        val bodyCompTime = measuredAt
        // Uses the offset from the XML when there is one. Otherwise it uses the device's current
        // zone rules at the measurement instant, so daylight saving in force at that time is
        // applied.
        val bodyCompTimezoneOffset = measuredAtUtcOffset ?: ZoneId.systemDefault().rules.getOffset(Instant.ofEpochMilli(measuredAt))
        val bodyCompWeight = valueInMetric
        // 1800 mm gives 180 cm; a missing height gives 0.
        val bodyCompHeight = (bodyCompPartHeightMm / 10f) // in mm -> cm
        val bodyCompFatPct = bodyCompFatPercent
        val bodyCompFatFree = bodyCompFfWeight
        // When only the muscle weight is given, the percentage is derived from it: 32 kg of muscle
        // at 80 kg body weight gives 40. A given percentage always wins, even when a weight is
        // present as well.
        val bodyCompMusclePct = if (bodyCompMuscleWeight > 0 && bodyCompMusclePercent == 0f) (bodyCompMuscleWeight / valueInMetric * 100) else bodyCompMusclePercent
        val bodyCompMuscle = bodyCompMuscleWeight
        // Water arrives only as a percentage, so its weight is derived: 55 percent of 80 kg gives
        // 44 kg.
        val bodyCompBodyWaterWeight = (bodyCompWaterPercent * valueInMetric) / 100
        val bodyCompBodyWaterPct = bodyCompWaterPercent
        val bodyCompSkeletalMusclePct = bodyCompMusclePct
        val bodyCompSkeletalMuscle = bodyCompMuscleWeight
        // Bone percentage is derived in the same way as muscle: 3.2 kg of bone at 80 kg gives 4.
        val bodyCompBonePct = if (bodyCompBoneWeight > 0 && bodyCompBonePercent == 0f) (bodyCompBoneWeight / valueInMetric * 100) else bodyCompBonePercent
        val bodyCompBone = bodyCompBoneWeight
        // Truncates toward zero, so 1650.9 becomes 1650.
        val bodyCompBmrValue = bodyCompBmr.toInt()
        // The skeletal muscle percentage and weight passed here are the same values as the muscle
        // percentage and weight.
        return BodyComposition(bodyCompTime, bodyCompWeight, bodyCompHeight, bodyCompFatPct, 0f,
            0f, bodyCompFatFree, bodyCompMusclePct, bodyCompMuscle, bodyCompBodyWaterWeight, bodyCompBodyWaterPct, bodyCompSkeletalMusclePct,
            bodyCompSkeletalMuscle, bodyCompBonePct, bodyCompBone, bodyCompBmrValue, bodyCompTimezoneOffset)
    }

    /**
     * Turns a response body into weights. A body shorter than 50 characters is taken to hold no
     * data. Any exception while parsing is logged and gives an empty list, so one malformed record
     * discards the records read before it as well.
     */
    private fun parseWeightXml(context: Context, xml: String): List<BodyComposition> {
        if (xml.length < 50) {
            Utilities.logDebug(context, "medm weight: no data found")
            return emptyList()
        }

        // use closes the stream when the block ends, including on the return from inside it.
        xml.byteInputStream(Charsets.UTF_8).use { inputStream ->
            var retval: List<BodyComposition> = emptyList()
            try {
                val parser = Xml.newPullParser()
                // Namespaces are not processed, so element names are matched as plain strings, and
                // the null ns passed to require matches any namespace.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                parser.setInput(inputStream, Charsets.UTF_8.toString())
                // Moves to the root element, past the XML declaration and any whitespace.
                // parseWeights then requires that root to be measurements-weights.
                parser.nextTag()
                retval = parseWeights(context, parser)
            } catch (e: Exception) {
                Utilities.logDebug(context, "exception with parsing medm weight xml: $e")
            }
            return retval
        }
    }

    /**
     * Collects one BodyComposition for each measurements-weight child of the root and drops the
     * ones parseWeight rejects; any other child is skipped whole.
     */
    private fun parseWeights(context: Context, parser: XmlPullParser): List<BodyComposition> {
        val retval = ArrayList<BodyComposition>()

        parser.require(XmlPullParser.START_TAG, ns, "measurements-weights")
        while (parser.next() != XmlPullParser.END_TAG) {
            // Text and whitespace between elements are passed over; only start tags are
            // dispatched.
            if (parser.eventType != XmlPullParser.START_TAG) continue
            if (parser.name == "measurements-weight") {
                val item = parseWeight(context, parser)
                if (item != null) {
                    retval.add(item)
                }
            } else {
                skipElement(parser)
            }
        }
        return retval
    }

    /**
     * GETs the weights measured between start and stop and returns them parsed. Every failure path
     * returns the list empty, so callers cannot tell "no data" from a failed request. For status
     * codes from 400 up, only 401 sets medm_connection_error. Any status other than 200 below 400
     * sets it too.
     */
    private fun fetchWeights(context: Context, start: Long, stop: Long): List<BodyComposition> {

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val spEditor = sharedPref.edit()

        // Read once per fetch, so a token refreshed by ensureValidToken before the sync is the one
        // sent.
        val accessToken = getAccessToken(context)

        val list = ArrayList<BodyComposition>()

        try {
            // Instant.toString renders the epoch milliseconds as ISO-8601 in UTC with a trailing
            // Z. These strings go into the from and to parameters unencoded.
            val medmStart = Instant.ofEpochMilli(start).toString()
            val medmEnd = Instant.ofEpochMilli(stop).toString()
            val requestString = "https://health.medm.com/api/v3/patient/measurements/weights?sort_by=created_at&from=$medmStart&to=$medmEnd"
            val url = URL(requestString)

            Utilities.logInfo(context, "medm url weight: $url")

            val conn = url.openConnection() as HttpURLConnection
            conn.useCaches = false
            conn.connectTimeout = 5000
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $accessToken")
            conn.connect()

            val responseCode = conn.responseCode
            // For codes from 400 up, the error body is read only so that it can be logged.
            if (responseCode >= 400) {
                // error
                val br: BufferedReader
                br = BufferedReader(InputStreamReader(conn.errorStream))
                val buffer = StringBuffer()
                while (true) {
                    val output = br.readLine() ?: break
                    buffer.append(output)
                }
                br.close()
                val errMessage = buffer.toString()
                Utilities.logDebug(context, "MedM weight read error. Code: " + responseCode + " error: " + errMessage)
                // Only 401, a rejected token, raises the connection error flag in this branch;
                // other client and server errors leave the flag as it was.
                if (responseCode == 401)
                {
                    spEditor.putBoolean(context.getString(R.string.medm_connection_error), true)
                    spEditor.commit()
                }
            } else if (responseCode == 200) {
                // readBody also disconnects the connection once the body is read.
                val response = readBody(conn)
                Utilities.logInfo(context, "weight request result is ok: $response")

                val fetchedlist = parseWeightXml(context, response)
                list.addAll(fetchedlist)
            } else {
                // Any other status below 400, such as 204 or 304, sets the error flag and returns
                // no data.
                Utilities.logDebug(context, "weight request result is wrong: $responseCode")
                spEditor.putBoolean(context.getString(R.string.medm_connection_error), true)
                spEditor.commit()
            }
        } catch (e: Exception) {
            // Network failures such as timeouts or unknown hosts end up here. They give an empty
            // list and do not touch the error flag.
            Utilities.logDebug(context, "exception when reading medm weight data: $e")
        }

        return list
    }

    /**
     * Reads one measurements-bloodpressure element. Pulse is optional and stays 0 when absent.
     * Returns null unless the time, systolic and diastolic values are all positive.
     */
    private fun parseBloodPressure(context: Context, parser: XmlPullParser): BloodPressure? {
        var measuredAt: Long = 0
        var measuredAtUtcOffset: ZoneOffset? = null
        var systolic = 0
        var diastolic = 0
        var pulse = 0
        parser.require(XmlPullParser.START_TAG, ns, "measurements-bloodpressure")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            if (parser.name == "measured-at-local") {
                measuredAt = readTimestamp(parser)
            } else if (parser.name == "systolic") {
                systolic = readInt(parser)
            } else if (parser.name == "diastolic") {
                diastolic = readInt(parser)
            } else if (parser.name == "measured-at-utc-offset") {
                // Seconds east of UTC. An empty element gives 0, which is UTC rather than the
                // device fallback.
                measuredAtUtcOffset = ZoneOffset.ofTotalSeconds(readInt(parser))
            } else if (parser.name == "pulse") {
                pulse = readInt(parser)
            } else {
                skipElement(parser)
            }
        }

        if (measuredAt <= 0 || systolic <= 0 || diastolic <= 0)
        {
            Utilities.logDebug(context, "error reading MedM bp value. Time: " + measuredAt + " systolic: " + systolic + " diastolic: " + diastolic)
            return null
        }
        val bpTime = measuredAt
        val bpTimezoneOffset = measuredAtUtcOffset ?: ZoneId.systemDefault().rules.getOffset(Instant.ofEpochMilli(measuredAt))
        // Systolic and diastolic arrive as integers and are widened to Float for BloodPressure;
        // pulse stays an Int.
        val systolicValue = systolic.toFloat()
        val diastolicValue = diastolic.toFloat()
        val bp = BloodPressure(bpTime, systolicValue, diastolicValue, pulse, offset = bpTimezoneOffset)
        return bp
    }

    /**
     * Collects the parsed pressures under measurements-bloodpressures; rejected entries are
     * dropped and other children are skipped.
     */
    private fun parseBloodPressures(context: Context, parser: XmlPullParser): List<BloodPressure> {
        val retval = ArrayList<BloodPressure>()

        parser.require(XmlPullParser.START_TAG, ns, "measurements-bloodpressures")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            if (parser.name == "measurements-bloodpressure") {
                val item = parseBloodPressure(context, parser)
                if (item != null) {
                    retval.add(item)
                }
            } else {
                skipElement(parser)
            }
        }
        return retval
    }

    /**
     * Same rules as parseWeightXml: fewer than 50 characters means no data, and any parse
     * exception yields an empty list.
     */
    private fun parseBloodPressureXml(context: Context, xml: String): List<BloodPressure> {
        if (xml.length < 50) {
            Utilities.logDebug(context, "medm bp: no data found")
            return emptyList()
        }

        xml.byteInputStream(Charsets.UTF_8).use { inputStream ->
            var retval: List<BloodPressure> = emptyList()
            try {
                val parser = Xml.newPullParser()
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                parser.setInput(inputStream, Charsets.UTF_8.toString())
                parser.nextTag()
                retval = parseBloodPressures(context, parser)
            } catch (e: Exception) {
                Utilities.logDebug(context, "exception with parsing medm bp xml: $e")
            }
            return retval
        }
    }

    /**
     * Same request, status handling and empty-on-failure result as fetchWeights, against the
     * bloodpressures endpoint.
     */
    private fun fetchBloodPressures(context: Context, start: Long, stop: Long): List<BloodPressure> {

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val spEditor = sharedPref.edit()

        val accessToken = getAccessToken(context)

        val list = ArrayList<BloodPressure>()

        try {
            val medmStart = Instant.ofEpochMilli(start).toString()
            val medmEnd = Instant.ofEpochMilli(stop).toString()
            val requestString = "https://health.medm.com/api/v3/patient/measurements/bloodpressures?sort_by=created_at&from=$medmStart&to=$medmEnd"
            val url = URL(requestString)
            val conn = url.openConnection() as HttpURLConnection
            conn.useCaches = false
            conn.connectTimeout = 5000
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $accessToken")
            conn.connect()

            val responseCode = conn.responseCode
            if (responseCode >= 400) {
                // error
                val br: BufferedReader
                br = BufferedReader(InputStreamReader(conn.errorStream))
                val buffer = StringBuffer()
                while (true) {
                    val output = br.readLine() ?: break
                    buffer.append(output)
                }
                br.close()
                val errMessage = buffer.toString()
                Utilities.logDebug(context, "MedM bp read error. Code: " + responseCode + " error: " + errMessage)
                if (responseCode == 401)
                {
                    spEditor.putBoolean(context.getString(R.string.medm_connection_error), true)
                    spEditor.commit()
                }
            } else if (responseCode == 200) {
                val response = readBody(conn)
                Utilities.logInfo(context, "bp request result is ok: $response")

                val fetchedlist = parseBloodPressureXml(context, response)
                list.addAll(fetchedlist)

            } else {
                Utilities.logDebug(context, "bp request result is wrong: $responseCode")
                spEditor.putBoolean(context.getString(R.string.medm_connection_error), true)
                spEditor.commit()
            }
        } catch (e: Exception) {
            Utilities.logDebug(context, "exception when reading medm bp data: $e")
        }

        return list
    }

    /**
     * Reads one measurements-glucose element. The state text defaults to unknown when the element
     * is absent. Returns null unless both the time and the mmol value are positive.
     */
    private fun parseGlucose(context: Context, parser: XmlPullParser): BloodSugarData? {
        var measuredAt: Long = 0
        var measuredAtUtcOffset: ZoneOffset? = null
        var valueInMmol: Float = 0f
        var glucoseState = "unknown"


        parser.require(XmlPullParser.START_TAG, ns, "measurements-glucose")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            if (parser.name == "measured-at-local") {
                measuredAt = readTimestamp(parser)
            } else if (parser.name == "value-in-mmol") {
                valueInMmol = readFloat(parser)
            } else if (parser.name == "state") {
                glucoseState = readText(parser)
            } else if (parser.name == "measured-at-utc-offset") {
                measuredAtUtcOffset = ZoneOffset.ofTotalSeconds(readInt(parser))
            } else {
                skipElement(parser)
            }
        }

        if (!(measuredAt > 0 && valueInMmol > 0))
        {
            Utilities.logDebug(context, "error reading MedM bp value. Time: " + measuredAt + " value mmol: " + valueInMmol + " state: " + glucoseState)
            return null
        }
        val bloodGlucoseTime = measuredAt
        val bloodGlucoseTimezoneOffset = measuredAtUtcOffset ?: ZoneId.systemDefault().rules.getOffset(Instant.ofEpochMilli(measuredAt))
        // Both fields are filled from the same mapping of the same state; fasting, for example,
        // gives 50 for each.
        val bloodGlucoseRelationToMeal = mapMealState(glucoseState)
        val bloodGlucoseMealType = mapMealState(glucoseState)
        val bloodGlucoseValue = valueInMmol
        val bsData = BloodSugarData(bloodGlucoseTime, 7, bloodGlucoseValue, bloodGlucoseRelationToMeal, bloodGlucoseMealType, offset = bloodGlucoseTimezoneOffset)
        return bsData
    }

    /**
     * Collects the readings under measurements-glucoses, dropping the ones parseGlucose rejects.
     */
    private fun parseGlucoses(context: Context, parser: XmlPullParser): List<BloodSugarData> {
        val retval = ArrayList<BloodSugarData>()

        parser.require(XmlPullParser.START_TAG, ns, "measurements-glucoses")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            if (parser.name == "measurements-glucose") {
                val item = parseGlucose(context, parser)
                if (item != null) {
                    retval.add(item)
                }
            } else {
                skipElement(parser)
            }
        }
        return retval
    }

    /**
     * Same length and exception rules as the other measurement parsers.
     */
    private fun parseBloodSugarXml(context: Context, xml: String): List<BloodSugarData> {
        if (xml.length < 50) {
            Utilities.logDebug(context, "medm bs: no data found")
            return emptyList()
        }

        xml.byteInputStream(Charsets.UTF_8).use { inputStream ->
            var retval: List<BloodSugarData> = emptyList()
            try {
                val parser = Xml.newPullParser()
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                parser.setInput(inputStream, Charsets.UTF_8.toString())
                parser.nextTag()
                retval = parseGlucoses(context, parser)
            } catch (e: Exception) {
                Utilities.logDebug(context, "exception with parsing medm bs xml: $e")
            }
            return retval
        }
    }

    /**
     * Same request and failure handling as fetchWeights, against the glucoses endpoint.
     */
    private fun fetchBloodSugars(context: Context, start: Long, stop: Long): List<BloodSugarData> {

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val spEditor = sharedPref.edit()

        val accessToken = getAccessToken(context)

        val list = ArrayList<BloodSugarData>()

        try {
            val medmStart = Instant.ofEpochMilli(start).toString()
            val medmEnd = Instant.ofEpochMilli(stop).toString()
            val requestString = "https://health.medm.com/api/v3/patient/measurements/glucoses?sort_by=created_at&from=$medmStart&to=$medmEnd"
            val url = URL(requestString)
            val conn = url.openConnection() as HttpURLConnection
            conn.useCaches = false
            conn.connectTimeout = 5000
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $accessToken")
            conn.connect()

            val responseCode = conn.responseCode
            if (responseCode >= 400) {
                // error
                val br: BufferedReader
                br = BufferedReader(InputStreamReader(conn.errorStream))
                val buffer = StringBuffer()
                while (true) {
                    val output = br.readLine() ?: break
                    buffer.append(output)
                }
                br.close()
                val errMessage = buffer.toString()
                Utilities.logDebug(context, "MedM bs read error. Code: " + responseCode + " error: " + errMessage)
                if (responseCode == 401)
                {
                    spEditor.putBoolean(context.getString(R.string.medm_connection_error), true)
                    spEditor.commit()
                }
            } else if (responseCode == 200) {
                val response = readBody(conn)
                Utilities.logInfo(context, "bs request result is ok: $response")
                val fetchedlist = parseBloodSugarXml(context, response)
                list.addAll(fetchedlist)
            } else {
                Utilities.logDebug(context, "bs request result is wrong: $responseCode")
                spEditor.putBoolean(context.getString(R.string.medm_connection_error), true)
                spEditor.commit()
            }
        } catch (e: Exception) {
            Utilities.logDebug(context, "exception when reading medm bs data: $e")
        }

        return list
    }

    /**
     * Turns one oxygen stream into records. Samples come from the chunks element; if that yields
     * none, one record is built from the averages instead. Document order matters: chunks are only
     * read when measured-at-local came before them. The UTC offset applies to the chunks only if
     * it also came before them; otherwise the device zone offset is used.
     */
    private fun parseOxygenStream(context: Context, parser: XmlPullParser): List<IntervalRecord> {
        var measuredAt = 0L
        var measuredAtUtcOffset: ZoneOffset? = null
        var spo2 = 0f
        var pulse = 0

        val list = ArrayList<IntervalRecord>()

        // measurements-streams contains several measurements-stream
        parser.require(XmlPullParser.START_TAG, ns, "measurements-oxygen-stream")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            if (parser.name == "measured-at-local") {
                measuredAt = readTimestamp(parser)
            } else if (parser.name == "measured-at-utc-offset") {
                measuredAtUtcOffset = ZoneOffset.ofTotalSeconds(readInt(parser))
            } else if (parser.name == "spo2-average") {
                spo2 = readFloat(parser)
            } else if (parser.name == "pulse-average") {
                // The average pulse may be fractional and is truncated, so 71.8 gives 71.
                pulse = readFloat(parser).toInt()
            } else if (parser.name == "chunks") {
                // find all chunks
                if (measuredAt == 0L) {
                    // Chunk offsets are relative to the registration time, so without a
                    // registration time the chunks are skipped rather than placed near epoch zero.
                    Utilities.logDebug(context, "error with medm os: no registration time when reading chunks")
                    skipElement(parser)
                    continue
                }

                val timezoneOffset = measuredAtUtcOffset
                    ?: ZoneId.systemDefault().rules.getOffset(Instant.ofEpochMilli(measuredAt))
                // Every sample in every chunk of this stream shares this start time and offset.
                val resultChunks = parseOxygenChunks(context, parser, measuredAt, timezoneOffset)
                if (!resultChunks.isEmpty()) {
                    list.addAll(resultChunks)
                }
            } else {
                skipElement(parser)
            }
        }

        // Fallback when the chunks gave nothing: one zero-length record at measuredAt carrying the
        // averages. The raw offset is passed, so unlike the chunk records it is null when the
        // stream had none.
        if (list.isEmpty() && spo2 > 0) {
            // in case there were no chunks
            val registrationStartTime = measuredAt
            val registrationEndTime = measuredAt
            val spo2Result = spo2
            val pulseResult = pulse
            list.add(
                IntervalRecord(
                    registrationStartTime,
                    registrationEndTime,
                    spo2Result,
                    pulseResult,
                    measuredAtUtcOffset
                )
            )
        }
        return list
    }

    /**
     * Concatenates the records of every measurements-oxygen-stream in document order; the caller
     * sorts them.
     */
    private fun parseOxygenStreams(context: Context, parser: XmlPullParser): List<IntervalRecord> {

        val list = ArrayList<IntervalRecord>()

        // measurements-streams contains several measurements-stream
        parser.require(XmlPullParser.START_TAG, ns, "measurements-oxygen-streams")
        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.eventType != XmlPullParser.START_TAG)
            {
                continue
            }
            if (parser.name == "measurements-oxygen-stream")
            {
                val resultStreams = parseOxygenStream(context, parser)
                if (!resultStreams.isEmpty()) {
                    list.addAll(resultStreams)
                }
            }
            else
            {
                skipElement(parser)
            }
        }

        return list
    }

    /**
     * Reads one chunk. Its JSON holds an irregular object whose spo2 array alternates a value and
     * a time offset. Each pair becomes a zero-length record at registration time plus chunk start
     * plus that offset, all added as milliseconds. A pulse array is used only when it is the same
     * length as spo2; otherwise pulse is 0.
     */
    private fun parseOxygenChunk(context: Context, parser: XmlPullParser, registrationStartTime: Long, timezoneOffset: ZoneOffset):List<IntervalRecord>
    {
        var chunkStart: Long

        val list = ArrayList<IntervalRecord>()

        Utilities.logDebug(context, "read os chunk with start time: " + Instant.ofEpochMilli(registrationStartTime) + " and zone: " + timezoneOffset.id)

        // walk through the stream attributes from the chunk
        parser.require(XmlPullParser.START_TAG, ns, "chunk")
        chunkStart = 0L
        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.eventType != XmlPullParser.START_TAG)
            {
                continue
            }
            if (parser.name == "start")
            {
                // start has to appear before the oxygen element to take effect; if it comes later,
                // the samples above it use a chunk start of 0.
                chunkStart = readInt(parser).toLong()
            }
            else if (parser.name == "oxygen")
            {
                val oxygenString = readText(parser)
                try {
                    val json = JSONObject(oxygenString)
                    val irregular = json.optJSONObject("irregular")
                    if (irregular != null)
                    {
                        // pairs of value and time delta
                        val spo2Array = irregular.optJSONArray("spo2")
                        val pulseArray = irregular.optJSONArray("pulse")
                        // Pulse values are read at the same index as the spo2 values, so the two
                        // arrays must line up pair for pair.
                        val hasPulsArray = (pulseArray != null && spo2Array.length() > 0 && spo2Array.length() == pulseArray.length())
                        var i = 0
                        // Steps two at a time and stops before a final unpaired value, so an array
                        // of five entries gives two samples and ignores the fifth.
                        while (i < spo2Array.length() - 1) {
                            val spo2 = spo2Array.getInt(i)
                            val pulse = if (hasPulsArray) pulseArray.getInt(i) else 0
                            val delta = spo2Array.getInt(i + 1)
                            // Example: a registration at 1,000,000, a chunk start of 60,000 and an
                            // offset of 5,000 place the sample at 1,065,000.
                            val spo2Time = registrationStartTime + chunkStart + delta

                            Utilities.logDebug(
                                context,
                                "created os " + spo2 + " pulse " + pulse + " with start chunk " + chunkStart + " delta " + delta + " resul start time: " + Instant.ofEpochMilli(
                                    spo2Time
                                )
                            )
                            list.add(
                                IntervalRecord(
                                    spo2Time,
                                    spo2Time,
                                    spo2.toFloat(),
                                    pulse,
                                    timezoneOffset
                                )
                            )
                            i += 2
                        }
                    }
                } catch (e: Exception) {
                    // A malformed chunk is logged and skipped; samples already added from it
                    // before the error are kept.
                    Utilities.logDebug(context, "medm exception while processing os data: $e")
                }
            }
            else
            {
                skipElement(parser)
            }
        }
        return list
    }

    /**
     * Gathers the samples of every chunk in order; children that are not chunks are skipped.
     */
    private fun parseOxygenChunks(context: Context, parser: XmlPullParser, registrationStartTime: Long, timezoneOffset: ZoneOffset): List<IntervalRecord> {
        val list = ArrayList<IntervalRecord>()

        parser.require(XmlPullParser.START_TAG, ns, "chunks")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            if (parser.name == "chunk") {
                val resultStreams = parseOxygenChunk(context, parser, registrationStartTime, timezoneOffset)
                if (!resultStreams.isEmpty()) {
                    list.addAll(resultStreams)
                }
            }
            else
            {
                skipElement(parser)
            }
        }
        return list
    }

    /**
     * Same length and exception rules as the other measurement parsers.
     */
    private fun parseOxygenXml(context: Context, xml: String): List<IntervalRecord> {
        if (xml.length < 50) {
            Utilities.logDebug(context, "medm os: no data found")
            return emptyList()
        }

        xml.byteInputStream(Charsets.UTF_8).use { inputStream ->
            var retval: List<IntervalRecord> = emptyList()
            try {
                val parser = Xml.newPullParser()
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                parser.setInput(inputStream, Charsets.UTF_8.toString())
                parser.nextTag()
                retval = parseOxygenStreams(context, parser)
            } catch (e: Exception) {
                Utilities.logDebug(context, "exception with parsing medm os xml: $e")
            }
            return retval
        }
    }

    /**
     * Same request and failure handling as fetchWeights, against the oxygen_streams endpoint. The
     * syncOxygen drive block also calls it just to check whether today has any data.
     */
    private fun fetchOxygen(context: Context, start: Long, stop: Long): List<IntervalRecord> {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val spEditor = sharedPref.edit()

        val accessToken = getAccessToken(context)

        val list = ArrayList<IntervalRecord>()

        try {
            val medmStart = Instant.ofEpochMilli(start).toString()
            val medmEnd = Instant.ofEpochMilli(stop).toString()
            val requestString = "https://health.medm.com/api/v3/patient/measurements/oxygen_streams?sort_by=created_at&from=$medmStart&to=$medmEnd"
            val url = URL(requestString)
            val conn = url.openConnection() as HttpURLConnection
            conn.useCaches = false
            conn.connectTimeout = 5000
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $accessToken")
            conn.connect()
            val responseCode = conn.responseCode

            if (responseCode >= 400) {
                // error
                val br: BufferedReader
                br = BufferedReader(InputStreamReader(conn.errorStream))
                val buffer = StringBuffer()
                while (true) {
                    val output = br.readLine() ?: break
                    buffer.append(output)
                }
                br.close()
                val errMessage = buffer.toString()
                Utilities.logDebug(context, "MedM os read error. Code: " + responseCode + " error: " + errMessage)
                if (responseCode == 401)
                {
                    spEditor.putBoolean(context.getString(R.string.medm_connection_error), true)
                    spEditor.commit()
                }
            } else if (responseCode == 200) {
                val response = readBody(conn)

                Utilities.logInfo(context, "os request result is ok: $response")
                val fetchedlist = parseOxygenXml(context, response)
                list.addAll(fetchedlist)
            } else {
                Utilities.logDebug(context, "os request result is wrong: $responseCode")
                spEditor.putBoolean(context.getString(R.string.medm_connection_error), true)
                spEditor.commit()
            }
        } catch (e: Exception) {
            Utilities.logDebug(context, "exception when reading medm os data: $e")
        }

        return list
    }

    /**
     * A respiration stream is parsed like an oxygen stream: samples come from the chunks when
     * there are any, otherwise one record is built from respiration-rates-average at measuredAt.
     * The chunks element is only read when measured-at-local comes before it.
     */
    private fun parseRespirationStream(context: Context, parser: XmlPullParser): List<DistanceRecord2> {
        var measuredAt = 0L
        var measuredAtUtcOffset: ZoneOffset? = null
        var respirations: Float = 0f

        val list = ArrayList<DistanceRecord2>()

        // measurements-streams contains several measurements-stream
        parser.require(XmlPullParser.START_TAG, ns, "measurements-respiration-rate-stream")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            if (parser.name == "measured-at-local") {
                measuredAt = readTimestamp(parser)
            } else if (parser.name == "measured-at-utc-offset") {
                measuredAtUtcOffset = ZoneOffset.ofTotalSeconds(readInt(parser))
            } else if (parser.name == "respiration-rates-average") {
                respirations = readFloat(parser)
            } else if (parser.name == "chunks") {
                // find all chunks
                if (measuredAt == 0L) {
                    Utilities.logDebug(context, "error with medm respiration: no registration time when reading chunks")
                    skipElement(parser)
                    continue
                }

                val timezoneOffset = measuredAtUtcOffset
                    ?: ZoneId.systemDefault().rules.getOffset(Instant.ofEpochMilli(measuredAt))
                val resultChunks = parseRespirationChunks(context, parser, measuredAt, timezoneOffset)
                if (!resultChunks.isEmpty()) {
                    list.addAll(resultChunks)
                }
            } else {
                skipElement(parser)
            }
        }

        if (list.isEmpty() && respirations > 0) {
            // in case there were no chunks
            val registrationTime = measuredAt
            val respirationResult = respirations
            // When the stream carries no offset, the two-argument constructor is used, so no
            // offset is passed.
            val distanceRecord2 = if (measuredAtUtcOffset != null) DistanceRecord2(
                registrationTime,
                respirationResult.toDouble(),
                measuredAtUtcOffset
            ) else DistanceRecord2(registrationTime, respirationResult.toDouble())
            list.add(distanceRecord2)
        }

        return list
    }

    private fun parseRespirationStreams(context: Context, parser: XmlPullParser): List<DistanceRecord2> {

        val list = ArrayList<DistanceRecord2>()

        // measurements-streams contains several measurements-stream
        parser.require(XmlPullParser.START_TAG, ns, "measurements-respiration-rate-streams")
        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.eventType != XmlPullParser.START_TAG)
            {
                continue
            }
            if (parser.name == "measurements-respiration-rate-stream")
            {
                val resultStreams = parseRespirationStream(context, parser)
                if (!resultStreams.isEmpty()) {
                    list.addAll(resultStreams)
                }
            }
            else
            {
                skipElement(parser)
            }
        }

        return list
    }

    /**
     * Reads one respiration chunk. The irregular respiration_rates array alternates a rate and an
     * offset, and each pair becomes a record at registration time plus chunk start plus offset.
     * Rates are read as Double and offsets as Int.
     */
    private fun parseRespirationChunk(context: Context, parser: XmlPullParser, registrationStartTime: Long, timezoneOffset: ZoneOffset): List<DistanceRecord2> {
        var chunkStart: Long
        var respiration: Double? = null

        val list = ArrayList<DistanceRecord2>()

        Utilities.logDebug(context, "read resp chunk with start time: " + Instant.ofEpochMilli(registrationStartTime) + " and zone: " + timezoneOffset.id)

        // walk through the stream attributes from the chunk
        parser.require(XmlPullParser.START_TAG, ns, "chunk")
        chunkStart = 0L
        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.eventType != XmlPullParser.START_TAG)
            {
                continue
            }
            if (parser.name == "start")
            {
                chunkStart = readInt(parser).toLong()
            }
            else if (parser.name == "respiration_rate")
            {
                // irregular
                val respirationString = readText(parser)
                try {
                    val json = JSONObject(respirationString)
                    val irregular = json.optJSONObject("irregular")
                    if (irregular != null)
                    {
                        val respirationValues= irregular.optJSONArray("respiration_rates")
                        var i = 0
                        // Only complete pairs are read, so three entries yield one sample and the
                        // last entry is ignored.
                        while (i < respirationValues.length() - 1) {
                            respiration = respirationValues.getDouble(i)
                            val delta = respirationValues.getInt(i + 1)
                            val respirationTime = registrationStartTime + chunkStart + delta
                            Utilities.logDebug(
                                context,
                                "created respiration " + respiration + " with start chunk " + chunkStart + " delta " + delta + " result start time: " + Instant.ofEpochMilli(
                                    respirationTime
                                )
                            )
                            list.add(DistanceRecord2(respirationTime, respiration, timezoneOffset))
                            i += 2
                        }
                    }
                } catch (e: Exception) {
                    // A malformed chunk is logged and skipped, keeping the samples already taken
                    // from it.
                    Utilities.logDebug(context, "medm exception while processing resp data: $e")
                }
            }
            else
            {
                skipElement(parser)
            }
        }
        return list
    }

    private fun parseRespirationChunks(context: Context, parser: XmlPullParser, registrationStartTime: Long, timezoneOffset: ZoneOffset): List<DistanceRecord2> {
        val list = ArrayList<DistanceRecord2>()
        parser.require(XmlPullParser.START_TAG, ns, "chunks")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            if (parser.name == "chunk") {
                val resultStreams = parseRespirationChunk(
                    context,
                    parser,
                    registrationStartTime,
                    timezoneOffset
                )
                if (!resultStreams.isEmpty()) {
                    list.addAll(resultStreams)
                }
            }
            else
            {
                skipElement(parser)
            }
        }
        return list
    }

    /**
     * Same length and exception rules as the other measurement parsers.
     */
    private fun parseRespirationXml(context: Context, xml: String): List<DistanceRecord2> {
        if (xml.length < 50) {
            Utilities.logDebug(context, "medm respiration: no data found")
            return emptyList()
        }

        xml.byteInputStream(Charsets.UTF_8).use { inputStream ->
            var retval: List<DistanceRecord2> = emptyList()
            try {
                val parser = Xml.newPullParser()
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                parser.setInput(inputStream, Charsets.UTF_8.toString())
                parser.nextTag()
                retval = parseRespirationStreams(context, parser)
            } catch (e: Exception) {
                Utilities.logDebug(context, "exception with parsing medm respiration xml: $e")
            }
            return retval
        }
    }

    /**
     * Same request and failure handling as fetchWeights, against the respiration_rate_streams
     * endpoint.
     */
    private fun fetchRespirations(context: Context, start: Long, stop: Long): List<DistanceRecord2> {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val spEditor = sharedPref.edit()

        val accessToken = getAccessToken(context)

        val list = ArrayList<DistanceRecord2>()

        try {
            val medmStart = Instant.ofEpochMilli(start).toString()
            val medmEnd = Instant.ofEpochMilli(stop).toString()
            val requestString = "https://health.medm.com/api/v3/patient/measurements/respiration_rate_streams?sort_by=created_at&from=$medmStart&to=$medmEnd"
            val url = URL(requestString)

            val conn = url.openConnection() as HttpURLConnection
            conn.useCaches = false
            conn.connectTimeout = 5000
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $accessToken")
            conn.connect()

            val responseCode = conn.responseCode
            if (responseCode >= 400) {
                // error
                val br: BufferedReader
                br = BufferedReader(InputStreamReader(conn.errorStream))
                val buffer = StringBuffer()
                while (true) {
                    val output = br.readLine() ?: break
                    buffer.append(output)
                }
                br.close()
                val errMessage = buffer.toString()
                Utilities.logDebug(context, "MedM respiration read error. Code: " + responseCode + " error: " + errMessage)
                if (responseCode == 401)
                {
                    spEditor.putBoolean(context.getString(R.string.medm_connection_error), true)
                    spEditor.commit()
                }
            } else if (responseCode == 200) {
                val response = readBody(conn)

                Utilities.logInfo(context, "respiration request result is ok: $response")
                val fetchedlist = parseRespirationXml(context, response)
                list.addAll(fetchedlist)
            } else {
                Utilities.logDebug(context, "respiration request result is wrong: $responseCode")
                spEditor.putBoolean(context.getString(R.string.medm_connection_error), true)
                spEditor.commit()
            }
        } catch (e: Exception) {
            Utilities.logDebug(context, "exception when reading medm respiration data: $e")
        }

        return list
    }

    /**
     * Heart rate stream, parsed like the oxygen stream. Samples come from the chunks, which are
     * read only after measured-at-local; otherwise one record is made from pulse-average.
     */
    private fun parseHeartRateStream(context: Context, parser: XmlPullParser): List<HeartRateData> {
        val list = ArrayList<HeartRateData>()

        // measurements-streams contains several measurements-stream
        parser.require(XmlPullParser.START_TAG, ns, "measurements-heartrate-stream")
        var measuredAt: Long = 0
        var measuredAtUtcOffset: ZoneOffset? = null
        var pulse = 0f
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            if (parser.name == "measured-at-local") {
                measuredAt = readTimestamp(parser)
            } else if (parser.name == "measured-at-utc-offset") {
                measuredAtUtcOffset = ZoneOffset.ofTotalSeconds(readInt(parser))
            } else if (parser.name == "pulse-average") {
                pulse = readFloat(parser)
            } else if (parser.name == "chunks") {
                // find all chunks
                if (measuredAt == 0L) {
                    Utilities.logDebug(context, "error with medm hr: no registration time when reading chunks")
                    skipElement(parser)
                    continue
                }

                val timezoneOffset = measuredAtUtcOffset
                    ?: ZoneId.systemDefault().rules.getOffset(Instant.ofEpochMilli(measuredAt))
                val resultChunks = parseHeartRateChunks(context, parser, measuredAt, timezoneOffset)
                if (!resultChunks.isEmpty()) {
                    list.addAll(resultChunks)
                }
            } else {
                skipElement(parser)
            }

        }

        // Fallback record built from the average when the chunks produced no samples; 72.6 becomes
        // 72. The offset stays null if the stream had none.
        if (list.isEmpty() && pulse > 0) {
            // in case there were no chunks
            val result1 = HeartRateData(measuredAt, pulse.toInt(), measuredAtUtcOffset)
            list.add(result1)
        }

        return list
    }

    private fun parseHeartRateStreams(context: Context, parser: XmlPullParser): List<HeartRateData>{
        val list = ArrayList<HeartRateData>()

        // measurements-streams contains several measurements-stream
        parser.require(XmlPullParser.START_TAG, ns, "measurements-heartrate-streams")
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            if (parser.name == "measurements-heartrate-stream") {
                val resultHeartRate = parseHeartRateStream(context, parser)
                if (!resultHeartRate.isEmpty()) {
                    list.addAll(resultHeartRate)
                }
            }
            else{
                skipElement(parser)
            }
        }

        return list
    }

    /**
     * Reads one heart rate chunk. The irregular pulse array alternates a pulse and an offset.
     * Example: pulse [70, 0, 72, 1000] at registration T with chunk start 0 gives 70 at T and 72
     * at T plus 1000.
     */
    private fun parseHeartRateChunk(
        context: Context,
        parser: XmlPullParser,
        registrationStartTime: Long,
        timezoneOffset: ZoneOffset
    ): List<HeartRateData> {
        var chunkStart: Long
        var pulse: Int? = null

        val list = ArrayList<HeartRateData>()

        Utilities.logDebug(context, "read hr chunk with start time: " + Instant.ofEpochMilli(registrationStartTime) + " and zone: " + timezoneOffset.id)

        // walk through the stream attributes from the chunk
        parser.require(XmlPullParser.START_TAG, ns, "chunk")
        chunkStart = 0L
        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.eventType != XmlPullParser.START_TAG)
            {
                continue
            }
            if (parser.name == "start")
            {
                chunkStart = readInt(parser).toLong()
            }
            else if (parser.name == "heartrate")
            {
                val heartrateString = readText(parser)
                try {
                    val json = JSONObject(heartrateString)
                    val irregular = json.optJSONObject("irregular")
                    if (irregular != null)
                    {
                        val pulseValues= irregular.optJSONArray("pulse")
                        var i = 0
                        // Pairs only; a trailing unpaired value is ignored.
                        while (i < pulseValues.length() - 1) {
                            pulse = pulseValues.getInt(i)
                            val delta = pulseValues.getInt(i + 1)
                            val pulseTime = registrationStartTime + chunkStart + delta
                            Utilities.logDebug(context, "created pulse " + pulse + " with start chunk " + chunkStart + " delta " + delta + " resul start time: " + Instant.ofEpochMilli(pulseTime))
                            list.add(HeartRateData(pulseTime, pulse, timezoneOffset))
                            i += 2
                        }
                    }
                } catch (e: Exception) {
                    Utilities.logDebug(context, "medm exception while processing hr data: $e")
                }
            }
            else
            {
                skipElement(parser)
            }
        }
        return list
    }

    /**
     * The samples are only concatenated here; syncHeartRates sorts them after filtering.
     */
    private fun parseHeartRateChunks(context: Context, parser: XmlPullParser, registrationStartTime: Long, timezoneOffset: ZoneOffset): List<HeartRateData> {
        val unsortedList = ArrayList<HeartRateData>()

        parser.require(XmlPullParser.START_TAG, ns, "chunks")
        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.eventType != XmlPullParser.START_TAG)
            {
                continue
            }
            if (parser.name == "chunk") {
                val hrData = parseHeartRateChunk(context, parser, registrationStartTime, timezoneOffset)
                if (!hrData.isEmpty()) {
                    unsortedList.addAll(hrData)
                }
            }
            else
            {
                skipElement(parser)
            }
        }
        return unsortedList
    }

    /**
     * Same length and exception rules as the other measurement parsers.
     */
    private fun parseHeartRateXml(context: Context, xml: String): List<HeartRateData> {
        if (xml.length < 50) {
            Utilities.logDebug(context, "medm hr: no data found")
            return emptyList()
        }

        xml.byteInputStream(Charsets.UTF_8).use { inputStream ->
            var retval: List<HeartRateData> = emptyList()
            try {
                val parser = Xml.newPullParser()
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                parser.setInput(inputStream, Charsets.UTF_8.toString())
                parser.nextTag()
                retval = parseHeartRateStreams(context, parser)
            } catch (e: Exception) {
                Utilities.logDebug(context, "exception with parsing medm hr xml: $e")
            }
            return retval
        }
    }

    /**
     * Same request and failure handling as fetchWeights, against the heartrate_streams endpoint;
     * the drive block in syncHeartRates also uses it to probe today.
     */
    private fun fetchHeartRates(context: Context, start: Long, stop: Long): List<HeartRateData> {

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val spEditor = sharedPref.edit()

        val accessToken = getAccessToken(context)

        val list = ArrayList<HeartRateData>()

        try {
            val medmStart = Instant.ofEpochMilli(start).toString()
            val medmEnd = Instant.ofEpochMilli(stop).toString()
            val requestString = "https://health.medm.com/api/v3/patient/measurements/heartrate_streams?sort_by=created_at&from=$medmStart&to=$medmEnd"
            val url = URL(requestString)

            val conn = url.openConnection() as HttpURLConnection
            conn.useCaches = false
            conn.connectTimeout = 5000
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $accessToken")
            conn.connect()

            val responseCode = conn.responseCode
            if (responseCode >= 400) {
                // error
                val br: BufferedReader
                br = BufferedReader(InputStreamReader(conn.errorStream))
                val buffer = StringBuffer()
                while (true) {
                    val output = br.readLine() ?: break
                    buffer.append(output)
                }
                br.close()
                val errMessage = buffer.toString()
                Utilities.logDebug(context, "MedM hr read error. Code: " + responseCode + " error: " + errMessage)
                if (responseCode == 401)
                {
                    spEditor.putBoolean(context.getString(R.string.medm_connection_error), true)
                    spEditor.commit()
                }
            } else if (responseCode == 200) {
                val response = readBody(conn)

                Utilities.logInfo(context, "hr request result is ok: $response")
                val fetchedlist = parseHeartRateXml(context, response)
                list.addAll(fetchedlist)
            } else {
                Utilities.logDebug(context, "hr request result is wrong: $responseCode")
                spEditor.putBoolean(context.getString(R.string.medm_connection_error), true)
                spEditor.commit()
            }
        } catch (e: Exception) {
            Utilities.logDebug(context, "exception when reading medm hr data: $e")
        }

        return list
    }

    /**
     * Walks the children of the element the parser stands on and keeps the text of the last email
     * child, or an empty string when there is none. It is called right after the root tag, so only
     * direct children of the profile root are looked at.
     */
    private fun parseEmail(context: Context, parser: XmlPullParser): String {
        var email = ""

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }
            if (parser.name == "email") {
                email = readText(parser)
            } else {
                skipElement(parser)
            }
        }
        return email
    }

    /**
     * Same length and exception rules as the measurement parsers; the email it returns is what
     * fetchProfile stores as the user id.
     */
    private fun parseProfileXml(context: Context, xml: String): String {
        if (xml.length < 50) {
            Utilities.logDebug(context, "medm profile: no data found")
            return ""
        }

        xml.byteInputStream(Charsets.UTF_8).use { inputStream ->
            var retval = ""
            try {
                val parser = Xml.newPullParser()
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                parser.setInput(inputStream, Charsets.UTF_8.toString())
                parser.nextTag()
                retval = parseEmail(context, parser)
            } catch (e: Exception) {
                Utilities.logDebug(context, "exception with parsing medm profile xml: $e")
            }
            return retval
        }
    }

    /**
     * Returns the value fetchProfile stored, which is the email from the profile.
     */
    fun getUserId(context: Context): String {
        val prefs = Utilities.getPrefs(context)
        return prefs.getString(context.getString(R.string.medm_user_id), "") ?: ""
    }

    /**
     * Tokens are kept in the store returned by Utilities.getPrefs, not in the default preferences
     * where the error flag lives.
     */
    private fun getRefreshToken(context: Context): String {
        val prefs = Utilities.getPrefs(context)
        return prefs.getString(context.getString(R.string.medm_refresh_token), "") ?: ""
    }

    private fun getAccessToken(context: Context): String {
        val prefs = Utilities.getPrefs(context)
        return prefs.getString(context.getString(R.string.medm_token), "") ?: ""
    }

    /**
     * 0 when none is stored, which makes ensureValidToken refresh on its next call.
     */
    private fun getTokenRefreshTime(context: Context): Long {
        val prefs = Utilities.getPrefs(context)
        return prefs.getLong(context.getString(R.string.medm_token_refresh_time), 0L)
    }

    /**
     * Exchanges the refresh token for a new token set through the token service and stores the
     * result. There is no try block, so connection errors and missing JSON fields are thrown to
     * the caller. Only the first line of the body is read, so the JSON must be on a single line.
     * Returns true only for HTTP 200.
     */
    private fun refreshAccessToken(context: Context, refreshToken: String): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val spEditor = sharedPref.edit()
        val spMedm = Utilities.getPrefs(context)
        val medmSpEditor = spMedm.edit()
        val parameters = Uri.Builder()
            .appendQueryParameter("refresh_token", refreshToken)
            .build()
        // The refresh token goes into the query string of the POST, URL-encoded by Uri.Builder;
        // the request has no body.
        val query = parameters.encodedQuery

        val url = URL("https://token-service.example/medm-refresh-token/?$query")

        val conn = url.openConnection() as HttpURLConnection
        conn.doInput = true
        // One second to connect. Reading responseCode opens the connection, so no explicit
        // connect() call is made.
        conn.connectTimeout = 1000
        conn.useCaches = false
        conn.requestMethod = "POST"
        conn.setRequestProperty("Authorization","YOUR_SERVER_AUTHORIZATION")
        conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded")

        val httpResponse = conn.responseCode
        if (httpResponse >= 400) {
            // error
            val reader: BufferedReader
            reader = BufferedReader(InputStreamReader(conn.errorStream))
            val buffer = StringBuilder()
            while (true) {
                val nextLine: String = reader.readLine() ?: break
                buffer.append(nextLine)
            }
            reader.close()
            val errMessage = buffer.toString()
            Utilities.logDebug(context, "error with MedM token refresh: $errMessage")
            return false
        }
        else {
            val br = BufferedReader(InputStreamReader(conn.inputStream))
            val response = br.readLine()
            br.close()
            // A body of ten characters or fewer is ignored: nothing is stored, and the result
            // rests on the status code alone.
            if (response != null && response.length > 10) {
                val jsonObject = JSONObject(response)

                // A JSON body without access_token counts as a failure: the flag is set and the
                // old tokens are kept.
                if (!jsonObject.has("access_token")) {
                    Utilities.logDebug(context, "error MedM token request")
                    spEditor.putBoolean(context.getString(R.string.medm_connection_error), true)
                    spEditor.commit()

                    return false
                } else {

                    val access_token = jsonObject.getString("access_token")
                    // getString and getLong throw JSONException when refresh_token, expires_in or
                    // scope is missing, even after access_token was found.
                    val refresh_token = jsonObject.getString("refresh_token")
                    val expires = jsonObject.getLong("expires_in")
                    val scope = jsonObject.getString("scope")
                    // expires_in is in seconds. A value of 3600 stores now plus 3,600,000 ms, and
                    // ensureValidToken then refreshes from 50 minutes on.
                    val tokenRefreshTime = System.currentTimeMillis() + (expires * 1000)
                    medmSpEditor.putString(
                        context.getString(R.string.medm_token),
                        access_token
                    )
                    medmSpEditor.putString(
                        context.getString(R.string.medm_refresh_token),
                        refresh_token
                    )
                    medmSpEditor.putLong(
                        context.getString(R.string.medm_token_refresh_time),
                        tokenRefreshTime
                    )
                    // The three values are committed together, and commit writes them before
                    // returning.
                    medmSpEditor.commit()
                }
            }
            val strResponseMessage = conn.responseMessage
            // Only 200 counts as success; any other 2xx code returns false, even when tokens were
            // stored above.
            if (httpResponse == HttpURLConnection.HTTP_OK) {
                Utilities.logDebug(context,
                    "MedM refresh token request result is ok: $strResponseMessage")
                return true
            } else {
                Utilities.logDebug(context,
                    "MedM refresh token request result is wrong: $httpResponse $strResponseMessage")
                return false
            }
        }
    }

    /**
     * Runs exchangeCode on a new thread so the network calls stay off the caller's thread. It
     * returns at once, and exchangeCode announces completion with its broadcast. Exceptions that
     * escape the thread go to onUncaughtException, which logs them.
     */
    fun startTokenExchange(context: Context, code: String)
    {
        val mytask = SyncTaskThread(context, code)
        mytask.uncaughtExceptionHandler =
            Thread.UncaughtExceptionHandler { t, throwable ->
                onUncaughtException(
                    context,
                    t,
                    throwable
                )
            }
        mytask.start()
    }

    /**
     * Trades an authorisation code for tokens through the token service, stores them, fetches the
     * profile to store the user id, then broadcasts a settings update. Success clears
     * medm_connection_error; a body without access_token, a non-200 status or an exception sets
     * it. A status of 400 or more returns before the broadcast.
     */
    private fun exchangeCode(context: Context, code: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val spEditor = sharedPref.edit()
        val spMedm = Utilities.getPrefs(context)
        val medmSpEditor = spMedm.edit()

        try {
            val parameters = Uri.Builder()
                .appendQueryParameter("code", code)
                .build()
            val query = parameters.encodedQuery

            val url = URL("https://token-service.example/medm-token/?$query")

            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 1000
            conn.doInput = true
            conn.useCaches = false
            conn.requestMethod = "POST"
            conn.setRequestProperty("Authorization","YOUR_SERVER_AUTHORIZATION")
            conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded")
            conn.connect()

            val httpResponse = conn.responseCode
            if (httpResponse >= 400) {
                // error
                val reader: BufferedReader
                reader = BufferedReader(InputStreamReader(conn.errorStream))
                val buffer = StringBuilder()
                while (true) {
                    val nextLine: String = reader.readLine() ?: break
                    buffer.append(nextLine)
                }
                reader.close()
                val errMessage = buffer.toString()
                Utilities.logDebug(context, "httpresult error for MedM token request: $httpResponse error message: $errMessage")
                return
            }
            else {
                // Tracks a body without access_token so that the final check can fail even on
                // status 200. As in refreshAccessToken, only the first line of the body is read.
                var requestResult = true
                val br = BufferedReader(InputStreamReader(conn.inputStream))
                val response = br.readLine()
                br.close()
                if (response != null && response.length > 10) {
                    val jsonObject = JSONObject(response)

                    if (!jsonObject.has("access_token")) {
                        Utilities.logDebug(context, "error MedM token request")
                        spEditor.putBoolean(context.getString(R.string.medm_connection_error), true)
                        spEditor.commit()
                        requestResult = false
                    } else {

                        val access_token = jsonObject.getString("access_token")
                        val refresh_token = jsonObject.getString("refresh_token")
                        val expires = jsonObject.getLong("expires_in")
                        val scope = jsonObject.getString("scope")
                        val tokenRefreshTime = System.currentTimeMillis() + (expires * 1000)
                        medmSpEditor.putString(
                            context.getString(R.string.medm_token),
                            access_token
                        )
                        medmSpEditor.putString(
                            context.getString(R.string.medm_refresh_token),
                            refresh_token
                        )
                        medmSpEditor.putLong(
                            context.getString(R.string.medm_token_refresh_time),
                            tokenRefreshTime
                        )
                        medmSpEditor.commit()

                        spEditor.putBoolean(context.getString(R.string.medm_connection_error), false)
                        spEditor.commit()

                        // Runs after the tokens are committed, because fetchProfile reads the
                        // access token from preferences.
                        fetchProfile(context)
                    }
                }
                val strResponseMessage = conn.responseMessage
                // A short or empty body leaves requestResult true, so a 200 with such a body
                // counts as success here.
                if (httpResponse == HttpURLConnection.HTTP_OK && requestResult == true) {
                    if (context != null) {
                        Utilities.logInfo(context,
                            "MedM token request result is ok: $strResponseMessage")
                        spEditor.putBoolean(context.getString(R.string.medm_connection_error), false)
                        spEditor.commit()
                    }
                } else {
                    if (context != null) {
                        Utilities.logError(context, "MedM token request result is wrong")
                        spEditor.putBoolean(context.getString(R.string.medm_connection_error), true)
                        spEditor.commit()
                    }
                }
            }
        } catch (e: Exception) {
            if (context != null) {
                Utilities.logError(context, "error with MedM token request: $e")

                spEditor.putBoolean(context.getString(R.string.medm_connection_error), true)
                spEditor.commit()
            }
        }

        // setPackage limits the broadcast to this app's own receivers.
        val newComm = Intent()
        newComm.action = "nl.tornebex.healthsync.MEDMCONNECTIONSETTINGSUPDATE"
        newComm.setPackage(context.packageName)
        context.sendBroadcast(newComm)
    }

    /**
     * Carries the context and the code into the worker thread started by startTokenExchange.
     */
    private class SyncTaskThread(private val context: Context, private val code: String) : Thread() {
        override fun run() {
            exchangeCode(context, code)
        }
    }

    private fun onUncaughtException(context: Context, t: Thread, e: Throwable) {
        Utilities.logDebug(context, "exception while sending MedM token message: " + Utilities.stackTraceOf(e))
    }

    /**
     * Reads the profile with the current access token and stores the parsed email as medm_user_id.
     * Status handling follows the fetch methods: 401, or any non-200 status below 400, sets the
     * error flag, and exceptions are only logged.
     */
    private fun fetchProfile(context: Context)
    {

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val spEditor = sharedPref.edit()

        val accessToken = getAccessToken(context)

        try {
           val requestString = "https://health.medm.com/api/v3/user/profile"
            val url = URL(requestString)

            Utilities.logInfo(context, "medm url profile: $url")

            val conn = url.openConnection() as HttpURLConnection
            conn.useCaches = false
            conn.connectTimeout = 5000
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $accessToken")
            conn.connect()

            val responseCode = conn.responseCode
            if (responseCode >= 400) {
                // error
                val br: BufferedReader
                br = BufferedReader(InputStreamReader(conn.errorStream))
                val buffer = StringBuffer()
                while (true) {
                    val output = br.readLine() ?: break
                    buffer.append(output)
                }
                br.close()
                val errMessage = buffer.toString()
                Utilities.logDebug(context, "MedM profile read error. Code: " + responseCode + " error: " + errMessage)
                if (responseCode == 401)
                {
                    spEditor.putBoolean(context.getString(R.string.medm_connection_error), true)
                    spEditor.commit()
                }
            } else if (responseCode == 200) {
                val response = readBody(conn)
                val userId = parseProfileXml(context, response)

                Utilities.logInfo(context, "profile request result is ok: $userId full response: $response")

                val spMedm = Utilities.getPrefs(context)
                val medmSpEditor = spMedm.edit()
                // Overwrites any earlier id, even when parsing found no email.
                medmSpEditor.putString(
                    context.getString(R.string.medm_user_id),
                    userId)
                medmSpEditor.commit()
            } else {
                Utilities.logDebug(context, "profile request result is wrong: $responseCode")
                spEditor.putBoolean(context.getString(R.string.medm_connection_error), true)
                spEditor.commit()
            }
        } catch (e: Exception) {
            Utilities.logDebug(context, "exception when reading medm profile data: $e")
        }
    }

    /**
     * Parses the text of measured-at-local into epoch milliseconds. The text must carry a UTC
     * offset for OffsetDateTime.parse; without one, or on any other parse error, the result is 0,
     * which the callers reject as a missing time. Fractions of a second are dropped, so 15.750
     * seconds becomes 15000 ms.
     */
    private fun readTimestamp(parser: XmlPullParser): Long{
        parser.require(XmlPullParser.START_TAG, ns, "measured-at-local")
        val timestampString = readText(parser)
        // readText leaves the parser on the end tag, and this check confirms it.
        parser.require(XmlPullParser.END_TAG, ns, "measured-at-local")
        var timestamp = 0L
        try
        {
            val offsetDateTime = OffsetDateTime.parse(timestampString)
            timestamp = offsetDateTime.toEpochSecond()
        }
        catch (e: Exception)
        {
        }
        timestamp = timestamp * 1000

        return timestamp
    }

    /**
     * Returns 0 for blank text or text that is not an integer, such as 12.5 or 1e3; callers treat
     * 0 as absent where that matters.
     */
    private fun readInt(parser: XmlPullParser): Int{
        val value = readText(parser)
        var retval = 0
        try{
            if (!value.isBlank())
            {
                retval = value.toInt()
            }
        }
        catch (e: Exception)
        {
            // expected
        }
        return retval
    }

    /**
     * Returns 0f for blank or unparsable text; toFloat accepts forms such as 72.5 and 1e2.
     */
    private fun readFloat(parser: XmlPullParser): Float{
        val value = readText(parser)
        var retval = 0f
        try{
            if (!value.isBlank())
            {
                retval = value.toFloat()
            }
        }
        catch (e: Exception)
        {
            // expected
        }
        return retval
    }

    /**
     * Returns the element's text and leaves the parser on its end tag. For an empty element,
     * next() already lands on the end tag, so the result is empty and the parser ends in the same
     * place.
     */
    private fun readText(parser: XmlPullParser): String {
        var result = ""
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.text
            parser.nextTag()
        }
        return result
    }

    /**
     * Skips the current element and all its children by counting depth. Example for an element a
     * holding one empty child b: start of a gives depth 1, start of b 2, end of b 1, end of a 0,
     * and the parser stops on a's end tag.
     */
    private fun skipElement(parser: XmlPullParser) {
        // end parsing this element of the xml; continue with the next
        if (parser.eventType != XmlPullParser.START_TAG) {
            // Callers only ever call it while on a start tag.
            throw IllegalStateException()
        }
        var depth = 1
        while (depth != 0) {
            when (parser.next()) {
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.START_TAG -> depth++
            }
        }
    }

    // maps the MedM glucose state to the meal relation code
    private fun mapMealState(state: String): Int{
            // fasting gives 50, after_meals 40, before_meals 30, and any other text, including the
            // unknown default, gives 20. Matching is exact and case-sensitive.
            return when (state)
            {
                "fasting" -> 50
                "after_meals" -> 40
                "before_meals" -> 30
                else -> 20
            }
    }

    /**
     * Dismisses the missing-browser dialog through Utilities.dismissAlertDialog. The cast holds
     * because startAuthorization builds an android.app.AlertDialog.
     */
    private fun onBrowserDialogClick(activity: Activity, dialog: DialogInterface, sum: Int)
    {
        Utilities.dismissAlertDialog(activity, dialog as AlertDialog)
    }

    /**
     * Orders by timestamp, ascending, with a null element counted as time 0 so it sorts first. The
     * comparators below follow the same rule; OxygenTimeComparator compares startTime instead.
     */
    class BloodSugarTimeComparator: Comparator<BloodSugarData>
    {
        override fun compare(p0: BloodSugarData?, p1: BloodSugarData?): Int {
            return (p0?.timestamp ?: 0L).compareTo(p1?.timestamp ?: 0L)
        }
    }

    class BloodPressureTimeComparator: Comparator<BloodPressure>
    {
        override fun compare(p0: BloodPressure?, p1: BloodPressure?): Int {
            return (p0?.timestamp ?: 0L).compareTo(p1?.timestamp ?: 0L)
        }
    }

    class HeartRateTimeComparator: Comparator<HeartRateData>
    {
        override fun compare(p0: HeartRateData?, p1: HeartRateData?): Int {
            return (p0?.timestamp ?: 0L).compareTo(p1?.timestamp ?: 0L)
        }
    }

    class OxygenTimeComparator: Comparator<IntervalRecord>
    {
        override fun compare(p0: IntervalRecord?, p1: IntervalRecord?): Int {
            return (p0?.startTime ?: 0L).compareTo(p1?.startTime ?: 0L)
        }
    }

    class WeightTimeComparator: Comparator<BodyComposition>
    {
        override fun compare(p0: BodyComposition?, p1: BodyComposition?): Int {
            return (p0?.timestamp ?: 0L).compareTo(p1?.timestamp ?: 0L)
        }
    }

    class RespirationTimeComparator: Comparator<DistanceRecord2>
    {
        override fun compare(p0: DistanceRecord2?, p1: DistanceRecord2?): Int {
            return (p0?.timestamp ?: 0L).compareTo(p1?.timestamp ?: 0L)
        }
    }

    /**
     * Passed to every require call; a null namespace matches any namespace, which fits parsers
     * running with namespace processing off.
     */
    private val ns: String? = null

    /** The response body, its lines joined without separators; the reader and connection are released after reading. */
    private fun readBody(conn: HttpURLConnection): String {
        // Closing in finally also runs when readLine throws, and the exception then reaches the
        // catch in the fetch method.
        val br = BufferedReader(InputStreamReader(conn.inputStream))
        val buffer = StringBuffer()
        try {
            while (true) {
                val output = br.readLine() ?: break
                buffer.append(output)
            }
        } finally {
            br.close()
            conn.disconnect()
        }
        return buffer.toString()
    }
}
