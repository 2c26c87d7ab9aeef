/*
 * Connects the app to the TrainItAll service and pushes health data to it. Authorization opens the
 * provider's authorize page with a PKCE challenge and stores the verifier, so requestToken can
 * later exchange the returned code through a sync server; refreshToken renews the token pair the
 * same way. Access and refresh tokens live in Utilities.appPreferences, while token expiry, scope,
 * per-type last-sync times and a shared connection-error flag live in the default shared
 * preferences. Each JSON sync method checks that flag and the access token before posting with a
 * bearer token, and sets the flag on a 401 or an unexpected success code, so later syncs stop
 * until a token request succeeds again. History helpers split their data day by day through
 * recursion or a loop.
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
import app.health.BodyComposition
import app.health.RestingHeartRateData
import app.health.NutritionRecord
import app.health.SessionSummary
import app.health.SleepPeriod
import app.health.SourcedMeasurement
import app.health.StepRecord
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.text.DateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject
import nl.tornebex.healthsync.R

/**
 * A stateless singleton: apart from the formatter below, everything it remembers between calls is
 * kept in shared preferences, so the methods can be called from any component that has a Context.
 */
object ActivityWriter {

    /**
     * Short English date-time format used in log lines only; it is shared by every call on this
     * object.
     */
    private val dateTimeFormat: DateFormat =
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH)

    /**
     * Builds the authorize URL and hands it to a browser, preferring a custom tab when a browser
     * package is known. The state value carries either the stored firebase token, with an optional
     * prefix, or a freshly generated token. The verifier is saved before the browser opens, so it
     * is already stored when the code comes back.
     */
    private fun startAuthorization(activity: Activity) {
        val customTabsBuilder = CustomTabsIntent.Builder()
        val customTabsIntent = customTabsBuilder.build()
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val sharedPrefsEditor = sharedPrefs.edit()

        // Stays empty on every flavor except the one where BuildFlavor.isHMS is true; the prefix
        // is applied only to an existing firebase token further down.
        var headerCode = ""
        if (BuildFlavor.isHMS)
            headerCode = "H%20MS"
        // getString may return null even with a default, which is why the next check covers both
        // null and blank.
        var authtoken = sharedPrefs.getString(activity.getString(R.string.firebase_token), "")
        // With no usable firebase token, a token is built from a fixed prefix,
        // Utilities.randomToken() and the current time in milliseconds, then saved under
        // trainitall_auth_token; commit writes it synchronously before the browser is started.
        if (authtoken == null || authtoken.isBlank()) {
            // create a special token if not configured
            authtoken = "healthsync_" + Utilities.randomToken() + System.currentTimeMillis()
            sharedPrefsEditor.putString(
                activity.getString(R.string.trainitall_auth_token), authtoken)
            sharedPrefsEditor.commit()
            Utilities.log(activity, "special token created for trainitall auth due to missing firebase token")
        } else {
            // A generated token is sent without headerCode; only a stored firebase token gets the
            // prefix.
            authtoken = headerCode + authtoken
        }

        // PKCE verifier and challenge for the authorization request
        val verifier = PkceUtil.generateVerifier()
        // Only the challenge goes into the URL; the verifier stays on the device and is sent later
        // by requestToken together with the code.
        val challenge = PkceUtil.challenge(verifier)
        val method = PkceUtil.challengeMethod()

        // The redirect points at the sync server rather than at the app, and state carries
        // authtoken, so the server can associate the returned code with this device's token.
        val trainitallUrl = "https://trainitall.com/oauth/authorize?" +
                "response_type=code" +
                "&client_id=YOUR_TRAINITALL_CLIENT_ID" +
                "&redirect_uri=https%3A%2F%2Fsync-server.example%2Ftrainitall-auth" +
                "&scope=activities:write body:write sleep:write nutrition:write dailyWellness:write" +
                "&state=" + authtoken +
                "&code_challenge=" + challenge +
                "&code_challenge_method=" + method +
                "&prompt=login%20consent"

        // Each call overwrites the previous verifier, so only a code from the most recent
        // authorization can be exchanged successfully.
        sharedPrefsEditor.putString(activity.getString(R.string.trainitall_code_verifier), verifier)
        sharedPrefsEditor.commit()

        // Only the part before the state parameter is logged, which keeps the token, challenge and
        // method out of the log.
        Utilities.log(activity, "trainitall url: " + trainitallUrl.substringBefore("&state="))
        // A null package means no browser suitable for custom tabs was found; the code then falls
        // back to a plain ACTION_VIEW intent.
        val packageName = Utilities.getBrowserPackage(activity)
        if (packageName == null) {
            try {
                // open url in the browser
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(trainitallUrl))
                // NEW_TASK starts the browser in its own task and NO_HISTORY keeps that activity
                // off the back stack once the user leaves it.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                val builder = AlertDialog.Builder(activity, R.style.AlertDialogMaterialStyle)
                builder.setIcon(R.mipmap.ic_launcher)

                builder.setTitle(
                    activity.getString(
                        R.string.problem_webbrowser_missing_title
                    )
                )
                builder.setMessage(
                    activity.getString(
                        R.string.problem_webbrowser_missing_explanation
                    )
                )
                // The OK button delegates to handleBrowserMissing with the clicked dialog and
                // button index.
                builder.setPositiveButton(activity.getString(R.string.ok_button_text)) { dialogInterface, i ->
                    handleBrowserMissing(
                        activity,
                        dialogInterface,
                        i
                    )
                }
                builder.show()
            }
        } else {
            // The custom tab is pinned to the detected browser package and gets the same task
            // flags as the fallback intent.
            customTabsIntent.intent.setPackage(packageName)
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_HISTORY)
            customTabsIntent.launchUrl(activity, Uri.parse(trainitallUrl))
        }

    }

    /**
     * Click handler for the browser-missing dialog. The cast succeeds because the dialog came from
     * android.app.AlertDialog.Builder; the button index is not used.
     */
    private fun handleBrowserMissing(activity: Activity, dialogInterface: DialogInterface, i: Int) {
        // called by onclick
        dialogInterface as AlertDialog
        Utilities.handleBrowserMissing(activity, dialogInterface)
    }

    /**
     * Returns true when at least one data type has its sync switch on and a direction toward
     * TrainItAll. Every switch defaults to false, so with no stored preferences the result is
     * false.
     */
    fun isSyncEnabled(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val syncSteps = prefs.getBoolean(context.getString(R.string.sync_steps_phone), false)
        val syncActivity = prefs.getBoolean(context.getString(R.string.sync_exercise), false)
        val syncSleep = prefs.getBoolean(context.getString(R.string.sync_sleep), false)
        val syncWeight = prefs.getBoolean(context.getString(R.string.sync_weight), false)
        val syncHr = prefs.getBoolean(context.getString(R.string.sync_hr), false)
        val syncBloodPressure = prefs.getBoolean(
            context.getString(R.string.sync_blood_pressure),
            false
        )
        val syncBloodSugar = prefs.getBoolean(context.getString(R.string.sync_blood_sugar), false)
        val syncOxygenSaturation = prefs.getBoolean(
            context.getString(R.string.sync_oxygen_saturation),
            false
        )
        val syncRespiration = prefs.getBoolean(
            context.getString(R.string.sync_respiration),
            false
        )
        val syncWater = prefs.getBoolean(context.getString(R.string.sync_water), false)
        val syncNutrition = prefs.getBoolean(context.getString(R.string.sync_nutrition), false)

        // && binds tighter than ||, so each line pairs one switch with its direction check;
        // hasDirection is only consulted for switched-on types, and evaluation stops at the first
        // match. Example: only sleep switched on with a TrainItAll direction gives true after a
        // single hasDirection call.
        return syncSteps && SyncSettings.hasDirection(
            context,
            "steps_sync_direction", "TrainItAll"
        ) ||
                syncActivity && SyncSettings.hasDirection(
            context,
            "activities_sync_direction", "TrainItAll"
        ) ||
                syncSleep && SyncSettings.hasDirection(
                    context,
                    "sleep_sync_direction", "TrainItAll"
                ) ||
                syncWeight && SyncSettings.hasDirection(
                    context,
                    "weight_sync_direction", "TrainItAll"
                ) ||
                syncHr && SyncSettings.hasDirection(
                    context,
                    "heart_rate_sync_direction", "TrainItAll"
                ) ||
                syncBloodPressure && SyncSettings.hasDirection(
                    context,
                    "blood_pressure_sync_direction", "TrainItAll"
                ) ||
                syncBloodSugar && SyncSettings.hasDirection(
                    context,
                    "blood_sugar_sync_direction", "TrainItAll"
                ) ||
                syncOxygenSaturation && SyncSettings.hasDirection(
                    context,
                    "oxygen_saturation_sync_direction", "TrainItAll"
                ) ||
                syncWater && SyncSettings.hasDirection(
                    context,
                    "water_sync_direction", "TrainItAll"
                ) ||
                syncNutrition && SyncSettings.hasDirection(
                    context,
                    "nutrition_sync_direction", "TrainItAll"
                ) ||
                syncRespiration && SyncSettings.hasDirection(
                    context,
                    "respiration_sync_direction", "TrainItAll"
                )
    }

    /**
     * Returns true for any context.
     */
    fun isAvailable(context: Context): Boolean {
        return true
    }

    /**
     * Public entry point for the authorization flow; it only starts the browser step, and the
     * token exchange happens later in requestToken.
     */
    fun authorize(activity: Activity) {
        startAuthorization(activity)
    }

    /**
     * Renews the tokens through the sync server and returns true only when the HTTP status is 200.
     * Tokens from a reply are stored before the status is examined, and the connection-error flag
     * ends up false only on a 200.
     */
    fun refreshToken(context: Context): Boolean {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val sharedPrefsEditor = sharedPrefs.edit()
        // Two editors, because tokens go to Utilities.appPreferences while expiry, scope and the
        // error flag go to the default preferences.
        val sharedPrefsEditor2 = Utilities.appPreferences(context).edit()
        var result = false

        val refreshToken = getRefreshToken(context)
        // Without a refresh token no request is made: the error flag is set and false is returned,
        // so the user has to authorize again.
        if (refreshToken.isNullOrBlank()) {
            Utilities.log(context, "missing TrainItAll refresh token")
            sharedPrefsEditor.putBoolean(
                context.getString(R.string.trainitall_connection_error),
                true
            )
            sharedPrefsEditor.commit()
            return false
        }

        try {
            // Uri.Builder percent-encodes the refresh token, so reserved characters in it cannot
            // break the query string.
            val builder = Uri.Builder()
                .appendQueryParameter("refresh_token", refreshToken)
            val query = builder.build().encodedQuery
            val encodedUriString =
                "https://sync-server.example/trainitall-refresh-token/?$query"
            val encodedUrl = URL(encodedUriString)
            val connection: HttpURLConnection = encodedUrl.openConnection() as HttpURLConnection
            // Both connect and read time out after 5000 ms, so an unreachable server makes the
            // call fail within about ten seconds at most.
            val timeout = 5000
            connection.connectTimeout = timeout
            connection.readTimeout = timeout

            connection.doInput = true
            // The request is a POST with doOutput enabled, but no body is written; all parameters
            // travel in the query string.
            connection.doOutput = true
            connection.useCaches = false
            connection.requestMethod = "POST"
            connection.setRequestProperty(
                "Authorization",
                "YOUR_SERVER_AUTH_KEY"
            )
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

            connection.connect()

            // no data needs to be written to the output stream

            val reader = BufferedReader(InputStreamReader(connection.inputStream))
            // Only the first line of the reply is read, so the JSON is expected on a single line.
            // For an error status getInputStream throws an IOException, which lands in the catch
            // block below.
            val reply = reader.readLine()
            reader!!.close()
            Utilities.logInfo(context, "trainitall refresh token response length: ${reply?.length}")
            // Replies of ten characters or fewer are not parsed and nothing is stored; the result
            // then depends only on the status code.
            if (reply != null && reply.length > 10) {
                // parse reply
                val responseJsonObject = JSONObject(reply)
                val token = responseJsonObject.getString("access_token")
                val tStoken = responseJsonObject.getString("refresh_token")
                // expires_in is in seconds and is converted to milliseconds: 3600 becomes
                // 3,600,000 ms, so the end time is one hour from now.
                val expiresIn = responseJsonObject.getLong("expires_in") * 1000
                val tokenEndTime = System.currentTimeMillis() + expiresIn
                val scope = responseJsonObject.getString("scope")

                // store token in sharedpreferences (access and scope)
                sharedPrefsEditor2.putString(context.getString(R.string.trainitall_token), token)
                sharedPrefsEditor2.putString(
                    context.getString(R.string.trainitall_refresh_token),
                    tStoken
                )
                sharedPrefsEditor2.commit()

                // The expiry is kept as an absolute epoch time in milliseconds; getTokenEndTime
                // reads it back.
                sharedPrefsEditor.putLong(
                    context.getString(R.string.trainitall_token_end_time),
                    tokenEndTime
                )
                sharedPrefsEditor.putString(context.getString(R.string.trainitall_scope), scope)
                sharedPrefsEditor.commit()
            }

            // Reached only after the input stream has opened, so in practice this separates 200
            // from other 2xx or 3xx statuses such as 201 or 204.
            val resultCode = connection.responseCode
            val resultMsg = connection.responseMessage

            if (resultCode == HttpURLConnection.HTTP_OK)
            {
                Utilities.logInfo(context, "trainitall refresh token request result is ok: $resultMsg")
                sharedPrefsEditor.putBoolean(
                    context.getString(R.string.trainitall_connection_error),
                    false
                )
                sharedPrefsEditor.apply()
                // Only this branch makes the method return true.
                result = true
            } else {
                Utilities.log(context, "trainitall refresh token request result is wrong")
                sharedPrefsEditor.putBoolean(
                    context.getString(R.string.trainitall_connection_error),
                    true
                )
                sharedPrefsEditor.apply()
            }
        } catch (e: Exception) {
            Utilities.log(context, "trainitall error with refresh token request: $e")
            // Any exception, including a JSONException from a missing key, marks the connection as
            // failed and leaves result false; tokens committed before the failure stay stored.
            sharedPrefsEditor.putBoolean(
                context.getString(R.string.trainitall_connection_error),
                true
            )
            sharedPrefsEditor.apply()
        }
        return result
    }

    /**
     * Exchanges an authorization code and the stored verifier for tokens through the sync server.
     * It stores tokens, expiry and scope exactly as refreshToken does, reports nothing to the
     * caller, and ends with a broadcast on every outcome.
     */
    fun requestToken(context: Context, code: String) {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val sharedPrefsEditor = sharedPrefs.edit()
        val sharedPrefsEditor2 = Utilities.appPreferences(context).edit()

        try {
            // Defaults to an empty string when no verifier was stored; the log only records
            // whether one is present, never its value.
            val codeVerifier = sharedPrefs.getString(context.getString(R.string.trainitall_code_verifier), "")

            Utilities.log(context, "trainitall code received, verifier present: ${!codeVerifier.isNullOrEmpty()}")
            // The code is forwarded unchanged; Uri.Builder takes care of encoding it in the query.
            val corrected_code = code
            val builder = Uri.Builder()
                .appendQueryParameter("code", corrected_code)
                .appendQueryParameter("verifier", codeVerifier)
            val query = builder.build().encodedQuery
            val encodedUriString =
                "https://sync-server.example/trainitall-token/?$query"

            val encodedUrl = URL(encodedUriString)
            val connection: HttpURLConnection = encodedUrl.openConnection() as HttpURLConnection
            val timeout = 5000
            connection.connectTimeout = timeout
            connection.readTimeout = timeout

            connection.doInput = true
            connection.doOutput = true
            connection.useCaches = false
            connection.requestMethod = "POST"
            connection.setRequestProperty(
                "Authorization",
                "YOUR_SERVER_AUTH_KEY"
            )
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

            connection.connect()

            // no data needs to be written to the output stream

            val reader = BufferedReader(InputStreamReader(connection.inputStream))
            val reply = reader.readLine()
            reader!!.close()
            Utilities.logInfo(context, "trainitall token response length: ${reply?.length}")
            // Same parsing rule as refreshToken: a single-line reply longer than ten characters is
            // treated as the token JSON.
            if (reply != null && reply.length > 10) {
                // parse reply
                val responseJsonObject = JSONObject(reply)
                val token = responseJsonObject.getString("access_token")
                val tStoken = responseJsonObject.getString("refresh_token")
                val expiresIn = responseJsonObject.getLong("expires_in") * 1000
                val tokenEndTime = System.currentTimeMillis() + expiresIn
                val scope = responseJsonObject.getString("scope")

                // store token in sharedpreferences (access and scope)
                sharedPrefsEditor2.putString(context.getString(R.string.trainitall_token), token)
                sharedPrefsEditor2.putString(
                    context.getString(R.string.trainitall_refresh_token),
                    tStoken
                )
                sharedPrefsEditor2.commit()

                sharedPrefsEditor.putLong(
                    context.getString(R.string.trainitall_token_end_time),
                    tokenEndTime
                )
                sharedPrefsEditor.putString(context.getString(R.string.trainitall_scope), scope)
                sharedPrefsEditor.commit()
            }

            val result = connection.responseCode
            val resultMsg = connection.responseMessage

            // A 200 clears the connection-error flag, which the JSON sync methods check first;
            // until that happens they refuse to send anything.
            if (result == HttpURLConnection.HTTP_OK) {
                Utilities.logInfo(context, "trainitall token request result is ok: $resultMsg")
                sharedPrefsEditor.putBoolean(
                    context.getString(R.string.trainitall_connection_error),
                    false
                )
                sharedPrefsEditor.apply()
            } else {
                Utilities.log(context, "trainitall token request result is wrong")
                sharedPrefsEditor.putBoolean(
                    context.getString(R.string.trainitall_connection_error),
                    true
                )
                sharedPrefsEditor.apply()
            }

        } catch (e: Exception) {
            Utilities.log(context, "trainitall error with token request: $e")
            sharedPrefsEditor.putBoolean(
                context.getString(R.string.trainitall_connection_error),
                true
            )
            sharedPrefsEditor.apply()
        }

        // Sent after the try/catch, so listeners are notified whether the exchange succeeded,
        // failed or threw; setPackage limits delivery to this app.
        val updateIntent = Intent()
        updateIntent.action = "nl.tornebex.healthsync.TRAINITALLCONNECTIONSETTINGSUPDATE"
        updateIntent.setPackage(context.packageName)
        context.sendBroadcast(updateIntent)
    }


    // retrieves the trainitall authorization result stored on the sync server for the given token
    fun fetchAuthToken(context: Context, token: String): String? {
        // Returns the first line of a 200 reply body, or null for any other status or on an
        // exception. The token is inserted into the query as given, and only the connect timeout
        // is set.
        var testResult: String? = null
        try {
            val uriString =
                "https://sync-server.example/trainitall-auth-token/?token=$token"
            val res =
                URL(uriString)
            Utilities.log(context, "trainitall authorization retrieval started")
            val conn = res.openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.useCaches = false
            conn.requestMethod = "GET"
            conn.setRequestProperty(
                "Authorization",
                "YOUR_SERVER_AUTH_KEY_2"
            )
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

            // getResponseCode does not throw for error statuses, so 400 and above are handled here
            // by reading the error stream.
            val postResult = conn.responseCode
            // The whole error body is read line by line and joined without separators, for logging
            // only; the method then returns null.
            if (postResult >= 400) {
                val er = conn.errorStream
                val br = BufferedReader(InputStreamReader(er))
                val sb = StringBuilder()
                var line: String?
                // Read Server Response
                line = br.readLine()
                while (line != null) {
                    // Append server response in string
                    sb.append(line)
                    line = br.readLine()
                }
                br.close()
                er.close()
                Utilities.log(context, "error with trainitall code retrieval: $sb")
            } else if (postResult == 200) {
                // Only on exactly 200 is a result returned; other 2xx and 3xx statuses fall
                // through to the unexpected-result log.
                val stream = conn.inputStream
                val reader = BufferedReader(InputStreamReader(stream))
                val result = reader.readLine()
                reader.close()
                Utilities.log(context, "trainitall cloud auth response received")
                testResult = result
            } else {
                Utilities.log(
                    context,
                    "unexpected result: $postResult on trainitall auth code request"
                )
            }
        } catch (e: Exception) {
            // Network and I/O failures are logged and swallowed, so callers only ever see null.
            Utilities.log(context, "error with special trainitall auth code retrieval: $e")
        }
        return testResult
    }

    /**
     * Null when no token has been stored yet; callers treat null or blank as not connected.
     */
    fun getAccessToken(context: Context): String? {
        // TrainItAll Access Token
        return Utilities.appPreferences(context).getString(context.getString(R.string.trainitall_token), null)
    }

    /**
     * Null until requestToken or refreshToken has stored one; refreshToken stops right away when
     * this is null or blank.
     */
    fun getRefreshToken(context: Context): String? {
        // TrainItAll Refresh Token
        return Utilities.appPreferences(context).getString(
            context.getString(R.string.trainitall_refresh_token), null
        )
    }

    /**
     * Epoch milliseconds at which the access token expires, as computed from expires_in; 0 when no
     * token exchange has stored one.
     */
    fun getTokenEndTime(context: Context): Long {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        return sharedPrefs.getLong(
            context.getString(R.string.trainitall_token_end_time),
            0
        )
    }

    /**
     * Uploads one activity as a FIT file. With no source file, a FIT file is generated under a
     * name such as activity-<millis>.fit and uploaded; a null from FitExporter yields false
     * without any network call. syncActivity calls this method only for activities without a
     * source file.
     */
    fun uploadActivity(context: Context, activityData: SessionSummary): Boolean {
        if (activityData.gpxFile != null) {
            uploadFitFile(context, activityData.gpxFile!!, activityData.tag)
            return false
        } else {
            // create temporary fit file, then upload it
            Utilities.log(context, "act upload to trainitall with fit file produced by HS")
            val rawFile = "activity-" + System.currentTimeMillis() + ".fit"
            val actSummary: SessionSummary = activityData
            val fitFile = FitExporter.createFitFromActivity(context, actSummary, rawFile)
            if (fitFile != null)
                return uploadFitFile(context, fitFile, actSummary.tag)
            return false
        }
    }

    /**
     * Posts a FIT file as multipart data with the access token. It returns true only for HTTP 201
     * or 200. It does not look at the connection-error flag; it only sets the flag when the token
     * is missing.
     */
    fun uploadFitFile(context: Context, fitFile: File, tag: String?): Boolean {
        // upload the activity as a fit file
        val authToken = getAccessToken(context)
        if (authToken.isNullOrBlank()) {
            Utilities.log(context, "no trainitall token")
            // stop auth, this will require a new account connection
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
            val sharedPrefsEditor = sharedPrefs.edit()
            sharedPrefsEditor.putBoolean(
                context.getString(R.string.trainitall_connection_error),
                true
            )
            sharedPrefsEditor.commit()
            return false
        }

        Utilities.log(context, "trainitall token available")
        // Initialized to 400, so an exception before finish() leaves a status that makes the
        // method return false.
        var uploadStatus = HttpURLConnection.HTTP_BAD_REQUEST

        // form field value is limited to 100 chars
        var name = "activity-" + System.currentTimeMillis() + ".fit"
        // The generated name is "activity-" plus a 13-digit millisecond time plus ".fit", 26
        // characters, so take(100) leaves it unchanged.
        name = name.take(100)

        try {
            // upload
            val multipart =
                MultipartUploader(
                    "https://trainitall.com/api/external/v1/fit-files",
                    "UTF-8",
                    authToken,
                    false
                )
            // The name form field is sent only when the caller supplied a non-blank tag.
            if (!tag.isNullOrBlank())
                multipart.addFormField("name", name)
            multipart.addFilePart("file", fitFile)

            // finish() yields a pair of status code and response text; only the status decides the
            // return value.
            val res = multipart.finish()
            uploadStatus = res.first
            Utilities.log(context, "trainitall upload act status: $uploadStatus response: ${res.second}")
        } catch (e: Exception) {
            Utilities.log(context, "error with trainitall activity upload: $e")
        }

        return uploadStatus == HttpURLConnection.HTTP_CREATED || uploadStatus == HttpURLConnection.HTTP_OK
    }


    /**
     * Uploads one activity and returns its end time on success, or 0 when it was skipped or
     * failed, so a caller can treat a non-zero result as progress.
     */
    fun syncActivity(context: Context, activityData: SessionSummary): Long {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val histOnly =
            prefs.getBoolean(context.getString(R.string.pref_only_sync_historical_data_key), false)

        // With the historical-only preference on, activities that start after
        // Utilities.historicalCutoff() return 0 without any network call.
        if (histOnly && activityData.startTime > Utilities.historicalCutoff()) {
            return 0
        }

        var result = false
        val token = getAccessToken(context)
        // Only null is treated as missing here; a blank token reaches uploadFitFile, which rejects
        // it and sets the error flag.
        if (token != null) {
            if (activityData.gpxFile == null) {
                Utilities.log(context, "act upload to trainitall with fit file produced by HS, activity start: ${dateTimeFormat.format(activityData.startTime)}")
                result = uploadActivity(context, activityData)
            } else {
                Utilities.log(context, "act upload to trainitall with source fit file, activity start: ${dateTimeFormat.format(activityData.startTime)}")
                result = uploadFitFile(context, activityData.gpxFile!!, activityData.tag)
            }
        } else {
            Utilities.log(context, "error with trainitall act upload: no token")
        }

        // Example: a successful upload of an activity ending at time E returns E; any failure
        // returns 0.
        if (result) {
            return activityData.endTime
        }
        return 0
    }

    /**
     * Posts one day's step count, plus active energy when given, to the daily-wellness endpoint.
     * Returns true only for HTTP 200.
     */
    fun syncSteps(
        context: Context,
        timestamp: Long,
        steps: Int,
        caloriesKcal: Int = 0,
        zoneID: ZoneId = ZoneId.systemDefault()
    ): Boolean {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        // A flag that was never written counts as an error, because of the true default; nothing
        // is sent until a token request or refresh has stored false.
        if (sharedPrefs.getBoolean(
                context.getString(R.string.trainitall_connection_error),
                true
            )
        ) {
            Utilities.log(context, "no trainitall sync, connection error")
            return false
        }
        val sharedPrefsEditor = sharedPrefs.edit()

        val token = getAccessToken(context)
        // A missing token also sets the flag, so every later sync is blocked until the user
        // reconnects.
        if (token.isNullOrBlank()) {
            sharedPrefsEditor.putBoolean(
                context.getString(R.string.trainitall_connection_error),
                true
            )
            sharedPrefsEditor.commit()
            return false
        }

        // pass day
        val fullDate = Instant.ofEpochMilli(timestamp).atZone(zoneID)
        // The day is taken in the given zone. Example: 23:30 UTC falls on the next local day in a
        // UTC+2 zone, so the steps are booked on that next day.
        val day = fullDate.toLocalDate()
        val day2 = DateTimeFormatter.ISO_LOCAL_DATE.format(day)

        var result = false

        Utilities.log(context,  "write "+steps+" steps to trainitall with day: "+day2)
        val trainitallJsonObject = JSONObject()
        trainitallJsonObject.put("day", day2)
        trainitallJsonObject.put("steps", steps)
        // Energy is included only when positive, so a zero default does not overwrite a value
        // already stored for the day.
        if (caloriesKcal > 0) {
            trainitallJsonObject.put("activityEnergyKcal", caloriesKcal)
        }

        try {
            // https://trainitall.com/api/external/v1/daily-wellness
            val res =
                URL("https://trainitall.com/api/external/v1/daily-wellness")
            val conn: HttpURLConnection = res.openConnection() as HttpURLConnection
            val timeout = 5000
            conn.connectTimeout = timeout
            conn.readTimeout = timeout
            conn.doInput = true
            conn.doOutput = true
            conn.useCaches = false
            conn.requestMethod = "POST"
            // The bearer token goes in the Authorization header; the body is the JSON object
            // encoded as UTF-8.
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Content-Type", "application/json")

            conn.connect()

            val outputStream = conn.outputStream
            val json = trainitallJsonObject.toString()
            Utilities.log(context,  "trainitall write/update data: $json")
            outputStream.write(json.toByteArray(StandardCharsets.UTF_8))
            outputStream.close()

            val postResult = conn.responseCode
            // For 400 and above the error body is read for logging; only a 401 sets the
            // connection-error flag, so a 400 or 500 leaves later syncs allowed.
            if (postResult >= 400) {
                val er = conn.errorStream
                val br = BufferedReader(InputStreamReader(er))
                val sb = StringBuilder()
                var line: String?
                // Read Server Response
                line = br.readLine()
                while (line != null) {
                    // Append server response in string
                    sb.append(line)
                    line = br.readLine()
                }

                br.close()
                er.close()
                Utilities.log(context,  "trainitall error write/update response code: $postResult message: $sb")
                if (postResult == 401) {
                    // access problem. assume need to go through connection flow again
                    sharedPrefsEditor.putBoolean(
                        context.getString(R.string.trainitall_connection_error),
                        true
                    )
                    sharedPrefsEditor.commit()
                }

            } else {
                // Reached for statuses below 400; success is decided by the status code below, not
                // by the reply body.
                val stream = conn.inputStream
                val reader = BufferedReader(InputStreamReader(stream))
                val reply = reader.readLine()
                reader.close()
                Utilities.logInfo(context,  "trainitall write/update response: $reply")

                val resultCode = conn.responseCode
                val resMsg = conn.responseMessage

                if (resultCode == HttpURLConnection.HTTP_OK) {
                    Utilities.logInfo(context,  "trainitall write/update action is ok: $resMsg")
                    result = true
                } else {
                    // A non-200 success status, such as 201 or 204, is treated as a failure and
                    // blocks further syncs through the flag.
                    Utilities.log(context,  "trainitall write/update action is wrong, http resul: $resultCode")
                    sharedPrefsEditor.putBoolean(
                        context.getString(R.string.trainitall_connection_error),
                        true
                    )
                    sharedPrefsEditor.apply()
                }
            }
        } catch (e: Exception) {
            // Exceptions such as timeouts return false without touching the flag, so the next sync
            // tries again.
            Utilities.log(context,  "trainitall error with write/update action: $e")
        }

        return result
    }

    /**
     * Sums the steps of all records into one total and sends it for the day of timestamp. Example:
     * records of 1000, 2500 and 500 steps give 4000; an empty list sends 0 steps.
     */
    fun syncStepRecords(
        context: Context,
        timestamp: Long,
        data: List<StepRecord>,
        todaysCaloriesBurned: Int = 0 ,
        zoneID: ZoneId = ZoneId.systemDefault()
    ): Boolean {
        // sync latest step value (per day) to trainitall
        var steps = 0
        for(stepdata in data) {
            steps += stepdata.steps
        }
        return syncSteps(context, timestamp, steps, todaysCaloriesBurned, zoneID)
    }


    /**
     * Orders resting heart rate points by ascending timestamp; syncDailyRestingHr uses it to walk
     * the data day by day.
     */
    class TimestampComparator: Comparator<RestingHeartRateData> {
        override fun compare(dp1: RestingHeartRateData, dp2: RestingHeartRateData): Int {
            return compareValues(dp1.timestamp, dp2.timestamp)
        }
    }

    /**
     * Sends one sleep period to the sleep-days endpoint and returns its end time on HTTP 200, or 0
     * otherwise. The day is the local date of the end time, so a night from 23:00 to 07:00 is
     * booked on the morning's date.
     */
    private fun syncSleepPeriod(
        context: Context,
        data: SleepPeriod,
        zoneID: ZoneId = ZoneId.systemDefault()
    ): Long {
        // Stays 0 unless the upload succeeds; syncSleepPeriods keeps the largest returned value.
        var timestamp = 0L

        val start = Instant.ofEpochMilli(data.startTime)
        val end = Instant.ofEpochMilli(data.endTime)
        val offsetstart = start.atZone(zoneID)
        val offsetend = end.atZone(zoneID)

        val formatter =
            DateTimeFormatter.ISO_OFFSET_DATE_TIME

        val start2 = offsetstart.format(formatter)
        val end2 = offsetend.format(formatter)


        val day = offsetend.toLocalDate()
        val day2 = DateTimeFormatter.ISO_LOCAL_DATE.format(day)

        Utilities.log(context,  "storing sleep to trainitall with start: $start2 end: $end2 day: $day2")

        // Milliseconds are converted to whole seconds by integer division, so any remainder below
        // one second is dropped.
        val timeInBedSeconds = ((data.endTime - data.startTime) / 1000).toInt()
        var totalSleepTime: Int
        var remSeconds = 0
        var lightSeconds = 0
        var deepSeconds = 0
        var awakeSeconds = 0


        // Without stages, only the in-bed time and the start and end are sent, because every stage
        // total stays 0 and zero fields are omitted.
        if (!data.sleepStages.isNullOrEmpty()) {
            for (stage in data.sleepStages!!) {
                val stageLength = ((stage.endTime - stage.startTime) / 1000).toInt()
                // Any level other than rem, deep or awake, including an unknown one, counts as
                // light sleep.
                if (stage.level == "rem") {
                    remSeconds += stageLength
                } else {
                    if (stage.level == "deep") {
                        deepSeconds += stageLength
                    } else {
                        if (stage.level == "awake") {
                            awakeSeconds += stageLength
                        } else {
                            lightSeconds += stageLength
                        }
                    }
                }
            }

            // total sleep time without awake
            totalSleepTime = remSeconds + lightSeconds + deepSeconds
            // The stage totals are reconciled with the in-bed time so that sleep plus awake
            // matches it exactly.
            val total = totalSleepTime + awakeSeconds
            // Example: 28,800 s in bed with stages summing to 27,000 s adds 1,800 s to awake.
            if (total < timeInBedSeconds) {
                // phases too short: add the difference as awake time
                awakeSeconds += timeInBedSeconds - total
            } else {
                // phases too long: take the difference from the first phase that is long enough
                if (total > timeInBedSeconds) {
                    // Example: stages summing to 29,000 s against 28,800 s give a diff of 200;
                    // with 600 s awake, awake drops to 400. Otherwise light, then deep, is reduced
                    // if it exceeds the diff, and rem is reduced as the last resort.
                    val diff = total - timeInBedSeconds
                    if (awakeSeconds > diff)
                        awakeSeconds -= diff
                    else {
                        if (lightSeconds > diff)
                            lightSeconds -= diff
                        else {
                            if (deepSeconds > diff)
                                deepSeconds -= diff
                            else
                                remSeconds -= diff
                        }
                    }
                }
            }
            // Recomputed because the reconciliation may have reduced light, deep or rem sleep.
            totalSleepTime = remSeconds +lightSeconds+ deepSeconds
        } else {
            Utilities.log(context,  "trainitall: no sleep stages in sleep period")
            totalSleepTime = 0
        }

        val trainitallJsonObject = JSONObject()

        trainitallJsonObject.put("day", day2)
        trainitallJsonObject.put("sleepStartAt", start2)
        trainitallJsonObject.put("sleepEndAt", end2)
        trainitallJsonObject.put("timeInBedSeconds", timeInBedSeconds)
        // Zero-valued totals are left out of the JSON rather than sent as 0.
        if (totalSleepTime >0) {
            trainitallJsonObject.put("sleepSeconds", totalSleepTime)
        }
        if (lightSeconds >0) {
            trainitallJsonObject.put("lightSeconds", lightSeconds)
        }
        if (deepSeconds >0) {
            trainitallJsonObject.put("deepSeconds", deepSeconds)
        }
        if (remSeconds >0) {
            trainitallJsonObject.put("remSeconds", remSeconds)
        }
        if (awakeSeconds >0) {
            trainitallJsonObject.put("awakeSeconds", awakeSeconds)
        }
        // The connection and token checks come after the JSON is built; on either failure the
        // method returns 0.
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        if (sharedPrefs.getBoolean(
                context.getString(R.string.trainitall_connection_error),
                true
            )
        ) {
            Utilities.log(context, "no trainitall sync, connection error")
            return timestamp
        }
        val sharedPrefsEditor = sharedPrefs.edit()

        val token = getAccessToken(context)
        if (token.isNullOrBlank()) {
            sharedPrefsEditor.putBoolean(
                context.getString(R.string.trainitall_connection_error),
                true
            )
            sharedPrefsEditor.commit()
            return timestamp
        }

        try {
            // https://trainitall.com/api/external/v1/sleep-days
            val res =
                URL("https://trainitall.com/api/external/v1/sleep-days")
            val conn: HttpURLConnection = res.openConnection() as HttpURLConnection
            val timeout = 5000
            conn.connectTimeout = timeout
            conn.readTimeout = timeout
            conn.doInput = true
            conn.doOutput = true
            conn.useCaches = false
            conn.requestMethod = "POST"
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Content-Type", "application/json")

            conn.connect()

            val outputStream = conn.outputStream
            val json = trainitallJsonObject.toString()
            Utilities.log(context,  "trainitall write/update data: $json")
            outputStream.write(json.toByteArray(StandardCharsets.UTF_8))
            outputStream.close()

            val postResult = conn.responseCode
            if (postResult >= 400) {
                val er = conn.errorStream
                val br = BufferedReader(InputStreamReader(er))
                val sb = StringBuilder()
                var line: String?
                // Read Server Response
                line = br.readLine()
                while (line != null) {
                    // Append server response in string
                    sb.append(line)
                    line = br.readLine()
                }

                br.close()
                er.close()
                Utilities.log(context,  "trainitall error write/update response code: $postResult message: $sb")
                if (postResult == 401) {
                    // access problem. assume need to go through connection flow again
                    sharedPrefsEditor.putBoolean(
                        context.getString(R.string.trainitall_connection_error),
                        true
                    )
                    sharedPrefsEditor.commit()
                }

            } else {
                val stream = conn.inputStream
                val reader = BufferedReader(InputStreamReader(stream))
                val reply = reader.readLine()
                reader.close()
                Utilities.logInfo(context,  "trainitall write/update response: $reply")

                val resultCode = conn.responseCode
                val resMsg = conn.responseMessage

                if (resultCode == HttpURLConnection.HTTP_OK) {
                    Utilities.logInfo(context,  "trainitall write/update action is ok: $resMsg")
                    // Only a 200 reports the period as synced, by returning its end time.
                    timestamp = data.endTime
                } else {
                    Utilities.log(context,  "trainitall write/update action is wrong, http resul: $resultCode")
                    sharedPrefsEditor.putBoolean(
                        context.getString(R.string.trainitall_connection_error),
                        true
                    )
                    sharedPrefsEditor.apply()
                }
            }
        } catch (e: Exception) {
            Utilities.log(context,  "trainitall error with write/update action: $e")
        }

        return timestamp
    }

    /**
     * Sends each period in list order and returns the latest end time among the successful
     * uploads. Example: results of 100, 0 and 80 return 100; an empty list or all failures return
     * 0.
     */
    fun syncSleepPeriods(
        context: Context,
        data: List<SleepPeriod>,
        zoneID: ZoneId = ZoneId.systemDefault()
    ): Long {
        // iterate through all sleepperiods
        var maxSyncTime: Long = 0
        for (sleepPeriod in data) {
            val result = syncSleepPeriod(context, sleepPeriod, zoneID)
            if (result > maxSyncTime)
                maxSyncTime = result
        }
        return maxSyncTime
    }

    /**
     * Posts the day's water intake in millilitres to the daily-wellness endpoint. Returns true for
     * HTTP 200, and also when there is nothing to send.
     */
    fun syncWaterIntake(
        context: Context,
        timestamp: Long,
        value: Int,
        zoneID: ZoneId = ZoneId.systemDefault()
    ): Boolean {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        if (sharedPrefs.getBoolean(
                context.getString(R.string.trainitall_connection_error),
                true
            )
        ) {
            Utilities.log(context, "no trainitall sync, connection error")
            return false
        }
        val sharedPrefsEditor = sharedPrefs.edit()

        val token = getAccessToken(context)
        if (token.isNullOrBlank()) {
            sharedPrefsEditor.putBoolean(
                context.getString(R.string.trainitall_connection_error),
                true
            )
            sharedPrefsEditor.commit()
            return false
        }

        // pass day
        val fullDate = Instant.ofEpochMilli(timestamp).atZone(zoneID)
        val day = fullDate.toLocalDate()
        val day2 = DateTimeFormatter.ISO_LOCAL_DATE.format(day)

        // A zero or negative value counts as success without a request, but only after the flag
        // and token checks have passed.
        if (value<=0) {
            Utilities.log(context, "no trainitall water intake for day $day2")
            return true
        }

        var result = false

        Utilities.log(context,  "write "+value+" water intake to trainitall with day: "+day2)
        val trainitallJsonObject = JSONObject()
        trainitallJsonObject.put("day", day2)
        // Only day and waterMl are sent, so other daily-wellness fields for the day are not part
        // of this request.
        trainitallJsonObject.put("waterMl", value)

        try {
            val res =
                URL("https://trainitall.com/api/external/v1/daily-wellness")
            val conn: HttpURLConnection = res.openConnection() as HttpURLConnection
            val timeout = 5000
            conn.connectTimeout = timeout
            conn.readTimeout = timeout
            conn.doInput = true
            conn.doOutput = true
            conn.useCaches = false
            conn.requestMethod = "POST"
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Content-Type", "application/json")

            conn.connect()

            val outputStream = conn.outputStream
            val json = trainitallJsonObject.toString()
            Utilities.log(context,  "trainitall write/update data: $json")
            outputStream.write(json.toByteArray(StandardCharsets.UTF_8))
            outputStream.close()

            val postResult = conn.responseCode
            if (postResult >= 400) {
                val er = conn.errorStream
                val br = BufferedReader(InputStreamReader(er))
                val sb = StringBuilder()
                var line: String?
                // Read Server Response
                line = br.readLine()
                while (line != null) {
                    // Append server response in string
                    sb.append(line)
                    line = br.readLine()
                }

                br.close()
                er.close()
                Utilities.log(context,  "trainitall error write/update response code: $postResult message: $sb")
                if (postResult == 401) {
                    // access problem. assume need to go through connection flow again
                    sharedPrefsEditor.putBoolean(
                        context.getString(R.string.trainitall_connection_error),
                        true
                    )
                    sharedPrefsEditor.commit()
                }



            } else {
                val stream = conn.inputStream
                val reader = BufferedReader(InputStreamReader(stream))
                val reply = reader.readLine()
                reader.close()
                Utilities.logInfo(context,  "trainitall write/update response: $reply")

                val resultCode = conn.responseCode
                val resMsg = conn.responseMessage

                if (resultCode == HttpURLConnection.HTTP_OK) {
                    Utilities.logInfo(context,  "trainitall write/update action is ok: $resMsg")
                    result = true
                } else {
                    Utilities.log(context,  "trainitall write/update action is wrong, http resul: $resultCode")
                    sharedPrefsEditor.putBoolean(
                        context.getString(R.string.trainitall_connection_error),
                        true
                    )
                    sharedPrefsEditor.apply()
                }
            }
        } catch (e: Exception) {
            Utilities.log(context,  "trainitall error with write/update action: $e")
        }

        return result
    }

    /**
     * Sends one water total per day from fromTimestamp up to toTimestamp, recursing once per day.
     * The return value is the latest measurement time in the given data, or 0 for an empty list,
     * whatever the upload results.
     */
    fun syncWaterIntakeHistory(
        context: Context,
        fromTimestamp: Long,
        toTimestamp: Long,
        data: List<SourcedMeasurement>
    ): Long {
        // split day by day
        val newTimestamp = Utilities.nextDay(fromTimestamp)
        // Computed before the data is split, so each call reports the maximum of the list it
        // received.
        val maxTime = data.maxOfOrNull { it.timestamp } ?: 0L

        // get first day data
        val firstDay = data.filter { it.timestamp < newTimestamp }
        // Values are summed as doubles and truncated when sent: 250.7 + 300.6 = 551.3 ml is sent
        // as 551.
        val sum = firstDay.sumOf { it.value.toDouble() }
        // While the next day boundary lies before toTimestamp, this day is sent and the remaining
        // items are passed to the next call. Example: a range of three days leads to three calls.
        if (newTimestamp < toTimestamp) {
            // get rest (remaining days)
            val restDays = data.filter { it.timestamp >= newTimestamp }
            // The upload result is ignored; a failed day does not stop the days after it.
            syncWaterIntake(context, fromTimestamp, sum.toInt())
            syncWaterIntakeHistory(context, newTimestamp, toTimestamp, restDays)
            return maxTime
        }
        // single day
        syncWaterIntake(context, fromTimestamp, sum.toInt())
        // In the last call only items before the next day boundary are summed.
        return maxTime
    }

    /**
     * Sends one day's nutrition totals. Returns true for empty data, the request result after a
     * send, and false when nothing new is found, the connection is blocked, the token is missing
     * or every total is zero.
     */
    private fun syncNutrition(
        context: Context,
        timestamp: Long,
        data: List<NutritionRecord>,
        prefsPresetToMax: Boolean,
        zoneID: ZoneId = ZoneId.systemDefault()
    ): Boolean {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Only read here; this method does not write the nutrition last-sync time.
        val lastSync = sharedPrefs.getLong(context.getString(R.string.last_time_nutrition_to_trainitall), 0L)

        if (data.isEmpty()) {
            Utilities.log(context, "no nutrition data to be synced to TrainItAll")
            return true
        }

        // check for new nutrition
        val maxStamp = data.maxOfOrNull { it.timestamp } ?: 0
        // prefsPresetToMax bypasses the freshness check. Otherwise data whose newest record is
        // older than the last sync is skipped; a tie still gets sent.
        if (!prefsPresetToMax && lastSync > maxStamp) {
            Utilities.log(context, "no new nutrition data to be synced to TrainItAll")
            return false
        }

        // The freshness checks come before this one, so empty or old data never touches the
        // connection-error flag.
        if (sharedPrefs.getBoolean(context.getString(R.string.trainitall_connection_error),
                true)) {
            Utilities.log(context,  "no trainitall sync, connection error")
            return false
        }
        val sharedPrefsEditor = sharedPrefs.edit()

        val token = getAccessToken(context)
        if (token.isNullOrBlank()) {
            sharedPrefsEditor.putBoolean(
                context.getString(R.string.trainitall_connection_error),
                true
            )
            sharedPrefsEditor.commit()
            return false
        }

        // day totals, truncated to whole grams / kcal when sent
        val carbsTotal = data.sumOf { it.carbohydrates.toDouble() }

        // Totals are summed as doubles and truncated to Int in the JSON: 45.9 g of protein is sent
        // as 45.
        val proteinTotal = data.sumOf { it.protein.toDouble() }

        val fatTotal = data.sumOf { it.fat.toDouble() }

        val energyTotal = data.sumOf { it.calories.toDouble() }

        // energy per meal type: 1 breakfast, 2 lunch, 3 dinner, 4 snack
        val energyBreakfast = data.sumOf { (if (it.servings == 1) { it.calories } else { 0.0 }).toDouble() }

        // The servings value selects the meal bucket; records with any other value count only
        // toward the overall energy total.
        val energyLunch = data.sumOf { (if (it.servings == 2) { it.calories } else { 0.0 }).toDouble() }

        val energyDinner = data.sumOf { (if (it.servings == 3) { it.calories } else { 0.0 }).toDouble() }

        val energySnack = data.sumOf { (if (it.servings == 4) { it.calories } else { 0.0 }).toDouble() }

        // When every sum is zero no request is made and the method falls through to return false.
        if (carbsTotal==0.0 && proteinTotal==0.0 && fatTotal==0.0 && energyTotal==0.0 &&
            energyBreakfast==0.0 && energyLunch==0.0 && energyDinner==0.0 && energySnack==0.0) {
            Utilities.log(context, "no trainitall nutrition for day "+ dateTimeFormat.format(timestamp))
        } else {
            var result = false


            // pass day
            val fullDate = Instant.ofEpochMilli(timestamp).atZone(zoneID)
            // The day comes from timestamp in the given zone, not from the records, so the caller
            // has to pass the start of the day the records belong to.
            val day = fullDate.toLocalDate()
            val day2 = DateTimeFormatter.ISO_LOCAL_DATE.format(day)


            val trainitallJsonObject = JSONObject()
            trainitallJsonObject.put("day", day2)
            trainitallJsonObject.put("energyBreakfastKcal", energyBreakfast.toInt())
            trainitallJsonObject.put("energyLunchKcal", energyLunch.toInt())
            trainitallJsonObject.put("energyDinnerKcal", energyDinner.toInt())
            trainitallJsonObject.put("energySnackKcal", energySnack.toInt())
            trainitallJsonObject.put("carbTotalG", carbsTotal.toInt())
            trainitallJsonObject.put("proteinTotalG", proteinTotal.toInt())
            trainitallJsonObject.put("fatTotalG", fatTotal.toInt())
            trainitallJsonObject.put("energyTotalKcal", energyTotal.toInt())

            try {
                // https://trainitall.com/api/external/v1/nutrition-days
                val res =
                    URL("https://trainitall.com/api/external/v1/nutrition-days")
                val conn: HttpURLConnection = res.openConnection() as HttpURLConnection
                val timeout = 5000
                conn.connectTimeout = timeout
                conn.readTimeout = timeout
                conn.doInput = true
                conn.doOutput = true
                conn.useCaches = false
                conn.requestMethod = "POST"
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Content-Type", "application/json")

                conn.connect()

                val outputStream = conn.outputStream
                val json = trainitallJsonObject.toString()
                Utilities.log(context,  "trainitall write/update data: $json")
                outputStream.write(json.toByteArray(StandardCharsets.UTF_8))
                outputStream.close()

                val postResult = conn.responseCode
                if (postResult >= 400) {
                    val er = conn.errorStream
                    val br = BufferedReader(InputStreamReader(er))
                    val sb = StringBuilder()
                    var line: String?
                    // Read Server Response
                    line = br.readLine()
                    while (line != null) {
                        // Append server response in string
                        sb.append(line)
                        line = br.readLine()
                    }

                    br.close()
                    er.close()
                    Utilities.log(context,  "trainitall error write/update response code: $postResult message: $sb")
                    if (postResult == 401) {
                        // access problem. assume need to go through connection flow again
                        sharedPrefsEditor.putBoolean(
                            context.getString(R.string.trainitall_connection_error),
                            true
                        )
                        sharedPrefsEditor.commit()
                    }
                } else {
                    val stream = conn.inputStream
                    val reader = BufferedReader(InputStreamReader(stream))
                    val reply = reader.readLine()
                    reader.close()
                    Utilities.logInfo(context,  "trainitall write/update response: $reply")

                    val resultCode = conn.responseCode
                    val resMsg = conn.responseMessage

                    if (resultCode == HttpURLConnection.HTTP_OK) {
                        Utilities.logInfo(context, "trainitall write/update action is ok: $resMsg")
                        result = true
                    } else {
                        Utilities.log(context,  "trainitall write/update action is wrong, http result: $resultCode")
                        sharedPrefsEditor.putBoolean(
                            context.getString(R.string.trainitall_connection_error),
                            true
                        )
                        sharedPrefsEditor.apply()
                    }
                }
            } catch (e: Exception) {
                Utilities.log( context,  "trainitall error with write/update action: $e")
            }

            return result
        }
        // Reached only in the all-zero case.
        return false
    }

    /**
     * Sends nutrition day by day from fromTimestamp to toTimestamp, handing each day's records to
     * syncNutrition. Tracing the recursion, the result equals toTimestamp in every case,
     * independent of the upload outcomes.
     */
    fun syncNutritionHistory(
        context: Context,
        fromTimestamp: Long,
        toTimestamp: Long,
        data: List<NutritionRecord>,
        prefsPresetToMax: Boolean
    ): Long {
        // split day by day
        val newTimestamp = Utilities.nextDay(fromTimestamp)

        // The day is formatted with IntervalsIcuSync's date format, for the log only.
        Utilities.log(context, "store nutrition to TrainItAll for day " + IntervalsIcuSync.getDateFormat().format(fromTimestamp))

        // get first day data
        if (newTimestamp < toTimestamp) {
            // Records before the next day boundary belong to this day; later ones are passed down
            // the recursion.
            val firstDay = data.filter { it.timestamp < newTimestamp }

            // get rest (remaining days)
            val restDays = data.filter { it.timestamp >= newTimestamp }.toList()
            // The upload result is ignored, so one failed day does not stop the days after it.
            syncNutrition(context, fromTimestamp, firstDay, prefsPresetToMax)
            val result = syncNutritionHistory(context, newTimestamp, toTimestamp, restDays, prefsPresetToMax)
            // The deeper call returns toTimestamp and newTimestamp is below it in this branch, so
            // this always evaluates to toTimestamp.
            return maxOf(result, newTimestamp)
        } else {
            // The final day receives all remaining records, including any at or after the next
            // boundary.
            syncNutrition(context, fromTimestamp, data, prefsPresetToMax)
            return toTimestamp
        }
    }

    /**
     * Posts one resting heart rate value with a full offset timestamp to the body-metrics
     * endpoint. Returns true for HTTP 200, and also for a zero or negative value, which is skipped
     * without a request.
     */
    fun syncRestingHr(
        context: Context,
        timestamp: Long,
        value: Int,
        zoneID: ZoneId = ZoneId.systemDefault()
    ): Boolean {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        if (sharedPrefs.getBoolean(
                context.getString(R.string.trainitall_connection_error),
                true
            )
        ) {
            Utilities.log(context, "no trainitall sync, connection error")
            return false
        }
        val sharedPrefsEditor = sharedPrefs.edit()

        val token = getAccessToken(context)
        if (token.isNullOrBlank()) {
            sharedPrefsEditor.putBoolean(
                context.getString(R.string.trainitall_connection_error),
                true
            )
            sharedPrefsEditor.commit()
            return false
        }

        val formatter =
            DateTimeFormatter.ISO_OFFSET_DATE_TIME

        // Unlike the daily endpoints, this one receives a full ISO date-time with zone offset,
        // such as a day start in local time.
        val datetime = Instant.ofEpochMilli(timestamp).atZone(zoneID)
        val date2 = datetime.format(formatter)

        if (value<=0) {
            Utilities.log(context, "no trainitall rhr for day $date2")
            // ignore
            return true
        }

        var result = false

        Utilities.log(context,  "write rhr "+value+" to trainitall with day: "+date2)
        val trainitallJsonObject = JSONObject()
        trainitallJsonObject.put("measuredAt", date2)
        trainitallJsonObject.put("restingHr", value)

        try {
            val res =
                URL("https://trainitall.com/api/external/v1/body-metrics")
            val conn: HttpURLConnection = res.openConnection() as HttpURLConnection
            val timeout = 5000
            conn.connectTimeout = timeout
            conn.readTimeout = timeout
            conn.doInput = true
            conn.doOutput = true
            conn.useCaches = false
            conn.requestMethod = "POST"
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Content-Type", "application/json")

            conn.connect()

            val outputStream = conn.outputStream
            val json = trainitallJsonObject.toString()
            Utilities.log(context,  "trainitall write/update data: $json")
            outputStream.write(json.toByteArray(StandardCharsets.UTF_8))
            outputStream.close()

            val postResult = conn.responseCode
            if (postResult >= 400) {
                val er = conn.errorStream
                val br = BufferedReader(InputStreamReader(er))
                val sb = StringBuilder()
                var line: String?
                // Read Server Response
                line = br.readLine()
                while (line != null) {
                    // Append server response in string
                    sb.append(line)
                    line = br.readLine()
                }

                br.close()
                er.close()
                Utilities.log(context,  "trainitall error write/update response code: $postResult message: $sb")
                if (postResult == 401) {
                    // access problem. assume need to go through connection flow again
                    sharedPrefsEditor.putBoolean(
                        context.getString(R.string.trainitall_connection_error),
                        true
                    )
                    sharedPrefsEditor.commit()
                }

            } else {
                val stream = conn.inputStream
                val reader = BufferedReader(InputStreamReader(stream))
                val reply = reader.readLine()
                reader.close()
                Utilities.logInfo(context,  "trainitall write/update response: $reply")

                val resultCode = conn.responseCode
                val resMsg = conn.responseMessage

                if (resultCode == HttpURLConnection.HTTP_OK) {
                    Utilities.logInfo(context,  "trainitall write/update action is ok: $resMsg")
                    result = true
                } else {
                    Utilities.log(context,  "trainitall write/update action is wrong, http resul: $resultCode")
                    sharedPrefsEditor.putBoolean(
                        context.getString(R.string.trainitall_connection_error),
                        true
                    )
                    sharedPrefsEditor.apply()
                }
            }
        } catch (e: Exception) {
            Utilities.log(context,  "trainitall error with write/update action: $e")
        }

        return result
    }

    /**
     * Averages resting heart rate per day and sends one value per day that has data. Returns false
     * for empty input or when nothing is newer than the last sync; otherwise true only if every
     * daily upload succeeded.
     */
    fun syncDailyRestingHr(
        context: Context,
        data: List<RestingHeartRateData>,
        prefsPresetToMax: Boolean,
        zoneID: ZoneId = ZoneId.systemDefault()
    ): Boolean {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val lastSync = sharedPrefs.getLong(context.getString(R.string.last_time_rhr_to_trainitall), 0L)

        // Sorting is required: the first element gives the first day and the last one gives the
        // loop's upper bound.
        val sorted = data.sortedWith(TimestampComparator())

        if (sorted.isEmpty()) {
            return false
        }

        var allSuccessful = true
        // The walk starts at the beginning of the earliest point's day; each window runs from a
        // day start up to dayEnd of that day.
        var fromTimestamp = Utilities.dayStart(sorted[0].timestamp)
        var newTimestamp = Utilities.dayEnd(fromTimestamp)
        // set to last (so after) of all
        val maxSyncTime = sorted.last().timestamp
        // Only the newest point is compared with the last sync. When anything is newer, every day
        // in the list is sent again, including days already synced.
        if (!prefsPresetToMax && maxSyncTime <= lastSync) {
            Utilities.log(context, "no new daily rhr data to be synced to trainitall")
            return false
        }
        // Loops until the day start passes the newest point, so days without data are stepped over
        // without a request.
        while (fromTimestamp <= maxSyncTime) {

            // get data of the current day
            val todaysData = sorted.filter { it.timestamp >= fromTimestamp && it.timestamp < newTimestamp }.toList()

            if (todaysData.isNotEmpty()) {
                // calculate a day avg over the recordings
                var sum = 0
                for (pt in todaysData) {
                    sum += pt.bpm
                }
                // Integer average, truncated: 58, 61 and 63 bpm give 182 / 3 = 60.
                val dayAvg = sum / todaysData.size
                val successful = syncRestingHr(context, fromTimestamp, dayAvg, zoneID)
                // A failure is remembered but does not end the loop; the remaining days are still
                // sent.
                allSuccessful = allSuccessful && successful
            }

            fromTimestamp = Utilities.nextDay(fromTimestamp)
            newTimestamp = Utilities.dayEnd(fromTimestamp)
        }

        // The last sync time moves forward to the newest point even if some daily uploads failed.
        if (maxSyncTime > lastSync) {
            sharedPrefs.edit()
                .putLong(context.getString(R.string.last_time_rhr_to_trainitall), maxSyncTime)
                .commit()
        }

        return allSuccessful
    }

    /**
     * Sends each body composition entry in list order. Returns true only if every entry succeeded,
     * and true for an empty list.
     */
    fun syncWeightList(
        context: Context,
        data: List<BodyComposition>,
        prefsPresetToMax: Boolean,
        zoneID: ZoneId = ZoneId.systemDefault()) :Boolean {
        // true means every item was added
        var result = true
        // syncWeight is called before the && is evaluated, so every entry is attempted even after
        // a failure.
        for (bodycomponent in data) {
            val synced = syncWeight(context, bodycomponent, prefsPresetToMax, zoneID)
            result = result && synced
        }
        return result
    }


    /**
     * Posts one weight measurement to body-metrics and returns true only for HTTP 200. On success
     * it advances the weight last-sync time. Because items run in order, an older entry after a
     * newer one is skipped when prefsPresetToMax is false.
     */
    fun syncWeight(
        context: Context,
        data: BodyComposition,
        prefsPresetToMax: Boolean,
        zoneID: ZoneId
    ): Boolean {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        if (sharedPrefs.getBoolean(
                context.getString(R.string.trainitall_connection_error),
                true
            )
        ) {
            Utilities.log(context, "no trainitall sync, connection error")
            return false
        }
        val sharedPrefsEditor = sharedPrefs.edit()

        val token = getAccessToken(context)
        if (token.isNullOrBlank()) {
            sharedPrefsEditor.putBoolean(
                context.getString(R.string.trainitall_connection_error),
                true
            )
            sharedPrefsEditor.commit()
            return false
        }

        // Example: with a stored last sync of 200, an entry stamped 100 or 200 is skipped and
        // returns false, unless prefsPresetToMax is true.
        val lastSync = sharedPrefs.getLong(context.getString(R.string.last_time_weight_to_trainitall), 0L)

        if (!prefsPresetToMax && lastSync >= data.timestamp) {
            Utilities.log(context, "no new weight data to be synced to trainitall")
            return false
        }

        // Entries without a positive weight are never sent and fall through to return false.
        if (data.weight > 0) {
            // timestamp, weight, bodyfat and musclemass are sent

            val formatter =
                DateTimeFormatter.ISO_OFFSET_DATE_TIME
            val date = Instant.ofEpochMilli(data.timestamp).atZone(zoneID)
            val date2 = formatter.format(date)

            val trainitallJsonObject = JSONObject()

            trainitallJsonObject.put("measuredAt", date2)
            // Body fat and the proteinPerc value are sent as they come, next to the weight, in one
            // measurement.
            trainitallJsonObject.put("weightKg", data.weight)
            trainitallJsonObject.put("bodyFatPct", data.bodyFatPerc)
            trainitallJsonObject.put("muscleMassKg", data.proteinPerc)

            try {
                // https://trainitall.com/api/external/v1/body-metrics
                val res =
                    URL("https://trainitall.com/api/external/v1/body-metrics")
                val conn: HttpURLConnection = res.openConnection() as HttpURLConnection
                val timeout = 5000
                conn.connectTimeout = timeout
                conn.readTimeout = timeout
                conn.doInput = true
                conn.doOutput = true
                conn.useCaches = false
                conn.requestMethod = "POST"
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Content-Type", "application/json")

                conn.connect()

                val outputStream = conn.outputStream
                val json = trainitallJsonObject.toString()
                Utilities.log(context,  "trainitall write/update data: $json")
                outputStream.write(json.toByteArray(StandardCharsets.UTF_8))
                outputStream.close()

                val postResult = conn.responseCode
                if (postResult >= 400) {
                    val er = conn.errorStream
                    val br = BufferedReader(InputStreamReader(er))
                    val sb = StringBuilder()
                    var line: String?
                    // Read Server Response
                    line = br.readLine()
                    while (line != null) {
                        // Append server response in string
                        sb.append(line)
                        line = br.readLine()
                    }

                    br.close()
                    er.close()
                    Utilities.log(context,  "trainitall error write/update response code: $postResult message: $sb")
                    if (postResult == 401) {
                        // access problem. assume need to go through connection flow again
                        sharedPrefsEditor.putBoolean(
                            context.getString(R.string.trainitall_connection_error),
                            true
                        )
                        sharedPrefsEditor.commit()
                    }

                } else {
                    val stream = conn.inputStream
                    val reader = BufferedReader(InputStreamReader(stream))
                    val reply = reader.readLine()
                    reader.close()
                    Utilities.logInfo(context,  "trainitall write/update response: $reply")

                    val resultCode = conn.responseCode
                    val resMsg = conn.responseMessage

                    if (resultCode == HttpURLConnection.HTTP_OK) {
                        Utilities. logInfo(context,  "trainitall write/update action is ok: $resMsg")
                        // the last sync time is stored after a successful upload
                        if (data.timestamp>lastSync) {
                            // Written only when newer, so a re-sent older entry under
                            // prefsPresetToMax does not move the last sync time backwards.
                            sharedPrefs.edit().putLong(context.getString(R.string.last_time_weight_to_trainitall), data.timestamp).commit()
                        }
                        return true
                    } else {
                        Utilities.log(context,  "trainitall write/update action is wrong, http resul: $resultCode")
                        sharedPrefsEditor.putBoolean(
                            context.getString(R.string.trainitall_connection_error),
                            true
                        )
                        sharedPrefsEditor.apply()
                    }
                }
            } catch (e: Exception) {
                Utilities.log(context,  "trainitall error with write/update action: $e")
            }
        }
        // Reached for a skipped entry, an error status, a non-200 success status or an exception.
        return false
    }
}
