/*
 * Connects the app to Strava, keeps its tokens, uploads and activity updates, and registers the
 * user with a backend for push-driven updates. The sign-in runs openStrava, then
 * requestAccessToken with the redirect's code. requestToken stores the tokens as the single row of
 * the StravaConnectionSettings table; getAccessToken reads and refreshes that row, and deauthorize
 * empties it. Accepted uploads are recorded in StravaUploads, each with a queued
 * StravaUploadWorker. Incoming activities take two steps: retrieveActivities stores ids through
 * the Room DAO, and syncActivities later fetches each one and passes it to
 * SyncWorker.writeActivity. Network calls block the calling thread.
 */
package nl.tornebex.healthsync.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.preference.PreferenceManager
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.health.SessionSummary
import app.health.db.StravaUpdate
import com.garmin.fit.Sport
import com.garmin.fit.SubSport
import kotlinx.coroutines.runBlocking
import nl.tornebex.healthsync.HSDatabase
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.StravaUploadWorker
import nl.tornebex.healthsync.SyncWorker
import nl.tornebex.healthsync.data.LiveData
import nl.tornebex.healthsync.data.LocationData
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.time.OffsetDateTime

object AppLinkHelper {

    /** Forgets the Ride with GPS connection that came in by app link: its token, user id and app-link flag. */
    fun clearAppLink(context: Context) {
        // The token lives in the separate ride preferences, while the user id and flag live in the
        // default ones. commit writes each of them synchronously.
        Utilities.getRidePreferences(context).edit().remove(context.getString(R.string.ride_token)).commit()
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .remove(context.getString(R.string.ride_user_id))
            .putBoolean(context.getString(R.string.direct_ride_app_link_received), false).commit()
    }

    private fun registerSubscriptions(context: Context) {
    }

    class SubscriptionThread(context_: Context) : Thread() {
        private val context = context_
        override fun run() {
            registerSubscriptions(context)
        }
    }

    /**
     * Sends the Strava user id and the stored messaging token to the subscription backend. The
     * strava_athlete_registered_for_subscription preference becomes true only for HTTP 201, and
     * false for any other status or an exception. With no token nothing is sent and the flag keeps
     * its old value. The body has no suspension points, so runBlocking makes the whole call run
     * synchronously on the caller's thread.
     */
    fun registerGmsSubscription(context: Context, userId: String) {
        runBlocking<Unit> {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            val connection: HttpURLConnection
            val fcm_token = preferences.getString(context.getString(R.string.firebase_token), null)
            if (fcm_token.isNullOrBlank()) {
                Utilities.logDebug(
                        context,
                        "error with Strava athlete registration for subscription, no fcm token"
                )
            } else {
                try {
                    val url = URL(
                            "https://backend.example/strava-subscription-user-gms/?userID=${userId}&messagingToken=${fcm_token}"
                    )
                    connection = url.openConnection() as HttpURLConnection
                    connection.run {
                        doInput = true  // result is required
                        doOutput = false
                        useCaches = false
                        // A connection slower than 4000 ms throws into the catch below, which
                        // stores false.
                        connectTimeout = 4000
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "text/plain")
                        setRequestProperty("Authorization", "YOUR_SUBSCRIPTION_AUTH_KEY")
                    }
                    connection.connect()
                    val responseCode: Int = connection.responseCode
                    if (responseCode == HttpURLConnection.HTTP_CREATED) {
                        // read and discard the result
                        val input = connection.inputStream
                        val isr = InputStreamReader(input)
                        val reader = BufferedReader(isr)
                        while (reader.readLine() != null) {
                        }
                        reader.close()
                        isr.close()
                        Utilities.logDebug(
                                context, "httpresult is ok for Strava subscription registration"
                        )
                        editor.putBoolean(
                            context.getString(R.string.strava_athlete_registered_for_subscription),
                            true
                        )
                    } else {
                        // 404 and every other non-201 status both store false; only the log text
                        // differs.
                        if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            Utilities.logDebug(
                                    context,
                                    "httpresult Strava subscription registration says no: $responseCode")
                            editor.putBoolean(
                                context.getString(R.string.strava_athlete_registered_for_subscription),
                                false
                            )
                        } else {
                            Utilities.logDebug(
                                    context,
                                    "httpresult Strava subscription registration not ok: $responseCode"
                            )
                            editor.putBoolean(
                                context.getString(R.string.strava_athlete_registered_for_subscription),
                                false
                            )
                        }
                    }
                } catch (e: Exception) {
                    Utilities.logDebug(
                            context, "get Strava subscription registration failed: $e"
                    )
                    editor.putBoolean(
                        context.getString(R.string.strava_athlete_registered_for_subscription),
                        false
                    )
                }
            }
            // A single commit writes whichever flag was put above; on the no-token path the editor
            // holds no change.
            editor.commit()
        }
    }

    /**
     * Sends the same request and handles the flag the same way as registerGmsSubscription, but
     * uses the hms endpoint and puts the fixed prefix shown before the token in the messagingToken
     * parameter.
     */
    fun registerHmsSubscription(context: Context, userId: String) {
        runBlocking<Unit> {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = preferences.edit()
            val connection: HttpURLConnection
            val fcm_token = preferences.getString(context.getString(R.string.firebase_token), null)
            if (fcm_token.isNullOrBlank()) {
                Utilities.logDebug(
                        context,
                        "error with Strava athlete registration for subscription, no hms token"
                )
            } else {
                try {
                    val url = URL(
                            "https://backend.example/strava-subscription-user-hms/?userID=${userId}&messagingToken=H%20MS${fcm_token}"
                    )
                    connection = url.openConnection() as HttpURLConnection
                    connection.run {
                        doInput = true  // result is required
                        doOutput = false
                        useCaches = false
                        connectTimeout = 4000
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "text/plain")
                        setRequestProperty("Authorization", "YOUR_SUBSCRIPTION_AUTH_KEY")
                    }
                    connection.connect()
                    val responseCode: Int = connection.responseCode
                    if (responseCode == HttpURLConnection.HTTP_CREATED) {
                        // read and discard the result
                        val input = connection.inputStream
                        val isr = InputStreamReader(input)
                        val reader = BufferedReader(isr)
                        while (reader.readLine() != null) {
                        }
                        reader.close()
                        isr.close()
                        Utilities.logDebug(
                                context, "httpresult is ok for Strava subscription registration"
                        )
                        editor.putBoolean(
                            context.getString(R.string.strava_athlete_registered_for_subscription),
                            true
                        )
                    } else {
                        if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            Utilities.logDebug(
                                    context,
                                    "httpresult Strava subscription registration says no: $responseCode")
                            editor.putBoolean(
                                context.getString(R.string.strava_athlete_registered_for_subscription),
                                false
                            )
                        } else {
                            Utilities.logDebug(
                                    context,
                                    "httpresult Strava subscription registration not ok: $responseCode"
                            )
                            editor.putBoolean(
                                context.getString(R.string.strava_athlete_registered_for_subscription),
                                false
                            )
                        }
                    }
                } catch (e: Exception) {
                    Utilities.logDebug(
                            context, "get Strava subscription registration failed: $e"
                    )
                    editor.putBoolean(
                        context.getString(R.string.strava_athlete_registered_for_subscription),
                        false
                    )
                }
            }
            editor.commit()
        }
    }

    /**
     * Picks the endpoint by build flavor: the hms variant when BuildFlavor.isHMS is set, otherwise
     * the gms one.
     */
    private fun registerUserSubscription(context: Context, userId: String) {
        if (BuildFlavor.isHMS) {
            registerHmsSubscription(context, userId)
        } else {
            registerGmsSubscription(context, userId)
        }
    }

    /**
     * Runs the blocking registration off the caller's thread. requestAccessToken starts one after
     * a good token exchange, passing the stored Strava user id.
     */
    class UserSubscriptionThread(context_: Context, user: String) : Thread() {
        private val context = context_
        private val userId = user
        override fun run() {
            registerUserSubscription(context, userId)
        }
    }

    //// Strava API: connection, uploads and their status ////

    private const val STRAVA_CONNECTION_SETTINGS = "StravaConnectionSettings"
    /**
     * Table names for the SQLite helper. The connection settings table holds one row of tokens,
     * because requestToken deletes before it inserts; the uploads table holds one row per pending
     * upload.
     */
    private const val STRAVA_UPLOADS = "StravaUploads"

    /** Opens Strava's authorization page; Strava redirects to strava://nl.tornebex.healthsync with the code. */
    fun openStrava(activity: Activity) {
        val url = "https://www.strava.com/oauth/mobile/authorize?client_id=YOUR_STRAVA_CLIENT_ID" +
                "&redirect_uri=strava://nl.tornebex.healthsync&response_type=code&approval_prompt=auto" +
                "&scope=activity:write,activity:read_all,profile:write"
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // NO_HISTORY keeps the browser page out of the back stack once the user leaves it, and
            // NEW_TASK starts it as a task of its own.
            intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            Utilities.writeLog(activity, "no browser for the Strava authorization: $ex")
        }
    }

    /** Exchanges the redirect's code for tokens on a thread of its own, then tells the Strava screen. */
    fun requestAccessToken(context: Context, code: String) {
        val thread = object : Thread() {
            override fun run() {
                val ok = requestToken(context, "https://backend.example/strava-token/", "code", code)
                // The error flag is the inverse of the result. The broadcast below is sent in both
                // cases.
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(context.getString(R.string.strava_connection_error), !ok).commit()
                if (ok) {
                    // The user id comes from the athlete object that requestToken just saved. If
                    // the response had none, the previously stored id is used, or the empty string
                    // when none is stored.
                    UserSubscriptionThread(context, PreferenceManager.getDefaultSharedPreferences(context)
                        .getString(context.getString(R.string.strava_user_id), "")!!).start()
                }
                val intent = Intent("nl.tornebex.healthsync.STRAVACONNECTIONSETTINGSUPDATE")
                // setPackage limits the broadcast to this app's own receivers.
                intent.setPackage(context.packageName)
                context.sendBroadcast(intent)
            }
        }
        // An exception in the thread is logged by this handler instead of going to the default
        // handler.
        thread.setUncaughtExceptionHandler { _, ex -> Utilities.writeLog(context, "exception with the Strava token request: $ex") }
        thread.start()
    }

    /** A new access token for the stored refresh token. */
    fun refreshToken(context: Context): Boolean {
        // Without a stored refresh token, meaning Strava is not connected, this returns false at
        // once.
        val refreshToken = readConnectionSetting(context, "refresh_token") ?: return false
        return requestToken(context, "https://backend.example/strava-refresh-token/", "refresh_token", refreshToken)
    }

    /**
     * Posts one query parameter, the code or the refresh token, to the relay. On HTTP 200 it
     * replaces the stored settings row with the new access token, its end time and the refresh
     * token. It returns false for any other status, a malformed body or an exception; an error
     * before the write leaves the stored row as it was.
     */
    private fun requestToken(context: Context, relayUrl: String, name: String, value: String): Boolean {
        try {
            // Uri.Builder percent-encodes the value, so a code or token with reserved characters
            // arrives intact in the query.
            val query = Uri.Builder().appendQueryParameter(name, value).build().encodedQuery
            val connection = URL("$relayUrl?$query").openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.requestMethod = "POST"
            connection.setRequestProperty("Authorization", "YOUR_SUBSCRIPTION_AUTH_KEY")
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            val responseCode = connection.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Utilities.writeLog(context, "Strava token request not ok: $responseCode")
                return false
            }
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            val values = ContentValues()
            values.put("token", json.getString("access_token"))
            // expires_at is read as seconds and stored as milliseconds, so getAccessToken can
            // compare it with System.currentTimeMillis. Example: 1000 s is stored as 1000000.
            values.put("token_end_time", json.getLong("expires_at") * 1000L)
            values.put("refresh_token", json.getString("refresh_token"))
            values.put("client_id", "YOUR_STRAVA_CLIENT_ID")
            val db = Utilities.getDatabaseHelper(context).writableDatabase
            // The delete and the insert share one transaction. An exception before
            // setTransactionSuccessful rolls back the delete, and the old row stays.
            db.beginTransaction()
            try {
                db.delete(STRAVA_CONNECTION_SETTINGS, null, null)
                db.insert(STRAVA_CONNECTION_SETTINGS, null, values)
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // The athlete object is optional. When it is present, its id becomes the Strava user
            // id used for the subscription registration.
            val athlete = json.optJSONObject("athlete")
            if (athlete != null) {
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(context.getString(R.string.strava_user_id), athlete.getString("id")).commit()
            }
            return true
        } catch (e: Exception) {
            Utilities.writeLog(context, "error with Strava token request: $e")
            return false
        }
    }

    /**
     * Reads one column of the first settings row as text, or null when the table is empty. The
     * numeric token_end_time comes back in its string form, which is why getAccessToken applies
     * toLongOrNull.
     */
    private fun readConnectionSetting(context: Context, column: String): String? {
        val cursor = Utilities.getDatabaseHelper(context).readableDatabase
            .query(STRAVA_CONNECTION_SETTINGS, arrayOf(column), null, null, null, null, null)
        cursor.use {
            return if (it.moveToFirst()) it.getString(0) else null
        }
    }

    /** The stored access token, refreshed first when it has run out; null when Strava is not connected. */
    fun getAccessToken(context: Context): String? {
        val endTime = readConnectionSetting(context, "token_end_time")?.toLongOrNull() ?: return null
        // Refreshes when the token ends within the next 60 s. Example: an end time of now + 30000
        // ms is below now + 60000, so refreshToken runs. If the refresh fails, null is returned;
        // otherwise the new token is read below.
        if (endTime < System.currentTimeMillis() + 60000L && !refreshToken(context)) {
            return null
        }
        return readConnectionSetting(context, "token")
    }

    /** Revokes the app's access at Strava and forgets the tokens, on a thread of its own. */
    fun deauthorize(context: Context) {
        val thread = object : Thread() {
            override fun run() {
                // Revocation needs the current token; without one, only the local delete runs.
                val token = readConnectionSetting(context, "token")
                if (token != null) {
                    try {
                        val connection = URL("https://www.strava.com/oauth/deauthorize").openConnection() as HttpURLConnection
                        connection.requestMethod = "POST"
                        connection.setRequestProperty("Authorization", "Bearer $token")
                        // Reading responseCode sends the request. The code is only logged, and the
                        // local tokens are deleted whatever the outcome.
                        Utilities.writeLog(context, "Strava deauthorization: ${connection.responseCode}")
                    } catch (e: Exception) {
                        Utilities.writeLog(context, "error with Strava deauthorization: $e")
                    }
                }
                Utilities.getDatabaseHelper(context).writableDatabase.delete(STRAVA_CONNECTION_SETTINGS, null, null)
            }
        }
        thread.start()
    }

    /**
     * Uploads an activity file (FIT, GPX or TCX by its name) to Strava. Returns the upload id, "429" when Strava
     * limits the rate, or null on any other failure. Without a location the activity is marked as indoor (trainer).
     */
    fun uploadFitFile(context: Context, token: String, file: File?, sport: Sport, subSport: SubSport?, name: String,
                      description: String?, externalId: String?, startTime: Long, hasLocation: Boolean,
                      withName: Boolean): String? {
        if (file == null) return null
        try {
            val multipart = MultipartUploader("https://www.strava.com/api/v3/uploads", "UTF-8", token)
            multipart.addFilePart("file", file)
            // The data type comes from the file extension, lowercased; a file without an extension
            // is sent as fit.
            multipart.addFormField("data_type", file.extension.lowercase().ifEmpty { "fit" })
            if (withName) {
                // An empty name falls back to the FIT profile name for the sport and sub-sport.
                multipart.addFormField("name", name.ifEmpty { FitExporter.getFitProfileName(sport, subSport) })
            }
            if (description != null) multipart.addFormField("description", description)
            // Without an external id, one is built from the start time, so two uploads of the same
            // start time share the same external id.
            multipart.addFormField("external_id", externalId ?: "healthsync-$startTime")
            if (!hasLocation) multipart.addFormField("trainer", "1")
            val (status, response) = multipart.finish()
            Utilities.writeLog(context, "Strava upload result: $status")
            // uploadActivity maps this marker and null alike to 0.
            if (status == 429) return "429"
            if (status != HttpURLConnection.HTTP_CREATED) return null
            // id_str is the id in string form; uploadActivity parses it to a Long.
            return JSONObject(response).getString("id_str")
        } catch (e: Exception) {
            Utilities.writeLog(context, "error with Strava upload: $e")
            return null
        }
    }

    /**
     * Uploads an activity made from its summary values (and live and location data when given) as a FIT file,
     * or the given FIT file; the upload is then checked by StravaUploadWorker. Returns the upload id, 0 on failure.
     */
    fun uploadActivity(context: Context, token: String, sport: Sport, subSport: SubSport?, name: String,
                       description: String?, externalId: String?, deviceName: String?, withName: Boolean,
                       startTime: Long, endTime: Long, triGame: Int, multiSportType: Int, activeTime: Long,
                       minHeartRate: Int, avgHeartRate: Int, maxHeartRate: Int, fitFile: File?, distance: Float,
                       avgSpeed: Float, maxSpeed: Float, calories: Float, avgCadence: Float, avgPower: Float,
                       liveData: List<LiveData>?, locationData: List<LocationData>?): Long {
        // A given FIT file is uploaded as it is. Otherwise one is built from the summary, with
        // elapsed time endTime - startTime and zeros for the values this method takes no input
        // for.
        val file = fitFile ?: FitExporter.createActivityFit(context, startTime, endTime, sport, subSport, externalId,
            deviceName, triGame, multiSportType, endTime - startTime, activeTime, minHeartRate, avgHeartRate,
            maxHeartRate, calories, distance, avgSpeed, maxSpeed, avgCadence, 0f, avgPower, 0f, 0f, 0f, liveData,
            locationData, "strava-$startTime")
        val uploadId = uploadFitFile(context, token, file, sport, subSport, name, description, externalId, startTime,
            !locationData.isNullOrEmpty(), withName)
        if (uploadId == null || uploadId == "429") return 0L
        // Records the pending upload as (upload id, start time, upload time now), the index order
        // that addPendingUpload reads.
        addPendingUpload(context, arrayOf(uploadId, startTime.toString(), System.currentTimeMillis().toString()))
        return uploadId.toLong()
    }

    /** Uploads an activity without its GPS track. Returns the upload id, 0 on failure or without a connection. */
    fun uploadActivity(context: Context, activityData: SessionSummary): Long {
        // Without a connection, no upload is tried. The call passes lapCount as triGame, and 0 as
        // multiSportType and as minimum heart rate. It passes no FIT file and no location data, so
        // the upload is marked indoor, and an empty name, so the profile name is used.
        val token = getAccessToken(context) ?: return 0L
        return uploadActivity(context, token, activityData.sport, activityData.subSport, "", activityData.description,
            null, activityData.deviceName, true, activityData.startTime, activityData.endTime, activityData.lapCount, 0,
            activityData.activeTime, 0, activityData.avgHeartRate, activityData.maxHeartRate, null,
            activityData.distance, activityData.avgSpeed, activityData.maxSpeed, activityData.calories.toFloat(),
            activityData.avgCadence, activityData.avgPower, activityData.liveData, null)
    }

    /**
     * After Strava's push that new data is there: keeps the ids of the athlete's activities since the last
     * retrieval for the next sync pass and clears the retrieval request. False when Strava can't be reached.
     */
    fun retrieveActivities(context: Context): Boolean {
        val token = getAccessToken(context) ?: return false
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The first retrieval looks back one day (86400000 ms); later ones start at the last
        // retrieval time. Strava's after parameter is in seconds, hence the division by 1000.
        val after = prefs.getLong(context.getString(R.string.strava_last_retrieval_time), System.currentTimeMillis() - 86400000L)
        return try {
            val connection = URL("https://www.strava.com/api/v3/athlete/activities?after=${after / 1000}").openConnection() as HttpURLConnection
            connection.setRequestProperty("Authorization", "Bearer $token")
            // A non-200 status leaves the retrieval time and the request flag unchanged, so the
            // next call covers the same span again.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return false
            val activities = JSONArray(connection.inputStream.bufferedReader().use { it.readText() })
            val now = System.currentTimeMillis()
            for (i in 0 until activities.length()) {
                // Every id from this call is stored with the same retrieval time; syncActivities
                // turns each one into an activity later.
                HSDatabase.getDatabase(context).stravaActivityDao().insert(StravaUpdate(activities.getJSONObject(i).getString("id"), now))
            }
            // The time and the flag are saved only after all ids are stored. An exception midway
            // keeps the old time, so the next call starts from it again.
            prefs.edit().putLong(context.getString(R.string.strava_last_retrieval_time), now)
                .putBoolean(context.getString(R.string.do_strava_request_retrieval), false).commit()
            true
        } catch (e: Exception) {
            Utilities.writeLog(context, "error with Strava activities retrieval: $e")
            false
        }
    }

    /** The sync pass's Strava source: each kept activity from Strava to the activities destinations, then dropped. */
    suspend fun syncActivities(context: Context) {
        // Without a token, the kept ids stay for a later pass.
        val token = getAccessToken(context) ?: return
        val dao = HSDatabase.getDatabase(context).stravaActivityDao()
        // An id is deleted after a 200 whose activity was written, or after a 404. Other statuses
        // and exceptions skip the delete, so the id stays for the next pass.
        for (update in dao.getAll()) {
            try {
            val connection = URL("https://www.strava.com/api/v3/activities/${update.activityID}").openConnection() as HttpURLConnection
            connection.setRequestProperty("Authorization", "Bearer $token")
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                // Strava's type text maps to a FIT sport. Types not listed, including a missing
                // type, become GENERIC.
                val activity = SessionSummary(when (json.optString("type")) {
                    "Run" -> Sport.RUNNING
                    "Ride", "VirtualRide" -> Sport.CYCLING
                    "Swim" -> Sport.SWIMMING
                    "Walk" -> Sport.WALKING
                    "Hike" -> Sport.HIKING
                    else -> Sport.GENERIC
                })
                // start_date is parsed as an ISO-8601 date-time with offset. The durations come in
                // seconds and become milliseconds, and the end is the start plus the elapsed time.
                // Example: elapsed_time 3600 gives 3600000 ms.
                activity.startTime = OffsetDateTime.parse(json.getString("start_date")).toInstant().toEpochMilli()
                activity.elapsedTime = json.optLong("elapsed_time") * 1000L
                activity.activeTime = json.optLong("moving_time") * 1000L
                activity.endTime = activity.startTime + activity.elapsedTime
                // Missing numbers become 0, and the average heart rate is truncated to an Int.
                activity.distance = json.optDouble("distance", 0.0).toFloat()
                activity.calories = json.optDouble("calories", 0.0).toFloat()
                activity.avgHeartRate = json.optDouble("average_heartrate", 0.0).toInt()
                activity.avgSpeed = json.optDouble("average_speed", 0.0).toFloat()
                // The activity's title from Strava goes into description.
                activity.description = json.optString("name")
                SyncWorker.writeActivity(context, activity, "strava")
            } else if (connection.responseCode != HttpURLConnection.HTTP_NOT_FOUND) continue
            } catch (e: Exception) {
                Utilities.writeLog(context, "error with Strava activity sync: $e")
                continue
            }
            dao.delete(update)
        }
    }

    /** Drops the kept Strava activity updates and the retrieval request. */
    fun clearData(context: Context) {
        // The spread passes every kept update to a single vararg delete.
        val dao = HSDatabase.getDatabase(context).stravaActivityDao()
        dao.delete(*dao.getAll())
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(context.getString(R.string.do_strava_request_retrieval), false).commit()
    }

    /** Keeps an upload (id, activity start time, upload time) until Strava has processed it, and has it checked. */
    fun addPendingUpload(context: Context, upload: Array<String>) {
        // upload[0] is the upload id; [1] and [2] are the start and upload times as digit strings,
        // and toLong throws on anything else.
        val values = ContentValues()
        values.put("activity_id", upload[0])
        values.put("activity_start_time", upload[1].toLong())
        values.put("activity_upload_time", upload[2].toLong())
        Utilities.getDatabaseHelper(context).writableDatabase.insert(STRAVA_UPLOADS, null, values)
        // One worker is queued per upload, and its input data holds the same three values as the
        // new table row.
        val request = OneTimeWorkRequestBuilder<StravaUploadWorker>()
            .setInputData(workDataOf("uploadID" to upload[0], "activityStartTime" to upload[1].toLong(),
                "activityUploadTime" to upload[2].toLong()))
            .build()
        WorkManager.getInstance(context).enqueue(request)
    }

    /** Strava's status of an upload, null when it can't be had. */
    fun getUploadStatus(context: Context, accessToken: String, uploadID: String): JSONObject? {
        try {
            val connection = URL("https://www.strava.com/api/v3/uploads/$uploadID").openConnection() as HttpURLConnection
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            // Any status other than 200 is logged and yields null, as does any exception.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                Utilities.writeLog(context, "Strava upload status not ok: ${connection.responseCode}")
                return null
            }
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } catch (e: Exception) {
            Utilities.writeLog(context, "error with Strava upload status: $e")
            return null
        }
    }

    /** The upload is processed: it is no longer pending. */
    fun handleProcessedUpload(context: Context, uploadID: String) {
        // The activity_id column holds the upload id stored by addPendingUpload, so the match is
        // on the upload id.
        Utilities.getDatabaseHelper(context).writableDatabase.delete(STRAVA_UPLOADS, "activity_id = ?", arrayOf(uploadID))
    }

    /** Strava's error text for an upload of an activity it already has. */
    fun getDuplicateActivityText(): String = "duplicate of"

    /** Sets the athlete's weight (kg) at Strava. */
    fun updateWeight(context: Context, token: String, weight: Float): Boolean {
        try {
            // The weight goes as a query parameter in the Float's default text form, so 72.5 is
            // sent as 72.5. The request uses PUT, and only 200 counts as success.
            val connection = URL("https://www.strava.com/api/v3/athlete?weight=$weight").openConnection() as HttpURLConnection
            connection.requestMethod = "PUT"
            connection.setRequestProperty("Authorization", "Bearer $token")
            val ok = connection.responseCode == HttpURLConnection.HTTP_OK
            Utilities.writeLog(context, "Strava weight update result: ${connection.responseCode}")
            return ok
        } catch (e: Exception) {
            Utilities.writeLog(context, "error with Strava weight update: $e")
            return false
        }
    }
}
