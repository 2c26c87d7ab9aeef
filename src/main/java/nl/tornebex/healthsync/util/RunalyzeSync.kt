/*
 * Connects the app to a Runalyze account and pushes health data to it over HTTPS. Login opens an
 * OAuth authorization page in a Custom Tab or the default browser. sendRunalyzeToken then
 * exchanges the returned code, on a background thread, for access and refresh tokens through a
 * token server, stores them in the token preferences and broadcasts a settings update. The upload
 * methods authenticate with the bearer access token, passed in or read back from those
 * preferences, and POST either JSON metrics (sleep, body composition, blood pressure, HRV, resting
 * heart rate) or a multipart FIT file built by FitExporter. They share two values in the default
 * preferences, a connection-error flag and a retry counter: a success resets them, and failures
 * raise the counter until the flag is set. Every network method here blocks, so none may run on
 * the main thread.
 */
package nl.tornebex.healthsync.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.preference.PreferenceManager
import com.garmin.fit.Sport
import com.garmin.fit.SubSport
import app.health.BloodPressure
import app.health.BodyComposition
import app.health.HeartRateData
import app.health.HrvData
import app.health.SessionSummary
import app.health.SleepSession
import app.health.SleepStage
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.text.DateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.data.LiveData
import nl.tornebex.healthsync.data.LocationData

object RunalyzeSync {
    /**
     * Marker text searched for in the multipart reply and in IOException messages. In
     * uploadFitFile it turns a finished upload into a failure (null), and in the IOException
     * branch it keeps that failure out of the retry counter.
     */
    private val nonOkText: CharSequence = "non-OK"
    /**
     * Used only to render epoch-millisecond Long values in log lines; java.text.DateFormat.format
     * accepts a Number and reads it as milliseconds. The English locale keeps log text the same on
     * every device language.
     */
    private var dateFormat: DateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH)

    /**
     * Starts the Runalyze OAuth login in a browser.
     */
    @JvmStatic
    fun startRunalyzeLogin(activity: Activity) {
        // Only starts the browser flow and returns at once. No token is obtained here; exchanging
        // an authorization code for tokens is done separately by sendRunalyzeToken.
        launchOAuthLogin(activity)
    }

    /**
     * Obtain Runalyze token, stored in preferences
     * @return String the Runalyze token
     */
    @JvmStatic
    fun getToken(context: Context): String? {
        // Tokens live in the preference file returned by Utilities.getTokenPreferences, not in the
        // default preferences that hold the connection-error flag and retry counter.
        val sharedPreferences = Utilities.getTokenPreferences(context)
        // Null before any token exchange has stored a value. The key comes from a string resource,
        // so it must match the key used by fetchRunalyzeToken and requestRefreshedToken when they
        // write the token.
        return sharedPreferences.getString(context.getString(R.string.runalyze_token), null)
    }

    /**
     * OAuth login, in a Custom Tab when a package for it is available, else in the default browser.
     */
    private fun launchOAuthLogin(activity: Activity) {
        // Built up front but only used in the else branch, where a Custom Tabs package was found.
        val customTabsIntent = CustomTabsIntent.Builder().build()
        // A null result sends the flow to a plain ACTION_VIEW intent, which any installed browser
        // may handle.
        val customTabPackage = Utilities.getCustomTabsPackage(activity)
        if (customTabPackage == null) {
            // use an implicit intent instead if a package name is not received
            try {
                // The URL asks for response_type=code, so the redirect back to the app's own
                // scheme carries an authorization code, not a token. The scope requests writing
                // health metrics and pushing activities. The Custom Tab branch below repeats the
                // same URL, so the two copies must be changed together.
                val uri = Uri.parse("https://runalyze.com/oauth/v2/auth?response_type=code&client_id=YOUR_RUNALYZE_CLIENT_ID&redirect_uri=nl.tornebex.healthsync://runalyze&scope=health_metrics_write activity_push")
                val browserIntent = Intent(Intent.ACTION_VIEW, uri)
                // NO_HISTORY keeps the login page off the back stack once the user leaves it, and
                // NEW_TASK starts it in its own task. The Custom Tab branch sets the same pair of
                // flags.
                browserIntent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
                // Throws ActivityNotFoundException when no installed app can view the URI; the
                // catch below shows a dialog instead of crashing.
                activity.startActivity(browserIntent)
            } catch (e: ActivityNotFoundException) {
                // no browser available; give the user an alert
                val builder = AlertDialog.Builder(activity, R.style.AlertDialogMaterialStyle)
                builder.setIcon(R.mipmap.ic_launcher)
                builder.setTitle(activity.getString(R.string.problem_webbrowser_missing_title))
                builder.setMessage(activity.getString(R.string.problem_webbrowser_missing_explanation))
                // The positive button closes the dialog through dismissMissingBrowserDialog.
                // Nothing is retried after that, so the user has to start the login again once a
                // browser is installed.
                builder.setPositiveButton(activity.getString(R.string.ok_button_text)) { dialog, which -> dismissMissingBrowserDialog(activity, dialog, which) }
                builder.show()
            }
        } else {
            // we have a package name, we can set it
            customTabsIntent.intent.setPackage(customTabPackage)
            // indicate that the intent must be opened in a new task
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK)
            // Setting the package above pins the Custom Tab to that browser. launchUrl starts the
            // intent from the given activity, with the flags already added to it.
            customTabsIntent.launchUrl(
                activity,
                Uri.parse("https://runalyze.com/oauth/v2/auth?response_type=code&client_id=YOUR_RUNALYZE_CLIENT_ID&redirect_uri=nl.tornebex.healthsync://runalyze&scope=health_metrics_write activity_push")
            )
        }
    }

    private fun dismissMissingBrowserDialog(activity: Activity, dialog: DialogInterface, id: Int) {
        // The cast holds because the dialog comes from android.app.AlertDialog.Builder in
        // launchOAuthLogin; the button index is not used.
        Utilities.closeDialog(activity, dialog as AlertDialog)
    }

    /**
     * Sends the stored refresh token to the token server and, on a usable JSON reply, replaces the
     * access token, refresh token and expiry time in the token preferences. Returns true only for
     * HTTP 200. A status of 400 or above, any other non-200 status, or any exception returns
     * false. Unlike fetchRunalyzeToken, it never touches the connection-error flag.
     */
    private fun requestRefreshedToken(context: Context, refreshToken: String, isReceiver: Boolean): Boolean {
        val sharedPreferences = Utilities.getTokenPreferences(context)
        val editor = sharedPreferences.edit()
        try {
            // data comes encoded in post data
            val builder = Uri.Builder().appendQueryParameter("refresh_token", refreshToken)
            val query = builder.build().encodedQuery
            val httpCon: HttpURLConnection = URL("https://server3.example/runalyze-refresh-token/?${query}").openConnection() as HttpURLConnection
            httpCon.setDoInput(true)
            httpCon.setConnectTimeout(6000)
            httpCon.setReadTimeout(6000)
            httpCon.useCaches = false
            httpCon.setRequestMethod("POST")
            // This header authenticates the app to the token server. The user's Runalyze access
            // token is not sent on this request.
            httpCon.setRequestProperty("Authorization", "YOUR_SERVER_AUTHORIZATION")
            httpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            httpCon.connect()
            // check whether error from server
            val resultCode = httpCon.responseCode
            // For statuses of 400 or above, reading inputStream would throw, so the body is read
            // from errorStream and logged. If the server sent no error body, errorStream is null
            // and the reader constructor throws; that lands in the generic catch, which also
            // returns false.
            if (resultCode >= 400) {
                val errorStream = InputStreamReader(httpCon.errorStream)
                val errorReader = BufferedReader(errorStream)
                // read error message
                val errorBuffer = StringBuilder()
                var line: String?
                while (errorReader.readLine().also { line = it } != null) {
                    errorBuffer.append(line)
                }
                errorReader.close()
                errorStream.close()
                Utilities.writeLog(context, "httpresult error for R token request: $resultCode error message: $errorBuffer")
                return false
            }
            // read send token result from server
            val inputStream = InputStreamReader(httpCon.inputStream)
            val inputbuffReader = BufferedReader(inputStream)
            // Only the first line of the reply is read, so the token JSON must arrive on a single
            // line.
            var jsonTokenString = inputbuffReader.readLine()
            inputbuffReader.close()
            // Replies that are empty or 10 characters or shorter, such as the 2-character "{}",
            // are not parsed and the stored tokens stay as they were. With status 200, such a
            // short reply still makes the method return true below.
            if ((jsonTokenString != null) && (jsonTokenString.length > 10)) {
                // save new Runalyze token
                val jsonToken = JSONObject(jsonTokenString)
                // getString and getLong throw JSONException when a key is missing. Because commit
                // comes after all the puts, a partial reply stores nothing before the catch
                // returns false.
                val newRuntalyzeToken = jsonToken.getString("access_token")
                val newRefreshToken = jsonToken.getString("refresh_token")
                // calculate new expiration time
                val newExpiresIn: Long = jsonToken.getLong("expires_in") * 1000 // milliseconds
                val newExpirationTime = Calendar.getInstance().timeInMillis + newExpiresIn
                Utilities.writeDebugLog(context, "Runalyze new token end time: ${dateFormat.format(newExpirationTime)} token duration: $newExpiresIn")
                editor.putLong(context.getString(R.string.runalyze_token_refresh_time), newExpirationTime)
                editor.putString(context.getString(R.string.runalyze_token), newRuntalyzeToken)
                editor.putString(context.getString(R.string.runalyze_refresh_token), newRefreshToken)
                // commit writes synchronously, so the new tokens are on disk before the method
                // goes on to return true.
                editor.commit()
            }
            // check result message
            val result = httpCon.responseMessage
            // Only exactly 200 counts as success. Any other status below 400 returns false, even
            // if new tokens were saved above.
            if (resultCode == 200) {
                Utilities.writeDebugLog(context, "Runalyze refresh token request result is ok: $result")
                return true
            } else {
                Utilities.writeLog(context, "Runalyze refresh token request result is wrong")
                return false
            }
        } catch (ex: Exception) {
            Utilities.writeLog(context, "error with Runalyze refresh token request: $ex")
            return false
        }
    }

    /**
     * Exchanges the authorization code for Runalyze tokens, stores them and sets the connection error state.
     */
    private fun fetchRunalyzeToken(context: Context, authToken: String) {
        // Two preference files are used: the default one for the connection-error flag, and the
        // token file for the tokens and the expiry time.
        val switchPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val switchEditor = switchPreferences.edit()
        val sharedPreferences = Utilities.getTokenPreferences(context)
        val editor = sharedPreferences.edit()
        try {
            // data comes encoded in post data
            val builder = Uri.Builder().appendQueryParameter("code", authToken)
            val query = builder.build().encodedQuery
            // The authorization code is sent as a query parameter. doOutput is set, but nothing is
            // written, so the POST body is empty.
            val httpCon: HttpURLConnection = URL("https://server3.example/runalyze-token/?${query}").openConnection() as HttpURLConnection
            httpCon.setConnectTimeout(5000)
            httpCon.setReadTimeout(5000)
            httpCon.setDoInput(true)
            httpCon.setDoOutput(true)
            httpCon.setUseCaches(false)
            httpCon.setRequestMethod("POST")
            httpCon.setRequestProperty("Authorization", "YOUR_SERVER_AUTHORIZATION")
            httpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            httpCon.connect()
            // read send token result from server
            val inputStream = InputStreamReader(httpCon.inputStream)
            val inputbuffReader = BufferedReader(inputStream)
            var line = inputbuffReader.readLine()
            inputbuffReader.close()
            // Only the length is logged, so the tokens themselves never reach the log.
            Utilities.writeDebugLog(context, "R token response length: ${line?.length}")
            // The same 10-character threshold as in requestRefreshedToken: a shorter reply is not
            // parsed, and the status check below still decides the flag.
            if ((line != null) && (line.length > 10)) {
                // save new Runalyze token
                val jsonToken = JSONObject(line)
                val newRuntalyzeToken = jsonToken.getString("access_token")
                val newRefreshToken = jsonToken.getString("refresh_token")
                // calculate new expiration time
                val newExpiresIn: Long = jsonToken.getLong("expires_in") * 1000 // milliseconds
                val newExpirationTime = Calendar.getInstance().timeInMillis + newExpiresIn

                editor.putLong(context.getString(R.string.runalyze_token_refresh_time), newExpirationTime)
                editor.putString(context.getString(R.string.runalyze_refresh_token), newRefreshToken)
                editor.putString(context.getString(R.string.runalyze_token), newRuntalyzeToken)
                // The tokens are committed before the status is checked. Reaching this point
                // already means the status was below 400, because a higher status makes the read
                // above throw.
                editor.commit()
            }
            // check result message
            val resultCode = httpCon.responseCode
            val result = httpCon.responseMessage
            // The flag is written with apply, which updates the in-memory preferences at once and
            // writes to disk in the background. Readers in the same process that are reached by
            // the later broadcast therefore see the new value.
            if (resultCode == 200) {
                Utilities.writeDebugLog(context, "Runalyze token request result is ok: $result")
                switchEditor.putBoolean(context.getString(R.string.runalyze_connection_error), false)
                switchEditor.apply()
            } else {
                Utilities.writeLog(context, "Runalyze token request result is wrong")
                switchEditor.putBoolean(context.getString(R.string.runalyze_connection_error), true)
                switchEditor.apply()
            }
        } catch (ex: Exception) {
            Utilities.writeLog(context, "Runalyze error with token request: $ex")
            // Any failure here, whether network, missing JSON key or malformed JSON, marks the
            // connection as failed. Tokens committed before the failure stay stored.
            switchEditor.putBoolean(context.getString(R.string.runalyze_connection_error), true)
            switchEditor.apply()
        }
    }

    /** Orchestration function to obtain Runalyze tokens in a background thread
     */
    @JvmStatic
    fun sendRunalyzeToken(context: Context, code: String) {
        // A separate thread is needed because fetchRunalyzeToken does blocking network I/O, which
        // Android does not allow on the main thread.
        val thread = object : Thread() {
            override fun run() {
                // fetch Runalyze tokens via the token server
                fetchRunalyzeToken(context, code)
                // inform listeners to update connection settings
                val runalyzeBroadcastIntent = Intent().apply {
                    // The broadcast is sent after the fetch has finished, whatever its outcome,
                    // because fetchRunalyzeToken catches its own exceptions. Receivers learn the
                    // result from the connection-error flag it wrote.
                    action = "nl.tornebex.healthsync.RUNALYZECONNECTIONSETTINGSUPDATE"
                    // Setting the package limits delivery to receivers inside this app.
                    setPackage(context.packageName)
                }
                context.sendBroadcast(runalyzeBroadcastIntent)
            }
        }
        // A handler set on this thread is used instead of the default one. An exception escaping
        // run, for example from sendBroadcast, is therefore written to the log rather than passed
        // to the default handler.
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { thr, ex ->
            onTokenSendError(context, thr, ex)
        }
        // Returns immediately. The caller learns the result only through the broadcast and the
        // stored flag and tokens.
        thread.start()
    }

    private fun onTokenSendError(context: Context, thr: Thread, ex: Throwable) {
        Utilities.writeLog(context, "exception while sending Runalyze token message: ${Utilities.getExceptionText(ex)}")
    }

    /**
     * Takes parallel arrays indexed by exercise, each of which must hold at least exerciseCount
     * entries. For each exercise it builds a FIT file and uploads it. It returns the latest end
     * time among uploaded exercises, but only if no attempt failed; otherwise it returns 0. For
     * example, with end times 1000, 3000 and 2000 all uploaded it returns 3000; if the second
     * upload fails it returns 0.
     */
    @JvmStatic
    fun syncSamsungExercises (context: Context, fiber: Boolean, runalyzeToken: String?, exerciseCount: Int,
                              startTime: LongArray, endTime: LongArray,
                              exerciseType: IntArray, count: IntArray, countType: IntArray,
                              duration: LongArray,
                              minHR: IntArray, meanHR: IntArray, maxHR: IntArray,
                              calorie: FloatArray, distance: FloatArray,
                              meanSpeed: FloatArray, maxSpeed: FloatArray,
                              meanCadence: FloatArray, maxCadence: FloatArray,
                              meanRPM: FloatArray,
                              liveDataListArray: Array<List<LiveData>>,
                              locationDataListArray: Array<List<LocationData>>): Long {
        PreferenceManager.getDefaultSharedPreferences(context)
        // syncOk is sticky. Once one exercise fails, successfullEndTime stops moving and the final
        // result becomes 0, although later exercises are still uploaded.
        var successfullEndTime: Long = 0L; var syncOk: Boolean = true
        for (i in 0 until exerciseCount) {
            val exStart = startTime[i]
            val exEnd = endTime[i]
            // An entry whose start or end time is zero or negative is logged and skipped. It does
            // not clear syncOk.
            if ((exStart > 0) && (exEnd > 0)) {
                // get exercise details from index
                val exerciseCode = exerciseType[i]
                try {
                    val sport = FitExporter.sportFromCode(context, exerciseCode)
                    // The sub sport depends on the exercise code, the count and whether the
                    // exercise has any location points, so the same code can map differently with
                    // and without GPS data.
                    val subSport = FitExporter.subSportFromCode(context, exerciseCode, count[i], !locationDataListArray[i].isEmpty())
                    // show sport message
                    if (subSport != null)
                        Utilities.writeDebugLog(context, "exercise $exerciseCode is mapped to FIT sport: ${sport.name} sub sport: ${subSport.name}")
                    else
                        Utilities.writeDebugLog(context, "exercise $exerciseCode is mapped to FIT sport: ${sport.name}")
                    // remove file if it already exists
                    val sync = FitExporter
                    // The temporary file is deleted before a new one is created, and each exercise
                    // repeats this delete-then-create order within the loop.
                    sync.deleteTempFile(context)
                    // create new fit file and return new fit file reference
                    val fitFileName = FitExporter.createActivityFit(context,
                        startTime[i], endTime[i],
                        sport, subSport,
                        null, "samsung_health",
                        count[i], countType[i],
                        duration[i], duration[i],
                        minHR[i], meanHR[i], maxHR[i],
                        calorie[i], distance[i],
                        meanSpeed[i], maxSpeed[i],
                        meanCadence[i], maxCadence[i],
                        0f, 0f, 0f, 0f,
                        liveDataListArray[i], locationDataListArray[i])
                    // upload fit file
                    val result = if (runalyzeToken != null) {
                        RunalyzeSync.uploadFitFile(context, runalyzeToken, fitFileName, sport, subSport)
                    } else {
                        null
                    }
                    // The result is used only for this null check; the response text itself is
                    // discarded.
                    syncOk = syncOk && (result != null)
                    if (syncOk) {
                        if (endTime[i] > successfullEndTime) {
                            successfullEndTime = endTime[i]
                        }
                    }
                } catch (ex: Exception) {
                    // An exception from the FIT export or the upload also forces a final result of
                    // 0. The loop still continues with the next exercises.
                    syncOk = false
                    Utilities.writeLog(context, "exception with SH to R activity: ${Utilities.getExceptionText(ex)}")
                }
            } else
                Utilities.writeLog(context, "strange sh exercise index $i with start time $exStart and end time ${endTime[i]}")
        }
        // The result is also 0 when exerciseCount is 0 or when every entry was skipped for invalid
        // times, because successfullEndTime then never rises above its start value.
        if (syncOk)
            return successfullEndTime
        else
            return 0L
    }

    /**
     * Posts one sleep session to the sleep metrics endpoint. It returns the session's end time
     * when the server answers 201, and 0 otherwise. A session that fails Utilities.isValidPeriod
     * returns 0 without any request.
     */
    private fun storeSleep(context: Context, token: String, sleep: SleepSession): Long {
        if (Utilities.isValidPeriod(context, sleep.startTime, sleep.endTime)) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            val source = JSONObject()
            // Integer division truncates to whole minutes. For example, a session of 29,140,000 ms
            // (8 h 5 min 40 s) is sent as 485.
            val sleepTime = (sleep.endTime - sleep.startTime) / 60000  // minutes
            val remSleepTime = sleep.remDuration / 60000  // minutes
            val deepSleepTime = sleep.deepDuration / 60000  // minutes
            val lightSleepTime = sleep.lightDuration / 60000  // minutes
            val awakeSleepTime = sleep.awakeDuration / 60000  // minutes
            var startTime: String
            try {
                // Instant.toString gives ISO-8601 in UTC with a Z suffix, whereas storeWeight
                // sends local time with an offset.
                startTime = Instant.ofEpochMilli(sleep.startTime).toString()
                Utilities.writeDebugLog(context, "store sleep to Runalyze with start time: $startTime")
                source.put("date_time", startTime)
                source.put("duration", sleepTime)
                source.put("rem_duration", remSleepTime)
                source.put("light_sleep_duration", lightSleepTime)
                source.put("deep_sleep_duration", deepSleepTime)
                source.put("awake_duration", awakeSleepTime)
                // Only a positive value is sent; zero or less leaves the field out of the JSON.
                if (sleep.sleepScore > 0) {
                    source.put("hr_lowest", sleep.sleepScore)
                }
                Utilities.writeDebugLog(context, "sleep data to R: $source")
            } catch (ex1: JSONException) {
                // A JSONException is only logged. The request below still goes out with whatever
                // fields were put before the exception.
                Utilities.writeLog(context, "error Runalyze weight: $ex1")
            }
            // send the data to Runalyze
            try {
                val httpCon: HttpURLConnection = URL("https://runalyze.com/api/v1/metrics/sleep").openConnection() as HttpURLConnection
                // no caches for this connection
                httpCon.useCaches = false
                httpCon.setConnectTimeout(5000)
                httpCon.setDoInput(true)
                httpCon.setDoOutput(true)
                httpCon.setReadTimeout(5000)
                httpCon.setRequestMethod("POST")
                httpCon.setRequestProperty("Authorization", "Bearer $token")
                httpCon.setRequestProperty("Content-Type", "application/json")
                httpCon.connect()
                // write data
                val outputStream = httpCon.outputStream
                val outputWriter = OutputStreamWriter(outputStream)
                // OutputStreamWriter without a charset uses the platform default charset.
                outputWriter.write(source.toString())
                // Closing the writer ends the request body. Reading responseCode afterwards sends
                // the request and waits for the reply, so this order must be kept.
                outputWriter.close()
                // check whether error from server
                val resultCode = httpCon.responseCode
                // Server rejections return 0 without touching the retry counter or the flag; only
                // exceptions count as connection failures.
                if (resultCode >= 400) {
                    val errorStream = InputStreamReader(httpCon.errorStream)
                    val errorReader = BufferedReader(errorStream)
                    val errorBuffer = StringBuilder()
                    var inputLine: String?
                    while (errorReader.readLine().also { inputLine = it } != null) {
                        errorBuffer.append(inputLine)
                    }
                    errorReader.close()
                    errorStream.close()
                    Utilities.writeLog(context, "Runalyze store sleep error response: $resultCode - $errorBuffer")
                    return 0L
                }
                // read store sleep result
                val inputStream = InputStreamReader(httpCon.inputStream)
                val inputbuffReader = BufferedReader(inputStream)
                val responseBuffer = StringBuilder()
                var inputLine: String?
                while (inputbuffReader.readLine().also { inputLine = it } != null) {
                    responseBuffer.append(inputLine)
                }
                inputbuffReader.close()
                // check result message for sending of sleep data
                val result = httpCon.responseMessage
                // Only 201 Created is success. A 200 or another status below 400 returns 0 and
                // leaves the flag and counter unchanged.
                if (resultCode == 201) {
                    Utilities.writeDebugLog(context, "Runalyze store sleep result is ok: $result")
                    Utilities.writeDebugLog(context, "Runalyze store sleep response: $responseBuffer")
                    // Success clears the connection-error flag and resets the shared retry counter
                    // in one synchronous commit.
                    editor.putBoolean(context.getString(R.string.runalyze_connection_error), false).putInt(context.getString(R.string.runalyze_connection_retry_count), 0).commit()
                    return sleep.endTime
                } else {
                    Utilities.writeLog(context, "Runalyze store sleep result is wrong")
                    return 0L
                }
            } catch (ex1: UnknownHostException) {
                Utilities.writeLog(context, "unknown host error with Runalyze store sleep request: $ex1")
                // Each failure raises the counter by one until it reaches 6. Once the counter
                // reads above 5, which is the seventh consecutive failure with no success from any
                // store method in between, the flag is set and the counter stays at 6. The timeout
                // and generic catches below follow the same rule and differ only in their log
                // text.
                if (preferences.getInt(context.getString(R.string.runalyze_connection_retry_count), 0) > 5) {
                    editor.putBoolean(context.getString(R.string.runalyze_connection_error), true).commit()
                } else {
                    val retryCount = preferences.getInt(context.getString(R.string.runalyze_connection_retry_count), 0)
                    editor.putInt(context.getString(R.string.runalyze_connection_retry_count), retryCount + 1).commit()
                }
            } catch (ex2: SocketTimeoutException) {
                Utilities.writeLog(context, "socket timeout error with Runalyze store sleep request: $ex2")
                if (preferences.getInt(context.getString(R.string.runalyze_connection_retry_count), 0) > 5) {
                    editor.putBoolean(context.getString(R.string.runalyze_connection_error), true).commit()
                } else {
                    val retryCount = preferences.getInt(context.getString(R.string.runalyze_connection_retry_count), 0)
                    editor.putInt(context.getString(R.string.runalyze_connection_retry_count), retryCount + 1).commit()
                }
            } catch (ex3: Exception) {
                Utilities.writeLog(context, "error with Runalyze store sleep request: $ex3")
                if (preferences.getInt(context.getString(R.string.runalyze_connection_retry_count), 0) > 5) {
                    editor.putBoolean(context.getString(R.string.runalyze_connection_error), true).commit()
                } else {
                    val retryCount = preferences.getInt(context.getString(R.string.runalyze_connection_retry_count), 0)
                    editor.putInt(context.getString(R.string.runalyze_connection_retry_count), retryCount + 1).commit()
                }
            }
            // Reached only after one of the catch blocks above, so any exception yields 0.
            return 0L
        }
        // Invalid period: nothing is sent and nothing is counted.
        return 0L
    }

    /*
     *   sync sleep
     */
    fun syncSleepPeriods(context: Context, token: String, sleepPeriods: List<SleepSession>,
                         histSyncOnly: Boolean,
                         lastSleepResyncTime: Long, syncedStart: Long = 0L,
                         syncedEnd: Long = 0L): Long {
        // Returns the latest end time among sessions that storeSleep stored with a 201, or 0 if
        // none was stored. Sessions are filtered by three checks before being sent.
        var latestEndTime = 0L
        sleepPeriods.forEach { sleep ->
            // for historical synchronizations, don't sync new data
            if (histSyncOnly) {
                // With histSyncOnly set, sessions that start after the sync boundary are skipped,
                // so only data older than the boundary goes out.
                if (sleep.startTime > Utilities.getSyncBoundaryTime()) {
                    Utilities.writeLog(context, "R don't sync sleep with start time ${dateFormat.format(sleep.startTime)} because only hist sync")
                    return@forEach
                }
            }
            // older data is only synced when the last resync is less than 1 day ago
            if (sleep.startTime < Utilities.getSyncBoundaryTime() && lastSleepResyncTime < (System.currentTimeMillis() - 86400000L)) {
                Utilities.writeLog(context, "R don't sync sleep with start time ${dateFormat.format(sleep.startTime)} because no recent resync: ${dateFormat.format(lastSleepResyncTime)}")
                return@forEach
            }
            // Both the start and the end time must match the last synced pair. With the default
            // zeros, only a session whose start and end are both 0 would be skipped here.
            if ((sleep.startTime == syncedStart) && (sleep.endTime == syncedEnd)) {
                Utilities.writeLog(context, "R don't sync sleep with start time ${dateFormat.format(sleep.startTime)} because already synced")
                return@forEach
            }
            // Each session is sent on its own, so one failure does not stop the rest.
            val endTime = storeSleep(context, token, sleep)
            // Because a failed store returns 0, a failure never lowers the result. For example,
            // sessions ending at 5000 (stored) and 9000 (failed) give 5000.
            if (latestEndTime < endTime) {
                latestEndTime = endTime
            }
        }
        return latestEndTime
    }

    /**
     * Posts one body-composition measurement and returns true only when the server answers 201. It
     * uses the same shared retry counter and flag rules as storeSleep.
     */
    fun storeWeight(context: Context, token: String, measurementTime: Long, weight: Float,
                    fatPercentage: Float, waterPercentage: Float, musclePercentage: Float,
                    bonePercentage: Float): Boolean {
        // store measurements in Runalyze
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = preferences.edit()
        val source = JSONObject()
        var timeString: String
        try {
            // The time is the device zone's local time with its offset, such as +01:00, rather
            // than the UTC Z form used by the other store methods.
            timeString = Instant.ofEpochMilli(measurementTime).atZone(ZoneId.systemDefault()).format(
                DateTimeFormatter.ISO_OFFSET_DATE_TIME)
            Utilities.writeDebugLog(context, "store weight to Runalyze with time: $timeString")
            source.put("date_time", timeString)
            // The Float values are put into the JSON as numbers, without rounding.
            source.put("weight", weight)
            source.put("fat_percentage", fatPercentage)
            source.put("water_percentage", waterPercentage)
            source.put("muscle_percentage", musclePercentage)
            source.put("bone_percentage", bonePercentage)
        } catch (ex1: JSONException) {
            Utilities.writeLog(context, "error Runalyze weight: $ex1")
        }
        // send the data to Runalyze
        try {
            val httpCon = URL("https://runalyze.com/api/v1/metrics/bodyComposition").openConnection() as HttpURLConnection
            // no caches for this connection
            httpCon.useCaches = false
            httpCon.setConnectTimeout(5000)
            httpCon.setDoInput(true)
            httpCon.setDoOutput(true)
            httpCon.setReadTimeout(5000)
            httpCon.setRequestMethod("POST")
            httpCon.setRequestProperty("Authorization", "Bearer $token")
            httpCon.setRequestProperty("Content-Type", "application/json")
            httpCon.connect()
            // write data
            val outputStream = httpCon.outputStream
            val outputWriter = OutputStreamWriter(outputStream)
            outputWriter.write(source.toString())
            outputWriter.close()
            // check whether error from server
            val resultCode = httpCon.responseCode
            // Server rejections return false without touching the retry counter or the flag.
            if (resultCode >= 400) {
                val errorStream = InputStreamReader(httpCon.errorStream)
                val errorReader = BufferedReader(errorStream)
                val errorBuffer = StringBuilder()
                var inputLine: String?
                while (errorReader.readLine().also { inputLine = it } != null) {
                    errorBuffer.append(inputLine)
                }
                errorReader.close()
                errorStream.close()
                Utilities.writeLog(context, "Runalyze store weight error response: $resultCode - $errorBuffer")
                return false
            }
            // read store weight result
            val inputStream = InputStreamReader(httpCon.inputStream)
            val inputbuffReader = BufferedReader(inputStream)
            val responseBuffer = StringBuilder()
            var inputLine: String?
            while (inputbuffReader.readLine().also { inputLine = it } != null) {
                responseBuffer.append(inputLine)
            }
            inputbuffReader.close()
            // check result message for sending of weight data
            val result = httpCon.responseMessage
            // Only 201 counts as success. Another status below 400 returns false with the counters
            // left unchanged.
            if (resultCode == 201) {
                Utilities.writeDebugLog(context, "Runalyze store weight result is ok: $result")
                Utilities.writeDebugLog(context, "Runalyze store weight response: $responseBuffer")
                // Success clears the flag and resets the counter in one synchronous commit.
                editor.putBoolean(context.getString(R.string.runalyze_connection_error), false).putInt(context.getString(R.string.runalyze_connection_retry_count), 0).commit()
                return true
            } else {
                Utilities.writeLog(context, "Runalyze store weight result is wrong")
                return false
            }
        } catch (ex1: UnknownHostException) {
            Utilities.writeLog(context, "unknown host error with Runalyze store weight request: $ex1")
            // The counter rises by one per failure up to 6, and the seventh consecutive failure
            // sets the flag. The next two catch blocks repeat this rule.
            if (preferences.getInt(context.getString(R.string.runalyze_connection_retry_count), 0) > 5) {
                editor.putBoolean(context.getString(R.string.runalyze_connection_error), true).commit()
            } else {
                val retryCount = preferences.getInt(context.getString(R.string.runalyze_connection_retry_count), 0)
                editor.putInt(context.getString(R.string.runalyze_connection_retry_count), retryCount + 1).commit()
            }
        } catch (ex2: SocketTimeoutException) {
            Utilities.writeLog(context, "socket timeout error with Runalyze store weight request: $ex2")
            if (preferences.getInt(context.getString(R.string.runalyze_connection_retry_count), 0) > 5) {
                editor.putBoolean(context.getString(R.string.runalyze_connection_error), true).commit()
            } else {
                val retryCount = preferences.getInt(context.getString(R.string.runalyze_connection_retry_count), 0)
                editor.putInt(context.getString(R.string.runalyze_connection_retry_count), retryCount + 1).commit()
            }
        } catch (ex3: Exception) {
            Utilities.writeLog(context, "error with Runalyze store weight request: $ex3")
            if (preferences.getInt(context.getString(R.string.runalyze_connection_retry_count), 0) > 5) {
                editor.putBoolean(context.getString(R.string.runalyze_connection_error), true).commit()
            } else {
                val retryCount = preferences.getInt(context.getString(R.string.runalyze_connection_retry_count), 0)
                editor.putInt(context.getString(R.string.runalyze_connection_retry_count), retryCount + 1).commit()
            }
        }
        // Reached only after a caught exception.
        return false
    }

    fun syncWeightData(context: Context, token: String?, weightDataList: List<BodyComposition>?) {
        // Passes histSyncOnly false and the current time as the last resync, so neither filter in
        // syncWeightRecords skips any measurement.
        syncWeightRecords(context, token, weightDataList, false, System.currentTimeMillis())
    }

    /*
     *   sync weight
     */
    fun syncWeightRecords(context: Context, token: String?, weightDataList: List<BodyComposition>?,
                          histSyncOnly: Boolean,
                          lastWeightResyncTime: Long) {
        // send every weight measurement to Runalyze
        if ((weightDataList != null) && (token != null)) {
            // Nothing is sent when either the token or the list is null.
            for (weight in weightDataList) {
                // for historical synchronizations, don't sync new data
                if (histSyncOnly) {
                    // With histSyncOnly set, measurements after the sync boundary are left for the
                    // regular sync.
                    if (weight.timestamp > Utilities.getSyncBoundaryTime()) {
                        Utilities.writeLog(context, "R don't sync weight with start time ${dateFormat.format(weight.timestamp)} because only hist sync")
                        continue
                    }
                }
                // older data is only synced when the last resync is less than 1 day ago
                if (weight.timestamp < Utilities.getSyncBoundaryTime() && lastWeightResyncTime < (System.currentTimeMillis() - 86400000L)) {
                    Utilities.writeLog(context, "R don't sync weight with start time ${dateFormat.format(weight.timestamp)} because no recent resync: ${dateFormat.format(lastWeightResyncTime)}")
                    continue
                }
                // store measurements in Runalyze account
                val timeStamp = weight.timestamp
                // Each measurement is a separate request, and the Boolean result is discarded, so
                // a failed measurement is neither retried nor reported to the caller.
                storeWeight(context, token, timeStamp, weight.weight, weight.bodyFatPerc, weight.boneMass, weight.muscleMassPerc, weight.boneDensity)
            }
        }
    }

    /*
     *   sync weight to existing token
     */
    fun syncWeightsWithSavedToken(context: Context, weightDataList: List<BodyComposition>?) {
        val token = getToken(context)
        // A blank token is treated the same as a missing one: nothing is sent and only a log line
        // is written.
        if ((token != null) && (token.isNotBlank())) {
            syncWeightRecords(context, token, weightDataList, false, System.currentTimeMillis())
        } else {
            Utilities.writeLog(context, "no weight to Runalyze, token undefined")
        }
    }

    /**
     * Uploads a FIT file to Runalyze as multipart request.
     * @return the server response, or null when the upload failed
     */
    fun uploadFitFile(context: Context, token: String, file: File?, sport: Sport?, subSport: SubSport?): String? {
        // Returns the server's response text, or null on any failure. The sport and subSport
        // parameters are not read in this method.
        val switchPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val switchEditor = switchPreferences.edit()
        // A null file returns null before any network use, without changing the counter or the
        // flag.
        if (file == null) {
            Utilities.writeLog(context, "Runalyze FIT file is null")
            return null
        }
        // upload data to Runalyze server
        val multipartResult: String
        val nonOkResponse: Boolean
        try {
            Utilities.writeLog(context, "runalyze fit file with name: ${file.name}")
            // Builds a multipart POST with a data_type field set to fit and the file part,
            // authenticated with the token. finish() returns a pair, and its second element is
            // taken as the response text.
            val multipart = MultipartUploader("https://runalyze.com/api/v1/activities/uploads", "UTF-8", token)
            multipart.addFormField("data_type", "fit")
            multipart.addFilePart("file", file)
            multipartResult = multipart.finish().second
            Utilities.writeDebugLog(context, "Runalyze multipart response: $multipartResult")
            // Any upload that finishes resets the retry counter, even when the reply holds the
            // non-OK marker. Unlike the JSON store methods, this path never clears the
            // connection-error flag.
            switchEditor.putInt(context.getString(R.string.runalyze_connection_retry_count), 0)
            switchEditor.commit()
            // The marker check comes after the counter reset, so a non-OK reply is not counted as
            // a connection failure.
            nonOkResponse = multipartResult.contains(nonOkText)
        } catch (ex1: UnknownHostException) {
            Utilities.writeLog(context, "multipart unknown host exception: $ex1")
            // count connection errors
            var retryCount = switchPreferences.getInt(context.getString(R.string.runalyze_connection_retry_count), 0)
            if (retryCount > 5) {
                switchEditor.putBoolean(context.getString(R.string.runalyze_connection_error), true)
            }
            retryCount = retryCount + 1
            switchEditor.putInt(context.getString(R.string.runalyze_connection_retry_count), retryCount)
            switchEditor.commit()
            return null
        } catch (ex2: IOException) {
            Utilities.writeLog(context, "multipart io exception: $ex2")
            val exceptionText = ex2.toString()
            // An IOException whose text holds the marker is treated as a server refusal: it is
            // logged and not counted. Any other IOException counts as a connection failure under
            // the same rule as above.
            if (!exceptionText.contains(nonOkText)) {
                // count connection errors
                var retryCount = switchPreferences.getInt(context.getString(R.string.runalyze_connection_retry_count), 0)
                Utilities.writeLog(context, "R io exception #error: $retryCount")
                if (retryCount > 5) {
                    switchEditor.putBoolean(context.getString(R.string.runalyze_connection_error), true)
                }
                retryCount = retryCount + 1
                switchEditor.putInt(context.getString(R.string.runalyze_connection_retry_count), retryCount)
                switchEditor.commit()
            } else {
                // non-OK server response, not counted as connection error
                Utilities.writeLog(context, "Runalyze multipart error: $exceptionText")
            }
            return null
        } catch (ex1: Exception) {
            Utilities.writeLog(context, "multipart exception: $ex1")
            // Any other exception is counted the same way as an unknown host.
            var retryCount = switchPreferences.getInt(context.getString(R.string.runalyze_connection_retry_count), 0)
            if (retryCount > 5) {
                switchEditor.putBoolean(context.getString(R.string.runalyze_connection_error), true)
            }
            retryCount = retryCount + 1
            switchEditor.putInt(context.getString(R.string.runalyze_connection_retry_count), retryCount)
            switchEditor.commit()
            return null
        }
        // A non-OK reply returns null even though the counter was reset above.
        if (nonOkResponse) {
            return null
        }
        return multipartResult
    }

    /**
     * Returns null when no refresh token has been stored yet.
     */
    fun getRefreshToken(context: Context): String? {
        val sharedPreferences = Utilities.getTokenPreferences(context)
        return sharedPreferences.getString(context.getString(R.string.runalyze_refresh_token), null)
    }

    /**
     * The value is an absolute epoch-millisecond expiry written by the token fetch and refresh. It
     * is 0 when none is stored, which is earlier than any current time.
     */
    fun getTokenRefreshTime(context: Context): Long {
        val sharedPreferences = Utilities.getTokenPreferences(context)
        return sharedPreferences.getLong(context.getString(R.string.runalyze_token_refresh_time), 0)
    }

    /**
     * Refresh access token
     * @return Boolean true when the new tokens were received
     */
    fun refreshAccessToken(context: Context, refreshToken: String): Boolean {
        // Blocking network call; the return value follows requestRefreshedToken: true only for a
        // 200 reply.
        return requestRefreshedToken(context, refreshToken, false)
    }

    /**
     * Returns the activity's end time when it was uploaded or skipped as too short. It returns 0
     * when no token is stored or the upload failed.
     */
    fun uploadActivity(context: Context, activityData: SessionSummary): Long {
        // synchronize the activities with Runalyze account
        val token = getToken(context)
        val exercisedEndTime = activityData.endTime
        if (token != null) {
            // A non-null gpxFile is taken as a finished FIT file and uploaded as it is. Otherwise
            // a FIT file is built from the summary fields by uploadActivityFields.
            if (activityData.gpxFile != null) {
                // fit file is already completed
                // if duration less than 30 seconds, don't sync
                if (activityData.activeTime < 30000L) {
                    Utilities.writeDebugLog(context, "skip activity to runalyze: duration in milliseconds: ${activityData.activeTime}")
                    return exercisedEndTime
                }
                val result = uploadFitFile(context, token, activityData.gpxFile, activityData.sport, activityData.subSport)
                if (result != null) {
                    return exercisedEndTime
                }
            } else {
                // In this branch the minimum heart rate, the lap index and the cadence and power
                // values are passed as zero.
                return uploadActivityFields(context, token, activityData.sport, activityData.subSport,
                    activityData.deviceName,
                    activityData.startTime, activityData.endTime,
                    activityData.lapCount, 0,
                    activityData.activeTime,
                    0, activityData.avgHeartRate, activityData.maxHeartRate,
                    activityData.calories, activityData.distance,
                    activityData.avgSpeed, activityData.maxSpeed,
                    0f, 0f, 0f,
                    activityData.liveData, activityData.locationData)
            }
        }
        // Reached when no token is stored, or when a ready FIT file failed to upload.
        return 0L
    }

    /**
     * Builds a FIT file from summary values and optional sample lists through FitExporter and
     * uploads it. It returns endTime on success or when the activity is skipped as too short, and
     * 0 when the upload fails.
     */
    fun uploadActivityFields(context: Context, runalyzeToken: String, sport: Sport?, subSport: SubSport?,
                             deviceName: String?,
                             startTime: Long, endTime: Long,
                             lapCount: Int, lapIndex: Int, activeTime: Long,
                             heartRateMin: Int, heartRateAvg: Int, heartRateMax: Int,
                             calories: Float, distance: Float,
                             avgSpeed: Float, maxSpeed: Float,
                             avgCadence: Float,
                             avgPower: Float, maxPower: Float,
                             liveDataList: List<LiveData>?, locationDataList: List<LocationData>?): Long {
        // if duration less than 30 seconds, don't sync
        if (activeTime < 30000L) {
            // For example, activeTime 29,999 ms returns endTime with no file written and nothing
            // sent, while 30,000 ms goes on to the upload.
            Utilities.writeDebugLog(context, "skip activity to runalyze: duration in milliseconds: $activeTime")
            return endTime
        }
        // create FIT file
        val fitExporter = FitExporter
        // The exporter's temporary file is deleted before a new one is written, the same order
        // syncSamsungExercises uses.
        fitExporter.deleteTempFile(context)
        val fitFileName = FitExporter.createActivityFit(context,
            startTime, endTime,
            sport, subSport,
            null, deviceName,
            lapCount, lapIndex,
            activeTime, activeTime,
            heartRateMin, heartRateAvg, heartRateMax,
            calories, distance,
            avgSpeed, maxSpeed,
            avgCadence, avgPower,
            0f, 0f, 0f, 0f,
            liveDataList, locationDataList)
        // upload fit file
        val result = uploadFitFile(context, runalyzeToken, fitFileName, sport, subSport)
        // The response text is used only for the null check.
        if (result != null) {
            return endTime
        }
        return 0L
    }

    /*
     *   send blood pressure data
     */
    fun sendBloodPressureList(context: Context, token: String?, bpDataList: List<BloodPressure>?) {
        // send every blood pressure measurement to Runalyze
        if ((bpDataList != null) && (token != null)) {
            // Nothing is sent when the token or the list is null. Each measurement gets its own
            // request, and the results are discarded.
            for (bp in bpDataList) {
                // store measurements in Runalyze
                val timeStamp = bp.timestamp
                storeBloodPressure(context, token, timeStamp, bp.systolic, bp.diastolic, bp.pulse)
            }
        }
    }

    /*
     *   send blood pressure data to existing token
     */
    fun sendBloodPressures(context: Context, bpDataList: List<BloodPressure>) {
        // A null saved token means nothing is sent. There is no blank-token check here, unlike
        // syncWeightsWithSavedToken.
        val token = getToken(context)
        sendBloodPressureList(context, token, bpDataList)
    }

    /**
     * Posts one blood-pressure measurement and returns true only when the server answers 201, with
     * the same retry counter and flag rules as storeSleep.
     */
    fun storeBloodPressure(context: Context, token: String, measurementTime: Long,
                           bpSystolic: Float, bpDiastolic: Float, pulse: Int): Boolean {
        // store measurements in Runalyze
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = preferences.edit()
        val source = JSONObject()
        var timeString: String
        try {
            timeString = Instant.ofEpochMilli(measurementTime).toString()
            Utilities.writeLog(context, "store bp to Runalyze with time: $timeString")
            source.put("date_time", timeString)
            // Math.round on a Float gives an Int, rounding halves up. For example, 120.5 becomes
            // 121 and 79.4 becomes 79.
            source.put("systolic", Math.round(bpSystolic))
            source.put("diastolic", Math.round(bpDiastolic))
            source.put("heart_rate", pulse)
        } catch (ex1: JSONException) {
            Utilities.writeLog(context, "error Runalyze bp: $ex1")
        }
        // send the data to Runalyze
        try {
            val httpCon = URL("https://runalyze.com/api/v1/metrics/bloodPressure").openConnection() as HttpURLConnection
            // no caches for this connection
            httpCon.useCaches = false
            httpCon.setConnectTimeout(5000)
            httpCon.setDoInput(true)
            httpCon.setDoOutput(true)
            httpCon.setReadTimeout(5000)
            httpCon.setRequestMethod("POST")
            httpCon.setRequestProperty("Authorization", "Bearer $token")
            httpCon.setRequestProperty("Content-Type", "application/json")
            httpCon.connect()
            // write data
            val outputStream = httpCon.outputStream
            val outputWriter = OutputStreamWriter(outputStream)
            outputWriter.write(source.toString())
            outputWriter.close()
            // check whether error from server
            val resultCode = httpCon.responseCode
            // Server rejections return false without touching the retry counter or the flag.
            if (resultCode >= 400) {
                val errorStream = InputStreamReader(httpCon.errorStream)
                val errorReader = BufferedReader(errorStream)
                val errorBuffer = StringBuilder()
                var inputLine: String?
                while (errorReader.readLine().also { inputLine = it } != null) {
                    errorBuffer.append(inputLine)
                }
                errorReader.close()
                errorStream.close()
                Utilities.writeLog(context, "Runalyze store bp error response: $resultCode - $errorBuffer")
                return false
            }
            // read store bp result
            val inputStream = InputStreamReader(httpCon.inputStream)
            val inputbuffReader = BufferedReader(inputStream)
            val responseBuffer = StringBuilder()
            var inputLine: String?
            while (inputbuffReader.readLine().also { inputLine = it } != null) {
                responseBuffer.append(inputLine)
            }
            inputbuffReader.close()
            // check result message for sending of blood pressure data
            val result = httpCon.responseMessage
            // Only 201 counts as success.
            if (resultCode == 201) {
                Utilities.writeLog(context, "Runalyze store bp result is ok: $result")
                Utilities.writeDebugLog(context, "Runalyze store bp response: $responseBuffer")
                // Success clears the flag and resets the counter in one commit.
                editor.putBoolean(context.getString(R.string.runalyze_connection_error), false).putInt(context.getString(R.string.runalyze_connection_retry_count), 0).commit()
                return true
            } else {
                Utilities.writeLog(context, "Runalyze store bp result is wrong")
                return false
            }
        } catch (ex1: UnknownHostException) {
            Utilities.writeLog(context, "unknown host error with Runalyze store bp request: $ex1")
            // The counter rises up to 6, and the seventh consecutive failure sets the flag. The
            // two later catch blocks repeat this rule.
            if (preferences.getInt(context.getString(R.string.runalyze_connection_retry_count), 0) > 5) {
                editor.putBoolean(context.getString(R.string.runalyze_connection_error), true).commit()
            } else {
                val retryCount = preferences.getInt(context.getString(R.string.runalyze_connection_retry_count), 0)
                editor.putInt(context.getString(R.string.runalyze_connection_retry_count), retryCount + 1).commit()
            }
        } catch (ex2: SocketTimeoutException) {
            Utilities.writeLog(context, "socket timeout error with Runalyze store bp request: $ex2")
            if (preferences.getInt(context.getString(R.string.runalyze_connection_retry_count), 0) > 5) {
                editor.putBoolean(context.getString(R.string.runalyze_connection_error), true).commit()
            } else {
                val retryCount = preferences.getInt(context.getString(R.string.runalyze_connection_retry_count), 0)
                editor.putInt(context.getString(R.string.runalyze_connection_retry_count), retryCount + 1).commit()
            }
        } catch (ex3: Exception) {
            Utilities.writeLog(context, "error with Runalyze store bp request: $ex3")
            if (preferences.getInt(context.getString(R.string.runalyze_connection_retry_count), 0) > 5) {
                editor.putBoolean(context.getString(R.string.runalyze_connection_error), true).commit()
            } else {
                val retryCount = preferences.getInt(context.getString(R.string.runalyze_connection_retry_count), 0)
                editor.putInt(context.getString(R.string.runalyze_connection_retry_count), retryCount + 1).commit()
            }
        }
        // Reached only after a caught exception.
        return false
    }

    /**
     * Posts one HRV value and returns true only for a 201 reply. Unlike storeWeight and
     * storeBloodPressure, it takes no token parameter and reads the saved token on every call.
     */
    fun storeHrv(context: Context, hrv: HrvData): Boolean {
        // store measurements in Runalyze
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = preferences.edit()

        // get data from preferences
        val token = getToken(context)
        // create the source data
        val source = JSONObject()
        var timeString: String
        try {
            timeString = Instant.ofEpochMilli(hrv.timestamp).toString()
            Utilities.writeLog(context, "store hrv to Runalyze with time: $timeString")
            source.put("date_time", timeString)
            source.put("hrv", hrv.value)
            // Every record is labelled with the same measurement type.
            source.put("measurement_type", "asleep")
        } catch (ex1: JSONException) {
            Utilities.writeLog(context, "error Runalyze hrv: $ex1")
        }
        // send the data to Runalyze
        try {
            val httpCon: HttpURLConnection = URL("https://runalyze.com/api/v1/metrics/hrv").openConnection() as HttpURLConnection
            // no caches for this connection
            httpCon.useCaches = false
            httpCon.setConnectTimeout(5000)
            httpCon.setDoInput(true)
            httpCon.setDoOutput(true)
            httpCon.setReadTimeout(5000)
            httpCon.setRequestMethod("POST")
            httpCon.setRequestProperty("Authorization", "Bearer " + token)
            httpCon.setRequestProperty("Content-Type", "application/json")
            httpCon.connect()
            // write data
            val outputStream = httpCon.outputStream
            val outputWriter = OutputStreamWriter(outputStream)
            outputWriter.write(source.toString())
            outputWriter.close()
            // check whether error from server
            val resultCode = httpCon.responseCode
            // Server rejections return false without counting a connection failure.
            if (resultCode >= 400) {
                val errorStream = InputStreamReader(httpCon.errorStream)
                val errorReader = BufferedReader(errorStream)
                val errorBuffer = StringBuilder()
                var inputLine: String?
                while (errorReader.readLine().also { inputLine = it } != null) {
                    errorBuffer.append(inputLine)
                }
                errorReader.close()
                errorStream.close()
                Utilities.writeLog(context, "Runalyze store hrv error response: $resultCode - $errorBuffer")
                return false
            }
            // read store hrv result
            val inputStream = InputStreamReader(httpCon.inputStream)
            val inputbuffReader = BufferedReader(inputStream)
            val responseBuffer = StringBuilder()
            var inputLine: String?
            while (inputbuffReader.readLine().also { inputLine = it } != null) {
                responseBuffer.append(inputLine)
            }
            inputbuffReader.close()
            // check result message for sending of hrv data
            val result = httpCon.responseMessage
            if (resultCode == 201) {
                Utilities.writeLog(context, "Runalyze store hrv result is ok: $result")
                Utilities.writeDebugLog(context, "Runalyze store hrv response: $responseBuffer")
                // Success clears the flag and resets the counter.
                editor.putBoolean(context.getString(R.string.runalyze_connection_error), false).putInt(context.getString(R.string.runalyze_connection_retry_count), 0).commit()
                return true
            } else {
                Utilities.writeLog(context, "Runalyze store hrv result is wrong")
                return false
            }
        } catch (ex1: UnknownHostException) {
            Utilities.writeLog(context, "unknown host error with Runalyze store hrv request: $ex1")
            // The same counting rule as the other JSON stores: the counter rises up to 6, and the
            // seventh consecutive failure sets the flag.
            if (preferences.getInt(context.getString(R.string.runalyze_connection_retry_count), 0) > 5) {
                editor.putBoolean(context.getString(R.string.runalyze_connection_error), true).commit()
            } else {
                val retryCount = preferences.getInt(context.getString(R.string.runalyze_connection_retry_count), 0)
                editor.putInt(context.getString(R.string.runalyze_connection_retry_count), retryCount + 1).commit()
            }
        } catch (ex2: SocketTimeoutException) {
            Utilities.writeLog(context, "socket timeout error with Runalyze store hrv request: $ex2")
            if (preferences.getInt(context.getString(R.string.runalyze_connection_retry_count), 0) > 5) {
                editor.putBoolean(context.getString(R.string.runalyze_connection_error), true).commit()
            } else {
                val retryCount = preferences.getInt(context.getString(R.string.runalyze_connection_retry_count), 0)
                editor.putInt(context.getString(R.string.runalyze_connection_retry_count), retryCount + 1).commit()
            }
        } catch (ex3: Exception) {
            Utilities.writeLog(context, "error with Runalyze store hrv request: $ex3")
            if (preferences.getInt(context.getString(R.string.runalyze_connection_retry_count), 0) > 5) {
                editor.putBoolean(context.getString(R.string.runalyze_connection_error), true).commit()
            } else {
                val retryCount = preferences.getInt(context.getString(R.string.runalyze_connection_retry_count), 0)
                editor.putInt(context.getString(R.string.runalyze_connection_retry_count), retryCount + 1).commit()
            }
        }
        return false
    }

    /**
     * Store list of HRV records to Runalyze
     */
    fun storeHrvList(context: Context, hrvDataList: List<HrvData>): Boolean {
        var hrvResponseOk = true
        var previousTime: Long = 0L
        // With five or fewer records all of them are sent. With more, a record is sent only if it
        // is at least 1,200,000 ms (20 minutes) after the last record sent, measured in list
        // order. For example, six records at T, T+10, T+25, T+30, T+50 and T+55 minutes send only
        // T, T+25 and T+50. A record exactly 20 minutes after the last sent one is sent.
        val syncAllRecords: Boolean = (hrvDataList.count() <= 5)

        // with more than 5 records, send at most one record per 20 minutes
        for (hrvData in hrvDataList) {
            if (!syncAllRecords && previousTime > hrvData.timestamp - (20 * 60 * 1000)) {
                continue
            }
            val result = storeHrv(context, hrvData)
            // Once any sent record fails, the result stays false. Skipped records do not affect
            // it, and an empty list returns true.
            if (!(hrvResponseOk && result))
                hrvResponseOk = false
            // Only records actually sent move previousTime, so the 20-minute gap is always
            // measured from the last record sent.
            previousTime = hrvData.timestamp
        }
        return hrvResponseOk
    }

    /**
     * Posts one resting heart-rate value taken from bpm. It reads the saved token itself and
     * returns true only for a 201 reply, with the same counter and flag rules as the other stores.
     */
    fun storeRestingHr(context: Context, restingHR: HeartRateData): Boolean {
        // store measurements in Runalyze
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = preferences.edit()

        // get data from preferences
        val token = getToken(context)
        // create the source data
        val source = JSONObject()
        var timeString: String
        try {
            timeString = Instant.ofEpochMilli(restingHR.timestamp).toString()
            Utilities.writeLog(context, "store resting hr to Runalyze with time: $timeString")
            source.put("date_time", timeString)
            source.put("heart_rate", restingHR.bpm)
        } catch (ex1: JSONException) {
            Utilities.writeLog(context, "error Runalyze resting hr: $ex1")
        }
        // send the data to Runalyze
        try {
            val httpCon: HttpURLConnection = URL("https://runalyze.com/api/v1/metrics/heartRateRest").openConnection() as HttpURLConnection
            // no caches for this connection
            httpCon.useCaches = false
            httpCon.setConnectTimeout(5000)
            httpCon.setDoInput(true)
            httpCon.setDoOutput(true)
            httpCon.setReadTimeout(5000)
            httpCon.setRequestMethod("POST")
            httpCon.setRequestProperty("Authorization", "Bearer " + token)
            httpCon.setRequestProperty("Content-Type", "application/json")
            httpCon.connect()
            // write data
            val outputStream = httpCon.outputStream
            val outputWriter = OutputStreamWriter(outputStream)
            outputWriter.write(source.toString())
            outputWriter.close()
            // check whether error from server
            val resultCode = httpCon.responseCode
            // Server rejections return false without counting a connection failure.
            if (resultCode >= 400) {
                val errorStream = InputStreamReader(httpCon.errorStream)
                val errorReader = BufferedReader(errorStream)
                val errorBuffer = StringBuilder()
                var inputLine: String?
                while (errorReader.readLine().also { inputLine = it } != null) {
                    errorBuffer.append(inputLine)
                }
                errorReader.close()
                errorStream.close()
                Utilities.writeLog(context, "Runalyze store resting hr error response: $resultCode - $errorBuffer")
                return false
            }
            // read store resting hr result
            val inputStream = InputStreamReader(httpCon.inputStream)
            val inputbuffReader = BufferedReader(inputStream)
            val responseBuffer = StringBuilder()
            var inputLine: String?
            while (inputbuffReader.readLine().also { inputLine = it } != null) {
                responseBuffer.append(inputLine)
            }
            inputbuffReader.close()
            // check result message for sending of heart rate
            val result = httpCon.responseMessage
            if (resultCode == 201) {
                Utilities.writeLog(context, "Runalyze store resting hr result is ok: $result")
                Utilities.writeDebugLog(context, "Runalyze store resting hr response: $responseBuffer")
                // Success clears the flag and resets the counter.
                editor.putBoolean(context.getString(R.string.runalyze_connection_error), false).putInt(context.getString(R.string.runalyze_connection_retry_count), 0).commit()
                return true
            } else {
                Utilities.writeLog(context, "Runalyze store resting hr result is wrong")
                return false
            }
        } catch (ex1: UnknownHostException) {
            Utilities.writeLog(context, "unknown host error with Runalyze store resting hr request: $ex1")
            // The counter rises up to 6, and the seventh consecutive failure sets the flag. The
            // next two catch blocks repeat this rule.
            if (preferences.getInt(context.getString(R.string.runalyze_connection_retry_count), 0) > 5) {
                editor.putBoolean(context.getString(R.string.runalyze_connection_error), true).commit()
            } else {
                val retryCount = preferences.getInt(context.getString(R.string.runalyze_connection_retry_count), 0)
                editor.putInt(context.getString(R.string.runalyze_connection_retry_count), retryCount + 1).commit()
            }
        } catch (ex2: SocketTimeoutException) {
            Utilities.writeLog(context, "socket timeout error with Runalyze store resting hr request: $ex2")
            if (preferences.getInt(context.getString(R.string.runalyze_connection_retry_count), 0) > 5) {
                editor.putBoolean(context.getString(R.string.runalyze_connection_error), true).commit()
            } else {
                val retryCount = preferences.getInt(context.getString(R.string.runalyze_connection_retry_count), 0)
                editor.putInt(context.getString(R.string.runalyze_connection_retry_count), retryCount + 1).commit()
            }
        } catch (ex3: Exception) {
            Utilities.writeLog(context, "error with Runalyze store resting hr request: $ex3")
            if (preferences.getInt(context.getString(R.string.runalyze_connection_retry_count), 0) > 5) {
                editor.putBoolean(context.getString(R.string.runalyze_connection_error), true).commit()
            } else {
                val retryCount = preferences.getInt(context.getString(R.string.runalyze_connection_retry_count), 0)
                editor.putInt(context.getString(R.string.runalyze_connection_retry_count), retryCount + 1).commit()
            }
        }
        return false
    }

    /**
     * The default token is read from the preferences at call time. Passing the current time as the
     * last resync means no older session is held back by the 24-hour check, and no already-synced
     * pair is given, so only the zero defaults apply.
     */
    fun syncSleep(context: Context, token: String? = getToken(context), sleepPeriods: List<SleepSession>): Long {
        if (token != null) {
            // histSyncOnly is false, so sessions after the sync boundary are sent as well.
            return syncSleepPeriods(context, token, sleepPeriods, false, System.currentTimeMillis())
        }
        return 0L
    }

    fun syncSleepStages(context: Context, token: String, sleepPeriods: List<SleepSession>,
                        sleepStages: List<SleepStage>): Long {
        // The result is the latest end time of a session stored with a 201, or 0 if none was
        // stored.
        var latestEndTime: Long = 0L
        // Unlike syncSleepPeriods, this applies no history, resync or duplicate filter, so every
        // session passed in is sent. The stages found within each session are assigned onto the
        // caller's session objects before the session is stored.
        sleepPeriods.forEach { sleep ->
            sleep.sleepStages = sleep.stagesWithin(context, sleepStages)
            val syncResult = storeSleep(context, token, sleep)
            // A failed store returns 0, which never lowers the result.
            if (latestEndTime < syncResult) {
                latestEndTime = syncResult
            }
        }
        return latestEndTime
    }
}
