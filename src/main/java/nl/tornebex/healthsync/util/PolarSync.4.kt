package nl.tornebex.healthsync.util

import android.content.Context
import androidx.preference.PreferenceManager
import com.garmin.fit.Sport
import com.garmin.fit.SubSport
import json.JsonObject
import nl.tornebex.healthsync.R
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar

/**
 * All methods share the app's default SharedPreferences, including the retry count, connection
 * error flag and next allowed sync time. The order of writes across calls decides what the next
 * sync sees.
 */
class PolarSync() {

    /**
     * compute the time of day in millis from the time parameter. If the resulting time is smaller than startTime,
     * one day is added, if time is greater than endTime endTime is returned.
     * if time calculation fails for any reason, 0 is returned
     */
    private fun computeTimeOfDayMillis(context: Context, time: String, startTime: Long, calendar: Calendar, endTime: Long): Long {
        // This aliases the caller's calendar rather than copying it, so the caller's Calendar is
        // left set to the returned time. Seconds and milliseconds are kept from whatever the
        // calendar already held.
        val startTimeCalendar = calendar
        try {
            // Input must look like "HH:MM". "9" has no minutes part and throws an index error;
            // "ab:cd" throws a number format error; both reach the catch and return 0.
            val timeParts = time.split(":").toTypedArray()
            val hours = timeParts[0].toInt()
            val minutes = timeParts[1].toInt()
            startTimeCalendar[Calendar.HOUR_OF_DAY] = hours
            startTimeCalendar[Calendar.MINUTE] = minutes
            val timeOfDayMillis: Long = startTimeCalendar.timeInMillis
            // Only one day is added, and the result is not checked against endTime again. Example:
            // with the calendar on day D, "01:15" gives D 01:15; if startTime is D 22:00, the
            // result becomes D+1 01:15.
            if (timeOfDayMillis < startTime) {
                startTimeCalendar.add(Calendar.DAY_OF_YEAR, 1)
            } else if (timeOfDayMillis > endTime) {
                startTimeCalendar.timeInMillis = endTime
            }
            return startTimeCalendar.timeInMillis
        } catch (e: Exception) {
            Utilities.writeLog(context, "error calculate P time: $time start time: $startTime")
        }
        // Zero doubles as the failure value, so a caller cannot tell it apart from a real epoch
        // time of 0.
        return 0
    }

    /**
     * Commits an exercise-free physical information transaction with a PUT request. Returns true
     * for 200, 204 and 429, false for any other status or an exception. As a side effect it
     * updates the shared retry count, error flag and next allowed sync time.
     */
    private fun commitPhysicalInformation(context: Context, accesstoken: String, userID: String, transactionID: Long): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()

        try {
            val url = URL("https://www.polaraccesslink.com/v3/users/$userID/physical-information-transactions/${java.lang.Long.toString(transactionID)}")
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.setUseCaches(false)
            urlConnection.setConnectTimeout(5000)
            urlConnection.setRequestMethod("PUT")
            urlConnection.setRequestProperty("Authorization", "Bearer $accesstoken")
            urlConnection.setRequestProperty("Accept", "application/json")

            // Connect
            urlConnection.connect()

            val br = BufferedReader(InputStreamReader(urlConnection.inputStream))
            val sb = StringBuffer()
            var line: String? = null
            // The lambda is invoked at once, so readLine can be assigned and tested in a single
            // condition. Line breaks are dropped when lines are appended, which does not matter
            // for a JSON body.
            while ({ line = br.readLine(); line }() != null) {
                sb.append(line)
            }
            br.close()

            val responseResult: Int = urlConnection.responseCode
            // getHeaderField returns null for a missing header, so the log shows "null" in that
            // case.
            val rateLimitReset = urlConnection.getHeaderField("RateLimit-Reset")
            val rateLimitUsage = urlConnection.getHeaderField("RateLimit-Usage")
            val rateLimitLimit = urlConnection.getHeaderField("RateLimit-Limit")
            Utilities.writeLog(context, "P rate limit reset: $rateLimitReset - usage: $rateLimitUsage - limit: $rateLimitLimit")
            val resultString: String = urlConnection.responseMessage

            when (responseResult) {
                200 -> {
                    Utilities.writeLog(context, "physical information commit transaction request result is ok: $resultString")
                    editor.putInt(
                        context.getString(R.string.polar_connection_retry_count),
                        0
                    )
                    editor.commit()
                }
                // Unlike 200, this does not reset the retry count.
                204 -> {
                    Utilities.writeLog(context, "physical information commit transaction request result: no content")
                    editor.putBoolean(
                        context.getString(R.string.polar_connection_error),
                        false
                    )
                    editor.commit()
                }
                // After this the code falls through to clear the error flag and return true, so
                // the caller cannot tell a rate limit apart from success by the return value
                // alone.
                429 -> {
                    // rate limited: postpone the next sync by 15 minutes
                    val calendar : Calendar = Calendar.getInstance()
                    // 15 * 60 * 1000 = 900000 ms. This fits in Int arithmetic before it is widened
                    // to Long.
                    val nextAllowedTime: Long = calendar.timeInMillis + (15 * 60 * 1000)
                    editor.putLong(
                        context.getString(R.string.polar_next_allowed_sync_time), nextAllowedTime)
                    editor.commit()
                }
                else -> {
                    Utilities.writeLog(context, "physical information commit transaction request result is wrong")
                    editor.putBoolean(
                        context.getString(R.string.polar_connection_error),
                        true
                    )
                    editor.commit()

                    return false
                }
            }
            // The 200, 204 and 429 branches all fall through to here, so each of them clears the
            // error flag and returns true.
            editor.putBoolean(
                context.getString(R.string.polar_connection_error),
                false
            )
            editor.commit()

            return true

        } catch (e: Exception) {
            Utilities.writeLog(context, "error with physical information commit transaction request: $e")
            // The count goes above 15 only on the 16th consecutive failure (15 is not > 15), so
            // the error flag is set from the 17th failure on. After that the count stays at 16
            // until a 200 resets it.
            if(prefs.getInt(context.getString(R.string.polar_connection_retry_count),0)>15) {
                editor.putBoolean(
                    context.getString(R.string.polar_connection_error),
                    true
                )
                editor.commit()

            } else {
                editor.putInt(
                    context.getString(R.string.polar_connection_retry_count),
                    prefs.getInt(context.getString(R.string.polar_connection_retry_count),0) + 1
                )
                editor.commit()

            }
            return false
        }
    }

    /**
     * Same flow as commitPhysicalInformation, but for exercise transactions. Returns true for 200,
     * 204 and 429, and false otherwise. The retry count and error flag it updates are the same
     * keys that the other Polar requests use.
     */
    private fun commitExerciseTransaction(context: Context, accesstoken: String, userID: String, transactionID: Long): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()

        try {
            val url = URL("https://www.polaraccesslink.com/v3/users/$userID/exercise-transactions/${java.lang.Long.toString(transactionID)}")
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.setUseCaches(false)
            urlConnection.setConnectTimeout(5000)
            urlConnection.setRequestMethod("PUT")
            urlConnection.setRequestProperty("Authorization", "Bearer $accesstoken")
            urlConnection.setRequestProperty("Accept", "application/json")

            // Connect
            urlConnection.connect()

            val br = BufferedReader(InputStreamReader(urlConnection.inputStream))
            val sb = StringBuffer()
            var line: String? = null
            while ({ line = br.readLine(); line }() != null) {
                sb.append(line)
            }
            br.close()

            val responseResult: Int = urlConnection.responseCode
            val rateLimitReset = urlConnection.getHeaderField("RateLimit-Reset")
            val rateLimitUsage = urlConnection.getHeaderField("RateLimit-Usage")
            val rateLimitLimit = urlConnection.getHeaderField("RateLimit-Limit")
            Utilities.writeLog(context, "P rate limit reset: $rateLimitReset - usage: $rateLimitUsage - limit: $rateLimitLimit")
            val resultString: String = urlConnection.responseMessage

            when (responseResult) {
                200 -> {
                    Utilities.writeLog(context, "commit training transaction request result is ok: $resultString")
                    editor.putInt(
                        context.getString(R.string.polar_connection_retry_count),
                        0
                    )
                    editor.commit()
                }
                204 -> {
                    Utilities.writeLog(context, "commit training transaction request result: no content")
                    editor.putBoolean(
                        context.getString(R.string.polar_connection_error),
                        false
                    )
                    editor.commit()
                }
                429 -> {
                    // rate limited: postpone the next sync by 15 minutes
                    val calendar : Calendar = Calendar.getInstance()
                    val nextAllowedTime: Long = calendar.timeInMillis + (15 * 60 * 1000)
                    editor.putLong(
                        context.getString(R.string.polar_next_allowed_sync_time), nextAllowedTime)
                    editor.commit()
                }
                else -> {
                    Utilities.writeLog(context, "commit training transaction request result is wrong")
                    editor.putBoolean(
                        context.getString(R.string.polar_connection_error),
                        true
                    )
                    editor.commit()

                    return false
                }
            }
            editor.putBoolean(
                context.getString(R.string.polar_connection_error),
                false
            )
            editor.commit()

            return true

        } catch (e: Exception) {
            Utilities.writeLog(context, "error with commit training transaction request: $e")
            if(prefs.getInt(context.getString(R.string.polar_connection_retry_count),0)>15) {
                editor.putBoolean(
                    context.getString(R.string.polar_connection_error),
                    true
                )
                editor.commit()

            } else {
                editor.putInt(
                    context.getString(R.string.polar_connection_retry_count),
                    prefs.getInt(context.getString(R.string.polar_connection_retry_count),0) + 1
                )
                editor.commit()

            }
            return false
        }
    }
        
    /**
     * The token is committed to encrypted prefs before the plain copy is removed and the flag is
     * set. If the process stops between the two commits, the token is in both stores and the flag
     * is still false, so running this again copies it over a second time.
     */
    private fun migrateTokenToEncryptedPrefs(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val polarPrefsEditor = prefs.edit()
        val encrptedPrefs = Utilities.getEncryptedPreferences(context)
        val encryptedPrefsEditor = encrptedPrefs.edit()

        // copy the token to encrypted prefs and remove it from not encrypted prefs
        val token = prefs.getString(context.getString(R.string.polar_token),null)
        polarPrefsEditor.remove(
            context.getString(
                R.string.polar_token
            )
        )
        // A null token (none stored) makes putString act as a remove, so no empty entry is
        // written.
        encryptedPrefsEditor.putString(context.getString(R.string.polar_token),token)
        encryptedPrefsEditor.commit()
        polarPrefsEditor.putBoolean(
            context.getString(
                R.string.encrypted_polar
            ),true
        )
        // The token removal and the encrypted_polar flag are written in one commit, so neither can
        // be saved without the other.
        polarPrefsEditor.commit()
    }

    /**
     * Only "STRETCHING" maps to 71; every other string, including an empty one, gives 0.
     */
    private fun toStretchingCode(stretchingString: String): Int{
        var stretchingCode = 0
        when (stretchingString){
            "STRETCHING" -> stretchingCode = 71
        }

        return stretchingCode
    }

    /**
     * Matching is exact and case-sensitive, and the keys are spelled exactly as listed. Several
     * source strings map to the same Sport. Any string not listed returns null, so callers must
     * handle an unmapped sport.
     */
    private fun toFitSport(sportString: String): Sport? {
        return when (sportString) {
            "TRIATHLON_SWIMMING" -> Sport.SWIMMING
            "RUNNING" -> Sport.RUNNING
            "POOL_SWIMMING" -> Sport.SWIMMING
            "DOWNHILL_SKIING" -> Sport.ALPINE_SKIING
            "ROWING" -> Sport.ROWING
            "ICE_SKATING" -> Sport.ICE_SKATING
            "SOCCER" -> Sport.SOCCER
            "TENNIS" -> Sport.TENNIS
            "CROSS_TRAINER" -> Sport.TRAINING
            "ICE_HOCKEY" -> Sport.MULTISPORT
            "WATERSPORTS_WATERSKI" -> Sport.WATER_SKIING
            "DUATHLON" -> Sport.MULTISPORT
            "FITNESS_STEP" -> Sport.FITNESS_EQUIPMENT
            "BOOTCAMP" -> Sport.TRAINING
            "AQUATICS" -> Sport.MULTISPORT
            "STRENGTH_TRAINING" -> Sport.TRAINING
            "SPINNING" -> Sport.CYCLING
            "WATERSPORTS_KAYAKING" -> Sport.KAYAKING
            "FUNCTIONAL_TRAINING" -> Sport.TRAINING
            "SC_SKIING_FREESTYLE" -> Sport.CROSS_COUNTRY_SKIING
            "JOGGING" -> Sport.RUNNING
            "GROUP_EXERCISE" -> Sport.TRAINING
            "TRACK_AND_FIELD_RUNNING" -> Sport.RUNNING
            "NORDIC_WALKING" -> Sport.WALKING
            "TRIATHLON_CYCLING" -> Sport.CYCLING
            "ROAD_RUNNING" -> Sport.RUNNING
            "FREE_MULTISPORT" -> Sport.MULTISPORT
            "INDOOR_CYCLING" -> Sport.CYCLING
            "TRIATHLON_RUNNING" -> Sport.RUNNING
            "STRETCHING" -> Sport.TRAINING
            "CROSS_FIT" -> Sport.TRAINING
            "ORIENTEERING_MTB" -> Sport.CYCLING
            "ORIENTEERING_SKI" -> Sport.CROSS_COUNTRY_SKIING
            "CORE" -> Sport.TRAINING
            "GOLF" -> Sport.GOLF
            "HIIT" -> Sport.HIIT
            "YOGA" -> Sport.TRAINING
            "TREADMILL_RUNNING" -> Sport.RUNNING
            "PILATES" -> Sport.TRAINING
            "WATERSPORTS_SAILING" -> Sport.SAILING
            "CIRCUIT_TRAINING" -> Sport.TRAINING
            "WATERSPORTS_KITESURFING" -> Sport.KITESURFING
            "GYMNASTICK" -> Sport.TRAINING
            "OPEN_WATER_SWIMMING" -> Sport.SWIMMING
            "CROSS-COUNTRY_SKYIING" -> Sport.CROSS_COUNTRY_SKIING
            "BACKCOUNTRY_SKIING" -> Sport.CROSS_COUNTRY_SKIING
            "SWIMMING" -> Sport.SWIMMING
            "MOUNTAIN_BIKING" -> Sport.CYCLING
            "ORIENTEERING" -> Sport.RUNNING
            "TELEMARK_SKIING" -> Sport.ALPINE_SKIING
            "SNOWSHOE_TREKKING" -> Sport.SNOWSHOEING
            "SNOWBOARDING" -> Sport.SNOWBOARDING
            "AEROBICS" -> Sport.TRAINING
            "WATERSPORTS_WAKEBOARDING" -> Sport.WAKEBOARDING
            "WATERSPORTS_WINDSURFING" -> Sport.WINDSURFING
            "BASKETBALL" -> Sport.BASKETBALL
            "TRAIL_RUNNING" -> Sport.RUNNING
            "BIATHLON" -> Sport.TRAINING
            "FITNESS_MARTIAL_ARTS" -> Sport.MIXED_MARTIAL_ARTS
            "XC_SKIING_CLASSIC" -> Sport.ALPINE_SKIING
            "DUATHLON_RUNNING" -> Sport.RUNNING
            "ROAD_BIKING" -> Sport.CYCLING
            "WALKING" -> Sport.WALKING
            "INLINE_SKATING" -> Sport.INLINE_SKATING
            "WATERSPORTS_CANOEING" -> Sport.ROWING
            "CYCLING" -> Sport.CYCLING
            "AMERICAN_FOOTBALL" -> Sport.AMERICAN_FOOTBALL
            "ULTRARUNNING_RUNNING" -> Sport.RUNNING
            "BOXING" -> Sport.BOXING
            "TRIATHLON" -> Sport.MULTISPORT
            "HIKING" -> Sport.HIKING
            else -> null
        }
    }

    /**
     * Returns null for every sport without a more specific subsport, including most entries that
     * toFitSport does map. The two functions are meant to be used together on the same string.
     */
    private fun toFitSubSport(sportString: String): SubSport? {
        return when (sportString) {
            "CROSS_TRAINER" -> SubSport.ELLIPTICAL
            "SPINNING" -> SubSport.SPIN
            "TRACK_AND_FIELD_RUNNING" -> SubSport.TRACK
            "INDOOR_CYCLING" -> SubSport.INDOOR_CYCLING
            "STRETCHING" -> SubSport.FLEXIBILITY_TRAINING
            "ORIENTEERING_MTB" -> SubSport.TRAIL
            "ORIENTEERING_SKI" -> SubSport.TRAIL
            "YOGA" -> SubSport.YOGA
            "TREADMILL_RUNNING" -> SubSport.TREADMILL
            "MOUNTAIN_BIKING" -> SubSport.MOUNTAIN
            "ORIENTEERING" -> SubSport.TRAIL
            "AEROBICS" -> SubSport.CARDIO_TRAINING
            "TRAIL_RUNNING" -> SubSport.TRAIL
            "HIKING" -> SubSport.TRAIL

            else -> null
        }
    }

    /**
     * Stages 2 and 4 both give "deep", and 3 and 5 both give "light". Any other value, including
     * negative ones, falls back to "awake".
     */
    private fun sleepStageName(sleepStage: Int): String {
        when (sleepStage){
            0 -> return "awake"
            1 -> return "rem"
            2 -> return "deep"
            3 -> return "light"
            4 -> return "deep"
            5 -> return "light"
        }
        return "awake"
    }

    /**
     * Creates a physical information transaction with a POST request. The parsed body is returned
     * only on 201. Null covers 204, a rate limit, any other status and exceptions, so callers must
     * read the prefs to tell those cases apart.
     */
    private fun createPhysicalInformationTransaction(context: Context, accesstoken: String, userID: String): JsonObject? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()

        try {
            val url = URL("https://www.polaraccesslink.com/v3/users/$userID/physical-information-transactions")
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.setUseCaches(false)
            // This connect timeout is 3000 ms; the other requests here use 5000 ms.
            urlConnection.setConnectTimeout(3000)
            urlConnection.setRequestMethod("POST")
            urlConnection.setRequestProperty("Authorization", "Bearer $accesstoken")
            urlConnection.setRequestProperty("Accept", "application/json")

            // Connect
            urlConnection.connect()

            val br = BufferedReader(InputStreamReader(urlConnection.inputStream))
            val sb = StringBuffer()
            var line: String? = null
            while ({ line = br.readLine(); line }() != null) {
                sb.append(line)
            }
            val jsonString = sb.toString()
            br.close()

            val responseResult: Int = urlConnection.responseCode
            val rateLimitReset = urlConnection.getHeaderField("RateLimit-Reset")
            val rateLimitUsage = urlConnection.getHeaderField("RateLimit-Usage")
            val rateLimitLimit = urlConnection.getHeaderField("RateLimit-Limit")
            Utilities.writeLog(context, "P rate limit reset: $rateLimitReset - usage: $rateLimitUsage - limit: $rateLimitLimit")
            val resultString: String = urlConnection.responseMessage
            when (responseResult) {
                201 -> {
                    Utilities.writeLog(context, "physical information transaction request result is ok: $resultString")
                    editor.putInt(
                        context.getString(R.string.polar_connection_retry_count),
                        0
                    )
                    editor.putBoolean(
                        context.getString(R.string.polar_connection_error),
                        false
                    )
                    editor.commit()
                }
                204 -> {
                    Utilities.writeLog(context, "physical information transaction request result: no content")
                    editor.putBoolean(
                        context.getString(R.string.polar_connection_error),
                        false
                    )
                    editor.putInt(
                        context.getString(R.string.polar_connection_retry_count),
                        0
                    )
                    editor.commit()
                    // A 204 resets both the retry count and the error flag before returning null,
                    // so "nothing to fetch" is not counted as a failure.
                    return null
                }
                429 -> {
                    // rate limited: postpone the next sync by 15 minutes
                    val calendar : Calendar = Calendar.getInstance()
                    val nextAllowedTime: Long = calendar.timeInMillis + (15 * 60 * 1000)
                    editor.putLong(
                        context.getString(R.string.polar_next_allowed_sync_time), nextAllowedTime)
                    editor.commit()
                    return null
                }
                else -> {
                    Utilities.writeLog(context, "physical information transaction request result is wrong")
                    editor.putBoolean(
                        context.getString(R.string.polar_connection_error),
                        true
                    )
                    editor.commit()
                    return null
                }
            }

            Utilities.writeDebugLog(context, "physical information transaction query response ok")
            editor.putBoolean(
                context.getString(R.string.polar_connection_error),
                false
            )
            editor.commit()
            // A body that fails to parse throws here. It is then handled by the catch, which
            // counts it as a connection retry even though the status was 201.
            return JsonObject(jsonString)

        } catch (e: Exception) {
            Utilities.writeLog(context, "unknown host error with P physical information transaction request: $e")
            if(prefs.getInt(context.getString(R.string.polar_connection_retry_count),0)>15) {
                editor.putBoolean(
                    context.getString(R.string.polar_connection_error),
                    true
                )
                editor.commit()
            } else {
                editor.putInt(
                    context.getString(R.string.polar_connection_retry_count),
                    prefs.getInt(context.getString(R.string.polar_connection_retry_count),0) + 1
                )
                editor.commit()

            }
            return null
        }
    }

    /**
     * Creates an exercise transaction with a POST request. It behaves like
     * createPhysicalInformationTransaction: the parsed body is returned only on 201, and null is
     * returned otherwise.
     */
    private fun createExerciseTransaction(context: Context, accesstoken: String, userID: String): JsonObject? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = prefs.edit()

        try {
            val url = URL("https://www.polaraccesslink.com/v3/users/$userID/exercise-transactions")
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.setUseCaches(false)
            urlConnection.setConnectTimeout(5000)
            urlConnection.setRequestMethod("POST")
            urlConnection.setRequestProperty("Authorization", "Bearer $accesstoken")
            urlConnection.setRequestProperty("Accept", "application/json")

            // Connect
            urlConnection.connect()

            val br = BufferedReader(InputStreamReader(urlConnection.inputStream))
            val sb = StringBuffer()
            var line: String? = null
            while ({ line = br.readLine(); line }() != null) {
                sb.append(line)
            }
            val jsonString = sb.toString()
            br.close()

            val responseResult: Int = urlConnection.responseCode
            val rateLimitReset = urlConnection.getHeaderField("RateLimit-Reset")
            val rateLimitUsage = urlConnection.getHeaderField("RateLimit-Usage")
            val rateLimitLimit = urlConnection.getHeaderField("RateLimit-Limit")
            Utilities.writeLog(context, "P rate limit reset: $rateLimitReset - usage: $rateLimitUsage - limit: $rateLimitLimit")
            val resultString: String = urlConnection.responseMessage
            when (responseResult) {
                201 -> {
                    Utilities.writeLog(context, "training transaction request result is ok: $resultString")
                    editor.putInt(
                        context.getString(R.string.polar_connection_retry_count),
                        0
                    )
                    editor.putBoolean(
                        context.getString(R.string.polar_connection_error),
                        false
                    )
                    editor.commit()
                }
                204 -> {
                    Utilities.writeLog(context, "training transaction request result: no content")
                    editor.putBoolean(
                        context.getString(R.string.polar_connection_error),
                        false
                    )
                    editor.putInt(
                        context.getString(R.string.polar_connection_retry_count),
                        0
                    )
                    editor.commit()
                    return null
                }
                429 -> {
                    // rate limited: postpone the next sync by 15 minutes
                    val calendar : Calendar = Calendar.getInstance()
                    val nextAllowedTime: Long = calendar.timeInMillis + (15 * 60 * 1000)
                    editor.putLong(
                        context.getString(R.string.polar_next_allowed_sync_time), nextAllowedTime)
                    editor.commit()
                    return null
                }
                else -> {
                    Utilities.writeLog(context, "training transaction request result is wrong")
                    editor.putBoolean(
                        context.getString(R.string.polar_connection_error),
                        true
                    )
                    editor.commit()
                    return null
                }
            }

            Utilities.writeDebugLog(context, "training transaction query response ok")
            editor.putBoolean(
                context.getString(R.string.polar_connection_error),
                false
            )
            editor.commit()
            // A parse failure here falls into the catch and increments the retry count.
            return JsonObject(jsonString)

        } catch (e: Exception) {
            Utilities.writeLog(context, "error with training transaction request: $e")
            if(prefs.getInt(context.getString(R.string.polar_connection_retry_count),0)>15) {
                editor.putBoolean(
                    context.getString(R.string.polar_connection_error),
                    true
                )
                editor.commit()
            } else {
                editor.putInt(
                    context.getString(R.string.polar_connection_retry_count),
                    prefs.getInt(context.getString(R.string.polar_connection_retry_count),0) + 1
                )
                editor.commit()

            }
            return null
        }
    }
}
