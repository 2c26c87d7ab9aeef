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
 * iHealth connection. The authorization page of the chosen region (interface 1: EMEA, 2: US)
 * redirects to the backend, which hands the code to the app by push message (an extra of
 * IHealthActivity); the code is then exchanged with the backend for the token and the user id.
 */
object IHealthAuth {

    @JvmStatic
    fun authorize(activity: Activity) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val host = if (preferences.getInt(activity.getString(R.string.ihealth_interface), 1) == 2)
            "oauthuser.ihealthlabs.com" else "oauthuser.ihealthlabs.eu"
        // the push token in the state tells the backend where to send the code
        val state = (if (BuildFlavor.isHMS) "H%20MS" else "") +
                preferences.getString(activity.getString(R.string.firebase_token), "")
        val url = "https://$host/OpenApiV2/OAuthv2/userauthorization/?response_type=code" +
                "&client_id=YOUR_IHEALTH_CLIENT_ID&redirect_uri=https://backend.example/ihealth-auth&state=$state"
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
    @JvmStatic
    fun processRegistrationCode(context: Context, code: String) {
        Thread {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val error = try {
                val json = Utilities.requestRelayToken(context, "ihealth", "YOUR_IHEALTH_AUTH_KEY", code, "iHealth")
                if (json == null) {
                    true
                } else {
                    Utilities.getCredentialPreferences(context).edit()
                        .putString(context.getString(R.string.ihealth_token), json.getString("access_token")).commit()
                    preferences.edit().putString(context.getString(R.string.ihealth_user_id), json.optString("user_id")).commit()
                    false
                }
            } catch (e: Exception) {
                Utilities.log(context, "error with iHealth token request: $e")
                true
            }
            preferences.edit().putBoolean(context.getString(R.string.ihealth_connection_error), error).commit()
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("ihealth_connection_settings_update"))
        }.start()
    }

    /** Forgets the token and the user id; the connection then reads as in error. */
    @JvmStatic
    fun deauthorize(context: Context) {
        Utilities.getCredentialPreferences(context).edit().remove(context.getString(R.string.ihealth_token)).commit()
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .remove(context.getString(R.string.ihealth_user_id))
            .putBoolean(context.getString(R.string.ihealth_connection_error), true).commit()
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("ihealth_connection_settings_update"))
    }
}
