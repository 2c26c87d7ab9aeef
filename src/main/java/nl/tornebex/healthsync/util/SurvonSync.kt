/*
 * Pushes health records to a remote HTTP API as JSON and manages the account link those pushes
 * depend on. Each sync method builds one JSON object with operation, data_type, granularity, a
 * zoned ISO-8601 user_timestamp and source_app, then hands it to postSurvonJson, which posts it
 * with the stored bearer token and user id. Most typed syncs keep a per-type last-synced time in
 * the default shared preferences and, unless forced, skip anything not newer; the Daily methods
 * split a list into day windows and call the matching Interval or Day method once per window. The
 * account side runs in order: openSurvonAuthorization starts the browser login, handleAuthCode
 * trades the returned code for a token and user id and clears the connection-error flag, and
 * refreshSurvonRegistration later re-checks the account state and re-registers the token. Every
 * network call is blocking HttpURLConnection I/O on the calling thread, except the follow-up check
 * that exchangeAuthCode launches on Dispatchers.IO.
 */
package nl.tornebex.healthsync.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.format.DateUtils
import androidx.browser.customtabs.CustomTabsIntent
import androidx.preference.PreferenceManager
import app.health.BloodPressure
import app.health.BloodSugarData
import app.health.BodyComposition
import app.health.DistanceRecord2
import app.health.HeartRateData
import app.health.HrvData
import app.health.IntervalRecord
import app.health.NutritionRecord
import app.health.SessionSummary
import app.health.SleepSession
import app.health.SourcedMeasurement
import app.health.StepRecord
import app.health.TimestampedSample
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.text.DateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.data.TemperatureData

/**
 * Keeps no mutable fields of its own; persistent state lives in two SharedPreferences stores. The
 * general store from Utilities.getGeneralPreferences holds the token, account state and last
 * registration time, and the default store holds the user id, the connection-error flag, the
 * per-type last-synced times and unlimited_usage. Every caller therefore shares those values, and
 * the order of writes to them matters for the account methods below.
 */
object SurvonSync {

    /** Formatter for human-readable timestamps used in log messages. */
    private val dateFormat =
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH)

    //// Survon specific preferences and properties ////

    /* SurvonMD api url with "write", "update" and "delete_range" action */
    private const val survonApiUrl = "https://api.survonmd.com/api:i_aac_a7/vitalbridge"
    /* SurvonMD api status url with 'status check' action */
    private const val survonApiStatusUrl = "https://api.survonmd.com/api:i_aac_a7/user_status"
    /**
     * Endpoint that registerAccessToken posts to, carrying the user id, access token and account
     * state as encoded query parameters and no body.
     */
    private const val survonRegisterTokenUrl = "https://server.vitalbridge.example/survon-access-token/"

    //// SURVON auth to get a userId and token

    private const val survonAuthTokenUrl = "https://www.survonmd.com/authorization/"
    /**
     * Sent as the client_id query parameter of the authorization URL built in
     * openSurvonAuthorization.
     */
    private const val survonClientId = "YOUR_SURVON_CLIENT_ID"
    /**
     * Sent as the redirect_uri query parameter of the authorization URL built in
     * openSurvonAuthorization.
     */
    private const val survonReturnUrl = "https://server.vitalbridge.example/survonmd-auth"
    /**
     * Queried by fetchSurvonAuthCode with a token query parameter; a 200 reply carries the
     * authorization code as its first line of plain text.
     */
    private const val survonCloudAuthUrl = "https://server.vitalbridge.example/survon-auth-token/"
    /**
     * Endpoint that exchangeAuthCode posts the authorization code to; a usable 200 reply is a JSON
     * object carrying access_token and user_id.
     */
    private const val survonTokenUrl = "https://server.vitalbridge.example/survon-token/"

    /** The maximum number of temperature values that are written without averaging per hour. */
    private const val maximumInterval = 25

    /**
     * Sends one relative temperature point tagged with the baseline period label and the location
     * label. It shares the temperature last-synced time with syncAbsoluteTemperature, so in an
     * unforced call a reading is dropped when any temperature of either kind with the same or a
     * later time was already processed. Returns the post result, or false when the reading was
     * skipped.
     */
    private fun syncTemperatureDelta(
        context: Context,
        temperature: TemperatureData,
        baselinePeriod: TemperatureData.BaselinePeriod,
        source: String,
        forced: Boolean,
        zoneId: ZoneId,
    ): Boolean {
        // Default shared preferences hold the per-type last-synced times used by every typed sync
        // in this object.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // internal storage of the last synced item
        val lastTime =
            prefs.getLong(context.getString(R.string.last_time_temperature_to_survon), 0L)
        var syncResult = false
        // Unforced calls skip a reading that is not newer than the stored time; an equal timestamp
        // counts as already sent, so a value at exactly the stored time is not resent unless
        // forced.
        if (!forced && lastTime >= temperature.timestamp) {
            Utilities.writeLog(context, "no new delta temperature data to be synced to Survon")
        } else {
            // The epoch instant is rendered in the caller's zone with its offset, e.g. 0 ms in a
            // zone at UTC+1 becomes 1970-01-01T01:00:00+01:00; a zero fraction of a second is not
            // printed.
            val zonedDateTime = Instant.ofEpochMilli(temperature.timestamp)
                .atZone(zoneId)
            val userTimeStamp = zonedDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

            val json = JSONObject()
            json.put("operation", "write")
            json.put("data_type", "temperature")
            json.put("granularity", "point")
            json.put("user_timestamp", userTimeStamp)
            json.put("source_app", source)

            val jsonData = JSONObject()
            jsonData.put("value", temperature.temperature)
            jsonData.put("unit", "celcius")
            jsonData.put("measurement_type", "relative")
            jsonData.put("baseline_period", baselinePeriod.label)
            jsonData.put("location", temperature.location.label)
            json.put("data", jsonData)
            // Only ever raises the stored time, so a forced resend of an older reading keeps the
            // newer watermark. The time is written before the post below and regardless of what
            // the post returns.
            if (temperature.timestamp > lastTime) {
                prefs.edit().putLong(
                    context.getString(R.string.last_time_temperature_to_survon),
                    temperature.timestamp
                ).commit()
            }
            // The return value is whatever postSurvonJson reports, which is false without a
            // network call when the connection-error flag is set or credentials are missing.
            syncResult = postSurvonJson(context, json.toString())
        }
        return syncResult
    }

    /**
     * Writes the respiration values of one day to Survon, averaged per minute.
     */
    private fun syncRespirationDay(
        context: Context, day: Long,
        dataList: List<DistanceRecord2>, source: String,
        forced: Boolean,
        isDayStartBased: Boolean,
        zoneId: ZoneId,
    ): Boolean {
        // Reads the respiration watermark once; syncRespirationDaily calls this once per day and
        // each call may raise the same key, so a later day sees the value an earlier day stored.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val lastTime =
            prefs.getLong(context.getString(R.string.last_time_respiration_to_survon), 0L)
        var syncResult = false
        // An empty day returns false before any delete or request, and syncRespirationDaily folds
        // that false into its combined result.
        if (dataList.isEmpty()) return false
        // remove the existing values of the day before a forced write
        if (!isDayStartBased && forced) deleteSurvonRange(
            context, day, Utilities.getDayEnd(day),
            "respiration_rate", "interval", source
        )
        // Raw sample count, kept only for the log line below.
        val originalSize = dataList.size

        // average per minute
        val averageByTimeReducedList = dataList
            .groupBy { it.timestamp / (60 * 1000) } // 1-minute buckets
            .mapValues { (_, records) -> records.map { it.distance }.average() }
            .map { (bucket, avgDist) -> DistanceRecord2(bucket * 60 * 1000, avgDist) }
        // Samples are first averaged per minute: each timestamp is divided by 60,000 and floored,
        // e.g. 1,000,000,123 ms falls in bucket 16666 and is restamped 999,960,000 ms. Forced mode
        // clears the day window on the server and then sends every bucket; unforced mode keeps
        // only buckets whose start is after the stored time, so a raw sample just after the stored
        // time can sit in a bucket that starts at or before it and be left out.
        val reducedList = if (forced) {
            deleteSurvonRange(
                context, day, Utilities.getDayEnd(day),
                "respiration_rate", "interval", source
            )
            // groupBy keeps first-seen order, so the buckets are sorted here to make first and
            // last below the earliest and latest minute.
            averageByTimeReducedList.sortedBy { it.timestamp }
        } else {
            averageByTimeReducedList
                .filter { it.timestamp > lastTime }
                .sortedBy { it.timestamp }
        }
        // Logs three counts: raw samples, minute buckets, and buckets left to send.
        Utilities.writeLog(
            context, "reduced survon respiration data #$originalSize to average #${averageByTimeReducedList.size} " +
                    "to only new: #${reducedList.size}"
        )
        if (reducedList.isNotEmpty()) {

            // The newest bucket start becomes the new watermark; being floored to the minute, it
            // can be up to 59,999 ms earlier than the newest raw sample.
            val last = reducedList.last().timestamp
            if (!forced && last <= lastTime) {
                Utilities.writeLog(
                    context,
                    "no new respiration data to be synced to Survon, last respiration time ${dateFormat.format(last)}"
                )
                return false
            }

            val first = reducedList.first().timestamp
            // With isDayStartBased the offsets count from the day start; otherwise they count from
            // the first bucket being sent, which then gets offset 0 and its time becomes the
            // user_timestamp.
            val useDay = if (isDayStartBased) day else first

            val zonedDateTime = Instant.ofEpochMilli(useDay)
                .atZone(zoneId)
            val userTimeStamp = zonedDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

            val json = JSONObject()
            json.put("operation", "write")
            json.put("data_type", "respiration_rate")
            json.put("granularity", "interval")
            json.put("user_timestamp", userTimeStamp)
            // An empty source name falls back to the label of the first raw record of the day,
            // before averaging.
            json.put("source_app", source.ifEmpty { dataList.first().label })

            var count = 0
            val jsonArray = JSONArray()
            for (resp in reducedList) {
                // Offset in whole seconds from the base time, e.g. a bucket at 01:30:00 with the
                // base at 00:00:00 gives 5,400,000 / 1000 = 5400.
                val offset = (resp.timestamp - useDay) / 1000
                // A bucket earlier than the base time gets a negative offset; it is logged and
                // left out of the array instead of being sent.
                if (offset >= 0) {
                    val jsonData = JSONObject()
                    jsonData.put("value", resp.distance)
                    jsonData.put("unit", "breaths_per_minute")
                    jsonData.put("offset", offset)
                    jsonArray.put(jsonData)
                    // Counts only the entries actually placed in the array, for the log below.
                    count++
                } else {
                    // this should never happen since all data is from the day of the useDay
                    Utilities.writeLog(
                        context,
                        "respiration data outside time range. respiration at: ${dateFormat.format(resp.timestamp)} " +
                                "day: ${dateFormat.format(day)} base time: " +
                                dateFormat.format(useDay)
                    )
                }
            }
            Utilities.writeLog(
                context, "store respiration to survon #$count " +
                        "at ${dateFormat.format(day)} base time ${dateFormat.format(useDay)}"
            )
            // Raises the stored time to the newest bucket start before the post, independent of
            // its result.
            if (last > lastTime) prefs.edit().putLong(
                context.getString(R.string.last_time_respiration_to_survon),
                last
            ).commit()
            json.put("data", jsonArray)
            // All of the day's buckets go out in one request as the data array of a single
            // interval record.
            syncResult = postSurvonJson(context, json.toString())
        } else
            Utilities.writeLog(
                context,
                "survon: original resp list was not empty, but no new daily values, only overlap"
            )
        return syncResult
    }

    //// blood glucose ////

    fun syncBloodGlucose(
        context: Context,
        bloodGlucoseData: BloodSugarData,
        sourceApp: String,
        forced: Boolean,
        zoneID: ZoneId,
    ): Boolean {
        // Sends one glucose reading in mg/dL as a point record. Readings not newer than the stored
        // glucose time are skipped unless forced, and a glucose value of zero or less is never
        // sent; both cases return false without a request.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // internal storage of the last synced bg
        val lastTime =
            prefs.getLong(context.getString(R.string.last_time_blood_glucose_to_survon), 0L)
        var syncResult = false
        // The equality counts as already sent, so a reading exactly at the stored time is only
        // resent when forced.
        if (!forced && lastTime >= bloodGlucoseData.timestamp) {
            Utilities.writeLog(context, "no new blood glucose data to be synced to Survon")
        } else if (bloodGlucoseData.glucose > 0) {

            val zonedDateTime = Instant.ofEpochMilli(bloodGlucoseData.timestamp).atZone(zoneID)
            val userTimeStamp = zonedDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

            val json = JSONObject()
            json.put("operation", "write")
            json.put("data_type", "blood_glucose")
            json.put("granularity", "point")
            json.put("user_timestamp", userTimeStamp)
            json.put("source_app", sourceApp)

            val jsonData = JSONObject()
            jsonData.put("value", bloodGlucoseData.glucose)
            jsonData.put("unit", "mg/dL")
            // Category codes 30, 40 and 50 become after_meal, before_meal and fasting; every other
            // code, 0 included, is sent as general.
            val gc = when (bloodGlucoseData.category) {
                30 -> "after_meal"
                40 -> "before_meal"
                50 -> "fasting"
                else -> "general"
            }
            jsonData.put("context", gc)
            json.put("data", jsonData)
            // The watermark moves forward before posting and only when this reading is newer, so a
            // forced resend of an old reading leaves it where it was.
            if (bloodGlucoseData.timestamp > lastTime) {
                prefs.edit().putLong(context.getString(R.string.last_time_blood_glucose_to_survon), bloodGlucoseData.timestamp).commit()
            }

            syncResult = postSurvonJson(context, json.toString())
        }
        return syncResult
    }

    /**
     * Sends each reading in list order and combines the results with the non-short-circuit and, so
     * every reading is still attempted after one fails; an empty list returns true. The list is
     * not sorted, so in an unforced call a reading is skipped when an earlier item already moved
     * the stored time past it. An empty sourceApp is replaced per reading by that reading's note.
     */
    fun syncBloodGlucoseList(
        context: Context,
        bloodGlucoseDataList: List<BloodSugarData>,
        sourceApp: String,
        forced: Boolean,
        zoneID: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        var syncResult = true
        for (item: BloodSugarData in bloodGlucoseDataList) {
            val itemSource = sourceApp.ifEmpty { item.note }
            syncResult = syncResult and syncBloodGlucose(context, item, itemSource, forced, zoneID)
        }
        return syncResult
    }

    /**
     * True when at least one of the twelve data types both has its sync toggle on (missing toggles
     * read as off) and, according to SyncSettings.hasSyncDirection, syncs in the direction checked
     * here. The || chain stops at the first type that qualifies, so later preferences are not
     * consulted. refreshSurvonRegistration and refreshAccountStatus use this to decide whether the
     * account matters at all.
     */
    fun isAnySyncDirectionSurvon(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return ((prefs.getBoolean(context.getString(R.string.sync_steps_phone), false) &&
                    SyncSettings.hasSyncDirection(context, "steps_sync_direction", "SURVONMD")) ||
                (prefs.getBoolean(context.getString(R.string.sync_exercise), false) &&
                    SyncSettings.hasSyncDirection(context, "activities_sync_direction", "SURVONMD")) ||
                (prefs.getBoolean(context.getString(R.string.sync_sleep), false) &&
                    SyncSettings.hasSyncDirection(context, "sleep_sync_direction", "SURVONMD")) ||
                (prefs.getBoolean(context.getString(R.string.sync_weight), false) &&
                    SyncSettings.hasSyncDirection(context, "weight_sync_direction", "SURVONMD")) ||
                (prefs.getBoolean(context.getString(R.string.sync_hr), false) &&
                    SyncSettings.hasSyncDirection(context, "heart_rate_sync_direction", "SURVONMD")) ||
                (prefs.getBoolean(context.getString(R.string.sync_blood_pressure), false) &&
                    SyncSettings.hasSyncDirection(context, "blood_pressure_sync_direction", "SURVONMD")) ||
                (prefs.getBoolean(context.getString(R.string.sync_blood_sugar), false) &&
                    SyncSettings.hasSyncDirection(context, "blood_sugar_sync_direction", "SURVONMD")) ||
                (prefs.getBoolean(context.getString(R.string.sync_oxygen_saturation), false) &&
                    SyncSettings.hasSyncDirection(context, "oxygen_saturation_sync_direction", "SURVONMD")) ||
                (prefs.getBoolean(context.getString(R.string.sync_respiration), false) &&
                    SyncSettings.hasSyncDirection(context, "respiration_sync_direction", "SURVONMD")) ||
                (prefs.getBoolean(context.getString(R.string.sync_temperature), false) &&
                    SyncSettings.hasSyncDirection(context, "temperature_sync_direction", "SURVONMD")) ||
                (prefs.getBoolean(context.getString(R.string.sync_nutrition), false) &&
                    SyncSettings.hasSyncDirection(context, "nutrition_sync_direction", "SURVONMD")) ||
                (prefs.getBoolean(context.getString(R.string.sync_water), false) &&
                    SyncSettings.hasSyncDirection(context, "water_sync_direction", "SURVONMD")))
    }

    /** Write/update blood pressure measurement record to Survon */
    fun syncBloodPressure(
        context: Context,
        bpData: BloodPressure,
        sourceApp: String,
        forced: Boolean,
        zoneID: ZoneId,
    ): Boolean {
        // Sends one blood pressure reading in mmHg; only readings with a positive systolic value
        // are sent, and unforced calls skip readings not newer than the stored blood pressure
        // time.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // internal storage of the last synced bp
        val lastTime =
            prefs.getLong(context.getString(R.string.last_time_bp_to_survon), 0L)
        var syncResult = false
        // A skipped reading returns false, which makes syncBloodPressureList report false too.
        if (!forced && lastTime >= bpData.timestamp) {
            Utilities.writeLog(context, "no new blood pressure data to be synced to Survon")
        } else if (bpData.systolic > 0) {

            val zonedDateTime = Instant.ofEpochMilli(bpData.timestamp).atZone(zoneID)
            val userTimeStamp = zonedDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

            val json = JSONObject()
            json.put("operation", "write")
            json.put("data_type", "blood_pressure")
            json.put("granularity", "point")
            json.put("user_timestamp", userTimeStamp)
            json.put("source_app", sourceApp)

            val jsonData = JSONObject()
            jsonData.put("systolic", bpData.systolic)
            jsonData.put("diastolic", bpData.diastolic)
            jsonData.put("unit", "mmHg")
            // Pulse and its unit are added only when the pulse is positive, so a reading without
            // pulse carries just systolic, diastolic and the pressure unit.
            if (bpData.pulse > 0) {
                jsonData.put("pulse", bpData.pulse)
                jsonData.put("pulse_unit", "bpm")
            }
            json.put("data", jsonData)

            // Raises the stored time before the post, regardless of whether the post then
            // succeeds.
            if (bpData.timestamp > lastTime) {
                prefs.edit().putLong(
                    context.getString(R.string.last_time_bp_to_survon),
                    bpData.timestamp
                ).commit()
            }

            syncResult = postSurvonJson(context, json.toString())
        }
        return syncResult
    }

    /** Write/update blood pressure measurements as json records to Survon */
    fun syncBloodPressureList(
        context: Context,
        bpDataList: List<BloodPressure>,
        sourceApp: String,
        forced: Boolean,
        zoneID: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        // Starts true so an empty list reports success; each reading is sent in the given order
        // and a single false makes the total false while the rest are still attempted.
        var syncResult = true
        for (item: BloodPressure in bpDataList) {
            // An empty sourceApp is replaced per reading by that reading's label.
            val itemSource = sourceApp.ifEmpty { item.label }
            syncResult = syncResult and syncBloodPressure(context, item, itemSource, forced, zoneID)
        }
        return syncResult
    }

    /** Write/update distance (meters, not the distance in steps) total to Survon */
    fun syncDistanceTotal(
        context: Context,
        day: Long,
        distance: Float,
        sourceApp: String,
        zoneID: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        // Daily totals keep no watermark and take no forced flag: every call with a positive
        // distance posts again for the given day, while zero or a negative distance returns false
        // without a request.
        var syncResult = false
        if (distance > 0) {
            // The day value is used as given for the timestamp; nothing here moves it to the start
            // of the day.
            val zonedDateTime = Instant.ofEpochMilli(day).atZone(zoneID)
            val userTimeStamp = zonedDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

            val json = JSONObject()
            json.put("operation", "write")
            json.put("data_type", "distance_total")
            json.put("granularity", "daily")
            json.put("user_timestamp", userTimeStamp)
            json.put("source_app", sourceApp)

            val jsonData = JSONObject()
            jsonData.put("value", distance)
            jsonData.put("unit", "m")
            json.put("data", jsonData)

            syncResult = postSurvonJson(context, json.toString())
        }
        return syncResult
    }

    //// HRV ////

    fun syncHrvInterval(
        context: Context,
        day: Long,
        dataList: List<HrvData>,
        sourceApp: String,
        forced: Boolean,
        isDayStartBased: Boolean = true,
        zoneID: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        // Minute-averages one day of HRV samples and sends them as one interval record of rmssd
        // values with offsets from the base time. The stored HRV time is shared with syncHrvDaily,
        // which calls this once per day window.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val lastTime =
            prefs.getLong(context.getString(R.string.last_time_hrv_to_survon), 0L)
        var syncResult = false
        // An empty window returns false at once, which turns syncHrvDaily's combined result false
        // for that day.
        if (dataList.isEmpty()) return false
        // remove the existing values of the day before a forced write
        if (!isDayStartBased && forced) deleteSurvonRange(
            context, day, Utilities.getDayEnd(day),
            "hrv", "interval", sourceApp
        )

        // Raw count, used only in the log line below.
        val originalSize = dataList.size

        // average per minute
        val averageByTimeReducedList =
            dataList
                .groupBy { it.timestamp / (60 * 1000) } // 1-minute buckets
                .mapValues { (_, records) -> records.map { it.value }.average() }
                .map { (bucket, avgDist) -> HrvData(bucket * 60 * 1000, avgDist.toInt()) }
        // Bucket means are cut to Int, e.g. samples of 41, 42 and 44 average 42.33 and are sent as
        // 42. Forced mode sends every bucket of the day; the server range is only cleared above
        // when offsets are not day-start based. Unforced mode keeps only buckets whose start is
        // after the stored time.
        val reducedList = if (forced) {
            averageByTimeReducedList.sortedBy { it.timestamp }
        } else {
            averageByTimeReducedList
                .filter { it.timestamp > lastTime }
                .sortedBy { it.timestamp }
        }
        Utilities.writeLog(
            context, "reduced survon hrv data #$originalSize to average #${averageByTimeReducedList.size} " +
                    "to only new: #${reducedList.size}"
        )
        if (reducedList.isNotEmpty()) {

            // The newest bucket start is both the freshness value and the watermark written below.
            val last = reducedList.last().timestamp
            if (!forced && last <= lastTime) {
                Utilities.writeLog(
                    context, "no new daily hrv data to be synced to Survon, " +
                            "last hrv time ${dateFormat.format(last)}"
                )
                return false
            }

            val first = reducedList.first().timestamp
            // Day-start based offsets count from the window start; otherwise from the first sent
            // bucket, which then has offset 0.
            val useDay = if (isDayStartBased) day else first

            val zonedDateTime = Instant.ofEpochMilli(useDay).atZone(zoneID)
            val userTimeStamp = zonedDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

            val json = JSONObject()
            json.put("operation", "write")
            json.put("data_type", "hrv")
            json.put("granularity", "interval")
            json.put("user_timestamp", userTimeStamp)
            json.put("source_app", sourceApp)

            var count = 0
            val jsonArray = JSONArray()
            for (hrv in reducedList) {
                // Whole seconds from the base time, e.g. a bucket at 06:15:00 with the base at
                // midnight gives 22,500.
                val offset = (hrv.timestamp - useDay) / 1000
                // Negative offsets only come from buckets before the base time; they are logged
                // and dropped from the payload.
                if (offset >= 0) {
                    val jsonData = JSONObject()
                    jsonData.put("rmssd", hrv.value)
                    jsonData.put("unit", "ms")
                    jsonData.put("offset", offset)
                    jsonArray.put(jsonData)
                    count++
                } else {
                    // this should never happen since all data is from the day of the useDay
                    Utilities.writeLog(
                        context, "hrv data outside time range. hrv time: ${dateFormat.format(hrv.timestamp)} " +
                                "day: ${dateFormat.format(day)} base time: ${dateFormat.format(useDay)}"
                    )
                }
            }
            Utilities.writeLog(
                context, "store hrv to survon #$count " +
                        "at ${dateFormat.format(day)} base time: ${dateFormat.format(useDay)}"
            )
            json.put("data", jsonArray)
            // The watermark moves to the last bucket start before the post and stays there even if
            // the post fails.
            if (last > lastTime) prefs.edit().putLong(
                context.getString(R.string.last_time_hrv_to_survon), last
            ).commit()
            // One request carries the whole day's array.
            syncResult = postSurvonJson(context, json.toString())
        } else
            Utilities.writeLog(
                context,
                "survon: original hrv list was not empty, but no new daily values, only overlap"
            )
        return syncResult
    }

    /**
     * Splits the HRV data per day and writes each day to Survon.
     */
    fun syncHrvDaily(
        context: Context,
        dataList: List<HrvData>,
        sourceApp: String,
        forced: Boolean,
        isDayStartBased: Boolean = true,
        zoneID: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        // Sorts the samples, then walks day windows from the day start of the first sample to the
        // window holding the last sample, passing each window's samples to syncHrvInterval with
        // that window's start as the day.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val lastTime =
            prefs.getLong(context.getString(R.string.last_time_hrv_to_survon), 0L)
        var syncResult = false
        if (dataList.isNotEmpty()) {
            // Sorting makes first and last the true earliest and latest samples, whatever order
            // the caller used.
            val list = dataList.sortedBy { it.timestamp }
            // The first window begins at the day start given by Utilities.getDayStart for the
            // earliest sample.
            val firstDay = Utilities.getDayStart(list.first().timestamp)
            var day = firstDay
            var nextDay = Utilities.getDayEnd(day)
            val last = list.last().timestamp

            // The whole list is skipped up front when even its newest sample is not after the
            // stored time.
            if (!forced && last <= lastTime) {
                Utilities.writeLog(
                    context, "no new daily hrv data to be synced to Survon, last hrv time: ${dateFormat.format(last)} " +
                            "and last time synced: ${dateFormat.format(lastTime)}"
                )
                return false
            }

            // Starts true; each window's result is combined into it with and.
            var finalResult = true

            // The loop runs while the window start is not past the newest sample, so the window
            // holding that sample is always included.
            while (day <= last) {
                val y = ArrayList<HrvData>()
                for (z in list) {
                    // Window bounds are half-open: a sample exactly at nextDay belongs to the
                    // following window.
                    if ((z.timestamp >= day) && (z.timestamp < nextDay)) {
                        y.add(z)
                    }
                }
                // A window with no samples passes an empty list, for which syncHrvInterval returns
                // false, so a day with no data turns the combined result false while the loop goes
                // on.
                syncResult = syncHrvInterval(
                    context, day, y, sourceApp, forced, isDayStartBased,
                    zoneID,
                )
                finalResult = finalResult and syncResult
                // Advances via Utilities.getNextDay and recomputes the window end for the next
                // pass.
                day = Utilities.getNextDay(day)
                nextDay = Utilities.getDayEnd(day)
            }

            // Stores the newest raw sample time, which can be later than the bucket start
            // syncHrvInterval stored for the last day.
            if (last > lastTime) prefs.edit().putLong(
                context.getString(R.string.last_time_hrv_to_survon),
                last
            ).commit()

            // The returned value is the AND over all windows, not the result of the last one.
            syncResult = finalResult
        }
        return syncResult
    }

    //// HR ////

    fun syncHeartRateInterval(
        context: Context,
        day: Long,
        dataList: List<HeartRateData>,
        sourceApp: String,
        forced: Boolean,
        zoneID: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        // Unlike the HRV and respiration versions, offsets always count from day, no server range
        // is cleared, and unforced calls send every bucket of the day once the newest bucket is
        // after the stored time.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val lastTime =
            prefs.getLong(context.getString(R.string.last_time_hr_to_survon), 0L)
        var syncResult = false
        // An empty list returns false without a request.
        if (dataList.isNotEmpty()) {
            // Per-minute means are cut to Int, e.g. 71 and 74 bpm in one minute give 72.5 and are
            // sent as 72.
            val averageByTimeReducedList =
                dataList
                    .groupBy { it.timestamp / (60 * 1000) } // 1-minute buckets
                    .mapValues { (_, records) -> records.map { it.bpm }.average() }
                    .map { (bucket, avgDist) -> HeartRateData(bucket * 60 * 1000, avgDist.toInt()) }

            Utilities.writeLog(
                context, "reduced survon hr data #${dataList.size} " +
                        "to #${averageByTimeReducedList.size}"
            )
            // Sorted so that last below is the newest minute of the day.
            val reducedList = averageByTimeReducedList.sortedBy { it.timestamp }
            val last = reducedList.last().timestamp

            // Only the newest bucket is compared, so older buckets of the same day are resent
            // along with any new one.
            if (!forced && last <= lastTime) {
                Utilities.writeLog(
                    context,
                    "no new daily hr data to be synced to Survon, last hr time ${dateFormat.format(last)}"
                )
                return false
            }

            val zonedDateTime = Instant.ofEpochMilli(day).atZone(zoneID)
            val userTimeStamp = zonedDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

            val json = JSONObject()
            json.put("operation", "write")
            json.put("data_type", "heart_rate")
            json.put("granularity", "interval")
            json.put("user_timestamp", userTimeStamp)
            // An empty source name falls back to the label of the first raw record passed in.
            json.put("source_app", sourceApp.ifEmpty { dataList.first().label })

            var count = 0
            val jsonArray = JSONArray()
            for (bpm in reducedList) {
                // Seconds from the given day value, e.g. a bucket at 14:00:00 with day at midnight
                // gives 50,400.
                val offset = (bpm.timestamp - day) / 1000
                // A bucket before day gets a negative offset; it is logged and left out.
                if (offset >= 0) {
                    val jsonData = JSONObject()
                    jsonData.put("value", bpm.bpm)
                    jsonData.put("unit", "bpm")
                    jsonData.put("offset", offset)
                    jsonArray.put(jsonData)
                    count++
                } else {
                    // this should never happen since all data is from the day of the useDay
                    Utilities.writeLog(
                        context, "hr data outside time range. hr: ${dateFormat.format(bpm.timestamp)} " +
                                "day: ${dateFormat.format(day)}"
                    )
                }
            }
            Utilities.writeLog(context, "store hr to survon #$count at ${dateFormat.format(day)}")
            // The stored time becomes the newest bucket start, written before the post.
            if (last > lastTime) prefs.edit().putLong(
                context.getString(R.string.last_time_hr_to_survon), last
            ).commit()
            json.put("data", jsonArray)
            syncResult = postSurvonJson(context, json.toString())
        }
        return syncResult
    }

    fun syncHeartRateDaily(
        context: Context,
        dataList: List<HeartRateData>,
        sourceApp: String,
        forced: Boolean,
        zoneID: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        // Splits heart rate samples into day windows and sends each window through
        // syncHeartRateInterval; the stored heart rate time is read here only for the early exit
        // and written once after the loop.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val lastTime =
            prefs.getLong(context.getString(R.string.last_time_hr_to_survon), 0L)
        var syncResult = false
        if (dataList.isNotEmpty()) {
            val list = dataList.sortedBy { it.timestamp }
            // list[0] is the earliest sample because the list was just sorted.
            val firstDay = Utilities.getDayStart(list[0].timestamp)
            var day = firstDay
            var nextDay = Utilities.getDayEnd(day)
            val last = list.last().timestamp

            // Returns before any request when nothing in the list is after the stored time.
            if (!forced && last <= lastTime) {
                Utilities.writeLog(context, "no new daily hr data to be synced to Survon")
                return false
            }

            var finalResult = true

            // Covers every window from the first sample's day through the day holding the last
            // sample, including days without samples in between.
            while (day <= last) {
                val y = ArrayList<HeartRateData>()
                for (z in list) {
                    // Half-open window, so a sample exactly at nextDay goes to the next day.
                    if ((z.timestamp >= day) && (z.timestamp < nextDay)) y.add(
                        z
                    )
                }
                // An empty window makes syncHeartRateInterval return false, which turns the
                // combined result false.
                syncResult = syncHeartRateInterval(context, day, y, sourceApp, forced, zoneID)
                finalResult = finalResult and syncResult
                day = Utilities.getNextDay(day)
                nextDay = Utilities.getDayEnd(day)
            }

            // Stores the newest raw sample time, which may be later than the bucket start the
            // interval method stored.
            if (last > lastTime) prefs.edit().putLong(
                context.getString(R.string.last_time_hr_to_survon),
                last
            ).commit()

            // Reports the AND of every window's result.
            syncResult = finalResult
        }
        return syncResult
    }

    //// Nutrition ////

    fun syncNutrition(
        context: Context,
        nutritionData: NutritionRecord,
        sourceApp: String,
        forced: Boolean,
        zoneID: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        // Sends one nutrition record as a point with its listed nutrient fields and a unit of g;
        // records with zero or negative calories are never sent.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val lastTime =
            prefs.getLong(context.getString(R.string.last_time_nutrition_to_survon), 0L)
        var syncResult = false
        // The skip test here is strictly older, so an unforced call sends a record whose time
        // equals the stored time again.
        if (!forced && lastTime > nutritionData.timestamp) {
            Utilities.writeLog(context, "no new nutrition data to be synced to Survon")
        } else if (nutritionData.calories > 0) {
            val zonedDateTime = Instant.ofEpochMilli(nutritionData.timestamp).atZone(zoneID)
            val userTimeStamp = zonedDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

            val json = JSONObject()
            json.put("operation", "write")
            json.put("data_type", "nutrition")
            json.put("granularity", "point")
            json.put("user_timestamp", userTimeStamp)
            json.put("source_app", sourceApp)

            val jsonData = JSONObject()
            jsonData.put("meal_type", mealTypeFromCode(nutritionData.servings))
            jsonData.put("calories", nutritionData.calories)
            jsonData.put("protein", nutritionData.protein)
            jsonData.put("carbohydrates", nutritionData.carbohydrates)
            jsonData.put("fat", nutritionData.fat)
            jsonData.put("saturated_fat", nutritionData.saturatedFat)
            jsonData.put("fiber", nutritionData.fiber)
            jsonData.put("sugar", nutritionData.sugar)
            jsonData.put("sodium", nutritionData.sodium)
            jsonData.put("cholestorol", nutritionData.cholesterol)
            jsonData.put("iron", nutritionData.iron)
            jsonData.put("calcium", nutritionData.calcium)
            jsonData.put("magnesium", nutritionData.caffeine)
            jsonData.put("potassium", nutritionData.potassium)
            jsonData.put("vitamin_a", nutritionData.vitaminA)
            jsonData.put("vitamin_c", nutritionData.vitaminC)
            jsonData.put("vitamin_d", nutritionData.vitaminD)
            jsonData.put("unit", "g")
            json.put("data", jsonData)

            // Raises the stored nutrition time before posting, whatever the post returns.
            if (nutritionData.timestamp > lastTime) {
                prefs.edit().putLong(
                    context.getString(R.string.last_time_nutrition_to_survon),
                    nutritionData.timestamp
                ).commit()
            }
            // Returns the post result; skipped records return false.
            syncResult = postSurvonJson(context, json.toString())
        }
        return syncResult
    }

    /**
     * Sends each nutrition record in the given order and ANDs the results; an empty list returns
     * true.
     */
    fun syncNutritionList(
        context: Context,
        nutritionList: List<NutritionRecord>,
        sourceApp: String,
        forced: Boolean,
        zoneID: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        var syncResult = true
        // In forced mode the server range from the earliest to the latest record time is cleared
        // first so the resend replaces it; the delete's result is not checked.
        if (forced && nutritionList.isNotEmpty()) {
            // Sorted only to find the bounds of the delete range; the loop below still uses the
            // caller's order.
            val sorted = nutritionList.sortedBy { it.timestamp }
            val first = sorted.first().timestamp
            val last = sorted.last().timestamp
            // Point granularity matches the records sent by syncNutrition.
            deleteSurvonRange(context, first, last, "nutrition", "point", sourceApp)
        }
        // An empty sourceApp is replaced per record by that record's notes.
        for (element in nutritionList) {
            syncResult =
                syncResult and syncNutrition(
                    context,
                    element,
                    sourceApp.ifEmpty { element.notes }, forced, zoneID
                )
        }
        return syncResult
    }

    //// Oxygen saturation ////

    fun syncOxygenSaturationInterval(
        context: Context,
        day: Long,
        dataList: List<IntervalRecord>,
        sourceApp: String,
        forced: Boolean,
        isDayStartBased: Boolean = true,
        zoneID: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        // Minute-averages one day of oxygen saturation readings and sends them as an interval
        // record of whole percentages with offsets from the base time. The stored saturation time
        // is shared with syncOxygenSaturationDaily.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val lastTime =
            prefs.getLong(context.getString(R.string.last_time_os_to_survon), 0L)
        var syncResult = false
        // Logs the mode and input size on every call, even when the list is empty.
        Utilities.writeLog(
            context,
            "check os to survon: " +
                    "based on day start time: $isDayStartBased data list size: ${dataList.size}"
        )
        // An empty list skips everything and returns false.
        if (dataList.isNotEmpty()) {
            // remove the existing values of the day before a forced write
            if (!isDayStartBased && forced) deleteSurvonRange(
                context, day, Utilities.getDayEnd(day),
                "oxygen_saturation", "interval", sourceApp
            )
            // Raw count, used only in the log below.
            val originalSize = dataList.size
            // Each minute bucket becomes an IntervalRecord spanning that minute, e.g. bucket 16666
            // runs from 999,960,000 to 1,000,020,000 ms, valued with the mean as a Float.
            val averageByTimeReducedList =
                dataList
                    .groupBy { it.startTime / (60 * 1000) } // 1-minute buckets
                    .mapValues { (_, records) -> records.map { it.value }.average() }
                    .map { (bucket, avgDist) -> IntervalRecord(bucket * 60 * 1000, bucket * 60 * 1000 + 60 * 1000, avgDist.toFloat()) }
            val list: List<IntervalRecord>
            // Forced mode clears the day window on the server and then sends every bucket of the
            // day.
            if (forced) {
                deleteSurvonRange(
                    context, day, Utilities.getDayEnd(day),
                    "oxygen_saturation", "interval", sourceApp
                )
                list = averageByTimeReducedList.sortedBy { it.startTime }
            } else {
                // Unforced filter: with isDayStartBased every bucket from the day start onward is
                // kept, so the whole day is resent; otherwise only buckets starting after the
                // stored time, since >= lastTime + 1 equals > lastTime for whole milliseconds.
                list = averageByTimeReducedList
                        .filter { it.startTime >= (if (isDayStartBased) day else lastTime+1 ) }
                        .sortedBy { it.startTime }
            }
            val reducedList = list
            Utilities.writeLog(
                context, "reduced survon os data #$originalSize to average #${averageByTimeReducedList.size} " +
                        "to only new: #${reducedList.size}"
            )
            if (reducedList.isNotEmpty()) {
                // The newest bucket start serves as the freshness value and the watermark.
                val last = reducedList.last().startTime
                // this check should not block when it is based on day start
                if (!forced && !isDayStartBased && last <= lastTime) {
                    Utilities.writeLog(
                        context,
                        "no new daily os data to be synced to Survon, last os time ${dateFormat.format(last)}"
                    )
                    return false
                }

                val first = reducedList.first().startTime
                // With isDayStartBased the offsets count from day; otherwise from the first sent
                // bucket.
                val useDay = if (isDayStartBased) day else first

                val zonedDateTime = Instant.ofEpochMilli(useDay).atZone(zoneID)
                val userTimeStamp = zonedDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

                val json = JSONObject()
                json.put("operation", "write")
                json.put("data_type", "oxygen_saturation")
                json.put("granularity", "interval")
                json.put("user_timestamp", userTimeStamp)
                // An empty source name falls back to the label of the first raw record of the day.
                json.put("source_app", sourceApp.ifEmpty { dataList.first().label })

                var count = 0
                val jsonArray = JSONArray()
                for (bpm in reducedList) {
                    // Seconds from the base time, e.g. a bucket at 03:00:00 with the base at
                    // midnight gives 10,800.
                    val offset = (bpm.startTime - useDay) / 1000
                    if (offset >= 0) {
                        val jsonData = JSONObject()
                        // The Float mean is cut to a whole number, e.g. 97.8 is sent as 97.
                        jsonData.put("value", bpm.value.toInt())
                        jsonData.put("unit", "percent")
                        jsonData.put("offset", offset)
                        jsonArray.put(jsonData)
                        count++
                    } else {
                            // Buckets before the base time are logged and left out of the payload.
                            Utilities.writeLog(
                                context, "os data outside time range. hr: ${dateFormat.format(bpm.startTime)} " +
                                    "day: ${dateFormat.format(day)} " +
                                    "base time: ${dateFormat.format(useDay)}"
                        )
                    }
                }

                Utilities.writeLog(
                    context, "store os to survon #$count at ${dateFormat.format(day)} " +
                            "base time: ${dateFormat.format(useDay)}"
                )
                // Stores the newest bucket start before posting, whatever the post returns.
                if (last > lastTime) prefs.edit().putLong(context.getString(R.string.last_time_os_to_survon), last).commit()
                json.put("data", jsonArray)
                // All of the day's buckets go out together in one request.
                syncResult = postSurvonJson(context, json.toString())
            } else
                Utilities.writeLog(
                    context,
                    "survon: original os list was not empty, but no new daily values, only overlap"
                )
        }
        return syncResult
    }

    fun syncOxygenSaturationDaily(
        context: Context,
        dataList: List<IntervalRecord>,
        sourceApp: String,
        forced: Boolean,
        isDayStartBased: Boolean = true,
        zoneID: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        // Splits saturation readings into day windows by start time and sends each through
        // syncOxygenSaturationInterval with the same mode flags; the stored saturation time is
        // used for the early exit and written once after the loop.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val lastTime =
            prefs.getLong(context.getString(R.string.last_time_os_to_survon), 0L)
        var syncResult = false
        if (dataList.isNotEmpty()) {
            val list = dataList.sortedBy { it.startTime }
            // list[0] is the earliest reading because the list was just sorted by start time.
            val firstDay = Utilities.getDayStart(list[0].startTime)
            var day = firstDay
            var nextDay = Utilities.getDayEnd(day)
            val last = list.last().startTime

            // Returns before any request when even the newest reading is not after the stored
            // time.
            if (!forced && last <= lastTime) {
                Utilities.writeLog(context, "no new daily os data to be synced to Survon")
                return false
            }

            var finalResult = true

            // Visits every day from the first reading's day through the day holding the last one.
            while (day <= last) {
                val y = ArrayList<IntervalRecord>()
                for (z in list) {
                    if ((z.startTime >= day) && (z.startTime < nextDay)) y.add(
                        z
                    )
                }
                // A day with no readings makes the interval call return false, which the
                // combination below carries into the final result.
                syncResult = syncOxygenSaturationInterval(
                    context, day, y, sourceApp, forced,
                    isDayStartBased, zoneID
                )
                finalResult = finalResult and syncResult
                day = Utilities.getNextDay(day)
                nextDay = Utilities.getDayEnd(day)
            }

            // Stores the newest raw start time after all days were handled.
            if (last > lastTime) prefs.edit().putLong(
                context.getString(R.string.last_time_os_to_survon),
                last
            ).commit()

            syncResult = finalResult
        }
        return syncResult
    }

    /**
     * Splits the respiration data per day and writes each day to Survon.
     */
    fun syncRespirationDaily(
        context: Context,
        dataList: List<DistanceRecord2>,
        sourceApp: String,
        forced: Boolean,
        isDayStartBased: Boolean = true,
        zoneID: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        // Reads the respiration watermark only for the early exit; each syncRespirationDay call
        // reads and raises the same key itself.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val lastTime =
            prefs.getLong(context.getString(R.string.last_time_respiration_to_survon), 0L)
        var syncResult = false
        if (dataList.isNotEmpty()) {
            // Sorting makes list[0] and list.last() the earliest and latest samples for the day
            // walk.
            val list = dataList.sortedBy { it.timestamp }
            val firstDay = Utilities.getDayStart(list[0].timestamp)
            var day = firstDay
            var nextDay = Utilities.getDayEnd(day)
            val last = list.last().timestamp

            // Nothing newer than the stored time means no day is visited and no request is made.
            if (!forced && last <= lastTime) {
                Utilities.writeLog(context, "no new respiration data to be synced to Survon")
                return false
            }

            var finalResult = true

            // Each pass covers one half-open window [day, nextDay), starting at the first sample's
            // day start.
            while (day <= last) {
                val y = ArrayList<DistanceRecord2>()
                for (z in list) {
                    if ((z.timestamp >= day) && (z.timestamp < nextDay)) y.add(
                        z
                    )
                }
                // An empty window returns false from syncRespirationDay, so a day without samples
                // makes the combined result false.
                syncResult = syncRespirationDay(
                    context, day, y, sourceApp, forced,
                    isDayStartBased, zoneID
                )
                finalResult = finalResult and syncResult
                day = Utilities.getNextDay(day)
                nextDay = Utilities.getDayEnd(day)
            }

            // Stores the newest raw sample time, which can be later than the bucket start
            // syncRespirationDay stored.
            if (last > lastTime) prefs.edit().putLong(
                context.getString(R.string.last_time_respiration_to_survon),
                last
            ).commit()

            // Returns the AND over all days.
            syncResult = finalResult
        }
        return syncResult
    }

    //// Calories ////

    /** Write/update resting calories total to Survon */
    fun syncCaloriesResting(
        context: Context,
        day: Long,
        rhr: Float,
        sourceApp: String,
        zoneID: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        // Posts the given value as a daily kcal total at the day's timestamp when it is positive;
        // there is no watermark or forced handling, so repeated calls post again.
        var syncResult = false
        if (rhr > 0) {
            val zonedDateTime = Instant.ofEpochMilli(day).atZone(zoneID)
            val userTimeStamp = zonedDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

            val json = JSONObject()
            json.put("operation", "write")
            json.put("data_type", "calories_resting")
            json.put("granularity", "daily")
            json.put("user_timestamp", userTimeStamp)
            json.put("source_app", sourceApp)

            val jsonData = JSONObject()
            jsonData.put("value", rhr)
            jsonData.put("unit", "kcal")
            json.put("data", jsonData)

            syncResult = postSurvonJson(context, json.toString())
        }
        return syncResult
    }

    /**
     * Public entry to the browser authorization flow; it only delegates to openSurvonAuthorization
     * with the given activity.
     */
    fun startSurvonAuthorization(activity: Activity) {
        openSurvonAuthorization(activity)
    }

    //// Survon helper functions ////

    fun refreshSurvonRegistration(
        context: Context,
    ) {
        // Re-checks the account state and re-registers the token no more than about once every 24
        // to 36 hours, and only when the account is marked in use or some data type syncs to the
        // remote service.
        val general = Utilities.getGeneralPreferences(context)
        val latestCheck = general.getLong(context.getString(R.string.survon_last_registration_time), 0L)
        val state = general.getString(context.getString(R.string.survon_account_state), "inactive")
        // survon_check is read from the general store, where refreshAccountStatus writes it.
        val isUsingSurvon = general.getBoolean(context.getString(R.string.survon_check), false)
        // check about once a day, with a random delay of up to 12 hours
        val isCheckTime = (latestCheck < (System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS - Random.nextLong(0L, 12 * 60 * 60 * 1000L)))
        // The check is due when the last check is older than 24 h plus a random 0 to 12 h drawn
        // anew on every call; e.g. a check made 30 hours ago passes only when the draw is under 6
        // hours, roughly half the time. A stored state of undefined does not count as being in
        // use, but any enabled sync direction does.
        val refresh = (
                (isUsingSurvon && state != "undefined")
                || isAnySyncDirectionSurvon(context)
        ) && isCheckTime
        if (refresh) {
            Utilities.writeLog(context, "survon current check: $isUsingSurvon  current status: $state")
            // The user id comes from the default store and the token from the general store; both
            // must be present.
            val userId = getSurvonUserId(context)
            val token = getSurvonToken(context)
            if (userId != null && token != null) {
                // refreshAccountStatus may return IRRELEVANT without contacting the server; that
                // and ERROR skip registration and leave the last registration time unchanged, so
                // the time test keeps passing on later calls.
                val result = refreshAccountStatus(context)
                if (result != RequestResult.ERROR && result != RequestResult.IRRELEVANT) {
                    // suspended is registered as inactive
                    registerAccessToken(
                        context, userId, token,
                        if (result == RequestResult.POSITIVE) "active" else "inactive"
                    )
                    // The time is recorded even when registerAccessToken failed, since its result
                    // is not checked.
                    general.edit().putLong(context.getString(R.string.survon_last_registration_time), System.currentTimeMillis()).commit()
                }
            } else {
                Utilities.writeLog(
                    context,
                    "weird situation: no user id or token for survon while checking account status"
                )
            }
        }
    }

    //// Resting heart rate ////

    /** write or update resting heart rate value for the given day */
    fun syncRestingHeartRate(
        context: Context,
        day: Long,
        rhr: Int,
        sourceApp: String,
        forced: Boolean,
        zoneID: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        // Sends one resting heart rate value per day, stamped at day. The stored resting heart
        // rate time is compared with day itself, so once any time on or after that day start is
        // stored, unforced calls skip the day.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val lastTime =
            prefs.getLong(context.getString(R.string.last_time_rhr_to_survon), 0L)
        var syncResult = false
        // Skipped days and values of zero or less return false without a request.
        if (!forced && lastTime >= day) {
            Utilities.writeLog(context, "no new daily rhr data to be synced to Survon")
        } else if (rhr > 0) {
            val zonedDateTime = Instant.ofEpochMilli(day).atZone(zoneID)
            val userTimeStamp = zonedDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

            val json = JSONObject()
            json.put("operation", "write")
            json.put("data_type", "heart_rate_resting")
            json.put("granularity", "daily")
            json.put("user_timestamp", userTimeStamp)
            json.put("source_app", sourceApp)

            val jsonData = JSONObject()
            jsonData.put("value", rhr)
            jsonData.put("unit", "bpm")
            json.put("data", jsonData)

            // Stores the day value, not a sample time, before the post.
            if (day > lastTime) prefs.edit().putLong(
                context.getString(R.string.last_time_rhr_to_survon), day
            ).commit()

            syncResult = postSurvonJson(context, json.toString())
        }
        return syncResult
    }

    /** write or update the resting heart rate per day, averaged over the values of that day. The date is the start of the day */
    fun syncRestingHeartRateList(
        context: Context,
        dataList: List<HeartRateData>,
        sourceApp: String,
        forced: Boolean = false,
        zoneID: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        // Integer-averages each day window's samples and calls syncRestingHeartRate once per
        // non-empty day; days without samples are passed over without affecting the result.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val lastTime =
            prefs.getLong(context.getString(R.string.last_time_rhr_to_survon), 0L)
        var syncResult = false
        // Sorted so the first and last samples bound the day walk.
        val list = dataList.sortedBy { it.timestamp }
        if (list.isNotEmpty()) {
            val firstDay = Utilities.getDayStart(list[0].timestamp)
            var day = firstDay
            var nextDay = Utilities.getDayEnd(day)
            val last = list.last().timestamp

            // Returns early when even the newest sample is not after the stored time.
            if (!forced && last <= lastTime) {
                Utilities.writeLog(context, "no new daily rhr data to be synced to Survon")
                return false
            }

            var finalResult = true

            while (day <= last) {
                val y = ArrayList<HeartRateData>()
                // Reset for each day; holds the sum first and the average after the division
                // below.
                var avgValue = 0
                for (z in list) {
                    if ((z.timestamp >= day) && (z.timestamp < nextDay)) y.add(
                            z
                    )
                }
                for (z in y) {
                    // Sums bpm as Int, e.g. 58, 61 and 62 give 181.
                    avgValue += z.bpm
                }
                if (y.isNotEmpty()) {
                    // Integer division truncates, e.g. 181 / 3 gives 60.
                    avgValue /= y.size
                    syncResult = syncRestingHeartRate(
                        context, day, avgValue, sourceApp, forced, zoneID
                    )
                    finalResult = finalResult and syncResult
                }

                day = Utilities.getNextDay(day)
                nextDay = Utilities.getDayEnd(day)
            }

            // Stores the newest raw sample time; because it lies inside the last day, a later
            // unforced call for that same day is skipped by syncRestingHeartRate's day test.
            if (last > lastTime) prefs.edit().putLong(
                    context.getString(R.string.last_time_rhr_to_survon),
                    last
            ).commit()

            // Returns the AND of all non-empty days; a list with no non-empty day cannot occur
            // here since the list is not empty.
            syncResult = finalResult
        }
        return syncResult
    }

    /**
     * Sends one sleep session with start, end, total minutes and per-stage minutes. The stored
     * sleep time is the session end, so unforced calls skip sessions ending at or before it.
     */
    fun syncSleepPeriod(
        context: Context,
        sleepPeriod: SleepSession,
        sourceApp: String,
        forced: Boolean,
        zoneID: ZoneId,
    ): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val lastTime =
            prefs.getLong(context.getString(R.string.last_time_sleep_to_survon), 0L)
        var syncResult = false
        // Comparing against endTime means a session that ends later than the stored time is sent
        // even if it started earlier.
        if (!forced && lastTime >= sleepPeriod.endTime) {
            Utilities.writeLog(context, "no new sleep data to be synced to Survon")
        } else {
            val zonedStartTime = Instant.ofEpochMilli(sleepPeriod.startTime).atZone(zoneID)
            val zonedEndTime = Instant.ofEpochMilli(sleepPeriod.endTime).atZone(zoneID)
            val startTime = zonedStartTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
            val endTime = zonedEndTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

            val json = JSONObject()
            json.put("operation", "write")
            json.put("data_type", "sleep")
            json.put("granularity", "session")
            json.put("user_timestamp", startTime)
            // An empty source name falls back to the session's notes.
            json.put("source_app", sourceApp.ifEmpty { sleepPeriod.notes })

            // create sleep stages (in different types)
            val stages = JSONArray()
            // Whole minutes, truncated, e.g. 29,999,999 ms is 499 minutes, not 500.
            val timeInBedInMinutes =
                ((sleepPeriod.endTime - sleepPeriod.startTime) / (60 * 1000)).toInt()
            // Without stages the whole session goes out as a single asleep stage of the full
            // length.
            if (!sleepPeriod.sleepStages.isNullOrEmpty()) {
                var timeAwake = 0
                var timeAsleep = 0
                var timeDeep = 0
                var timeRem = 0
                // first, sum the stages
                for (stage in sleepPeriod.sleepStages!!) {
                    // Each stage is truncated to minutes on its own, so the sum often falls a few
                    // minutes short of the session total. Levels other than rem, deep and awake,
                    // light and any unknown level included, all add to timeAsleep, which is sent
                    // as light.
                    when (stage.level) {
                        "rem" -> timeRem += ((stage.endTime - stage.startTime) / (60 * 1000)).toInt()
                        "deep" -> timeDeep += ((stage.endTime - stage.startTime) / (60 * 1000)).toInt()
                        "awake" -> timeAwake += ((stage.endTime - stage.startTime) / (60 * 1000)).toInt()
                        "light" -> timeAsleep += ((stage.endTime - stage.startTime) / (60 * 1000)).toInt()
                        else -> timeAsleep += ((stage.endTime - stage.startTime) / (60 * 1000)).toInt()
                    }
                }
                // correction for an exact match with the total sleep length
                if (timeRem + timeAsleep + timeDeep + timeAwake < timeInBedInMinutes) {
                    // if lower, add the difference to the awake time
                    timeAwake += timeInBedInMinutes - (timeRem + timeAsleep + timeDeep + timeAwake)
                } else if (timeRem + timeAsleep + timeDeep + timeAwake > timeInBedInMinutes) {
                    // if higher, subtract the difference from the first stage that is large enough
                    val newEnd = timeRem + timeAsleep + timeDeep + timeAwake - timeInBedInMinutes
                    // Example: 480 minutes in bed with stages summing to 470 adds 10 to awake; a
                    // sum of 490 gives an excess of 10, and awake 20 drops to 10. If no awake,
                    // light or deep value exceeds the excess, rem absorbs it and may reach zero or
                    // below.
                    if (timeAwake > newEnd) timeAwake -= newEnd
                    else if (timeAsleep > newEnd) timeAsleep -= newEnd
                    else if (timeDeep > newEnd) timeDeep -= newEnd
                    else timeRem -= newEnd
                }
                // then create the survon objects
                if (timeAwake > 0) {
                    // Stages are emitted only when positive, in the order awake, deep, rem, light,
                    // so a stage reduced to zero or below is left out.
                    val jsonData = JSONObject()
                    jsonData.put("stage", "awake")
                    jsonData.put("duration", timeAwake)
                    jsonData.put("duration_unit", "minutes")
                    stages.put(jsonData)
                }
                if (timeDeep > 0) {
                    val jsonData = JSONObject()
                    jsonData.put("stage", "deep")
                    jsonData.put("duration", timeDeep)
                    jsonData.put("duration_unit", "minutes")
                    stages.put(jsonData)
                }
                if (timeRem > 0) {
                    val jsonData = JSONObject()
                    jsonData.put("stage", "rem")
                    jsonData.put("duration", timeRem)
                    jsonData.put("duration_unit", "minutes")
                    stages.put(jsonData)
                }
                if (timeAsleep > 0) {
                    val jsonData = JSONObject()
                    jsonData.put("stage", "light")
                    jsonData.put("duration", timeAsleep)
                    jsonData.put("duration_unit", "minutes")
                    stages.put(jsonData)
                }
            } else {
                // The session has no stage data, so the full time in bed is reported under the
                // single asleep stage.
                val jsonData = JSONObject()
                jsonData.put("stage", "asleep")
                jsonData.put("duration", timeInBedInMinutes)
                jsonData.put("duration_unit", "minutes")
                stages.put(jsonData)
            }

            // The session object repeats the start and end as zoned ISO-8601 strings next to the
            // total and the stages array.
            val jsonData = JSONObject()
            jsonData.put("start_time", startTime)
            jsonData.put("end_time", endTime)
            jsonData.put("total_duration", timeInBedInMinutes)
            jsonData.put("duration_unit", "minutes")
            jsonData.put("stages", stages)
            json.put("data", jsonData)

            // Raises the stored time to the session end before posting.
            if (sleepPeriod.endTime > lastTime) prefs.edit().putLong(
                context.getString(R.string.last_time_sleep_to_survon),
                sleepPeriod.endTime
            ).commit()

            // Returns the post result; skipped sessions return false.
            syncResult = postSurvonJson(context, json.toString())
        }
        return syncResult
    }

    /**
     * Sends each session in the given order and ANDs the results; an empty list returns true. The
     * source fallback to notes happens inside syncSleepPeriod.
     */
    fun syncSleepPeriodList(
        context: Context,
        sleepPeriodList: List<SleepSession>,
        sourceApp: String,
        forced: Boolean,
        zoneID: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        var syncResult = true
        for (element in sleepPeriodList) {
            syncResult = syncResult and syncSleepPeriod(context, element, sourceApp, forced, zoneID)
        }
        return syncResult
    }

    /**
     * Fetches an authorization code for the given token with a GET. Returns the first line of a
     * 200 body; any error status, other status or exception gives null. Only a connect timeout is
     * set here.
     */
    fun fetchSurvonAuthCode(context: Context, token: String): String? {
        var authCode: String? = null
        try {
            val url =
                URL("$survonCloudAuthUrl?token=$token")
            // The log line carries the base endpoint only, not the token query.
            Utilities.writeLog(context, "Survon authorization retrieval url: $survonCloudAuthUrl")
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.apply {
                connectTimeout = 5000
                useCaches = false
                requestMethod = "GET"
                setRequestProperty("Authorization", "YOUR_AUTH_CODE_KEY")
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }
            // Reading responseCode sends the request and waits for the status.
            val responseCode: Int = urlConnection.responseCode
            // For an error status the error stream is read in full, but only to log it.
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                val inputStreamReader = InputStreamReader(urlConnection.errorStream)
                val bufferedReader = BufferedReader(inputStreamReader)

                // read all input
                val core = StringBuilder()
                var line = bufferedReader.readLine()
                while (line != null) {
                    core.append(line)
                    line = bufferedReader.readLine()
                }
                bufferedReader.close()
                inputStreamReader.close()
                Utilities.writeLog(context, "error with survon code retrieval: $core")
            } else if (responseCode == HttpURLConnection.HTTP_OK) {
                val inputStreamReader = InputStreamReader(urlConnection.inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                // Only the first line is taken as the code; an empty body yields null.
                authCode = bufferedReader.readLine()
                bufferedReader.close()
                Utilities.writeLog(context, "survon cloud auth response received")
            } else {
                Utilities.writeLog(
                    context,
                    "unexpected result: $responseCode on survon auth code request"
                )
            }
        } catch (e: Exception) {
            // Any exception, including connection failures, is logged and leaves the result null.
            Utilities.writeLog(context, "error with special survon auth code retrieval: $e")
        }
        return authCode
    }

    fun syncSteps(
        context: Context,
        day: Long,
        steps: Int,
        sourceApp: String,
        zoneID: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        // Posts a daily step total at the day's timestamp; only positive totals are sent, with no
        // watermark, so each call with steps posts again.
        var syncResult = false
        if (steps > 0) {
            val zonedDateTime = Instant.ofEpochMilli(day).atZone(zoneID)
            val userTimeStamp = zonedDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

            val json = JSONObject()
            json.put("operation", "write")
            json.put("data_type", "steps")
            json.put("granularity", "daily")
            json.put("user_timestamp", userTimeStamp)
            json.put("source_app", sourceApp)

            val jsonData = JSONObject()
            jsonData.put("value", steps)
            jsonData.put("unit", "steps")
            json.put("data", jsonData)

            syncResult = postSurvonJson(context, json.toString())
        }
        return syncResult
    }

    /**
     * The token lives in the general preferences, not the default store where the user id is kept;
     * it stays null until exchangeAuthCode stores one.
     */
    fun getSurvonToken(context: Context): String? {
        val general = Utilities.getGeneralPreferences(context)
        return general.getString(context.getString(R.string.survon_token), null)
    }

    /**
     * Sums all step counts of the list and sends them as one daily total for day; an empty list or
     * a zero total sends nothing and returns false.
     */
    fun syncStepsList(
        context: Context,
        day: Long,
        stepDataList: List<StepRecord>,
        sourceApp: String,
        zoneID: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        var steps = 0
        for (element in stepDataList) {
            steps += element.steps
        }
        return syncSteps(context, day, steps, sourceApp, zoneID)
    }

    /**
     * Reads the user id from the default shared preferences; null until exchangeAuthCode stores
     * one.
     */
    fun getSurvonUserId(context: Context): String? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val id = prefs.getString(context.getString(R.string.survon_user_id), null)
        return id
    }

    /**
     * Splits readings by their valid flag and sends each reading through the point sender for its
     * kind. Both kinds share one stored temperature time and the absolute group is sent first, so
     * in an unforced call a relative reading not newer than the last absolute one sent in this
     * call is skipped. Returns the AND of all point results, or true for an empty list.
     */
    fun syncTemperatureList(
        context: Context,
        dataList: List<TemperatureData>,
        sourceApp: String,
        baselinePeriod: TemperatureData.BaselinePeriod,
        forced: Boolean,
        zoneID: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        var syncResult = true
        // Entries with valid true are sent as relative values against baselinePeriod. Entries
        // with valid false are sent as absolute temperatures. Each group is reduced and sorted
        // on its own.
        val validCalculated = dataList.filter { it.valid }
        val invalidSensorValues = dataList.filter { !it.valid }
        // An empty group sends nothing and leaves the result untouched.
        if (invalidSensorValues.isNotEmpty()) {
            // correct the list for reduction
            val reducedList = ArrayList<TemperatureData>()
            // Groups with more than maximumInterval readings are averaged per clock hour; groups
            // of 25 or fewer go out one by one.
            if (invalidSensorValues.size > maximumInterval) {
                val source = invalidSensorValues.first().sourceApp
                val offset = invalidSensorValues.first().zoneOffset
                val location = invalidSensorValues.first().location
                // Hour buckets divide by 3,600,000 and floor, e.g. readings at 7,250,000 and
                // 9,000,000 ms share bucket 2 and become one record from 7,200,000 to 10,800,000
                // ms with their mean. Location, source and zone offset are copied from the first
                // reading of the group.
                val averageByTimeReducedList =
                    invalidSensorValues
                        .groupBy { it.timestamp / (60 * 60 * 1000) } // 1-hour buckets
                        .mapValues { (_, records) -> records.map { it.temperature }.average() }
                        .map { (bucket, avgDist) ->
                            TemperatureData(
                                bucket * 60 * 60 * 1000,
                                bucket * 60 * 60 * 1000 + 60 * 60 * 1000,
                                avgDist.toFloat(),
                                location = location,
                                sourceApp = source,
                                zoneOffset = offset
                            )
                        }
                Utilities.writeLog(
                    context, "reduced survon absolute temperature data #${invalidSensorValues.size} " +
                            "to #${averageByTimeReducedList.size}"
                )
                reducedList.addAll(averageByTimeReducedList)
            } else {
                reducedList.addAll(invalidSensorValues)
            }
            // Sorted so each reading sent can raise the stored time in ascending order.
            reducedList.sortBy { it.timestamp }

            // An empty sourceApp is replaced per reading by that reading's own source.
            for (element in reducedList) {
                syncResult =
                    syncResult and syncAbsoluteTemperature(
                        context,
                        element,
                        sourceApp.ifEmpty { element.sourceApp }, forced, zoneID
                    )
            }
        }

        // process the relative values by maximum reducing (applying average on larger intervals to limit the total number)

        if (validCalculated.isNotEmpty()) {
            // correct the list for reduction
            val reducedList = ArrayList<TemperatureData>()
            // Same size test as the absolute group: more than 25 relative readings are
            // hour-averaged.
            if (validCalculated.size > maximumInterval) {
                val source = validCalculated.first().sourceApp
                val offset = validCalculated.first().zoneOffset
                val location = validCalculated.first().location
                // Averaged relative readings also take location, source and zone offset from the
                // first reading of the group.
                val averageByTimeReducedList =
                    validCalculated
                        .groupBy { it.timestamp / (60 * 60 * 1000) } // 1-hour buckets
                        .mapValues { (_, records) -> records.map { it.temperature }.average() }
                        .map { (bucket, avgDist) ->
                            TemperatureData(
                                bucket * 60 * 60 * 1000,
                                bucket * 60 * 60 * 1000 + 60 * 60 * 1000,
                                avgDist.toFloat(),
                                location = location,
                                sourceApp = source,
                                zoneOffset = offset
                            )
                        }
                Utilities.writeLog(
                    context, "reduced survon delta temperature data #${validCalculated.size} " +
                            "to #${averageByTimeReducedList.size}"
                )
                reducedList.addAll(averageByTimeReducedList)
            } else {
                reducedList.addAll(validCalculated)
            }
            // Ascending order keeps unforced sends from skipping readings that are newer than ones
            // already sent in this group.
            reducedList.sortBy { it.timestamp }

            // The same baseline period is attached to every relative reading.
            for (element in reducedList) {
                syncResult =
                    syncResult and syncTemperatureDelta(
                        context,
                        element,
                        baselinePeriod,
                        sourceApp.ifEmpty { element.sourceApp }, forced, zoneID
                    )
            }
        }

        // One false from any reading of either group makes the total false.
        return syncResult
    }

    //// VO2 max ////

    private fun syncVo2Max(
        context: Context,
        vo2max: TimestampedSample,
        source: String,
        forced: Boolean,
        zoneId: ZoneId,
    ): Boolean {
        // Sends one VO2 max value in ml/kg/min as a point; values of zero or less are never sent,
        // and unforced calls skip values not newer than the stored VO2 max time.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val lastTime =
            prefs.getLong(context.getString(R.string.last_time_vo2max_to_survon), 0L)
        var syncResult = false
        // An equal timestamp counts as already sent.
        if (!forced && lastTime >= vo2max.timestamp) {
            Utilities.writeLog(context, "no new vo2max data to be synced to Survon")
        } else if (vo2max.value > 0) {
            val zonedDateTime = Instant.ofEpochMilli(vo2max.timestamp).atZone(zoneId)
            val userTimeStamp = zonedDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

            val json = JSONObject()
            json.put("operation", "write")
            json.put("data_type", "vo2_max")
            json.put("granularity", "point")
            json.put("user_timestamp", userTimeStamp)
            json.put("source_app", source)

            val jsonData = JSONObject()
            jsonData.put("value", vo2max.value)
            jsonData.put("unit", "ml/kg/min")
            json.put("data", jsonData)

            // Raises the stored time before posting, whatever the post returns.
            if (vo2max.timestamp > lastTime) prefs.edit().putLong(
                context.getString(R.string.last_time_vo2max_to_survon),
                vo2max.timestamp
            ).commit()

            syncResult = postSurvonJson(context, json.toString())
        }
        return syncResult
    }

    /**
     * Sends one absolute temperature point without a baseline period. It writes the same stored
     * time that syncTemperatureDelta reads, so relative readings are judged against absolute ones
     * too.
     */
    private fun syncAbsoluteTemperature(
        context: Context,
        temperature: TemperatureData,
        source: String,
        forced: Boolean,
        zoneId: ZoneId,
    ): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // internal storage of the last synced item
        val lastTime =
            prefs.getLong(context.getString(R.string.last_time_temperature_to_survon), 0L)
        var syncResult = false
        // Unforced calls skip readings at or before the shared temperature time.
        if (!forced && lastTime >= temperature.timestamp) {
            Utilities.writeLog(context, "no new absolute temperature data to be synced to Survon")
        } else {
            val zonedDateTime = Instant.ofEpochMilli(temperature.timestamp)
                .atZone(zoneId)
            val userTimeStamp = zonedDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

            val json = JSONObject()
            json.put("operation", "write")
            json.put("data_type", "temperature")
            json.put("granularity", "point")
            json.put("user_timestamp", userTimeStamp)
            json.put("source_app", source)

            val jsonData = JSONObject()
            jsonData.put("value", temperature.temperature)
            jsonData.put("unit", "celcius")
            jsonData.put("measurement_type", "absolute")
            jsonData.put("location", temperature.location.label)
            json.put("data", jsonData)
            // Only raises the shared time, before the post and regardless of its result.
            if (temperature.timestamp > lastTime) {
                prefs.edit().putLong(
                    context.getString(R.string.last_time_temperature_to_survon),
                    temperature.timestamp
                ).commit()
            }
            syncResult = postSurvonJson(context, json.toString())
        }
        return syncResult
    }

    /**
     * Sends each VO2 max value in the given order and ANDs the results; an empty sourceApp is
     * replaced per value by its label.
     */
    fun syncVo2MaxList(
        context: Context,
        vo2MaxList: List<TimestampedSample>,
        sourceApp: String,
        forced: Boolean,
        zoneID: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        var syncResult = true
        for (element in vo2MaxList) {
            syncResult =
                syncResult and syncVo2Max(context, element, sourceApp.ifEmpty { element.label }, forced, zoneID)
        }
        return syncResult
    }

    //// Activities ////

    /** Write/update total active calories to Survon */
    fun syncCaloriesActive(
        context: Context,
        day: Long,
        calories: Float,
        sourceApp: String,
        zoneID: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        // Posts a daily active-calorie total in kcal at the day's timestamp when positive; there
        // is no watermark or forced handling.
        var syncResult = false
        if (calories > 0) {
            val zonedDateTime = Instant.ofEpochMilli(day).atZone(zoneID)
            val userTimeStamp = zonedDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

            val json = JSONObject()
            json.put("operation", "write")
            json.put("data_type", "calories_active")
            json.put("granularity", "daily")
            json.put("user_timestamp", userTimeStamp)
            json.put("source_app", sourceApp)

            val jsonData = JSONObject()
            jsonData.put("value", calories)
            jsonData.put("unit", "kcal")
            json.put("data", jsonData)

            syncResult = postSurvonJson(context, json.toString())
        }
        return syncResult
    }

    /**
     * Sends each activity session in the given order and ANDs the results; sourceApp is passed
     * through as given, with no per-session fallback.
     */
    fun syncActivityList(
        context: Context,
        activityDataList: List<SessionSummary>,
        sourceApp: String,
        forced: Boolean,
        zoneID: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        var syncResult = true
        for (element in activityDataList) {
            syncResult = syncResult and syncActivity(context, element, sourceApp, forced, zoneID)
        }
        return syncResult
    }

    /**
     * Sends each water intake record in the given order and ANDs the results; an empty sourceApp
     * is replaced per record by that record's source.
     */
    fun syncWaterIntakeList(
        context: Context,
        waterIntakeList: List<SourcedMeasurement>,
        sourceApp: String,
        forced: Boolean,
        zoneID: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        var syncResult = true
        for (element in waterIntakeList) {
            syncResult =
                syncResult and syncWaterIntake(context, element, sourceApp.ifEmpty { element.sourceApp }, forced, zoneID)
        }
        return syncResult
    }

    /**
     * Sends one activity session with times, type, duration, distance, calories and heart rate
     * figures. The stored activity time is the session end, so unforced calls skip sessions ending
     * at or before it.
     */
    fun syncActivity(
        context: Context,
        activityData: SessionSummary,
        sourceApp: String,
        forced: Boolean,
        zoneID: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val lastTime =
            prefs.getLong(context.getString(R.string.last_time_activity_to_survon), 0L)
        var syncResult = false
        if (!forced && lastTime >= activityData.endTime) {
            Utilities.writeLog(context, "no new activity data to be synced to Survon")
        } else {
            val zonedStartTime = Instant.ofEpochMilli(activityData.startTime).atZone(zoneID)
            val zonedEndTime = Instant.ofEpochMilli(activityData.endTime).atZone(zoneID)
            val startTime = zonedStartTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
            val endTime = zonedEndTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

            // The type is the sport name, followed by " - " and the sub-sport name only when a
            // sub-sport is set.
            val activityType = activityData.sport.name + (if (activityData.subSport != null) " - "+ activityData.subSport?.name else "")

            val json = JSONObject()
            json.put("operation", "write")
            json.put("data_type", "activity")
            json.put("granularity", "session")
            json.put("user_timestamp", startTime)
            json.put("source_app", sourceApp)

            // create session record
            val jsonData = JSONObject()
            jsonData.put("start_time", startTime)
            jsonData.put("end_time", endTime)
            jsonData.put("activity_type", activityType)
            // Active time in ms cut to whole seconds, e.g. 1,830,500 ms is sent as 1830.
            jsonData.put("duration", activityData.activeTime / 1000)
            jsonData.put("duration_unit", "seconds")
            jsonData.put("distance", activityData.distance)
            jsonData.put("distance_unit", "m")
            jsonData.put("calories", activityData.calories)
            jsonData.put("calories_unit", "kcal")
            jsonData.put("avg_heart_rate", activityData.avgHeartRate)
            jsonData.put("max_heart_rate", activityData.maxHeartRate)
            jsonData.put("heart_rate_unit", "bpm")
            json.put("data", jsonData)

            // Raises the stored time to the session end before the post.
            if (activityData.endTime > lastTime) prefs.edit().putLong(
                context.getString(R.string.last_time_activity_to_survon),
                activityData.endTime
            ).commit()
            syncResult = postSurvonJson(context, json.toString())
        }
        return syncResult
    }

    /**
     * Sends each weight record in the given order and ANDs the results; an empty sourceApp is
     * replaced per record by that record's note.
     */
    fun syncWeightList(
        context: Context,
        weightDataList: List<BodyComposition>,
        sourceApp: String,
        forced: Boolean,
        zoneID: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        var syncResult = true
        for (element in weightDataList) {
            syncResult =
                syncResult and syncWeight(context, element, sourceApp.ifEmpty { element.note }, forced, zoneID)
        }
        return syncResult
    }

    //// Weight ////

    private fun syncWeight(
        context: Context,
        weightData: BodyComposition,
        source: String,
        forced: Boolean,
        zoneId: ZoneId,
    ): Boolean {
        // Sends one weight point in kg with body composition fields; only positive weights are
        // sent, and unforced calls skip readings not newer than the stored weight time.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val lastTime =
            prefs.getLong(context.getString(R.string.last_time_weight_to_survon), 0L)
        var syncResult = false
        if (!forced && lastTime >= weightData.timestamp) {
            Utilities.writeLog(context, "no new weight data to be synced to Survon")
        } else if (weightData.weight > 0) {
            val zonedDateTime = Instant.ofEpochMilli(weightData.timestamp).atZone(zoneId)
            val userTimeStamp = zonedDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

            val json = JSONObject()
            json.put("operation", "write")
            json.put("data_type", "weight")
            json.put("granularity", "point")
            json.put("user_timestamp", userTimeStamp)
            json.put("source_app", source)

            val jsonData = JSONObject()
            jsonData.put("weight", weightData.weight)
            jsonData.put("weight_unit", "kg")
            jsonData.put("body_fat_percentage", weightData.bodyFatPerc)
            jsonData.put("muscle_mass", weightData.proteinPerc)
            jsonData.put("muscle_mass_unit", "kg")
            jsonData.put("bone_mass", weightData.visceralFatIndex)
            jsonData.put("bone_mass_unit", "kg")
            jsonData.put("water_percentage", weightData.boneMass)
            json.put("data", jsonData)

            // Raises the stored weight time before the post.
            if (weightData.timestamp > lastTime) prefs.edit().putLong(
                context.getString(R.string.last_time_weight_to_survon),
                weightData.timestamp
            ).commit()

            syncResult = postSurvonJson(context, json.toString())
        }
        return syncResult
    }

    /**
     * Asks the server to delete all records of one data type and granularity between two instants
     * for the given source. It uses the same gate, credentials and endpoint as postSurvonJson and
     * returns true only on HTTP 200; the callers in this object do not check that result.
     */
    private fun deleteSurvonRange(
        context: Context,
        dayRangeStart: Long,
        dayRangeEnd: Long,
        type: String,
        granularity: String,
        source: String,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // A missing flag counts as an error, so nothing is deleted until exchangeAuthCode has
        // stored false.
        val hasConnectionError = prefs.getBoolean(context.getString(R.string.survon_connection_error), true)
        if (hasConnectionError) {
            Utilities.writeLog(context, "no survon delete range, connection error")
            return false
        }
        var success = false
        val editor = prefs.edit()
        val token = getSurvonToken(context)
        val userId = getSurvonUserId(context)
        // Without token or user id no request is made and false is returned.
        if (token != null && userId != null) {
            try {
                // Both range ends are formatted with the zone parameter, which defaults to the
                // system zone and is not passed by any caller here.
                val zonedDateTime = Instant.ofEpochMilli(dayRangeStart).atZone(zoneId)
                val userTimeStamp = zonedDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                val zonedDateTimeEnd = Instant.ofEpochMilli(dayRangeEnd).atZone(zoneId)
                val userTimeStampEnd = zonedDateTimeEnd.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

                // The user id goes in the query; the bearer token goes in the Authorization
                // header.
                val url = URL("$survonApiUrl?user=$userId")
                val urlConnection = url.openConnection() as HttpURLConnection

                urlConnection.apply {
                    connectTimeout = 5000
                    readTimeout = 5000
                    doInput = true
                    doOutput = true
                    useCaches = false
                    requestMethod = "POST"
                    setRequestProperty("Authorization", "Bearer $token")
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                }
                // connect is called before the output stream is taken, so the request headers
                // above must all be set by this point.
                urlConnection.connect()

                val out: OutputStream = urlConnection.outputStream
                val json = JSONObject()
                json.put("operation", "delete_range")
                json.put("data_type", type)
                json.put("granularity", granularity)
                json.put("start_time", userTimeStamp)
                json.put("end_time", userTimeStampEnd)
                // user_timestamp repeats the range start.
                json.put("user_timestamp", userTimeStamp)
                json.put("source_app", source)
                val jsonString = json.toString()

                Utilities.writeLog(context, "survon delete data: $jsonString")

                // The JSON is written as UTF-8 bytes and the stream closed before the status is
                // read.
                out.write(jsonString.toByteArray(StandardCharsets.UTF_8))
                out.close()

                val responseCode: Int = urlConnection.responseCode
                // Unlike postSurvonJson, a 401 here is only logged and does not set the
                // connection-error flag.
                if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    val inputStreamReader = InputStreamReader(urlConnection.errorStream)
                    val bufferedReader = BufferedReader(inputStreamReader)

                    // read all input
                    val core = StringBuilder()
                    var line = bufferedReader.readLine()
                    while (line != null) {
                        core.append(line)
                        line = bufferedReader.readLine()
                    }
                    bufferedReader.close()
                    inputStreamReader.close()

                    Utilities.writeLog(
                        context,
                        "survon error delete range response code: $responseCode message: $core"
                    )
                    success = false
                } else {
                    val inputStreamReader = InputStreamReader(urlConnection.inputStream)
                    val bufferedReader = BufferedReader(inputStreamReader)

                    // Only the first line of a successful body is read, for the debug log.
                    val core = bufferedReader.readLine()
                    bufferedReader.close()
                    inputStreamReader.close()

                    Utilities.writeDebugLog(context, "Survon delete range response: $core")
                    val responseMessage = urlConnection.responseMessage
                    // Success also marks the access token as registered; any other non-error
                    // status marks it unregistered.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        // delete range is OK
                        Utilities.writeDebugLog(
                            context,
                            "Survon delete range action is ok: $responseMessage"
                        )
                        // mark the access token as registered
                        editor.putBoolean(
                            context.getString(R.string.survon_access_token_registered),
                            true
                        )
                        editor.apply()
                        success = true
                    } else {
                        Utilities.writeLog(
                            context, "Survon delete range action is wrong, " +
                                    "http result: $responseCode"
                        )
                        editor.putBoolean(
                            context.getString(R.string.survon_access_token_registered),
                            false
                        )
                        editor.apply()
                        success = false
                    }
                }
            } catch (e: Exception) {
                // Any exception is logged and reported as false.
                Utilities.writeLog(context, "Survon error with delete range action: $e")
                success = false
            }
        }
        return success
    }

    //// Water intake ////

    fun syncWaterIntake(
        context: Context,
        waterIntakeData: SourcedMeasurement,
        sourceApp: String,
        forced: Boolean,
        zoneID: ZoneId,
    ): Boolean {
        // Sends one water intake point in ml; values of zero or less are never sent.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val lastTime =
            prefs.getLong(context.getString(R.string.last_time_water_intake_to_survon), 0L)
        var syncResult = false
        if (!forced && lastTime > waterIntakeData.elapsed) {
            Utilities.writeLog(context, "no new waterIntake data to be synced to Survon")
        } else if (waterIntakeData.value > 0) {
            val zonedDateTime = Instant.ofEpochMilli(waterIntakeData.timestamp).atZone(zoneID)
            val userTimeStamp = zonedDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

            val json = JSONObject()
            json.put("operation", "write")
            json.put("data_type", "water_intake")
            json.put("granularity", "point")
            json.put("user_timestamp", userTimeStamp)
            json.put("source_app", sourceApp)

            val jsonData = JSONObject()
            jsonData.put("value", waterIntakeData.value)
            jsonData.put("unit", "ml")
            json.put("data", jsonData)

            if (waterIntakeData.elapsed > lastTime) prefs.edit().putLong(
                context.getString(R.string.last_time_water_intake_to_survon),
                waterIntakeData.elapsed
            ).commit()
            syncResult = postSurvonJson(context, json.toString())
        }
        return syncResult
    }

    /**
     * Positive-button handler of the missing-browser dialog; the cast holds because that dialog is
     * built with the platform AlertDialog.Builder, and Utilities.closeDialog does the closing.
     */
    private fun onBrowserMissingDialogButton(
        activity: Activity,
        dialog: DialogInterface,
        which: Int,
    ) {
        val browserMissingDialog = dialog as AlertDialog
        Utilities.closeDialog(activity, browserMissingDialog)
    }

    /** sends the json to Survon, returns whether the write/update was accepted */
    private fun postSurvonJson(context: Context, jsonString: String): Boolean {
        // Gate shared with deleteSurvonRange: a set or missing connection-error flag stops every
        // write before any network use.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val hasConnectionError = prefs.getBoolean(context.getString(R.string.survon_connection_error), true)
        if (hasConnectionError) {
            Utilities.writeLog(context, "no survon sync, connection error")
            return false
        }
        var success = false
        val editor = prefs.edit()
        // Token from the general store, user id from the default store; both are required.
        val token = getSurvonToken(context)
        val userId = getSurvonUserId(context)

        // Without token or user id the call returns false without a request.
        if (token != null && userId != null) {
            try {
                // The user id goes in the query; the bearer token goes in the Authorization
                // header.
                val url = URL("$survonApiUrl?user=$userId")
                val urlConnection = url.openConnection() as HttpURLConnection

                // Connect and read each time out after 5 s; output is enabled because the JSON
                // goes in the request body.
                urlConnection.apply {
                    connectTimeout = 5000
                    readTimeout = 5000
                    doInput = true
                    doOutput = true
                    useCaches = false
                    requestMethod = "POST"
                    setRequestProperty("Authorization", "Bearer $token")
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                }
                urlConnection.connect()

                val out: OutputStream = urlConnection.outputStream

                // The full payload is logged before sending.
                Utilities.writeLog(context, "survon write/update data: $jsonString")

                // Written as UTF-8 bytes and the stream closed before the status is read.
                out.write(jsonString.toByteArray(StandardCharsets.UTF_8))
                out.close()

                // Reading responseCode completes the request.
                val responseCode: Int = urlConnection.responseCode
                // Any status of 400 or above is a failure; the error body is read only for the
                // log.
                if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    val inputStreamReader = InputStreamReader(urlConnection.errorStream)
                    val bufferedReader = BufferedReader(inputStreamReader)

                    // read all input
                    val core = StringBuilder()
                    var line = bufferedReader.readLine()
                    while (line != null) {
                        core.append(line)
                        line = bufferedReader.readLine()
                    }
                    bufferedReader.close()
                    inputStreamReader.close()

                    Utilities.writeLog(
                        context,
                        "survon error write/update response code: $responseCode message: $core"
                    )
                    // A 401 marks the token unregistered, sets the connection-error flag and
                    // clears survon_check in the default store; the flag then blocks every later
                    // post and delete until a new code exchange stores false.
                    if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // the access token is not valid (anymore)
                        editor.putBoolean(
                            context.getString(R.string.survon_access_token_registered),
                            false
                        )
                        editor.putBoolean(context.getString(R.string.survon_connection_error), true)
                        editor.putBoolean(context.getString(R.string.survon_check), false)
                        // commit writes synchronously, so the flag is in place before this call
                        // returns and the next sync sees it.
                        editor.commit()
                    }

                    success = false
                } else {
                    val inputStreamReader = InputStreamReader(urlConnection.inputStream)
                    val bufferedReader = BufferedReader(inputStreamReader)

                    // Only the first line of a successful reply is read, for the debug log.
                    val core = bufferedReader.readLine()
                    bufferedReader.close()
                    inputStreamReader.close()

                    Utilities.writeDebugLog(context, "Survon write/update response: $core")
                    val responseMessage = urlConnection.responseMessage
                    // Only 200 counts as accepted; other 2xx and 3xx statuses return false and
                    // mark the token unregistered.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        // write/update is OK
                        Utilities.writeDebugLog(
                            context,
                            "Survon write/update action is ok: $responseMessage"
                        )
                        // mark the access token as registered
                        editor.putBoolean(
                            context.getString(R.string.survon_access_token_registered),
                            true
                        )
                        editor.apply()
                        success = true
                    } else {
                        Utilities.writeLog(
                            context, "Survon write/update action is wrong, " +
                                    "http resul: $responseCode"
                        )
                        editor.putBoolean(
                            context.getString(R.string.survon_access_token_registered),
                            false
                        )
                        editor.apply()
                        success = false
                    }
                }
            } catch (e: Exception) {
                // Timeouts, I/O failures and other exceptions are logged and return false without
                // touching the flags.
                Utilities.writeLog(context, "Survon error with write/update action: $e")
                success = false
            }
        }
        return success
    }

    /** register the access token in Survon server, as soon as it is received by the app */
    fun registerAccessToken(
        context: Context, userId: String, accessToken: String,
        accountState: String,
    ): Boolean {
        // Starts true and is cleared on any outcome other than 201 Created.
        var success = true
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()
        try {
            // register the access token to be able to use the API
            val url = URL(
                "$survonRegisterTokenUrl?" + Uri.Builder()
                    .appendQueryParameter("userID", userId)
                    .appendQueryParameter("accessToken", accessToken)
                    .appendQueryParameter("state", accountState)
                    .build().encodedQuery
            )

            // Uri.Builder has encoded the three query values, so the URL needs no further
            // escaping.
            val urlConnection = url.openConnection() as HttpURLConnection

            urlConnection.apply {
                connectTimeout = 5000
                readTimeout = 5000
                doInput = true
                doOutput = true
                useCaches = false
                requestMethod = "POST"
                setRequestProperty("Authorization", "YOUR_REGISTRATION_AUTH_KEY")
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }
            // No body is written; all data travels in the query string.
            urlConnection.connect()

            // The input stream is opened before the status is read; for an error status opening it
            // throws, which lands in the catch and marks the token unregistered.
            val inputStreamReader = InputStreamReader(urlConnection.inputStream)
            val bufferedReader = BufferedReader(inputStreamReader)

            val core = bufferedReader.readLine()
            bufferedReader.close()
            inputStreamReader.close()
            Utilities.writeDebugLog(context, "Survon access token response: $core")
            val responseCode = urlConnection.responseCode
            val responseMessage = urlConnection.responseMessage
            // Only 201 Created counts as success; a 200 is treated as failure.
            if (responseCode == HttpURLConnection.HTTP_CREATED) {
                // registration of token is OK
                Utilities.writeDebugLog(
                    context,
                    "Survon access token registration is ok: $responseMessage"
                )
                editor.putBoolean(context.getString(R.string.survon_access_token_registered), true)
                editor.apply()
            } else {
                Utilities.writeLog(context, "Survon access token registration is wrong")
                editor.putBoolean(context.getString(R.string.survon_access_token_registered), false)
                editor.apply()
                success = false
            }
        } catch (e: Exception) {
            // Any exception both logs and marks the token unregistered.
            Utilities.writeLog(context, "Survon error with access token registration: $e")
            editor.putBoolean(context.getString(R.string.survon_access_token_registered), false)
            editor.apply()
            success = false
        }
        return success
    }

    /** exchanges the authorization code for a Survon access token and user id */
    private fun exchangeAuthCode(context: Context, authCode: String, coroutineScope: CoroutineScope) {
        // Two editors because the token goes to the general store while the user id and error flag
        // go to the default store.
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        val generalEditor = Utilities.getGeneralPreferences(context).edit()
        try {
            // The code is query-encoded by Uri.Builder.
            val url = URL(
                "$survonTokenUrl?" + Uri.Builder()
                    .appendQueryParameter("code", authCode)
                    .build().encodedQuery
            )

            val urlConnection = url.openConnection() as HttpURLConnection

            urlConnection.apply {
                connectTimeout = 5000
                readTimeout = 5000
                doInput = true
                doOutput = true
                useCaches = false
                requestMethod = "POST"
                setRequestProperty("Authorization", "YOUR_TOKEN_AUTH_KEY")
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }
            // Blocks for the network round trip on the calling thread; handleAuthCode calls this
            // directly.
            urlConnection.connect()

            val inputStreamReader = InputStreamReader(urlConnection.inputStream)
            val bufferedReader = BufferedReader(inputStreamReader)

            // Only the first line of the reply is kept; a multi-line JSON body would be cut there.
            val core = bufferedReader.readLine()
            bufferedReader.close()
            inputStreamReader.close()
            Utilities.writeDebugLog(context, "Survon token response received")
            val responseCode = urlConnection.responseCode
            val responseMessage = urlConnection.responseMessage

            if (responseCode == HttpURLConnection.HTTP_OK) {
                Utilities.writeDebugLog(
                    context,
                    "Survon token request result is ok: $responseMessage"
                )
                // A reply of 10 characters or fewer is taken as carrying no token and flags a
                // connection error.
                if (core != null && core.length > 10) {
                    val jsonObject = JSONObject(core)
                    // A missing access_token or user_id makes the lookup throw, which the catch
                    // below turns into a connection error.
                    val token = jsonObject.getString("access_token")

                    // user_id may be any JSON type and is stored as its text, e.g. a number 123
                    // becomes "123".
                    val userId = jsonObject.get("user_id").toString()

                    generalEditor.putString(
                        context.getString(R.string.survon_token),
                        token
                    )
                    // Committed synchronously, like the user id below, before the follow-up
                    // coroutine starts, so the account check reads the new values.
                    generalEditor.commit()

                    editor.putString(
                        context.getString(R.string.survon_user_id), userId
                    )
                    // Clearing the flag is what reopens postSurvonJson and deleteSurvonRange.
                    editor.putBoolean(
                        context.getString(R.string.survon_connection_error),
                        false
                    )
                    editor.commit()

                    // after setting the new user id and token, do the normal checks for this new user
                    coroutineScope.launch(Dispatchers.IO) {
                        // Runs on Dispatchers.IO after this method has returned; the registration
                        // time below is recorded whatever refreshAccountStatus returned.
                        val result = refreshAccountStatus(context)
                        if (result != RequestResult.ERROR && result != RequestResult.IRRELEVANT) {
                            registerAccessToken(
                                context, userId, token,
                                if (result == RequestResult.POSITIVE) "active" else "inactive"
                            )
                        }
                        // Writing this time resets the daily check window used by
                        // refreshSurvonRegistration.
                        generalEditor.putLong(
                            context.getString(R.string.survon_last_registration_time),
                            System.currentTimeMillis()
                        )
                        generalEditor.commit()
                    }
                } else {
                    // mark the survon connection as failed
                    editor.putBoolean(
                        context.getString(R.string.survon_connection_error),
                        true
                    )
                    editor.apply()
                }
            } else {
                // Any status other than 200 marks the connection as failed, which blocks later
                // posts.
                Utilities.writeLog(context, "Survon token request result is wrong")
                // mark the survon connection as failed
                editor.putBoolean(
                    context.getString(R.string.survon_connection_error),
                    true
                )
                editor.apply()
            }
        } catch (e: Exception) {
            // Exceptions, including JSON parse errors, also mark the connection as failed.
            Utilities.writeLog(context, "Survon error with token request: $e")
            // mark the survon connection as failed
            editor.putBoolean(context.getString(R.string.survon_connection_error), true)
            editor.apply()
        }
    }

    /**
     * Exchanges the code synchronously, then sends a broadcast limited to this app's own package;
     * the broadcast goes out before the launched account check finishes.
     */
    fun handleAuthCode(context: Context, code: String, coroutineScope: CoroutineScope) {
        exchangeAuthCode(context, code, coroutineScope)
        val intent = Intent()
        intent.action = "nl.tornebex.healthsync.SURVONCONNECTIONSETTINGSUPDATE"
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }

    //// Survon init user preference ////

    fun refreshAccountStatus(context: Context): RequestResult {
        // Fetches the account state, stores it, and sets survon_check and unlimited_usage from it;
        // returns POSITIVE for active, ERROR for undefined, NEGATIVE for inactive or suspended,
        // and IRRELEVANT when the account is not needed.
        val general = Utilities.getGeneralPreferences(context)
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()
        // first_sync_day 0 means not set and never counts as older than a day.
        val firstSyncDay = prefs.getLong(context.getString(R.string.first_sync_day), 0L)
        // no survon sync direction, no initialization running and the first sync day is more than a day ago
        if (!isAnySyncDirectionSurvon(context)
                && !prefs.getBoolean(context.getString(R.string.initialization_running), false)
                && (firstSyncDay in 1L..<(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS))) {
            // IRRELEVANT path: no data type syncs remotely, no initialization is running, and the
            // first sync day is set and more than a day old; no request is made.
            disableLegacyLicenseIfNeeded(context)
            return RequestResult.IRRELEVANT
        }
        // Blocking request; its result is one of active, suspended, inactive or undefined.
        val result = fetchAccountState(context)
        // Stored even when undefined, so refreshSurvonRegistration sees the failure on its next
        // pass.
        general.edit().putString(context.getString(R.string.survon_account_state), result).commit()
        if (result != "undefined") {
            val isActive = result == "active"
            // A missing flag reads as an error, so an account that never completed a code exchange
            // is never treated as active.
            val accountHasNoConnectionError= prefs.getBoolean(context.getString(R.string.survon_connection_error), true)
            val safeActive = isActive && (accountHasNoConnectionError == false)
            // survon_check goes to the general store and mirrors the combined test, e.g. active
            // with the error flag set stores false.
            general.edit().putBoolean(context.getString(R.string.survon_check), safeActive).commit()
            // unlimited_usage is only set when the account is active and in use: some direction
            // syncs remotely, initialization is running, or the first sync day is within the last
            // day.
            if (safeActive && (isAnySyncDirectionSurvon(context)
                            || prefs.getBoolean(context.getString(R.string.initialization_running), false)
                            || firstSyncDay > (System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS))
            ) {
                editor.putBoolean(context.getString(R.string.unlimited_usage), true)
                editor.commit()
            } else {
                // Trace: if safeActive is false, survon_check was just stored false and the helper
                // changes nothing; if it is true but none of the usage tests hold, the state is
                // active with survon_check set, so the helper clears both flags.
                disableLegacyLicenseIfNeeded(context)
            }
        }
        // Suspended and inactive both map to NEGATIVE.
        return if (result == "active") RequestResult.POSITIVE else if (result == "undefined") RequestResult.ERROR else RequestResult.NEGATIVE
    }

    /** use the state of survon to set old unlimited usage users to limited usage (back to original defaults)  */
    private fun disableLegacyLicenseIfNeeded(
        context: Context,
    ) {
        // Acts only when the stored state is active and survon_check is set, then clears
        // survon_check in the general store and unlimited_usage in the default store; otherwise
        // nothing changes.
        val general = Utilities.getGeneralPreferences(context)
        val generalEditor = general.edit()
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()
        // A missing state reads as inactive, so the helper does nothing before any state was
        // stored.
        val state = general.getString(context.getString(R.string.survon_account_state), "inactive")
        val hasSurvonCheck = general.getBoolean(context.getString(R.string.survon_check), false)
        if (state == "active" && hasSurvonCheck) {
            generalEditor.putBoolean(
                context.getString(R.string.survon_check),
                false
            )
            editor.putBoolean(
                context.getString(R.string.unlimited_usage),
                false
            )
            generalEditor.commit()
            editor.commit()
            Utilities.writeLog(
                context,
                "checkPreviousLicenseStateAndDisableIfNeeded: set survon u false"
            )
        }
    }

    /**
     * Maps codes 1 to 4 to breakfast, lunch, dinner and snack; every other code, 0 and negatives
     * included, gives unknown.
     */
    private fun mealTypeFromCode(code: Int): String {
        return when (code) {
            1 -> "breakfast"
            2 -> "lunch"
            3 -> "dinner"
            4 -> "snack"
            else -> "unknown"
        }
    }

    /**
     * Returns one of four strings: active, suspended, inactive or undefined, where undefined
     * stands for a failed or unexpected request rather than an account answer.
     */
    private fun fetchAccountState(context: Context): String {
        var accountState: String
        val token = getSurvonToken(context)

        try {
            // get the current user status
            val url = URL("$survonApiStatusUrl")
            val urlConnection = url.openConnection() as HttpURLConnection

            // Only a connect timeout is set; the request is sent when responseCode is read.
            urlConnection.connectTimeout = 5000
            urlConnection.useCaches = false
            urlConnection.requestMethod = "GET"
            urlConnection.setRequestProperty("Authorization", "Bearer $token")
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

            val responseCode: Int = urlConnection.responseCode
            // unauthorized (401): the user token is not valid
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // A 401 returns inactive before the broader error check below.
                return "inactive"
            }
            // Other statuses of 400 or above give undefined after logging the error body.
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                val inputStreamReader = InputStreamReader(urlConnection.errorStream)
                val bufferedReader = BufferedReader(inputStreamReader)

                // read all input
                val core = StringBuilder()
                var line = bufferedReader.readLine()
                while (line != null) {
                    core.append(line)
                    line = bufferedReader.readLine()
                }
                bufferedReader.close()
                inputStreamReader.close()
                Utilities.writeLog(context, "error with survon account state retrieval: $core")
                accountState = "undefined"
            } else if (responseCode == HttpURLConnection.HTTP_OK) {
                val inputStreamReader = InputStreamReader(urlConnection.inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)

                // Only the first line of a 200 reply is parsed as JSON; a parse failure lands in
                // the catch and gives undefined.
                val core = bufferedReader.readLine()
                bufferedReader.close()
                inputStreamReader.close()
                Utilities.writeLog(context, "survon account state response: $core")

                // get the actual status
                val jObject = JSONObject(core)

                // optString yields an empty string when status is absent; empty and any value
                // other than active or suspended become inactive.
                val status = jObject.optString("status")
                if (status.isEmpty()) {
                    accountState = "inactive"
                } else {
                    accountState =
                        when (status) {
                            "active" -> "active"
                            "suspended" -> "suspended"
                            else -> "inactive"
                        }
                }
            } else {
                Utilities.writeLog(
                    context,
                    "unexpected result: $responseCode on survon account state request"
                )
                // Statuses below 400 other than 200 also give undefined.
                accountState = "undefined"
            }
        } catch (e: Exception) {
            // Exceptions give undefined, which refreshAccountStatus treats as an error and does
            // not use to change survon_check.
            Utilities.writeLog(context, "error with survon account state retrieval: $e")
            accountState = "undefined" // return undefined, but do not disable survon
        }
        return accountState
    }

    /**
     * Builds the authorization-code URL and opens it in a Custom Tab when a supporting browser
     * package is found, otherwise through a plain ACTION_VIEW intent, and shows a dialog when no
     * activity can handle it. The state parameter carries either the flavor prefix plus the stored
     * firebase token or a generated value saved for later.
     */
    private fun openSurvonAuthorization(activity: Activity) {
        val customTabsIntentBuilder = CustomTabsIntent.Builder()
        val customTabsIntent = customTabsIntentBuilder.build()

        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val editor = prefs.edit()
        // Outside the HMS flavor the prefix is empty and the state is the firebase
        // token alone.
        val specialPrefix = if (BuildFlavor.isHMS) "H%20MS" else "" // with %20 for hidden space in url text...
        // A missing token reads as an empty string and falls into the generated-state branch
        // below.
        val firebaseToken = prefs.getString(activity.getString(R.string.firebase_token), "")
        var uuid = specialPrefix + firebaseToken
        // without a firebase token, create and store our own state token
        if (firebaseToken.isNullOrBlank()) {
            // The generated state replaces the prefix and token entirely and is stored under
            // survon_auth_token; when a firebase token exists nothing is stored.
            uuid = "vitalbridge_" + Utilities.generateRandomString() + System.currentTimeMillis()
            editor.putString(activity.getString(R.string.survon_auth_token), uuid)
            editor.commit()
            Utilities.writeLog(activity, "special token created for survon auth due to missing firebase token")
        }
        // Requests an authorization code via response_type=code, with the client id, redirect
        // target and state appended as they are.
        val url = survonAuthTokenUrl +
                "?response_type=code" +
                "&client_id=" + survonClientId +
                "&redirect_uri=" + survonReturnUrl +
                "&state=" + uuid

        // A null package means no Custom Tabs browser was found, so the plain intent path is
        // taken.
        val packageName = Utilities.getCustomTabsPackageName(activity)
        if (packageName == null) {
            try {
                val customTabsIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // NEW_TASK lets the browser start as its own task, and NO_HISTORY keeps it off the
                // back stack once the user leaves it.
                customTabsIntent.flags =
                    Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(customTabsIntent)
            } catch (e: ActivityNotFoundException) {
                // Reached only when no activity can open the URL; the dialog's OK button goes to
                // onBrowserMissingDialogButton.
                val builder = AlertDialog.Builder(activity, R.style.AlertDialogMaterialStyle)

                builder.setIcon(R.mipmap.ic_launcher)
                builder.setTitle(activity.getString(R.string.problem_webbrowser_missing_title))
                builder.setMessage(activity.getString(R.string.problem_webbrowser_missing_explanation))
                builder.setPositiveButton(
                    activity.getString(R.string.ok_button_text)
                ) { dialog, which ->
                    this.onBrowserMissingDialogButton(activity, dialog, which)
                }

                // Display the alert dialog on the screen
                builder.show()
            }
        } else {
            // Pins the Custom Tab to the chosen browser package and applies the same task flags as
            // the plain intent.
            customTabsIntent.intent.setPackage(packageName)
            customTabsIntent.intent.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK)

            customTabsIntent.launchUrl(activity, Uri.parse(url))
        }
    }

}
