/*
 * Reports the device's ANDROID_ID and first sync day to a registration server at most once per
 * threshold period. registerInstallationIfDue compares the last registration time with
 * Utilities.getThresholdTime, uploads, then saves the current time. uploadInstallationId sends a
 * POST with no body and only logs the response, except that a 419 reply moves the first sync time
 * back ten days unless unlimited usage is set.
 */
package nl.tornebex.healthsync.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import androidx.preference.PreferenceManager
import java.net.HttpURLConnection
import java.net.URL
import nl.tornebex.healthsync.R

class InstallationRegistrar(private val context: Context) {
    private val preferencesManager: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun registerInstallationIfDue() {
        val pre = PreferenceManager.getDefaultSharedPreferences(context)

        val lastRegistrationTime = pre.getLong(
            context.getString(R.string.last_time_installation_registration),
            0
        )
        // Registration is due when the saved time, which is 0 before the first registration, is
        // older than the threshold.
        if (lastRegistrationTime < Utilities.getThresholdTime()) {
            uploadInstallationId()
            // The time is saved even when the upload failed, because uploadInstallationId catches
            // every exception and returns normally; a failed attempt therefore waits for the next
            // period.
            pre.edit().putLong(
                context.getString(R.string.last_time_installation_registration),
                System.currentTimeMillis()
            ).commit()
        }
    }

    private fun uploadInstallationId() {
        @SuppressLint("HardwareIds")
        val installationId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val installationTime = preferencesManager.getLong(context.getString(R.string.first_sync_day), 0)
        Utilities.writeLog(context, "store id: $installationId")

        // Without an ANDROID_ID nothing is sent, but the caller still records the attempt.
        if (installationId != null) {
            try {
                // The id and installation time are sent as query parameters, since the request has
                // no body.
                val url = URL(
                    "https://server.registration-service.example/installation-registration?token="
                            + installationId + "&installationTime=" + installationTime
                )
                val urlConnection = url.openConnection() as HttpURLConnection

                urlConnection.doInput = true
                urlConnection.doOutput = false
                urlConnection.useCaches = false
                // The 5000 ms timeout applies only to the connect step.
                urlConnection.connectTimeout = 5000
                urlConnection.requestMethod = "POST"
                urlConnection.setRequestProperty("Content-Type", "text/plain")
                urlConnection.setRequestProperty("Authorization", "AUTHORIZATION_PLACEHOLDER")
                urlConnection.connect()

                // Reading responseCode sends the request and waits for the reply.
                when (val responseCode = urlConnection.responseCode) {
                    201 -> {
                        Utilities.writeLog(context, "id stored successfully")
                    }

                    // A 419 reply moves the first sync time to ten days ago for users without
                    // unlimited usage.
                    419 -> {
                        val unlimited = preferencesManager.getBoolean(context.getString(R.string.unlimited_usage), false)
                        val message = urlConnection.responseMessage
                        Utilities.writeLog(context, "store id returned 419: $message unlimited usage: $unlimited")
                        if (!unlimited) Utilities.setFirstSyncTime(context, Utilities.getTimeDaysAgo(10))
                    }

                    else -> {
                        Utilities.writeLog(context, "store id failed: $responseCode")
                    }
                }

            } catch (e: Exception) {
                Utilities.writeLog(context, "store id failed: $e")
            }
        }
    }

    /**
     * Always returns the same fixed text.
     */
    fun getStatus(): String {
        return "not available"
    }

    /**
     * Ignores token changes; nothing is stored or sent.
     */
    fun onTokenChanged(context: Context, oldToken: String, newToken: String) {
        // do nothing
    }
}
