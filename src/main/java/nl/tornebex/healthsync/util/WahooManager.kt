package nl.tornebex.healthsync.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.preference.PreferenceManager
import app.health.SessionSummary
import com.garmin.fit.Sport
import java.net.HttpURLConnection
import java.net.URL
import java.time.OffsetDateTime
import org.json.JSONObject
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.SyncWorker

/**
 * Wahoo cloud connection. The authorization page redirects to the backend, which hands the code to
 * the app by push message (an extra of WahooActivity or the stored code); the code is exchanged
 * with the backend for the token, and the backend refreshes it. The account's name shows on the
 * screen. Activities go both ways: the workouts (their FIT files) to the activities destinations,
 * and a source's activity as a FIT file upload.
 */
object WahooManager {

    private const val API = "https://api.wahooligan.com"

    /** Wahoo takes part in the activities sync direction, as source or destination. */
    fun isUsed(context: Context): Boolean {
        return SyncSettings.hasDirection(context, "activities_sync_direction", "wahoo")
    }

    /** The name of the connected Wahoo account, empty before a connection. */
    fun getFriendlyUserId(context: Context): String {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.wahoo_user_name), "") ?: ""
    }

    fun getToken(context: Context): String? {
        return Utilities.getCredentialPreferences(context).getString(context.getString(R.string.wahoo_token), null)
    }

    fun startAuthorization(activity: Activity) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        // the push token in the state tells the backend where to send the code
        val state = (if (BuildFlavor.isHMS) "H%20MS" else "") +
                preferences.getString(activity.getString(R.string.firebase_token), "")
        val url = "$API/oauth/authorize?response_type=code&client_id=YOUR_WAHOO_CLIENT_ID" +
                "&redirect_uri=https://backend.example/wahoo-auth&scope=user_read%20workouts_read%20workouts_write%20offline_data&state=$state"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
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
    fun startTokenExchange(context: Context, code: String) {
        Thread {
            val error = try {
                val json = Utilities.requestRelayToken(context, "wahoo", "YOUR_WAHOO_AUTH_KEY", code, "Wahoo")
                json == null || !storeToken(context, json) || !requestUserName(context)
            } catch (e: Exception) {
                Utilities.log(context, "error with Wahoo token request: $e")
                true
            }
            setConnectionError(context, error)
        }.start()
    }

    /** A new access token for the stored refresh token, through the backend. */
    fun refresh(context: Context): Boolean {
        val refreshToken = Utilities.getCredentialPreferences(context)
            .getString(context.getString(R.string.wahoo_refresh_token), null) ?: return false
        val ok = try {
            val query = Uri.Builder().appendQueryParameter("refresh_token", refreshToken).build().encodedQuery
            val connection = URL("https://backend.example/wahoo-refresh-token/?$query").openConnection() as HttpURLConnection
            connection.connectTimeout = 4000
            connection.requestMethod = "POST"
            connection.setRequestProperty("Authorization", "YOUR_WAHOO_AUTH_KEY")
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                Utilities.log(context, "Wahoo token refresh failed: ${connection.responseCode}")
                false
            } else {
                storeToken(context, JSONObject(connection.inputStream.bufferedReader().use { it.readText() }))
            }
        } catch (e: Exception) {
            Utilities.log(context, "error with Wahoo token refresh: $e")
            false
        }
        if (!ok) setConnectionError(context, true)
        return ok
    }

    private fun storeToken(context: Context, json: JSONObject): Boolean {
        Utilities.getCredentialPreferences(context).edit()
            .putString(context.getString(R.string.wahoo_token), json.getString("access_token"))
            .putString(context.getString(R.string.wahoo_refresh_token), json.optString("refresh_token", null))
            .commit()
        return true
    }

    /** The account's name from the user endpoint, for the screen. */
    private fun requestUserName(context: Context): Boolean {
        val connection = URL("$API/v1/user").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer " + getToken(context))
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            Utilities.log(context, "Wahoo user request failed: ${connection.responseCode}")
            return false
        }
        val user = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        val name = (user.optString("first") + " " + user.optString("last")).trim()
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(context.getString(R.string.wahoo_user_name), name.ifEmpty { user.optString("email") }).commit()
        return true
    }

    /** Both flags the screens read (true is an error), then the screen's update broadcast. */
    private fun setConnectionError(context: Context, error: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(context.getString(R.string.wahoo_connection_status), error)
            .putBoolean(context.getString(R.string.wahoo_connection_error), error).commit()
        context.sendBroadcast(Intent("nl.tornebex.healthsync.WAHOOCONNECTIONSETTINGSUPDATE").setPackage(context.packageName))
    }

    /** The workouts that started in the period, each to the destinations of the activities direction. */
    suspend fun syncActivities(context: Context, since: Long, now: Long) {
        val answer = request(context, "$API/v1/workouts?page=1&per_page=30") ?: return
        val workouts = JSONObject(answer).getJSONArray("workouts")
        for (i in 0 until workouts.length()) {
            val workout = workouts.getJSONObject(i)
            val start = OffsetDateTime.parse(workout.getString("starts")).toInstant().toEpochMilli()
            if (start < since || start >= now) continue
            val activity = toActivity(context, workout) ?: continue
            Utilities.log(context, "Wahoo workout ${workout.optLong("id")} to the activities destinations")
            SyncWorker.writeActivity(context, activity, "wahoo")
        }
    }

    /** The workout from its FIT file, or from its summary when it has none. */
    private fun toActivity(context: Context, workout: JSONObject): SessionSummary? {
        val summary = workout.optJSONObject("workout_summary") ?: return null
        val fileUrl = summary.optJSONObject("file")?.optString("url")
        if (!fileUrl.isNullOrEmpty()) {
            val file = FitExporter.cacheFile(context, "wahoo-${workout.optLong("id")}.fit") ?: return null
            URL(fileUrl).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            val activity = file.inputStream().use { FitParser(context).parse(context, it, "wahoo") }.firstOrNull() ?: return null
            activity.gpxFile = file
            return activity
        }
        val activity = SessionSummary(if (workout.optInt("workout_type_id") == 1) Sport.RUNNING else Sport.CYCLING)
        activity.startTime = OffsetDateTime.parse(workout.getString("starts")).toInstant().toEpochMilli()
        activity.activeTime = (summary.optDouble("duration_active_accum", 0.0) * 1000).toLong()
        activity.elapsedTime = (summary.optDouble("duration_total_accum", 0.0) * 1000).toLong()
        activity.endTime = activity.startTime + activity.elapsedTime
        activity.distance = summary.optDouble("distance_accum", 0.0).toFloat()
        activity.calories = summary.optDouble("calories_accum", 0.0).toFloat()
        activity.avgHeartRate = summary.optDouble("heart_rate_avg", 0.0).toInt()
        activity.avgPower = summary.optDouble("power_avg", 0.0).toFloat()
        activity.avgSpeed = summary.optDouble("speed_avg", 0.0).toFloat()
        activity.ascent = summary.optDouble("ascent_accum", 0.0).toFloat()
        activity.description = workout.optString("name")
        return activity
    }

    /** A source's activity as a FIT file upload; its own FIT file when it has one. */
    fun uploadActivity(context: Context, activityData: SessionSummary): Boolean {
        val file = activityData.gpxFile ?: FitExporter.createFitFromActivity(context, activityData, "wahoo-${activityData.startTime}")
        if (file == null) return false
        for (attempt in 0..1) {
            val token = getToken(context) ?: return false
            try {
                val upload = MultipartUploader("$API/v1/workout_file_uploads", "UTF-8", token)
                upload.addFilePart("file", file, "application/octet-stream")
                val result = upload.finish()
                Utilities.log(context, "Wahoo upload status: ${result.first} ${result.second}")
                return true
            } catch (e: Exception) {
                Utilities.log(context, "error with Wahoo upload: $e")
                if (attempt > 0 || !refresh(context)) return false
            }
        }
        return false
    }

    /** A GET with the stored token; on a refused token once more after a refresh. Null on failure. */
    private fun request(context: Context, url: String): String? {
        for (attempt in 0..1) {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.setRequestProperty("Authorization", "Bearer " + (getToken(context) ?: return null))
            val status = connection.responseCode
            if (status == HttpURLConnection.HTTP_OK) {
                return connection.inputStream.bufferedReader().use { it.readText() }
            }
            Utilities.log(context, "Wahoo request failed: $status")
            if (status != HttpURLConnection.HTTP_UNAUTHORIZED || attempt > 0 || !refresh(context)) return null
        }
        return null
    }
}
