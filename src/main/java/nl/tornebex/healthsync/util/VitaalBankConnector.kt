/*
 * Runs the same browser authorization as the other connectors, but it stores a token and a user id
 * instead of a token pair. startAuthorization opens the authorize page, or shows a dialog when no
 * browser can handle it. processAuthorizationCode swaps the code on a background thread. It puts
 * the token in the credential preferences and the user id in the default preferences. It then
 * saves the error flag and broadcasts an update to this app only. disconnect removes the token and
 * the user id but leaves the error flag as it is.
 */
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
 * Vitaal Bank connection. The authorization page redirects to the app
 * (nl.tornebex.healthsync://vitaalbank with the code, read by VitaalBankActivity); the backend
 * exchanges the code for the token and the user id.
 */
object VitaalBankConnector {

    fun startAuthorization(activity: Activity) {
        val url = "https://www.vitaalbank.nl/oauth/authorize?response_type=code" +
                "&client_id=YOUR_VITAAL_BANK_CLIENT_ID&redirect_uri=nl.tornebex.healthsync://vitaalbank"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // NO_HISTORY keeps the authorize page off the back stack once the app takes over the
        // redirect.
        intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
        // Without a chosen browser package, the system resolves the implicit view intent itself.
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
    fun processAuthorizationCode(context: Context, code: String) {
        // Only the flag and the broadcast report the outcome, because the caller gets nothing
        // back.
        Thread {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val error = try {
                val json = Utilities.requestRelayToken(context, "vitaalbank", "YOUR_VITAAL_BANK_AUTH_KEY", code, "Vitaal Bank")
                if (json == null) {
                    // A null relay reply sets the error flag and stores nothing.
                    true
                } else {
                    Utilities.getCredentialPreferences(context).edit()
                        .putString(context.getString(R.string.vitaal_bank_token), json.getString("access_token")).commit()
                    // optString gives an empty string when user_id is missing, so the connection
                    // still counts as successful.
                    preferences.edit().putString(context.getString(R.string.vitaal_bank_user_id), json.optString("user_id")).commit()
                    false
                }
            } catch (e: Exception) {
                // This also catches a reply without access_token, because getString throws on it.
                Utilities.log(context, "error with Vitaal Bank token request: $e")
                true
            }
            // The flag is written on every path, so a successful retry clears an earlier error.
            preferences.edit().putBoolean(context.getString(R.string.vitaal_bank_connection_error), error).commit()
            // setPackage keeps the broadcast inside this app, and it is sent only after the
            // synchronous commits.
            context.sendBroadcast(Intent("nl.tornebex.healthsync.VITAALBANKCONNECTIONSSETTINGSUPDATE").setPackage(context.packageName))
        }.start()
    }

    /** Forgets the token and the user id. */
    fun disconnect(context: Context) {
        // The token and the user id live in two different preference stores, so each one is
        // removed separately.
        Utilities.getCredentialPreferences(context).edit().remove(context.getString(R.string.vitaal_bank_token)).commit()
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .remove(context.getString(R.string.vitaal_bank_user_id)).commit()
    }
}
