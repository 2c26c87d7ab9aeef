/*
 * Pulls steps, sleep, continuous heart rate, exercises and weight from the Polar AccessLink web
 * API and passes them to the destinations the caller turns on, such as Health Connect, Google Fit
 * and Samsung Health. The request helpers send a bearer token, log the rate-limit headers and
 * return parsed JSON or null. The public sync methods either walk the requested days or run a
 * transaction that is committed only after a successful sync. The request helpers share three
 * default preferences: a retry counter for consecutive exceptions, a connection-error flag, and a
 * next allowed sync time that most of them move 15 minutes ahead on status 429.
 */
package nl.tornebex.healthsync.util

import android.annotation.SuppressLint
import android.content.Context
import androidx.preference.PreferenceManager
import app.health.HeartRateData
import app.health.SleepSession
import app.health.SleepStage
import app.health.SourcedMeasurement2
import app.health.StepRecord
import org.json.JSONArray
import org.json.JSONObject
import nl.tornebex.healthsync.R
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import android.content.Intent
import android.net.Uri
import app.health.BodyComposition
import app.health.SessionSummary
import com.garmin.fit.Sport
import com.garmin.fit.SubSport
import com.google.android.gms.fitness.data.DataSet
import com.samsung.android.sdk.healthdata.HealthDataStore

import java.io.FileInputStream
import java.io.IOException
import java.nio.charset.Charset
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import androidx.health.connect.client.HealthConnectClient
import java.time.OffsetDateTime
import java.io.File
import java.io.FileOutputStream
import java.text.ParseException
import java.util.Date
import nl.tornebex.healthsync.HSDatabase
import app.health.db.SuuntoUploadRegistration
import java.io.FileNotFoundException
import java.time.Instant
import android.content.SharedPreferences
import android.content.ActivityNotFoundException
import androidx.browser.customtabs.CustomTabsIntent

object PolarSync {

    /**
     * Short date with long time, in English. It only formats millisecond times for log lines, in
     * fetchStepDataForDay, fetchStepData and syncSteps, so changing it affects log text and
     * nothing that is stored.
     */
    private val dateFormat = DateFormat.getDateTimeInstance(
        DateFormat.SHORT, DateFormat.LONG, Locale.ENGLISH
    )

    /** A successful response's body, its lines joined without separators. */
    private fun readBody(conn: HttpURLConnection): String {
        // Reading inputStream throws for an error status. Every caller therefore checks for a
        // status below 400 before it calls this method. An IOException while reading is not caught
        // here, so it reaches the caller's catch block and counts there as a failed attempt.
        val reader = BufferedReader(InputStreamReader(conn.inputStream))
        val body = StringBuffer()
        var line: String?
        while (reader.readLine().also { line = it } != null) body.append(line)
        reader.close()
        return body.toString()
    }

    /**
     * GETs urlString with the token as bearer and returns the parsed JSON on status 200. Every
     * other status, and any exception, returns null after the shared preferences are updated.
     * syncPhysicalInformation calls it once for each entry of a transaction.
     */
    private fun fetchPhysicalInformation(
        context: Context,
        token: String,
        requestId: String,
        urlString: String
    ): JSONObject? {
        var json : JSONObject? = null

        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        @SuppressLint("CommitPrefEdits")
        val editor = preferences.edit()
        try {
            val url = URL(urlString)
            // openConnection only prepares the request. Nothing is sent until connect() below, so
            // the header settings between the two lines still take effect.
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

            // The body is read only for 200, because reading inputStream on an error status would
            // throw. Without this check, an ordinary 4xx answer would land in the exception path
            // and count toward the retry limit.
            val inputStr = if (responseCode == 200) readBody(con) else ""

            // The rate-limit headers are read for every status, including errors, but are only
            // logged. No code in this object reads them back, and the 429 branch uses a fixed
            // pause instead.
            val reset = con.getHeaderField("RateLimit-Reset")
            val usage = con.getHeaderField("RateLimit-Usage")
            val limit = con.getHeaderField("RateLimit-Limit")

            Utilities.logInfo(context, "P rate limit reset: $reset - usage: $usage - limit: $limit")

            val msg : String = con.responseMessage

            if (responseCode == 200) {
                Utilities.logInfo(context, "physical information request result is ok: $msg")
                // A success clears the consecutive-exception counter. The threshold in the catch
                // block therefore counts only failures since the last good response of any Polar
                // request, because every helper shares this counter.
                editor.putInt(context.getString(R.string.polar_connection_retry_count), 0)
                editor.commit()

                Utilities.logDebug(context, "physical information query response ok")

                editor.putBoolean(context.getString(R.string.polar_connection_error), false)
                editor.commit()

                // JSONObject throws on a malformed body. That exception is handled by the catch
                // below, which adds one to the retry counter even though the HTTP exchange itself
                // worked.
                json = JSONObject(inputStr)
            } else if (responseCode == 204) {
                Utilities.logInfo(context, "physical information request result: no content")
                editor.putBoolean(context.getString(R.string.polar_connection_error), false)
                editor.commit()
            } else if (responseCode == 429) {
                    val c = Calendar.getInstance()
                    // 15 × 60000 ms is 900000 ms, so a 429 at 10:00 sets the next allowed sync
                    // time to 10:15. The error flag is not touched, so isPolarConnected still
                    // reports a connection.
                    val nextAllowedTime = c.timeInMillis + 15 * 60000
                    editor.putLong(context.getString(R.string.polar_next_allowed_sync_time), nextAllowedTime)
                    editor.commit()
            } else {
                // Any other status, for example 401 or 500, raises the error flag.
                // isPolarConnected then returns false until a later successful response clears the
                // flag.
                Utilities.logInfo(context, "physical information request result is wrong")
                editor.putBoolean(context.getString(R.string.polar_connection_error), true)
                editor.commit()
            }
        } catch (e: Exception) {
            Utilities.logInfo(context, "exception with physical information request: $e")
            // Worked count: consecutive exceptions move the counter 0→1 up to 15→16. The 17th
            // exception finds 16 > 15 and sets the error flag instead of counting further.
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
        json: JSONObject?,
        dateStart : Long,
        dateEnd : Long
    ): ArrayList<HeartRateData> {

        // In the sleep JSON, heart_rate_samples is an object. Each key is a clock time that is
        // split at a colon into hour and minute, and each value is a heart rate. Every key becomes
        // one HeartRateData at the time that computeTimeOfDayMillis places inside the sleep
        // window.
        val hrData = ArrayList<HeartRateData>()

        if (json != null) {
            try {
                val hrJson = json.optJSONObject("heart_rate_samples")

                if (hrJson != null) {
                    // One Calendar, seeded with dateStart, serves every key, and
                    // computeTimeOfDayMillis changes it in place. Once a key has rolled past
                    // midnight, the following keys are set on the next day too, which keeps a
                    // night's samples in order across the date change.
                    val cal = Calendar.getInstance()
                    cal.timeInMillis = dateStart

                    var keys = hrJson.keys()
                    while (keys.hasNext() ) {
                        val key = keys.next()
                        // getInt throws for a value that is not numeric. That exception ends the
                        // loop and is logged, but the samples added before it are still returned.
                        val hr = hrJson.getInt(key)
                        // A key that cannot be split into hour and minute gives time 0. The sample
                        // is still added with that time.
                        val time = computeTimeOfDayMillis(context, key, dateStart, cal, dateEnd)
                        val hrSample : HeartRateData = HeartRateData(time, hr)
                        hrData.add(hrSample)
                    }
                }
                // The count is also logged when the record has no heart_rate_samples object; it is
                // 0 then.
                Utilities.logInfo(context, "P sleep hr count: " + hrData.size)
            } catch (e: Exception) {
                Utilities.logInfo(context, "error reading P sleep stages: " + e)
            }
        }
        return hrData
    }


    /**
     * Builds at most one SleepSession from sleep_start_time and sleep_end_time. If a time is
     * missing or cannot be parsed, the exception is logged and an empty list is returned, which
     * syncSleep handles as a day with no sleep.
     */
    private fun parseSleepPeriod(
        context: Context,
        json: JSONObject?
    ): MutableList<SleepSession> {

        val sleepSession = ArrayList<SleepSession>()

        if (json != null) {
            try {
                val startTimeText = json.optString("sleep_start_time")
                val endTimeText = json.optString("sleep_end_time")

                // optString never returns null, so the !! here cannot fail. A missing or
                // unparsable time fails later instead: either parseDate throws, or the !! on its
                // result does.
                val sleep_start_time = parseDate(context, startTimeText!!)
                val sleep_end_time = parseDate(context, endTimeText!!)

                // Both times are parsed by parseDate, so they are local times in the device zone,
                // and any offset in the text is dropped.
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
        json: JSONObject?,
        dateStart : Long,
        dateEnd : Long
    ): ArrayList<SleepStage> {

        // n hypnogram entries give n−1 stages, because the last entry only closes the stage before
        // it. Example with dateStart 22:55: entries 23:00→1, 23:30→2 and 00:10→3 give rem from
        // 23:00 to 23:30 and deep from 23:30 to 00:10 on the next day. The final entry starts no
        // stage.
        val sleepStages = ArrayList<SleepStage>()

        if (json != null) {
            try {
                val stagesJson = json.optJSONObject("hypnogram")
                if (stagesJson != null) {
                    // The calendar starts at the session start and is shared by all keys, so a
                    // stage after midnight moves to the next day and keeps that day for the stages
                    // after it.
                    val cal = Calendar.getInstance()
                    cal.timeInMillis = dateStart

                    // each stage lasts until the time of the next entry
                    var prev : Long = 0
                    var prevStage : Int = 0
                    var keys = stagesJson.keys()
                    while (keys.hasNext() ) {
                        val key = keys.next()
                        val stage = stagesJson.getInt(key)
                        val time = computeTimeOfDayMillis(context, key, dateStart, cal, dateEnd)
                        // prev > 0 skips the first key, which has nothing before it. It also skips
                        // the key that follows one whose time came back as 0, so a bad key costs
                        // the stage on each side of it.
                        if (prev > 0) {
                            // The stage code of the earlier key names the interval. sleepStageName
                            // turns that code into awake, rem, deep or light.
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


    /**
     * GETs the sleep record of the day that contains syncDay and returns its JSON on 200. 204,
     * 404, other client or server errors, 429 and exceptions all return null, and each of them
     * changes the shared preferences in its own way.
     */
    private fun fetchSleepData(
        context: Context,
        token: String,
        syncDay : Long
    ): JSONObject? {
        var json : JSONObject? = null

        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        @SuppressLint("CommitPrefEdits")
        val editor = preferences.edit()
        try {
            // The date is formatted in the device's default time zone, so syncDay selects a local
            // calendar day and not a UTC day.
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

            // Reading responseCode sends the request and waits for the status line; the branches
            // below are chosen by it.
            val responseCode: Int = con.responseCode

            if (responseCode == 200) {

                val inputStr = readBody(con)

                val reset = con.getHeaderField("RateLimit-Reset")
                val usage = con.getHeaderField("RateLimit-Usage")
                val limit = con.getHeaderField("RateLimit-Limit")

                Utilities.logInfo(context, "P rate limit reset: " + reset
                        + " - usage: " + usage
                        + " - limit: " + limit)
                val msg: String = con.responseMessage
                Utilities.logInfo(context, "sleep data request result is ok: $msg")

                // On success the retry counter goes back to 0 before the body is parsed. A
                // malformed body then counts as the first failure of a new series.
                editor.putInt(context.getString(R.string.polar_connection_retry_count), 0)
                editor.commit()

                Utilities.logDebug(context, "sleep data response ok: $inputStr")

                editor.putBoolean(context.getString(R.string.polar_connection_error), false)
                editor.commit()

                json = JSONObject(inputStr)

            } else if (responseCode == 204) {
                Utilities.logInfo(context, "sleep data request result: no content")
                editor.putBoolean(context.getString(R.string.polar_connection_error), false)
                editor.commit()
            } else if (responseCode == 404) {
                // 404 means there is no sleep record for that day. The method returns at once and
                // leaves the retry counter and the error flag as they were, so a night without
                // data is not counted as a failure.
                Utilities.logInfo(context, "httpresult 404 for P sleep request: no data for " + syncdayText)
                return null
            } else if (responseCode >= 400 && responseCode != 429) {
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
                // Other client or server errors are only logged together with their error body.
                // Unlike the branches below, they change no preference, so they neither raise the
                // error flag nor count toward the retry limit.
                Utilities.logInfo(context, "httpresult error for P sleep request: $errBuilder")
                return null
            } else if (responseCode == 429) {
                // 429 is left out of the branch above so that it reaches this one and stores the
                // next allowed sync time, 15 minutes from now.
                val c = Calendar.getInstance()
                val nextAllowedTime = c.timeInMillis + 15 * 60000
                editor.putLong(context.getString(R.string.polar_next_allowed_sync_time), nextAllowedTime)
                editor.commit()
            } else {
                // What is left are statuses below 400 other than 200 and 204, such as redirects.
                // They raise the error flag and return null.
                Utilities.logInfo(context, "sleep data request result is wrong")
                editor.putBoolean(context.getString(R.string.polar_connection_error), true)
                editor.commit()
            }
        } catch (e: Exception) {
            Utilities.logInfo(context, "exception with sleep data: $e")
            // An exception leaves json null. Depending on the counter, it either adds one to the
            // retry count or, past 15, raises the error flag. A parse failure of a 200 body also
            // ends up here.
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


    /**
     * Fetches one day of activity with its step samples and returns three values. The first is the
     * step records. The second is the same records converted by the day's distance-per-step
     * factor. The third is a whole-day measurement of distance_from_steps, which is null after
     * 404, other statuses of 400 or more, and exceptions.
     */
    private fun fetchStepDataForDay(
        context: Context,
        syncDay : Long
    ): Triple<List<StepRecord>, List<SourcedMeasurement2>, SourcedMeasurement2?> {
        val token = getToken(context)
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)

        @SuppressLint("CommitPrefEdits")
        val editor = preferences.edit()
        val stepRecords = ArrayList<StepRecord>()
        val polarStepsData = ArrayList<SourcedMeasurement2>()
        // Holds the day's distance_from_steps value, not a step count. It sets the factor below
        // and becomes the value of the whole-day measurement returned as the third element.
        var totalSteps: Double = 0.0
        try {
            val syncdayText = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(syncDay)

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

                val inputStr = readBody(con)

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

                // steps and distance_from_steps are read with opt calls, so missing fields count
                // as 0. When steps is 0, the factor stays 0.
                val mainJson = JSONObject(inputStr)
                val totalPolarSteps = mainJson.optInt("steps")
                totalSteps = mainJson.optDouble("distance_from_steps", 0.0)
                // The factor is distance per step for the day. Example: 10000 steps and a distance
                // of 7500 give 0.75. With no reported steps the factor stays 0, and no per-record
                // distances are produced below.
                var factor : Double = 0.0
                if (totalPolarSteps > 0 ) {
                    factor = totalSteps / totalPolarSteps.toDouble()
                }
                // Without a samples object, no step records are built. The day then yields only
                // the whole-day measurement, and fetchStepData skips it because the record list is
                // empty.
                val samplesJson = mainJson.optJSONObject("samples")
                if (samplesJson != null) {
                    val stepsJson = samplesJson.optJSONObject("steps")
                    // interval_ms sets both the length of each record and the step used to fill
                    // gaps. A missing value falls back to 60000 ms, one minute.
                    val interval : Long = stepsJson.optLong("interval_ms", 60000L)
                    // total_steps is only used in the log line further down, where it is compared
                    // with the sum of the built records.
                    val totalSampleSteps : Int = stepsJson.optInt("total_steps")
                    var samplesArray = stepsJson.optJSONArray("samples")
                    // A missing samples array becomes an empty one, so the loop adds nothing and
                    // only the sort and the distance conversion run, on an empty list.
                    if (samplesArray == null) {
                        samplesArray = JSONArray()
                    }

                    // gaps after a sample with steps are filled with that sample's step count
                    var prevTime : Long = 0
                    var prevSteps : Int = 0
                    if (samplesArray != null) {
                        for (i in 0 until samplesArray.length()) {
                            val sample = samplesArray.getJSONObject(i)
                            val curSteps = sample.getInt("steps")
                            val curTimeText = sample.getString("timestamp")
                            // parseStepSampleTime returns 0 for a timestamp it cannot parse. The
                            // curTime > 0 checks then ignore that sample entirely, leaving
                            // prevTime and prevSteps unchanged.
                            val curTime = parseStepSampleTime(context, curTimeText!!)
                            // Worked example with a 60000 ms interval: 20 steps at 10:00 and then
                            // 30 steps at 10:03 give filler records at 10:02 and 10:01 with 20
                            // steps each, then 10:03 with 30. Consecutive samples at 10:00 and
                            // 10:01 add no filler, because 10:00 is not after prevTime.
                            if ((curSteps > 0) && (curTime > 0)) {
                                if (prevSteps > 0) {
                                    var time = curTime - interval
                                    // The filler walks backwards from one interval before curTime.
                                    // Its records are therefore added newest first, and the sort
                                    // further down puts the whole list back in ascending order.
                                    while (time > prevTime) {
                                        stepRecords.add(StepRecord(time, time + interval, prevSteps))
                                        time -= interval
                                        Utilities.logInfo(context, "added filtered out steps: " + prevSteps + " at " + dateFormat.format(time))
                                    }
                                }
                                // Each sample with steps becomes one record covering exactly one
                                // interval from its timestamp.
                                stepRecords.add(StepRecord(curTime, curTime + interval, curSteps))
                                prevTime = curTime
                                prevSteps = curSteps
                            } else {
                                // A zero-step sample after a run fills the gap up to itself with
                                // the last count. It then resets prevTime and prevSteps, so the
                                // next sample with steps starts a new run with no filler before
                                // it. Zero-step samples never produce a record of their own.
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

                    var count = 0
                    for (record in stepRecords) {
                        count += record.steps
                    }
                    // count and totalSampleSteps appear only in this log line. Neither value
                    // affects what is returned.
                    Utilities.logInfo(context, "detailed Polar step count: " + count.toString() + " total count " + totalSampleSteps.toString())

                    // The sort runs before the distance loop, so the second returned list is in
                    // the same ascending order as the first.
                    if (stepRecords.size > 1) {
                        stepRecords.sortWith(compareBy { it.timestamp })
                    }

                    // A factor of 0, which comes from a day with no reported steps, leaves the
                    // distance list empty.
                    if (factor > 0) {
                        for (record in stepRecords) {
                            // Each record's distance is its steps times the factor, tagged with
                            // the source polar. Example: 120 steps × 0.75 = 90.0.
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
                // 404 returns the empty lists with a null third value. The shared preferences are
                // not touched, and fetchStepData skips the day.
                Utilities.logInfo(context, "Polar step request (404): no data for " + syncdayText)
                return Triple(
                    stepRecords,
                    polarStepsData,
                    null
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
                // Any other status of 400 or more, including 429, is only logged here and returns
                // empty lists. Unlike the other helpers, this method stores no next allowed sync
                // time.
                Utilities.logInfo(context, "httpresult error for Polar step request: $errBuilder")
                return Triple(
                    stepRecords,
                    polarStepsData,
                    null
                )
            } else {
                // Statuses below 400 other than 200, 204 and 404 raise the error flag. They then
                // fall through, like 204, to the whole-day measurement, which has value 0 because
                // totalSteps was never set.
                Utilities.logInfo(context, "Polar step data request result is wrong")
                editor.putBoolean(context.getString(R.string.polar_connection_error), true)
                editor.commit()
            }
        } catch (e: Exception) {
            // stepRecords and polarStepsData are declared outside the try. Records built before
            // the exception are therefore still returned, but the third value is null.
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
            return Triple(
                stepRecords,
                polarStepsData,
                null
            )
        }

        // Reached after 200, 204 and the unexpected-status branch. The measurement spans syncDay's
        // day as given by Utilities.StartOfDay and Utilities.EndOfDay, with source polar.
        val totalStepsMeasurement = SourcedMeasurement2(
            Utilities.StartOfDay(syncDay),
            Utilities.EndOfDay(syncDay),
            totalSteps.toFloat(),
            "polar"
        )
        return Triple(
            stepRecords,
            polarStepsData,
            totalStepsMeasurement
        )
    }


    /**
     * GETs the registration of requestId, which is used as the user id in the path, and returns
     * its JSON on 200. requestPolarToken calls it when registerPolarUser returns null, in order to
     * read the user's name and height.
     */
    private fun fetchUserRegistration(
        context: Context,
        token: String?,
        requestId: String?
    ): JSONObject? {
        var json : JSONObject? = null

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

            val responseCode: Int = con.responseCode

            // Only a 200 body is read, for the same reason as in fetchPhysicalInformation:
            // inputStream throws for error statuses.
            val inputStr = if (responseCode == 200) readBody(con) else ""

            val reset = con.getHeaderField("RateLimit-Reset")
            val usage = con.getHeaderField("RateLimit-Usage")
            val limit = con.getHeaderField("RateLimit-Limit")

            Utilities.logInfo(context, "P rate limit reset: $reset - usage: $usage - limit: $limit")

            val msg : String = con.responseMessage

            if (responseCode == 200) {
                Utilities.logInfo(context, "get user registration request result is ok: $msg")
                editor.putBoolean(context.getString(R.string.polar_connection_error), false)
                // Here both the error flag and the retry counter are reset in one commit before
                // the body is parsed.
                editor.putInt(context.getString(R.string.polar_connection_retry_count), 0)
                editor.commit()

                Utilities.logDebug(context, "get user registration query response: $inputStr")

                editor.putBoolean(context.getString(R.string.polar_connection_error), false)
                editor.commit()

                json = JSONObject(inputStr)
            } else if (responseCode == 204) {
                // 204 is logged as not found. It clears the error flag and returns null, so
                // requestPolarToken then stores no name or height.
                Utilities.logInfo(context, "get user registration request result: not found")
                editor.putBoolean(context.getString(R.string.polar_connection_error), false)
                editor.commit()
            } else if (responseCode == 429) {
                // Same 15-minute pause as the other helpers: 900000 ms added to the current time.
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

    // Polar API requests for physical information, exercises, user registration and tokens,
    // and helpers that push physical information to Google Fit, Samsung Health and FatSecret.

    private fun onUncaughtException(context: Context, thread: Thread, ex: Throwable) {
        // requestTokenAsync installs this as the handler of its thread. A throwable that escapes
        // that thread is logged here with its details instead of going to the default handler.
        Utilities.log(context, "exception while sending Polar token message: " + Utilities.exceptionToString(ex))
    }

    /**
     * Exchanges an authorization code for an access token and stores the token, its expiry and the
     * user id. It broadcasts the new settings, then registers the user with AccessLink to pick up
     * name and height. It makes blocking HttpURLConnection calls, which Android does not allow on
     * the main thread.
     */
    fun requestPolarToken(context: Context, polarPinCode: String) {
        val tag = "P"
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val defaultPrefsEditor = defaultPrefs.edit()
        val prefs = Utilities.getSecurePreferences(context)
        val prefsEditor = prefs.edit()

        try {
            // Uri.Builder percent-encodes the code, so characters such as & or = inside it cannot
            // split the query string.
            val builder = Uri.Builder().appendQueryParameter("code", polarPinCode)
            val query = builder.build().encodedQuery

            val token_url = URL("https://server3.auth-relay.example/polar-token/?$query")
            val conn = token_url.openConnection() as HttpURLConnection
            val connectTimeout = 5000
            conn.connectTimeout = connectTimeout
            // Here both connect and read time out after 5000 ms. The AccessLink helpers set only
            // the connect timeout.
            conn.readTimeout = connectTimeout
            val doInput = true
            conn.doInput = doInput
            conn.doOutput = true
            conn.useCaches = false
            conn.requestMethod = "POST"

            conn.setRequestProperty("Authorization", "YOUR_SERVER_AUTH_KEY")
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

            // read the response
            conn.connect()
            val responseCode = conn.responseCode
            val responseMsg = conn.responseMessage

            val responseData = if (responseCode == HttpURLConnection.HTTP_OK) readBody(conn) else ""

            // get tokens and userid from JSON response
            var accessToken: String? = null
            var userId: String? = null
            // A body of 10 characters or fewer is treated as carrying no token. getString throws
            // if access_token, expires_in or x_user_id is missing, and that exception reaches the
            // catch, which raises the error flag.
            if (responseData.length > 10) {
                Utilities.log(context, "token repsonse received")
                val jsonResponse = JSONObject(responseData)
                accessToken = jsonResponse.getString("access_token")
                val expires = jsonResponse.getString("expires_in") // number of seconds
                userId = jsonResponse.getString("x_user_id")

                // The token is written to the secure preferences. The expiry and user id go to the
                // default preferences, where getUserId and isPolarConnected read the id.
                prefsEditor.putString(context.getString(R.string.polar_token), accessToken)
                prefsEditor.commit()
                val timeNow = Calendar.getInstance().timeInMillis
                // expires_in is in seconds and is turned into an absolute time. For example, 3600
                // becomes now + 3600000 ms.
                val timeExpire = timeNow + expires!!.toLong() * 1000 // expires in seconds
                defaultPrefsEditor.putLong(context.getString(R.string.polar_token_expiration_time), timeExpire)
                defaultPrefsEditor.putString(context.getString(R.string.polar_user_id), userId)
                // A new token starts the consecutive-failure count over.
                defaultPrefsEditor.putInt(context.getString(R.string.polar_connection_retry_count), 0)
                defaultPrefsEditor.commit()
                // broadcast the changed settings
                val polarIntent = Intent()
                polarIntent.action = "nl.tornebex.healthsync.POLARCONNECTIONSETTINGSUPDATE"
                // setPackage restricts the broadcast to this app's own receivers, so other apps do
                // not see the settings change.
                polarIntent.setPackage(context.getPackageName())
                context.sendBroadcast(polarIntent)
            }

            // Registration runs only after a 200 token response. A 429 or any other status skips
            // it.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Utilities.log(context, "$tag token request result is ok: $responseMsg")
                defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), false)
                defaultPrefsEditor.commit()

                // Now register the user to Polar
                var userIdResponseData = registerPolarUser(context, accessToken, userId)
                // A null result comes from any status other than 200 and 409, or from an exception
                // in registerPolarUser. Only in that case is the existing registration fetched.
                if (userIdResponseData == null) {
                    Utilities.log(context, "$tag user registration failure, maybe already registered, check now")
                    // get details of the current registration
                    userIdResponseData = fetchUserRegistration(context, accessToken, userId)
                }
                if (userIdResponseData != null) {
                    Utilities.logDebug(context, "$tag got user registration: $userIdResponseData")
                    // Both name fields must be present. The stored user name is the first and last
                    // name joined by a single space.
                    if (userIdResponseData.has("first-name") && userIdResponseData.has("last-name")) {
                        val polarUserFirstName = userIdResponseData.getString("first-name")
                        val polarUserLastName = userIdResponseData.getString("last-name")
                        defaultPrefsEditor.putString(context.getString(R.string.polar_user_name), "$polarUserFirstName $polarUserLastName")
                        defaultPrefsEditor.commit()
                    }

                    // The height from the registration replaces the stored user_height preference.
                    if (userIdResponseData.has("height")) {
                        val serverHeight = userIdResponseData.getInt("height")
                        defaultPrefsEditor.putInt(context.getString(R.string.user_height), serverHeight)
                        defaultPrefsEditor.commit()
                    }
                }
            } else if (responseCode == 429) {
                Utilities.log(context, "$tag token request too many requests")
                val timeNow = Calendar.getInstance().timeInMillis
                val timeNextAllowed = timeNow + 15 * 60000 // 15 minutes
                defaultPrefsEditor.putLong(context.getString(R.string.polar_next_allowed_sync_time), timeNextAllowed)
                defaultPrefsEditor.commit()
            } else {
                // Other statuses, for example 4xx answers to a code that is no longer valid, raise
                // the error flag.
                Utilities.log(context, "$tag token request result is wrong")
                defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), true)
                defaultPrefsEditor.commit()
            }
        } catch (e: Exception) {
            // Unlike the AccessLink helpers, any exception here raises the error flag at once and
            // does not count retries.
            Utilities.log(context, "$tag error with token request: $e")
            defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), true)
            defaultPrefsEditor.commit()
        }
    }

    /**
     * POSTs a member-id built from the user id to create the AccessLink registration. It returns
     * the parsed response for 200 and 409 and null for everything else.
     */
    private fun registerPolarUser(context: Context, accessToken: String?, userId: String?): JSONObject? {
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val defaultPrefsEditor = defaultPrefs.edit()

        try {
            val url = URL("https://www.polaraccesslink.com/v3/users/")
            val conn = url.openConnection() as HttpURLConnection
            var responseData: String
            val timeoutMillis = 5000
            conn.useCaches = false
            conn.connectTimeout = timeoutMillis
            conn.doInput = true
            conn.doOutput = true
            conn.requestMethod = "POST"
            conn.setRequestProperty("Authorization", "Bearer $accessToken")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.connect()
            val body = JSONObject()
            // The member-id is User_id_ followed by the user id, for example User_id_12345 for id
            // 12345.
            body.put("member-id", "User_id_" + userId)
            val os = conn.outputStream
            os.write(body.toString().toByteArray(Charset.forName("UTF-8")))
            os.close()
            val responseCode = conn.responseCode
            // Error statuses are read from errorStream, because inputStream would throw. The error
            // body is kept in responseData so that a 409 can still be returned as JSON at the end.
            if (responseCode >= 400) {
                val errorstream = conn.errorStream
                val rd = BufferedReader(InputStreamReader(errorstream))
                val response = StringBuffer()
                var line: String?
                while (rd.readLine().also { line = it } != null) {
                    response.append(line)
                }
                responseData = response.toString()
                val responseMsg = responseData
                Utilities.log(context, "P user registration error: $responseMsg")
                rd.close()
            } else {
                responseData = readBody(conn)
            }

            val responseMsg = conn.responseMessage

            // Only 200 and 409 fall through to the parse at the end. 204, 429 and every other
            // status return null from their own branch.
            if (responseCode == 200) {
                Utilities.log(context, "user registration  request result is ok: $responseMsg")
                defaultPrefsEditor.putInt(context.getString(R.string.polar_connection_retry_count), 0)
                defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), false)
                defaultPrefsEditor.commit()
            } else if (responseCode == 204) {
                // 204 clears the error flag but returns null, so requestPolarToken goes on to
                // fetchUserRegistration.
                Utilities.log(context, "user registration result: no content")
                defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), false)
                defaultPrefsEditor.commit()
                return null
            } else if (responseCode == 409) {
                // already registered: the error response is returned below
                Utilities.log(context, "polar user registration already done")
                defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), false)
                defaultPrefsEditor.commit()
            } else if (responseCode == 429) {
                val timeNow = Calendar.getInstance().timeInMillis
                val timeNextAllowed = timeNow + 15 * 60000 // 15 minutes
                defaultPrefsEditor.putLong(context.getString(R.string.polar_next_allowed_sync_time), timeNextAllowed)
                defaultPrefsEditor.commit()
                return null
            } else {
                // Other statuses, including 4xx other than 409 and 429, raise the error flag and
                // return null.
                Utilities.log(context, "polar user registration request result is wrong")
                defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), true)
                defaultPrefsEditor.commit()
                return null
            }

            // For 409 this logs and parses the error body. If that body is not JSON, JSONObject
            // throws, the catch counts a retry, and the method returns null.
            Utilities.logDebug(context, "polar user registration query response: $responseData")
            defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), false)
            defaultPrefsEditor.commit()

            return JSONObject(responseData)
        } catch (e: Exception) {
            Utilities.log(context, "error with user registration request: $e")
            // The retry count is read once into a local value. The threshold is the same > 15 used
            // by every other helper.
            val retryCount = defaultPrefs.getInt(context.getString(R.string.polar_connection_retry_count), 0)
            if (retryCount > 15) {
                defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), true)
                defaultPrefsEditor.commit()
            } else {
                defaultPrefsEditor.putInt(context.getString(R.string.polar_connection_retry_count), retryCount + 1)
                defaultPrefsEditor.commit()
            }
        }
        return null
    }

    /**
     * GETs one physical-information transaction and returns its JSON, whose physical-informations
     * array syncPhysicalInformation walks. 200 resets the retry count and clears the error flag;
     * every other status returns null.
     */
    private fun fetchPhysicalInfoTransaction(context: Context, accessToken: String?, userId: String?, transactionId: Long): JSONObject? {
        val tag = "P"
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val defaultPrefsEditor = defaultPrefs.edit()

        try {
            val url = URL("https://www.polaraccesslink.com/v3/users/" + userId + "/physical-information-transactions/" + transactionId.toString())
            val conn = url.openConnection() as HttpURLConnection
            var responseData = ""
            val timeoutMillis = 5000
            conn.useCaches = false
            conn.connectTimeout = timeoutMillis
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $accessToken")
            conn.setRequestProperty("Accept", "application/json")
            conn.connect()
            val responseCode = conn.responseCode
            // responseData is filled only for 200. The other statuses return before the parse at
            // the end, so they never parse the unread body.
            if (responseCode == 200) responseData = readBody(conn)
            val rateLimitReset = conn.getHeaderField("RateLimit-Reset")
            val rateLimitUsage = conn.getHeaderField("RateLimit-Usage")
            val rateLimitLimit = conn.getHeaderField("RateLimit-Limit")
            Utilities.log(context, "$tag rate limit reset: $rateLimitReset - usage: $rateLimitUsage - limit: $rateLimitLimit")

            val responseMsg = conn.responseMessage

            // 200 resets only the retry counter here. The error flag is cleared after the
            // branches, just before parsing.
            if (responseCode == 200) {
                Utilities.log(context, "physical information list transaction request result is ok: $responseMsg")
                defaultPrefsEditor.putInt(context.getString(R.string.polar_connection_retry_count), 0)
                defaultPrefsEditor.commit()
            } else if (responseCode == 204) {
                Utilities.log(context, "physical information list transaction request result: no content")
                defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), false)
                defaultPrefsEditor.commit()
                return null
            } else if (responseCode == 429) {
                val timeNow = Calendar.getInstance().timeInMillis
                val timeNextAllowed = timeNow + 15 * 60000 // 15 minutes
                defaultPrefsEditor.putLong(context.getString(R.string.polar_next_allowed_sync_time), timeNextAllowed)
                defaultPrefsEditor.commit()
                return null
            } else {
                Utilities.log(context, "physical information list transaction request result is wrong")
                defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), true)
                defaultPrefsEditor.commit()
                return null
            }

            Utilities.logDebug(context, "physical information list transaction query response ok")
            defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), false)
            defaultPrefsEditor.commit()

            // A malformed body throws here, and the catch counts it as a failed attempt.
            return JSONObject(responseData)
        } catch (e: Exception) {
            Utilities.log(context, "exception with physical information list transaction request: $e")
            val retryCount = defaultPrefs.getInt(context.getString(R.string.polar_connection_retry_count), 0)
            if (retryCount > 15) {
                defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), true)
                defaultPrefsEditor.commit()
            } else {
                defaultPrefsEditor.putInt(context.getString(R.string.polar_connection_retry_count), retryCount + 1)
                defaultPrefsEditor.commit()
            }
        }
        return null
    }

    /**
     * Parses a step sample's local date-time, with or without seconds, into epoch milliseconds in
     * the device time zone; both 10:03 and 10:03:00 forms are accepted. Any failure is logged and
     * returns 0, which fetchStepDataForDay treats as a sample to ignore.
     */
    private fun parseStepSampleTime(context: Context, sampletime: String): Long {
        val fmt1 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm[:ss]")
        try {
            val dateTime = LocalDateTime.parse(sampletime, fmt1)
            return dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        } catch (e: Exception) {
            Utilities.log(context, "error with parsing Polar step sample time: $sampletime")
            return 0L
        }
    }

    /**
     * Downloads one FIT file, checks that it really is one, and parses it into sessions with
     * FitParser. An empty list is returned when the download, the check or the parse fails.
     */
    private fun importFitActivities(context: Context, accessToken: String?, sport: Sport?, subSport: SubSport?, lapIndex: Int,  polarUrl: String): List<SessionSummary> {
        val tag = "P"
        var sessions: List<SessionSummary> = ArrayList()

        // First download the fit file
        Utilities.logDebug(context, "$tag get fit url: $polarUrl")
        // downloadFitFile returns the shared temp file or null. A null ends the import with the
        // empty list.
        val fitFile = downloadFitFile(context, accessToken, polarUrl)
        if(fitFile == null)
            return sessions

        // One FitParser serves both the check and the parse below.
        val fitParser = FitParser(context)
        // check if it is really a fit file
        try {
            val inputStream = FileInputStream(fitFile)
            // isFitFile reads from the first stream. The parse therefore opens a fresh
            // FileInputStream, which starts again at the beginning of the file.
            val fitFileValid = fitParser.isFitFile(inputStream)
            Utilities.log(context, "$tag fit check ok: $fitFileValid")
            if(!fitFileValid)
                return sessions
        } catch (e: IOException) {
            Utilities.log(context, "error creating $tag fit inputstream: " + Utilities.exceptionToString(e))
            return sessions
        }

        try {
            // An IOException in the parse is logged, and the sessions collected so far are
            // returned, which is the empty list unless the parse had already returned.
            val inputStream = FileInputStream(fitFile)
            sessions = fitParser.parse(context, inputStream,"polar")
            // A single session keeps a copy of the temp file, named with System.nanoTime(). This
            // matters because the next downloadFitFile deletes and rewrites the temp file. sport
            // and subSport from the exercise summary replace the parsed values only when they are
            // not null.
            if(sessions.size == 1) {
                sessions[0].gpxFile = fitFile.copyTo(File(fitFile.parentFile, "polar-activity-${System.nanoTime()}.fit"), true)
                if(sport != null) sessions[0].sport = sport
                if(subSport != null) sessions[0].subSport = subSport
                // syncExercises passes the value of toStretchingCode here. lapIndex is therefore 0
                // for every detailed sport except STRETCHING.
                sessions[0].lapIndex = lapIndex
            } else if(sessions.size > 1) {
                // recreate the fit files for the individual activities
                for (activity in sessions) {
                    // With several sessions in one file, each session gets its own FIT file from
                    // FitExporter, named with the current time. The caller's sport, subSport and
                    // lapIndex are not applied to them.
                    activity.gpxFile = FitExporter.createFitFromActivity(context, activity, "activity-" + System.currentTimeMillis())
                }
            }
            return sessions

        } catch (e: IOException) {
            Utilities.log(context, "error creating $tag fit inputstream: " + Utilities.exceptionToString(e))
        }

        return sessions
    }

    /**
     * GETs one exercise transaction and returns its JSON, whose exercises array syncExercises
     * walks. Statuses and exceptions are handled exactly as in fetchPhysicalInfoTransaction.
     */
    private fun fetchExerciseTransaction(context: Context, accessToken: String?, userId: String?, transactionId: Long): JSONObject? {
        val tag = "P"
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val defaultPrefsEditor = defaultPrefs.edit()

        try {
            val url = URL("https://www.polaraccesslink.com/v3/users/" + userId + "/exercise-transactions/" + transactionId.toString())
            val conn = url.openConnection() as HttpURLConnection
            var responseData = ""
            val timeoutMillis = 5000
            conn.useCaches = false
            conn.connectTimeout = timeoutMillis
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $accessToken")
            conn.setRequestProperty("Accept", "application/json")
            conn.connect()
            val responseCode = conn.responseCode
            if (responseCode == 200) responseData = readBody(conn)
            val rateLimitReset = conn.getHeaderField("RateLimit-Reset")
            val rateLimitUsage = conn.getHeaderField("RateLimit-Usage")
            val rateLimitLimit = conn.getHeaderField("RateLimit-Limit")
            Utilities.log(context, "$tag rate limit reset: $rateLimitReset - usage: $rateLimitUsage - limit: $rateLimitLimit")

            val responseMsg = conn.responseMessage

            if (responseCode == 200) {
                Utilities.log(context, "list training transaction request result is ok: $responseMsg")
                defaultPrefsEditor.putInt(context.getString(R.string.polar_connection_retry_count), 0)
                defaultPrefsEditor.commit()
            } else if (responseCode == 204) {
                Utilities.log(context, "list training transaction request result: no content")
                defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), false)
                defaultPrefsEditor.commit()
                return null
            } else if (responseCode == 429) {
                val timeNow = Calendar.getInstance().timeInMillis
                val timeNextAllowed = timeNow + 15 * 60000 // 15 minutes
                defaultPrefsEditor.putLong(context.getString(R.string.polar_next_allowed_sync_time), timeNextAllowed)
                defaultPrefsEditor.commit()
                return null
            } else {
                Utilities.log(context, "list training transaction request result is wrong")
                defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), true)
                defaultPrefsEditor.commit()
                return null
            }

            Utilities.logDebug(context, "list training transaction query response ok")
            defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), false)
            defaultPrefsEditor.commit()

            return JSONObject(responseData)
        } catch (e: Exception) {
            Utilities.log(context, "exception with list training transaction request: $e")
            val retryCount = defaultPrefs.getInt(context.getString(R.string.polar_connection_retry_count), 0)
            if (retryCount > 15) {
                defaultPrefsEditor.putBoolean(context.getString(R.string.polar_connection_error), true)
                defaultPrefsEditor.commit()
            } else {
                defaultPrefsEditor.putInt(context.getString(R.string.polar_connection_retry_count), retryCount + 1)
                defaultPrefsEditor.commit()
            }
        }
        return null
    }

    /**
     * Sends the weight and height of one physical-information record to
     * FatSecretClient.syncWeightEntry and returns that call's result. It returns false when the
     * record is null or any of its fields is missing or cannot be parsed.
     */
    private fun pushPhysicalInfoToFatSecret(context: Context, physicalInfoList: JSONObject?): Boolean {
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val sharedPref = Utilities.getSecurePreferences(context)

        // migrate the credentials when they are not marked as encrypted yet
        if (!defaultPrefs.getBoolean(context.getString(R.string.encrypted_fatsecret), false)) {
            // The migration has to come before the two credential reads below, which look only in
            // the secure preferences.
            FatSecretClient.migrateCredentials(context)
        }

        // Either credential can be null here. It is passed on as null to syncWeightEntry.
        val user_access_token = sharedPref.getString(context.getString(R.string.fatsecret_user_access_token), null)
        val user_access_token_secret = sharedPref.getString(context.getString(R.string.fatsecret_user_access_secret), null)

        try {
            // getString throws for a missing key, and !! throws for a null record or a date that
            // cannot be parsed. Each of these ends in the catch, which returns false.
            val polarDateTimeStr = physicalInfoList!!.getString("created")
            val polarWeight = physicalInfoList.getString("weight")!!.toFloat()
            val polarHeight = physicalInfoList.getString("height")!!.toFloat()
            val createdDateTime = parseDate(context, polarDateTimeStr!!)
            return FatSecretClient.syncWeightEntry(context, user_access_token, user_access_token_secret, polarWeight, polarHeight, createdDateTime!!.time)

        } catch (e: Exception) {
            Utilities.log(context,"exception while processing physical info to SH: $e")
            return false
        }
    }

    /**
     * Writes the weight and height of one record to the Samsung Health store at the record's
     * created time and returns the store's result. A null record or a bad field gives false.
     */
    private fun pushPhysicalInfoToSamsungHealth(context: Context, healthDataStore: HealthDataStore, physicalInfoList: JSONObject?): Boolean {
        try {
            val polarDateTimeStr = physicalInfoList!!.getString("created")
            val polarWeight = physicalInfoList.getString("weight")!!.toFloat()
            val polarHeight = physicalInfoList.getString("height")!!.toFloat()
            val createdDateTime = parseDate(context, polarDateTimeStr!!)
            // created goes through parseDate, so the stored time is the local reading of the text,
            // with any offset dropped.
            return SamsungHealthSync.storeWeight(context, healthDataStore, createdDateTime!!.time, polarWeight, 0f, polarHeight)

        } catch (e: Exception) {
            Utilities.log(context,"exception while processing physical info to SH: $e")
            return false
        }
    }


    /**
     * Writes only the weight of one record to Google Fit and returns the insert result; the
     * record's height is not read.
     */
    private fun pushPhysicalInfoToGoogleFit(context: Context, physicalInfoList: JSONObject?): Boolean {
        // The data set is created before the try. An exception thrown while creating it therefore
        // reaches syncPhysicalInformation's catch and not the false return below.
        val weightDataSet: DataSet = GoogleFitSync.createWeightDataSet(context)

        try {
            val polarDateTimeStr = physicalInfoList!!.getString("created")
            val polarWeight = physicalInfoList.getString("weight")!!.toFloat()
            val createdDateTime = parseDate(context, polarDateTimeStr!!)
            GoogleFitSync.addWeightPoint(weightDataSet, createdDateTime!!.time, polarWeight)

            return GoogleFitSync.insertWeightToGoogleFit(context, weightDataSet)

        } catch (e: Exception) {
            Utilities.log(context,"exception while processing physical info to GF: $e")
            return false
        }
    }


    /**
     * Turns one record into a list holding a single BodyComposition at its created time. Any
     * failure gives an empty list, and the destinations in syncPhysicalInformation then receive
     * that empty list.
     */
    private fun pushPhysicalInfoToGeneric(context: Context, physicalInfoList: JSONObject?): ArrayList<BodyComposition> {
        var physicalInfoLines: ArrayList<BodyComposition> = ArrayList()

        try {
            val polarDateTimeStr = physicalInfoList!!.getString("created")
            val polarWeight = physicalInfoList.getString("weight")!!.toFloat()
            val createdDateTime = parseDate(context, polarDateTimeStr!!)

            // Height and body fat are both set to 0, so destinations fed from this list get weight
            // only.
            val physicalInfoLine = BodyComposition(createdDateTime!!.time, weight = polarWeight, height = 0F, bodyFatPerc = 0F)
            physicalInfoLines.add(physicalInfoLine)

            return physicalInfoLines

        } catch (e: Exception) {
            Utilities.log(context,"exception while processing physical info to generic: $e")
            return physicalInfoLines
        }
    }



    /**
     * Imports every exercise listed in an exercise transaction, sorts the resulting sessions and
     * uploads each one through uploadActivity. It returns false on any exception, and that keeps
     * syncTraining from committing the transaction.
     */
    private suspend fun syncExercises(context: Context,
                                      polarToken: String?,
                                      polarUserId: String?,
                                      polarClientId: String?,
                                      polarClientSecret: String?,
                                      polarRedirectUrl: String?,
                                      garminCpUrl: String?,
                                      watch: HealthDataStore?,
                                      saveToSh: Boolean,
                                      saveToSamsung: Boolean,
                                      saveToGarmin: Boolean,
                                      saveToGarminFit: Boolean,
                                      saveToGoogleFit: Boolean,
                                      saveToSuunto: Boolean,
                                      saveToHuawei: Boolean,
                                      saveToStrava: Boolean,
                                      saveToTrainingpeaks: Boolean,
                                      saveToRunalyze: Boolean,
                                      saveToDropbox: Boolean,
                                      saveToEcocapsule: Boolean,
                                      saveToHealthConnect: Boolean,
                                      saveToTrainingZones: Boolean,
                                      saveToIntervals: Boolean,
                                      saveToKomoot: Boolean,
                                      saveToSurvon: Boolean,
                                      userId: String?,
                                      apiKey: String?,
                                      json: JSONObject?)
                                      : Boolean
    {
        // A missing transaction, user id or key counts as nothing to do and returns true, so the
        // caller still commits.
        if ((json == null) || (userId == null) || (apiKey == null)) {
            return true
        }

        try {
            // getJSONArray throws when exercises is absent. The catch then returns false, and the
            // transaction stays uncommitted.
            val exercises: JSONArray = json.getJSONArray("exercises")

            val sessionSummaryList = mutableListOf<SessionSummary>()

            for (i in 0..exercises.length() - 1) {

                // Each entry is used as text. It serves as the URL of the exercise summary and,
                // with /fit appended, as the download URL of the FIT file.
                val exercise = exercises.getString(i)

                // fetch the exercise summary for the detailed sport info,
                // then import the FIT file of the exercise with that sport info
                val exerciseSummary = fetchExerciseSummary(context, userId, apiKey, exercise)
                // These defaults apply when no summary arrives: sport and subSport stay null and
                // the FIT file's own values are kept, and the stretching code stays 0.
                var fitSport: Sport? = null
                var fitSubSport: SubSport? = null
                var fitStretchingCode = 0
                if (exerciseSummary != null) {
                    // getString throws if detailed-sport-info is absent. That stops the whole sync
                    // with false, including exercises already imported.
                    val detailedSportInfo = exerciseSummary.getString("detailed-sport-info")
                    fitSport = toFitSport(detailedSportInfo)
                    fitSubSport = toFitSubSport(detailedSportInfo)
                    fitStretchingCode = toStretchingCode(detailedSportInfo)
                }
                // Each exercise adds zero, one or more sessions, depending on how its FIT file
                // parses.
                sessionSummaryList.addAll(
                    importFitActivities(
                        context, userId, fitSport, fitSubSport,
                        fitStretchingCode, "${exercise}/fit")
                )
            }

            // Sessions from all exercises are pooled and ordered with ActivityStartComparator.
            // Uploads follow that order and not the order of the exercises array.
            if (sessionSummaryList.size>1) {
                // sort the sessions before uploading them
                sessionSummaryList.sortWith(ActivityStartComparator())
            }

            // uploadActivity has no catch of its own. An exception in one upload therefore skips
            // the remaining sessions and makes this method return false.
            for (sessionSummary in sessionSummaryList) {

                // upload the activity to the selected services
                uploadActivity(
                    context,
                    sessionSummary,
                    watch,
                    polarUserId,
                    polarToken,
                    polarClientId,
                    polarClientSecret,
                    polarRedirectUrl,
                    garminCpUrl,
                    saveToSh,
                    saveToSamsung,
                    saveToGarmin,
                    saveToGarminFit,
                    saveToGoogleFit,
                    saveToSuunto,
                    saveToHuawei,
                    saveToStrava,
                    saveToTrainingpeaks,
                    saveToRunalyze,
                    saveToDropbox,
                    saveToEcocapsule,
                    saveToHealthConnect,
                    saveToTrainingZones,
                    saveToIntervals,
                    saveToKomoot,
                    saveToSurvon
                )
            }
        }
        catch (e: Exception) {
            // Any failure, whether in fetching, parsing or uploading, turns into false here.
            Utilities.log(context, "exception while processing training list for SH: ${e.toString()}")
            return false
        }
        return true
    }

    /**
     * Fetches each record listed in a physical-information transaction and writes its weight to
     * every enabled destination. The returned flag decides whether syncWeight commits the
     * transaction.
     */
    private suspend fun syncPhysicalInformation(context: Context,
                                                 polarToken: String?,
                                                 polarUserId: String?,
                                                 smashrunToken: String,
                                                 samsungHealthStore: HealthDataStore?,
                                                 saveToSamsung: Boolean,
                                                 saveToGoogleFit: Boolean,
                                                 saveToGarminFit: Boolean,
                                                 saveToFatSecret: Boolean,
                                                 saveToHuawei: Boolean,
                                                 saveToSmashrun: Boolean,
                                                 saveToRunalyze: Boolean,
                                                 saveToHealthConnect: Boolean,
                                                 saveToIntervals: Boolean,
                                                 saveToSurvon: Boolean,
                                                 userId: String,
                                                 apiKey: String,
                                                 json: JSONObject?)
                                                 : Boolean
    {
        // A null transaction JSON means there is nothing to sync, and the method returns true.
        if (json == null) {
            return true
        }

        var result = true
        try {
            // getJSONArray throws when physical-informations is absent, and the catch returns
            // false.
            val physicalInformations: JSONArray = json.getJSONArray("physical-informations")

            for (i in 0..physicalInformations.length() - 1) {
                val physicalInformation = physicalInformations.getString(i)

                // Each entry is passed on as the urlString of fetchPhysicalInformation. A null
                // body makes every push below fail in its own catch.
                val physicalInformationBody = fetchPhysicalInformation(
                    context,
                    userId,
                    apiKey,
                    physicalInformation)

                Utilities.log(context, "process physical info")

                // save physical information to samsung health
                if ((saveToSamsung) && (samsungHealthStore != null)) {
                    // result && push… short-circuits. Once one push has failed, later Samsung,
                    // Google Fit and FatSecret pushes, for this record and all later ones, are no
                    // longer called; the other destinations still run. Asking for Samsung without
                    // a store returns false at once, before anything else of this or later records
                    // is written.
                    result = result && pushPhysicalInfoToSamsungHealth(context, samsungHealthStore, physicalInformationBody)
                } else if (saveToSamsung) {
                    // there is no connection to samsung health
                    return false
                }

                // save physical informationto google fit
                if (saveToGoogleFit) {
                    // Same short-circuit as above: once an earlier push has failed, this push is
                    // not called.
                    result = result && pushPhysicalInfoToGoogleFit(context, physicalInformationBody)
                }

                // save physical informationto fatsecret
                if (saveToFatSecret) {
                    result = result && pushPhysicalInfoToFatSecret(context, physicalInformationBody)
                }

                // parse BodyComposition for multi-destination forwarding
                val bodyCompositionList = pushPhysicalInfoToGeneric(context, physicalInformationBody)

                // save physical information to huawei health
                if (saveToHuawei) {
                    // The generic list built just above feeds every destination from here on.
                    // Their outcomes do not change result, so only Samsung, Google Fit and
                    // FatSecret can make the sync return false, apart from an exception.
                    if (HuaweiHealthHelper.isHuaweiRestApiEnabled(context)) {
                        ConnectionChecker.uploadWeights(context, bodyCompositionList)
                    } else {
                        HuaweiHealthHelper.saveSamples(context, bodyCompositionList)
                    }
                }

                // save physical information to smashrun
                if (saveToSmashrun) {
                    // Smashrun gets the token that was passed in; no token check is made here.
                    SmashrunClient.syncWeights(context, smashrunToken, bodyCompositionList)
                }

                // save physical information to FIT-files
                if (saveToGarminFit) {
                    // The !! on polarToken and polarUserId throws when either is null. The catch
                    // then makes the whole sync return false.
                    DayRecordStore.saveWeights(context, polarToken!!, polarUserId!!, bodyCompositionList)
                }

                // save physical information to runalyze
                if (saveToRunalyze) {
                    RunalyzeSync.syncWeightData(context, RunalyzeSync.getToken(context), bodyCompositionList)
                }

                // save physical information to health connect
                if (saveToHealthConnect) {
                    // A new HealthConnectClient and HealthConnectWriter are created for each
                    // record.
                    val client = HealthConnectClient.getOrCreate(context)
                    val writer = HealthConnectWriter(context)
                    // The device's current zone offset is used for every record, whatever its
                    // date.
                    val zoneOffset = OffsetDateTime.now().offset
                    writer.writeRecords(client, bodyCompositionList, zoneOffset, false)
                }

                // save physical information to intervals.icu
                if (saveToIntervals) {
                    for (bodyComposition in bodyCompositionList) {
                        // intervals.icu receives the records one at a time.
                        IntervalsIcuSync.syncWeightRecord(context, bodyComposition)
                    }
                }

                // forward body composition to Selfloops
                val syncSettings = SyncSettings
                // Selfloops, TrainItAll and CoachWatts are chosen through the
                // weight_sync_direction preference, not through parameters. Each of them is
                // skipped when the list is empty.
                if (syncSettings.preferenceContains(context, "weight_sync_direction", "Selfloops")) {
                    if (bodyCompositionList.isNotEmpty()) {
                        SelfloopsSync.uploadWeightList(context, bodyCompositionList, false)
                    }
                }
                // forward body composition to TrainItAll
                if (syncSettings.preferenceContains(context, "weight_sync_direction", "TrainItAll")) {
                    if (bodyCompositionList.isNotEmpty()) {
                        ActivityWriter.syncWeightList(context, bodyCompositionList, false)
                    }
                }
                // forward body composition to CoachWatts
                if (syncSettings.preferenceContains(context, "weight_sync_direction", "CoachWatts")) {
                    if (bodyCompositionList.isNotEmpty()) {
                        CoachWattsSync.postWeights(context, bodyCompositionList)
                    }
                }

                // forward body composition to Survon
                if (saveToSurvon) {
                    // Survon receives the list even when it is empty, with polar as the source.
                    SurvonSync.syncWeightList(context, bodyCompositionList, "polar", false)
                }
            }
        }
        catch (e: Exception) {
            // Any exception from a destination ends the loop, so later records are neither fetched
            // nor written.
            Utilities.log(context, "exception while processing physical information list: ${e.toString()}")
            return false
        }
        return result
    }

    /**
     * Extension used by the dialog in openAuthorization. It casts the dialog to AlertDialog and
     * passes it, together with this activity, to Utilities.showDialog; which button was pressed is
     * ignored.
     */
    private fun Activity.handleDialogButton(dialog: DialogInterface, which: Int) {
        Utilities.showDialog(this, dialog as AlertDialog)
    }



    /**
     * compute the time of day in millis from the time parameter. If the resulting time is smaller than startTime,
     * one day is added, if time is greater than endTime endTime is returned.
     * if time calculation fails for any reason, 0 is returned
     */
    private fun computeTimeOfDayMillis(context: Context, time: String, startTime: Long, calendar: Calendar, endTime: Long): Long {
        // startTimeCalendar is the caller's calendar and not a copy. The day roll-over and the
        // clamp to endTime therefore stay in effect for the caller's later keys.
        val startTimeCalendar = calendar
        try {
            val timeParts = time.split(":").toTypedArray()
            val hours = timeParts[0].toInt()
            val minutes = timeParts[1].toInt()
            // Only hour and minute are replaced; the seconds and milliseconds of the start time
            // remain. With a start of 23:10:30, the key 23:10 gives 23:10:30, which is not before
            // the start, so it stays on that day.
            startTimeCalendar[Calendar.HOUR_OF_DAY] = hours
            startTimeCalendar[Calendar.MINUTE] = minutes
            val timeOfDayMillis: Long = startTimeCalendar.timeInMillis
            // Example with a start of 23:10 on day D: the key 00:05 first becomes 00:05 on D,
            // which is before the start, so one day is added and the result is 00:05 on D+1.
            if (timeOfDayMillis < startTime) {
                startTimeCalendar.add(Calendar.DAY_OF_YEAR, 1)
            } else if (timeOfDayMillis > endTime) {
                // After the clamp the calendar holds endTime. Later keys are then set on the day
                // of endTime.
                startTimeCalendar.timeInMillis = endTime
            }
            return startTimeCalendar.timeInMillis
        } catch (e: Exception) {
            // A key without a colon, or with parts that are not numbers, lands here. The 0
            // returned makes parseSleepStages skip the stages around it and parseHeartRateSamples
            // store a sample at time 0.
            Utilities.writeLog(context, "error calculate P time: $time start time: $startTime")
        }
        return 0
    }

    /**
     * Commits a physical-information transaction with a PUT. It returns true for 200, 204 and 429
     * and false for other statuses and for exceptions. syncWeight calls it only after a successful
     * write.
     */
    private fun commitPhysicalInformation(context: Context, accesstoken: String, userID: String, transactionID: Long): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()

        try {
            val url = URL("https://www.polaraccesslink.com/v3/users/$userID/physical-information-transactions/${java.lang.Long.toString(transactionID)}")
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.setUseCaches(false)
            urlConnection.setConnectTimeout(5000)
            urlConnection.setRequestMethod("PUT")
            urlConnection.setRequestProperty("Authorization", "Bearer $accesstoken")
            urlConnection.setRequestProperty("Accept", "application/json")

            // Connect
            urlConnection.connect()

            // The body is read before the status. inputStream throws for an error status, so such
            // responses end in the catch, count as a retry and return false.
            val br = BufferedReader(InputStreamReader(urlConnection.inputStream))
            val sb = StringBuffer()
            var line: String? = null
            while ({ line = br.readLine(); line }() != null) {
                sb.append(line)
            }
            br.close()

            val responseResult: Int = urlConnection.responseCode
            val rateLimitReset = urlConnection.getHeaderField("RateLimit-Reset")
            val rateLimitUsage = urlConnection.getHeaderField("RateLimit-Usage")
            val rateLimitLimit = urlConnection.getHeaderField("RateLimit-Limit")
            Utilities.writeLog(context, "P rate limit reset: $rateLimitReset - usage: $rateLimitUsage - limit: $rateLimitLimit")
            val resultString: String = urlConnection.responseMessage

            // 200 resets the retry counter, 204 clears the error flag, and 429 stores the next
            // allowed time. All three then leave the when.
            when (responseResult) {
                200 -> {
                    Utilities.writeLog(context, "physical information commit transaction request result is ok: $resultString")
                    editor.putInt(
                        context.getString(R.string.polar_connection_retry_count),
                        0
                    )
                    editor.commit()
                }
                204 -> {
                    Utilities.writeLog(context, "physical information commit transaction request result: no content")
                    editor.putBoolean(
                        context.getString(R.string.polar_connection_error),
                        false
                    )
                    editor.commit()
                }
                429 -> {
                    // rate limited: postpone the next sync by 15 minutes
                    val calendar : Calendar = Calendar.getInstance()
                    // 15 × 60 × 1000 ms is the same 900000 ms pause used elsewhere.
                    val nextAllowedTime: Long = calendar.timeInMillis + (15 * 60 * 1000)
                    editor.putLong(
                        context.getString(R.string.polar_next_allowed_sync_time), nextAllowedTime)
                    editor.commit()
                }
                else -> {
                    Utilities.writeLog(context, "physical information commit transaction request result is wrong")
                    editor.putBoolean(
                        context.getString(R.string.polar_connection_error),
                        true
                    )
                    editor.commit()

                    return false
                }
            }
            // Every status that leaves the when without returning clears the error flag and
            // reports success.
            editor.putBoolean(
                context.getString(R.string.polar_connection_error),
                false
            )
            editor.commit()

            return true

        } catch (e: Exception) {
            // An exception returns false, after either adding one to the retry count or, past 15,
            // raising the error flag.
            Utilities.writeLog(context, "error with physical information commit transaction request: $e")
            if(prefs.getInt(context.getString(R.string.polar_connection_retry_count),0)>15) {
                editor.putBoolean(
                    context.getString(R.string.polar_connection_error),
                    true
                )
                editor.commit()

            } else {
                editor.putInt(
                    context.getString(R.string.polar_connection_retry_count),
                    prefs.getInt(context.getString(R.string.polar_connection_retry_count),0) + 1
                )
                editor.commit()

            }
            return false
        }
    }

    /**
     * Commits an exercise transaction with a PUT. syncTraining calls it only after syncExercises
     * has succeeded. Statuses and exceptions are handled as in commitPhysicalInformation.
     */
    private fun commitExerciseTransaction(context: Context, accesstoken: String?, userID: String?, transactionID: Long): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()

        try {
            val url = URL("https://www.polaraccesslink.com/v3/users/$userID/exercise-transactions/${java.lang.Long.toString(transactionID)}")
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.setUseCaches(false)
            urlConnection.setConnectTimeout(5000)
            urlConnection.setRequestMethod("PUT")
            urlConnection.setRequestProperty("Authorization", "Bearer $accesstoken")
            urlConnection.setRequestProperty("Accept", "application/json")

            // Connect
            urlConnection.connect()

            // Here too the body is read first, so an error status throws into the catch and does
            // not reach the else branch.
            val br = BufferedReader(InputStreamReader(urlConnection.inputStream))
            val sb = StringBuffer()
            var line: String? = null
            while ({ line = br.readLine(); line }() != null) {
                sb.append(line)
            }
            br.close()

            val responseResult: Int = urlConnection.responseCode
            val rateLimitReset = urlConnection.getHeaderField("RateLimit-Reset")
            val rateLimitUsage = urlConnection.getHeaderField("RateLimit-Usage")
            val rateLimitLimit = urlConnection.getHeaderField("RateLimit-Limit")
            Utilities.writeLog(context, "P rate limit reset: $rateLimitReset - usage: $rateLimitUsage - limit: $rateLimitLimit")
            val resultString: String = urlConnection.responseMessage

            when (responseResult) {
                200 -> {
                    Utilities.writeLog(context, "commit training transaction request result is ok: $resultString")
                    editor.putInt(
                        context.getString(R.string.polar_connection_retry_count),
                        0
                    )
                    editor.commit()
                }
                204 -> {
                    Utilities.writeLog(context, "commit training transaction request result: no content")
                    editor.putBoolean(
                        context.getString(R.string.polar_connection_error),
                        false
                    )
                    editor.commit()
                }
                429 -> {
                    // rate limited: postpone the next sync by 15 minutes
                    val calendar : Calendar = Calendar.getInstance()
                    val nextAllowedTime: Long = calendar.timeInMillis + (15 * 60 * 1000)
                    editor.putLong(
                        context.getString(R.string.polar_next_allowed_sync_time), nextAllowedTime)
                    editor.commit()
                }
                else -> {
                    Utilities.writeLog(context, "commit training transaction request result is wrong")
                    editor.putBoolean(
                        context.getString(R.string.polar_connection_error),
                        true
                    )
                    editor.commit()

                    return false
                }
            }
            editor.putBoolean(
                context.getString(R.string.polar_connection_error),
                false
            )
            editor.commit()

            return true

        } catch (e: Exception) {
            Utilities.writeLog(context, "error with commit training transaction request: $e")
            if(prefs.getInt(context.getString(R.string.polar_connection_retry_count),0)>15) {
                editor.putBoolean(
                    context.getString(R.string.polar_connection_error),
                    true
                )
                editor.commit()

            } else {
                editor.putInt(
                    context.getString(R.string.polar_connection_retry_count),
                    prefs.getInt(context.getString(R.string.polar_connection_retry_count),0) + 1
                )
                editor.commit()

            }
            return false
        }
    }
        
    /**
     * Moves the Polar token from the default preferences into the encrypted ones. It also sets the
     * encrypted_polar flag, which syncSleep, syncTraining, syncWeight and isPolarConnected check.
     */
    private fun migrateTokenToEncryptedPrefs(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val polarPrefsEditor = prefs.edit()
        val encrptedPrefs = Utilities.getEncryptedPreferences(context)
        val encryptedPrefsEditor = encrptedPrefs.edit()

        // copy the token to encrypted prefs and remove it from not encrypted prefs
        val token = prefs.getString(context.getString(R.string.polar_token),null)
        polarPrefsEditor.remove(
            context.getString(
                R.string.polar_token
            )
        )
        // A null token is written as null, which SharedPreferences treats as removing that key.
        encryptedPrefsEditor.putString(context.getString(R.string.polar_token),token)
        // The encrypted copy is committed before the removal from the plain preferences. If the
        // process stops between the two commits, the token is left in both places and not lost
        // from both.
        encryptedPrefsEditor.commit()
        // The flag is committed together with the removal, so callers skip the migration from the
        // next call onward.
        polarPrefsEditor.putBoolean(
            context.getString(
                R.string.encrypted_polar
            ),true
        )
        polarPrefsEditor.commit()
    }

    /**
     * Maps STRETCHING to 71 and every other detailed sport to 0. The result reaches
     * importFitActivities as its lapIndex argument.
     */
    private fun toStretchingCode(stretchingString: String): Int{
        var stretchingCode = 0
        when (stretchingString){
            "STRETCHING" -> stretchingCode = 71
        }

        return stretchingCode
    }

    /**
     * Maps a detailed sport name to a FIT Sport. Several names share one Sport; for example
     * JOGGING, ROAD_RUNNING and TRAIL_RUNNING all give RUNNING. Unknown names give null, so the
     * FIT file's own sport is kept.
     */
    private fun toFitSport(sportString: String): Sport? {
        return when (sportString) {
            "TRIATHLON_SWIMMING" -> Sport.SWIMMING
            "RUNNING" -> Sport.RUNNING
            "POOL_SWIMMING" -> Sport.SWIMMING
            "DOWNHILL_SKIING" -> Sport.ALPINE_SKIING
            "ROWING" -> Sport.ROWING
            "ICE_SKATING" -> Sport.ICE_SKATING
            "SOCCER" -> Sport.SOCCER
            "TENNIS" -> Sport.TENNIS
            "CROSS_TRAINER" -> Sport.TRAINING
            "ICE_HOCKEY" -> Sport.MULTISPORT
            "WATERSPORTS_WATERSKI" -> Sport.WATER_SKIING
            "DUATHLON" -> Sport.MULTISPORT
            "FITNESS_STEP" -> Sport.FITNESS_EQUIPMENT
            "BOOTCAMP" -> Sport.TRAINING
            "AQUATICS" -> Sport.MULTISPORT
            "STRENGTH_TRAINING" -> Sport.TRAINING
            "SPINNING" -> Sport.CYCLING
            "WATERSPORTS_KAYAKING" -> Sport.KAYAKING
            "FUNCTIONAL_TRAINING" -> Sport.TRAINING
            "SC_SKIING_FREESTYLE" -> Sport.CROSS_COUNTRY_SKIING
            "JOGGING" -> Sport.RUNNING
            "GROUP_EXERCISE" -> Sport.TRAINING
            "TRACK_AND_FIELD_RUNNING" -> Sport.RUNNING
            "NORDIC_WALKING" -> Sport.WALKING
            "TRIATHLON_CYCLING" -> Sport.CYCLING
            "ROAD_RUNNING" -> Sport.RUNNING
            "FREE_MULTISPORT" -> Sport.MULTISPORT
            "INDOOR_CYCLING" -> Sport.CYCLING
            "TRIATHLON_RUNNING" -> Sport.RUNNING
            "STRETCHING" -> Sport.TRAINING
            "CROSS_FIT" -> Sport.TRAINING
            "ORIENTEERING_MTB" -> Sport.CYCLING
            "ORIENTEERING_SKI" -> Sport.CROSS_COUNTRY_SKIING
            "CORE" -> Sport.TRAINING
            "GOLF" -> Sport.GOLF
            "HIIT" -> Sport.HIIT
            "YOGA" -> Sport.TRAINING
            "TREADMILL_RUNNING" -> Sport.RUNNING
            "PILATES" -> Sport.TRAINING
            "WATERSPORTS_SAILING" -> Sport.SAILING
            "CIRCUIT_TRAINING" -> Sport.TRAINING
            "WATERSPORTS_KITESURFING" -> Sport.KITESURFING
            "GYMNASTICK" -> Sport.TRAINING
            "OPEN_WATER_SWIMMING" -> Sport.SWIMMING
            "CROSS-COUNTRY_SKYIING" -> Sport.CROSS_COUNTRY_SKIING
            "BACKCOUNTRY_SKIING" -> Sport.CROSS_COUNTRY_SKIING
            "SWIMMING" -> Sport.SWIMMING
            "MOUNTAIN_BIKING" -> Sport.CYCLING
            "ORIENTEERING" -> Sport.RUNNING
            "TELEMARK_SKIING" -> Sport.ALPINE_SKIING
            "SNOWSHOE_TREKKING" -> Sport.SNOWSHOEING
            "SNOWBOARDING" -> Sport.SNOWBOARDING
            "AEROBICS" -> Sport.TRAINING
            "WATERSPORTS_WAKEBOARDING" -> Sport.WAKEBOARDING
            "WATERSPORTS_WINDSURFING" -> Sport.WINDSURFING
            "BASKETBALL" -> Sport.BASKETBALL
            "TRAIL_RUNNING" -> Sport.RUNNING
            "BIATHLON" -> Sport.TRAINING
            "FITNESS_MARTIAL_ARTS" -> Sport.MIXED_MARTIAL_ARTS
            "XC_SKIING_CLASSIC" -> Sport.ALPINE_SKIING
            "DUATHLON_RUNNING" -> Sport.RUNNING
            "ROAD_BIKING" -> Sport.CYCLING
            "WALKING" -> Sport.WALKING
            "INLINE_SKATING" -> Sport.INLINE_SKATING
            "WATERSPORTS_CANOEING" -> Sport.ROWING
            "CYCLING" -> Sport.CYCLING
            "AMERICAN_FOOTBALL" -> Sport.AMERICAN_FOOTBALL
            "ULTRARUNNING_RUNNING" -> Sport.RUNNING
            "BOXING" -> Sport.BOXING
            "TRIATHLON" -> Sport.MULTISPORT
            "HIKING" -> Sport.HIKING
            else -> null
        }
    }

    /**
     * Gives a FIT SubSport for the detailed sports listed. For example, TRAIL_RUNNING yields TRAIL
     * while ROAD_RUNNING yields null. A null keeps the subsport that was parsed from the file.
     */
    private fun toFitSubSport(sportString: String): SubSport? {
        return when (sportString) {
            "CROSS_TRAINER" -> SubSport.ELLIPTICAL
            "SPINNING" -> SubSport.SPIN
            "TRACK_AND_FIELD_RUNNING" -> SubSport.TRACK
            "INDOOR_CYCLING" -> SubSport.INDOOR_CYCLING
            "STRETCHING" -> SubSport.FLEXIBILITY_TRAINING
            "ORIENTEERING_MTB" -> SubSport.TRAIL
            "ORIENTEERING_SKI" -> SubSport.TRAIL
            "YOGA" -> SubSport.YOGA
            "TREADMILL_RUNNING" -> SubSport.TREADMILL
            "MOUNTAIN_BIKING" -> SubSport.MOUNTAIN
            "ORIENTEERING" -> SubSport.TRAIL
            "AEROBICS" -> SubSport.CARDIO_TRAINING
            "TRAIL_RUNNING" -> SubSport.TRAIL
            "HIKING" -> SubSport.TRAIL

            else -> null
        }
    }

    /**
     * Codes 2 and 4 both give deep, and 3 and 5 both give light. 0, and any code not listed, gives
     * awake.
     */
    private fun sleepStageName(sleepStage: Int): String {
        when (sleepStage){
            0 -> return "awake"
            1 -> return "rem"
            2 -> return "deep"
            3 -> return "light"
            4 -> return "deep"
            5 -> return "light"
        }
        return "awake"
    }

    /**
     * POSTs to open a physical-information transaction and returns its JSON, which holds
     * transaction-id, on 201. 204 means nothing new and returns null, as do 429, other statuses
     * and exceptions.
     */
    private fun createPhysicalInformationTransaction(context: Context, accesstoken: String, userID: String): JSONObject? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()

        try {
            val url = URL("https://www.polaraccesslink.com/v3/users/$userID/physical-information-transactions")
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.setUseCaches(false)
            // This request allows 3000 ms to connect, less than the 5000 ms of the other requests.
            urlConnection.setConnectTimeout(3000)
            urlConnection.setRequestMethod("POST")
            urlConnection.setRequestProperty("Authorization", "Bearer $accesstoken")
            urlConnection.setRequestProperty("Accept", "application/json")

            // Connect
            urlConnection.connect()

            // The body is read before the status check. A 204 body is read but never parsed, and
            // an error status throws into the catch before the when is reached.
            val br = BufferedReader(InputStreamReader(urlConnection.inputStream))
            val sb = StringBuffer()
            var line: String? = null
            while ({ line = br.readLine(); line }() != null) {
                sb.append(line)
            }
            val jsonString = sb.toString()
            br.close()

            val responseResult: Int = urlConnection.responseCode
            val rateLimitReset = urlConnection.getHeaderField("RateLimit-Reset")
            val rateLimitUsage = urlConnection.getHeaderField("RateLimit-Usage")
            val rateLimitLimit = urlConnection.getHeaderField("RateLimit-Limit")
            Utilities.writeLog(context, "P rate limit reset: $rateLimitReset - usage: $rateLimitUsage - limit: $rateLimitLimit")
            val resultString: String = urlConnection.responseMessage
            when (responseResult) {
                201 -> {
                    Utilities.writeLog(context, "physical information transaction request result is ok: $resultString")
                    editor.putInt(
                        context.getString(R.string.polar_connection_retry_count),
                        0
                    )
                    editor.putBoolean(
                        context.getString(R.string.polar_connection_error),
                        false
                    )
                    editor.commit()
                }
                204 -> {
                    Utilities.writeLog(context, "physical information transaction request result: no content")
                    editor.putBoolean(
                        context.getString(R.string.polar_connection_error),
                        false
                    )
                    // 204 also resets the retry count, so a run with no new data counts as a good
                    // response.
                    editor.putInt(
                        context.getString(R.string.polar_connection_retry_count),
                        0
                    )
                    editor.commit()
                    return null
                }
                429 -> {
                    // rate limited: postpone the next sync by 15 minutes
                    val calendar : Calendar = Calendar.getInstance()
                    val nextAllowedTime: Long = calendar.timeInMillis + (15 * 60 * 1000)
                    editor.putLong(
                        context.getString(R.string.polar_next_allowed_sync_time), nextAllowedTime)
                    editor.commit()
                    return null
                }
                else -> {
                    Utilities.writeLog(context, "physical information transaction request result is wrong")
                    editor.putBoolean(
                        context.getString(R.string.polar_connection_error),
                        true
                    )
                    editor.commit()
                    return null
                }
            }

            // Only 201 gets this far. The error flag was already cleared in its branch and is
            // cleared again here.
            Utilities.writeDebugLog(context, "physical information transaction query response ok")
            editor.putBoolean(
                context.getString(R.string.polar_connection_error),
                false
            )
            editor.commit()
            // A malformed body throws here, and the catch counts it as a retry.
            return JSONObject(jsonString)

        } catch (e: Exception) {
            Utilities.writeLog(context, "unknown host error with P physical information transaction request: $e")
            if(prefs.getInt(context.getString(R.string.polar_connection_retry_count),0)>15) {
                editor.putBoolean(
                    context.getString(R.string.polar_connection_error),
                    true
                )
                editor.commit()
            } else {
                editor.putInt(
                    context.getString(R.string.polar_connection_retry_count),
                    prefs.getInt(context.getString(R.string.polar_connection_retry_count),0) + 1
                )
                editor.commit()

            }
            return null
        }
    }

    /**
     * Opens an exercise transaction with the same flow as createPhysicalInformationTransaction,
     * but with a 5000 ms connect timeout. syncTraining reads transaction-id from the JSON it
     * returns.
     */
    private fun createExerciseTransaction(context: Context, accesstoken: String?, userID: String?): JSONObject? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()

        try {
            val url = URL("https://www.polaraccesslink.com/v3/users/$userID/exercise-transactions")
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.setUseCaches(false)
            urlConnection.setConnectTimeout(5000)
            urlConnection.setRequestMethod("POST")
            urlConnection.setRequestProperty("Authorization", "Bearer $accesstoken")
            urlConnection.setRequestProperty("Accept", "application/json")

            // Connect
            urlConnection.connect()

            val br = BufferedReader(InputStreamReader(urlConnection.inputStream))
            val sb = StringBuffer()
            var line: String? = null
            while ({ line = br.readLine(); line }() != null) {
                sb.append(line)
            }
            val jsonString = sb.toString()
            br.close()

            val responseResult: Int = urlConnection.responseCode
            val rateLimitReset = urlConnection.getHeaderField("RateLimit-Reset")
            val rateLimitUsage = urlConnection.getHeaderField("RateLimit-Usage")
            val rateLimitLimit = urlConnection.getHeaderField("RateLimit-Limit")
            Utilities.writeLog(context, "P rate limit reset: $rateLimitReset - usage: $rateLimitUsage - limit: $rateLimitLimit")
            val resultString: String = urlConnection.responseMessage
            when (responseResult) {
                201 -> {
                    Utilities.writeLog(context, "training transaction request result is ok: $resultString")
                    editor.putInt(
                        context.getString(R.string.polar_connection_retry_count),
                        0
                    )
                    editor.putBoolean(
                        context.getString(R.string.polar_connection_error),
                        false
                    )
                    editor.commit()
                }
                204 -> {
                    Utilities.writeLog(context, "training transaction request result: no content")
                    editor.putBoolean(
                        context.getString(R.string.polar_connection_error),
                        false
                    )
                    editor.putInt(
                        context.getString(R.string.polar_connection_retry_count),
                        0
                    )
                    editor.commit()
                    return null
                }
                429 -> {
                    // rate limited: postpone the next sync by 15 minutes
                    val calendar : Calendar = Calendar.getInstance()
                    val nextAllowedTime: Long = calendar.timeInMillis + (15 * 60 * 1000)
                    editor.putLong(
                        context.getString(R.string.polar_next_allowed_sync_time), nextAllowedTime)
                    editor.commit()
                    return null
                }
                else -> {
                    Utilities.writeLog(context, "training transaction request result is wrong")
                    editor.putBoolean(
                        context.getString(R.string.polar_connection_error),
                        true
                    )
                    editor.commit()
                    return null
                }
            }

            Utilities.writeDebugLog(context, "training transaction query response ok")
            editor.putBoolean(
                context.getString(R.string.polar_connection_error),
                false
            )
            editor.commit()
            // Only 201 reaches this parse. 204, 429 and other statuses have already returned null.
            return JSONObject(jsonString)

        } catch (e: Exception) {
            Utilities.writeLog(context, "error with training transaction request: $e")
            if(prefs.getInt(context.getString(R.string.polar_connection_retry_count),0)>15) {
                editor.putBoolean(
                    context.getString(R.string.polar_connection_error),
                    true
                )
                editor.commit()
            } else {
                editor.putInt(
                    context.getString(R.string.polar_connection_retry_count),
                    prefs.getInt(context.getString(R.string.polar_connection_retry_count),0) + 1
                )
                editor.commit()

            }
            return null
        }
    }

    /*
     * Polar AccessLink API calls (exercise summary, FIT file, heart rate and step data)
     * and helpers for the stored token, user id and Polar sync settings.
     */


    private fun parseDate(context: Context, dateString: String): Date? {
        // Both formats read the text as a local time in the device zone.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
            Locale.ENGLISH)
        try {
            // A text of 19 or more characters keeps only its first 19, the yyyy-MM-ddTHH:mm:ss
            // part, so fractions and offsets are dropped.
            if (dateString.length >= 19) {
                return dateFormat.parse(dateString.substring(0, 19))
            } else {
                val dateFormat2 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.ENGLISH)
                // A shorter text is read to the minute from its first 16 characters. A text
                // shorter than 16 throws StringIndexOutOfBoundsException, which is not caught here
                // and goes to the caller.
                return dateFormat2.parse(dateString.substring(0, 16))
            }
        } catch (e: ParseException) {
            Utilities.debugLog(context, "error parsing date string Polar: $dateString - $e")
        }
        return null
    }

    /**
     * GETs the JSON at fitUrl with token as bearer. 200 returns the parsed body; 429 and 204
     * return null after updating the preferences; any other status returns null with the error
     * flag raised.
     */
    private fun fetchExerciseSummary(context: Context, token: String, exerciseId: String, fitUrl: String): JSONObject?
    {
        var resultData = ""
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val prefsEdit = prefs.edit()
        var result: JSONObject?

        try {
            val url = URL(fitUrl)
            val con = url.openConnection() as HttpURLConnection

            con.useCaches = false
            con.connectTimeout = 5000
            con.requestMethod = "GET"
            con.setRequestProperty("Authorization", "Bearer $token")
            con.setRequestProperty("Accept", "application/json")
            con.connect()

            val httpResult = con.responseCode
            // The body is read only for 200, so error statuses do not throw on inputStream.
            if (httpResult == 200) resultData = readBody(con)

            val rateLimitReset = con.getHeaderField("RateLimit-Reset")
            val rateLimitUsage = con.getHeaderField("RateLimit-Usage")
            val rateLimitLimit = con.getHeaderField("RateLimit-Limit")
            Utilities.debugLog(context, "P rate limit reset: $rateLimitReset - usage: $rateLimitUsage - limit: $rateLimitLimit")

            val message = con.responseMessage

            // Unlike the else branch, 429 and 204 leave the result to the final return, which has
            // the same null effect.
            when (httpResult) {
                200 -> {
                    Utilities.debugLog(context, "exercise summary result is ok: $message")
                    // reset retry count
                    prefsEdit.putInt(context.getString(R.string.polar_connection_retry_count), 0)
                    prefsEdit.commit()
                    Utilities.detailedLog(context, "exercise summary response: $resultData")

                    prefsEdit.putBoolean(context.getString(R.string.polar_connection_error), false)
                    prefsEdit.commit()
                    result =  JSONObject(resultData)
                }
                429 -> {
                    val calendar = Calendar.getInstance()
                    val now = calendar.timeInMillis
                    // allow the next sync 15 minutes from now
                    prefsEdit.putLong(context.getString(R.string.polar_next_allowed_sync_time), now + (15 * 60 * 1000))
                    prefsEdit.commit()
                    result = null
                }
                204 -> {
                    Utilities.debugLog(context, "exercise summary result: no content")
                    prefsEdit.putBoolean(context.getString(R.string.polar_connection_error), false)
                    prefsEdit.commit()
                    result =  null
                }
                else -> {
                    Utilities.debugLog(context, "exercise summary result is wrong")
                    prefsEdit.putBoolean(context.getString(R.string.polar_connection_error), true)
                    prefsEdit.commit()
                    // Other statuses return from here at once, without the retry bookkeeping that
                    // exceptions get.
                    return(null)
                }

            }


        } catch (e: Exception) {
            Utilities.debugLog(context, "exception with exercise summary: $e")

            if (prefs.getInt(context.getString(R.string.polar_connection_retry_count), 0) > 15) {
                prefsEdit.putBoolean(context.getString(R.string.polar_connection_error), true)
                prefsEdit.commit()
            } else {
                prefsEdit.putInt(context.getString(R.string.polar_connection_retry_count), prefs.getInt(context.getString(R.string.polar_connection_retry_count), 0) + 1)
                prefsEdit.commit()
            }
            result =  null
        }
        return result
    }


    /**
     * Downloads fitUrl into temp_fit_polar.fit in the cache directory and returns that file on
     * 200. Statuses of 400 or more return null after the error body is logged. Other non-200
     * statuses also return null, even though the bytes were written to disk.
     */
    private fun downloadFitFile(context: Context, token: String?, fitUrl: String): File? {
        var result: File?

        try {
            // The earlier temp file is removed before every download. Sessions that need its data
            // keep their own copy, which importFitActivities makes.
            deleteTempFitFile(context)
            val url = URL(fitUrl)
            val con = url.openConnection() as HttpURLConnection

            con.useCaches = false
            con.connectTimeout = 5000
            con.requestMethod = "GET"
            con.setRequestProperty("Authorization", "Bearer $token")
            con.setRequestProperty("Content-Type", "application/octet-stream")
            con.connect()

            val responseCode = con.responseCode
            // Error statuses are read from errorStream only for logging; no shared preference is
            // changed on this path.
            if (responseCode >= 400) {
                val `is` = con.errorStream
                val isr = InputStreamReader(`is`)
                val reader = BufferedReader(isr)
                val buffer = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    buffer.append(line)
                }
                reader.close()
                isr.close()
                Utilities.detailedLog(context, "error with reading P fit file " + responseCode + " - " + buffer)
                return null
            }
            val `is` = con.inputStream
            // The body is copied in 4096-byte chunks. The finally block closes both streams even
            // when a read or write fails.
            val buffer = ByteArray(4096)
            // getTempFitFile returns null only when creating the File object throws. The !! then
            // throws, and the outer catch returns null.
            val tempFile: File = getTempFitFile(context)!!
            val os = FileOutputStream(tempFile)
            try {
                var bytesRead: Int
                while (`is`.read(buffer).also { bytesRead = it } != -1) {
                    os.write(buffer, 0, bytesRead)
                }
            } finally {
                os.close()
                `is`.close()
            }

            val message = con.responseMessage
            // The status is checked only after the copy, so an unexpected status below 400 still
            // overwrites the temp file before null is returned.
            when (responseCode) {
                200 -> {
                    Utilities.debugLog(context, "P fit file result is ok")
                    result =  tempFile
                }
                else -> {
                    Utilities.debugLog(context, "P fit read result is wrong: $responseCode $message")
                    result =  null
                }
            }


        } catch (e: Exception) {
            Utilities.detailedLog(context, "P fit read exception: ${Utilities.getExceptionDetails(e)}")
            result =  null
        }
        return result
    }

    // fetches the continuous heart rate data of the day of startTime
    private fun fetchHeartRate(context: Context, token: String, startTime: Long): JSONObject? {
        // Returns the day's JSON on 200. 404 and other statuses of 400 or more return null without
        // touching preferences. Among the remaining statuses, 204 clears the error flag and any
        // other one raises it.
        val resultData: String
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val prefsEdit = prefs.edit()
        var result: JSONObject?

        try {
            // api needs date in format "yyyy-MM-dd"
            val formatter: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            // The date is formatted in the device time zone, so startTime selects a local calendar
            // day.
            val date: String = formatter.format(startTime)

            val url =
                URL("https://www.polaraccesslink.com/v3/users/continuous-heart-rate/$date")

            val con = url.openConnection() as HttpURLConnection

            con.useCaches = false
            con.connectTimeout = 5000
            con.requestMethod = "GET"
            con.setRequestProperty("Authorization", "Bearer $token")
            con.setRequestProperty("Accept", "application/json")
            con.connect()
            val httpResult = con.responseCode

            // 404 means there is no heart rate for that date and is only logged at debug level.
            if (httpResult == 404) {
                Utilities.debugLog(
                    context,
                    "P hr request (404): no data for $date"
                )
                return null
            } else if (httpResult >= 400) {
                val er = con.errorStream
                val isr = InputStreamReader(er)
                val reader = BufferedReader(isr)
                val buffer = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    buffer.append(line)
                }
                reader.close()
                isr.close()
                // The error body is logged. Neither the retry counter nor the error flag changes.
                Utilities.debugLog(context, "httpresult error for P hr request: $buffer")
                return null
            }

            // Only statuses below 400 other than 200 reach this block. Each of them returns null
            // after the matching preference update.
            if (httpResult != 200) {
                when (httpResult) {
                    429 -> {
                        val calendar = Calendar.getInstance()
                        val now = calendar.timeInMillis
                        // allow the next sync 15 minutes from now
                        prefsEdit.putLong(context.getString(R.string.polar_next_allowed_sync_time), now + (15 * 60 * 1000))
                        prefsEdit.commit()
                    }
                    204 -> {
                        Utilities.debugLog(context, "hr data request result: no content")
                        prefsEdit.putBoolean(context.getString(R.string.polar_connection_error), false)
                        prefsEdit.commit()
                    }
                    else -> {
                        Utilities.debugLog(context, "hr data request result is wrong")
                        prefsEdit.putBoolean(context.getString(R.string.polar_connection_error), true)
                        prefsEdit.commit()
                    }
                }
                return null
            }

            // Only a 200 reaches this read, so inputStream cannot throw here because of an error
            // status.
            val reader = BufferedReader(InputStreamReader(con.inputStream))
            val stringBuilder = StringBuffer()
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                stringBuilder.append(line)
            }
            resultData = stringBuilder.toString()
            reader.close()

            val rateLimitReset = con.getHeaderField("RateLimit-Reset")
            val rateLimitUsage = con.getHeaderField("RateLimit-Usage")
            val rateLimitLimit = con.getHeaderField("RateLimit-Limit")
            Utilities.debugLog(context, "P rate limit reset: $rateLimitReset - usage: $rateLimitUsage - limit: $rateLimitLimit")

            con.responseMessage

            Utilities.detailedLog(context, "hr data request result is ok: $resultData")
            // reset retry count
            prefsEdit.putInt(context.getString(R.string.polar_connection_retry_count), 0)
            prefsEdit.commit()
            Utilities.detailedLog(context, "hr data response ok")
            prefsEdit.putBoolean(context.getString(R.string.polar_connection_error), false)
            prefsEdit.commit()
            // A malformed body throws here, and the catch counts a retry and returns null.
            result =  JSONObject(resultData)


        } catch (e: Exception) {
            Utilities.debugLog(context, "exception with hr data: $e")

            if (prefs.getInt(context.getString(R.string.polar_connection_retry_count), 0) > 15) {
                prefsEdit.putBoolean(context.getString(R.string.polar_connection_error), true)
                prefsEdit.commit()
            } else {
                prefsEdit.putInt(context.getString(R.string.polar_connection_retry_count), prefs.getInt(context.getString(R.string.polar_connection_retry_count), 0) + 1)
                prefsEdit.commit()
            }
            result =  null
        }
        return result
    }

    /**
     * Calls fetchStepDataForDay for each local day from the start of startTime's day to the end of
     * endTime's day and merges the results. It returns the step records, the per-record distances,
     * and in zeroStarts one whole-day distance measurement per day.
     */
    fun fetchStepData(context: Context, startTime: Long, endTime: Long): Triple<ArrayList<StepRecord>, ArrayList<SourcedMeasurement2>, ArrayList<SourcedMeasurement2>> {
            // step data for every day separately
            val stepValues = ArrayList<StepRecord>()
            val stepTimes = ArrayList<SourcedMeasurement2>()
            val zeroStarts = ArrayList<SourcedMeasurement2>()

            // Each day is a separate request, so a range of n days costs n AccessLink calls toward
            // the rate limit.
            var day = Utilities.getStartOfDay(startTime)
            val lastDay = Utilities.getEndOfDay(endTime)
            while (day < lastDay) {
                val data = fetchStepDataForDay(context, day)
                // A day without step records is skipped completely, including its whole-day
                // measurement, even when one was returned.
                if (data.first.isEmpty()) {
                    Utilities.debugLog(context, "no Polar step data for day: " + dateFormat.format(day))
                } else {
                    // add data to correct lists
                    stepValues += data.first
                    stepTimes += data.second
                    // The third value is null only after request errors. let keeps those days out
                    // of zeroStarts.
                    data.third?.let { zeroStarts.add(it) }
                }
                day = Utilities.getNextDay(day)
            }
            return Triple(stepValues, stepTimes, zeroStarts)



    }

    /**
     * Reads the token from the secure preferences. It never returns null, because a missing entry
     * gives the default value.
     */
    fun getToken(context: Context): String {
        val defaultValue = ""
        val sharedPref = Utilities.getSecurePreferences(context)
        return  sharedPref.getString(context.getString(R.string.polar_token), defaultValue)?: defaultValue
    }

    /**
     * Reads the user id from the default preferences, where requestPolarToken stores it. A missing
     * entry gives the default value instead of null.
     */
    fun getUserId(context: Context): String {
        val defaultValue = ""
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        return  sharedPref.getString(context.getString(R.string.polar_user_id), defaultValue)?: defaultValue
    }

    /**
     * True when at least one data type has its sync switch on and polar in its direction
     * preference.
     */
    fun hasPolarSyncEnabled(context: Context): Boolean {

        // check if sync with Polar is enabled for any data type
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)

        val syncStepsEnabled = prefs.getBoolean(context.getString(R.string.sync_steps_phone), false)
        val syncExerciseEnabled = prefs.getBoolean(context.getString(R.string.sync_exercise), false)
        val syncWeightEnabled = prefs.getBoolean(context.getString(R.string.sync_weight), false)
        val syncHeartRateEnabled = prefs.getBoolean(context.getString(R.string.sync_hr), false)
        val syncSleepEnabled = prefs.getBoolean(context.getString(R.string.sync_sleep), false)

        // && binds more tightly than ||, so each switch is paired only with its own direction.
        // Example: steps on with polar in steps_sync_direction is enough on its own.
        return (syncStepsEnabled && SyncSettings.hasSyncDirection(context, "steps_sync_direction", "polar") || syncExerciseEnabled && SyncSettings.hasSyncDirection(context, "activities_sync_direction", "polar") ||
                syncWeightEnabled && SyncSettings.hasSyncDirection(context, "weight_sync_direction", "polar") ||
                syncHeartRateEnabled && SyncSettings.hasSyncDirection(context, "heart_rate_sync_direction", "polar") || syncSleepEnabled && SyncSettings.hasSyncDirection(context, "sleep_sync_direction", "polar"))
    }

    /**
     * Starts a ContextTaskThread built from the context and the code and returns without waiting
     * for it.
     */
    fun requestTokenAsync(context: Context, code: String) {
        val contextTaskThread: Thread = ContextTaskThread(context, code)
        // Installing the handler before start() ensures that a throwable thrown on the new thread
        // is logged through onUncaughtException.
        contextTaskThread.setUncaughtExceptionHandler() {
                thread, e -> onUncaughtException(context, thread, e)
        }
        contextTaskThread.start()
    }


    // Uploads one Polar activity to each of the services the user has enabled.
    private val dateTimeFormat: DateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, Locale.ENGLISH)

    /**
     * Uploads one session to each destination whose flag is set, in a fixed order, unless
     * Utilities.isActivityExcluded rejects it first. There is no catch, so an exception from any
     * destination ends the remaining uploads and reaches the caller.
     */
    suspend fun uploadActivity(
        context: Context,
        activityData: SessionSummary,
        store: HealthDataStore?,
        dayRecordConnectAppId: String?,
        dayRecordConnectToken: String?,
        appLinkId: String?,
        suuntoEmail: String?,
        smashrunClientId: String?,
        coros_app_id: String?,
        upToSamsungHealthAlways: Boolean,
        upToGoogleFitAlways: Boolean,
        upToDayRecordAlways: Boolean,
        upToAppLFlowAlways: Boolean,
        upToSuuntoAlways: Boolean,
        upToSmashrunAlways: Boolean,
        upToCorosAlways: Boolean,
        upToRunalyzeAlways: Boolean,
        upToUnderArmourAlways: Boolean,
        upToHealthConnectAlways: Boolean,
        upToIntervalsIcuAlways: Boolean,
        upToSelfloopsAlways: Boolean,
        upToCoachWattsAlways: Boolean,
        upToTrainItAllAlways: Boolean,
        upToSurvonAlways: Boolean,
        upToDriveAlways: Boolean,
        upToHuaweiDriveAlways: Boolean
    ) {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        // A null and an empty locationData both count as having no location data for the exclusion
        // check.
        val hasLocationData: Boolean = !activityData.locationData.isNullOrEmpty()

        // An excluded activity is only logged, and no destination is written.
        if (Utilities.isActivityExcluded(context,
                activityData.sport,
                activityData.subSport,
                activityData.activeTime,
                activityData.distance,
                hasLocationData)) {
            Utilities.logSync(context,"P activity not synced, sport: " + activityData.sport)
            return
        }

        if (upToSamsungHealthAlways) {
            // Samsung Health receives the FIT profile code of sport and subsport as its subtype.
            var samsungHealthSubType = FitExporter.getFitProfileCode(activityData.sport,
                activityData.subSport)
            SamsungHealthSync.syncActivityWithDefaults(context,store,activityData.sport.name,
                null,samsungHealthSubType,
                activityData.startTime,activityData.endTime,
                activityData.activeTime,activityData.lapCount,
                activityData.calories,activityData.distance,activityData.avgPower,activityData.maxPower,
                activityData.avgHeartRate.toFloat(),activityData.maxHeartRate.toFloat(),
                activityData.avgSpeed,activityData.maxSpeed,
                activityData.liveData,activityData.locationData,
                null,true)
        }

        if ((upToGoogleFitAlways)) {
            // Distance already stored in Google Fit for the activity's time range is deleted
            // before the session is inserted.
            GoogleFitSync.deleteDistanceFromGoogleFit(context,activityData.startTime,activityData.endTime)
            var googleFitSubType= FitExporter.getFitProfileName(activityData.sport, activityData.subSport)
            // The subtype for Google Fit is the FIT profile name, and lapIndex is passed along.
            // For Polar imports, lapIndex holds the value from toStretchingCode.
            GoogleFitSync.insertActivitySession(context,googleFitSubType,
                activityData.lapIndex,
                activityData.startTime, activityData.endTime, activityData.activeTime,
                0,
                activityData.fitFile, activityData.distance,
                activityData.avgHeartRate, activityData.maxHeartRate,
                activityData.avgSpeed, activityData.maxSpeed,
                activityData.liveData, activityData.locationData)
        }

        if (upToDayRecordAlways){
            val atHealthSubType = FitExporter.getActivityTypeId(activityData.sport, activityData.subSport)
            // The !! on both ids throws when either is null. That ends this call before the
            // remaining destinations are reached.
            DayRecordStore.insertActivity(context, dayRecordConnectAppId!!, dayRecordConnectToken!!,
                activityData.startTime,activityData.endTime,
                activityData.activeTime,
                activityData.lapCount,activityData.fitFile,activityData.distance,atHealthSubType)

        }

        // This destination needs appLinkId as well as its flag. The pref_strava_with_gps_key
        // preference, true by default, chooses between a plain upload and one that includes
        // location data.
        if (upToAppLFlowAlways && appLinkId != null) {
            val withGps = sp.getBoolean(context.getString(R.string.pref_strava_with_gps_key), true)
            Utilities.logDebug(context, "sync with gps to Strava: "+withGps)
            if (!withGps) {
                // upload without gps data
                AppLinkHelper.uploadActivity(context, activityData)
            }
            else {
                // upload with gps data to Strava
                val hasGpxData: Boolean = (activityData.locationData?.size ?: 0) > 0
                // With distance calculation on, the gpx file is uploaded, and hasGpxData tells the
                // helper whether location points exist.
                val distance_calculation_strava = sp.getBoolean(context.getString(R.string.pref_strava_distance_calculation_key), false)
                if (distance_calculation_strava) {
                    // upload gpx file to Strava
                    val uploadId: String? = AppLinkHelper.uploadFitFile(context, appLinkId, activityData.gpxFile, activityData.sport, activityData.subSport,
                        "", null, null, activityData.startTime,hasGpxData, true)
                    // An upload id of 429 is treated as a failure, just like null. Any other id is
                    // queued through addPendingUpload together with the start time and the current
                    // time.
                    if ((uploadId != null) && (uploadId != "429")){
                        val filterArgs = arrayOf(uploadId, activityData.startTime.toString(), System.currentTimeMillis().toString())
                        AppLinkHelper.addPendingUpload(context, filterArgs)
                    }
                    else {
                        Utilities.logDebug(context, "error when uploading from P to Strava")
                    }
                }
                else {
                    // upload activity data to Strava
                    var uploadId = AppLinkHelper.uploadActivity(context, appLinkId, activityData.sport, activityData.subSport,
                        "", null, null, null,
                        true, activityData.startTime, activityData.endTime,
                        activityData.lapCount, 0, activityData.activeTime, 0,
                        activityData.avgHeartRate, activityData.maxHeartRate,
                        activityData.fitFile, activityData.distance,
                        activityData.avgSpeed,activityData.maxSpeed, 0f, 0f, 0f,
                        activityData.liveData,activityData.locationData)
                    // This uploadActivity overload reports failure with 0, and that failure is
                    // only logged.
                    if (uploadId == 0L) {
                        Utilities.logDebug(context, "error when uploading from P to Strava")
                    }
                }
            }
        }

        // Needs suuntoEmail and a gpxFile, although the file actually uploaded is a new FIT file
        // built from the session.
        if ((upToSuuntoAlways) && (suuntoEmail != null) &&
            (activityData.gpxFile != null)) {
            var uploadId: String?
            val gfi = FitExporter.createFitFromActivity(context,activityData, "activity-" + System.currentTimeMillis())
            uploadId = SettingsNavigator.uploadActivityFile(context, suuntoEmail, gfi!!)
            if (uploadId != null) {
                val dbInstance = HSDatabase.getInstance(context)
                val dbSuunto = dbInstance.suuntoUploadDao()
                // A returned upload id is stored with the start time as a SuuntoUploadRegistration
                // row in the app database.
                dbSuunto.insert(SuuntoUploadRegistration(uploadId, activityData.startTime))
            }
        }

        // Only RUNNING sessions go to SmashrunClient; other sports are skipped even when the flag
        // is set.
        if ((upToSmashrunAlways) && (activityData.sport == Sport.RUNNING) && (smashrunClientId != null)) {
            // upload fit file to Smashrun
            var stravaId = SmashrunClient.uploadFitFile(context,smashrunClientId,activityData.gpxFile,
                activityData.sport, activityData.subSport)
            Utilities.logSync(context, "upload fit from c to smashrun: " + stravaId)
        }

        // upload to COROS if enabled
        if ((upToCorosAlways) && (coros_app_id != null)) {
            // coros_app_id only has to be non-null; it is not passed to the upload.
            CorosSync.uploadActivity(context, activityData)
        }

        // upload to Runalyze if enabled
        if ((upToRunalyzeAlways)) {
            // Without a token the upload is skipped and only logged.
            val runalyzeAccessToken: String? = RunalyzeSync.getToken(context)
            if (runalyzeAccessToken != null) {
                // upload fit file to Runalyze
                var runalyzeId = RunalyzeSync.uploadFitFile(context,runalyzeAccessToken,activityData.gpxFile,
                    activityData.sport, activityData.subSport)
                Utilities.logSync(context, "upload fit from c to runalyze: " + runalyzeId)
            }
            else{
                Utilities.logDebug(context, "sync to R without token error")
            }
        }

        // upload to UnderArmour if enabled
        if ((upToUnderArmourAlways)) {
            SportSyncer.uploadWorkout(context,activityData)
        }

        // upload to Health Connect if enabled
        if ((upToHealthConnectAlways)) {
            // Health Connect receives the session as a one-element list of workouts.
            val healthConnectClient = HealthConnectClient.getOrCreate(context)
            val healthConnectWriter = HealthConnectWriter(context)
            healthConnectWriter.writeWorkouts(healthConnectClient, listOf(activityData))
        }

        // sync to Intervals.icu if enabled
        if ((upToIntervalsIcuAlways)) {
            IntervalsIcuSync.syncActivity(context, activityData)
        }

        // upload to Self-loops if enabled
        if ((upToSelfloopsAlways)) {
            SelfloopsSync.uploadActivityRecord(context, activityData)
        }

        // sync to COACHWATTS if enabled
        if ((upToCoachWattsAlways)) {
            CoachWattsSync.syncActivity(context, activityData)
        }

        // sync to TrainItAll if enabled
        if ((upToTrainItAllAlways)) {
            ActivityWriter.syncActivity(context, activityData)
        }

        if ((upToSurvonAlways)) {
            SurvonSync.syncActivity(context, activityData, "polar", false)
        }

        // export activity to Drive if enabled
        if ((upToDriveAlways)) {
            DriveExportHelper().exportActivityData(context, activityData)
        }
        // export activity to Huawei Drive if enabled
        if ((upToHuaweiDriveAlways)) {
            GoogleFitReader.syncActivityData(context, activityData)
        }
    }



    /**
     * Walks the local days from startTime to endTime, fetches each day's continuous heart rate and
     * writes it to the enabled destinations. It returns the latest sample time written, or 0 when
     * no new sample was seen.
     */
    suspend fun syncHeartRate(context: Context,
                              healthDataStore: HealthDataStore?,
                              healthConnectClient: HealthConnectClient?,
                              writeToSamsungHealth: Boolean,
                              writeToGoogleFit: Boolean,
                              writeToHealthConnect: Boolean,
                              writeToSurvon: Boolean,
                              startTime: Long,
                              endTime: Long,
                              updateExistingSurvon: Boolean): Long {

        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        // last_time_p_hr_synced marks what earlier runs have written, and samples at or before it
        // count as already synced. This method reads the value but does not store a new one.
        val lastSyncedTime = sp.getLong(context.getString(R.string.last_time_p_hr_synced), 0L)
        val polarPref = Utilities.getSecurePreferences(context)
        // The token comes from the secure preferences. A missing token is sent as an empty bearer
        // value.
        val polarToken = polarPref.getString(context.getString(R.string.polar_token), null)
        var latestHrEncountered: Long = 0L

        var startCalHr = Utilities.startOfDay(startTime)
        val endCalHr = Utilities.endOfDay(endTime)
        Utilities.log(context, "sync P hr from: ${Instant.ofEpochMilli(startCalHr)} to: ${Instant.ofEpochMilli(endCalHr)}")
        while (startCalHr < endCalHr) {

            // Get heart rate data
            val hrDay = fetchHeartRate(context, polarToken ?: "", startCalHr)
            if ((hrDay != null) && (hrDay.has("heart_rate_samples"))) {

                // earliestHrEncountered starts at the current time. Without new samples it stays
                // above any lastSyncedTime in the past, so no delete happens for that day.
                var earliestHrEncountered: Long = System.currentTimeMillis()
                val hrDateStr = hrDay.getString("date")
                val hrDataList: ArrayList<HeartRateData> = ArrayList()
                val hrSamplesList = ArrayList<HeartRateData>()
                var latestHrOfDay: Long = 0L

                // iterate over samples to write them to caches/health connect
                val samples = hrDay.getJSONArray("heart_rate_samples")
                for (index in 0 until samples.length()) {
                    val sample = samples.getJSONObject(index)
                    val num = sample.getInt("heart_rate")
                    // Each sample time is joined to the day's date as dateTtime and parsed by
                    // parseDate in the device zone. Samples that fail to parse are dropped.
                    val timeStamp = parseDate(context, "${hrDateStr}T${sample.getString("sample_time")}")?.time

                    if (timeStamp != null) {
                        // Example with lastSyncedTime 08:00 and updateExistingSurvon false:
                        // samples at 07:58, 08:00 and 08:02 all go into hrSamplesList, but only
                        // 08:02 goes into hrDataList and the trackers. With updateExistingSurvon
                        // true, all three go to both lists and the earliest becomes 07:58.
                        val hrData = HeartRateData(timeStamp, num)
                        // samples synced previously only go to the list destined for Survon
                        if (!updateExistingSurvon && timeStamp <= lastSyncedTime) {
                            hrSamplesList.add(hrData)
                        } else {
                            hrDataList.add(hrData)
                            // unconditionally add hr to list destined for Survon
                            hrSamplesList.add(hrData)

                            if (latestHrEncountered < timeStamp)
                                latestHrEncountered = timeStamp
                            if (earliestHrEncountered > timeStamp)
                                earliestHrEncountered = timeStamp
                            if (latestHrOfDay < timeStamp)
                                latestHrOfDay = timeStamp
                        }
                    }
                }
                // The end is set one second past the day's last new sample so the delete range
                // includes that sample. With no new samples it is just 1000.
                val tempEndTime = latestHrOfDay + (1000L * 1) // add one second to latest time

                // save samples in database for Samsung Health
                healthDataStore?.let { hds ->
                    if (writeToSamsungHealth) {
                        // first remove data from earliest HR to be written up to the latest one
                        if (earliestHrEncountered < lastSyncedTime) {
                            // A delete happens only when a new sample lies before lastSyncedTime.
                            // With updateExistingSurvon false that cannot happen, because such
                            // samples never reach the trackers.
                            SamsungHealthSync.deleteHeartRate(context, hds, earliestHrEncountered, tempEndTime)
                        }

                        // write heart rate data downsampled to one sample per minute
                        SamsungHealthSync.insertHeartRates(context, hds,
                            HeartRateData.getHrDataList(hrDataList, 1000 * 60L))
                    }
                }

                // Write heart rate samples for Google Fit
                if (writeToGoogleFit) {
                    if (earliestHrEncountered < lastSyncedTime) {
                        GoogleFitSync.deleteHeartRate(context, earliestHrEncountered, tempEndTime)
                    }
                    // Google Fit gets the full-rate new samples, while Samsung Health gets the
                    // downsampled ones.
                    GoogleFitSync.writeHeartRate(context, hrDataList)
                }

                // save samples for SURVON
                if (writeToSurvon) {
                    // Survon gets the day's unfiltered samples, so it can update old ones when
                    // updateExistingSurvon is set.
                    SurvonSync.syncHeartRateInterval(context, startCalHr, hrSamplesList, "polar",
                        updateExistingSurvon)
                }

                // write HR samples for Health Connect
                if (writeToHealthConnect && healthConnectClient != null) {
                    val writer = HealthConnectWriter(context)
                    // Health Connect gets only the new samples, with updateExistingSurvon as the
                    // flag passed last.
                    writer.writeHeartRate(healthConnectClient, hrDataList,
                        null, updateExistingSurvon)
                }
            }
            startCalHr = Utilities.nextDay(startCalHr)
            Utilities.log(context, "next P hr start from: ${Instant.ofEpochMilli(startCalHr)}")
        }

        // The result is the maximum over all visited days, not just the last one.
        return latestHrEncountered
    }

    /**
     * Walks the local days from startTime's day to endTime's day, both included. For each day it
     * fetches the sleep record and writes the session, its stages and, optionally, sleep heart
     * rate to the enabled destinations. It returns the latest session end of the last day that had
     * sessions, or 0.
     */
    @Throws(FileNotFoundException::class)
    suspend fun syncSleep(context: Context,
                          accountUser: String?,
                          accountToken: String?,
                          stageSyncKey: String?,
                          healthDataStore: HealthDataStore?,
                          writeToSamsungHealth: Boolean,
                          writeToGoogleFit: Boolean,
                          writeToAccountSync: Boolean,
                          writeToStageSync: Boolean,
                          writeToHealthConnect: Boolean,
                          writeToDriveCsv: Boolean,
                          writeToTabularCsv: Boolean,
                          startTime: Long,
                          endTime: Long,
                          includeSleepHeartRate: Boolean,
                          overwriteExisting: Boolean
    ): Long {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val polarPref = Utilities.getSecurePreferences(context)

        // migrate the Polar token to the encrypted preferences if not yet done
        if (!(sp.getBoolean(context.getString(R.string.encrypted_polar), false)))
            migrateTokenToEncryptedPrefs(context)

        // The token is read after the migration above, so a token that is still in plain
        // preferences is found.
        val polarToken = polarPref.getString(context.getString(R.string.polar_token), null)

        // Test if sleep data can be written to Intervals ICU
        val writeToIntervalsICU = SyncSettings.hasSyncDirection(context,
            "sleep_sync_direction", "intervals_icu")
        // Test if sleep data can be written to SURVON
        val writeToSurvon = SyncSettings.hasSyncDirection(context,
            "sleep_sync_direction", "SURVONMD")

        var sleepForDate = Utilities.startOfDay(startTime)
        // Both ends are day starts and the loop compares them with <=, so the day of endTime is
        // part of the walk.
        val requestEndTime = Utilities.startOfDay(endTime)
        var latestSleepEnd = 0L

        while (sleepForDate <= requestEndTime) {
            // get sleep session(s) for sleepForDate from web api
            val sleepData = fetchSleepData(context, polarToken ?: "", sleepForDate)

            if (sleepData != null) {
                // parseSleepPeriod yields at most one session, and Utilities.isSleepOnSyncDay may
                // still drop it.
                val finalSleepSessionsArrayList = parseSleepPeriod(context, sleepData)
                    .filterTo(ArrayList<SleepSession>()) {
                        Utilities.isSleepOnSyncDay(context, it.startTime, it.endTime)
                    }

                if (finalSleepSessionsArrayList.isEmpty()) {
                    Utilities.log(context, "P no sleep period found")
                    // A day with no matching session is skipped, and the sync goes on with the
                    // next day.
                    sleepForDate = Utilities.nextDay(sleepForDate)
                    continue
                }
                Utilities.log(context, "P sleep periods found #${finalSleepSessionsArrayList.size}")
                // This value is overwritten for each day, so it ends as the latest end on the last
                // day that had sessions.
                latestSleepEnd = finalSleepSessionsArrayList.maxOf { it.endTime }

                var sleepHeartRateList: ArrayList<HeartRateData>? = null
                // These four destinations write per session, and only for sessions that start
                // inside the requested range. The destinations after this loop take every session
                // of the day.
                if (writeToSamsungHealth || writeToGoogleFit || writeToStageSync || writeToAccountSync) {
                    for (session in finalSleepSessionsArrayList) {
                        val sleepStartTime = session.startTime
                        val sleepEndTime = session.endTime
                        // only sessions starting within the requested period are written
                        if (startTime <= sleepStartTime && sleepStartTime < endTime) {
                            // startTime is inclusive and endTime exclusive. A session starting
                            // exactly at endTime is skipped here but still reaches the later
                            // destinations.
                            val sleepStages = parseSleepStages(context, sleepData, sleepStartTime, sleepEndTime)
                            Utilities.logDebug(context,
                                "P sleep period (utc): ${Instant.ofEpochMilli(sleepStartTime)} - " +
                                        "${Instant.ofEpochMilli(sleepEndTime)} with stages #${sleepStages.size}")
                            // Without includeSleepHeartRate the list stays null, and null is what
                            // the Samsung Health and Google Fit heart-rate writers receive.
                            if (includeSleepHeartRate) {
                                sleepHeartRateList = parseHeartRateSamples(context, sleepData,
                                    sleepStartTime, sleepEndTime)
                            }

                            // write sleep samples for Samsung Health
                            if ((healthDataStore != null) && writeToSamsungHealth) {
                                // remove existing sleep with a margin of ten minutes around the session
                                if (overwriteExisting) {
                                    // The 600000 ms margin reaches ten minutes beyond each end of
                                    // the session.
                                    SamsungHealthSync.deleteSleepForPeriod(context, healthDataStore,
                                        sleepStartTime - 600000L, sleepEndTime + 600000L)
                                }
                                // The whole session list of the day is passed. Since it holds at
                                // most one session, that is the session of this iteration.
                                SamsungHealthSync.syncSleepPeriodsWithStages(context, finalSleepSessionsArrayList,
                                    sleepStages, healthDataStore, true)
                                SamsungHealthSync.insertSamples(context, sleepHeartRateList,
                                    healthDataStore, true)
                            }

                            // write sleep samples for Google Fit
                            if (writeToGoogleFit) {
                                if (overwriteExisting) {
                                    GoogleFitSync.deleteSleep(context,
                                        sleepStartTime - 600000L, sleepEndTime + 600000L)
                                }
                                GoogleFitSync.writeSleep(context, finalSleepSessionsArrayList, sleepStages, true)
                                GoogleFitSync.writeSleepHeartRate(context, sleepHeartRateList, true)
                            }

                            if (writeToAccountSync) {
                                // The !! on account user and token throws when either is null. The
                                // exception leaves syncSleep, because it has no catch.
                                DayRecordStore.storeSleepRecords(context, accountUser!!, accountToken!!,
                                    finalSleepSessionsArrayList, true, false, null)
                            }

                            if (writeToStageSync && stageSyncKey != null) {
                                RunalyzeSync.syncSleepStages(context, stageSyncKey,
                                    finalSleepSessionsArrayList, sleepStages)
                            }
                        }
                    }
                }

                // Each session gets its stages, including sessions outside the requested
                // period, before the remaining destinations are written.
                for (session in finalSleepSessionsArrayList) {
                    // Every parsed stage of the record is passed to stagesWithin, and the result
                    // is stored on the session for the destinations below.
                    session.sleepStages = session.stagesWithin(context,
                        parseSleepStages(context, sleepData, session.startTime, session.endTime))
                }

                // write sleep samples for Health Connect
                if (writeToHealthConnect) {
                    val client = HealthConnectClient.getOrCreate(context)
                    val writer = HealthConnectWriter(context)
                    // Health Connect writes all of the day's sessions, with overwriteExisting
                    // deciding whether existing data is replaced.
                    writer.writeSleep(client, finalSleepSessionsArrayList, null, overwriteExisting)
                }

                // add sleep session(s) to the post sleeps request
                if (writeToIntervalsICU) {
                    IntervalsIcuSync.syncSleep(context, finalSleepSessionsArrayList)
                }

                if (SyncSettings.hasSyncDirection(context, "sleep_sync_direction", "Selfloops")) {
                    SelfloopsSync.uploadSleepPeriods(context, finalSleepSessionsArrayList)
                }

                if (SyncSettings.hasSyncDirection(context, "sleep_sync_direction", "CoachWatts")) {
                    CoachWattsSync.syncSleep(context, finalSleepSessionsArrayList)
                }

                if (SyncSettings.hasSyncDirection(context, "sleep_sync_direction", "TrainItAll")) {
                    ActivityWriter.syncSleepPeriods(context, finalSleepSessionsArrayList)
                }

                // for SURVON: save sleep sessions
                if (writeToSurvon) {
                    // Survon receives all of the day's sessions with polar as the source.
                    SurvonSync.syncSleepPeriodList(
                        context, finalSleepSessionsArrayList, "polar",
                        overwriteExisting
                    )
                }

                if (writeToDriveCsv || writeToTabularCsv) {
                    // minOf cannot fail here, because an empty list has already been skipped above.
                    val minSleepStartTime = finalSleepSessionsArrayList.minOf { it.startTime }
                    if (writeToDriveCsv) {
                        DriveExportHelper().exportSleepData(
                            context, minSleepStartTime,
                            finalSleepSessionsArrayList, "polar"
                        )
                    }
                    if (writeToTabularCsv) {
                        HealthCsvExporter().exportSleep(
                            context, minSleepStartTime,
                            finalSleepSessionsArrayList, "polar"
                        )
                    }
                }
            }
            sleepForDate = Utilities.nextDay(sleepForDate)
        }
        return latestSleepEnd
    }

    // This file shows part of the PolarSync object: the Polar step and training sync routines,
    // and the check that tells whether Polar is connected.
    // Used here, declared in other parts:
    //   fun fetchStepData(context: Context, startTime: Long, endTime: Long)
    //   private fun fetchExerciseTransaction(context: Context, accessToken: String?, userId: String?, transactionId: Long)
    //   private fun commitExerciseTransaction(context: Context, accessToken: String?, userId: String?, transactionId: Long): Boolean
    //   private fun migrateTokenToEncryptedPrefs(context: Context)
    //   private fun createExerciseTransaction(context: Context, accessToken: String?, userId: String?)
    //   private suspend fun syncExercises(...): Boolean
    /**
     * Syncs step data from Polar to various health platforms
     */
    suspend fun syncSteps (context : Context,
                           startTime : Long,
                           endTime : Long,
                           accountId : String?,
                           accountToken : String?,
                           syncGoogleFit : Boolean,
                           syncSchrittmeister: Boolean,
                           syncNutrition : Boolean,
                           syncHealthConnect : Boolean,
                           syncIntervalsICU : Boolean,
                           forceSync : Boolean) :Boolean {

        // last_time_steps_from_polar is the end time of the newest record written by an earlier
        // run. Below, it decides whether this run has anything new.
        val prefs : SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Initialize lastTimeStepsFromPolar
        val lastTimeStepsFromPolar = prefs.getLong(context.getString(R.string.last_time_steps_from_polar), 0)

        val polarSleepData = fetchStepData(context, startTime, endTime)
        // now iterate through polarStepList
        // first sort
        var nsteps = 0
        // polarSleepData holds the step triple from fetchStepData, and its first list holds the
        // step records.
        val sleepDataList = polarSleepData.first

        if (sleepDataList.size > 1)
            // The sort matters because the last kept record below supplies the new sync mark.
            sleepDataList.sortWith(compareBy { it.timestamp })

        val stepsList = ArrayList<StepRecord>()

        for (steps in sleepDataList) {
            // Records must start on or after the start of startTime's day and end by endTime.
            // Records outside that window are left out of Health Connect and Google Fit but still
            // count in the daily totals below.
            if (steps.timestamp >= Utilities.getStartOfDay(startTime) && steps.endTime <= endTime) {
                stepsList.add(steps)
            }
        }

        for (steps in stepsList) {
            nsteps += steps.steps
        }

        // After sorting, the last kept record has the latest start, and its end becomes the
        // candidate for the new mark.
        val lastItem = stepsList.lastOrNull()

        val lastSyncEndTime =
                if (lastItem != null)
                    lastItem.endTime
                else
                    0L

        // Without forceSync, nothing is written unless the newest kept record ends after the
        // stored mark. With no kept records the end time is 0, so the method returns false.
        if (!forceSync && (lastSyncEndTime <= lastTimeStepsFromPolar)) {
            Utilities.writeLog(context, "no new Polar step data, last time synced " + dateFormat.format(lastTimeStepsFromPolar))
            return false
        }
        else {
            Utilities.writeLog(context, "Polar step data sync with #" + stepsList.size + " records, last sync end time: " + dateFormat.format(lastSyncEndTime))

            // and also per day for other purposes then Health Connect and Google Fit
            val allItems = sleepDataList
            // The daily pass uses the unfiltered, sorted list, so its sums include records that
            // end after endTime but still within their own day.
            if (allItems.isNotEmpty()) {
                var startTimeDay = Utilities.getStartOfDay(startTime)
                var endTimeDay = Utilities.getEndOfDay(startTime)

                // Runs one pass per local day, from startTime's day while the day start is before
                // endTime. Each pass sums only the records that lie completely inside that day.
                while (startTimeDay < endTime) {
                    val stepsListDay = ArrayList<StepRecord>()

                    for (steps in allItems) {
                        // A record that crosses midnight fits inside neither day and is counted on
                        // neither.
                        if (steps.timestamp >= startTimeDay && steps.endTime <= endTimeDay) {
                            stepsListDay.add(steps)
                        }
                    }

                    var nstepsDay = 0
                    for (steps in stepsListDay) {
                        nstepsDay += steps.steps
                    }

                    if (syncIntervalsICU) {
                        IntervalsIcuSync.uploadSteps(context, nstepsDay, startTimeDay)
                    }

                    if (syncNutrition && accountToken != null && accountId != null) {
                        // The day's total goes to NutritionStore only when both account values are
                        // present.
                        DayRecordStore.NutritionStore.addDailySteps(context, accountId, accountToken, nstepsDay, nstepsDay, 0, startTimeDay, 0)
                    }

                    if (SyncSettings.isSyncEnabled(context, "steps_sync_direction", "Selfloops")) {
                        SelfloopsSync.uploadStepsAndCalories(context, startTimeDay, nstepsDay)
                    }

                    if (SyncSettings.isSyncEnabled(context, "steps_sync_direction", "TrainItAll")) {
                        ActivityWriter.syncSteps(context, startTimeDay, nstepsDay)
                    }

                    if (SyncSettings.isSyncEnabled(context, "steps_sync_direction", "SURVONMD")) {
                        SurvonSync.syncSteps(context, startTimeDay, nstepsDay, "polar")
                        // When the Survon steps direction is set, the whole-day distance
                        // measurements of all fetched days are sent on every daily pass.
                        if (polarSleepData.third.isNotEmpty()) {
                            for (sensor in polarSleepData.third)
                                SurvonSync.syncDistanceTotal(context, sensor.startTime, sensor.value, "polar")
                        }
                    }

                    if (syncSchrittmeister) {
                        SchrittmeisterClient.syncSteps(context, startTimeDay, nstepsDay)
                    }

                    startTimeDay = Utilities.getNextDay(startTimeDay)
                    endTimeDay = Utilities.getEndOfDay(startTimeDay)
                }
            }

            if (stepsList.isNotEmpty()) {
                // Health Connect and Google Fit receive the filtered records in a single call, not
                // day by day.
                if (syncHealthConnect) {
                    val healthConnectClient = HealthConnectClient.getOrCreate(context)
                    HealthConnectWriter(context).writeSteps(healthConnectClient, stepsList, null, source = context.getString(R.string.polar))
                }
                if (syncGoogleFit) {
                    GoogleFitSync.writeSteps(context, stepsList, forceSync)
                }
            }

            if (polarSleepData.second.isNotEmpty()) {
                if (syncHealthConnect) {
                    val healthConnectClient = HealthConnectClient.getOrCreate(context)
                    // The second list holds the per-record distances. Health Connect gets them
                    // with forceSync as the last argument.
                    HealthConnectWriter(context).writeRecords(healthConnectClient, polarSleepData.second, null, forceSync)
                }
                if (syncGoogleFit)
                    GoogleFitSync.writeRecords(context, polarSleepData.second)
            }

            // The mark only moves forward. A forced run over older data leaves a later stored mark
            // in place.
            if (lastTimeStepsFromPolar < lastSyncEndTime) {
                // store last time for next transfer
                prefs.edit().putLong(context.getString(R.string.last_time_steps_from_polar), lastSyncEndTime).commit()
                Utilities.writeLog(context, "store Polar last sync steps end time: " + dateFormat.format(lastSyncEndTime))
            }
        }
        // true means the check for new data passed, whether or not any destination was enabled.
        return true
    }
    /**
     * Syncs training data from Polar to various health platforms.
     */
    suspend fun syncTraining (context : Context,
                              startTimeISO : String?,
                              endTimeISO : String?,
                              lastTimeTrainingFromPolar : String?,
                              exerciseId : String?,
                              errorSuffix : String?,
                              fxFile : String?,
                              healthDataStore : HealthDataStore?,
                              syncSamsungHealth : Boolean,
                              syncGoogleFit : Boolean,
                              syncHealthConnect : Boolean,
                              syncIntervalsICU : Boolean,
                              forceSync : Boolean,
                              preferHRMfromHC : Boolean,
                              overrideExercises : Boolean,
                              useFXfile : Boolean,
                              useExtraData : Boolean,
                              useRRIntervals : Boolean,
                              useDistance : Boolean,
                              useStrides : Boolean,
                              useTemperature : Boolean,
                              useDirectTrainingLocation : Boolean,
                              useCadence : Boolean,
                              usePower : Boolean,
                              useAltitude : Boolean,
                              useLaps : Boolean) :Boolean {

        // Runs the exercise transaction: it creates the transaction, fetches its list of
        // exercises, syncs them, and commits only when the sync reports success, so a failed run
        // leaves the transaction uncommitted.
        val prefs : SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // if encrypted polar prefs not initialized yet,
        // copy polar token to encrypted prefs
        val encPrefs = Utilities.getEncryptedPreferences(context)

        // The migration runs before the token is read, because the read below looks only in the
        // encrypted preferences.
        if (!prefs.getBoolean(context.getString(R.string.encrypted_polar), false)) {
            migrateTokenToEncryptedPrefs(context)
        }

        var polarTokenValue: String? = encPrefs.getString(context.getString(R.string.polar_token), null)

        val polarUserIdValue: String? = prefs.getString(context.getString(R.string.polar_user_id), null)

        try {
            // A null here means either 204, with no new exercises, or any failure. The method then
            // returns false.
            val transactionJson = createExerciseTransaction(context, polarTokenValue, polarUserIdValue)

            if (transactionJson != null) {
                // getLong throws when transaction-id is missing. The catch below turns that into
                // false.
                val transactionIdLong = transactionJson.getLong("transaction-id")

                val exercisesTransactionJson =
                    fetchExerciseTransaction(context, polarTokenValue, polarUserIdValue, transactionIdLong)

                if (exercisesTransactionJson != null) {
                    var success = syncExercises(context, startTimeISO, endTimeISO, lastTimeTrainingFromPolar, exerciseId, errorSuffix, fxFile,
                        healthDataStore, syncSamsungHealth, syncGoogleFit, syncHealthConnect, syncIntervalsICU,
                        forceSync, preferHRMfromHC, overrideExercises, useFXfile, useExtraData, useRRIntervals,
                        useDistance, useStrides, useTemperature, useDirectTrainingLocation, useCadence, usePower, useAltitude,
                        polarTokenValue, polarUserIdValue, exercisesTransactionJson)

                    if (success)
                        // The commit runs only when success is true.
                        commitExerciseTransaction(context, polarTokenValue, polarUserIdValue, transactionIdLong)

                    // The result of the commit is not checked; only the sync result is returned.
                    return success
                }
            }
        }
        catch (e : Exception) {
            // An exception returns false, and the transaction is left uncommitted.
            Utilities.writeLog(context, "exception while syncing training from P: " + e)
        }
        return false
    }

    /**
     * Checks if Polar is connected based on stored credentials.
     */
    fun isPolarConnected(context: Context): Boolean {
        // The encrypted_polar flag decides which store holds the token, in line with the move made
        // by migrateTokenToEncryptedPrefs.
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        val pToken: String? =
            if (prefs.getBoolean(context.getString(R.string.encrypted_polar), false)) {
                val encPrefs = Utilities.getEncryptedPreferences(context)
                encPrefs.getString(context.getString(R.string.polar_token), null)
            } else {
                prefs.getString(context.getString(R.string.polar_token), null)
            }

        val pUserId: String? = prefs.getString(context.getString(R.string.polar_user_id), null)
        // if error from Polar, then polar token is invalid, so do not sync
        val pError: Boolean = prefs.getBoolean(context.getString(R.string.polar_connection_error), false)

        // Only presence is checked, not expiry; polar_token_expiration_time is not read here. A
        // raised error flag outweighs a stored token and user id.
        return !pError && pToken != null && pUserId != null
    }



    /**
     * Sent as the client_id of the authorization request that openAuthorization opens.
     */
    private const val POLAR_CLIENT_ID = "YOUR_POLAR_CLIENT_ID"


    /**
     * Runs the physical-information transaction the same way syncTraining runs exercises: create,
     * fetch, sync, and commit only after a successful write.
     */
    suspend fun syncWeight(
        context: Context,
        startTime: String,
        endTime: String,
        writeFrequency: String,
        healthDataStore: HealthDataStore,
        syncUnitConvert24Hour: Boolean,
        syncMeasureKgUnit: Boolean,
        syncHeightUnitMeter: Boolean,
        generateFitFile: Boolean,
        waiteraseTimeStamp: Boolean,
        erasePolar: Boolean,
        hcWaterEnable: Boolean,
        hcWeightEnable: Boolean,
        hcHrEnable: Boolean,
        hcStepsEnable: Boolean
    ): Boolean {

        val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val ep = Utilities.getEncryptedPreferences(context)

        // move the token to encrypted storage when that has not been done yet
        if (!preferences.getBoolean(context.getString(R.string.encrypted_polar), false)) {
            migrateTokenToEncryptedPrefs(context)
        }
        val polarToken = ep.getString(context.getString(R.string.polar_token), null) ?: ""
        val polarUserId = preferences.getString(context.getString(R.string.polar_user_id), null) ?: ""
        try {
            // A null from createPhysicalInformationTransaction, whether from 204 or a failure,
            // returns false before anything is fetched.
            val transactionId = createPhysicalInformationTransaction(context, polarToken, polarUserId)
                ?: return false
            val tranId = transactionId.getLong("transaction-id")
            val userData = fetchPhysicalInfoTransaction(
                context,
                polarToken,
                polarUserId,
                tranId
            )
            // A null transaction body skips the sync and returns false below.
            userData?.let {
                val writeSuccess =
                    syncPhysicalInformation(
                        context,
                        startTime, endTime, writeFrequency, healthDataStore,
                        syncUnitConvert24Hour, syncMeasureKgUnit, syncHeightUnitMeter,
                        generateFitFile, waiteraseTimeStamp, erasePolar,
                        hcWaterEnable, hcWeightEnable, hcHrEnable, hcStepsEnable,
                        polarToken, polarUserId, it
                    )
                if (writeSuccess) {
                    // Runs only after syncPhysicalInformation reported success. A failed write never
                    // commits the transaction.
                    commitPhysicalInformation(context, polarToken, polarUserId, tranId)
                }
                return writeSuccess
            }
            return false
        } catch (ex: Exception) {
            // An exception anywhere, including inside syncPhysicalInformation's callees outside
            // its own catch, returns false without a commit.
            Utilities.writeLog(context, "exception while syncing weight from P: $ex")
            return false
        }
    }

    /**
     * The request asks for response_type code, with the client id from POLAR_CLIENT_ID and the
     * fixed state healthsync.
     */
    fun openAuthorization(activity: Activity) {
        val dataUri =
            "https://flow.polar.com/oauth2/authorization?response_type=code&client_id=" + POLAR_CLIENT_ID + "&state=healthsync"

        val customTabsIntent = CustomTabsIntent.Builder().build()
        // A null package name means no browser that supports custom tabs was found.
        val packageNameBrowser = Utilities.getCustomTabsPackageName(activity)

        // Open the page in a custom tab when a supporting browser is found,
        // otherwise use an implicit intent and show a dialog when no browser can handle it
        if (packageNameBrowser != null) {
            customTabsIntent.intent.setPackage(packageNameBrowser)
            // NO_HISTORY keeps the page off the back stack once the user leaves it, and NEW_TASK
            // starts it in a task of its own.
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            customTabsIntent.launchUrl(activity, Uri.parse(dataUri))
        } else {
            try {
                val i = Intent(Intent.ACTION_VIEW, Uri.parse(dataUri))
                i.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
                // startActivity throws ActivityNotFoundException when no app can open the link,
                // which leads to the dialog below.
                activity.startActivity(i)
            } catch (ex: ActivityNotFoundException) {
                // open alert dialog
                val builder =
                    AlertDialog.Builder(activity, R.style.AlertDialogMaterialStyle)
                builder.setIcon(R.mipmap.ic_launcher)
                builder.setTitle(activity.getString(R.string.problem_webbrowser_missing_title))
                builder.setMessage(activity.getString(R.string.problem_webbrowser_missing_explanation))
                // The OK button goes through handleDialogButton.
                builder.setPositiveButton(activity.getString(R.string.ok_button_text)) { dialog, which ->
                    activity.handleDialogButton(dialog, which)
                }
                builder.show()
            }
        }
    }

    /**
     * Removes the temp FIT file if it exists and logs the outcome. downloadFitFile calls it before
     * every download.
     */
    fun deleteTempFitFile(context: Context) {
        val tempFitFile = getTempFitFile(context)
        if (tempFitFile!!.exists()) {
            val result = tempFitFile.delete()
            Utilities.writeLog(context, "deleted P fit temp file succeeded: $result")
        } else
            Utilities.writeLog(context, "P fit temp file cannot be deleted, it does not exist")
    }

    /**
     * Returns a File for temp_fit_polar.fit in the app cache directory. Creating the object does
     * not create the file on disk.
     */
    fun getTempFitFile(context: Context): File? {
        val cacheDir = context.cacheDir
        return try {
            File(cacheDir, "temp_fit_polar.fit")
        } catch (ex: Exception) {
            Utilities.writeLog(context, "create P fit sync file: exception: $ex")
            null
        }
    }

    /**
     * DELETEs the stored user's Polar registration. Every path that finishes without an exception
     * leaves the error flag raised, so isPolarConnected reports false afterwards.
     */
    fun deletePolarUser(context: Context) {
        val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val edit = preferences.edit()
        val token = getToken(context)
        val userId = getUserId(context)
        try {
            val urlConnection = URL("https://www.polaraccesslink.com/v3/users/"+userId)
                .openConnection() as HttpURLConnection
            urlConnection.useCaches = false
            urlConnection.connectTimeout = 5000
            urlConnection.doInput = true
            urlConnection.doOutput = true
            urlConnection.requestMethod = "DELETE"
            urlConnection.setRequestProperty("Authorization", "Bearer $token")
            urlConnection.setRequestProperty("Accept", "application/json")
            urlConnection.setRequestProperty("Content-Type", "application/json")
            urlConnection.connect()

            // The body is read before the status. For an error status inputStream throws, and the
            // catch counts a retry instead of running the branches below.
            val data = BufferedReader(InputStreamReader(urlConnection.inputStream))
            val strBuffer = StringBuffer()
            while (true) {
                val inputLine = data.readLine() ?: break
                strBuffer.append(inputLine)
            }
            val receivedData = strBuffer.toString()
            data.close()
            val responseCode = urlConnection.responseCode
            val rateLimitReset = urlConnection.getHeaderField("RateLimit-Reset")
            val rateLimitUsage = urlConnection.getHeaderField("RateLimit-Usage")
            val rateLimitLimit = urlConnection.getHeaderField("RateLimit-Limit")
            Utilities.writeLog(context, "P rate limit reset: $rateLimitReset - usage: $rateLimitUsage - limit: $rateLimitLimit")

            val responseMESSAGE = urlConnection.getResponseMessage()

            // 204 counts as a successful deletion and resets the retry count.
            if (responseCode == 204) {
                Utilities.writeLog(
                    context,
                    "polar user deletion request result is ok: $responseMESSAGE"
                )
                edit.putInt(context.getString(R.string.polar_connection_retry_count), 0)
                edit.putBoolean(context.getString(R.string.polar_connection_error), true)
                edit.commit()
            } else {
                // 429 stores the usual 15-minute pause, with the arithmetic done in Long.
                if (responseCode == 429) {
                    edit.putLong(
                        context.getString(R.string.polar_next_allowed_sync_time),
                        Calendar.getInstance().getTimeInMillis() + (15L * 60L * 1000L)
                    )
                    edit.commit()
                } else {
                    // response code is not ok, store the error
                    Utilities.writeLog(context, "polar user deletion request result is wrong")
                    edit.putBoolean(context.getString(R.string.polar_connection_error), true)
                    edit.commit()
                }
            }
            Utilities.writeDebugLog(context, "polar user deletion query response: $receivedData")
            // Reached after every status, so even the 429 path ends with the error flag raised.
            edit.putBoolean(context.getString(R.string.polar_connection_error), true)
            edit.commit()
            return
        } catch (ex: Exception) {
            Utilities.writeLog(context, "error with polar user deletion request: $ex")
            // An exception follows the shared rule: count the attempt until the count exceeds 15,
            // then raise the error flag.
            val count = preferences.getInt(context.getString(R.string.polar_connection_retry_count), 0)
            if (count > 15) {
                // too many failed attempts, store the error
                edit.putBoolean(context.getString(R.string.polar_connection_error), true)
                edit.commit()
            } else {
                // count the failed attempt
                edit.putInt(context.getString(R.string.polar_connection_retry_count), count + 1)
                edit.commit()
            }
            return
        }
    }

    /**
     * Collects every heart-rate sample that parses, from the start day through the end day, as
     * HeartRateData. It does not filter by the exact start and end times and writes to no other
     * store.
     */
    suspend fun getHeartRateSamples(
        context: Context,
        startMillis: Long,
        endMillis: Long
    ): List<HeartRateData> {

        val ep = Utilities.getEncryptedPreferences(context)
        val polarToken = ep.getString(context.getString(R.string.polar_token), null)

        var currentDay = Utilities.getStartOfDay(startMillis)
        // Both ends are day starts and the loop uses <=, so the day of endMillis is included.
        val endDay = Utilities.getStartOfDay(endMillis)

        val result = mutableListOf<HeartRateData>()

        // go through the days from start to end
        while (currentDay <= endDay) {

            val data = fetchHeartRate(context, polarToken ?: "", currentDay)
            if (data != null && data.has("heart_rate_samples")) {

                val date = data.getString("date")
                val hrSamples = data.getJSONArray("heart_rate_samples")

                for (i in 0 until hrSamples.length()) {
                    val sample = hrSamples.getJSONObject(i)
                    val hr = sample.getInt("heart_rate")
                    val time = sample.getString("sample_time")
                    // The day's date and the sample time are joined as dateTtime and read by
                    // parseDate in the device zone; samples that fail to parse are skipped.
                    val timestamp =
                        parseDate(context, "${date}T$time")?.time
                    if (timestamp != null) {
                        result.add(HeartRateData(timestamp, hr))
                    }
                }
            }

            currentDay = Utilities.addOneDay(currentDay)
        }

        // The samples keep the order of the days and of each day's array; no sort is applied.
        return result
    }
}
