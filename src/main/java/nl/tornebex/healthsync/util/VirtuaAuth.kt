/*
 * Starts an OAuth authorization-code login in a browser and later stores the tokens the backend
 * returns for the code. startAuthorization opens the authorize page, and if no app can show it, a
 * dialog explains that a web browser is missing. Once the redirect has delivered the code,
 * handleAuthorizationCode swaps it for tokens on a background thread. It replaces the one row of
 * VirtuaConnectionSettings, saves an error flag in the default preferences and then broadcasts an
 * update to this app alone.
 */
package nl.tornebex.healthsync.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.R

/**
 * Virtuagym connection. The authorization page redirects to the app (nl.tornebex.healthsync://virtua
 * with the code, read by VirtuaActivity); the backend exchanges the code for the token pair, which
 * is kept in the VirtuaConnectionSettings table.
 */
object VirtuaAuth {

    fun startAuthorization(activity: Activity) {
        val url = "https://virtuagym.com/oauth/authorize?response_type=code" +
                "&client_id=YOUR_VIRTUAGYM_CLIENT_ID&redirect_uri=nl.tornebex.healthsync://virtua"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // NO_HISTORY keeps the browser page off the back stack after the redirect returns to the
        // app, and NEW_TASK starts it in a task of its own.
        intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
        // When no browser package is found, the intent stays implicit and the system picks any
        // handler for the link.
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
    fun handleAuthorizationCode(context: Context, code: String) {
        // The network and database work stay off the caller's thread, and the result is reported
        // only through the preference flag and the broadcast.
        Thread {
            val error = try {
                val json = Utilities.requestRelayToken(context, "virtua", "YOUR_VIRTUAGYM_AUTH_KEY", code, "Virtuagym")
                if (json == null) {
                    // A null reply from the relay counts as a failed connection.
                    true
                } else {
                    val values = ContentValues()
                    values.put("token", json.getString("access_token"))
                    values.put("refresh_token", json.optString("refresh_token"))
                    // expires_in is in seconds and falls back to 0, so a missing value gives an
                    // end time of now; 3600 gives now plus 3,600,000 ms.
                    values.put("token_end_time", System.currentTimeMillis() + json.optLong("expires_in") * 1000)
                    // the table holds the one connection
                    val database = Utilities.getDatabaseHelper(context).writableDatabase
                    // Deleting every row first leaves only the newest connection in the table.
                    database.delete("VirtuaConnectionSettings", null, null)
                    database.insert("VirtuaConnectionSettings", null, values)
                    false
                }
            } catch (e: Exception) {
                // A reply without access_token makes getString throw, and that case also ends up
                // here as an error.
                Utilities.log(context, "error with Virtuagym token request: $e")
                true
            }
            // commit writes synchronously, so the flag is stored before the broadcast makes the
            // screen read it.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.virtua_connection_error), error).commit()
            context.sendBroadcast(Intent("nl.tornebex.healthsync.VIRTUACONNECTIONSETTINGSUPDATE").setPackage(context.packageName))
        }.start()
    }
}
