/*
 * Connects the app to the MapMyFitness API over OAuth and uploads recorded workouts to it.
 * openAuthorizationPage sends the user to the authorize page in a browser. requestToken exchanges
 * an authorization code through a token server, and refreshToken later renews the token pair; both
 * keep the access and refresh tokens in the secure preference store and the user id and expiry
 * time in the default preferences. Workouts arrive as single values or as parallel arrays, become
 * a SessionSummary, are turned into the API's workout JSON with per-second time series by
 * buildWorkoutJson, and are posted gzip-compressed by uploadWorkout. A connection-error flag in
 * the default preferences is set by failed token requests and by upload errors other than
 * timeouts, and only a token request answered with 200 clears it. Requests use blocking
 * HttpURLConnection; requestTokenAsync and deauthorizeInBackground move theirs off the caller's
 * thread, while the other network methods run on whatever thread calls them.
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

import app.health.SessionSummary

import com.garmin.fit.Sport
import com.garmin.fit.SubSport

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.text.DateFormat
import java.util.Calendar
import java.util.Locale
import java.util.zip.GZIPOutputStream

import java.time.Instant
import java.time.ZoneId

import org.json.JSONArray
import org.json.JSONObject

import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.data.LiveData
import nl.tornebex.healthsync.data.LocationData

/**
 * Holds no per-call state; persistent state lives in two stores: the default shared preferences
 * (user id, token end time, workout privacy href, connection-error flag, chosen app) and the store
 * from Utilities.getSecurePreferences (access and refresh tokens).
 */
object SportSyncer {
    @Suppress("DEPRECATION")
    private var dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH)

    /**
     * Opens the OAuth authorize page. It prefers a custom tab bound to the package that
     * Utilities.getBrowserPackage returns and falls back to a plain VIEW intent when that is null.
     * The state parameter carries the Firebase token stored in default preferences, or nothing
     * after the prefix when none was saved.
     */
    fun openAuthorizationPage(activity: Activity) {
        val pref = PreferenceManager.getDefaultSharedPreferences(activity)

        // The custom tab intent is built up front but is only used once a browser package is
        // found; the null-package branch below always returns before reaching it.
        val builder = CustomTabsIntent.Builder()
        val customTabsIntent = builder.build()

        // Launch a browser where users can authorize connection with Under Armour
        val firebaseId = pref.getString(activity.getString(R.string.firebase_token), "")
        // The two URLs differ only in the state value. The Firebase id is
        // prefixed by "H%20MS" in the HMS flavour, and otherwise it is sent alone.
        val url = if(BuildFlavor.isHMS) {
            "https://www.mapmyfitness.com/v7.1/oauth2/uacf/authorize/?response_type=code" +
                    "&client_id=" + "YOUR_UA_CLIENT_ID" + "&" +
                    "redirect_uri=nl.tornebex.healthsync://underarmour&state=H%20MS" + firebaseId
        } else {
            "https://www.mapmyfitness.com/v7.1/oauth2/uacf/authorize/?response_type=code" +
                    "&client_id="+ "YOUR_UA_CLIENT_ID" + "&" +
                    "redirect_uri=nl.tornebex.healthsync://underarmour&state=" + firebaseId
        }

        // find the package of a visible browser
        val visibleBrowser = Utilities.getBrowserPackage(activity)
        Utilities.writeLog(activity, "browser package: $visibleBrowser")
        // With no browser package, a plain ACTION_VIEW intent lets the system choose any handler;
        // if none exists, startActivity throws ActivityNotFoundException and the dialog below is
        // shown instead.
        if (visibleBrowser == null) {
            try {
                val customTabsUri: Uri = Uri.parse(url)

                // create intent to open the url
                val intent = Intent(Intent.ACTION_VIEW, customTabsUri)

                // open in a new task without keeping the page in the history
                intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK

                // start browser and perform the request
                activity.startActivity(intent)

                // Returning here keeps the custom-tab launch below from running with a null
                // package.
                return
            } catch (ex: ActivityNotFoundException) {
                // browser is missing => instruct user to install a browser on his device
                val builder = AlertDialog.Builder(activity, R.style.AlertDialogMaterialStyle)
                builder.setIcon(R.mipmap.ic_launcher)
                builder.setTitle(activity.getString(R.string.problem_webbrowser_missing_title))
                builder.setMessage(activity.getString(R.string.problem_webbrowser_missing_explanation))
                // The OK button closes the dialog through Utilities.dismissDialog, and the method
                // returns without opening any page.
                builder.setPositiveButton(activity.getString(R.string.ok_button_text))  {
                        dialog: DialogInterface, _: Int -> Utilities.dismissDialog(activity, dialog as AlertDialog)
                }
                builder.show()

                return
            }
        }

        // setPackage restricts the custom tab intent to that one browser, so no chooser appears.
        customTabsIntent.intent.setPackage(visibleBrowser)

        // open in a new task without keeping the page in the history
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK)

        // launch the custom tabs page in the visible browser
        customTabsIntent.launchUrl(activity, Uri.parse(url) )
    }

    /**
     * Deletes the API connection for the stored user id with a DELETE request authorized by the
     * stored access token. Only 204 counts as success. Every outcome is logged and nothing is
     * returned or thrown, so callers learn nothing about the result. It is private and suspend,
     * and it runs through deauthorizeInBackground.
     */
    private suspend fun deauthorize(context: Context) {
        try {
            val pref = PreferenceManager.getDefaultSharedPreferences(context)

            val userId = pref.getString(context.getString(R.string.ua_user_id), "")
            val token = getAccessToken(context)

            // Without a stored user id no request is sent at all, even if a token exists.
            if (userId.isNullOrEmpty()) return

            val deAuthUrl = "https://api.mapmyfitness.com/v7.1/oauth2/connection/" +
                    "?user_id=$userId&client_id=YOUR_UA_CLIENT_ID"
            val url = URL(deAuthUrl)
            Utilities.writeDebugLog(context,"deauth url: $url")
            val connection = url.openConnection() as HttpURLConnection
            // A connect timeout of 5000 ms, the same value that every request in this object uses.
            connection.connectTimeout = 5000
            connection.doInput = false
            connection.useCaches = false
            connection.requestMethod = "DELETE"
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Api-Key", "YOUR_UA_CLIENT_ID")
            connection.connect()

            // if responsecode is >=400 then an error occurred
            val responseCode = connection.responseCode
            // For status 400 and above the error body is read from errorStream, joined without
            // line breaks and logged; preferences are not changed.
            if (responseCode>=400) {
                val input = InputStreamReader(connection.errorStream)
                val reader = BufferedReader(input)
                val sb = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    sb.append(line)
                }
                reader.close()
                input.close()
                Utilities.writeLog(context, "error with UA deaut: $sb")
            } else if (responseCode == 204) {
                // no response data is returned by UA
                Utilities.writeLog(context, "deauth UA succeeded")
            } else {
                // Any other status, for example 200, is logged as not succeeded because only 204
                // is treated as success.
                Utilities.writeLog(context, "deauth UA not succeeded, response: $responseCode")
            }
        } catch (e: Exception) {
            // Network failures, malformed URLs and stream errors all end here and are only logged.
            Utilities.writeLog(context, "deauth ua exception: $e")
        }
    }

    /**
     * Maps the session's sport and sub sport to the activity_type value through
     * FitExporter.getActivityTypeUrl.
     */
    private fun getActivityTypeName(activityData: SessionSummary): String {
        return FitExporter.getActivityTypeUrl(activityData.sport, activityData.subSport)
    }

    /**
     * Builds the body that uploadWorkout posts: header fields, an aggregates object and, when
     * samples exist, a time_series object. Returns null if any step throws, and uploadWorkout then
     * treats the upload as failed.
     */
    private fun buildWorkoutJson(context: Context, activityData: SessionSummary): JSONObject? {
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        // The privacy href is the one saved by fetchWorkoutPrivacy; until that has stored one, the
        // default href is used.
        val privacy = pref.getString(context.getString(R.string.ua_workout_privacy), "/v7.1/privacy_option/0/")
        val workoutJson = JSONObject()

        try {
            // Instant.toString gives ISO-8601 in UTC, for example a startTime of 0 becomes
            // 1970-01-01T00:00:00Z.
            val startDate = Instant.ofEpochMilli(activityData.startTime)
                .toString()
            // activeTime is in milliseconds, and integer division drops the remainder, so 90,500
            // ms becomes 90 s.
            var activeTime = (activityData.activeTime / 1000).toInt()
            // A zero active time falls back to the wall-clock length: start 0 and end 1,800,000 ms
            // give 1800 s.
            if(activeTime == 0) {
                activeTime = ((activityData.endTime - activityData.startTime).toInt() / 1000)
            }
            // Elapsed time always spans start to end, whatever the active time is.
            val elapsedTime = ((activityData.endTime - activityData.startTime) / 1000).toInt()
            val activityType = getActivityTypeName(activityData)
            // This is the device's zone at upload time, which can differ from the zone in which
            // the workout was recorded.
            val timezone = ZoneId.systemDefault().toString()
            workoutJson.put("start_datetime", startDate)
            workoutJson.put("start_locale_timezone", timezone)
            workoutJson.put("activity_type", activityType)
            // The name is the Sport enum constant's name, such as RUNNING.
            workoutJson.put("name", activityData.sport.name)
            workoutJson.put("privacy", privacy)

            val aggregateJson = JSONObject()
            aggregateJson.put("active_time_total", activeTime)
            // steps_total takes lapCount, which holds the count value passed to saveActivity or
            // saveActivities.
            aggregateJson.put("steps_total", activityData.lapCount)
            aggregateJson.put("distance_total", activityData.distance)
            aggregateJson.put("heartrate_max", activityData.maxHeartRate)
            aggregateJson.put("heartrate_avg", activityData.avgHeartRate)
            aggregateJson.put("speed_max", activityData.maxSpeed)
            aggregateJson.put("speed_avg", activityData.avgSpeed)
            aggregateJson.put("elapsed_time_total", elapsedTime)

            // kcal to joules
            val energy = (activityData.calories * 4184.0f).toInt()
            // A kcal is 4184 J, so 250 kcal gives 1,046,000 J; the float result is truncated to
            // Int.
            aggregateJson.put("metabolic_energy_total", energy)
            workoutJson.put("aggregates", aggregateJson)

            val liveDataList = activityData.liveData

            // write time series data
            val locationDataList = activityData.locationData
            // Each list counts only when it is non-null and non-empty; with neither, no
            // time_series key is written.
            val isLive = liveDataList != null && liveDataList.isNotEmpty()
            val isLocation = locationDataList != null && locationDataList.isNotEmpty()
            var timeSeriesJson: JSONObject? = null
            if (isLive) {
                timeSeriesJson = JSONObject()
                val distanceArr = JSONArray()
                val powerArr = JSONArray()
                val hrArr = JSONArray()
                val stepsArr = JSONArray()
                val speedArr = JSONArray()
                val cadenceArr = JSONArray()
                // Samples are compared in whole seconds relative to the session start, and samples
                // that fall before the start are ignored.
                val startSeconds = (activityData.startTime / 1000).toInt()
                // Each last*Secs holds the last second written for its metric. It starts at -1 so
                // that the first sample fills from second 0.
                var lastDistanceSecs = -1
                var lastCadenceSecs = -1
                var lastPowerSecs = -1
                var lastHeartRateSecs = -1
                var lastSpeedSecs = -1
                var lastStepsSecs = -1
                // The fill below assumes liveData is in ascending start_time order. Each metric is
                // filled independently, and only positive values count as samples for it.
                for (liveData in liveDataList!!) {
                    val liveDataSecs = (liveData.start_time / 1000).toInt()
                    if (liveDataSecs >= startSeconds) {
                        // Writes one entry for every second after the previous distance entry, up
                        // to this sample, using this sample's value. Trace: with last=-1, a sample
                        // at secs 3 writes [0,d] through [3,d]; the next at secs 5 writes [4,d']
                        // and [5,d']; another sample at secs 5 writes nothing, so the first sample
                        // in a second wins.
                        if (liveData.distance > 0.0f) {
                            val secs = liveDataSecs - startSeconds
                            if ((lastDistanceSecs + 1) <= secs) {
                                for (i in ++lastDistanceSecs..secs) {
                                    val arrEntry = JSONArray()
                                    arrEntry.put(lastDistanceSecs)
                                    // Distance is truncated to a whole number before it is stored.
                                    arrEntry.put(liveData.distance.toInt())
                                    distanceArr.put(arrEntry)
                                    // because for-loop enumerates with step=1, lastDistanceSecs must be
                                    // incremented explicitly
                                    lastDistanceSecs++
                                }
                            }
                            // Reset to secs because the loop leaves the counter one past it; in
                            // the trace above it ends at 4 after writing second 3.
                            lastDistanceSecs = secs
                        }
                        // Cadence, power, heart rate, speed and steps repeat the distance fill,
                        // each with its own last-second counter, so one metric missing in a sample
                        // does not affect the others.
                        if (liveData.cadence > 0.0f) {
                            val secs = liveDataSecs - startSeconds
                            if ((lastCadenceSecs + 1) <= secs) {
                                for (i in ++lastCadenceSecs..secs) {
                                    val arrEntry = JSONArray()
                                    arrEntry.put(lastCadenceSecs)
                                    arrEntry.put(liveData.cadence.toInt())
                                    cadenceArr.put(arrEntry)
                                    // because for-loop enumerates with step=1, lastCadenceSecs must be
                                    // incremented explicitly
                                    lastCadenceSecs++
                                }
                            }
                            lastCadenceSecs = secs
                        }
                        if (liveData.power > 0.0f) {
                            val secs = liveDataSecs - startSeconds
                            if ((lastPowerSecs + 1) <= secs) {
                                for (i in ++lastPowerSecs..secs) {
                                    val arrEntry = JSONArray()
                                    arrEntry.put(lastPowerSecs)
                                    arrEntry.put(liveData.power.toInt())
                                    powerArr.put(arrEntry)
                                    // because for-loop enumerates with step=1, lastPowerSecs must be
                                    // incremented explicitly
                                    lastPowerSecs++
                                }
                            }
                            lastPowerSecs = secs
                        }
                        if (liveData.heart_rate > 0.0f) {
                            val secs = liveDataSecs - startSeconds
                            if ((lastHeartRateSecs + 1) <= secs) {
                                for (i in ++lastHeartRateSecs..secs) {
                                    val arrEntry = JSONArray()
                                    arrEntry.put(lastHeartRateSecs)
                                    arrEntry.put(liveData.heart_rate.toInt())
                                    hrArr.put(arrEntry)
                                    // because for-loop enumerates with step=1, lastHeartRateSecs
                                    // must be incremented explicitly
                                    lastHeartRateSecs++
                                }
                            }
                            lastHeartRateSecs = secs
                        }
                        if (liveData.speed > 0.0f) {
                            val secs = liveDataSecs - startSeconds
                            if ((lastSpeedSecs + 1) <= secs) {
                                for (i in ++lastSpeedSecs..secs) {
                                    val arrEntry = JSONArray()
                                    arrEntry.put(lastSpeedSecs)
                                    // Speed is truncated to Int, so 3.7 becomes 3.
                                    arrEntry.put(liveData.speed.toInt())
                                    speedArr.put(arrEntry)
                                    // because for-loop enumerates with step=1, lastSpeedSecs
                                    // must be incremented explicitly
                                    lastSpeedSecs++
                                }
                            }
                            lastSpeedSecs = secs
                        }
                        // The step count is already an Int and is written unconverted; zero counts
                        // are skipped like zero values above.
                        if (liveData.count > 0) {
                            val secs = liveDataSecs - startSeconds
                            if ((lastStepsSecs + 1) <= secs) {
                                for (i in ++lastStepsSecs..secs) {
                                    val arrEntry = JSONArray()
                                    arrEntry.put(lastStepsSecs)
                                    arrEntry.put(liveData.count)
                                    stepsArr.put(arrEntry)
                                    // because for-loop enumerates with step=1, lastStepsSecs
                                    // must be incremented explicitly
                                    lastStepsSecs++
                                }
                            }
                            lastStepsSecs = secs
                        }
                    }
                }
                // Only metrics with at least one entry get a key, so a session that has heart rate
                // alone yields just heartrate.
                if (distanceArr.length()>0)
                    timeSeriesJson.put("distance", distanceArr)
                if (speedArr.length()>0)
                    timeSeriesJson.put("speed", speedArr)
                Utilities.writeLog(context, "ua hr data: $hrArr")
                if (hrArr.length()>0)
                    timeSeriesJson.put("heartrate", hrArr)
                if (powerArr.length()>0)
                    timeSeriesJson.put("power", powerArr)
                if (stepsArr.length()>0)
                    timeSeriesJson.put("steps", stepsArr)
                if (speedArr.length()>0)
                    timeSeriesJson.put("speed", speedArr)
                if (cadenceArr.length()>0)
                    timeSeriesJson.put("cadence", cadenceArr)
            }

            // Location samples are not gap-filled: each fix at or after the start gives one entry
            // with its offset in seconds, so two fixes in the same second give two entries.
            if (isLocation) {
                // Created here when there were no live samples to create it above.
                if (timeSeriesJson == null) timeSeriesJson = JSONObject()
                // each entry: [seconds since start, {lat, lng, elevation}]
                val positionArr = JSONArray()
                for (locationData in locationDataList!!) {
                    val locationDataSecs = (locationData.start_time / 1000).toInt()
                    val startSecs = (activityData.startTime / 1000).toInt()
                    if (locationDataSecs >= startSecs) {
                        val arrEntry = JSONArray()
                        arrEntry.put(locationDataSecs - startSecs)
                        val positionJson = JSONObject()
                        positionJson.put("lat", locationData.latitude)
                        positionJson.put("lng", locationData.longitude)
                        positionJson.put("elevation", locationData.altitude)
                        arrEntry.put(positionJson)
                        positionArr.put(arrEntry)
                    }
                }

                // Written even if every fix predates the start, in which case the position array
                // is empty.
                timeSeriesJson.put("position", positionArr)
            }
            // time_series is left out entirely when neither list had data.
            if(timeSeriesJson != null)
            workoutJson.put("time_series", timeSeriesJson)
        } catch (e: Exception) {
            // Any JSON or conversion failure is logged and turned into null for the caller.
            Utilities.writeLog(context, "exception during activity conversion to json: $e" )
            return null
        }

        return workoutJson
    }

    /**
     * Exchanges an authorization code for tokens through the token server, blocking the calling
     * thread; requestTokenAsync runs it on its own thread. The connection-error flag ends false
     * only when the server answers 200 and the body is handled without throwing. Every other
     * outcome sets it to true.
     */
    @Suppress("DEPRECATION")
    private fun requestToken(context: Context, encodedAuthorizationCode: String) {
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = pref.edit()
        val utilPrefs = Utilities.getSecurePreferences(context)
        val utilPrefsEdit = utilPrefs.edit()
        try {
            // setup a connection to the token server and send the authorization code

            val builder: Uri.Builder = Uri.Builder()
            // Uri.Builder percent-encodes the code, so characters such as & or = cannot split the
            // query.
            builder.appendQueryParameter("code", encodedAuthorizationCode)
            val query = builder.build().encodedQuery

            val url = URL("https://token-server.example/mapmy-token-new/?$query")
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.doInput = true
            connection.useCaches = false
            connection.requestMethod = "POST"
            connection.setRequestProperty("Authorization", "YOUR_TOKEN_SERVER_KEY")
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.connect()

            // if responsecode is >=400 then an error occurred
            val responseCode = connection.responseCode
            // On 400 and above no tokens are stored; only the error flag is set.
            if (responseCode >= 400) {
                val input = InputStreamReader(connection.errorStream)
                val reader = BufferedReader(input)
                val sb = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    sb.append(line)
                }
                reader.close()
                input.close()
                Utilities.writeLog(context, "httpresult error for UA token request: $responseCode error message: $sb")
                // The error flag is set here and the settings-update broadcast at the end follows,
                // as it does for success, other non-error codes and exceptions.
                editor.putBoolean(context.getString(R.string.ua_connection_error), true)
                editor.commit()
            } else {
                // the results are returned in JSON in the response body
                // get the response data
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val sb = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    sb.append(line)
                }
                reader.close()

                val response = sb.toString()
                Utilities.writeLog(context,"ua token response length: ${response.length}")

                // Bodies of 10 characters or fewer are skipped without parsing, and the status
                // check below still decides the flag.
                if (response.length > 10) {
                    val jsonResponse = JSONObject(response)

                    // getString and getLong throw JSONException for a missing key, which lands in
                    // the catch below and sets the flag. All reads come before any put, so nothing
                    // from a partial response is stored.
                    val accessToken = jsonResponse.getString("access_token")
                    val refreshToken = jsonResponse.getString("refresh_token")
                    val userId = jsonResponse.getString("user_id")
                    Utilities.writeDebugLog(context,"ua scope: ${jsonResponse.getString("scope")}")
                    val expiresIn = jsonResponse.getLong("expires_in")

                    // expires_in is in seconds: 3600 gives an end time 3,600,000 ms after the
                    // current clock.
                    val expiresMs = expiresIn*1000
                    val endTime = Calendar.getInstance().timeInMillis.plus(expiresMs)
                    // store UA token end time in shared preferences
                    editor.putLong(context.getString(R.string.ua_token_endtime), endTime)

                    // store UA user id in shared preferences
                    editor.putString(context.getString(R.string.ua_user_id), userId)
                    // commit writes synchronously, so these values are persisted before the
                    // broadcast at the end is sent.
                    editor.commit()

                    // store UA refresh token in shared preferences
                    utilPrefsEdit.putString(context.getString(R.string.ua_refresh_token), refreshToken)

                    // store UA token in shared preferences
                    utilPrefsEdit.putString(context.getString(R.string.ua_token), accessToken)
                    // The tokens go to the secure store, where getAccessToken and refreshToken
                    // read them back.
                    utilPrefsEdit.commit()
                }

                val result = connection.responseMessage
                // Only 200 clears the flag. Another non-error status such as 201 keeps any tokens
                // stored above but sets the flag.
                if (responseCode == 200) {
                    Utilities.writeDebugLog(context,"UA token request result is ok: $result")
                    // reset connection error flag
                    editor.putBoolean(context.getString(R.string.ua_connection_error), false)
                    editor.commit()
                } else {
                    Utilities.writeLog(context,"UA token request result is wrong")
                    editor.putBoolean(context.getString(R.string.ua_connection_error), true)
                    editor.commit()
                }
            }

        } catch (e: Exception) {
            // Network, stream and JSON errors all set the flag.
            Utilities.writeLog(context, "error with UA token request: $e")
            editor.putBoolean(context.getString(R.string.ua_connection_error), true)
            editor.commit()
        }

        // send broadcast to inform the activity that connection settings for UA have been updated
        val intent = Intent()
        // Sent after every outcome because it sits outside the try; setPackage keeps the broadcast
        // inside this app.
        intent.action = "nl.tornebex.healthsync.UACONNECTIONSETTINGSUPDATE"
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }

    /**
     * Returns null until requestToken or refreshToken has stored an access token.
     */
    fun getAccessToken(context: Context): String? {
        val prefs = Utilities.getSecurePreferences(context)
        return prefs.getString(context.getString(R.string.ua_token), null)
    }

    /**
     * The time in epoch milliseconds at which the access token expires, computed when it was
     * stored; 0 when none was stored, which is earlier than any current time.
     */
    fun getTokenEndTime(context: Context): Long {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return prefs.getLong(context.getString(R.string.ua_token_endtime), 0L)
    }

    /**
     * Reads the user profile and stores the href of the privacy entry named workout, which
     * buildWorkoutJson later sends as the workout privacy. It blocks the calling thread; on
     * Android's main thread the network call raises NetworkOnMainThreadException, which the outer
     * catch logs. No value is returned, and failures only leave the stored href unchanged.
     */
    fun fetchWorkoutPrivacy(context: Context) {
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = pref.edit()
        val token  = getAccessToken(context)
        // Only whether a token exists is logged, not the token itself.
        Utilities.writeLog(context,"MapMyFitness user token present: ${token != null}")
        try {
            val meUrl = "https://api.mapmyfitness.com/v7.1/user/self"
            val url = URL(meUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.doInput = true
            connection.useCaches = false
            connection.requestMethod = "GET"
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Api-Key", "YOUR_UA_CLIENT_ID")
            connection.connect()

            // if responsecode is >=400 then an error occurred
            val responseCode = connection.responseCode
            if (responseCode >= 400) {
                val input = InputStreamReader(connection.errorStream)
                val reader = BufferedReader(input)
                val sb = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    sb.append(line)
                }
                reader.close()
                input.close()
                val responseError = sb.toString()
                Utilities.writeLog(context, "error with MapMyFitness get user: $responseCode - $responseError")

            } else {
                // Only the first line of the body is read, so a body spread over several lines
                // fails to parse and is logged by the inner catch.
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val line = reader.readLine()
                reader.close()

                if (line != null) {
                    try {
                        val jsonResponse = JSONObject(line)
                        Utilities.writeLog(context, "MapMyFitness user data: $jsonResponse")
                        // A missing _links object leaves the stored privacy as it was; a missing
                        // privacy array throws and is logged by the inner catch.
                        val userLinks = jsonResponse.optJSONObject("_links")
                        if (userLinks != null) {
                            val privacy = userLinks.getJSONArray("privacy")
                            for (i in 0 until privacy.length()) {
                                val item = privacy.getJSONObject(i)
                                // Each workout entry overwrites the stored href, so when there are
                                // several the last one wins.
                                if ("workout" == item.getString("name")) {
                                    // store MapMyFitness workout privacy value
                                    editor.putString(context.getString(R.string.ua_workout_privacy), item.getString("href"))
                                    editor.commit()
                                    Utilities.writeLog(context, "MapMyFitness workout privacy: ${item.getString("href")}")
                                }
                            }
                        }
                    } catch (e: java.lang.Exception) {
                        Utilities.writeLog(context, "exception parsing MapMyFitness user data: $e")
                    }
                }
            }
        } catch (e: Exception) {
            // Covers connection and stream failures; the parsing step has its own catch, so its
            // log message differs.
            Utilities.writeLog(context, "error get MapMyFitness user: $e")
        }
    }

    /**
     * Exchanges the stored refresh token for a new token pair and stores the results the same way
     * requestToken does. Returns true only for status 200. IOException from the connection and
     * JSONException from parsing propagate to the caller, and the connection-error flag is never
     * changed here.
     */
    @Suppress("DEPRECATION")
    @Throws(IOException::class)
    fun refreshToken(context: Context): Boolean {
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = pref.edit()
        val utilPrefs = Utilities.getSecurePreferences(context)
        val utilPrefsEdit = utilPrefs.edit()
        val refreshToken = utilPrefs.getString(context.getString(R.string.ua_refresh_token), null)

        val builder: Uri.Builder = Uri.Builder()
        // The refresh token is percent-encoded as a query parameter, in the same way requestToken
        // encodes the authorization code.
        builder.appendQueryParameter("refresh_token", refreshToken)
        val query = builder.build().encodedQuery

        // setup the connection to the refresh token server
        val url = URL("https://token-server.example/mapmy-refresh-token-new/?$query")
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 5000
        connection.doInput = true
        connection.useCaches = false
        connection.requestMethod = "POST"
        connection.setRequestProperty("Authorization", "YOUR_TOKEN_SERVER_KEY")
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        connection.connect()

        // if responsecode is >=400 then an error occurred
        val responseCode = connection.responseCode
        // On 400 and above the stored tokens stay as they were, and false is returned.
        if (responseCode >= 400) {
            val input = InputStreamReader(connection.errorStream)
            val reader = BufferedReader(input)
            val sb = StringBuilder()
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                sb.append(line)
            }
            reader.close()
            input.close()
            Utilities.writeLog(context, "error with UA token refresh: $sb")
            return false
        } else {
            val reader = BufferedReader(InputStreamReader(connection.inputStream))
            // Only the first line of the body is read, unlike requestToken, which joins all lines.
            val line = reader.readLine()
            reader.close()
            reader.close()

            // Bodies of 10 characters or fewer are skipped. The status alone decides the return
            // value, so a 200 with no usable body still returns true.
            if (line != null && line.length > 10) {
                val jsonResponse = JSONObject(line)

                val accessToken = jsonResponse.getString("access_token")
                val refresh_token = jsonResponse.getString("refresh_token")
                val userId = jsonResponse.getString("user_id")
                Utilities.writeDebugLog(context, "ua scope: ${jsonResponse.getString("scope")}")
                val expiresIn = jsonResponse.getLong("expires_in")

                // Seconds to milliseconds: 7200 gives an end time of now plus 7,200,000 ms.
                val expiresMs = expiresIn * 1000
                val endTime = Calendar.getInstance().timeInMillis.plus(expiresMs)
                // store UA token end time in shared preferences
                editor.putLong(context.getString(R.string.ua_token_endtime), endTime)

                // store UA user id in shared preferences
                editor.putString(context.getString(R.string.ua_user_id), userId)
                editor.commit()

                // store UA refresh token in shared preferences
                utilPrefsEdit.putString(context.getString(R.string.ua_refresh_token), refresh_token)

                // store UA token in shared preferences
                utilPrefsEdit.putString(context.getString(R.string.ua_token), accessToken)
                utilPrefsEdit.commit()
            }

            val result = connection.responseMessage
            // A non-200 success code such as 201 returns false even though the new tokens were
            // already stored above.
            if (responseCode == 200) {
                Utilities.writeDebugLog(context, "UA refresh token request result is ok: $result")
                return true
            } else {
                Utilities.writeLog(context, "UA refresh token request result is wrong: $responseCode $result")
                return false
            }
        }
    }

    /**
     * Launches deauthorize on the IO dispatcher in GlobalScope and returns at once. The job is not
     * tied to any caller's lifecycle, so it is not cancelled when the caller goes away.
     */
    fun deauthorizeInBackground(context: Context) {
        GlobalScope.launch(Dispatchers.IO) { deauthorize(context) }
    }

    /**
     * Records which app's name and icon to show by checking installed packages in a fixed order:
     * fitness, run, walk, ride. The first one installed wins, and with none installed the fitness
     * entries are stored. Both values are resource ids stored as ints.
     */
    fun saveSelectedUaApp(context: Context) {
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = pref.edit()

        val manager = context.packageManager
        if ( Utilities.isPackageInstalled("com.mapmyfitness.android2", manager)) {
            editor.putInt(context.getString(R.string.use_ua_app), R.string.map_my_fitness)
            editor.putInt(context.getString(R.string.use_ua_app_icon), R.drawable.mapmyfitness)
            Utilities.writeLog(context, "ua selected mmf")
        } else if (Utilities.isPackageInstalled("com.mapmyrun.android2", manager)) {
            editor.putInt(context.getString(R.string.use_ua_app), R.string.map_my_run)
            editor.putInt(context.getString(R.string.use_ua_app_icon), R.drawable.mapmyrun)
            Utilities.writeLog(context, "ua selected mmrun")
        } else if (Utilities.isPackageInstalled("com.mapmywalk.android2", manager)) {
            editor.putInt(context.getString(R.string.use_ua_app), R.string.map_my_walk)
            editor.putInt(context.getString(R.string.use_ua_app_icon), R.drawable.mapmywalk)
            Utilities.writeLog(context, "ua selected mmw")
        } else if (Utilities.isPackageInstalled("com.mapmyride.android2", manager)) {
            editor.putInt(context.getString(R.string.use_ua_app), R.string.map_my_ride)
            editor.putInt(context.getString(R.string.use_ua_app_icon), R.drawable.mapmyride)
            Utilities.writeLog(context, "ua selected mmride")
        } else {
            // MMF is default
            editor.putInt(context.getString(R.string.use_ua_app), R.string.map_my_fitness)
            editor.putInt(context.getString(R.string.use_ua_app_icon), R.drawable.mapmyfitness)
            Utilities.writeLog(context, "ua selected mmf def")
        }
        // A single commit writes both values for whichever branch ran.
        editor.commit()
    }

    /**
     * Runs requestToken on a new thread and returns immediately. Completion is signalled only by
     * the broadcast that requestToken sends.
     */
    fun requestTokenAsync(context: Context, code: String) {

        val thread : Thread = object : Thread() {
            override fun run() {
                requestToken(context, code)
            }
        }

        // requestToken catches Exception itself, so this handler only sees throwables outside
        // that, such as an Error or a failure while sending the broadcast.
        thread.setUncaughtExceptionHandler { thread, ex ->
            onTokenThreadError(context, thread, ex)
        }

        thread.start()
    }

    /**
     * Logs the full stack trace of whatever escaped the token thread; the thread dies after this,
     * and nothing else is notified.
     */
    private fun onTokenThreadError(context: Context, thread: Thread, e: Throwable) {
        val exceptionText = Utilities.getStackTraceString(e)
        Utilities.writeLog(context, "exception while sending MapMy token message: $exceptionText")
    }

    /**
     * Wraps the given values in a SessionSummary and uploads it synchronously. Returns the
     * session's endTime on success and 0 on failure; endTime 5000 returns 5000 only if the upload
     * succeeded.
     */
    fun saveActivity(context: Context, sport: Sport, exerciseSubSport: SubSport?, startTime: Long,
                     endTime: Long, duration: Long, count: Int,
                     avgHR: Int, maxHR: Int, calorie: Float,
                     distance: Float, avgSpeed: Float, maxSpeed: Float,
                     exerciseLiveData: List<LiveData>?,
                     exerciseLocationData: List<LocationData>?): Long {
        val activityData = SessionSummary(sport).apply {
            this.subSport = exerciseSubSport
            this.startTime = startTime
            this.endTime = endTime
            // duration becomes activeTime in milliseconds; when it is zero, buildWorkoutJson falls
            // back to endTime minus startTime.
            this.activeTime = duration
            this.lapCount = count
            this.avgHeartRate = avgHR
            this.maxHeartRate = maxHR
            this.calories = calorie
            this.distance = distance
            this.avgSpeed = avgSpeed
            this.maxSpeed = maxSpeed
            liveData = exerciseLiveData
            locationData = exerciseLocationData
        }

        val resultOk = SportSyncer.uploadWorkout(context, activityData)

        return if(resultOk)
            activityData.endTime
        else 0L
    }

    /**
     * Posts one workout as gzip-compressed JSON with the stored access token. Returns true for any
     * status below 400. Returns false for 400 and above, for exceptions, or when the JSON cannot
     * be built.
     */
    fun uploadWorkout(context: Context, activityData: SessionSummary) : Boolean {
        val token  = getAccessToken(context)
        try {
            val url = URL("https://api.mapmyfitness.com/v7.1/workout/")
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.doInput = true
            connection.useCaches = false
            connection.requestMethod = "POST"
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Content-Encoding", "gzip")
            connection.setRequestProperty("Api-Key", "YOUR_UA_CLIENT_ID")
            connection.connect()

            // The connection is opened before the body is built, so a failed build disconnects it
            // before returning false.
            val json = buildWorkoutJson(context, activityData) ?: run { connection.disconnect(); return false }

            // The compressed bytes match the Content-Encoding header. Closing the gzip stream
            // writes its trailer and closes the connection's output stream, and only then is the
            // status read.
            val gzipStream = GZIPOutputStream(connection.outputStream)
            gzipStream.write(json.toString().toByteArray(StandardCharsets.UTF_8))
            gzipStream.close()

            // if responsecode is >=400 then an error occurred
            val responseCode = connection.responseCode
            // Error bodies are read and joined like the other requests before the flag decision
            // below.
            if (responseCode >= 400) {
                val input = InputStreamReader(connection.errorStream)
                val reader = BufferedReader(input)
                val sb = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    sb.append(line)
                }
                reader.close()
                input.close()
                val errorMessage = sb.toString()

                // timeouts (408, 504) do NOT set the connection_error flag
                // for other errors, do set the flag
                if ((responseCode != 408) and (responseCode != 504)) {
                    // store connection error
                    val pref = PreferenceManager.getDefaultSharedPreferences(context)
                    val editor = pref.edit()
                    // set connection_error flag
                    editor.putBoolean(context.getString(R.string.ua_connection_error), true)
                    editor.commit()
                }

                // Logged for every error status, whether or not it was a timeout.
                Utilities.writeLog(context, "error with MapMyFitness store workout: $responseCode $errorMessage")
                return false
            } else {
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                // Only the first response line is read and logged; the body is not parsed.
                val line = reader.readLine()
                reader.close()

                Utilities.writeDebugLog(context,"MapMyFitness workout response: $line")
                return true
            }
        } catch (e: Exception) {
            // Exceptions return false without setting the connection-error flag.
            Utilities.writeLog(context, "error storing MapMyFitness workout: $e")
            return false
        }
    }

    /**
     * Uploads workCount sessions given as parallel arrays, where index i of every array describes
     * session i. Each array needs at least workCount entries, or an ArrayIndexOutOfBoundsException
     * escapes. countType is not read. Returns the latest endTime among successful uploads, or 0 if
     * none succeeded.
     */
    fun saveActivities(context: Context, workCount: Int, startTime: LongArray,
                       endTime: LongArray, exerciseType: IntArray, count: IntArray,
                       countType: IntArray, duration: LongArray, avgHR: IntArray,
                       maxHR: IntArray, calorie: FloatArray, distance: FloatArray,
                       avgSpeed: FloatArray,
                       maxSpeed: FloatArray, liveDataListArray: Array<List<LiveData>>,
                       locationDataListArray: Array<List<LocationData>>): Long {
        // keep track of the latest endtime of saved activities
        var mostRecentEndTime = 0L
        // Uploads run one after another on the calling thread, and a failure skips only that
        // session.
        for (i in 0 until workCount) {
            val exerciseSport = FitExporter.sportFromCode(context, exerciseType[i])
            // The sub sport depends on the type code, the count and whether any location samples
            // exist.
            val exerciseSubSport = FitExporter.subSportFromCode(context, exerciseType[i], count[i],
                locationDataListArray[i].isNotEmpty())
            Utilities.writeDebugLog(context, "store SH act to UA: ${exerciseSport.name}")
            val activityData = SessionSummary(exerciseSport).apply {
                this.subSport = exerciseSubSport
                this.startTime = startTime[i]
                this.endTime = endTime[i]
                this.activeTime = duration[i]
                lapCount = count[i]
                avgHeartRate = avgHR[i]
                maxHeartRate = maxHR[i]
                calories = calorie[i]
                this.distance = distance[i]
                this.avgSpeed = avgSpeed[i]
                this.maxSpeed = maxSpeed[i]
                liveData = liveDataListArray[i]
                locationData = locationDataListArray[i]
            }

            // keep track of the latest end date of saved activities
            if (uploadWorkout(context, activityData) && activityData.endTime > mostRecentEndTime) {
                // Trace: end times 1000, 3000 and 2000, with the second upload failing, leave
                // 2000.
                mostRecentEndTime = activityData.endTime
            }
        }

        // 0 means that no session was uploaded, including when workCount is 0.
        return mostRecentEndTime
    }
}
