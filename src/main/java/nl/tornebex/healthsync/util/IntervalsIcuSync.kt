/*
 * Sends health data to the Intervals.icu web service and sets up the account connection that this
 * needs. Authorization opens a browser page that carries a state token. completeAuthorization then
 * turns the returned code into an access token, a scope string, an athlete name and an athlete id,
 * all stored in shared preferences. getToken and getAthleteId read those values back before every
 * request. Timed measurements go through recursive sync methods: each one handles the first
 * interval from Utilities.getIntervalEnd and recurses on the rest, and every interval's value
 * becomes one PUT to the athlete's wellness endpoint, keyed by local calendar date. Activities
 * take a separate path: overlapping remote activities are deleted first, then a FIT file is posted
 * as a multipart upload.
 */
package nl.tornebex.healthsync.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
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
import app.health.TimestampedSample
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt
import nl.tornebex.healthsync.R

/**
 * Holds no state of its own apart from the shared date formatter. The token, athlete id, scope and
 * sync marks all live in shared preferences, so every call reads them fresh through the Context it
 * is given.
 */
object IntervalsIcuSync {

    /**
     * Short date plus short time in an English locale. Inside this object it only formats
     * timestamps for log lines, so changing it changes log text and not what is sent to the
     * server.
     */
    private var dateFormat = DateFormat.getDateTimeInstance(
        DateFormat.SHORT,
        DateFormat.SHORT,
        Locale.ENGLISH
    )
    /**
     * Returns the shared instance itself, so a caller that changes its settings changes the
     * formatting of this object's log lines too.
     */
    fun getDateFormat(): DateFormat {
        return this.dateFormat
    }

    /**
     * Reads from the separate store returned by Utilities.getTokenPreferences, not from the
     * default preferences. The value is null until exchangeToken has saved an access token, and
     * every upload checks for that null before it sends anything.
     */
    fun getToken(context: Context): String? {
        val token = Utilities.getTokenPreferences(context).getString(context.getString(R.string.intervals_token), null)
        return token
    }

    /**
     * True as soon as any one data type is switched on in the default preferences and SyncSettings
     * also reports an Intervals.icu direction for that type. A type that is switched on but has no
     * such direction does not count, and neither does a direction for a type that is switched off.
     */
    fun hasAnySyncDirection(context: Context): Boolean {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val stepsPhone = sharedPreferences.getBoolean(
            context.getString(R.string.sync_steps_phone),
            false
        )
        val exerciseSync = sharedPreferences.getBoolean(
            context.getString(R.string.sync_exercise),
            false
        )
        val sleepSync =
            sharedPreferences.getBoolean(context.getString(R.string.sync_sleep), false)
        val weightSync =
            sharedPreferences.getBoolean(context.getString(R.string.sync_weight), false)
        val hrSync = sharedPreferences.getBoolean(
            context.getString(R.string.sync_hr),
            false
        )
        val bloodPressureSync = sharedPreferences.getBoolean(
            context.getString(R.string.sync_blood_pressure),
            false
        )
        val bloodSugarSync = sharedPreferences.getBoolean(
            context.getString(R.string.sync_blood_sugar),
            false
        )
        val oxygenSaturationSync =
            sharedPreferences.getBoolean(context.getString(R.string.sync_oxygen_saturation),
                false)
        val respirationSync =
            sharedPreferences.getBoolean(context.getString(R.string.sync_respiration), false)
        // In Kotlin && binds tighter than ||, so each line is one pair: enabled flag and
        // direction. Short-circuiting means SyncSettings is only queried for enabled types, and
        // evaluation stops at the first pair that holds. The direction keys are literal strings
        // and must match the ones SyncSettings stores.
        return stepsPhone && SyncSettings.hasSyncDirection(context,
            "steps_sync_direction",
            "intervals_icu")
               || exerciseSync && SyncSettings.hasSyncDirection(context,
            "activities_sync_direction",
            "intervals_icu")
               || sleepSync && SyncSettings.hasSyncDirection(context,
            "sleep_sync_direction",
            "intervals_icu")
               || weightSync && SyncSettings.hasSyncDirection(context,
            "weight_sync_direction",
            "intervals_icu")
               || hrSync && SyncSettings.hasSyncDirection(context,
            "heart_rate_sync_direction",
            "intervals_icu")
               || bloodPressureSync && SyncSettings.hasSyncDirection(context,
            "blood_pressure_sync_direction",
            "intervals_icu")
               || bloodSugarSync && SyncSettings.hasSyncDirection(context,
            "blood_sugar_sync_direction",
            "intervals_icu")
               || oxygenSaturationSync && SyncSettings.hasSyncDirection(context, "oxygen_saturation_sync_direction",
                "intervals_icu"
        )
               || respirationSync && SyncSettings.hasSyncDirection(context, "respiration_sync_direction",
                "intervals_icu"
        )
    }

    /**
     * Compares the stored scope list with what the enabled sync types need. Activity upload toward
     * Intervals.icu needs ACTIVITY:WRITE. Every other type handled here is wellness data and needs
     * WELLNESS:WRITE. The scope string is written by exchangeToken from the token response.
     */
    fun hasRequiredScopes(context: Context): Boolean {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The default is an empty string when no scope was ever stored. Splitting that empty
        // string gives a list with a single empty entry, so scopes is not null and both contains
        // checks simply fail.
        val scope = sharedPreferences.getString(
            context.getString(R.string.intervals_scope),
            ""
        )
        val stepsPhone = sharedPreferences.getBoolean(
            context.getString(R.string.sync_steps_phone),
            false
        )
        val exerciseSync = sharedPreferences.getBoolean(
            context.getString(R.string.sync_exercise),
            false
        )
        val sleepSync =
            sharedPreferences.getBoolean(context.getString(R.string.sync_sleep), false)
        val weightSync =
            sharedPreferences.getBoolean(context.getString(R.string.sync_weight), false)
        val hrSync = sharedPreferences.getBoolean(
            context.getString(R.string.sync_hr),
            false
        )
        val bloodPressureSync = sharedPreferences.getBoolean(
            context.getString(R.string.sync_blood_pressure),
            false
        )
        val bloodSugarSync = sharedPreferences.getBoolean(
            context.getString(R.string.sync_blood_sugar),
            false
        )
        val oxygenSaturationSync =
            sharedPreferences.getBoolean(context.getString(R.string.sync_oxygen_saturation),
                false)
        val respirationSync =
            sharedPreferences.getBoolean(context.getString(R.string.sync_respiration), false)
        // contains compares whole entries exactly. "ACTIVITY:WRITE,WELLNESS:WRITE" gives two
        // matching entries, but with a space after the comma the second entry would be "
        // WELLNESS:WRITE", which does not match.
        val scopes = scope?.split(",")
        // The activity rule is checked first: exercise sync toward Intervals.icu without
        // ACTIVITY:WRITE gives false at once. Otherwise the result is true when no wellness type
        // is enabled toward Intervals.icu, or when WELLNESS:WRITE was granted. In the negated
        // group, && again binds before ||.
        return if (exerciseSync && SyncSettings.hasSyncDirection(context,
                "activities_sync_direction",
                "intervals_icu") && (scopes == null || !(scopes.contains("ACTIVITY:WRITE")))
        ) {
            // Example: exercise and sleep are both enabled toward Intervals.icu and the scope is
            // "ACTIVITY:WRITE". The activity rule passes, but sleep needs wellness access and
            // WELLNESS:WRITE is missing, so the else branch also gives false.
            false
        } else !((stepsPhone && SyncSettings.hasSyncDirection(context,
            "steps_sync_direction",
            "intervals_icu")) || (sleepSync && SyncSettings.hasSyncDirection(context,
                "sleep_sync_direction",
                "intervals_icu"
        )) || (weightSync && SyncSettings.hasSyncDirection(context,
            "weight_sync_direction",
            "intervals_icu")) || (hrSync && SyncSettings.hasSyncDirection(context,
                "heart_rate_sync_direction",
                "intervals_icu"
        )) || (bloodPressureSync && SyncSettings.hasSyncDirection(context,
                "blood_pressure_sync_direction",
                "intervals_icu"
        )) || (bloodSugarSync && SyncSettings.hasSyncDirection(context,
                "blood_sugar_sync_direction",
                "intervals_icu"
        )) || (oxygenSaturationSync && SyncSettings.hasSyncDirection(context,
                "oxygen_saturation_sync_direction",
                "intervals_icu"
        )) || (respirationSync && SyncSettings.hasSyncDirection(context,
                "respiration_sync_direction",
                "intervals_icu"
        ))) || scopes != null && (scopes.contains("WELLNESS:WRITE"))
    }

    /**
     * Public entry point for connecting an account. The flow continues later through fetchAuthCode
     * and completeAuthorization, after the browser hands control back to the app.
     */
    fun startAuthorization(activity: Activity) {
        openAuthorizationPage(activity)
    }

    /**
     * Builds the state value that links the browser round trip to this device, then opens the
     * authorization page. It tries a Custom Tabs browser first, then any browser, and shows an
     * explanatory dialog when neither can be started.
     */
    private fun openAuthorizationPage(activity: Activity) {
        val customTabsIntent = CustomTabsIntent.Builder().build()
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val preferencesEditor = sharedPreferences.edit()

        // The prefix is only used when a firebase token exists. The fallback token built below
        // replaces the whole value, prefix included.
        val callbackPrefix =
            if (BuildFlavor.isHMS) "H%20MS" else ""

        val firebaseToken =
            sharedPreferences.getString(activity.getString(R.string.firebase_token),
                "")

        var authCallBackToken = callbackPrefix + firebaseToken

        // A null or blank firebase token switches to a generated state token. It combines a fixed
        // label, a random string from Utilities and the current milliseconds, so two attempts are
        // unlikely to produce the same value. It is saved under intervals_auth_token.
        if (firebaseToken == null || firebaseToken.isBlank()) {
            authCallBackToken = "healthsync_${Utilities.getRandomString()}${System.currentTimeMillis()}"
            preferencesEditor.putString(activity.getString(R.string.intervals_auth_token),
                authCallBackToken)
            // commit writes synchronously, so the generated token is already stored by the time
            // the browser opens and the user finishes authorizing.
            preferencesEditor.commit()
            Utilities.writeLog(activity, "special token created for intervals auth due to missing firebase token")
        }

        // The state parameter carries authCallBackToken back through the redirect. The requested
        // scopes are the same two that hasRequiredScopes checks later.
        val requestUrl = "https://intervals.icu/oauth/authorize?client_id=YOUR_CLIENT_ID&redirect_uri=https://auth.example/intervals-auth&scope=ACTIVITY:WRITE,WELLNESS:WRITE&state=$authCallBackToken"

        // Utilities picks a package that supports Custom Tabs. A null result means none was found,
        // which sends the flow to the plain browser fallback below.
        val packageName =
            Utilities.getCustomTabsPackage(activity)

        if (packageName != null) {
            customTabsIntent.intent.setPackage(packageName)
            // NEW_TASK starts the browser in its own task. NO_HISTORY keeps that browser activity
            // out of the history once the user leaves it, so pressing back later does not return
            // to the authorization page.
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY)
            customTabsIntent.launchUrl(activity, Uri.parse(requestUrl))
        } else {
            //No Custom Tabs browser found, at least open page with any device browser instead.
            try {
                // A plain ACTION_VIEW intent lets any installed app that handles web links open
                // the page, with the same two flags as the Custom Tabs path.
                val webpage: Uri = Uri.parse(requestUrl)
                val intent = Intent(Intent.ACTION_VIEW, webpage).apply {
                    flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY
                }
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // Reached only when no installed app can handle the view intent. The dialog
                // explains that a web browser is missing, and its OK button closes it through
                // Utilities.dismissDialog.
                val dialogBuilder =
                    AlertDialog.Builder(activity, R.style.AlertDialogMaterialStyle)
                dialogBuilder.setIcon(R.mipmap.ic_launcher)
                dialogBuilder.setTitle(activity.getString(R.string.problem_webbrowser_missing_title))
                dialogBuilder.setMessage(activity.getString(R.string.problem_webbrowser_missing_explanation))
                dialogBuilder.setPositiveButton(activity.getString(R.string.ok_button_text)
                ) { dialog, _ ->
                    Utilities.dismissDialog(activity, dialog as AlertDialog)
                }
                dialogBuilder.show()
            }
        }
    }

    /**
     * Uploads resting heart rate one interval at a time. It takes the values before
     * Utilities.getIntervalEnd(start), uploads them, then calls itself on the remaining values
     * starting at that boundary. The top-level call returns the newest timestamp in the whole
     * input list, or 0 when the list is empty.
     */
    fun syncRestingHr(
        context: Context, start: Long, end: Long,
        restingHRDataList: List<HeartRateData>,
        ignoreLastTimeSynced: Boolean = false
    ): Long {
        // Get shared preferences
        val sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context)

        // This sync mark only controls intervals that contain exactly one value. It defaults to 0,
        // so the first such value is always uploaded.
        val lastTimeSynced =
            sharedPreferences.getLong(context.getString(R.string.intervals_last_time_resting_hr_data_synced),
                0L)

        // Values stamped before start also pass the filter below, so they fall into the first
        // interval rather than being dropped.
        val intervalEnd = Utilities.getIntervalEnd(start)

        // find last timestamp in array list
        var last : Long? = restingHRDataList.maxOfOrNull { it.timestamp }
        // last is measured across the full list, not just the current interval. It is returned
        // whatever the uploads report, so a failed upload does not hold it back.
        last = last ?: 0

        //group and calculate values for first interval
        val restingHRDataListInterval =
            restingHRDataList.filter { it.timestamp < intervalEnd }
        var hrAverage = 0
        var hrSum = 0.0
        for (hrData in restingHRDataListInterval) {
            hrSum += hrData.bpm
        }
        // Two or more values are averaged and cut to an Int. For example, 58, 62 and 61 sum to
        // 181, and 181 / 3 = 60.33 becomes 60. The average is uploaded stamped with start, so its
        // day comes from the interval start. This branch neither checks nor moves the sync mark.
        if (restingHRDataListInterval.size > 1) {
            hrAverage = (hrSum / restingHRDataListInterval.size).toInt()
            val hrData = HeartRateData(start, hrAverage)
            uploadRestingHr(context, false, hrData)
        } else if (restingHRDataListInterval.size == 1) {
            // A single value keeps its own timestamp. It is sent only if it is newer than the mark
            // or the caller passed ignoreLastTimeSynced. The boolean returned by uploadRestingHr
            // is not checked, so the mark follows whether an upload was attempted, not whether it
            // succeeded.
            val resultData: HeartRateData =
                restingHRDataListInterval.single()
            var synced = 0L
            if (ignoreLastTimeSynced || resultData.timestamp > lastTimeSynced) {
                uploadRestingHr(context, false, resultData)
                synced = resultData.timestamp
            }
            // synced stays 0 when nothing was sent. With ignoreLastTimeSynced an older value can
            // be sent, but it cannot lower the stored mark, because the write only happens when
            // synced is greater than the mark.
            if (synced > lastTimeSynced) {
                val editor: SharedPreferences.Editor =
                    sharedPreferences.edit()
                editor.putLong(context.getString(R.string.intervals_last_time_resting_hr_data_synced),
                    synced)
                editor.commit()
            }
        }
        // Recursion goes one interval per call and stops at end or when no values are left. This
        // means empty stretches in the middle of the data are skipped in a single step.
        if (intervalEnd < end) {
            val restingHRDataListRemaining =
                restingHRDataList.filter { it.timestamp >= intervalEnd }
            if (restingHRDataListRemaining.isNotEmpty()) {
                syncRestingHr(context, intervalEnd, end, restingHRDataListRemaining, ignoreLastTimeSynced)
            }
        }
        return last
    }

    /**
     * Sends one PUT to the wellness endpoint. The record is identified by the local calendar day
     * of the timestamp and carries the weight and, when present, the body fat. Returns true on
     * HTTP 200. Returns false on a missing token, an error status, any other status or an
     * IOException. When a token exists but weight is not positive, nothing is sent and the result
     * is true.
     */
    private fun uploadWeight(context: Context, onlyHistorical: Boolean, weight: Float, bodyFat: Float, timestamp: Long): Boolean {
        val token: String? = getToken(context)
        val athleteId = getAthleteId(context)
        // The historical filter runs before the token check. With onlyHistorical set, timestamps
        // earlier than Utilities.getHistoricalSyncTime() return false without any network call.
        if (onlyHistorical && timestamp < Utilities.getHistoricalSyncTime()) {
            return false
        }
        if (token != null && weight > 0) {
            try {
                // The day comes from the device's default time zone, formatted as yyyy-MM-dd. Two
                // weights taken on the same local day therefore address the same wellness id.
                val zonedDateTime =
                    ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault())
                val dayStr = zonedDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE)
                Utilities.writeDebugLog(context, "store daily weight $weight to Intervals with day: $dayStr")
                val requestObj = JSONObject()
                requestObj.put("id", dayStr)
                // Body fat is only added when it is positive, so a measurement without body fat
                // sends the weight alone.
                if (bodyFat > 0) {
                    requestObj.put("bodyFat", bodyFat)
                }
                requestObj.put("weight", weight)

                val url = URL("https://intervals.icu/api/v1/athlete/$athleteId/wellness")

                val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
                conn.doInput = true
                conn.connectTimeout = 5000
                conn.useCaches = false
                conn.requestMethod = "PUT"
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.connect()

                val out = OutputStreamWriter(conn.getOutputStream())
                out.write(requestObj.toString())
                out.close()

                // Status 400 and above reads the error body. Its lines are joined without
                // separators into a single log entry, and false is returned.
                val responseCode: Int = conn.responseCode
                if (responseCode >= 400) {
                    val errorStream = InputStreamReader(conn.errorStream)
                    val errorReader = BufferedReader(errorStream)
                    val responseStrBuilder = StringBuilder()
                    var response: String?
                    while ((errorReader.readLine().also { response = it }) != null) {
                        responseStrBuilder.append(response)
                    }
                    errorReader.close()
                    errorStream.close()
                    Utilities.writeLog(context, "error with intervals.icu put weight: $responseStrBuilder")
                    return false
                } else {
                    val responseMessage: String = conn.responseMessage
                    // Only 200 counts as success. Any other code below 400, such as 204 or a
                    // redirect, is logged with its message and returns false.
                    if (responseCode == 200) {
                        Utilities.writeLog(context, "Intervals.icu put weight result is ok")
                        return true
                    } else {
                        Utilities.writeLog(context, "Intervals.ic weight result is wrong: $responseCode $responseMessage")
                        return false
                    }
                }

            } catch (e: IOException) {
                Utilities.writeLog(context, "Intervals.icu put weight io exception: $e")
                return false
            }
        } else {
            if (token == null) {
                Utilities.writeLog(context, "error with intervals weight upload: no token")
                return false
            }
        }
        // Reached only when a token exists and weight is not positive. No request is made, and the
        // true result lets batch callers such as syncWeightRecords continue without counting this
        // as a failure.
        return true
    }

    /**
     * Wellness PUT of the hrv field, with the same request, status handling and return rules as
     * uploadWeight. The historical cutoff here is Utilities.getHistoricalSyncDay() rather than
     * getHistoricalSyncTime. Values of 0 or below are skipped and return true when a token exists.
     */
    private fun uploadHrv(context: Context, hrvData: HrvData, onlyHistorical: Boolean = false): Boolean {
        val token: String? = getToken(context)
        val athleteId = getAthleteId(context)
        if (onlyHistorical && hrvData.timestamp < Utilities.getHistoricalSyncDay()) {
            return false
        }
        if (token != null && hrvData.value > 0) {
            try {
                val zonedDateTime =
                    ZonedDateTime.ofInstant(
                        Instant.ofEpochMilli(hrvData.timestamp),ZoneId.systemDefault())
                val dayStr = zonedDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE)
                Utilities.writeDebugLog(context, "store hrv ${hrvData.value} to Intervals with day: $dayStr")
                val requestObj = JSONObject()
                requestObj.put("id", dayStr)
                requestObj.put("hrv", hrvData.value)

                val url = URL("https://intervals.icu/api/v1/athlete/$athleteId/wellness")

                val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
                conn.doInput = true
                conn.connectTimeout = 5000
                conn.useCaches = false
                conn.requestMethod = "PUT"
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.connect()

                val out = OutputStreamWriter(conn.getOutputStream())
                out.write(requestObj.toString())
                out.close()

                val responseCode: Int = conn.responseCode
                if (responseCode >= 400) {
                    val errorStream = InputStreamReader(conn.errorStream)
                    val errorReader = BufferedReader(errorStream)
                    val responseStrBuilder = StringBuilder()
                    var response: String?
                    while ((errorReader.readLine().also { response = it }) != null) {
                        responseStrBuilder.append(response)
                    }
                    errorReader.close()
                    errorStream.close()
                    Utilities.writeLog(context, "error with intervals.icu put hrv data: $responseStrBuilder")
                    return false
                } else {
                    val responseMessage: String = conn.responseMessage
                    if (responseCode == 200) {
                        Utilities.writeLog(context, "Intervals.icu put hrv data result is ok")
                        return true
                    } else {
                        Utilities.writeLog(context, "Intervals.ic hrv data result is wrong: $responseCode $responseMessage")
                        return false
                    }
                }

            } catch (e: IOException) {
                Utilities.writeLog(context, "Intervals.icu put hrv data io exception: $e")
                return false
            }
        } else {
            if (token == null) {
                Utilities.writeLog(context, "error with intervals hrv data upload: no token")
                return false
            }
        }
        return true
    }

    /**
     * Uploads one average HRV value per interval and recurses on the rest. It keeps no sync mark,
     * so each call re-sends every interval it covers. Returns the newest input timestamp, or 0 for
     * an empty list.
     */
    fun syncHrv(
        context: Context, start: Long, end: Long,
        hrvDataList: List<HrvData>
    ): Long {
        val intervalEnd = Utilities.getIntervalEnd(start)

      // find last timestamp in array list
      var last : Long? = hrvDataList.maxOfOrNull { it.timestamp }
      last = last ?: 0

      //group and calculate values for first interval
        val hrvDataListInterval =
            hrvDataList.filter { it.timestamp < intervalEnd }
        var hrvAverage = 0.0
        var hrvSum = 0.0
        for (hrv in hrvDataListInterval) {
            hrvSum += hrv.value
        }
        // Unlike resting heart rate, a single value is also averaged and re-stamped with start.
        // For example, 42 and 48 give 45.0, and one value of 50 gives 50.0. Either way it is sent
        // as a Float.
        if (hrvDataListInterval.isNotEmpty()) {
            hrvAverage = hrvSum / hrvDataListInterval.size
            val hrvData = HrvData(start, hrvAverage.toFloat())
            uploadHrv(context, hrvData)
        }
        if (intervalEnd < end) {
            val hrvDataListRemaining =
                hrvDataList.filter { it.timestamp >= intervalEnd }
            if (hrvDataListRemaining.isNotEmpty()) {
                syncHrv(context, intervalEnd, end, hrvDataListRemaining)
            }
        }
        return last
    }
    /**
     * Wellness PUT of the respiration field. The rate is read from the distance field of
     * DistanceRecord2, and its timestamp picks the day. Request, status handling and return rules
     * match uploadWeight, with the getHistoricalSyncDay() cutoff.
     */
    private fun uploadRespiration(context: Context, respirationData: DistanceRecord2, onlyHistorical: Boolean = false): Boolean {
        val token: String? = getToken(context)
        val athleteId = getAthleteId(context)
        if (onlyHistorical && respirationData.timestamp < Utilities.getHistoricalSyncDay()) {
            return false
        }
        if (token != null && respirationData.distance > 0) {
            try {
                val zonedDateTime =
                    ZonedDateTime.ofInstant(
                        Instant.ofEpochMilli(respirationData.timestamp),ZoneId.systemDefault())
                val dayStr = zonedDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE)
                Utilities.writeDebugLog(context, "store respiration ${respirationData.distance} to Intervals with day: $dayStr")
                val requestObj = JSONObject()
                requestObj.put("id", dayStr)
                requestObj.put("respiration", respirationData.distance)

                val url = URL("https://intervals.icu/api/v1/athlete/$athleteId/wellness")

                val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
                conn.doInput = true
                conn.connectTimeout = 5000
                conn.useCaches = false
                conn.requestMethod = "PUT"
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.connect()

                val out = OutputStreamWriter(conn.getOutputStream())
                out.write(requestObj.toString())
                out.close()

                val responseCode: Int = conn.responseCode
                if (responseCode >= 400) {
                    val errorStream = InputStreamReader(conn.errorStream)
                    val errorReader = BufferedReader(errorStream)
                    val responseStrBuilder = StringBuilder()
                    var response: String?
                    while ((errorReader.readLine().also { response = it }) != null) {
                        responseStrBuilder.append(response)
                    }
                    errorReader.close()
                    errorStream.close()
                    Utilities.writeLog(context, "error with intervals.icu put respiration data: $responseStrBuilder")
                    return false
                } else {
                    val responseMessage: String = conn.responseMessage
                    if (responseCode == 200) {
                        Utilities.writeLog(context, "Intervals.icu put respiration data result is ok")
                        return true
                    } else {
                        Utilities.writeLog(context, "Intervals.ic respiration data result is wrong: $responseCode $responseMessage")
                        return false
                    }
                }

            } catch (e: IOException) {
                Utilities.writeLog(context, "Intervals.icu put respiration data io exception: $e")
                return false
            }
        } else {
            if (token == null) {
                Utilities.writeLog(context, "error with intervals respiration data upload: no token")
                return false
            }
        }
        return true
    }
    /**
     * Wellness PUT of spO2. The day comes from the record's startTime, and the value is rounded to
     * a whole number, so 96.6 becomes 97. Request, status handling and return rules match
     * uploadWeight.
     */
    private fun uploadOxygenSaturation(context: Context, oxygenData: IntervalRecord, onlyHistorical: Boolean = false): Boolean {
        val token: String? = getToken(context)
        val athleteId = getAthleteId(context)
        if (onlyHistorical && oxygenData.startTime < Utilities.getHistoricalSyncDay()) {
            return false
        }
        if (token != null && oxygenData.value > 0) {
            try {
                val zonedDateTime =
                    ZonedDateTime.ofInstant(
                        Instant.ofEpochMilli(oxygenData.startTime),ZoneId.systemDefault())
                val dayStr = zonedDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE)
                Utilities.writeDebugLog(context, "store oxygen saturation ${oxygenData.value} to Intervals with day: $dayStr")
                val requestObj = JSONObject()
                requestObj.put("id", dayStr)
                requestObj.put("spO2", oxygenData.value.roundToInt())

                val url = URL("https://intervals.icu/api/v1/athlete/$athleteId/wellness")

                val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
                conn.doInput = true
                conn.connectTimeout = 5000
                conn.useCaches = false
                conn.requestMethod = "PUT"
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.connect()

                val out = OutputStreamWriter(conn.getOutputStream())
                out.write(requestObj.toString())
                out.close()

                val responseCode: Int = conn.responseCode
                if (responseCode >= 400) {
                    val errorStream = InputStreamReader(conn.errorStream)
                    val errorReader = BufferedReader(errorStream)
                    val responseStrBuilder = StringBuilder()
                    var response: String?
                    while ((errorReader.readLine().also { response = it }) != null) {
                        responseStrBuilder.append(response)
                    }
                    errorReader.close()
                    errorStream.close()
                    Utilities.writeLog(context, "error with intervals.icu put oxygen saturation data: $responseStrBuilder")
                    return false
                } else {
                    val responseMessage: String = conn.responseMessage
                    if (responseCode == 200) {
                        Utilities.writeLog(context, "Intervals.icu put oxygen saturation data result is ok")
                        return true
                    } else {
                        Utilities.writeLog(context, "Intervals.ic oxygen saturation data result is wrong: $responseCode $responseMessage")
                        return false
                    }
                }

            } catch (e: IOException) {
                Utilities.writeLog(context, "Intervals.icu put oxygen saturation data io exception: $e")
                return false
            }
        } else {
            if (token == null) {
                Utilities.writeLog(context, "error with intervals oxygen saturation data upload: no token")
                return false
            }
        }
        return true
    }
    /**
     * Public wellness PUT of restingHR, with the same request and result rules as uploadWeight.
     * onlyHistorical has a default but comes before the required restingHR, so callers must name
     * restingHR or pass every argument in order, as syncRestingHr does.
     */
    fun uploadRestingHr(context: Context, onlyHistorical: Boolean = false, restingHR: HeartRateData): Boolean {
        val token: String? = getToken(context)
        val athleteId = getAthleteId(context)
        if (onlyHistorical && restingHR.timestamp < Utilities.getHistoricalSyncDay()) {
            return false
        }
        if (token != null && restingHR.bpm > 0) {
            try {
                val zonedDateTime =
                    ZonedDateTime.ofInstant(
                        Instant.ofEpochMilli(restingHR.timestamp),ZoneId.systemDefault())
                val dayStr = zonedDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE)
                Utilities.writeDebugLog(context, "store resting hr ${restingHR.bpm} to Intervals with day: $dayStr")
                val requestObj = JSONObject()
                requestObj.put("id", dayStr)
                requestObj.put("restingHR", restingHR.bpm)

                val url = URL("https://intervals.icu/api/v1/athlete/$athleteId/wellness")

                val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
                conn.doInput = true
                conn.connectTimeout = 5000
                conn.useCaches = false
                conn.requestMethod = "PUT"
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.connect()

                val out = OutputStreamWriter(conn.getOutputStream())
                out.write(requestObj.toString())
                out.close()

                val responseCode: Int = conn.responseCode
                if (responseCode >= 400) {
                    val errorStream = InputStreamReader(conn.errorStream)
                    val errorReader = BufferedReader(errorStream)
                    val responseStrBuilder = StringBuilder()
                    var response: String?
                    while ((errorReader.readLine().also { response = it }) != null) {
                        responseStrBuilder.append(response)
                    }
                    errorReader.close()
                    errorStream.close()
                    Utilities.writeLog(context, "error with intervals.icu put resting hr data: $responseStrBuilder")
                    return false
                } else {
                    val responseMessage: String = conn.responseMessage
                    if (responseCode == 200) {
                        Utilities.writeLog(context, "Intervals.icu put resting hr data result is ok")
                        return true
                    } else {
                        Utilities.writeLog(context, "Intervals.ic resting hr data result is wrong: $responseCode $responseMessage")
                        return false
                    }
                }

            } catch (e: IOException) {
                Utilities.writeLog(context, "Intervals.icu put resting hr data io exception: $e")
                return false
            }
        } else {
            if (token == null) {
                Utilities.writeLog(context, "error with intervals resting hr data upload: no token")
                return false
            }
        }
        return true
    }
    /**
     * Posts a FIT file as a multipart form to the athlete's activities endpoint, with an optional
     * name. The URL and protocol exceptions declared here reach the caller without being caught.
     * Success is an HTTP 201 or 200 reported by MultipartUploader.finish.
     */
    @Throws(MalformedURLException::class, ProtocolException::class)
    fun uploadFitFile(context: Context, token: String, fitFile: File, activityName: String?): Boolean {
        val athleteId = getAthleteId(context)
        val uploader = MultipartUploader(
            "https://intervals.icu/api/v1/athlete/$athleteId/activities", "UTF-8", token, false
        )
        if (activityName != null && !activityName.isBlank()) {
                    // limit the activity name to 80 characters
                    val maxLength = 80
                    // Examples of the length limit: a 120-character name is cut to its first 80
                    // characters, and a 30-character name is sent unchanged. Null or blank names
                    // leave out the name field entirely.
                    val nameLength = activityName.length
                    var actualNameLength = maxLength
                    if (nameLength < maxLength) actualNameLength = nameLength
                    val nameAct = activityName.substring(0, actualNameLength)
            uploader.addFormField("name", nameAct)
        }
        // The file goes into the form part called "file", after the optional name field, and
        // finish sends the request.
        uploader.addFilePart("file", fitFile)
        val response = uploader.finish()
        Utilities.writeLog(context, "intervals upload act status: ${response.first} response: ${response.second}")
        // The first element of the pair from finish is the status code and the second is the
        // response body, and both are logged before the check. Created and OK both count as a
        // successful upload.
        return response.first.toInt() == HttpURLConnection.HTTP_CREATED ||
               response.first.toInt() == HttpURLConnection.HTTP_OK
    }

    /**
     * Chooses what to send for an activity. A gpxFile already attached to the session is passed to
     * uploadFitFile unchanged. Otherwise FitExporter builds a FIT file from the session data.
     */
    @Throws(MalformedURLException::class, ProtocolException::class)
    private fun uploadActivity(context: Context, token: String, activityData: SessionSummary): Boolean {
        val gpxFile = activityData.gpxFile
        if (gpxFile != null) {
            // import as fit file
            uploadFitFile(context, token, gpxFile, activityData.tag)
            return false
        }
        Utilities.writeLog(context, "act upload to Intervals.icu with fit file produced by HS")
        // The file name includes the current milliseconds, so repeated exports get different
        // names. A null result from FitExporter returns false without contacting the server.
        val outFile = FitExporter.createFitFromActivity(context, activityData,"activity-" + System.currentTimeMillis() + ".fit")
        if (outFile != null) {
            return uploadFitFile(context, token, outFile, activityData.tag)
        } else {
            return false
        }
    }

    /**
     * Replaces any matching activity on Intervals.icu with this session. It looks up remote
     * activities around the session's time span, deletes each one, then uploads. Returns the
     * session endTime on success, or 0 when skipped or failed, so the result can serve as a sync
     * mark.
     */
    @Throws(MalformedURLException::class, ProtocolException::class)
    fun syncActivity(
        context: Context, activityData: SessionSummary,
    ): Long {
        var syncResult = false
        var synced = 0L
        val onlyHistoricalData = PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(
                context.getString(R.string.pref_only_sync_historical_data_key), false
            )
        // With the historical-only preference on, sessions starting after
        // Utilities.getHistoricalSyncTime() are skipped and 0 is returned before any network call.
        if (onlyHistoricalData && activityData.startTime > Utilities.getHistoricalSyncTime()) {
            return 0L
        }
        else {
            val token: String? = getToken(context)
            //Check if activity was imported in Intervals before
            if (token != null) {
                // The search window is widened by one second on each side. A session from 10:00:00
                // to 11:00:00 is searched from 09:59:59 to 11:00:01, which also catches a copy
                // whose times were rounded to the second.
                val activityIds = getActivityIds(context, activityData.startTime - 1000L,
                    activityData.endTime + 1000L)
                // Every activity found in the window is deleted, one DELETE per id, before the
                // upload. The boolean from deleteActivity is not checked, so the upload goes ahead
                // even if a delete failed.
                for (activityId in activityIds) {
                        Utilities.writeLog(context, "Intervals.icu act delete overlapping activity with id: $activityId")
                        deleteActivity(context, activityId)
                }
                // The branch only decides what goes in the log line. With no gpxFile,
                // uploadActivity builds a FIT file. With one, that file is uploaded directly.
                syncResult = if (activityData.gpxFile == null) {
                        Utilities.writeLog(context, "act upload to Intervals.icu with fit file produced by HS, activity start: " + dateFormat.format(activityData.startTime))
                        uploadActivity(context, token, activityData)
                } else {
                    val fitFile = activityData.gpxFile
                        Utilities.writeLog(context, "act upload to Intervals.icu with source fit file, activity start: " + dateFormat.format(activityData.startTime))
                        uploadFitFile(context, token, fitFile!!, activityData.tag)
                }
            } else {
                syncResult = false
                Utilities.writeLog(context, "error with intervals act upload: no token")
            }
        }

        // Only an upload reported as successful moves the returned mark forward, to the session
        // end, so a failed upload returns 0.
        if (syncResult == true) {
            synced = activityData.endTime
        }
        return synced
    }

    /**
     * Lists the ids of the athlete's Intervals.icu activities between start and end. Returns an
     * empty list when there is no token or the request fails, and the ids collected so far when
     * parsing stops partway.
     */
    private fun getActivityIds(context: Context, start: Long, end: Long): ArrayList<String> {
        val activityIds = arrayListOf<String>()
        val token: String? = getToken(context)
        val athleteId = getAthleteId(context)
        if (token != null) {
            try {
                Utilities.writeDebugLog(context,"get Intervals.icu activity ids for period " + dateFormat.format(start) +
                                                  " - " + dateFormat.format(end))

                // Formats local time with no offset, to the second, so milliseconds are dropped
                // from oldest and newest. The server therefore reads both bounds as wall-clock
                // times.
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
                val dateStart = sdf.format(start)
                val dateEnd = sdf.format(end)
                val url =
                    URL("https://intervals.icu/api/v1/athlete/" + athleteId + "/activities?oldest=" + dateStart + "&newest=" + dateEnd)

                val conn =
                    url.openConnection() as HttpURLConnection
                conn.doInput = true
                conn.connectTimeout = 5000
                conn.useCaches = false
                conn.requestMethod = "GET"
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.connect()

                val responseCode = conn.responseCode
                // An error status is only logged. Nothing is added to the list, so the caller
                // finds nothing to delete.
                if (responseCode >= 400) {
                    val errorStream =
                        InputStreamReader(conn.errorStream)
                    val errorReader = BufferedReader(errorStream)
                    val responseStrBuilder = StringBuilder()
                    var response: String?
                    while (errorReader.readLine().also { response = it } != null) {
                        responseStrBuilder.append(response)
                    }
                    errorReader.close()
                    errorStream.close()
                    Utilities.writeLog(context,"error with intervals.icu get activity ids: $responseStrBuilder")
                } else {
                    val responseMessage = conn.responseMessage
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        Utilities.writeLog(context,"Intervals.icu get activity ids result is ok")
                        val reader = conn.getInputStream().bufferedReader()
                        // The whole body is read as a JSON array. optString returns an empty
                        // string when an element has no id, and those blank ids are skipped.
                        val jsonArray = JSONArray(reader.readText())
                        reader.close()
                        for (i in 0 until jsonArray.length()) {
                            val activityId = jsonArray.getJSONObject(i).optString("id")!!
                            if (activityId.isNotBlank()) {
                                Utilities.writeLog(context,"Intervals.icu get activity id found: $activityId")
                                activityIds.add(activityId)
                            }
                        }

                    } else {
                        Utilities.writeLog(context,"Intervals.ic get activity ids is wrong: $responseCode $responseMessage")
                    }
                }
            } catch (e: Exception) {
                Utilities.writeLog(context,"Intervals.icu get activity ids exception: $e")
            }
        }
        return activityIds
    }

    /**
     * Sends an HTTP DELETE for one activity id. Returns true only on status 200. A missing token,
     * any other status, or any exception gives false, with a log line except when the token is
     * missing.
     */
    private fun deleteActivity(context: Context, activityId: String): Boolean {
        val token: String? = getToken(context)
        val athleteId = getAthleteId(context)
        if (token != null) {
            try {
                Utilities.writeDebugLog(context,"delete Intervals.icu activity with id: $activityId")

                val requestObj = JSONObject()
                requestObj.put("id", activityId)
                requestObj.put("icu_athlete_id", athleteId)

                val url = URL("https://intervals.icu/api/v1/activity/$activityId")

                val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
                conn.doInput = true
                conn.connectTimeout = 5000
                conn.useCaches = false
                conn.requestMethod = "DELETE"
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.connect()

                val out = OutputStreamWriter(conn.getOutputStream())
                out.write(requestObj.toString())
                out.close()

                val responseCode: Int = conn.responseCode
                if (responseCode >= 400) {
                    val errorStream = InputStreamReader(conn.errorStream)
                    val errorReader = BufferedReader(errorStream)
                    val responseStrBuilder = StringBuilder()
                    var response: String?
                    while ((errorReader.readLine().also { response = it }) != null) {
                        responseStrBuilder.append(response)
                    }
                    errorReader.close()
                    errorStream.close()
                    Utilities.writeLog(context, "error with intervals.icu delete activity: $responseStrBuilder")
                    return false
                } else {
                    val responseMessage: String = conn.responseMessage
                    if (responseCode == 200) {
                        Utilities.writeLog(context, "Intervals.icu delete activity result is ok")
                        return true
                    } else {
                        Utilities.writeLog(context,
                            "Intervals.ic delete activity is wrong: $responseCode $responseMessage"
                        )
                    }
                }

            } catch (e: Exception) {
                Utilities.writeLog(context, "Intervals.icu delete activity exception: $e")
            }
        }
        return false
    }

    /**
     * exchangeToken catches its own exceptions, so this broadcast is sent whether the exchange
     * worked or not. Receivers must read the stored preferences, such as the connection error
     * flag, to learn the outcome. setPackage limits delivery to this app.
     */
    fun completeAuthorization(context: Context, code: String) {
        exchangeToken(context, code)
        val responseIntent = Intent()
        responseIntent.action = "nl.tornebex.healthsync.INTERVALSCONNECTIONSETTINGSUPDATE"
        responseIntent.setPackage(context.packageName)
        context.sendBroadcast(responseIntent)
    }
    /**
     * Asks the relay service for the authorization code stored under the state token. Returns the
     * first line of a 200 response body. Returns null for an error status, any other status, or
     * any exception, each with a log line.
     */
    fun fetchAuthCode(context: Context, token: String): String? {
        try {
            val url = URL("https://auth.example/intervals-auth-token/?token=$token")
            // Only protocol, host and path are logged. The query, which holds the token, stays out
            // of the log.
            Utilities.writeLog(context,"intervals authorization retrieval url: ${url.protocol}://${url.host}${url.path}")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.useCaches = false
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "YOUR_AUTH_SERVER_KEY")
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

            // Reading responseCode sends the request, since connect is never called here. Status
            // 400 and above has its error body logged.
            val errorResult: Int = conn.responseCode

            if (errorResult >= 400) {
                val errorStream = InputStreamReader(conn.errorStream)
                val errorReader = BufferedReader(errorStream)
                val responseStrBuilder = StringBuilder()
                var response: String?
                while ((errorReader.readLine().also { response = it }) != null) {
                    responseStrBuilder.append(response)
                }
                errorReader.close()
                errorStream.close()
                Utilities.writeLog(context,"error with intervals code retrieval: $responseStrBuilder")
            } else {
                // Only the first line of the body is taken as the code. An empty body gives null
                // from readLine, which is then returned as the result.
                if (errorResult == HttpURLConnection.HTTP_OK) {
                    val `in` = BufferedReader(InputStreamReader(conn.inputStream))
                    val authCode = `in`.readLine()
                    `in`.close()
                    Utilities.writeLog(context,"intervals cloud auth response received")
                    return authCode
                } else {
                    Utilities.writeLog(context, "unexpected result: " + errorResult + " on intervals auth code request")
                }
            }
            return null
        } catch (e2: Exception) {
            Utilities.writeLog(context, "error with special intervals auth code retrieval: $e2")
            return null
        }
    }

    /**
     * Read from the default preferences, where exchangeToken stores it. Returns null until a token
     * exchange has succeeded.
     */
    fun getAthleteId(context: Context): String? {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val athleteId =
            sharedPreferences.getString(context.getString(R.string.intervals_athlete_id),
                null)
        return athleteId
    }
    /**
     * Trades an authorization code for an access token through the token service. The token goes
     * to the token store; athlete name, athlete id and scope go to the default preferences. The
     * connection error flag is then set from the outcome. Nothing is thrown: every exception is
     * logged and marks the connection as failed.
     */
    private fun exchangeToken(context: Context, code: String) {
        // Get shared preferences
        val sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context)

        val intervalsPreferences = Utilities.getTokenPreferences(context)

        val preferencesEditor = sharedPreferences.edit()
        val intervalsPreferencesEditor = intervalsPreferences.edit()
        try {
            // Uri.Builder percent-encodes the code, and encodedQuery yields the code=value pair
            // ready to place after the question mark.
            val builder = Uri.Builder()
                .appendQueryParameter("code", code)
            val query = builder.build().encodedQuery
            val url = URL("https://token.example/intervals-token/?$query")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.doInput = true
            conn.doOutput = true
            conn.useCaches = false
            conn.requestMethod = "POST"
            conn.setRequestProperty("Authorization", "YOUR_TOKEN_SERVER_KEY")
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.connect()
            // The body is read before the status is checked. On an error status, reading
            // inputStream throws an IOException, so that case ends in the catch block with the
            // error flag set.
            val `in` = BufferedReader(InputStreamReader(conn.inputStream))
            val result = `in`.readLine()
            `in`.close()
            Utilities.writeDebugLog(context,"Intervals token response received")
            // The length check skips empty or very short replies. getString throws a JSONException
            // when access_token, scope or the athlete fields are missing; the catch block handles
            // it, so nothing is stored partly.
            if (result != null && result.length > 10) {
                val navObject = JSONObject(result)
                val jwToken = navObject.getString("access_token")
                val scope = navObject.getString("scope")
                val athlete = navObject.getJSONObject("athlete")
                val name = athlete.getString("name")
                val id = athlete.getString("id")
                // The token is committed to its own store before the athlete data and scope are
                // committed to the default preferences. getToken and getAthleteId read from these
                // two stores.
                intervalsPreferencesEditor.putString(context.getString(R.string.intervals_token),
                    jwToken)
                intervalsPreferencesEditor.commit()
                preferencesEditor.putString(context.getString(R.string.intervals_athlete_name),name)
                preferencesEditor.putString(context.getString(R.string.intervals_athlete_id),id)
                preferencesEditor.putString(context.getString(R.string.intervals_scope),scope)
                preferencesEditor.commit()
            }
            val resultStatus = conn.responseCode
            val resultMsg = conn.responseMessage
            // The error flag is cleared only on 200. The editor that already committed the athlete
            // data is reused, and apply writes the flag without blocking.
            if (resultStatus == HttpURLConnection.HTTP_OK) {
                Utilities.writeDebugLog(context,"Intervals.icu token request result is ok: $resultMsg")
                preferencesEditor.putBoolean(context.getString(R.string.intervals_connection_error), false)
                preferencesEditor.apply()
            } else {
                Utilities.writeLog(context, "Intervals.icu token request result is wrong")
                preferencesEditor.putBoolean(context.getString(R.string.intervals_connection_error), true)
                preferencesEditor.apply()
            }
        } catch (e: Exception) {
            Utilities.writeLog(context,"Intervals.icu error with token request: $e")
            preferencesEditor.putBoolean(context.getString(R.string.intervals_connection_error), true)
            preferencesEditor.apply()
        }
    }

    /**
     * Wellness PUT of ActiveEnergy, spelled with a capital A as sent. Unlike most uploads here, it
     * reads the historical-only preference itself: with it on, dateTime before
     * Utilities.getHistoricalSyncTime() returns false. Zero or less is skipped and returns true
     * when a token exists.
     */
    fun uploadActiveEnergy(context: Context, activeEnergy: Float, dateTime: Long): Boolean {
        val onlyHistorical = PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(context.getString(R.string.pref_only_sync_historical_data_key), false)
        if (onlyHistorical && dateTime < Utilities.getHistoricalSyncTime()) {
            return false
        }
        val token: String? = getToken(context)
        val athleteId = getAthleteId(context)

        if (token != null && activeEnergy > 0) {
            try {
                val zonedDateTime =
                    ZonedDateTime.ofInstant(Instant.ofEpochMilli(dateTime), ZoneId.systemDefault())
                val dayStr = zonedDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE)
                Utilities.writeDebugLog(context, "store active energy $activeEnergy to Intervals with day: $dayStr")
                val requestObj = JSONObject()
                requestObj.put("id", dayStr)
                requestObj.put("ActiveEnergy", activeEnergy)

                val url = URL("https://intervals.icu/api/v1/athlete/$athleteId/wellness")

                val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
                conn.doInput = true
                conn.connectTimeout = 5000
                conn.useCaches = false
                conn.requestMethod = "PUT"
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.connect()

                val out = OutputStreamWriter(conn.getOutputStream())
                out.write(requestObj.toString())
                out.close()

                val responseCode: Int = conn.responseCode
                if (responseCode >= 400) {
                    val errorStream = InputStreamReader(conn.errorStream)
                    val errorReader = BufferedReader(errorStream)
                    val responseStrBuilder = StringBuilder()
                    var response: String?
                    while ((errorReader.readLine().also { response = it }) != null) {
                        responseStrBuilder.append(response)
                    }
                    errorReader.close()
                    errorStream.close()
                    Utilities.writeLog(context, "error with intervals.icu put active energy: $responseStrBuilder")
                    return false
                } else {
                    val responseMessage: String = conn.responseMessage
                    if (responseCode == 200) {
                        Utilities.writeLog(context, "Intervals.icu put active energy result is ok")
                        return true
                    } else {
                        Utilities.writeLog(context, "Intervals.ic active energy result is wrong: $responseCode $responseMessage")
                        return false
                    }
                }
            } catch (e: IOException) {
                Utilities.writeLog(context, "Intervals.icu put active energy io exception: $e")
                return false
            }
        } else {
            if (token == null) {
                Utilities.writeLog(context, "error with intervals active energy upload: no token")
                return false
            }
        }
        return true
    }

    /**
     * Wellness PUT of FloorsClimbed, capitalized as sent, for the local day of dateTime. The
     * historical preference is read here as in uploadActiveEnergy. Status and exception handling
     * match the other wellness uploads.
     */
    fun uploadFloorsClimbed(context: Context, floorsClimbed: Int, dateTime: Long): Boolean {
        val onlyHistorical = PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(context.getString(R.string.pref_only_sync_historical_data_key), false)
        if (onlyHistorical && dateTime < Utilities.getHistoricalSyncTime()) {
            return false
        }
        val token: String? = getToken(context)
        val athleteId = getAthleteId(context)

        if (token != null && floorsClimbed > 0) {
            try {
                val zonedDateTime =
                    ZonedDateTime.ofInstant(Instant.ofEpochMilli(dateTime), ZoneId.systemDefault())
                val dayStr = zonedDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE)
                Utilities.writeDebugLog(context, "store floors climbed $floorsClimbed to Intervals with day: $dayStr")
                val requestObj = JSONObject()
                requestObj.put("id", dayStr)
                requestObj.put("FloorsClimbed", floorsClimbed)

                val url = URL("https://intervals.icu/api/v1/athlete/$athleteId/wellness")

                val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
                conn.doInput = true
                conn.connectTimeout = 5000
                conn.useCaches = false
                conn.requestMethod = "PUT"
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.connect()

                val out = OutputStreamWriter(conn.getOutputStream())
                out.write(requestObj.toString())
                out.close()

                val responseCode: Int = conn.responseCode
                if (responseCode >= 400) {
                    val errorStream = InputStreamReader(conn.errorStream)
                    val errorReader = BufferedReader(errorStream)
                    val responseStrBuilder = StringBuilder()
                    var response: String?
                    while ((errorReader.readLine().also { response = it }) != null) {
                        responseStrBuilder.append(response)
                    }
                    errorReader.close()
                    errorStream.close()
                    Utilities.writeLog(context, "error with intervals.icu put floors climbed : $responseStrBuilder")
                    return false
                } else {
                    val responseMessage: String = conn.responseMessage
                    if (responseCode == 200) {
                        Utilities.writeLog(context, "Intervals.icu put floors climbed  result is ok")
                        return true
                    } else {
                        Utilities.writeLog(context, "Intervals.ic floors climbed  result is wrong: $responseCode $responseMessage")
                        return false
                    }
                }
            } catch (e: IOException) {
                Utilities.writeLog(context, "Intervals.icu put floors climbed  io exception: $e")
                return false
            }
        } else {
            if (token == null) {
                Utilities.writeLog(context, "error with intervals floors climbed  upload: no token")
                return false
            }
        }
        return true
    }

    /**
     * Wellness PUT of the day's step count. The historical preference is read here as in
     * uploadActiveEnergy. A count of 0 sends nothing and returns true when a token exists.
     */
    fun uploadSteps(context: Context, steps: Int, dateTime: Long): Boolean {
        val onlyHistorical = PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(context.getString(R.string.pref_only_sync_historical_data_key), false)
        if (onlyHistorical && dateTime < Utilities.getHistoricalSyncTime()) {
            return false
        }
        val token: String? = getToken(context)
        val athleteId = getAthleteId(context)

        if (token != null && steps > 0) {
            try {
                val zonedDateTime =
                    ZonedDateTime.ofInstant(Instant.ofEpochMilli(dateTime), ZoneId.systemDefault())
                val dayStr = zonedDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE)
                Utilities.writeDebugLog(context, "store daily steps $steps to Intervals with day: $dayStr")
                val requestObj = JSONObject()
                requestObj.put("id", dayStr)
                requestObj.put("steps", steps)

                val url = URL("https://intervals.icu/api/v1/athlete/$athleteId/wellness")

                val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
                conn.doInput = true
                conn.connectTimeout = 5000
                conn.useCaches = false
                conn.requestMethod = "PUT"
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.connect()

                val out = OutputStreamWriter(conn.getOutputStream())
                out.write(requestObj.toString())
                out.close()

                val responseCode: Int = conn.responseCode
                if (responseCode >= 400) {
                    val errorStream = InputStreamReader(conn.errorStream)
                    val errorReader = BufferedReader(errorStream)
                    val responseStrBuilder = StringBuilder()
                    var response: String?
                    while ((errorReader.readLine().also { response = it }) != null) {
                        responseStrBuilder.append(response)
                    }
                    errorReader.close()
                    errorStream.close()
                    Utilities.writeLog(context, "error with intervals.icu put steps: $responseStrBuilder")
                    return false
                } else {
                    val responseMessage: String = conn.responseMessage
                    if (responseCode == 200) {
                        Utilities.writeLog(context, "Intervals.icu put steps result is ok")
                        return true
                    } else {
                        Utilities.writeLog(context, "Intervals.ic steps result is wrong: $responseCode $responseMessage")
                        return false
                    }
                }
            } catch (e: IOException) {
                Utilities.writeLog(context, "Intervals.icu put steps io exception: $e")
                return false
            }
        } else {
            if (token == null) {
                Utilities.writeLog(context, "error with intervals step count upload: no token")
                return false
            }
        }
        return true
    }

    /**
     * Averages oxygen saturation per interval and recurses on the rest. Records are placed by
     * endTime, not by startTime. Returns the newest endTime in the input, or 0 for an empty list.
     */
    fun syncOxygenSaturation(
        context: Context, start: Long, end: Long,
        osDataList: List<IntervalRecord>
    ): Long {
        val intervalEnd = Utilities.getIntervalEnd(start)

        // find last timestamp in array list
        var last : Long? = osDataList.maxOfOrNull { it.endTime }
        last = last ?: 0

        //group and calculate values for first interval
        val osDataListInterval =
            osDataList.filter { it.endTime < intervalEnd }
        var osAverage = 0.0
        var osSum = 0.0
        for (osData in osDataListInterval) {
            osSum += osData.value
        }
        // This count uses the same test as the filter above, so it always equals the size of
        // osDataListInterval.
        val osItemCount = osDataList.count { it.endTime < intervalEnd }
        if (osItemCount > 0) {
            // For example, 95, 97 and 98 sum to 290, and 290 / 3 = 96.67. uploadOxygenSaturation
            // later rounds that to 97. The record is built at start, so the interval start picks
            // the day.
            osAverage = osSum / osItemCount
            val osData = IntervalRecord(start, start, osAverage.toFloat())
            uploadOxygenSaturation(context, osData)
        }
        if (intervalEnd < end) {
            val osDataListRemaining =
                osDataList.filter { it.endTime >= intervalEnd }
            if (osDataListRemaining.isNotEmpty()) {
                syncOxygenSaturation(context, intervalEnd, end, osDataListRemaining)
            }
        }
        return last
    }

    /**
     * Same interval averaging as syncOxygenSaturation, but placed by timestamp and kept as a
     * Double. For example, 14.0 and 15.0 give 14.5, sent as the respiration field for the day of
     * start.
     */
    fun syncRespiration(
        context: Context, start: Long, end: Long,
        respirationDataList: List<DistanceRecord2>
    ): Long {
        val intervalEnd = Utilities.getIntervalEnd(start)

        // find last timestamp in array list
        var last : Long? = respirationDataList.maxOfOrNull { it.timestamp }
        last = last ?: 0

        //group and calculate values for first interval
        val resDataListInterval =
            respirationDataList.filter { it.timestamp < intervalEnd }
        var resAverage = 0.0
        var resSum = 0.0
        for (resData in resDataListInterval) {
            resSum += resData.distance
        }
        val resItemCount = respirationDataList.count { it.timestamp < intervalEnd }
        if (resItemCount > 0) {
            resAverage = resSum / resItemCount
            val resData = DistanceRecord2(start, resAverage)
            uploadRespiration(context, resData)
        }
        if (intervalEnd < end) {
            val osDataListRemaining =
                respirationDataList.filter { it.timestamp >= intervalEnd }
            if (osDataListRemaining.isNotEmpty()) {
                syncRespiration(context, intervalEnd, end, osDataListRemaining)
            }
        }
        return last
    }

    /**
     * Sends one glucose value per interval, with no averaging: the last value of the interval in
     * list order. When the input is sorted by time that is the newest reading. Returns the newest
     * input timestamp, or 0.
     */
    fun syncBloodGlucose(
        context: Context, start: Long, end: Long,
        bloodGlucoseDataList: List<BloodSugarData>
    ): Long {
        val intervalEnd = Utilities.getIntervalEnd(start)

        // find last timestamp in array list
        var last : Long? = bloodGlucoseDataList.maxOfOrNull { it.timestamp }
        last = last ?: 0

        // upload the last value of the first interval
        val bloodGlucoseDataListInterval =
            bloodGlucoseDataList.filter { it.timestamp < intervalEnd }
        if (bloodGlucoseDataListInterval.isNotEmpty()) {
            uploadBloodGlucose(context, bloodGlucoseDataListInterval.last())
        }
        if (intervalEnd < end) {
            val bloodGlucoseDataListRemaining =
                bloodGlucoseDataList.filter { it.timestamp >= intervalEnd }
            if (bloodGlucoseDataListRemaining.isNotEmpty()) {
                syncBloodGlucose(context, intervalEnd, end, bloodGlucoseDataListRemaining)
            }
        }
        return last
    }
    /**
     * Same pattern as syncBloodGlucose. The last reading of each interval in list order is sent
     * with its own timestamp, so the reading picks the day, not the interval start.
     */
    fun syncBloodPressure(
        context: Context, start: Long, end: Long,
        bloodPressureDataList: List<BloodPressure>
    ): Long {
        val intervalEnd = Utilities.getIntervalEnd(start)

        // find last timestamp in array list
        var last : Long? = bloodPressureDataList.maxOfOrNull { it.timestamp }
        last = last ?: 0

        // upload the last value of the first interval
        val bloodPressureDataListInterval =
            bloodPressureDataList.filter { it.timestamp < intervalEnd }
        if (bloodPressureDataListInterval.isNotEmpty()) {
            uploadBloodPressure(context, bloodPressureDataListInterval.last())
        }
        if (intervalEnd < end) {
            val bloodPressureDataListRemaining =
                bloodPressureDataList.filter { it.timestamp >= intervalEnd }
            if (bloodPressureDataListRemaining.isNotEmpty()) {
                syncBloodPressure(context, intervalEnd, end, bloodPressureDataListRemaining)
            }
        }
        return last
    }

    /**
     * Wellness PUT of systolic and diastolic together for the local day of the reading. Both
     * values must be positive; otherwise nothing is sent and the result is true when a token
     * exists.
     */
    private fun uploadBloodPressure(context: Context, bloodPressureData: BloodPressure, onlyHistorical: Boolean = false): Boolean {
        val token: String? = getToken(context)
        val athleteId = getAthleteId(context)
        if (onlyHistorical && bloodPressureData.timestamp < Utilities.getHistoricalSyncDay()) {
            return false
        }
        if (token != null && bloodPressureData.systolic > 0 && bloodPressureData.diastolic > 0) {
            try {
                val zonedDateTime =
                    ZonedDateTime.ofInstant(
                        Instant.ofEpochMilli(bloodPressureData.timestamp),ZoneId.systemDefault())
                val dayStr = zonedDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE)
                Utilities.writeDebugLog(context, "store blood pressure data ${bloodPressureData.systolic} - ${bloodPressureData.diastolic} to Intervals with day: $dayStr")
                val requestObj = JSONObject()
                requestObj.put("id", dayStr)
                requestObj.put("systolic", bloodPressureData.systolic)
                requestObj.put("diastolic", bloodPressureData.diastolic)

                val url = URL("https://intervals.icu/api/v1/athlete/$athleteId/wellness")

                val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
                conn.doInput = true
                conn.connectTimeout = 5000
                conn.useCaches = false
                conn.requestMethod = "PUT"
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.connect()

                val out = OutputStreamWriter(conn.getOutputStream())
                out.write(requestObj.toString())
                out.close()

                val responseCode: Int = conn.responseCode
                if (responseCode >= 400) {
                    val errorStream = InputStreamReader(conn.errorStream)
                    val errorReader = BufferedReader(errorStream)
                    val responseStrBuilder = StringBuilder()
                    var response: String?
                    while ((errorReader.readLine().also { response = it }) != null) {
                        responseStrBuilder.append(response)
                    }
                    errorReader.close()
                    errorStream.close()
                    Utilities.writeLog(context, "error with intervals.icu put blood pressure data: $responseStrBuilder")
                    return false
                } else {
                    val responseMessage: String = conn.responseMessage
                    if (responseCode == 200) {
                        Utilities.writeLog(context, "Intervals.icu put blood pressure data result is ok")
                        return true
                    } else {
                        Utilities.writeLog(context, "Intervals.ic blood pressure data result is wrong: $responseCode $responseMessage")
                        return false
                    }
                }

            } catch (e: IOException) {
                Utilities.writeLog(context, "Intervals.icu put blood pressure data io exception: $e")
                return false
            }
        } else {
            if (token == null) {
                Utilities.writeLog(context, "error with intervals blood pressure data upload: no token")
                return false
            }
        }
        return true
    }

    /**
     * Wellness PUT of bloodGlucose for the local day of the reading. A reading of zero or less is
     * skipped. Request and status handling match the other wellness uploads.
     */
    private fun uploadBloodGlucose(context: Context, bloodGlucoseData: BloodSugarData, onlyHistorical: Boolean = false): Boolean {
        val token: String? = getToken(context)
        val athleteId = getAthleteId(context)
        if (onlyHistorical && bloodGlucoseData.timestamp < Utilities.getHistoricalSyncDay()) {
            return false
        }
        if (token != null && bloodGlucoseData.glucose > 0) {
            try {
                val zonedDateTime =
                    ZonedDateTime.ofInstant(
                        Instant.ofEpochMilli(bloodGlucoseData.timestamp),ZoneId.systemDefault())
                val dayStr = zonedDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE)
                Utilities.writeDebugLog(context, "store blood glucose data ${bloodGlucoseData.glucose} to Intervals with day: $dayStr")
                val requestObj = JSONObject()
                requestObj.put("id", dayStr)
                requestObj.put("bloodGlucose", bloodGlucoseData.glucose)

                val url = URL("https://intervals.icu/api/v1/athlete/$athleteId/wellness")

                val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
                conn.doInput = true
                conn.connectTimeout = 5000
                conn.useCaches = false
                conn.requestMethod = "PUT"
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.connect()

                val out = OutputStreamWriter(conn.getOutputStream())
                out.write(requestObj.toString())
                out.close()

                val responseCode: Int = conn.responseCode
                if (responseCode >= 400) {
                    val errorStream = InputStreamReader(conn.errorStream)
                    val errorReader = BufferedReader(errorStream)
                    val responseStrBuilder = StringBuilder()
                    var response: String?
                    while ((errorReader.readLine().also { response = it }) != null) {
                        responseStrBuilder.append(response)
                    }
                    errorReader.close()
                    errorStream.close()
                    Utilities.writeLog(context, "error with intervals.icu put blood glucose data: $responseStrBuilder")
                    return false
                } else {
                    val responseMessage: String = conn.responseMessage
                    if (responseCode == 200) {
                        Utilities.writeLog(context, "Intervals.icu put blood glucose data result is ok")
                        return true
                    } else {
                        Utilities.writeLog(context, "Intervals.ic blood glucose data result is wrong: $responseCode $responseMessage")
                        return false
                    }
                }

            } catch (e: IOException) {
                Utilities.writeLog(context, "Intervals.icu put blood glucose data io exception: $e")
                return false
            }
        } else {
            if (token == null) {
                Utilities.writeLog(context, "error with intervals blood glucose data upload: no token")
                return false
            }
        }
        return true
    }

    /**
     * Wellness PUT of hydrationVolume for the local day of dateTime. Takes millilitres and sends
     * litres.
     */
    fun uploadWaterIntake(context: Context, onlyHistorical: Boolean = false, waterIntake: Int, dateTime: Long): Boolean {
        val token: String? = getToken(context)
        val athleteId = getAthleteId(context)
        if (onlyHistorical && dateTime < Utilities.getHistoricalSyncTime()) {
            return false
        }
        if (token != null && waterIntake > 0) {
            try {
                val zonedDateTime =
                    ZonedDateTime.ofInstant(Instant.ofEpochMilli(dateTime),ZoneId.systemDefault())
                val dayStr = zonedDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE)
                Utilities.writeDebugLog(context, "store water intake $waterIntake to Intervals with day: $dayStr")
                val requestObj = JSONObject()
                requestObj.put("id", dayStr)
                val milliLiters = waterIntake
                // Millilitres are divided by 1000, so 1500 ml is sent as 1.5 and 250 ml as 0.25.
                requestObj.put("hydrationVolume", milliLiters.toFloat().toDouble() / 1000)

                val url = URL("https://intervals.icu/api/v1/athlete/$athleteId/wellness")

                val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
                conn.doInput = true
                conn.connectTimeout = 5000
                conn.useCaches = false
                conn.requestMethod = "PUT"
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.connect()

                val out = OutputStreamWriter(conn.getOutputStream())
                out.write(requestObj.toString())
                out.close()

                val responseCode: Int = conn.responseCode
                if (responseCode >= 400) {
                    val errorStream = InputStreamReader(conn.errorStream)
                    val errorReader = BufferedReader(errorStream)
                    val responseStrBuilder = StringBuilder()
                    var response: String?
                    while ((errorReader.readLine().also { response = it }) != null) {
                        responseStrBuilder.append(response)
                    }
                    errorReader.close()
                    errorStream.close()
                    Utilities.writeLog(context, "error with intervals.icu put water intake: $responseStrBuilder")
                    return false
                } else {
                    val responseMessage: String = conn.responseMessage
                    if (responseCode == 200) {
                        Utilities.writeLog(context, "Intervals.icu put water intake result is ok")
                        return true
                    } else {
                        Utilities.writeLog(context, "Intervals.ic water intake result is wrong: $responseCode $responseMessage")
                        return false
                    }
                }

            } catch (e: IOException) {
                Utilities.writeLog(context, "Intervals.icu put water intake io exception: $e")
                return false
            }
        } else {
            if (token == null) {
                Utilities.writeLog(context, "error with intervals water intake upload: no token")
                return false
            }
        }
        return true
    }

    /**
     * Sums calories per interval and uploads each sum, stamped with the interval start, then
     * recurses. There is no empty-list check, so every interval up to end is visited even without
     * data. Each path ends in the base case, which returns end, so the result is end.
     */
    fun syncCaloriesConsumed(
        context: Context, start: Long, end: Long,
        nutritionDataList: List<NutritionRecord>
    ): Long {
        val intervalEnd = Utilities.getIntervalEnd(start)

        //group and calculate values for interval
        val nutritionDataListInterval =
            nutritionDataList.filter { it.timestamp < intervalEnd }
        var caloriesSum = 0.0
        for (nutritionData in nutritionDataListInterval) {
            caloriesSum += nutritionData.calories
        }
        // Logged for every interval, including ones whose sum is 0, so the log shows each interval
        // that was visited.
        Utilities.writeLog(context, "store calories consumed $caloriesSum for day " + dateFormat.format(start))
        if (intervalEnd < end) {
            val nutritionDataListRemaining =
                nutritionDataList.filter { it.timestamp >= intervalEnd }
            // will perform final historical value upload in recursive call if needed
            if (caloriesSum.roundToInt() > 0) {
                // Intermediate intervals upload only when the rounded sum is positive. For
                // example, 0.4 kcal rounds to 0 and is not sent.
                uploadCaloriesConsumed(context, false, caloriesSum.roundToInt(), start)
            }
            // The recursive call returns end, which is already larger than intervalEnd in this
            // branch, so max gives end.
            return Math.max(syncCaloriesConsumed(context, intervalEnd, end, nutritionDataListRemaining), intervalEnd)
        } else {
            // The last interval calls upload without checking; a sum of 0 is filtered out inside
            // uploadCaloriesConsumed, which then returns true.
            uploadCaloriesConsumed(context, false, caloriesSum.roundToInt(), start)
        }
        return end
    }

    /**
     * Wellness PUT of kcalConsumed as a whole number for the local day of dateTime. The historical
     * cutoff uses Utilities.getHistoricalSyncTime().
     */
    fun uploadCaloriesConsumed(context: Context, onlyHistorical: Boolean = false,
        caloriesConsumed: Int, dateTime: Long
    ): Boolean {
        val token: String? = getToken(context)
        val athleteId = getAthleteId(context)
        if (onlyHistorical && dateTime < Utilities.getHistoricalSyncTime()) {
            return false
        }
        if (token != null && caloriesConsumed > 0) {
            try {
                val zonedDateTime =
                    ZonedDateTime.ofInstant(Instant.ofEpochMilli(dateTime),ZoneId.systemDefault())
                val dayStr = zonedDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE)
                Utilities.writeDebugLog(context, "store calories consumed $caloriesConsumed to Intervals with day: $dayStr")
                val requestObj = JSONObject()
                requestObj.put("id", dayStr)
                requestObj.put("kcalConsumed", caloriesConsumed)

                val url = URL("https://intervals.icu/api/v1/athlete/$athleteId/wellness")

                val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
                conn.doInput = true
                conn.connectTimeout = 5000
                conn.useCaches = false
                conn.requestMethod = "PUT"
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.connect()

                val out = OutputStreamWriter(conn.getOutputStream())
                out.write(requestObj.toString())
                out.close()

                val responseCode: Int = conn.responseCode
                if (responseCode >= 400) {
                    val errorStream = InputStreamReader(conn.errorStream)
                    val errorReader = BufferedReader(errorStream)
                    val responseStrBuilder = StringBuilder()
                    var response: String?
                    while ((errorReader.readLine().also { response = it }) != null) {
                        responseStrBuilder.append(response)
                    }
                    errorReader.close()
                    errorStream.close()
                    Utilities.writeLog(context, "error with intervals.icu put calories consumed: $responseStrBuilder")
                    return false
                } else {
                    val responseMessage: String = conn.responseMessage
                    if (responseCode == 200) {
                        Utilities.writeLog(context, "Intervals.icu put calories consumed result is ok")
                        return true
                    } else {
                        Utilities.writeLog(context, "Intervals.ic calories consumed result is wrong: $responseCode $responseMessage")
                        return false
                    }
                }
            } catch (e: IOException) {
                Utilities.writeLog(context, "Intervals.icu put calories consumed io exception: $e")
                return false
            }
        } else {
            if (token == null) {
                Utilities.writeLog(context, "error with intervals calories consumed upload: no token")
                return false
            }
        }
        return true
    }

    /**
     * No interval grouping: every sample with a positive value gets its own PUT, stamped with its
     * own time. Several samples on one day address the same wellness id one after another. Returns
     * end, not the newest sample time.
     */
    fun syncVo2Max(
        context: Context, start: Long, end: Long,
        dataList: List<TimestampedSample>
    ): Long {
        //Upload all data
        for (data in dataList) {
            if (data.value > 0) {
                uploadVo2Max(context, false, data)
            }
        }
        return end
    }

    /**
     * Wellness PUT of vo2max for the sample's local day. The cutoff is
     * Utilities.getHistoricalSyncDay(). Status and exception handling match the other wellness
     * uploads.
     */
    private fun uploadVo2Max(context: Context, onlyHistorical: Boolean = false, vo2Max: TimestampedSample): Boolean {
        val token: String? = getToken(context)
        val athleteId = getAthleteId(context)
        if (onlyHistorical && vo2Max.timestamp < Utilities.getHistoricalSyncDay()) {
            return false
        }
        if (token != null && vo2Max.value > 0) {
            try {
                val zonedDateTime =
                    ZonedDateTime.ofInstant(Instant.ofEpochMilli(vo2Max.timestamp), ZoneId.systemDefault())
                val dayStr = zonedDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE)
                Utilities.writeDebugLog(context, "store vo2Max ${vo2Max.value} to Intervals with day: $dayStr")
                val requestObj = JSONObject()
                requestObj.put("id", dayStr)
                requestObj.put("vo2max", vo2Max.value)

                val url = URL("https://intervals.icu/api/v1/athlete/$athleteId/wellness")

                val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
                conn.doInput = true
                conn.connectTimeout = 5000
                conn.useCaches = false
                conn.requestMethod = "PUT"
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.connect()

                val out = OutputStreamWriter(conn.getOutputStream())
                out.write(requestObj.toString())
                out.close()

                val responseCode: Int = conn.responseCode
                if (responseCode >= 400) {
                    val errorStream = InputStreamReader(conn.errorStream)
                    val errorReader = BufferedReader(errorStream)
                    val responseStrBuilder = StringBuilder()
                    var response: String?
                    while ((errorReader.readLine().also { response = it }) != null) {
                        responseStrBuilder.append(response)
                    }
                    errorReader.close()
                    errorStream.close()
                    Utilities.writeLog(context, "error with intervals.icu put vo2Max data: $responseStrBuilder")
                    return false
                } else {
                    val responseMessage: String = conn.responseMessage
                    if (responseCode == 200) {
                        Utilities.writeLog(context, "Intervals.icu put vo2Max data result is ok")
                        return true
                    } else {
                        Utilities.writeLog(context, "Intervals.ic vo2Max data result is wrong: $responseCode $responseMessage")
                        return false
                    }
                }

            } catch (e: IOException) {
                Utilities.writeLog(context, "Intervals.icu put vo2Max data io exception: $e")
                return false
            }
        } else {
            if (token == null) {
                Utilities.writeLog(context, "error with intervals vo2Max data upload: no token")
                return false
            }
        }
        return true
    }

    /**
     * Sums water intake per interval and uploads each sum, stamped with the interval start. Like
     * syncCaloriesConsumed it walks every interval up to end, even empty ones, and zero sums are
     * filtered out inside uploadWaterIntake. Returns the newest input timestamp, or 0.
     */
    fun syncWaterIntake(
        context: Context, start: Long, end: Long,
        waterIntakeDataList: List<SourcedMeasurement>
    ): Long {
        val intervalEnd = Utilities.getIntervalEnd(start)

        // find last timestamp in array list
        var last : Long? = waterIntakeDataList.maxOfOrNull { it.timestamp }
        last = last ?: 0

        //group and calculate values for interval
        val waterIntakeDataListInterval =
            waterIntakeDataList.filter { it.timestamp < intervalEnd }
        var waterIntakeSum = 0.0
        for (waterIntakeData in waterIntakeDataListInterval) {
            // Values are summed as Doubles and cut to an Int before upload. For example, 250.7 and
            // 300.6 give 551.3, which is sent as 551 ml, or 0.551 litres.
            waterIntakeSum += waterIntakeData.value
        }
        if (intervalEnd < end) {
            val waterIntakeDataListRemaining =
                waterIntakeDataList.filter { it.timestamp >= intervalEnd }
            // will perform final historical value upload in recursive call if needed
            uploadWaterIntake(context, false, waterIntakeSum.toInt(), start)
            // The result of the recursive call is not used; this call returns last, computed from
            // its own list.
            syncWaterIntake(context, intervalEnd, end, waterIntakeDataListRemaining)
        } else {
            uploadWaterIntake(context, false, waterIntakeSum.toInt(), start)
        }
        return last
    }

    /**
     * Passes bodyFatPerc straight through; uploadWeight leaves body fat out of the request when it
     * is not positive.
     */
    fun syncWeightRecord(context: Context, weightData: BodyComposition): Boolean {
        return uploadWeight(context, false, weightData.weight, weightData.bodyFatPerc,
                weightData.timestamp)
    }

    /**
     * Keeps going after a failure so every record is tried, and returns true only if each upload
     * returned true. For example, results true, false, true give false. An empty list gives true.
     */
    fun syncWeightRecords(context: Context, weightDataList: List<BodyComposition>): Boolean {
        var syncOK = true
        for (weightData in weightDataList) {
            val syncResult = syncWeightRecord(context, weightData)
            if (!syncOK || !syncResult) {
                syncOK = false
            }
        }
        return syncOK
    }

    /**
     * Adds up sleep per group of sessions and uploads one total per group. Sessions are grouped by
     * the value Utilities.getDay gives for their end time. Each total is sent with the end time of
     * the last session handled in its group, which is the one that ends earliest.
     */
    fun syncSleep(context: Context, sleepDataList: List<SleepSession>) {

        var previousElapsedTime = 0L
        var totalSecs = 0

        // The list is copied before sorting so the caller's list keeps its order. The descending
        // order puts sessions from the same day next to each other, which the grouping below
        // depends on.
        val sleepList = sleepDataList.toMutableList()
        // sort list on timestamp (descending, recent data first)
        sleepList.sortByDescending { it.endTime }

        for (sleepData in sleepList) {
            val elapsedTime = sleepData.endTime
            // The default duration is the whole session in seconds. For example, a session from
            // 23:00 to 07:00 gives 28800.
            var duration = ((sleepData.endTime - sleepData.startTime)/1000)
            val sleepStages = sleepData.sleepStages
            if (sleepStages != null && sleepStages.isNotEmpty()) {
                // When stages exist, only time not marked "awake" counts. The stage times are
                // summed in milliseconds and then divided by 1000. For example, 27000000 ms of
                // sleep stages gives 27000 seconds.
                duration = sleepData.sleepStages!!.filter { it.level != "awake" }
                    .sumOf { (it.endTime - it.startTime)}/1000
            }

            // A new group starts the total from this session's duration. The finished group is
            // uploaded first, but only when its total is positive. On the first pass
            // previousElapsedTime is 0 and the total is 0, so nothing is sent.
            if (Utilities.getDay(elapsedTime) != Utilities.getDay(previousElapsedTime)) {
                    if (totalSecs > 0) {
                        uploadSleepPeriod(context, false,
                            previousElapsedTime, totalSecs)
                    }
                totalSecs = duration.toInt()
            } else {
                totalSecs += duration.toInt()
            }
            // For example, a night ending at 07:00 with 28800 seconds and a nap ending at 14:00
            // the same day with 3600 seconds form one group. The nap is handled first, and 32400
            // seconds is sent with the 07:00 time.
            previousElapsedTime = elapsedTime
        }
        // The last group is never followed by a day change, so it is uploaded here.
        // previousElapsedTime stays 0 only for an empty list, and then nothing is sent.
        if (previousElapsedTime > 0) {
            uploadSleepPeriod(context, false,
                    previousElapsedTime, totalSecs)
        }
    }

    /**
     * Wellness PUT of sleepSecs for the local day of timestamp. The cutoff is
     * Utilities.getHistoricalSyncDay(). A total of zero or less sends nothing and returns true
     * when a token exists. Status handling matches the other wellness uploads.
     */
    fun uploadSleepPeriod(context: Context, onlyHistoricalData: Boolean = false, timestamp: Long, totalSleepSecs: Int): Boolean {
        val token: String? = getToken(context)
        val athleteId = getAthleteId(context)
        if (onlyHistoricalData && timestamp < Utilities.getHistoricalSyncDay()) {
            return false
        }
        if (token != null && totalSleepSecs > 0) {
            try {
                val zonedDateTime = ZonedDateTime.ofInstant(
                    Instant.ofEpochMilli(timestamp),
                    ZoneId.systemDefault()
                )
                val dayStr = zonedDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE)
                Utilities.writeDebugLog(context, "store sleep period at " + dateFormat.format(timestamp) +
                                                  " duration in secs: " + totalSleepSecs +
                                                  " to Intervals with day: $dayStr")
                val requestObj = JSONObject()
                requestObj.put("id", dayStr)
                requestObj.put("sleepSecs", totalSleepSecs)

                val url = URL("https://intervals.icu/api/v1/athlete/$athleteId/wellness")

                val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
                conn.doInput = true
                conn.connectTimeout = 5000
                conn.useCaches = false
                conn.requestMethod = "PUT"
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Content-Type", "application/json")
                conn.connect()

                val out = OutputStreamWriter(conn.getOutputStream())
                out.write(requestObj.toString())
                out.close()

                val responseCode: Int = conn.responseCode
                if (responseCode >= 400) {
                    val errorStream = InputStreamReader(conn.errorStream)
                    val errorReader = BufferedReader(errorStream)
                    val responseStrBuilder = StringBuilder()
                    var response: String?
                    while ((errorReader.readLine().also { response = it }) != null) {
                        responseStrBuilder.append(response)
                    }
                    errorReader.close()
                    errorStream.close()
                    Utilities.writeLog(context, "error with intervals.icu put sleep period data: $responseStrBuilder")
                    return false
                } else {
                    val responseMessage: String = conn.responseMessage
                    if (responseCode == 200) {
                        Utilities.writeLog(context, "Intervals.icu put sleep period data result is ok")
                        return true
                    } else {
                        Utilities.writeLog(context, "Intervals.ic sleep period data result is wrong: $responseCode $responseMessage")
                        return false
                    }
                }
            } catch (e: IOException) {
                Utilities.writeLog(context, "Intervals.icu put sleep period data io exception: $e")
                return false
            }
        } else {
            if (token == null) {
                Utilities.writeLog(context, "error with intervals sleep period data upload: no token")
                return false
            }
        }
        return true
    }

}
