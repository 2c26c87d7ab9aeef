package nl.tornebex.healthsync.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import androidx.browser.customtabs.CustomTabsIntent
import androidx.health.connect.client.HealthConnectClient
import com.samsung.android.sdk.healthdata.HealthDataStore
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.DateFormat
import java.util.Locale
import nl.tornebex.healthsync.R

object OuraDataFetcher {

    /**
     * The English locale keeps log lines the same on every device, whatever its language. This
     * format is used only for log messages.
     */
    private var dateFormat =
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH)

    fun urlEncode(value: String?): String {
        // A null value encodes to an empty string and never throws.
        if (value == null) return ""
        var returnValue: String

        try {
            returnValue = URLEncoder.encode(value, "utf-8")
            // URLEncoder already turns a literal "+" into %2B, so any "+" left at this point came
            // from a space, and this step writes that space as %2B.
            returnValue = returnValue.replace("+", "%2B")
        } catch (e: UnsupportedEncodingException) {
            // UTF-8 is a charset every Java platform must support, so this branch only turns the
            // checked exception into an unchecked one.
            throw RuntimeException(e.message, e)
        }

        return returnValue
    }
    /**
     * This runs runSettingsSync off the main thread with the strings given to execute. The context
     * is held for as long as the task lives.
     */
    class SettingsSyncTask(context: Context) : AsyncTask<String, Void, Void>() {
        lateinit var mContext: Context

        init {
            mContext = context
        }

        override fun doInBackground(vararg settingsData: String): Void? {
            runSettingsSync(mContext, *settingsData)
            return null
        }
    }



    suspend fun syncActivities(
        context: Context?, userToken: String?, app: HealthDataStore?,
        syncStartTime: Long, syncEndTime: Long, overwrite: Boolean
    ): Long {
        var syncStartTime = syncStartTime
        var syncEndTime = syncEndTime
        var maxEndTime: Long = 0

        // activities are only synced when they start within the requested period
        val requestedStartTime = syncStartTime
        val requestedEndTime = syncEndTime

        // determine start- and end- time depending on the provided periods
        // adjust start and end time depending on the requested sync time period
        syncStartTime = Utilities.startOfDay(syncStartTime)
        syncEndTime = Utilities.startOfDay(syncEndTime)
        // The window is widened to whole days: the start moves back to midnight, and the end moves
        // to midnight after the end's own day. For example, a request from 10:00 on day 1 to 15:00
        // on day 3 fetches from 00:00 on day 1 to 00:00 on day 4.
        syncEndTime += (24 * 60 * 60 * 1000).toLong()

        // After the extra day is added, this can only match when the requested end falls on the
        // day before the start. The window then becomes the start's own day.
        if (syncEndTime == syncStartTime) {
            syncEndTime = Utilities.endOfDay(syncStartTime)
        }

        Utilities.logMessage(
            context,
            "O workout sync from: " + dateFormat.format(syncStartTime) + " - " + dateFormat.format(
                syncEndTime
            )
        )

        // get workout data
        var allActivities: List<SessionSummary>

        // An inverted window fetches nothing, and the method returns 0.
        if (syncStartTime < syncEndTime) {
            allActivities =
                fetchWorkouts(context, userToken, syncStartTime, syncEndTime)

            // the latest end time of all fetched workouts is returned
            maxEndTime = allActivities.maxOfOrNull { it.endTime } ?: 0

            // Every enabled destination below is tried in turn for each workout. Nothing here
            // catches exceptions, so one thrown by a destination ends the whole sync.
            for (oneActivity in allActivities) {
                val startTimeUTC = oneActivity.startTime
                // The filter uses the caller's original times, not the widened whole-day window.
                // Both ends are inclusive, and only the workout's start is checked, so a workout
                // may run past the requested end.
                if (
                    startTimeUTC < requestedStartTime
                    || startTimeUTC > requestedEndTime
                ) {
                    continue
                }

                // check if this sportMode should not be synced
                val hasLocationData = !(oneActivity.locationData == null ||
                        oneActivity.locationData.isEmpty())

                if (Utilities.isExcluded(
                        context, oneActivity.sport, oneActivity.subSport,
                        oneActivity.activeTime, oneActivity.distance,
                        hasLocationData)
                ) continue

                // This is wall-clock length from start to end. The separate activeTime field is
                // only passed to the exclusion check and to Samsung Health.
                val activityDuration = oneActivity.endTime - oneActivity.startTime
                Utilities.logActivitySync(context,
                    "sync O act with start: " + dateFormat.format(oneActivity.startTime) +
                            " and end: " + dateFormat.format(oneActivity.endTime))

                // sync to fitbit, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "fitbit"
                    )) {
                        val fitbitUserId = FitbitDataFetcher.getUserId(context)
                    val fitbitAccessToken = FitbitDataFetcher.getAccessToken(context)
                    // Fitbit is skipped without notice when either the user id or the access token
                    // is missing.
                    if (fitbitUserId != null && fitbitAccessToken != null) {
                        // delete all activities in the specified period from fitbit
                        if (overwrite) {
                            // With overwrite, the Fitbit delete range reaches one minute (60000
                            // ms) beyond each end of the workout. This clears entries whose times
                            // differ slightly from this workout's.
                            FitbitDataFetcher.deleteRange(
                                context, fitbitUserId, fitbitAccessToken,
                                oneActivity.startTime - 60000,
                                oneActivity.endTime + 60000, true
                            )
                        }
                        val motionProfile = FitExporter.getActivityTypeId(
                            oneActivity.sport,
                            oneActivity.subSport
                        )
                        FitbitDataFetcher.writeActivity(
                            context, fitbitUserId, fitbitAccessToken,
                            oneActivity.startTime, oneActivity.endTime, activityDuration, 0,
                            oneActivity.fitFile, oneActivity.distance, motionProfile
                        )
                    }
                }

                // sync to google drive, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "google_drive"
                    )
                ) {
                    val gDrive = DriveExportHelper()
                    gDrive.exportActivityData(context, oneActivity)
                }

                // sync to google fit, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "google_fit"
                    )
                ) {
                    // delete all activities in the specified period from google fit
                    if (overwrite) {
                        // With overwrite, matching Google Fit activities are removed before the
                        // new session is inserted. The delete must come first, or the fresh
                        // session would be removed too.
                        GoogleFitSync.deleteSyncedActivities(
                            context, oneActivity.startTime,
                            oneActivity.endTime, true, true)
                    }

                    GoogleFitSync.insertActivitySession(
                        context,
                        FitExporter.getActivityTypeKey(oneActivity.sport, oneActivity.subSport),
                        oneActivity.tag, oneActivity.startTime, oneActivity.endTime, activityDuration,
                        0, oneActivity.fitFile, oneActivity.distance,
                        0f, 0f, 0f, 0f, oneActivity.liveData, oneActivity.locationData)
                }

                // sync to huawei drive, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "huawei_drive"
                    )
                ) {
                    HuaweiDriveSync.syncActivityData(context, oneActivity)
                }

                // sync to Under Armour, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "underarmour"
                    )
                ) {
                    UnderArmourConnector.uploadWorkout(context, oneActivity)
                }

                // sync to Runalyze, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "runalyze"
                    )
                ) {
                    val runalyzeToken = RunalyzeSync.getToken(context)
                    // Like the other token-based destinations, this is skipped when no token is
                    // stored.
                    if (runalyzeToken != null) {
                        RunalyzeSync.uploadActivityFields(
                            context, runalyzeToken,
                            oneActivity.sport, oneActivity.subSport, "oura",
                            oneActivity.startTime, oneActivity.endTime,
                            0, 0, activityDuration, 0, 0, 0,
                            oneActivity.fitFile,
                            oneActivity.distance,
                            0f, 0f, 0f, 0f, 0f,
                            oneActivity.liveData, oneActivity.locationData)
                    }
                }

                // sync to Smashrun, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "smashrun"
                    )) {
                        val smashrunToken = SmashrunClient.getToken(context)
                    if (smashrunToken != null) {
                        SmashrunClient.uploadRunningActivity(
                            context, smashrunToken,
                            oneActivity.sport, oneActivity.subSport, "oura",
                            oneActivity.startTime, oneActivity.endTime,
                            0, 0, activityDuration, 0, 0, 0,
                            oneActivity.fitFile,
                            oneActivity.distance,
                            0f, 0f, 0f, 0f, 0f, oneActivity.liveData,
                            oneActivity.locationData)
                    }
                }

                // sync to Strava, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "strava"
                    )) {
                        val stravaToken = AppLinkHelper.getAccessToken(context)
                    if (stravaToken != null) {
                        AppLinkHelper.uploadStravaActivity(
                            context, stravaToken,
                            oneActivity.sport,
                            oneActivity.subSport, "", null,
                            null, null, true, oneActivity.startTime,
                            oneActivity.endTime,
                            0, 0, activityDuration, 0, 0, 0,
                            oneActivity.fitFile, oneActivity.distance,
                            0f, 0f, 0f, 0f, 0f, oneActivity.liveData,
                            oneActivity.locationData)
                    }
                }

                // sync to Health Connect, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "health_connect"
                    )) {
                    // This throws when context is null. It runs only if Health Connect is an
                    // enabled destination.
                    val healthConnect = HealthConnectClient.getOrCreate(context!!)
                    val healthWriter = HealthConnectWriter(context)
                    // The writer takes a list, so each workout is written on its own as a one-item
                    // list.
                    val allOneActivities = listOf(oneActivity)
                    healthWriter.writeActivities(healthConnect, allOneActivities, null, overwrite)
                }

                // sync to Intervals.icu, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "intervals_icu"
                    )) {
                    IntervalsIcuSync.syncActivity(context, oneActivity)
                }

                // sync to Selfloops, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "Selfloops"
                    )) {
                    SelfloopsSync.uploadActivityRecord(context, oneActivity)
                }

                // sync to CoachWatts, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "CoachWatts"
                    )) {
                    CoachWattsSync.syncActivity(context, oneActivity)
                }

                // sync to TrainItAll, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "TrainItAll"
                    )
                ) {
                    TrainItAllSync.syncActivity(context, oneActivity)
                }

                // sync to Survon, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "SURVONMD"
                    )) {
                    SurvonSync.syncActivity(context, oneActivity, "oura", overwrite)
                }

                // sync to Suunto, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "suunto"
                    )) {
                    val authorization = SettingsNavigator.getSuuntoKey(context)
                    if (authorization != null) {
                        SettingsNavigator.uploadSuuntoActivity(
                            context, authorization, oneActivity.sport,
                            oneActivity.subSport, "oura",
                            oneActivity.startTime, oneActivity.endTime, 0, 0,
                            activityDuration, activityDuration, 0, 0, 0,
                            oneActivity.fitFile, oneActivity.distance, 0f,
                            0f, 0f, 0f, 0f, 0f, 0f, 0f,
                            oneActivity.liveData, oneActivity.locationData
                        )
                    }
                }

                // sync to Coros, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "coros"
                    )) {
                    val corosToken = CorosSync.getAccessToken(context)
                    if (corosToken != null) {
                        CorosSync.uploadSportActivity(
                            context, corosToken, oneActivity.sport,
                            oneActivity.subSport, oneActivity.startTime, oneActivity.endTime,
                            0, 0, activityDuration, 0, 0, 0,
                            oneActivity.fitFile, oneActivity.distance, 0f,
                            0f, 0f, 0f, 0f, 0f, 0f, 0f,
                            oneActivity.liveData, oneActivity.locationData)
                    }
                }

                // sync to samsung health, if enabled
                if (SyncSettings.hasSyncDirection(
                        context, "activities_sync_direction",
                        "samsung_health"
                    )
                ) {
                    // Samsung Health is skipped when no HealthDataStore is passed in. Its
                    // overwrite delete uses the exact workout times, with no one-minute margin.
                    if (app != null) {
                        // delete all activities in the specified period from samsung health
                        if (overwrite) {
                            SamsungHealthSync.deleteSamsungRange(
                                context, app, oneActivity.startTime,
                                oneActivity.endTime
                            )
                        }
                        val motionProfile = FitExporter.getFitProfileCode(oneActivity.sport,
                            oneActivity.subSport)
                        SamsungHealthSync.uploadSamsungActivity(
                            context, app, oneActivity.sport.name, null,
                            motionProfile, oneActivity.startTime, oneActivity.endTime,
                            oneActivity.activeTime, oneActivity.lapCount, oneActivity.fitFile,
                            oneActivity.distance, oneActivity.avgPower, oneActivity.maxPower,
                            oneActivity.avgHeartRate, oneActivity.maxCadence, oneActivity.avgSpeed,
                            oneActivity.maxSpeed, oneActivity.liveData, oneActivity.locationData,
                            null, true
                        )
                    }
                }
            }
        }

        // This returns the latest end time among the fetched workouts, or 0 when none were
        // fetched. It is not limited to the workouts actually synced.
        return maxEndTime
    }

    fun connectOura(activity: Activity) {
        val customTabsIntent = CustomTabsIntent.Builder().build()
        var authUrl = "https://cloud.ouraring.com/oauth/authorize?response_type=code&state="

        // generate a state parameter for this authorization request
        val ouraAuthState = StateGenerator.generateState()

        // The state must come straight after "state=", so it is appended before the other query
        // parameters.
        authUrl += ouraAuthState

        authUrl += ("&client_id=YOUR_OURA_CLIENT_ID" +
                "&redirect_uri=com.example.sync://oura" + "&scope=" +
                "email daily heartrate workout spo2")

        // check if browser is installed
        val browserPackageName = Utilities.getBrowserPackage(activity)

        // With no browser package found, a plain VIEW intent is tried first. The dialog appears
        // only when no app at all can open the link.
        if (browserPackageName == null) {
            try {
                val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(authUrl))
                // NO_HISTORY keeps the sign-in page out of the back stack once the user leaves it.
                // NEW_TASK lets it open in a task of its own.
                webIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(webIntent)
            } catch (e: ActivityNotFoundException) {
                // show warning and quit
                val builder = AlertDialog.Builder(activity, R.style.AlertDialogMaterialStyle)

                // Set the Alert Dialog Message
                builder.setIcon(R.mipmap.ic_launcher)
                builder.setTitle(activity.getString(R.string.problem_webbrowser_missing_title))
                builder.setMessage(activity.getString(R.string.problem_webbrowser_missing_explanation))
                builder.setPositiveButton(activity.getString(R.string.ok_button_text)) {
                        dialog, id -> onAlertButtonClick(activity, dialog, id)
                }

                // Show the Alert Dialog box
                builder.show()
            }
        } else {
            // Pinning the package makes the custom tab open in the browser that was found, not one
            // picked by the system.
            customTabsIntent.intent.setPackage(browserPackageName)
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK)
            customTabsIntent.launchUrl(
                activity,
                Uri.parse(authUrl)
            )
        }
    }

}
