package nl.tornebex.healthsync.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.os.AsyncTask
import androidx.preference.PreferenceManager
import app.health.DistanceRecord2
import com.garmin.fit.Sport
import com.garmin.fit.SubSport
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Calendar
import java.util.Locale
import json.JsonObject
import nl.tornebex.healthsync.R

/**
 * The constructor is private; callers use the shared instance from the companion object.
 */
class OuraDataFetcher private constructor() {

    /**
     * Runs saveConnectionSettings off the calling thread. It expects four strings in the order
     * token, end time, refresh token, client id.
     */
    class SettingsSyncTask(context: Context) :
        AsyncTask<String, Void, Void>() {
        lateinit var mContext: Context

        init {
            mContext = context
        }

        override fun doInBackground(vararg settingsData: String?): Void? {
            instance.saveConnectionSettings(mContext, *settingsData)
            return null
        }
    }

    /**
     * Exchanges an authorization code for tokens through a POST to the sync backend. The tokens
     * are stored in the Oura preferences, the expiry goes to the database, and the connection
     * error flag is updated from the outcome.
     */
    private fun fetchOuraToken(context: Context, authorizationCode: String) {
        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        val settingsEditor = settings.edit()
        val settingsDataEditor = Utilities.getOuraPreferences(context).edit()

        try {
            val verificationURL =
                URL(
                    "https://server3.syncbackend.example/oura-token?code=" + authorizationCode
                )

            val connection = verificationURL.openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.doInput = true
            connection.doOutput = true
            connection.useCaches = false
            connection.requestMethod = "POST"
            connection.setRequestProperty("Authorization", "syncvendor.example")
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

            connection.connect()

            val inputStreamReader = InputStreamReader(connection.inputStream)
            var jsonReader = BufferedReader(inputStreamReader)
            var line = jsonReader.readLine()
            jsonReader.close()
            // Only the first line of the response is parsed. A missing or very short body (10
            // characters or fewer) skips token storage, but the status check below still runs.
            if (line != null && line.length > 10) {
                val settingsData = arrayOfNulls<String>(4)
                settingsData[0] = "no_longer_used"
                val jsonObject = JsonObject(line)
                val accessToken = jsonObject.getString("access_token")
                val refreshToken = jsonObject.getString("refresh_token")
                // expires_in is in seconds; for example 86400 becomes 86,400,000 ms, added to the
                // current time to get the expiry timestamp.
                val duration = (1000 * jsonObject.getLong("expires_in"))
                val expiryDate = Calendar.getInstance().getTimeInMillis() + duration
                settingsData[1] = expiryDate.toString()
                settingsData[2] = "no_longer_used"
                // Slots 0 and 2 hold placeholder text; the real tokens go to the Oura preferences
                // below. Slot 3 is saved as client_id.
                settingsData[3] = fetchUserEmail(context, accessToken!!)
                val syncer = SettingsSyncTask(context)
                // The database write runs on a background thread, so it may finish before or after
                // the preference commit below.
                syncer.execute(*settingsData)
                settingsDataEditor.putString(
                    context.getString(R.string.oura_refresh_token), refreshToken
                )
                settingsDataEditor.putString(
                    context.getString(R.string.oura_token), accessToken
                )
                // The tokens are committed synchronously, while the error flag below uses apply.
                settingsDataEditor.commit()
            }

            val responseCode = connection.responseCode
            val responseMessage = connection.responseMessage
            if (responseCode == HttpURLConnection.HTTP_OK) {
                var logMessage = "token request result is ok: " + responseMessage
                Utilities.logMessage(context, logMessage)
                settingsEditor.putBoolean(
                    context.getString(R.string.oura_connection_error),
                    false
                )
                settingsEditor.apply()
            } else {
                var logMessage = "token request result is wrong"
                Utilities.logMessage(context, logMessage)
                settingsEditor.putBoolean(
                    context.getString(R.string.oura_connection_error), true
                )
                settingsEditor.apply()
            }
        } catch (e: Exception) {
            // Any failure, including a parse error or an error status thrown by inputStream, sets
            // the connection error flag.
            Utilities.logMessage(context, "error with token request: " + e)
            settingsEditor.putBoolean(
                context.getString(R.string.oura_connection_error), true
            )
            settingsEditor.apply()
        }
    }

    // Replaces the stored connection settings and announces the update
    private fun saveConnectionSettings(context: Context, vararg ss: String?) {
        val writableDatabase = Utilities.getDatabaseHelper(context).writableDatabase
        try {
            writableDatabase.beginTransaction()
            // All rows are cleared first, so the table holds at most the one row inserted below.
            // If the delete hits a corrupt database, it is only logged and the insert still runs.
            writableDatabase.delete("OuraConnectionSettings", null, null)
            writableDatabase.setTransactionSuccessful()
            writableDatabase.endTransaction()
        } catch (e: SQLiteDatabaseCorruptException) {
            Utilities.logMessage(context, "delete oura connection settings failed: " + e)
        }
        var tokenEndTime: Long
        try {
            // A non-numeric end time is stored as 0; only a number format error is caught here.
            tokenEndTime = ss[1]!!.toLong()
        } catch (e: NumberFormatException) {
            Utilities.logMessage(context, "O token end time number format: " + ss[1])
            tokenEndTime = 0L
        }
        val values = ContentValues()
        // The array order must be token, end time, refresh token, client id to match these
        // columns.
        values.put("token", ss[0])
        values.put("token_end_time", tokenEndTime)
        values.put("refresh_token", ss[2])
        values.put("client_id", ss[3])
        writableDatabase.beginTransaction()
        writableDatabase.insert("OuraConnectionSettings", null, values)
        writableDatabase.setTransactionSuccessful()
        writableDatabase.endTransaction()
        val intent = Intent()
        intent.action = "nl.tornebex.healthsync.OURACONNECTIONSETTINGSUPDATE"
        // Limiting the broadcast to this package keeps delivery to the app's own receivers.
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }

    // Writes the value for the whole day of the given time, up to 23:59
    private fun storeDayValue(
        context: Context,
        dataType: String?,
        dataName: String?,
        value: Int,
        time: Long,
        endTime: Long,
        flag: Boolean
    ) {
        // Seconds and milliseconds keep the values from time; for example 10:15:30 becomes
        // 23:59:30 on the same day.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        val dayEndTime = calendar.timeInMillis
        val dayStartTime = Utilities.getStartOfDay(time)
        // The same value is passed as both day totals.
        DayTotalWriter.writeDayTotal(context, dataType!!, dataName!!, value, value, 0, dayStartTime, dayEndTime)
    }

    /**
     * Codes '1' to '4' map to named stages; any other character falls back to light.
     */
    private fun mapSleepStageCode(code: Char): String {
        when (code) {
            '1' -> return "deep"
            '2' -> return "light"
            '3' -> return "rem"
            '4' -> return "awake"
        }
        return "light"
    }

    private fun toGarminSport(context: Context, oSport: String): Sport {
        // Matching ignores case. Several labels share one Sport value, and many fall back to
        // GENERIC.
        when (oSport.lowercase()) {
            "archery" -> return Sport.GENERIC
            "badminton" -> return Sport.GENERIC
            "baseball" -> return Sport.GENERIC
            "basketball" -> return Sport.BASKETBALL
            "bowling" -> return Sport.GENERIC
            "boxing" -> return Sport.BOXING
            "climbing" -> return Sport.ROCK_CLIMBING
            "cricket" -> return Sport.GENERIC
            "crosscountryskiing" -> return Sport.CROSS_COUNTRY_SKIING
            "crosstraining" -> return Sport.TRAINING
            "cycling" -> return Sport.CYCLING
            "dance" -> return Sport.GENERIC
            "diving" -> return Sport.GENERIC
            "discsports" -> return Sport.GENERIC
            "downhillskiing", "kiteskiing" -> return Sport.ALPINE_SKIING
            "elliptical" -> return Sport.TRAINING
            "finnishbaseball" -> return Sport.GENERIC
            "fishing" -> return Sport.FISHING
            "floorball" -> return Sport.GENERIC
            "footballamerican" -> return Sport.AMERICAN_FOOTBALL
            "gymnastics" -> return Sport.TRAINING
            "golf" -> return Sport.GOLF
            "handball" -> return Sport.GENERIC
            "hiit" -> return Sport.TRAINING
            "hiking" -> return Sport.HIKING
            "hockey" -> return Sport.GENERIC
            "horsebackriding" -> return Sport.HORSEBACK_RIDING
            "housework" -> return Sport.GENERIC
            "hulahoop" -> return Sport.GENERIC
            "hunting" -> return Sport.HUNTING
            "iceskating" -> return Sport.ICE_SKATING
            "kettlebell" -> return Sport.TRAINING
            "jumpingrope" -> return Sport.TRAINING
            "kitesurfing" -> return Sport.KITESURFING
            "lacrosse" -> return Sport.GENERIC
            "martialarts" -> return Sport.GENERIC
            "mountainbiking" -> return Sport.CYCLING
            "nordicwalking" -> return Sport.WALKING
            "orienteering" -> return Sport.GENERIC
            "rollerskiing" -> return Sport.INLINE_SKATING
            "rollerblading" -> return Sport.INLINE_SKATING
            "rowing" -> return Sport.ROWING
            "rugby" -> return Sport.GENERIC
            "running" -> return Sport.RUNNING
            "sailing" -> return Sport.SAILING
            "skateboarding" -> return Sport.GENERIC
            "snowboarding" -> return Sport.SNOWBOARDING
            "snowshoeing" -> return Sport.SNOWSHOEING
            "soccer" -> return Sport.SOCCER
            "softball" -> return Sport.GENERIC
            "squash" -> return Sport.GENERIC
            "surfing" -> return Sport.SURFING
            "stretching" -> return Sport.GENERIC
            "stairexercise" -> return Sport.TRAINING
            "strengthtraining" -> return Sport.TRAINING
            "swimming" -> return Sport.SWIMMING
            "coreexercise" -> return Sport.TRAINING
            "flexibility" -> return Sport.TRAINING
            "taichi" -> return Sport.GENERIC
            "tennis" -> return Sport.TENNIS
            "tabletennis" -> return Sport.GENERIC
            "trampoline" -> return Sport.GENERIC
            "volleyball" -> return Sport.GENERIC
            "walking" -> return Sport.WALKING
            "waterfitness" -> return Sport.TRAINING
            "windsurfing" -> return Sport.WINDSURFING
            "yardwork" -> return Sport.GENERIC
            "yoga" -> return Sport.TRAINING
            "padel" -> return Sport.GENERIC
            "pilates" -> return Sport.TRAINING
            "racquetball" -> return Sport.GENERIC
            "paddlesports" -> return Sport.PADDLING
            "fitnessclass" -> return Sport.FITNESS_EQUIPMENT
            "pickleball" -> return Sport.GENERIC
            "other" -> return Sport.GENERIC
        }
        // Unlisted labels are logged and treated as GENERIC, so a new workout type never fails the
        // mapping.
        var logMessage = "unknown O workout " + oSport
        Utilities.logMessage(context, logMessage)
        return Sport.GENERIC
    }

    /**
     * Returns null when the label has no specific sub-sport, which is the case for most labels.
     */
    private fun toGarminSubSport(oSubSport: String): SubSport? {
        when (oSubSport.lowercase()) {
            "crosstraining" -> return SubSport.STRENGTH_TRAINING
            "flexibility" -> return SubSport.FLEXIBILITY_TRAINING
            "gymnastics" -> return SubSport.FLEXIBILITY_TRAINING
            "hiit" -> return SubSport.HIIT
            "yoga" -> return SubSport.YOGA
            "pilates" -> return SubSport.PILATES
            "strengthtraining" -> return SubSport.STRENGTH_TRAINING
            "jumpingrope" -> return SubSport.CARDIO_TRAINING
            "kettlebell" -> return SubSport.STRENGTH_TRAINING
            "mountainbiking" -> return SubSport.MOUNTAIN
            "stairexercise" -> return SubSport.STAIR_CLIMBING
            "coreexercise" -> return SubSport.EXERCISE
            "badminton" -> return SubSport.GENERIC
            "elliptical" -> return SubSport.ELLIPTICAL
            "waterfitness" -> return SubSport.CARDIO_TRAINING
        }
        return null
    }

    /**
     * Null or any unrecognized stage becomes light, so callers always get one of the four names.
     */
    private fun normalizeSleepStage(stage: String?): String {
        return when (stage) {
            "deep" -> "deep"
            "light" -> "light"
            "rem" -> "rem"
            "awake" -> "awake"
            else -> "light"
        }
    }

    private fun parseAverageBreath(
        context: Context,
        sleepResponse: JsonObject,
        startTime: Long,
        endTime: Long
    ): MutableList<DistanceRecord2> {
        val average_breaths = mutableListOf<DistanceRecord2>()

        try {
            // A response without data yields an empty list.
            if (sleepResponse.has("data")) {
                val data = sleepResponse.getJsonArray("data")
                val dataCount = data.length()
                for (idx in 0 until dataCount) {
                    val sleepPeriod = data.getJsonObject(idx)
                    val bedTimeStartString: String?
                    var bedTimeStart: Long = 0
                    if (sleepPeriod.has("bedtime_start")) {
                        bedTimeStartString = sleepPeriod.getString("bedtime_start")
                        // A missing bedtime_start leaves 0, which only affects the debug log
                        // below.
                        bedTimeStart = Utilities.parseIsoTime(bedTimeStartString!!)
                    }
                    var bedTimeEnd: Long = 0
                    if (sleepPeriod.has("bedtime_end")) {
                        val bedTimeEndString = sleepPeriod.getString("bedtime_end")
                        bedTimeEnd = Utilities.parseIsoTime(bedTimeEndString!!)
                    }
                    // A period counts only if its bedtime end lies in [startTime, endTime). A
                    // missing bedtime_end stays 0 and fails this check for any positive startTime.
                    if (sleepPeriod.has("average_breath") && bedTimeEnd >= startTime && bedTimeEnd < endTime) {
                        val average_breath = sleepPeriod.getDouble("average_breath")
                        var logText = "found average breath: "
                        logText += average_breath.toString()
                        logText += " at "
                        logText += dateFormat.format(bedTimeEnd)
                        Utilities.logMessage(context, logText)
                        // Zero or negative readings are logged and dropped instead of stored.
                        if (average_breath > 0.0) {
                            // The record is stamped with the bedtime end, not the start.
                            average_breaths.add(DistanceRecord2(bedTimeEnd, average_breath))
                        } else {
                            val bedTimeStartInstant = Instant.ofEpochMilli(bedTimeStart)
                            val bedTimeEndInstant = Instant.ofEpochMilli(bedTimeEnd)
                            Utilities.logDebugMessage(
                                context,
                                "no average breath for sleep period (utc) " + bedTimeStartInstant + " - " + bedTimeEndInstant
                            )
                        }
                    } else {
                        Utilities.logMessage(
                            context,
                            "no average breath found for " + sleepPeriod
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // An exception stops parsing the remaining periods, but any records already collected
            // are still returned.
            Utilities.logMessage(context, "exception oura json average breath sleep: " + e)
        }
        return average_breaths
    }

    private fun fetchAverageBreath(
        context: Context,
        authorizationToken: String,
        startTime: Long,
        endTime: Long
    ): List<DistanceRecord2> {
        // widen the requested period by 12 hours on both sides
        val timeSlack = 1000 * 3600 * 12
        val sleepData = fetchSleepJson(
            context,
            authorizationToken,
            startTime - timeSlack,
            endTime + timeSlack
        )
        var average_breaths = mutableListOf<DistanceRecord2>()
        if (sleepData != null) {
            average_breaths = parseAverageBreath(
                context,
                sleepData,
                startTime,
                endTime
            )
        }
        if (!average_breaths.isEmpty()) {
            val selectedAverageBreaths = mutableListOf<DistanceRecord2>()
            for (record in average_breaths) {
                val timestamp = record.timestamp
                // only keep values that have the correct timestamp
                if (timestamp >= startTime && timestamp <= endTime) {
                    selectedAverageBreaths.add(record)
                }
            }
            // The result is a new list in ascending timestamp order; an empty list is returned
            // unsorted and unfiltered.
            return selectedAverageBreaths.sortedBy { it.timestamp }
        }
        return average_breaths
    }

    private fun fetchSleepData(
        context: Context, 
        authorizationToken: String, 
        endDate: Long
    ): JsonObject? {
        val settings = PreferenceManager.getDefaultSharedPreferences(context)
        val settingsEditor = settings.edit()
        // 24 hours is 86,400,000 ms. The dates are formatted in the device's default time zone, so
        // the query covers the calendar day before endDate through the day of endDate.
        val startDate = endDate - (1000 * 3600 * 24)
        var responseJson: JsonObject? = null

        val dateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        var requestText = ""
        try {
            val verificationURL = URL(
                "https://api.ouraring.com/v2/usercollection/sleep" +
                        "?start_date=" + dateFormatter.format(startDate) +
                        "&end_date=" + dateFormatter.format(endDate)
            )

            val connection = verificationURL.openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.useCaches = false
            connection.requestMethod = "GET"
            connection.setRequestProperty("Authorization", "Bearer " + authorizationToken)
            connection.setRequestProperty(
                "Content-Type", "application/x-www-form-urlencoded"
            )

            val jsonURL = verificationURL.toString()
            requestText = "oura sleep request: " + jsonURL
            Utilities.logMessage(
                context, requestText
            )

            connection.connect()

            val inputStreamReader = InputStreamReader(connection.inputStream)
            val jsonReader = BufferedReader(inputStreamReader)
            // Only the first line of the body is read, so the JSON must arrive on one line.
            val responseText = jsonReader.readLine()
            jsonReader.close()

            val responseCode = connection.responseCode
            val responseMessage = connection.responseMessage
            // A successful response clears the error flag and resets the shared retry counter,
            // which the catch blocks below count up.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                settingsEditor.putBoolean(
                    context.getString(R.string.oura_connection_error), false
                )
                settingsEditor.putInt(
                    context.getString(R.string.oura_connection_retry_count), 0
                )
                settingsEditor.commit()
                val logText = "o sleep response: " + responseText
                Utilities.logDebugMessage(context, logText)
                responseJson = JsonObject(responseText)
            } else {
                var errorText = "oura sleep result error: "
                errorText += responseCode
                errorText += " message: "
                errorText += responseMessage
                Utilities.logMessage(context, errorText)
                // Only 4xx statuses set the error flag; a 5xx status leaves both the flag and the
                // retry counter unchanged.
                if (responseCode >= 400 && responseCode < 500) {
                    settingsEditor.putBoolean(
                        context.getString(R.string.oura_connection_error), true
                    )
                    settingsEditor.commit()
                }
            }
        } catch(e: UnknownHostException) {
            Utilities.logMessage(context, "unknown host error with sleep request: " + e)
            // after more than 20 retries, flag the connection error
            if (settings.getInt(context.getString(R.string.oura_connection_retry_count), 0) > 20) {
                settingsEditor.putBoolean(
                    context.getString(R.string.oura_connection_error), true
                )
                settingsEditor.commit()
            } else {
                val retryCount = settings.getInt(context.getString(R.string.oura_connection_retry_count), 0)
                settingsEditor.putInt(
                    context.getString(R.string.oura_connection_retry_count),
                        retryCount + 1
                )
                settingsEditor.commit()
            }
        } catch(e: SocketTimeoutException) {
            Utilities.logMessage(context, "socket timeout error with oura sleep request: " + e)
            // after more than 20 retries, flag the connection error
            if (settings.getInt(context.getString(R.string.oura_connection_retry_count), 0) > 20) {
                settingsEditor.putBoolean(
                    context.getString(R.string.oura_connection_error), true
                )
                settingsEditor.commit()
            } else {
                val retryCount = settings.getInt(context.getString(R.string.oura_connection_retry_count), 0)
                settingsEditor.putInt(
                    context.getString(R.string.oura_connection_retry_count),
                    retryCount + 1
                )
                settingsEditor.commit()
            }
        } catch (e: Exception) {
            Utilities.logMessage(context, "error with oura sleep request: " + e)
            // after more than 5 retries, flag the connection error
            if (settings.getInt(context.getString(R.string.oura_connection_retry_count), 0) > 5) {
                settingsEditor.putBoolean(
                    context.getString(R.string.oura_connection_error), true
                )
                settingsEditor.commit()
            } else {
                val retryCount = settings.getInt(context.getString(R.string.oura_connection_retry_count), 0)
                settingsEditor.putInt(
                    context.getString(R.string.oura_connection_retry_count),
                    retryCount + 1
                )
                settingsEditor.commit()
            }
        }
        return responseJson
    }

    companion object {
        val instance = OuraDataFetcher()

        /**
         * This format is used only for log text, in English short date and time.
         */
        private val dateFormat =
            DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH
            )

        // Logs exceptions thrown while sending the Oura token message
        fun handleTokenException(
            context: Context,
            thread: Thread,
            ex: Throwable
        ) {
            var logMessage =  "exception while sending Oura token message: " + Utilities.describeException(ex)
            Utilities.logMessage(context, logMessage)
        }

        // Click handler for the alert dialog's button
        fun onAlertButtonClick(
            activity: Activity, dialogInterface: DialogInterface, i: Int
        ) {
            // Only android.app.AlertDialog is accepted; any other DialogInterface fails this cast.
            val alertDialog = dialogInterface as AlertDialog
            Utilities.handleAlertButton(activity, alertDialog)
        }

    }

}
