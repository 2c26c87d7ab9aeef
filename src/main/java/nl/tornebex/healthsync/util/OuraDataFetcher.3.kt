package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import app.health.HeartRateData
import health.HrvData
import app.health.SleepSession
import app.health.SleepStage
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Locale
import json.JsonObject
import nl.tornebex.healthsync.R
import runtime.SleepData

/**
 * Fetches and parses data from the Oura API.
 */
class OuraDataFetcher {

    /**
     * Requests the sleep periods between the given times from the Oura API v2 sleep endpoint.
     *
     * @param context Android context for preferences and logging
     * @param token OAuth2 access token for Oura API authentication
     * @param startTime Start of the time range to fetch (epoch milliseconds)
     * @param endTime End of the time range to fetch (epoch milliseconds)
     * @return the parsed response, or null on any error
     */
    private fun fetchSleepJson(context: Context, token: String, startTime: Long, endTime: Long): JsonObject? {
        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = settings.edit()
        var json: JsonObject? = null

        // format dates for url (yyyy-mm-dd)
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        // SimpleDateFormat uses the device's default time zone, so these are the local calendar
        // days of startTime and endTime.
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

            if (responseCode == HttpURLConnection.HTTP_OK) {
                val bufferedReader = BufferedReader(InputStreamReader(connection.inputStream))
                val result = bufferedReader.readLine()
                bufferedReader.close()

                // A successful response clears the error flag and resets the retry count, so the
                // failure limits below count from the last success.
                editor.putBoolean(context.getString(R.string.oura_connection_error), false)
                editor.putInt(context.getString(R.string.oura_connection_retry_count), 0)
                editor.commit()

                Utilities.writeDebugLog(context, "o sleep response: $result")

                // A body that fails to parse falls through to the generic handler below, after the
                // retry count was already reset.
                json = JsonObject(result)
            } else {
                Utilities.writeLog(context, "oura sleep result error: $responseCode message: $responseMessage")

                // Only 4xx responses set the error flag, and the retry count is left as it is.
                // Other non-200 codes, such as 5xx, are only logged.
                if (responseCode in 400..499) { // client error
                    editor.putBoolean(context.getString(R.string.oura_connection_error), true)
                    editor.commit()
                }

                return null
            }
        } catch (e: UnknownHostException) {
            Utilities.writeLog(context, "unknown host error with sleep request: $e")
            // Network errors are counted; once the count is above 20 the error flag is set and the
            // count stops growing until a successful response resets it.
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
            Utilities.writeLog(context, "error with oura sleep request: $e")
            // Other exceptions, including a body that fails to parse, use the lower limit of 5.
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
    private fun parseSleepHeartRate(context: Context, json: JsonObject): List<HeartRateData> {
        val heartRateData = ArrayList<HeartRateData>()

        try {
            if (json.has("data")) {
                val data = json.getJsonArray("data")

                var dataStartTime: Long
                var interval: Long
                var timestamp: Long

                for (i in 0 until data.length()) {
                    val jo = data.getJsonObject(i)

                    dataStartTime = if (jo.has("bedtime_start")) Utilities.isoDateTimeToMillis(jo.getString("bedtime_start")) else 0

                    if (jo.has("heart_rate")) {

                        if (!jo.isNull("heart_rate")) {

                            // A missing bedtime_start gives 0, and such a period is skipped
                            // because its samples would have no time base.
                            if (dataStartTime > 0) {
                                val hrList = ArrayList<HeartRateData>()
                                val heartRate = jo.getJsonObject("heart_rate")
                                interval = heartRate.getInt("interval") * 1000L

                                val items = heartRate.getJsonArray("items")

                                timestamp = dataStartTime

                                for (j in 0 until items.length()) {
                                    if (!items.isNull(j)) {
                                        val itemValue = items.getInt(j)

                                        if (itemValue > 0) {
                                            val hr = HeartRateData(timestamp, itemValue)
                                            hrList.add(hr)
                                        }
                                    }
                                    // The timestamp also advances for null or non-positive items,
                                    // so every sample keeps its own slot. Example: with an
                                    // interval of 300 s, the item at index 3 gets bedtime_start +
                                    // 900000 ms.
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
            // Any exception ends parsing of the remaining periods; samples already added to
            // heartRateData are still returned.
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
     * @return SleepData containing heart rate, HRV, and resting heart rate data
     */
    private fun fetchSleepData(
        context: Context,
        token: String,
        startTime: Long,
        endTime: Long,
    ): SleepData {
        val json = fetchSleepJson(context, token, startTime, endTime)

        // One request serves all three parsers; a failed request gives three empty lists.
        val heartRateStages = if (json != null) parseSleepHeartRate(context, json) else emptyList()
        val hrvData = if (json != null) parseSleepHrv(context, json) else emptyList()
        val restingHeartRateData = if (json != null) parseRestingHeartRate(context, json) else emptyList()

        return SleepData(heartRateStages, hrvData, restingHeartRateData)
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
    private fun parseSleepHrv(context: Context, json: JsonObject): List<HrvData> {
        val hrvData = ArrayList<HrvData>()

        try {
            if (json.has("data")) {
                val data = json.getJsonArray("data")

                var dataStartTime: Long
                var interval: Long
                var timestamp: Long

                for (i in 0 until data.length()) {
                    val jo = data.getJsonObject(i)

                    dataStartTime = if (jo.has("bedtime_start")) Utilities.isoDateTimeToMillis(jo.getString("bedtime_start")) else 0

                    if (jo.has("hrv")) {
                        if (!jo.isNull("hrv")) {

                            if (dataStartTime > 0) {
                                val hrvList = ArrayList<HrvData>()
                                val hrv = jo.getJsonObject("hrv")
                                interval = hrv.getInt("interval") * 1000L

                                val items = hrv.getJsonArray("items")

                                timestamp = dataStartTime

                                for (j in 0 until items.length()) {
                                    if (!items.isNull(j)) {
                                        val itemValue = items.getInt(j)

                                        if (itemValue > 0) {
                                            val hrv = HrvData(timestamp, itemValue)
                                            hrvList.add(hrv)
                                        }
                                    }
                                    // Same slot rule as for heart rate: null and non-positive
                                    // items still move the timestamp one interval on.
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
            // Any exception ends parsing of the remaining periods; values already added to hrvData
            // are still returned.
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
    private fun parseSleepPhases(context: Context, json: JsonObject?, computedDayStart: Long): List<SleepSession> {
        val sessions = ArrayList<SleepSession>()

        if (json != null) {
            try {
                if (json.has("data")) {
                    val data = json.getJsonArray("data")

                    var dataStartTime: Long
                    var dataEndTime: Long
                    var timPos: Long
                    var timestamp: Long
                    var prev: String?
                    var phase: String

                    for (i in 0 until data.length()) {
                        val stages = ArrayList<SleepStage>()
                        val jo = data.getJsonObject(i)

                        dataStartTime = if (jo.has("bedtime_start")) Utilities.isoDateTimeToMillis(jo.getString("bedtime_start")) else 0
                        dataEndTime = if (jo.has("bedtime_end")) Utilities.isoDateTimeToMillis(jo.getString("bedtime_end")) else 0

                        // Only periods starting strictly after computedDayStart are kept; a
                        // missing bedtime_start gives 0 and drops the period. The session is added
                        // before its stages are parsed, so it is returned even without
                        // sleep_phase_5_min.
                        if (dataStartTime > computedDayStart) {
                            val session = SleepSession(dataStartTime, dataEndTime)
                            sessions.add(session)

                            if (jo.has("sleep_phase_5_min")) {
                                if (jo.getString("sleep_phase_5_min").isNotEmpty()) {
                                    timPos = dataStartTime
                                    timestamp = dataStartTime
                                    prev = null
                                    // Each character stands for 5 minutes (300000 ms) counted from
                                    // bedtime_start. timPos is the end of the current character
                                    // and timestamp the start of the open stage; a stage is closed
                                    // only when the mapped phase changes. Example: "1122" from S
                                    // with bedtime_end S+20 min gives two stages, S to S+10 min
                                    // and S+10 min to S+20 min.
                                    for (c in jo.getString("sleep_phase_5_min").toCharArray()) {
                                        // Characters are handled only while timPos has not passed
                                        // bedtime_end, so codes lying after the end of the session
                                        // are ignored.
                                        val comp = if (timPos < dataEndTime) -1 else if (timPos == dataEndTime) 0 else 1
                                        if (comp <= 0) {
                                            phase = mapSleepStageCode(c)
                                            // each phase code covers 5 minutes
                                            if (prev == null) timPos += 300000L else {
                                                if (phase == prev) {
                                                    timPos += 300000L
                                                } else {
                                                    val endTime = if (comp > 0) dataEndTime else timPos
                                                    // A stage is only added when it has a positive
                                                    // length.
                                                    if (endTime > timestamp) {
                                                        stages.add(
                                                            SleepStage(
                                                                timestamp,
                                                                endTime,
                                                                normalizeSleepStage(prev),
                                                            ),
                                                        )
                                                    }
                                                    timestamp = endTime
                                                    timPos += 300000L
                                                }
                                            }
                                            // prev holds the mapped code; normalizeSleepStage is
                                            // applied only when a stage is written.
                                            prev = phase
                                        }
                                    }
                                    // The stage still open after the last character is closed
                                    // here, clipped to bedtime_end so it does not extend past the
                                    // session.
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
                                    session.sleepStages = stages
                                }
                            }

                            if (jo.has("heart_rate")) {
                                if (!jo.isNull("heart_rate")) {
                                    val hrList = ArrayList<HeartRateData>()
                                    val heartRate = jo.getJsonObject("heart_rate")
                                    // The API gives the interval in seconds; multiplying by 1000L
                                    // makes it milliseconds.
                                    val interval = heartRate.getInt("interval") * 1000L
                                    val items = heartRate.getJsonArray("items")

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
                                        // Heart rate samples of the session go into stages,
                                        // separate from the phase-based sleepStages.
                                        session.stages = hrList
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception ends parsing of the remaining periods; sessions already added are
                // still returned.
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
    private fun parseRestingHeartRate(context: Context, json: JsonObject): List<HeartRateData> {
        val restingHeartRate = ArrayList<HeartRateData>()
        var hr: HeartRateData?

        try {
            if (json.has("data")) {
                val data = json.getJsonArray("data")
                var dataStartTime: Long
                var dataEndTime: Long
                var sHr: Int

                for (i in 0 until data.length()) {
                    val jo = data.getJsonObject(i)

                    dataStartTime = if (jo.has("bedtime_start")) Utilities.isoDateTimeToMillis(jo.getString("bedtime_start")) else 0
                    dataEndTime = if (jo.has("bedtime_end")) Utilities.isoDateTimeToMillis(jo.getString("bedtime_end")) else 0

                    // A period without bedtime_end is skipped; the value is stored for the whole
                    // period, from bedtime_start to bedtime_end.
                    if (jo.has("lowest_heart_rate") && !jo.isNull("lowest_heart_rate") && dataEndTime > 0) {
                        // should be one value per sleep period
                        sHr = jo.getInt("lowest_heart_rate")
                        Utilities.writeLog(context, "found resting hr: $sHr")
                        // Zero or negative values are not stored; they only get a debug log with
                        // the period in UTC.
                        if (sHr > 0) {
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

        val cursor = dbHelper.readableDatabase.query("OuraConnectionSettings", arrayOf("_id","token_end_time"),
            null, null, null, null, null)
        var end = 0L
        // Only the first row is read. With no rows, or when token_end_time cannot be read, the
        // result stays 0.
        if (cursor.count > 0) {
            cursor.moveToFirst()
            try {
                // getColumnIndex returns -1 for a missing column, and getLong then throws, which
                // the catch below turns into a log entry.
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
    private fun fetchActivitySummary(context: Context, token: String, day: Long): ActivitySummary2 {
        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = settings.edit()

        // the requested day, to find its entry in the response
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val computedDay = sdf.format(day)
        // Steps stay -2 on network errors, other exceptions, a success code other than 200 or a
        // malformed body. An HTTP status of 400 or above gives 0 steps, and a valid body without
        // the requested day also gives 0.
        var totalSteps = -2
        var inactiveCalories = 0.0f
        var activeCalories = 0.0f
        var distance = 0.0f

        // The range reaches one day (86400000 ms) before and after the requested day; the loop
        // below picks the entry whose day equals computedDay.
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
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                // For codes of 400 and up the body comes from errorStream and is logged in full.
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
                // Steps are 0 here, while calories and distance keep their starting value 0.
                return ActivitySummary2(0, activeCalories, inactiveCalories, distance)
            }

            val bufferedReader = BufferedReader(InputStreamReader(connection.inputStream))
            val result = bufferedReader.readLine()
            bufferedReader.close()
            val responseMessage = connection.responseMessage

            if (responseCode == HttpURLConnection.HTTP_OK) {
                editor.putBoolean(context.getString(R.string.oura_connection_error), false)
                editor.putInt(context.getString(R.string.oura_connection_retry_count), 0)
                editor.commit()

                val json = JsonObject(result)
                try {
                    val data = json.getJsonArray("data")
                    totalSteps = 0

                    for (i in 0 until data.length()) {
                        val item = data.getJsonObject(i)
                        // If several entries share the requested day, the last one wins.
                        if (computedDay == item.getString("day")) {
                            totalSteps = item.getInt("steps")
                            activeCalories = item.getInt("active_calories").toFloat()
                            val totalCalories = item.getInt("total_calories").toFloat()
                            // Inactive calories are the rest of the total. Example: total_calories
                            // 2400 and active_calories 500 give 1900.
                            inactiveCalories = totalCalories - activeCalories
                            distance = item.getDouble("equivalent_walking_distance").toFloat()
                        }
                    }
                } catch (e: Exception) {
                    totalSteps = -2
                    Utilities.writeLog(context, "exception json activity: $e")
                }

            } else {
                Utilities.writeLog(context, "oura activity result error: $responseMessage")

                // Any code below 400 other than 200 sets the error flag, without touching the
                // retry count.
                editor.putBoolean(context.getString(R.string.oura_connection_error), true)
                editor.commit()

                return ActivitySummary2(totalSteps, activeCalories, inactiveCalories, distance)
            }

        } catch (e: UnknownHostException) {
            Utilities.writeLog(context, "unknown host error with activity request: $e")
            // Same limits as for the sleep request: more than 20 network errors in a row, or more
            // than 5 other exceptions, set the error flag.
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
}
