/*
 * Connects the app to InBody and feeds its body composition measurements to the weight
 * destinations. startAuthorization opens the login page of the server picked by server(). After
 * the redirect, handleAuthorizationCode exchanges the code on a background thread, replaces the
 * single row of the connection settings table, then sets the connection-error preference and
 * broadcasts. getAccessToken reads that row back, so syncWeights fetches nothing until an exchange
 * has stored a token. The inbody_interface preference is shared state: changing it moves both the
 * login page and the measurement requests to another server.
 */
package nl.tornebex.healthsync.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.health.connect.client.HealthConnectClient
import androidx.preference.PreferenceManager
import app.health.BodyComposition
import com.samsung.android.sdk.healthdata.HealthDataStore
import java.net.HttpURLConnection
import java.net.URL
import java.time.OffsetDateTime
import org.json.JSONArray
import nl.tornebex.healthsync.R

/**
 * InBody connection and its body composition measurements. The user's country selects the InBody
 * interface (1, 2 or 3), each a regional server of its own; the authorization page redirects to the
 * app with the code, which the backend exchanges for the token (kept in InBodyConnectionSettings).
 */
object InBodyAuth {

    /**
     * Table holding the token row: handleAuthorizationCode clears and refills it, and
     * getAccessToken reads it.
     */
    private const val CONNECTION_SETTINGS = "InBodyConnectionSettings"

    /** The regional server of the interface the user's country uses. */
    private fun server(context: Context): String {
        // An unset preference reads as 3, and any value other than 1 or 2 also falls to the last
        // branch; for example, 2 gives the us server and 5 the eu one.
        return when (PreferenceManager.getDefaultSharedPreferences(context).getInt(context.getString(R.string.inbody_interface), 3)) {
            1 -> "https://kr.inbody-api.example"
            2 -> "https://us.inbody-api.example"
            else -> "https://eu.inbody-api.example"
        }
    }

    fun startAuthorization(activity: Activity) {
        // The stored country code is appended to the query as it is, without encoding.
        val country = PreferenceManager.getDefaultSharedPreferences(activity).getString(activity.getString(R.string.inbody_country_code), "")
        val url = server(activity) + "/oauth/authorize?response_type=code&client_id=YOUR_INBODY_CLIENT_ID" +
                "&redirect_uri=nl.tornebex.healthsync://inbody&country=$country"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Keeps the browser page out of the activity history and starts it in a new task rather
        // than in the calling screen's task.
        intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
        // When a browser package is found, the page opens in it; otherwise Android resolves the
        // view intent itself.
        Utilities.getBrowserPackage(activity)?.let { intent.setPackage(it) }
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No app can open the URL, so a dialog reports the missing web browser instead of
            // letting the exception escape.
            AlertDialog.Builder(activity, R.style.AlertDialogMaterialStyle)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(activity.getString(R.string.problem_webbrowser_missing_title))
                .setMessage(activity.getString(R.string.problem_webbrowser_missing_explanation))
                .setPositiveButton(activity.getString(R.string.ok_button_text)) { dialog, _ -> Utilities.dismissDialog(activity, dialog) }
                .show()
        }
    }

    /** Exchanges the code on a thread of its own; the screen hears the outcome by its update broadcast. */
    fun handleAuthorizationCode(context: Context, code: String) {
        Thread {
            val error = try {
                val json = Utilities.requestRelayToken(context, "inbody", "YOUR_INBODY_AUTH_KEY", code, "InBody")
                // A null reply is treated like an exception: the error flag is set and the stored
                // settings are left unchanged.
                if (json == null) {
                    true
                } else {
                    val values = ContentValues()
                    // getString throws if access_token is absent, and the catch then reports an
                    // error before anything is written; the other fields default to empty or 0
                    // instead.
                    values.put("token", json.getString("access_token"))
                    values.put("refresh_token", json.optString("refresh_token"))
                    // Stored as an absolute time in milliseconds: expires_in 3600 at a clock of
                    // 1,000 ms gives 3,601,000, and without expires_in the value equals the
                    // current time.
                    values.put("token_end_time", System.currentTimeMillis() + json.optLong("expires_in") * 1000L)
                    values.put("client_id", "YOUR_INBODY_CLIENT_ID")
                    val db = Utilities.getDatabaseHelper(context).writableDatabase
                    // Deleting first leaves only one row, so the moveToFirst in getAccessToken
                    // reads the token just stored.
                    db.delete(CONNECTION_SETTINGS, null, null)
                    db.insert(CONNECTION_SETTINGS, null, values)
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString(context.getString(R.string.inbody_user_id), json.optString("user_id")).commit()
                    false
                }
            } catch (e: Exception) {
                Utilities.log(context, "error with InBody token request: $e")
                true
            }
            // Written on success as well, so a new token clears an earlier error.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.inbody_connection_error), error).commit()
            // setPackage limits the broadcast to receivers in this app.
            context.sendBroadcast(Intent("nl.tornebex.healthsync.INBODYCONNECTIONSETTINGSUPDATE").setPackage(context.packageName))
        }.start()
    }

    fun getAccessToken(context: Context): String? {
        // Only the token column of the first row is read; use closes the cursor, and an empty
        // table gives null.
        Utilities.getDatabaseHelper(context).readableDatabase.query(CONNECTION_SETTINGS, arrayOf("token"), null, null, null, null, null).use {
            return if (it.moveToFirst()) it.getString(0) else null
        }
    }

    /** The measurements of the period, to the destinations of the weight direction. */
    suspend fun syncWeights(context: Context, store: HealthDataStore, since: Long, now: Long) {
        // Without a stored token the sync stops here and writes nothing.
        val token = getAccessToken(context) ?: return
        // The period arrives in milliseconds and is sent in whole seconds: a since of 90,500
        // becomes from=90.
        val connection = URL(server(context) + "/v1/measurements?from=${since / 1000}&to=${now / 1000}").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer $token")
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            Utilities.log(context, "InBody measurements request failed: ${connection.responseCode}")
            // Only 401 marks the connection as broken; other failing codes are just logged.
            if (connection.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(context.getString(R.string.inbody_connection_error), true).commit()
            }
            return
        }
        // The body must be a JSON array; a parse failure is not caught here and leaves this
        // function as a JSONException.
        val measurements = JSONArray(connection.inputStream.bufferedReader().use { it.readText() })
        val weights = (0 until measurements.length()).map { measurements.getJSONObject(it) }.map {
            // datetime must be an ISO date-time with an offset and weight must be present, or
            // parsing throws; missing height, fat and other fields become 0.
            BodyComposition(OffsetDateTime.parse(it.getString("datetime")).toInstant().toEpochMilli(),
                it.getDouble("weight").toFloat(), it.optDouble("height", 0.0).toFloat(), it.optDouble("percentBodyFat", 0.0).toFloat()).apply {
                skeletalMuscleMass = it.optDouble("skeletalMuscleMass", 0.0).toFloat()
                bodyFatMass = it.optDouble("bodyFatMass", 0.0).toFloat()
                bodyWater = it.optDouble("totalBodyWater", 0.0).toFloat()
            }
        }
        // A period with no measurements calls no destination.
        if (weights.isEmpty()) return
        // Each destination of the weight direction gets the whole list; a name without a matching
        // case is only logged.
        for (destination in SyncSettings.getSyncDestinations(context, "weight_sync_direction").map { it.entityName }) {
            when (destination) {
                "google_fit" -> GoogleFitSync.storeWeightToGoogleFit(context, weights)
                "samsung_health" -> SamsungHealthSync.syncWeightData(context, store, weights)
                "health_connect" -> HealthConnectWriter(context).writeWeights(HealthConnectClient.getOrCreate(context), weights, null, false)
                "fitbit" -> DayRecordStore.NutritionStore.syncWeightsToFitbit(context, weights)
                "runalyze" -> RunalyzeSync.syncWeightsWithSavedToken(context, weights)
                "intervals_icu" -> weights.forEach { IntervalsIcuSync.syncWeightRecord(context, it) }
                "smashrun" -> SmashrunClient.syncWeightsIfConnected(context, weights)
                "Selfloops" -> SelfloopsSync.uploadWeightList(context, weights, false)
                "TrainItAll" -> ActivityWriter.syncWeightList(context, weights, false)
                "CoachWatts" -> CoachWattsSync.postWeights(context, weights)
                "SURVONMD" -> SurvonSync.syncWeightList(context, weights, "inbody", false)
                else -> Utilities.log(context, "no weight writer for $destination in this build")
            }
        }
    }
}
