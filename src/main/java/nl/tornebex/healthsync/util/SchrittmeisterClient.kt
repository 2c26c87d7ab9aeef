/*
 * Holds the token, scope and user id from a code exchange in the credential preferences, and the
 * connection error flag in the default preferences. isAuthorized, hasFullScope and syncSteps read
 * these values. A successful exchange clears the error flag, and a 401 from the steps upload sets
 * it again. While the flag is set, syncSteps writes nothing until a new exchange clears it.
 * syncStepData adds records up per local day and calls syncSteps once for each day.
 * requestDeletion drops the three credential entries but leaves the flag as it is.
 */
package nl.tornebex.healthsync.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.preference.PreferenceManager
import app.health.StepRecord
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.ZoneId
import org.json.JSONObject
import nl.tornebex.healthsync.R

/**
 * Schrittmeister connection and steps upload. The authorization page redirects to the app link host
 * (SchrittmeisterActivity), or the backend hands the code over by push message; the code is then
 * exchanged with the backend for the token. Steps go up as day totals.
 */
object SchrittmeisterClient {
    /**
     * The scopes are separated by spaces. hasFullScope checks each one against the granted list.
     */
    private const val SCOPES = "steps:read steps:write"
    private const val API = "https://api.schrittmeister.example/v1"

    fun openAuthorizePage(activity: Activity) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        // the push token in the state tells the backend where to send the code
        val state = (if (BuildFlavor.isHMS) "H%20MS" else "") +
                preferences.getString(activity.getString(R.string.firebase_token), "")
        // Only the HMS build adds the state prefix. With no stored push token, the state is just
        // that prefix, or empty in other builds.
        val url = "https://schrittmeister.example/oauth/authorize?response_type=code&client_id=YOUR_SCHRITTMEISTER_CLIENT_ID" +
                "&redirect_uri=https://server.appserver.example/schrittmeister&scope=" + Uri.encode(SCOPES) + "&state=$state"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // NO_HISTORY keeps the browser activity out of the back stack once the user leaves it.
        // NEW_TASK starts the browser in a task of its own.
        intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
        // Without a custom-tabs browser the package stays unset, so any app that handles
        // ACTION_VIEW can take the page.
        Utilities.getBrowserPackage(activity)?.let { intent.setPackage(it) }
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Reached when no app at all can open the URL.
            AlertDialog.Builder(activity, R.style.AlertDialogMaterialStyle)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(activity.getString(R.string.problem_webbrowser_missing_title))
                .setMessage(activity.getString(R.string.problem_webbrowser_missing_explanation))
                .setPositiveButton(activity.getString(R.string.ok_button_text)) { dialog, _ -> Utilities.dismissDialog(activity, dialog) }
                .show()
        }
    }

    /** Exchanges the code on a thread of its own; the screen hears the outcome by its update broadcast. */
    fun runCodeExchange(context: Context, code: String) {
        // The token request is network I/O, which Android does not allow on the main thread.
        Thread {
            val error = try {
                // A status other than 200 gives null, and a failed connection throws into the
                // catch below. Both end as error = true.
                val json = Utilities.requestRelayToken(context, "schrittmeister", "YOUR_SCHRITTMEISTER_AUTH_KEY", code, "Schrittmeister")
                if (json == null) {
                    true
                } else {
                    // commit writes synchronously, so the values are stored before the broadcast
                    // goes out. If access_token is missing, getString throws before commit, and
                    // the edit is dropped.
                    Utilities.getCredentialPreferences(context).edit()
                        .putString(context.getString(R.string.schrittmeister_token), json.getString("access_token"))
                        .putString(context.getString(R.string.schrittmeister_scope), json.optString("scope"))
                        .putString(context.getString(R.string.schrittmeister_user_id), json.optString("user_id"))
                        .commit()
                    false
                }
            } catch (e: Exception) {
                Utilities.log(context, "error with Schrittmeister token request: $e")
                true
            }
            // Writing false after a success clears a flag set by an earlier 401, so uploads start
            // again.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.schrittmeister_connection_error), error).commit()
            // setPackage keeps the broadcast inside this app.
            context.sendBroadcast(Intent("nl.tornebex.healthsync.SCHRITTMEISTERCONNECTIONSETTINGSUPDATE").setPackage(context.packageName))
        }.start()
    }

    private fun getToken(context: Context): String? =
        Utilities.getCredentialPreferences(context).getString(context.getString(R.string.schrittmeister_token), null)

    /**
     * A stored empty string counts as not authorized, just like a missing token.
     */
    fun isAuthorized(context: Context): Boolean = !getToken(context).isNullOrEmpty()

    fun getUserId(context: Context): String? =
        Utilities.getCredentialPreferences(context).getString(context.getString(R.string.schrittmeister_user_id), null)

    /** Whether every scope the authorize page asks for was granted. */
    fun hasFullScope(context: Context): Boolean {
        val granted = Utilities.getCredentialPreferences(context)
            .getString(context.getString(R.string.schrittmeister_scope), null) ?: return false
        // Splitting the granted list on spaces and commas accepts both forms:
        // "steps:read,steps:write" passes, while "steps:read" alone fails.
        return isAuthorized(context) && SCOPES.split(" ").all { it in granted.split(" ", ",") }
    }

    /** Asks Schrittmeister to drop the app's connection and forgets the token, on a thread of its own. */
    fun requestDeletion(context: Context) {
        // Without a token, no request is made and nothing is removed.
        val token = getToken(context) ?: return
        Thread {
            var connection: HttpURLConnection? = null
            try {
                connection = URL("$API/connection").openConnection() as HttpURLConnection
                connection.connectTimeout = 5000
                connection.requestMethod = "DELETE"
                connection.setRequestProperty("Authorization", "Bearer $token")
                // Reading responseCode sends the request. The code is only logged and does not
                // change what follows.
                Utilities.log(context, "Schrittmeister deletion request: ${connection.responseCode}")
            } catch (e: Exception) {
                Utilities.log(context, "error with Schrittmeister deletion request: $e")
            } finally {
                connection?.disconnect()
            }
            // The credentials are removed whether the request failed or not.
            Utilities.getCredentialPreferences(context).edit()
                .remove(context.getString(R.string.schrittmeister_token))
                .remove(context.getString(R.string.schrittmeister_scope))
                .remove(context.getString(R.string.schrittmeister_user_id))
                .commit()
        }.start()
    }

    /** Writes the day's step total (dayStart: start of the day); false when nothing was written. */
    fun syncSteps(context: Context, dayStart: Long, steps: Int): Boolean {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val token = getToken(context)
        // A stored 401 keeps blocking uploads even while a token is still present.
        if (token.isNullOrEmpty() || preferences.getBoolean(context.getString(R.string.schrittmeister_connection_error), false)) {
            Utilities.writeLog(context, "no Schrittmeister sync, not connected")
            return false
        }
        // The local date, in ISO yyyy-MM-dd form, goes into both the URL path and the JSON body,
        // so one PUT replaces that day's total.
        val day = Instant.ofEpochMilli(dayStart).atZone(ZoneId.systemDefault()).toLocalDate()
        var connection: HttpURLConnection? = null
        try {
            connection = URL("$API/steps/$day").openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.doOutput = true
            connection.requestMethod = "PUT"
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Content-Type", "application/json")
            val out: OutputStream = connection.outputStream
            out.use { it.write(JSONObject().put("date", day.toString()).put("steps", steps).toString().toByteArray(StandardCharsets.UTF_8)) }
            val rc = connection.responseCode
            // The body is read and thrown away. errorStream can be null, and any failure while
            // reading is swallowed.
            runCatching { (if (rc < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() } }
            Utilities.writeLog(context, "Schrittmeister steps $day: $steps, response $rc")
            // a refused token stops the uploads until the user connects again
            if (rc == 401) {
                preferences.edit().putBoolean(context.getString(R.string.schrittmeister_connection_error), true).commit()
            }
            // A redirect or any status other than 2xx gives false, but only 401 sets the error
            // flag.
            return rc in 200..299
        } catch (e: Exception) {
            Utilities.logError(context, "error with Schrittmeister steps upload: $e")
            return false
        } finally {
            connection?.disconnect()
        }
    }

    /** Writes the records' step totals, one a day. */
    fun syncStepData(context: Context, startTime: Long, records: List<StepRecord>) {
        Utilities.writeLog(context, "Schrittmeister steps from $startTime: ${records.size} records")
        // toSortedMap uploads the days oldest first. For example, records at 08:00 and 20:00 on
        // one day with 3000 and 4500 steps become a single PUT of 7500. syncSteps results are
        // ignored, and startTime is only logged.
        records.groupBy { Utilities.startOfDay(it.timestamp) }.toSortedMap().forEach { (day, dayRecords) ->
            syncSteps(context, day, dayRecords.sumOf { it.steps })
        }
    }
}
