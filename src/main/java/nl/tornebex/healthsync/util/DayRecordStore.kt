/*
 * Connects the app to Fitbit's Web API with OAuth and PKCE, and writes other sources' records
 * there as Fitbit logs. authorize stores a PKCE verifier and opens the browser. requestAccessToken
 * trades the returned code for tokens kept in encrypted preferences. Every later read or write
 * goes through call and request, which add the bearer token and, on a 401, refresh it once per
 * thread. Writers POST one log per record; to replace data, callers first list the logs of a day
 * or period and delete those that start inside the range, then write again. The resync functions
 * read a period from the Samsung store and return the latest time they handled.
 */
package nl.tornebex.healthsync.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.preference.PreferenceManager
import app.health.BodyComposition
import app.health.NutritionRecord
import app.health.SleepSession
import com.samsung.android.sdk.healthdata.HealthDataStore
import nl.tornebex.healthsync.R
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The Fitbit client: OAuth with PKCE from FitbitActivity, and Fitbit as destination for the sources'
 * weights, body fat, activities, steps, sleep, water and food logs, over the Fitbit Web API. A log is
 * replaced by deleting the logs of its day or period first.
 */
object DayRecordStore {
    /**
     * Base of every Web API call: call prepends it to paths, and the token and revoke requests use
     * it directly.
     */
    private const val API = "https://api.fitbit.com"
    /**
     * Sent both in the authorisation URL and in the token exchange, as OAuth requires the two to
     * be identical; the custom scheme is how the browser hands the code back to the app.
     */
    private const val REDIRECT_URI = "nl.tornebex.healthsync://fitbit"
    /**
     * Space-separated, as OAuth expects; hasRequiredScope splits it on spaces and checks each
     * entry against the granted scope.
     */
    private const val SCOPES = "activity heartrate nutrition profile sleep weight"

    /**
     * Tokens, user id, scope and PKCE verifier live here. Display name, error flag and last
     * nutrition time go to the default shared preferences instead.
     */
    private fun prefs(context: Context) = Utilities.getEncryptedPreferences(context)

    /**
     * A null context gives null rather than throwing; getUserId below behaves the same.
     */
    fun getAccessToken(context: Context?): String? = context?.let { prefs(it).getString(it.getString(R.string.fitbit_token), null) }
    fun getUserId(context: Context?): String? = context?.let { prefs(it).getString(it.getString(R.string.fitbit_user_id), null) }
    /**
     * The store id is the Fitbit user id, and the device uuid is the stored access token.
     */
    fun getRecordStoreId(context: Context): String? = getUserId(context)
    fun getDeviceUuid(context: Context): String? = getAccessToken(context)
    fun getCodeVerifier(context: Context): String? = prefs(context).getString(context.getString(R.string.fitbit_code_verifier), null)

    /** Connected with every scope the sync writes to. */
    fun hasRequiredScope(context: Context): Boolean {
        // With no stored scope there is no connection at all, so the answer is false.
        val scope = prefs(context).getString(context.getString(R.string.fitbit_scope), null) ?: return false
        // Each entry of SCOPES must be among the granted ones; extra grants don't matter. For
        // example, a grant of "weight sleep" lacks activity, so the result is false.
        return getAccessToken(context) != null && SCOPES.split(' ').all { scope.split(' ').contains(it) }
    }

    /** Opens Fitbit's authorisation page with a new PKCE verifier. */
    fun authorize(activity: Activity) {
        // 32 random bytes encode to 43 unpadded base64url characters, the shortest verifier length
        // that PKCE accepts.
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val verifier = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        // Saved before the browser opens so that getCodeVerifier can return it for the token
        // exchange once the redirect comes back.
        prefs(activity).edit().putString(activity.getString(R.string.fitbit_code_verifier), verifier).apply()
        // S256 challenge: the verifier's SHA-256 digest, base64url-encoded without padding; being
        // base64url, it needs no URL encoding.
        val challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        val url = "https://www.fitbit.com/oauth2/authorize?response_type=code&client_id=FITBIT_CLIENT_ID" +
                "&redirect_uri=" + URLEncoder.encode(REDIRECT_URI, "UTF-8") +
                "&scope=" + URLEncoder.encode(SCOPES, "UTF-8") +
                "&code_challenge=$challenge&code_challenge_method=S256"
        // Nothing returns here; the code arrives later through the redirect URI.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** Exchanges the redirect's code for the tokens, then reads the user's name; tells the screen. */
    fun requestAccessToken(activity: Activity, code: String, verifier: String) {
        // The application context keeps the background thread from holding on to the activity.
        val context = activity.applicationContext
        // Network work has to stay off Android's main thread.
        Thread {
            val body = "grant_type=authorization_code&client_id=FITBIT_CLIENT_ID&code=" + URLEncoder.encode(code, "UTF-8") +
                    "&code_verifier=" + URLEncoder.encode(verifier, "UTF-8") + "&redirect_uri=" + URLEncoder.encode(REDIRECT_URI, "UTF-8")
            // No token is passed, so request adds no Authorization header and never tries a
            // refresh.
            val reply = request(context, "POST", "$API/oauth2/token", null, body)
            val settings = PreferenceManager.getDefaultSharedPreferences(context).edit()
            // A null reply covers both a non-2xx status and an exception; both set the connection
            // error flag.
            if (reply != null) {
                val json = JSONObject(reply)
                // commit writes synchronously, so the call below already finds the new token
                // through getAccessToken. optString turns any missing field into an empty string.
                prefs(context).edit()
                    .putString(context.getString(R.string.fitbit_token), json.getString("access_token"))
                    .putString(context.getString(R.string.fitbit_refresh_token), json.optString("refresh_token"))
                    .putString(context.getString(R.string.fitbit_user_id), json.optString("user_id"))
                    .putString(context.getString(R.string.fitbit_scope), json.optString("scope"))
                    .commit()
                // If the profile read fails, the stored name stays as it was, but the connection
                // still counts as working.
                val profile = call(context, "GET", "/1/user/-/profile.json")
                if (profile != null) settings.putString(context.getString(R.string.fitbit_full_name),
                    JSONObject(profile).getJSONObject("user").optString("fullName"))
                settings.putBoolean(context.getString(R.string.fitbit_connection_error), false)
            } else {
                settings.putBoolean(context.getString(R.string.fitbit_connection_error), true)
            }
            // Committed before the broadcast so that receivers reading the preferences see the new
            // state.
            settings.commit()
            // setPackage limits delivery to this app's own receivers.
            context.sendBroadcast(Intent(FITBIT_UPDATE).setPackage(context.packageName))
        }.start()
    }

    /**
     * Action of the broadcast that requestAccessToken sends when the connection state changes.
     */
    const val FITBIT_UPDATE = "nl.tornebex.healthsync.FITBITCONNECTIONSETTINGSUPDATE"

    fun deauthorize(activity: Activity) {
        // Read before the removal below so that the token can still be revoked.
        val token = getAccessToken(activity)
        prefs(activity).edit().remove(activity.getString(R.string.fitbit_token))
            .remove(activity.getString(R.string.fitbit_refresh_token)).remove(activity.getString(R.string.fitbit_user_id))
            .remove(activity.getString(R.string.fitbit_scope)).apply()
        // The display name lives in the default preferences, not the encrypted ones.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove(activity.getString(R.string.fitbit_full_name)).apply()
        // Local removal happens right away; the revoke runs in the background and its result is
        // ignored.
        if (token != null) Thread { request(activity.applicationContext, "POST", "$API/oauth2/revoke", null, "token=$token") }.start()
    }

    // ---- the Web API ----

    private fun request(context: Context, method: String, url: String, token: String?, form: String? = null): String? {
        // Returns the response body, or "{}" for an empty 2xx body, or null for a non-2xx status
        // or any exception.
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = method
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            if (form != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                // Writing the body makes the request a form POST; without a form, no output stream
                // is opened.
                connection.outputStream.use { it.write(form.toByteArray()) }
            }
            // Reading responseCode sends the request and waits for the status.
            val status = connection.responseCode
            // A 401 on a token-bearing request gets one retry with a refreshed token. The
            // thread-local flag stops a second 401 in that retry from refreshing again. The
            // refresh request carries no token, so it never enters this branch.
            if (status == 401 && token != null && retrying.get() != true) {
                val fresh = refreshAccessToken(context)
                if (fresh != null) {
                    retrying.set(true)
                    // finally clears the flag even if the retry throws, so later requests on this
                    // thread can refresh again.
                    try { return request(context, method, url, fresh, form) } finally { retrying.set(false) }
                }
            }
            // Reached when a 401 could not be cured by a refresh; it sets the same error flag that
            // requestAccessToken uses.
            if (status == 401) {
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(context.getString(R.string.fitbit_connection_error), true).apply()
            }
            // For example, a 404 is logged with method, URL and status, and the result is null.
            if (status !in 200..299) {
                Utilities.logMessage(context, "Fitbit $method $url answered $status")
                null
            } else connection.inputStream.bufferedReader().use { it.readText() }.ifEmpty { "{}" }
        } catch (e: Exception) {
            // Network failures, bad URLs and stream errors all end here, are logged and give null.
            Utilities.logMessage(context, "Fitbit $method $url failed: $e")
            null
        }
    }

    /**
     * Per thread, so syncs running on different threads each get their own single retry.
     */
    private val retrying = ThreadLocal<Boolean>()

    /** Exchanges the stored refresh token for new tokens and keeps them; the result is the new access token. */
    private fun refreshAccessToken(context: Context): String? {
        // With no refresh token the result is null, and the original 401 stands.
        val refresh = prefs(context).getString(context.getString(R.string.fitbit_refresh_token), null) ?: return null
        val reply = request(context, "POST", "$API/oauth2/token", null,
            "grant_type=refresh_token&client_id=FITBIT_CLIENT_ID&refresh_token=" + URLEncoder.encode(refresh, "UTF-8")) ?: return null
        val json = JSONObject(reply)
        val access = json.getString("access_token")
        prefs(context).edit().putString(context.getString(R.string.fitbit_token), access)
            .putString(context.getString(R.string.fitbit_refresh_token), json.optString("refresh_token", refresh)).commit()
        return access
    }

    /**
     * The default token is read when the call is made; with no token the result is null and
     * nothing is sent.
     */
    private fun call(context: Context, method: String, path: String, token: String? = getAccessToken(context)): String? =
        if (token == null) null else request(context, method, API + path, token)

    /**
     * A new formatter each time, using the device's default time zone, so the dates and times
     * match the phone's local day.
     */
    private fun day(time: Long) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(time)
    private fun clock(time: Long) = SimpleDateFormat("HH:mm:ss", Locale.US).format(time)
    /**
     * Form-encodes toString(), so 72.5f is sent as 72.5.
     */
    private fun q(value: Any?) = URLEncoder.encode(value.toString(), "UTF-8")

    /** Deletes the logs of one kind whose start lies in [start, end]: each day's list is read for their ids. */
    private fun deleteLogs(context: Context, token: String, list: String, key: String, delete: String, start: Long, end: Long) {
        // Walks day by day from the start day's midnight, listing each day's logs, until dayStart
        // passes end.
        var dayStart = Utilities.startOfDay(start)
        while (dayStart <= end) {
            val reply = call(context, "GET", list.replace("{date}", day(dayStart)), token)
            val logs = reply?.let { JSONObject(it).optJSONArray(key) }
            if (logs != null) for (i in 0 until logs.length()) {
                val log = logs.getJSONObject(i)
                // Logs with a startTime have it cut to 19 characters, dropping fractions and
                // offsets. Other logs join their date and time, falling back to the listed day and
                // midnight.
                val time = if (log.has("startTime")) SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                    .parse(log.getString("startTime").take(19))!!.time
                else SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    .parse(log.optString("date", day(dayStart)) + " " + log.optString("time", "00:00:00"))!!.time
                // Only logs that start inside the inclusive range are deleted, each with its own
                // DELETE.
                if (time in start..end) call(context, "DELETE", delete.replace("{id}", log.getString("logId")), token)
            }
            dayStart = Utilities.endOfDay(dayStart)
        }
    }

    /**
     * False when there is no token; otherwise true only if the POST returned a 2xx.
     */
    fun storeWeight(context: Context, userId: String?, token: String?, kg: Float, time: Long): Boolean =
        token != null && call(context, "POST", "/1/user/-/body/log/weight.json?weight=${q(kg)}&date=${day(time)}&time=${clock(time)}", token) != null

    /**
     * The range covers the whole second up to time, since the logs have second precision; for
     * example, time 12345 gives the range 12000..12345.
     */
    fun deleteWeight(context: Context, userId: String, token: String, time: Long) =
        deleteLogs(context, token, "/1/user/-/body/log/weight/date/{date}.json", "weight", "/1/user/-/body/log/weight/{id}.json", time - time % 1000, time)

    fun storeFat(context: Context, userId: String?, token: String?, fatRatio: Float, time: Long): Boolean =
        token != null && call(context, "POST", "/1/user/-/body/log/fat.json?fat=${q(fatRatio)}&date=${day(time)}&time=${clock(time)}", token) != null

    fun deleteFat(context: Context, userId: String, token: String, time: Long) =
        deleteLogs(context, token, "/1/user/-/body/log/fat/date/{date}.json", "fat", "/1/user/-/body/log/fat/{id}.json", time - time % 1000, time)

    /** Body compositions as weight and, where known, body fat logs. */
    fun saveWeights(context: Context, token: String, userId: String, list: List<BodyComposition>) {
        // Results are ignored, so one failed write does not stop the rest.
        for (weight in list) {
            storeWeight(context, userId, token, weight.weight, weight.timestamp)
            // A body fat of zero or less counts as unknown and is not logged.
            if (weight.bodyFatPerc > 0f) storeFat(context, userId, token, weight.bodyFatPerc, weight.timestamp)
        }
    }

    fun addWater(context: Context, userId: String, token: String, time: Long, milliliters: Float): Boolean =
        call(context, "POST", "/1/user/-/foods/log/water.json?amount=${q(milliliters)}&unit=ml&date=${day(time)}", token) != null

    /**
     * Covers the whole local day; subtracting one millisecond leaves out the instant that endOfDay
     * returns.
     */
    fun deleteWaterForDay(context: Context, userId: String, token: String, time: Long) =
        deleteLogs(context, token, "/1/user/-/foods/log/water/date/{date}.json", "water", "/1/user/-/foods/log/water/{id}.json",
            Utilities.startOfDay(time), Utilities.endOfDay(time) - 1)

    // ---- activities and steps ----

    private fun logActivity(context: Context, token: String?, activity: Any?, start: Long, duration: Long, distance: Number?, steps: Int = 0): Boolean {
        // Without a token, or with a duration of zero or less, nothing is written and the result
        // is false.
        if (token == null || duration <= 0) return false
        // Steps take precedence over distance. Distance is divided by 1000 and sent as kilometres,
        // so 2500 becomes 2.5.
        val amount = if (steps > 0) "&distance=$steps&distanceUnit=steps"
            else if (distance != null && distance.toFloat() > 0f) "&distance=${q(distance.toFloat() / 1000f)}&distanceUnit=Kilometer" else ""
        return call(context, "POST", "/1/user/-/activities.json?activityName=${q(activity)}&manualCalories=0" +
                "&startTime=${clock(start)}&durationMillis=$duration&date=${day(start)}$amount", token) != null
    }

    private fun deleteActivityLogs(context: Context, token: String?, start: Long, end: Long) {
        if (token == null) return
        // Asks for activities after the day before start's day, in ascending order, in a single
        // page of at most 100 entries.
        val reply = call(context, "GET", "/1/user/-/activities/list.json?afterDate=${day(Utilities.startOfDay(start) - 1)}&sort=asc&limit=100&offset=0", token)
        val logs = reply?.let { JSONObject(it).optJSONArray("activities") } ?: return
        for (i in 0 until logs.length()) {
            val log = logs.getJSONObject(i)
            val logStart = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(log.getString("startTime").take(19))!!.time
            // Deletes any activity starting in the range, including the walks that insertSteps
            // writes.
            if (logStart in start..end) call(context, "DELETE", "/1/user/-/activities/${log.getString("logId")}.json", token)
        }
    }

    /**
     * Works like deleteActivityLogs but only removes activities named Walk, which leaves other
     * workouts in place.
     */
    private fun deleteWalkLogs(context: Context, token: String, start: Long, end: Long) {
        val reply = call(context, "GET", "/1/user/-/activities/list.json?afterDate=${day(Utilities.startOfDay(start) - 1)}&sort=asc&limit=100&offset=0", token)
        val logs = reply?.let { JSONObject(it).optJSONArray("activities") } ?: return
        for (i in 0 until logs.length()) {
            val log = logs.getJSONObject(i)
            val logStart = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(log.getString("startTime").take(19))!!.time
            if (logStart in start..end && log.optString("activityName") == "Walk")
                call(context, "DELETE", "/1/user/-/activities/${log.getString("logId")}.json", token)
        }
    }

    /**
     * Both insertActivity overloads use activeTime when it is positive and otherwise the span from
     * start to end; this one sends no distance.
     */
    fun insertActivity(context: Context, token: String, userId: String, start: Long, end: Long, activeTime: Long,
                       laps: Int, avgTemperature: Float?, maxAltitude: Float?, activityType: Any?) =
        logActivity(context, token, activityType, start, if (activeTime > 0) activeTime else end - start, null)

    fun insertActivity(context: Context, userId: String, token: String, start: Long, end: Long, activeTime: Long,
                       laps: Int, fitFile: File?, distance: Number?, activityType: Any?) =
        logActivity(context, token, activityType, start, if (activeTime > 0) activeTime else end - start, distance)

    /**
     * A null context gives false; duration falls back to the span the same way.
     */
    fun writeActivity(context: Context?, userId: String?, token: String?, start: Long, end: Long, duration: Long, steps: Int,
                      fitFile: File?, distance: Number?, activityType: Any?) =
        context != null && logActivity(context, token, activityType, start, if (duration > 0) duration else end - start, distance, steps)

    /**
     * Here duration is in seconds and is multiplied by 1000; for example, 1800 becomes 1,800,000
     * ms.
     */
    fun storeWorkout(context: Context, userId: String?, token: String?, start: Long, end: Long, duration: Number, steps: Int,
                     calories: Number, distance: Float, activityType: Any?) =
        logActivity(context, token, activityType, start, if (duration.toLong() > 0) duration.toLong() * 1000L else end - start, distance, steps)

    /**
     * This function, deleteRange and clearWorkouts all ignore withSteps and delete every activity
     * in the range.
     */
    fun deleteActivities(context: Context, token: String, userId: String, start: Long, end: Long, withSteps: Boolean) =
        deleteActivityLogs(context, token, start, end)

    fun deleteRange(context: Context?, userId: String?, token: String?, start: Long, end: Long, withSteps: Boolean) {
        if (context != null) deleteActivityLogs(context, token, start, end)
    }

    fun clearWorkouts(context: Context, userId: String, token: String, start: Long, end: Long, withSteps: Boolean) =
        deleteActivityLogs(context, token, start, end)

    /** A period's steps, logged as a walk counted in steps; the result is the period's end when written. */
    fun insertSteps(context: Context, userId: String, token: String, steps: Int, total: Int, calories: Int, start: Long, end: Long): Long =
        if (steps > 0 && logActivity(context, token, "Walk", start, end - start, null, steps)) end else 0L

    /** A period's Samsung steps to Fitbit with the stored connection, replacing the walks logged in it. */
    fun resyncStepCounts(context: Context, uuid: String, localDeviceUuid: String, periodSteps: Int, steps: Int, dailySteps: Int,
                         start: Long, end: Long): Long {
        // With no stored token the result is 0 and nothing is deleted.
        val token = getAccessToken(context) ?: return 0L
        // Removing the period's walks first means a rerun does not count the same steps twice.
        deleteWalkLogs(context, token, start, end)
        return insertSteps(context, getUserId(context) ?: "", token, periodSteps, steps, dailySteps, start, end)
    }

    /** The daily totals and weights that other sources hand to Fitbit with the stored connection. */
    object NutritionStore {
        /** A day's steps; with no end given, up to the end of that day. */
        fun addDailySteps(context: Context, userId: String, token: String, steps: Int, total: Int, calories: Int, start: Long, end: Long) =
            insertSteps(context, userId, token, steps, total, calories, start, if (end > 0L) end else Utilities.endOfDay(start))

        fun syncWeightsToFitbit(context: Context, weights: List<BodyComposition>) {
            // Does nothing without a stored token; a missing user id becomes an empty string.
            val token = getAccessToken(context) ?: return
            saveWeights(context, token, getUserId(context) ?: "", weights)
        }
    }

    // ---- sleep ----

    fun insertSleep(context: Context, userId: String, token: String, start: Long, duration: Long): Boolean =
        call(context, "POST", "/1.2/user/-/sleep.json?startTime=${clock(start).take(5)}&duration=$duration&date=${day(start)}", token) != null

    /**
     * Start is rounded down to the minute, because insertSleep sends only HH:mm; a period started
     * at 23:15:42 is then matched from 23:15:00.
     */
    fun deleteSleep(context: Context, userId: String, token: String, start: Long, end: Long) =
        deleteLogs(context, token, "/1.2/user/-/sleep/date/{date}.json", "sleep", "/1.2/user/-/sleep/{id}.json", start - start % 60000, end)

    /** The result is the number of periods written (all of them on a dry run). */
    fun storeSleepRecords(context: Context, userId: String?, token: String?, periods: List<SleepSession>, replace: Boolean,
                          dryRun: Boolean, goal: Any?): Int {
        // A dry run counts every period without any network use; without a token the count is 0.
        if (dryRun || token == null) return if (dryRun) periods.size else 0
        // Counts only the successful inserts; with replace, each period's old sleep logs are
        // deleted before it is written.
        return periods.count { period ->
            if (replace) deleteSleep(context, userId ?: "", token, period.startTime, period.endTime)
            insertSleep(context, userId ?: "", token, period.startTime, period.endTime - period.startTime)
        }
    }

    // ---- nutrition ----

    fun storeNutrition(context: Context, userId: String, token: String, time: Long, mealName: String?, mealType: Int,
                       calories: Float, vararg nutrients: Any?): Boolean =
        call(context, "POST", "/1/user/-/foods/log.json?foodName=${q(mealName ?: "meal")}&mealTypeId=$mealType" +
                "&unitId=304&amount=1&date=${day(time)}&calories=${calories.toInt()}", token) != null

    /** Remembers the latest food log written to this store, so the next sync starts after it. */
    fun updateLastRecordTime(context: Context, userId: String, token: String, time: Long) {
        // Stores the time it is given, in the default preferences.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putLong(context.getString(R.string.fitbit_last_nutrition_time), time).apply()
    }

    /** Clears the day's food logs before its entries are written again. */
    fun saveNutritionDay(context: Context, userId: String?, token: String?, time: Long) {
        // Without a token nothing is deleted.
        if (token == null) return
        deleteLogs(context, token, "/1/user/-/foods/log/date/{date}.json", "foods", "/1/user/-/foods/log/{id}.json",
            Utilities.startOfDay(time), Utilities.endOfDay(time) - 1)
    }

    fun saveNutritionEntries(context: Context, userId: String?, token: String?, records: List<NutritionRecord>) {
        if (token == null) return
        for (record in records) {
            // The food name falls back to the record's id; the amount is the number of servings,
            // and each POST's result is ignored.
            call(context, "POST", "/1/user/-/foods/log.json?foodName=${q(record.mealName ?: record.id)}&mealTypeId=7" +
                    "&unitId=304&amount=${record.servings}&date=${day(record.timestamp)}&calories=${record.calories.toInt()}", token)
        }
    }

    // ---- resync of a period from the Samsung store: its readers send the records to the chosen destinations ----

    class ResyncResult(val lastTime: Long)

    fun resyncExercises(context: Context, uuid: String, localDeviceUuid: String, store: HealthDataStore?, start: Long, end: Long,
                        phoneDeviceIDs: ArrayList<String>, syncAll: Boolean): ResyncResult =
        ResyncResult(SamsungHealthSync.readExercises(context, store, start, end, phoneDeviceIDs, true, 0L, syncAll, false))

    fun resyncWeight(context: Context, uuid: String, localDeviceUuid: String, store: HealthDataStore?, start: Long, end: Long,
                     showLog: Boolean): Long = SamsungHealthSync.readWeight(context, store, start, end, showLog)

    fun resyncSleep(context: Context, uuid: String, localDeviceUuid: String, store: HealthDataStore?, start: Long, end: Long,
                    replace: Boolean): Long {
        /**
         * Reads the period's sleep sessions together with their stages.
         */
        val periods = SamsungHealthSync.readSleepPeriodsWithStages(context, store, start, end)
        /**
         * Passes replace through and always writes for real, never as a dry run.
         */
        storeSleepRecords(context, getUserId(context), getAccessToken(context), periods, replace, false, null)
        /**
         * The latest end among the periods read, or 0 when there are none, whether or not the
         * writes succeeded.
         */
        return periods.maxOfOrNull { it.endTime } ?: 0L
    }
}
