package nl.tornebex.healthsync.util

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import androidx.health.connect.client.HealthConnectClient
import com.garmin.fit.Sport
import com.garmin.fit.SubSport
import com.samsung.android.sdk.healthdata.HealthDataStore
import lj.a_2
import lj.c_2
import app.health.SessionSummary
import java.text.DateFormat
import java.time.OffsetDateTime
import java.util.Locale

object PolarSync
{
    // A fixed English locale keeps the formatted text the same whatever the device language is.
    private val dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, Locale.ENGLISH)

    private suspend fun syncExercises(context: Context,
                                      polarToken: String,
                                      polarUserId: String,
                                      polarClientId: String,
                                      polarClientSecret: String,
                                      polarRedirectUrl: String,
                                      garminCpUrl: String,
                                      watch: HealthDataStore,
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
                                      json: c_2?)
                                      : Boolean
    {
        // Missing input means there is nothing to sync, so this returns success rather than
        // failure.
        if ((json == null) || (userId == null) || (apiKey == null)) {
            return true
        }

        try {
            val exercises: a_2 = json.h("exercises")

            val sessionSummaryList = mutableListOf<SessionSummary>()

            // When f() returns 0, the range 0..-1 is empty and the loop body never runs.
            for (i in 0..exercises.f() - 1) {

                val exercise = exercises.c(i)

                // fetch the exercise summary for the detailed sport info,
                // then import the FIT file of the exercise with that sport info
                val exerciseSummary = fetchExerciseSummary(context, userId, apiKey, exercise)
                // Without a summary the FIT import still runs, with a null sport and sub-sport and
                // a stretching code of 0.
                var fitSport: Sport? = null
                var fitSubSport: SubSport? = null
                var fitStretchingCode = 0
                if (exerciseSummary != null) {
                    val detailedSportInfo = exerciseSummary.l("detailed-sport-info")
                    fitSport = toFitSport(detailedSportInfo)
                    fitSubSport = toFitSubSport(detailedSportInfo)
                    fitStretchingCode = toStretchingCode(detailedSportInfo)
                }
                // The FIT path is built from the exercise's string form with "/fit" appended.
                sessionSummaryList.addAll(
                    importFitActivities(
                        context, userId, fitSport, fitSubSport,
                        fitStretchingCode, "${exercise}/fit")
                )
            }

            // Sessions from all exercises are uploaded in the order ActivityStartComparator gives.
            // A single session needs no sort.
            if (sessionSummaryList.size>1) {
                // sort the sessions before uploading them
                sessionSummaryList.sortWith(ActivityStartComparator())
            }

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
            Utilities.log(context, "exception while processing training list for SH: ${e.toString()}")
            // Any exception ends the run here. Sessions imported but not yet uploaded are dropped,
            // and later exercises are not processed.
            return false
        }
        return true
    }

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
                                                 json: c_2?)
                                                 : Boolean
    {
        // Only json can be null here. userId and apiKey are non-null by type, unlike in
        // syncExercises.
        if (json == null) {
            return true
        }

        // Only the Samsung Health, Google Fit and FatSecret pushes feed this result. The other
        // destinations below do not change it.
        var result = true
        try {
            val physicalInformations: a_2 = json.h("physical-informations")

            // Each entry is fetched and sent to every selected destination before the next entry
            // starts.
            for (i in 0..physicalInformations.f() - 1) {
                val physicalInformation = physicalInformations.c(i)

                val physicalInformationBody = fetchPhysicalInformation(
                    context,
                    userId,
                    apiKey,
                    physicalInformation)

                Utilities.log(context, "process physical info")

                // save physical information to samsung health
                if ((saveToSamsung) && (samsungHealthStore != null)) {
                    // Because of `&&`, once any earlier push has failed, later Samsung, Google Fit
                    // and FatSecret pushes are skipped for the remaining entries, not just this
                    // one.
                    result = result && pushPhysicalInfoToSamsungHealth(context, samsungHealthStore, physicalInformationBody)
                } else if (saveToSamsung) {
                    // there is no connection to samsung health
                    return false
                }

                // save physical informationto google fit
                if (saveToGoogleFit) {
                    result = result && pushPhysicalInfoToGoogleFit(context, physicalInformationBody)
                }

                // save physical informationto fatsecret
                if (saveToFatSecret) {
                    result = result && pushPhysicalInfoToFatSecret(context, physicalInformationBody)
                }

                // parse BodyComposition for multi-destination forwarding
                val bodyCompositionList = parseWeights(context, physicalInformationBody)

                // save physical information to huawei health
                if (saveToHuawei) {
                    // When the REST API is enabled, the weights go through
                    // ConnectionChecker.uploadWeights. Otherwise they are written through
                    // HuaweiHealthHelper.saveSamples.
                    if (HuaweiHealthHelper.isHuaweiRestApiEnabled(context)) {
                        ConnectionChecker.uploadWeights(context, bodyCompositionList)
                    } else {
                        HuaweiHealthHelper.saveSamples(context, bodyCompositionList)
                    }
                }

                // save physical information to smashrun
                if (saveToSmashrun) {
                    SmashrunClient.syncWeights(context, smashrunToken, bodyCompositionList)
                }

                // save physical information to FIT-files
                if (saveToGarminFit) {
                    // If polarToken or polarUserId is null, the `!!` throws here. The catch below
                    // then ends the whole loop with false.
                    DayRecordStore.saveWeights(context, polarToken!!, polarUserId!!, bodyCompositionList)
                }

                // save physical information to runalyze
                if (saveToRunalyze) {
                    RunalyzeSync.syncWeightData(context, RunalyzeSync.getToken(context), bodyCompositionList)
                }

                // save physical information to health connect
                if (saveToHealthConnect) {
                    val client = HealthConnectClient.getOrCreate(context)
                    val writer = HealthConnectWriter(context)
                    // The offset comes from the current time, not from the measurement time. A
                    // measurement taken on the other side of a daylight-saving change gets the
                    // present offset.
                    val zoneOffset = OffsetDateTime.now().offset
                    writer.writeRecords(client, bodyCompositionList, zoneOffset, false)
                }

                // save physical information to intervals.icu
                if (saveToIntervals) {
                    for (bodyComposition in bodyCompositionList) {
                        IntervalsIcuSync.syncWeightRecord(context, bodyComposition)
                    }
                }

                // forward body composition to Selfloops
                val syncSettings = SyncSettings
                // These three targets are chosen by the "weight_sync_direction" preference, not by
                // a saveTo flag.
                if (syncSettings.preferenceContains(context, "weight_sync_direction", "Selfloops")) {
                    // Selfloops, TrainItAll and CoachWatts are called only with a non-empty list.
                    // Huawei, Smashrun, FIT files, Runalyze, Health Connect and Survon are called
                    // even when it is empty.
                    if (bodyCompositionList.isNotEmpty()) {
                        SelfloopsSync.uploadWeightList(context, bodyCompositionList, false)
                    }
                }
                // forward body composition to TrainItAll
                if (syncSettings.preferenceContains(context, "weight_sync_direction", "TrainItAll")) {
                    if (bodyCompositionList.isNotEmpty()) {
                        TrainItAllSync.syncWeightList(context, bodyCompositionList, false)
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
                    SurvonSync.syncWeightList(context, bodyCompositionList, "polar", false)
                }
            }
        }
        catch (e: Exception) {
            Utilities.log(context, "exception while processing physical information list: ${e.toString()}")
            return false
        }
        // Reaching here means no exception occurred and Samsung Health was reachable whenever it
        // was selected.
        return result
    }

    // The cast throws ClassCastException if the dialog is not an AlertDialog.
    private fun Activity.handleDialogButton(dialog: DialogInterface, which: Int) {
        Utilities.showDialog(this, dialog as AlertDialog)
    }

}
