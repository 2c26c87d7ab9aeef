package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import com.samsung.android.sdk.healthdata.HealthDataStore
import json.JsonObject
import nl.tornebex.healthsync.R
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.text.DateFormat
import java.util.Locale

object WithingsSync {

    /**
     * Locale.ENGLISH keeps the logged dates the same whatever language the device uses.
     */
    private val dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH)


    // Synchronize Withings workouts to Samsung Health
    private fun syncWorkouts(context: Context, body: JsonObject, healthDataStore: HealthDataStore, startTime:Long, endTime:Long,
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
            val bodyResp = body.getJsonObject("body")
            if (!bodyResp.has("series")) {
                // no series array in the body
                return returnTimestamp
            }
            val wSeries = bodyResp.getJsonArray("series")
            var wActivityStartTimestamp: Long
            var wActivityEndTimestamp: Long
            for (i in 0 until wSeries.length()) {
                val wSerie = wSeries.getJsonObject(i)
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
                                    val wData = wSerie.getJsonObject("data")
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
                                SamsungHealthSync.deleteWorkoutsInRange(context, healthDataStore, wActivityStartTimestamp, wActivityEndTimestamp)
                                val wActivityCat = toActivityCategoryCode(wCategory)
                                val wDuration = wActivityEndTimestamp - wActivityStartTimestamp
                                if (!SamsungHealthSync.isFilteredWorkout(context, wActivityCat, wDuration, wDistance.toFloat(), false)) {
                                    // activity is not filtered so, insert in SH
                                    SamsungHealthSync.insertWorkout(context, healthDataStore, wNameShSync, null,
                                            toActivityCategoryCode(wCategory), wActivityStartTimestamp, wActivityEndTimestamp,
                                            wActivityEndTimestamp - wActivityStartTimestamp, wSteps, wCalories, wDistance.toFloat(), 0F, 0F,
                                            wAvgHr, wMaxHr, 0F, 0F, null, null,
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
    private fun fetchIntradayActivity(context: Context, token: String?, startTime:Long, endTime:Long): JsonObject? {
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
                JsonObject(response)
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
}
