package nl.tornebex.healthsync.util

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.database.Cursor
import androidx.preference.PreferenceManager
import app.health.HeartRateData
import app.health.SleepSession
import app.health.SleepStage
import collections.CollectionUtils
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.time.Instant
import json.JsonObject
import nl.tornebex.healthsync.R

/**
 * Every request here shares one connection-error flag and one retry counter in the default
 * preferences, so failures of sleep and weight requests count together, and a success of either
 * clears both.
 */
object WithingsSync {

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
    ): JsonObject? {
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
                return JsonObject(jsonString)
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
    private fun parseSleep(context: Context, messageBodyJson: JsonObject?): MutableList<SleepSession> {
        val data = mutableListOf<SleepSession>()
        messageBodyJson?.let {
            try {
                if (messageBodyJson.has("body")) {
                    val sleepDataJson = messageBodyJson.getObject("body").getArray("series")
                    val sleepDataList = ArrayList<SleepStage>()
                    val sleepStages = mutableListOf<SleepStage>()
                    val heartRate = mutableListOf<HeartRateData>()
                    val millisecondsPerSecond = 1000L
                    for (i in 0 until sleepDataJson.size()) {
                        val sleepStageJson = sleepDataJson.get(i)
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
                                val hrJson = sleepStageJson.getObject("hr")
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
                                if (hrMax > 0) stage.setSortOrder(hrMax) // in sortOrder store the HR max
                                if (hrMin < 300) stage.setShortCode(hrMin) // in shortCode store the HR min
                                // Integer average, e.g. 55 + 58 + 60 = 173, 173 / 3 = 57.
                                if (hrSum > 0) stage.setIconCode(hrSum / hrTotal) // in icon code store the HR avg

                            } catch (e: Exception) {
                                Utilities.logInfo(context, "exception with sleep hr data: $e")
                            }
                        }
                    }
                    // The splitting loop compares each stage only with the end of the one before
                    // it, so it depends on the order set here.
                    if (sleepDataList.size > 1) {
                        CollectionUtils.sort(
                            sleepDataList,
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
                            firstEvent = s.getStartTime()
                            lastEvent = s.getEndTime()
                        } else if (s.getStartTime() == lastEvent) {
                            // same session so just update the lastEvent
                            lastEvent = s.getEndTime()
                        } else if (s.getStartTime() <= (lastEvent + 10 * 60 * 1000)) {
                            // data belongs to same session but stop time and start time not equal
                            // Add sleep stage awake
                            Utilities.logInfo(context, "W sleep data gap (utc) " + Instant.ofEpochMilli(
                                lastEvent
                            ) + " - " + Instant.ofEpochMilli(
                                s.getStartTime()
                            ))
                            // The awake stage goes into sleepStages, not into sleepDataList,
                            // because adding to the list being iterated would throw
                            // ConcurrentModificationException.
                            sleepStages.add(SleepStage(lastEvent, s.getStartTime(), "awake"))
                            lastEvent = s.getEndTime()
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
                                if ((ss.getStartTime() >= firstEvent) && (ss.getEndTime() <=  lastEvent)) {
                                    sessionSleepStages.add(ss)
                                }
                            }
                            CollectionUtils.sortDescending(sessionSleepStages,
                                SignalValueComparatorB()
                            )

                            // Step 2a: update the session's values
                            sleepSession.setSleepStages(sessionSleepStages)
                            // The !! calls cannot fail because the list is non-empty here.
                            // Awakenings receives the highest stage HR maximum and sleepScore the
                            // lowest stage HR minimum, not counts or scores.
                            if (sessionSleepStages.isNotEmpty()) {
                                // now set awakenings and sleepScore
                                sleepSession.setAwakenings(sessionSleepStages.maxByOrNull{ it.getSortOrder() }!!.getSortOrder()) // maximum HR in SortOrder
                                sleepSession.setSleepScore(sessionSleepStages.minByOrNull{ it.getShortCode() }!!.getShortCode()) // minimum HR in shortCode
                            }

                            // Add heartrate data for the selected session
                            for (hr in heartRate) {
                                // Both bounds are inclusive. Sessions are more than 10 minutes
                                // apart, so no point can fall into two of them.
                                if ((hr.getTimestamp() >= firstEvent) && (hr.getTimestamp() <= lastEvent)) {
                                    sessionHeartRate.add(hr)
                                }
                            }

                            // Step 2b: update the session's heartrate values
                            sleepSession.setStages(sessionHeartRate)

                            // Step 3: start a new session with this new data
                            firstEvent = s.getStartTime()
                            // The stage that triggered the split opens the next session and is
                            // picked up when that one closes.
                            lastEvent = s.getEndTime()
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
                        if ((ss.getStartTime() >= firstEvent) && (ss.getEndTime() <= lastEvent)) {
                            sessionSleepStages.add(ss)
                        }
                    }
                    CollectionUtils.sortDescending(sessionSleepStages,
                        SignalValueComparatorC()
                    )

                    // Step 2a: update the session's values
                    sleepSession.setSleepStages(sessionSleepStages)
                    if (sessionSleepStages.isNotEmpty()) {
                        // now set awakenings and sleepScore
                        sleepSession.setAwakenings(sessionSleepStages.maxByOrNull{ it.getSortOrder() }!!.getSortOrder()) // maximum HR in SortOrder
                        sleepSession.setSleepScore(sessionSleepStages.minByOrNull{ it.getShortCode() }!!.getShortCode()) // minimum HR in shortCode
                    }

                    // Add heartrate data for the selected session
                    val sessionHeartRate = mutableListOf<HeartRateData>()
                    for (hr in heartRate) {
                        if ((hr.getTimestamp() >= firstEvent) && (hr.getTimestamp() <= lastEvent)) {
                            sessionHeartRate.add(hr)
                        }
                    }

                    // Step 2b: update the session's heartrate values
                    sleepSession.setStages(sessionHeartRate)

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
    private fun fetchWeightMeasures(context: Context, accessToken: String, dateLow: Long, dateHigh: Long): JsonObject? {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val sharedPref = sharedPreferences.edit()
        val millisecondsPerSecond = 1000L
        try {
            // meastype and category values are passed as they stand; the same seconds conversion
            // as the sleep request applies.
            val sendUrl = "https://wbsapi.withings.net/measure?action=getmeas&meastype=1,4,5,6,8,76,77,88&category=1&startdate=${dateLow / millisecondsPerSecond}&enddate=${dateHigh / millisecondsPerSecond}"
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
                return JsonObject(jsonString)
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

}
