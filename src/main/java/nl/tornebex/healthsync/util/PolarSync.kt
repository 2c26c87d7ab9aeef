package nl.tornebex.healthsync.util

import android.annotation.SuppressLint
import android.content.Context
import androidx.preference.PreferenceManager
import app.health.HeartRateData
import app.health.SleepSession
import app.health.SleepStage
import app.health.SourcedMeasurement2
import app.health.StepRecord
import lj.a_2
import lj.c_2
import runtime.SleepData
import nl.tornebex.healthsync.R
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object PolarSync {

    /**
     * This is only used to format times in log lines.
     */
    private val dateFormat = DateFormat.getDateTimeInstance(
        DateFormat.SHORT, DateFormat.LONG, Locale.ENGLISH
    )

    private fun fetchPhysicalInformation(
        context: Context,
        token: String,
        requestId: String,
        urlString: String
    ): c_2? {
        // This stays null unless the response is 200. A 204, a 429, another code or an exception
        // all return null, so the state they leave is only visible in the preferences.
        var json : c_2? = null

        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Every branch calls commit() itself, which writes synchronously before returning.
        @SuppressLint("CommitPrefEdits")
        val editor = preferences.edit()
        try {
            val url = URL(urlString)
            val con: HttpURLConnection = url.openConnection() as HttpURLConnection
            con.useCaches = false
            // 5000 ms = 5 s, and it applies to establishing the connection.
            con.connectTimeout = 5000
            con.requestMethod = "GET"

            con.setRequestProperty(
                "Authorization",
                "Bearer $token"
            )
            con.setRequestProperty("Accept", "application/json")
            con.connect()

            val streamReader = BufferedReader(InputStreamReader(con.inputStream))
            val responseStrBuilder = StringBuffer()
            var inputStr: String?
            while (streamReader.readLine().also { inputStr = it } != null) responseStrBuilder.append(
                inputStr
            )
            inputStr = responseStrBuilder.toString()

            streamReader.close()

            val responseCode: Int = con.responseCode

            val reset = con.getHeaderField("RateLimit-Reset")
            val usage = con.getHeaderField("RateLimit-Usage")
            val limit = con.getHeaderField("RateLimit-Limit")

            Utilities.logInfo(context, "P rate limit reset: $reset - usage: $usage - limit: $limit")

            val msg : String = con.responseMessage

            if (responseCode == 200) {
                Utilities.logInfo(context, "physical information request result is ok: $msg")
                // The retry count is reset only on 200. A 204 clears the error flag but leaves the
                // count as it was.
                editor.putInt(context.getString(R.string.polar_connection_retry_count), 0)
                editor.commit()

                Utilities.logDebug(context, "physical information query response ok")

                editor.putBoolean(context.getString(R.string.polar_connection_error), false)
                editor.commit()

                json = c_2(inputStr)
            } else if (responseCode == 204) {
                Utilities.logInfo(context, "physical information request result: no content")
                editor.putBoolean(context.getString(R.string.polar_connection_error), false)
                editor.commit()
            } else if (responseCode == 429) {
                    // The limit is taken from the wall clock at the time of the 429, not from the
                    // RateLimit-Reset header logged above.
                    val c = Calendar.getInstance()
                    // Syncing is held off for 15 × 60,000 ms = 900,000 ms, i.e. 15 minutes from
                    // now, stored under polar_next_allowed_sync_time.
                    val nextAllowedTime = c.timeInMillis + 15 * 60000
                    editor.putLong(context.getString(R.string.polar_next_allowed_sync_time), nextAllowedTime)
                    editor.commit()
            } else {
                Utilities.logInfo(context, "physical information request result is wrong")
                editor.putBoolean(context.getString(R.string.polar_connection_error), true)
                editor.commit()
            }
        } catch (e: Exception) {
            Utilities.logInfo(context, "exception with physical information request: $e")
            // Each exception adds 1 to the shared retry count until it reaches 16. From the 17th
            // exception in a row on, the error flag is set instead. Only a 200 response resets the
            // count, and an exception never clears the flag.
            if (preferences.getInt(context.getString(R.string.polar_connection_retry_count), 0) > 15) {
                editor.putBoolean(context.getString(R.string.polar_connection_error), true)
                editor.commit()
            } else {
                editor.putInt(
                    context.getString(R.string.polar_connection_retry_count),
                    preferences.getInt(context.getString(R.string.polar_connection_retry_count), 0) + 1
                )
                editor.commit()

            }
        }
        return json
    }

    // Sleep data handling
    // returns the heart rate data for a certain day

    private fun parseHeartRateSamples(
        context: Context,
        json: c_2?,
        dateStart : Long,
        dateEnd : Long
    ): ArrayList<HeartRateData> {

        val hrData = ArrayList<HeartRateData>()

        if (json != null) {
            try {
                val hrJson = json.E("heart_rate_samples")

                if (hrJson != null) {
                    val cal = Calendar.getInstance()
                    cal.timeInMillis = dateStart

                    var keys = hrJson.s()
                    while (keys.hasNext() ) {
                        val key = keys.next()
                        val hr = hrJson.g(key)
                        // The time comes from the sample's key; the value is the heart rate.
                        val time = computeTimeOfDayMillis(context, key, dateStart, cal, dateEnd)
                        val hrSample : HeartRateData = HeartRateData(time, hr)
                        hrData.add(hrSample)
                    }
                }
                Utilities.logInfo(context, "P sleep hr count: " + hrData.size)
            } catch (e: Exception) {
                Utilities.logInfo(context, "error reading P sleep stages: " + e)
            }
        }
        return hrData
    }


    private fun parseSleepPeriod(
        context: Context,
        json: c_2?
    ): MutableList<SleepSession>? {

        val sleepSession = ArrayList<SleepSession>()

        if (json != null) {
            try {
                val startTimeText = json.J("sleep_start_time")
                val endTimeText = json.J("sleep_end_time")

                // A missing or unparsable start or end throws here. It is caught below, and the
                // result is an empty list, never null.
                val sleep_start_time = parseDate(context, startTimeText!!)
                val sleep_end_time = parseDate(context, endTimeText!!)

                val startTime = sleep_start_time!!.time
                val endTime = sleep_end_time!!.time
                sleepSession.add(SleepSession(startTime, endTime))
            } catch (e: Exception) {
                Utilities.logInfo(context, "error reading P sleep period: " + e)
            }
        }
        return sleepSession
    }

    private fun parseSleepStages(
        context: Context,
        json: c_2?,
        dateStart : Long,
        dateEnd : Long
    ): ArrayList<SleepStage> {

        val sleepStages = ArrayList<SleepStage>()

        if (json != null) {
            try {
                val stagesJson = json.E("hypnogram")
                if (stagesJson != null) {
                    val cal = Calendar.getInstance()
                    cal.timeInMillis = dateStart

                    // each stage lasts until the time of the next entry
                    var prev : Long = 0
                    // prev 0 means no entry has been seen yet.
                    var prevStage : Int = 0
                    var keys = stagesJson.s()
                    while (keys.hasNext() ) {
                        val key = keys.next()
                        val stage = stagesJson.g(key)
                        val time = computeTimeOfDayMillis(context, key, dateStart, cal, dateEnd)
                        // Each stage runs from its own entry to the next entry's time, so the
                        // first entry only primes prev and the last entry yields no stage.
                        // Example: light 23:00, deep 23:30, awake 00:10 give light 23:00–23:30 and
                        // deep 23:30–00:10. Entries must come in time order for these spans to be
                        // positive.
                        if (prev > 0) {
                            val stageData: SleepStage = SleepStage(prev, time, sleepStageName(prevStage))
                            sleepStages.add(stageData)
                        }
                        prev = time
                        prevStage = stage
                    }
                }
                Utilities.logInfo(context, "P sleep stages count: " + sleepStages.size)
            } catch (e: Exception) {
              Utilities.logInfo(context, "error reading P sleep stages: " + e)
            }
        }
        return sleepStages
    }


    private fun fetchSleepData(
        context: Context,
        token: String,
        syncDay : Long
    ): c_2? {
        var json : c_2? = null

        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        @SuppressLint("CommitPrefEdits")
        val editor = preferences.edit()
        try {
            // SimpleDateFormat uses the device's default time zone, so the requested day follows
            // local time. Locale.ENGLISH keeps the digits ASCII.
            val syncdayText = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(syncDay)

            val urlString = "https://www.polaraccesslink.com/v3/users/sleep/" + syncdayText
            val url = URL(urlString)
            val con: HttpURLConnection = url.openConnection() as HttpURLConnection
            con.useCaches = false
            con.connectTimeout = 5000
            con.requestMethod = "GET"

            con.setRequestProperty(
                "Authorization",
                "Bearer $token"
            )
            con.setRequestProperty("Accept", "application/json")
            con.connect()

            val responseCode: Int = con.responseCode

            if (responseCode == 200) {

                val streamReader = BufferedReader(InputStreamReader(con.inputStream))
                val responseStrBuilder = StringBuffer()
                var inputStr: String?
                while (streamReader.readLine().also { inputStr = it } != null) responseStrBuilder.append(
                    inputStr
                )

                inputStr = responseStrBuilder.toString()

                streamReader.close()

                val reset = con.getHeaderField("RateLimit-Reset")
                val usage = con.getHeaderField("RateLimit-Usage")
                val limit = con.getHeaderField("RateLimit-Limit")

                Utilities.logInfo(context, "P rate limit reset: " + reset
                        + " - usage: " + usage
                        + " - limit: " + limit)
                val msg: String = con.responseMessage
                Utilities.logInfo(context, "sleep data request result is ok: $msg")

                editor.putInt(context.getString(R.string.polar_connection_retry_count), 0)
                editor.commit()

                Utilities.logDebug(context, "sleep data response ok: $inputStr")

                editor.putBoolean(context.getString(R.string.polar_connection_error), false)
                editor.commit()

                json = c_2(inputStr)

            } else if (responseCode == 204) {
                Utilities.logInfo(context, "sleep data request result: no content")
                editor.putBoolean(context.getString(R.string.polar_connection_error), false)
                editor.commit()
            } else if (responseCode == 404) {
                // A 404 means no data for that day. It returns without touching the error flag,
                // the retry count or the next allowed sync time.
                Utilities.logInfo(context, "httpresult 404 for P sleep request: no data for " + syncdayText)
                return null
            } else if (responseCode >= 400) {
                // Read error body if available for diagnostics
                val errStreamReader = InputStreamReader(con.errorStream)
                val errReader = BufferedReader(errStreamReader)
                val errBuilder = StringBuilder()
                var errLine: String?
                while (errReader.readLine().also { errLine = it } != null) {
                    errBuilder.append(errLine)
                }
                errReader.close()
                errStreamReader.close()
                Utilities.logInfo(context, "httpresult error for P sleep request: $errBuilder")
                return null
            } else if (responseCode == 429) {
                val c = Calendar.getInstance()
                val nextAllowedTime = c.timeInMillis + 15 * 60000
                editor.putLong(context.getString(R.string.polar_next_allowed_sync_time), nextAllowedTime)
                editor.commit()
            } else {
                Utilities.logInfo(context, "sleep data request result is wrong")
                editor.putBoolean(context.getString(R.string.polar_connection_error), true)
                editor.commit()
            }
        } catch (e: Exception) {
            Utilities.logInfo(context, "exception with sleep data: $e")
            if (preferences.getInt(context.getString(R.string.polar_connection_retry_count), 0) > 15) {
                editor.putBoolean(context.getString(R.string.polar_connection_error), true)
                editor.commit()
            } else {
                editor.putInt(
                    context.getString(R.string.polar_connection_retry_count),
                    preferences.getInt(context.getString(R.string.polar_connection_retry_count), 0) + 1
                )
                editor.commit()

            }
        }
        return json
    }


    private fun fetchStepData(
        context: Context,
        syncDay : Long
    ): SleepData {
        // The token is read here rather than passed in like the other requests.
        val token = getToken(context)
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)

        @SuppressLint("CommitPrefEdits")
        val editor = preferences.edit()
        val stepRecords = ArrayList<StepRecord>()
        val polarStepsData = ArrayList<SourcedMeasurement2>()
        // This holds the distance_from_steps value, not a step sum. It is what the whole-day
        // measurement carries.
        var totalSteps: Double = 0.0
        try {
            val syncdayText = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(syncDay)

            // steps=true is the query that asks for the per-sample step data parsed below.
            val urlString = "https://www.polaraccesslink.com/v3/users/activities/$syncdayText?steps=true"
            val url = URL(urlString)
            val con: HttpURLConnection = url.openConnection() as HttpURLConnection
            con.useCaches = false
            con.connectTimeout = 5000
            con.requestMethod = "GET"

            con.setRequestProperty(
                "Authorization",
                "Bearer $token"
            )
            con.setRequestProperty("Accept", "application/json")
            con.connect()

            val responseCode: Int = con.responseCode

            if (responseCode == 200) {

                val streamReader = BufferedReader(InputStreamReader(con.inputStream))
                val responseStrBuilder = StringBuffer()
                var inputStr: String?
                while (streamReader.readLine().also { inputStr = it } != null) responseStrBuilder.append(
                    inputStr
                )

                inputStr = responseStrBuilder.toString()

                streamReader.close()

                val reset = con.getHeaderField("RateLimit-Reset")
                val usage = con.getHeaderField("RateLimit-Usage")
                val limit = con.getHeaderField("RateLimit-Limit")

                Utilities.logInfo(context, "P rate limit reset: $reset - usage: $usage - limit: $limit")
                con.responseMessage
                Utilities.logDebug(context, "Polar step data request result is ok: $inputStr")

                editor.putInt(context.getString(R.string.polar_connection_retry_count), 0)
                editor.commit()

                Utilities.logDebug(context, "Polar step data response ok")

                editor.putBoolean(context.getString(R.string.polar_connection_error), false)
                editor.commit()

                val mainJson = c_2(inputStr)
                val totalPolarSteps = mainJson.B("steps")
                totalSteps = mainJson.A("distance_from_steps", 0.0)
                var factor : Double = 0.0
                if (totalPolarSteps > 0 ) {
                    // The factor is metres-style distance per step, not a step count. For example,
                    // 7,500.0 distance_from_steps over 10,000 steps gives 0.75, and each record's
                    // steps are multiplied by it below. With 0 steps the factor stays 0 and
                    // polarStepsData stays empty.
                    factor = totalSteps / totalPolarSteps.toDouble()
                }
                val samplesJson = mainJson.E("samples")
                if (samplesJson != null) {
                    val stepsJson = samplesJson.E("steps")
                    val interval : Long = stepsJson.G("interval_ms", 60000L)
                    val totalSampleSteps : Int = stepsJson.B("total_steps")
                    var samplesArray = stepsJson.D("samples")
                    if (samplesArray == null) {
                        samplesArray = a_2()
                    }

                    // gaps after a sample with steps are filled with that sample's step count
                    var prevTime : Long = 0
                    var prevSteps : Int = 0
                    if (samplesArray != null) {
                        for (i in 0 until samplesArray.f()) {
                            val sample = samplesArray.b(i)
                            val curSteps = sample.g("steps")
                            val curTimeText = sample.l("timestamp")
                            // A missing timestamp throws into the catch below. The retry count
                            // goes up, and the result keeps the records built so far, with no
                            // sourced data and no day total.
                            val curTime = parseStepSampleTime(context, curTimeText!!)
                            if ((curSteps > 0) && (curTime > 0)) {
                                if (prevSteps > 0) {
                                    // When both this and the previous sample have steps, the
                                    // minutes between them are back-filled with the previous
                                    // sample's count, walking backwards from curTime - interval
                                    // down to just above prevTime. Example with interval 60,000
                                    // ms: 50 steps at 10:00, then 30 at 10:04, adds 50 at 10:03,
                                    // 10:02 and 10:01, then 30 at 10:04.
                                    var time = curTime - interval
                                    while (time > prevTime) {
                                        stepRecords.add(StepRecord(time, time + interval, prevSteps))
                                        time -= interval
                                        Utilities.logInfo(context, "added filtered out steps: " + prevSteps + " at " + dateFormat.format(time))
                                    }
                                }
                                stepRecords.add(StepRecord(curTime, curTime + interval, curSteps))
                                prevTime = curTime
                                prevSteps = curSteps
                            } else {
                                // A zero-step sample with a valid time closes the run. Its gap is
                                // filled with the previous count, then prev is reset so the quiet
                                // stretch after it stays empty. A sample whose time is 0 or less
                                // does nothing here and leaves the run open.
                                if ((prevSteps > 0) && (curTime > 0)) {
                                    var time = curTime - interval
                                    while (time > prevTime) {
                                        stepRecords.add(StepRecord(time, time + interval, prevSteps))
                                        time -= interval
                                        Utilities.logInfo(context, "added filtered out steps: " + prevSteps + " at " + dateFormat.format(time))
                                    }
                                    prevTime = 0
                                    prevSteps = 0
                                }
                            }
                        }
                    }

                    // This sum is only logged beside total_steps for comparison; nothing returned
                    // depends on it.
                    var count = 0
                    for (record in stepRecords) {
                        count += record.steps
                    }
                    Utilities.logInfo(context, "detailed Polar step count: " + count.toString() + " total count " + totalSampleSteps.toString())

                    // Back-filling appends records newest-first within each gap, so this sort puts
                    // the list back in timestamp order.
                    if (stepRecords.size > 1) {
                        stepRecords.sortWith(compareBy { it.timestamp })
                    }

                    // Records become sourced measurements only when a factor exists. stepRecords
                    // is returned either way.
                    if (factor > 0) {
                        for (record in stepRecords) {
                            polarStepsData.add(SourcedMeasurement2(
                                record.timestamp,
                                record.endTime,
                                (record.steps * factor).toFloat(),
                                "polar"
                            ))

                        }
                    }
                }
            } else if (responseCode == 204) {
                Utilities.logInfo(context, "Polar step data request result: no content")
                editor.putBoolean(context.getString(R.string.polar_connection_error), false)
                editor.commit()
            } else if (responseCode == 404) {
                // As with sleep, a 404 leaves the error flag and retry count as they were, and the
                // result has empty lists and no day total.
                Utilities.logInfo(context, "Polar step request (404): no data for " + syncdayText)
                return SleepData(
                    stepRecords = stepRecords,
                    polarStepsData = polarStepsData,
                    polarTotalStepsData = null
                )
            } else if (responseCode >= 400) {
                // Read error body if available for diagnostics
                val errStreamReader = InputStreamReader(con.errorStream)
                val errReader = BufferedReader(errStreamReader)
                val errBuilder = StringBuilder()
                var errLine: String?
                while (errReader.readLine().also { errLine = it } != null) {
                    errBuilder.append(errLine)
                }
                errReader.close()
                errStreamReader.close()
                Utilities.logInfo(context, "httpresult error for Polar step request: $errBuilder")
                return SleepData(
                    stepRecords = stepRecords,
                    polarStepsData = polarStepsData,
                    polarTotalStepsData = null
                )
            } else {
                Utilities.logInfo(context, "Polar step data request result is wrong")
                editor.putBoolean(context.getString(R.string.polar_connection_error), true)
                editor.commit()
            }
        } catch (e: Exception) {
            Utilities.logInfo(context, "exception with Polar step data: $e")
            if (preferences.getInt(context.getString(R.string.polar_connection_retry_count), 0) > 15) {
                editor.putBoolean(context.getString(R.string.polar_connection_error), true)
                editor.commit()
            } else {
                editor.putInt(
                    context.getString(R.string.polar_connection_retry_count),
                    preferences.getInt(context.getString(R.string.polar_connection_retry_count), 0) + 1
                )
                editor.commit()
            }
            return SleepData(
                stepRecords = stepRecords,
                polarStepsData = polarStepsData,
                polarTotalStepsData = null
            )
        }

        // Only 200, 204 and other codes below 400 get here. The day total spans StartOfDay to
        // EndOfDay and is 0 unless a 200 body was parsed. 404, other codes of 400 and above, and
        // exceptions return without a day total.
        val totalStepsMeasurement = SourcedMeasurement2(
            Utilities.StartOfDay(syncDay),
            Utilities.EndOfDay(syncDay),
            totalSteps.toFloat(),
            "polar"
        )
        return SleepData(
            stepRecords = stepRecords,
            polarStepsData = polarStepsData,
            polarTotalStepsData = totalStepsMeasurement
        )
    }


    private fun fetchUserRegistration(
        context: Context,
        token: String,
        requestId: String
    ): c_2? {
        var json : c_2? = null

        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        @SuppressLint("CommitPrefEdits")
        val editor = preferences.edit()
        try {
            val url = URL("https://www.polaraccesslink.com/v3/users/$requestId")
            val con: HttpURLConnection = url.openConnection() as HttpURLConnection
            con.useCaches = false
            con.connectTimeout = 5000
            con.requestMethod = "GET"

            con.setRequestProperty(
                "Authorization",
                "Bearer $token"
            )
            con.setRequestProperty("Accept", "application/json")
            con.connect()

            val streamReader = BufferedReader(InputStreamReader(con.inputStream))
            val responseStrBuilder = StringBuffer()
            var inputStr: String?
            while (streamReader.readLine().also { inputStr = it } != null) responseStrBuilder.append(
                inputStr
            )
            inputStr = responseStrBuilder.toString()

            streamReader.close()

            val responseCode: Int = con.responseCode

            val reset = con.getHeaderField("RateLimit-Reset")
            val usage = con.getHeaderField("RateLimit-Usage")
            val limit = con.getHeaderField("RateLimit-Limit")

            Utilities.logInfo(context, "P rate limit reset: $reset - usage: $usage - limit: $limit")

            val msg : String = con.responseMessage

            // On success, the flag and the count are cleared together in one commit.
            if (responseCode == 200) {
                Utilities.logInfo(context, "get user registration request result is ok: $msg")
                editor.putBoolean(context.getString(R.string.polar_connection_error), false)
                editor.putInt(context.getString(R.string.polar_connection_retry_count), 0)
                editor.commit()

                Utilities.logDebug(context, "get user registration query response: $inputStr")

                editor.putBoolean(context.getString(R.string.polar_connection_error), false)
                editor.commit()

                json = c_2(inputStr)
            } else if (responseCode == 204) {
                Utilities.logInfo(context, "get user registration request result: not found")
                editor.putBoolean(context.getString(R.string.polar_connection_error), false)
                editor.commit()
            } else if (responseCode == 429) {
                val c = Calendar.getInstance()
                val nextAllowedTime = c.timeInMillis + 15 * 60000
                editor.putLong(context.getString(R.string.polar_next_allowed_sync_time), nextAllowedTime)
                editor.commit()
            } else {
                Utilities.logInfo(context, "get user registration request result is wrong")
                editor.putBoolean(context.getString(R.string.polar_connection_error), true)
                editor.commit()
            }
        } catch (e: Exception) {
            Utilities.logInfo(context, "error with get user registration request: $e")
            if (preferences.getInt(context.getString(R.string.polar_connection_retry_count), 0) > 15) {
                editor.putBoolean(context.getString(R.string.polar_connection_error), true)
                editor.commit()
            } else {
                editor.putInt(
                    context.getString(R.string.polar_connection_retry_count),
                    preferences.getInt(context.getString(R.string.polar_connection_retry_count), 0) + 1
                )
                editor.commit()

            }
        }
        return json

    }
}
