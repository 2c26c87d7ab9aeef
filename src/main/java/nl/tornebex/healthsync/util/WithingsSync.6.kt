package nl.tornebex.healthsync.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import androidx.preference.PreferenceManager
import app.health.HeartRateData
import health.HrvData
import app.health.IntervalRecord
import app.health.SourcedMeasurement2
import app.health.SourcedReading
import app.health.StepRecord
import json.JsonObject
import nl.tornebex.healthsync.R
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.text.Format
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object WithingsSync {
    /**
     * Runs saveWithingsConnectionSettings off the calling thread, passing the strings through
     * unchanged and in order.
     */
    class SettingsSyncTask(private val context: Context) :
        AsyncTask<String?, Void?, Void?>() {
        override fun doInBackground(vararg settingsData: String?): Void? {
            saveWithingsConnectionSettings(this.context, *settingsData)
            return null
        }
    }


    /**
     * Returns the parsed body only for an HTTP 200 and null otherwise. Success clears the error
     * flag and resets the retry counter to 0.
     */
    private fun requestWorkouts(
        context: Context,
        accessToken: String,
        start: Long,
        end: Long
    ): JsonObject? {
        // One editor is shared by every branch. Each branch commits synchronously, so the caller
        // should not be the main thread.
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val prefsEditor = sharedPref.edit()
        var response: String? = null


        try {
            // Formatted in the device's default time zone at day granularity, so the request
            // covers whole days containing start and end. Locale.ENGLISH keeps the digits ASCII.
            val format: Format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            val startDate = format.format(start)
            val endDate = format.format(end)

            val urlConnection =
                URL("https://wbsapi.withings.net/v2/measure?action=getworkouts&startdateymd=$startDate&enddateymd=$endDate").openConnection() as HttpURLConnection
            urlConnection.setUseCaches(false)
            urlConnection.connectTimeout = 5000
            urlConnection.requestMethod = "GET"
            urlConnection.setRequestProperty("Authorization", "Bearer $accessToken")
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            urlConnection.connect()


            // Response from server is stored in response variable.
            val `in` =
                BufferedReader(InputStreamReader(urlConnection.inputStream))
            // getInputStream throws for status codes of 400 and above. Those responses reach the
            // catch blocks and count against the retry counter, so the else branch below only sees
            // other non-200 codes.
            response = `in`.readLine()
            `in`.close()

            val httpResult: Int = urlConnection.responseCode
            val httpResponse: String? = urlConnection.responseMessage

            if (httpResult == HttpURLConnection.HTTP_OK) {
                Utilities.logMessage(context, "workout request result is ok: $httpResponse")
                Utilities.logDebug(context, "workout query response: $response")

                prefsEditor.putBoolean(
                    context.getString(R.string.withings_connection_error),
                    false
                )
                prefsEditor.putInt(context.getString(R.string.withings_connection_retry_count), 0)
                prefsEditor.commit()

                return JsonObject(response)
            } else {
                // error in API connection
                Utilities.logMessage(context, "workout request result is wrong")
                prefsEditor.putBoolean(
                    context.getString(R.string.withings_connection_error),
                    true
                )
                prefsEditor.commit()
            }
        } catch (e: UnknownHostException) {
            Utilities.logMessage(context, "unknown host error with W workout request: $e")

            // The error flag is set only once the stored counter exceeds 5. Counts 0 to 5 are
            // incremented instead, so the seventh consecutive failure sets the flag. The counter
            // is not reset here, so every later failure sets it again until an HTTP 200 resets it
            // to 0.
            if (sharedPref.getInt(context.getString(R.string.withings_connection_retry_count), 0) > 5) {
                // set the error now
                prefsEditor.putBoolean(
                    context.getString(R.string.withings_connection_error),
                    true
                )
                prefsEditor.commit()
            } else {
                // increase the counter and try again
                var retry =
                    sharedPref.getInt(context.getString(R.string.withings_connection_retry_count), 0)
                retry++
                prefsEditor.putInt(
                    context.getString(R.string.withings_connection_retry_count),
                    retry
                )
                prefsEditor.commit()
            }
        } catch (e: SocketTimeoutException) {
            Utilities.logMessage(context, "socket timeout error with W workout request: $e")

            // Same retry rule as for an unknown host: flag when the count is above 5, otherwise
            // increment.
            if (sharedPref.getInt(context.getString(R.string.withings_connection_retry_count), 0) > 5) {
                // set the error now
                prefsEditor.putBoolean(
                    context.getString(R.string.withings_connection_error),
                    true
                )
                prefsEditor.commit()
            } else {
                // increase the counter and try again
                var retry =
                    sharedPref.getInt(context.getString(R.string.withings_connection_retry_count), 0)
                retry++
                prefsEditor.putInt(
                    context.getString(R.string.withings_connection_retry_count),
                    retry
                )
                prefsEditor.commit()
            }
        } catch (e: Exception) {
            // error in API connection
            Utilities.logMessage(context, "error with workout request: $e")

            // Same retry rule. Any other failure, including a JSON parse error on the body, counts
            // as a retry.
            if (sharedPref.getInt(context.getString(R.string.withings_connection_retry_count), 0) > 5) {
                // set the error now
                prefsEditor.putBoolean(
                    context.getString(R.string.withings_connection_error),
                    true
                )
                prefsEditor.commit()
            } else {
                // increase the counter and try again
                var retry =
                    sharedPref.getInt(context.getString(R.string.withings_connection_retry_count), 0)
                retry++
                prefsEditor.putInt(
                    context.getString(R.string.withings_connection_retry_count),
                    retry
                )
                prefsEditor.commit()
            }
        }
        return null
    }

    /**
     * Parses an intraday series into sorted record lists. Missing body or series yields empty
     * lists rather than an error.
     */
    private fun parseIntradayData(context: Context, json: JsonObject): IntradayData {
        var stepRecords: MutableList<StepRecord> = mutableListOf()
        var heartRateRecords: MutableList<HeartRateData> = mutableListOf()
        var oxygenRecords: MutableList<IntervalRecord> = mutableListOf()
        var hrvRecords: MutableList<HrvData> = mutableListOf()
        var distanceRecords: MutableList<SourcedMeasurement2> = mutableListOf()
        var caloriesRecords: MutableList<SourcedReading> = mutableListOf()

        try {
            if (json.has("body")) {
                val body = json.getJsonObject("body")
                if (body.has("series")) {
                    val series = body.getJsonObject("series")
                    val keys: Iterator<String> = series.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        // Series keys are epoch seconds. For example, "1700000000" becomes
                        // 1700000000000 ms.
                        val timestamp = key.toLong() * 1000
                        val record = series.getJsonObject(key)
                        // Missing fields read as 0, and a value of 0 never produces a record.
                        val step = if (record.has("steps")) record.getInt("steps") else 0
                        // Duration is in seconds. For example, 60 gives end = timestamp + 60000. A
                        // missing duration gives an interval whose end equals its start.
                        val duration: Long = if (record.has("duration")) {
                            (record.getInt("duration") * 1000).toLong()
                        } else {
                            0L
                        }
                        val end = timestamp + duration
                        var distance = 0f
                        if (record.has("distance")) {
                            distance = record.getDouble("distance").toFloat()
                        }
                        var calories = 0f
                        if (record.has("calories")) {
                            calories = record.getDouble("calories").toFloat()
                        }
                        val hr = if (record.has("heart_rate")) record.getInt("heart_rate") else 0
                        val oxygen = if (record.has("spo2_auto")) record.getInt("spo2_auto") else 0
                        val hrv = if (record.has("rmssd")) record.getInt("rmssd") else 0
                        // Distance and calories are kept only for entries that also have steps. An
                        // entry with only distance or calories produces nothing.
                        if (step > 0) {
                            stepRecords.add(StepRecord(timestamp, end, step))
                            if (distance > 0) {
                                distanceRecords.add(
                                    SourcedMeasurement2(
                                        timestamp,
                                        end,
                                        distance
                                    )
                                )
                            }
                            if (calories > 0) {
                                caloriesRecords.add(
                                    SourcedReading(
                                        timestamp,
                                        end,
                                        calories
                                    )
                                )
                            }
                        }
                        if (hr > 0) {
                            heartRateRecords.add(HeartRateData(timestamp, hr))
                        }
                        if (oxygen > 0) {
                            // Each SpO2 sample is stored as a one-second interval starting at its
                            // timestamp.
                            val oxygenRecord =
                                IntervalRecord(timestamp, timestamp + 1000, oxygen)

                            oxygenRecords.add(oxygenRecord)
                        }
                        if (hrv > 0) {
                            val hrvRecord = HrvData(timestamp, hrv)
                            hrvRecords.add(hrvRecord)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // One bad entry, such as a non-numeric key, ends the loop. Records parsed before it
            // are kept, sorted and returned.
            Utilities.logMessage(context, "exception processing w json intraday: $e")
        }

        // Key order of the series object is not relied on, so each list is sorted. Lists of 0 or 1
        // items are left as they are.
        if (stepRecords.size > 1) {
            stepRecords.sortWith(ItemIndexComparator())
        }
        if (heartRateRecords.size > 1) {
            heartRateRecords.sortWith(LapValueComparator())
        }
        if (oxygenRecords.size > 1) {
            oxygenRecords.sortWith(OffsetValueComparator())
        }
        if (hrvRecords.size > 1) {
            hrvRecords.sortWith(CodeValueComparator())
        }

        return IntradayData(
            stepRecords,
            heartRateRecords,
            oxygenRecords,
            hrvRecords,
            caloriesRecords
        )
    }

    @JvmStatic
    fun startDeletion(context: Context) {
        // syncAll runs on its own thread so the caller is not blocked.
        val handler = Thread {
            syncAll(context)
        }
        // With a per-thread handler, an exception thrown by syncAll is logged instead of reaching
        // the default handler, which on Android ends the process.
        handler.uncaughtExceptionHandler =
            Thread.UncaughtExceptionHandler { t, e ->
                onDeletionError(
                    context,
                    t,
                    e
                )
            }
        handler.start()
    }

    private fun onDeletionError(context: Context, t: Thread, e: Throwable) {
        Utilities.logMessage(context, "exception while requesting W deletion: " + Utilities.stackTraceOf(e))
    }

    /**
     * True only when the stored scope has exactly three comma-separated entries. For example,
     * "a,b,c" is true and "a,b" is false. Null gives false, and an empty string splits to one
     * entry and gives false.
     */
    @JvmStatic
    fun hasWithingsTokens(context: Context): Boolean {
        var scope = getScope(context)
        if (scope == null) {
            return false
        }
        val scopes = scope.split(",")
        if (scopes.size != 3) {
            return false
        }
        return true
    }

    /**
     * Network and JSON exceptions are not caught here and reach the caller. Returns true only on
     * an HTTP 200.
     */
    @Throws(IOException::class)
    private fun refreshToken(
        context: Context,
        refreshToken: String,
        updateMeasures: Boolean
    ): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val prefsEditor = sharedPref.edit()

        val tokenSharedPref = Utilities.getTokenPreferences(context)
        val tokenEditor = tokenSharedPref.edit()

        // Uri.Builder percent-encodes the token so characters such as '+', '/' and '=' arrive
        // intact.
        val parameters: String? = Uri.Builder().appendQueryParameter(
            "refresh_token",
            refreshToken
        ).build().encodedQuery

        val urlConnection =
            URL("https://server3.backend.example/withings-refresh-token/?$parameters").openConnection() as HttpURLConnection
        urlConnection.setDoInput(true)
        urlConnection.connectTimeout = 5000
        urlConnection.setUseCaches(false)
        urlConnection.requestMethod = "POST"
        urlConnection.setRequestProperty("Authorization", "AUTHORIZATION_KEY")
        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // Reading responseCode opens the connection, so no explicit connect() is needed.
        val httpResult: Int = urlConnection.responseCode

        if (httpResult >= 400) {
            val isr = InputStreamReader(urlConnection.errorStream)
            val `in` = BufferedReader(isr)
            val output = StringBuilder()
            var currentLine: String?
            while (`in`.readLine().also { currentLine = it } != null) output.append(currentLine)
            `in`.close()
            isr.close()
            Utilities.logMessage(context, "error with W token refresh: $output")
            return false
        }

        // Response from server after data is stored in response variable.
        val `in` =
            BufferedReader(InputStreamReader(urlConnection.inputStream))
        val response = `in`.readLine()
        `in`.close()

        if (response != null) {
            // Bodies of 10 characters or fewer are not parsed as JSON.
            if (response.length > 10) {
                val json = JsonObject(response)
                // A status of 0 means success. A missing status or body key throws, and the
                // exception propagates out of this method.
                val jsonStatus: Int = json.getInt("status")
                if (jsonStatus != 0) {
                    // no success in refresh token request
                    Utilities.logDebug(context, "error W token refresh request, status: $jsonStatus")
                    prefsEditor.putBoolean(
                        context.getString(R.string.withings_connection_error),
                        true
                    )
                    prefsEditor.commit()
                    return false
                } else {
                    Utilities.logDebug(context, "W token refresh request, status: $jsonStatus")

                    val jsonBody: JsonObject = json.getJsonObject("body")
                    val access_token: String = jsonBody.getString("access_token")
                    val refresh_token: String = jsonBody.getString("refresh_token")
                    val scope: String = jsonBody.getString("scope")
                    val userId: String = jsonBody.getString("userid")
                    val expiresIn: Int = jsonBody.getInt("expires_in")
                    // expires_in is in seconds and is turned into an absolute expiry time in epoch
                    // ms. For example, 10800 gives now + 10,800,000 ms (3 h).
                    val expiryDate = (expiresIn * 1000).toLong()
                    val authorizedDate =
                        Calendar.getInstance().timeInMillis + expiryDate
                    val authorizedDateString = authorizedDate.toString()

                    // With updateMeasures the settings are saved on a background task and this
                    // method does not wait for it, so they may not be written when it returns.
                    // Otherwise they are saved before the tokens.
                    if (updateMeasures) {
                        // The six strings are positional: index 2 is the expiry in epoch ms, 4 is
                        // the scope and 5 is the user id. The other slots are fixed values.
                        SettingsSyncTask(context).execute(
                            "",
                            "no_longer_used",
                            authorizedDateString,
                            "no_longer_used",
                            scope,
                            userId
                        )
                    } else {
                        saveWithingsConnectionSettings(
                            context,
                            "",
                            "no_longer_used",
                            authorizedDateString,
                            "no_longer_used",
                            scope,
                            userId
                        )
                    }

                    // Both tokens are written in one commit, after the connection settings.
                    tokenEditor.putString(
                        context.getString(R.string.withings_token),
                        access_token
                    )
                    tokenEditor.putString(
                        context.getString(R.string.withings_refresh_token),
                        refresh_token
                    )
                    tokenEditor.commit()

                    val httpResponse: String? = urlConnection.responseMessage

                    // httpResult is below 400 here. Any success code other than 200 returns false
                    // even though the new tokens have already been committed.
                    if (httpResult == HttpURLConnection.HTTP_OK) {
                        Utilities.logMessage(context, "W refresh token request result is ok: $httpResponse")
                        return true
                    } else {
                        // error in API connection
                        Utilities.logMessage(context, "W refresh token request result is wrong: $httpResult $httpResponse")
                        return false
                    }
                }
            }
        }
        val httpResponse: String? = urlConnection.responseMessage

        // This is reached when the body is null or 10 characters or fewer. An HTTP 200 then
        // returns true without storing any new token or settings.
        if (httpResult == HttpURLConnection.HTTP_OK) {
            Utilities.logMessage(context, "W refresh token request result is ok: $httpResponse")
            return true
        } else {
            // error in API connection
            Utilities.logMessage(context, "W refresh token request result is wrong: $httpResult $httpResponse")
            return false
        }
    }

    /**
     * Returns true only when the server answers 201. Null arguments skip the request entirely, and
     * exceptions are logged, not thrown.
     */
    @JvmStatic
    fun registerSubUser(context: Context, userId: String?, fcmToken: String?): Boolean {
        var success = false

        if (userId != null && fcmToken != null) {
            try {
                // register W user

                val url: URL
                // The pro build sends the messaging key with a fixed prefix, so the server sees a
                // different value per build type.
                if (AppUpdateChecker.isProVersion()) {
                    url =
                        URL("https://server.backend.example/withings-sub-user/?userID=$userId&firebaseKey=H%20MS$fcmToken")
                } else {
                    url =
                        URL("https://server.backend.example/withings-sub-user/?userID=$userId&firebaseKey=$fcmToken")
                }

                val urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.setDoInput(true)
                urlConnection.setDoOutput(false)
                urlConnection.setUseCaches(false)
                urlConnection.connectTimeout = 4000
                urlConnection.requestMethod = "POST"
                urlConnection.setRequestProperty("Content-Type", "text/plain")
                urlConnection.setRequestProperty("Authorization", "AUTHORIZATION_KEY")
                urlConnection.connect()

                val httpResult: Int = urlConnection.getResponseCode()

                // 201 is the only success code. A 200 is treated as not ok.
                if (httpResult == 201) {
                    val `in` = InputStreamReader(urlConnection.inputStream)
                    val reader = BufferedReader(`in`)
                    // drain the response body
                    while (reader.readLine() != null) {
                    }
                    reader.close()
                    `in`.close()

                    Utilities.logMessage(context, "httpresult is ok for Withings sub user registration request")

                    success = true
                } else if (httpResult == 404) {
                    Utilities.logMessage(context, "httpresult Withings sub user registration says no: $httpResult")
                } else {
                    // error in API connection
                    Utilities.logMessage(context, "httpresult Withings sub user registration not ok: $httpResult")
                }
            } catch (e: Exception) {
                // error in API connection
                Utilities.logMessage(context, "get Withings sub user registration failed: $e")
            }
        } else {
            Utilities.logMessage(context, "send new user registration for Withings fails: userid is null or fcm token is null")
        }

        return success
    }


    /**
     * Every failure path sets the connection error flag. Exceptions are logged, not thrown.
     */
    private fun requestAccessToken(context: Context, authorizationCode: String) {
        var response: String?
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val prefsEditor = sharedPref.edit()

        val tokenSharedPref = Utilities.getTokenPreferences(context)
        val tokenEditor = tokenSharedPref.edit()

        try {
            val parameters: String? = Uri.Builder().appendQueryParameter(
                "code",
                authorizationCode
            ).build().encodedQuery
            val urlConnection =
                URL("https://server3.backend.example/withings-token/?$parameters").openConnection() as HttpURLConnection
            urlConnection.connectTimeout = 5000
            urlConnection.setDoInput(true)
            urlConnection.setUseCaches(false)
            urlConnection.requestMethod = "POST"
            urlConnection.setRequestProperty("Authorization", "AUTHORIZATION_KEY")
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            urlConnection.connect()
            val httpResult: Int = urlConnection.getResponseCode()

            if (httpResult >= 400) {
                val isr = InputStreamReader(urlConnection.errorStream)
                val `in` = BufferedReader(isr)
                val output = StringBuilder()
                var currentLine: String?
                while (`in`.readLine().also { currentLine = it } != null) output.append(currentLine)
                `in`.close()
                isr.close()
                Utilities.logMessage(
                    context, "httpresult error for w token request: $httpResult error message: $output"
                )
                return
            }

            // Response from server after data is stored in response variable.
            val `in` =
                BufferedReader(InputStreamReader(urlConnection.inputStream))
            response = `in`.readLine()
            `in`.close()

            // only a json response with an error status counts as not ok
            var jsonOK = true
            var userId: String? = null
            var access_token: String? = null
            // A null body or one of 10 characters or fewer leaves jsonOK true. An HTTP 200 then
            // carries on to registration and subscription with userId and access_token still null.
            if (response != null) {
                if (response.length > 10) {
                    val json = JsonObject(response)
                    val jsonStatus: Int = json.getInt("status")
                    if (jsonStatus != 0) {
                        Utilities.logMessage(context, "error W token request, status: $jsonStatus")
                        prefsEditor.putBoolean(
                            context.getString(R.string.withings_connection_error),
                            true
                        )
                        prefsEditor.commit()
                        jsonOK = false
                    } else {
                        val jsonBody: JsonObject = json.getJsonObject("body")
                        access_token = jsonBody.getString("access_token")
                        val refresh_token: String = jsonBody.getString("refresh_token")
                        val scope: String = jsonBody.getString("scope")
                        userId = jsonBody.getString("userid")
                        val expiresIn: Int = jsonBody.getInt("expires_in")
                        // Same conversion as in refreshToken: seconds to ms, added to the current
                        // time.
                        val expiryDate = (expiresIn * 1000).toLong()
                        val authorizedDate =
                            Calendar.getInstance().timeInMillis + expiryDate

                        // Same positional layout as in refreshToken: expiry at index 2, scope at
                        // 4, user id at 5.
                        val params = arrayOfNulls<String>(6)
                        params[0] = ""
                        params[1] = "no_longer_used"
                        params[2] = authorizedDate.toString()
                        params[3] = "no_longer_used"
                        params[4] = scope
                        params[5] = userId
                        SettingsSyncTask(context).execute(*params)

                        tokenEditor.putString(
                            context.getString(R.string.withings_refresh_token),
                            refresh_token
                        )
                        tokenEditor.putString(
                            context.getString(R.string.withings_token),
                            access_token
                        )
                        tokenEditor.commit()

                        // The broadcast does not wait for SettingsSyncTask. Only the tokens are
                        // certain to be committed at this point.
                        val intent = Intent()
                        intent.setAction("nl.tornebex.healthsync.WITHINGSCONNECTIONSETTINGSUPDATE")
                        // setPackage limits delivery to this app's own receivers.
                        intent.setPackage(context.getPackageName())
                        context.sendBroadcast(intent)
                    }
                }
            }
            val httpResponse: String? = urlConnection.getResponseMessage()


            // Both an HTTP 200 and a JSON status of 0 (or no JSON at all) are required.
            if (httpResult == HttpURLConnection.HTTP_OK && jsonOK) {
                // http response and json were ok
                Utilities.logDebug(context, "w token request result is ok: $httpResponse")
                // The error flag is cleared first and may be set again by the registration checks
                // below.
                prefsEditor.putBoolean(context.getString(R.string.withings_connection_error), false)
                prefsEditor.commit()

                // register the connection with firebase messaging service
                val messagingId = sharedPref.getString(context.getString(R.string.firebase_token), null)
                if (messagingId == null) {
                    Utilities.logMessage(context, "no messaging id for Withings user")
                    prefsEditor.putBoolean(context.getString(R.string.withings_connection_error), true)
                    prefsEditor.commit()
                    return
                } else {
                    // register at withings server
                    if (!hasWithingsConnection(context, userId, messagingId)) {
                        Utilities.logMessage(context, "Withings user registration request result is wrong")
                        prefsEditor.putBoolean(context.getString(R.string.withings_connection_error), true)
                        prefsEditor.commit()
                    }
                }
                // subscribe the user for the desired types
                subscribeNotifications(context, access_token, 1)
                subscribeNotifications(context, access_token, 44)
                subscribeNotifications(context, access_token, 4)
                subscribeNotifications(context, access_token, 16)
                subscribeNotifications(context, access_token, 46)
            } else {
                // error in API connection
                Utilities.logMessage(context, "token request result is wrong")
                prefsEditor.putBoolean(context.getString(R.string.withings_connection_error), true)
                prefsEditor.commit()
            }
        } catch (e: Exception) {
            // error in API connection
            Utilities.logMessage(context, "error with token request: $e")
            prefsEditor.putBoolean(context.getString(R.string.withings_connection_error), true)
            prefsEditor.commit()
        }
    }

    private fun onTokenMessageError(context: Context, t: Thread, e: Throwable) {
        Utilities.logMessage(context, "exception while sending Withings token message: " + Utilities.stackTraceOf(e))
    }
}
