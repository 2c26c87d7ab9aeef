/*
 * Links the app to Ride with GPS through OAuth. openAuthorizationPage sends the user to the
 * authorization page with the messaging token as the state value and a redirect to the app's
 * backend. exchangeToken later swaps the returned code, through the backend, for an access token.
 * It stores the token in the ride preferences, and the user id and the ride_connection_error flag
 * in the default preferences. Every path ends in a settings-update broadcast to this app.
 * AppLinkHelper.clearAppLink removes the same stored values.
 */
package nl.tornebex.healthsync.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.preference.PreferenceManager
import androidx.browser.customtabs.CustomTabsIntent
import org.json.JSONObject
import nl.tornebex.healthsync.R
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

object RideWithGpsConnector {
    fun openAuthorizationPage(activity: Activity) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)

        val browser_intent = CustomTabsIntent.Builder().build()
        // the firebase token is passed on in the state parameter
        val fcm_token = preferences.getString(activity.getString(R.string.firebase_token), "")
        var token_url = ""
        // The hms flavor puts the fixed prefix shown in front of the token, as
        // registerHmsSubscription does for Strava; the other flavor sends the token alone.
        if (BuildFlavor.isHMS) {
            token_url =
                    "https://ridewithgps.com/oauth/authorize?response_type=code&client_id=YOUR_CLIENT_ID&response_type=code&redirect_uri=https%3A%2F%2Fbackend.example%2Fridewithgps-auth&state=H%20MS${fcm_token}"
        } else {
            token_url =
                    "https://ridewithgps.com/oauth/authorize?response_type=code&client_id=YOUR_CLIENT_ID&response_type=code&redirect_uri=https%3A%2F%2Fbackend.example%2Fridewithgps-auth&state=${fcm_token}"
        }

        // without a known browser package a plain view intent is used, otherwise a tab in that browser
        val packageName = Utilities.getBrowserPackage(activity)
        Utilities.logDebug(activity, "browser package: " + packageName)
        if (packageName == null) {
            try {
                val uri = Uri.parse(token_url)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                // The two flags are distinct bits, so adding them gives the same value as or-ing
                // them.
                intent.flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_NO_HISTORY
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // No app can open the URL, so a dialog explains that a browser is missing, and its
                // OK button dismisses it through Utilities.dismissDialog.
                val builder =
                        AlertDialog.Builder(activity, R.style.AlertDialogMaterialStyle)
                builder.setIcon(R.mipmap.ic_launcher)
                builder.setTitle(activity.getString(R.string.problem_webbrowser_missing_title))
                builder.setMessage(activity.getString(R.string.problem_webbrowser_missing_explanation))
                val okButtonClickListener =
                        DialogInterface.OnClickListener { dialog: DialogInterface, _: Int ->
                            Utilities.dismissDialog(
                                    activity,
                                    dialog as AlertDialog
                            )
                        }
                builder.setPositiveButton(
                        activity.getString(R.string.ok_button_text),
                        okButtonClickListener
                )
                builder.show()
            }
        } else {
            // The custom tab is pinned to the browser package that was found and gets the same two
            // flags as the plain intent.
            browser_intent.intent.setPackage(packageName)
            browser_intent.intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_NO_HISTORY
            )
            browser_intent.launchUrl(activity, Uri.parse(token_url))
        }
    }

    /**
     * Blocks on the network, so Android forbids calling it on the main thread. The
     * ride_connection_error flag ends false only when the status is 200 and the body was either
     * missing, 10 characters or shorter, or held an access token. A 4xx or 5xx status, a missing
     * token, any other status or an exception sets it true.
     */
    fun exchangeToken(context: Context, code: String) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = preferences.edit()
        val editor_ride = Utilities.getRidePreferences(context).edit()
        var connection: HttpURLConnection? = null
        try {
            val builder = Uri.Builder()
            builder.appendQueryParameter("code", code)
            val query = builder.build().encodedQuery
            // Uri.Builder has already encoded the code, so the query is appended as it is.
            val url: URL = URL(
                    "https://backend.example/ridewithgps-token/?" + query
            )
            connection = url.openConnection() as HttpURLConnection
            // The connect and read phases are each limited, to 1000 ms.
            connection.connectTimeout = 1000
            connection.readTimeout = 1000
            connection.doInput = true
            connection.useCaches = false
            connection.requestMethod = "POST"
            connection.setRequestProperty("Authorization", "YOUR_RIDE_AUTH_KEY")
            connection.setRequestProperty(
                    "Content-Type", "application/x-www-form-urlencoded"
            )
            connection.connect()
            val responseCode: Int = connection.responseCode
            // For any 4xx or 5xx status, the error body is read only to be logged. The method then
            // sets the error flag, sends the broadcast and returns.
            if (responseCode >= 400) {
                // error response
                val isr = InputStreamReader(connection.errorStream)
                val rd = BufferedReader(isr)
                var line: String?
                val response = StringBuilder()
                // The lines of the error body are joined without separators.
                while (rd.readLine().also { line = it } != null) {
                    response.append(line)
                }
                rd.close()
                isr.close()
                Utilities.logDebug(
                        context,
                        "httpresult error for RideWithGPS token request: $responseCode error message: $response"
                )
                editor.putBoolean(context.getString(R.string.ride_connection_error), true)
                editor.commit()
                val errorIntent = Intent()
                errorIntent.action = "nl.tornebex.healthsync.RIDEWITHGPSCONNECTIONSETTINGSUPDATE"
                errorIntent.setPackage(context.packageName)
                context.sendBroadcast(errorIntent)
                // The finally block still disconnects. The broadcast at the end is not reached, so
                // this is the only broadcast on this path.
                return
            }
            val str = connection.inputStream
            val reader = BufferedReader(InputStreamReader(str))
            // Only the first line of the body is read and parsed.
            var body: String? = reader.readLine()
            reader.close()
            var tokenRequestOk = true
            // A missing body, or one of 10 characters or fewer, skips parsing and leaves
            // tokenRequestOk true, so a 200 with such a body still counts as success below.
            if (body != null && body.length > 10) {
                Utilities.logDebug(context, "ride with gps token response received")
                val json = JSONObject(body)
                if (!json.has("access_token")) {
                    Utilities.logDebug(context, "error RideWithGPS token request")
                    editor.putBoolean(
                            context.getString(R.string.ride_connection_error), true
                    )
                    editor.commit()
                    tokenRequestOk = false
                } else {
                    val tokenValue = json.getString("access_token")
                    // The token is committed to the separate ride preferences before the user id
                    // and the flag go to the default ones.
                    editor_ride.putString(context.getString(R.string.ride_token), tokenValue)
                    editor_ride.commit()
                    val userIdValue: Long = json.getLong("user_id")
                    editor.putLong(
                            context.getString(R.string.ride_user_id),
                            userIdValue
                    )
                    editor.putBoolean(
                            context.getString(R.string.ride_connection_error), false
                    )
                    editor.commit()
                }
            }
            val responseMessage = connection.responseMessage
            // 4xx and 5xx statuses have already returned, so this else branch catches statuses
            // such as 201 or 3xx and sets the error flag.
            if (responseCode == 200 && tokenRequestOk) {
                Utilities.logInfo(
                        context, "RideWithGPS token request result is ok: $responseMessage"
                )
                editor.putBoolean(
                        context.getString(R.string.ride_connection_error), false
                )
                editor.commit()
            } else {
                Utilities.logError(context, "RideWithGPS token request result is wrong")
                editor.putBoolean(
                        context.getString(R.string.ride_connection_error), true
                )
                editor.commit()
            }
        } catch (e: Exception) {
            Utilities.logError(context, "error with RideWithGPS token request: $e")
            editor.putBoolean(context.getString(R.string.ride_connection_error), true)
            editor.commit()
        } finally {
            // Runs on every path, including the early return for error statuses and the catch.
            connection?.disconnect()
        }
        // now update settings screen
        val intent = Intent()
        intent.action = "nl.tornebex.healthsync.RIDEWITHGPSCONNECTIONSETTINGSUPDATE"
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }
}
