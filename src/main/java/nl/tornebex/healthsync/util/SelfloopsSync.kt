/*
 * Pushes health readings to the Selfloops REST API and runs the OAuth connection those uploads
 * need. Steps, calories, weight, body fat, resting heart rate, HRV, blood oxygen and sleep hours
 * become small JSON metrics arrays POSTed with a bearer token, while activities go up as gzipped
 * FIT files in a multipart request. Several list and daily entry points first reduce raw samples,
 * such as summed steps, hourly averages or one resting value per day, and then call a single-batch
 * uploader. Every JSON uploader is gated by a connection-error flag in default preferences; some
 * failures set it, and only exchangeCodeForToken or refreshAccessToken clear it. Tokens live in
 * encrypted preferences, and the expected order is connect, then exchangeCodeForToken, then
 * uploads.
 */
package nl.tornebex.healthsync.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.annotation.WorkerThread
import androidx.browser.customtabs.CustomTabsIntent
import androidx.preference.PreferenceManager
import app.health.BodyComposition
import app.health.HeartRateData
import app.health.HrvData
import app.health.IntervalRecord
import app.health.SessionSummary
import app.health.SleepPeriod
import app.health.StepRecord
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.text.DateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Comparator
import java.util.Locale
import java.util.zip.GZIPOutputStream
import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONObject
import nl.tornebex.healthsync.R

object SelfloopsSync {

    /**
     * Short English date-time format used only to render activity and day start times inside log
     * messages; it never reaches a request body.
     */
    private val timeFormat: DateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
        DateFormat.SHORT, Locale.ENGLISH)

    /**
     * Orders heart-rate samples by ascending timestamp. uploadRestingHrList depends on this order
     * to treat the first element as the earliest day and the last element as the newest sample.
     */
    class RestingHrTimeComparator : Comparator<HeartRateData> {
        override fun compare(hr1: HeartRateData, hr2: HeartRateData): Int {
            return compareValues(hr1.timestamp, hr2.timestamp)
        }
    }

    /**
     * Orders HRV samples by ascending timestamp; uploadHrvDaily uses it to put the rebuilt hourly
     * averages back in time order before they are sent.
     */
    class HrvTimeComparator : Comparator<HrvData> {
        override fun compare(hr1: HrvData, hr2: HrvData): Int {
            return compareValues(hr1.timestamp, hr2.timestamp)
        }
    }

    /**
     * Orders interval records by ascending start time, used by uploadSpo2Daily to sort its hourly
     * averages.
     */
    class SpO2TimeComparator : Comparator<IntervalRecord> {
        override fun compare(spo21: IntervalRecord, spo22: IntervalRecord): Int {
            return compareValues(spo21.startTime, spo22.startTime)
        }
    }

    /**
     * Sends one step count, and optionally active calories, for a single instant. Returns true
     * only when the server answers 201; every other outcome returns false, and some of them also
     * set the connection-error flag that blocks later uploads. The counts are sent as given, so a
     * zero step count still produces an entry. Blocking network I/O, so it must run off the main
     * thread.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    @WorkerThread
    fun uploadStepsAndCalories(context: Context, timestampMs: Long, steps: Int, calories: Int = 0,
                               zoneID: ZoneId =
                                   ZoneId.systemDefault()) : Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        // The flag defaults to true when it was never written, so no metric upload happens until
        // exchangeCodeForToken or refreshAccessToken has stored false. Once a failure below sets
        // it, all later metric uploads stop here until it is cleared again.
        if (sharedPref.getBoolean(context.getString(R.string.selfloops_connection_error), true)) {
            Utilities.writeLog(context, "no selfloops sync, connection error")
            return(false)
        }
        val sharedPrefEditor = sharedPref.edit()
        val token = getAccessToken(context)
        // A missing or blank access token is treated like an auth failure: the flag is set with
        // commit, which writes synchronously before the method returns.
        if (token == null || token.isBlank()) {
            sharedPrefEditor.putBoolean(context.getString(R.string
                .selfloops_connection_error), true)
            sharedPrefEditor.commit()
            return(false)
        }
        // The instant is rendered in zoneID with ISO_OFFSET_DATE_TIME, giving local date and time
        // plus the zone's offset, shaped like yyyy-MM-ddTHH:mm:ss+01:00, or ending in Z for a zero
        // offset; fractional seconds appear only when the millis are not a whole second.
        val instant = Instant.ofEpochMilli(timestampMs)
        val formatter: DateTimeFormatter =
            DateTimeFormatter.ISO_OFFSET_DATE_TIME
        val zonedTime = instant.atZone(zoneID)
        val dateAsString: String = zonedTime.format(formatter)
        // construct json
            val jMain: JSONObject = JSONObject()
            // The body is {"metrics":[{"timestamp":t,"steps":n}]}; a second entry with the same
            // timestamp and activeCalories is appended only when calories is above zero, so the
            // default of 0 sends steps alone. Example: 4200 steps and 150 kcal give two array
            // entries sharing one timestamp.
            val jArray: JSONArray = JSONArray()
            val jEntry: JSONObject = JSONObject()
            jEntry.put("timestamp", dateAsString)
            jEntry.put("steps", steps)
            jArray.put(jEntry)
        if (calories > 0) {
            val jEntry2: JSONObject = JSONObject()
            jEntry2.put("timestamp", dateAsString)
            jEntry2.put("activeCalories", calories)
            jArray.put(jEntry2)
        }
            jMain.put("metrics", jArray)

        // try to write data
        val urlMetrics = "https://www.selfloops.com/restapi/public/v5/metrics"
        // Any exception from here on, including the 5 second connect or read timeouts, lands in
        // the catch below and returns false without touching the connection-error flag, so the
        // next call simply tries again.
        try {
            val url = URL(urlMetrics)
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.setConnectTimeout(5000)
            urlConnection.setReadTimeout(5000)

            urlConnection.setDoInput(true)
            urlConnection.setDoOutput(true)
            urlConnection.setUseCaches(false)
            urlConnection.setRequestMethod("POST")
            urlConnection.setRequestProperty("Authorization", "Bearer $token")
            urlConnection.setRequestProperty("Content-Type", "application/json")

            // connect opens the connection first; the body is written afterwards through
            // getOutputStream, which is allowed because doOutput was enabled above.
            urlConnection.connect()

            val out: OutputStream = urlConnection.getOutputStream()
            val message = jMain.toString()
            Utilities.writeLog(context, "selfloops write/update data: $message")
            out.write(message.toByteArray(StandardCharsets.UTF_8))
            out.close()

            // getResponseCode completes the request and blocks until the status line arrives or
            // the read timeout fires.
            var rc: Int = urlConnection.getResponseCode()

            // For any status of 400 or more the error stream is read line by line and joined
            // without separators for the log. Only 401 sets the connection-error flag; other
            // client or server errors return false but leave uploads enabled, so a later call
            // retries.
            if (rc >= 400) {
                val `in` = InputStreamReader(urlConnection.getErrorStream())
                val bufferedReader = BufferedReader(`in`)
                val builder = StringBuilder()
                var line: String? = null
                while (bufferedReader.readLine().also { line = it } != null) {
                    builder.append(line)
                }
                bufferedReader.close()
                `in`.close()
                Utilities.writeLog(context, "selfloops error write/update response code: $rc " +
                        "message: $builder")
                if (rc == 401) {
                    sharedPrefEditor.putBoolean(context.getString(R.string
                        .selfloops_connection_error), true)
                    sharedPrefEditor.commit()
                }
                return(false)
            }
            // everything is fine and data is written to server
            val bufferedReader = BufferedReader(InputStreamReader(urlConnection.inputStream))
            // Only the first line of the success body is read, and only for logging; the decision
            // rests on the status code alone.
            val response = bufferedReader.readLine()
            bufferedReader.close()
            Utilities.writeDebugLog(context, "selfloops write/update response: $response")
            val messageResponse = urlConnection.getResponseMessage()

            // Only 201 counts as success. Any other status below 400, such as 200 or 204, also
            // sets the connection-error flag, here through apply, which writes in the background,
            // unlike the commit calls above.
            if (rc == 201) {
                Utilities.writeDebugLog(context, "selfloops write/update action is ok: $messageResponse")
                return(true)
            } else {
                Utilities.writeLog(context, "selfloops write/update action is wrong, http resul: $rc")
                sharedPrefEditor.putBoolean(context.getString(R.string.selfloops_connection_error),
                    true)
                sharedPrefEditor.apply()
                return(false)
            }
        } catch (e: Exception) {
            Utilities.writeLog(context, "selfloops error with write/update action: $e")
        }
        return(false)
    }

    /**
     * Adds up the steps of every record and sends that single total at timestampMs through
     * uploadStepsAndCalories, so the per-record times are dropped. Example: records of 1200 and
     * 800 steps send one entry of 2000. An empty list still sends an entry with 0 steps.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    @WorkerThread
    fun uploadStepList(context: Context, timestampMs: Long, stepDataList: List<StepRecord>, calories: Int = 0,
                       zoneID: ZoneId = ZoneId.systemDefault()): Boolean {
        var steps = 0
        for (i in stepDataList) {
            steps += i.steps
        }
        return(uploadStepsAndCalories(context, timestampMs, steps, calories, zoneID))
    }

    /**
     * Sends one weight reading, plus body fat when known, and records its time so the same reading
     * is not sent twice. Returns true only on HTTP 201. The checks run in a fixed order:
     * connection-error flag, token, already-synced time, then weight above zero; the first failing
     * check returns false.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    @WorkerThread
    fun uploadWeightData(context: Context, weightData: BodyComposition, force: Boolean,
                         zoneID:ZoneId): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        if (sharedPref.getBoolean(context.getString(R.string.selfloops_connection_error), true)) {
            Utilities.writeLog(context, "no selfloops sync, connection error")
            return(false)
        }
        val sharedPrefEditor = sharedPref.edit()
        val token = getAccessToken(context)
        if (token == null || token.isBlank()) {
            sharedPrefEditor.putBoolean(context.getString(R.string
                .selfloops_connection_error), true)
            sharedPrefEditor.commit()
            return(false)
        }
        // lastTimeToSync is the newest reading time already accepted by the server, 0 before the
        // first success. Without force, a reading at or before it is skipped; force sends it
        // anyway.
        val lastTimeToSync = sharedPref.getLong(context.
            getString(R.string.last_time_weight_to_selfloops), 0)

        // determine if there is new data to be synced
        if (!force && lastTimeToSync >= weightData.timestamp) {
            Utilities.writeLog(context, "no new weight data to be synced to selfloops")
            return(false)
        }
        // A weight of zero or less is never sent and returns false, without logging and without
        // touching the flag.
        if(weightData.weight <= 0f) return(false)
        val instant = Instant.ofEpochMilli(weightData.timestamp)
        val formatter: DateTimeFormatter =
            DateTimeFormatter.ISO_OFFSET_DATE_TIME
        val zonedTime = instant.atZone(zoneID)
        val dateAsString: String = zonedTime.format(formatter)
        // construct json
        val jMain: JSONObject = JSONObject()
        // The entry always carries timestamp and weight; bodyfat is added only when bodyFatPerc is
        // above zero, so a reading without a fat measurement sends weight alone.
        val jArray: JSONArray = JSONArray()
        val jEntry: JSONObject = JSONObject()
        jEntry.put("timestamp", dateAsString)
        jEntry.put("weight", weightData.weight)
        if (weightData.bodyFatPerc > 0f) jEntry.put("bodyfat", weightData.bodyFatPerc)
        jArray.put(jEntry)
        jMain.put("metrics", jArray)

        // try to write data
        val urlMetrics = "https://www.selfloops.com/restapi/public/v5/metrics"
        try {
            val url = URL(urlMetrics)
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.setConnectTimeout(5000)
            urlConnection.setReadTimeout(5000)

            urlConnection.setDoInput(true)
            urlConnection.setDoOutput(true)
            urlConnection.setUseCaches(false)
            urlConnection.setRequestMethod("POST")
            urlConnection.setRequestProperty("Authorization", "Bearer $token")
            urlConnection.setRequestProperty("Content-Type", "application/json")

            urlConnection.connect()

            val out: OutputStream = urlConnection.getOutputStream()
            val message = jMain.toString()
            Utilities.writeLog(context, "selfloops write/update data: $message")
            out.write(message.toByteArray(StandardCharsets.UTF_8))
            out.close()

            var rc: Int = urlConnection.getResponseCode()

            // Same status handling as uploadStepsAndCalories; only the 201 branch below differs,
            // by advancing the stored sync time.
            if(rc >= 400) {
                val `in` = InputStreamReader(urlConnection.getErrorStream())
                val bufferedReader = BufferedReader(`in`)
                val builder = StringBuilder()
                var line: String? = null
                while (bufferedReader.readLine().also { line = it } != null) {
                    builder.append(line)
                }
                bufferedReader.close()
                `in`.close()
                Utilities.writeLog(context, "selfloops error write/update response code: $rc " +
                        "message: $builder")
                if (rc == 401) {
                    sharedPrefEditor.putBoolean(context.getString(R.string
                        .selfloops_connection_error), true)
                    sharedPrefEditor.commit()
                }
                return(false)
            }
            // everything is fine and data is written to server
            val bufferedReader = BufferedReader(InputStreamReader(urlConnection.inputStream))
            val response = bufferedReader.readLine()
            bufferedReader.close()
            Utilities.writeDebugLog(context, "selfloops write/update response: $response")
            val messageResponse = urlConnection.getResponseMessage()

            if (rc == 201) {
                Utilities.writeDebugLog(context, "selfloops write/update action is ok: $messageResponse")
                // set time stamp in preferences once the reading is stored
                if(weightData.timestamp > lastTimeToSync) {
                    // The stored time only moves forward: with force set, an older reading is sent
                    // but the mark stays at the newer value, so later non-forced calls still skip
                    // everything up to it.
                    sharedPref.edit().putLong(context.getString(R.
                    string.last_time_weight_to_selfloops), weightData.timestamp).commit()
                }
                return(true)
            } else {
                Utilities.writeLog(context, "selfloops write/update action is wrong, http resul: $rc")
                sharedPrefEditor.putBoolean(context.getString(R.string.selfloops_connection_error),
                    true)
                sharedPrefEditor.apply()
                return(false)
            }
        } catch (e: Exception) {
            Utilities.writeLog(context, "selfloops error with write/update action: $e")
        }
        return(false)
    }

    /**
     * Uploads every reading in list order with uploadWeightData. Kotlin's and on Booleans
     * evaluates both sides, so each entry is attempted even after a failure, and the result is
     * true only if all succeeded; an empty list gives true. Because each success moves the stored
     * time forward, without force an older reading placed after a newer one is skipped and turns
     * the result false. Example: readings at times 200 then 100 give true, then false, so false.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    @WorkerThread
    fun uploadWeightList(context: Context, weightDataList: List<BodyComposition>, force: Boolean,
                         zoneID:ZoneId = ZoneId.systemDefault()): Boolean {
        var syncResult = true
        for (i in weightDataList) syncResult = syncResult and uploadWeightData(context,
            i, force, zoneID)
        return(syncResult)
    }

    /**
     * Public entry that only opens the authorization page; no token is requested or stored here.
     */
    fun connect (activity: Activity) {
        openAuthorizationPage(activity)
    }

    /**
     * Builds the OAuth state value and opens the authorize URL, preferring a Custom Tab bound to a
     * browser package reported by Utilities.getCustomTabsPackageName and otherwise falling back to
     * a plain view intent.
     */
    private fun openAuthorizationPage(activity: Activity) {
        val builder = CustomTabsIntent.Builder()
        val customTabsIntent = builder.build()
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
        val sharedPrefEditor = sharedPref.edit()
        // clientSideToken starts empty, gains a fixed prefix when BuildFlavor.isHMS is true, then
        // has the value stored under the firebase_token preference appended.
        var clientSideToken: String = ""
        if(BuildFlavor.isHMS) clientSideToken += "H%20MS"
        val firebaseToken = sharedPref.getString(activity.getString(R.string.firebase_token), "")
        clientSideToken += firebaseToken
        // When that preference is missing or blank the whole value is replaced, dropping any
        // prefix, by a fixed prefix, a random string and the current millis; it is saved under
        // selfloops_auth_token with commit so it exists before the browser opens.
        if (firebaseToken.isNullOrBlank()) {
            // in case of no firebase token, generate one and store it
            clientSideToken = "healthsync_${Utilities.generateRandomString()}${System.currentTimeMillis()}"
            sharedPrefEditor.putString(activity.getString(R.string.selfloops_auth_token),
                clientSideToken)
            sharedPrefEditor.commit()
            Utilities.writeLog(activity, "special token created for selfloops auth due to " +
                        "missing firebase token: $clientSideToken")
        }
        // The request asks for an authorization code with upload scope; clientSideToken goes in
        // the state parameter, which OAuth returns unchanged together with the code to the
        // redirect target.
        val stringUrl = "https://www.selfloops" +
                ".com/oauth/authorize?client_id=YOUR_SELFLOOPS_CLIENT_ID&" + "response_type=code&redirect_uri=https://backend" +
                ".example/selfloops-auth&scope=upload&state=$clientSideToken"
        val customTabPackageName:String? = Utilities.getCustomTabsPackageName(activity)
        if (customTabPackageName == null) {
            // no custom tabs browser, fall back to a view intent
            try {
                // NEW_TASK lets the browser start in its own task, and NO_HISTORY keeps the page
                // out of the back stack once the user leaves it.
                val uri = Uri.parse(stringUrl)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY
                activity.startActivity(intent)
            } catch (_: ActivityNotFoundException) {
                // Reached when no app can handle the view intent; a dialog tells the user a web
                // browser is needed, and its only button closes it.
                val alertText = AlertDialog.Builder(activity, R.style.AlertDialogMaterialStyle)
                alertText.setIcon(R.mipmap.ic_launcher)
                alertText.setTitle(activity.getString(R.string.problem_webbrowser_missing_title))
                alertText.setMessage(activity
                    .getString(R.string.problem_webbrowser_missing_explanation))
                alertText.setPositiveButton(activity.getString(R.string.ok_button_text)) {
                        dialogInterface, i -> onDialogButtonClicked(activity, dialogInterface, i)
                }
                alertText.show()
            }
        } else {
            // A Custom Tabs browser was found, so the intent is bound to that package and gets the
            // same task flags as the fallback path.
            customTabsIntent.intent.setPackage(customTabPackageName)
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_NO_HISTORY)

            customTabsIntent.launchUrl(activity, Uri.parse(stringUrl))
        }
    }

    /**
     * The cast holds because the only caller is the button listener of the AlertDialog built in
     * openAuthorizationPage.
     */
    private fun onDialogButtonClicked(activity: Activity, dialogInterface: DialogInterface, i: Int) {
        Utilities.closeDialog(activity, dialogInterface as AlertDialog)
    }

    /**
     * Posts a batch of HRV samples as rmssd entries in a single request and returns true only on
     * HTTP 201. An empty list returns true with no network call. uploadHrvDaily calls it once per
     * day with hourly averages.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun uploadHrvData(context: Context, hrvDataList: List<HrvData>,
                                      zoneId: ZoneId = ZoneId.systemDefault()): Boolean {

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        // With historical-only sync on, the whole batch is rejected when its newest sample is
        // later than Utilities.getHistoricalSyncEndTime(); this check runs before the flag and
        // token gates, so it returns false even without a token.
        val onlyHistSync = sharedPref.getBoolean(context.
            getString(R.string.pref_only_sync_historical_data_key), false)
        if (hrvDataList.isEmpty()) return(true)
        // Only the newest timestamp decides the historical check, so a single recent sample holds
        // back every older sample in the same batch.
        val maxTimeMs: Long = if(hrvDataList.isNotEmpty()) hrvDataList.map { it.timestamp }.max()
                                 else 0
        if(onlyHistSync && maxTimeMs > Utilities.getHistoricalSyncEndTime()) {
            // new data and only historical sync selected
            return(false)
        }
        if (sharedPref.getBoolean(context.getString(R.string.selfloops_connection_error), true)) {
            Utilities.writeLog(context, "no selfloops sync, connection error")
            return(false)
        }

        val sharedPrefEditor = sharedPref.edit()
        val token = getAccessToken(context)
        if (token == null || token.isBlank()) {
            sharedPrefEditor.putBoolean(context.getString(R.string
                .selfloops_connection_error), true)
            sharedPrefEditor.commit()
            return(false)
        }
        val formatter: DateTimeFormatter =
            DateTimeFormatter.ISO_OFFSET_DATE_TIME
        val jMain: JSONObject = JSONObject()
        val jArray: JSONArray = JSONArray()

        for(hrvData in hrvDataList) {
            val instant = Instant.ofEpochMilli(hrvData.timestamp)
            val zonedTime = instant.atZone(zoneId)
            val dateAsString: String = zonedTime.format(formatter)
            val jEntry: JSONObject = JSONObject()
            jEntry.put("timestamp", dateAsString)
            // rmssd is sent as an Int; when the value is fractional, toInt drops the fraction, so
            // 42.9 becomes 42.
            jEntry.put("rmssd", hrvData.value.toInt())
            jArray.put(jEntry)
        }
        jMain.put("metrics", jArray)

        // try to write data
        val urlMetrics = "https://www.selfloops.com/restapi/public/v5/metrics"
        try {
            val url = URL(urlMetrics)
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.setConnectTimeout(5000)
            urlConnection.setReadTimeout(5000)

            urlConnection.setDoInput(true)
            urlConnection.setDoOutput(true)
            urlConnection.setUseCaches(false)
            urlConnection.setRequestMethod("POST")
            urlConnection.setRequestProperty("Authorization", "Bearer $token")
            urlConnection.setRequestProperty("Content-Type", "application/json")

            urlConnection.connect()

            val out: OutputStream = urlConnection.getOutputStream()
            val message = jMain.toString()
            Utilities.writeLog(context, "selfloops write/update data: $message")
            out.write(message.toByteArray(StandardCharsets.UTF_8))
            out.close()

            // Status handling is the same as in uploadStepsAndCalories: 401 or a non-201 success
            // sets the flag, other errors only return false.
            var rc: Int = urlConnection.getResponseCode()

            if(rc >= 400) {
                val `in` = InputStreamReader(urlConnection.getErrorStream())
                val bufferedReader = BufferedReader(`in`)
                val builder = StringBuilder()
                var line: String? = null
                while ((bufferedReader.readLine().also { line = it }) != null) {
                    builder.append(line)
                }
                bufferedReader.close()
                `in`.close()
                Utilities.writeLog(context, "selfloops error write/update response code: $rc " +
                        "message: $builder")
                if (rc == 401) {
                    sharedPrefEditor.putBoolean(context.getString(R.string
                        .selfloops_connection_error), true)
                    sharedPrefEditor.commit()
                }
                return(false)
            }
            // everything is fine and data is written to server
            val bufferedReader = BufferedReader(InputStreamReader(urlConnection.inputStream))
            val response = bufferedReader.readLine()
            bufferedReader.close()
            Utilities.writeDebugLog(context, "selfloops write/update response: $response")
            val messageResponse = urlConnection.getResponseMessage()

            if (rc == 201) {
                Utilities.writeDebugLog(context, "selfloops write/update action is ok: $messageResponse")
                return(true)
            } else {
                Utilities.writeLog(context, "selfloops write/update action is wrong, http resul: $rc")
                sharedPrefEditor.putBoolean(context.getString(R.string.selfloops_connection_error),
                    true)
                sharedPrefEditor.apply()
                return(false)
            }
        } catch (e: Exception) {
            Utilities.writeLog(context, "selfloops error with write/update action: $e")
        }
        return(false)
    }

    /**
     * Posts a batch of blood-oxygen records as spo2 entries, each stamped with the record's
     * startTime, and returns true only on HTTP 201. The empty-list, historical-only, flag and
     * token rules match uploadHrvData.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun uploadSpo2Data(context: Context, spo2DataList: List<IntervalRecord>,
                                       zoneId: ZoneId = ZoneId.systemDefault()): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val onlyHistSync = sharedPref.getBoolean(context.
            getString(R.string.pref_only_sync_historical_data_key), false)
        if (spo2DataList.isEmpty()) return(true)
        val maxTimeMs: Long = if(spo2DataList.isNotEmpty()) spo2DataList.map { it.startTime }.max()
                                else 0
        if(onlyHistSync && maxTimeMs > Utilities.getHistoricalSyncEndTime()) {
            // new data and only historical sync selected
            return(false)
        }
        if (sharedPref.getBoolean(context.getString(R.string.selfloops_connection_error), true)) {
            Utilities.writeLog(context, "no selfloops sync, connection error")
            return(false)
        }

        val sharedPrefEditor = sharedPref.edit()
        val token = getAccessToken(context)
        if (token == null || token.isBlank()) {
            sharedPrefEditor.putBoolean(context.getString(R.string
                .selfloops_connection_error), true)
            sharedPrefEditor.commit()
            return(false)
        }
        val formatter: DateTimeFormatter =
            DateTimeFormatter.ISO_OFFSET_DATE_TIME
        val jMain: JSONObject = JSONObject()
        val jArray: JSONArray = JSONArray()

        for(spo2Data in spo2DataList) {
            val instant = Instant.ofEpochMilli(spo2Data.startTime)
            val zonedTime = instant.atZone(zoneId)
            val dateAsString: String = zonedTime.format(formatter)
            val jEntry: JSONObject = JSONObject()
            jEntry.put("timestamp", dateAsString)
            // spo2 keeps the number exactly as the record holds it, without rounding;
            // uploadSpo2Daily passes hourly float averages such as 96.5.
            jEntry.put("spo2", spo2Data.value)
            jArray.put(jEntry)
        }
        jMain.put("metrics", jArray)

        // try to write data
        val urlMetrics = "https://www.selfloops.com/restapi/public/v5/metrics"
        try {
            val url = URL(urlMetrics)
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.setConnectTimeout(5000)
            urlConnection.setReadTimeout(5000)

            urlConnection.setDoInput(true)
            urlConnection.setDoOutput(true)
            urlConnection.setUseCaches(false)
            urlConnection.setRequestMethod("POST")
            urlConnection.setRequestProperty("Authorization", "Bearer $token")
            urlConnection.setRequestProperty("Content-Type", "application/json")

            urlConnection.connect()

            val out: OutputStream = urlConnection.getOutputStream()
            val message = jMain.toString()
            Utilities.writeLog(context, "selfloops write/update data: $message")
            out.write(message.toByteArray(StandardCharsets.UTF_8))
            out.close()

            var rc: Int = urlConnection.getResponseCode()

            // Status handling is the same as in uploadStepsAndCalories.
            if(rc >= 400) {
                val `in` = InputStreamReader(urlConnection.getErrorStream())
                val bufferedReader = BufferedReader(`in`)
                val builder = StringBuilder()
                var line: String? = null
                while ((bufferedReader.readLine().also { line = it }) != null) {
                    builder.append(line)
                }
                bufferedReader.close()
                `in`.close()
                Utilities.writeLog(context, "selfloops error write/update response code: $rc " +
                        "message: $builder")
                if (rc == 401) {
                    sharedPrefEditor.putBoolean(context.getString(R.string
                        .selfloops_connection_error), true)
                    sharedPrefEditor.commit()
                }
                return(false)
            }
            // everything is fine and data is written to server
            val bufferedReader = BufferedReader(InputStreamReader(urlConnection.inputStream))
            val response = bufferedReader.readLine()
            bufferedReader.close()
            Utilities.writeDebugLog(context, "selfloops write/update response: $response")
            val messageResponse = urlConnection.getResponseMessage()

            if (rc == 201) {
                Utilities.writeDebugLog(context, "selfloops write/update action is ok: $messageResponse")
                return(true)
            } else {
                Utilities.writeLog(context, "selfloops write/update action is wrong, http resul: $rc")
                sharedPrefEditor.putBoolean(context.getString(R.string.selfloops_connection_error),
                    true)
                sharedPrefEditor.apply()
                return(false)
            }
        } catch (e: Exception) {
            Utilities.writeLog(context, "selfloops error with write/update action: $e")
        }
        return(false)
    }

    /**
     * Sends one sleepHours value for a sleep period, stamped at Utilities.getStartOfDay applied to
     * the end time rather than the start time. Returns the period's endTime on HTTP 201 and 0 on
     * every failure, which uploadSleepPeriods folds into a progress mark.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun uploadSleepPeriod(context: Context, sleepPeriod: SleepPeriod,
                                          zoneId: ZoneId =
                                              ZoneId.systemDefault()) : Long {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        if (sharedPref.getBoolean(context.getString(R.string.selfloops_connection_error), true)) {
            Utilities.writeLog(context, "no selfloops sync, connection error")
            return(0)
        }
        val sharedPrefEditor = sharedPref.edit()
        val token = getAccessToken(context)
        if (token == null || token.isBlank()) {
            sharedPrefEditor.putBoolean(context.getString(R.string
                .selfloops_connection_error), true)
            sharedPrefEditor.commit()
            return(0)
        }
        val instant = Instant.ofEpochMilli(Utilities.getStartOfDay(sleepPeriod.endTime))
        val formatter: DateTimeFormatter =
            DateTimeFormatter.ISO_OFFSET_DATE_TIME
        val zonedTime = instant.atZone(zoneId)
        val dateAsString: String = zonedTime.format(formatter)
        // construct json
        val totalSleepTime = ((sleepPeriod.endTime - sleepPeriod.startTime)/1000).toInt()
        // All durations here are whole seconds, truncated: each millisecond difference is divided
        // by 1000 before conversion to Int.
        var awake = 0
        var rem = 0
        var deep = 0
        var light = 0
        // Stage levels are matched as exact lowercase strings: rem, deep and awake each have a
        // bucket, and every other level, including unknown ones, counts as light.
        if (!sleepPeriod.sleepStages.isNullOrEmpty()) {
            for (stage in sleepPeriod.sleepStages!!) {
                when(stage.level) {
                    "rem" -> { rem += ((stage.endTime - stage.startTime)/1000).toInt() }
                    "deep" -> { deep += ((stage.endTime - stage.startTime)/1000).toInt() }
                    "awake" -> { awake += ((stage.endTime - stage.startTime)/1000).toInt() }
                    else -> { light += ((stage.endTime - stage.startTime)/1000).toInt() }
                }
            }
            // Example: a 28800 s period with rem 5400, deep 3600, awake 1800 and light 19000 sums
            // to 29800, so diff is 1000; awake exceeds 1000 and drops to 800. The excess comes off
            // the first of awake, light and deep that is strictly larger than it, otherwise off
            // rem.
            val totalSleepTime2 = (rem + light + deep + awake)
            // the sum of phases may be more than the sleep period
            if(totalSleepTime2 >= totalSleepTime && totalSleepTime2 > totalSleepTime) {
                val diff = totalSleepTime2 - totalSleepTime
                if(awake > diff) {      // remove difference from awake time
                    awake -= diff
                } else if(light > diff) {   // remove difference from light time
                    light -= diff
                } else if(deep > diff) {
                    deep -= diff
                } else {
                    rem -= diff
                }
            }
            // workout sleep hours, combination of all but awake
            rem += light + deep
        } else {
            // Without stage data nothing is measured, so 0 hours are sent rather than the period
            // length; totalSleepTime only feeds the trimming check above.
            Utilities.writeLog(context, "selfloops: no sleep stages in sleep period")
            rem = 0
        }
        val jMain: JSONObject = JSONObject()
        val jArray: JSONArray = JSONArray()
        val jEntry: JSONObject = JSONObject()
        jEntry.put("timestamp", dateAsString)
        // After the merge rem holds all non-awake seconds; in the example 5400 + 19000 + 3600
        // gives 28000 s, which is 7.78 hours and rounds up to 8 through ceil.
        jEntry.put("sleepHours", ceil((rem/3600.0)).toInt())
        jArray.put(jEntry)
        jMain.put("metrics", jArray)

        // try to write data
        var urlMetrics = "https://www.selfloops.com/restapi/public/v5/metrics"
        // Status handling is the same as in uploadStepsAndCalories, except that every failure
        // returns 0 instead of false.
        try {
            val url = URL(urlMetrics)
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.setConnectTimeout(5000)
            urlConnection.setReadTimeout(5000)

            urlConnection.setDoInput(true)
            urlConnection.setDoOutput(true)
            urlConnection.setUseCaches(false)
            urlConnection.setRequestMethod("POST")
            urlConnection.setRequestProperty("Authorization", "Bearer $token")
            urlConnection.setRequestProperty("Content-Type", "application/json")

            urlConnection.connect()

            val out: OutputStream = urlConnection.getOutputStream()
            val message = jMain.toString()
            Utilities.writeLog(context, "selfloops write/update data: $message")
            out.write(message.toByteArray(StandardCharsets.UTF_8))
            out.close()

            var rc: Int = urlConnection.getResponseCode()

            if(rc >= 400) {
                val `in` = InputStreamReader(urlConnection.getErrorStream())
                val bufferedReader = BufferedReader(`in`)
                val builder = StringBuilder()
                var line: String? = null
                while (bufferedReader.readLine().also { line = it } != null) {
                    builder.append(line)
                }
                bufferedReader.close()
                `in`.close()
                Utilities.writeLog(context, "selfloops error write/update response code: $rc " +
                        "message: $builder")
                if (rc == 401) {
                    sharedPrefEditor.putBoolean(context.getString(R.string
                        .selfloops_connection_error), true)
                    sharedPrefEditor.commit()
                }
                return(0)
            }
            // everything is fine and data is written to server
            val bufferedReader = BufferedReader(InputStreamReader(urlConnection.inputStream))
            val response = bufferedReader.readLine()
            bufferedReader.close()
            Utilities.writeDebugLog(context, "selfloops write/update response: $response")
            val messageResponse = urlConnection.getResponseMessage()

            if (rc == 201) {
                Utilities.writeDebugLog(context, "selfloops write/update action is ok: $messageResponse")
                return(sleepPeriod.endTime)
            } else {
                Utilities.writeLog(context, "selfloops write/update action is wrong, http resul: $rc")
                sharedPrefEditor.putBoolean(context.getString(R.string.selfloops_connection_error),
                    true)
                sharedPrefEditor.apply()
                return(0)
            }
        } catch (e: Exception) {
            Utilities.writeLog(context, "selfloops error with write/update action: $e")
        }
        return(0)
    }

    /**
     * Sends one resting heart-rate value for an instant and returns true only on HTTP 201.
     * uploadRestingHrList calls it once per day with that day's start as the timestamp.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    @WorkerThread
    fun uploadRestingHr(context: Context, timestampMs: Long, restingHr: Int,
                        zoneID: ZoneId = ZoneId.systemDefault()) : Boolean {
        // The historical boundary here is inclusive: a value exactly at the historical end time is
        // skipped, whereas uploadHrvData only rejects batches whose newest sample is later than
        // it.
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        // if only historical sync and data not before the historical sync end time, skip it
        if(sharedPref.getBoolean(context.
        getString(R.string.pref_only_sync_historical_data_key), false) &&
            timestampMs >= Utilities.getHistoricalSyncEndTime()) return(false)

        // The return inside also leaves uploadRestingHr itself, because also is inline; it is the
        // same flag gate as in the other uploaders.
        sharedPref.getBoolean(context.getString(R.string.selfloops_connection_error), true).also {
            if (it) {
                Utilities.writeLog(context, "no selfloops sync, connection error")
                return(false)
            }
        }
        val sharedPrefEditor = sharedPref.edit()
        val token = getAccessToken(context)
        if (token == null || token.isBlank()) {
            sharedPrefEditor.putBoolean(context.getString(R.string
                .selfloops_connection_error), true)
            sharedPrefEditor.commit()
            return(false)
        }
        val formatter: DateTimeFormatter =
            DateTimeFormatter.ISO_OFFSET_DATE_TIME
        val jMain: JSONObject = JSONObject()
        val jArray: JSONArray = JSONArray()
        val instant = Instant.ofEpochMilli(timestampMs)
        val zonedTime = instant.atZone(zoneID)
        val dateAsString: String = zonedTime.format(formatter)
        val jEntry: JSONObject = JSONObject()
        jEntry.put("timestamp", dateAsString)
        jEntry.put("restingHR", restingHr)
        jArray.put(jEntry)
        jMain.put("metrics", jArray)

        // try to write data
        val urlMetrics = "https://www.selfloops.com/restapi/public/v5/metrics"
        try {
            val url = URL(urlMetrics)
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.setConnectTimeout(5000)
            urlConnection.setReadTimeout(5000)

            urlConnection.setDoInput(true)
            urlConnection.setDoOutput(true)
            urlConnection.setUseCaches(false)
            urlConnection.setRequestMethod("POST")
            urlConnection.setRequestProperty("Authorization", "Bearer $token")
            urlConnection.setRequestProperty("Content-Type", "application/json")

            urlConnection.connect()

            val out: OutputStream = urlConnection.getOutputStream()
            val message = jMain.toString()
            Utilities.writeLog(context, "selfloops write/update data: $message")
            out.write(message.toByteArray(StandardCharsets.UTF_8))
            out.close()

            // Same status handling as uploadStepsAndCalories: 401 or a non-201 success sets the
            // flag, other errors only return false.
            val rc: Int = urlConnection.getResponseCode()
            if(rc >= 400) {
                val `in` = InputStreamReader(urlConnection.errorStream)
                val bufferedReader = BufferedReader(`in`)
                val builder = StringBuilder()
                var line: String? = null
                while (bufferedReader.readLine().also { line = it } != null) {
                    builder.append(line)
                }

                bufferedReader.close()
                `in`.close()
                Utilities.writeLog(context, "selfloops error write/update response code: $rc " +
                    "message: $builder")
                if (rc == 401) {
                    sharedPrefEditor.putBoolean(context.getString(R.string
                        .selfloops_connection_error), true)
                    sharedPrefEditor.commit()
                }
                return(false)
            }
            // everything is fine and data is written to server
            val bufferedReader = BufferedReader(InputStreamReader(urlConnection.inputStream))
            val response = bufferedReader.readLine()
            bufferedReader.close()
            Utilities.writeDebugLog(context, "selfloops write/update response: $response")
            val messageResponse = urlConnection.responseMessage

            if (rc == 201) {
                Utilities.writeDebugLog(context, "selfloops write/update action is ok: $messageResponse")
                return(true)
            } else {
                Utilities.writeLog(context, "selfloops write/update action is wrong, http result: $rc")
                sharedPrefEditor.putBoolean(context.getString(R.string.selfloops_connection_error),
                    true)
                sharedPrefEditor.apply()
                return(false)
            }
        } catch (e: Exception) {
            Utilities.writeLog(context, "selfloops error with write/update action: $e")
        }
        return(false)
    }

    /**
     * Turns raw heart-rate samples into one integer average per calendar day and uploads each day
     * stamped at its start. Returns false for an empty list, or when, without force, the newest
     * sample is no later than last_time_rhr_to_selfloops. When anything is newer, every day in the
     * list is sent, including days before the stored time, since only the newest timestamp is
     * compared.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    @WorkerThread
    fun uploadRestingHrList(context: Context, dataList: List<HeartRateData>,
                            force: Boolean, zoneID: ZoneId = ZoneId.systemDefault()): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val lastSync = sharedPref.getLong(context.
            getString(R.string.last_time_rhr_to_selfloops), 0)
        // upload one average resting hr value per day
        var sortedDataList = dataList.sortedWith(RestingHrTimeComparator())
        // An empty list returns false before any day is computed or any request is made.
        if (sortedDataList.isNullOrEmpty()) return(false)
        // Day bounds come from Utilities.getStartOfDay and getEndOfDay; a sample belongs to a day
        // when it is at or after the start and strictly before the end.
        var currentDayStart: Long = Utilities.getStartOfDay(sortedDataList[0].timestamp)
        var currentDayEnd: Long = Utilities.getEndOfDay(currentDayStart)
        val lastTs = sortedDataList[sortedDataList.size - 1].timestamp

        if(!force && lastTs <= lastSync) {
            Utilities.writeLog(context, "no new daily rhr data to be synced to selfloops")
            return(false)
        }
        var syncResult = true
        // The loop steps day by day from the earliest sample's day until the day start passes
        // lastTs, so days without samples are passed over without a request.
        while (currentDayStart <= lastTs) {
            // collect data of the current day
            val timedList = mutableListOf<HeartRateData>()
            // Each day scans the whole sorted list, so the work grows with the number of days
            // times the number of samples.
            for (i in sortedDataList) {
                if (i.timestamp >= currentDayStart && i.timestamp < currentDayEnd)
                        timedList.add(i)
            }

            if(!timedList.isNullOrEmpty()) {
                // Integer average: bpm values 58, 61 and 63 sum to 182, and 182 / 3 gives 60 with
                // the fraction dropped. Using and rather than && keeps later days uploading after
                // a failed one.
                val restHr = timedList.map { it.bpm }.sum() / timedList.size
                syncResult = syncResult and uploadRestingHr(context, currentDayStart,
                    restHr, zoneID)
            }
            // next day
            currentDayStart = Utilities.getStartOfNextDay(currentDayStart)
            currentDayEnd = Utilities.getEndOfDay(currentDayStart)
        }
        // The stored time moves to the newest sample only when every day was stored.
        if (syncResult && lastTs > lastSync) { // save last time to selfloops
            sharedPref.edit().putLong(context.
            getString(R.string.last_time_rhr_to_selfloops), lastTs).commit()
        }
        return(syncResult)
    }

    /**
     * Uploads one activity and returns its endTime on success, 0L otherwise, so the caller can use
     * the value as a sync mark. With historical-only sync, activities starting after
     * Utilities.getHistoricalActivitySyncEndTime() return 0L without any upload. A null token
     * stops it here; a blank one is caught later inside uploadFitFile.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    @WorkerThread
    fun uploadActivityRecord(context: Context, activityData: SessionSummary): Long {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        if(sharedPref.getBoolean(context.
        getString(R.string.pref_only_sync_historical_data_key), false) &&
            activityData.startTime > Utilities.getHistoricalActivitySyncEndTime()) return(0L)
        val result = if(getAccessToken(context) != null) {
            // Without a source FIT file one is generated from the session through uploadActivity;
            // with one, that file goes straight to uploadFitFile with the tag as motivation.
            if(activityData.gpxFile == null) {
                Utilities.writeLog(context,
                    "act upload to Selfloops with fit file produced by HS, activity start: "
                            + timeFormat.format(activityData.startTime))
                uploadActivity(context, activityData)
            } else {
                Utilities.writeLog(context,
                    "act upload to Selfloops with source fit file, activity start: "
                            + timeFormat.format(activityData.startTime))
                uploadFitFile(context, activityData.gpxFile!!, activityData.tag)
            }
        } else {
            Utilities.writeLog(context, "error with Selfloops act upload: no token")
            false
        }
        return(if(result) activityData.endTime else 0L)
    }

    /**
     * Generates a FIT file from the session data with FitExporter and uploads it through
     * uploadFitFile; returns false when no file could be created.
     */
    @WorkerThread
    fun uploadActivity(context: Context, activityData: SessionSummary) : Boolean {

        if(activityData.gpxFile != null) {
            uploadFitFile(context, activityData.gpxFile!!, activityData.tag)
            return(false)
        }
        // no source fit file exists, generate fit file from HS session summary data
        Utilities.writeLog(context, "act upload to selfloops with fit file produced by HS")
        // The export name carries the current millis, so repeated exports get distinct names.
        val fitFile = FitExporter.createFitFromActivity(context,activityData,
            "activity-${System.currentTimeMillis()}.fit")
        return if(fitFile != null) {
            uploadFitFile(context, fitFile, activityData.tag)
        } else false
    }

    /**
     * Gzips a FIT file into the cache directory and uploads it as the fitfile part of a multipart
     * request to the activities endpoint. Success is HTTP 200 or 201, read from the first element
     * of the pair that finish returns. Unlike the JSON uploaders it does not check the
     * connection-error flag, but a missing or blank token still sets it.
     */
    @WorkerThread
    fun uploadFitFile(context: Context, fitFile: File, motivation: String?) : Boolean {
        val token = getAccessToken(context)
        if (token == null || token.isBlank()) {
            Utilities.writeLog(context, "no Selfloops token")
            PreferenceManager.getDefaultSharedPreferences(context).edit().
            putBoolean(context.getString(R.string.selfloops_connection_error), true).commit()
            return(false)
        }

        // gzip fit file
        val appFileName = "activity-${System.currentTimeMillis()}.fit"
        // The gzip copy goes into cacheDir under a millis-based name with a .gz suffix.
        val gzipFile = File(context.cacheDir, "$appFileName.gz")
        try {
            // The nested use blocks close both streams even on an exception; closing the gzip
            // stream writes its trailer, so the size logged next is the final size.
            fitFile.inputStream().use { inputStream ->
                GZIPOutputStream(gzipFile.outputStream()).use { gzipStream ->
                    inputStream.copyTo(gzipStream)
                }
        }
            Utilities.writeLog(context, "selfloops gzipfile size: ${gzipFile.length()}")
            // MultipartUploader gets the activities endpoint, the UTF-8 charset and the access
            // token; finish sends the request and reports status and body.
            val multipart = MultipartUploader(
                "https://www.selfloops.com/restapi/public/v5/activities/upload.json",
                "UTF-8", token, false
            )
            multipart.addFilePart("fitfile", gzipFile, "application/gzip")
            val r = multipart.finish()
            Utilities.writeLog(context, "selfloops upload act status: ${r.first} response: ${r.second}")
            return(r.first == 201 || r.first == 200)
        } catch (e: Exception) {
            Utilities.writeLog(context, "error with Selfloops activity upload: $e")
        }
        return(false)
    }

    /**
     * Sends token as a query parameter in a GET to the app's backend and returns the first line of
     * a 200 response as the code, or null for any other status or any exception.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun fetchAuthCode (context: Context, token: String): String? {
        val urlString = "https://backend.example/selfloops-auth-token/?token=$token"
        try {
            val url = URL(urlString)
            Utilities.writeLog(context, "selfloops authorization retrieval url: $url")
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.setConnectTimeout(5000)
            urlConnection.setUseCaches(false)
            urlConnection.setRequestMethod("GET")
            urlConnection.setRequestProperty( "Authorization", "YOUR_AUTH_KEY_2")
            urlConnection.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded")

            val rc: Int = urlConnection.getResponseCode()
            // For 400 and above the error body is logged and null returned; a status below 400
            // other than 200 falls to the else branch and also ends in null.
            if(rc >= 400) {
                val `in` = InputStreamReader(urlConnection.getErrorStream())
                val bufferedReader = BufferedReader(`in`)
                val builder = StringBuilder()
                var line: String? = null
                while (bufferedReader.readLine().also { line = it } != null) {
                    builder.append(line)
                }
                bufferedReader.close()
                `in`.close()
                Utilities.writeLog(context, "error with selfloops code retrieval: ${builder}")
                return(null)
            }
            if(rc == 200) {
                val bufferedReader = BufferedReader(InputStreamReader(urlConnection.inputStream))
                val authcode = bufferedReader.readLine()
                bufferedReader.close()
                Utilities.writeLog(context, "selfloops cloud auth response: $authcode")
                return(authcode)
            } else {
                Utilities.writeLog(context, "unexpected result: $rc on selfloops auth code request")
            }
        } catch (e: Exception) {
            Utilities.writeLog(context, "error with special selfloops auth code retrieval: $e")
        }
        return(null)
    }

    /**
     * Reads the access token from encrypted preferences; null when none was ever stored. Callers
     * treat null and blank alike as not connected, apart from uploadActivityRecord, which checks
     * only for null.
     */
    fun getAccessToken(context: Context) : String? {
        return Utilities.getEncryptedPreferences(context).getString(context.getString(R.string
            .selfloops_token), null)
    }

    /**
     * Epoch millis at which the access token expires, as computed when it was last stored, or 0 if
     * never stored. Nothing in this object compares it with the clock.
     */
    fun getTokenEndTime(context: Context) : Long {
        return(PreferenceManager.getDefaultSharedPreferences(context).getLong(context.getString(R.string
            .selfloops_token_end_time), 0))
    }

    /**
     * True when at least one of nine data types has its sync switch on and SyncSettings.get
     * returns true for that type's direction key with the Selfloops target. Each switch defaults
     * to false. The || chain stops at the first match, so later SyncSettings lookups are skipped.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun isSyncEnabled(context: Context): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val stepsSyncSelected = sharedPref.getBoolean(context.getString(R.string.sync_steps_phone), false)
        val exerciseSyncSelected = sharedPref.getBoolean(context.getString(R.string.sync_exercise), false)
        val sleepSyncSelected = sharedPref.getBoolean(context.getString(R.string.sync_sleep), false)
        val weightSyncSelected = sharedPref.getBoolean(context.getString(R.string.sync_weight), false)
        val hrSyncSelected = sharedPref.getBoolean(context.getString(R.string.sync_hr), false)
        val bpSyncSelected = sharedPref.getBoolean(context.getString(R.string.sync_blood_pressure), false)
        val bsSyncSelected = sharedPref.getBoolean(context.getString(R.string.sync_blood_sugar), false)
        val spo2SyncSelected = sharedPref.getBoolean(context.getString(R.string.sync_oxygen_saturation), false)
        val respirationSyncSelected = sharedPref.getBoolean(context.getString(R.string.sync_respiration), false)

        return((stepsSyncSelected && SyncSettings.Companion.get(context, "steps_sync_direction", "Selfloops")) ||
                (exerciseSyncSelected && SyncSettings.Companion.get(context, "activities_sync_direction", "Selfloops")) ||
                (sleepSyncSelected && SyncSettings.Companion.get(context, "sleep_sync_direction", "Selfloops")) ||
                (weightSyncSelected && SyncSettings.Companion.get(context, "weight_sync_direction", "Selfloops")) ||
                (hrSyncSelected && SyncSettings.Companion.get(context, "heart_rate_sync_direction", "Selfloops")) ||
                (bpSyncSelected && SyncSettings.Companion.get(context, "blood_pressure_sync_direction", "Selfloops")) ||
                (bsSyncSelected && SyncSettings.Companion.get(context, "blood_sugar_sync_direction", "Selfloops")) ||
                (spo2SyncSelected && SyncSettings.Companion.get(context, "oxygen_saturation_sync_direction", "Selfloops")) ||
                (respirationSyncSelected && SyncSettings.Companion.get(context, "respiration_sync_direction", "Selfloops")))
    }

    /**
     * Always reports true; context is not read.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun isAvailable(context: Context): Boolean {
        return(true)
    }

    /**
     * Renews the access token through the app's backend with the stored refresh token. On success
     * it replaces both tokens, stores a new expiry time and clears the connection-error flag,
     * which reopens all metric uploads. Returns true only when the backend answers 200; every
     * failure, including a missing refresh token or any exception, sets the flag and returns
     * false.
     */
    fun refreshAccessToken(context: Context) : Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val sharedPrefEditor = sharedPref.edit()
        val encryptedSharedPref = Utilities.getEncryptedPreferences(context)
        val encryptedSharedPrefEditor = encryptedSharedPref.edit()

        try {
            // get refresh token
            val refreshToken = encryptedSharedPref.getString(context.
                getString(R.string.selfloops_refresh_token), null)
            // Without a refresh token nothing can be renewed, so the flag is set and metric
            // uploads stay blocked until exchangeCodeForToken succeeds.
            if(refreshToken.isNullOrBlank()) {
                Utilities.writeLog(context,
                    "error with Selfloops token refresh, no refresh token")
                sharedPrefEditor.putBoolean(context.
                    getString(R.string.selfloops_connection_error), true).commit()
                return(false)
            }

            // refresh mechanism for selfloops
            val builder = Uri.Builder().appendQueryParameter("refresh_token", refreshToken)
            // The builder above percent-encodes the refresh token, so characters such as + or /
            // survive, and encodedQuery yields refresh_token= followed by the encoded value.
            val query = builder.build()
            val queryString = query.encodedQuery
            val urlString = "https://backend.example/" +
                    "selfloops-refresh-token/?$queryString"
            val url = URL(urlString)
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.setConnectTimeout(5000)
            urlConnection.setReadTimeout(5000)
            urlConnection.setDoInput(true)
            urlConnection.setDoOutput(true)
            urlConnection.setUseCaches(false)
            urlConnection.requestMethod ="POST"
            urlConnection.setRequestProperty( "Authorization", "YOUR_AUTH_KEY")
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

            urlConnection.connect()

            // For statuses of 400 or more HttpURLConnection throws from getInputStream, so those
            // responses go straight to the catch, which sets the flag.
            val bufferedReader = BufferedReader(InputStreamReader(urlConnection.inputStream))
            val response = bufferedReader.readLine()
            bufferedReader.close()

            // Bodies of 10 characters or fewer are ignored; anything longer must be JSON holding
            // access_token, refresh_token and expires_in, or getString and getInt throw and the
            // catch sets the flag.
            if ((response != null) && (response.length > 10)) {
                // process received token by updating saved token in app
                val jsonObject = JSONObject(response)
                val accessToken = jsonObject.getString("access_token")
                val refreshToken = jsonObject.getString("refresh_token")

                // get expire time of access token
                val expiresIn = jsonObject.getInt("expires_in") * 1000
                // expires_in is in seconds. Example: 3600 becomes 3,600,000 ms added to the
                // current time and saved as selfloops_token_end_time.
                val tokenEndTime = System.currentTimeMillis() + expiresIn

                encryptedSharedPrefEditor.putString(
                    context.getString(R.string.selfloops_token),
                    accessToken
                )
                encryptedSharedPrefEditor.putString(
                    context.getString(R.string.selfloops_refresh_token),
                    refreshToken
                )
                // The tokens are committed to encrypted preferences before the end time is written
                // to default preferences; both writes are synchronous commits.
                encryptedSharedPrefEditor.commit()
                sharedPrefEditor.putLong(context.
                    getString(R.string.selfloops_token_end_time), tokenEndTime)
                sharedPrefEditor.commit()
            }

            val rc = urlConnection.responseCode
            val messageResponse = urlConnection.responseMessage

            // The status is checked only after the body was handled, so a 200 with a short body
            // still clears the flag while the old tokens stay in place.
            if (rc == 200) {
                Utilities.writeDebugLog(context, "selfloops refresh token request result is ok: $messageResponse")
                sharedPrefEditor.putBoolean(context.
                    getString(R.string.selfloops_connection_error), false)
                sharedPrefEditor.apply()
                return(true)
            } else {
                Utilities.writeLog(context, "selfloops refresh token request result is wrong")
                sharedPrefEditor.putBoolean(context.getString(R.string
                    .selfloops_connection_error), true)
                sharedPrefEditor.apply()
                return(false)
            }
        } catch (e: Exception) {
            Utilities.writeLog(context, "selfloops error with refresh token request: $e")
            sharedPrefEditor.putBoolean(context.getString(R.string
                .selfloops_connection_error), true)
            sharedPrefEditor.apply()
            return(false)
        }
    }

    /**
     * Trades an authorization code for tokens through the app's backend. Parsing, storage and flag
     * handling match refreshAccessToken, but nothing is returned: success shows only in the stored
     * tokens and the cleared connection-error flag. Whatever the outcome, it ends by broadcasting
     * SELFLOOPSCONNECTIONSETTINGSUPDATE.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun exchangeCodeForToken(context: Context, code: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val sharedPrefEditor = sharedPref.edit()
        val encryptedSharedPref = Utilities.getEncryptedPreferences(context)
        val encryptedSharedPrefEditor = encryptedSharedPref.edit()

        try {
            // invoke HS cloud function to handle token exchange with Selfloops
            val builder = Uri.Builder().appendQueryParameter("code", code)
            val query = builder.build()
            val queryString = query.encodedQuery
            val urlString = "https://backend.example/" +
                    "selfloops-token/?$queryString"

            val url = URL(urlString)
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.setConnectTimeout(5000)
            urlConnection.setReadTimeout(5000)
            urlConnection.setDoInput(true)
            urlConnection.setDoOutput(true)
            urlConnection.setUseCaches(false)
            urlConnection.requestMethod ="POST"
            urlConnection.setRequestProperty( "Authorization", "YOUR_AUTH_KEY")
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

            urlConnection.connect()

            // As in refreshAccessToken, an error status throws here and is handled by the catch,
            // which sets the flag.
            val bufferedReader = BufferedReader(InputStreamReader(urlConnection.inputStream))
            val response = bufferedReader.readLine()
            bufferedReader.close()

            // Same parsing as refreshAccessToken: the body must exceed 10 characters and hold
            // access_token, refresh_token and expires_in in seconds, otherwise the catch sets the
            // flag.
            if((response != null) && (response.length > 10)) {
                // process received token by updating saved token in app
                val jsonObject = JSONObject(response)
                val accessToken = jsonObject.getString("access_token")
                val refreshToken = jsonObject.getString("refresh_token")

                // get expire time of access token
                val expiresIn = jsonObject.getInt("expires_in") * 1000
                val tokenEndTime = System.currentTimeMillis() + expiresIn

                encryptedSharedPrefEditor.putString(context.
                getString(R.string.selfloops_token), accessToken)
                encryptedSharedPrefEditor.putString(context.
                getString(R.string.selfloops_refresh_token), refreshToken)
                encryptedSharedPrefEditor.commit()
                sharedPrefEditor.putLong(context.
                getString(R.string.selfloops_token_end_time), tokenEndTime)
                sharedPrefEditor.commit()
            }

            val rc = urlConnection.responseCode
            val messageResponse = urlConnection.responseMessage

            // A 200 clears the connection-error flag, which reopens the metric uploaders; if the
            // body qualified, the new tokens were stored just before.
            if (rc == 200) {
                Utilities.writeDebugLog(context, "selfloops token request result is ok: $messageResponse")
                sharedPrefEditor.putBoolean(context.
                getString(R.string.selfloops_connection_error), false)
                sharedPrefEditor.apply()
            } else {
                Utilities.writeLog(context, "selfloops token request result is wrong")
                sharedPrefEditor.putBoolean(context.
                getString(R.string.selfloops_connection_error), true)
                sharedPrefEditor.apply()
            }
        } catch (e: Exception) {
            Utilities.writeLog(context, "selfloops error with token request: $e")
            sharedPrefEditor.putBoolean(context.getString(R.string.
                selfloops_connection_error), true)
            sharedPrefEditor.apply()
        }
        // The broadcast goes out on every path, including failures, and setPackage limits it to
        // this app, so its receivers can reread the connection state from preferences.
        val connectionSettingsUpdateIntent = Intent()
        connectionSettingsUpdateIntent.action =
            "nl.tornebex.healthsync.SELFLOOPSCONNECTIONSETTINGSUPDATE"
        connectionSettingsUpdateIntent.setPackage(context.packageName)
        context.sendBroadcast(connectionSettingsUpdateIntent)
    }

    /**
     * Uploads HRV day by day from startTime to endTime and returns the newest timestamp in
     * hrvDataList, or 0 for an empty list. That return value is computed before any upload and
     * does not depend on upload results. Each call handles one day, then recurses with the samples
     * of later days.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun uploadHrvDaily(context: Context, startTime: Long, endTime: Long,
                       hrvDataList: List<HrvData>): Long {
        val nextDayStart = Utilities.getStartOfNextDay(startTime)
        val maxTimeMs: Long = if(hrvDataList.isNotEmpty()) hrvDataList.map { it.timestamp }.max()
                                 else 0
        // start with first day
        var inValueDay = hrvDataList.filter { it.timestamp < nextDayStart } .toMutableList()
        // The first day takes every sample before the next day start, including any that are
        // earlier than startTime.
        if(inValueDay.isEmpty()) {
            Utilities.writeLog(context, "selfloops: no hrv data for day ${timeFormat.format(startTime)}")
        } else {
            // collect hrv per hour
            val inValueDayCount = inValueDay.size
            // Samples are bucketed by epoch hour, the timestamp divided by 3,600,000, so buckets
            // follow UTC hour boundaries. Example: values 40 and 45 in one hour average to 42.5,
            // toInt makes 42, and the bucket becomes one sample at the hour's start, the key times
            // 3,600,000.
            var hrvDataListAverage = inValueDay.groupBy {
                it.timestamp / (3600 * 1000)
            }.map {
                Pair(it.key, it.value.map { it.value }.average().toInt())
            }.toMap()
            // Rebuilt samples carry only the truncated average and the hour start, so original
            // sample times are lost; sorting guarantees time order before upload.
            inValueDay = hrvDataListAverage.map { HrvData(it.key * 3600 * 1000, it.value) } .
                    sortedWith(HrvTimeComparator()).toMutableList()
            Utilities.writeLog(context, "reduced selfloops hrv data #" + inValueDayCount.toString() + " to average #" +
                                "${inValueDay.size}")

            // upload day data
            if(inValueDay.isNotEmpty())
                uploadHrvData(context, inValueDay)
        }
        // process following days
        if(nextDayStart < endTime) {
            // Every sample at or after the next day start is passed on, so a day without samples
            // just logs and moves to the next. The walk stops once no later samples remain or the
            // next day start reaches endTime, leaving any later samples unsent.
            val nextValue = hrvDataList.filter { it.timestamp >= nextDayStart }.toMutableList()
            if(nextValue.isNotEmpty())
                uploadHrvDaily(context,
                    nextDayStart, endTime, nextValue)
        }
        return(maxTimeMs)
    }

    /**
     * Same day-by-day walk as uploadHrvDaily, applied to blood-oxygen records keyed by startTime.
     * Hourly averages stay Float, and each becomes an IntervalRecord spanning exactly one hour
     * from its bucket start. Returns the newest startTime in dataList, or 0 when it is empty.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun uploadSpo2Daily(context: Context, startTime: Long, endTime: Long,
                        dataList: List<IntervalRecord>): Long {
        val nextDayStart = Utilities.getStartOfNextDay(startTime)
        val maxTimeMs: Long = if(dataList.isNotEmpty()) dataList.map { it.startTime }.max()
                                 else 0
        // start with first day
        var inValueDay: MutableList<IntervalRecord> = dataList.filter {
            it.startTime < nextDayStart
        } .toMutableList()
        if(inValueDay.isEmpty()) {
            Utilities.writeLog(context, "selfloops: no os data for day ${timeFormat.format(startTime)}")
        } else {
            // collect spo2 per hour
            val inValueDayCount = inValueDay.size
            // Example: readings 96 and 97 in the same epoch hour become one record with value
            // 96.5, starting at that hour and ending 3,600,000 ms later.
            val spo2DataListAverage = inValueDay.groupBy {
                it.startTime / (3600 * 1000)
            }.map {
                Pair(it.key, it.value.map { it.value }.average().toFloat())
            }.toMap()
            inValueDay = spo2DataListAverage.map { IntervalRecord(it.key * 3600 * 1000,
                (it.key * 3600 * 1000)+3600*1000, it.value) } .
            sortedWith(SpO2TimeComparator()).toMutableList()
            Utilities.writeLog(context, "reduced selfloops os data #" + inValueDayCount.toString() + " to average #" +
                    "${inValueDay.size}")

            // upload day data
            if(inValueDay.isNotEmpty())
                uploadSpo2Data(context, inValueDay)
        }
        // process following days
        if(nextDayStart < endTime) {
            val nextValue = dataList.filter { it.startTime >= nextDayStart }
                .toMutableList()
            if(nextValue.isNotEmpty())
                uploadSpo2Daily(context,
                    nextDayStart, endTime, nextValue)
        }
        return(maxTimeMs)
    }

    /**
     * Uploads each period in list order, continuing after failures, and returns the largest
     * endTime among the periods the server accepted. A failed period contributes 0, so it never
     * lowers the result; if none succeed, the result is 0. Example: end times 100 accepted and 200
     * rejected give 100.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun uploadSleepPeriods(context: Context, sleepPeriodList: List<SleepPeriod>): Long {
        var dataSyncEndTime = 0L
        for(i in sleepPeriodList) dataSyncEndTime = maxOf(dataSyncEndTime,
            uploadSleepPeriod(context, i))
        return(dataSyncEndTime)
    }
}
