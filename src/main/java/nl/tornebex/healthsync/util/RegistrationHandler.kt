package nl.tornebex.healthsync.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.R
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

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
                val url = URL("https://backend.example/mfp-token/?" +
                        Uri.Builder().appendQueryParameter("code", code).build().encodedQuery)
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 4000
                connection.requestMethod = "POST"
                connection.setRequestProperty("Authorization", "YOUR_MFP_AUTH_KEY")
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                if (connection.responseCode != 200) {
                    Utilities.log(context, "MyFitnessPal token request failed: ${connection.responseCode}")
                    true
                } else {
                    val json = JSONObject(connection.inputStream.bufferedReader().readText())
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
