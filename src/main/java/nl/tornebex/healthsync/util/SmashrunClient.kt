/*
 * Connects the app to Smashrun and sends it workouts and weights over HTTP. The OAuth code flow
 * opens in a Custom Tab or browser, and finishConnection then runs the later steps on a background
 * thread: it fetches a key from a server, swaps the code for tokens and reads the user name.
 * Access token, refresh token, expiry time and key live in the credential preferences. A
 * connection error flag and a retry count live in the default shared preferences and are reset or
 * raised by the network calls. Workouts become FIT files through FitExporter and are posted as
 * multipart uploads.
 */
package nl.tornebex.healthsync.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.preference.PreferenceManager
import app.health.BodyComposition
import app.health.SessionSummary
import com.garmin.fit.Sport
import com.garmin.fit.SubSport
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
import java.util.Calendar
import java.util.Locale
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.data.LiveData
import nl.tornebex.healthsync.data.LocationData
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no per-call state; everything that must persist goes through the two preference stores.
 * The HttpURLConnection calls block, and Android throws NetworkOnMainThreadException for them on
 * the main thread, so only deauthAsync and finishConnection are safe to call from UI code. Those
 * two start their own threads.
 */
object SmashrunClient {  // singleton

    /**
     * Text looked for in the upload response and in IOException messages. When it appears in an
     * exception, the failure is treated as a refusal by the server and not as a network fault, so
     * the retry counter is left alone.
     */
    private val nonOkMarker: CharSequence = "non-OK"

    /**
     * Used only to print timestamps in log messages. It is passed raw millisecond Longs, which
     * works because DateFormat.format(Object) accepts any Number as epoch milliseconds.
     */
    private var dateFormat: DateFormat = DateFormat.getDateTimeInstance(
        DateFormat.SHORT,
        DateFormat.SHORT,
        Locale.ENGLISH
    )

    /**
     * Sends an HTTP DELETE for the stored access token and logs the outcome. Every Exception is
     * caught and logged, so the stored token is not cleared whatever the server answers.
     */
    private fun deleteAuthorization(context: Context) {

        val prefs = Utilities.getCredentialPreferences(context)

        // Get Smashrun k
        val smashrunK: String? = prefs.getString(context.getString(R.string.smashrun_k), null)

        // Get Smashrun token
        val smashrunToken =
            prefs.getString(context.getString(R.string.smashrun_token), null)

        try {
            val url = " https://api.smashrun.com/v1/auth/$smashrunToken"
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 4000
            connection.readTimeout = 5000
            connection.useCaches = false
            connection.requestMethod = "DELETE"
            connection.connect()

            val responseCode = connection.responseCode
            // For status 400 and above, HttpURLConnection puts the body on errorStream, and
            // reading inputStream would throw instead. The error body is read in full so it can be
            // logged.
            if (responseCode >= 400) {

                val isReader = InputStreamReader(connection.errorStream)
                val reader = BufferedReader(isReader)
                val sb = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    sb.append(line)
                }
                reader.close()
                isReader.close()
                Utilities.logMessage(context, "delete smashrun error response: $responseCode - $sb")
            } else {
                // Only the first line of a success body is read, because it is used just for a
                // debug log.
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                var line: String?
                line = reader.readLine()
                reader.close()
                Utilities.logDebug(context, "delete smashrun response: $line")

                val resultInfo = connection.responseMessage

                // Any status below 400 other than exactly 200 lands here; for example, 204 is
                // logged as a wrong result even though no error stream was used.
                if (responseCode == 200) {
                    Utilities.logMessage(
                        context,
                        "Smashrun delete request result is ok: $resultInfo"
                    )
                } else {
                    Utilities.logMessage(context, "Smashrun delete request result is wrong")
                }
            }
        } catch (e: Exception) {
            // Network and parse failures end here and are only logged; the caller in deauthAsync
            // gets no result.
            Utilities.logMessage(context, "error with Smashrun delete request: $e")
        }

    }

    @JvmStatic
    fun startAuthorization(activity: Activity) {
        launchAuthorizationBrowser(activity)
    }

    /**
     * Returns null when no token has been saved. Callers such as uploadActivity treat null as not
     * connected, and syncWeightsIfConnected also rejects a blank token.
     */
    @JvmStatic
    fun getToken(context: Context): String? {
        val prefs = Utilities.getCredentialPreferences(context)
        return prefs.getString(context.getString(R.string.smashrun_token), null)
    }

    /**
     * Chooses how to show the login page. A package reported by Utilities.getCustomTabsPackage
     * gets a Custom Tab. Without one, a plain ACTION_VIEW intent is tried, and if no app can
     * handle even that, a dialog is shown instead.
     */
    private fun launchAuthorizationBrowser(activity: Activity) {
        val customTabsIntent = CustomTabsIntent.Builder().build()
        val customTabsPackage = Utilities.getCustomTabsPackage(activity)
        if (customTabsPackage == null) {
            try {
                // Asks for an authorization code with read and write access to activities. The
                // redirect URI sends the browser back to the app's own scheme with the code.
                val browserIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(
                        "https://secure.smashrun.com/oauth2/authenticate?response_type=code" +
                                "&client_id=YOUR_SMASHRUN_CLIENT_ID" +
                                "&redirect_uri=nl.tornebex.healthsync://smashrun" +
                                "&scope=read_activity write_activity"
                    )
                )

                // Open the authorization page in a new task that is not kept in the history.
                val flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
                browserIntent.flags = flags
                activity.startActivity(browserIntent)

            } catch (e: ActivityNotFoundException) {
                val builder = AlertDialog.Builder(
                    activity, R.style.AlertDialogMaterialStyle
                )
                builder.setIcon(R.mipmap.ic_launcher)
                builder.setTitle(activity.getString(R.string.problem_webbrowser_missing_title))
                builder.setMessage(activity.getString(R.string.problem_webbrowser_missing_explanation))
                // The listener gets a DialogInterface, so it is cast to AlertDialog before
                // Utilities.closeDialog is called.
                builder.setPositiveButton(activity.getString(R.string.ok_button_text)) { dialog, _ ->
                    Utilities.closeDialog(
                        activity, dialog as AlertDialog
                    )
                }
                builder.show()
            }
            // Ends the fallback path so the Custom Tabs launch below does not also run.
            return
        }

        // Setting the package makes the intent resolve to the chosen Custom Tabs provider
        // directly.
        customTabsIntent.intent.setPackage(customTabsPackage)
        // Same flags as for the browser intent above.
        val flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
        customTabsIntent.intent.addFlags(flags)

        customTabsIntent.launchUrl(
            activity,
            Uri.parse(
                "https://secure.smashrun.com/oauth2/authenticate?response_type=code" +
                        "&client_id=YOUR_SMASHRUN_CLIENT_ID" +
                        "&redirect_uri=nl.tornebex.healthsync://smashrun" +
                        "&scope=read_activity write_activity"
            )
        )
    }

    /**
     * Downloads the key that is later sent as client_secret and stores it under smashrun_k.
     * Returns true only for a 202 Accepted reply with a non-empty body. A 404, any other status,
     * an empty body or an exception returns false and leaves the key already stored in place.
     */
    private fun fetchSmashrunKey(context: Context): Boolean {
        val prefs = Utilities.getCredentialPreferences(context)
        val prefsEditor = prefs.edit()

        Utilities.logMessage(context, "invoke smashrun k")

        try {
            val url = "https://server.example/smashrun-k"
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.doInput = true
            connection.doOutput = false
            connection.useCaches = false
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.requestMethod = "GET"
            connection.setRequestProperty("Content-Type", "text/plain")
            connection.setRequestProperty("Authorization", "YOUR_SERVER_AUTHORIZATION")
            connection.connect()
            // The loop body runs once: every branch either returns or reaches the break below.
            while (true) {
                val responseCode = connection.responseCode
                // Only 202 counts as success here; a plain 200 OK falls to the last branch and
                // returns false.
                if (responseCode == HttpURLConnection.HTTP_ACCEPTED) {
                    val isReader = InputStreamReader(
                        connection.inputStream
                    )
                    val reader = BufferedReader(isReader)
                    val sb = StringBuilder()
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        sb.append(line)
                    }
                    reader.close()
                    isReader.close()
                    Utilities.logMessage(
                        context,
                        "httpresult is ok for Smashrun first usage request"
                    )
                    val smashrunKey = sb.toString()
                    // An empty body is rejected before anything is written, so an earlier key is
                    // not overwritten with an empty string.
                    if (smashrunKey.isEmpty()) {
                        return false
                    }

                    // save Smashrun key
                    prefsEditor.putString(
                        context.getString(R.string.smashrun_k),
                        smashrunKey
                    )
                    // apply() updates the in-memory preferences at once and writes to disk later.
                    // exchangeCodeForToken, which runs right after this in finishConnection,
                    // therefore already reads the new key.
                    prefsEditor.apply()

                } else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    Utilities.logMessage(
                        context,
                        "httpresult says no for Smashrun first use: $responseCode"
                    )
                    return false
                } else {
                    Utilities.logMessage(
                        context,
                        "httpresult not ok for Smashrun first use: $responseCode"
                    )
                    return false
                }
                break
            }
            // Reached only through the break after a 202 with a saved key.
            return true
        } catch (e: Exception) {
            Utilities.logMessage(context, "get Smashrun first use failed: $e")
            return false
        }
    }

    /**
     * Starts deleteAuthorization on a new thread and returns at once without waiting. A per-thread
     * handler is installed so that any Throwable escaping the thread is logged by onDeauthError
     * instead of reaching the default handler, which on Android ends the process.
     */
    @JvmStatic
    fun deauthAsync(context: Context) {
        val deleteThread: Thread = object : Thread() {
            override fun run() {
                deleteAuthorization(context)
            }
        }
        deleteThread.uncaughtExceptionHandler =
            Thread.UncaughtExceptionHandler { t: Thread, e: Throwable ->
                onDeauthError(
                    context,
                    t,
                    e
                )
            }
        deleteThread.start()
    }

    /**
     * Logs the full stack trace of whatever escaped the deauthorization thread.
     */
    private fun onDeauthError(context: Context, t: Thread, e: Throwable) {
        Utilities.logMessage(
            context,
            "exception while sending Smashrun deauth message: " + Utilities.getStackTraceText(
                e
            )
        )
    }

    /**
     * Exchanges a refresh token for a new token pair at the OAuth token endpoint and saves the
     * pair with its absolute expiry time. Returns true only when the final status is 200. A 4xx or
     * 5xx reply already throws while the body is read, so it ends in the catch and returns false.
     */
    private fun refreshTokenRequest(
        context: Context,
        smashrunRefreshToken: String,
        isSyncTest: Boolean
    ): Boolean {

        val prefs = Utilities.getCredentialPreferences(context)
        val prefsEditor = prefs.edit()

        // Get Smashrun key
        val smashrunK = prefs.getString(context.getString(R.string.smashrun_k), null)

        try {
            val url = URL("https://secure.smashrun.com/oauth2/token")
            val connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connectTimeout = 4000
            connection.readTimeout = 5000
            connection.useCaches = false
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            // The form body is written to outputStream after connect(); the request completes when
            // inputStream is read below.
            connection.connect()

            // Request new tokens with the refresh token
            val builder = Uri.Builder()
                .appendQueryParameter("client_id", "YOUR_SMASHRUN_CLIENT_ID")
                .appendQueryParameter("grant_type", "refresh_token")
                .appendQueryParameter("refresh_token", smashrunRefreshToken)
                .appendQueryParameter("client_secret", smashrunK)

            // encodedQuery yields the parameters as name=value pairs joined by & with no leading
            // question mark. That is exactly the application/x-www-form-urlencoded body that the
            // Content-Type header announces.
            val query = builder.build().encodedQuery

            val os = OutputStreamWriter(connection.outputStream)
            os.write(query)
            os.close()

            // Get new token
            val reader = BufferedReader(InputStreamReader(connection.inputStream))
            var line: String?
            line = reader.readLine()
            reader.close()

            // Process token
            if (line != null) {
                // A first line of 10 characters or fewer is not parsed, and nothing is saved. The
                // status check below can still return true in that case.
                if (line.length > 10) {
                    val jsonResponse = JSONObject(line)
                    // getString and getLong throw JSONException when a field is missing. The catch
                    // then returns false before commit, so no partial token set is stored.
                    val token = jsonResponse.getString("access_token")
                    val refreshToken = jsonResponse.getString("refresh_token")
                    // expires_in comes in seconds and is turned into milliseconds. Example: 3600
                    // becomes 3,600,000 ms; if the clock reads 1,000,000 ms, the stored end time
                    // is 4,600,000 ms.
                    val expiresInDuration = jsonResponse.getLong("expires_in") * 1000
                    val expiryDate = Calendar.getInstance()
                    val tokenEndTime = expiryDate.timeInMillis + expiresInDuration
                    Utilities.logDebug(
                        context, "Smashrun new token end time: " + dateFormat.format(
                            tokenEndTime
                        ) + " token duration: " + expiresInDuration
                    )
                    prefsEditor.putLong(
                        context.getString(R.string.smashrun_token_refresh_time), tokenEndTime
                    )
                    prefsEditor.putString(context.getString(R.string.smashrun_token), token)
                    prefsEditor.putString(
                        context.getString(R.string.smashrun_refresh_token),
                        refreshToken
                    )
                    // commit() writes to disk before returning. Once this method returns true,
                    // getToken and getTokenRefreshTime already see the new values.
                    prefsEditor.commit()
                }
            }

            // Get response
            val responseCode = connection.responseCode
            val resultInfo = connection.responseMessage
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Utilities.logMessage(
                    context,
                    "Smashrun refresh token request result is ok: $resultInfo"
                )
            } else {
                Utilities.logMessage(context, "Smashrun refresh token request result is wrong")
                return false
            }
            return true
        } catch (e: Exception) {
            Utilities.logMessage(context, "error with Smashrun refresh token request: $e")
            return false
        }

    }

    /**
     * Performs the authorization-code grant, which works like refreshTokenRequest. It returns
     * nothing, though, and reports the outcome only through the smashrun_connection_error flag in
     * the default preferences. The flag is false after a 200 and true after any other status or an
     * exception.
     */
    private fun exchangeCodeForToken(context: Context, code: String) {

        // Two stores are used: tokens go to the credential preferences, while the connection error
        // flag goes to the default shared preferences that the upload methods also use.
        val connectionPrefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit()

        val prefs = Utilities.getCredentialPreferences(context)
        val prefsEditor = prefs.edit()

        // Get Smashrun k
        val smashrunK = prefs.getString(context.getString(R.string.smashrun_k), null)

        try {
            val url = URL("https://secure.smashrun.com/oauth2/token")
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.doInput = true
            connection.useCaches = false
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.connect()
            val builder = Uri.Builder()
                .appendQueryParameter("client_id", "YOUR_SMASHRUN_CLIENT_ID")
                .appendQueryParameter("grant_type", "authorization_code")
                .appendQueryParameter("code", code)
                .appendQueryParameter("client_secret", smashrunK)
            val query = builder.build().encodedQuery
            val os = OutputStreamWriter(connection.outputStream)
            os.write(query)
            os.close()
            // A 4xx or 5xx reply throws here, so an invalid or reused code ends in the catch below
            // and sets the error flag.
            val reader = BufferedReader(InputStreamReader(connection.inputStream))
            var line: String?
            line = reader.readLine()
            reader.close()
            // the response holds the tokens, so only its length is logged
            Utilities.logDebug(context, "Smashrun token response length: ${line?.length}")
            if (line != null) {
                if (line.length > 10) {
                    val jsonResponse = JSONObject(line)
                    val token = jsonResponse.getString("access_token")
                    val refreshToken = jsonResponse.getString("refresh_token")
                    val expiresInDuration = jsonResponse.getLong("expires_in") * 1000

                    val expiryDate = Calendar.getInstance()
                    // Absolute expiry in epoch milliseconds: the current time plus expires_in
                    // times 1000.
                    val tokenEndTime = expiryDate.timeInMillis + expiresInDuration

                    // Save the token end time, the refresh token and the access token
                    prefsEditor.putLong(
                        context.getString(R.string.smashrun_token_refresh_time), tokenEndTime
                    )
                    prefsEditor.putString(
                        context.getString(R.string.smashrun_refresh_token), refreshToken
                    )
                    prefsEditor.putString(context.getString(R.string.smashrun_token), token)
                    // Saved synchronously, because finishConnection calls getToken right after
                    // this method returns.
                    prefsEditor.commit()
                }
            }
            val responseCode = connection.responseCode
            val resultInfo = connection.responseMessage
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Utilities.logMessage(context, "Smashrun token request result is ok: $resultInfo")
                connectionPrefsEditor.putBoolean(
                    context.getString(R.string.smashrun_connection_error), false
                )
                connectionPrefsEditor.apply()
            } else {
                Utilities.logMessage(context, "Smashrun token request result is wrong")
                connectionPrefsEditor.putBoolean(
                    context.getString(R.string.smashrun_connection_error), true
                )
                connectionPrefsEditor.apply()
            }
        } catch (e: Exception) {
            Utilities.logMessage(context, "Smashrun error with token request: $e")
            connectionPrefsEditor.putBoolean(
                context.getString(R.string.smashrun_connection_error), true
            )
            connectionPrefsEditor.apply()
        }
    }

    /**
     * Completes the connection on a background thread, in an order that matters. The key must be
     * stored before the exchange, which sends it as client_secret. The exchange must finish before
     * fetchUserInfo, which reads the new token through getToken. The Boolean from fetchSmashrunKey
     * is not checked, so the exchange runs with whatever key is stored.
     */
    @JvmStatic
    fun finishConnection(
        context: Context, code: String
    ) {

        // The user name is kept in the default shared preferences, not in the credential store.
        val connectionPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val connectThread: Thread = object : Thread() {
            override fun run() {

                // Fetch the Smashrun key, then exchange the code for the tokens
                fetchSmashrunKey(context)
                exchangeCodeForToken(context, code)

                // Use bearer token to get user id
                val userInfoJson = fetchUserInfo(context, getToken(context))
                // fetchUserInfo returns null on any failure; the stored user id is then left as it
                // was.
                if (userInfoJson != null) {
                    // optString returns an empty string when userName is missing, so an empty id
                    // can be stored.
                    val userId = userInfoJson.optString("userName", "")

                    // save user id
                    val prefsEditor = connectionPrefs.edit()
                    prefsEditor.putString(context.getString(R.string.smashrun_user_id), userId)
                    prefsEditor.commit()
                }

                // Inform listeners that settings changed
                val intent = Intent()
                intent.action = "nl.tornebex.healthsync.SMASHRUNCONNECTIONSETTINGSUPDATE"
                intent.setPackage(context.packageName)
                context.sendBroadcast(intent)
            }
        }
        connectThread.uncaughtExceptionHandler =
            Thread.UncaughtExceptionHandler { t: Thread, e: Throwable ->
                onConnectError(
                    context,
                    t,
                    e
                )
            }
        connectThread.start()
    }

    /**
     * Logs the stack trace of anything that escapes the connection thread instead of letting it
     * end the process.
     */
    private fun onConnectError(context: Context, t: Thread, e: Throwable) {
        Utilities.logMessage(
            context,
            "exception while sending Smashrun token message: " + Utilities.getStackTraceText(
                e
            )
        )
    }

    /**
     * Walks parallel arrays of exercises. Index i describes one exercise in every array, so each
     * array needs at least exerciseTotal entries. Exercises with the accepted code are turned into
     * FIT files and uploaded. Returns the latest end time among them, or 0 if any upload failed.
     * It also returns 0 when no exercise matched.
     */
    @JvmStatic
    fun syncSamsungExercises(
        context: Context,
        isSyncTest: Boolean,
        smToken: String,

        // exercise base data
        exerciseTotal: Int,
        startTime: LongArray,
        endTime: LongArray,
        exerciseType: IntArray,
        count: IntArray,
        countType: IntArray,
        duration: LongArray,

        // exercise detailed data
        minHR: IntArray,
        meanHR: IntArray,
        maxHR: IntArray,
        calorie: FloatArray,
        distance: FloatArray,
        meanSpeed: FloatArray,
        maxSpeed: FloatArray,
        meanCadence: FloatArray,
        maxCadence: FloatArray,
        meanRPM: FloatArray,
        liveDataListArray: Array<List<LiveData>>,
        locationDataListArray: Array<List<LocationData>>

    ): Long {

        val connectionPrefs = PreferenceManager.getDefaultSharedPreferences(context)

        var latestSuccessfulEndTime: Long = 0
        var errorFound = false
        for (i in 0 until exerciseTotal) {

            val exerciseCode = exerciseType[i]
            // only this Samsung Health exercise type is sent to Smashrun
            if (exerciseCode == 1002) {
                // Any exception while mapping, building or uploading one exercise marks the whole
                // batch as failed, and the loop goes on with the remaining exercises.
                try {

                    // The sub sport depends on the count value and on whether location points
                    // exist, and it may be null. The log lines below handle both cases.
                    val sport = FitExporter.sportFromCode(context, exerciseCode)
                    val subSport = FitExporter.subSportFromCode(
                        context, exerciseCode, count[i],
                        !locationDataListArray[i].isEmpty()  // location data present
                    )

                    if (subSport != null) {
                        Utilities.logDebug(
                            context,
                            "exercise " + exerciseCode + " is mapped to FIT sport: " + sport.name + " sub sport: " + subSport.name
                        )
                    } else {
                        Utilities.logDebug(
                            context,
                            "exercise " + exerciseCode + " is mapped to FIT sport: " + sport.name
                        )
                    }

                    // The temporary FIT file is cleared before each exercise is written.
                    FitExporter.deleteTempFile(context)
                    // The duration is passed for both duration parameters, and zeros fill the four
                    // numeric parameters that have no source in these arrays.
                    val fitFile = FitExporter.createActivityFit(
                        context,
                        startTime.get(i),
                        endTime.get(i),
                        sport,
                        subSport,
                        null,
                        "samsung_health",
                        count.get(i),
                        countType.get(i),
                        duration.get(i),
                        duration.get(i),
                        minHR.get(i),
                        meanHR.get(i),
                        maxHR.get(i),
                        calorie.get(i),
                        distance.get(i),
                        meanSpeed.get(i),
                        maxSpeed.get(i),
                        meanCadence.get(i),
                        maxCadence.get(i),
                        0f,
                        0f,
                        0f,
                        0f,
                        liveDataListArray.get(i),
                        locationDataListArray.get(i)
                    )

                    // uploadFitFile returns null for a missing file, a response containing the
                    // non-OK marker, or any exception.
                    val smResponse: String? =
                        this.uploadFitFile(context, smToken, fitFile, sport, subSport)
                    if (smResponse == null) {
                        errorFound = true
                    }
                    // Example: end times 100, 300 and 200 all uploaded give 300. If the second one
                    // fails, errorFound stays true, the third end time is not taken, and the
                    // method returns 0.
                    if (!errorFound && endTime.get(i) > latestSuccessfulEndTime) {
                        latestSuccessfulEndTime = endTime.get(i)
                    }
                } catch (e: Exception) {
                    errorFound = true
                    Utilities.logMessage(context, "exception with SH to Sm activity: " + Utilities.getStackTraceText(e))
                }
            }
        }

        // errorFound stays set once any upload has failed, so a failure on any of them returns 0
        // and the returned end time never moves past an exercise that was not sent.
        if (errorFound) {
            return 0
        }
        return latestSuccessfulEndTime
    }

    /**
     * Passes the current time as the last resync time, so the 24-hour check in syncWeightEntries
     * never holds back historic entries and every entry is uploaded.
     */
    fun syncWeights(context: Context, token: String?, bodyCompositionDataList: List<BodyComposition>?) {
        syncWeightEntries(context, token, bodyCompositionDataList, false, System.currentTimeMillis())
    }

    /**
     * Decides entry by entry whether a weight goes to Smashrun, using the historic sync end time
     * from Utilities. Results of uploadWeight are ignored, so a failed entry is not retried here.
     */
    fun syncWeightEntries(
        context: Context,
        token: String?,
        bodyCompositionDataList: List<BodyComposition>?,
        foregroundSyncWeightOnly: Boolean,
        lastWeightResyncTime: Long
    ) {
        // A null or empty list does nothing.
        if (bodyCompositionDataList != null) if (bodyCompositionDataList.isEmpty() == false) {
            for (i in bodyCompositionDataList.indices) {
                // Example with historic end time H: an entry at H+1 is skipped when
                // foregroundSyncWeightOnly is true. An entry at H-1 is skipped when the last
                // resync was 25 hours ago. An entry at exactly H with the flag false passes both
                // tests and is uploaded.
                val comp = bodyCompositionDataList[i]

                // Do not sync weights that are not historic if this is a historic-only sync
                if (foregroundSyncWeightOnly && comp.timestamp > Utilities.getHistoricSyncEndTime()) {
                    Utilities.logMessage(
                        context,
                        "Sm don't sync weight with start time " + dateFormat.format(comp.timestamp) + " because only hist sync"
                    )
                } else if (comp.timestamp < Utilities.getHistoricSyncEndTime() && lastWeightResyncTime < System.currentTimeMillis() - (24 * 60 * 60 * 1000)) {
                    // Do not sync historic weight values if there was no resync in the last 24 hours
                    Utilities.logMessage(
                        context,
                        "Sm don't sync weight with start time " + dateFormat.format(comp.timestamp) + " because no recent resync: " + dateFormat.format(
                            lastWeightResyncTime
                        )
                    )
                } else {
                    // Called with the same token for each entry; a null token still makes the
                    // request.
                    uploadWeight(
                        context,
                        token,
                        comp.timestamp,
                        comp.weight
                    )
                }
            }
        }
    }

    /**
     * Reads the stored token and syncs every entry, using the current time as the resync time. A
     * null or blank token skips the sync and logs why.
     */
    fun syncWeightsIfConnected(context: Context, bodyCompositionDataList: List<BodyComposition>?) {

        val smashrunToken = getToken(context)
        if (smashrunToken != null && smashrunToken.isNotBlank()) {
            this.syncWeightEntries(context, smashrunToken, bodyCompositionDataList, false, System.currentTimeMillis())
        } else {
            // just skip this sync because we have no connection
            Utilities.logMessage(context, "no weight to Smashrun, token undefined")
        }
    }


    /**
     * Posts a FIT file as a multipart upload and returns the response text, or null on any
     * failure. sport and subSport are not used in the body, which the suppression covers. The
     * retry counter goes back to 0 after each completed exchange. Failures raise it, and once it
     * was already above 5, the error flag is set as well.
     */
    @Suppress("UNUSED_PARAMETER")
    fun uploadFitFile(
        context: Context,
        token: String,
        fitFile: File?,
        sport: Sport,
        subSport: SubSport?
    ): String? {

        val connectionPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val connectionPrefsEditor = connectionPrefs.edit()

        // Returns before any preference is touched, so a missing file does not count toward the
        // retry limit.
        if (fitFile == null) {
            Utilities.logMessage(context, "Smashrun FIT file is null")
            return null
        }
        val url = "https://api.smashrun.com/v1/my/activities"
        try {
            val charset = "UTF-8"
            // finish() returns a pair whose second value is the response text handled below.
            val multipart = MultipartUploader(url, charset, token)
            multipart.addFilePart("file", fitFile)
            val smashrunResponse = multipart.finish()
            val resultText = smashrunResponse.second
            Utilities.logDebug(context, "Smashrun multipart response: $resultText")
            // Reset as soon as the server has answered, including answers rejected by the marker
            // check that follows.
            connectionPrefsEditor.putInt(
                context.getString(R.string.smashrun_connection_retry_count), 0
            )
            connectionPrefsEditor.commit()
            // A response containing the marker counts as a failed upload, though the retry count
            // has just been reset.
            if (resultText.contains(nonOkMarker))
                return null
            return resultText
        } catch (e: UnknownHostException) {
            // Caught before IOException, of which it is a subclass. Example: with the count at 6,
            // this failure sets the error flag and stores 7. The count keeps rising here even
            // after the flag is set.
            Utilities.logMessage(context, "multipart unknown host exception: $e")
            val connectionRetryCount = connectionPrefs.getInt(
                context.getString(R.string.smashrun_connection_retry_count), 0
            )
            if (connectionRetryCount > 5) {
                connectionPrefsEditor.putBoolean(
                    context.getString(R.string.smashrun_connection_error), true
                )
            }
            connectionPrefsEditor.putInt(
                context.getString(R.string.smashrun_connection_retry_count),
                connectionRetryCount + 1
            )
            connectionPrefsEditor.commit()
            return null
        } catch (e: IOException) {
            Utilities.logMessage(context, "multipart io exception: $e")
            val eText = e.toString()
            // A marked IOException means the server refused the file; it is logged only, with no
            // change to the counter or the error flag.
            if (eText.contains(nonOkMarker)) {
                Utilities.logMessage(context, "Smashrun multipart error: $eText")
            } else {
                val connectionRetryCount = connectionPrefs.getInt(
                    context.getString(R.string.smashrun_connection_retry_count), 0
                )
                Utilities.logMessage(context, "Smashrun io exception #error: $connectionRetryCount")
                if (connectionRetryCount > 5) {
                    connectionPrefsEditor.putBoolean(
                        context.getString(R.string.smashrun_connection_error), true
                    )
                }
                connectionPrefsEditor.putInt(
                    context.getString(R.string.smashrun_connection_retry_count),
                    connectionRetryCount + 1
                )
                connectionPrefsEditor.commit()
            }
            return null
        } catch (e: Exception) {
            // Any other exception follows the same counting as an unknown host.
            Utilities.logMessage(context, "multipart exception: $e")
            val connectionRetryCount = connectionPrefs.getInt(
                context.getString(R.string.smashrun_connection_retry_count), 0
            )
            if (connectionRetryCount > 5) {
                connectionPrefsEditor.putBoolean(
                    context.getString(R.string.smashrun_connection_error), true
                )
            }
            connectionPrefsEditor.putInt(
                context.getString(R.string.smashrun_connection_retry_count),
                connectionRetryCount + 1
            )
            connectionPrefsEditor.commit()
            return null
        }
    }

    /**
     * Returns null when no refresh token has been saved.
     */
    fun getRefreshToken(context: Context): String? {

        val prefs = Utilities.getCredentialPreferences(context)
        return prefs.getString(context.getString(R.string.smashrun_refresh_token), null)

    }

    /**
     * Epoch milliseconds at which the access token expires, or 0 when none has been saved.
     */
    fun getTokenRefreshTime(context: Context): Long {

        val prefs = Utilities.getCredentialPreferences(context)
        return prefs.getLong(context.getString(R.string.smashrun_token_refresh_time), 0)

    }

    /**
     * Reads the account info with the bearer token and returns it as JSON on a 200 reply, after
     * clearing the error flag and retry count. Any other outcome returns null. On an exception,
     * the count goes up by one while it is 5 or less. Above 5, the flag is set and the count stops
     * rising, so it stays at 6.
     */
    fun fetchUserInfo(
        context: Context,
        token: String?
    ): JSONObject? {

        val connectionPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val connectionPrefsEditor = connectionPrefs.edit()
        try {
            val url = "https://api.smashrun.com/v1/my/userinfo"

            val connection = URL(url).openConnection() as HttpURLConnection
            connection.useCaches = false
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.requestMethod = "GET"
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.connect()
            val responseCode = connection.responseCode
            // Error bodies come from errorStream; they are only logged and the method returns
            // null.
            if (responseCode >= 400) {
                val isReader = InputStreamReader(connection.errorStream)
                val reader = BufferedReader(isReader)
                val sb = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    sb.append(line)
                }
                reader.close()
                isReader.close()
                Utilities.logMessage(context, "user info smashrun error response: $sb")
            } else {
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val sb = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    sb.append(line)
                }
                reader.close()
                val resultInfo = connection.responseMessage
                if (responseCode == 200) {
                    Utilities.logMessage(
                        context, "Smashrun user request result is ok: $resultInfo"
                    )
                    Utilities.logDebug(context, "smashrun user query response: $sb")

                    // Reset error indications to zero
                    connectionPrefsEditor.putBoolean(
                        context.getString(R.string.smashrun_connection_error), false
                    )
                    connectionPrefsEditor.putInt(
                        context.getString(R.string.smashrun_connection_retry_count), 0
                    )
                    connectionPrefsEditor.commit()

                    // The counters are committed before parsing. A 200 body that is not valid JSON
                    // throws here and is counted as a failure in the generic catch.
                    return JSONObject(sb.toString())
                } else {
                    Utilities.logMessage(context, "Smashrun user request result is wrong")
                }
            }
        } catch (uhe: UnknownHostException) {
            // The three catch blocks differ only in their log text; each one follows the same
            // counter rule.
            Utilities.logMessage(context, "unknown host error with Smashrun user request: $uhe")
            val connectionRetryCount = connectionPrefs.getInt(
                context.getString(R.string.smashrun_connection_retry_count), 0
            )
            if (connectionRetryCount > 5) {
                connectionPrefsEditor.putBoolean(
                    context.getString(R.string.smashrun_connection_error), true
                )
                connectionPrefsEditor.commit()
            } else {
                connectionPrefsEditor.putInt(
                    context.getString(R.string.smashrun_connection_retry_count),
                    connectionRetryCount + 1
                )
                connectionPrefsEditor.commit()
            }
        } catch (ste: SocketTimeoutException) {
            Utilities.logMessage(context, "socket timeout error with Smashrun user request: $ste")
            val connectionRetryCount = connectionPrefs.getInt(
                context.getString(R.string.smashrun_connection_retry_count), 0
            )
            if (connectionRetryCount > 5) {
                connectionPrefsEditor.putBoolean(
                    context.getString(R.string.smashrun_connection_error), true
                )
                connectionPrefsEditor.commit()
            } else {
                connectionPrefsEditor.putInt(
                    context.getString(R.string.smashrun_connection_retry_count),
                    connectionRetryCount + 1
                )
                connectionPrefsEditor.commit()
            }
        } catch (e: Exception) {
            Utilities.logMessage(context, "error with Smashrun user request: $e")
            val connectionRetryCount = connectionPrefs.getInt(
                context.getString(R.string.smashrun_connection_retry_count), 0
            )
            if (connectionRetryCount > 5) {
                connectionPrefsEditor.putBoolean(
                    context.getString(R.string.smashrun_connection_error), true
                )
                connectionPrefsEditor.commit()
            } else {
                connectionPrefsEditor.putInt(
                    context.getString(R.string.smashrun_connection_retry_count),
                    connectionRetryCount + 1
                )
                connectionPrefsEditor.commit()
            }
        }
        // Reached for error statuses, non-200 success codes and every caught exception.
        return null
    }

    /**
     * Public entry to the refresh grant; true means a 200 reply with the tokens saved.
     */
    fun refreshToken(context: Context, refreshToken: String): Boolean {
        return refreshTokenRequest(context, refreshToken, false)
    }

    /**
     * Maps a session summary onto uploadRunningActivity. Without a stored token it returns 0 at
     * once. Min heart rate, count type and the cadence values are passed as 0 because the summary
     * does not provide them here.
     */
    fun uploadActivity(context: Context, activityData: SessionSummary): Long {
        // Get the token
        // if it is not found then return because it is no point to do more
        val smashrunToken = this.getToken(context)
        if (smashrunToken == null) return 0L

        return this.uploadRunningActivity(
            context, smashrunToken, activityData.sport, activityData.subSport,
            activityData.deviceName,
            activityData.startTime, activityData.endTime, activityData.lapCount,
            0,
            activityData.activeTime,
            0, // no min HR
            activityData.avgHeartRate, activityData.maxHeartRate,
            activityData.calories,
            activityData.distance, activityData.avgSpeed, activityData.maxSpeed,
            0f, 0f, 0f,  // no cadence info here
            activityData.liveData, activityData.locationData
        )
    }


    /**
     * Uploads only RUNNING sessions and returns an end time for the caller. Any other sport
     * returns endTimeMillis without contacting the server, so the session counts as handled.
     * Example: a running session of 29,999 ms is skipped but still returns its end time, while
     * 30,000 ms is uploaded. A failed upload returns 0.
     */
    fun uploadRunningActivity(
        context: Context, smashrunToken: String, sport: Sport, subSport: SubSport?, inputDeviceName: String?,
        startTimeMillis: Long, endTimeMillis: Long, count: Int, countType: Int, durationMillis: Long,
        minHeartRate: Int, meanHeartRate: Int, maxHeartRate: Int, calories: Float,
        distance: Float,
        meanSpeed: Float, maxSpeed: Float,
        meanCadence: Float, maxCadence: Float, meanRPM: Float,
        liveDataList: List<LiveData>?, gpsInfoList: List<LocationData>?
    ): Long {

        if (sport == Sport.RUNNING) {
            if (durationMillis < 30000) {
                Utilities.logDebug(
                    context,
                    "skip activity to smashrun: duration in milliseconds: $durationMillis"
                )
                return endTimeMillis
            }

            // The temporary FIT file is cleared before the new one is written.
            FitExporter.deleteTempFile(context)
            val newFitFile: File? =
                FitExporter.createActivityFit(
                    context, startTimeMillis, endTimeMillis,
                    sport, subSport, null, inputDeviceName, count, countType,
                    durationMillis, durationMillis, minHeartRate, meanHeartRate, maxHeartRate,
                    calories,
                    distance, meanSpeed, maxSpeed,
                    meanCadence, maxCadence, 0f, 0f, 0f, 0f,
                    liveDataList, gpsInfoList
                )

            // A null FIT file is passed on as is; uploadFitFile turns it into a null response, and
            // this method then returns 0.
            val smResponse: String? =
                this.uploadFitFile(context, smashrunToken, newFitFile, sport, subSport)
            if (smResponse == null) {
                return 0
            }
        }

        return endTimeMillis
    }

    /**
     * Posts one weight entry as JSON with a date and weightInKilograms. Returns true only on a 200
     * reply, which also clears the error flag and retry count. Failures use the same counter rule
     * as fetchUserInfo: the count rises while it is 5 or less, and above that the flag is set.
     */
    fun uploadWeight(context: Context, token: String?, dateTimeLong: Long, weightValue: Float): Boolean {

        val connectionPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val connectionPrefsEditor = connectionPrefs.edit()
        val jsonWeight = JSONObject()

        try {
            // measurement time as an ISO-8601 UTC string
            val measurementDate = Instant.ofEpochMilli(dateTimeLong).toString()
            Utilities.logDebug(context, "store weight to Smashrun with time: $measurementDate")
            jsonWeight.put("date", measurementDate)

            // The body weight in kilograms.
            jsonWeight.put("weightInKilograms", weightValue)

        } catch (jsone: JSONException) {
            // Only logged; the request below still sends whichever fields were put before the
            // failure.
            Utilities.logMessage(context, "error Smashrun weight: $jsone")
        }

        var result = false
        try {
            val url = "https://api.smashrun.com/v1/my/body/weight"

            val connection = URL(url).openConnection() as HttpURLConnection
            connection.useCaches = false
            connection.connectTimeout = 5000
            connection.doInput = true
            connection.doOutput = true
            connection.readTimeout = 5000
            connection.requestMethod = "POST"

            // The token is used as is; no refresh is attempted here.
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.connect()
            val os = OutputStreamWriter(connection.outputStream)
            os.write(jsonWeight.toString())
            os.close()
            val responseCode = connection.responseCode
            // Error bodies are read from errorStream and logged; result stays false.
            if (responseCode >= 400) {
                val isReader = InputStreamReader(connection.errorStream)
                val reader = BufferedReader(isReader)
                val sb = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    sb.append(line)
                }
                reader.close()
                isReader.close()
                Utilities.logMessage(context, "Smashrun store weight error response: $sb")
            } else {
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val sb = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    sb.append(line)
                }
                reader.close()
                val resultInfo = connection.responseMessage
                // Another status below 400 is logged as wrong and leaves result false without
                // touching the counters.
                if (responseCode == 200) {

                    Utilities.logMessage(
                        context, "Smashrun store weight result is ok: $resultInfo"
                    )
                    Utilities.logDebug(context, "Smashrun store weight response: $sb")
                    result = true

                    // Reset error indications to zero
                    connectionPrefsEditor.putBoolean(
                        context.getString(R.string.smashrun_connection_error), false
                    )
                    connectionPrefsEditor.putInt(
                        context.getString(R.string.smashrun_connection_retry_count), 0
                    )
                    connectionPrefsEditor.commit()
                } else {
                    Utilities.logMessage(context, "Smashrun store weight result is wrong")
                }
            }
        } catch (uhe: UnknownHostException) {
            // Same handling as in fetchUserInfo: the count rises up to 6, after which only the
            // error flag is set.
            Utilities.logMessage(context, "unknown host error with Smashrun store weight request: $uhe")
            val connectionRetryCount = connectionPrefs.getInt(
                context.getString(R.string.smashrun_connection_retry_count), 0
            )
            if (connectionRetryCount > 5) {
                connectionPrefsEditor.putBoolean(
                    context.getString(R.string.smashrun_connection_error), true
                )
                connectionPrefsEditor.commit()
            } else {
                connectionPrefsEditor.putInt(
                    context.getString(R.string.smashrun_connection_retry_count),
                    connectionRetryCount + 1
                )
                connectionPrefsEditor.commit()
            }
        } catch (ste: SocketTimeoutException) {
            Utilities.logMessage(context, "socket timeout error with Smashrun store weight request: $ste")
            val connectionRetryCount = connectionPrefs.getInt(
                context.getString(R.string.smashrun_connection_retry_count), 0
            )
            if (connectionRetryCount > 5) {
                connectionPrefsEditor.putBoolean(
                    context.getString(R.string.smashrun_connection_error), true
                )
                connectionPrefsEditor.commit()
            } else {
                connectionPrefsEditor.putInt(
                    context.getString(R.string.smashrun_connection_retry_count),
                    connectionRetryCount + 1
                )
                connectionPrefsEditor.commit()
            }
        } catch (e: Exception) {
            Utilities.logMessage(context, "error with Smashrun store weight request: $e")
            val connectionRetryCount = connectionPrefs.getInt(
                context.getString(R.string.smashrun_connection_retry_count), 0
            )
            if (connectionRetryCount > 5) {
                connectionPrefsEditor.putBoolean(
                    context.getString(R.string.smashrun_connection_error), true
                )
                connectionPrefsEditor.commit()
            } else {
                connectionPrefsEditor.putInt(
                    context.getString(R.string.smashrun_connection_retry_count),
                    connectionRetryCount + 1
                )
                connectionPrefsEditor.commit()
            }
        }

        // false for every path except a 200 reply.
        return result
    }


}
