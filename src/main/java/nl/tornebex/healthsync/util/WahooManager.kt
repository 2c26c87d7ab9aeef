package nl.tornebex.healthsync.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.preference.PreferenceManager
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import nl.tornebex.healthsync.R

/**
 * Wahoo cloud connection. The authorization page redirects to the backend, which hands the code to
 * the app by push message (an extra of WahooActivity or the stored code); the code is exchanged
 * with the backend for the token, and the backend refreshes it. The account's name shows on the
 * screen.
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
}
