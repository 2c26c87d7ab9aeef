package nl.tornebex.healthsync.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabaseCorruptException
import androidx.preference.PreferenceManager
import app.health.HeartRateData
import app.health.IntervalRecord
import java.time.Instant
import java.time.ZoneId
import json.JsonObject
import nl.tornebex.healthsync.MainActivity
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.data.TemperatureData

object WithingsSync {
    suspend fun runWithingsSync(
        context: Context,
        access_response: JsonObject,
        client_id: String,
        token: String,
        refresh_token: String,
        permission_steps: Boolean,
        permission_cycling_activity: Boolean,
        permission_running_activity: Boolean,
        permission_walking_activity: Boolean,
        permission_weightlifting_activity: Boolean,
        permission_strength_training_activity: Boolean,
        permission_sleep: Boolean,
        permission_weight: Boolean,
        permission_height: Boolean,
        permission_height_read: Boolean,
        permission_heart_rate: Boolean,
        permission_oxygen_saturation: Boolean,
        permission_body_temperature: Boolean,
        latestDate: Long,
        tokenEndTime: Long,
        userMetersConfirmed: Boolean
    ): JsonObject {
        return syncWithingsWorkouts(
            context, access_response, client_id, token, refresh_token,
            permission_steps, permission_cycling_activity, permission_running_activity,
            permission_walking_activity, permission_weightlifting_activity,
            permission_strength_training_activity, permission_sleep,
            permission_weight, permission_height, permission_height_read,
            permission_heart_rate, permission_oxygen_saturation, permission_body_temperature,
            latestDate, tokenEndTime, userMetersConfirmed
        )
    }

    fun hasWithingsConnection(
        context: Context,
        action: String,
        starttime: String
    ): Boolean {
        return registerSubUser(context, action, starttime)
    }

    private fun onDialogDismissed(
        activity: Activity,
        dialog: DialogInterface,
        @Suppress("UNUSED_PARAMETER") which: Int
    ) {
        Utilities.dismissDialog(activity, dialog as AlertDialog)
    }

    /**
     * The dialog is closed and the stored state cleared before the activity is told about the
     * error. The activity must implement SubscribeInterface, or the cast throws.
     */
    private fun onDisconnectWithingsClick(activity: MainActivity, dialog: DialogInterface, @Suppress("UNUSED_PARAMETER") which: Int) {
        Utilities.dismissDialog(activity, dialog as AlertDialog)
        Utilities.clearWithingsState(activity)
        activity.setPendingDialog(null)
        (activity as SubscribeInterface).onError("withings")
    }

    /**
     * Type 4 is read as a height in metres, value times 10^unit, and stored in whole centimetres,
     * truncated. For value 1805 and unit -3 that is 1.805 m, stored as 180. A positive unit is not
     * applied.
     */
    private fun saveWithingsHeight(context: Context, body: JsonObject) {
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()
        try {
            if (body.has("body")) {
                val bodyBody = body.getJsonObject("body")
                if (bodyBody.has("measuregrps")) {
                    val measuregrps = bodyBody.getJsonArray("measuregrps")
                    for (i in 0 until measuregrps.length()) {
                        val measuregrp = measuregrps.get(i)
                        val measures = measuregrp.getJsonArray("measures")
                        for (j in 0 until measures.length()) {
                            val measure = measures.get(j)
                            if (measure.getInt("type") == 4) {
                                val unit = measure.getInt("unit")
                                val valInt = measure.getInt("value")
                                var height_float = valInt.toFloat()
                                // a negative unit scales the value down by that many powers of ten
                                if (unit < 0) {
                                    val unitAbs = unit * -1
                                    for (index in 0 until unitAbs) {
                                        height_float /= 10f
                                    }
                                }
                                var height_cm_float = height_float * 100
                                // Each type 4 measure overwrites the stored height, so the last
                                // one in the response is kept. A later parse error does not undo
                                // heights already committed.
                                editor.putInt(context.getString(R.string.user_height), height_cm_float.toInt())
                                editor.commit()
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Utilities.log(context, "exception while checking Withings height: $e")
        }
    }

    private fun onWithingsLicenseErrorCancel(activity: MainActivity, prefs:SharedPreferences, dialog: DialogInterface, @Suppress("UNUSED_PARAMETER") which: Int) {
        Utilities.log(activity, "set w lic error in cancel sub")
        val editor = prefs.edit()
        // commit writes the flag synchronously, so it is saved before the dialog is closed.
        editor.putBoolean(activity.getString(R.string.withings_license_error), true)
        editor.commit()
        activity.setPendingDialog(null)
        Utilities.dismissDialog(activity, dialog as AlertDialog)

    }

    /**
     * Collects one record per measure group that holds a positive type 71 value, scaled by
     * 10^unit. For value 3675 and unit -2 that is 36.75. Groups without such a value are skipped,
     * and on any parse error the groups read so far are still returned.
     */
    private fun parseBodyTemperatures(context: Context, measurements: JsonObject):MutableList<TemperatureData>  {
        val temperatureData = mutableListOf<TemperatureData>()
        try {
            if (measurements.has("body")) {
                val bodyBody = measurements.getJsonObject("body")
                if (bodyBody.has("measuregrps")) {
                    val measuregrps = bodyBody.getJsonArray("measuregrps")
                    for (i in 0 until measuregrps.length()) {
                        val measuregrp = measuregrps.get(i)
                        // Group dates are epoch seconds; the records use milliseconds.
                        val timestamp = measuregrp.getLong("date")*1000
                        val measures = measuregrp.getJsonArray("measures")
                        var body_temperature_float = 0f
                        // If a group holds several positive type 71 measures, the last one wins.
                        for (j in 0 until measures.length()) {
                            val measure = measures.get(j)
                            val type = measure.getInt("type")
                            val unit = measure.getInt("unit")
                            if((type == 71) && (measure.getInt("value") > 0)){
                                val valInt = measure.getInt("value")
                                body_temperature_float = valInt.toFloat()
                                if (unit < 0) {
                                    val unitAbs = unit * -1
                                    for (index in 0 until unitAbs) {
                                        body_temperature_float /= 10f
                                    }
                                }
                            }
                        }
                        Utilities.log(context, "found withings body temp: $body_temperature_float")
                        if (body_temperature_float > 0f) {
                            val mLocation = TemperatureData.TemperatureLocation.UNKNOWN
                            // Each reading becomes a one-second interval starting at the group
                            // time.
                            temperatureData.add(TemperatureData(timestamp, timestamp+1000, body_temperature_float, false, mLocation,"withings"))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Utilities.log(context, "exception json body temperature: $e")
        }
        return temperatureData
    }

    /**
     * Expects at least six values in this order: code verifier, token, token end time, refresh
     * token, scope, client id. With fewer values the read by index throws.
     */
    private fun saveWithingsConnectionSettings(context:Context, vararg connect_settings:String?)
    {
        val database = Utilities.getDatabaseHelper(context).writableDatabase
        try {
            database.beginTransaction()
            // Existing rows are cleared first so that the insert below leaves one set of settings.
            // If the database reports corruption, the delete is only logged and the insert still
            // runs.
            database.delete("WithingsConnectionSettings", null, null)
            database.setTransactionSuccessful()
            database.endTransaction()
        } catch (e: SQLiteDatabaseCorruptException) {
            Utilities.log(context, "delete withings connection settings failed: $e")
        }
        var token_end_time_int = 0L
        try{
            // A token end time that is not a number is stored as 0.
            token_end_time_int = connect_settings[2]!!.toLong()
        }
        catch(ne: NumberFormatException){
            Utilities.log(context, "token end time number format: ${connect_settings[2]}")
        }
        val values = ContentValues()
        values.put("code_verifier", connect_settings[0])
        values.put("token", connect_settings[1])
        values.put("token_end_time", token_end_time_int)
        values.put("refresh_token", connect_settings[3])
        values.put("scope", connect_settings[4])
        values.put("client_id", connect_settings[5])
        database.beginTransaction()
        database.insert("WithingsConnectionSettings", null, values)
        database.setTransactionSuccessful()
        database.endTransaction()
    }

    /**
     * Heart rates are kept as whole numbers, and only values from 1 to 299 are added.
     */
    private fun parseHeartRates(context:Context, measurements: JsonObject): MutableList<HeartRateData>  {
        val hrData = mutableListOf<HeartRateData>()
        try {
            if (measurements.has("body")) {
                val bodyBody = measurements.getJsonObject("body")
                // Stays null if the timezone is missing or not a valid zone id, so records are
                // then stored without an offset.
                var timezoneId: ZoneId? = null

                try {
                    val timezoneString = bodyBody.getString("timezone")
                    timezoneId = ZoneId.of(timezoneString)
                    Utilities.log(context, "zone id with W hr data: $timezoneId")
                } catch (e: Exception) {
                    Utilities.log(context, "exception with time zone W hr data: $e")
                }
                if (bodyBody.has("measuregrps")) {
                    val measuregrps = bodyBody.getJsonArray("measuregrps")
                    for (i in 0 until measuregrps.length()) {
                        val measuregrp = measuregrps.get(i)
                        val timestamp = measuregrp.getLong("date") * 1000
                        val instant = Instant.ofEpochMilli(timestamp)
                        // The offset is worked out per instant, so groups on either side of a
                        // daylight saving change get different offsets.
                        val zoneOffset = timezoneId?.rules?.getOffset(instant)

                        val measures = measuregrp.getJsonArray("measures")
                        var validHR = 0
                        for (j in 0 until measures.length()) {
                            val measure = measures.get(j)
                            val type = measure.getInt("type")
                            val unit = measure.getInt("unit")
                            if (type == 11) {
                                val valInt = measure.getInt("value")
                                validHR = valInt
                                if (unit < 0) {
                                    val unitAbs = unit * -1
                                    for (index in 0 until unitAbs) {
                                        // Integer division truncates at each step: value 725 with
                                        // unit -1 gives 72, not 72.5.
                                        validHR /= 10
                                    }
                                }
                            }
                        }
                        if (validHR > 0 && validHR < 300)
                            hrData.add(HeartRateData(timestamp, validHR, zoneOffset))
                    }
                }
            }
        } catch (e: Exception) {
            Utilities.log(context, "exception w json hr: $e")
        }
        return hrData
    }

    /**
     * Only positive type 54 values are ever assigned, so the != 0 check keeps just groups that had
     * one. The last such measure in a group wins.
     */
    private fun parseSpo2Measurements(context: Context,measurements: JsonObject):MutableList<IntervalRecord>  {
        val spo2Data = mutableListOf<IntervalRecord>()
        try {
            if (measurements.has("body")) {
                val bodyBody = measurements.getJsonObject("body")
                if (bodyBody.has("measuregrps")) {
                    val measuregrps = bodyBody.getJsonArray("measuregrps")
                    for (i in 0 until measuregrps.length()) {
                        val measuregrp = measuregrps.get(i)
                        val timestamp = measuregrp.getLong("date")*1000
                        val measures = measuregrp.getJsonArray("measures")
                        var spo2Bloodoxygen = 0f
                        for (j in 0 until measures.length()) {
                            val measure = measures.get(j)
                            val type = measure.getInt("type")
                            val unit = measure.getInt("unit")
                            if((type == 54) && (measure.getInt("value") > 0)){
                                val valInt = measure.getInt("value")
                                spo2Bloodoxygen = valInt.toFloat()
                                if (unit < 0) {
                                    val unitAbs = unit * -1
                                    for (index in 0 until unitAbs) {
                                        spo2Bloodoxygen /= 10f
                                    }
                                }
                            }
                        }
                        if (spo2Bloodoxygen != 0f)
                            spo2Data.add(IntervalRecord(timestamp, timestamp + 1000, spo2Bloodoxygen))
                    }
                }
            }
        } catch (e: Exception) {
            Utilities.log(context, "exception json ox: $e")
        }
        return spo2Data
    }

}
