package nl.tornebex.healthsync.util

import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import androidx.health.connect.client.HealthConnectClient
import androidx.preference.PreferenceManager
import com.samsung.android.sdk.healthdata.HealthDataStore
import java.text.DateFormat
import java.util.Locale
import nl.tornebex.healthsync.R

/**
 * Each constant below is matched against the update type of a stored Withings update, and each one
 * selects one branch in syncWithings.
 */
object WithingsSync {
    private val WITHINGS_NOTIFICATION_WEIGHT = 1
    private val WITHINGS_NOTIFICATION_HEART_LIST = 4
    private val WITHINGS_NOTIFICATION_ACTIVITY = 16
    private val WITHINGS_NOTIFICATION_SLEEP = 44
    private val WITHINGS_NOTIFICATION_DEREGISTRATION = 46
    /**
     * This formatter is shared by all calls and only used to build log text. java.text.DateFormat
     * is not synchronized.
     */
    private val dateTimeFormat = DateFormat.getDateTimeInstance(
        DateFormat.SHORT,
        DateFormat.SHORT, Locale.ENGLISH
    )


    /**
     * Runs updateSettings with the given strings on the AsyncTask background thread. The task has
     * no result.
     */
    class SettingsSyncTask(private val context: Context) : AsyncTask<String, Void, Void?>() {
        override fun doInBackground(vararg settingsData: String): Void? {
            updateSettings(context, *settingsData)
            return null
        }
    }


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
                    // Unlike the other calls, accessToken is passed here without !!, so a null
                    // token is not rejected at this point.
                    workoutEndTime = syncWithingsWorkouts(
                        context, accessToken, healthConnect,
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
}
