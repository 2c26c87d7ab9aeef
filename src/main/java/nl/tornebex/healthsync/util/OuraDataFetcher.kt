package nl.tornebex.healthsync.util

import android.content.Context
import android.os.AsyncTask
import androidx.preference.PreferenceManager
import json.JsonObject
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

object OuraDataFetcher {

    /**
     * This is used only to log the token end time in a readable form.
     */
    private var dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH)

    @JvmStatic
    fun getClientId(context: Context): String? {
        // Returns client_id from the first row only, or null when the table is empty.
        var result: String? = null
        val healthSyncDBHelper = Utilities.getDatabaseHelper(context)
        val db = healthSyncDBHelper.readableDatabase
        val cursor = db.query("OuraConnectionSettings", arrayOf("_id", "client_id"), null, null, null, null, null)
        if (cursor.count > 0) {
            cursor.moveToFirst()
            result = cursor.getString(cursor.getColumnIndex("client_id"))
        }
        cursor.close()
        return result
    }

    // fetch Oura workouts
    private fun fetchWorkouts(context: Context, token: String, startTime: Long, endTime: Long, nextToken: String? = null ) : MutableList<SessionSummary> {
        // Returns the Oura workouts between the two times, following next_token pages. Failures
        // are logged and end with an empty or partial list.
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val prefsEditor = preferences.edit()

        // start date and end date are sent in the yyyy-MM-dd format
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)

        val result = mutableListOf<SessionSummary>()
        try {
            // Only the date is sent, so the time of day in startTime and endTime is dropped. The
            // date follows the device's default time zone.
            val startDate = sdf.format(startTime)
            val endDate = sdf.format(endTime)

            // It stays empty on the first page, so no next_token parameter is added.
            var nextTokenUrl = ""
            if (nextToken != null) {
                nextTokenUrl = "&next_token=$nextToken"
            }

            val url = "https://api.ouraring.com/v2/usercollection/workout?start_date=$startDate&end_date=$endDate" + nextTokenUrl
            Utilities.logMessage(context, "v2 url: $url")
            var urlConnection = URL(url).openConnection() as HttpURLConnection
            // Only the connect timeout is set here, at 5 seconds.
            urlConnection.connectTimeout = 5000
            urlConnection.useCaches = false
            urlConnection.requestMethod = "GET"
            urlConnection.setRequestProperty("Authorization", "Bearer $token")
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            urlConnection.connect()

            val statusCode = urlConnection.responseCode
            // On an error status this page returns an empty list. Pages already fetched by an
            // outer call are kept.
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

            val `in` = urlConnection.inputStream
            val inputStreamReader = InputStreamReader(`in`)
            val reader = BufferedReader(inputStreamReader)
            // Only the first line of the body is read, so the JSON must arrive on a single line.
            val response = reader.readLine()
            reader.close()
            val resultMessage = urlConnection.responseMessage
            // Responses from 201 to 399 reach this branch and set the error flag without touching
            // the retry count.
            if (statusCode == 200) {
                // A 200 response clears both the error flag and the retry count. commit writes
                // synchronously before parsing starts.
                prefsEditor.putBoolean(context.getString(R.string.oura_connection_error), false)
                prefsEditor.putInt(context.getString(R.string.oura_connection_retry_count), 0)
                prefsEditor.commit()

                Utilities.logDebugMessage(context, "O workout response: $response")
                val jsonObj = JsonObject(response)
                try {
                    val newNextToken = jsonObj.optString("next_token", null)
                    val jsonArray = jsonObj.getJSONArray("data")
                    for (i in 0 until jsonArray.length()) {
                        val activityObj = jsonArray.getJSONObject(i)
                        val activity = activityObj.getString("activity")
                        // A missing distance or calories value becomes 0.
                        val distance = activityObj.optDouble("distance", 0.0).toFloat()
                        val calories = activityObj.optDouble("calories", 0.0).toFloat()
                        val startDateTime = activityObj.getString("start_datetime")
                        val endDateTime = activityObj.getString("end_datetime")
                        val source = activityObj.getString("source")

                        // only workouts from these sources are used
                        val validSources = listOf("confirmed", "manual", "workout_heart_rate")

                        // Workouts from any other source are logged and skipped.
                        if (validSources.contains(source)) {
                            Utilities.logDebugMessage(context, "found O workout $activity source $source distance: $distance cals $calories start $startDateTime end $endDateTime")

                            val workout = SessionSummary(toGarminSport(context, activity))
                            // toEpochSecond drops fractions of a second, so times are whole
                            // seconds times 1000. The text must carry a zone or offset for parse
                            // to succeed.
                            val startDate = ZonedDateTime.parse(activityObj.getString("start_datetime")).toEpochSecond() * 1000
                            val endDate = ZonedDateTime.parse(activityObj.getString("end_datetime")).toEpochSecond() * 1000

                            workout.startTime = startDate
                            workout.endTime = endDate
                            // The active time is the full start to end span, with no pauses taken
                            // out.
                            workout.activeTime = endDate - startDate
                            workout.subSport = toGarminSubSport(activity)
                            workout.calories = calories
                            workout.distance = distance

                            // only add the heart rate data points that are within the workout time
                            val heartRateData = fetchHeartRates(context, token, workout.startTime, endDate).heartRates
                            val liveData = mutableListOf<LiveData>()
                            for (heartRateDataPoint in heartRateData) {
                                // Both bounds are inclusive, and points outside the workout span
                                // are dropped.
                                if (startDate <= heartRateDataPoint.timestamp && heartRateDataPoint.timestamp <= endDate) {
                                    liveData.add(
                                            LiveData(heartRateDataPoint.timestamp, heartRateDataPoint.bpm))
                                }
                            }
                            // The liveData field is left unset when no heart rate point falls
                            // inside the workout.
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
            // Any status other than 200 returns null after logging the error body.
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

            prefsEditor.putBoolean(context.getString(R.string.oura_connection_error), false)
            prefsEditor.putInt(context.getString(R.string.oura_connection_retry_count), 0)
            // Unlike fetchWorkouts, apply is used here, which writes the preferences
            // asynchronously.
            prefsEditor.apply()

            val jsonObj = JsonObject(response)
            try {
                // A missing email leaves the result null.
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
        // ERROR stays the result unless a 200 or a retryable host error changes it.
        var returnValue = OuraTokenResult.ERROR
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val prefsEditor = preferences.edit()
        val sharedPreferences = Utilities.getTokenPreferences(context).edit()
        try {
            // The refresh token goes in the query string, and the POST carries no body.
            val proxyUrl = "https://proxy.example/oura-refresh-token?refresh_token=$refreshToken"
            val url = URL(proxyUrl)

            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.doInput = true
            urlConnection.doOutput = true
            // The connect timeout here is 4 seconds, shorter than for the data requests.
            urlConnection.connectTimeout = 4000
            urlConnection.useCaches = false
            urlConnection.requestMethod = "POST"
            urlConnection.setRequestProperty("Authorization", "AUTHORIZATION_KEY_PLACEHOLDER")
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

            urlConnection.connect()

            val statusCode = urlConnection.responseCode
            // Any status of 400 or above returns ERROR before the body is read.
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

            val reader = BufferedReader(InputStreamReader(urlConnection.inputStream))
            var response = reader.readLine()
            reader.close()

            // save the refresh value
            if (response != null && response.length > 10) {
                val jsonObj = JsonObject(response)
                val newToken = jsonObj.getString("access_token")
                val newRefreshToken = jsonObj.getString("refresh_token")
                // expires_in is in seconds and is turned into milliseconds. For example, 86400
                // becomes 86,400,000 ms, and the end time is the current time plus that.
                val newDuration = jsonObj.getLong("expires_in") * 1000
                val newEndTime = Calendar.getInstance().timeInMillis + newDuration
                val newEndTimeString = newEndTime.toString()
                Utilities.logMessage(context, "O token refresh, token duration: $newDuration end time: ${dateFormat.format(newEndTime)}")
                val clientId = getClientId(context)
                // With calledFromSyncTask the settings are saved on an AsyncTask, so the save may
                // finish after the tokens below are stored. Otherwise it runs on the calling
                // thread. Both paths pass the same four values in the same order.
                if (calledFromSyncTask) {
                    SettingsSyncTask(context).execute("no_longer_used", newEndTimeString, "no_longer_used", clientId)
                } else {
                    saveConnectionSettings(context, "no_longer_used", newEndTimeString, "no_longer_used", clientId)
                }

                // The new access token and refresh token are saved together and committed
                // synchronously.
                sharedPreferences.putString(context.getString(R.string.oura_token), newToken)
                sharedPreferences.putString(context.getString(R.string.oura_refresh_token), newRefreshToken)
                sharedPreferences.commit()
            }

            val resultMessage = urlConnection.responseMessage
            // A 2xx or 3xx other than 200 returns ERROR, even if tokens were saved above.
            if (statusCode == 200) {
                Utilities.logMessage(context, "refresh token request result is ok: $resultMessage")
                returnValue = OuraTokenResult.SUCCESS
            } else {
                Utilities.logMessage(context, "refresh token request result error: $resultMessage")
            }
        } catch (e: UnknownHostException) {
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
            Utilities.logMessage(context, "error with refresh token request: $e")
        }
        return returnValue
    }

    // background task that saves the connection settings
    class SettingsSyncTask(context: Context) : AsyncTask<String?, Void, Void>() {
        /**
         * Set once in init from the constructor argument.
         */
        lateinit var mContext: Context

        init {
            mContext = context
        }

        override fun doInBackground(vararg settingsData: String?): Void? {
            // The values are passed in the order given to execute.
            saveConnectionSettings(mContext, *settingsData)
            return null
        }
    }
}
