package nl.tornebex.healthsync.util

import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.R

/**
 * MyFitnessPal registration: the code that the backend handed to the app by push message (an extra
 * of MFPActivity or the stored code) is exchanged with the backend for the token and the user id.
 */
object RegistrationHandler {

    /** Exchanges the code on a thread of its own; the screen hears the outcome by its update broadcast. */
    fun process(context: Context, code: String) {
        Thread {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val error = try {
                val json = Utilities.requestRelayToken(context, "mfp", "YOUR_MFP_AUTH_KEY", code, "MyFitnessPal")
                if (json == null) {
                    true
                } else {
                    Utilities.getCredentialPreferences(context).edit()
                        .putString(context.getString(R.string.mfp_token), json.getString("access_token")).commit()
                    preferences.edit().putString(context.getString(R.string.mfp_user_id), json.optString("user_id")).commit()
                    false
                }
            } catch (e: Exception) {
                Utilities.log(context, "error with MyFitnessPal token request: $e")
                true
            }
            preferences.edit().putBoolean(context.getString(R.string.mfp_connection_error), error).commit()
            context.sendBroadcast(Intent("mfp_connection_settings_update").setPackage(context.packageName))
        }.start()
    }
}
