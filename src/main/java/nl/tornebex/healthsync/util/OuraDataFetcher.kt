/*
 * Pulls health data from the Oura cloud API v2 over HttpURLConnection and hands it to whichever
 * destinations the sync settings select. Each fetch method builds a dated request with the bearer
 * token, parses the JSON into the app's record types and never throws on network or parse
 * failures. Each sync method fetches one time window, filters the records, sends them to every
 * enabled writer and returns the latest timestamp it handled. The network methods share two
 * default preferences: a retry counter that failures raise and most 200 responses reset, and a
 * connection error flag that is set once the counter passes its limit or a request is refused.
 * Tokens come in order: connectOura opens the authorization page, fetchOuraToken trades the
 * returned code for tokens, refreshToken later replaces them, and each rewrites the single
 * OuraConnectionSettings row through saveConnectionSettings.
 */
package nl.tornebex.healthsync.util

import android.content.Context
import android.os.AsyncTask
import androidx.preference.PreferenceManager
import org.json.JSONObject
import app.health.SessionSummary
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.time.ZonedDateTime
import java.util.Calendar
import java.util.Locale
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.data.LiveData
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.sqlite.SQLiteDatabaseCorruptException
import app.health.DistanceRecord2
import com.garmin.fit.Sport
import com.garmin.fit.SubSport
import java.time.Instant
import app.health.HeartRateData
import app.health.RestingHeartRateData
import app.health.HrvData
import app.health.SleepSession
import app.health.SleepStage
import com.samsung.android.sdk.healthdata.HealthDataStore
import java.io.FileNotFoundException
import java.util.Date
import androidx.health.connect.client.HealthConnectClient
import android.content.SharedPreferences
import nl.tornebex.healthsync.data.TemperatureData
import android.content.ActivityNotFoundException
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import app.health.IntervalRecord

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.ArrayList

/**
 * A Kotlin object, so one instance is shared by every caller, including the two formatter fields
 * below and the nested task class that reaches its private saveConnectionSettings.
 */
object OuraDataFetcher {

    /**
     * Short date and time format in the English locale and the device's default time zone; it only
     * turns epoch times into text for log lines and is shared by every method here.
     */
    private var dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH)

    @JvmStatic
    fun getClientId(context: Context): String? {
        var result: String? = null
        val healthSyncDBHelper = Utilities.getDatabaseHelper(context)
        val db = healthSyncDBHelper.readableDatabase
        // The whole table is queried with no selection, and only the first row is read;
        // saveConnectionSettings deletes every row before inserting its own.
        val cursor = db.query("OuraConnectionSettings", arrayOf("_id", "client_id"), null, null, null, null, null)
        if (cursor.count > 0) {
            cursor.moveToFirst()
            result = cursor.getString(cursor.getColumnIndex("client_id"))
        }
        cursor.close()
        return result
    }

    // fetch Oura workouts
    private fun fetchWorkouts(context: Context, token: String?, startTime: Long, endTime: Long, nextToken: String? = null ) : MutableList<SessionSummary> {
        // Collects the Oura workouts for the local days from startTime to endTime, follows
        // next_token pages by calling itself with the same window, and attaches heart rate samples
        // to each kept workout. Network and parse failures are caught here: they are logged,
        // adjust the shared retry counter or error flag, and the workouts gathered so far are
        // returned.
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val prefsEditor = preferences.edit()

        // start date and end date are sent in the yyyy-MM-dd format
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

        val result = mutableListOf<SessionSummary>()
        try {
            // DateFormat.format accepts a Number as epoch milliseconds, so the Long times format
            // directly; the day comes from the default time zone, so a time just after local
            // midnight already belongs to the new day.
            val startDate = sdf.format(startTime)
            val endDate = sdf.format(endTime)

            // Empty on the first page; every later page appends the token returned by the page
            // before it.
            var nextTokenUrl = ""
            if (nextToken != null) {
                nextTokenUrl = "&next_token=$nextToken"
            }

            val url = "https://api.ouraring.com/v2/usercollection/workout?start_date=$startDate&end_date=$endDate" + nextTokenUrl
            Utilities.logMessage(context, "v2 url: $url")
            // The 5 s limit covers only setting up the connection; when it passes, the
            // SocketTimeoutException lands in its own catch below.
            var urlConnection = URL(url).openConnection() as HttpURLConnection
            urlConnection.connectTimeout = 5000
            urlConnection.useCaches = false
            urlConnection.requestMethod = "GET"
            urlConnection.setRequestProperty("Authorization", "Bearer $token")
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            urlConnection.connect()

            val statusCode = urlConnection.responseCode
            // A 4xx or 5xx status ends this page and every later one: the error body is read from
            // errorStream only for the log, and the list built so far, still empty in this call,
            // is returned without touching the counter or flag.
            if (statusCode >= 400) {
                val error = InputStreamReader(urlConnection.errorStream)
                val bufReader = BufferedReader(error)
                val errorResult = StringBuilder()
                while (true) {
                    val line = bufReader.readLine() ?: break
                    errorResult.append(line)
                }
                bufReader.close()
                error.close()
                Utilities.logMessage(context, "httpresult error for O workout request: $statusCode error message: $errorResult")
                return result
            }

            // Only the first line of the body is read, so the JSON must arrive on one line; if
            // that line is not a complete object, or the body is empty, the JSONObject call below
            // throws outside the inner try and the outer catch counts it as a failed attempt.
            val `in` = urlConnection.inputStream
            val inputStreamReader = InputStreamReader(`in`)
            val reader = BufferedReader(inputStreamReader)
            val response = reader.readLine()
            reader.close()
            val resultMessage = urlConnection.responseMessage
            // A 2xx status other than 200, such as 204, skips parsing and sets the error flag at
            // once in the else branch, without the retry counting used for network failures.
            if (statusCode == 200) {
                // A 200 clears both the flag and the counter; commit writes synchronously, so the
                // reset is stored before the parsing and the nested heart rate requests below run.
                prefsEditor.putBoolean(context.getString(R.string.oura_connection_error), false)
                prefsEditor.putInt(context.getString(R.string.oura_connection_retry_count), 0)
                prefsEditor.commit()

                Utilities.logDebugMessage(context, "O workout response: $response")
                val jsonObj = JSONObject(response)
                try {
                    // optString returns the text "null" for a JSON null value and the null
                    // fallback only for a missing key; the check further down treats both, and a
                    // blank string, as the last page.
                    val newNextToken = jsonObj.optString("next_token", null)
                    // A missing data array, or a workout lacking activity, start_datetime,
                    // end_datetime or source, throws into the inner catch, which logs it; workouts
                    // added before the throw are kept and no further page is requested.
                    val jsonArray = jsonObj.getJSONArray("data")
                    for (i in 0 until jsonArray.length()) {
                        val activityObj = jsonArray.getJSONObject(i)
                        val activity = activityObj.getString("activity")
                        val distance = activityObj.optDouble("distance", 0.0).toFloat()
                        val calories = activityObj.optDouble("calories", 0.0).toFloat()
                        val startDateTime = activityObj.getString("start_datetime")
                        val endDateTime = activityObj.getString("end_datetime")
                        val source = activityObj.getString("source")

                        // only workouts from these sources are used
                        val validSources = listOf("confirmed", "manual", "workout_heart_rate")

                        // Only the three listed source values are kept; a workout with any other
                        // source is logged and left out of the result.
                        if (validSources.contains(source)) {
                            Utilities.logDebugMessage(context, "found O workout $activity source $source distance: $distance cals $calories start $startDateTime end $endDateTime")

                            // toGarminSport turns the lowercased activity name into a FIT Sport,
                            // falling back to GENERIC; toGarminSubSport gives null for names
                            // without a sub sport, and that null is stored as is.
                            val workout = SessionSummary(toGarminSport(context, activity))
                            // The times are parsed from the same fields a second time;
                            // toEpochSecond drops the fraction, so both ends are whole seconds
                            // expressed in milliseconds. Example: an end 45 minutes after the
                            // start gives an activeTime of 2,700,000 ms.
                            val startDate = ZonedDateTime.parse(activityObj.getString("start_datetime")).toEpochSecond() * 1000
                            val endDate = ZonedDateTime.parse(activityObj.getString("end_datetime")).toEpochSecond() * 1000

                            workout.startTime = startDate
                            workout.endTime = endDate
                            workout.activeTime = endDate - startDate
                            workout.subSport = toGarminSubSport(activity)
                            workout.calories = calories
                            workout.distance = distance

                            // only add the heart rate data points that are within the workout time
                            val heartRateData = fetchHeartRates(context, token, workout.startTime, endDate).first
                            val liveData = mutableListOf<LiveData>()
                            for (heartRateDataPoint in heartRateData) {
                                // Both ends are inclusive. Example: for a workout from 10:00:00 to
                                // 10:45:00, a sample at 10:45:00 is kept and one at 10:45:01 is
                                // dropped.
                                if (startDate <= heartRateDataPoint.timestamp && heartRateDataPoint.timestamp <= endDate) {
                                    liveData.add(
                                            LiveData(heartRateDataPoint.timestamp, heartRateDataPoint.bpm.toFloat()))
                                }
                            }
                            // When no sample falls inside the workout, liveData is not assigned,
                            // so the workout keeps the value SessionSummary starts with.
                            if (liveData.isNotEmpty()) {
                                workout.liveData = liveData
                            }

                            result.add(workout)
                        } else {
                            Utilities.logMessage(context, "found O workout with other source: $source")
                        }
                    }
                    // call oura api again if there are more workouts to get
                    if (newNextToken != null && !newNextToken.isBlank() && newNextToken != "null") {
                        result.addAll(fetchWorkouts(context, token, startTime, endTime, newNextToken))
                    }
                } catch (e: Exception) {
                    Utilities.logMessage(context, "exception json workout: $e")
                }
            } else {
                Utilities.logMessage(context, "oura workout result error: $resultMessage")
                prefsEditor.putBoolean(context.getString(R.string.oura_connection_error), true)
                prefsEditor.commit()
            }
        } catch (e: UnknownHostException) {
            // Network failures count attempts in the shared counter: while it is 20 or less it
            // goes up by one; once a failure finds it above 20, the error flag is set and the
            // counter stays where it is. Example: a counter of 20 becomes 21 without a flag, and
            // the next failure sees 21 and sets the flag. Only a 200 from one of the fetch methods
            // puts it back to 0.
            Utilities.logMessage(context, "unknown host error with workout request: $e")
            // only start showing connection errors after the 20th retry
            if (preferences.getInt(context.getString(R.string.oura_connection_retry_count), 0) > 20) {
                prefsEditor.putBoolean(context.getString(R.string.oura_connection_error), true)
                prefsEditor.commit()
            } else {
                prefsEditor.putInt(context.getString(R.string.oura_connection_retry_count), preferences.getInt(context.getString(R.string.oura_connection_retry_count), 0) + 1)
                prefsEditor.commit()
            }
        } catch (e: SocketTimeoutException) {
            // Counted exactly like an unknown host; the timeout comes from the 5 s connect limit
            // set above.
            Utilities.logMessage(context, "socket timeout error with oura workout request: $e")
            // only start showing connection errors after the 20th retry
            if (preferences.getInt(context.getString(R.string.oura_connection_retry_count), 0) > 20) {
                prefsEditor.putBoolean(context.getString(R.string.oura_connection_error), true)
                prefsEditor.commit()
            } else {
                prefsEditor.putInt(context.getString(R.string.oura_connection_retry_count), preferences.getInt(context.getString(R.string.oura_connection_retry_count), 0) + 1)
                prefsEditor.commit()
            }
        } catch (e: Exception) {
            // Other failures, such as a top-level JSON parse error or a null body, use the same
            // limit of 20 in this method, while most other fetch methods here flag them after more
            // than 5.
            Utilities.logMessage(context, "error with oura workout request: $e")
            // only start showing connection errors after the 20th retry
            if (preferences.getInt(context.getString(R.string.oura_connection_retry_count), 0) > 20) {
                prefsEditor.putBoolean(context.getString(R.string.oura_connection_error), true)
                prefsEditor.commit()
            } else {
                prefsEditor.putInt(context.getString(R.string.oura_connection_retry_count), preferences.getInt(context.getString(R.string.oura_connection_retry_count), 0) + 1)
                prefsEditor.commit()
            }
        }
        return result
    }

    // fetch user email from Oura
    private fun fetchUserEmail(context: Context, token: String): String?  {
        // Asks the personal_info endpoint for the account e-mail with a freshly issued access
        // token and returns it, or null on any failure. fetchOuraToken stores the result as the
        // client id. Preferences are written with apply here, so the writes finish in the
        // background, and other exceptions set the flag after more than 5 counted attempts rather
        // than 20.
        var result: String? = null
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val prefsEditor = preferences.edit()
        try {
            val url = "https://api.ouraring.com/v2/usercollection/personal_info"
            val urlConnection = URL(url).openConnection() as HttpURLConnection
            urlConnection.connectTimeout = 5000
            urlConnection.useCaches = false
            urlConnection.requestMethod = "GET"
            urlConnection.setRequestProperty("Authorization", "Bearer $token")
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            urlConnection.connect()

            val statusCode = urlConnection.responseCode
            // Any status other than 200, other 2xx codes included, counts as an error: the body is
            // logged and null is returned without changing the flag or the counter.
            if (statusCode != 200) {
                val error = InputStreamReader(urlConnection.errorStream)
                val bufReader = BufferedReader(error)
                val errorResult = StringBuilder()
                while (true) {
                    val line = bufReader.readLine() ?: break
                    errorResult.append(line)
                }
                bufReader.close()
                error.close()
                Utilities.logMessage(context, "error with O access user info: $errorResult")
                return result
            }

            val resultMessage = urlConnection.responseMessage

            val reader = BufferedReader(InputStreamReader(urlConnection.inputStream))
            val response = reader.readLine()
            reader.close()
            Utilities.logMessage(context, "user info query result error: $resultMessage")
            Utilities.logDebugMessage(context, "user info query response: $response")

            // The flag and counter are reset before the body is parsed, so a 200 whose body has no
            // email field still clears them while the method returns null.
            prefsEditor.putBoolean(context.getString(R.string.oura_connection_error), false)
            prefsEditor.putInt(context.getString(R.string.oura_connection_retry_count), 0)
            prefsEditor.apply()

            val jsonObj = JSONObject(response)
            try {
                // getString throws when the email field is missing or JSON null; the inner catch
                // logs it and result stays null.
                result = jsonObj.getString("email")
            } catch (e: Exception) {
                Utilities.logMessage(context, "exception json user info: $e")
            }
        } catch (e: UnknownHostException) {
            Utilities.logMessage(context, "unknown host error with user info request: $e")
            // only start showing connection errors after the 20th retry
            if (preferences.getInt(context.getString(R.string.oura_connection_retry_count), 0) > 20) {
                prefsEditor.putBoolean(context.getString(R.string.oura_connection_error), true)
                prefsEditor.apply()
            } else {
                prefsEditor.putInt(context.getString(R.string.oura_connection_retry_count), preferences.getInt(context.getString(R.string.oura_connection_retry_count), 0) + 1)
                prefsEditor.apply()
            }
        } catch (e: SocketTimeoutException) {
            Utilities.logMessage(context, "socket timeout error with oura user info request: $e")
            // only start showing connection errors after the 20th retry
            if (preferences.getInt(context.getString(R.string.oura_connection_retry_count), 0) > 20) {
                prefsEditor.putBoolean(context.getString(R.string.oura_connection_error), true)
                prefsEditor.apply()
            } else {
                prefsEditor.putInt(context.getString(R.string.oura_connection_retry_count), preferences.getInt(context.getString(R.string.oura_connection_retry_count), 0) + 1)
                prefsEditor.apply()
            }
        } catch (e: Exception) {
            // A body that is not JSON ends up here, since the JSONObject call above sits outside
            // the inner try; it is counted with the lower limit of 5.
            Utilities.logMessage(context, "error with oura user info request: $e")
            // only start showing connection errors after the 5th retry
            if (preferences.getInt(context.getString(R.string.oura_connection_retry_count), 0) > 5) {
                prefsEditor.putBoolean(context.getString(R.string.oura_connection_error), true)
                prefsEditor.apply()
            } else {
                prefsEditor.putInt(context.getString(R.string.oura_connection_retry_count), preferences.getInt(context.getString(R.string.oura_connection_retry_count), 0) + 1)
                prefsEditor.apply()
            }
        }
        return result
    }

    // refresh Oura token
    // returns ERROR: refresh token result was error or exception
    // returns SUCCESS: refresh token result is ok
    // returns RETRY: refresh token result was an UnknownHostException, the request can be retried
    private fun refreshToken(context: Context, refreshToken: String, calledFromSyncTask: Boolean) : OuraTokenResult {
        // The result defaults to ERROR: only a 200 response turns it into SUCCESS, and only an
        // unknown host while the counter is 20 or less turns it into RETRY.
        var returnValue = OuraTokenResult.ERROR
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val prefsEditor = preferences.edit()
        // Editor for the token preferences from Utilities.getTokenPreferences; the new access and
        // refresh tokens go there, apart from the default preferences that hold the counter.
        val sharedPreferences = Utilities.getTokenPreferences(context).edit()
        try {
            // The refresh token travels in the query string of the POST; nothing is written to the
            // request body even though doOutput is set.
            val proxyUrl = "https://proxy.example/oura-refresh-token?refresh_token=$refreshToken"
            val url = URL(proxyUrl)

            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.doInput = true
            urlConnection.doOutput = true
            // A 4 s connect limit, one second shorter than the data requests use.
            urlConnection.connectTimeout = 4000
            urlConnection.useCaches = false
            urlConnection.requestMethod = "POST"
            urlConnection.setRequestProperty("Authorization", "AUTHORIZATION_KEY_PLACEHOLDER")
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

            urlConnection.connect()

            val statusCode = urlConnection.responseCode
            // A 4xx or 5xx returns ERROR right away without touching the counter, so a rejected
            // refresh token never yields RETRY.
            if (statusCode >= 400) {
                val error = InputStreamReader(urlConnection.errorStream)
                val bufReader = BufferedReader(error)
                val errorResult = StringBuilder()
                while (true) {
                    val line = bufReader.readLine() ?: break
                    errorResult.append(line)
                }
                bufReader.close()
                error.close()
                Utilities.logMessage(context, "httpresult error for O refresh token request: $errorResult")
                return returnValue
            }

            // Only the first line of the body is read, so the token JSON must be on one line.
            val reader = BufferedReader(InputStreamReader(urlConnection.inputStream))
            var response = reader.readLine()
            reader.close()

            // save the refresh value
            if (response != null && response.length > 10) {
                // Bodies of 10 characters or fewer, or no body at all, save nothing, yet a 200
                // still returns SUCCESS below. A missing access_token, refresh_token or expires_in
                // throws before anything is saved, and the generic catch makes the result ERROR.
                val jsonObj = JSONObject(response)
                val newToken = jsonObj.getString("access_token")
                val newRefreshToken = jsonObj.getString("refresh_token")
                // expires_in is in seconds; multiplying by 1000 gives milliseconds. Example: 86400
                // becomes 86,400,000 ms, so the stored end time lies one day after now.
                val newDuration = jsonObj.getLong("expires_in") * 1000
                val newEndTime = Calendar.getInstance().timeInMillis + newDuration
                val newEndTimeString = newEndTime.toString()
                Utilities.logMessage(context, "O token refresh, token duration: $newDuration end time: ${dateFormat.format(newEndTime)}")
                // The client id is read before the row is replaced, because saveConnectionSettings
                // deletes the row and inserts one holding only the values passed to it; a null
                // client id is stored as null.
                val clientId = getClientId(context)
                // From a sync task the row is rewritten by an AsyncTask in the background,
                // otherwise on the calling thread before this method returns. Only the end time
                // and the client id carry values; both token columns get the literal text
                // no_longer_used, since the tokens themselves go to preferences below.
                if (calledFromSyncTask) {
                    SettingsSyncTask(context).execute("no_longer_used", newEndTimeString, "no_longer_used", clientId)
                } else {
                    saveConnectionSettings(context, "no_longer_used", newEndTimeString, "no_longer_used", clientId)
                }

                // Both tokens are committed synchronously, so they are stored before the result is
                // returned, even when the row update above is still running in the background.
                sharedPreferences.putString(context.getString(R.string.oura_token), newToken)
                sharedPreferences.putString(context.getString(R.string.oura_refresh_token), newRefreshToken)
                sharedPreferences.commit()
            }

            val resultMessage = urlConnection.responseMessage
            // Reaching this point means the status was below 400. Example: a 201 with a token body
            // saves the tokens but still returns ERROR, because only 200 counts as SUCCESS.
            if (statusCode == 200) {
                Utilities.logMessage(context, "refresh token request result is ok: $resultMessage")
                returnValue = OuraTokenResult.SUCCESS
            } else {
                Utilities.logMessage(context, "refresh token request result error: $resultMessage")
            }
        } catch (e: UnknownHostException) {
            // Only this catch can produce RETRY. With a counter from 0 to 20, up to 21
            // unknown-host failures in a row return RETRY and raise the counter, and the next one
            // returns ERROR without changing it. A socket timeout falls to the generic catch and
            // returns ERROR without counting.
            Utilities.logMessage(context, "error with refresh token request: $e")
            // prevent infinite retry of refreshing the token
            if (preferences.getInt(context.getString(R.string.oura_connection_retry_count), 0) > 20)  {
                return returnValue
            } else {
                prefsEditor.putInt(context.getString(R.string.oura_connection_retry_count), preferences.getInt(context.getString(R.string.oura_connection_retry_count), 0) + 1)
                prefsEditor.apply()
                returnValue = OuraTokenResult.RETRY
            }
        } catch (e: Exception) {
            // Every other exception, including a JSON parse error or a missing key, only logs and
            // returns ERROR.
            Utilities.logMessage(context, "error with refresh token request: $e")
        }
        return returnValue
    }

    // background task that saves the connection settings
    class SettingsSyncTask(context: Context) : AsyncTask<String?, Void, Void>() {
        /**
         * Rewrites the connection row off the calling thread: execute passes the four strings to
         * doInBackground, which forwards them unchanged and in order to saveConnectionSettings.
         * The context given to the constructor is kept for the lifetime of the task.
         */
        lateinit var mContext: Context

        init {
            mContext = context
        }

        /**
         * Runs on an AsyncTask worker thread and always returns null; with no onPostExecute
         * defined, the caller gets no signal when the row has been written.
         */
        override fun doInBackground(vararg settingsData: String?): Void? {
            saveConnectionSettings(mContext, *settingsData)
            return null
        }
    }


    /**
     * Trades an authorization code for tokens, stores the access and refresh tokens in the Oura
     * preferences, rewrites the connection row with the expiry time and the account e-mail, and
     * sets encrypted_oura so getOuraToken and getRefreshToken read preferences from then on. The
     * connection error flag ends up false only for a 200; any other status or any exception sets
     * it. The retry counter is never touched here. It makes blocking network calls, fetchUserEmail
     * among them, so it must run off the main thread.
     */
    fun fetchOuraToken(context: Context, authorizationCode: String) {
        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        val settingsEditor = settings.edit()
        // Tokens go through the editor from Utilities.getOuraPreferences; the default-preference
        // editor above holds only the two flags.
        val settingsDataEditor = Utilities.getOuraPreferences(context).edit()

        try {
            // The code travels in the query string of the POST, not in a request body.
            val verificationURL =
                URL(
                    "https://server3.syncbackend.example/oura-token?code=" + authorizationCode
                )

            val connection = verificationURL.openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.doInput = true
            connection.doOutput = true
            connection.useCaches = false
            connection.requestMethod = "POST"
            connection.setRequestProperty("Authorization", "syncvendor.example")
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

            connection.connect()

            // The body is read before the status is checked; for a 4xx or 5xx, inputStream throws,
            // which skips the token handling and lands in the catch that sets the error flag.
            val inputStreamReader = InputStreamReader(connection.inputStream)
            var jsonReader = BufferedReader(inputStreamReader)
            var line = jsonReader.readLine()
            jsonReader.close()
            // Bodies of 10 characters or fewer store nothing, but the status check below still
            // decides the flag.
            if (line != null && line.length > 10) {
                // Positions follow saveConnectionSettings: 0 token column, 1 end time, 2 refresh
                // token column, 3 client id. Slots 0 and 2 hold the literal no_longer_used because
                // the live tokens are kept in preferences.
                val settingsData = arrayOfNulls<String>(4)
                settingsData[0] = "no_longer_used"
                val jsonObject = JSONObject(line)
                val accessToken = jsonObject.getString("access_token")
                val refreshToken = jsonObject.getString("refresh_token")
                // expires_in seconds times 1000, added to the current time. Example: 3600 gives an
                // end time one hour from now.
                val duration = (1000 * jsonObject.getLong("expires_in"))
                val expiryDate = Calendar.getInstance().getTimeInMillis() + duration
                settingsData[1] = expiryDate.toString()
                settingsData[2] = "no_longer_used"
                // fetchUserEmail makes its own request with the new access token; when it fails,
                // null is stored as the client id. getString never returns null, so the !! does
                // not throw.
                settingsData[3] = fetchUserEmail(context, accessToken!!)
                val syncer = SettingsSyncTask(context)
                // The row is written by a background task and may not exist yet when this method
                // returns, while the tokens below are committed synchronously.
                syncer.execute(*settingsData)
                settingsDataEditor.putString(
                    context.getString(R.string.oura_refresh_token), refreshToken
                )
                settingsDataEditor.putString(
                    context.getString(R.string.oura_token), accessToken
                )
                // the tokens are read from the encrypted preferences from now on
                settingsEditor.putBoolean(context.getString(R.string.encrypted_oura), true)
                // Only the token editor is committed here. encrypted_oura sits in the default
                // editor and is persisted by whichever apply runs later, in one of the status
                // branches or in the catch, so it is saved on every path that reaches this line.
                settingsDataEditor.commit()
            }

            val responseCode = connection.responseCode
            val responseMessage = connection.responseMessage
            // A 2xx other than 200 still saves the tokens above but sets the error flag.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                var logMessage = "token request result is ok: " + responseMessage
                Utilities.logMessage(context, logMessage)
                settingsEditor.putBoolean(
                    context.getString(R.string.oura_connection_error),
                    false
                )
                settingsEditor.apply()
            } else {
                var logMessage = "token request result is wrong"
                Utilities.logMessage(context, logMessage)
                settingsEditor.putBoolean(
                    context.getString(R.string.oura_connection_error), true
                )
                settingsEditor.apply()
            }
        } catch (e: Exception) {
            // Any exception, whether an error status surfacing from inputStream, a parse error or
            // a missing JSON key, sets the flag directly; this method has no retry counting.
            Utilities.logMessage(context, "error with token request: " + e)
            settingsEditor.putBoolean(
                context.getString(R.string.oura_connection_error), true
            )
            settingsEditor.apply()
        }
    }

    // Replaces the stored connection settings and announces the update
    private fun saveConnectionSettings(context: Context, vararg ss: String?) {
        // ss is positional and needs at least four entries: token, end time in epoch milliseconds
        // as text, refresh token, client id. The delete and the insert run as two separate
        // transactions, so another reader can briefly find the table empty. Receivers of the
        // broadcast at the end learn that the row changed.
        val writableDatabase = Utilities.getDatabaseHelper(context).writableDatabase
        try {
            writableDatabase.beginTransaction()
            // Deleting every row before the insert keeps the table at one row, which is why the
            // readers in this file look only at the first row.
            writableDatabase.delete("OuraConnectionSettings", null, null)
            writableDatabase.setTransactionSuccessful()
            writableDatabase.endTransaction()
        } catch (e: SQLiteDatabaseCorruptException) {
            // Only a corrupt database is caught here; the insert below is still attempted.
            Utilities.logMessage(context, "delete oura connection settings failed: " + e)
        }
        var tokenEndTime: Long
        try {
            // A null end time throws from !!, which this catch does not handle; a value that is
            // not a number is logged and stored as 0. Example: "12345" stores 12345, "abc" stores
            // 0.
            tokenEndTime = ss[1]!!.toLong()
        } catch (e: NumberFormatException) {
            Utilities.logMessage(context, "O token end time number format: " + ss[1])
            tokenEndTime = 0L
        }
        // Columns are filled by position; a null entry for the token, refresh token or client id
        // is stored as SQL NULL.
        val values = ContentValues()
        values.put("token", ss[0])
        values.put("token_end_time", tokenEndTime)
        values.put("refresh_token", ss[2])
        values.put("client_id", ss[3])
        writableDatabase.beginTransaction()
        writableDatabase.insert("OuraConnectionSettings", null, values)
        writableDatabase.setTransactionSuccessful()
        writableDatabase.endTransaction()
        // setPackage limits the broadcast to receivers inside this app's own package.
        val intent = Intent()
        intent.action = "nl.tornebex.healthsync.OURACONNECTIONSETTINGSUPDATE"
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }

    // Writes the value for the whole day of the given time, up to 23:59
    private fun storeDayValue(
        context: Context,
        dataType: String?,
        dataName: String?,
        value: Int,
        time: Long,
        endTime: Long,
        flag: Boolean
    ) {
        // The day end is built by setting hour 23 and minute 59 on the given time, keeping its
        // seconds and milliseconds. Example: 14:30:12.500 becomes 23:59:12.500 on the same day,
        // and dayStartTime comes from Utilities.getStartOfDay.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        val dayEndTime = calendar.timeInMillis
        val dayStartTime = Utilities.getStartOfDay(time)
        // dataType and dataName must not be null, or !! throws; the value goes in twice, followed
        // by a 0.
        DayRecordStore.insertSteps(context, dataType!!, dataName!!, value, value, 0, dayStartTime, dayEndTime)
    }

    /**
     * Maps one character of the sleep_phase_5_min text: '1' deep, '2' light, '3' rem, '4' awake;
     * any other character counts as light.
     */
    private fun mapSleepStageCode(code: Char): String {
        when (code) {
            '1' -> return "deep"
            '2' -> return "light"
            '3' -> return "rem"
            '4' -> return "awake"
        }
        // Unknown characters fall through to light instead of failing, so a sleep string always
        // yields a stage per slot.
        return "light"
    }

    /**
     * Maps the activity name, lowercased first so case does not matter, to a FIT Sport. Several
     * names share a sport and differ only in toGarminSubSport: yoga and pilates are both TRAINING,
     * with the YOGA and PILATES sub sports.
     */
    private fun toGarminSport(context: Context, oSport: String): Sport {
        when (oSport.lowercase()) {
            "archery" -> return Sport.GENERIC
            "badminton" -> return Sport.GENERIC
            "baseball" -> return Sport.GENERIC
            "basketball" -> return Sport.BASKETBALL
            "bowling" -> return Sport.GENERIC
            "boxing" -> return Sport.BOXING
            "climbing" -> return Sport.ROCK_CLIMBING
            "cricket" -> return Sport.GENERIC
            "crosscountryskiing" -> return Sport.CROSS_COUNTRY_SKIING
            "crosstraining" -> return Sport.TRAINING
            "cycling" -> return Sport.CYCLING
            "dance" -> return Sport.GENERIC
            "diving" -> return Sport.GENERIC
            "discsports" -> return Sport.GENERIC
            "downhillskiing", "kiteskiing" -> return Sport.ALPINE_SKIING
            "elliptical" -> return Sport.TRAINING
            "finnishbaseball" -> return Sport.GENERIC
            "fishing" -> return Sport.FISHING
            "floorball" -> return Sport.GENERIC
            "footballamerican" -> return Sport.AMERICAN_FOOTBALL
            "gymnastics" -> return Sport.TRAINING
            "golf" -> return Sport.GOLF
            "handball" -> return Sport.GENERIC
            "hiit" -> return Sport.TRAINING
            "hiking" -> return Sport.HIKING
            "hockey" -> return Sport.GENERIC
            "horsebackriding" -> return Sport.HORSEBACK_RIDING
            "housework" -> return Sport.GENERIC
            "hulahoop" -> return Sport.GENERIC
            "hunting" -> return Sport.HUNTING
            "iceskating" -> return Sport.ICE_SKATING
            "kettlebell" -> return Sport.TRAINING
            "jumpingrope" -> return Sport.TRAINING
            "kitesurfing" -> return Sport.KITESURFING
            "lacrosse" -> return Sport.GENERIC
            "martialarts" -> return Sport.GENERIC
            "mountainbiking" -> return Sport.CYCLING
            "nordicwalking" -> return Sport.WALKING
            "orienteering" -> return Sport.GENERIC
            "rollerskiing" -> return Sport.INLINE_SKATING
            "rollerblading" -> return Sport.INLINE_SKATING
            "rowing" -> return Sport.ROWING
            "rugby" -> return Sport.GENERIC
            "running" -> return Sport.RUNNING
            "sailing" -> return Sport.SAILING
            "skateboarding" -> return Sport.GENERIC
            "snowboarding" -> return Sport.SNOWBOARDING
            "snowshoeing" -> return Sport.SNOWSHOEING
            "soccer" -> return Sport.SOCCER
            "softball" -> return Sport.GENERIC
            "squash" -> return Sport.GENERIC
            "surfing" -> return Sport.SURFING
            "stretching" -> return Sport.GENERIC
            "stairexercise" -> return Sport.TRAINING
            "strengthtraining" -> return Sport.TRAINING
            "swimming" -> return Sport.SWIMMING
            "coreexercise" -> return Sport.TRAINING
            "flexibility" -> return Sport.TRAINING
            "taichi" -> return Sport.GENERIC
            "tennis" -> return Sport.TENNIS
            "tabletennis" -> return Sport.GENERIC
            "trampoline" -> return Sport.GENERIC
            "volleyball" -> return Sport.GENERIC
            "walking" -> return Sport.WALKING
            "waterfitness" -> return Sport.TRAINING
            "windsurfing" -> return Sport.WINDSURFING
            "yardwork" -> return Sport.GENERIC
            "yoga" -> return Sport.TRAINING
            "padel" -> return Sport.GENERIC
            "pilates" -> return Sport.TRAINING
            "racquetball" -> return Sport.GENERIC
            "paddlesports" -> return Sport.PADDLING
            "fitnessclass" -> return Sport.FITNESS_EQUIPMENT
            "pickleball" -> return Sport.GENERIC
            "other" -> return Sport.GENERIC
        }
        // Only names missing from the table reach this point; they are logged and become GENERIC,
        // while "other" becomes GENERIC without a log line.
        var logMessage = "unknown O workout " + oSport
        Utilities.logMessage(context, logMessage)
        return Sport.GENERIC
    }

    /**
     * Gives the FIT sub sport for the names that need one beyond their sport; every other name
     * gives null. Each name here also appears in toGarminSport, for example mountainbiking becomes
     * CYCLING with MOUNTAIN, and elliptical becomes TRAINING with ELLIPTICAL.
     */
    private fun toGarminSubSport(oSubSport: String): SubSport? {
        when (oSubSport.lowercase()) {
            "crosstraining" -> return SubSport.STRENGTH_TRAINING
            "flexibility" -> return SubSport.FLEXIBILITY_TRAINING
            "gymnastics" -> return SubSport.FLEXIBILITY_TRAINING
            "hiit" -> return SubSport.HIIT
            "yoga" -> return SubSport.YOGA
            "pilates" -> return SubSport.PILATES
            "strengthtraining" -> return SubSport.STRENGTH_TRAINING
            "jumpingrope" -> return SubSport.CARDIO_TRAINING
            "kettlebell" -> return SubSport.STRENGTH_TRAINING
            "mountainbiking" -> return SubSport.MOUNTAIN
            "stairexercise" -> return SubSport.STAIR_CLIMBING
            "coreexercise" -> return SubSport.EXERCISE
            "badminton" -> return SubSport.GENERIC
            "elliptical" -> return SubSport.ELLIPTICAL
            "waterfitness" -> return SubSport.CARDIO_TRAINING
        }
        return null
    }

    /**
     * Passes the four stage names through and turns anything else, null included, into light, so
     * every SleepStage built here carries one of four names.
     */
    private fun normalizeSleepStage(stage: String?): String {
        return when (stage) {
            "deep" -> "deep"
            "light" -> "light"
            "rem" -> "rem"
            "awake" -> "awake"
            else -> "light"
        }
    }

    /**
     * Turns the sleep response into one respiration record per sleep period whose bedtime_end lies
     * in [startTime, endTime); the value is average_breath and the timestamp is bedtime_end.
     * Periods without the field, or with a value of 0 or less, are only logged. An exception, for
     * instance a time text Utilities.parseIsoTime cannot handle, stops the loop, and the records
     * found up to then are returned.
     */
    private fun parseAverageBreath(
        context: Context,
        sleepResponse: JSONObject,
        startTime: Long,
        endTime: Long
    ): MutableList<DistanceRecord2> {
        val average_breaths = mutableListOf<DistanceRecord2>()

        try {
            if (sleepResponse.has("data")) {
                val data = sleepResponse.getJSONArray("data")
                val dataCount = data.length()
                for (idx in 0 until dataCount) {
                    val sleepPeriod = data.getJSONObject(idx)
                    val bedTimeStartString: String?
                    var bedTimeStart: Long = 0
                    // Without bedtime_start the start stays 0; it is only used in the debug log
                    // below.
                    if (sleepPeriod.has("bedtime_start")) {
                        bedTimeStartString = sleepPeriod.getString("bedtime_start")
                        bedTimeStart = Utilities.parseIsoTime(bedTimeStartString!!)
                    }
                    // Without bedtime_end the time stays 0, so the period falls outside any window
                    // that starts after the epoch.
                    var bedTimeEnd: Long = 0
                    if (sleepPeriod.has("bedtime_end")) {
                        val bedTimeEndString = sleepPeriod.getString("bedtime_end")
                        bedTimeEnd = Utilities.parseIsoTime(bedTimeEndString!!)
                    }
                    // The end bound is exclusive. Example: with a window from midnight to the next
                    // midnight, a period ending at 07:10 is used and one ending exactly at the
                    // next midnight is not.
                    if (sleepPeriod.has("average_breath") && bedTimeEnd >= startTime && bedTimeEnd < endTime) {
                        val average_breath = sleepPeriod.getDouble("average_breath")
                        var logText = "found average breath: "
                        logText += average_breath.toString()
                        logText += " at "
                        logText += dateFormat.format(bedTimeEnd)
                        Utilities.logMessage(context, logText)
                        // A value of exactly 0 is treated as missing and produces no record.
                        if (average_breath > 0.0) {
                            average_breaths.add(DistanceRecord2(bedTimeEnd, average_breath))
                        } else {
                            val bedTimeStartInstant = Instant.ofEpochMilli(bedTimeStart)
                            val bedTimeEndInstant = Instant.ofEpochMilli(bedTimeEnd)
                            Utilities.logDebugMessage(
                                context,
                                "no average breath for sleep period (utc) " + bedTimeStartInstant + " - " + bedTimeEndInstant
                            )
                        }
                    } else {
                        Utilities.logMessage(
                            context,
                            "no average breath found for " + sleepPeriod
                        )
                    }
                }
            }
        } catch (e: Exception) {
            Utilities.logMessage(context, "exception oura json average breath sleep: " + e)
        }
        return average_breaths
    }

    /**
     * Returns the respiration records for the window, sorted by timestamp, from one sleep request.
     */
    private fun fetchAverageBreath(
        context: Context,
        authorizationToken: String,
        startTime: Long,
        endTime: Long
    ): List<DistanceRecord2> {
        // widen the requested period by 12 hours on both sides
        val timeSlack = 1000 * 3600 * 12
        // The request is widened by 12 hours (43,200,000 ms) on each side, so it also covers the
        // days before and after the window; parseAverageBreath then keeps only periods ending
        // inside the original window. A null response, after any request failure, gives an empty
        // list.
        val sleepData = fetchSleepJson(
            context,
            authorizationToken,
            startTime - timeSlack,
            endTime + timeSlack
        )
        var average_breaths = mutableListOf<DistanceRecord2>()
        if (sleepData != null) {
            average_breaths = parseAverageBreath(
                context,
                sleepData,
                startTime,
                endTime
            )
        }
        // A non-empty result is filtered to [startTime, endTime] and sorted ascending by
        // timestamp; an empty one is returned as it is.
        if (!average_breaths.isEmpty()) {
            val selectedAverageBreaths = mutableListOf<DistanceRecord2>()
            for (record in average_breaths) {
                val timestamp = record.timestamp
                // only keep values that have the correct timestamp
                if (timestamp >= startTime && timestamp <= endTime) {
                    selectedAverageBreaths.add(record)
                }
            }
            return selectedAverageBreaths.sortedBy { it.timestamp }
        }
        return average_breaths
    }

    /**
     * Requests the sleep periods for the local day of endDate and the day before, and returns the
     * parsed body or null. syncSleepData calls it once per day. A 4xx sets the error flag
     * directly, other non-200 statuses only log, and network failures use the shared counter with
     * a limit of 20, or 5 for other exceptions.
     */
    private fun fetchSleepData(
        context: Context, 
        authorizationToken: String, 
        endDate: Long
    ): JSONObject? {
        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        val settingsEditor = settings.edit()
        // 24 hours before endDate lands on the previous local day. Example: endDate at the start
        // of day D requests day D−1 through day D.
        val startDate = endDate - (1000 * 3600 * 24)
        var responseJson: JSONObject? = null

        val dateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        var requestText = ""
        try {
            val verificationURL = URL(
                "https://api.ouraring.com/v2/usercollection/sleep" +
                        "?start_date=" + dateFormatter.format(startDate) +
                        "&end_date=" + dateFormatter.format(endDate)
            )

            val connection = verificationURL.openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.useCaches = false
            connection.requestMethod = "GET"
            connection.setRequestProperty("Authorization", "Bearer " + authorizationToken)
            connection.setRequestProperty(
                "Content-Type", "application/x-www-form-urlencoded"
            )

            val jsonURL = verificationURL.toString()
            requestText = "oura sleep request: " + jsonURL
            Utilities.logMessage(
                context, requestText
            )

            connection.connect()

            val responseCode = connection.responseCode
            val responseMessage = connection.responseMessage
            // Only a 200 parses the body; just its first line is read, so the JSON must be on one
            // line, and a parse failure throws into the generic catch below.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val inputStreamReader = InputStreamReader(connection.inputStream)
                val jsonReader = BufferedReader(inputStreamReader)
                val responseText = jsonReader.readLine()
                jsonReader.close()
                settingsEditor.putBoolean(
                    context.getString(R.string.oura_connection_error), false
                )
                settingsEditor.putInt(
                    context.getString(R.string.oura_connection_retry_count), 0
                )
                settingsEditor.commit()
                val logText = "o sleep response: " + responseText
                Utilities.logDebugMessage(context, logText)
                responseJson = JSONObject(responseText)
            } else {
                var errorText = "oura sleep result error: "
                errorText += responseCode
                errorText += " message: "
                errorText += responseMessage
                Utilities.logMessage(context, errorText)
                // A 5xx or any other status leaves the flag alone, so a server error alone never
                // marks the connection as broken.
                if (responseCode >= 400 && responseCode < 500) {
                    settingsEditor.putBoolean(
                        context.getString(R.string.oura_connection_error), true
                    )
                    settingsEditor.commit()
                }
            }
        } catch(e: UnknownHostException) {
            // Same counting as the other fetch methods: raised by one while 20 or less, the flag
            // set once a failure finds it above 20.
            Utilities.logMessage(context, "unknown host error with sleep request: " + e)
            // after more than 20 retries, flag the connection error
            if (settings.getInt(context.getString(R.string.oura_connection_retry_count), 0) > 20) {
                settingsEditor.putBoolean(
                    context.getString(R.string.oura_connection_error), true
                )
                settingsEditor.commit()
            } else {
                val retryCount = settings.getInt(context.getString(R.string.oura_connection_retry_count), 0)
                settingsEditor.putInt(
                    context.getString(R.string.oura_connection_retry_count),
                        retryCount + 1
                )
                settingsEditor.commit()
            }
        } catch(e: SocketTimeoutException) {
            Utilities.logMessage(context, "socket timeout error with oura sleep request: " + e)
            // after more than 20 retries, flag the connection error
            if (settings.getInt(context.getString(R.string.oura_connection_retry_count), 0) > 20) {
                settingsEditor.putBoolean(
                    context.getString(R.string.oura_connection_error), true
                )
                settingsEditor.commit()
            } else {
                val retryCount = settings.getInt(context.getString(R.string.oura_connection_retry_count), 0)
                settingsEditor.putInt(
                    context.getString(R.string.oura_connection_retry_count),
                    retryCount + 1
                )
                settingsEditor.commit()
            }
        } catch (e: Exception) {
            // Other failures, such as malformed JSON, set the flag after more than 5 counted
            // attempts.
            Utilities.logMessage(context, "error with oura sleep request: " + e)
            // after more than 5 retries, flag the connection error
            if (settings.getInt(context.getString(R.string.oura_connection_retry_count), 0) > 5) {
                settingsEditor.putBoolean(
                    context.getString(R.string.oura_connection_error), true
                )
                settingsEditor.commit()
            } else {
                val retryCount = settings.getInt(context.getString(R.string.oura_connection_retry_count), 0)
                settingsEditor.putInt(
                    context.getString(R.string.oura_connection_retry_count),
                    retryCount + 1
                )
                settingsEditor.commit()
            }
        }
        return responseJson
    }

        /**
         * Refers to this object itself; it is the same instance as OuraDataFetcher.
         */
        val instance = OuraDataFetcher

        // Logs exceptions thrown while sending the Oura token message
        fun handleTokenException(
            context: Context,
            thread: Thread,
            ex: Throwable
        ) {
            // Used by runCodeExchange as the handler for exceptions the code exchange thread does
            // not catch; the thread argument is ignored, and the exception is only logged through
            // Utilities.describeException instead of reaching the default handler.
            var logMessage =  "exception while sending Oura token message: " + Utilities.describeException(ex)
            Utilities.logMessage(context, logMessage)
        }

        // Click handler for the alert dialog's button
        fun onAlertButtonClick(
            activity: Activity, dialogInterface: DialogInterface, i: Int
        ) {
            // The cast holds because connectOura builds the dialog with AlertDialog.Builder;
            // Utilities.handleAlertButton takes it from there, and the button index is not used.
            val alertDialog = dialogInterface as AlertDialog
            Utilities.handleAlertButton(activity, alertDialog)
        }


    /**
     * Fetches and parses data from the Oura API.
     */

    /**
     * Requests the sleep periods between the given times from the Oura API v2 sleep endpoint.
     *
     * @param context Android context for preferences and logging
     * @param token OAuth2 access token for Oura API authentication
     * @param startTime Start of the time range to fetch (epoch milliseconds)
     * @param endTime End of the time range to fetch (epoch milliseconds)
     * @return the parsed response, or null on any error
     */
    private fun fetchSleepJson(context: Context, token: String?, startTime: Long, endTime: Long): JSONObject? {
        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = settings.edit()
        var json: JSONObject? = null

        // format dates for url (yyyy-mm-dd)
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        // The dates come from the default time zone, so the request covers whole local days, from
        // the day of startTime to the day of endTime.
        val startDateString = sdf.format(startTime)
        val endDateString = sdf.format(endTime)

        // fetch json from API
        try {
            // Fetch sleep data
            var urlString = "https://api.ouraring.com/v2/usercollection/sleep?start_date=" + startDateString + "&end_date=" + endDateString

            var url = URL(urlString)
            var connection = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 5000
                useCaches = false
                requestMethod = "GET"
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }

            Utilities.writeLog(context, "oura sleep request: $url")
            connection.connect()

            val responseCode = connection.responseCode
            val responseMessage = connection.responseMessage

            // Only a 200 reads the body; just its first line is parsed, so a multi-line body
            // throws into the generic catch and is counted.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val bufferedReader = BufferedReader(InputStreamReader(connection.inputStream))
                val result = bufferedReader.readLine()
                bufferedReader.close()

                editor.putBoolean(context.getString(R.string.oura_connection_error), false)
                editor.putInt(context.getString(R.string.oura_connection_retry_count), 0)
                editor.commit()

                Utilities.writeDebugLog(context, "o sleep response: $result")

                json = JSONObject(result)
            } else {
                Utilities.writeLog(context, "oura sleep result error: $responseCode message: $responseMessage")

                // Only a client error sets the flag; a 5xx just returns null, leaving both flag
                // and counter as they were.
                if (responseCode in 400..499) { // client error
                    editor.putBoolean(context.getString(R.string.oura_connection_error), true)
                    editor.commit()
                }

                return null
            }
        } catch (e: UnknownHostException) {
            // Network failures raise the shared counter by one while it is 20 or less, and set the
            // flag once a failure finds it above 20.
            Utilities.writeLog(context, "unknown host error with sleep request: $e")
            if (settings.getInt(context.getString(R.string.oura_connection_retry_count), 0) > 20) {
                editor.putBoolean(context.getString(R.string.oura_connection_error), true)
                editor.commit()
            } else {
                editor.putInt(
                    context.getString(R.string.oura_connection_retry_count),
                    settings.getInt(context.getString(R.string.oura_connection_retry_count), 0) + 1,
                )
                editor.commit()
            }
            return null
        } catch (e: SocketTimeoutException) {
            Utilities.writeLog(context, "socket timeout error with oura sleep request: $e")
            if (settings.getInt(context.getString(R.string.oura_connection_retry_count), 0) > 20) {
                editor.putBoolean(context.getString(R.string.oura_connection_error), true)
                editor.commit()
            } else {
                editor.putInt(
                    context.getString(R.string.oura_connection_retry_count),
                    settings.getInt(context.getString(R.string.oura_connection_retry_count), 0) + 1,
                )
                editor.commit()
            }
            return null
        } catch (e: Exception) {
            // Other exceptions, a parse error included, flag the connection after more than 5
            // counted attempts.
            Utilities.writeLog(context, "error with oura sleep request: $e")
            if (settings.getInt(context.getString(R.string.oura_connection_retry_count), 0) > 5) {
                editor.putBoolean(context.getString(R.string.oura_connection_error), true)
                editor.commit()
            } else {
                editor.putInt(
                    context.getString(R.string.oura_connection_retry_count),
                    settings.getInt(context.getString(R.string.oura_connection_retry_count), 0) + 1,
                )
                editor.commit()
            }
            return null
        }
        return json
    }

    /**
     * Parses heart rate data from sleep periods in the Oura API response.
     *
     * This function extracts heart rate measurements from each sleep period in the JSON
     * response. Heart rate data is provided as intervals with timestamps that need to be
     * calculated based on the sleep period start time and the measurement interval.
     *
     * @param context Android context for logging
     * @param json JSON object from the Oura API sleep endpoint response
     * @return List of HeartRateData objects with timestamps and BPM values
     */
    private fun parseSleepHeartRate(context: Context, json: JSONObject): List<HeartRateData> {
        val heartRateData = ArrayList<HeartRateData>()

        try {
            if (json.has("data")) {
                val data = json.getJSONArray("data")

                var dataStartTime: Long
                var interval: Long
                var timestamp: Long

                for (i in 0 until data.length()) {
                    val jo = data.getJSONObject(i)

                    // A period without bedtime_start gets 0 and is skipped below, since no
                    // timestamp can be computed for its samples.
                    dataStartTime = if (jo.has("bedtime_start")) Utilities.isoDateTimeToMillis(jo.getString("bedtime_start")) else 0

                    if (jo.has("heart_rate")) {

                        // has() is also true for a key holding JSON null, so isNull is checked
                        // before getJSONObject.
                        if (!jo.isNull("heart_rate")) {

                            if (dataStartTime > 0) {
                                // Each period is collected in its own list and added only when
                                // complete, so an exception inside one period drops that period
                                // while earlier ones stay in the result.
                                val hrList = ArrayList<HeartRateData>()
                                val heartRate = jo.getJSONObject("heart_rate")
                                // The interval is given in seconds and scaled to milliseconds; a
                                // missing interval or items array throws into the catch below.
                                interval = heartRate.getInt("interval") * 1000L

                                val items = heartRate.getJSONArray("items")

                                // Example: bedtime_start T, interval 300 and items [60, null, 0,
                                // 58] give samples at T with 60 and at T + 900,000 ms with 58.
                                timestamp = dataStartTime

                                for (j in 0 until items.length()) {
                                    if (!items.isNull(j)) {
                                        val itemValue = items.getInt(j)

                                        if (itemValue > 0) {
                                            val hr = HeartRateData(timestamp, itemValue)
                                            hrList.add(hr)
                                        }
                                    }
                                    // The clock moves one interval for every item, null or not, so
                                    // each value keeps its position in time.
                                    timestamp += interval
                                }

                                if (hrList.isEmpty()) {
                                    Utilities.writeLog(context, "no hr data with O sleep period")
                                } else {
                                    Utilities.writeLog(context, "O sleep hr data #" + hrList.size)
                                    heartRateData.addAll(hrList)
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Utilities.writeLog(context, "exception oura json hr sleep generic: $e")
        }

        return heartRateData
    }

    /**
     * Fetches sleep data including heart rate, HRV, and resting heart rate.
     *
     * One request to the Oura API sleep endpoint is made; its response is parsed
     * into the three kinds of data. Empty lists are returned when the request fails.
     *
     * @param context Android context for accessing preferences and database
     * @param token OAuth2 access token from Oura
     * @param startTime Start time of the period to fetch data for (milliseconds since epoch)
     * @param endTime End time of the period to fetch data for (milliseconds since epoch)
     * @return heart rate, HRV, and resting heart rate data
     */
    private fun fetchSleepHeartRates(
        context: Context,
        token: String?,
        startTime: Long,
        endTime: Long,
    ): Triple<List<HeartRateData>, List<HrvData>, List<HeartRateData>> {
        // A single sleep request feeds all three parsers, so the three lists describe the same
        // sleep periods. fetchHeartRates calls this with a window widened by 12 hours and cuts
        // each list back to its own range.
        val json = fetchSleepJson(context, token, startTime, endTime)

        val heartRateStages = if (json != null) parseSleepHeartRate(context, json) else emptyList()
        val hrvData = if (json != null) parseSleepHrv(context, json) else emptyList()
        val restingHeartRateData = if (json != null) parseRestingHeartRate(context, json) else emptyList()

        return Triple(heartRateStages, hrvData, restingHeartRateData)
    }

    /**
     * Parses heart rate variability (HRV) data from sleep periods in the Oura API response.
     *
     * HRV data is provided similarly to heart rate data as interval measurements
     * during sleep periods. This function extracts these measurements with
     * their calculated timestamps.
     *
     * @param context Android context for logging
     * @param json JSON object from the Oura API sleep endpoint response
     * @return List of HrvData objects with timestamps and values
     */
    private fun parseSleepHrv(context: Context, json: JSONObject): List<HrvData> {
        val hrvData = ArrayList<HrvData>()

        try {
            if (json.has("data")) {
                val data = json.getJSONArray("data")

                var dataStartTime: Long
                var interval: Long
                var timestamp: Long

                for (i in 0 until data.length()) {
                    val jo = data.getJSONObject(i)

                    // A period without bedtime_start gets 0 and its HRV values are skipped.
                    dataStartTime = if (jo.has("bedtime_start")) Utilities.isoDateTimeToMillis(jo.getString("bedtime_start")) else 0

                    if (jo.has("hrv")) {
                        if (!jo.isNull("hrv")) {

                            // Same timing as parseSleepHeartRate: item j sits at bedtime_start
                            // plus j intervals, and values of 0 or less are dropped.
                            if (dataStartTime > 0) {
                                val hrvList = ArrayList<HrvData>()
                                val hrv = jo.getJSONObject("hrv")
                                interval = hrv.getInt("interval") * 1000L

                                val items = hrv.getJSONArray("items")

                                timestamp = dataStartTime

                                for (j in 0 until items.length()) {
                                    if (!items.isNull(j)) {
                                        val itemValue = items.getInt(j)

                                        if (itemValue > 0) {
                                            val hrv = HrvData(timestamp, itemValue)
                                            hrvList.add(hrv)
                                        }
                                    }
                                    // Advanced for null items as well, so later values keep their
                                    // positions.
                                    timestamp += interval
                                }

                                if (hrvList.isEmpty()) {
                                    Utilities.writeLog(context, "no hrv data with O sleep period")
                                } else {
                                    Utilities.writeLog(context, "O sleep hrv data #" + hrvList.size)
                                    hrvData.addAll(hrvList)
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Utilities.writeLog(context, "exception oura json hrv sleep: $e")
        }

        return hrvData
    }

    /**
     * Parses sleep sessions with their sleep stages and heart rate from the Oura API response.
     *
     * Sleep phases are provided as one code character per 5 minutes. Consecutive equal
     * phases are merged into one sleep stage; stages never extend past the end of the session.
     *
     * @param context Android context for logging
     * @param json JSON object from the Oura API sleep endpoint response
     * @param computedDayStart only sessions starting after this time are returned
     * @return List of SleepSession objects with detailed sleep stages
     */
    private fun parseSleepPhases(context: Context, json: JSONObject?, computedDayStart: Long): List<SleepSession> {
        // The result is empty for a null response; sessions found before an exception are still
        // returned.
        val sessions = ArrayList<SleepSession>()

        if (json != null) {
            try {
                if (json.has("data")) {
                    val data = json.getJSONArray("data")

                    var dataStartTime: Long
                    var dataEndTime: Long
                    var timPos: Long
                    var timestamp: Long
                    var prev: String?
                    var phase: String

                    for (i in 0 until data.length()) {
                        // A fresh list for each period, so no stage carries over into the next
                        // session.
                        val stages = ArrayList<SleepStage>()
                        val jo = data.getJSONObject(i)

                        dataStartTime = if (jo.has("bedtime_start")) Utilities.isoDateTimeToMillis(jo.getString("bedtime_start")) else 0
                        dataEndTime = if (jo.has("bedtime_end")) Utilities.isoDateTimeToMillis(jo.getString("bedtime_end")) else 0

                        // Only periods starting strictly after computedDayStart become sessions.
                        // syncSleepData passes the latest end it has already handled, so a night
                        // seen again in the next day's request is left out. Example: with
                        // computedDayStart at 07:00, a period starting at 23:00 the night before
                        // is skipped and one starting at 22:30 that evening is kept.
                        if (dataStartTime > computedDayStart) {
                            // The session is added before its stages are parsed, so if an
                            // exception follows, the session is still returned, without stages.
                            val session = SleepSession(dataStartTime, dataEndTime)
                            sessions.add(session)

                            if (jo.has("sleep_phase_5_min")) {
                                if (jo.getString("sleep_phase_5_min").isNotEmpty()) {
                                    // timPos marks the start of the current 5-minute slot and
                                    // timestamp the start of the stage being built; both begin at
                                    // bedtime_start.
                                    timPos = dataStartTime
                                    timestamp = dataStartTime
                                    prev = null
                                    for (c in jo.getString("sleep_phase_5_min").toCharArray()) {
                                        // comp is -1 while the slot starts before bedtime_end, 0
                                        // when it starts exactly at it and 1 after it; slots
                                        // starting after the end are skipped.
                                        val comp = if (timPos < dataEndTime) -1 else if (timPos == dataEndTime) 0 else 1
                                        if (comp <= 0) {
                                            // Example: start S, end S + 20 min, codes 2213. Slots
                                            // 1 and 2 are light; slot 3 closes light as S to S+10
                                            // min and starts deep; slot 4 closes deep as S+10 to
                                            // S+15 and starts rem; after the loop rem becomes S+15
                                            // to S+20.
                                            phase = mapSleepStageCode(c)
                                            // each phase code covers 5 minutes
                                            if (prev == null) timPos += 300000L else {
                                                if (phase == prev) {
                                                    timPos += 300000L
                                                } else {
                                                    // Inside this branch comp is never above 0, so the
                                                    // closed stage ends at timPos, the start of the slot
                                                    // whose code differs.
                                                    val endTime = if (comp > 0) dataEndTime else timPos
                                                    // A zero-length stage, possible once timestamp has
                                                    // already reached timPos, is not added.
                                                    if (endTime > timestamp) {
                                                        stages.add(
                                                            SleepStage(
                                                                timestamp,
                                                                endTime,
                                                                normalizeSleepStage(prev),
                                                            ),
                                                        )
                                                    }
                                                    // The next stage starts where the closed one ended,
                                                    // so stages join without gaps.
                                                    timestamp = endTime
                                                    timPos += 300000L
                                                }
                                            }
                                            prev = phase
                                        }
                                    }
                                    // The last stage runs to the end of the last slot but is cut
                                    // at bedtime_end, so no stage extends past the session; a slot
                                    // starting exactly at the end therefore adds nothing.
                                    val end = if (timPos > dataEndTime) dataEndTime else timPos
                                    if (end > timestamp) {
                                        stages.add(
                                            SleepStage(
                                                timestamp,
                                                end,
                                                normalizeSleepStage(prev!!),
                                            ),
                                        )
                                    }
                                    // sleepStages is assigned only when the phase text exists and
                                    // is not empty.
                                    session.sleepStages = stages
                                }
                            }

                            // Heart rate samples use the same timing as parseSleepHeartRate,
                            // restarting timestamp at bedtime_start; they go to the session's
                            // stages property, which is separate from sleepStages.
                            if (jo.has("heart_rate")) {
                                if (!jo.isNull("heart_rate")) {
                                    val hrList = ArrayList<HeartRateData>()
                                    val heartRate = jo.getJSONObject("heart_rate")
                                    val interval = heartRate.getInt("interval") * 1000L
                                    val items = heartRate.getJSONArray("items")

                                    timestamp = dataStartTime
                                    for (j in 0 until items.length()) {
                                        if (!items.isNull(j)) {
                                            val bpm = items.getInt(j)
                                            if (bpm > 0) {
                                                val hr = HeartRateData(timestamp, bpm)
                                                hrList.add(hr)
                                            }
                                        }
                                        timestamp += interval
                                    }
                                    if (hrList.isEmpty()) {
                                        Utilities.writeLog(context, "no hr data with O sleep period")
                                    } else {
                                        Utilities.writeLog(context, "O sleep hr data #" + hrList.size)
                                        // Assigned only when at least one sample is above 0.
                                        session.stages = hrList
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Utilities.writeLog(context, "exception oura json sleep generic: $e")
            }
        }
        return sessions
    }

    /**
     * Parses resting heart rate data from the Oura API response.
     *
     * The resting heart rate is the lowest heart rate given for each sleep period.
     *
     * @param context Android context for logging
     * @param json JSON object from the Oura API sleep endpoint response
     * @return List of HeartRateData objects representing resting heart rate
     */
    private fun parseRestingHeartRate(context: Context, json: JSONObject): List<HeartRateData> {
        val restingHeartRate = ArrayList<HeartRateData>()
        var hr: HeartRateData?

        try {
            if (json.has("data")) {
                val data = json.getJSONArray("data")
                var dataStartTime: Long
                var dataEndTime: Long
                var sHr: Int

                for (i in 0 until data.length()) {
                    val jo = data.getJSONObject(i)

                    dataStartTime = if (jo.has("bedtime_start")) Utilities.isoDateTimeToMillis(jo.getString("bedtime_start")) else 0
                    dataEndTime = if (jo.has("bedtime_end")) Utilities.isoDateTimeToMillis(jo.getString("bedtime_end")) else 0

                    // bedtime_end must be present and non-zero; a missing bedtime_start leaves the
                    // record starting at 0.
                    if (jo.has("lowest_heart_rate") && !jo.isNull("lowest_heart_rate") && dataEndTime > 0) {
                        // should be one value per sleep period
                        sHr = jo.getInt("lowest_heart_rate")
                        Utilities.writeLog(context, "found resting hr: $sHr")
                        if (sHr > 0) {
                            // One record per period, built from its start, its end and
                            // lowest_heart_rate; a value of 0 or less is only logged.
                            hr = HeartRateData(
                                dataStartTime,
                                dataEndTime,
                                sHr,
                            )
                            restingHeartRate.add(hr)
                        } else {
                            val utcStart = Instant.ofEpochMilli(dataStartTime)
                            val utcEnd = Instant.ofEpochMilli(dataEndTime)
                            Utilities.writeDebugLog(context, "no lowest hr for sleep period (utc) $utcStart - $utcEnd")
                        }
                    } else {
                        Utilities.writeLog(context, "no lowest hr found for $jo")
                    }
                }
            }
        } catch (e: Exception) {
            Utilities.writeLog(context, "exception oura json resting hr sleep: $e")
        }

        return restingHeartRate
    }

    /**
     * Retrieves the end time of the current Oura token from the database.
     *
     * @param context Android context for database access
     * @return Token end time in milliseconds or 0 if not found
     */
    fun getTokenEndTime(context: Context): Long {
        val dbHelper = Utilities.getDatabaseHelper(context)

        // Only the first row is read; the result is 0 for an empty table and also when reading the
        // column throws, for instance when getColumnIndex finds no such column.
        val cursor = dbHelper.readableDatabase.query("OuraConnectionSettings", arrayOf("_id","token_end_time"),
            null, null, null, null, null)
        var end = 0L
        if (cursor.count > 0) {
            cursor.moveToFirst()
            try {
                end = cursor.getLong(cursor.getColumnIndex("token_end_time"));
            } catch(e: Exception) {
                Utilities.writeLog(context, "error when reading Oura token end time: $e")
            }
        }
        cursor.close()
        return end;
    }

    /**
     * Fetches activity data for a specific day including steps, calories, and distance.
     *
     * This function retrieves daily activity summary from the Oura API for the specified day,
     * which includes total steps, active calories, total calories, and walking distance.
     *
     * @param context Android context for accessing preferences
     * @param token OAuth2 access token from Oura
     * @param day Start of the day for which to fetch activity data (millisec since epoch)
     * @return ActivitySummary2 data for the specified day
     */
    private fun fetchActivitySummary(context: Context, token: String?, day: Long): ActivitySummary2 {
        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = settings.edit()

        // the requested day, to find its entry in the response
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        // The day text is formatted in the default time zone and compared as plain text with each
        // entry's day field.
        val computedDay = sdf.format(day)
        // Steps stay -2 on network errors, other exceptions, an HTTP status of 400 or above, a
        // success code other than 200 or a malformed body. A valid body without the requested
        // day gives 0.
        var totalSteps = -2
        var inactiveCalories = 0.0f
        var activeCalories = 0.0f
        var distance = 0.0f

        // The request spans the day before through the day after. Example: for day D it asks for
        // D−1 to D+1, and the loop below picks only the entry for D.
        val url = "https://api.ouraring.com/v2/usercollection/daily_activity?start_date=" + sdf.format(day - 86400000L) +
        "&end_date=" + sdf.format(day + 86400000L)
        Utilities.writeLog(context, "v2 url: " + url)

        try {
            val connection = URL(url).openConnection() as HttpURLConnection

            connection.connectTimeout = 5000
            connection.useCaches = false
            connection.requestMethod = "GET"
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty(
                "Content-Type",
                "application/x-www-form-urlencoded",
            )
            connection.connect()

            val responseCode = connection.responseCode
            // A 4xx or 5xx returns the starting values without touching the counter or flag.
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                val errorReader = BufferedReader(InputStreamReader(connection.errorStream))
                val errorMsg = StringBuilder()
                var line: String?
                while (errorReader.readLine().also { line = it } != null) {
                    errorMsg.append(line)
                }
                errorReader.close()
                Utilities.writeLog(
                    context,
                    "httpresult error for O act request: $responseCode error message: $errorMsg"
                )
                // Steps keep their starting value -2 here, and calories and distance their starting value 0.
                return ActivitySummary2(totalSteps, activeCalories, inactiveCalories, distance)
            }

            val bufferedReader = BufferedReader(InputStreamReader(connection.inputStream))
            val result = bufferedReader.readLine()
            bufferedReader.close()
            val responseMessage = connection.responseMessage

            // Only the first line of the body was read; a body that is not JSON makes the
            // JSONObject call throw outside the inner try, so the generic catch counts it and
            // returns -2 steps.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                editor.putBoolean(context.getString(R.string.oura_connection_error), false)
                editor.putInt(context.getString(R.string.oura_connection_retry_count), 0)
                editor.commit()

                val json = JSONObject(result)
                try {
                    val data = json.getJSONArray("data")
                    totalSteps = 0

                    for (i in 0 until data.length()) {
                        val item = data.getJSONObject(i)
                        // If several entries carry the same day, the last one wins.
                        if (computedDay == item.getString("day")) {
                            totalSteps = item.getInt("steps")
                            activeCalories = item.getInt("active_calories").toFloat()
                            val totalCalories = item.getInt("total_calories").toFloat()
                            // Inactive calories are total minus active. Example: total_calories
                            // 2300 and active_calories 500 give 1800.
                            inactiveCalories = totalCalories - activeCalories
                            distance = item.getDouble("equivalent_walking_distance").toFloat()
                        }
                    }
                } catch (e: Exception) {
                    // A missing field in the matching entry sets steps back to -2, while calories
                    // already read keep their values.
                    totalSteps = -2
                    Utilities.writeLog(context, "exception json activity: $e")
                }

            } else {
                // A 2xx other than 200 sets the flag directly without counting.
                Utilities.writeLog(context, "oura activity result error: $responseMessage")

                editor.putBoolean(context.getString(R.string.oura_connection_error), true)
                editor.commit()

                return ActivitySummary2(totalSteps, activeCalories, inactiveCalories, distance)
            }

        } catch (e: UnknownHostException) {
            Utilities.writeLog(context, "unknown host error with activity request: $e")
            // Network failures raise the counter by one while it is 20 or less, and set the flag
            // once a failure finds it above 20.
            if (settings.getInt(context.getString(R.string.oura_connection_retry_count), 0) > 20) {
                editor.putBoolean(context.getString(R.string.oura_connection_error), true)
                editor.commit()
            } else {
                editor.putInt(
                    context.getString(R.string.oura_connection_retry_count),
                    settings.getInt(context.getString(R.string.oura_connection_retry_count), 0) + 1,
                )
                editor.commit()
            }
            return ActivitySummary2(totalSteps, activeCalories, inactiveCalories, distance)
        } catch (e: SocketTimeoutException) {
            Utilities.writeLog(context, "socket timeout error with oura activity request: $e")
            if (settings.getInt(context.getString(R.string.oura_connection_retry_count), 0) > 20) {
                editor.putBoolean(context.getString(R.string.oura_connection_error), true)
                editor.commit()
            } else {
                editor.putInt(
                    context.getString(R.string.oura_connection_retry_count),
                    settings.getInt(context.getString(R.string.oura_connection_retry_count), 0) + 1,
                )
                editor.commit()
            }
            return ActivitySummary2(totalSteps, activeCalories, inactiveCalories, distance)
        } catch (e: Exception) {
            Utilities.writeLog(context, "error with oura activity request: $e")
            // Other exceptions set the flag after more than 5 counted attempts.
            if (settings.getInt(context.getString(R.string.oura_connection_retry_count), 0) > 5) {
                editor.putBoolean(context.getString(R.string.oura_connection_error), true)
                editor.commit()
            } else {
                editor.putInt(
                    context.getString(R.string.oura_connection_retry_count),
                    settings.getInt(context.getString(R.string.oura_connection_retry_count), 0) + 1,
                )
                editor.commit()
            }
            return ActivitySummary2(totalSteps, activeCalories, inactiveCalories, distance)
        }

        return ActivitySummary2(totalSteps, activeCalories, inactiveCalories, distance)
    }


    /**
     * Declares FileNotFoundException for Java callers; Kotlin itself does not force callers to
     * catch it.
     */
    @Throws(FileNotFoundException::class)
    suspend fun resyncAll(context: Context, username: String, password: String, schedule: String, resyncKey: String, dataStore: HealthDataStore, lastResync: Boolean, forceFullResync: Boolean, includeNutrition: Boolean, allowGapFill: Boolean, resyncSteps: Boolean, resyncHeartRate: Boolean, resyncSleep: Boolean, resyncDistance: Boolean, resyncCalories: Boolean, resyncExercise: Boolean, startResyncTime: Long, endResyncTime: Long, trackChanges: Boolean, synchronizeStepsWithMerge: Boolean, startSync: Boolean, hrGapSkipToday: Boolean, resyncRangeData: Boolean, resyncRangeEntries: Boolean): Boolean {
        // Every step overwrites nRecords, so the value of the last step that ran decides the
        // return.
        var nRecords = 0L

        // remember the day of the year on which the last resync was done
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        // Today's day of the year, 1 to 366, is committed before any step runs, so it is stored
        // even when every step fails.
        editor.putInt(context.getString(R.string.last_day_resync_done), Calendar.getInstance().get(Calendar.DAY_OF_YEAR))
        editor.commit()

        // Each step runs only when its flag is set, in this order: daily summaries, heart rate,
        // oxygen, respiration, temperature, sleep.
        if (trackChanges) {
            nRecords = syncDailySummaries(context, username, password, schedule, forceFullResync, includeNutrition, resyncSteps, resyncHeartRate, resyncSleep, resyncDistance, startResyncTime, endResyncTime, true)
            // A result of -1 from either of the first two steps ends the resync with false before
            // any later step runs.
            if (nRecords == -1L) {
                return false
            }
            if (nRecords > 0) {
                Utilities.writeLog(context, "resync from O for steps from " + dateFormat.format(Date(startResyncTime)) + " till " + dateFormat.format(Date(endResyncTime)) + " succeeded")
            } else {
                Utilities.writeLog(context, "resync from O for steps from " + dateFormat.format(Date(startResyncTime)) + " till " + dateFormat.format(Date(endResyncTime)) + " failed")
            }
        }

        val startResyncTime2 = startResyncTime
        val endResyncTime2 = endResyncTime
        if (synchronizeStepsWithMerge) {
            nRecords = syncHeartRate(context, username, dataStore, lastResync, forceFullResync, resyncDistance, resyncHeartRate, allowGapFill, resyncCalories, resyncExercise, startResyncTime2, endResyncTime2, 0, true)
            if (nRecords == -1L) {
                return false
            }
            if (nRecords > 0) {
                Utilities.writeLog(context, "resync from O for hr from " + dateFormat.format(Date(startResyncTime2)) + " till " + dateFormat.format(Date(endResyncTime2)) + " succeeded")
            } else {
                Utilities.writeLog(context, "resync from O for hr from " + dateFormat.format(Date(startResyncTime2)) + " till " + dateFormat.format(Date(endResyncTime2)) + " failed")
            }
        }

        if (hrGapSkipToday) {
            nRecords = syncOxygen(context, username, dataStore, startResyncTime2, endResyncTime2, true)
        }

        if (resyncRangeData) {
            nRecords = syncRespirationData(context, username, startResyncTime2, endResyncTime2, true)
        }

        if (resyncRangeEntries) {
            nRecords = syncTemperature(context, username, startResyncTime2, endResyncTime2, true)
        }

        val startResyncTime3 = startResyncTime2
        val endResyncTime3 = endResyncTime2
        if (startSync) {
            nRecords = syncSleepData(context, username, password, schedule, resyncKey, dataStore, lastResync, forceFullResync, includeNutrition, allowGapFill, resyncDistance, resyncCalories, resyncExercise, startResyncTime3, endResyncTime3, startSync, true)
            if (nRecords > 0) {
                Utilities.writeLog(context, "resync from O for sleep from " + dateFormat.format(Date(startResyncTime3)) + " till " + dateFormat.format(Date(endResyncTime3)) + " succeeded")
            } else {
                Utilities.writeLog(context, "resync from O for sleep from " + dateFormat.format(Date(startResyncTime3)) + " till " + dateFormat.format(Date(endResyncTime3)) + " failed")
            }
        }

        // Example: if the sleep step runs last and returns 0, the whole call returns false even
        // when earlier steps found data.
        return nRecords > 0
    }

    /**
     * Helper functions for getting data from Oura API
     */



    fun hasRequiredScopes(context: Context): Boolean {

        // Scopes and sync switches all come from the default preferences.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        // The granted scopes are kept as one space-separated text; when the preference is missing,
        // the let block is skipped and false is returned.
        val userScopes = sharedPreferences.getString(context.getString(R.string.oura_scope), null)
        userScopes?.split(" ")?.toTypedArray()?.let {

            // Each data type counts as synced from Oura only when its direction names Oura and its
            // own switch is on; both must hold.
            var stepsSyncedToOuraPhone = false
            if (SyncSettings.isSyncedFrom(context, "steps_sync_direction", "oura")
                && sharedPreferences.getBoolean(context.getString(R.string.sync_steps_phone), false)) {
                stepsSyncedToOuraPhone = true
            }

            var excsyncSamsung = false
            if (SyncSettings.isSyncedFrom(context, "activities_sync_direction", "oura")
                && sharedPreferences.getBoolean(context.getString(R.string.sync_exercise), false)) {
                excsyncSamsung = true
            }

            var sleepSyncedToSamsung = false
            if (SyncSettings.isSyncedFrom(context, "sleep_sync_direction", "oura")
                && sharedPreferences.getBoolean(context.getString(R.string.sync_sleep), false)) {
                sleepSyncedToSamsung = true
            }

            var hrSyncedToSamsung = false
            if (SyncSettings.isSyncedFrom(context, "heart_rate_sync_direction", "oura")
                && sharedPreferences.getBoolean(context.getString(R.string.sync_hr), false)) {
                hrSyncedToSamsung = true
            }

            var o2SyncedToSamsung = false
            if (SyncSettings.isSyncedFrom(context, "oxygen_saturation_sync_direction", "oura")
                && sharedPreferences.getBoolean(context.getString(R.string.sync_oxygen_saturation), false)) {
                o2SyncedToSamsung = true
            }

            var temperatureSyncedToSamsung = false
            if (SyncSettings.isSyncedFrom(context, "temperature_sync_direction", "oura")
                && sharedPreferences.getBoolean(context.getString(R.string.sync_temperature), false)) {
                temperatureSyncedToSamsung = true
            }

            // The set removes duplicates, and contains checks exact scope names.
            val scopes = it.toHashSet()

            // email is always required; heartrate when heart rate or activities are synced,
            // workout for activities, spo2 for oxygen, daily for sleep, steps or temperature.
            // Example: scopes "email daily" with only sleep synced give true, and also syncing
            // heart rate makes it false. connectOura requests exactly these five scopes.
            return (scopes.contains("email")
                && (scopes.contains("heartrate") || !hrSyncedToSamsung && !excsyncSamsung)
                && (scopes.contains("workout") || !excsyncSamsung)
                && (scopes.contains("spo2") || !o2SyncedToSamsung)
                && (scopes.contains("daily") || !sleepSyncedToSamsung && !stepsSyncedToOuraPhone && !temperatureSyncedToSamsung)
                    )
            }

        // Reached only when no scopes are stored.
        return false
    }

    /*
        get new access token
    */
    fun refreshOuraToken(context: Context, refreshToken: String): OuraTokenResult {
        // Passes false, so the connection row is rewritten on the calling thread before the result
        // is returned.
        return refreshToken(context, refreshToken, false)
    }

    /**
     * exchanges a code (returned by web flow OAuth2) for an access token
     *
     * @param context the current context for retrieving the string from strings.xml
     * @param code the code that was returned by the web flow OAuth2
     */
    fun runCodeExchange(context: Context, code: String) {
        // BackgroundCallThread receives the code; start returns at once, so the caller does not
        // wait for the exchange.
        val backgroundThread = BackgroundCallThread(context, code)
        backgroundThread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { thread, e ->
            handleTokenException(context, thread, e)
        }
        backgroundThread.start()
    }

    /*
        synchronize heart rate and hrv data from Oura to other apps for the given timeframe
    */
    @Throws(FileNotFoundException::class)
    suspend fun syncHeartRate(context: Context, token: String, healthDataStore: HealthDataStore?,
                              storeFit: Boolean, storeGoogleFit: Boolean, storeToHealthConnect: Boolean,
                              storeMoveMeData: Boolean, storeRunalyze: Boolean, storeDrive: Boolean,
                              storeCSV: Boolean, starttime: Long, endtime: Long, lastSyncOtherApps: Long,
                              overwrite: Boolean = false): Long {
        // Each destination flag is read once from the heart_rate_sync_direction setting; the store
        // parameters choose the remaining destinations.
        val syncToIntervals = SyncSettings.isSyncedTo(context, "heart_rate_sync_direction",
            "intervals_icu")
        val syncToSurvon = SyncSettings.isSyncedTo(context, "heart_rate_sync_direction",
            "SURVONMD")
        val syncToSelfloops = SyncSettings.isSyncedTo(context, "heart_rate_sync_direction",
            "Selfloops")
        val syncToTrainItAll = SyncSettings.isSyncedTo(context, "heart_rate_sync_direction",
            "TrainItAll")
        val syncToCoachWatts = SyncSettings.isSyncedTo(context, "heart_rate_sync_direction",
            "CoachWatts")

        // Windows of 60 seconds or less do nothing and return 0. Example: start 10:00:00 and end
        // 10:00:59 return 0 without a request.
        if (starttime < endtime - 60 * 1000L) {

            // fetch HR and HRV for the given time period
            val sleepData = fetchHeartRates(context, token, Utilities.getFetchStartTime(starttime), endtime)
            // The fetch starts at Utilities.getFetchStartTime(starttime), and each list is then
            // cut back to starttime and later, so the destinations fed from these lists get
            // nothing before the requested start.
            val hrvDataFiltered = sleepData.second.filter { it.timestamp >= starttime }
            val hrDataFiltered = sleepData.first.filter { it.timestamp >= starttime }
            val activityHrFiltered = sleepData.third.filter { it.timestamp >= starttime }
            // The return value comes from the filtered heart rate list alone; HRV and resting
            // values do not change it.
            val last = HeartRateData.latestTimestamp(hrDataFiltered)
            if (healthDataStore != null && storeFit) {
                SamsungHealthSync.insertHeartRates(context, healthDataStore, hrDataFiltered)
            }
            if (storeGoogleFit)
                GoogleFitSync.storeHeartRate(context, hrDataFiltered)
            if (storeToHealthConnect) {
                val healthConnectClient =
                    HealthConnectClient.getOrCreate(context)
                val healthConnectWriter = HealthConnectWriter(context)
                // overwrite is passed to each Health Connect write, and resting heart rate records
                // are rebuilt from the third list with timestamp, bpm and source.
                healthConnectWriter.writeHeartRates(healthConnectClient, hrDataFiltered, endTime = null, overwrite)
                healthConnectWriter.writeHrv(healthConnectClient, hrvDataFiltered, endTime = null, overwrite)
                healthConnectWriter.writeRestingHeartRates(healthConnectClient, activityHrFiltered.map { RestingHeartRateData(it.timestamp, it.bpm, it.source) }, endTime = null, overwrite)
            }
            // the following targets receive the unfiltered data
            if (syncToSurvon) {
                SurvonSync.syncHeartRateDaily(context, sleepData.first, "oura", overwrite)
                SurvonSync.syncHrvDaily(context, sleepData.second, "oura", overwrite)
                SurvonSync.syncRestingHeartRateList(context, sleepData.third, "oura", overwrite)
            }
            if (syncToSelfloops) {
                SelfloopsSync.uploadHrvDaily(context, starttime, endtime, sleepData.second)
                SelfloopsSync.uploadRestingHrList(context, sleepData.third, overwrite)
            }
            if (syncToCoachWatts) {
                CoachWattsSync.syncHrv(context, starttime, endtime, sleepData.second)
                CoachWattsSync.syncRestingHrList(context, sleepData.third, overwrite)
            }
            if (syncToTrainItAll) {
                ActivityWriter.syncDailyRestingHr(context, sleepData.third.map { RestingHeartRateData(it.timestamp, it.bpm, it.source) }, overwrite)
            }
            // HRV and resting values are sent only when the filtered lists are not empty.
            if (syncToIntervals) {
                if (hrvDataFiltered.isNotEmpty())
                    IntervalsIcuSync.syncHrv(context, starttime, endtime, hrvDataFiltered)
                if (activityHrFiltered.isNotEmpty())
                    IntervalsIcuSync.syncRestingHr(context, starttime, endtime, activityHrFiltered, overwrite)
            }
            // Resting heart rate goes out one call per record.
            if (storeRunalyze && activityHrFiltered.isNotEmpty()) {
                for (item in activityHrFiltered) {
                    RunalyzeSync.storeRestingHr(context, item)
                }
            }
            if (storeMoveMeData) {
                PartnerServiceClient.writeHeartRate(context, hrDataFiltered)
            }
            if (storeDrive) {
                val driveExportHelper = DriveExportHelper()
                driveExportHelper.exportHeartRateDay(context, starttime, hrDataFiltered, "oura")
                driveExportHelper.writeHrvDayCsv(context, starttime, hrvDataFiltered,
                    "oura")
            }
            if (storeCSV) {
                val healthCsvExporter = HealthCsvExporter()
                healthCsvExporter.exportDayHeartRate(context, starttime, hrDataFiltered, "oura")
                healthCsvExporter.exportDayHrv(context, starttime, hrvDataFiltered, "oura")
            }

            // Returned whether or not any destination was enabled.
            return last
        }
        return 0L
    }

    /*
        synchronize oxygen saturation data from Oura to other apps for the given timeframe
    */
    suspend fun syncOxygen(context: Context, token: String, healthDataStore: HealthDataStore?,
                           starttime: Long, endtime: Long,
                           overwrite: Boolean = false): Long {
        // Each destination flag is read once from the oxygen_saturation_sync_direction setting
        // before the fetch.
        val syncToHealthConnect = SyncSettings.isSyncedTo(context, "oxygen_saturation_sync_direction",
            "health_connect")
        val syncToGoogleFit = SyncSettings.isSyncedTo(context, "oxygen_saturation_sync_direction",
            "google_fit")
        val syncToSamsungHealth = SyncSettings.isSyncedTo(context, "oxygen_saturation_sync_direction",
            "samsung_health")
        val syncToIntervals = SyncSettings.isSyncedTo(context, "oxygen_saturation_sync_direction",
            "intervals_icu")
        val syncToSurvon = SyncSettings.isSyncedTo(context, "oxygen_saturation_sync_direction",
            "SURVONMD")
        val syncToSelfloops = SyncSettings.isSyncedTo(context, "oxygen_saturation_sync_direction",
            "Selfloops")
        val syncToCoachWatts = SyncSettings.isSyncedTo(context, "oxygen_saturation_sync_direction",
            "CoachWatts")

        Utilities.log(context, "sync O oxygen data from ${dateFormat.format(starttime)} to ${dateFormat.format(endtime)} "
                + "with resync ${overwrite}")

        // Same rule as syncHeartRate: a window of 60 seconds or less returns 0 without a request.
        if (starttime < endtime - 60 * 1000L) {

            // fetch O2 for the given time period
            val oxygenData = fetchSpo2(context, token, starttime, endtime)
            // fetchSpo2 gives one record per local day whose start lies in the window, with start
            // and end both at that day start.
            if (oxygenData.isEmpty()) {
                Utilities.log(context, "no O oxygen data found")
            }
            else {
                if (syncToHealthConnect) {
                    val healthConnectClient =
                        HealthConnectClient.getOrCreate(context)
                    val healthConnectWriter = HealthConnectWriter(context)
                    healthConnectWriter.writeOxygenSaturation(healthConnectClient, oxygenData, endTime = null, overwrite)
                }
                if (syncToIntervals) {
                    IntervalsIcuSync.syncOxygenSaturation(context, starttime, endtime, oxygenData)
                }
                if (syncToSurvon) {
                    SurvonSync.syncOxygenSaturationDaily(context, oxygenData, "oura", overwrite)
                }
                if (syncToSelfloops) {
                    SelfloopsSync.uploadSpo2Daily(context, starttime, endtime, oxygenData)
                }
                if (syncToCoachWatts) {
                    CoachWattsSync.syncOxygenSaturation(context, starttime, endtime, oxygenData)
                }
                if (syncToSamsungHealth) {
                    SamsungHealthSync.insertOxygenSaturationList(context, healthDataStore, oxygenData)
                }
                if (syncToGoogleFit)
                    GoogleFitSync.storeOsData(context, oxygenData)
            }

            // last is the latest record end, or 0 when there is none.
            val last = oxygenData.maxOfOrNull { it.endTime } ?: 0L
            // The mark is stored only for a normal sync that moved past starttime, so a resync
            // never changes it. Example: records for three days store the third day's start.
            if (!overwrite && last > starttime) {
                val sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit()
                sharedPreferencesEditor.putLong(context.getString(R.string.last_time_oxygen_from_oura_synced),
                    last)
                sharedPreferencesEditor.commit()
            }
            return last
        }
        return 0L
    }


    /**
     * Syncs nightly average breathing rate for the window and returns the latest record time, or
     * 0.
     */
    suspend fun syncRespirationData(context: Context, accessToken: String, startDate: Long, endDate: Long, fullResync: Boolean): Long {
        val healthConnectDirection = SyncSettings.isSyncDirection(context, "respiration_sync_direction", "health_connect")
        val intervalsDirection     = SyncSettings.isSyncDirection(context, "respiration_sync_direction", "intervals_icu")
        val coachWattsDirection    = SyncSettings.isSyncDirection(context, "respiration_sync_direction", "CoachWatts")
        val survonDirection        = SyncSettings.isSyncDirection(context, "respiration_sync_direction", "SURVONMD")
        Utilities.log(context, "sync O respiration data from ${dateFormat.format(startDate)} to ${dateFormat.format(endDate)} with resync $fullResync"
        )
        // Step 1: Fetch respiration data
        if (startDate < endDate - 60*1000) {
            // Windows of 60 seconds or less skip the fetch and return 0.
            val respirationDataList = fetchAverageBreath(context, accessToken, startDate, endDate)
            if (respirationDataList.isEmpty()) {
                Utilities.log(context, "no O respiration data found")
            } else {
                // Step 2: Write respiration data
                if (healthConnectDirection) {
                    val healthConnectClient = HealthConnectClient.getOrCreate(context)
                    HealthConnectWriter(context).writeRespiration(healthConnectClient, respirationDataList, null, fullResync)
                }
                if (intervalsDirection) {
                    IntervalsIcuSync.syncRespiration(context, startDate, endDate, respirationDataList)
                }
                if (survonDirection) {
                    SurvonSync.syncRespirationDaily(context, respirationDataList, "oura", fullResync)
                }
                if (coachWattsDirection) {
                    CoachWattsSync.syncRespiration(context, startDate, endDate, respirationDataList)
                }
            }
            // The latest bedtime_end among the records, or 0 when there are none.
            val lastRespirationTime = respirationDataList.maxOfOrNull { it.timestamp } ?: 0L
            // The stored value is one second past the latest record, while the returned value is
            // the record time itself. Example: a latest record at T stores T + 1000 and returns T.
            // A resync never changes the stored value.
            if (!fullResync && lastRespirationTime > startDate) {
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                val editor = prefs.edit()
                editor.putLong(context.getString(R.string.last_time_respiration_from_oura_synced), lastRespirationTime + 1000)
                editor.commit()
            }
            return lastRespirationTime
        } else {
            return 0L
        }
    }


    suspend fun syncSleepData(
        context: Context,
        accessToken: String,
        folderId: String?,
        dateFileName: String?,
        runAlyzeAccessToken: String?,
        store: HealthDataStore?,
        writeSamsungHealth: Boolean,
        writeGoogleFit: Boolean,
        writeGoogleDrive: Boolean,
        writeRunAlyze: Boolean,
        writeHealthConnect: Boolean,
        exportData: Boolean,
        csvFile: Boolean,
        startDate: Long,
        endDate: Long,
        fetchSleep: Boolean,
        fullResync: Boolean
    ) :  Long {
        // Check these sync directions once
        val intervalsDirection = SyncSettings.isSyncDirection(context, "sleep_sync_direction", "intervals_icu")
        // The Intervals and SURVONMD directions are read once before the loop; the other
        // directions are checked again on every day that has sessions.
        val survonDirection    = SyncSettings.isSyncDirection(context, "sleep_sync_direction", "SURVONMD")

        // Days run from the start of startDate's day while the day start is not after endDate;
        // with fetchSleep false the loop never runs and 0 is returned.
        var currentDate = Utilities.startOfDay(startDate)
        var lastSleepTime: Long = 0L
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // A full resync ignores the stored mark, so every period in range is considered.
        val lastSleepTimeSynced = if (fullResync) 0L else prefs.getLong(context.getString(R.string.last_time_sleep_from_o), 0L)
        // Sync sleep data per day
        while (currentDate <= endDate && fetchSleep ) {
            // Step 1: Fetch sleep data
            val sleepPeriodsJson = fetchSleepData(context, accessToken, currentDate)

            // Step 2: Parse sleep data; each day's request covers the day before too, so periods an
            // earlier day of this run already wrote are left out
            val sleepPeriods = parseSleepPhases(context, sleepPeriodsJson, maxOf(lastSleepTimeSynced, lastSleepTime))
                .filter { Utilities.isSyncPending(context, it.startTime, it.endTime) }
            // Periods are written only after Utilities.isSyncPending has approved their start and
            // end.
            if (sleepPeriods.isNotEmpty()) {
                val sleepEndTime = sleepPeriods.maxOf { it.endTime }
                // lastSleepTime only grows, so later days of this run skip every period starting
                // at or before the latest end already written. Example: a night ending at 07:00
                // found for day D sets the mark, and the same night returned again for day D+1 is
                // skipped.
                lastSleepTime = if (sleepEndTime > lastSleepTime) sleepEndTime else lastSleepTime
                Utilities.log(context, "O sleep found last sleep end time: ${dateFormat.format(lastSleepTime)}")
                // Step 3: Write sleep data
                if (writeSamsungHealth && store != null) {
                    SamsungHealthSync.syncSleepPeriods(context, sleepPeriods, store, false, fullResync)
                }
                if (writeGoogleFit) {
                    GoogleFitSync.writeSleep(context, sleepPeriods, false, fullResync)
                }
                // The Drive day export is keyed by the latest end of the batch, while
                // exportSleepData and the CSV export below use the earliest start.
                if (writeGoogleDrive && folderId != null && dateFileName != null) {
                    DriveExportHelper().exportDaySleep(context, sleepEndTime, sleepPeriods, "oura")
                }
                if (writeRunAlyze && runAlyzeAccessToken != null && fetchSleep) {
                    RunalyzeSync.syncSleep(context, runAlyzeAccessToken, sleepPeriods)
                }
                if (writeHealthConnect) {
                    val healthConnectClient = HealthConnectClient.getOrCreate(context)
                    HealthConnectWriter(context).writeSleepSessions(healthConnectClient, sleepPeriods, null, fullResync)
                }
                if (intervalsDirection) {
                    IntervalsIcuSync.syncSleep(context, sleepPeriods)
                }
                if (SyncSettings.isSyncDirection(context, "sleep_sync_direction", "Selfloops")) {
                    SelfloopsSync.uploadSleepPeriods(context, sleepPeriods)
                }
                if (SyncSettings.isSyncDirection(context, "sleep_sync_direction", "CoachWatts")) {
                    CoachWattsSync.syncSleep(context, sleepPeriods)
                }
                if (SyncSettings.isSyncDirection(context, "sleep_sync_direction", "TrainItAll")) {
                    ActivityWriter.syncSleepPeriods(context, sleepPeriods)
                }
                if (survonDirection) {
                    SurvonSync.syncSleepPeriodList(context, sleepPeriods, "oura", fullResync)
                }
                // Earliest start of this day's batch.
                val firstSleepTime = sleepPeriods.minOf { it.startTime }
                if (exportData) {
                    DriveExportHelper().exportSleepData(context, firstSleepTime, sleepPeriods, "oura")
                }
                if (csvFile) {
                    HealthCsvExporter().exportSleep(context, firstSleepTime, sleepPeriods, "oura")
                }
            } else {
                Utilities.log(context, "no O sleep periods found after: ${dateFormat.format(lastSleepTimeSynced)}")
            }
            // Utilities.nextDay moves to the next day start; the loop stops once that passes
            // endDate.
            currentDate = Utilities.nextDay(currentDate)
        }
        // The latest end of all written periods, or 0; this method does not store it in
        // preferences.
        return  lastSleepTime
    }



    /**
     * A second short English date and time format with the same settings as dateFormat; only
     * syncTemperature's log line uses it.
     */
    private var DATE_FORMAT: DateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
        Locale.ENGLISH)
    /**
     * Syncs Oura day summaries, day by day, to each selected destination.
     *
     * @param context Application context used for preferences and Health Connect access
     * @param token Oura access token
     * @param ouraKey key passed on when storing day summaries
     * @param ouraName name passed on when storing day summaries
     * @param syncGoogleFit Whether to sync data to Google Fit
     * @param syncFile Whether to store day summaries
     * @param syncSchrittmeister Whether to sync data to Schrittmeister
     * @param syncMoveMe Whether to sync data to MoveMe
     * @param syncIntervalsIcu Whether to sync data to Intervals.icu
     * @param syncHealthConnect Whether to sync data to Health Connect
     * @param lastSyncedMs Timestamp of last synchronization
     * @param endSyncDateMs End date for synchronization
     * @param isHistoricalImport whether this is a historic data import
     * @return start of the last day with steps, or lastSyncedMs if there was none
     */
    suspend fun syncDailySummaries(context: Context, token: String?,
                                   ouraKey: String, ouraName: String, syncGoogleFit: Boolean,
                                   syncFile: Boolean, syncSchrittmeister: Boolean,
                                   syncMoveMe: Boolean, syncIntervalsIcu: Boolean,
                                   syncHealthConnect: Boolean,
                                   lastSyncedMs: Long, endSyncDateMs: Long,
                                   isHistoricalImport: Boolean): Long {
        // Moves forward only to the start of days that reported steps.
        var lastSyncedMsV = lastSyncedMs
        // Days run from the start of lastSyncedMs's day while the day start is not after
        // endSyncDateMs; each day makes one activity request.
        var tmpDate = Utilities.startOfDay(lastSyncedMsV)
        while (tmpDate <= endSyncDateMs) {
            // get day summary for this date: steps and three activity values
            val (stepsAct, caloriesFloat, floorsClimbedFloat, activeMinutesFloat) =
                fetchActivitySummary(context, token, tmpDate)
            // The four values are taken from the summary by position. A negative step count, -2
            // from fetchActivitySummary on any failure, skips the day without writing, so a failed
            // day does not stop the later ones.
            if (stepsAct < 0) {
                tmpDate = Utilities.nextDay(tmpDate)
                continue
            }
            // Example: days D and D+1 with 0 and 5400 steps return the start of D+1; when every
            // day has 0 steps, lastSyncedMs is returned unchanged.
            if (stepsAct > 0) lastSyncedMsV = tmpDate
            val syncFrom = tmpDate // this is at start of day; sync each day separately
            // The end of this day, or endSyncDateMs when that comes first, which is the case for
            // today.
            val syncTo = minOf(endSyncDateMs, Utilities.endOfDay(tmpDate))
            if (syncGoogleFit) GoogleFitSync.syncDaySteps(context, stepsAct, tmpDate, syncTo,
                    isHistoricalImport)
            if (syncFile) storeDayValue(context, ouraKey, ouraName, stepsAct, tmpDate,
                endSyncDateMs,true)
            if (syncSchrittmeister) SchrittmeisterClient.syncSteps(context, tmpDate, stepsAct)

            // Sync to each service that has a direction set for steps.
            val syncSettings = SyncSettings.Companion
            // Each direction is checked separately, so one day's values can go to several
            // destinations.
            if (syncSettings.isDirectionSet(context,
                    "steps_sync_direction", "Selfloops")) {
                SelfloopsSync.uploadStepsAndCalories(context, tmpDate, stepsAct, caloriesFloat.toInt())
            }
            if (syncSettings.isDirectionSet(context,
                    "steps_sync_direction", "TrainItAll")) {
                ActivityWriter.syncSteps(context, tmpDate, stepsAct, caloriesFloat.toInt())
            }
            if (syncSettings.isDirectionSet(context,
                    "steps_sync_direction", "SURVONMD")) {
                SurvonSync.syncSteps(context, tmpDate, stepsAct,
                    "oura")
                // Each extra value is sent only when it is above 0.
                if (caloriesFloat > 0f) SurvonSync.syncCaloriesActive(context, tmpDate, caloriesFloat,
                    "oura")
                if (floorsClimbedFloat > 0f) SurvonSync.syncCaloriesResting(context, tmpDate,
                    floorsClimbedFloat, "oura")
                if (activeMinutesFloat > 0f) SurvonSync.syncDistanceTotal(context, tmpDate,
                    activeMinutesFloat, "oura")
            }
            if (syncSettings.isDirectionSet(context,
                    "steps_sync_direction", "CoachWatts")) {
                if (caloriesFloat > 0f) CoachWattsSync.postActiveCalories(context, tmpDate, caloriesFloat)
                if (floorsClimbedFloat > 0f) CoachWattsSync.postRestingCalories(context, tmpDate, floorsClimbedFloat)
            }
            if (syncIntervalsIcu) IntervalsIcuSync.uploadSteps(context, stepsAct, tmpDate)

            if (syncMoveMe) PartnerServiceClient.writeSteps(context, tmpDate, stepsAct)

            // this is the Health Connect code
            if (syncHealthConnect) {
                val healthConnectClient = HealthConnectClient.getOrCreate(context)
                val healthConnectWriter = HealthConnectWriter(context)
                // Health Connect gets the day's steps as one record over an interval that depends
                // on the current time.
                val intervalStartTime = syncFrom
                var intervalEndTime = syncTo

                // move the interval start later in the day once that time has passed
                val now = System.currentTimeMillis()
                // These three points are 9, 8 and 2 hours after the day start; the checks below
                // pick the first one that both now and the interval end have passed.
                val timeAtNine = syncFrom + 9 * 60 * 60 * 1000
                val timeAtEight = syncFrom + 8 * 60 * 60 * 1000
                val timeAtTwo = syncFrom + 2 * 60 * 60 * 1000
                // Example for today with now at 10:00 and syncTo at 10:00: steps are written for
                // 08:00 to 10:00. At 08:30 the span is 07:00 to 08:30; at 05:00 it becomes 04:00
                // to 05:00; at 01:00 it stays 00:00 to 01:00. For a past day the span is 08:00 to
                // the end of that day.
                val adjustedIntrSt = if (now > intervalStartTime
                    && now > timeAtNine && intervalEndTime > timeAtNine)
                        syncFrom + 8 * 60 * 60 * 1000
                    else if (now > intervalStartTime
                        && now > timeAtEight && intervalEndTime > timeAtEight)
                        syncFrom + 7 * 60 * 60 * 1000
                    else if (now > intervalStartTime
                        && now > timeAtTwo && intervalEndTime > timeAtTwo) {
                        intervalEndTime = now
                        now - 1 * 60 * 60 * 1000
                    }
                    else
                            intervalStartTime
                // Nothing is written when the span is empty or reversed.
                if (intervalEndTime > adjustedIntrSt) {
                    val sourceApp = context.getString(R.string.oura)
                    healthConnectWriter.writeSteps(healthConnectClient, stepsAct,
                            adjustedIntrSt, intervalEndTime, sourceApp = sourceApp)
                }

            }


            tmpDate = Utilities.nextDay(tmpDate)
        }
        // Start of the last day with steps, or the value passed in.
        return lastSyncedMsV
    }

    /**
     * Syncs Oura temperature data to each selected destination.
     *
     * @param context Application context used for preferences and Health Connect access
     * @param token Oura access token
     * @param lastSyncMs timestamp of previous sync
     * @param endSyncMs end-time of sync
     * @param isHistoricalImport whether this is a historic data import
     * @return latest timestamp of fetched temperature data, or 0 if there is none
     */
    suspend fun syncTemperature(context: Context, token: String?,
                                lastSyncMs: Long, endSyncMs: Long,
                                isHistoricalImport: Boolean): Long {
        // Syncs daily temperature deviations for the window and returns the latest reading time,
        // or 0.
        val lastSyncMsV = lastSyncMs
        var ouraTemperatureReadings: List<TemperatureData>
        // Determine which services have directions set
        val syncSettings = SyncSettings.Companion
        // Each destination flag is read once from the temperature_sync_direction setting.
        val healthConnectTempDirection = syncSettings.isDirectionSet(context,
                "temperature_sync_direction", "health_connect")
        val survonTemperatureDirection = syncSettings.isDirectionSet(context,
                "temperature_sync_direction", "SURVONMD")
        val coachWattsTemperatureDirection = syncSettings.isDirectionSet(context,
            "temperature_sync_direction", "CoachWatts")
        Utilities.log(context, "sync O temperature data from " +
                "${DATE_FORMAT.format(lastSyncMsV)} to " +
                DATE_FORMAT.format(endSyncMs) + " with resync $isHistoricalImport")
        // Example: lastSyncMs 10:00:00 and endSyncMs 10:00:30 return 0 without a request.
        if (lastSyncMsV >= endSyncMs - 60000) return 0L  // only sync once a minute
        // The fetch returns one deviation per local day start in [lastSyncMs, endSyncMs), in the
        // order ByTemperatureTimeA gives.
        ouraTemperatureReadings = fetchTemperatureReadings(context,
            token, lastSyncMsV, endSyncMs)
        if (ouraTemperatureReadings.isEmpty()) {
            Utilities.log(context, "no O temperature data found")
        } else {
            if (healthConnectTempDirection) {
                val healthConnectClient = HealthConnectClient.getOrCreate(context)
                val healthConnectWriter = HealthConnectWriter(context)
                healthConnectWriter.writeTemperatures(healthConnectClient,
                        ouraTemperatureReadings, null, isHistoricalImport)
            }
            if (survonTemperatureDirection) {
                SurvonSync.syncTemperatureList(
                        context, ouraTemperatureReadings,
                        "oura",
                        TemperatureData.BaselinePeriod.FOURTEEN_DAYS,
                        isHistoricalImport)
            }
            if (coachWattsTemperatureDirection) {
                // The range runs from the earliest to the latest reading time.
                var latestStart: Long = ouraTemperatureReadings.minOf { it.timestamp }
                // The end lies just after the latest reading, so its day is posted too.
                var latestEnd: Long = ouraTemperatureReadings.maxOf { it.timestamp } + 1

                CoachWattsSync.syncSkinTemperature(context, latestStart, latestEnd, ouraTemperatureReadings)
            }
        }
        // The latest reading time, 0 when there are none; the same value is returned whether or
        // not it is saved.
        val latestTempTimeFromOura: Long = ouraTemperatureReadings.maxOfOrNull { it.timestamp } ?: 0L
        // save latest temperature time from Oura
        if (!isHistoricalImport && latestTempTimeFromOura > lastSyncMsV) {
            // Saved only for a normal sync that moved past lastSyncMs, so a historical import
            // leaves the stored time alone.
            val preferencesEditor: SharedPreferences.Editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
            preferencesEditor.putLong(
                    context.getString(R.string.last_time_temperature_from_oura_synced),
                    latestTempTimeFromOura)
            preferencesEditor.commit()
        }
        return latestTempTimeFromOura
    }




    /**
     * Encodes a query value as UTF-8 form text; null becomes an empty string.
     */
    fun urlEncode(value: String?): String {
        if (value == null) return ""
        var returnValue: String

        try {
            returnValue = URLEncoder.encode(value, "utf-8")
            // URLEncoder already turns a literal plus sign, such as the one in an offset like
            // +02:00, into %2B, so this replace only changes the plus it writes for a space.
            returnValue = returnValue.replace("+", "%2B")
        } catch (e: UnsupportedEncodingException) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run; it rethrows unchecked if it does.
            throw RuntimeException(e.message, e)
        }

        return returnValue
    }




    suspend fun syncActivities(
        context: Context, userToken: String?, app: HealthDataStore?,
        syncStartTime: Long, syncEndTime: Long, overwrite: Boolean
    ): Long {
        // Local copies, because the parameters are widened to whole days below while the requested
        // bounds are kept for filtering.
        var syncStartTime = syncStartTime
        var syncEndTime = syncEndTime
        var maxEndTime: Long = 0

        // activities are only synced when they start within the requested period
        val requestedStartTime = syncStartTime
        val requestedEndTime = syncEndTime

        // determine start- and end- time depending on the provided periods
        // adjust start and end time depending on the requested sync time period
        syncStartTime = Utilities.startOfDay(syncStartTime)
        // The window becomes the start of the first day through the start of the day after the
        // last one.
        syncEndTime = Utilities.startOfDay(syncEndTime)
        // Example: a request from 14:00 on day D to 09:00 on day D+2 fetches from 00:00 on D to
        // 00:00 on D+3.
        syncEndTime += (24 * 60 * 60 * 1000).toLong()

        // The fallback to the end of the start day applies only when the two widened bounds
        // coincide.
        if (syncEndTime == syncStartTime) {
            syncEndTime = Utilities.endOfDay(syncStartTime)
        }

        Utilities.logMessage(
            context,
            "O workout sync from: " + dateFormat.format(syncStartTime) + " - " + dateFormat.format(
                syncEndTime
            )
        )

        // get workout data
        var allActivities: List<SessionSummary>

        // With a window that is not positive, nothing is fetched and 0 is returned.
        if (syncStartTime < syncEndTime) {
            allActivities =
                fetchWorkouts(context, userToken, syncStartTime, syncEndTime)

            // the latest end time of all fetched workouts is returned
            maxEndTime = allActivities.maxOfOrNull { it.endTime } ?: 0

            // Each workout is handled on its own, and every enabled destination receives it in the
            // order below.
            for (oneActivity in allActivities) {
                val startTimeUTC = oneActivity.startTime
                // Example: with the request above, a workout starting at 11:00 on day D is fetched
                // but skipped here, since it begins before 14:00; both bounds are inclusive.
                if (
                    startTimeUTC < requestedStartTime
                    || startTimeUTC > requestedEndTime
                ) {
                    continue
                }

                // check if this sportMode should not be synced
                val hasLocationData = !oneActivity.locationData.isNullOrEmpty()

                // Utilities.isExcluded decides from sport, sub sport, active time, distance and
                // whether location data exists; excluded workouts reach no destination.
                if (Utilities.isExcluded(
                        context, oneActivity.sport, oneActivity.subSport,
                        oneActivity.activeTime, oneActivity.distance,
                        hasLocationData)
                ) continue

                // End minus start, the same value fetchWorkouts put into activeTime.
                val activityDuration = oneActivity.endTime - oneActivity.startTime
                Utilities.logActivitySync(context,
                    "sync O act with start: " + dateFormat.format(oneActivity.startTime) +
                            " and end: " + dateFormat.format(oneActivity.endTime))

                // sync to fitbit, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "fitbit"
                    )) {
                        // Both the user id and the access token must be present, otherwise this
                        // destination is skipped without a log line.
                        val fitbitUserId = DayRecordStore.getUserId(context)
                    val fitbitAccessToken = DayRecordStore.getAccessToken(context)
                    if (fitbitUserId != null && fitbitAccessToken != null) {
                        // delete all activities in the specified period from fitbit
                        if (overwrite) {
                            // With overwrite, everything from one minute before to one minute
                            // after the workout is deleted before the workout is written again.
                            DayRecordStore.deleteRange(
                                context, fitbitUserId, fitbitAccessToken,
                                oneActivity.startTime - 60000,
                                oneActivity.endTime + 60000, true
                            )
                        }
                        val motionProfile = FitExporter.getActivityTypeId(
                            oneActivity.sport,
                            oneActivity.subSport
                        )
                        DayRecordStore.writeActivity(
                            context, fitbitUserId, fitbitAccessToken,
                            oneActivity.startTime, oneActivity.endTime, activityDuration, 0,
                            oneActivity.fitFile, oneActivity.distance, motionProfile
                        )
                    }
                }

                // sync to google drive, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "google_drive"
                    )
                ) {
                    val gDrive = DriveExportHelper()
                    gDrive.exportActivityData(context, oneActivity)
                }

                // sync to google fit, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "google_fit"
                    )
                ) {
                    // delete all activities in the specified period from google fit
                    if (overwrite) {
                        // With overwrite, activities in the workout's time span are deleted first.
                        GoogleFitSync.deleteSyncedActivities(
                            context, oneActivity.startTime,
                            oneActivity.endTime, true, true)
                    }

                    GoogleFitSync.insertActivitySession(
                        context,
                        FitExporter.getFitProfileName(oneActivity.sport, oneActivity.subSport),
                        oneActivity.tag, oneActivity.startTime, oneActivity.endTime, activityDuration,
                        0, oneActivity.fitFile, oneActivity.distance,
                        0f, 0f, 0f, 0f, oneActivity.liveData, oneActivity.locationData)
                }

                // sync to huawei drive, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "huawei_drive"
                    )
                ) {
                    GoogleFitReader.syncActivityData(context, oneActivity)
                }

                // sync to Under Armour, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "underarmour"
                    )
                ) {
                    SportSyncer.uploadWorkout(context, oneActivity)
                }

                // sync to Runalyze, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "runalyze"
                    )
                ) {
                    // Skipped when no token is stored; the same holds for the other destinations
                    // below that fetch a token first.
                    val runalyzeToken = RunalyzeSync.getToken(context)
                    if (runalyzeToken != null) {
                        RunalyzeSync.uploadActivityFields(
                            context, runalyzeToken,
                            oneActivity.sport, oneActivity.subSport, "oura",
                            oneActivity.startTime, oneActivity.endTime,
                            0, 0, activityDuration, 0, 0, 0,
                            oneActivity.calories,
                            oneActivity.distance,
                            0f, 0f, 0f, 0f, 0f,
                            oneActivity.liveData, oneActivity.locationData)
                    }
                }

                // sync to Smashrun, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "smashrun"
                    )) {
                        val smashrunToken = SmashrunClient.getToken(context)
                    if (smashrunToken != null) {
                        SmashrunClient.uploadRunningActivity(
                            context, smashrunToken,
                            oneActivity.sport, oneActivity.subSport, "oura",
                            oneActivity.startTime, oneActivity.endTime,
                            0, 0, activityDuration, 0, 0, 0,
                            oneActivity.calories,
                            oneActivity.distance,
                            0f, 0f, 0f, 0f, 0f, oneActivity.liveData,
                            oneActivity.locationData)
                    }
                }

                // sync to Strava, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "strava"
                    )) {
                        val stravaToken = AppLinkHelper.getAccessToken(context)
                    if (stravaToken != null) {
                        AppLinkHelper.uploadActivity(
                            context, stravaToken,
                            oneActivity.sport,
                            oneActivity.subSport, "", null,
                            null, null, true, oneActivity.startTime,
                            oneActivity.endTime,
                            0, 0, activityDuration, 0, 0, 0,
                            oneActivity.fitFile, oneActivity.distance,
                            0f, 0f, 0f, 0f, 0f, oneActivity.liveData,
                            oneActivity.locationData)
                    }
                }

                // sync to Health Connect, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "health_connect"
                    )) {
                    // Health Connect receives the workout as a one-element list, with overwrite
                    // passed on.
                    val healthConnect = HealthConnectClient.getOrCreate(context!!)
                    val healthWriter = HealthConnectWriter(context)
                    val allOneActivities = listOf(oneActivity)
                    healthWriter.writeActivities(healthConnect, allOneActivities, null, overwrite)
                }

                // sync to Intervals.icu, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "intervals_icu"
                    )) {
                    IntervalsIcuSync.syncActivity(context, oneActivity)
                }

                // sync to Selfloops, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "Selfloops"
                    )) {
                    SelfloopsSync.uploadActivityRecord(context, oneActivity)
                }

                // sync to CoachWatts, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "CoachWatts"
                    )) {
                    CoachWattsSync.syncActivity(context, oneActivity)
                }

                // sync to TrainItAll, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "TrainItAll"
                    )
                ) {
                    ActivityWriter.syncActivity(context, oneActivity)
                }

                // sync to Survon, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "SURVONMD"
                    )) {
                    SurvonSync.syncActivity(context, oneActivity, "oura", overwrite)
                }

                // sync to Suunto, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "suunto"
                    )) {
                    val authorization = SettingsNavigator.getSuuntoKey(context)
                    if (authorization != null) {
                        SettingsNavigator.uploadSuuntoActivity(
                            context, authorization, oneActivity.sport,
                            oneActivity.subSport, "oura",
                            oneActivity.startTime, oneActivity.endTime, 0, 0,
                            activityDuration, activityDuration, 0, 0, 0,
                            oneActivity.fitFile, oneActivity.distance, 0f,
                            0f, 0f, 0f, 0f, 0f, 0f, 0f,
                            oneActivity.liveData, oneActivity.locationData
                        )
                    }
                }

                // sync to Coros, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "coros"
                    )) {
                    val corosToken = CorosSync.getAccessToken(context)
                    if (corosToken != null) {
                        CorosSync.uploadSportActivity(
                            context, corosToken, oneActivity.sport,
                            oneActivity.subSport, oneActivity.startTime, oneActivity.endTime,
                            0, 0, activityDuration, 0, 0, 0,
                            0f, oneActivity.distance, 0f,
                            0f, 0f, 0f, 0f, 0f, 0f, 0f,
                            oneActivity.liveData, oneActivity.locationData, sourceFitFile = oneActivity.fitFile)
                    }
                }

                // sync to samsung health, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "samsung_health"
                    )
                ) {
                    // Samsung Health needs the HealthDataStore passed in as app; when it is null,
                    // the workout is skipped for this destination.
                    if (app != null) {
                        // delete all activities in the specified period from samsung health
                        if (overwrite) {
                            SamsungHealthSync.deleteExercise(
                                context, app, oneActivity.startTime,
                                oneActivity.endTime
                            )
                        }
                        // The sport name, profile code and the workout's measured values are
                        // passed along, with 0 or null for values not collected.
                        val motionProfile = FitExporter.getFitProfileCode(oneActivity.sport,
                            oneActivity.subSport)
                        SamsungHealthSync.storeExercise(
                            context, app, oneActivity.sport.name, null,
                            motionProfile, oneActivity.startTime, oneActivity.endTime,
                            oneActivity.activeTime, oneActivity.lapCount, oneActivity.calories,
                            oneActivity.distance, oneActivity.avgPower, oneActivity.maxPower,
                            oneActivity.avgHeartRate.toFloat(), oneActivity.maxHeartRate.toFloat(), oneActivity.avgSpeed,
                            oneActivity.maxSpeed, 0, oneActivity.avgCadence, oneActivity.maxCadence, oneActivity.ascent, 0f,
                            oneActivity.liveData, oneActivity.locationData, null, true
                        )
                    }
                }
            }
        }

        // The latest end over every fetched workout, including those skipped above, or 0 when none
        // were fetched.
        return maxEndTime
    }

    fun connectOura(activity: Activity) {
        // Opens the Oura authorization page, preferably in a custom tab bound to a found browser
        // package.
        val customTabsIntent = CustomTabsIntent.Builder().build()
        // The authorization code grant: the redirect later carries the code that fetchOuraToken
        // exchanges.
        var authUrl = "https://cloud.ouraring.com/oauth/authorize?response_type=code&state="

        // generate a state parameter for this authorization request
        val ouraAuthState = StateGenerator.generateState()

        // The state value from StateGenerator is appended as it is, without urlEncode.
        authUrl += ouraAuthState

        // The redirect uses the app's own URI scheme, and the scope list matches the five scopes
        // hasRequiredScopes checks.
        authUrl += ("&client_id=YOUR_OURA_CLIENT_ID" +
                "&redirect_uri=nl.tornebex.healthsync://oura" + "&scope=" +
                "email daily heartrate workout spo2")

        // check if browser is installed
        val browserPackageName = Utilities.getBrowserPackage(activity)

        // With no browser package found, a plain ACTION_VIEW intent is tried; if nothing handles
        // it, a dialog explains that a browser is missing.
        if (browserPackageName == null) {
            try {
                val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(authUrl))
                // NO_HISTORY keeps the page out of the back stack once the user leaves it, and
                // NEW_TASK lets it start in a task of its own.
                webIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(webIntent)
            } catch (e: ActivityNotFoundException) {
                // show warning and quit
                val builder = AlertDialog.Builder(activity, R.style.AlertDialogMaterialStyle)

                // Set the Alert Dialog Message
                builder.setIcon(R.mipmap.ic_launcher)
                builder.setTitle(activity.getString(R.string.problem_webbrowser_missing_title))
                builder.setMessage(activity.getString(R.string.problem_webbrowser_missing_explanation))
                builder.setPositiveButton(activity.getString(R.string.ok_button_text)) {
                        dialog, id -> onAlertButtonClick(activity, dialog, id)
                }

                // Show the Alert Dialog box
                builder.show()
            }
        } else {
            // Binding the custom tab to the found package makes that browser open the page.
            customTabsIntent.intent.setPackage(browserPackageName)
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK)
            customTabsIntent.launchUrl(
                activity,
                Uri.parse(authUrl)
            )
        }
    }



    fun fetchHeartRates(
        context: Context,
        token: String?,
        startTime: Long,
        endTime: Long
    ): Triple<List<HeartRateData>, List<HrvData>, List<HeartRateData>> {
        // Returns heart rate, HRV and resting heart rate for the window, each list sorted by
        // timestamp. Heart rate comes from the heartrate endpoint plus sleep-period samples; HRV
        // and resting values come only from sleep periods. The sleep request runs only after the
        // heartrate endpoint answers 200, so any other outcome returns three empty lists.
        val heartRateRecords = ArrayList<HeartRateData>()
        val hrvRecords = ArrayList<HrvData>()
        val restingHeartRateRecords = ArrayList<HeartRateData>()

        // Both ends are truncated to whole seconds.
        val uxTimeFrom = Instant.ofEpochMilli(startTime).truncatedTo(ChronoUnit.SECONDS)
        val uxTimeTo = Instant.ofEpochMilli(endTime).truncatedTo(ChronoUnit.SECONDS)
        // An end before the start returns three empty lists without a request; equal ends still
        // make one.
        if (uxTimeTo.isBefore(uxTimeFrom)) {
            return Triple(heartRateRecords, hrvRecords, restingHeartRateRecords)
        }
        // Times are sent as ISO offset date-times in the device zone, so the offset's plus sign
        // arrives encoded as %2B.
        val sdfTo = DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneId.systemDefault())
        val previousConnectProperty = PreferenceManager.getDefaultSharedPreferences(context)

        val editor = previousConnectProperty.edit()

        try {
            // A URL that cannot be built throws into the outer generic catch.
            val url =  URL(
                "https://api.ouraring.com/v2/usercollection/heartrate?start_datetime=${
                    urlEncode(
                        sdfTo.format(
                            uxTimeFrom
                        )
                    )
                }&end_datetime=${urlEncode(sdfTo.format(uxTimeTo))}"
            )

            // The inner try handles an unknown host or a timeout with the limit of 20; anything
            // else, a malformed body included, reaches the outer catch with the limit of 5.
            try {
                val con = url.openConnection() as HttpURLConnection
                con.connectTimeout = 5000
                con.useCaches = false
                con.requestMethod = "GET"
                con.setRequestProperty("Authorization", "Bearer $token")
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                con.connect()

                val responseCode = con.responseCode
                // A 4xx or 5xx only logs: neither the flag nor the counter changes, and nothing is
                // returned from the sleep data either.
                if (responseCode >= 400) {
                    val reader = BufferedReader(InputStreamReader(con.errorStream))
                    val result = StringBuilder()
                    do {
                        val line = reader.readLine() ?: break
                        result.append(line)
                    } while (true)

                    reader.close()

                    val errorMessage = result.toString()

                    Utilities.log(context,"httpresult error for O hr request: $responseCode error message: $errorMessage")
                } else {
                    val reader = BufferedReader(InputStreamReader(con.inputStream))
                    val result = StringBuilder()
                    do {
                        val line = reader.readLine() ?: break
                        result.append(line)
                    } while (true)

                    val responseString = result.toString()
                    reader.close()
                    val responseMessage = con.responseMessage
                    // A 2xx other than 200 sets the flag directly and skips the sleep request.
                    if (responseCode != 200) {
                        Utilities.log(context,"oura hr result error: $responseMessage")
                        editor.putBoolean(context.getString(R.string.oura_connection_error), true)
                        editor.commit()
                    } else {
                        editor.putBoolean(context.getString(R.string.oura_connection_error), false)
                        editor.putInt(context.getString(R.string.oura_connection_retry_count), 0)
                        editor.commit()
                        val json = JSONObject(responseString)
                        try {
                            val formatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME
                            val datapoints = json.getJSONArray("data")
                            for (n in 0 until datapoints.length()) {
                                val obj = datapoints.getJSONObject(n)
                                val heartRate = obj.getInt("bpm")
                                val factorString = obj.getString("source")
                                // A timestamp without an offset makes parse or ZoneOffset.from
                                // throw into the inner catch, which keeps the points added so far
                                // and still runs the sleep request below.
                                val time = formatter.parse(obj.getString("timestamp"))
                                val uxTime = Instant.from(time).toEpochMilli()
                                // The offset taken from each timestamp is stored with its sample.
                                val offset = ZoneOffset.from(time)
                                // A point exactly at startTime is left out, while the sleep
                                // samples below include it. Example: for a window from 10:00:00 to
                                // 11:00:00, a point at 10:00:00 is dropped and one at 11:00:00 is
                                // kept.
                                if ((startTime) + 1 <= uxTime && uxTime <= endTime) {
                                    heartRateRecords.add(
                                        HeartRateData(
                                            uxTime,
                                            heartRate,
                                            offset
                                        )
                                    )
                                }
                            }
                        } catch (ex: Exception) {
                            Utilities.log(context,"exception json hr: $ex")
                        }

                        // Sleep data is requested for 12 hours around the period and filtered back to it
                        val endTimeExt = endTime + 12 * 60 * 60 * 1000L
                        val startTimeExt = startTime - 12 * 60 * 60 * 1000L

                        // fetchSleepJson updates the same flag and counter, so its outcome is what
                        // remains after this method.
                        val data = fetchSleepHeartRates(context, token, startTimeExt, endTimeExt)

                        // Sleep samples are limited to [startTime, endTime], both ends inclusive.
                        heartRateRecords.addAll(data.first.filter {
                            it.timestamp in (startTime)..endTime
                        })
                        restingHeartRateRecords.addAll(data.third.filter {
                            it.timestamp in (startTime)..endTime
                        })
                        hrvRecords.addAll(data.second.filter {
                            it.timestamp in (startTime)..endTime
                        })

                        // The merged lists are sorted by timestamp here; no duplicates are
                        // removed.
                        if (heartRateRecords.size > 1) {
                            heartRateRecords.sortWith(compareBy { it.timestamp })
                        }
                        if (hrvRecords.size > 1) {
                            hrvRecords.sortWith(compareBy { it.timestamp })
                        }
                        if (restingHeartRateRecords.size > 1) {
                            restingHeartRateRecords.sortWith(compareBy { it.timestamp })
                        }
                    }
                }
            } catch (ex: UnknownHostException) {
                // Raised by one while 20 or less, with the flag set once a failure finds it above
                // 20.
                Utilities.log(context,"unknown host error with hr request: $ex")
                if (previousConnectProperty.getInt(context.getString(R.string.oura_connection_retry_count), 0) > 20) {
                    editor.putBoolean(context.getString(R.string.oura_connection_error), true)
                    editor.commit()
                } else {
                    var nofConnectRetries = previousConnectProperty.getInt(context.getString(R.string.oura_connection_retry_count), 0)
                    editor.putInt(context.getString(R.string.oura_connection_retry_count), nofConnectRetries + 1)
                    editor.commit()
                }
            } catch (ex: SocketTimeoutException) {
                Utilities.log(context,"socket timeout error with oura hr request: $ex")
                if (previousConnectProperty.getInt(
                        context.getString(R.string.oura_connection_retry_count),
                        0
                    ) > 20
                ) {
                    editor.putBoolean(context.getString(R.string.oura_connection_error), true)
                    editor.commit()
                } else {
                    var nofConnectRetries = previousConnectProperty.getInt(
                        context.getString(R.string.oura_connection_retry_count),
                        0
                    )
                    editor.putInt(
                        context.getString(R.string.oura_connection_retry_count),
                        nofConnectRetries + 1
                    )
                    editor.commit()
                }
            }
        } catch (ex: Exception) {
            // Other exceptions set the flag after more than 5 counted attempts.
            Utilities.log(context,"error with oura hr request: $ex")
            if (previousConnectProperty.getInt(
                    context.getString(R.string.oura_connection_retry_count),
                    0
                ) > 5
            ) {
                editor.putBoolean(
                    context.getString(R.string.oura_connection_error),
                    true
                )
                editor.commit()
            } else {
                var nofConnectRetries = previousConnectProperty.getInt(
                    context.getString(R.string.oura_connection_retry_count),
                    0
                )
                editor.putInt(
                    context.getString(R.string.oura_connection_retry_count),
                    nofConnectRetries + 1
                )
                editor.commit()
            }
        }
        return Triple(heartRateRecords, hrvRecords, restingHeartRateRecords)
    }

    fun fetchSpo2(context: Context, token: String, startTime: Long, endTime: Long): List<IntervalRecord> {
        // Returns one record per local day with a positive average spo2_percentage, placed at that
        // day's start in the device zone and kept only when the start lies in [startTime,
        // endTime); the list is sorted by start time. Error handling matches fetchHeartRates.
        val oxygenSaturationRecords = ArrayList<IntervalRecord>()
        val uxTimeFrom = Instant.ofEpochMilli(startTime).truncatedTo(ChronoUnit.SECONDS)
        val uxTimeTo = Instant.ofEpochMilli(endTime).truncatedTo(ChronoUnit.SECONDS)
        if (uxTimeTo.isBefore(uxTimeFrom)) {
            return oxygenSaturationRecords
        }
        // Request dates come from the device zone.
        val shortFormatDate = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.systemDefault())

        val previousConnectProperty = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = previousConnectProperty.edit()

        try {
            val url =  URL(
                "https://api.ouraring.com/v2/usercollection/daily_spo2?start_date=${
                    urlEncode(
                        shortFormatDate.format(
                            uxTimeFrom
                        )
                    )
                }&end_date=${urlEncode(shortFormatDate.format(uxTimeTo))}"
            )

            try {
                val con = url.openConnection() as HttpURLConnection
                con.connectTimeout = 5000
                con.useCaches = false
                con.requestMethod = "GET"
                con.setRequestProperty("Authorization", "Bearer $token")
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                con.connect()

                val responseCode = con.responseCode
                if (responseCode >= 400) {
                    val reader = BufferedReader(InputStreamReader(con.errorStream))
                    val result = StringBuilder()
                    do {
                        val line = reader.readLine() ?: break
                        result.append(line)
                    } while (true)

                    reader.close()

                    val errorMessage = result.toString()

                    Utilities.log(context,"httpresult error for O hr request: $responseCode error message: $errorMessage")
                } else {
                    val reader = BufferedReader(InputStreamReader(con.inputStream))
                    val result = StringBuilder()
                    do {
                        val line = reader.readLine() ?: break
                        result.append(line)
                    } while (true)

                    val responseString = result.toString()
                    reader.close()
                    val responseMessage = con.responseMessage
                    // A 2xx other than 200 sets the flag directly.
                    if (responseCode != 200) {
                        Utilities.log(context,"oura os result error: $responseMessage")
                        editor.putBoolean(context.getString(R.string.oura_connection_error), true)
                        editor.commit()
                    } else {
                        editor.putBoolean(context.getString(R.string.oura_connection_error), false)
                        editor.putInt(context.getString(R.string.oura_connection_retry_count), 0)
                        editor.commit()
                        val json = JSONObject(responseString)
                        try {
                            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
                            val datapoints = json.getJSONArray("data")

                            for (n in 0 until datapoints.length()) {
                                val obj = datapoints.getJSONObject(n)

                                val day = obj.getString("day")
                                // optDouble gives 0 for a missing or non-numeric average, and such
                                // days are skipped; a missing spo2_percentage object throws into
                                // the inner catch, which keeps the records found so far.
                                val spo2 = obj.getJSONObject("spo2_percentage").optDouble("average", 0.0)
                                if (spo2 > 0.0) {
                                    // Example: with startTime at 06:00 on day D, the entry for D
                                    // falls on 00:00 and is logged as outside the period, while
                                    // D+1 is kept if it starts before endTime.
                                    val uxTime = LocalDate.parse(day, formatter).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
                                    if (startTime <= uxTime && uxTime < endTime) {
                                        // Start and end are both the day start; the offset is
                                        // Utilities.zoneOffsetAt(uxTime) divided by 1000 and used
                                        // as seconds.
                                        val spo2Record = IntervalRecord(uxTime, uxTime, spo2.toFloat(), ZoneOffset.ofTotalSeconds((Utilities.zoneOffsetAt(uxTime) / 1000).toInt()))
                                        spo2Record.label = "oura"
                                        oxygenSaturationRecords.add(spo2Record)
                                    } else {
                                        Utilities.log(context,"found oura os $spo2 outside period: ${dateFormat.format(uxTime)}")
                                    }
                                }
                            }
                        } catch (ex: Exception) {
                            Utilities.log(context,"exception json os: $ex")
                        }

                        // Sorting runs after the inner catch as well, so a partial list is still
                        // ordered.
                        if (oxygenSaturationRecords.size > 1) {
                            oxygenSaturationRecords.sortWith(compareBy { it.startTime })
                        }
                    }
                }
            } catch (ex: UnknownHostException) {
                Utilities.log(context,"unknown host error with os request: $ex")
                if (previousConnectProperty.getInt(context.getString(R.string.oura_connection_retry_count), 0) > 20) {
                    editor.putBoolean(context.getString(R.string.oura_connection_error), true)
                    editor.commit()
                } else {
                    val nofConnectRetries = previousConnectProperty.getInt(context.getString(R.string.oura_connection_retry_count), 0)
                    editor.putInt(context.getString(R.string.oura_connection_retry_count), nofConnectRetries + 1)
                    editor.commit()
                }
            } catch (ex: SocketTimeoutException) {
                Utilities.log(context,"socket timeout error with oura os request: $ex")
                if (previousConnectProperty.getInt(
                        context.getString(R.string.oura_connection_retry_count),
                        0
                    ) > 20
                ) {
                    editor.putBoolean(context.getString(R.string.oura_connection_error), true)
                    editor.commit()
                } else {
                    val nofConnectRetries = previousConnectProperty.getInt(
                        context.getString(R.string.oura_connection_retry_count),
                        0
                    )
                    editor.putInt(
                        context.getString(R.string.oura_connection_retry_count),
                        nofConnectRetries + 1
                    )
                    editor.commit()
                }
            }
        } catch (ex: Exception) {
            // Other exceptions set the flag after more than 5 counted attempts.
            Utilities.log(context,"error with oura os request: $ex")
            if (previousConnectProperty.getInt(
                    context.getString(R.string.oura_connection_retry_count),
                    0
                ) > 5
            ) {
                editor.putBoolean(
                    context.getString(R.string.oura_connection_error),
                    true
                )
                editor.commit()
            } else {
                val nofConnectRetries = previousConnectProperty.getInt(
                    context.getString(R.string.oura_connection_retry_count),
                    0
                )
                editor.putInt(
                    context.getString(R.string.oura_connection_retry_count),
                    nofConnectRetries + 1
                )
                editor.commit()
            }
        }
        return oxygenSaturationRecords
    }

    fun getRefreshToken(context: Context): String? {
        // Returns the refresh token, or null when none is stored.
        var refreshToken: String? = null

        val preferences = Utilities.getEncryptedPreferences(context)
        val previousConnectProperty = PreferenceManager.getDefaultSharedPreferences(context)
        // Once fetchOuraToken has set encrypted_oura, the token comes from
        // Utilities.getEncryptedPreferences; otherwise it is read from the connection row.
        val encryptedOuraConnection = previousConnectProperty.getBoolean(context.getString(R.string.encrypted_oura), false)

        if (encryptedOuraConnection) {
            refreshToken = preferences.getString(context.getString(R.string.oura_refresh_token), null)
        } else {
            val db = Utilities.getDatabaseHelper(context).readableDatabase
            val cursor = db.query(
                "OuraConnectionSettings",
                arrayOf("_id", "refresh_token"),
                null,
                null,
                null,
                null,
                null
            )
            // Only the first row is read; rows written by saveConnectionSettings as called in this
            // file hold the text no_longer_used in this column.
            if (cursor.count > 0) {
                cursor.moveToFirst()
                val refreshTokenIndex: Int = cursor.getColumnIndex("refresh_token")
                refreshToken = cursor.getString(refreshTokenIndex)
            }

            cursor.close()
        }
        return refreshToken
    }


    fun fetchTemperatureReadings(context: Context, token: String?, start: Long, end: Long) : List<TemperatureData> {
        // Reads daily readiness entries and returns each day's temperature_deviation as a finger
        // TemperatureData at the local day start, for day starts in [start, end). Unlike several
        // requests here it joins every line of the body. Error handling uses the same counter and
        // flag as the other fetches.
        val result = ArrayList<TemperatureData>()
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = preferences.edit()

        // format parses each entry's day field; recordedDateFormat, carrying the device zone,
        // formats the request dates.
        val format = DateTimeFormatter.ofPattern("yyyy-MM-dd")
        val recordedDateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd")
            .withZone(ZoneId.systemDefault())
        // Truncated to whole seconds for the request; the filter below uses the original
        // millisecond bounds.
        val startTime = Instant.ofEpochMilli(start).truncatedTo(ChronoUnit.SECONDS)
        val endTime = Instant.ofEpochMilli(end).truncatedTo(ChronoUnit.SECONDS)
        if (endTime.isBefore(startTime)) {
            return result
        }

        try {
            // The dates are URL-encoded, though plain yyyy-MM-dd text passes through unchanged.
            val address = "https://api.ouraring.com/v2/usercollection/daily_readiness?start_date=" +
                    urlEncode(startTime.let { recordedDateFormat.format(it) }) + "&end_date="  +
                    urlEncode(endTime.let { recordedDateFormat.format(it)})
            val url = URL(address)

            var jsonResult: String?
            val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.useCaches = false
            connection.requestMethod = "GET"
            connection.setRequestProperty("Authorization", "Bearer " + token)
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

            connection.connect()
            val httpResult = connection.responseCode
            // A 4xx or 5xx logs the error body and returns an empty list without touching the flag
            // or the counter.
            if (httpResult >= 400) {
                val errorStream = connection.errorStream
                val streamReader = InputStreamReader(errorStream)
                val bufferedReader = BufferedReader(streamReader)
                val builder = StringBuilder()
                var line: String?
                while (bufferedReader.readLine().also { line = it } != null) {
                    builder.append(line)
                }
                bufferedReader.close()
                streamReader.close()

                Utilities.logMessage(context,"httpresult error for O daily readiness request: " +
                        httpResult + " error message: " + builder)
                return result
            }
            // Every line of the body is joined, so the JSON may span several lines.
            val inputStream = connection.inputStream
            val bufferedReader = BufferedReader(InputStreamReader(inputStream))
            val jsonBuilder = StringBuilder()
            var line: String?

            while (bufferedReader.readLine().also { line = it } != null) {
                jsonBuilder.append(line)
            }

            jsonResult = jsonBuilder.toString()
            bufferedReader.close()

            val responseMessage = connection.responseMessage
            // A 2xx other than 200 sets the flag and returns an empty list.
            if (httpResult != HttpURLConnection.HTTP_OK) {
                Utilities.logMessage(context, "oura readiness result error: $responseMessage")

                editor.putBoolean(context.getString(R.string.oura_connection_error), true)
                editor.commit()

                return result
            } else {
                editor.putBoolean(context.getString(R.string.oura_connection_error), false)
                editor.putInt(context.getString(R.string.oura_connection_retry_count), 0)
                editor.commit()
            }

            // Text that is not JSON throws outside the inner try and is counted by the generic
            // catch.
            val jsonObject = JSONObject(jsonResult)
            // parse result to temperature data
            try {
                // get the daily readiness entries and add their temperature deviations to the list
                val dataList = jsonObject.getJSONArray("data")
                for (i in 0 until dataList.length()) {
                    val data = dataList.getJSONObject(i)
                    val day = data.getString("day")

                    // -100.0 marks a missing temperature deviation
                    val temperatureDeviation = data.optDouble("temperature_deviation", -100.0)
                    // Example: a deviation of -0.3 is kept, while a missing one comes back as -100
                    // and is skipped.
                    if (temperatureDeviation > -100.0) {
                        // since we only have the date and not the time the temperature has been taken
                        // we will assume the start of the day in the local time zone
                        val dayStart = LocalDate.parse(day, format)
                            .atStartOfDay(ZoneId.systemDefault())
                            .toInstant()
                            .toEpochMilli()

                        // Example: with start at 06:00 on day D, that day's entry at 00:00 is
                        // logged as outside the period.
                        if (dayStart >= start && dayStart < end) {
                                result.add(
                                    TemperatureData(
                                        dayStart, Utilities.getTimeZoneOffset(dayStart),
                                        temperatureDeviation.toFloat(),
                                        true,
                                        TemperatureData.TemperatureLocation.FINGER, "oura"
                                    )
                                )
                        } else {
                            Utilities.logMessage(context, "found oura temperature deviation "+ temperatureDeviation + " outside period: "+dateFormat.format(dayStart))
                        }
                    }
                }
            } catch (e: Exception) {
                Utilities.logMessage(context, "exception json readiness: $e")
            }

            // sort the results
            if (result.size > 1) {
                // Sorted with ByTemperatureTimeA; the sort also runs when the inner catch stopped
                // parsing early.
                result.sortWith(ByTemperatureTimeA())
            }
        } catch (e: UnknownHostException) {
            Utilities.logMessage(context, "unknown host error with readiness request: $e")

            if (preferences.getInt(context.getString(R.string.oura_connection_retry_count), 0) > 20) {
                editor.putBoolean(context.getString(R.string.oura_connection_error), true)
                editor.commit()
            } else {
                val count = preferences.getInt(context.getString(R.string.oura_connection_retry_count), 0)
                editor.putInt(context.getString(R.string.oura_connection_retry_count), count + 1)
                editor.commit()
            }
        } catch (e: SocketTimeoutException) {
            Utilities.logMessage(context, "socket timeout error with oura readiness request: $e")
            if (preferences.getInt(context.getString(R.string.oura_connection_retry_count), 0) > 20) {
                editor.putBoolean(context.getString(R.string.oura_connection_error), true)
                editor.commit()
            } else {
                val count = preferences.getInt(context.getString(R.string.oura_connection_retry_count), 0)
                editor.putInt(context.getString(R.string.oura_connection_retry_count), count + 1)
                editor.commit()
            }
        } catch (e: Exception) {
            Utilities.logMessage(context, "error with oura readiness request: $e")
            // Other exceptions set the flag after more than 5 counted attempts.
            if (preferences.getInt(context.getString(R.string.oura_connection_retry_count), 0) > 5) {
                editor.putBoolean(context.getString(R.string.oura_connection_error), true)
                editor.commit()
            } else {
                val count = preferences.getInt(context.getString(R.string.oura_connection_retry_count), 0)
                editor.putInt(context.getString(R.string.oura_connection_retry_count), count + 1)
                editor.commit()
            }
        }

        return result
    }

    fun getOuraToken(context: Context) : String? {
        // Returns the access token, or null when none is stored.
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val encryptedSharedPrefs = Utilities.getEncryptedPreferences(context)

        // Once fetchOuraToken has set encrypted_oura, the token comes from
        // Utilities.getEncryptedPreferences.
        if (preferences.getBoolean(context.getString(R.string.encrypted_oura), false)) {
            return encryptedSharedPrefs.getString(context.getString(R.string.oura_token), null)
        } else {
            val sqlite = Utilities.getDatabaseHelper(context).readableDatabase
            val cursor = sqlite.query("OuraConnectionSettings",
                arrayOf("_id","token" ), null, null, null, null, null)
            val count = cursor.count
            var token: String? = null
            // Otherwise the token column of the first row is read; rows written by
            // saveConnectionSettings as called in this file hold the text no_longer_used there.
            if (count > 0) {
                cursor.moveToFirst()
                token = cursor.getString(cursor.getColumnIndex("token"))
            }
            cursor.close()
           return token
        }

    }
}
