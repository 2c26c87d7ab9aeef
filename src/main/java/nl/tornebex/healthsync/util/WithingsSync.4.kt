package nl.tornebex.healthsync.util

import android.content.Context
import android.os.AsyncTask
import androidx.health.connect.client.HealthConnectClient
import androidx.preference.PreferenceManager
import lj.c_2
import nl.tornebex.healthsync.R
import workout.WorkoutSession
import java.text.DateFormat
import java.util.Locale

object WithingsSync {
    /**
     * AsyncTask that passes the given settings data to updateSettings.
     */
    class SettingsSyncTask(private val context: Context) : AsyncTask<String, Void, Void>() {
        /**
         * The cast checks no elements, so callers must pass non-null strings; a null would reach
         * updateSettings as is.
         */
        override fun doInBackground(vararg settingsData: String?): Void? {
            @Suppress("UNCHECKED_CAST")
            val cast = settingsData as Array<String>
            WithingsSync.updateSettings(context, *cast)
            return null
        }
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


    private suspend fun syncWithingsWorkouts(
        context: Context,
        workoutData: c_2,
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
            if (!workoutData.m("body")) return 0
            val body = workoutData.i("body")
            if (!body.m("series")) return 0
            val activities = body.h("series")
            val length = activities.f()
            var previousStartTime = 0L
            var previousEndTime = 0L
            var i = 0
            while (i < length) {
                val activity = activities.b(i)
                // Scaled by 1000 so these compare with startTime, endTime and lastSyncTimeW, which
                // the formatter reads as epoch milliseconds; a value of 60 becomes 60,000.
                val withingsStartTime = activity.k("startdate") * 1000
                val withingsEndTime = activity.k("enddate") * 1000
                val category = activity.g("category")
                val attrib = activity.g("attrib")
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
                    if (activity.m("data")) {
                        val dataObject = activity.E("data")
                        if (dataObject != null) {
                            val data = activity.i("data")
                            averageHR = if (data.m("hr_average")) data.g("hr_average") else 0
                            maximumHR = if (data.m("hr_max")) data.g("hr_max") else 0
                            calories = if (data.m("calories")) data.g("calories") else 0
                            // A manual value replaces the measured one only when it is above 0;
                            // zero or a negative value keeps what was read above.
                            val manualCalories = data.B("manual_calories")
                            if (manualCalories > 0) calories = manualCalories
                            steps = if (data.m("steps")) data.g("steps") else 0
                            distance = if (data.m("distance")) data.g("distance") else 0
                            val manualDistance = data.B("manual_distance")
                            if (manualDistance > 0) distance = manualDistance
                        }
                    }

                    val sport = getSport(category)
                    val subSport = getSubSport(category)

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

                    val session = WorkoutSession(sport).apply {
                        setSubSport(subSport)
                        setStartTime(withingsStartTime)
                        setEndTime(withingsEndTime)
                        setActiveTime(duration)
                        setDistance(distance.toFloat())
                        setCalories(calories)
                        setLapCount(steps)
                        setAvgHeartRate(averageHR)
                        setMaxHeartRate(maximumHR)
                        setMaxSpeed(0f)
                        setAscent(0f)
                        setSourceName("withings")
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
                        nl.tornebex.healthsync.util.IntervalsIcuSync.uploadWorkout(context, session)
                    }

                    if (syncTrainItAll) {
                        nl.tornebex.healthsync.util.SelfloopsSync.uploadWorkout(context, session)
                    }

                    if (syncSurvon) {
                        nl.tornebex.healthsync.util.CoachWattsSync.uploadWorkout(context, session)
                    }

                    if (saveToDrive) {
                        nl.tornebex.healthsync.util.TrainItAllSync.uploadWorkout(context, session)
                    }

                    if (saveToSmashrunDrive) {
                        nl.tornebex.healthsync.util.SurvonSync.uploadWorkout(
                            context,
                            session,
                            "withings",
                            resync,
                        )
                    }

                    // Without a token this target is skipped silently; only the token check
                    // further down writes a log line when its token is missing.
                    if (syncSmashrun && coros_access_token != null) {
                        nl.tornebex.healthsync.util.AppLinkHelper.uploadWorkout(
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

                    if (syncRunalyze && coros_learning_model != null) {
                        nl.tornebex.healthsync.util.ActivityUploadClient.uploadWorkout(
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
                            calories,
                            distance,
                            0,
                            0,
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
                        nl.tornebex.healthsync.util.CorosSync.uploadWorkout(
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
                            calories,
                            distance,
                            0,
                            0,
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
                        nl.tornebex.healthsync.util.SmashrunClient.uploadWorkout(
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
                            calories,
                            distance,
                            0,
                            0,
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
                            nl.tornebex.healthsync.util.RunalyzeSync.uploadWorkout(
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
                                calories,
                                distance,
                                0,
                                0,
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
                        nl.tornebex.healthsync.util.UnderArmourConnector.uploadWorkout(
                            context,
                            sport,
                            subSport,
                            withingsStartTime,
                            withingsEndTime,
                            duration,
                            steps,
                            averageHR,
                            maximumHR,
                            calories,
                            distance,
                            0,
                            0,
                            null,
                            null,
                        )
                    }

                    if (saveToAppLinks) {
                        val exportHelper = nl.tornebex.healthsync.util.DriveExportHelper()
                        exportHelper.exportWorkout(context, session)
                    }

                    if (saveToHC) {
                        nl.tornebex.healthsync.util.SmashrunClient.uploadSession(context, session)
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

}
