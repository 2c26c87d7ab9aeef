package nl.tornebex.healthsync.util

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.preference.PreferenceManager
import com.garmin.fit.Sport
import com.samsung.android.sdk.healthdata.HealthDataStore
import java.text.DateFormat
import java.util.Locale
import nl.tornebex.healthsync.HSDatabase
import nl.tornebex.healthsync.R
import app.health.db.SuuntoUploadRegistration
import app.health.SessionSummary

// Uploads one Polar activity to each of the services the user has enabled.
object PolarSync {
    /**
     * The English locale keeps the formatted text the same regardless of the device locale.
     */
    private val dateTimeFormat: DateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, Locale.ENGLISH)

    /**
     * Targets run one after another in the order below, each only when its flag is set and any id
     * it requires is non-null.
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
        // A null list and an empty list both count as having no location data.
        val hasLocationData: Boolean = !activityData.locationData.isNullOrEmpty()

        // This check runs before every target, so an excluded activity is sent nowhere. The early
        // return skips every upload below.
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
            var samsungHealthSubType = FitExporter.getSamsungExerciseType(activityData.sport,
                activityData.subSport)
            SamsungHealthSync.insertExercise(context,store,activityData.sport.name,
                null,samsungHealthSubType,
                activityData.startTime,activityData.endTime,
                activityData.activeTime,activityData.lapCount,
                activityData.fitFile,activityData.distance,activityData.avgPower,activityData.maxPower,
                activityData.avgHeartRate,activityData.maxHeartRate,
                activityData.avgSpeed,activityData.maxSpeed,
                activityData.liveData,activityData.locationData,
                null,true)
        }

        if ((upToGoogleFitAlways)) {
            // The delete covers the same start–end window as the new session and runs before the
            // insert, so it cannot remove the session written next.
            GoogleFitSync.deleteDistanceFromGoogleFit(context,activityData.startTime,activityData.endTime)
            var googleFitSubType= FitExporter.getGoogleFitActivityType(activityData.sport, activityData.subSport)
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
            val atHealthSubType = FitExporter.getDayRecordActivityType(activityData.sport, activityData.subSport)
            // Both ids must be non-null whenever this flag is set, because !! throws
            // NullPointerException and stops the remaining uploads.
            DayRecordStore.insertActivity(context, dayRecordConnectAppId!!, dayRecordConnectToken!!,
                activityData.startTime,activityData.endTime,
                activityData.activeTime,
                activityData.lapCount,activityData.fitFile,activityData.distance,atHealthSubType)

        }

        // This target is skipped entirely when appLinkId is null, even if its flag is set.
        if (upToAppLFlowAlways && appLinkId != null) {
            // When this preference has never been set, GPS data is included.
            val summary_notify = sp.getBoolean(context.getString(R.string.pref_strava_with_gps_key), true)
            Utilities.logDebug(context, "sync with gps to Strava: "+summary_notify)
            if (!summary_notify) {
                // upload without gps data
                AppLinkHelper.uploadActivityWithoutGps(context, activityData)
            }
            else {
                // upload with gps data to Strava
                val hasGpxData: Boolean = (activityData.locationData?.size ?: 0) > 0
                // When this preference has never been set, the activity data is uploaded instead
                // of the gpx file.
                val distance_calculation_strava = sp.getBoolean(context.getString(R.string.pref_strava_distance_calculation_key), false)
                if (distance_calculation_strava) {
                    // upload gpx file to Strava
                    val uploadId: String? = AppLinkHelper.uploadActivityFile(context, appLinkId, activityData.gpxFile, activityData.sport, activityData.subSport,
                        "", null, null, activityData.startTime,hasGpxData, true)
                    // A null id or the literal "429" counts as a failed upload. Only other ids are
                    // queued as pending, together with the activity start time and the current
                    // time in milliseconds.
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
                    // A returned id of 0 signals a failed upload. Only that case is logged.
                    if (uploadId == 0L) {
                        Utilities.logDebug(context, "error when uploading from P to Strava")
                    }
                }
            }
        }

        // This target is skipped unless an email is known and the activity has a gpxFile, even
        // though the uploaded file is written fresh from activityData.
        if ((upToSuuntoAlways) && (suuntoEmail != null) &&
            (activityData.gpxFile != null)) {
            var uploadId: String?
            val gfi = FitExporter.writeActivityFile(context,activityData, "activity-" + System.currentTimeMillis())
            // The !! throws if no file was written, which also skips every target after this one.
            uploadId = SettingsNavigator.uploadActivityFile(context, suuntoEmail, gfi!!)
            if (uploadId != null) {
                val dbInstance = HSDatabase.getInstance(context)
                val dbSuunto = dbInstance.suuntoUploadDao()
                // Each returned upload id is stored with the activity start time. Nothing is
                // stored when the upload returns null.
                dbSuunto.insert(SuuntoUploadRegistration(uploadId, activityData.startTime))
            }
        }

        // Only activities whose sport is RUNNING go to this target.
        if ((upToSmashrunAlways) && (activityData.sport == Sport.RUNNING) && (smashrunClientId != null)) {
            // upload fit file to Smashrun
            var stravaId = SmashrunClient.uploadFitFile(context,smashrunClientId,activityData.gpxFile,
                activityData.sport, activityData.subSport)
            Utilities.logSync(context, "upload fit from c to smashrun: " + stravaId)
        }

        // upload to COROS if enabled
        if ((upToCorosAlways) && (coros_app_id != null)) {
            CorosSync.uploadActivity(context, activityData)
        }

        // upload to Runalyze if enabled
        if ((upToRunalyzeAlways)) {
            val runalyzeAccessToken: String? = RunalyzeSync.getToken(context)
            // Without a token, nothing is uploaded and only a debug line is logged.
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
            UnderArmourConnector.uploadWorkout(context,activityData)
        }

        // upload to Health Connect if enabled
        if ((upToHealthConnectAlways)) {
            // A new client and writer are created on every call. They receive a single-element
            // list.
            val healthConnectClient = HealthConnectClient.getOrCreate(context)
            val healthConnectWriter = HealthConnectWriter(context)
            healthConnectWriter.insertSessions(healthConnectClient, listOf(activityData))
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
            TrainItAllSync.syncActivity(context, activityData)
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
            HuaweiDriveSync.syncActivityData(context, activityData)
        }
    }
}
