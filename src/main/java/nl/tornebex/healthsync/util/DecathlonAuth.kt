package nl.tornebex.healthsync.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.R

/**
 * Decathlon connection. The authorization page redirects to the backend, which hands the code to
 * the app by push message (an extra of DecathlonActivity or the stored code); the code is then
 * exchanged with the backend for the token.
 */
object DecathlonAuth {

    fun startAuthorization(activity: Activity) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        // the push token in the state tells the backend where to send the code
        val state = (if (BuildFlavor.isHMS) "H%20MS" else "") +
                preferences.getString(activity.getString(R.string.firebase_token), "")
        val url = "https://api-global.decathlon.net/connect/oauth/authorize?response_type=code" +
                "&client_id=YOUR_DECATHLON_CLIENT_ID&redirect_uri=https://backend.example/decathlon-auth&state=$state"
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
    fun handleAuthorizationCode(context: Context, code: String) {
        Thread {
            val error = try {
                val json = Utilities.requestRelayToken(context, "decathlon", "YOUR_DECATHLON_AUTH_KEY", code, "Decathlon")
                if (json == null) {
                    true
                } else {
                    Utilities.getCredentialPreferences(context).edit()
                        .putString(context.getString(R.string.decathlon_token), json.getString("access_token")).commit()
                    false
                }
            } catch (e: Exception) {
                Utilities.log(context, "error with Decathlon token request: $e")
                true
            }
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.decathlon_connection_error), error).commit()
            context.sendBroadcast(Intent("decathlon_connection_settings_update").setPackage(context.packageName))
        }.start()
    }
}
