package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import app.health.BloodPressure

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.text.DateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Locale
import nl.tornebex.healthsync.R

import com.samsung.android.sdk.healthdata.HealthDataStore
import android.os.AsyncTask
import androidx.health.connect.client.HealthConnectClient

import app.health.SessionSummary
import android.app.Activity
import android.content.DialogInterface
import android.content.SharedPreferences
import android.database.Cursor
import app.health.HeartRateData
import app.health.SleepSession
import app.health.SleepStage

import android.content.Intent
import android.net.Uri
import app.health.HrvData
import app.health.IntervalRecord
import app.health.SourcedMeasurement2
import app.health.SourcedReading
import app.health.StepRecord
import java.io.IOException
import java.text.Format
import java.text.SimpleDateFormat
import android.app.AlertDialog
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabaseCorruptException
import nl.tornebex.healthsync.MainActivity
import nl.tornebex.healthsync.data.TemperatureData
import java.time.OffsetDateTime
import app.health.BodyComposition
import app.health.TimestampedSample
import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject
import com.garmin.fit.Sport
import com.garmin.fit.SubSport
import app.health.WeightRecord
import android.provider.BaseColumns
import java.util.ArrayList
import android.content.ActivityNotFoundException
import androidx.browser.customtabs.CustomTabsIntent
import java.io.FileNotFoundException
import nl.tornebex.healthsync.HSDatabase

object WithingsSync {
    private const val UPDATE_WORKOUT_WITHINGS_ATTRIB = 20000
    private val dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH)

    private fun saveWeightsToFit(context: Context, weight: JSONObject, fromSlowSync: Boolean): Long {
        val weightData = GoogleFitSync.createWeightDataSet(context)
        val bodyFatData = GoogleFitSync.createBodyFatDataSet(context)
        var latestDate: Long = 0
        try {
            if (weight.has("body")) {
                val weightBody = weight.getJSONObject("body")
                if (weightBody.has("measuregrps")) {
                    val groups = weightBody.getJSONArray("measuregrps")
                    val len: Int = groups.length()
                    for (x in 0 until len) {
                        val group = groups.getJSONObject(x)
                        // Converts epoch seconds to milliseconds.
                        val startTime = (group.getLong("date") * 1000)

                        val measures = group.getJSONArray("measures")
                        var bodyWeight = 0.0f
                        var fatPercentage = 0.0f
                        for (y in 0 until measures.length()) {
                            val measure = measures.getJSONObject(y)
                            val type = measure.getInt("type")
                            val unit = measure.getInt("unit")
                            if (type == 1) {
                                bodyWeight = measure.getInt("value").toFloat()
                                if (unit < 0) {
                                    // Each group of ten in unit scales the value down by one power
                                    // of ten. For example, value 72350 with unit -3 becomes 72.35.
                                    // Only negative units are applied.
                                    for (counter in 0 until unit * -1) {
                                        bodyWeight /= 10f
                                    }
                                }
                            }
                            else if (type == 6) {
                                if (measure.getInt("value") > 0) {
                                    fatPercentage = measure.getInt("value").toFloat()
                                    if (unit < 0) {
                                        for (counter in 0 until unit * -1) {
                                            fatPercentage /= 10f
                                        }
                                    }
                                    // verify percentage is not out of normal range
                                    if (fatPercentage > 75.0f) {
                                        fatPercentage = 0.0f
                                    }
                                }
                            }
                        }

                        // A fat point is written only together with a nonzero weight from the same
                        // group.
                        if (bodyWeight != 0.0f) {
                            Utilities.logDebug(context, "going to store weight W to GF at: " + dateTimeFormat.format(startTime))
                            GoogleFitSync.writeWeight(weightData, startTime, bodyWeight)
                            if (fatPercentage > 0) {
                                GoogleFitSync.addPercentagePoint(bodyFatData, startTime, fatPercentage)
                            }
                            if (latestDate < startTime) {
                                latestDate = startTime
                            }
                        }
                    }
                    // both inserts are always attempted
                    val weightInserted = GoogleFitSync.insertWeightToGoogleFit(context, weightData)
                    val bodyFatInserted = GoogleFitSync.insertBodyFat(context, bodyFatData)
                    // The latest date is reported only when both inserts succeed. Otherwise the
                    // result is 0, as it is when the response has no body or no groups.
                    if (weightInserted && bodyFatInserted) {
                        return latestDate
                    }
                    return 0
                }
            }
            return 0
        }
        catch (e: Exception) {
            Utilities.logInfo(context, "exception json weight: $e")
        }
        return 0
    }

    private fun subscribeAllNotifications(context: Context) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        // refresh the token when it expires within five minutes
        if (getTokenEndTime(context) < Calendar.getInstance().timeInMillis + 300000L) {
            Utilities.logInfo(context, "token refresh needed")
            if (refreshAccessToken(context, getRefreshToken(context))) {
                editor.putBoolean(context.getString(R.string.withings_connection_error), false)
                editor.commit()
                Utilities.logInfo(context, "token refresh succeeded")
            }
            else {
                editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                editor.commit()
            }
        }
        val accessToken = getAccessToken(context)
        subscribeNotifications(context, accessToken, 16)
        subscribeNotifications(context, accessToken, 44)
        subscribeNotifications(context, accessToken, 1)
        subscribeNotifications(context, accessToken, 4)
        subscribeNotifications(context, accessToken, 46)
        registerCallback(context, getCallbackUrl(context))
        editor.putBoolean(context.getString(R.string.withings_connection_error), true)
        editor.commit()
    }

    private fun saveWeightsToStrava(context: Context, weight: JSONObject, stravaToken: String, fromSlowSync: Boolean): Long {
        var latestDate: Long = 0
        try {
            if (weight.has("body")) {
                val weightBody = weight.getJSONObject("body")
                if (weightBody.has("measuregrps")) {
                    val groups = weightBody.getJSONArray("measuregrps")
                    val len: Int = groups.length()
                    for (x in 0 until len) {
                        val group = groups.getJSONObject(x)
                        // Converts epoch seconds to milliseconds.
                        val startTime = (group.getLong("date") * 1000)

                        val measures = group.getJSONArray("measures")
                        var bodyWeight = 0.0f
                        for (y in 0 until measures.length()) {
                            val measure = measures.getJSONObject(y)
                            val type = measure.getInt("type")
                            val unit = measure.getInt("unit")
                            if (type == 1) {
                                // The value is scaled by the negative unit in the same way as for
                                // Google Fit. For example, 72350 with unit -3 becomes 72.35.
                                bodyWeight = measure.getInt("value").toFloat()
                                if (unit < 0) {
                                    for (counter in 0 until unit * -1) {
                                        bodyWeight /= 10f
                                    }
                                }
                            }
                        }

                        if (bodyWeight != 0.0f) {
                            Utilities.logDebug(context, "going to store weight W to Strava at: " + dateTimeFormat.format(startTime))
                            if (bodyWeight != 0.0f) {
                                AppLinkHelper.updateWeight(
                                    context, stravaToken, bodyWeight)
                                if (latestDate < startTime) {
                                    latestDate = startTime
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (e: Exception) {
            Utilities.logInfo(context, "exception json weight to Strava: $e")
        }
        // If an exception occurs partway through the groups, the latest date stored before it is
        // still returned.
        return latestDate
    }

    private fun parseBloodPressure(context: Context, bp: JSONObject): List<BloodPressure> {
        val bpRecords = ArrayList<BloodPressure>()
        try {
            if (bp.has("body")) {
                val bpBody = bp.getJSONObject("body")
                if (bpBody.has("measuregrps")) {
                    val groups = bpBody.getJSONArray("measuregrps")
                    val len: Int = groups.length()
                    for (x in 0 until len) {
                        val group = groups.getJSONObject(x)
                        // Converts epoch seconds to milliseconds.
                        val startTime = (group.getLong("date") * 1000)

                        val measures = group.getJSONArray("measures")
                        var bpSys = 0
                        var bpDia = 0
                        var bpHeartRate = 0
                        for (y in 0 until measures.length()) {
                            val measure = measures.getJSONObject(y)
                            val type = measure.getInt("type")
                            val unit = measure.getInt("unit")
                            if (type == 10) {
                                if (measure.getInt("value") > 0) {
                                    bpSys = measure.getInt("value")
                                    if (unit < 0) {
                                        for (counter in 0 until unit * -1) {
                                            // Integer division truncates at every step. For
                                            // example, 1205 with unit -1 becomes 120.
                                            bpSys /= 10
                                        }
                                    }
                                }
                            }
                            else if (type == 9) {
                                if (measure.getInt("value") > 0) {
                                    bpDia = measure.getInt("value")
                                    if (unit < 0) {
                                        for (counter in 0 until unit * -1) {
                                            bpDia /= 10
                                        }
                                    }
                                }
                            }
                            else if (type == 11) {
                                if (measure.getInt("value") > 0) {
                                    bpHeartRate = measure.getInt("value")
                                    if (unit < 0) {
                                        for (counter in 0 until unit * -1) {
                                            bpHeartRate /= 10
                                        }
                                    }
                                }
                            }
                        }

                        // Heart rate is optional and stays 0 when absent. Only values above 0 are
                        // taken for any of the three measures.
                        if ((bpSys != 0) && (bpDia != 0)) {
                            // only add blood pressure when sys and dia have been found
                            Utilities.logDebug(context, "found w bp  at: " + dateTimeFormat.format(startTime))
                            bpRecords.add(BloodPressure(
                                startTime,
                                bpSys.toFloat(),
                                bpDia.toFloat(),
                                bpHeartRate
                            ))
                        }
                    }
                }
            }
        }
        catch (e: Exception) {
            Utilities.logInfo(context, "exception json w bp: $e")
        }
        // On a parse exception, the records collected before it are still returned.
        return bpRecords
    }

    private fun fetchActivities(context: Context, token: String, startTime: Long, endTime: Long): JSONObject? {
        var returnJsonObject: JSONObject? = null
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()
        try {
            val dtf: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
            val instantStart: Instant = Instant.ofEpochMilli(startTime)
            val instantEnd: Instant = Instant.ofEpochMilli(endTime)
            // The range is sent as whole dates in the device's time zone. Any time of day within
            // the start and end days therefore covers those full days.
            val ldtStartTime: LocalDate = instantStart.atZone(ZoneId.systemDefault()).toLocalDate()
            val ldtEndTime: LocalDate = instantEnd.atZone(ZoneId.systemDefault()).toLocalDate()
            val startDate: String = dtf.format(ldtStartTime)
            val endDate: String = dtf.format(ldtEndTime)

            val url = URL("https://wbsapi.withings.net/v2/measure?action=getactivity&startdateymd=$startDate&enddateymd=$endDate&data_fields=steps")
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.useCaches = false
            urlConnection.connectTimeout = 5000
            urlConnection.requestMethod = "GET"
            urlConnection.setRequestProperty("Authorization", "Bearer $token")
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            urlConnection.connect()

            // HttpURLConnection throws from inputStream on error status codes. Those responses
            // reach the catch blocks instead of the else branch below.
            val `in` = BufferedReader(InputStreamReader(urlConnection.inputStream))

            // Only the first line of the body is read, so the JSON is expected on a single line.
            val responseString = `in`.readLine()

            `in`.close()

            val respCode: Int = urlConnection.responseCode
            val respMessage = urlConnection.responseMessage
            if (respCode == 200) {
                Utilities.logInfo(context, "activity request result is ok: $respMessage")
                Utilities.logDebug(context, "activity query response: $responseString")
                editor.putBoolean(context.getString(R.string.withings_connection_error), false)
                // A 200 response clears the error flag and resets the retry counter. That is the
                // only place the counter is reset.
                editor.putInt(context.getString(R.string.withings_connection_retry_count), 0)
                editor.commit()
                // Stays null on any failure, so callers must handle a null result.
                returnJsonObject = JSONObject(responseString)
            }
            else {
                Utilities.logInfo(context, "activity request result is wrong")
                editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                editor.commit()
            }
        }
        catch (e: UnknownHostException) {
            Utilities.logInfo(context, "unknown host error with W activity request: $e")
            // The error flag is raised only once the counter has gone above 5. The counter grows
            // by one per failed request until then and stops at 6.
            if (prefs.getInt(context.getString(R.string.withings_connection_retry_count),0) > 5) {
                editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                editor.commit()
            }
            else {
                val retriesCount: Int = prefs.getInt(context.getString(R.string.withings_connection_retry_count), 0)
                editor.putInt(context.getString(R.string.withings_connection_retry_count), retriesCount + 1)
                editor.commit()
            }
        }
        catch (e: SocketTimeoutException) {
            Utilities.logInfo(context, "socket timeout error with W activity request: $e")
            // Same retry rule as for an unknown host.
            if (prefs.getInt(context.getString(R.string.withings_connection_retry_count),0) > 5) {
                editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                editor.commit()
            }
            else {
                val retriesCount: Int = prefs.getInt(context.getString(R.string.withings_connection_retry_count), 0)
                editor.putInt(context.getString(R.string.withings_connection_retry_count), retriesCount + 1)
                editor.commit()
            }
        }
        catch (e: Exception) {
            Utilities.logInfo(context, "error with activity request: $e")
            // Same retry rule as for an unknown host.
            if (prefs.getInt(context.getString(R.string.withings_connection_retry_count),0) > 5) {
                editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                editor.commit()
            }
            else {
                val retriesCount: Int = prefs.getInt(context.getString(R.string.withings_connection_retry_count), 0)
                editor.putInt(context.getString(R.string.withings_connection_retry_count), retriesCount + 1)
                editor.commit()
            }
        }
        return returnJsonObject
    }

    private fun syncWorkoutsToFatSecret(context: Context, workouts: JSONObject, token: String?, stravaToken: String?, startTime: Long, endTime: Long, fromSlowSync: Boolean): Long {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val lastSyncedTime = prefs.getLong(context.getString(R.string.last_time_activities_from_w_to_f), 0)
        var latestEndTime: Long = 0
        var duration: Long
        var prevStart: Long = 0
        var prevEnd: Long = 0
        var writeToGoogleFit: Boolean
        Utilities.logInfo(context, "sync workout w to f, starttime: " + dateTimeFormat.format(startTime) + " endtime: " + dateTimeFormat.format(endTime))

        try {
            if (workouts.has("body")) {
                val workoutBody = workouts.getJSONObject("body")
                if (workoutBody.has("series")) {
                    val series = workoutBody.getJSONArray("series")

                    val len: Int = series.length()

                    for (x in 0 until len) {
                        val workout = series.getJSONObject(x)
                        // Withings dates are epoch seconds; multiplying by 1000 gives the epoch
                        // milliseconds used everywhere else.
                        val startTimeWorkout = workout.getLong("startdate") * 1000
                        val endTimeWorkout = workout.getLong("enddate") * 1000
                        val category = workout.getInt("category")
                        val attrib = workout.getInt("attrib")
                        var steps = 0
                        var calories = 0
                        var distance = 0
                        // A value of 20000 marks an update to a workout. It is skipped only when
                        // it has the same start and end as the last workout that passed every
                        // filter. prevStart and prevEnd start at 0, so the first entry in the
                        // series is never skipped this way.
                        if ((attrib == UPDATE_WORKOUT_WITHINGS_ATTRIB) && (startTimeWorkout == prevStart) && (endTimeWorkout == prevEnd)) {
                            // skip update to existing workout
                            Utilities.logDebug(context, "Withings skip workout with category: " + category + " attrib: " + attrib + " start: " + dateTimeFormat.format(startTimeWorkout) + " end: " + dateTimeFormat.format(endTimeWorkout))
                            continue
                        }
                        Utilities.logDebug(context, "Withings found workout category: " + category + " attrib: " + attrib + " start: " + dateTimeFormat.format(startTimeWorkout) + " end: " + dateTimeFormat.format(endTimeWorkout))
                        // only pass workouts that started within the query period, extended by one hour on both sides
                        if ((startTimeWorkout < startTime - 1000*60*60) || (startTimeWorkout > endTime + 1000*60*60)) {
                            Utilities.logDebug(context, "skipped W workout: outside defined period with additional one hour extension for start and end, start time workout: " + dateTimeFormat.format(startTimeWorkout))
                            continue
                        }
                        // only pass workouts that ended after the last synced time
                        if (!fromSlowSync && (endTimeWorkout < lastSyncedTime)) {
                            Utilities.logDebug(context, "skipped W workout for f: end time workout: " + dateTimeFormat.format(endTimeWorkout) + " last time synced: " + dateTimeFormat.format(lastSyncedTime))
                            continue
                        }
                        // only handle workouts with attrib 7, 0 or an update
                        if ((attrib != 7) && (attrib != 0) && (attrib != UPDATE_WORKOUT_WITHINGS_ATTRIB)) {
                            continue
                        }
                        if (category == 37) {
                            continue
                        }

                        if (workout.has("data")) {
                            if (workout.opt("data") != null) {
                                val wData = workout.getJSONObject("data")
                                calories = 0
                                if (wData.has("calories")) {
                                    calories = wData.getInt("calories")
                                }
                                // A positive manual value overrides the measured calories. optInt
                                // yields 0 when the key is absent, which keeps the measured value.
                                val manualCalories = wData.optInt("manual_calories")
                                if (manualCalories > 0) {
                                    calories = manualCalories
                                }
                                steps = 0
                                if (wData.has("steps")) {
                                    steps = wData.getInt("steps")
                                }
                                distance = 0
                                if (wData.has("distance")) {
                                    distance = wData.getInt("distance")
                                }
                                // Same rule as calories: a positive manual distance replaces the
                                // measured one.
                                val manualDistance = wData.optInt("manual_distance")
                                if (manualDistance > 0) {
                                    distance = manualDistance
                                }
                            }
                        }

                        // The !! throws when either token is null. The catch below then ends the
                        // whole series, and the stored sync time is not advanced.
                        DayRecordStore.clearWorkouts(context, token!!, stravaToken!!, startTimeWorkout, endTimeWorkout, false)

                        duration = endTimeWorkout - startTimeWorkout

                        val sport = mapSport(category)
                        val subSport = mapSubSport(category)

                        // The workout is stored here only when handleWorkout returns false.
                        writeToGoogleFit = !Utilities.handleWorkout(context, sport, subSport, duration, distance.toFloat(), false)
                        if (writeToGoogleFit) {
                            DayRecordStore.storeWorkout(context, token, stravaToken, startTimeWorkout, endTimeWorkout, duration, steps, calories, distance.toFloat(), toWithingsActivityCode(category))
                        }
                        if (latestEndTime < endTimeWorkout) {
                            // remember the largest end date
                            latestEndTime = endTimeWorkout
                         }

                        prevStart = startTimeWorkout
                        prevEnd = endTimeWorkout
                    }
                    // The stored sync time only moves forward. It is written once, after the whole
                    // series has been processed.
                    if (latestEndTime > lastSyncedTime) {
                        val editor = prefs.edit()
                        editor.putLong(context.getString(R.string.last_time_activities_from_w_to_f), latestEndTime)
                        editor.commit()
                    }
                }
            }
        }
        catch (e: Exception) {
            Utilities.logInfo(context, "exception json workout: $e")
        }
        return latestEndTime
    }

    // Fetches the user's height, heart rate measurements and workouts from the Withings API
    // and hands them on for syncing.

    // function to retrieve the height of the user
    private fun fetchUserHeight(context: Context, accessToken: String): Int {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = sharedPref.edit()

        var height = 0f
        try {
            val url = URL("https://wbsapi.withings.net/measure?action=getmeas&meastype=4&category=1&lastupdate=946684800")
            val conn = url.openConnection() as HttpURLConnection
            conn.useCaches = false
            conn.connectTimeout = 5000
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $accessToken")
            conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded")

            conn.connect()

            // read the response
            val inputStream = BufferedReader(InputStreamReader(conn.inputStream))
            // Only the first line of the body is read, so the JSON reply is expected on a single
            // line.
            val queryResponse = inputStream.readLine()
            inputStream.close()


            // HttpURLConnection throws on 4xx and 5xx when the input stream is opened above, so
            // those statuses end in the catch blocks and count as retries. This branch only sees
            // other non-200 codes.
            val responseCode = conn.responseCode
            val message = conn.responseMessage
            if (responseCode == 200) {
                Utilities.logMessage(context, "height request result is ok: $message")
            } else {
                Utilities.logMessage(context, "height request result is wrong")
                editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                editor.commit()
            }
            Utilities.logDebug(context, "height query response: $queryResponse")
            // remove connection error
            editor.putBoolean(context.getString(R.string.withings_connection_error), false)
            editor.putInt(context.getString(R.string.withings_connection_retry_count), 0)
            editor.commit()

            val response = JSONObject(queryResponse)

            if (response.has("body")) {
                val body = response.getJSONObject("body")
                if (body.has("measuregrps")) {
                    val measuregrps = body.getJSONArray("measuregrps")

                    val size = measuregrps.length()
                    if (size > 0) {
                        // The last group in the array and the last measure in it are used.
                        val measuregrp = measuregrps.getJSONObject(size - 1)
                        val measures = measuregrp.getJSONArray("measures")
                        val totalMeas = measures.length()
                        if (totalMeas > 0) {
                            val lastMeasure = measures.getJSONObject(totalMeas - 1)
                            val measType = lastMeasure.getInt("type")
                            val measUnit = lastMeasure.getInt("unit")
                            if (measType == 4) {
                                val value = lastMeasure.getInt("value").toFloat()
                                // a negative unit is the power of ten the value has to be divided by
                                var factor = 0
                                if (measUnit < 0) {
                                    factor = -1 * measUnit
                                }
                                var heightMeters = value
                                for (i in 0 until factor) {
                                    heightMeters /= 10
                                }
                                // Metres to centimetres. The later toInt() truncates, so 182.9
                                // becomes 182.
                                height = heightMeters * 100
                            }
                        }
                    }
                }
            }
            // if retrieved height is greater then 0 set user_height in editor
            if (height > 0) {
                editor.putInt(context.getString(R.string.user_height), height.toInt())
                editor.commit()
            }

        } catch (e: UnknownHostException) {
            Utilities.logMessage(context, "unknown host error with W height request: $e")
            // capture retry count to possibly give error after some tries
            val retryCount = sharedPref.getInt(context.getString(R.string.withings_connection_retry_count), 0)
            // The count goes up by one per failure and is reset to 0 on success. From the seventh
            // failure in a row the error flag is set and the count stays at 6.
            if (retryCount > 5) {
                editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                editor.commit()
            } else {
                editor.putInt(context.getString(R.string.withings_connection_retry_count), retryCount + 1)
                editor.commit()
            }
            height = 0f
        } catch (e: SocketTimeoutException) {
            Utilities.logMessage(context, "socket timeout error with W height request: $e")
            // capture retry count to possibly give error after some tries
            val retryCount = sharedPref.getInt(context.getString(R.string.withings_connection_retry_count), 0)
            if (retryCount > 5) {
                editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                editor.commit()
            } else {
                editor.putInt(context.getString(R.string.withings_connection_retry_count), retryCount + 1)
                editor.commit()
            }
            height = 0f
        } catch (e: Exception) {
            Utilities.logMessage(context, "error with height request: $e")
            // capture retry count to possibly give error after some tries
            val retryCount = sharedPref.getInt(context.getString(R.string.withings_connection_retry_count), 0)
            if (retryCount > 5) {
                editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                editor.commit()
            } else {
                editor.putInt(context.getString(R.string.withings_connection_retry_count), retryCount + 1)
                editor.commit()
            }
            height = 0f
        }
        return height.toInt()
    }

    /**
     * Returns the parsed reply for the period, or null on a non-200 status or any exception. Times
     * come in as epoch milliseconds.
     */
    private fun fetchHeartRates(context: Context, accessToken: String, startTime: Long, endTime: Long): JSONObject? {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = sharedPref.edit()
        var response: JSONObject?
        try {
            response = null
            // The query takes seconds. Example: 1700000000123 ms becomes 1700000000 s, so
            // sub-second parts are dropped.
            val startTimeSeconds = startTime / 1000
            val endTimeSeconds = endTime / 1000
            val url = URL("https://wbsapi.withings.net/measure?action=getmeas&meastypes=9,10,11,54,71,73,123&category=1&startdate=" + startTimeSeconds + "&enddate=" +endTimeSeconds)
            val conn = url.openConnection() as HttpURLConnection
            conn.useCaches = false
            conn.connectTimeout = 5000
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $accessToken")
            conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded")

            conn.connect()

            // read the response
            val inputStream = BufferedReader(InputStreamReader(conn.inputStream))
            val queryResponse = inputStream.readLine()
            inputStream.close()


            val responseCode = conn.responseCode
            val message = conn.responseMessage
            if (responseCode == 200) {
                Utilities.logMessage(context, "hr request result is ok: $message")
                Utilities.logDebug(context, "hr query response: $queryResponse")
                // remove connection error
                editor.putBoolean(context.getString(R.string.withings_connection_error), false)
                editor.putInt(context.getString(R.string.withings_connection_retry_count), 0)
                editor.commit()

                response = JSONObject(queryResponse)
            } else {
                Utilities.logMessage(context, "hr request result is wrong")
                editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                editor.commit()
            }

        } catch (e: UnknownHostException) {
            Utilities.logMessage(context, "unknown host error with W hr request: $e")
            // capture retry count to possibly give error after some tries
            val retryCount = sharedPref.getInt(context.getString(R.string.withings_connection_retry_count), 0)
            if (retryCount > 5) {
                editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                editor.commit()
            } else {
                editor.putInt(context.getString(R.string.withings_connection_retry_count), retryCount + 1)
                editor.commit()
            }
            response = null
        } catch (e: SocketTimeoutException) {
            Utilities.logMessage(context, "socket timeout error with W hr request: $e")
            // capture retry count to possibly give error after some tries
            val retryCount = sharedPref.getInt(context.getString(R.string.withings_connection_retry_count), 0)
            if (retryCount > 5) {
                editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                editor.commit()
            } else {
                editor.putInt(context.getString(R.string.withings_connection_retry_count), retryCount + 1)
                editor.commit()
            }
            response = null
        } catch (e: Exception) {
            Utilities.logMessage(context, "error with hr request: $e")
            // capture retry count to possibly give error after some tries
            val retryCount = sharedPref.getInt(context.getString(R.string.withings_connection_retry_count), 0)
            if (retryCount > 5) {
                editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                editor.commit()
            } else {
                editor.putInt(context.getString(R.string.withings_connection_retry_count), retryCount + 1)
                editor.commit()
            }
            response = null
        }
        return response
    }

    /**
     * Stores each qualifying workout and returns the highest end time stored, in milliseconds.
     * Returns 0 when none qualified.
     */
    private fun syncWorkoutsToGoogleFit(context: Context, response: JSONObject, startTime: Long, endTime: Long, manualSync: Boolean): Long {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)

        // get only workout data not older than last sync time
        val lastTimeExercise = sharedPref.getLong(context.getString(R.string.last_time_activities_from_w_to_gf), 0)
        sharedPref.getLong(context.getString(R.string.last_time_steps_from_w_to_gf), 0)
        Utilities.logMessage(context, "sync workout w to gf, starttime: ${dateTimeFormat.format(startTime)} endtime: ${dateTimeFormat.format(endTime)}")

        var lastTimeSyncedScreen : Long = 0
        var lastEndTimeSyncedWorkout : Long = 0
        var lastStartTimeSyncedWorkout : Long = 0
        try {
            if (response.has("body")) {
                val body = response.getJSONObject("body")
                if (body.has("series")) {
                    // each series block represents one workout
                    val series = body.getJSONArray("series")
                    for (i in 0 until series.length()) {
                        var workout = series.getJSONObject(i)
                        // The reply gives seconds and the rest of the code uses milliseconds.
                        var startdate = workout.getLong("startdate")*1000
                        var enddate = workout.getLong("enddate")*1000
                        val category = workout.getInt("category")
                        val attrib = workout.getInt("attrib")
                        // for performance purposes: check if start and end time not equal to the previous one
                        // this might occur when multiple segments of workout are described. Could be checked on category as well...
                        if( !(attrib == 20000 && startdate == lastStartTimeSyncedWorkout && enddate == lastEndTimeSyncedWorkout) ) {
                            Utilities.logDebug(context, "Withings found workout category: $category attrib: $attrib start: ${dateTimeFormat.format(startdate)} end: ${dateTimeFormat.format(enddate)}")
                            // check if start and end time are within boundaries given by sync period with an additional hour
                            if ((startdate >= (startTime - 3600 * 1000)) && (startdate <= (endTime + 3600 * 1000))) {
                                // only sync if workout end time is newer then last time synced unless manual sync.
                                if (manualSync || (enddate >= lastTimeExercise)) {
                                    if( (attrib == 7 || attrib == 0 || attrib == 20000) && category != 37) {
                                        var hrAverage = 0
                                        var hrMax = 0
                                        var calories = 0
                                        var distance = 0
                                        // Workouts without data are still stored, with heart rate,
                                        // calories and distance left at 0.
                                        if (workout.has("data") && workout.opt("data") != null) {
                                            val data = workout.getJSONObject("data")
                                            if (data.has("hr_average")) {
                                                hrAverage = data.getInt("hr_average")
                                            }
                                            if (data.has("hr_max")) {
                                                hrMax = data.getInt("hr_max")
                                            }
                                            if (data.has("calories")) {
                                                calories = data.getInt("calories")
                                            }
                                            // optInt yields 0 when the key is missing, so a manual
                                            // value replaces the measured one only when it is
                                            // positive.
                                            if (data.optInt("manual_calories") > 0) {
                                                calories = data.optInt("manual_calories")
                                            }
                                            if (data.has("distance")) {
                                                distance = data.getInt("distance")
                                            }
                                            if (data.optInt("manual_distance") > 0) {
                                                distance = data.optInt("manual_distance")
                                            }
                                        }

                                        // Activities already stored for this time span are removed
                                        // first, so syncing the same workout again does not leave
                                        // two copies.
                                        GoogleFitSync.deleteSyncedActivities(context, startdate, enddate, false, true)

                                        // check if workout name is filtered
                                        var workoutName = context.getString(R.string.other_activity)
                                        var wName = toWithingsActivityName(category)
                                        val duration = enddate - startdate
                                        // A filtered workout still updates the last-synced times
                                        // below, so it is not tried again on the next automatic
                                        // sync.
                                        if (GoogleFitSync.checkActivityFilter(context, wName, duration, distance.toFloat(), false)) {
                                            Utilities.logDebug(context, "W activity filtered to GF: $wName start: ${dateTimeFormat.format(startdate)}")
                                        } else {
                                            // add the workout to Google Fit
                                            GoogleFitSync.storeExercise(context, startdate, enddate, workoutName, toWithingsActivityName(category), null, 0, false, duration, hrAverage,
                                                hrMax, 0.0f, 0.0f, calories, distance.toFloat())
                                        }
                                        // remember last synced workout to skip the next syncs when duplicate session
                                        lastStartTimeSyncedWorkout = startdate
                                        lastEndTimeSyncedWorkout = enddate
                                        // keep track of the highest end time
                                        if (lastTimeSyncedScreen < enddate) {
                                            lastTimeSyncedScreen = enddate
                                        }
                                    }
                                } else {
                                    Utilities.logDebug(context, "skipped W workout with end time: ${dateTimeFormat.format(enddate)}  last time workout synced: ${dateTimeFormat.format(lastTimeExercise)}")
                                }
                            } else {
                                Utilities.logDebug(context, "skipped W workout: outside defined period with additional one hour extension for start and end, start time workout: ${dateTimeFormat.format(startdate)}")
                            }
                        } else {
                            Utilities.logDebug(context, "Withings skip workout with category: $category attrib: $attrib start: ${dateTimeFormat.format(startdate)} end: ${dateTimeFormat.format(enddate)}")
                        }
                    }
                }
            }
            // if max end time found is newer then last sync end time then save to timestamp
            if (lastTimeSyncedScreen > lastTimeExercise) {
                val editor = sharedPref.edit()
                editor.putLong(context.getString(R.string.last_time_activities_from_w_to_gf), lastTimeSyncedScreen)

                editor.commit()
            }
        } catch (ex: Exception) {
            // An exception in the loop skips the save above, but the highest end time reached so
            // far is still returned.
            Utilities.logMessage(context, "exception json workout: $ex")
        }
        return lastTimeSyncedScreen
    }



    // Synchronize Withings workouts to Samsung Health
    private fun syncWorkoutsToSamsungHealth(context: Context, body: JSONObject, healthDataStore: HealthDataStore, startTime:Long, endTime:Long,
                             forceSyncAll:Boolean): Long {
        val logTimeFormat = dateTimeFormat
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        // With no stored value, 0 lets every workout inside the window pass the end-time check.
        val lastTimeSyncedFromW = sharedPref.getLong(context.getString(R.string.last_time_activities_from_w_to_sh), 0)
        Utilities.logInfo(context, "sync workout w to sh, starttime: " + logTimeFormat.format(startTime) + " endtime: " + logTimeFormat.format(endTime))
        // Holds the latest end time handled so far, returned to the caller and stored only on
        // normal completion.
        var returnTimestamp: Long = 0
        var previousWStartTimestamp: Long = 0
        var previousWEndTimestamp: Long = 0

        try {
            // loop through list of received workouts
            if (!body.has("body")) {
                // no body part in the message
                return returnTimestamp
            }
            val bodyResp = body.getJSONObject("body")
            if (!bodyResp.has("series")) {
                // no series array in the body
                return returnTimestamp
            }
            val wSeries = bodyResp.getJSONArray("series")
            var wActivityStartTimestamp: Long
            var wActivityEndTimestamp: Long
            for (i in 0 until wSeries.length()) {
                val wSerie = wSeries.getJSONObject(i)
                // Withings sends start and end dates in epoch seconds and everything below works
                // in milliseconds, so 1000 s becomes 1,000,000 ms. The multiplication is done in
                // Long.
                wActivityStartTimestamp = (1000 * wSerie.getLong("startdate"))
                wActivityEndTimestamp = (1000 * wSerie.getLong("enddate"))
                val wCategory = wSerie.getInt("category")
                val wAttrib = wSerie.getInt("attrib")
                // an auto recognized workout (attrib 20000) with the same period as the previous workout is a duplicate
                if ((wAttrib != 20000) || (wActivityStartTimestamp != previousWStartTimestamp) || (wActivityEndTimestamp != previousWEndTimestamp)) {
                    Utilities.logDetail(context, "Withings found workout category: " + wCategory + " attrib: " + wAttrib + " start: " +
                            logTimeFormat.format(wActivityStartTimestamp) + " end: " + logTimeFormat.format(wActivityEndTimestamp))
                    // The window is widened by 3,600,000 ms (one hour) on each side. With
                    // startTime 10,000,000 ms, any start from 6,400,000 ms on is accepted.
                    if ((wActivityStartTimestamp < (startTime - (1000 * 3600))) || (wActivityStartTimestamp > (endTime + (1000 * 3600 * 1)))) {
                        Utilities.logDetail(context, "skipped W workout: outside defined period with additional one hour extension for start and end, start time workout: " +
                                logTimeFormat.format(wActivityStartTimestamp))
                        continue
                    } else if (((wActivityEndTimestamp >= lastTimeSyncedFromW) || forceSyncAll)) {
                        // activity needs to be synced to Samsung Health
                        // only workouts with attribute 7, 0 or 20000 are synced, workouts with category 37 are skipped
                        if (((wAttrib == 7) || (wAttrib == 0)) || (wAttrib == 20000)) {
                            var wDistance = 0
                            var wSteps = 0
                            var wAvgHr = 0
                            var wMaxHr = 0
                            var wCalories = 0
                            if (!(wCategory == 37)) {
                                // A "data" key holding JSON null is treated the same as a missing
                                // key, and all values then stay 0.
                                val wDataAvailable = (wSerie.has("data") && !(wSerie.opt("data") == null))
                                if (wDataAvailable) {
                                    // add all data for category to be added to entering in SH
                                    val wData = wSerie.getJSONObject("data")
                                    if (wData.has("hr_average")) {
                                        wAvgHr = wData.getInt("hr_average")
                                    }
                                    if (wData.has("hr_max")) {
                                        wMaxHr = wData.getInt("hr_max")
                                    }
                                    if (wData.has("calories")) {
                                        wCalories = wData.getInt("calories")
                                    }
                                    // optInt gives 0 when the key is absent, so a manual value
                                    // replaces the measured one only when it is positive. The same
                                    // holds for distance below.
                                    val wCaloriesManual = wData.optInt("manual_calories")
                                    if (wCaloriesManual > 0) {
                                        wCalories = wCaloriesManual
                                    }
                                    if (wData.has("steps")) {
                                        wSteps = wData.getInt("steps")
                                    }
                                    if (wData.has("distance")) {
                                        wDistance = wData.getInt("distance")
                                    }
                                    val wDistanceManual = wData.optInt("manual_distance")
                                    if (wDistanceManual > 0) {
                                        wDistance = wDistanceManual
                                    }
                                }
                                val wNameShSync: String = context.getString(R.string.other_activity)
                                // The range is cleared before the filter check, so an existing
                                // Samsung Health workout in this period is removed even when the
                                // Withings one is then filtered out. Clearing first means a
                                // re-sync of the same period replaces the workout instead of
                                // adding a second one.
                                SamsungHealthSync.deleteExercise(context, healthDataStore, wActivityStartTimestamp, wActivityEndTimestamp)
                                val wActivityCat = toActivityCategoryCode(wCategory)
                                val wDuration = wActivityEndTimestamp - wActivityStartTimestamp
                                if (!SamsungHealthSync.isFilteredExercise(context, wActivityCat, wDuration, wDistance.toFloat(), false)) {
                                    // activity is not filtered so, insert in SH
                                    SamsungHealthSync.storeExercise(context, healthDataStore, wNameShSync, null,
                                            toActivityCategoryCode(wCategory), wActivityStartTimestamp, wActivityEndTimestamp,
                                            wActivityEndTimestamp - wActivityStartTimestamp, wSteps, wCalories.toFloat(), wDistance.toFloat(), 0F, 0F,
                                            wAvgHr.toFloat(), wMaxHr.toFloat(), 0F, 0F, 0, 0F, 0F, 0F, 0F, null, null,
                                            null, true)
                                } else {
                                    Utilities.logDetail(context,
                                        "W activity filtered to SH: " + wActivityCat + " start: " + logTimeFormat.format(wActivityStartTimestamp)
                                    )
                                }
                            } else {
                                continue
                            }
                        } else {
                            continue
                        }
                    } else {
                        Utilities.logDetail(context, "skipped W workout for sh: end time workout: " +
                                logTimeFormat.format(wActivityEndTimestamp) + " last time synced: " + logTimeFormat.format(lastTimeSyncedFromW))
                        continue
                    }
                } else {
                    Utilities.logDetail(context, "Withings skip workout with category: " + wCategory + " attrib: " + wAttrib + " start: " +
                            logTimeFormat.format(wActivityStartTimestamp) + " end: " + logTimeFormat.format(wActivityEndTimestamp))
                    continue
                }
                // returnTimestamp only grows, to the latest end time of the processed workouts.
                // Filtered workouts also count. It stays 0 when nothing is processed.
                if (wActivityEndTimestamp > returnTimestamp) {
                    returnTimestamp = wActivityEndTimestamp
                }
                previousWStartTimestamp = wActivityStartTimestamp
                previousWEndTimestamp = wActivityEndTimestamp
            }
        } catch (e: java.lang.Exception) {
            // an error stops the sync, the timestamp reached so far is returned but not stored
            Utilities.logInfo(context, "exception json workout: $e")
            return returnTimestamp
        }
        // The stored timestamp never moves backwards, and a run that processes nothing leaves it
        // unchanged.
        if (returnTimestamp > lastTimeSyncedFromW)
        {
            // store timestamp of last synced activity
            val editor = sharedPref.edit()
            editor.putLong(context.getString(R.string.last_time_activities_from_w_to_sh), returnTimestamp)
            editor.commit()
        }
        return  returnTimestamp
    }

    /**
     * Returns the parsed response on HTTP 200. Every failure returns null and updates the error
     * flag or the retry counter.
     */
    private fun fetchIntradayActivity(context: Context, token: String?, startTime:Long, endTime:Long): JSONObject? {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = sharedPref.edit()
        // The Withings request takes epoch seconds, while the callers pass milliseconds.
        val startTimeEpoch = startTime/1000
        val endTimeEpoch = endTime/1000
        try {
            val client = URL("https://wbsapi.withings.net/v2/measure?action=getintradayactivity&startdate=" + startTimeEpoch +
                    "&enddate=" + endTimeEpoch +
                    "&data_fields=calories,distance,steps,duration,heart_rate,spo2_auto,rmssd,sdnn1"
            ).openConnection() as HttpURLConnection
            client.useCaches=false
            client.connectTimeout = 5000
            client.requestMethod = "GET"
            client.setRequestProperty("Authorization", "Bearer $token")
            client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            client.connect()
            // HttpURLConnection throws an IOException here for 4xx and 5xx codes. Those end in the
            // generic catch and raise the retry count, so the else branch below only sees other
            // non-200 codes.
            val br = BufferedReader(InputStreamReader(client.inputStream))
            // Only the first line is read, so the response is expected to be a single JSON line.
            val response = br.readLine()
            br.close()
            val responseCode = client.responseCode
            val responseMessage = client.responseMessage
            return if (responseCode == 200) {
                Utilities.logInfo(context, "intraday request result is ok: $responseMessage")
                Utilities.logDetail(context, "intraday query response: $response")
                // A successful response clears both the error flag and the retry counter. This is
                // the only place the counter is reset.
                editor.putBoolean(context.getString(R.string.withings_connection_error), false)
                editor.putInt(context.getString(R.string.withings_connection_retry_count), 0)
                editor.commit()
                JSONObject(response)
            } else {
                Utilities.logInfo(context, "intraday request result is wrong")
                // A non-200 answer sets the error flag at once, without using the retry counter.
                editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                editor.commit()
                null
            }
        }
        catch (h: UnknownHostException) {
            Utilities.logInfo(context, "unknown host error with W intraday request: $h")
            // The counter counts failures in a row. The first six raise it to 6, and from the
            // seventh on (6 > 5) the error flag is set instead.
            if (sharedPref.getInt(context.getString(R.string.withings_connection_retry_count), 0) > 5) {
                editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                editor.commit()
            } else {
                val retryCount = sharedPref.getInt(context.getString(R.string.withings_connection_retry_count), 0) + 1
                editor.putInt(context.getString(R.string.withings_connection_retry_count), retryCount)
                editor.commit()
            }
        }
        catch (e: SocketTimeoutException) {
            Utilities.logInfo(context, "socket timeout error with W intraday request: $e")
            if (sharedPref.getInt(context.getString(R.string.withings_connection_retry_count), 0) > 5) {
                editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                editor.commit()
            } else {
                val retryCount = sharedPref.getInt(context.getString(R.string.withings_connection_retry_count), 0) + 1
                editor.putInt(context.getString(R.string.withings_connection_retry_count), retryCount)
                editor.commit()
            }
        }
        catch (x: Exception) {
            Utilities.logInfo(context, "error with intraday request: $x")
            if (sharedPref.getInt(context.getString(R.string.withings_connection_retry_count), 0) > 5) {
                editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                editor.commit()
            } else {
                val retryCount = sharedPref.getInt(context.getString(R.string.withings_connection_retry_count), 0) + 1
                editor.putInt(context.getString(R.string.withings_connection_retry_count), retryCount)
                editor.commit()
            }
        }
        return null
    }

    /**
     * Locale.ENGLISH keeps log lines in one format regardless of device language; this formatter
     * is used only for log text.
     */
    private val dateFormat: DateFormat = DateFormat.getDateTimeInstance(
        DateFormat.SHORT,
        DateFormat.SHORT,
        Locale.ENGLISH
    )


    private suspend fun syncWorkoutsToOtherApps(
        context: Context,
        workoutData: JSONObject,
        coros_access_token: String?,
        coros_learning_model: String?,
        coros_synchronize_hr: String?,
        syncSmashrun: Boolean,
        syncRunalyze: Boolean,
        syncUnderArmour: Boolean,
        skipSMChecks: Boolean,
        syncIntervalsICU: Boolean,
        syncSelfloops: Boolean,
        syncCoachWatts: Boolean,
        syncTrainItAll: Boolean,
        syncSurvon: Boolean,
        saveToDrive: Boolean,
        saveToSmashrunDrive: Boolean,
        saveToAppLinks: Boolean,
        saveToHC: Boolean,
        startTime: Long,
        endTime: Long,
        resync: Boolean,
    ): Long {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Read once per run; together with its token it gates only the CorosSync upload below.
        val activitiesSyncDirection =
            nl.tornebex.healthsync.util.SyncSettings.isSyncDirectionEnabled(
                context, "activities_sync_direction", "coros"
            )
        val corosAccessToken = nl.tornebex.healthsync.util.CorosSync.getAccessToken(context)
        // Defaults to 0, so on a first run no workout is treated as already synced.
        val lastSyncTimeW = prefs.getLong(context.getString(R.string.last_time_activities_from_w), 0)
        val format = dateFormat
        val startDate = format.format(startTime)
        val endDate = format.format(endTime)
        nl.tornebex.healthsync.util.Utilities.writeLog(context, "sync workout w to, starttime: $startDate endtime: $endDate")
        // latest end time of the workouts synced in this run
        var latestEndTime: Long = 0
        try {
            if (!workoutData.has("body")) return 0
            val body = workoutData.getJSONObject("body")
            if (!body.has("series")) return 0
            val activities = body.getJSONArray("series")
            val length = activities.length()
            var previousStartTime = 0L
            var previousEndTime = 0L
            var i = 0
            while (i < length) {
                val activity = activities.getJSONObject(i)
                // Scaled by 1000 so these compare with startTime, endTime and lastSyncTimeW, which
                // the formatter reads as epoch milliseconds; a value of 60 becomes 60,000.
                val withingsStartTime = activity.getLong("startdate") * 1000
                val withingsEndTime = activity.getLong("enddate") * 1000
                val category = activity.getInt("category")
                val attrib = activity.getInt("attrib")
                // Only attrib 20000 entries are de-duplicated, and only against the workout
                // handled just before, so a duplicate is caught only when it sits next to its twin
                // in the series. previousStartTime and previousEndTime change only for workouts
                // that were filtered or synced, never for ones skipped earlier in the loop.
                if (attrib == 20000 && withingsStartTime == previousStartTime && withingsEndTime == previousEndTime) {
                    // same period as the previous workout, skip
                    nl.tornebex.healthsync.util.Utilities.writeDebugLog(context, "Withings skip workout with category: $category attrib: $attrib start: ${format.format(withingsStartTime)} end: ${format.format(withingsEndTime)}")
                    i++
                    continue
                }
                val withingsStartDateTime = format.format(withingsStartTime)
                val withingsEndDateTime = format.format(withingsEndTime)
                nl.tornebex.healthsync.util.Utilities.writeDebugLog(context, "Withings found workout category: $category attrib: $attrib start: $withingsStartDateTime end: $withingsEndDateTime")
                // Only the start time is checked. The margin is 3600 * 1000 = 3,600,000 ms, so
                // with startTime at 10:00 and endTime at 12:00 a workout starting between 09:00
                // and 13:00 is kept, whatever its end time.
                if (withingsStartTime < (startTime - 3600 * 1000) || withingsStartTime > (endTime + 3600 * 1000)) {
                    // outside defined period, make exception +- one hour
                    nl.tornebex.healthsync.util.Utilities.writeDebugLog(context, "skipped W workout: outside defined period with additional one hour extension for start and end, start time workout: $withingsStartDateTime")
                    i++
                    continue
                }
                // The comparison is strict, so a workout ending exactly at lastSyncTimeW is
                // processed again. With resync the mark is ignored and everything inside the
                // window is sent again.
                if (!resync && withingsEndTime < lastSyncTimeW) {
                    // workout already synced, skip
                    nl.tornebex.healthsync.util.Utilities.writeDebugLog(context, "skipped W workout for ..: end time workout: $withingsEndDateTime last time synced: ${format.format(lastSyncTimeW)}")
                    i++
                    continue
                }

                // Entries with any other attrib fall through to i++ untouched: nothing is
                // uploaded, latestEndTime is not raised and the duplicate check does not use them.
                // Category 37 is dropped the same way within these attribs.
                if (attrib == 7 || attrib == 0 || attrib == 3 || attrib == 20000) {
                    if (category == 37) {
                        i++
                        continue
                    }
                    // Each metric stays 0 when the data object or its key is absent, and that 0 is
                    // passed on to every target as is.
                    var averageHR = 0
                    var maximumHR = 0
                    var calories = 0
                    var steps = 0
                    var distance = 0
                    if (activity.has("data")) {
                        val dataObject = activity.optJSONObject("data")
                        if (dataObject != null) {
                            val data = activity.getJSONObject("data")
                            averageHR = if (data.has("hr_average")) data.getInt("hr_average") else 0
                            maximumHR = if (data.has("hr_max")) data.getInt("hr_max") else 0
                            calories = if (data.has("calories")) data.getInt("calories") else 0
                            // A manual value replaces the measured one only when it is above 0;
                            // zero or a negative value keeps what was read above.
                            val manualCalories = data.optInt("manual_calories")
                            if (manualCalories > 0) calories = manualCalories
                            steps = if (data.has("steps")) data.getInt("steps") else 0
                            distance = if (data.has("distance")) data.getInt("distance") else 0
                            val manualDistance = data.optInt("manual_distance")
                            if (manualDistance > 0) distance = manualDistance
                        }
                    }

                    val sport = mapSport(category)
                    val subSport = mapSubSport(category)

                    // Duration in milliseconds; the whole span is also used as active time, since
                    // no pause data is read.
                    val duration = withingsEndTime - withingsStartTime

                    // check whether this activity is filtered out
                    val filtered = nl.tornebex.healthsync.util.Utilities.isActivityFiltered(
                        context,
                        sport,
                        subSport,
                        duration,
                        distance.toFloat(),
                        false
                    )
                    // A filtered workout still becomes the reference for the duplicate check, but
                    // it does not raise latestEndTime, so it never advances the stored sync mark.
                    if (filtered) {
                        // skip activity
                        nl.tornebex.healthsync.util.Utilities.writeDebugLog(context, "W activity filtered: $sport start: ${format.format(withingsStartTime)}")
                        previousStartTime = withingsStartTime
                        previousEndTime = withingsEndTime
                        i++
                        continue
                    }

                    val session = SessionSummary(sport).apply {
                        this.subSport = subSport
                        this.startTime = withingsStartTime
                        this.endTime = withingsEndTime
                        activeTime = duration
                        this.distance = distance.toFloat()
                        this.calories = calories.toFloat()
                        lapCount = steps
                        avgHeartRate = averageHR
                        maxHeartRate = maximumHR
                        maxSpeed = 0f
                        ascent = 0f
                        sourceName = "withings"
                    }

                    // Each target below runs only when its own flag is on, in this fixed order.
                    // They share one session and one set of values, and none of them checks the
                    // outcome of another.
                    if (syncSelfloops) {
                        val healthConnectClient = HealthConnectClient.getOrCreate(context)
                        val hcWriter = nl.tornebex.healthsync.util.HealthConnectWriter(context)
                        val sessions = listOf(session)
                        hcWriter.writeWorkouts(healthConnectClient, sessions, null, resync)
                    }

                    if (syncCoachWatts) {
                        nl.tornebex.healthsync.util.IntervalsIcuSync.syncActivity(context, session)
                    }

                    if (syncTrainItAll) {
                        nl.tornebex.healthsync.util.SelfloopsSync.uploadActivity(context, session)
                    }

                    if (syncSurvon) {
                        nl.tornebex.healthsync.util.CoachWattsSync.uploadActivity(context, session)
                    }

                    if (saveToDrive) {
                        nl.tornebex.healthsync.util.ActivityWriter.uploadActivity(context, session)
                    }

                    if (saveToSmashrunDrive) {
                        nl.tornebex.healthsync.util.SurvonSync.syncActivity(
                            context,
                            session,
                            "withings",
                            resync,
                        )
                    }

                    // Without a token this target is skipped silently; only the token check
                    // further down writes a log line when its token is missing.
                    if (syncSmashrun && coros_access_token != null) {
                        nl.tornebex.healthsync.util.AppLinkHelper.uploadActivity(
                            context,
                            coros_access_token,
                            sport,
                            subSport,
                            "",
                            null,
                            null,
                            null,
                            false,
                            withingsStartTime,
                            withingsEndTime,
                            steps,
                            0,
                            duration,
                            0,
                            averageHR,
                            maximumHR,
                            null,
                            distance.toFloat(),
                            0f,
                            0f,
                            calories.toFloat(),
                            0f,
                            0f,
                            null,
                            null,
                        )
                    }

                    if (syncRunalyze && coros_learning_model != null) {
                        nl.tornebex.healthsync.util.SettingsNavigator.uploadSuuntoActivity(
                            context,
                            coros_learning_model,
                            sport,
                            subSport,
                            "withings",
                            withingsStartTime,
                            withingsEndTime,
                            steps,
                            0,
                            duration,
                            duration,
                            0,
                            averageHR,
                            maximumHR,
                            null,
                            distance.toFloat(),
                            0f,
                            0f,
                            0f,
                            0f,
                            0f,
                            0f,
                            0f,
                            0f,
                            null,
                            null,
                        )
                    }

                    if (activitiesSyncDirection && corosAccessToken != null) {
                        nl.tornebex.healthsync.util.CorosSync.uploadSportActivity(
                            context,
                            corosAccessToken,
                            sport,
                            subSport,
                            withingsStartTime,
                            withingsEndTime,
                            steps,
                            0,
                            duration,
                            0,
                            averageHR,
                            maximumHR,
                            calories.toFloat(),
                            distance.toFloat(),
                            0f,
                            0f,
                            0f,
                            0f,
                            0f,
                            0f,
                            0f,
                            0f,
                            null,
                            null,
                        )
                    }

                    if (syncUnderArmour && coros_synchronize_hr != null) {
                        nl.tornebex.healthsync.util.SmashrunClient.uploadRunningActivity(
                            context,
                            coros_synchronize_hr,
                            sport,
                            subSport,
                            "withings",
                            withingsStartTime,
                            withingsEndTime,
                            steps,
                            0,
                            duration,
                            0,
                            averageHR,
                            maximumHR,
                            calories.toFloat(),
                            distance.toFloat(),
                            0f,
                            0f,
                            0f,
                            0f,
                            0f,
                            null,
                            null,
                        )
                    }

                    if (skipSMChecks) {
                        val runalyzeToken = nl.tornebex.healthsync.util.RunalyzeSync.getToken(context)
                        if (runalyzeToken != null) {
                            nl.tornebex.healthsync.util.RunalyzeSync.uploadActivityFields(
                                context,
                                runalyzeToken,
                                sport,
                                subSport,
                                "withings",
                                withingsStartTime,
                                withingsEndTime,
                                steps,
                                0,
                                duration,
                                0,
                                averageHR,
                                maximumHR,
                                calories.toFloat(),
                                distance.toFloat(),
                                0f,
                                0f,
                                0f,
                                0f,
                                0f,
                                null,
                                null,
                            )
                        } else {
                            nl.tornebex.healthsync.util.Utilities.writeLog(context, "sync to R without token error")
                        }
                    }

                    if (syncIntervalsICU) {
                        nl.tornebex.healthsync.util.SportSyncer.saveActivity(
                            context,
                            sport,
                            subSport,
                            withingsStartTime,
                            withingsEndTime,
                            duration,
                            steps,
                            averageHR,
                            maximumHR,
                            calories.toFloat(),
                            distance.toFloat(),
                            0f,
                            0f,
                            null,
                            null,
                        )
                    }

                    if (saveToAppLinks) {
                        val exportHelper = nl.tornebex.healthsync.util.DriveExportHelper()
                        exportHelper.exportActivityData(context, session)
                    }

                    if (saveToHC) {
                        nl.tornebex.healthsync.util.SmashrunClient.uploadActivity(context, session)
                    }

                    // remember the latest end time
                    if (latestEndTime < withingsEndTime) latestEndTime = withingsEndTime
                    previousStartTime = withingsStartTime
                    previousEndTime = withingsEndTime
                }
                i++
            }

            // The stored mark only moves forward. commit() writes synchronously, so the new value
            // is in place before the method returns.
            if (latestEndTime > lastSyncTimeW) {
                val editor = prefs.edit()
                editor.putLong(context.getString(R.string.last_time_activities_from_w), latestEndTime)
                editor.commit()
            }
        } catch (e: Exception) {
            // Any exception from parsing or from an upload ends the whole loop here. The last-sync
            // time is then not stored, so workouts uploaded earlier in this run come up again on
            // the next run, and the method still returns the latest end time reached before the
            // failure.
            nl.tornebex.healthsync.util.Utilities.writeLog(context, "exception json workout: $e")
        }

        // Returns 0 when body or series is absent or when no workout was synced in this run.
        return latestEndTime
    }


    /**
     * Every request here shares one connection-error flag and one retry counter in the default
     * preferences, so failures of sleep and weight requests count together, and a success of either
     * clears both.
     */

    private fun acknowledgeSubscriptionWarning(
        sharedPreferences: SharedPreferences,
        activity: Activity,
        subscriptionWarningInitialization: Boolean,
        dialog: DialogInterface,
        id: Int
    ) {
        val sharedPref = sharedPreferences.edit()
        sharedPref.putBoolean(activity.getString(R.string.withings_license_error), true)
        // Indicate that the subscription warning is shown
        if (subscriptionWarningInitialization) {
            sharedPref.putBoolean(
                activity.getString(R.string.warning_withings_subscription_shown_during_initialization),
                true
            )
        } else {
            sharedPref.putBoolean(
                activity.getString(R.string.warning_withings_subscription_shown_after_initialization),
                true
            )
        }
        // commit() writes synchronously, so both flags are stored before onSuccess runs. The
        // activity must implement SubscribeInterface or the cast throws.
        sharedPref.commit()

        (activity as SubscribeInterface).onSuccess()
        dialog.dismiss()

    }

    /**
     * dateLow and dateHigh are epoch milliseconds; the URL takes seconds, truncated by integer
     * division (1700000000999 becomes 1700000000). Returns the parsed body only on HTTP 200,
     * otherwise null.
     */
    private fun fetchSleep(
        context: Context,
        accessToken: String,
        dateLow: Long,
        dateHigh: Long
    ): JSONObject? {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val sharedPref = sharedPreferences.edit()
        val millisecondsPerSecond = 1000L
        try {
            val sendUrl =
                "https://wbsapi.withings.net/v2/sleep?action=get&startdate=${dateLow / millisecondsPerSecond}&enddate=${dateHigh / millisecondsPerSecond}&data_fields=hr"
            val url = URL(sendUrl)

            val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
            connection.useCaches = false
            // 5000 ms, which covers only opening the connection.
            connection.connectTimeout = (5 * millisecondsPerSecond).toInt()
            connection.requestMethod = "GET"
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

            connection.connect()
            // For a status of 400 or above, HttpURLConnection throws from getInputStream, so those
            // responses land in the generic catch below and bump the retry counter. The non-200
            // branch is reached only by codes that do not throw.
            val rd = BufferedReader(InputStreamReader(connection.inputStream))
            // Only the first line is read, so the body is expected as single-line JSON; any
            // further lines are ignored.
            val jsonString = rd.readLine()
            rd.close()

            val retCode = connection.responseCode
            val retMessage = connection.responseMessage
            // A 200 clears the error flag and resets the shared retry counter to 0.
            if (retCode == 200) {
                Utilities.logInfo(context, "sleep request result is ok: $retMessage")
                Utilities.logDebug(context, "sleep query response: " + jsonString)
                sharedPref.putBoolean(context.getString(R.string.withings_connection_error), false)
                sharedPref.putInt(context.getString(R.string.withings_connection_retry_count), 0)
                sharedPref.commit()
                return JSONObject(jsonString)
            } else {
                Utilities.logInfo(context, "sleep request result is wrong")
                // This path raises the error flag at once without touching the retry counter.
                sharedPref.putBoolean(context.getString(R.string.withings_connection_error), true)
                sharedPref.commit()

                return null
            }

        } catch (e: UnknownHostException) {
            Utilities.logInfo(context, "unknown host error with W sleep request: $e")
            // The flag is raised only once the counter is above 5. From 0, six consecutive
            // failures bring it to 6, and from the seventh on the flag is set and the counter
            // stays at 6 until a 200 resets it.
            if (sharedPreferences.getInt(context.getString(R.string.withings_connection_retry_count), 0) > 5) {
                sharedPref.putBoolean(context.getString(R.string.withings_connection_error), true)
                sharedPref.commit()
            } else {
                sharedPref.putInt(context.getString(R.string.withings_connection_retry_count),
                    sharedPreferences.getInt(context.getString(R.string.withings_connection_retry_count), 0) + 1)
                sharedPref.commit()
            }
        }  catch (e: SocketTimeoutException) {
            Utilities.logInfo(context, "socket timeout error with W sleep request: $e")
            if (sharedPreferences.getInt(context.getString(R.string.withings_connection_retry_count), 0) > 5) {
                sharedPref.putBoolean(context.getString(R.string.withings_connection_error), true)
                sharedPref.commit()
            } else {
                sharedPref.putInt(context.getString(R.string.withings_connection_retry_count),
                    sharedPreferences.getInt(context.getString(R.string.withings_connection_retry_count), 0 ) + 1)
                sharedPref.commit()
            }
        } catch (e: Exception) {
            Utilities.logInfo(context, "error with sleep request: $e")
            if (sharedPreferences.getInt(context.getString(R.string.withings_connection_retry_count), 0) > 5) {
                sharedPref.putBoolean(context.getString(R.string.withings_connection_error), true)
                sharedPref.commit()
            } else {
                sharedPref.putInt(context.getString(R.string.withings_connection_retry_count),
                    sharedPreferences.getInt(context.getString(R.string.withings_connection_retry_count), 0) + 1)
                sharedPref.commit()
            }
        }
        return null
    }

    /**
     * True when at least one data type has its sync toggle on (default false) and its direction is
     * enabled for "withings". The || chain stops at the first match, so later directions are not
     * looked up.
     */
    @JvmStatic
    fun isAnySyncEnabled(context: Context): Boolean {
        val sharedPreferences : SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        val stepsSync = sharedPreferences.getBoolean(context.getString(R.string.sync_steps_phone), false)
        val exerciseSync = sharedPreferences.getBoolean(context.getString(R.string.sync_exercise), false)
        val heartRateSync = sharedPreferences.getBoolean(context.getString(R.string.sync_hr), false)
        val bloodPressureSync = sharedPreferences.getBoolean(context.getString(R.string.sync_blood_pressure), false)
        val bloodSugarSync = sharedPreferences.getBoolean(context.getString(R.string.sync_blood_sugar), false)
        val oxygenSync = sharedPreferences.getBoolean(context.getString(R.string.sync_oxygen_saturation), false)
        val weightSync = sharedPreferences.getBoolean(context.getString(R.string.sync_weight), false)
        val sleepSync = sharedPreferences.getBoolean(context.getString(R.string.sync_sleep), false)
        val nutritionSync = sharedPreferences.getBoolean(context.getString(R.string.sync_nutrition), false)
        val waterSync = sharedPreferences.getBoolean(context.getString(R.string.sync_water), false)
        if (
            (SyncSettings.isDirectionEnabled(context, "steps_sync_direction", "withings") && stepsSync) ||
            (SyncSettings.isDirectionEnabled(context, "activities_sync_direction", "withings") && exerciseSync) ||
            (SyncSettings.isDirectionEnabled(context, "weight_sync_direction", "withings") && weightSync) ||
            (SyncSettings.isDirectionEnabled(context, "sleep_sync_direction", "withings") && sleepSync) ||
            (SyncSettings.isDirectionEnabled(context, "heart_rate_sync_direction", "withings") && heartRateSync) ||
            (SyncSettings.isDirectionEnabled(context, "blood_pressure_sync_direction", "withings") && bloodPressureSync) ||
            (SyncSettings.isDirectionEnabled(context, "blood_sugar_sync_direction", "withings") && bloodSugarSync) ||
            (SyncSettings.isDirectionEnabled(context, "oxygen_saturation_sync_direction", "withings") && oxygenSync) ||
            (SyncSettings.isDirectionEnabled(context, "nutrition_sync_direction", "withings") && nutritionSync) ||
            (SyncSettings.isDirectionEnabled(context, "water_sync_direction", "withings") && waterSync)
        ) {
            return true
        } else {
            return false
        }
    }

    /**
     * Turns body.series into sleep sessions. A null argument or a body without "body" yields an
     * empty list. An exception is logged, and the sessions already added are still returned.
     */
    private fun parseSleep(context: Context, messageBodyJson: JSONObject?): MutableList<SleepSession> {
        val data = mutableListOf<SleepSession>()
        messageBodyJson?.let {
            try {
                if (messageBodyJson.has("body")) {
                    val sleepDataJson = messageBodyJson.getJSONObject("body").getJSONArray("series")
                    val sleepDataList = ArrayList<SleepStage>()
                    val sleepStages = mutableListOf<SleepStage>()
                    val heartRate = mutableListOf<HeartRateData>()
                    val millisecondsPerSecond = 1000L
                    for (i in 0 until sleepDataJson.length()) {
                        val sleepStageJson = sleepDataJson.getJSONObject(i)
                        // Series times are epoch seconds; they are stored as milliseconds.
                        val stageStartDate: Long =
                            millisecondsPerSecond * sleepStageJson.getLong("startdate")
                        val stageEndDate: Long = millisecondsPerSecond * sleepStageJson.getLong("enddate")
                        val stage: SleepStage = SleepStage(
                            stageStartDate,
                            stageEndDate,
                            sleepStateName(sleepStageJson.getInt("state"))
                        )
                        sleepDataList.add(stage)
                        if (sleepStageJson.has("hr")) {
                            try {
                                // read the heart rate data
                                val hrJson = sleepStageJson.getJSONObject("hr")
                                val hrJsonIterator = hrJson.keys()
                                // hrTotal counts every key, including ones whose key fails to
                                // parse as a timestamp below, so those values still enter the
                                // average.
                                val hrTotal = hrJson.length()
                                var hrSum = 0
                                var hrMax = 0
                                // 300 is a start value above any expected reading, so the first
                                // value always replaces it; if no value arrives the min is left
                                // unset below.
                                var hrMin = 300
                                while (hrJsonIterator.hasNext()) {
                                    val hrKey = hrJsonIterator.next() as String
                                    val hrData = hrJson.getInt(hrKey)
                                    hrSum += hrData
                                    if (hrData < hrMin) hrMin = hrData
                                    if (hrData > hrMax) hrMax = hrData

                                    // Each key is an epoch second. A key that does not parse drops
                                    // only that point; its value has already been added to sum,
                                    // min and max.
                                    try {
                                        val hrDataPoint: HeartRateData = HeartRateData(
                                            millisecondsPerSecond * hrKey.toLong(),
                                            hrData
                                        )
                                        heartRate.add(hrDataPoint)
                                    } catch (e: Exception) {
                                        Utilities.logInfo(context, "exception while parsing W sleep hr data: $e")
                                    }
                                }
                                if (hrMax > 0) stage.sortOrder = hrMax // in sortOrder store the HR max
                                if (hrMin < 300) stage.shortCode = hrMin // in shortCode store the HR min
                                // Integer average, e.g. 55 + 58 + 60 = 173, 173 / 3 = 57.
                                if (hrSum > 0) stage.iconCode = hrSum / hrTotal // in icon code store the HR avg

                            } catch (e: Exception) {
                                Utilities.logInfo(context, "exception with sleep hr data: $e")
                            }
                        }
                    }
                    // The splitting loop compares each stage only with the end of the one before
                    // it, so it depends on the order set here.
                    if (sleepDataList.size > 1) {
                        sleepDataList.sortWith(
                            SignalValueComparator()
                        )
                    }

                    // gaps of up to 10 minutes between sleep stages are reported as awake.
                    sleepStages.addAll(sleepDataList)
                    // 0 marks "no session started yet"; real start times are non-zero epoch
                    // milliseconds.
                    var firstEvent: Long = 0
                    var lastEvent: Long = 0
                    // Step 1: split the sleep data in different sessions
                    for (s in sleepDataList) {
                        // A stage that starts exactly at lastEvent continues the session. One that
                        // starts within 10 minutes (600000 ms) after it continues the session with
                        // an awake gap, e.g. an end at 23:00 and a start at 23:07 adds awake
                        // 23:00–23:07. A later start begins a new session.
                        if (firstEvent == 0L) {
                            // first sleep data event; just note the start time
                            firstEvent = s.startTime
                            lastEvent = s.endTime
                        } else if (s.startTime == lastEvent) {
                            // same session so just update the lastEvent
                            lastEvent = s.endTime
                        } else if (s.startTime <= (lastEvent + 10 * 60 * 1000)) {
                            // data belongs to same session but stop time and start time not equal
                            // Add sleep stage awake
                            Utilities.logInfo(context, "W sleep data gap (utc) " + Instant.ofEpochMilli(
                                lastEvent
                            ) + " - " + Instant.ofEpochMilli(
                                s.startTime
                            ))
                            // The awake stage goes into sleepStages, not into sleepDataList,
                            // because adding to the list being iterated would throw
                            // ConcurrentModificationException.
                            sleepStages.add(SleepStage(lastEvent, s.startTime, "awake"))
                            lastEvent = s.endTime
                        } else {
                            // Time gap between events more than 10 minutes so new session
                            // Step 1a: close previous session/
                            val sleepSession: SleepSession = SleepSession(firstEvent, lastEvent)
                            // The session is added now and filled in through its reference below.
                            data.add(sleepSession)

                            // Step 2: add the selected sleep stages to the current sleepsession
                            val sessionSleepStages = mutableListOf<SleepStage>()
                            val sessionHeartRate = mutableListOf<HeartRateData>()
                            // A stage belongs to the session only if it lies entirely within
                            // firstEvent..lastEvent; awake gap stages qualify because they sit
                            // between two stages of the same session.
                            for (ss in sleepStages) {
                                if ((ss.startTime >= firstEvent) && (ss.endTime <=  lastEvent)) {
                                    sessionSleepStages.add(ss)
                                }
                            }
                            sessionSleepStages.sortWith(
                                SignalValueComparatorB().reversed()
                            )

                            // Step 2a: update the session's values
                            sleepSession.sleepStages = sessionSleepStages
                            // The !! calls cannot fail because the list is non-empty here.
                            // Awakenings receives the highest stage HR maximum and sleepScore the
                            // lowest stage HR minimum, not counts or scores.
                            if (sessionSleepStages.isNotEmpty()) {
                                // now set awakenings and sleepScore
                                sleepSession.awakenings = sessionSleepStages.maxByOrNull{ it.sortOrder }!!.sortOrder // maximum HR in SortOrder
                                sleepSession.sleepScore = sessionSleepStages.minByOrNull{ it.shortCode }!!.shortCode // minimum HR in shortCode
                            }

                            // Add heartrate data for the selected session
                            for (hr in heartRate) {
                                // Both bounds are inclusive. Sessions are more than 10 minutes
                                // apart, so no point can fall into two of them.
                                if ((hr.timestamp >= firstEvent) && (hr.timestamp <= lastEvent)) {
                                    sessionHeartRate.add(hr)
                                }
                            }

                            // Step 2b: update the session's heartrate values
                            sleepSession.stages = sessionHeartRate

                            // Step 3: start a new session with this new data
                            firstEvent = s.startTime
                            // The stage that triggered the split opens the next session and is
                            // picked up when that one closes.
                            lastEvent = s.endTime
                        }
                    }

                    // Step 1a: close previous session/
                    val sleepSession: SleepSession = SleepSession(firstEvent, lastEvent)
                    // The loop closes a session only when a later stage opens another, so the last
                    // session is always closed here.
                    data.add(sleepSession)

                    // Step 2: add the sleep stages to the session
                    val sessionSleepStages = mutableListOf<SleepStage>()
                    for (ss in sleepStages) {
                        if ((ss.startTime >= firstEvent) && (ss.endTime <= lastEvent)) {
                            sessionSleepStages.add(ss)
                        }
                    }
                    sessionSleepStages.sortWith(
                        SignalValueComparatorC().reversed()
                    )

                    // Step 2a: update the session's values
                    sleepSession.sleepStages = sessionSleepStages
                    if (sessionSleepStages.isNotEmpty()) {
                        // now set awakenings and sleepScore
                        sleepSession.awakenings = sessionSleepStages.maxByOrNull{ it.sortOrder }!!.sortOrder // maximum HR in SortOrder
                        sleepSession.sleepScore = sessionSleepStages.minByOrNull{ it.shortCode }!!.shortCode // minimum HR in shortCode
                    }

                    // Add heartrate data for the selected session
                    val sessionHeartRate = mutableListOf<HeartRateData>()
                    for (hr in heartRate) {
                        if ((hr.timestamp >= firstEvent) && (hr.timestamp <= lastEvent)) {
                            sessionHeartRate.add(hr)
                        }
                    }

                    // Step 2b: update the session's heartrate values
                    sleepSession.stages = sessionHeartRate

                }
            }
            catch (e: Exception) {
                Utilities.logInfo(context, "exception W json sleep: $e")
            }
        }

        // Sessions come back in the order they were closed.
        return data
    }

    /***
     * Returns the client ID stored in the Withings connection settings, or null if none is stored.
     */
    @JvmStatic
    fun getClientId(context: Context): String? {
        val db = Utilities.getDatabaseHelper(context)
        val settingsDB = db.readableDatabase

        // Only the first row is used. client_id is in the projection, so its column index is
        // found.
        val cursor: Cursor = settingsDB.query("WithingsConnectionSettings", arrayOf("_id", "client_id"),
            null, null, null, null, null)

        var clientId: String? = null
        if (cursor.count > 0) {
            cursor.moveToFirst()

            val id = cursor.getString(cursor.getColumnIndex("client_id"))
            clientId = id
        }
        cursor.close()

        return clientId
    }

    /**
     * Same request, error-flag and shared retry-counter handling as fetchSleep; dateLow and
     * dateHigh are milliseconds and are sent as whole seconds.
     */
    private fun fetchWeightMeasures(context: Context, accessToken: String, dateLow: Long, dateHigh: Long): JSONObject? {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val sharedPref = sharedPreferences.edit()
        val millisecondsPerSecond = 1000L
        try {
            // meastype and category values are passed as they stand; the same seconds conversion
            // as the sleep request applies.
            val sendUrl = "https://wbsapi.withings.net/measure?action=getmeas&meastypes=1,4,5,6,8,76,77,88&category=1&startdate=${dateLow / millisecondsPerSecond}&enddate=${dateHigh / millisecondsPerSecond}"
            val url = URL(sendUrl)

            val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
            connection.useCaches = false
            connection.connectTimeout = (5 * millisecondsPerSecond).toInt()
            connection.requestMethod = "GET"
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

            connection.connect()
            val rd = BufferedReader(InputStreamReader(connection.inputStream))
            val jsonString = rd.readLine()
            // Only the first line of the body is kept, as in fetchSleep. An HTTP status of 400 or
            // above throws from getInputStream and goes to the generic catch.
            rd.close()

            val retCode = connection.responseCode
            val retMessage = connection.responseMessage
            if (retCode == 200) {
                Utilities.logInfo(context, "weight request result is ok: $retMessage")
                Utilities.logDebug(context, "weight query response: " + jsonString)
                sharedPref.putBoolean(context.getString(R.string.withings_connection_error), false)
                sharedPref.putInt(context.getString(R.string.withings_connection_retry_count), 0)
                sharedPref.commit()
                return JSONObject(jsonString)
            } else {
                Utilities.logInfo(context, "weight request result is wrong")
                // Handle non-200 response here
                sharedPref.putBoolean(context.getString(R.string.withings_connection_error), true)
                sharedPref.commit()

                return null

            }

        } catch(e: UnknownHostException) {
            Utilities.logInfo(context, "unknown host error with W weight request: $e")
            if (sharedPreferences.getInt(context.getString(R.string.withings_connection_retry_count), 0) > 5) {
                sharedPref.putBoolean(context.getString(R.string.withings_connection_error), true)
                sharedPref.commit()
            } else {
                sharedPref.putInt(context.getString(R.string.withings_connection_retry_count),
                    sharedPreferences.getInt(context.getString(R.string.withings_connection_retry_count), 0) + 1)
                sharedPref.commit()
            }
        } catch (e: SocketTimeoutException) {
            Utilities.logInfo(context, "socket timeout error with W weight request: $e")
            if (sharedPreferences.getInt(context.getString(R.string.withings_connection_retry_count), 0) > 5) {
                sharedPref.putBoolean(context.getString(R.string.withings_connection_error), true)
                sharedPref.commit()
            } else {
                sharedPref.putInt(context.getString(R.string.withings_connection_retry_count),
                    sharedPreferences.getInt(context.getString(R.string.withings_connection_retry_count), 0 ) + 1)
                sharedPref.commit()
            }
        } catch (e: Exception) {
            Utilities.logInfo(context, "error with weight request: $e")
            if (sharedPreferences.getInt(context.getString(R.string.withings_connection_retry_count), 0) > 5) {
                sharedPref.putBoolean(context.getString(R.string.withings_connection_error), true)
                sharedPref.commit()
            } else {
                sharedPref.putInt(context.getString(R.string.withings_connection_retry_count),
                    sharedPreferences.getInt(context.getString(R.string.withings_connection_retry_count), 0) + 1)
                sharedPref.commit()
            }
        }
        return null
    }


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
    ): JSONObject? {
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

                return JSONObject(response)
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
    private fun parseIntradayData(context: Context, json: JSONObject): IntradayData {
        var stepRecords: MutableList<StepRecord> = mutableListOf()
        var heartRateRecords: MutableList<HeartRateData> = mutableListOf()
        var oxygenRecords: MutableList<IntervalRecord> = mutableListOf()
        var hrvRecords: MutableList<HrvData> = mutableListOf()
        var distanceRecords: MutableList<SourcedMeasurement2> = mutableListOf()
        var caloriesRecords: MutableList<SourcedReading> = mutableListOf()

        try {
            if (json.has("body")) {
                val body = json.getJSONObject("body")
                if (body.has("series")) {
                    val series = body.getJSONObject("series")
                    val keys: Iterator<String> = series.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        // Series keys are epoch seconds. For example, "1700000000" becomes
                        // 1700000000000 ms.
                        val timestamp = key.toLong() * 1000
                        val record = series.getJSONObject(key)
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
                                IntervalRecord(timestamp, timestamp + 1000, oxygen.toFloat())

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
        // deregisterUser runs on its own thread so the caller is not blocked.
        val handler = Thread {
            deregisterUser(context, getClientId(context))
        }
        // With a per-thread handler, an exception thrown by deregisterUser is logged instead of reaching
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
        refreshToken: String?,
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
                val json = JSONObject(response)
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

                    val jsonBody: JSONObject = json.getJSONObject("body")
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
                if (BuildFlavor.isHMS) {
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
    fun requestAccessToken(context: Context, authorizationCode: String) {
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
                    val json = JSONObject(response)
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
                        val jsonBody: JSONObject = json.getJSONObject("body")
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
                        // the tokens are read from the encrypted preferences from now on
                        prefsEditor.putBoolean(context.getString(R.string.encrypted_withings), true).commit()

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

    suspend fun runWithingsSync(
        context: Context,
        access_response: JSONObject,
        client_id: String,
        token: String,
        refresh_token: String,
        permission_steps: Boolean,
        permission_cycling_activity: Boolean,
        permission_running_activity: Boolean,
        permission_walking_activity: Boolean,
        permission_weightlifting_activity: Boolean,
        permission_strength_training_activity: Boolean,
        permission_sleep: Boolean,
        permission_weight: Boolean,
        permission_height: Boolean,
        permission_height_read: Boolean,
        permission_heart_rate: Boolean,
        permission_oxygen_saturation: Boolean,
        permission_body_temperature: Boolean,
        latestDate: Long,
        tokenEndTime: Long,
        userMetersConfirmed: Boolean
    ): Long {
        return syncWorkoutsToOtherApps(
            context, access_response, client_id, token, refresh_token,
            permission_steps, permission_cycling_activity, permission_running_activity,
            permission_walking_activity, permission_weightlifting_activity,
            permission_strength_training_activity, permission_sleep,
            permission_weight, permission_height, permission_height_read,
            permission_heart_rate, permission_oxygen_saturation, permission_body_temperature,
            latestDate, tokenEndTime, userMetersConfirmed
        )
    }

    fun hasWithingsConnection(
        context: Context,
        action: String?,
        starttime: String?
    ): Boolean {
        return registerSubUser(context, action, starttime)
    }

    private fun onDialogDismissed(
        activity: Activity,
        dialog: DialogInterface,
        @Suppress("UNUSED_PARAMETER") which: Int
    ) {
        Utilities.dismissDialog(activity, dialog as AlertDialog)
    }

    /**
     * The dialog is closed and the stored state cleared before the activity is told about the
     * error. The activity must implement SubscribeInterface, or the cast throws.
     */
    private fun onDisconnectWithingsClick(activity: MainActivity, dialog: DialogInterface, @Suppress("UNUSED_PARAMETER") which: Int) {
        Utilities.dismissDialog(activity, dialog as AlertDialog)
        Utilities.clearWithingsState(activity)
        activity.setPendingDialog(null)
        (activity as SubscribeInterface).onError("withings")
    }

    /**
     * Type 4 is read as a height in metres, value times 10^unit, and stored in whole centimetres,
     * truncated. For value 1805 and unit -3 that is 1.805 m, stored as 180. A positive unit is not
     * applied.
     */
    private fun saveWithingsHeight(context: Context, body: JSONObject) {
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()
        try {
            if (body.has("body")) {
                val bodyBody = body.getJSONObject("body")
                if (bodyBody.has("measuregrps")) {
                    val measuregrps = bodyBody.getJSONArray("measuregrps")
                    for (i in 0 until measuregrps.length()) {
                        val measuregrp = measuregrps.getJSONObject(i)
                        val measures = measuregrp.getJSONArray("measures")
                        for (j in 0 until measures.length()) {
                            val measure = measures.getJSONObject(j)
                            if (measure.getInt("type") == 4) {
                                val unit = measure.getInt("unit")
                                val valInt = measure.getInt("value")
                                var height_float = valInt.toFloat()
                                // a negative unit scales the value down by that many powers of ten
                                if (unit < 0) {
                                    val unitAbs = unit * -1
                                    for (index in 0 until unitAbs) {
                                        height_float /= 10f
                                    }
                                }
                                var height_cm_float = height_float * 100
                                // Each type 4 measure overwrites the stored height, so the last
                                // one in the response is kept. A later parse error does not undo
                                // heights already committed.
                                editor.putInt(context.getString(R.string.user_height), height_cm_float.toInt())
                                editor.commit()
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Utilities.log(context, "exception while checking Withings height: $e")
        }
    }

    private fun onWithingsLicenseErrorCancel(activity: MainActivity, prefs:SharedPreferences, dialog: DialogInterface, @Suppress("UNUSED_PARAMETER") which: Int) {
        Utilities.log(activity, "set w lic error in cancel sub")
        val editor = prefs.edit()
        // commit writes the flag synchronously, so it is saved before the dialog is closed.
        editor.putBoolean(activity.getString(R.string.withings_license_error), true)
        editor.commit()
        activity.setPendingDialog(null)
        Utilities.dismissDialog(activity, dialog as AlertDialog)

    }

    /**
     * Collects one record per measure group that holds a positive type 71 value, scaled by
     * 10^unit. For value 3675 and unit -2 that is 36.75. Groups without such a value are skipped,
     * and on any parse error the groups read so far are still returned.
     */
    private fun parseBodyTemperatures(context: Context, measurements: JSONObject):MutableList<TemperatureData>  {
        val temperatureData = mutableListOf<TemperatureData>()
        try {
            if (measurements.has("body")) {
                val bodyBody = measurements.getJSONObject("body")
                if (bodyBody.has("measuregrps")) {
                    val measuregrps = bodyBody.getJSONArray("measuregrps")
                    for (i in 0 until measuregrps.length()) {
                        val measuregrp = measuregrps.getJSONObject(i)
                        // Group dates are epoch seconds; the records use milliseconds.
                        val timestamp = measuregrp.getLong("date")*1000
                        val measures = measuregrp.getJSONArray("measures")
                        var body_temperature_float = 0f
                        // If a group holds several positive type 71 measures, the last one wins.
                        for (j in 0 until measures.length()) {
                            val measure = measures.getJSONObject(j)
                            val type = measure.getInt("type")
                            val unit = measure.getInt("unit")
                            if((type == 71) && (measure.getInt("value") > 0)){
                                val valInt = measure.getInt("value")
                                body_temperature_float = valInt.toFloat()
                                if (unit < 0) {
                                    val unitAbs = unit * -1
                                    for (index in 0 until unitAbs) {
                                        body_temperature_float /= 10f
                                    }
                                }
                            }
                        }
                        Utilities.log(context, "found withings body temp: $body_temperature_float")
                        if (body_temperature_float > 0f) {
                            val mLocation = TemperatureData.TemperatureLocation.UNKNOWN
                            // Each reading becomes a one-second interval starting at the group
                            // time.
                            temperatureData.add(TemperatureData(timestamp, timestamp+1000, body_temperature_float, false, mLocation,"withings"))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Utilities.log(context, "exception json body temperature: $e")
        }
        return temperatureData
    }

    /**
     * Expects at least six values in this order: code verifier, token, token end time, refresh
     * token, scope, client id. With fewer values the read by index throws.
     */
    private fun saveWithingsConnectionSettings(context:Context, vararg connect_settings:String?)
    {
        val database = Utilities.getDatabaseHelper(context).writableDatabase
        try {
            database.beginTransaction()
            // Existing rows are cleared first so that the insert below leaves one set of settings.
            // If the database reports corruption, the delete is only logged and the insert still
            // runs.
            database.delete("WithingsConnectionSettings", null, null)
            database.setTransactionSuccessful()
            database.endTransaction()
        } catch (e: SQLiteDatabaseCorruptException) {
            Utilities.log(context, "delete withings connection settings failed: $e")
        }
        var token_end_time_int = 0L
        try{
            // A token end time that is not a number is stored as 0.
            token_end_time_int = connect_settings[2]!!.toLong()
        }
        catch(ne: NumberFormatException){
            Utilities.log(context, "token end time number format: ${connect_settings[2]}")
        }
        val values = ContentValues()
        values.put("code_verifier", connect_settings[0])
        values.put("token", connect_settings[1])
        values.put("token_end_time", token_end_time_int)
        values.put("refresh_token", connect_settings[3])
        values.put("scope", connect_settings[4])
        values.put("client_id", connect_settings[5])
        database.beginTransaction()
        database.insert("WithingsConnectionSettings", null, values)
        database.setTransactionSuccessful()
        database.endTransaction()
    }

    /**
     * Heart rates are kept as whole numbers, and only values from 1 to 299 are added.
     */
    private fun parseHeartRates(context:Context, measurements: JSONObject): MutableList<HeartRateData>  {
        val hrData = mutableListOf<HeartRateData>()
        try {
            if (measurements.has("body")) {
                val bodyBody = measurements.getJSONObject("body")
                // Stays null if the timezone is missing or not a valid zone id, so records are
                // then stored without an offset.
                var timezoneId: ZoneId? = null

                try {
                    val timezoneString = bodyBody.getString("timezone")
                    timezoneId = ZoneId.of(timezoneString)
                    Utilities.log(context, "zone id with W hr data: $timezoneId")
                } catch (e: Exception) {
                    Utilities.log(context, "exception with time zone W hr data: $e")
                }
                if (bodyBody.has("measuregrps")) {
                    val measuregrps = bodyBody.getJSONArray("measuregrps")
                    for (i in 0 until measuregrps.length()) {
                        val measuregrp = measuregrps.getJSONObject(i)
                        val timestamp = measuregrp.getLong("date") * 1000
                        val instant = Instant.ofEpochMilli(timestamp)
                        // The offset is worked out per instant, so groups on either side of a
                        // daylight saving change get different offsets.
                        val zoneOffset = timezoneId?.rules?.getOffset(instant)

                        val measures = measuregrp.getJSONArray("measures")
                        var validHR = 0
                        for (j in 0 until measures.length()) {
                            val measure = measures.getJSONObject(j)
                            val type = measure.getInt("type")
                            val unit = measure.getInt("unit")
                            if (type == 11) {
                                val valInt = measure.getInt("value")
                                validHR = valInt
                                if (unit < 0) {
                                    val unitAbs = unit * -1
                                    for (index in 0 until unitAbs) {
                                        // Integer division truncates at each step: value 725 with
                                        // unit -1 gives 72, not 72.5.
                                        validHR /= 10
                                    }
                                }
                            }
                        }
                        if (validHR > 0 && validHR < 300)
                            hrData.add(HeartRateData(timestamp, validHR, zoneOffset))
                    }
                }
            }
        } catch (e: Exception) {
            Utilities.log(context, "exception w json hr: $e")
        }
        return hrData
    }

    /**
     * Only positive type 54 values are ever assigned, so the != 0 check keeps just groups that had
     * one. The last such measure in a group wins.
     */
    private fun parseSpo2Measurements(context: Context,measurements: JSONObject):MutableList<IntervalRecord>  {
        val spo2Data = mutableListOf<IntervalRecord>()
        try {
            if (measurements.has("body")) {
                val bodyBody = measurements.getJSONObject("body")
                if (bodyBody.has("measuregrps")) {
                    val measuregrps = bodyBody.getJSONArray("measuregrps")
                    for (i in 0 until measuregrps.length()) {
                        val measuregrp = measuregrps.getJSONObject(i)
                        val timestamp = measuregrp.getLong("date")*1000
                        val measures = measuregrp.getJSONArray("measures")
                        var spo2Bloodoxygen = 0f
                        for (j in 0 until measures.length()) {
                            val measure = measures.getJSONObject(j)
                            val type = measure.getInt("type")
                            val unit = measure.getInt("unit")
                            if((type == 54) && (measure.getInt("value") > 0)){
                                val valInt = measure.getInt("value")
                                spo2Bloodoxygen = valInt.toFloat()
                                if (unit < 0) {
                                    val unitAbs = unit * -1
                                    for (index in 0 until unitAbs) {
                                        spo2Bloodoxygen /= 10f
                                    }
                                }
                            }
                        }
                        if (spo2Bloodoxygen != 0f)
                            spo2Data.add(IntervalRecord(timestamp, timestamp + 1000, spo2Bloodoxygen))
                    }
                }
            }
        } catch (e: Exception) {
            Utilities.log(context, "exception json ox: $e")
        }
        return spo2Data
    }



    /**
     * Fetches Withings measures for the window from (inclusive) to to (exclusive) and passes each
     * kind to every enabled target. Returns the latest synced timestamp, or -2 if the fetch or any
     * later step fails.
     */
    private suspend fun syncWithingsHeartMeasures(
        context: Context,
        accountId: String,
        samsungHealthDataStore: HealthDataStore?,
        healthConnectClient: HealthConnectClient?,
        writeSamsungHeartRate: Boolean,
        syncFileWriteHeartRate: Boolean,
        syncHealthConnectHeartRate: Boolean,
        syncMoveMeHeartRate: Boolean,
        writeSamsungBloodPressure: Boolean,
        writeGoogleFitBloodPressure: Boolean,
        syncRunalyzeBloodPressure: Boolean,
        syncHuaweiHealthBloodPressure: Boolean,
        syncHealthConnectBloodPressure: Boolean,
        writeSamsungOxygenSaturation: Boolean,
        writeGoogleFitOxygenSaturation: Boolean,
        syncHealthConnectOxygenSaturation: Boolean,
        from: Long,
        to: Long,
        recalculateBaseline: Boolean,
        lastSyncTimestamp: Long
    ): Long {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val syncHR = preferences.getBoolean(context.getString(R.string.sync_hr), false)
        val sendHeartRateToSurvon = syncHR && SyncSettings.hasSyncDirection(context, "heart_rate_sync_direction", "SURVONMD")

        val syncOS = preferences.getBoolean(context.getString(R.string.sync_oxygen_saturation), false)
        val sendIntervalsOxygenSaturation = syncOS && SyncSettings.hasSyncDirection(context, "oxygen_saturation_sync_direction", "intervals_icu")
        val sendSurvonOxygenSaturation = syncOS && SyncSettings.hasSyncDirection(context, "oxygen_saturation_sync_direction", "SURVONMD")
        val sendSelfloopsOxygenSaturation = syncOS && SyncSettings.hasSyncDirection(context, "oxygen_saturation_sync_direction", "Selfloops")
        val sendCoachWattsOxygenSaturation = syncOS && SyncSettings.hasSyncDirection(context, "oxygen_saturation_sync_direction", "CoachWatts")

        val syncBP = preferences.getBoolean(context.getString(R.string.sync_blood_pressure), false)
        val sendIntervalsBP = syncBP && SyncSettings.hasSyncDirection(context, "blood_pressure_sync_direction", "intervals_icu")
        val sendCoachWattsBP = syncBP && SyncSettings.hasSyncDirection(context, "blood_pressure_sync_direction", "CoachWatts")
        val sendSurvonBloodPressure = syncBP && SyncSettings.hasSyncDirection(context, "blood_pressure_sync_direction", "SURVONMD")

        val syncTemp = preferences.getBoolean(context.getString(R.string.sync_temperature), false)
        val sendSurvonTemp = syncTemp && SyncSettings.hasSyncDirection(context, "temperature_sync_direction", "SURVONMD")
        val sendHealthConnectTemp = syncTemp && SyncSettings.hasSyncDirection(context, "temperature_sync_direction", "health_connect")
        val sendCoachWattsTemp = SyncSettings.hasSyncDirection(context, "temperature_sync_direction", "CoachWatts")

        try {
            val syncFrom = Utilities.toRequestStartTime(from)
            val syncTo = Utilities.toRequestEndTime(to)

            // A null response and a non-zero Withings status both give the same -2 failure value
            // as an exception, so callers cannot tell them apart.
            val json = fetchHeartRates(context, accountId, syncFrom, syncTo) ?: return -2L
            if (json.getInt("status") != 0) return -2L

            val fetchedBloodPressures = parseBloodPressure(context, json)
            val fetchedHeartRates = parseHeartRates(context, json)
            val fetchedSpo2 = parseSpo2Measurements(context, json)
            val vo2Max = parseVo2Max(context, json)
            val fetchedSkinTemps = parseTemperature(context, json)
            val fetchedTemps = parseBodyTemperatures(context, json)

            // The range is half-open: a reading at exactly from is kept and one at exactly to is
            // dropped, so back-to-back windows never handle the same reading twice.
            var hrRec = fetchedHeartRates.filter { it.timestamp in from until to }.toMutableList()
            var bpRec = fetchedBloodPressures.filter { it.timestamp in from until to }.toMutableList()
            var osRec = fetchedSpo2.filter { it.startTime in from until to }.toMutableList()
            val vo2Intervals = vo2Max.filter { it.timestamp in from until to }.toMutableList()
            val skinTempRec = fetchedSkinTemps.filter { it.timestamp in from until to }.toMutableList()
            val tempRec = fetchedTemps.filter { it.timestamp in from until to }.toMutableList()

            val curHeartMaxTime = hrRec.maxOfOrNull { it.timestamp } ?: 0L
            val curBloodPressureMaxTime = bpRec.maxOfOrNull { it.timestamp } ?: 0L
            val curOxygenSaturationMaxTime = osRec.maxOfOrNull { it.endTime } ?: 0L
            val curVo2MaxTime = vo2Intervals.maxOfOrNull { it.timestamp } ?: 0L
            val curSkinTempMaxTime = skinTempRec.maxOfOrNull { it.timestamp } ?: 0L
            val curBodyTempMaxTime = tempRec.maxOfOrNull { it.timestamp } ?: 0L

            // Latest timestamp over all kinds, or 0 when every filtered list is empty. For
            // example, a heart rate max of 1000 and a blood pressure max of 1500 give 1500.
            var latestSyncedValue = maxOf(
                curHeartMaxTime,
                curBloodPressureMaxTime,
                curOxygenSaturationMaxTime,
                curVo2MaxTime,
                curSkinTempMaxTime,
                curBodyTempMaxTime
            )

            if (samsungHealthDataStore != null && writeSamsungHeartRate) {
                SamsungHealthSync.insertHeartRates(context, samsungHealthDataStore, hrRec)
            }
            if (samsungHealthDataStore != null && writeSamsungBloodPressure) {
                SamsungHealthSync.insertBloodPressure(context, samsungHealthDataStore, bpRec)
            }
            if (samsungHealthDataStore != null && writeSamsungOxygenSaturation) {
                SamsungHealthSync.insertOxygenSaturationList(context, samsungHealthDataStore, osRec)
            }

            if (syncFileWriteHeartRate) {
                GoogleFitSync.storeHeartRate(context, hrRec)
            }

            if (syncHealthConnectHeartRate && healthConnectClient != null) {
                // When this branch runs, the maximum computed above is replaced by the writer's
                // result, even if hrRec is empty.
                val healthConnectWriter = HealthConnectWriter(context)
                // the Health Connect heart rate write determines the returned sync time
                latestSyncedValue = healthConnectWriter.writeHeartRates(healthConnectClient, hrRec, null, recalculateBaseline)
                if (vo2Intervals.isNotEmpty()) {
                    healthConnectWriter.writeVo2Max(healthConnectClient, vo2Intervals, null, recalculateBaseline)
                }
            }

            if (syncMoveMeHeartRate) {
                PartnerServiceClient.writeHeartRate(context, hrRec)
            }

            if (sendHeartRateToSurvon && vo2Intervals.isNotEmpty()) {
                SurvonSync.syncVo2MaxList(context, vo2Intervals, "withings", recalculateBaseline)
            }

            if (writeGoogleFitBloodPressure) {
                GoogleFitSync.insertBloodPressureSamples(context, bpRec)
            }

            if (writeGoogleFitOxygenSaturation) {
                GoogleFitSync.storeOsData(context, osRec)
            }

            if (syncHealthConnectOxygenSaturation && healthConnectClient != null) {
                HealthConnectWriter(context).writeIntervals(healthConnectClient, osRec, null, false)
            }

            // The interval targets for oxygen saturation get the full fetched list, not osRec.
            // Where the call takes them, from and to are passed alongside.
            if (sendIntervalsOxygenSaturation) {
                IntervalsIcuSync.syncOxygenSaturation(context, from, to, fetchedSpo2)
            }

            if (sendSurvonOxygenSaturation) {
                SurvonSync.syncOxygenSaturationDaily(context, fetchedSpo2, "withings", recalculateBaseline, false)
            }

            if (sendSelfloopsOxygenSaturation) {
                SelfloopsSync.uploadSpo2Daily(context, from, to, fetchedSpo2)
            }

            if (sendCoachWattsOxygenSaturation) {
                CoachWattsSync.syncOxygenSaturation(context, from, to, fetchedSpo2)
            }

            // The Survon list merges skin and body temperatures from the unfiltered fetch, sorted
            // oldest first.
            if (sendSurvonTemp && syncTemp) {
                val combined = mutableListOf<TemperatureData>()
                combined.addAll(fetchedSkinTemps)
                combined.addAll(fetchedTemps)
                if (combined.size > 1) {
                    combined.sortWith(compareBy { it.timestamp })
                }
                if (combined.isNotEmpty()) {
                    SurvonSync.syncTemperatureList(
                        context,
                        combined,
                        "withings",
                        TemperatureData.BaselinePeriod.UNKNOWN,
                        recalculateBaseline
                    )
                }
            }

            // Health Connect instead gets only readings inside the window, sorted newest first.
            if (sendHealthConnectTemp && syncTemp && healthConnectClient != null) {
                val healthConnectWriter = HealthConnectWriter(context)
                val combined = mutableListOf<TemperatureData>()
                combined.addAll(skinTempRec)
                combined.addAll(tempRec)
                if (combined.size > 1) {
                    combined.sortWith(compareByDescending { it.timestamp })
                }
                if (combined.isNotEmpty()) {
                    healthConnectWriter.writeTemperatures(healthConnectClient, combined, null, recalculateBaseline)
                }
            }

            // syncTemp is checked here because sendCoachWattsTemp depends only on the sync
            // direction setting.
            if (sendCoachWattsTemp && syncTemp) {
                if (skinTempRec.isNotEmpty()) {
                    // The reported span runs from the earliest start to the latest end of the skin
                    // readings inside the window.
                    val skinMin = skinTempRec.minOf { it.timestamp }
                    val skinMax = skinTempRec.maxOf { it.duration }
                    CoachWattsSync.syncSkinTemperature(context, skinMin, skinMax, skinTempRec)
                }
            }

            if (syncRunalyzeBloodPressure) {
                RunalyzeSync.sendBloodPressures(context, bpRec)
            }

            if (syncHuaweiHealthBloodPressure) {
                // If HealthKit is available, readings are written through ConnectionChecker.
                // Otherwise they go to HuaweiHealthHelper.saveBloodPressures.
                if (HuaweiHealthHelper.isHealthKitAvailable(context)) {
                    ConnectionChecker.writeBloodPressures(context, bpRec)
                } else {
                    HuaweiHealthHelper.saveBloodPressures(context, bpRec)
                }
            }

            if (syncHealthConnectBloodPressure && healthConnectClient != null) {
                val healthConnectWriter = HealthConnectWriter(context)
                // This is the device's current UTC offset, and it is applied to every reading
                // whatever its date.
                val offset = OffsetDateTime.now().offset
                healthConnectWriter.writeBloodPressures(healthConnectClient, bpRec, offset, recalculateBaseline)
            }

            if (sendIntervalsBP) {
                IntervalsIcuSync.syncBloodPressure(context, from, to, bpRec)
            }

            if (sendCoachWattsBP) {
                CoachWattsSync.postBloodPressures(context, bpRec)
            }

            if (sendSurvonBloodPressure) {
                SurvonSync.syncBloodPressureList(context, bpRec, "withings", recalculateBaseline)
            }

            return latestSyncedValue
        } catch (e: Exception) {
            Utilities.writeLog(
                context,
                "exception while processing withings hr/bp/os measures: $e"
            )
            return -2L
        }
    }


    // Parsers that turn Withings JSON responses into temperature, VO2 max, weight and daily step data,
    // plus the mapping helpers for Withings sleep states and workout categories.

    private fun parseTemperature(context: Context, c: JSONObject): List<TemperatureData> {
        val tl = mutableListOf<TemperatureData>()
        try {
            val objBody: JSONObject
            val ma: JSONArray
            var startDate: Long
            var ms: JSONArray
            var type: Int
            var exp: Int
            var val0: Float
            if (c.has("body")) {
                objBody = c.getJSONObject("body")
                if (objBody.has("measuregrps")) {
                    ma = objBody.getJSONArray("measuregrps")
                    for (x in 0 until ma.length()) {
                        val cx: JSONObject = ma.getJSONObject(x)
                        // The group date is in epoch seconds, so it is multiplied by 1000 to get
                        // milliseconds.
                        startDate = (cx.getLong("date") * 1000)
                        ms = cx.getJSONArray("measures")
                        // The -100 start value lies outside the accepted range below, so a group
                        // with no usable type 73 measure adds nothing.
                        val0 = -100f
                        for (y in 0 until ms.length()) {
                            val cy: JSONObject = ms.getJSONObject(y)
                            type = cy.getInt("type")
                            exp = cy.getInt("unit")
                            // Only a positive type 73 measure is taken; if a group holds several,
                            // the last one in the array wins.
                            if (type == 73 && cy.getInt("value") > 0) { //determine most recent skin temperature value
                                val0 = cy.getInt("value").toFloat()
                                // The value is scaled by 10^unit, one division per step: value 512
                                // with unit -3 gives 0.512. A unit of zero or above leaves the raw
                                // value unscaled.
                                if (exp < 0) {
                                    for (i in 0 until (exp*-1)) {
                                        val0 = val0/10
                                    }
                                }
                            }
                        }
                        // Keeps values from -10 to 10 inclusive, which also drops the -100 start
                        // value. After scaling, value 512 with unit -2 is 5.12 and is kept, while
                        // 3412 with unit -2 is 34.12 and is dropped.
                        if (!(val0 < -10 || val0 > 10)) {
                            // Each sample spans one second, ending 1000 ms after the group date.
                            tl.add(
                                TemperatureData(
                                    timestamp = startDate,
                                    duration = startDate + 1000,
                                    temperature = val0,
                                    valid = true,
                                    location = TemperatureData.TemperatureLocation.UNKNOWN,
                                    sourceApp = "withings",
                                )
                            )
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            // The exception aborts all remaining groups. Samples added before the failure are
            // still returned.
            Utilities.logError(context, "exception json skin temperature: $ex")
        }
        return tl
    }

    /**
     * Any state other than 0 to 3 is reported as "light".
     */
    private fun sleepStateName(value: Int): String = when (value) {
        0 -> "awake"
        1 -> "light"
        2 -> "deep"
        3 -> "rem"
        else -> "light"
    }

    private fun parseVo2Max(
        context: Context,
        c: JSONObject,
    ): List<TimestampedSample> {
        val vl = mutableListOf<TimestampedSample>()
        try {
            val objBody: JSONObject
            val ma: JSONArray
            var startDate: Long
            var ms: JSONArray
            var type: Int
            var exp: Int
            var val0: Float
            if (c.has("body")) {
                objBody = c.getJSONObject("body")
                if (objBody.has("measuregrps")) {
                    ma = objBody.getJSONArray("measuregrps")
                    for (x in 0 until ma.length()) {
                        val cx: JSONObject = ma.getJSONObject(x)
                        startDate = (cx.getLong("date") * 1000)
                        ms = cx.getJSONArray("measures")
                        val0 = 0.0f
                        for (y in 0 until ms.length()) {
                            val cy: JSONObject = ms.getJSONObject(y)
                            type = cy.getInt("type")
                            exp = cy.getInt("unit")
                            // Only a positive type 123 measure counts, and the last one in the
                            // group wins.
                            if (type == 123 && cy.getInt("value") > 0) {
                                val0 = cy.getInt("value").toFloat()
                                if (exp < 0) {
                                    for (i in 0 until (exp*-1)) {
                                        val0 = val0/10
                                    }
                                }
                            }
                        }
                        // Zero means no usable measure was seen, so that group adds no sample.
                        if (val0 != 0.0f) {
                            vl.add(
                                TimestampedSample(
                                    timestamp = startDate,
                                    value = val0,
                                )
                            )
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            // The exception aborts the remaining groups, and the samples parsed so far are still
            // returned.
            Utilities.logError(context, "exception json vo2Max: $ex")
        }
        return vl
    }

    private fun importDailyStepsF(context: Context, c: JSONObject, tnPath: String, refDevice: String) {
        try {
            val objBody: JSONObject
            val activityArray: JSONArray
            var stepc = 0
            var dateStr = ""
            var timezone = ""
            var activityTimestampSys: Instant
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
            var activityDate: LocalDateTime
            if (c.has("body")) {

                objBody = c.getJSONObject("body")
                if (objBody.has("activities")) {
                    activityArray = objBody.getJSONArray("activities")
                    for (x in 0 until activityArray.length()) {
                        // This shadows the parameter c, so from here on c is the single activity
                        // entry.
                        val c: JSONObject = activityArray.getJSONObject(x)
                        dateStr = c.getString("date")
                        timezone = c.getString("timezone")
                        stepc = c.getInt("steps")
                        // The yyyy-MM-dd day is taken at midnight in the entry's own timezone, not
                        // the device zone. Midnight at UTC+1 gives 23:00 UTC on the previous day.
                        activityDate = LocalDate.parse(dateStr, formatter).atStartOfDay()
                        // ZoneId.of throws on an unknown zone ID. The catch then skips this entry
                        // and every later one, but entries stored before it stay stored.
                        activityTimestampSys = activityDate.atZone(ZoneId.of(timezone)).toInstant()
                        val epoch = activityTimestampSys.toEpochMilli()
                        DayRecordStore.insertSteps(
                            context,
                            tnPath,
                            refDevice,
                            stepc,
                            stepc,
                            0,
                            epoch,
                            0L
                        )
                    }
                }
            }
        } catch (ex: Exception) {
            Utilities.logError(context, "exception processing json step daily to F: $ex")
        }
    }

    private fun parseWeight(context: Context, c: JSONObject, bodyHeight: Int): List<BodyComposition> {
        val weights = mutableListOf<BodyComposition>()
        try {
            val objBody: JSONObject
            var ma: JSONArray
            var startDate: Long
            var ms: JSONArray
            var type: Int
            var exp: Int
            var val0: Float
            if (c.has("body")) {
                objBody = c.getJSONObject("body")
                if (objBody.has("measuregrps")) {
                    ma = objBody.getJSONArray("measuregrps")
                    for (x in 0 until ma.length()) {
                        val cx: JSONObject = ma.getJSONObject(x)
                        startDate = cx.getLong("date") * 1000
                        ms = cx.getJSONArray("measures")
                        var weightX = 0f
                        var fatX = 0f
                        var lbmX = 0f
                        var visceralX = 0f
                        var fatKgX = 0f
                        var boneKgX = 0f
                        var muscleKgX = 0f
                        // Within a group, a later measure of the same type overwrites an earlier
                        // one. A type that is missing keeps its 0 default.
                        for (y in 0 until ms.length()) {
                            val cy: JSONObject = ms.getJSONObject(y)
                            type = cy.getInt("type")
                            exp = cy.getInt("unit")
                            // Unlike the other types, weight is taken without a positive check. A
                            // zero value leaves weightX at 0, which then skips the whole group.
                            if (type == 1) {
                                // Every measure type is scaled the same way: value × 10^unit when
                                // unit is negative, so 6230 with unit -2 is 62.3.
                                val0 = cy.getInt("value").toFloat()
                                if (exp < 0) {
                                    for (i in 0 until (exp*-1)) {
                                        val0 = val0/10
                                    }
                                }
                                weightX = val0
                            } else if (type == 6 && cy.getInt("value") > 0) {
                                val0 = cy.getInt("value").toFloat()
                                if (exp < 0) {
                                    for (i in 0 until (exp*-1)) {
                                        val0 = val0/10
                                    }
                                }
                                fatX = val0
                            } else if (type == 5 && cy.getInt("value") > 0) {
                                val0 = cy.getInt("value").toFloat()
                                if (exp < 0) {
                                    for (i in 0 until (exp*-1)) {
                                        val0 = val0/10
                                    }
                                }
                                lbmX = val0
                            } else if (type == 76 && cy.getInt("value") > 0) {
                                val0 = cy.getInt("value").toFloat()
                                if (exp < 0) {
                                    for (i in 0 until (exp*-1)) {
                                        val0 = val0/10
                                    }
                                }
                                muscleKgX = val0
                            } else if (type == 8 && cy.getInt("value") > 0) {
                                val0 = cy.getInt("value").toFloat()
                                if (exp < 0) {
                                    for (i in 0 until (exp*-1)) {
                                        val0 = val0/10
                                    }
                                }
                                fatKgX = val0
                            } else if (type == 77 && cy.getInt("value") > 0) {
                                val0 = cy.getInt("value").toFloat()
                                if (exp < 0) {
                                    for (i in 0 until (exp*-1)) {
                                        val0 = val0/10
                                    }
                                }
                                boneKgX = val0
                            } else if (type == 88 && cy.getInt("value") > 0) {
                                val0 = cy.getInt("value").toFloat()
                                if (exp < 0) {
                                    for (i in 0 until (exp*-1)) {
                                        val0 = val0/10
                                    }
                                }
                                visceralX = val0
                            }
                        }
                        // The muscle percentage below divides by weightX, so it is only computed
                        // once it is non-zero. Muscle 31 with weight 62.0 gives 50.0, and a missing
                        // type yields a 0 percentage.
                        if (weightX != 0f) {
                            // The fields with no source measure here are filled with 0.
                            val bc = BodyComposition(
                                timestamp = startDate,
                                weight = weightX,
                                height = bodyHeight.toFloat(),
                                bodyFatPerc = fatX,
                                bodyFatMass = fatKgX,
                                fatFreePerc = 0f,
                                fatFreeMass = lbmX,
                                skeletalMusclePerc = 0f,
                                skeletalMuscleMass = 0f,
                                bodyWater = 0f,
                                muscleMassPerc = muscleKgX*100/weightX,
                                bmr = 0,
                            ).apply {
                                boneMass = boneKgX
                                visceralFatIndex = visceralX
                            }
                            weights.add(bc)
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            // The exception stops the remaining groups, but compositions already built are still
            // returned.
            Utilities.logError(context, "exception json weight: $ex")
        }
        return weights
    }

    private fun importDailyStepsMoveme(context: Context, c: JSONObject?) {
        try {
            var dateStr: String
            var timezone: String
            var stepc: Int
            val objBody: JSONObject
            var activityArray: JSONArray
            var startDate: Long
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
            var activityDate: LocalDateTime
            // A null response uploads nothing and logs nothing.
            if (c != null) {
                if (c.has("body")) {
                    objBody = c.getJSONObject("body")
                    if (objBody.has("activities")) {
                        activityArray = objBody.getJSONArray("activities")
                        for (x in 0 until activityArray.length()) {
                            val c: JSONObject = activityArray.getJSONObject(x)
                            dateStr = c.getString("date")
                            timezone = c.getString("timezone")
                            stepc = c.getInt("steps")

                            // The day start is midnight in the entry's own timezone, in epoch ms.
                            // Each entry is uploaded on its own.
                            activityDate = LocalDate.parse(dateStr, formatter).atStartOfDay()
                            val instantStart = activityDate.atZone(ZoneId.of(timezone)).toInstant()
                            startDate = instantStart.toEpochMilli()

                            // One upload per activity entry. An exception stops the later entries,
                            // while earlier uploads have already been made.
                            IntervalsIcuSync.uploadSteps(context, stepc,startDate)
                        }
                    }
                }
            }
        } catch (ex: Exception) {
                // The exception is only logged, so callers get no sign that some days were not
                // uploaded.
                Utilities.logError(context, "exception processing json step daily to Moveme: $ex")
        }
    }

    // Maps a Withings workout category to the target activity code.
    private fun toWithingsActivityCode(indexRef: Int): Int =
         when (indexRef) {
             // Categories 8, 9 and 10 share one code, and so do 193 and 194. Category 36 returns
             // the same code as the default.
             1 -> 90013
             2 -> 90009
             3 -> 17080
             4 -> 19050
             5 -> 1009
             6 -> 90001
             7 -> 90024
             8 -> 18220
             // The same code as 8 and 10, so these categories cannot be told apart after mapping.
             9 -> 18220
             10 -> 18220
             11 -> 15580
             12 -> 15675
             13 -> 15660
             14 -> 15650
             15 -> 15020
             16 -> 2130
             17 -> 2020
             18 -> 90017
             19 -> 53001
             20 -> 15040
             21 -> 15605
             22 -> 15210
             23 -> 15560
             24 -> 15711
             25 -> 18360
             26 -> 11410
             27 -> 15255
             28 -> 52001
             29 -> 3031
             30 -> 15100
             31 -> 15200
             32 -> 15730
             33 -> 15430
             34 -> 19160
             35 -> 90015
             36 -> 2060
             187 -> 18050
             188 -> 56001
             191 -> 15620
             192 -> 15320
             193 -> 15360
             // The same code as 193.
             194 -> 15360
             195 -> 15540
             196 -> 19030
             272 -> 2040
             307 -> 51010
             else -> 2060
         }

    private fun importDailyStepsToExportClient(context: Context, c: JSONObject?) {
        try {
            var dateStr: String
            var timezone: String
            var stepc: Int
            val objBody: JSONObject
            var activityArray: JSONArray
            var startDate: Long
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
            var activityDate: LocalDateTime
            // A null response writes nothing.
            if (c != null) {
                if (c.has("body")) {
                    objBody = c.getJSONObject("body")
                    if (objBody.has("activities")) {
                        activityArray = objBody.getJSONArray("activities")
                        for (x in 0 until activityArray.length()) {
                            val c: JSONObject = activityArray.getJSONObject(x)
                            dateStr = c.getString("date")
                            timezone = c.getString("timezone")
                            stepc = c.getInt("steps")

                            activityDate = LocalDate.parse(dateStr, formatter).atStartOfDay()
                            // Same day start as the other step imports: midnight in the entry's
                            // timezone, in epoch ms.
                            startDate = activityDate.atZone(ZoneId.of(timezone)).toInstant().toEpochMilli()

                            // Days are written one by one, so a failure partway leaves the earlier
                            // days written.
                            PartnerServiceClient.writeSteps(context, startDate, stepc)
                        }
                    }
                }
            }
        } catch (ex: Exception) {
                Utilities.logError(context, "exception processing json step daily to Moveme: $ex")
        }
    }

    // Maps a Withings workout category to its activity name.
    private fun toWithingsActivityName(indexRef: Int): String =
         when (indexRef) {
             // These names have to stay aligned with the categories of the two code maps.
             // Categories 32 and 36 both fall back to "other", as does any unknown category.
             1 -> "walking"
             2 -> "running"
             3 -> "hiking"
             4 -> "skating"
             5 -> "biking.mountain"
             6 -> "biking"
             7 -> "swimming"
             8 -> "surfing"
             9 -> "kitesurfing"
             10 -> "windsurfing"
             11 -> "skateboarding"
             12 -> "tennis"
             13 -> "table_tennis"
             14 -> "squash"
             15 -> "badminton"
             16 -> "weightlifting"
             17 -> "calisthenics"
             18 -> "elliptical"
             19 -> "pilates"
             20 -> "basketball"
             21 -> "football.soccer"
             22 -> "football.american"
             23 -> "rugby"
             24 -> "volleyball"
             25 -> "water_polo"
             26 -> "horseback_riding"
             27 -> "golf"
             28 -> "yoga"
             29 -> "dancing"
             30 -> "boxing"
             31 -> "fencing"
             // "other" is shared with 36 and the default.
             32 -> "other"
             33 -> "martial_arts"
             34 -> "skiing"
             35 -> "snowboarding"
             36 -> "other"
             187 -> "rowing.machine"
             188 -> "zumba"
             191 -> "baseball"
             192 -> "handball"
             193 -> "hockey"
             // The same name as 193, although toActivityCategoryCode gives 193 and 194 different
             // codes.
             194 -> "hockey"
             195 -> "rock_climbing"
             196 -> "ice_skating"
             272 -> "team_sports"
             307 -> "running.treadmill"
             else -> "other"
         }

    private fun importDailyStepsSchritt(context: Context, c: JSONObject?) {
        try {
            var dateStr: String
            var timezone: String
            var stepc: Int
            val objBody: JSONObject
            var activityArray: JSONArray
            var startDate: Long
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
            var activityDate: LocalDateTime
            // A null response writes nothing.
            if (c != null) {
                if (c.has("body")) {
                    objBody = c.getJSONObject("body")
                    if (objBody.has("activities")) {
                        activityArray = objBody.getJSONArray("activities")
                        for (x in 0 until activityArray.length()) {
                            val c: JSONObject = activityArray.getJSONObject(x)
                            dateStr = c.getString("date")
                            timezone = c.getString("timezone")
                            stepc = c.getInt("steps")

                            activityDate = LocalDate.parse(dateStr, formatter).atStartOfDay()
                            // Midnight of the entry's date in its own timezone, as epoch ms.
                            startDate = activityDate.atZone(ZoneId.of(timezone)).toInstant().toEpochMilli()

                            // Written per entry. An exception ends the loop after the days already
                            // written.
                            SchrittmeisterClient.syncSteps(context, startDate, stepc)
                        }
                    }
                }
            }
        } catch (ex: Exception) {
                // The failure is logged, and the days before it remain written.
                Utilities.logError(context, "exception processing json step daily to Schritt: $ex")
        }
    }

        // Maps a Withings workout category to the target category code; 0 means generic.
        private fun toActivityCategoryCode(indexRef: Int): Int =
        when (indexRef) {
            // Several categories share a code: 8 and 10, 17 and 272, plus every category mapped to
            // 0.
            1 -> 1001
            2 -> 1002
            3 -> 13001
            4 -> 11009
            5 -> 13004
            6 -> 11007
            7 -> 14001
            8 -> 14011
            9 -> 14008
            // The same code as 8, while 9 has its own code.
            10 -> 14011
            11 -> 11001
            12 -> 6002
            13 -> 6004
            14 -> 6001
            15 -> 6003
            16 -> 15002
            17 -> 10007
            18 -> 15006
            19 -> 9001
            20 -> 4003
            21 -> 4006
            22 -> 4004
            23 -> 4002
            24 -> 5001
            25 -> 0
            26 -> 11005
            27 -> 3001
            28 -> 9002
            29 -> 8002
            30 -> 7002
            31 -> 0
            32 -> 0
            33 -> 7003
            34 -> 16002
            35 -> 16007
            36 -> 0
            187 -> 15004
            188 -> 0
            191 -> 2001
            192 -> 4005
            193 -> 4001
            194 -> 16006
            195 -> 13002
            196 -> 16004
            // The same code as 17.
            272 -> 10007
            307 -> 15005
            else -> 0
            }


    /**
     * IDs not listed, and several listed ones, fall back to GENERIC. Some IDs map to the same
     * sport and are told apart only by mapSubSport.
     */
    private fun mapSport(garminSportId: Int): Sport {
        return when (garminSportId) {
            1 -> Sport.WALKING
            2 -> Sport.RUNNING
            3 -> Sport.HIKING
            4 -> Sport.GENERIC
            5 -> Sport.CYCLING
            6 -> Sport.CYCLING
            7 -> Sport.SWIMMING
            8 -> Sport.SURFING
            9 -> Sport.KITESURFING
            10 -> Sport.WINDSURFING
            11 -> Sport.GENERIC
            12 -> Sport.TENNIS
            13 -> Sport.GENERIC
            14 -> Sport.GENERIC
            15 -> Sport.GENERIC
            16 -> Sport.TRAINING
            17 -> Sport.MULTISPORT
            18 -> Sport.FITNESS_EQUIPMENT
            19 -> Sport.TRAINING
            20 -> Sport.BASKETBALL
            21 -> Sport.SOCCER
            22 -> Sport.AMERICAN_FOOTBALL
            23 -> Sport.GENERIC
            24 -> Sport.GENERIC
            25 -> Sport.GENERIC
            26 -> Sport.HORSEBACK_RIDING
            27 -> Sport.GOLF
            28 -> Sport.TRAINING
            29 -> Sport.GENERIC
            30 -> Sport.BOXING
            31 -> Sport.GENERIC
            32 -> Sport.GENERIC
            33 -> Sport.GENERIC
            34 -> Sport.ALPINE_SKIING
            35 -> Sport.SNOWBOARDING
            36 -> Sport.GENERIC
            191 -> Sport.GENERIC
            192 -> Sport.GENERIC
            193 -> Sport.GENERIC
            194 -> Sport.GENERIC
            195 -> Sport.ROCK_CLIMBING
            196 -> Sport.ICE_SKATING
            187 -> Sport.ROWING
            188 -> Sport.TRAINING
            272 -> Sport.MULTISPORT
            307 -> Sport.RUNNING
            else -> Sport.GENERIC
        }
    }


    private fun syncWeightToFatSecret(
        context: Context,
        withingsMeasures: JSONObject,
        silentMode: Boolean
    ): Long {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val fatSecretInfo = Utilities.getSecurePreferences(context)
        // This runs before the token reads, so credential encryption has finished before the
        // tokens are looked up.
        if (!sharedPreferences.getBoolean(context.getString(R.string.encrypted_fatsecret), false)) {
            FatSecretClient.migrateCredentials(context)
        }
        val oAuthToken =
            fatSecretInfo.getString(context.getString(R.string.fatsecret_user_access_token), null)
        val oAuthTokenSecret = fatSecretInfo.getString(
            context.getString(R.string.fatsecret_user_access_secret),
            null
        )

        var uploadedMeasurementTime: Long = 0
        try {
            if (withingsMeasures.has("body")) {
                val body = withingsMeasures.getJSONObject("body")
                if (body.has("measuregrps")) {
                    val measuregrps = body.getJSONArray("measuregrps")
                    for (i in 0 until measuregrps.length()) {
                        val measuregrp = measuregrps.getJSONObject(i)
                        // The group date is in seconds and is turned into milliseconds for the
                        // targets and the log formatter.
                        val measuredTime = measuregrp.getLong("date") * 1000
                        val measures = measuregrp.getJSONArray("measures")

                        var weightKg = 0f
                        // When a group holds more than one weight measure, the last one wins.
                        for (j in 0 until measures.length()) {
                            val measure = measures.getJSONObject(j)
                            val measureType = measure.getInt("type")
                            val factor = measure.getInt("unit")
                            if (measureType == 1) { //weight
                                weightKg = measure.getInt("value").toFloat()
                                // Only a negative unit is applied, as value times 10 to the unit.
                                // For example, value 72350 with unit -3 gives 72350 / 10 / 10 / 10
                                // = 72.35 kg. A unit of zero or above leaves the raw value
                                // unchanged.
                                if (factor < 0) {
                                    val positiveFactor = factor * -1
                                    for (k in 0 until positiveFactor) {
                                        weightKg /= 10f
                                    }
                                }
                            }
                        }
                        // Groups without a weight (still 0) are skipped entirely, whatever other
                        // measures they contain.
                        if (weightKg != 0f) {
                            Utilities.logInfo(
                                context,
                                "going to store weight W to FS at: " + dateTimeFormat.format(
                                    measuredTime
                                )
                            )
                            if ((weightKg != 0F) &&
                                (FatSecretClient.syncWeightEntry(
                                    context,
                                    oAuthToken,
                                    oAuthTokenSecret,
                                    weightKg,
                                    0.0F,
                                    measuredTime
                                ))
                            ) {
                                // The highest measurement time that was actually accepted is
                                // returned. It stays 0 when nothing was uploaded or the first
                                // group already failed.
                                if (uploadedMeasurementTime < measuredTime) {
                                    uploadedMeasurementTime = measuredTime
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Utilities.logError(context, "exception json weight: $e")
        }
        return uploadedMeasurementTime
    }

    /**
     * This is null for every ID without a specific sub sport. Callers must allow for no sub sport.
     */
    private fun mapSubSport(garminSubSportId: Int): SubSport? {
        return when (garminSubSportId) {
            5 -> SubSport.MOUNTAIN
            28 -> SubSport.YOGA
            307 -> SubSport.INDOOR_RUNNING
            187 -> SubSport.INDOOR_ROWING
            272 -> SubSport.MATCH
            else -> null
        }
    }


    private fun syncWeightToFitbit(
        context: Context, withingsMeasures: JSONObject,
        accountId: String?, accessToken: String?,
        silentMode: Boolean
    ):
            Long {
        var uploadedMeasurementTime: Long = 0
        try {
            if (withingsMeasures.has("body")) {
                val body = withingsMeasures.getJSONObject("body")
                if (body.has("measuregrps")) {
                    val measuregrps = body.getJSONArray("measuregrps")
                    for (i in 0 until measuregrps.length()) {
                        val measuregrp = measuregrps.getJSONObject(i)
                        val measuredTime = measuregrp.getLong("date") * 1000
                        val measures = measuregrp.getJSONArray("measures")

                        var weightKg = 0f
                        // For this target, type 6 is treated as a percentage, not a mass.
                        var fatRatio = 0f/*** percentage */
                        for (j in 0 until measures.length()) {
                            val measure = measures.getJSONObject(j)
                            val measureType = measure.getInt("type")
                            val factor = measure.getInt("unit")
                            if (measureType == 1) { //weight
                                weightKg = measure.getInt("value").toFloat()
                                if (factor < 0) {
                                    val positiveFactor = factor * -1
                                    for (k in 0 until positiveFactor) {
                                        weightKg /= 10f
                                    }
                                }
                            } else if (measureType == 6) { //fat ratio (%)
                                // Zero or negative values are skipped, so fatRatio stays 0 and no
                                // fat entry is written.
                                if (measure.getInt("value") > 0) {
                                    fatRatio = measure.getInt("value").toFloat()
                                    if (factor < 0) {
                                        val positiveFactor = factor * -1
                                        for (k in 0 until positiveFactor) {
                                            fatRatio /= 10f
                                        }
                                    }
                                    // A fat ratio above 75 percent is reset to 0, so the check
                                    // below skips writing fat for this group. The weight is still
                                    // stored.
                                    if (fatRatio > 75F) {
                                        fatRatio = 0F;
                                    }
                                }
                            }
                        }
                        if (weightKg != 0f) {
                            Utilities.logInfo(
                                context,
                                "going to store weight W to F at: " + dateTimeFormat.format(
                                    measuredTime
                                )
                            )
                            if (weightKg != 0F) {
                                // Deleting any weight at the same instant before storing keeps a
                                // repeated sync from leaving two entries. A null account or token
                                // throws here; the catch below logs it and ends processing of the
                                // remaining groups.
                                DayRecordStore.deleteWeight(
                                    context,
                                    accountId!!,
                                    accessToken!!, measuredTime
                                )
                                if (DayRecordStore.storeWeight(
                                        context,
                                        accountId,
                                        accessToken,
                                        weightKg,
                                        measuredTime
                                    )
                                ) {
                                    if (uploadedMeasurementTime < measuredTime) {
                                        uploadedMeasurementTime = measuredTime
                                    }
                                }
                            }
                            // fat ratio on same time slot as weight
                            if (fatRatio != 0F) {
                                DayRecordStore.deleteFat(
                                    context,
                                    accountId!!,
                                    accessToken!!, measuredTime
                                )

                                /* no need to update uploadedMeasureTime, that has already been done with weight */
                                DayRecordStore.storeFat(
                                    context,
                                    accountId,
                                    accessToken,
                                    fatRatio,
                                    measuredTime
                                )
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Utilities.logError(context, "exception json weight: $e")
        }
        return uploadedMeasurementTime
    }


    fun deleteWithingsUpdate(context: Context, dataType: Int, startDate: Long): Boolean {
        // Gets the data repository in write mode
        // Define 'where' part of query.
        val selection = "data_type = ? AND start_date = ?"
        // Specify arguments in placeholder order.
        val selectionArgs = arrayOf(dataType.toString(), startDate.toString())
        val db = Utilities.getDatabaseHelper(context).writableDatabase
        var count: Int
        // Issue SQL statement.
        try {
            // The delete runs inside a transaction that is committed only after it has completed.
            db.beginTransaction()
            count = db.delete(
                "WithingsUpdatesToBeProcessed",
                selection, selectionArgs
            )
            db.setTransactionSuccessful()
            db.endTransaction()
        } catch (e: SQLiteDatabaseCorruptException) {
            Utilities.logError(context, "delete Withings update failed: $e")
            return false
        }


        // A count other than 1 is only logged. The method still returns true, and returns false
        // only on a corruption exception.
        if (count == 1) {
            Utilities.logInfo(
                context,
                "deleted Withings update for dataType: " + dataType + " starttime: " + dateTimeFormat.format(
                    startDate
                )
            )
        } else {
            Utilities.logError(context, "deletion Withings update failed, count = $count")
        }

        return true
    }

    fun deleteWithingsUpdatesBefore(context: Context, startDate: Long): Boolean {
        // Gets the data repository in write mode
        // Define 'where' part of query.
        val selection = "start_date < ?"
        // Specify arguments in placeholder order.
        val selectionArgs = arrayOf(startDate.toString())
        val db = Utilities.getDatabaseHelper(context).writableDatabase
        var count: Int
        // Issue SQL statement.
        try {
            db.beginTransaction()
            count = db.delete(
                "WithingsUpdatesToBeProcessed",
                selection, selectionArgs
            )
            db.setTransactionSuccessful()
            db.endTransaction()
        } catch (e: SQLiteDatabaseCorruptException) {
            Utilities.logError(context, "delete Withings update failed: $e")
            return false
        }

        Utilities.logInfo(
            context,
            "deleted Withings updates #" + count + " before: " + startDate
        )

        // This returns true even when no rows matched. The count only appears in the log.
        return true
    }

    fun syncWeightToSamsungHealth(context: Context, withingsMeasures: JSONObject,
                                  profileType: Int,
                                  shStore: HealthDataStore, silentMode: Boolean):
                                    Long {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        var uploadedMeasurementTime: Long = 0
        try {
            if (withingsMeasures.has("body")) {
                val body = withingsMeasures.getJSONObject("body")
                if (body.has("measuregrps")) {
                    val measuregrps = body.getJSONArray("measuregrps")
                    // The last stored upload time decides below which measurements get a delete
                    // before the insert. It is 0 when nothing has been stored yet.
                    val lastUploadedMeasurementTime = sharedPreferences.getLong(
                        context.getString(R.string.last_time_weight_from_w_to_sh), 0
                    )
                    val shWeightData = ArrayList<WeightRecord>()
                    for (i in 0 until measuregrps.length()) {
                        val measuregrp = measuregrps.getJSONObject(i)
                        val measuredTime = measuregrp.getLong("date") * 1000
                        val measures = measuregrp.getJSONArray("measures")

                        var weightKg = 0f
                        var fatKg = 0f
                        var muscleKg = 0f
                        var totalWaterWeight = 0f
                        var boneMass = 0f
                        var basalMetabolicRate = 0f
                        var visceralFat = 0f

                        for (j in 0 until measures.length()) {
                            val measure = measures.getJSONObject(j)
                            val measureType = measure.getInt("type")
                            val factor = measure.getInt("unit")
                            if (measureType == 1) { //weight
                                weightKg = measure.getInt("value").toFloat()
                                if (factor < 0) {
                                    val positiveFactor = factor * -1
                                    for (k in 0 until positiveFactor) {
                                        weightKg /= 10f
                                    }
                                }
                            } else if (measureType == 6) {
                                // Each optional body measure is taken only when positive.
                                // Otherwise it stays 0 in the record.
                                if (measure.getInt("value") > 0) {
                                    fatKg = measure.getInt("value").toFloat()
                                    if (factor < 0) {
                                        val positiveFactor = factor * -1
                                        for (k in 0 until positiveFactor) {
                                            fatKg /= 10f
                                        }
                                    }
                                }
                            } else if (measureType == 5) {
                                if (measure.getInt("value") > 0) {
                                    muscleKg = measure.getInt("value").toFloat()
                                    if (factor < 0) {
                                        val positiveFactor = factor * -1
                                        for (k in 0 until positiveFactor) {
                                            muscleKg /= 10f
                                        }
                                    }
                                }
                            } else if (measureType == 76) {
                                if (measure.getInt("value") > 0) {
                                    totalWaterWeight = measure.getInt("value").toFloat()
                                    if (factor < 0) {
                                        val positiveFactor = factor * -1
                                        for (k in 0 until positiveFactor) {
                                            totalWaterWeight /= 10f
                                        }
                                    }
                                }
                            } else if (measureType == 8) {
                                if (measure.getInt("value") > 0) {
                                    boneMass = measure.getInt("value").toFloat()
                                    if (factor < 0) {
                                        val positiveFactor = factor * -1
                                        for (k in 0 until positiveFactor) {
                                            boneMass /= 10f
                                        }
                                    }
                                }
                            } else if (measureType == 77) {
                                if (measure.getInt("value") > 0) {
                                    basalMetabolicRate = measure.getInt("value").toFloat()
                                    if (factor < 0) {
                                        val positiveFactor = factor * -1
                                        for (k in 0 until positiveFactor) {
                                            // Dividing a Float by the integer 10 still gives a
                                            // fractional result, so the decimal places are kept.
                                            basalMetabolicRate /= 10
                                        }
                                    }
                                }
                            } else if (measureType == 88) {
                                if (measure.getInt("value") > 0) {
                                    visceralFat = measure.getInt("value").toFloat()
                                    if (factor < 0) {
                                        val positiveFactor = factor * -1
                                        for (k in 0 until positiveFactor) {
                                            visceralFat /= 10
                                        }
                                    }
                                }
                            }
                        }
                        if (weightKg != 0f) {
                            // Water is sent both as a mass and as a share of body weight. For
                            // example, 40 kg of water at 80 kg body weight gives 50 percent.
                            // weightKg is non-zero here, so this never divides by zero.
                            val totalWaterPercentage = 100F * totalWaterWeight / weightKg
                            shWeightData.add(WeightRecord(
                                measuredTime,
                                weightKg,
                                profileType,
                                fatKg,
                                boneMass,
                                0F,
                                muscleKg,
                                totalWaterPercentage,
                                totalWaterWeight,
                                basalMetabolicRate,
                                totalWaterPercentage,
                                totalWaterWeight,
                                0)
                            )
                            Utilities.logInfo(
                                context,
                                "going to store weight W to SH at: " + dateTimeFormat.format(measuredTime)
                            )
                            // Only measurements older than the last stored upload time are deleted
                            // first, in the one-minute window [t, t + 60000). A group sent again
                            // then replaces its earlier record. Newer groups are inserted without
                            // a delete.
                            if (measuredTime < lastUploadedMeasurementTime) {
                                SamsungHealthSync.deleteWeight(
                                    context, shStore, measuredTime,
                                    measuredTime + 60000
                                )
                            }
                            // The returned time advances for every group with a weight as soon as
                            // it is queued. It does not depend on whether the batch insert
                            // succeeds.
                            if (uploadedMeasurementTime < measuredTime) {
                                uploadedMeasurementTime = measuredTime
                            }
                        }
                    }
                    // The inserts run after every group has been read, so all the deletes
                    // above happen before any insert. The list can be empty when no group had a
                    // weight.
                    shWeightData.forEach { SamsungHealthSync.storeBodyComposition(context, shStore, it.timestamp, it.weight, 0F,
                        it.muscleMass, 0F, 0F, it.bodyFatMass, it.totalBodyWaterMass, it.basalMetabolicRate.toInt(), it.height) }
                    // The stored time only moves forward, so a batch holding only older groups
                    // keeps the newer value. commit() writes synchronously before the method
                    // returns.
                    if (uploadedMeasurementTime > lastUploadedMeasurementTime) {
                        val editor: SharedPreferences.Editor = sharedPreferences.edit()
                        editor.putLong(
                            context.getString(R.string.last_time_weight_from_w_to_sh),
                            uploadedMeasurementTime
                        )
                        editor.commit()
                    }
                }
            }
        } catch (e: Exception) {
            Utilities.logError(context, "exception json weight: $e")
        }
        return uploadedMeasurementTime
    }

    suspend fun syncWithingsWorkouts(
        context: Context,
        withingsAccountId: String,
        shStore: HealthDataStore?,
        syncActivitySamsungHealth: Boolean,
        syncActivityGoogleFit: Boolean,
        syncActivityFatSecret: Boolean,
        syncActivityIFFM: Boolean,
        syncActivityLLCT: Boolean,
        syncActivityLLCR: Boolean,
        syncActivityLLCW: Boolean,
        syncActivityLLHB: Boolean,
        syncActivityLLEC: Boolean,
        syncActivityLLE: Boolean,
        syncActivityLLSC: Boolean,
        syncActivityLLS: Boolean,
        syncActivityLLSleep: Boolean,
        syncActivityLLWW: Boolean,
        syncActivityLLSS: Boolean,
        syncActivityLLPS: Boolean,
        oAuthToken: String?,
        oAuthTokenSecret: String?,
        userKey: String?,
        apiKey: String?,
        deviceIdentifier: String?,
        fetchStartTime: Long, fetchEndTime: Long,
        forceSync: Boolean,
    ): Long {
        try {
            var youngestMeasurementTime: Long = 0

            val apiAnswer =
                requestWorkouts(
                    context, withingsAccountId, fetchStartTime,
                    fetchEndTime
                )
            // 0 means nothing was synced, either because the request returned nothing or because
            // the response status was not 0. Exceptions give -2 instead, so callers can tell the
            // two apart.
            if (apiAnswer == null || apiAnswer.getInt("status") != 0) {
                return 0
            }
            // Each enabled target overwrites youngestMeasurementTime, so the result of the last
            // enabled target in this order is returned. With no target enabled it stays 0.
            if (syncActivitySamsungHealth && (shStore != null)) {
                youngestMeasurementTime =
                    syncWorkoutsToSamsungHealth(
                        context,
                        apiAnswer,
                        shStore,
                        fetchStartTime, fetchEndTime,
                        forceSync
                    )
            }
            if (syncActivityGoogleFit) {
                youngestMeasurementTime = syncWorkoutsToGoogleFit(
                    context,
                    apiAnswer,
                    fetchStartTime, fetchEndTime,
                    forceSync
                )
            }
            if (syncActivityFatSecret) {
                youngestMeasurementTime = syncWorkoutsToFatSecret(
                    context, apiAnswer,
                    oAuthToken, oAuthTokenSecret,
                    fetchStartTime, fetchEndTime,
                    forceSync
                )
            }
            // A single call covers all these flags, and the function receives each flag to choose
            // its targets.
            if (syncActivityIFFM or syncActivityLLCT or syncActivityLLCR or syncActivityLLCW
                or syncActivityLLHB or syncActivityLLEC or syncActivityLLSS or syncActivityLLPS
                or syncActivityLLE or syncActivityLLSC or syncActivityLLS
                or syncActivityLLSleep or syncActivityLLWW
            ) {
                youngestMeasurementTime = syncWorkoutsToOtherApps(
                    context, apiAnswer,
                    userKey, apiKey, deviceIdentifier,
                    syncActivityIFFM,
                    syncActivityLLCT, syncActivityLLCR,
                    syncActivityLLCW, syncActivityLLHB,
                    syncActivityLLEC, syncActivityLLE,
                    syncActivityLLSC, syncActivityLLS,
                    syncActivityLLSleep,
                    syncActivityLLWW,
                    syncActivityLLSS, syncActivityLLPS,
                    fetchStartTime, fetchEndTime,
                    forceSync
                )
            }
            return youngestMeasurementTime
        } catch (e: Exception) {
            Utilities.logError(
                context,
                "exception while processing withings workout data: $e"
            )
            return -2
        }
    }



    fun getRefreshToken(context: Context): String? {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val securePreferences = Utilities.getSecurePreferences(context)
        var refreshToken: String? = null

        // When the encrypted flag is set, the token comes only from secure preferences and the
        // database column is ignored. An absent key yields null.
        if(sharedPreferences.getBoolean(context.getString(R.string.encrypted_withings), false)) {
            refreshToken = securePreferences.getString(
                context.getString(R.string.withings_refresh_token),
                null
            )
        } else {
            // value is not encrypted, get value from DB
            val query = Utilities.getDatabaseHelper(context).readableDatabase.query(
                "WithingsConnectionSettings",
                arrayOf(BaseColumns._ID, "refresh_token"),
                null, null, null, null, null
            )

            // Only the first row is read, so the table is treated as holding a single connection
            // record. An empty table returns null.
            if(query.count > 0) {
                query.moveToFirst()
                refreshToken = query.getString(
                    query.getColumnIndex("refresh_token")
                )
            }

            query.close()
        }

        return refreshToken
    }

    fun showSubscriptionWarning(activity: Activity, withingsSubscriptionError: Boolean): AlertDialog{
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val builder = AlertDialog.Builder(activity, R.style.AlertDialogMaterialStyle)
        // A missing price is formatted into the message as an empty string.
        val purchaseMessageGms = sharedPreferences.getString(activity.getString(R.string.purchase_price),"")
        val purchaseMessageHms = purchaseMessageGms

        // Both branches set the same messages. The flag only changes what the OK button passes to
        // acknowledgeSubscriptionWarning.
        if(withingsSubscriptionError) {
            // When neither mode is active, no message is set and the dialog shows just the title,
            // icon and button.
            if (BuildFlavor.isGMS) {
                builder.setMessage(activity.getString(R.string.withings_subscription_warning_only_gms_message,purchaseMessageGms,
                    sharedPreferences.getString(activity.getString(R.string.withings_subscription_price),"")
                ))
            } else if (BuildFlavor.isHMS) {
                builder.setMessage(activity.getString(R.string.withings_subscription_warning_only_hms_message, purchaseMessageHms,
                    sharedPreferences.getString(activity.getString(R.string.withings_subscription_price),"")))
            }
        } else {
            if (BuildFlavor.isGMS) {
                builder.setMessage(activity.getString(R.string.withings_subscription_warning_only_gms_message,purchaseMessageGms,
                    sharedPreferences.getString(activity.getString(R.string.withings_subscription_price),"")))
            } else if (BuildFlavor.isHMS) {
                builder.setMessage(activity.getString(R.string.withings_subscription_warning_only_hms_message,purchaseMessageHms,
                    sharedPreferences.getString(activity.getString(R.string.withings_subscription_price),"")))
            }
        }

        builder.setTitle(activity.getString(R.string.withings_subscription_warning_title))
        builder.setIcon(R.mipmap.ic_launcher)

        val okText = activity.getString(R.string.ok_button_text)
        builder.setPositiveButton(okText) { dialog, which ->
            acknowledgeSubscriptionWarning(sharedPreferences, activity, withingsSubscriptionError, dialog, which)
        }
        // Back and outside taps do not dismiss the dialog, so the OK button and its
        // acknowledgement are the only way out.
        builder.setCancelable(false)

        // show() creates and displays the dialog at once, so this must run on the activity's UI
        // thread.
        val dialog: AlertDialog = builder.show()

        return dialog
    }

    /**
     * Scope is always read from the database, whatever the encryption flag says.
     */
    fun getScope(context: Context): String? {
        val query = Utilities.getDatabaseHelper(context).readableDatabase.query(
            "WithingsConnectionSettings",
            arrayOf(BaseColumns._ID, "scope"),
            null, null, null, null, null
        )

        var scope: String? = null
        if(query.count > 0) {
            query.moveToFirst()

            scope = query.getString(
                query.getColumnIndex("scope")
            )
        }

        query.close()

        return scope
    }

    /**
     * Returns true only when all subscriptions are present. Every failure, including network
     * errors, returns false.
     */
    fun verifySubscriptions(context: Context, accessToken: String): Boolean {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val sharedPreferencesEditor = sharedPreferences.edit()

        try {
            // build the request URL and send the request
            val urlObject = URL("https://wbsapi.withings.net/notify?action=list")

            val connection = urlObject.openConnection() as HttpURLConnection
            connection.useCaches = false
            connection.connectTimeout = 5000
            connection.requestMethod = "GET"
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.connect()

            // read the response
            val reader = BufferedReader(InputStreamReader(connection.inputStream))
            // Only the first line of the body is read, so the JSON reply is expected on a single
            // line.
            val responseString = reader.readLine()
            reader.close()

            val responseCode = connection.responseCode
            val responseMessage = connection.responseMessage

            if(responseCode == 200) {
                Utilities.logEvent(context, "get subscriptions result is ok: $responseMessage")
                Utilities.logDetail(context, "get subscriptions response: $responseString")

                val jsonObj = JSONObject(responseString)

                // A non-zero status is an API-level error even though the HTTP code was 200.
                val status = jsonObj.getInt("status")
                if(status != 0) {
                    sharedPreferencesEditor.putBoolean(
                        context.getString(R.string.withings_connection_error),
                        true
                    )
                    sharedPreferencesEditor.commit()
                    return false
                }
                // check the number of subscribed profiles
                val bodyObj = jsonObj.getJSONObject("body")
                // A body without "profiles" is treated like having no subscriptions at all.
                if(bodyObj.has("profiles")) {
                    val profiles = bodyObj.getJSONArray("profiles")
                    // The subscription list counts as healthy only with exactly five profiles.
                    // Four or six both set the connection error and return false, and the retry
                    // count is left as it is.
                    if(profiles.length() != 5) {
                        // not exactly 5 subscriptions -> error
                        sharedPreferencesEditor.putBoolean(
                            context.getString(R.string.withings_connection_error),
                            true
                        )
                        sharedPreferencesEditor.commit()

                        return false
                    }
                    // all subscriptions are there
                    sharedPreferencesEditor.putBoolean(context.getString(R.string.withings_connection_error), false)
                    sharedPreferencesEditor.putInt(context.getString(R.string.withings_connection_retry_count), 0)
                    sharedPreferencesEditor.commit()

                    return true
                }
                // no subscriptions -> error
                sharedPreferencesEditor.putBoolean(context.getString(R.string.withings_connection_error), true)
                sharedPreferencesEditor.commit()

                return false
            } else {
                Utilities.logEvent(context, "get subscriptions result is wrong")
                sharedPreferencesEditor.putBoolean(context.getString(R.string.withings_connection_error), true)
                sharedPreferencesEditor.commit()

                return false
            }

        } catch(uhe : UnknownHostException) {
            Utilities.logEvent(context, "unknown host error with W get subscriptions: $uhe")
            // check how many times retried already
            if(sharedPreferences.getInt(context.getString(R.string.withings_connection_retry_count), 0) > 5) {
                sharedPreferencesEditor.putBoolean(
                    context.getString(R.string.withings_connection_error),
                    true
                )
                sharedPreferencesEditor.commit()
            } else {
                // count another retry
                sharedPreferencesEditor.putInt(
                    context.getString(R.string.withings_connection_retry_count),
                    sharedPreferences.getInt(
                        context.getString(R.string.withings_connection_retry_count),
                        0
                    ) + 1
                )
                sharedPreferencesEditor.commit()
            }
        } catch(ste : SocketTimeoutException) {
            Utilities.logEvent(context, "socket timeout error with W get subscriptions: $ste")
            // check how many times retried already
            if(sharedPreferences.getInt(
                    context.getString(R.string.withings_connection_retry_count),
                    0
                ) > 5) {
                sharedPreferencesEditor.putBoolean(
                    context.getString(R.string.withings_connection_error),
                    true
                )
                sharedPreferencesEditor.commit()
            } else {
                // count another retry
                sharedPreferencesEditor.putInt(
                    context.getString(R.string.withings_connection_retry_count),
                    sharedPreferences.getInt(
                        context.getString(R.string.withings_connection_retry_count),
                        0
                    ) + 1
                )
                sharedPreferencesEditor.commit()
            }
        } catch(e: Exception) {
            Utilities.logEvent(context, "error with get subscriptions: $e")
            // check how many times retried already
            if(sharedPreferences.getInt(
                    context.getString(R.string.withings_connection_retry_count),
                    0
                ) > 5) {
                sharedPreferencesEditor.putBoolean(
                    context.getString(R.string.withings_connection_error),
                    true
                )
                sharedPreferencesEditor.commit()
            } else {
                // count another retry
                sharedPreferencesEditor.putInt(
                    context.getString(R.string.withings_connection_retry_count),
                    sharedPreferences.getInt(
                        context.getString(R.string.withings_connection_retry_count),
                        0
                    ) + 1
                )
                sharedPreferencesEditor.commit()
            }
        }

        // Reached only after a caught exception; the retry bookkeeping above has already been
        // committed.
        return false
    }

    fun getAccessToken(context: Context): String? {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val securePreferences = Utilities.getSecurePreferences(context)
        var accessToken: String? = null

        // The same rule as for the refresh token applies: encrypted values come from secure
        // preferences, otherwise the first database row is used.
        if(sharedPreferences.getBoolean(context.getString(R.string.encrypted_withings), false)) {
            accessToken = securePreferences.getString(
                context.getString(R.string.withings_token),
                null
            )
        } else {
            // value is not encrypted, get value from DB
            val query = Utilities.getDatabaseHelper(context).readableDatabase.query(
                "WithingsConnectionSettings",
                arrayOf(BaseColumns._ID, "token"),
                null, null, null, null, null
            )

            if (query.count > 0) {
                query.moveToFirst()
                accessToken = query.getString(
                    query.getColumnIndex("token")
                )
            }

            query.close()
        }

        return accessToken
    }

    fun getTokenEndTime(context: Context): Long {
        val query = Utilities.getDatabaseHelper(context).readableDatabase.query(
            "WithingsConnectionSettings",
            arrayOf(BaseColumns._ID, "token_end_time"),
            null, null, null, null, null
        )

        // 0 is returned when the table is empty or the column cannot be read. Callers cannot tell
        // either case from a real end time of 0.
        var tokenEndTime: Long = 0
        if(query.count > 0) {
            query.moveToFirst()
            // getColumnIndex gives -1 for a missing column, which makes getLong throw. That is
            // caught here and the value stays 0.
            try {
                tokenEndTime = query.getLong(
                    query.getColumnIndex("token_end_time")
                )
            } catch(e: Exception) {
                Utilities.logEvent(context, "error when reading withings  token end time: $e")
            }
        }

        query.close()

        return tokenEndTime
    }

    /**
     * Keeps the range of a Withings notification (data type, epoch milliseconds) in
     * WithingsUpdatesToBeProcessed for the next sync. A range already kept for the same type and
     * start only grows its end. Returns true when a row was added or changed.
     */
    fun updateRange(context: Context, dataType: Int, startDate: Long, endDate: Long): Boolean {
        val db = Utilities.getDatabaseHelper(context).writableDatabase
        return try {
            val values = ContentValues()
            values.put("data_type", dataType)
            values.put("start_date", startDate)
            values.put("end_date", endDate)
            if (db.insertWithOnConflict("WithingsUpdatesToBeProcessed", null, values,
                    android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE) != -1L) {
                true
            } else {
                db.update("WithingsUpdatesToBeProcessed", values,
                    "data_type = ? AND start_date = ? AND end_date < ?",
                    arrayOf(dataType.toString(), startDate.toString(), endDate.toString())) > 0
            }
        } catch (e: Exception) {
            Utilities.logError(context, "store Withings update failed: $e")
            false
        }
    }

    /**
     * A notification arrived while no Withings sync is active: the notifications are revoked, so
     * Withings stops sending them.
     */
    fun handleDisabled(context: Context) {
        val accessToken = getAccessToken(context) ?: return
        for (appli in arrayOf(WITHINGS_NOTIFICATION_WEIGHT, WITHINGS_NOTIFICATION_HEART_LIST,
                WITHINGS_NOTIFICATION_ACTIVITY, WITHINGS_NOTIFICATION_SLEEP, WITHINGS_NOTIFICATION_DEREGISTRATION)) {
            revokeSubscriptions(context, accessToken, appli)
        }
    }

    /**
     * A new messaging key for this device: the notifications of the token's user are sent to it.
     * The key comes with its "H MS" prefix, which registerSubUser adds itself in that build.
     */
    fun updateToken(context: Context, accessToken: String, messagingKey: String): Boolean =
        verifySubscriptions(context, accessToken) &&
            registerSubUser(context, getClientId(context), messagingKey.removePrefix("H MS"))

    /** The address Withings calls with the notifications (subscribeNotifications' callbackurl). */
    private fun getCallbackUrl(context: Context): String =
        "https://api.backend.example/withings-notif"

    /** Links the notification callback to this device's messaging key. */
    private fun registerCallback(context: Context, callbackUrl: String): Boolean {
        Utilities.logDebug(context, "register W callback: $callbackUrl")
        val messagingId = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.firebase_token), null)
        return registerSubUser(context, getClientId(context), messagingId)
    }

    fun getUnprocessedUpdates(context: Context): Array<WithingsUpdate> {
        val query = Utilities.getDatabaseHelper(context).readableDatabase.query(
            "WithingsUpdatesToBeProcessed",
            arrayOf(BaseColumns._ID, "data_type",
                "start_date", "end_date"),
            null, null, null, null, null
        )

        // An empty table makes moveToFirst return false, giving an empty array. Rows are returned
        // in the order the query yields them.
        var gotRecord = query.moveToFirst()
        val unProcessedUpdates: MutableList<WithingsUpdate> = ArrayList()
        while(gotRecord) {
            val dataType = query.getInt(
                query.getColumnIndex("data_type")
            )
            val sTime = query.getLong(
                query.getColumnIndex("start_date")
            )
            val eTime = query.getLong(
                query.getColumnIndex("end_date")
            )

            val update = WithingsUpdate(dataType, sTime, eTime)
            unProcessedUpdates.add(update)
            Utilities.logDetail(context, "found unprocessed Withings update type: $dataType and starttime: $sTime and endtime: $eTime")

            gotRecord = query.moveToNext()
        }

        query.close()

        return unProcessedUpdates.toTypedArray()
    }

    /**
     * Returns the readings of this page and all following pages, or an empty list when nothing
     * could be read.
     */
    fun fetchWeights(context: Context, accessToken: String, startTime: Long, endTime: Long, offset: Int): List<Any> {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val sharedPreferencesEditor = sharedPreferences.edit()

        val allReadings: MutableList<Any> = ArrayList()

        var currentOffset: Int
        try {
            // build the request URL and send the request
            // start and end times are in milliseconds, the request expects seconds
            val startDate = startTime / 1000
            val endDate = endTime / 1000

            // The first page omits the offset parameter. Later pages pass the offset the previous
            // response returned.
            val urlObject = if(offset == 0) {
                URL("https://wbsapi.withings.net/measure?action=getmeas&meastypes=1,4,5,6,8,76,77,88&category=1&startdate=$startDate&enddate=$endDate")
            } else {
                URL("https://wbsapi.withings.net/measure?action=getmeas&meastypes=1,4,5,6,8,76,77,88&category=1&startdate=$startDate&enddate=$endDate&offset=$offset")
            }

            val connection = urlObject.openConnection() as HttpURLConnection
            connection.useCaches = false
            connection.connectTimeout = 5000
            connection.requestMethod = "GET"
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.connect()

            // read the response
            val reader = BufferedReader(InputStreamReader(connection.inputStream))
            val responseString = reader.readLine()
            reader.close()

            val responseCode = connection.responseCode
            val responseMessage = connection.responseMessage

            if(responseCode == 200) {
                Utilities.logEvent(context, "weight request result is ok: $responseMessage")
            } else {
                Utilities.logEvent(context, "weight request result is wrong")
                sharedPreferencesEditor.putBoolean(context.getString(R.string.withings_connection_error), true)
                sharedPreferencesEditor.commit()
            }

            Utilities.logDetail(context, "weight query response: $responseString")

            // This runs after the status check and clears the error flag and retry count whenever
            // a response body was read. It replaces whatever the non-200 branch stored above.
            sharedPreferencesEditor.putBoolean(context.getString(R.string.withings_connection_error), false)
            sharedPreferencesEditor.putInt(context.getString(R.string.withings_connection_retry_count), 0)
            sharedPreferencesEditor.commit()

            // when no height is known, ask the Withings height endpoint at most once a day
            val jsonObj = JSONObject(responseString)
            saveWithingsHeight(context, jsonObj)

            // A height of 0 means no height is stored. The value fetched here is used for parsing
            // but is not written back in this method.
            var height = sharedPreferences.getInt(context.getString(R.string.user_height), 0)
            if(height == 0) {
                // no height value known
                val lastDayWithingsHeightChecked = sharedPreferences.getInt(context.getString(R.string.last_day_withings_height_checked), 0)
                val todayDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
                if((todayDay != lastDayWithingsHeightChecked)) {
                    // check if there's a height value in Withings
                    height = fetchUserHeight(context, accessToken)
                }
                // keep track of the day the height was last checked
                val heightCheckedEditor = sharedPreferences.edit()
                // The day is stored even when no fetch happened or the fetch found nothing, so at
                // most one height request is made per day of the year.
                heightCheckedEditor.putInt(context.getString(R.string.last_day_withings_height_checked), todayDay)
                heightCheckedEditor.commit()
            }
            val readings = parseWeight(context, jsonObj, height)
            if(!readings.isEmpty()) {
                allReadings.addAll(readings)
                // A further page is requested only when this page produced readings and the body
                // reports "more" > 0. A missing body or an "offset" of 0 ends the paging.
                currentOffset = if (jsonObj.has("body")) {
                    val bodyObj = jsonObj.getJSONObject("body")
                    if((bodyObj.optInt("more", 0) > 0)) {
                        bodyObj.optInt("offset", 0)
                    } else {
                        0
                    }
                } else {
                    0
                }
            } else {
                currentOffset = 0
            }

            if(currentOffset > 0) {
                // recursively fetch the next page
                allReadings.addAll(fetchWeights(context, accessToken, startTime, endTime, currentOffset))
            }

            // Every recursion level sorts its combined list, so the outermost call returns all
            // pages in comparator order.
            if(allReadings.size > 1) {
                allReadings.sortWith(ReadingValueComparator())
            }

        } catch(uhe : UnknownHostException) {
            Utilities.logEvent(context, "unknown host error with W weight request: $uhe")
            // check how many times retried already
            if(sharedPreferences.getInt(context.getString(R.string.withings_connection_retry_count), 0) > 5) {
                sharedPreferencesEditor.putBoolean(
                    context.getString(R.string.withings_connection_error),
                    true
                )
                sharedPreferencesEditor.commit()
            } else {
                // count another retry
                sharedPreferencesEditor.putInt(
                    context.getString(R.string.withings_connection_retry_count),
                    sharedPreferences.getInt(
                        context.getString(R.string.withings_connection_retry_count),
                        0
                    ) + 1
                )
                sharedPreferencesEditor.commit()
            }
        } catch(ste : SocketTimeoutException) {
            Utilities.logEvent(context, "socket timeout error with W weight request: $ste")
            // check how many times retried already
            if(sharedPreferences.getInt(
                    context.getString(R.string.withings_connection_retry_count),
                    0
                ) > 5) {
                sharedPreferencesEditor.putBoolean(
                    context.getString(R.string.withings_connection_error),
                    true
                )
                sharedPreferencesEditor.commit()
            } else {
                // count another retry
                sharedPreferencesEditor.putInt(
                    context.getString(R.string.withings_connection_retry_count),
                    sharedPreferences.getInt(
                        context.getString(R.string.withings_connection_retry_count),
                        0
                    ) + 1
                )
                sharedPreferencesEditor.commit()
            }
        } catch(e: Exception) {
            Utilities.logEvent(context, "error with weight request: $e")
            if(sharedPreferences.getInt(
                    context.getString(R.string.withings_connection_retry_count),
                    0
                ) > 5) {
                sharedPreferencesEditor.putBoolean(
                    context.getString(R.string.withings_connection_error),
                    true
                )
                sharedPreferencesEditor.commit()
            } else {
                // count another retry
                sharedPreferencesEditor.putInt(
                    context.getString(R.string.withings_connection_retry_count),
                    sharedPreferences.getInt(
                        context.getString(R.string.withings_connection_retry_count),
                        0
                    ) + 1
                )
                sharedPreferencesEditor.commit()
            }
        }

        return allReadings
    }


    /**
     * Each constant below is matched against the update type of a stored Withings update, and each one
     * selects one branch in syncWithings.
     */
    private val WITHINGS_NOTIFICATION_WEIGHT = 1
    private val WITHINGS_NOTIFICATION_HEART_LIST = 4
    private val WITHINGS_NOTIFICATION_ACTIVITY = 16
    private val WITHINGS_NOTIFICATION_SLEEP = 44
    private val WITHINGS_NOTIFICATION_DEREGISTRATION = 46



    /**
     * Processes one stored Withings update. It reads the sync and destination settings, runs the
     * sync for the update's type, and advances that type's last-synced marker when the returned
     * time is newer. Finally it deletes the update, or keeps a failed one for up to two hours.
     */
    suspend fun syncWithings(
        context: Context,
        accessToken: String?,
        healthConnect: HealthDataStore?,
        healthConnectClient: HealthConnectClient?,
        userId: String,
        refreshToken: String,
        userKey: String,
        logKey: String,
        type: String,
        responseData: String,
        deleteResponseWithUpdate: WithingsUpdate
    ) {
        // One editor is reused for every write in this method. Each commit() writes synchronously
        // before the next step.
        val sharedPref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val sharedPrefEditor: SharedPreferences.Editor = sharedPref.edit()

        // W sync
        val syncWeight: Boolean =
            sharedPref.getBoolean(context.getString(R.string.sync_weight), false)
        val syncSleep: Boolean =
            sharedPref.getBoolean(context.getString(R.string.sync_sleep), false)
        val syncSteps: Boolean =
            sharedPref.getBoolean(context.getString(R.string.sync_steps_phone), false)
        val syncHeartRate: Boolean =
            sharedPref.getBoolean(context.getString(R.string.sync_hr), false)
        val syncBD: Boolean =
            sharedPref.getBoolean(context.getString(R.string.sync_blood_pressure), false)
        val syncTemperature: Boolean =
            sharedPref.getBoolean(context.getString(R.string.sync_temperature), false)
        val syncBloodSugar: Boolean =
            sharedPref.getBoolean(context.getString(R.string.sync_blood_sugar), false)
        val syncOxygenSaturation: Boolean =
            sharedPref.getBoolean(context.getString(R.string.sync_oxygen_saturation), false)
        val syncExercises: Boolean =
            sharedPref.getBoolean(context.getString(R.string.sync_exercise), false)
        // direction flags
        val stepsDirectionGoogleFit: Boolean =
            SyncSettings.hasSyncDestination(context, "steps_sync_direction", "google_fit")
        val stepsDirectionFitbit: Boolean =
            SyncSettings.hasSyncDestination(context, "steps_sync_direction", "fitbit")
        val stepsDirectionSchrittmeister: Boolean =
            SyncSettings.hasSyncDestination(context, "steps_sync_direction", "schrittmeister")
        val stepsDirectionSurvon: Boolean =
            SyncSettings.hasSyncDestination(context, "steps_sync_direction", "SURVONMD")
        val stepsDirectionMoveMe: Boolean =
            SyncSettings.hasSyncDestination(context, "steps_sync_direction", "move-me")
        val stepsDirectionIntervalsIcu: Boolean =
            SyncSettings.hasSyncDestination(context, "steps_sync_direction", "intervals_icu")
        val stepsDirectionHealthConnect: Boolean =
            SyncSettings.hasSyncDestination(context, "steps_sync_direction", "health_connect")
        val activitiesDirectionSamsungHealth: Boolean = SyncSettings.hasSyncDestination(
            context, "activities_sync_direction",
            "samsung_health"
        )
        val activitiesDirectionGoogleFit: Boolean =
            SyncSettings.hasSyncDestination(context, "activities_sync_direction", "google_fit")
        val activitiesDirectionFitbit: Boolean =
            SyncSettings.hasSyncDestination(context, "activities_sync_direction", "fitbit")
        val activitiesDirectionStrava: Boolean =
            SyncSettings.hasSyncDestination(context, "activities_sync_direction", "strava")
        val activitiesDirectionSuunto: Boolean =
            SyncSettings.hasSyncDestination(context, "activities_sync_direction", "suunto")
        val activitiesDirectionSmashrun: Boolean =
            SyncSettings.hasSyncDestination(context, "activities_sync_direction", "smashrun")
        val activitiesDirectionRunalyze: Boolean =
            SyncSettings.hasSyncDestination(context, "activities_sync_direction", "runalyze")
        val activitiesDirectionUnderArmour: Boolean =
            SyncSettings.hasSyncDestination(context, "activities_sync_direction", "underarmour")
        val activitiesDirectionHealthConnect: Boolean =
            SyncSettings.hasSyncDestination(context, "activities_sync_direction", "health_connect")
        val activitiesDirectionIntervalsIcu: Boolean =
            SyncSettings.hasSyncDestination(context, "activities_sync_direction", "intervals_icu") // intervals.icu
        val activitiesDirectionSelfloops: Boolean =
            SyncSettings.hasSyncDestination(context, "activities_sync_direction", "Selfloops") // Selfloops
        val activitiesDirectionCoachWatts: Boolean =
            SyncSettings.hasSyncDestination(context, "activities_sync_direction", "CoachWatts") // CoachWatts
        val activitiesDirectionTrainItAll: Boolean =
            SyncSettings.hasSyncDestination(context, "activities_sync_direction", "TrainItAll") // TrainItAll
        val activitiesDirectionSurvon: Boolean =
            SyncSettings.hasSyncDestination(context, "activities_sync_direction", "SURVONMD") // Survon
        val activitiesDirectionGoogleDrive: Boolean =
            SyncSettings.hasSyncDestination(context, "activities_sync_direction", "google_drive") // Google Drive
        val activitiesDirectionHuaweiDrive: Boolean =
            SyncSettings.hasSyncDestination(context, "activities_sync_direction", "huawei_drive") // Huawei Drive
        // weight directions
        val weightDirectionSamsungHealth: Boolean =
            SyncSettings.hasSyncDestination(context, "weight_sync_direction", "samsung_health")
        val weightDirectionGoogleFit: Boolean =
            SyncSettings.hasSyncDestination(context, "weight_sync_direction", "google_fit")
        val weightDirectionFitbit: Boolean =
            SyncSettings.hasSyncDestination(context, "weight_sync_direction", "fitbit")
        val weightDirectionStrava: Boolean =
            SyncSettings.hasSyncDestination(context, "weight_sync_direction", "strava")
        val weightDirectionFatSecret: Boolean =
            SyncSettings.hasSyncDestination(context, "weight_sync_direction", "fat_secret")
        val weightDirectionHuawei: Boolean =
            SyncSettings.hasSyncDestination(context, "weight_sync_direction", "huawei_health")
        val weightDirectionSmashrun: Boolean =
            SyncSettings.hasSyncDestination(context, "weight_sync_direction", "smashrun")
        val weightDirectionRunalyze: Boolean =
            SyncSettings.hasSyncDestination(context, "weight_sync_direction", "runalyze")
        val weightDirectionHealthConnect: Boolean =
            SyncSettings.hasSyncDestination(context, "weight_sync_direction", "health_connect")
        val weightDirectionIntervalsIcu: Boolean =
            SyncSettings.hasSyncDestination(context, "weight_sync_direction", "intervals_icu") // intervals.icu
        val weightDirectionSurvon: Boolean =
            SyncSettings.hasSyncDestination(context, "weight_sync_direction", "SURVONMD") // Survon
        // sleep directions
        val sleepDirectionSamsungHealth: Boolean =
            SyncSettings.hasSyncDestination(context, "sleep_sync_direction", "samsung_health")
        val sleepDirectionGoogleFit: Boolean =
            SyncSettings.hasSyncDestination(context, "sleep_sync_direction", "google_fit")
        val sleepDirectionFitbit: Boolean =
            SyncSettings.hasSyncDestination(context, "sleep_sync_direction", "fitbit")
        val sleepDirectionRunalyze: Boolean =
            SyncSettings.hasSyncDestination(context, "sleep_sync_direction", "runalyze")
        val sleepDirectionHealthConnect: Boolean =
            SyncSettings.hasSyncDestination(context, "sleep_sync_direction", "health_connect")
        val sleepDirectionGoogleDrive: Boolean =
            SyncSettings.hasSyncDestination(context, "sleep_sync_direction", "google_drive") // Google Drive
        val sleepDirectionHuaweiDrive: Boolean =
            SyncSettings.hasSyncDestination(context, "sleep_sync_direction", "huawei_drive") // Huawei Drive
        // hr directions
        val hrDirectionSamsungHealth: Boolean = SyncSettings.hasSyncDestination(
            context, "heart_rate_sync_direction",
            "samsung_health"
        )
        val hrDirectionGoogleFit: Boolean =
            SyncSettings.hasSyncDestination(context, "heart_rate_sync_direction", "google_fit")
        val hrDirectionHealthConnect: Boolean =
            SyncSettings.hasSyncDestination(context, "heart_rate_sync_direction", "health_connect")
        val hrDirectionSurvon: Boolean =
            SyncSettings.hasSyncDestination(context, "heart_rate_sync_direction", "SURVONMD")
        val hrDirectionSelfloops: Boolean =
            SyncSettings.hasSyncDestination(context, "heart_rate_sync_direction", "Selfloops")
        val hrDirectionCoachWatts: Boolean =
            SyncSettings.hasSyncDestination(context, "heart_rate_sync_direction", "CoachWatts")
        val hrDirectionMoveMe: Boolean =
            SyncSettings.hasSyncDestination(context, "heart_rate_sync_direction", "move-me")
        // bd directions
        val bdDirectionSamsungHealth: Boolean = SyncSettings.hasSyncDestination(
            context, "blood_pressure_sync_direction",
            "samsung_health"
        )
        val bdDirectionGoogleFit: Boolean =
            SyncSettings.hasSyncDestination(context, "blood_pressure_sync_direction", "google_fit")
        val bdDirectionRunalyze: Boolean =
            SyncSettings.hasSyncDestination(context, "blood_pressure_sync_direction", "runalyze")
        val bdDirectionHuawei: Boolean =
            SyncSettings.hasSyncDestination(context, "blood_pressure_sync_direction", "huawei_health")
        val bdDirectionHealthConnect: Boolean =
            SyncSettings.hasSyncDestination(context, "blood_pressure_sync_direction", "health_connect")
        val bsDirectionSamsungHealth: Boolean =
            SyncSettings.hasSyncDestination(context, "blood_sugar_sync_direction", "samsung_health")
        val bsDirectionGoogleFit: Boolean =
            SyncSettings.hasSyncDestination(context, "blood_sugar_sync_direction", "google_fit")
        // oxygen saturation directions
        val osDirectionSamsungHealth: Boolean =
            SyncSettings.hasSyncDestination(context, "oxygen_saturation_sync_direction", "samsung_health")
        val osDirectionGoogleFit: Boolean =
            SyncSettings.hasSyncDestination(context, "oxygen_saturation_sync_direction", "google_fit")
        val osDirectionHealthConnect: Boolean =
            SyncSettings.hasSyncDestination(context, "oxygen_saturation_sync_direction", "health_connect")


        // process response from Withings
        val updateType: Int = deleteResponseWithUpdate.type
        // startTime identifies the update when it is deleted. It is also the time checked against
        // the two hour retry limit.
        val startTime: Long = deleteResponseWithUpdate.startTime
        val endTime: Long = deleteResponseWithUpdate.endTime
        // A negative type means there is nothing to process. The method returns before logging and
        // before the delete at the end, so no update is removed.
        if (updateType < 0) {
            return
        }
        Utilities.logInfo(
            context, "process Withings update: $updateType" +
                    " startTime: " + dateTimeFormat.format(startTime) + " endTime: " + dateTimeFormat.format(endTime)
        )
        // set when a sync reports -2, such an update is only removed once it is older than two hours
        var syncFailed = false
        // Weight is only synced when Withings passes the isSyncSource check for weight. The other
        // types use hasSyncSource.
        if (updateType == WITHINGS_NOTIFICATION_WEIGHT) {
            if (syncWeight && SyncSettings.isSyncSource(
                    context,
                    "weight_sync_direction",
                    "withings"
                )
            ) {
                val lastTime = sharedPref.getLong(
                    context.getString(R.string.last_time_weight_from_withings_synced),
                    0
                )
                Utilities.logDebug(
                    context, "last time weight synced from W: " +
                            dateTimeFormat.format(lastTime)
                )
                // accessToken!! throws NullPointerException when the token is null. That exception
                // ends the method before the update is deleted.
                val syncedTime = syncWithingsMeasures(
                    context, accessToken!!, healthConnect,
                    weightDirectionSamsungHealth, weightDirectionGoogleFit,
                    weightDirectionFitbit, weightDirectionStrava, weightDirectionFatSecret,
                    weightDirectionHuawei, weightDirectionSmashrun,
                    weightDirectionRunalyze, weightDirectionHealthConnect,
                    weightDirectionIntervalsIcu, weightDirectionSurvon,
                    userId, refreshToken, userKey,
                    type, startTime, endTime, false
                )
                // The weight marker only moves forward. A failed sync (-2) can never pass this
                // check, because lastTime is 0 or a previously stored positive time.
                if (syncedTime > lastTime) {
                    sharedPrefEditor.putLong(
                        context.getString(R.string.last_time_weight_from_withings_synced),
                        syncedTime
                    )
                    sharedPrefEditor.commit()
                    Utilities.logDebug(
                        context, "stored last time W weight synced: " +
                                dateTimeFormat.format(syncedTime)
                    )
                } else {
                    Utilities.logDebug(
                        context, "stored last time weight synced from W not done, no new sync end time: " +
                                dateTimeFormat.format(syncedTime)
                    )
                }
                // -2 is the failure value returned by the sync call. It keeps this update from
                // being deleted, within the two hour limit below.
                if (syncedTime == -2L) {
                    syncFailed = true
                }
            }
        } else if (updateType == WITHINGS_NOTIFICATION_HEART_LIST) {
            // Heart list can contain hr, bd and/or temperature and/or o2 saturation data
            if (syncHeartRate && SyncSettings.hasSyncSource(
                    context, "heart_rate_sync_direction",
                    "withings"
                )
                || syncBD && SyncSettings.hasSyncSource(
                    context, "blood_pressure_sync_direction",
                    "withings"
                )
                || syncTemperature && SyncSettings.isSyncSource(
                    context, "temperature_sync_direction",
                    "withings"
                )
                || syncOxygenSaturation && SyncSettings.hasSyncSource(
                    context, "oxygen_saturation_sync_direction",
                    "withings"
                )
            ) {
                // With false, the heart measures call is not limited to future days.
                val onlySyncFutureDays = false
                val lastTime = sharedPref.getLong(
                    context.getString(R.string.last_time_hr_from_withings_synced),
                    0
                )
                Utilities.logDebug(
                    context, "last time hr/bd synced from W: " +
                            dateTimeFormat.format(lastTime)
                )

                // Each destination flag is ANDed with its own type's sync setting. An update that
                // qualifies through one type, such as blood pressure, then does not write heart
                // rate or oxygen saturation when those are switched off.
                val syncedTime = syncWithingsHeartMeasures(
                    context, accessToken!!, healthConnect,
                    healthConnectClient,
                    hrDirectionSamsungHealth && syncHeartRate,
                    hrDirectionGoogleFit && syncHeartRate,
                    hrDirectionHealthConnect && syncHeartRate,
                    hrDirectionMoveMe && syncHeartRate,
                    bdDirectionSamsungHealth && syncBD,
                    bdDirectionGoogleFit && syncBD,
                    bdDirectionRunalyze && syncBD,
                    bdDirectionHuawei && syncBD,
                    bdDirectionHealthConnect && syncBD,
                    osDirectionSamsungHealth && syncOxygenSaturation,
                    osDirectionGoogleFit && syncOxygenSaturation,
                    osDirectionHealthConnect && syncOxygenSaturation,
                    startTime, endTime, onlySyncFutureDays,
                    lastTime
                )
                if (syncedTime > lastTime) {
                    // The stored marker is one second past the last synced sample, so the next
                    // heart list sync does not pick up that sample again. For example, a
                    // syncedTime of 10:00:00.000 is stored as 10:00:01.000.
                    sharedPrefEditor.putLong(
                        context.getString(R.string.last_time_hr_from_withings_synced),
                        // store one second after the last synced time
                        syncedTime + 1000
                    )
                    sharedPrefEditor.commit()
                    Utilities.logDebug(
                        context, "stored last time W hr/bd/os synced: " +
                                dateTimeFormat.format(syncedTime + 1000)
                    )
                } else {
                    Utilities.logDebug(
                        context, "stored last time hr/bd/os synced from W not done, no new sync end time: " +
                                dateTimeFormat.format(syncedTime)
                    )
                }
                if (syncedTime == -2L) {
                    syncFailed = true
                }
            }
        } else if (updateType == WITHINGS_NOTIFICATION_ACTIVITY) {
            if (syncSteps && SyncSettings.hasSyncSource(context, "steps_sync_direction", "withings")
                || syncExercises && SyncSettings.hasSyncSource(
                    context,
                    "activities_sync_direction",
                    "withings"
                )
                || syncHeartRate && SyncSettings.hasSyncSource(context, "heart_rate_sync_direction", "withings")
            ) {
                // Both day bounds come from the update's startTime, so intraday data and workouts
                // are only fetched within that one day.
                val startOfDay = Utilities.getStartOfDay(startTime)
                val endOfDay = Utilities.getEndOfDay(startTime)
                var intradayEndTime = 0L
                var workoutEndTime = 0L
                // Intraday data is only fetched for steps or heart rate. If this branch was
                // entered only through exercises, intradayEndTime stays 0 and never triggers the
                // failure check.
                if (syncSteps || syncHeartRate) {
                    val lastIntraday: Long = sharedPref.getLong(
                        context.getString(R.string.last_time_intraday_from_withings_synced),
                        0
                    )
                    Utilities.logDebug(
                        context, "last time intraday synced from W: " +
                                dateTimeFormat.format(lastIntraday)
                    )
                    // continue from the last synced time when it lies within the day
                    var intradayStartTime = lastIntraday
                    // This condition means lastIntraday <= startOfDay or lastIntraday >= endOfDay.
                    // In that case the marker belongs to another day (or is the 0 default), so the
                    // sync restarts at the start of the update's day. Otherwise it resumes from
                    // the marker.
                    if (startOfDay + 1 > lastIntraday || lastIntraday >= endOfDay) {
                        intradayStartTime = startOfDay // make it the day itself
                    }
                    Utilities.logDebug(
                        context,
                        "intraday from W, start time: " + dateTimeFormat.format(intradayStartTime)
                    )

                    // Oxygen saturation can be fetched here even though it is not part of the
                    // branch condition above.
                    intradayEndTime = syncWithingsIntraday(
                        context, accessToken!!,
                        syncSteps && SyncSettings.isSyncSource(context, "steps_sync_direction", "withings"),
                        syncHeartRate && SyncSettings.isSyncSource(
                            context,
                            "heart_rate_sync_direction",
                            "withings"
                        ),
                        syncOxygenSaturation && SyncSettings.isSyncSource(
                            context,
                            "oxygen_saturation_sync_direction",
                            "withings"
                        ),
                        healthConnect,
                        stepsDirectionGoogleFit, stepsDirectionFitbit, stepsDirectionSchrittmeister,
                        stepsDirectionSurvon, stepsDirectionMoveMe,
                        stepsDirectionIntervalsIcu, stepsDirectionHealthConnect,
                        hrDirectionHealthConnect, hrDirectionSurvon, hrDirectionSelfloops, hrDirectionCoachWatts,
                        userId, refreshToken, hrDirectionSamsungHealth, hrDirectionGoogleFit,
                        intradayStartTime, endOfDay, false, true
                    )
                    // keep forcing the intraday sync while the synced data does not go beyond the current time
                    if (intradayEndTime <= Utilities.getCurrentTime() + 60000L) {
                        sharedPrefEditor.putBoolean(
                            context.getString(R.string.force_intraday_from_withings_sync),
                            true
                        )
                        sharedPrefEditor.commit()
                    } else {
                        sharedPrefEditor.putBoolean(
                            context.getString(R.string.force_intraday_from_withings_sync),
                            false
                        )
                        sharedPrefEditor.commit()
                    }
                    // The marker only moves forward. -2 and 0 never replace a stored time, because
                    // stored times start from the 0 default and only grow.
                    if (intradayEndTime > lastIntraday) {
                        sharedPrefEditor.putLong(
                            context.getString(R.string.last_time_intraday_from_withings_synced),
                            intradayEndTime
                        )
                        sharedPrefEditor.commit()
                        Utilities.logDebug(
                            context, "stored last time W intraday synced: " +
                                    dateTimeFormat.format(intradayEndTime)
                        )
                    } else {
                        Utilities.logDebug(
                            context,
                            "stored last time intraday synced from W not done, no new sync end time"
                        )
                    }
                }
                // Workouts are only fetched when Withings passes the isSyncSource check for
                // activities. The branch condition uses hasSyncSource.
                if (syncExercises && SyncSettings.isSyncSource(context, "activities_sync_direction", "withings")) {
                    val lastWorkout = sharedPref.getLong(
                        context.getString(R.string.last_time_workout_from_withings_synced),
                        0
                    )
                    Utilities.logDebug(
                        context, "last time workout synced from W: " +
                                dateTimeFormat.format(lastWorkout)
                    )
                    var workoutStartTime = startOfDay
                    // Here both bounds are strict, so a marker equal to startOfDay or endOfDay
                    // also falls back to the start of the day.
                    if (lastWorkout > startOfDay && lastWorkout < endOfDay) {
                        workoutStartTime = lastWorkout
                    }
                    Utilities.logDebug(
                        context,
                        "workout from W, start time: " + dateTimeFormat.format(workoutStartTime)
                    )
                    // accessToken!! throws NullPointerException when the token is null, as in the
                    // other calls.
                    workoutEndTime = syncWithingsWorkouts(
                        context, accessToken!!, healthConnect,
                        activitiesDirectionSamsungHealth, activitiesDirectionGoogleFit,
                        activitiesDirectionFitbit, activitiesDirectionStrava,
                        activitiesDirectionSuunto, activitiesDirectionSmashrun,
                        activitiesDirectionRunalyze, activitiesDirectionUnderArmour,
                        activitiesDirectionHealthConnect, activitiesDirectionIntervalsIcu,
                        activitiesDirectionSelfloops, activitiesDirectionCoachWatts,
                        activitiesDirectionTrainItAll, activitiesDirectionSurvon,
                        activitiesDirectionGoogleDrive, activitiesDirectionHuaweiDrive,
                        userId, refreshToken, userKey, logKey, type,
                        workoutStartTime, endOfDay, false
                    )
                    // Any workout end time above 1 is stored, with no comparison to lastWorkout.
                    // The values 0, 1 and the -2 failure value are never written.
                    if (workoutEndTime > 1L) {
                        sharedPrefEditor.putLong(
                            context.getString(R.string.last_time_workout_from_withings_synced),
                            workoutEndTime
                        )
                        sharedPrefEditor.commit()
                        Utilities.logDebug(
                            context, "stored last time W workout synced: " +
                                    dateTimeFormat.format(workoutEndTime)
                        )
                    } else {
                        Utilities.logDebug(
                            context,
                            "stored last time workout synced from W not done, no sync end time: set to end of sync time"
                        )
                    }
                }
                // A failure in either the intraday or the workout sync keeps the whole activity
                // update.
                if (intradayEndTime == -2L || workoutEndTime == -2L) {
                    syncFailed = true
                }
            }
        } else if (updateType == WITHINGS_NOTIFICATION_SLEEP) {
            if (syncSleep && SyncSettings.hasSyncSource(context, "sleep_sync_direction", "withings")) {
                val lastTime = sharedPref.getLong(
                    context.getString(R.string.last_time_sleep_from_w_synced),
                    0
                )
                Utilities.logDebug(
                    context, "sync W sleep with last time sleep synced: " + dateTimeFormat.format(
                        lastTime
                    )
                )
                // Only the sleep sync receives responseData. syncHeartRate is passed as well, so
                // heart rate can come along with sleep.
                val syncedTime = syncWithingsSleep(
                    context, accessToken!!, userId, refreshToken, responseData,
                    healthConnect,
                    sleepDirectionSamsungHealth,
                    sleepDirectionGoogleFit,
                    sleepDirectionFitbit,
                    sleepDirectionRunalyze,
                    sleepDirectionHealthConnect,
                    sleepDirectionGoogleDrive,
                    sleepDirectionHuaweiDrive, syncHeartRate,
                    startTime, endTime, lastTime, false
                )
                // When there is no newer end time, the sleep marker is left unchanged and nothing
                // is logged.
                if (syncedTime > lastTime) {
                    Utilities.logDebug(
                        context,
                        "store sleep from W end: " + dateTimeFormat.format(syncedTime)
                    )
                    sharedPrefEditor.putLong(
                        context.getString(R.string.last_time_sleep_from_w_synced),
                        syncedTime
                    )
                    sharedPrefEditor.commit()
                }
                if (syncedTime == -2L) {
                    syncFailed = true
                }
            }
        } else if (updateType == WITHINGS_NOTIFICATION_DEREGISTRATION) {
            // Withings no longer sends updates to this app, flag the connection error
            Utilities.logDebug(
                context,
                "Withings deregistration message received"
            )
            // The error flag is committed, and the update is then deleted like a successful one.
            sharedPrefEditor.putBoolean(
                context.getString(R.string.withings_connection_error),
                true
            )
            sharedPrefEditor.commit()
        } else {
            // unknown update type, only log it
            Utilities.logDebug(
                context, "unknown w update type: " +
                        updateType
            )
        }
        // delete this update, a failed one only when it is older than two hours
        if (!syncFailed) {
            // This also covers deregistration and unknown update types, which never set
            // syncFailed, so they are always deleted after one pass.
            deleteWithingsUpdate(context, updateType, startTime)
        } else if (startTime < System.currentTimeMillis() - 7200000L) {
            deleteWithingsUpdate(context, updateType, startTime)
        }
    }


    /**
     * Returns false only when the token is within 5 minutes of its end time, or already past it,
     * and the refresh fails. A failed early refresh at 15 or 40 minutes still returns true because
     * the current token remains usable.
     */
    fun refreshTokenIfNeeded(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // One editor serves every branch. commit() writes synchronously, so the flags are stored
        // before this method returns.
        val prefsEdit = prefs.edit()
        var result = true

        // check if token is about to expire, 5 minutes ahead, refresh if needed
        val tokenEndTime = getTokenEndTime(context)
        val currentTime = Calendar.getInstance().timeInMillis
        // 5 * 60000 = 300,000 ms. An end time already in the past also lands here, so an expired
        // token takes the retry path.
        if (tokenEndTime < (currentTime + (5 * 60000))) {
            Utilities.logDebug(
                context,
                "W token refresh needed with token end time: ${dateTimeFormat.format(tokenEndTime)}"
            )
            val success = refreshAccessToken(context, getRefreshToken(context))
            val curRetryCount = prefs.getInt(
                context.getString(R.string.withings_token_refresh_retry_count),
                0
            )
            if (success) {
                prefsEdit.putBoolean(
                    context.getString(R.string.withings_connection_error),
                    false
                )
                prefsEdit.putBoolean(
                    context.getString(R.string.withings_wait_for_token_refresh),
                    false
                )
                prefsEdit.putInt(
                    context.getString(R.string.withings_token_refresh_retry_count),
                    0
                )
                prefsEdit.commit()
                Utilities.logDebug(context, "W token refresh succeeded")
            } else {
                // The count is read before this failure is recorded, so runs of 0 to 3 store 1 to
                // 4. The fifth failed refresh in a row sees 4, raises the connection error and
                // starts the count again from 0.
                if (curRetryCount > 3) {
                    // too many retries: report a connection error and reset the retry count
                    prefsEdit.putBoolean(
                        context.getString(R.string.withings_connection_error),
                        true
                    )
                    prefsEdit.putInt(
                        context.getString(R.string.withings_token_refresh_retry_count),
                        0
                    )
                    prefsEdit.putBoolean(
                        context.getString(R.string.withings_wait_for_token_refresh),
                        false
                    )
                    prefsEdit.commit()
                    result = false
                } else {
                    Utilities.logDebug(
                        context,
                        "W token refresh failed, retry count $curRetryCount"
                    )
                    prefsEdit.putInt(
                        context.getString(R.string.withings_token_refresh_retry_count),
                        curRetryCount + 1
                    )
                    // Set on every failure below the limit, and cleared again by any later
                    // success.
                    prefsEdit.putBoolean(
                        context.getString(R.string.withings_wait_for_token_refresh),
                        true
                    )
                    prefsEdit.commit()
                    result = false
                }
            }
        } else {
            // check if token is about to expire in 15 minutes as well, if needed, force refresh
            if (tokenEndTime < (currentTime + (15 * 60000))) {
                // The windows are checked from narrowest to widest, so each call makes at most one
                // refresh attempt. A failure here changes no preference, and the next call tries
                // again.
                Utilities.logDebug(context, "W token refresh tried 15 minutes before")
                val success = refreshAccessToken(context, getRefreshToken(context))
                if (success) {
                    prefsEdit.putBoolean(
                        context.getString(R.string.withings_connection_error),
                        false
                    )
                    prefsEdit.putBoolean(
                        context.getString(R.string.withings_wait_for_token_refresh),
                        false
                    )
                    prefsEdit.putInt(
                        context.getString(R.string.withings_token_refresh_retry_count),
                        0
                    )
                    prefsEdit.commit()
                    Utilities.logDebug(context, "W 15 min token refresh succeeded")
                }
            } else {
                // check if token is about to expire in 40 minutes as well, if needed, force refresh
                if (tokenEndTime < (currentTime + (40 * 60000))) {
                    Utilities.logDebug(context, "W token refresh tried 40 minutes before")
                    val success = refreshAccessToken(context, getRefreshToken(context))
                    if (success) {
                        prefsEdit.putBoolean(
                            context.getString(R.string.withings_connection_error),
                            false
                        )
                        prefsEdit.putBoolean(
                            context.getString(R.string.withings_wait_for_token_refresh),
                            false
                        )
                        prefsEdit.putInt(
                            context.getString(R.string.withings_token_refresh_retry_count),
                            0
                        )
                        prefsEdit.commit()
                        Utilities.logDebug(context, "W 40 min token refresh succeeded")
                    }
                } else {
                    // just continue with this token
                    prefsEdit.putBoolean(
                        context.getString(R.string.withings_connection_error),
                        false
                    )
                    prefsEdit.putBoolean(
                        context.getString(R.string.withings_wait_for_token_refresh),
                        false
                    )
                    prefsEdit.putInt(
                        context.getString(R.string.withings_token_refresh_retry_count),
                        0
                    )
                    prefsEdit.commit()
                    result = true
                }
            }
        }

        return result
    }


    // Re-runs the selected Withings syncs for the given period and logs the outcome of each one
    suspend fun resyncWithings(
        context: Context,
        accountId: String,
        healthStore: HealthDataStore,
        healthConnectClient: HealthConnectClient?,
        workoutOption1: Boolean,
        stepsOption1: Boolean,
        workoutOption2: Boolean,
        stepsOption2: Boolean,
        workoutOption3: Boolean,
        stepsOption3: Boolean,
        stepsOption4: Boolean,
        stepsOption5: Boolean,
        stepsOption6: Boolean,
        stepsOption7: Boolean,
        workoutOption4: Boolean,
        workoutOption5: Boolean,
        workoutOption6: Boolean,
        workoutOption7: Boolean,
        workoutOption8: Boolean,
        workoutOption9: Boolean,
        workoutOption10: Boolean,
        workoutOption11: Boolean,
        workoutOption12: Boolean,
        workoutOption13: Boolean,
        workoutOption14: Boolean,
        workoutOption15: Boolean,
        workoutOption16: Boolean,
        weightOption1: Boolean,
        weightOption2: Boolean,
        weightOption3: Boolean,
        weightOption4: Boolean,
        weightOption5: Boolean,
        weightOption6: Boolean,
        weightOption7: Boolean,
        weightOption8: Boolean,
        weightOption9: Boolean,
        weightOption10: Boolean,
        sharedSetting1: String,
        sharedSetting2: String,
        workoutSetting1: String,
        workoutSetting2: String,
        workoutWeightSetting: String,
        sleepSetting: String,
        sleepOption1: Boolean,
        sleepOption2: Boolean,
        sleepOption3: Boolean,
        sleepOption4: Boolean,
        sleepOption5: Boolean,
        sleepOption6: Boolean,
        sleepOption7: Boolean,
        stepsHeartRateOption1: Boolean,
        stepsHeartRateOption2: Boolean,
        stepsHeartRateOption3: Boolean,
        stepsOption8: Boolean,
        stepsOption9: Boolean,
        stepsOption10: Boolean,
        heartRateOption1: Boolean,
        heartRateOption2: Boolean,
        heartRateOption3: Boolean,
        heartRateOption4: Boolean,
        heartRateOption5: Boolean,
        ignoredOption1: Boolean,
        ignoredOption2: Boolean,
        heartRateOption6: Boolean,
        heartRateOption7: Boolean,
        heartRateOption8: Boolean,
        fromTime: Long,
        tillTime: Long,
        resyncSteps: Boolean,
        resyncStepsAndHeartRate: Boolean,
        resyncHeartRate: Boolean,
        resyncOther: Boolean,
        resyncIntradayHeartRate: Boolean,
        resyncHeartRateOnly: Boolean,
        resyncWeight: Boolean,
        resyncSleep: Boolean,
        resyncActivities: Boolean
    ): Boolean {

        // Remember the day of this resync and count it
        val healthSyncUtils = PreferenceManager.getDefaultSharedPreferences(context)
        var healthSyncUtilEditor = healthSyncUtils.edit()

        val today = Calendar.getInstance()
        // Gives 1 to 366 in the device's default time zone.
        val dayOfYear = today[Calendar.DAY_OF_YEAR]

        healthSyncUtilEditor.putInt(
            context.getString(R.string.last_day_resync_done),
            dayOfYear
        )
        // This method only ever increments the count and never resets it on a new day.
        var counter = healthSyncUtils.getInt(
            context.getString(R.string.last_day_resync_count), 0
        ) + 1
        healthSyncUtilEditor.putInt(
            context.getString(R.string.last_day_resync_count),
            counter
        )
        // commit() writes synchronously, so the day and count are stored before any sync runs and
        // count even if every stage later fails.
        healthSyncUtilEditor.commit()

        val strFromTime = dateTimeFormat.format(fromTime)
        val strTillTime = dateTimeFormat.format(tillTime)

        var result = 0L
        if (resyncActivities) {
            val activityResult = syncWithingsWorkouts(
                context, accountId, healthStore, workoutOption1, workoutOption2, workoutOption3,
                workoutOption4, workoutOption5, workoutOption6, workoutOption7, workoutOption8, workoutOption9,
                workoutOption10, workoutOption11, workoutOption12, workoutOption13, workoutOption14,
                workoutOption15, workoutOption16, sharedSetting1, sharedSetting2, workoutSetting1,
                workoutSetting2, workoutWeightSetting, fromTime, tillTime, true
            )
            // Unlike steps, a failed activity sync never stops the later stages.
            if (activityResult > 0) {
                Utilities.logMessage(
                    context,
                    "resync from W for activity from $strFromTime till $strTillTime succeeded"
                )
            } else {
                Utilities.logMessage(
                    context,
                    "resync from W for activity from $strFromTime till $strTillTime failed"
                )
            }
        }

        // Steps come from the intraday measures
        if (resyncSteps || resyncStepsAndHeartRate) {
            result = syncWithingsIntraday(
                context, accountId, resyncSteps, resyncStepsAndHeartRate, resyncIntradayHeartRate, healthStore,
                stepsOption1, stepsOption2, stepsOption3, stepsOption4, stepsOption5, stepsOption6, stepsOption7,
                stepsHeartRateOption3, stepsOption8, stepsOption9, stepsOption10, sharedSetting1, sharedSetting2,
                stepsHeartRateOption1, stepsHeartRateOption2, fromTime, tillTime, true, true
            )
            // A result of -1 stops the whole resync: heart rate, weight and sleep are skipped and
            // false is returned. The resync day and count were already committed above.
            if (result == -1L) {
                return false
            }
            // Any other result of zero or less is only logged as failed, and the later stages
            // still run.
            if (result > 0) {
                Utilities.logMessage(
                    context,
                    "resync from W for steps from $strFromTime till $strTillTime succeeded"
                )
            } else {
                Utilities.logMessage(context, "resync from W for steps from $strFromTime till $strTillTime failed")
            }
        }

        // Heart-rate options 1 to 5 only take effect when resyncHeartRate is set, and options 6 to
        // 8 only when resyncIntradayHeartRate is set. A steps-and-heart-rate resync on its own
        // therefore passes all of them as false.
        if (resyncStepsAndHeartRate || resyncHeartRate || resyncIntradayHeartRate || resyncHeartRateOnly) {
            result = syncWithingsHeartMeasures(
                context, accountId, healthStore, healthConnectClient,
                stepsHeartRateOption1, stepsHeartRateOption2, stepsHeartRateOption3, false,
                heartRateOption1 && resyncHeartRate,
                heartRateOption2 && resyncHeartRate,
                heartRateOption3 && resyncHeartRate,
                heartRateOption4 && resyncHeartRate,
                heartRateOption5 && resyncHeartRate,
                heartRateOption6 && resyncIntradayHeartRate,
                heartRateOption7 && resyncIntradayHeartRate,
                heartRateOption8 && resyncIntradayHeartRate,
                fromTime, tillTime, true, tillTime
            )
            if (result > 0) {
                Utilities.logMessage(context, "resync from W for hr from $strFromTime till $strTillTime succeeded")
            } else {
                Utilities.logMessage(context, "resync from W for hr from $strFromTime till $strTillTime failed")
            }
        }

        if (resyncWeight) {
            result = syncWithingsMeasures(
                context, accountId, healthStore, weightOption1, weightOption2, weightOption3, false,
                weightOption4, weightOption5, weightOption6, weightOption7, weightOption8, weightOption9,
                weightOption10, sharedSetting1, sharedSetting2, null, workoutWeightSetting,
                fromTime, tillTime, true
            )
            if (result > 0) {
                Utilities.logMessage(
                    context,
                    "resync from W for weight from $strFromTime till $strTillTime succeeded"
                )
            } else {
                Utilities.logMessage(
                    context,
                    "resync from W for weight from $strFromTime till $strTillTime failed"
                )
            }
        }

        // 43200000 ms is 12 × 3,600,000 ms, or 12 hours. A period from 08:00 to 18:00 is fetched
        // from 20:00 the day before until 06:00 the next day. The log lines still show the
        // unwidened period.
        if (resyncSleep) {
            // The sleep period is widened by 12 hours on each side
            result = syncWithingsSleep(
                context, accountId, sharedSetting1, sharedSetting2, sleepSetting, healthStore,
                sleepOption1, sleepOption2, sleepOption3, sleepOption4, sleepOption5, sleepOption6, sleepOption7,
                resyncStepsAndHeartRate, fromTime - 43200000L, tillTime + 43200000L,
                Utilities.syncTimestamp(), true
            )
            if (result > 0) {
                Utilities.logMessage(
                    context,
                    "resync from W for sleep from $strFromTime till $strTillTime succeeded"
                )
            } else {
                Utilities.logMessage(
                    context,
                    "resync from W for sleep from $strFromTime till $strTillTime failed"
                )
            }
        }

        // Only the last sync that ran decides this value, since each stage overwrites result. The
        // activity outcome never feeds into it, so a resync of activities alone always returns
        // false.
        return result > 0
    }


    fun refreshAccessToken(context: Context, code: String?): Boolean{
        return try {
            refreshToken(context, code, false)
        } catch (e: FileNotFoundException) {
            // second attempt after a missing resource
            try {
                Utilities.log(context, "second intent to send refresh token W: $e")
                // A FileNotFoundException gets exactly one more attempt with the same arguments.
                // Any other exception, or a failure on the second attempt, returns false instead
                // of propagating.
                refreshToken(context, code, false)
            } catch (e2: Exception) {
                Utilities.log(context, "error with refresh token request: $e")
                false
            }
        } catch (e: Exception) {
            Utilities.log(context, "error with refresh token request: $e")
            false
        }
    }

    fun requestAccessTokenAsync(context: Context, code: String) {

        val handlerThread = ContextTaskThreadB(context, code)
        // Exceptions that escape the thread go to onTokenMessageError instead of the default
        // handler. The handler must be set before start().
        handlerThread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler {
                t, e -> onTokenMessageError(context, t, e)
        }
        handlerThread.start()

    }

    fun deregisterUser(context: Context, userID: String?): Boolean {

        // Without a user id no request is sent.
        if (userID == null) {
            Utilities.log(context, "send user deregistration for Withings fails: userid is null")
            return false
        }

        try {
            val deviceurl = "https://api.backend.example/withings-revoke-user/" + "?userID=" + userID
            val url = URL(deviceurl)
            val conn = url.openConnection() as HttpURLConnection

            // prepare POST and get response
            conn.doInput = true
            conn.doOutput = false
            conn.useCaches = false

            // Only the connect timeout is set here. 4000 ms here, 5000 ms for the notify calls.
            conn.connectTimeout = 4000     /* milliseconds */
            conn.requestMethod = "POST"

            conn.setRequestProperty("Content-Type", "text/plain")
            conn.setRequestProperty("Authorization", "vendor.example")
            conn.connect()

            val httpResult = conn.responseCode

            when {
                // Only 202 counts as success. 404 and any other code return false, and so does any
                // exception.
                httpResult == 202 -> {
                    val responseStream =
                        InputStreamReader(conn.inputStream)
                    val responseStreamReader =
                        BufferedReader(responseStream)
                    // The body is read to the end and discarded. Only the status decides the
                    // result.
                    while (responseStreamReader.readLine() != null) {
                    }

                    responseStreamReader.close()
                    responseStream.close()
                    Utilities.log(context, "httpresult is ok for Withings user deregistration request")

                }
                httpResult == 404 -> {
                    Utilities.log(context, "httpresult Withings user deregistration says no: $httpResult")
                    return false
                }
                else -> {
                    Utilities.log(context, "httpresult Withings user deregistration not ok: $httpResult")
                    return false
                }
            }
            return true
        }

        catch (e: Exception) {
            Utilities.log(context, "get Withings user deregistration failed: $e")
            return false
        }
    }

    fun startAuthorization(activity: Activity) {

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)

        // start a custom tab when a browser package is found, otherwise a browser
        val customBuilder = CustomTabsIntent.Builder()
        val customTabsIntent = customBuilder.build()

        // state key for Withings: stored firebase token, otherwise fixed prefix with id and system time in milliseconds
        val firebaseDeviceToken = sharedPref.getString(
            activity.getString(R.string.firebase_token),
            "healthsync_" + Utilities.generateId() + System.currentTimeMillis()
        )
        // With the custom-tabs flavor the state in the URL carries a fixed prefix before the
        // token. SettingsSyncTask below always receives the token without that prefix. It runs in
        // the background, so it may still be running when the browser opens.
        val wiurl: String
        if (BuildFlavor.isHMS) {
            wiurl =
                "https://account.withings.com/oauth2_user/authorize2?response_type=code&client_id=YOUR_WITHINGS_CLIENT_ID&redirect_uri=https://api.backend.example/withings&state=H%20MS" + firebaseDeviceToken +
                        "&scope=user.info,user.metrics,user.activity"
        } else {
            wiurl =
                "https://account.withings.com/oauth2_user/authorize2?response_type=code&client_id=YOUR_WITHINGS_CLIENT_ID&redirect_uri=https://api.backend.example/withings&state=" + firebaseDeviceToken +
                        "&scope=user.info,user.metrics,user.activity"
        }

        // pass the state to the settings task
        SettingsSyncTask(activity).execute(
            firebaseDeviceToken,
            "",
            "",
            "",
            "",
            ""
        )

        val packageName = Utilities.getBrowserPackage(activity)
        Utilities.log(
            activity,
            "browser package: $packageName url: $wiurl"
        )
        if (packageName == null) {

            try {
                val uri = Uri.parse(wiurl)
                val startIntent = Intent(Intent.ACTION_VIEW, uri)
                // NO_HISTORY keeps the authorization page off the back stack. NEW_TASK opens it in
                // its own task.
                startIntent.flags =
                    Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(startIntent)
            } catch (notInstalledException: ActivityNotFoundException) {
                // no browser found, show dialog
                val builder = AlertDialog.Builder(activity, R.style.AlertDialogMaterialStyle)
                // This dialog appears only when no activity can handle ACTION_VIEW for the URL.
                builder.setIcon(R.mipmap.ic_launcher)
                builder.setTitle(activity.getString(R.string.problem_webbrowser_missing_title))
                builder.setMessage(
                    activity.getString(
                        R.string.problem_webbrowser_missing_explanation
                    )
                )
                builder.setPositiveButton(activity.getString(R.string.ok_button_text)) { di, which ->
                    onDialogDismissed(
                        activity,
                        di,
                        which
                    )
                }
                builder.show()
            }

        } else {

            // open authorization dialog in the customtab browser
            customTabsIntent.intent.setPackage(packageName)
            customTabsIntent.intent.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
            )
            customTabsIntent.launchUrl(
                activity,
                Uri.parse(wiurl)
            )
        }
    }

    fun showSubscriptionRequiredDialog(activity: MainActivity): AlertDialog {

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)

        // show dialog to inform user that subscription is required
        val builder = AlertDialog.Builder(activity, R.style.AlertDialogMaterialStyle)
        builder.setIcon(R.mipmap.ic_launcher)
        builder.setTitle(activity.getString(R.string.subscription_required_title))
        // If no price is stored, the message is formatted with an empty string.
        builder.setMessage(
            activity.getString(
                R.string.withings_subscription_required_message,
                sharedPref.getString(
                    activity.getString(R.string.withings_subscription_price),
                    "")
            ))
        // The positive button calls onDisconnectWithingsClick, and cancel calls
        // onWithingsLicenseErrorCancel with the same preferences.
        builder.setPositiveButton(activity.getString(R.string.subscribe_now_title)) { di, which -> onDisconnectWithingsClick(activity, di, which)  }
        builder.setNegativeButton(activity.getString(R.string.cancel_button_text))
        { di, which -> onWithingsLicenseErrorCancel(activity, sharedPref, di, which) }
        // The shown dialog is returned so the caller can dismiss it later.
        return builder.show()
    }



    fun revokeSubscriptions(context: Context, access_token: String?, appli: Int): Boolean {

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = sharedPref.edit()
        try {
            val wiURL =
                URL("https://wbsapi.withings.net/notify?action=revoke&callbackurl=https://api.backend.example/withings-notif&appli=" +
                        appli.toString()
                )
            val conn =
                wiURL.openConnection() as HttpURLConnection

            conn.useCaches = false
            conn.connectTimeout = 5000     /* milliseconds */
            conn.requestMethod = "GET"
            conn.setRequestProperty(
                "Authorization",
                "Bearer $access_token"
            )
            conn.setRequestProperty(
                "Content-Type",
                "application/x-www-form-urlencoded"
            )
            conn.connect()

            // read result
            val inputStream =
                BufferedReader(InputStreamReader(conn.inputStream))
            // Only the first line of the body is kept, and it is used only for the detail log.
            val result = inputStream.readLine()
            inputStream.close()

            // The response code is read only after the body. HttpURLConnection's getInputStream
            // throws for status 400 and above, so those responses go to the catch blocks and count
            // as retries instead of reaching the else branch below.
            val responseCode = conn.responseCode
            val responseMessage = conn.responseMessage

            if (responseCode == 200) {

                Utilities.log(
                    context,
                    "revoke subscriptions notification result is ok: $responseMessage"
                )
                Utilities.logDetail(context, "revoke subscriptions notification response: $result")
                // A 200 response clears the error flag and resets the retry count. commit() writes
                // synchronously before returning.
                editor.putBoolean(
                    context.getString(R.string.withings_connection_error),
                    false
                )


                // reset errorcount
                editor.putInt(
                    context.getString(R.string.withings_connection_retry_count),
                    0
                )
                editor.commit()
                return true
            } else {
                // A non-200 response that did not throw sets the error flag at once and leaves the
                // retry count unchanged.
                val wrongresultcode = "revoke subscriptions result is wrong"
                Utilities.log(context, wrongresultcode)
                editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                editor.commit()
            }


        } catch (e: UnknownHostException) {

            Utilities.log(
                context,
                "unknown host error with W revoke subscriptions notifications: $e"
            )
            // The counter and the error flag work together: a failure increments the retry count
            // until it exceeds 5, and only then sets the error flag. Starting from 0, failures one
            // to six raise the count to 6, and the seventh failure sets the flag. The count then
            // stays at 6 until a 200 resets it.
            if (sharedPref.getInt(
                    context.getString(R.string.withings_connection_retry_count),
                    0
                ) > 5
            ) {
                editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                editor.commit()
            } else {
                editor.putInt(
                    context.getString(R.string.withings_connection_retry_count),
                    sharedPref.getInt(
                        context.getString(R.string.withings_connection_retry_count),
                        0
                    ) + 1
                )
                editor.commit()
            }
        } catch (e: SocketTimeoutException) {

            Utilities.log(
                context,
                "socket timeout error with W revoke subscriptions notifications: $e"
            )
            if (sharedPref.getInt(
                    context.getString(R.string.withings_connection_retry_count),
                    0
                ) > 5
            ) {
                editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                editor.commit()
            } else {
                editor.putInt(
                    context.getString(R.string.withings_connection_retry_count),
                    sharedPref.getInt(
                        context.getString(R.string.withings_connection_retry_count),
                        0
                    ) + 1
                )
                editor.commit()
            }
        } catch (e: Exception) {

            Utilities.log(
                context,
                "error with revoke subscriptions notifications: $e"
            )
            if (sharedPref.getInt(
                    context.getString(R.string.withings_connection_retry_count),
                    0
                ) > 5
            ) {
                editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                editor.commit()
            } else {
                editor.putInt(
                    context.getString(R.string.withings_connection_retry_count),
                    sharedPref.getInt(
                        context.getString(R.string.withings_connection_retry_count),
                        0
                    ) + 1
                )
                editor.commit()
            }
        }

        // Every path except a 200 response ends here, so the caller only sees success or failure.
        // The stored flag and count are what record why it failed.
        return false
    }

    fun subscribeNotifications(
        context: Context,
        access_token: String?,
        appli: Int
    ): Boolean {

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = sharedPref.edit()

        try {
            // appli is appended as its decimal text. The callback URL and action stay fixed.
            val wiURL =
                URL("https://wbsapi.withings.net/notify?action=subscribe&callbackurl=https://api.backend.example/withings-notif&appli=" +
                        appli
                )
            val conn =
                wiURL.openConnection() as HttpURLConnection

            conn.useCaches = false
            conn.connectTimeout = 5000     /* milliseconds */
            conn.requestMethod = "GET"
            conn.setRequestProperty(
                "Authorization",
                "Bearer $access_token"
            )
            conn.setRequestProperty(
                "Content-Type",
                "application/x-www-form-urlencoded"
            )
            conn.connect()

            // read result
            val inputStream =
                BufferedReader(InputStreamReader(conn.inputStream))
            val result = inputStream.readLine()
            inputStream.close()

            val responseCode = conn.responseCode
            val responseMessage = conn.responseMessage

            when {
                // Same outcome rules as revokeSubscriptions. A 200 clears the error flag and
                // resets the retry count. A non-200 response that did not throw sets the flag
                // without counting a retry.
                responseCode == 200 -> {
                    Utilities.log(
                        context,
                        "subscribe notification result is ok: $responseMessage"
                    )
                    Utilities.logDetail(context, "subscribe notification response: $result")
                    editor.putBoolean(
                        context.getString(R.string.withings_connection_error),
                        false
                    )

                    // reset errorcount
                    editor.putInt(
                        context.getString(R.string.withings_connection_retry_count),
                        0
                    )
                    editor.commit()
                    return true
                }
                else -> {
                    val wrongresultcode = "subscribe notification result is wrong"
                    Utilities.log(context, wrongresultcode)
                    editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                    editor.commit()
                }
            }

        } catch (e: UnknownHostException) {

            Utilities.log(
                context,
                "unknown host error with W subscribe notifications: $e"
            )
            // Same retry rule as revokeSubscriptions: the count rises to 6, and the seventh
            // consecutive failure sets the error flag.
            if (sharedPref.getInt(
                    context.getString(R.string.withings_connection_retry_count),
                    0
                ) > 5
            ) {
                editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                editor.commit()
            } else {
                editor.putInt(
                    context.getString(R.string.withings_connection_retry_count),
                    sharedPref.getInt(
                        context.getString(R.string.withings_connection_retry_count),
                        0
                    ) + 1
                )
                editor.commit()
            }
        } catch (e: SocketTimeoutException) {

            Utilities.log(
                context,
                "socket timeout error with W subscribe notifications: $e"
            )
            if (sharedPref.getInt(
                    context.getString(R.string.withings_connection_retry_count),
                    0
                ) > 5
            ) {
                editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                editor.commit()
            } else {
                editor.putInt(
                    context.getString(R.string.withings_connection_retry_count),
                    sharedPref.getInt(
                        context.getString(R.string.withings_connection_retry_count),
                        0
                    ) + 1
                )
                editor.commit()
            }
        } catch (e: Exception) {

            Utilities.log(
                context,
                "error with subscribe notifications: $e"
            )
            if (sharedPref.getInt(
                    context.getString(R.string.withings_connection_retry_count),
                    0
                ) > 5
            ) {
                editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                editor.commit()
            } else {
                editor.putInt(
                    context.getString(R.string.withings_connection_retry_count),
                    sharedPref.getInt(
                        context.getString(R.string.withings_connection_retry_count),
                        0
                    ) + 1
                )
                editor.commit()
            }
        }

        // Reached on every path except a 200 response.
        return false

    }

    // this function processes intraday activity data received from Withings
    suspend fun syncWithingsIntraday(context: Context, uid: String, serviceSync: Boolean, stepsSync: Boolean, o2Sync: Boolean, healthDataStore: HealthDataStore?, googleSync: Boolean, fitnessSync: Boolean, activitySync: Boolean, heartRateSync: Boolean, sleepSync: Boolean, weightSync: Boolean, bodyFatSync: Boolean, healthConnectSync: Boolean, caloriesSync: Boolean, stressSync: Boolean, recoverySync: Boolean, startDate: String?, endDate: String?, samsungStepsSync: Boolean, googleStepsSync: Boolean, startTime: Long, endTime: Long, resetLast: Boolean, logRest: Boolean): Long {
        try {
            // The method returns 0 when it skips the sync or the fetch gives nothing usable, -2 on
            // an exception, and otherwise the latest sample time.
            var lastSyncTime: Long = 0

            // check if we should do a sync
            if(endTime <= startTime + 5 * 1000) return lastSyncTime

            // retrieve the data from server, start date truncated to 00:00:00.000
            val startTimeIntra = Utilities.startOfDay(startTime)
            // EndTimeIntra is the end of the day that contains startTime, not endTime, so the
            // day-based services below cover only that first day even when endTime falls on a
            // later day.
            val EndTimeIntra = Utilities.endOfDay(startTimeIntra)

            // The fetch starts at midnight of startTime's day, so it returns samples from before
            // startTime. For example, with startTime at 14:30 the list also holds samples from
            // 00:00 to 14:30.
            val result = fetchIntradayActivity(context, uid, startTimeIntra, endTime)

            // A null result or any non-zero "status" ends the sync before anything is parsed or
            // uploaded, and returns 0.
            if(result == null) return lastSyncTime
            else if(result.getInt("status") != 0) return lastSyncTime

            // parse intraday activity data
            val intradayData = parseIntradayData(context, result)

            // find the latest time from the steps data, or else from the heart rate data
            lastSyncTime = intradayData.steps.maxOfOrNull { it.endTime } ?: intradayData.heartRate.maxOfOrNull { it.endTime } ?: 0L

            // log what has been processed
            Utilities.log(context, "processed intraday Withings with #${intradayData.steps.size} steps, #${intradayData.heartRate.size} hr, #${intradayData.oxygenSaturation.size} os, #${intradayData.hrv.size} hrv, and end time: ${dateTimeFormat.format(lastSyncTime)}")

            // process activity data only if any of routines need it
            var resultActivity: JSONObject? = null
            // Activities are fetched for startTime..endTime, not from midnight like the intraday
            // data. Without serviceSync and one of these five flags, resultActivity stays null.
            if((serviceSync) and (fitnessSync || sleepSync || bodyFatSync || activitySync || weightSync)) {
                resultActivity = fetchActivities(context, uid, startTime, endTime)
            }

            // --- it is now time to process data to different clients
            // create Samsung Health data for heart rate
            if(samsungStepsSync and stepsSync and (healthDataStore != null)) {
                SamsungHealthSync.insertHeartRates(context, healthDataStore,
                    intradayData.heartRate.filter { it.timestamp >= startTime })
            }

            if(o2Sync and SyncSettings.isSyncDirection(context, "oxygen_saturation_sync_direction", "samsung_health")) {
                SamsungHealthSync.insertOxygenSaturationList(context, healthDataStore,
                    intradayData.oxygenSaturation.filter { it.startTime >= startTime })
            }

            // create google fit data
            if (googleSync && serviceSync) {
                // The per-sample clients get only samples at or after startTime. The day-based
                // services further down get the full lists, back to midnight.
                GoogleFitSync.storeSteps(context, intradayData.steps
                    .filter{it.timestamp >= startTime}, resetLast)
            }
            if (googleStepsSync && stepsSync) {
                GoogleFitSync.storeHeartRate(context, intradayData.heartRate
                    .filter{it.timestamp >= startTime})
            }
            if(o2Sync and SyncSettings.isSyncDirection(context, "oxygen_saturation_sync_direction", "google_fit")) {
                GoogleFitSync.storeOsData(context, intradayData.oxygenSaturation
                    .filter{it.startTime >= startTime})
            }
            // create health connect data
            if (SyncSettings.isServiceEnabled(context, "health_connect")) {
                val healthConnectClient = HealthConnectClient.getOrCreate(context)
                val healthConnectWriter = HealthConnectWriter(context)

                if (bodyFatSync && serviceSync) {
                    healthConnectWriter.writeSteps(
                        healthConnectClient, intradayData.steps
                            .filter { it.timestamp >= startTime }, null, resetLast, origin = "withings"
                    )
                }
                if (healthConnectSync && stepsSync) {
                    healthConnectWriter.writeHeartRate(
                        healthConnectClient, intradayData.heartRate
                            .filter { it.timestamp >= startTime }, null, resetLast
                    )
                }
                if(o2Sync and SyncSettings.isSyncDirection(context, "oxygen_saturation_sync_direction", "health_connect")) {
                    healthConnectWriter.writeOxygenSaturation(healthConnectClient, intradayData.oxygenSaturation
                        .filter{it.startTime >= startTime }, null, resetLast)
                }
            }

            // process activities data
            if (fitnessSync && serviceSync && resultActivity != null && startDate != null && endDate != null) {
                WithingsSync.importDailyStepsF(context, resultActivity, startDate, endDate)
            }

            if (activitySync && serviceSync) {
                WithingsSync.importDailyStepsSchritt(context, resultActivity)
            }

            if (sleepSync && serviceSync) {
                WithingsSync.importDailyStepsToExportClient(context, resultActivity)
            }

            if (weightSync && serviceSync) {
                WithingsSync.importDailyStepsMoveme(context, resultActivity)
            }

            // process services that use intraday activity data, startDate is "00:00:00.000" on current date
            if (stepsSync && SyncSettings.isSyncDirection(context, "heart_rate_sync_direction", "intervals_icu")) {
                IntervalsIcuSync.syncHrv(
                    context,
                    startTimeIntra, EndTimeIntra, intradayData.hrv
                )
            }

            if(o2Sync and SyncSettings.isSyncDirection(context, "oxygen_saturation_sync_direction", "intervals_icu")) {
                IntervalsIcuSync.syncOxygenSaturation(context, startTimeIntra, EndTimeIntra, intradayData.oxygenSaturation)
            }
            if (SyncSettings.isSyncDirection(context, "steps_sync_direction", "Selfloops") and serviceSync) {
                SelfloopsSync.uploadStepList(context, startTimeIntra,
                    intradayData.steps)
            }
            if (SyncSettings.isSyncDirection(context, "steps_sync_direction", "TrainItAll") and serviceSync) {
                ActivityWriter.syncStepRecords(
                    context, startTimeIntra,
                    intradayData.steps
                )
            }

            if (heartRateSync and serviceSync) {
                SurvonSync.syncStepsList(context, startTimeIntra,
                    intradayData.steps, "withings")
            }

            if (caloriesSync and stepsSync) {
                SurvonSync.syncHeartRateInterval(context, startTimeIntra,
                    intradayData.heartRate, "withings", resetLast)
                SurvonSync.syncHrvInterval(
                    context,
                    startTimeIntra, intradayData.hrv, "withings", resetLast, true
                )
            }

            if(stressSync and stepsSync) {
                SelfloopsSync.uploadHrvDaily(context, startTimeIntra,EndTimeIntra, intradayData.hrv)
            }

            // Unlike the other HRV and oxygen services, CoachWatts HRV gets the raw startTime and
            // endTime instead of the day bounds.
            if(recoverySync and stepsSync) {
                CoachWattsSync.syncHrv(
                    context,
                    startTime, endTime, intradayData.hrv
                )
            }

            if(o2Sync and SyncSettings.isSyncDirection(context, "oxygen_saturation_sync_direction", "SURVONMD")) {
                SurvonSync.syncOxygenSaturationInterval(
                    context, startTimeIntra,
                    intradayData.oxygenSaturation, "withings", resetLast, true
                )
            }
            if(o2Sync and SyncSettings.isSyncDirection(context, "oxygen_saturation_sync_direction", "Selfloops")) {
                SelfloopsSync.uploadSpo2Daily(context, startTimeIntra,EndTimeIntra, intradayData.oxygenSaturation)
            }
            if(o2Sync and SyncSettings.isSyncDirection(context, "oxygen_saturation_sync_direction", "CoachWatts")) {
                CoachWattsSync.syncOxygenSaturation(context, startTimeIntra,EndTimeIntra, intradayData.oxygenSaturation)
            }
            // The stored sync time moves forward only when an activity result was actually fetched
            // in this run.
            if(bodyFatSync and serviceSync and (resultActivity != null)) {
                val db = HSDatabase.getInstance(context)
                db.syncStatusDao().updateSyncTime(Utilities.currentTime())
            }

            // This is the latest step end time, or the latest heart-rate end time
            // when there are no steps, or 0 when both lists are empty.
            return lastSyncTime
        } catch (e: Exception) {
            Utilities.log(context, "exception while processing withings intraday data: ${e}")
            // Any exception thrown by a fetch or an upload stops all the later uploads, so the
            // order of the blocks above decides which clients still get data.
            return -2
        }
    }


    /**
     * Pulls Withings sleep data and pushes it to every destination the user has turned on.
     * Destinations run one after another in this fixed order.
     */

    //
    //  Public function for syncing sleep data to health stores
    //
    suspend fun syncWithingsSleep(context: Context, accountId: String, googleFitId: String?, googleFitUserKey: String?,
                          tZip: String?, dataStore: HealthDataStore?, samsungEnabled: Boolean, googleFitEnabled: Boolean,
                          googleFitDriveEnabled: Boolean, runalyzeEnabled: Boolean, connectEnabled: Boolean,
                          trackerEnabled: Boolean, legacyEnabled: Boolean, hrEnabled: Boolean,
                          startTime: Long, endTime: Long, goal: Long, dryRun: Boolean): Long {
        // The result stays 0 when the response is missing, has a non-zero status or has no series.
        // Samsung Health, Google Fit and Runalyze each overwrite it, so the last of these that is
        // enabled decides the returned count.
        var nSessions = 0L

        // determine the sleep sync destinations set by the user
        val intervalsident = SyncSettings.isSyncDirection(context, "sleep_sync_direction", "intervals_icu")
        // These two directions are read once, before the request. The other sleep destinations are
        // checked only when they are reached.
        val survonmd = SyncSettings.isSyncDirection(context, "sleep_sync_direction", "SURVONMD")

        try {
            val json = fetchSleep(context, accountId, startTime, endTime)
            // Only a status of 0 is processed. Any other status is ignored without logging and
            // returns 0.
            if ((json != null) && (json.getInt("status") == 0)) {
                val body = json.getJSONObject("body")
                if (body.getJSONArray("series").length() != 0) {
                    val sleepPeriods = parseSleep(context, json)

                    // unless this is a dry run, only keep the periods that end after the goal time
                    val newSleepPeriods = if (dryRun) sleepPeriods else sleepPeriods.filter {
                        // Strictly greater, so a period ending exactly at the goal is not synced
                        // again. With goal 1000, a period ending at 1000 is dropped and one ending
                        // at 1001 is kept.
                        it.endTime > goal
                    }

                    // log the periods to be synced
                    for (i in newSleepPeriods.indices) {
                        // Instant prints as ISO-8601 in UTC, so logged times do not follow the
                        // device time zone.
                        val bStartTime = Instant.ofEpochMilli(newSleepPeriods[i].startTime)
                        val bEndTime = Instant.ofEpochMilli(newSleepPeriods[i].endTime)
                        Utilities.logDebug(context, "W sleep period to be synced: " + bStartTime + " - " + bEndTime)
                    }

                    // sync with samsung health if user selected this
                    if ((dataStore != null) && samsungEnabled) {
                        nSessions = SamsungHealthSync.syncSleepPeriods(context, goal, newSleepPeriods, dataStore, dryRun)
                        // sync heart rate details if user selected this
                        if (hrEnabled &&
                            SyncSettings.isSyncDirection(context, "heart_rate_sync_direction", "samsung_health") &&
                            SyncSettings.isSyncPartner(context, "heart_rate_sync_direction", "withings")) {
                            for (i in newSleepPeriods.indices) {
                                // Stage details are optional. Periods without stages still count
                                // as sleep but add no heart rate data.
                                if ((newSleepPeriods[i].stages != null) && newSleepPeriods[i].stages!!.isNotEmpty()) {
                                    SamsungHealthSync.insertHeartRates(context, dataStore, newSleepPeriods[i].stages!!)
                                }
                            }
                        }
                    }

                    // sync with google fit if user selected this
                    if (googleFitEnabled) {
                        nSessions = GoogleFitSync.syncSleepPeriods(context, newSleepPeriods, false, dryRun, goal)
                        // sync heart rate details if user selected this
                        if (hrEnabled &&
                            SyncSettings.isSyncDirection(context, "heart_rate_sync_direction", "google_fit") &&
                            SyncSettings.isSyncPartner(context, "heart_rate_sync_direction", "withings")) {
                            for (i in newSleepPeriods.indices) {
                                if ((newSleepPeriods[i].stages != null) && newSleepPeriods[i].stages!!.isNotEmpty()) {
                                    GoogleFitSync.storeHeartRate(context, newSleepPeriods[i].stages!!)
                                }
                            }
                        }
                    }

                    // store the sleep records if user selected this
                    if (googleFitDriveEnabled && (googleFitId != null) && (googleFitUserKey != null)) {
                        DayRecordStore.storeSleepRecords(context, googleFitId, googleFitUserKey, newSleepPeriods,
                            true, dryRun, goal)
                    }

                    // sync with Runalyze if user selected this
                    if (runalyzeEnabled && (tZip != null)) {
                        nSessions = RunalyzeSync.syncSleep(context, tZip, newSleepPeriods)
                    }

                    // sync with Intervals.icu if user selected this
                    if (intervalsident) {
                        IntervalsIcuSync.syncSleep(context, newSleepPeriods)
                    }

                    // sync with Selfloops if user selected this
                    if (SyncSettings.isSyncDirection(context, "sleep_sync_direction", "Selfloops")) {
                        SelfloopsSync.uploadSleepPeriods(context, newSleepPeriods)
                    }

                    // sync with CoachWatts if user selected this
                    if (SyncSettings.isSyncDirection(context, "sleep_sync_direction", "CoachWatts")) {
                        CoachWattsSync.syncSleep(context, newSleepPeriods)
                    }

                    // sync with TrainItAll if user selected this
                    if (SyncSettings.isSyncDirection(context, "sleep_sync_direction", "TrainItAll")) {
                        ActivityWriter.syncSleepPeriods(context, newSleepPeriods)
                    }

                    // sync with SURVON if user selected this
                    // note that the source is hard coded
                    if (survonmd) {
                        SurvonSync.syncSleepPeriodList(context, newSleepPeriods, "withings", dryRun)
                    }

                    // sync to Health Connect (Android) if user selected this
                    if (connectEnabled) {
                        val healthConnectClient = HealthConnectClient.getOrCreate(context)
                        val hcWriter = HealthConnectWriter(context)
                        hcWriter.writeSleepSessions(healthConnectClient, newSleepPeriods, null, dryRun)

                        // sync heart rate details if user selected this
                        if (hrEnabled &&
                            SyncSettings.isSyncDirection(context, "heart_rate_sync_direction", "health_connect") &&
                            SyncSettings.isSyncPartner(context, "heart_rate_sync_direction", "withings")) {
                            for (i in newSleepPeriods.indices) {
                                if ((newSleepPeriods[i].stages != null) && newSleepPeriods[i].stages!!.isNotEmpty()) {
                                    hcWriter.writeHeartRates(healthConnectClient, newSleepPeriods[i].stages!!, null, dryRun)
                                }
                            }
                        }
                    }

                    // export the sleep periods, starting at the earliest start time
                    if (trackerEnabled && newSleepPeriods.isNotEmpty()) {
                        // The export starts at the earliest period start, not at startTime, so it
                        // covers only the periods being synced.
                        DriveExportHelper().exportSleepData(context, newSleepPeriods.minOf{it.startTime}, newSleepPeriods, "withings")
                    }

                    // export the sleep periods, starting at the earliest start time
                    if (legacyEnabled && newSleepPeriods.isNotEmpty()) {
                        HealthCsvExporter().exportSleep(context, newSleepPeriods.minOf{ it.startTime }, newSleepPeriods, "withings")
                    }
                }
            }
        } catch (e: Exception) {
            Utilities.logError(context, "exception while processing withings sleep: $e")
            // -2 marks a failure, so callers can tell it apart from a run that synced zero
            // sessions. Any exception from any destination stops all remaining destinations.
            nSessions = -2
        }
        return nSessions
    }

    // sync withings measures to the enabled targets, returns -2 on failure
    suspend fun syncWithingsMeasures(context: Context, userId: String, samsungStore: HealthDataStore?, writeSamsunghealth: Boolean,
                                     writeFit: Boolean, writeFitbit: Boolean, writeStrava: Boolean,
                                     writeFatSecret: Boolean, writeHuaweiHealth: Boolean,
                                     writeSmashrun: Boolean, writeRunalyze: Boolean, writeBP: Boolean,
                                     writeIntervalsIcu: Boolean, writeSurvon: Boolean,
                                     fitbitAccessToken: String, fitbitRefreshToken: String,
                                     stravaKey: String?, smashrunKey: String, startDate: Long, endDate: Long, triggeredByUser: Boolean): Long {
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor: SharedPreferences.Editor = prefs.edit()

        try {
            val measures = fetchWeightMeasures(context, userId, startDate, endDate)
            // Null or a nonzero status stops before any target is written.
            if ((measures == null) || (measures.getInt("status") != 0)) {
                return -2L
            }
            saveWithingsHeight(context, measures)
            // This is read after saveWithingsHeight, so a height found in these measures is used
            // first.
            var userHeight = prefs.getInt(context.getString(R.string.user_height), 0)
            if (userHeight == 0) {
                val lastDayOfYearHeightChecked = prefs.getInt(
                    context.getString(R.string.last_day_withings_height_checked),
                    0
                )
                val dayOfYear = Calendar.getInstance()[Calendar.DAY_OF_YEAR]
                // Height is looked up at most once per day of the year. The day is stored even
                // when the lookup returns 0, so a failed lookup is not retried until the day
                // changes. The same day number in a later year also counts as already checked.
                if (dayOfYear != lastDayOfYearHeightChecked) {
                    // fetch user height from the Withings API
                    userHeight = fetchUserHeight(context, userId)
                }
                val heightEditor = prefs.edit()
                heightEditor.putInt(
                    context.getString(R.string.last_day_withings_height_checked),
                    dayOfYear
                )
                // commit writes synchronously, so the checked day is stored before the targets
                // run.
                heightEditor.commit()
            }
            if (writeSamsunghealth && samsungStore != null) {
                syncWeightToSamsungHealth(
                    context,
                    measures,
                    userHeight,
                    samsungStore,
                    true
                )
            }

            if (writeFit) {
                saveWeightsToFit(context, measures, true)
            }

            if (writeFitbit) {
                syncWeightToFitbit(
                    context,
                    measures,
                    fitbitAccessToken,
                    fitbitRefreshToken,
                    true
                )
            }

            if (writeStrava && (stravaKey != null)) {
                saveWeightsToStrava(context, measures, stravaKey, true)
            }

            if (writeFatSecret) {
                syncWeightToFatSecret(context, measures, true)
            }

            // Targets above this line receive the raw response, and targets below receive this
            // parsed list. A height of 0 here means the height is unknown.
            val weightMeasures: List<BodyComposition> = parseWeight(context, measures, userHeight)

            // The result comes only from the parsed measures, before any target below is written,
            // so failures in those targets do not change it.
            val result = BodyComposition.findLatestTimestamp(weightMeasures)

            val repeatedHHSyncEnabled: Boolean = Utilities.isHuaweiHealthAutoResyncEnabled(context)

            if (writeHuaweiHealth) {
                if (HuaweiHealthHelper.isHuaweiRestApiEnabled(context)) {
                    ConnectionChecker.writeWeights(context, weightMeasures)
                } else {
                    // With auto-resync on, nothing is written to Huawei Health here. Only the
                    // period is stored, and a later resync replaces any period saved before.
                    if (repeatedHHSyncEnabled) {
                        // save timeperiod for automatically repeated resyncs of weight
                        editor.putLong(context.getString(R.string.hh_auto_resync_weight_from_W_start_time), startDate)
                        editor.putLong(context.getString(R.string.hh_auto_resync_weight_from_W_end_time), endDate)
                        editor.commit()
                    } else {
                        // single HH sync
                        HuaweiHealthHelper.saveSamples(context, weightMeasures)
                    }
                }
            }

            if (writeSmashrun) {
                SmashrunClient.syncWeights(context, smashrunKey,weightMeasures)
            }

            if (writeRunalyze) {
                // call Runalyze API for adding weight
                RunalyzeSync.syncWeightData(context, RunalyzeSync.getToken(context), weightMeasures)
            }

            if (writeIntervalsIcu && weightMeasures.isNotEmpty()) {
                for (weightMeasure in weightMeasures) {
                    IntervalsIcuSync.syncWeightRecord(context, weightMeasure)
                }
            }

            val selfloopsSync = SyncSettings.hasSyncDirection(context,
                "weight_sync_direction", "Selfloops")

            if (selfloopsSync && weightMeasures.isNotEmpty()) {
                nl.tornebex.healthsync.util.SelfloopsSync.uploadWeightList(context, weightMeasures, triggeredByUser)
            }

            val trainItAllSync = SyncSettings.hasSyncDirection(context,
                "weight_sync_direction", "TrainItAll")

            if (trainItAllSync && weightMeasures.isNotEmpty()) {
                ActivityWriter.syncWeightList(context, weightMeasures, triggeredByUser)
            }

            val coachWattsSync = SyncSettings.hasSyncDirection(context,
                "weight_sync_direction", "CoachWatts")

            if (coachWattsSync && weightMeasures.isNotEmpty()) {
                CoachWattsSync.postWeights(context, weightMeasures)
            }

            if (writeSurvon) {
                SurvonSync.syncWeightList(context, weightMeasures, "withings", triggeredByUser)
            }

            if (writeBP) {
                val healthConnectClient = HealthConnectClient.getOrCreate(context)
                val healthConnectWriter = HealthConnectWriter(context)
                healthConnectWriter.writeWeights(healthConnectClient, weightMeasures, OffsetDateTime.now().offset, triggeredByUser)
            }
            return result
        } catch (e: Exception) {
            Utilities.logMessage(context, "exception while processing withings measures: $e")
            return -2L
        }
    }

}
