/*
 * Links the app to Huawei Health and writes readings to it. The sign-in opens Huawei's
 * authorisation page, and later token renewals go through the backend relay. Access and refresh
 * tokens are kept in the token preferences, while the authorized, connection error, scope error,
 * retry count and wait flags are kept in the default preferences. refreshToken renews the access
 * token once its stored end time has passed, processHuaweiTokenUpdate then stores the account's
 * open id and clears the retry state, and huaweiTokenRetry counts failed waits until it gives up.
 * The upload methods turn weights, blood pressures and blood sugars into sample points and post
 * them together with the current access token.
 */
package nl.tornebex.healthsync.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.preference.PreferenceManager
import app.health.BloodPressure
import app.health.BloodSugarData
import app.health.BodyComposition
import app.health.MetricData
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.tornebex.healthsync.R
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** The Huawei Health REST API: the connection state, its token retries, and weights, blood pressure and blood sugar sent to it. */
object ConnectionChecker {
    /**
     * Endpoint for the sample points; save posts every point of one upload call in a single JSON
     * body here.
     */
    private const val SAMPLE_SETS = "https://health-api.cloud.huawei.com/healthkit/v2/sampleSets"
    private const val AUTHORIZE = "https://oauth-login.cloud.huawei.com/oauth2/v3/authorize"
    private const val TOKEN_INFO = "https://oauth-login.cloud.huawei.com/rest.php?nsp_fmt=JSON&nsp_svc=huawei.oauth2.user.getTokenInfo"
    // The backend's relays: the code (and the account switch) come back to the screen's app link on server.example.
    private const val RELAY = "https://server3.example"
    private const val REDIRECT = "https://server.example/huawei-health"

    /** The Huawei Health scopes the sync directions need, as the Huawei account sign-in asks them. */
    private fun requiredScopes(context: Context): List<String> =
        GoogleFitReader.buildScopeList(context).mapNotNull { it?.scopeUri }.filter { it.contains("/healthkit/") }.distinct()

    /** Opens Huawei's authorisation page for the Huawei Health scopes; the code comes back to HuaweiHealthCloudActivity. */
    fun initializeHuaweiAuthorization(activity: Activity) {
        // openid is asked for besides the health scopes, and all go as one space-separated value;
        // e.g. health scopes a and b give "openid a b".
        val scopes = (listOf("openid") + requiredScopes(activity)).joinToString(" ")
        // access_type=offline is the OAuth request for a refresh token, which refreshToken needs
        // later; without it there would be nothing to renew with.
        val url = Uri.parse(AUTHORIZE).buildUpon()
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", "YOUR_HUAWEI_CLIENT_ID")
            .appendQueryParameter("redirect_uri", REDIRECT)
            .appendQueryParameter("access_type", "offline")
            .appendQueryParameter("scope", scopes)
            .build()
        Utilities.writeLog(activity, "hh authorization started")
        // FLAG_ACTIVITY_NO_HISTORY keeps the authorisation page out of the back stack once the
        // user leaves it.
        activity.startActivity(Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY))
    }

    /** Another Huawei account: the old account's tokens and open id go, and the authorisation starts anew. */
    fun switchHuaweiUser(activity: Activity, scope: CoroutineScope) {
        // commit writes to disk synchronously, so both clears run on IO. The new authorisation
        // starts only after both have finished, so it never sees the old account's tokens or open
        // id.
        scope.launch(Dispatchers.IO) {
            // Tokens sit in a separate preferences file from the flags, so both files are cleared.
            Utilities.getTokenPreferences(activity).edit()
                .remove(activity.getString(R.string.hh_access_token)).remove(activity.getString(R.string.hh_refresh_token)).commit()
            // Setting authorized to false makes isConnected report no connection until a new
            // authorisation goes through.
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.huawei_health_authorized), false)
                .remove(activity.getString(R.string.hh_rest_api_open_id))
                .remove(activity.getString(R.string.hh_token_end_time_string)).commit()
            // Back on Main to open the authorisation page with the cleared state.
            withContext(Dispatchers.Main) { initializeHuaweiAuthorization(activity) }
        }
    }

    /**
     * Form-encoded POST shared by the relay and token-info calls. It returns the connection with
     * the body written but the answer not yet read, so the caller reads responseCode and must
     * disconnect it.
     */
    private fun post(url: String, form: Map<String, String?>): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 5000
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // Uri.Builder percent-encodes each pair, e.g. token "a b" becomes token=a%20b. With no
        // pairs, encodedQuery is null and the body is empty.
        val body = Uri.Builder().apply { form.forEach { appendQueryParameter(it.key, it.value) } }.build().encodedQuery ?: ""
        connection.outputStream.use { it.write(body.toByteArray()) }
        return connection
    }

    /**
     * The access token is read from the token preferences, not the default ones; null when none
     * has been stored.
     */
    private fun accessToken(context: Context): String? =
        Utilities.getTokenPreferences(context).getString(context.getString(R.string.hh_access_token), null)

    /** The code that the backend holds for the app's special token (a Huawei redirect it received), or null. */
    fun retrieveHuaweiCode(context: Context, authToken: String): String? = try {
        // The relay answers 200 with JSON that holds the code. Any other status, a blank code or
        // an exception gives null.
        val connection = post("$RELAY/huawei-code/", mapOf("token" to authToken))
        try {
            // optString gives an empty string for a missing key, which ifEmpty turns into null.
            if (connection.responseCode == 200) JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).optString("code").ifEmpty { null }
            else null
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        Utilities.writeLog(context, "hh code request failed: $e")
        null
    }

    /** Reads the country of the Huawei account in the background and keeps it under hh_country. */
    fun retrieveHuaweiCountry(context: Context, scope: CoroutineScope) {
        // Without a stored access token nothing is launched and hh_country keeps its old value.
        val token = accessToken(context) ?: return
        scope.launch(Dispatchers.IO) {
            try {
                val connection = post("$RELAY/huawei-country/", mapOf("access_token" to token))
                try {
                    // A non-200 answer leaves any earlier hh_country untouched, while a 200
                    // without a country key stores an empty string.
                    if (connection.responseCode == 200) {
                        val country = JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).optString("country")
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString(context.getString(R.string.hh_country), country).commit()
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                Utilities.writeLog(context, "hh country request failed: $e")
            }
        }
    }

    /** True when the granted scopes hold every Huawei Health scope the sync directions need. */
    fun checkHuaweiScopes(context: Context, granted: Iterator<String>): Boolean {
        // Copying into a set gives quick lookups below and ignores duplicate granted scopes.
        val scopes = HashSet<String>()
        granted.forEach { scopes.add(it) }
        // E.g. granted a and b with required a, b and c gives missing [c], so the method returns
        // false. An empty list of required scopes is always satisfied.
        val missing = requiredScopes(context).filter { it !in scopes }
        if (missing.isNotEmpty()) Utilities.writeLog(context, "hh scopes missing: $missing")
        return missing.isEmpty()
    }

    /** Huawei's answer about the access token (its open id and granted scopes), or null. */
    private fun tokenInfo(context: Context): JSONObject? {
        val token = accessToken(context) ?: return null
        return try {
            val connection = post(TOKEN_INFO, mapOf("open_id" to "OPENID", "access_token" to token))
            try {
                // Any non-200 answer counts as no information, just like an exception does.
                if (connection.responseCode == 200) JSONObject(connection.inputStream.bufferedReader().use { it.readText() }) else null
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            Utilities.writeLog(context, "hh token info failed: $e")
            null
        }
    }

    /** After new tokens: the account's open id, which the account check compares with the signed-in Huawei account. */
    fun processHuaweiTokenUpdate(context: Context) {
        // This makes a network call on the calling thread, so it cannot run on Main. If the token
        // info fails, the stored open id stays as it was, but the retry count and wait flag are
        // still reset.
        val openId = tokenInfo(context)?.optString("open_id")
        val edit = PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putInt(context.getString(R.string.huawei_token_refresh_retry_count), 0)
            .putBoolean(context.getString(R.string.huawei_health_wait_for_token_refresh), false)
        if (!openId.isNullOrEmpty()) edit.putString(context.getString(R.string.hh_rest_api_open_id), openId)
        edit.commit()
    }

    /** Refreshes the access token at the backend's relay once its end time has passed. */
    fun refreshToken(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // A missing or unparsable end time counts as 0, which is in the past, so the refresh goes
        // ahead.
        val endTime = prefs.getString(context.getString(R.string.hh_token_end_time_string), null)?.toLongOrNull() ?: 0L
        // E.g. an end time one minute ahead returns here without a request.
        if (endTime > System.currentTimeMillis()) return
        val tokenPrefs = Utilities.getTokenPreferences(context)
        // Without a refresh token nothing is sent and nothing is flagged.
        val refreshToken = tokenPrefs.getString(context.getString(R.string.hh_refresh_token), null) ?: return
        try {
            val connection = post("$RELAY/huawei-refresh-token/", mapOf("refresh_token" to refreshToken))
            val result = try {
                // A refused refresh sets the connection error flag that isConnected reads. The
                // return inside the try still runs the finally that disconnects.
                if (connection.responseCode != 200) {
                    Utilities.writeLog(context, "hh token refresh refused: ${connection.responseCode}")
                    prefs.edit().putBoolean(context.getString(R.string.huawei_health_connection_error), true).commit()
                    return
                }
                JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            } finally {
                connection.disconnect()
            }
            // getString throws before anything is stored if access_token is missing, which ends in
            // the catch. An answer without a new refresh token keeps the old one.
            tokenPrefs.edit().putString(context.getString(R.string.hh_access_token), result.getString("access_token"))
                .putString(context.getString(R.string.hh_refresh_token), result.optString("refresh_token", refreshToken)).commit()
            // expires_in is in seconds; e.g. 3600 gives an end time one hour from now in
            // milliseconds. It is stored as a string, which is why it is parsed with toLongOrNull
            // above.
            prefs.edit().putString(context.getString(R.string.hh_token_end_time_string),
                (System.currentTimeMillis() + result.getInt("expires_in") * 1000L).toString()).commit()
        } catch (e: Exception) {
            Utilities.writeLog(context, "hh token refresh failed: $e")
        }
    }

    /**
     * Whether the token holds the scopes the sync directions need: asked of Huawei when askServer, otherwise as
     * the last check stored it. The answer is stored with its time.
     */
    fun hasRequiredScopes(context: Context, askServer: Boolean): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Without asking, the answer is the inverse of the stored scope error flag, so it is true
        // unless an earlier check found scopes missing.
        if (!askServer) return !prefs.getBoolean(context.getString(R.string.huawei_health_scope_error), false)
        // A failed token-info request falls back to the stored flag and neither the flag nor the
        // check time is updated.
        val info = tokenInfo(context) ?: return !prefs.getBoolean(context.getString(R.string.huawei_health_scope_error), false)
        // Huawei returns the granted scopes as one space-separated string.
        val ok = checkHuaweiScopes(context, info.optString("scope").split(" ").iterator())
        prefs.edit().putBoolean(context.getString(R.string.huawei_health_scope_error), !ok)
            .putLong(context.getString(R.string.last_time_hh_cloud_scope_checked), System.currentTimeMillis()).commit()
        return ok
    }

    /**
     * Huawei Health is connected when its authorization went through and no connection error is
     * stored since, as the Huawei Health screen shows it.
     */
    fun isConnected(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Both flags are needed: authorized alone stays true after a refused refresh or a 401 on
        // upload, which only set the error flag.
        return prefs.getBoolean(context.getString(R.string.huawei_health_authorized), false) &&
                !prefs.getBoolean(context.getString(R.string.huawei_health_connection_error), false)
    }

    /**
     * Runs after a token refresh attempt: it waits five seconds, then checks isConnected. While
     * not connected it raises the retry count and sets the wait flag; past the limit it sets the
     * connection error and resets both. Each failing branch sets dontStartAgain to false and
     * returns the commit result, and a connected state clears all three and returns Unit. The
     * caller's editor is committed here, so any edits already pending in it go along.
     */
    suspend fun huaweiTokenRetry(
        context: Context,
        sharedPref: SharedPreferences,
        dontStartAgain: Ref.BooleanRef,
        editor: SharedPreferences.Editor
    ): Any {
        delay(5000)
        val connected = isConnected(context)
        if (!connected) {
            val count = sharedPref.getInt(context.getString(R.string.huawei_token_refresh_retry_count), 0)
            // E.g. a stored count of 4 still retries and stores 5, and the next call with 5 takes
            // the failure branch, so there are at most five retries.
            if (count <= 4) {
                // only retry when not connected and retry count < 5
                dontStartAgain.element = false
                editor.putInt(context.getString(R.string.huawei_token_refresh_retry_count), count + 1)
                editor.putBoolean(context.getString(R.string.huawei_health_wait_for_token_refresh), true)
                return editor.commit()
            } else {
                // too many retries so failing
                Utilities.logMessage(context, "no successful hh token refresh, too many retries so failure")
                dontStartAgain.element = false
                editor.putBoolean(context.getString(R.string.huawei_health_connection_error), true)
                editor.putInt(context.getString(R.string.huawei_token_refresh_retry_count), 0)
                editor.putBoolean(context.getString(R.string.huawei_health_wait_for_token_refresh), false)
                return editor.commit()
            }
        } else {
            editor.putBoolean(context.getString(R.string.huawei_health_connection_error), false)
            editor.putBoolean(context.getString(R.string.huawei_health_wait_for_token_refresh), false)
            editor.putInt(context.getString(R.string.huawei_token_refresh_retry_count), 0)
            editor.commit()
            Utilities.logMessage(context, "HH second token refresh succeeded")
            return Unit
        }
    }

    /**
     * Multiplies the timestamp by one million for both the start and end time, e.g. 1000 becomes
     * 1000000000, so each point is a single instant. Each field becomes a fieldName and floatValue
     * pair.
     */
    private fun point(type: String, time: Long, vararg fields: Pair<String, Float>): JSONObject {
        val values = JSONArray()
        fields.forEach { values.put(JSONObject().put("fieldName", it.first).put("floatValue", it.second.toDouble())) }
        return JSONObject().put("dataTypeName", type).put("startTime", time * 1_000_000L).put("endTime", time * 1_000_000L)
            .put("value", values)
    }

    /** Sends the sample points; false when there is no token or the service refuses them. */
    private fun save(context: Context, points: List<JSONObject>): Boolean {
        // An empty list counts as success without a request being sent.
        if (points.isEmpty()) return true
        val token = accessToken(context) ?: return false
        return try {
            val connection = URL(SAMPLE_SETS).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(JSONObject().put("samplePoints", JSONArray(points)).toString().toByteArray()) }
            // Reading responseCode sends the request, and disconnect runs even if that read
            // throws.
            val status = try { connection.responseCode } finally { connection.disconnect() }
            // A 401 sets the connection error flag, so isConnected turns false. apply writes it in
            // the background, and other failing statuses only return false.
            if (status == 401) PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.huawei_health_connection_error), true).apply()
            Utilities.logMessage(context, "Huawei Health: ${points.size} samples sent, answer $status")
            status in 200..299
        } catch (e: Exception) {
            Utilities.logMessage(context, "Huawei Health samples failed: $e")
            false
        }
    }

    /**
     * A body fat percentage of 0 or below is left out, so only the weight field is sent.
     */
    fun uploadWeights(context: Context, weights: List<BodyComposition>): Boolean = save(context, weights.map {
        if (it.bodyFatPerc > 0f) point("com.huawei.health.record.body_weight", it.timestamp, "body_weight" to it.weight, "body_fat_rate" to it.bodyFatPerc)
        else point("com.huawei.health.record.body_weight", it.timestamp, "body_weight" to it.weight)
    })

    fun uploadBloodPressures(context: Context, list: List<BloodPressure>): Boolean = save(context, list.map {
        point("com.huawei.instantaneous.blood_pressure", it.timestamp, "systolic_pressure" to it.systolic, "diastolic_pressure" to it.diastolic)
    })

    fun uploadBloodSugars(context: Context, list: List<BloodSugarData>): Boolean = save(context, list.map {
        point("com.huawei.instantaneous.blood_glucose", it.timestamp, "level" to it.glucose)
    })

    /**
     * Aliases that delegate to the upload methods and return their result.
     */
    fun writeBloodSugarData(context: Context, list: List<BloodSugarData>) = uploadBloodSugars(context, list)
    fun saveWeightsToHuawei(context: Context, weights: List<BodyComposition>) = uploadWeights(context, weights)
    fun writeWeights(context: Context, weights: List<BodyComposition>) = uploadWeights(context, weights)
    fun writeBloodPressures(context: Context, list: List<BloodPressure>) = uploadBloodPressures(context, list)

    /**
     * Orders MetricData records by timestamp, oldest first. An item of any other type throws
     * ClassCastException.
     */
    class HuaweiRecordComparator : Comparator<Any> {
        override fun compare(o1: Any, o2: Any): Int {
            val timestamp = (o1 as MetricData).timestamp
            val timestamp1 = (o2 as MetricData).timestamp
            return compareValues(timestamp, timestamp1)
        }
    }
}
