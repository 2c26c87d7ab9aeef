package nl.tornebex.healthsync.util

import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.os.AsyncTask
import androidx.preference.PreferenceManager
import com.garmin.fit.Sport
import com.garmin.fit.SubSport
import com.samsung.android.sdk.healthdata.HealthDataStore
import java.text.DateFormat
import java.util.Locale
import lj.c_2
import model.WeightRecord
import nl.tornebex.healthsync.R

object WithingsSync {

    /**
     * Timestamps are in milliseconds and are only used in log text. The fixed English locale keeps
     * log lines the same on every device.
     */
    private val dateTimeFormat =
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH)

    /**
     * This runs updateSettings off the main thread and passes the string arguments through
     * unchanged.
     */
    class SettingsSyncTask(private val context: Context) :
        AsyncTask<String, Void, Void>() {
        override fun doInBackground(vararg settingsData: String): Void? {
            updateSettings(context, *settingsData)
            return null
        }
    }

    /**
     * IDs not listed, and several listed ones, fall back to GENERIC. Some IDs map to the same
     * sport and are told apart only by mapSubSport.
     */
    private fun mapSport(garminSportId: Int): Sport {
        return when (garminSportId) {
            1 -> Sport.WALKING
            2 -> Sport.RUNNING
            3 -> Sport.HIKING
            4 -> Sport.GENERIC
            5 -> Sport.CYCLING
            6 -> Sport.CYCLING
            7 -> Sport.SWIMMING
            8 -> Sport.SURFING
            9 -> Sport.KITESURFING
            10 -> Sport.WINDSURFING
            11 -> Sport.GENERIC
            12 -> Sport.TENNIS
            13 -> Sport.GENERIC
            14 -> Sport.GENERIC
            15 -> Sport.GENERIC
            16 -> Sport.TRAINING
            17 -> Sport.MULTISPORT
            18 -> Sport.FITNESS_EQUIPMENT
            19 -> Sport.TRAINING
            20 -> Sport.BASKETBALL
            21 -> Sport.SOCCER
            22 -> Sport.AMERICAN_FOOTBALL
            23 -> Sport.GENERIC
            24 -> Sport.GENERIC
            25 -> Sport.GENERIC
            26 -> Sport.HORSEBACK_RIDING
            27 -> Sport.GOLF
            28 -> Sport.TRAINING
            29 -> Sport.GENERIC
            30 -> Sport.BOXING
            31 -> Sport.GENERIC
            32 -> Sport.GENERIC
            33 -> Sport.GENERIC
            34 -> Sport.ALPINE_SKIING
            35 -> Sport.SNOWBOARDING
            36 -> Sport.GENERIC
            191 -> Sport.GENERIC
            192 -> Sport.GENERIC
            193 -> Sport.GENERIC
            194 -> Sport.GENERIC
            195 -> Sport.ROCK_CLIMBING
            196 -> Sport.ICE_SKATING
            187 -> Sport.ROWING
            188 -> Sport.TRAINING
            272 -> Sport.MULTISPORT
            307 -> Sport.RUNNING
            else -> Sport.GENERIC
        }
    }


    private fun syncWeightToFatSecret(
        context: Context,
        withingsMeasures: c_2,
        silentMode: Boolean
    ): Long {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val fatSecretInfo = Utilities.getSecurePreferences(context)
        // This runs before the token reads, so credential encryption has finished before the
        // tokens are looked up.
        if (!sharedPreferences.getBoolean(context.getString(R.string.encrypted_fatsecret), false)) {
            FatSecretApi.encryptCredentials(context)
        }
        val oAuthToken =
            fatSecretInfo.getString(context.getString(R.string.fatsecret_user_access_token), null)
        val oAuthTokenSecret = fatSecretInfo.getString(
            context.getString(R.string.fatsecret_user_access_secret),
            null
        )

        var uploadedMeasurementTime: Long = 0
        try {
            if (withingsMeasures.m("body")) {
                val body = withingsMeasures.i("body")
                if (body.m("measuregrps")) {
                    val measuregrps = body.h("measuregrps")
                    for (i in 0 until measuregrps.f()) {
                        val measuregrp = measuregrps.b(i)
                        // The group date is in seconds and is turned into milliseconds for the
                        // targets and the log formatter.
                        val measuredTime = measuregrp.k("date") * 1000
                        val measures = measuregrp.h("measures")

                        var weightKg = 0f
                        // When a group holds more than one weight measure, the last one wins.
                        for (j in 0 until measures.f()) {
                            val measure = measures.b(j)
                            val measureType = measure.g("type")
                            val factor = measure.g("unit")
                            if (measureType == 1) { //weight
                                weightKg = measure.g("value").toFloat()
                                // Only a negative unit is applied, as value times 10 to the unit.
                                // For example, value 72350 with unit -3 gives 72350 / 10 / 10 / 10
                                // = 72.35 kg. A unit of zero or above leaves the raw value
                                // unchanged.
                                if (factor < 0) {
                                    val positiveFactor = factor * -1
                                    for (k in 0 until positiveFactor) {
                                        weightKg /= 10f
                                    }
                                }
                            }
                        }
                        // Groups without a weight (still 0) are skipped entirely, whatever other
                        // measures they contain.
                        if (weightKg != 0f) {
                            Utilities.logInfo(
                                context,
                                "going to store weight W to FS at: " + dateTimeFormat.format(
                                    measuredTime
                                )
                            )
                            if ((weightKg != 0F) &&
                                (FatSecretApi.syncWeightEntry(
                                    context,
                                    oAuthToken,
                                    oAuthTokenSecret,
                                    weightKg,
                                    0.0F,
                                    measuredTime
                                ))
                            ) {
                                // The highest measurement time that was actually accepted is
                                // returned. It stays 0 when nothing was uploaded or the first
                                // group already failed.
                                if (uploadedMeasurementTime < measuredTime) {
                                    uploadedMeasurementTime = measuredTime
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Utilities.logError(context, "exception json weight: $e")
        }
        return uploadedMeasurementTime
    }

    /**
     * This is null for every ID without a specific sub sport. Callers must allow for no sub sport.
     */
    private fun mapSubSport(garminSubSportId: Int): SubSport? {
        return when (garminSubSportId) {
            5 -> SubSport.MOUNTAIN
            28 -> SubSport.YOGA
            307 -> SubSport.INDOOR_RUNNING
            187 -> SubSport.INDOOR_ROWING
            272 -> SubSport.MATCH
            else -> null
        }
    }


    private fun syncWeightToFitbit(
        context: Context, withingsMeasures: c_2,
        accountId: String?, accessToken: String?,
        silentMode: Boolean
    ):
            Long {
        var uploadedMeasurementTime: Long = 0
        try {
            if (withingsMeasures.m("body")) {
                val body = withingsMeasures.i("body")
                if (body.m("measuregrps")) {
                    val measuregrps = body.h("measuregrps")
                    for (i in 0 until measuregrps.f()) {
                        val measuregrp = measuregrps.b(i)
                        val measuredTime = measuregrp.k("date") * 1000
                        val measures = measuregrp.h("measures")

                        var weightKg = 0f
                        // For this target, type 6 is treated as a percentage, not a mass.
                        var fatRatio = 0f/*** percentage */
                        for (j in 0 until measures.f()) {
                            val measure = measures.b(j)
                            val measureType = measure.g("type")
                            val factor = measure.g("unit")
                            if (measureType == 1) { //weight
                                weightKg = measure.g("value").toFloat()
                                if (factor < 0) {
                                    val positiveFactor = factor * -1
                                    for (k in 0 until positiveFactor) {
                                        weightKg /= 10f
                                    }
                                }
                            } else if (measureType == 6) { //fat ratio (%)
                                // Zero or negative values are skipped, so fatRatio stays 0 and no
                                // fat entry is written.
                                if (measure.g("value") > 0) {
                                    fatRatio = measure.g("value").toFloat()
                                    if (factor < 0) {
                                        val positiveFactor = factor * -1
                                        for (k in 0 until positiveFactor) {
                                            fatRatio /= 10f
                                        }
                                    }
                                    // A fat ratio above 75 percent is reset to 0, so the check
                                    // below skips writing fat for this group. The weight is still
                                    // stored.
                                    if (fatRatio > 75F) {
                                        fatRatio = 0F;
                                    }
                                }
                            }
                        }
                        if (weightKg != 0f) {
                            Utilities.logInfo(
                                context,
                                "going to store weight W to F at: " + dateTimeFormat.format(
                                    measuredTime
                                )
                            )
                            if (weightKg != 0F) {
                                // Deleting any weight at the same instant before storing keeps a
                                // repeated sync from leaving two entries. A null account or token
                                // throws here; the catch below logs it and ends processing of the
                                // remaining groups.
                                GoogleFitWriter.deleteWeight(
                                    context,
                                    accountId!!,
                                    accessToken!!, measuredTime
                                )
                                if (GoogleFitWriter.storeWeight(
                                        context,
                                        accountId,
                                        accessToken,
                                        weightKg,
                                        measuredTime
                                    )
                                ) {
                                    if (uploadedMeasurementTime < measuredTime) {
                                        uploadedMeasurementTime = measuredTime
                                    }
                                }
                            }
                            // fat ratio on same time slot as weight
                            if (fatRatio != 0F) {
                                GoogleFitWriter.deleteFat(
                                    context,
                                    accountId!!,
                                    accessToken!!, measuredTime
                                )

                                /* no need to update uploadedMeasureTime, that has already been done with weight */
                                GoogleFitWriter.storeFat(
                                    context,
                                    accountId,
                                    accessToken,
                                    fatRatio,
                                    measuredTime
                                )
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Utilities.logError(context, "exception json weight: $e")
        }
        return uploadedMeasurementTime
    }


    fun deleteWithingsUpdate(context: Context, dataType: Int, startDate: Long): Boolean {
        // Gets the data repository in write mode
        // Define 'where' part of query.
        val selection = "data_type = ? AND start_date = ?"
        // Specify arguments in placeholder order.
        val selectionArgs = arrayOf(dataType.toString(), startDate.toString())
        val db = Utilities.getDatabaseHelper(context).writableDatabase
        var count: Int
        // Issue SQL statement.
        try {
            // The delete runs inside a transaction that is committed only after it has completed.
            db.beginTransaction()
            count = db.delete(
                "WithingsUpdatesToBeProcessed",
                selection, selectionArgs
            )
            db.setTransactionSuccessful()
            db.endTransaction()
        } catch (e: SQLiteDatabaseCorruptException) {
            Utilities.logError(context, "delete Withings update failed: $e")
            return false
        }


        // A count other than 1 is only logged. The method still returns true, and returns false
        // only on a corruption exception.
        if (count == 1) {
            Utilities.logInfo(
                context,
                "deleted Withings update for dataType: " + dataType + " starttime: " + dateTimeFormat.format(
                    startDate
                )
            )
        } else {
            Utilities.logError(context, "deletion Withings update failed, count = $count")
        }

        return true
    }

    fun deleteWithingsUpdatesBefore(context: Context, startDate: Long): Boolean {
        // Gets the data repository in write mode
        // Define 'where' part of query.
        val selection = "start_date < ?"
        // Specify arguments in placeholder order.
        val selectionArgs = arrayOf(startDate.toString())
        val db = Utilities.getDatabaseHelper(context).writableDatabase
        var count: Int
        // Issue SQL statement.
        try {
            db.beginTransaction()
            count = db.delete(
                "WithingsUpdatesToBeProcessed",
                selection, selectionArgs
            )
            db.setTransactionSuccessful()
            db.endTransaction()
        } catch (e: SQLiteDatabaseCorruptException) {
            Utilities.logError(context, "delete Withings update failed: $e")
            return false
        }

        Utilities.logInfo(
            context,
            "deleted Withings updates #" + count + " before: " + startDate
        )

        // This returns true even when no rows matched. The count only appears in the log.
        return true
    }

    fun syncWeightToSamsungHealth(context: Context, withingsMeasures: c_2,
                                  profileType: Int,
                                  shStore: HealthDataStore, silentMode: Boolean):
                                    Long {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        var uploadedMeasurementTime: Long = 0
        try {
            if (withingsMeasures.m("body")) {
                val body = withingsMeasures.i("body")
                if (body.m("measuregrps")) {
                    val measuregrps = body.h("measuregrps")
                    // The last stored upload time decides below which measurements get a delete
                    // before the insert. It is 0 when nothing has been stored yet.
                    val lastUploadedMeasurementTime = sharedPreferences.getLong(
                        context.getString(R.string.last_time_weight_from_w_to_sh), 0
                    )
                    val shWeightData = ArrayList<WeightRecord>()
                    for (i in 0 until measuregrps.f()) {
                        val measuregrp = measuregrps.b(i)
                        val measuredTime = measuregrp.k("date") * 1000
                        val measures = measuregrp.h("measures")

                        var weightKg = 0f
                        var fatKg = 0f
                        var muscleKg = 0f
                        var totalWaterWeight = 0f
                        var boneMass = 0f
                        var basalMetabolicRate = 0f
                        var visceralFat = 0f

                        for (j in 0 until measures.f()) {
                            val measure = measures.b(j)
                            val measureType = measure.g("type")
                            val factor = measure.g("unit")
                            if (measureType == 1) { //weight
                                weightKg = measure.g("value").toFloat()
                                if (factor < 0) {
                                    val positiveFactor = factor * -1
                                    for (k in 0 until positiveFactor) {
                                        weightKg /= 10f
                                    }
                                }
                            } else if (measureType == 6) {
                                // Each optional body measure is taken only when positive.
                                // Otherwise it stays 0 in the record.
                                if (measure.g("value") > 0) {
                                    fatKg = measure.g("value").toFloat()
                                    if (factor < 0) {
                                        val positiveFactor = factor * -1
                                        for (k in 0 until positiveFactor) {
                                            fatKg /= 10f
                                        }
                                    }
                                }
                            } else if (measureType == 5) {
                                if (measure.g("value") > 0) {
                                    muscleKg = measure.g("value").toFloat()
                                    if (factor < 0) {
                                        val positiveFactor = factor * -1
                                        for (k in 0 until positiveFactor) {
                                            muscleKg /= 10f
                                        }
                                    }
                                }
                            } else if (measureType == 76) {
                                if (measure.g("value") > 0) {
                                    totalWaterWeight = measure.g("value").toFloat()
                                    if (factor < 0) {
                                        val positiveFactor = factor * -1
                                        for (k in 0 until positiveFactor) {
                                            totalWaterWeight /= 10f
                                        }
                                    }
                                }
                            } else if (measureType == 8) {
                                if (measure.g("value") > 0) {
                                    boneMass = measure.g("value").toFloat()
                                    if (factor < 0) {
                                        val positiveFactor = factor * -1
                                        for (k in 0 until positiveFactor) {
                                            boneMass /= 10f
                                        }
                                    }
                                }
                            } else if (measureType == 77) {
                                if (measure.g("value") > 0) {
                                    basalMetabolicRate = measure.g("value").toFloat()
                                    if (factor < 0) {
                                        val positiveFactor = factor * -1
                                        for (k in 0 until positiveFactor) {
                                            // Dividing a Float by the integer 10 still gives a
                                            // fractional result, so the decimal places are kept.
                                            basalMetabolicRate /= 10
                                        }
                                    }
                                }
                            } else if (measureType == 88) {
                                if (measure.g("value") > 0) {
                                    visceralFat = measure.g("value").toFloat()
                                    if (factor < 0) {
                                        val positiveFactor = factor * -1
                                        for (k in 0 until positiveFactor) {
                                            visceralFat /= 10
                                        }
                                    }
                                }
                            }
                        }
                        if (weightKg != 0f) {
                            // Water is sent both as a mass and as a share of body weight. For
                            // example, 40 kg of water at 80 kg body weight gives 50 percent.
                            // weightKg is non-zero here, so this never divides by zero.
                            val totalWaterPercentage = 100F * totalWaterWeight / weightKg
                            shWeightData.add(WeightRecord(
                                measuredTime,
                                weightKg,
                                profileType,
                                fatKg,
                                boneMass,
                                0F,
                                muscleKg,
                                totalWaterPercentage,
                                totalWaterWeight,
                                basalMetabolicRate,
                                totalWaterPercentage,
                                totalWaterWeight,
                                0)
                            )
                            Utilities.logInfo(
                                context,
                                "going to store weight W to SH at: " + dateTimeFormat.format(measuredTime)
                            )
                            // Only measurements older than the last stored upload time are deleted
                            // first, in the one-minute window [t, t + 60000). A group sent again
                            // then replaces its earlier record. Newer groups are inserted without
                            // a delete.
                            if (measuredTime < lastUploadedMeasurementTime) {
                                SamsungHealthSync.deleteWeightData(
                                    context, shStore, measuredTime,
                                    measuredTime + 60000
                                )
                            }
                            // The returned time advances for every group with a weight as soon as
                            // it is queued. It does not depend on whether the batch insert
                            // succeeds.
                            if (uploadedMeasurementTime < measuredTime) {
                                uploadedMeasurementTime = measuredTime
                            }
                        }
                    }
                    // One batch insert runs after every group has been read, so all the deletes
                    // above happen before any insert. The list can be empty when no group had a
                    // weight.
                    SamsungHealthSync.insertWeightData(context, shStore, shWeightData)
                    // The stored time only moves forward, so a batch holding only older groups
                    // keeps the newer value. commit() writes synchronously before the method
                    // returns.
                    if (uploadedMeasurementTime > lastUploadedMeasurementTime) {
                        val editor: SharedPreferences.Editor = sharedPreferences.edit()
                        editor.putLong(
                            context.getString(R.string.last_time_weight_from_w_to_sh),
                            uploadedMeasurementTime
                        )
                        editor.commit()
                    }
                }
            }
        } catch (e: Exception) {
            Utilities.logError(context, "exception json weight: $e")
        }
        return uploadedMeasurementTime
    }

    suspend fun syncWithingsWorkouts(
        context: Context,
        withingsAccountId: String,
        shStore: HealthDataStore?,
        syncActivitySamsungHealth: Boolean,
        syncActivityGoogleFit: Boolean,
        syncActivityFatSecret: Boolean,
        syncActivityIFFM: Boolean,
        syncActivityLLCT: Boolean,
        syncActivityLLCR: Boolean,
        syncActivityLLCW: Boolean,
        syncActivityLLHB: Boolean,
        syncActivityLLEC: Boolean,
        syncActivityLLE: Boolean,
        syncActivityLLSC: Boolean,
        syncActivityLLS: Boolean,
        syncActivityLLSleep: Boolean,
        syncActivityLLWW: Boolean,
        syncActivityLLSS: Boolean,
        syncActivityLLPS: Boolean,
        oAuthToken: String?,
        oAuthTokenSecret: String?,
        userKey: String?,
        apiKey: String?,
        deviceIdentifier: String?,
        fetchStartTime: Long, fetchEndTime: Long,
        forceSync: Boolean,
    ): Long {
        try {
            var youngestMeasurementTime: Long = 0

            val apiAnswer =
                requestWorkouts(
                    context, withingsAccountId, fetchStartTime,
                    fetchEndTime
                )
            // 0 means nothing was synced, either because the request returned nothing or because
            // the response status was not 0. Exceptions give -2 instead, so callers can tell the
            // two apart.
            if (apiAnswer == null || apiAnswer.g("status") != 0) {
                return 0
            }
            // Each enabled target overwrites youngestMeasurementTime, so the result of the last
            // enabled target in this order is returned. With no target enabled it stays 0.
            if (syncActivitySamsungHealth && (shStore != null)) {
                youngestMeasurementTime =
                    syncWorkoutsToSamsungHealth(
                        context,
                        apiAnswer,
                        shStore,
                        fetchStartTime, fetchEndTime,
                        forceSync
                    )
            }
            if (syncActivityGoogleFit) {
                youngestMeasurementTime = syncWorkoutsToGoogleFit(
                    context,
                    apiAnswer,
                    fetchStartTime, fetchEndTime,
                    forceSync
                )
            }
            if (syncActivityFatSecret) {
                youngestMeasurementTime = syncWorkoutsToFatSecret(
                    context, apiAnswer,
                    oAuthToken, oAuthTokenSecret,
                    fetchStartTime, fetchEndTime,
                    forceSync
                )
            }
            // A single call covers all these flags, and the function receives each flag to choose
            // its targets.
            if (syncActivityIFFM or syncActivityLLCT or syncActivityLLCR or syncActivityLLCW
                or syncActivityLLHB or syncActivityLLEC or syncActivityLLSS or syncActivityLLPS
                or syncActivityLLE or syncActivityLLSC or syncActivityLLS
                or syncActivityLLSleep or syncActivityLLWW
            ) {
                youngestMeasurementTime = syncWorkoutsToOtherApps(
                    context, apiAnswer,
                    userKey, apiKey, deviceIdentifier,
                    syncActivityIFFM,
                    syncActivityLLCT, syncActivityLLCR,
                    syncActivityLLCW, syncActivityLLHB,
                    syncActivityLLEC, syncActivityLLE,
                    syncActivityLLSC, syncActivityLLS,
                    syncActivityLLSleep,
                    syncActivityLLWW,
                    syncActivityLLSS, syncActivityLLPS,
                    fetchStartTime, fetchEndTime,
                    forceSync
                )
            }
            return youngestMeasurementTime
        } catch (e: Exception) {
            Utilities.logError(
                context,
                "exception while processing withings workout data: $e"
            )
            return -2
        }
    }

}
