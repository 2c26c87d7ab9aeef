/*
 * Beyond the flow the class comment gives, this code keeps the Suunto tokens as a single row that
 * is deleted and rewritten on each save. getSuuntoKey hands out the stored token, asking the
 * backend for a new one when less than a minute is left. importWorkouts drains the notification
 * queue in _id order and removes a URL only after all of its sessions were written. An upload
 * opens a Suunto upload, puts the FIT file to the URL it returns and records the upload id with
 * the start time. Failures come back as null, false or 0, and refused tokens set
 * suunto_connection_error.
 */
package nl.tornebex.healthsync.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.preference.PreferenceManager
import app.health.SessionSummary
import app.health.StepRecord
import app.health.HeartRateData
import app.health.IntervalRecord
import app.health.SourcedReading
import app.health.HrvData
import app.health.SleepSession
import app.health.db.SuuntoUploadRegistration
import com.garmin.fit.Sport
import com.garmin.fit.SubSport
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import nl.tornebex.healthsync.HSDatabase
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.SyncWorker
import kotlinx.coroutines.runBlocking
import nl.tornebex.healthsync.data.LiveData
import nl.tornebex.healthsync.data.LocationData
import org.json.JSONObject

/**
 * The Suunto client. The authorization page redirects to SuuntoActivity, whose code the backend
 * exchanges for the tokens (kept in SuuntoConnectionSettings); the backend then relays Suunto's new
 * workout notifications by push message (handleMessage queues them in SuuntoUpdatesToBeProcessed)
 * and the sync pass imports the queued workouts (importWorkouts). Workouts go up through Suunto's
 * upload API.
 */
object SettingsNavigator {
    /**
     * Scope stored with each token row, both on the first exchange and on every refresh.
     */
    private const val SCOPE = "workout"
    private const val API = "https://cloudapi.suunto.com/v2"
    private const val SUBSCRIPTION_KEY = "YOUR_SUUNTO_SUBSCRIPTION_KEY"


    /**
     * Runs importWorkouts off the calling thread, since it does network and database work.
     */
    private class SuuntoImportThread(private val context: Context) : Thread() {
        override fun run() {
            importWorkouts(context)
        }
    }

    private class SuuntoTokenThread(
        private val context: Context,
        private val suuntoCode: String,
        private val suuntoScope: String,
    ) : Thread() {
        /**
         * Stores the connection error flag from the result of fetchSuuntoToken, which has already
         * written the same flag before returning.
         */
        override fun run() {
            val resultSuuntoToken = fetchSuuntoToken(context, suuntoCode, suuntoScope)
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sharedPref.edit()
            if (resultSuuntoToken) {
                editor.putBoolean(context.getString(R.string.suunto_connection_error), false)
                editor.commit()
            } else {
                editor.putBoolean(context.getString(R.string.suunto_connection_error), true)
                editor.commit()
            }
        }
    }

    /**
     * Orders StepRecord items by timestamp, oldest first. Any other type fails the cast.
     */
    class WorkoutDateComparator : Comparator<Any> {

        override fun compare(o1: Any, o2: Any): Int {
            val lastRecordTimestamp = (o1 as StepRecord).timestamp
            val lastRecordTimestamp1 = (o2 as StepRecord).timestamp
            return compareValues(lastRecordTimestamp, lastRecordTimestamp1)
        }
    }

    /**
     * Orders HeartRateData items by timestamp, oldest first. Any other type fails the cast.
     */
    class WorkoutLapComparator : Comparator<Any> {
        override fun compare(o1: Any, o2: Any): Int {
            val lap1Timestamp = (o1 as HeartRateData).timestamp
            val lap2Timestamp = (o2 as HeartRateData).timestamp
            return compareValues(lap1Timestamp, lap2Timestamp)
        }
    }

    /**
     * Orders IntervalRecord items by startTime, oldest first. Any other type fails the cast.
     */
    class WorkoutSetComparator : Comparator<Any> {
        override fun compare(o1: Any, o2: Any): Int {
            val set1Timestamp = (o1 as IntervalRecord).startTime
            val set2Timestamp = (o2 as IntervalRecord).startTime
            return compareValues(set1Timestamp, set2Timestamp)
        }
    }

    /**
     * Orders SourcedReading items by startTime, oldest first. Any other type fails the cast.
     */
    class WorkoutFrameComparator : Comparator<Any> {
        override fun compare(o1: Any, o2: Any): Int {
            val frame1Timestamp = (o1 as SourcedReading).startTime
            val frame2Timestamp = (o2 as SourcedReading).startTime
            return compareValues(frame1Timestamp, frame2Timestamp)
        }

    }


    /**
     * Orders HrvData items by timestamp, oldest first. Any other type fails the cast.
     */
    class WorkoutSampleComparator : Comparator<Any> {

        override fun compare(o1: Any, o2: Any): Int {
            val sample1Timestamp = (o1 as HrvData).timestamp
            val sample2Timestamp = (o2 as HrvData).timestamp
            return compareValues(sample1Timestamp, sample2Timestamp)
        }
    }

    /**
     * Orders SleepSession items by startTime, oldest first. Any other type fails the cast.
     */
    class WorkoutSummaryComparator : Comparator<Any> {
        override fun compare(o1: Any, o2: Any): Int {
            val startTime = (o1 as SleepSession).startTime
            val startTime1 = (o2 as SleepSession).startTime
            return compareValues(startTime, startTime1)
        }
    }


    /**
     * The redirect URI uses the app's own scheme, so the code comes back to the app rather than to
     * a web page.
     */
    fun startAuthorization(activity: Activity) {
        val url = "https://cloudapi-oauth.suunto.com/oauth/authorize?response_type=code&client_id=YOUR_SUUNTO_CLIENT_ID" +
                "&redirect_uri=nl.tornebex.healthsync://suunto"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
        // Without a known browser package the intent stays open to any app that handles the URL.
        Utilities.getBrowserPackage(activity)?.let { intent.setPackage(it) }
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            AlertDialog.Builder(activity, R.style.AlertDialogMaterialStyle)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(activity.getString(R.string.problem_webbrowser_missing_title))
                .setMessage(activity.getString(R.string.problem_webbrowser_missing_explanation))
                .setPositiveButton(activity.getString(R.string.ok_button_text)) { dialog, _ -> Utilities.dismissDialog(activity, dialog) }
                .show()
        }
    }

    /** Exchanges the code on a thread of its own; the screen hears the outcome by its update broadcast. */
    fun handleAuthCode(context: Context, code: String) {
        // Passing the application context keeps the thread from holding on to an activity.
        SuuntoTokenThread(context.applicationContext, code, SCOPE).start()
    }

    /**
     * Exchanges the code with the backend, keeps the tokens and the user, registers this device for
     * Suunto's notifications and tells the screen. False when no token came back.
     */
    private fun fetchSuuntoToken(context: Context, code: String, scope: String): Boolean {
        // Any exception in the exchange, the saving or the user write turns the result into false.
        // updateToken catches its own errors, so a failed push registration still leaves ok true.
        val ok = try {
            val json = Utilities.requestRelayToken(context, "suunto", "YOUR_SUUNTO_AUTH_KEY", code, "Suunto")
            if (json != null) {
                saveTokens(context, json, scope)
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(context.getString(R.string.suunto_user_id), json.optString("user")).commit()
                val pushToken = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(context.getString(R.string.firebase_token), "")
                // E.g. a stored push token of abc is sent as "H MSabc" in the HMS flavour and as
                // abc otherwise; a missing one sends only the prefix or nothing.
                updateToken(context, json.getString("access_token"), (if (BuildFlavor.isHMS) "H MS" else "") + pushToken)
            }
            json != null
        } catch (e: Exception) {
            Utilities.log(context, "error with Suunto token request: $e")
            false
        }
        // The flag is written whatever the outcome, and then the broadcast tells the screen to
        // read it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(context.getString(R.string.suunto_connection_error), !ok).commit()
        context.sendBroadcast(Intent("nl.tornebex.healthsync.SUUNTOCONNECTIONSETTINGSUPDATE").setPackage(context.packageName))
        return ok
    }

    /**
     * Deleting first keeps at most one row, which readTokens relies on when it reads only the
     * first.
     */
    private fun saveTokens(context: Context, json: JSONObject, scope: String) {
        val database = Utilities.getDatabaseHelper(context).writableDatabase
        database.delete("SuuntoConnectionSettings", null, null)
        val values = ContentValues()
        // expires_in is in seconds and defaults to 3600 when missing; e.g. 7200 puts the end time
        // two hours ahead.
        values.put("token_end_time", System.currentTimeMillis() + json.optLong("expires_in", 3600L) * 1000L)
        values.put("token", json.getString("access_token"))
        values.put("refresh_token", json.optString("refresh_token"))
        values.put("scope", scope)
        values.put("client_id", "YOUR_SUUNTO_CLIENT_ID")
        database.insert("SuuntoConnectionSettings", null, values)
    }

    /** The stored access token, refresh token and end time, or null when not connected. */
    private fun readTokens(context: Context): Triple<String, String?, Long>? {
        Utilities.getDatabaseHelper(context).readableDatabase.query("SuuntoConnectionSettings",
            arrayOf("token", "refresh_token", "token_end_time"), null, null, null, null, null).use { cursor ->
            if (!cursor.moveToFirst() || cursor.isNull(0)) return null
            return Triple(cursor.getString(0), cursor.getString(1), cursor.getLong(2))
        }
    }

    fun getToken(context: Context): String? = readTokens(context)?.first

    fun isConnected(context: Context): Boolean = getToken(context) != null

    fun getUserId(context: Context): String? =
        PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.suunto_user_id), null)

    /** Tells the backend where to push this user's Suunto notifications. */
    fun updateToken(context: Context, accessToken: String, pushToken: String) {
        try {
            // The push token travels encoded in the URL, and the Suunto access token goes in its
            // own header.
            val query = Uri.Builder().appendQueryParameter("push_token", pushToken).build().encodedQuery
            val connection = URL("https://backend.example/suunto-register/?$query").openConnection() as HttpURLConnection
            connection.connectTimeout = 4000
            connection.requestMethod = "POST"
            connection.setRequestProperty("Authorization", "YOUR_SUUNTO_AUTH_KEY")
            connection.setRequestProperty("X-Suunto-Token", accessToken)
            // Reading responseCode is what sends the request. The status is only logged and does
            // not change any flag.
            Utilities.log(context, "Suunto push registration: ${connection.responseCode}")
        } catch (e: Exception) {
            Utilities.log(context, "error with Suunto push registration: $e")
        }
    }

    /** The access token for Suunto's API, renewed by the backend when it has run out; null when not connected. */
    fun getSuuntoKey(context: Context): String? {
        val (token, refreshToken, endTime) = readTokens(context) ?: return null
        // The stored token is returned while more than a minute is left, e.g. with an end time 90
        // seconds away. It is also returned when there is no refresh token to renew with, even
        // after it has run out.
        if (System.currentTimeMillis() < endTime - 60000L || refreshToken.isNullOrEmpty()) return token
        try {
            val query = Uri.Builder().appendQueryParameter("refresh_token", refreshToken).build().encodedQuery
            val connection = URL("https://backend.example/suunto-refresh-token/?$query").openConnection() as HttpURLConnection
            connection.connectTimeout = 4000
            connection.requestMethod = "POST"
            connection.setRequestProperty("Authorization", "YOUR_SUUNTO_AUTH_KEY")
            // A refused refresh sets the connection error and returns null, so callers such as
            // importWorkouts stop before doing any work.
            if (connection.responseCode != 200) {
                Utilities.log(context, "Suunto token refresh failed: ${connection.responseCode}")
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(context.getString(R.string.suunto_connection_error), true).commit()
                return null
            }
            val json = JSONObject(connection.inputStream.bufferedReader().readText())
            // The new tokens replace the row, with an end time taken from this response.
            saveTokens(context, json, SCOPE)
            return json.getString("access_token")
        } catch (e: Exception) {
            Utilities.log(context, "error with Suunto token refresh: $e")
            return null
        }
    }

    /**
     * Clears the tokens and the pending queue, so isConnected turns false and queued workouts are
     * dropped. The connection error flag keeps its value.
     */
    fun disconnect(context: Context) {
        val database = Utilities.getDatabaseHelper(context).writableDatabase
        database.delete("SuuntoConnectionSettings", null, null)
        database.delete("SuuntoUpdatesToBeProcessed", null, null)
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .remove(context.getString(R.string.suunto_user_id)).commit()
    }

    /** Queues a notification the backend pushed (type "activity": the url of a new workout) for the next sync. */
    fun handleMessage(context: Context, type: String, url: String) {
        // If the table's constraints reject the row, CONFLICT_IGNORE drops it without an error.
        val values = ContentValues()
        values.put("data_type", type)
        values.put("message", url)
        Utilities.getDatabaseHelper(context).writableDatabase
            .insertWithOnConflict("SuuntoUpdatesToBeProcessed", null, values, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * Fetches each queued workout's FIT file and sends its sessions to the activity destinations;
     * a workout leaves the queue once it has been read.
     */
    fun importWorkouts(context: Context) {
        // Without a usable token the queue stays as it is for a later pass.
        val token = getSuuntoKey(context) ?: return
        val database = Utilities.getDatabaseHelper(context).writableDatabase
        val urls = ArrayList<String>()
        // All queued URLs are read first, in _id order, so the deletions below do not touch an
        // open cursor.
        database.query("SuuntoUpdatesToBeProcessed", arrayOf("message"), "data_type = ?", arrayOf("activity"),
            null, null, "_id").use { cursor -> while (cursor.moveToNext()) urls.add(cursor.getString(0)) }
        for (url in urls) {
            // A failed download keeps the URL queued for the next pass.
            val file = downloadWorkout(context, token, url) ?: continue
            val sessions = FileInputStream(file).use { FitParser(context).parse(context, it, "suunto") }
            for (session in sessions) {
                // A single session reuses the downloaded file. With several sessions, each gets a
                // FIT file written from its own data and named with the current time.
                session.gpxFile = if (sessions.size == 1) file else FitExporter.createFitFromActivity(context, session,
                    "activity-${System.currentTimeMillis()}")
                // runBlocking waits for each write on this thread before the next session starts.
                runBlocking { SyncWorker.writeActivity(context, session, "suunto") }
            }
            // The URL is removed only after every session was written. An exception in parsing or
            // writing leaves the method and keeps the URL queued.
            database.delete("SuuntoUpdatesToBeProcessed", "data_type = ? AND message = ?", arrayOf("activity", url))
        }
    }

    private fun downloadWorkout(context: Context, token: String, url: String): File? {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 20000
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Ocp-Apim-Subscription-Key", SUBSCRIPTION_KEY)
            if (connection.responseCode != 200) {
                Utilities.log(context, "Suunto workout read failed: ${connection.responseCode}")
                return null
            }
            // The body is copied straight into a cache file named with the current time; if no
            // file can be made, null is returned.
            val file = FitExporter.cacheFile(context, "suunto-${System.currentTimeMillis()}") ?: return null
            connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
            return file
        } catch (e: Exception) {
            Utilities.log(context, "error with Suunto workout read: $e")
            return null
        }
    }

    /**
     * Uploads a FIT file through Suunto's upload API: the upload is opened, the file put where it
     * says. Returns the upload's id, or null.
     */
    fun uploadActivityFile(context: Context, authorization: String, file: File): String? {
        try {
            val connection = URL("$API/upload").openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.doOutput = true
            connection.requestMethod = "POST"
            connection.setRequestProperty("Authorization", "Bearer $authorization")
            connection.setRequestProperty("Ocp-Apim-Subscription-Key", SUBSCRIPTION_KEY)
            connection.setRequestProperty("Content-Type", "application/json")
            // The first request only opens the upload, and its JSON answer holds the upload id and
            // the URL where the file must go.
            connection.outputStream.use { it.write(JSONObject().put("notifyUser", false).toString().toByteArray()) }
            if (connection.responseCode !in 200..299) {
                Utilities.log(context, "Suunto upload not opened: ${connection.responseCode}")
                // Only a 401 sets the connection error, while other refusals just return null.
                if (connection.responseCode == 401) PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(context.getString(R.string.suunto_connection_error), true).commit()
                return null
            }
            val upload = JSONObject(connection.inputStream.bufferedReader().readText())
            // The file goes up by PUT to the URL from the answer, with the blob type header but
            // without the Suunto authorisation headers.
            val put = URL(upload.getString("url")).openConnection() as HttpURLConnection
            put.doOutput = true
            put.requestMethod = "PUT"
            put.setRequestProperty("x-ms-blob-type", "BlockBlob")
            put.outputStream.use { out -> FileInputStream(file).use { it.copyTo(out) } }
            Utilities.log(context, "Suunto upload ${upload.getString("id")}: ${put.responseCode}")
            // The id is returned only when the PUT succeeded, even though it is logged either way.
            return if (put.responseCode in 200..299) upload.getString("id") else null
        } catch (e: Exception) {
            Utilities.log(context, "error with Suunto upload: $e")
            return null
        }
    }

    /** Uploads an activity, its FIT file written from the values when none is given; its end time, or 0. */
    fun uploadSuuntoActivity(context: Context, authorization: String, sport: Sport, subSport: SubSport?, deviceName: String,
                             startTime: Long, endTime: Long, triGame: Int, multiSportType: Int, elapsedTime: Long,
                             activeTime: Long, minHeartRate: Int, avgHeartRate: Int, maxHeartRate: Int, fitFile: File?,
                             distance: Float, avgSpeed: Float, maxSpeed: Float, calories: Float, avgCadence: Float,
                             maxCadence: Float, avgPower: Float, maxPower: Float, avgTemperature: Float,
                             liveData: List<LiveData>?, locationData: List<LocationData>?): Long {
        // When no file is given, one is written from the arguments. If that fails, 0 is returned
        // and nothing is uploaded.
        val file = fitFile ?: FitExporter.createActivityFit(context, startTime, endTime, sport, subSport, null, deviceName, triGame,
            multiSportType, elapsedTime, activeTime, minHeartRate, avgHeartRate, maxHeartRate, calories, distance,
            avgSpeed, maxSpeed, avgCadence, maxCadence, avgPower, maxPower, avgTemperature, 0f, liveData, locationData,
            "suunto-$startTime") ?: return 0L
        val uploadId = uploadActivityFile(context, authorization, file) ?: return 0L
        // Records the upload id together with the activity's start time in the app database.
        HSDatabase.getInstance(context).suuntoUploadDao().insert(SuuntoUploadRegistration(uploadId, startTime))
        // The end time serves as the success value, and 0 means the activity was not uploaded.
        return endTime
    }
}
