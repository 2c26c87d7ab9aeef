package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.text.DateFormat
import java.util.Locale
import json.JsonObject
import nl.tornebex.healthsync.R

// Fetches the user's height, heart rate measurements and workouts from the Withings API
// and hands them on for syncing.
object WithingsSync {
    /**
     * Locale.ENGLISH keeps the logged timestamps in the same format whatever the device locale is.
     */
    private val dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH)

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

            val response = JsonObject(queryResponse)

            if (response.has("body")) {
                val body = response.getJsonObject("body")
                if (body.has("measuregrps")) {
                    val measuregrps = body.getJsonArray("measuregrps")

                    val size = measuregrps.length()
                    if (size > 0) {
                        // The last group in the array and the last measure in it are used.
                        val measuregrp = measuregrps.getJsonObject(size - 1)
                        val measures = measuregrp.getJsonArray("measures")
                        val totalMeas = measures.length()
                        if (totalMeas > 0) {
                            val lastMeasure = measures.getJsonObject(totalMeas - 1)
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
    private fun fetchHeartRates(context: Context, accessToken: String, startTime: Long, endTime: Long): JsonObject? {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = sharedPref.edit()
        var response: JsonObject?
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

                response = JsonObject(queryResponse)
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
    private fun syncWorkouts(context: Context, response: JsonObject, startTime: Long, endTime: Long, manualSync: Boolean): Long {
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
                val body = response.getJsonObject("body")
                if (body.has("series")) {
                    // each series block represents one workout
                    val series = body.getJsonArray("series")
                    for (i in 0 until series.length()) {
                        var workout = series.getJsonObject(i)
                        // The reply gives seconds and the rest of the code uses milliseconds.
                        var startdate = workout.getLong("startdate")*1000
                        var enddate = workout.getLong("enddate")*1000
                        val activity = workout.getInt("category")
                        val intCategory = workout.getInt("attrib")
                        // for performance purposes: check if start and end time not equal to the previous one
                        // this might occur when multiple segments of workout are described. Could be checked on category as well...
                        if( !(intCategory == 20000 && startdate == lastStartTimeSyncedWorkout && enddate == lastEndTimeSyncedWorkout) ) {
                            Utilities.logDebug(context, "Withings found workout category: $activity attrib: $intCategory start: ${dateTimeFormat.format(startdate)} end: ${dateTimeFormat.format(enddate)}")
                            // check if start and end time are within boundaries given by sync period with an additional hour
                            if ((startdate >= (startTime - 3600 * 1000)) && (startdate <= (endTime + 3600 * 1000))) {
                                // only sync if workout end time is newer then last time synced unless manual sync.
                                if (manualSync || (enddate >= lastTimeExercise)) {
                                    if( (intCategory == 7 || intCategory == 0 || intCategory == 20000) && activity != 37) {
                                        var hrAverage = 0
                                        var hrMax = 0
                                        var calories = 0
                                        var distance = 0
                                        // Workouts without data are still stored, with heart rate,
                                        // calories and distance left at 0.
                                        if (workout.has("data") && workout.opt("data") != null) {
                                            val data = workout.getJsonObject("data")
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
                                        var wName = activityTypeName(activity)
                                        val duration = enddate - startdate
                                        // A filtered workout still updates the last-synced times
                                        // below, so it is not tried again on the next automatic
                                        // sync.
                                        if (GoogleFitSync.checkActivityFilter(context, wName, duration, distance.toFloat(), false)) {
                                            Utilities.logDebug(context, "W activity filtered to GF: $wName start: ${dateTimeFormat.format(startdate)}")
                                        } else {
                                            // add the workout to Google Fit
                                            GoogleFitSync.storeExercise(context, startdate, enddate, workoutName, activityTypeName(activity), null, 0, false, duration, hrAverage,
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
                            Utilities.logDebug(context, "Withings skip workout with category: $activity attrib: $intCategory start: ${dateTimeFormat.format(startdate)} end: ${dateTimeFormat.format(enddate)}")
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
}
