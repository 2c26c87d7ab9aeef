package nl.tornebex.healthsync.util

import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import androidx.health.connect.client.HealthConnectClient
import androidx.preference.PreferenceManager
import com.samsung.android.sdk.healthdata.HealthDataStore
import java.text.DateFormat
import java.time.OffsetDateTime
import java.util.Calendar
import java.util.Locale
import app.health.BodyComposition
import nl.tornebex.healthsync.R

object WithingsSync {
    private val dateTimeFormat: DateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH)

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
            val measures = fetchMeasures(context, userId, startDate, endDate)
            // Null or a nonzero status stops before any target is written.
            if ((measures == null) || (measures.g("status") != 0)) {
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
            val result = BodyComposition.syncResult(weightMeasures)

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
                healthConnectWriter.readBloodPressure(healthConnectClient, weightMeasures, OffsetDateTime.now().offset, triggeredByUser)
            }
            return result
        } catch (e: Exception) {
            Utilities.logMessage(context, "exception while processing withings measures: $e")
            return -2L
        }
    }

    // processes the given settings data on a background thread
    class SettingsDataTask(private val context: Context) : AsyncTask<String, Void, Void>() {
        override fun doInBackground(vararg settingsData: String): Void? {
            // The spread passes the task's varargs on unchanged; the task has no result, so null
            // is returned.
            WithingsSync.processSettingsData(context, *settingsData)
            return null
        }
    }
}
