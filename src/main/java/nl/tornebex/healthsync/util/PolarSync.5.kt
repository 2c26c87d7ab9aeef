package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import json.JsonObject
import nl.tornebex.healthsync.R
import runtime.SleepData

/*
 * Polar AccessLink API calls (exercise summary, FIT file, heart rate and step data)
 * and helpers for the stored token, user id and Polar sync settings.
 */
object PolarSync {
    /**
     * This format is only used to print days in log messages.
     */
    private val dateFormat = DateFormat.getDateTimeInstance(
            DateFormat.SHORT, DateFormat.LONG, Locale.ENGLISH
        )


    /**
     * No time zone is set on the format, so the text is read as device local time. Returns null
     * when the text cannot be parsed.
     */
    private fun parseDate(context: Context, dateString: String): Date? {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
            Locale.ENGLISH)
        try {
            // The first 19 characters hold the date and time to the second, so fractional seconds
            // and any zone suffix are dropped. Shorter strings are parsed to the minute from the
            // first 16 characters.
            if (dateString.length >= 19) {
                return dateFormat.parse(dateString.substring(0, 19))
            } else {
                val dateFormat2 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.ENGLISH)
                return dateFormat2.parse(dateString.substring(0, 16))
            }
        } catch (e: ParseException) {
            Utilities.debugLog(context, "error parsing date string Polar: $dateString - $e")
        }
        return null
    }

    private fun fetchExerciseSummary(context: Context, token: String, exerciseId: String, fitUrl: String): JsonObject?
    {
        val resultData: String
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val prefsEdit = prefs.edit()
        var result: JsonObject?

        try {
            val url = URL(fitUrl)
            val con = url.openConnection() as HttpURLConnection

            con.useCaches = false
            con.connectTimeout = 5000
            con.requestMethod = "GET"
            con.setRequestProperty("Authorization", "Bearer $token")
            con.setRequestProperty("Accept", "application/json")
            con.connect()

            // The body is read before the status code is checked, so this request's 429, 204 and
            // other branches run only when the body could be read without an exception.
            val reader = BufferedReader(InputStreamReader(con.inputStream))
            val stringBuilder = StringBuffer()
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                stringBuilder.append(line)
            }
            resultData = stringBuilder.toString()
            reader.close()
            // The status code is read only after the body has been consumed and the reader closed.
            val httpResult = con.responseCode

            val rateLimitReset = con.getHeaderField("RateLimit-Reset")
            val rateLimitUsage = con.getHeaderField("RateLimit-Usage")
            val rateLimitLimit = con.getHeaderField("RateLimit-Limit")
            Utilities.debugLog(context, "P rate limit reset: $rateLimitReset - usage: $rateLimitUsage - limit: $rateLimitLimit")

            val message = con.responseMessage

            // A 200 resets the retry count and clears the error flag, a 204 only clears the flag,
            // a 429 delays the next sync, and any other code sets the flag.
            when (httpResult) {
                200 -> {
                    Utilities.debugLog(context, "exercise summary result is ok: $message")
                    // reset retry count
                    prefsEdit.putInt(context.getString(R.string.polar_connection_retry_count), 0)
                    prefsEdit.commit()
                    Utilities.detailedLog(context, "exercise summary response: $resultData")

                    prefsEdit.putBoolean(context.getString(R.string.polar_connection_error), false)
                    prefsEdit.commit()
                    result =  JsonObject(resultData)
                }
                429 -> {
                    val calendar = Calendar.getInstance()
                    val now = calendar.timeInMillis
                    // allow the next sync 15 minutes from now
                    prefsEdit.putLong(context.getString(R.string.polar_next_allowed_sync_time), now + (15 * 60 * 1000))
                    prefsEdit.commit()
                    result = null
                }
                204 -> {
                    Utilities.debugLog(context, "exercise summary result: no content")
                    prefsEdit.putBoolean(context.getString(R.string.polar_connection_error), false)
                    prefsEdit.commit()
                    result =  null
                }
                else -> {
                    Utilities.debugLog(context, "exercise summary result is wrong")
                    prefsEdit.putBoolean(context.getString(R.string.polar_connection_error), true)
                    prefsEdit.commit()
                    return(null)
                }

            }


        } catch (e: Exception) {
            Utilities.debugLog(context, "exception with exercise summary: $e")

            // The counter climbs to 16 over consecutive exceptions; from then on every further
            // exception sets the connection error flag, and only a 200 response puts the counter
            // back to 0.
            if (prefs.getInt(context.getString(R.string.polar_connection_retry_count), 0) > 15) {
                prefsEdit.putBoolean(context.getString(R.string.polar_connection_error), true)
                prefsEdit.commit()
            } else {
                prefsEdit.putInt(context.getString(R.string.polar_connection_retry_count), prefs.getInt(context.getString(R.string.polar_connection_retry_count), 0) + 1)
                prefsEdit.commit()
            }
            result =  null
        }
        return result
    }


    private fun downloadFitFile(context: Context, token: String, fitUrl: String): File? {
        var result: File?

        try {
            // The temp file is shared by every call, so the old one is deleted first and a failed
            // download cannot hand back stale content. A caller must finish with the returned file
            // before the next download overwrites it.
            deleteTempFitFile(context)
            val url = URL(fitUrl)
            val con = url.openConnection() as HttpURLConnection

            con.useCaches = false
            con.connectTimeout = 5000
            con.requestMethod = "GET"
            con.setRequestProperty("Authorization", "Bearer $token")
            con.setRequestProperty("Content-Type", "application/octet-stream")
            con.connect()

            val responseCode = con.responseCode
            // For status codes of 400 and above the body is read from errorStream, because
            // inputStream throws for those codes.
            if (responseCode >= 400) {
                val `is` = con.errorStream
                val isr = InputStreamReader(`is`)
                val reader = BufferedReader(isr)
                val buffer = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    buffer.append(line)
                }
                reader.close()
                isr.close()
                Utilities.detailedLog(context, "error with reading P fit file " + responseCode + " - " + buffer)
                return null
            }
            val `is` = con.inputStream
            val buffer = ByteArray(4096)
            val tempFile: File = getTempFitFile(context)
            val os = FileOutputStream(tempFile)
            var bytesRead: Int
            while (`is`.read(buffer).also { bytesRead = it } != -1) {
                os.write(buffer, 0, bytesRead)
            }
            os.close()
            `is`.close()

            val message = con.responseMessage
            // A code below 400 other than 200 returns null even though the body was already
            // written to the temp file.
            when (responseCode) {
                200 -> {
                    Utilities.debugLog(context, "P fit file result is ok")
                    result =  tempFile
                }
                else -> {
                    Utilities.debugLog(context, "P fit read result is wrong: $responseCode $message")
                    result =  null
                }
            }


        } catch (e: Exception) {
            Utilities.detailedLog(context, "P fit read exception: ${Utilities.getExceptionDetails(e)}")
            result =  null
        }
        return result
    }

    // fetches the continuous heart rate data of the day of startTime
    private fun fetchHeartRate(context: Context, token: String, startTime: Long): JsonObject? {
        val resultData: String
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val prefsEdit = prefs.edit()
        var result: JsonObject?

        try {
            // api needs date in format "yyyy-MM-dd"
            val formatter: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
            // The formatter uses the device time zone, so the requested date is the local calendar
            // day that contains startTime.
            val date: String = formatter.format(startTime)

            val url =
                URL("https://www.polaraccesslink.com/v3/users/continuous-heart-rate/$date")

            val con = url.openConnection() as HttpURLConnection

            con.useCaches = false
            con.connectTimeout = 5000
            con.requestMethod = "GET"
            con.setRequestProperty("Authorization", "Bearer $token")
            con.setRequestProperty("Accept", "application/json")
            con.connect()
            val httpResult = con.responseCode

            // A 404 means Polar holds no heart rate data for that day, so this returns null and
            // leaves the retry count and the connection error flag unchanged.
            if (httpResult == 404) {
                Utilities.debugLog(
                    context,
                    "P hr request (404): no data for $date"
                )
                return null
            } else if (httpResult >= 400) {
                val er = con.errorStream
                val isr = InputStreamReader(er)
                val reader = BufferedReader(isr)
                val buffer = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    buffer.append(line)
                }
                reader.close()
                isr.close()
                Utilities.debugLog(context, "httpresult error for P hr request: $buffer")
                return null
            }

            // Status codes of 400 and above have already returned, so only codes below 400 other
            // than 200 reach this block, and each returns null.
            if (httpResult != 200) {
                when (httpResult) {
                    429 -> {
                        val calendar = Calendar.getInstance()
                        val now = calendar.timeInMillis
                        // allow the next sync 15 minutes from now
                        prefsEdit.putLong(context.getString(R.string.polar_next_allowed_sync_time), now + (15 * 60 * 1000))
                        prefsEdit.commit()
                    }
                    204 -> {
                        Utilities.debugLog(context, "hr data request result: no content")
                        prefsEdit.putBoolean(context.getString(R.string.polar_connection_error), false)
                        prefsEdit.commit()
                    }
                    else -> {
                        Utilities.debugLog(context, "hr data request result is wrong")
                        prefsEdit.putBoolean(context.getString(R.string.polar_connection_error), true)
                        prefsEdit.commit()
                    }
                }
                return null
            }

            val reader = BufferedReader(InputStreamReader(con.inputStream))
            val stringBuilder = StringBuffer()
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                stringBuilder.append(line)
            }
            resultData = stringBuilder.toString()
            reader.close()

            val rateLimitReset = con.getHeaderField("RateLimit-Reset")
            val rateLimitUsage = con.getHeaderField("RateLimit-Usage")
            val rateLimitLimit = con.getHeaderField("RateLimit-Limit")
            Utilities.debugLog(context, "P rate limit reset: $rateLimitReset - usage: $rateLimitUsage - limit: $rateLimitLimit")

            con.responseMessage

            Utilities.detailedLog(context, "hr data request result is ok: $resultData")
            // reset retry count
            prefsEdit.putInt(context.getString(R.string.polar_connection_retry_count), 0)
            prefsEdit.commit()
            Utilities.detailedLog(context, "hr data response ok")
            prefsEdit.putBoolean(context.getString(R.string.polar_connection_error), false)
            prefsEdit.commit()
            result =  JsonObject(resultData)


        } catch (e: Exception) {
            Utilities.debugLog(context, "exception with hr data: $e")

            if (prefs.getInt(context.getString(R.string.polar_connection_retry_count), 0) > 15) {
                prefsEdit.putBoolean(context.getString(R.string.polar_connection_error), true)
                prefsEdit.commit()
            } else {
                prefsEdit.putInt(context.getString(R.string.polar_connection_retry_count), prefs.getInt(context.getString(R.string.polar_connection_retry_count), 0) + 1)
                prefsEdit.commit()
            }
            result =  null
        }
        return result
    }

    fun fetchStepData(context: Context, startTime: Long, endTime: Long): SleepData {
            // step data for every day separately
            val stepValues = ArrayList<Any>()
            val stepTimes = ArrayList<Any>()
            val zeroStarts = ArrayList<Any>()

            // One request is made per day, from the start of startTime's day up to the end of
            // endTime's day. The results are appended in day order.
            var day = Utilities.getStartOfDay(startTime)
            val lastDay = Utilities.getEndOfDay(endTime)
            while (day < lastDay) {
                val data = fetchStepDataForDay(context, day)
                // Days without step values add nothing to any list. Other days add at most one
                // entry to zeroStarts.
                if (data.first.isEmpty()) {
                    Utilities.debugLog(context, "no Polar step data for day: " + dateFormat.format(day))
                } else {
                    // add data to correct lists
                    stepValues += data.first
                    stepTimes += data.second
                    data.third?.let { zeroStarts.add(it) }
                }
                day = Utilities.getNextDay(day)
            }
            return SleepData(stepValues, stepTimes, zeroStarts)



    }

    fun getToken(context: Context): String {
        val defaultValue = ""
        // The token is read from secure preferences, while the user id comes from the default
        // preferences. Both return an empty string when nothing is stored.
        val sharedPref = Utilities.getSecurePreferences(context)
        return  sharedPref.getString(context.getString(R.string.polar_token), defaultValue)?: defaultValue
    }

    fun getUserId(context: Context): String {
        val defaultValue = ""
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        return  sharedPref.getString(context.getString(R.string.polar_user_id), defaultValue)?: defaultValue
    }

    fun hasPolarSyncEnabled(context: Context): Boolean {

        // check if sync with Polar is enabled for any data type
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)

        val syncStepsEnabled = prefs.getBoolean(context.getString(R.string.sync_steps_phone), false)
        val syncExerciseEnabled = prefs.getBoolean(context.getString(R.string.sync_exercise), false)
        val syncWeightEnabled = prefs.getBoolean(context.getString(R.string.sync_weight), false)
        val syncHeartRateEnabled = prefs.getBoolean(context.getString(R.string.sync_hr), false)
        val syncSleepEnabled = prefs.getBoolean(context.getString(R.string.sync_sleep), false)

        // Returns true when at least one data type is both enabled and has a sync direction that
        // includes polar.
        return (syncStepsEnabled && SyncSettings.hasSyncDirection(context, "steps_sync_direction", "polar") || syncExerciseEnabled && SyncSettings.hasSyncDirection(context, "activities_sync_direction", "polar") ||
                syncWeightEnabled && SyncSettings.hasSyncDirection(context, "weight_sync_direction", "polar") ||
                syncHeartRateEnabled && SyncSettings.hasSyncDirection(context, "heart_rate_sync_direction", "polar") || syncSleepEnabled && SyncSettings.hasSyncDirection(context, "sleep_sync_direction", "polar"))
    }

    fun requestTokenAsync(context: Context, code: String) {
        val contextTaskThread: Thread = ContextTaskThread(context, code)
        // Any exception thrown on the token thread goes to handleUncaughtException instead of the
        // default handler.
        contextTaskThread.setUncaughtExceptionHandler() {
                thread, e -> handleUncaughtException(context, thread, e)
        }
        contextTaskThread.start()
    }

}
