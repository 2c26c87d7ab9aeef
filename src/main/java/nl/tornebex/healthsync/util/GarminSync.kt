package nl.tornebex.healthsync.util

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.util.Base64
import androidx.preference.PreferenceManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import nl.tornebex.healthsync.R
import nl.tornebex.healthsync.SyncWorker

/**
 * Garmin Health API, push-driven: Garmin pings the backend with the urls of new data, the backend
 * relays each ping by push message (or hands the pending ones on when the app asks), the app keeps
 * them in GarminUpdatesToBeProcessed and pulls them in the sync pass. Pulls are OAuth 1.0 requests
 * with the user's access token, signed with the key "k" that the backend hands out.
 */
object GarminSync {

    private const val CONSUMER_KEY = "YOUR_GARMIN_CONSUMER_KEY"
    private const val QUEUE = "GarminUpdatesToBeProcessed"

    fun getAccessToken(context: Context): String? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return if (prefs.getBoolean(context.getString(R.string.encrypted_garmin), false))
            Utilities.encryptedPrefs(context).getString(context.getString(R.string.garmin_user_access_token), null)
        else prefs.getString(context.getString(R.string.garmin_user_access_token), null)
    }

    /** The Garmin API host of the user's region. */
    fun apiHost(context: Context): String {
        val china = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.garmin_china), false)
        return if (china) "https://apis.garmin.cn" else "https://apis.garmin.com"
    }

    /** Queues the url of a relayed ping for its data type; a url is queued once. */
    fun storeUpdate(context: Context, updateType: String, updateBody: String) {
        queue(context, updateType, updateBody, null, null)
    }

    /** Queues the url of a relayed activity file with its file type and the activity's name. */
    fun storeFileUpdate(context: Context, uploadType: String, uploadUrl: String, fileType: String, activityName: String) {
        queue(context, uploadType, uploadUrl, fileType, activityName)
    }

    private fun queue(context: Context, dataType: String, url: String, fileType: String?, activityName: String?) {
        val values = ContentValues()
        values.put("data_type", dataType)
        values.put("url", url)
        values.put("file_type", fileType)
        values.put("activity_name", activityName)
        Utilities.getDatabaseHelper(context).writableDatabase.insertWithOnConflict(QUEUE, null, values, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /** Ends the user's registration at Garmin, so no more pings come, and drops the queue. */
    fun removeRegistration(context: Context): Boolean {
        val ok = try {
            val connection = signed(context, "DELETE", apiHost(context) + "/wellness-api/rest/user/registration")
            connection != null && connection.responseCode < 300
        } catch (e: Exception) {
            Utilities.log(context, "error with Garmin deregistration: $e")
            false
        }
        Utilities.getDatabaseHelper(context).writableDatabase.delete(QUEUE, null, null)
        Utilities.log(context, "Garmin registration removed: $ok")
        return ok
    }

    /** Tells the backend which push token receives the pings for this Garmin user. */
    fun registerToken(context: Context, accessToken: String, token: String, apiType: String, platformType: String): Boolean {
        return try {
            val query = Uri.Builder().appendQueryParameter("uat", accessToken).appendQueryParameter("token", token)
                .appendQueryParameter("api", apiType).appendQueryParameter("platform", platformType).build().encodedQuery
            val connection = backend(context, "garmin-register-token/?$query", "POST")
            Utilities.log(context, "Garmin push token registration: ${connection.responseCode}")
            connection.responseCode == HttpURLConnection.HTTP_OK
        } catch (e: Exception) {
            Utilities.log(context, "error with Garmin push token registration: $e")
            false
        }
    }

    /** Whether the backend has the current push token registered for Garmin's pings. */
    fun isGarminRegistered(context: Context): Boolean {
        val token = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.firebase_token), null)
            ?: return false
        return try {
            val query = Uri.Builder().appendQueryParameter("token", token).build().encodedQuery
            val connection = backend(context, "garmin-registration/?$query", "GET")
            connection.responseCode == HttpURLConnection.HTTP_OK &&
                    JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).optBoolean("registered")
        } catch (e: Exception) {
            Utilities.log(context, "error with Garmin registration check: $e")
            false
        }
    }

    /** Asks the backend for the pings still pending for this user and queues them. */
    fun retrieveData(context: Context): Boolean {
        val accessToken = getAccessToken(context) ?: return false
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        return try {
            val query = Uri.Builder().appendQueryParameter("uat", accessToken).build().encodedQuery
            val connection = backend(context, "garmin-retrieval/?$query", "POST")
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                Utilities.log(context, "Garmin retrieval request failed: ${connection.responseCode}")
                return false
            }
            val answer = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            answer.optString("k").takeIf { it.isNotEmpty() }?.let {
                Utilities.encryptedPrefs(context).edit().putString(context.getString(R.string.garmin_k), it).commit()
            }
            val updates = answer.getJSONArray("updates")
            for (i in 0 until updates.length()) {
                val update = updates.getJSONObject(i)
                queue(context, update.getString("data_type"), update.getString("url"),
                    update.optString("file_type", null), update.optString("activity_name", null))
            }
            prefs.edit().putBoolean(context.getString(R.string.do_garmin_request_retrieval), false)
                .putLong(context.getString(R.string.last_time_garmin_request_retrieval_done), System.currentTimeMillis()).commit()
            true
        } catch (e: Exception) {
            Utilities.log(context, "error with Garmin retrieval: $e")
            false
        }
    }

    /**
     * The sync pass: the pending pings first when a retrieval is due, then each queued url pulled.
     * Activity files go to the activities destinations; a row stays queued until its pull succeeds.
     */
    suspend fun syncGarmin(context: Context) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.do_garmin_request_retrieval), false)) {
            retrieveData(context)
        }
        val db = Utilities.getDatabaseHelper(context).writableDatabase
        val rows = db.query(QUEUE, arrayOf("_id", "data_type", "url", "file_type", "activity_name"), null, null, null, null, "_id").use {
            generateSequence { if (it.moveToNext()) arrayOf(it.getString(0), it.getString(1), it.getString(2), it.getString(3), it.getString(4)) else null }.toList()
        }
        for ((id, dataType, url, fileType, activityName) in rows) {
            val done = if (fileType.equals("FIT", true)) pullActivityFile(context, url!!, activityName) else {
                Utilities.log(context, "Garmin $dataType update not handled in this build")
                true
            }
            if (done) db.delete(QUEUE, "_id = ?", arrayOf(id))
        }
    }

    private suspend fun pullActivityFile(context: Context, url: String, activityName: String?): Boolean {
        val connection = signed(context, "GET", url) ?: return false
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            Utilities.log(context, "Garmin activity file pull failed: ${connection.responseCode}")
            if (connection.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED || connection.responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(context.getString(R.string.garmin_connection_error), true).commit()
            }
            return false
        }
        val file = FitExporter.cacheFile(context, "garmin-${System.currentTimeMillis()}.fit") ?: return false
        connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
        for (activity in file.inputStream().use { FitParser(context).parse(context, it, "garmin") }) {
            activity.gpxFile = file
            if (!activityName.isNullOrEmpty()) activity.description = activityName
            SyncWorker.writeActivity(context, activity, "garmin")
        }
        return true
    }

    private fun backend(context: Context, path: String, method: String): HttpURLConnection {
        val connection = URL("https://backend.example/$path").openConnection() as HttpURLConnection
        connection.connectTimeout = 4000
        connection.requestMethod = method
        connection.setRequestProperty("Authorization", "YOUR_GARMIN_AUTH_KEY")
        return connection
    }

    /** A request to Garmin with the OAuth 1.0 header, signed (HMAC-SHA1) with the key k; null without token or key. */
    fun signed(context: Context, method: String, url: String): HttpURLConnection? {
        val accessToken = getAccessToken(context) ?: return null
        val k = Utilities.encryptedPrefs(context).getString(context.getString(R.string.garmin_k), null) ?: return null
        val uri = Uri.parse(url)
        val oauth = sortedMapOf("oauth_consumer_key" to CONSUMER_KEY, "oauth_nonce" to UUID.randomUUID().toString(),
            "oauth_signature_method" to "HMAC-SHA1", "oauth_timestamp" to (System.currentTimeMillis() / 1000).toString(),
            "oauth_token" to accessToken, "oauth_version" to "1.0")
        val params = oauth.map { encode(it.key) + "=" + encode(it.value) } +
                uri.queryParameterNames.flatMap { name -> uri.getQueryParameters(name).map { encode(name) + "=" + encode(it) } }
        val base = method + "&" + encode(uri.scheme + "://" + uri.host + uri.path) + "&" + encode(params.sorted().joinToString("&"))
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(k.toByteArray(), "HmacSHA1"))
        oauth["oauth_signature"] = Base64.encodeToString(mac.doFinal(base.toByteArray()), Base64.NO_WRAP)
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Authorization", "OAuth " + oauth.map { it.key + "=\"" + encode(it.value) + "\"" }.joinToString(", "))
        return connection
    }

    private fun encode(value: String): String {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~")
    }
}
