package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import app.health.BloodPressure
import json.JsonMap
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

object WithingsSync {
    private const val UPDATE_WORKOUT_WITHINGS_ATTRIB = 20000
    private val dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH)

    private fun saveWeightsToFit(context: Context, weight: JsonMap, fromSlowSync: Boolean): Long {
        val weightData = GoogleFitSync.createWeightDataSet(context)
        val bodyFatData = GoogleFitSync.createBodyFatDataSet(context)
        var latestDate: Long = 0
        try {
            if (weight.has("body")) {
                val weightBody = weight.getObject("body")
                if (weightBody.has("measuregrps")) {
                    val groups = weightBody.getArray("measuregrps")
                    val len: Int = groups.length()
                    for (x in 0 until len) {
                        val group = groups.getObject(x)
                        // Converts epoch seconds to milliseconds.
                        val startTime = (group.getLong("date") * 1000)

                        val measures = group.getArray("measures")
                        var bodyWeight = 0.0f
                        var fatPercentage = 0.0f
                        for (y in 0 until measures.length()) {
                            val measure = measures.getObject(y)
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

    private fun subscribeNotifications(context: Context) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        // refresh the token when it expires within five minutes
        if (getTokenExpiryTime(context) < Calendar.getInstance().timeInMillis + 300000L) {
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
        subscribeNotification(context, accessToken, 16)
        subscribeNotification(context, accessToken, 44)
        subscribeNotification(context, accessToken, 1)
        subscribeNotification(context, accessToken, 4)
        subscribeNotification(context, accessToken, 46)
        registerCallback(context, getCallbackUrl(context))
        editor.putBoolean(context.getString(R.string.withings_connection_error), true)
        editor.commit()
    }

    private fun saveWeightsToStrava(context: Context, weight: JsonMap, stravaToken: String, fromSlowSync: Boolean): Long {
        var latestDate: Long = 0
        try {
            if (weight.has("body")) {
                val weightBody = weight.getObject("body")
                if (weightBody.has("measuregrps")) {
                    val groups = weightBody.getArray("measuregrps")
                    val len: Int = groups.length()
                    for (x in 0 until len) {
                        val group = groups.getObject(x)
                        // Converts epoch seconds to milliseconds.
                        val startTime = (group.getLong("date") * 1000)

                        val measures = group.getArray("measures")
                        var bodyWeight = 0.0f
                        for (y in 0 until measures.length()) {
                            val measure = measures.getObject(y)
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

    private fun parseBloodPressure(context: Context, bp: JsonMap): List<BloodPressure> {
        val bpRecords = ArrayList<BloodPressure>()
        try {
            if (bp.has("body")) {
                val bpBody = bp.getObject("body")
                if (bpBody.has("measuregrps")) {
                    val groups = bpBody.getArray("measuregrps")
                    val len: Int = groups.length()
                    for (x in 0 until len) {
                        val group = groups.getObject(x)
                        // Converts epoch seconds to milliseconds.
                        val startTime = (group.getLong("date") * 1000)

                        val measures = group.getArray("measures")
                        var bpSys = 0
                        var bpDia = 0
                        var bpHeartRate = 0
                        for (y in 0 until measures.length()) {
                            val measure = measures.getObject(y)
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
                                bpSys,
                                bpDia,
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

    private fun fetchActivities(context: Context, token: String, startTime: Long, endTime: Long): JsonMap? {
        var returnJsonObject: JsonMap? = null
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
                returnJsonObject = JsonMap(responseString)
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

    private fun syncWorkouts(context: Context, workouts: JsonMap, token: String?, stravaToken: String?, startTime: Long, endTime: Long, fromSlowSync: Boolean): Long {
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
                val workoutBody = workouts.getObject("body")
                if (workoutBody.has("series")) {
                    val series = workoutBody.getArray("series")

                    val len: Int = series.length()

                    for (x in 0 until len) {
                        val workout = series.getObject(x)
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
                                val wData = workout.getObject("data")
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

}
