/*
 * Links an OMRON account. authorize opens the country-specific authorization page in a browser.
 * Once the redirect's code is available, processOmronAuthorizationCode exchanges it off the
 * calling thread. A successful exchange puts the token in the credential preferences and the user
 * id in the default preferences; either way the connection-error flag is rewritten and a local
 * broadcast tells listeners to refresh.
 */
package nl.tornebex.healthsync.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.R

/**
 * OMRON connection. The authorization page for the chosen country redirects to the app
 * (nl.tornebex.healthsync://omron with the code, read by OmronActivity); the backend exchanges the
 * code for the token and the user id.
 */
object OmronSession {

    /** The countries OMRON accounts can be in, as country codes. */
    @JvmStatic
    fun getCountries(): List<String> =
        listOf("NL", "BE", "DE", "FR", "GB", "IE", "IT", "ES", "AT", "CH", "US", "CA", "JP")

    @JvmStatic
    fun authorize(activity: Activity) {
        val country = PreferenceManager.getDefaultSharedPreferences(activity)
            .getString(activity.getString(R.string.omron_country_code), "")
        // The stored country code is appended without encoding, and the page redirects back to the
        // app's own scheme.
        val url = "https://oauth.omronhealthcare.com/connect/authorize?response_type=code" +
                "&client_id=YOUR_OMRON_CLIENT_ID&redirect_uri=nl.tornebex.healthsync://omron&country=$country"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
        // When a browser package is found, the intent is pinned to it; otherwise Android picks the
        // handler.
        Utilities.getBrowserPackage(activity)?.let { intent.setPackage(it) }
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No app can open the URL, so a dialog reports the missing browser instead of the
            // exception escaping.
            AlertDialog.Builder(activity, R.style.AlertDialogMaterialStyle)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(activity.getString(R.string.problem_webbrowser_missing_title))
                .setMessage(activity.getString(R.string.problem_webbrowser_missing_explanation))
                .setPositiveButton(activity.getString(R.string.ok_button_text)) { dialog, _ -> Utilities.dismissDialog(activity, dialog) }
                .show()
        }
    }

    /** Exchanges the code on a thread of its own; the screen hears the outcome by its update broadcast. */
    @JvmStatic
    fun processOmronAuthorizationCode(context: Context, code: String) {
        // The exchange runs on a new thread, so this method returns at once and the outcome
        // arrives only through the broadcast.
        Thread {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val error = try {
                val json = Utilities.requestRelayToken(context, "omron", "YOUR_OMRON_AUTH_KEY", code, "OMRON")
                // A null reply counts as an error, like any exception, and leaves the stored token
                // untouched.
                if (json == null) {
                    true
                } else {
                    // getString throws when access_token is missing, and the catch turns that into
                    // an error; a missing user_id is stored as an empty string.
                    Utilities.getCredentialPreferences(context).edit()
                        .putString(context.getString(R.string.omron_token), json.getString("access_token")).commit()
                    preferences.edit().putString(context.getString(R.string.omron_user_id), json.optString("user_id")).commit()
                    false
                }
            } catch (e: Exception) {
                Utilities.log(context, "error with OMRON token request: $e")
                true
            }
            // Rewritten on success as well, which clears an earlier error.
            preferences.edit().putBoolean(context.getString(R.string.omron_connection_error), error).commit()
            // LocalBroadcastManager delivers the update only to receivers inside this process.
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("omron_connection_settings_update"))
        }.start()
    }
}
