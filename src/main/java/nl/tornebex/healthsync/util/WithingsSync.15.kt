package nl.tornebex.healthsync.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import androidx.preference.PreferenceManager
import customtabs.CustomTabsIntent
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import nl.tornebex.healthsync.MainActivity
import nl.tornebex.healthsync.R

object WithingsSync {

    fun refreshToken(context: Context, code: String?): Boolean{
        return try {
            refreshToken(context, code, false)
        } catch (e: FileNotFoundException) {
            // second attempt after a missing resource
            try {
                Utilities.log(context, "second intent to send refresh token W: $e")
                // A FileNotFoundException gets exactly one more attempt with the same arguments.
                // Any other exception, or a failure on the second attempt, returns false instead
                // of propagating.
                refreshToken(context, code, false)
            } catch (e2: Exception) {
                Utilities.log(context, "error with refresh token request: $e")
                false
            }
        } catch (e: Exception) {
            Utilities.log(context, "error with refresh token request: $e")
            false
        }
    }

    fun requestAccessToken2(context: Context, code: String) {

        val handlerThread = ContextTaskThreadB(context, code)
        // Exceptions that escape the thread go to onTokenMessageError instead of the default
        // handler. The handler must be set before start().
        handlerThread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler {
                t, e -> onTokenMessageError(context, t, e)
        }
        handlerThread.start()

    }

    fun deregisterUser(context: Context, userID: String?): Boolean {

        // Without a user id no request is sent.
        if (userID == null) {
            Utilities.log(context, "send user deregistration for Withings fails: userid is null")
            return false
        }

        try {
            val deviceurl = "https://api.backend.example/withings-revoke-user/" + "?userID=" + userID
            val url = URL(deviceurl)
            val conn = url.openConnection() as HttpURLConnection

            // prepare POST and get response
            conn.doInput = true
            conn.doOutput = false
            conn.useCaches = false

            // Only the connect timeout is set here. 4000 ms here, 5000 ms for the notify calls.
            conn.connectTimeout = 4000     /* milliseconds */
            conn.requestMethod = "POST"

            conn.setRequestProperty("Content-Type", "text/plain")
            conn.setRequestProperty("Authorization", "vendor.example")
            conn.connect()

            val httpResult = conn.responseCode

            when {
                // Only 202 counts as success. 404 and any other code return false, and so does any
                // exception.
                httpResult == 202 -> {
                    val responseStream =
                        InputStreamReader(conn.inputStream)
                    val responseStreamReader =
                        BufferedReader(responseStream)
                    // The body is read to the end and discarded. Only the status decides the
                    // result.
                    while (responseStreamReader.readLine() != null) {
                    }

                    responseStreamReader.close()
                    responseStream.close()
                    Utilities.log(context, "httpresult is ok for Withings user deregistration request")

                }
                httpResult == 404 -> {
                    Utilities.log(context, "httpresult Withings user deregistration says no: $httpResult")
                    return false
                }
                else -> {
                    Utilities.log(context, "httpresult Withings user deregistration not ok: $httpResult")
                    return false
                }
            }
            return true
        }

        catch (e: Exception) {
            Utilities.log(context, "get Withings user deregistration failed: $e")
            return false
        }
    }

    fun startAuthorization(activity: Activity) {

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)

        // start a custom tab when a browser package is found, otherwise a browser
        val customBuilder = CustomTabsIntent.CustomTabsIntentBuilder()
        val customTabsIntent = customBuilder.build()

        // state key for Withings: stored firebase token, otherwise fixed prefix with id and system time in milliseconds
        val firebaseDeviceToken = sharedPref.getString(
            activity.getString(R.string.firebase_token),
            "healthsync_" + Utilities.generateId() + System.currentTimeMillis()
        )
        // With the custom-tabs flavor the state in the URL carries a fixed prefix before the
        // token. SettingsSyncTask below always receives the token without that prefix. It runs in
        // the background, so it may still be running when the browser opens.
        val wiurl: String
        if (BuildFlavor.CustomTabsSupport.isEnabled()) {
            wiurl =
                "https://account.withings.com/oauth2_user/authorize2?response_type=code&client_id=YOUR_WITHINGS_CLIENT_ID&redirect_uri=https://api.backend.example/withings&state=H%20MS" + firebaseDeviceToken +
                        "&scope=user.info,user.metrics,user.activity"
        } else {
            wiurl =
                "https://account.withings.com/oauth2_user/authorize2?response_type=code&client_id=YOUR_WITHINGS_CLIENT_ID&redirect_uri=https://api.backend.example/withings&state=" + firebaseDeviceToken +
                        "&scope=user.info,user.metrics,user.activity"
        }

        // pass the state to the settings task
        SettingsSyncTask(activity).execute(
            firebaseDeviceToken,
            "",
            "",
            "",
            "",
            ""
        )

        val packageName = Utilities.getBrowserPackage(activity)
        Utilities.log(
            activity,
            "browser package: $packageName url: $wiurl"
        )
        if (packageName == null) {

            try {
                val uri = Uri.parse(wiurl)
                val startIntent = Intent(Intent.ACTION_VIEW, uri)
                // NO_HISTORY keeps the authorization page off the back stack. NEW_TASK opens it in
                // its own task.
                startIntent.flags =
                    Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(startIntent)
            } catch (notInstalledException: ActivityNotFoundException) {
                // no browser found, show dialog
                val builder = AlertDialog.Builder(activity, R.style.AlertDialogMaterialStyle)
                // This dialog appears only when no activity can handle ACTION_VIEW for the URL.
                builder.setIcon(R.mipmap.ic_launcher)
                builder.setTitle(activity.getString(R.string.problem_webbrowser_missing_title))
                builder.setMessage(
                    activity.getString(
                        R.string.problem_webbrowser_missing_explanation
                    )
                )
                builder.setPositiveButton(activity.getString(R.string.ok_button_text)) { di, which ->
                    onDialogDismissed(
                        activity,
                        di,
                        which
                    )
                }
                builder.show()
            }

        } else {

            // open authorization dialog in the customtab browser
            customTabsIntent.intent.setPackage(packageName)
            customTabsIntent.intent.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
            )
            customTabsIntent.launchUrl(
                activity,
                Uri.parse(wiurl)
            )
        }
    }

    fun showSubscriptionRequiredDialog(activity: MainActivity): AlertDialog {

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)

        // show dialog to inform user that subscription is required
        val builder = AlertDialog.Builder(activity, R.style.AlertDialogMaterialStyle)
        builder.setIcon(R.mipmap.ic_launcher)
        builder.setTitle(activity.getString(R.string.subscription_required_title))
        // If no price is stored, the message is formatted with an empty string.
        builder.setMessage(
            activity.getString(
                R.string.withings_subscription_required_message,
                sharedPref.getString(
                    activity.getString(R.string.withings_subscription_price),
                    "")
            ))
        // The positive button calls onDisconnectWithingsClick, and cancel calls
        // onWithingsLicenseErrorCancel with the same preferences.
        builder.setPositiveButton(activity.getString(R.string.subscribe_now_title)) { di, which -> onDisconnectWithingsClick(activity, di, which)  }
        builder.setNegativeButton(activity.getString(R.string.cancel_button_text))
        { di, which -> onWithingsLicenseErrorCancel(activity, sharedPref, di, which) }
        // The shown dialog is returned so the caller can dismiss it later.
        return builder.show()
    }


    class SettingsSyncTask(private val context: Context) :
        AsyncTask<String?, Void?, Void?>() {

        override fun doInBackground(vararg settingsData: String?): Void? {

            // All strings are passed on positionally to updateSettings on a background thread.
            // Callers pad unused positions with empty strings.
            updateSettings(context, *settingsData)

            return null
        }
    }


    fun revokeSubscriptions(context: Context, access_token: String?, appli: Int): Boolean {

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = sharedPref.edit()
        try {
            val wiURL =
                URL("https://wbsapi.withings.net/notify?action=revoke&callbackurl=https://api.backend.example/withings-notif&appli=" +
                        appli.toString()
                )
            val conn =
                wiURL.openConnection() as HttpURLConnection

            conn.useCaches = false
            conn.connectTimeout = 5000     /* milliseconds */
            conn.requestMethod = "GET"
            conn.setRequestProperty(
                "Authorization",
                "Bearer $access_token"
            )
            conn.setRequestProperty(
                "Content-Type",
                "application/x-www-form-urlencoded"
            )
            conn.connect()

            // read result
            val inputStream =
                BufferedReader(InputStreamReader(conn.inputStream))
            // Only the first line of the body is kept, and it is used only for the detail log.
            val result = inputStream.readLine()
            inputStream.close()

            // The response code is read only after the body. HttpURLConnection's getInputStream
            // throws for status 400 and above, so those responses go to the catch blocks and count
            // as retries instead of reaching the else branch below.
            val responseCode = conn.responseCode
            val responseMessage = conn.responseMessage

            if (responseCode == 200) {

                Utilities.log(
                    context,
                    "revoke subscriptions notification result is ok: $responseMessage"
                )
                Utilities.logDetail(context, "revoke subscriptions notification response: $result")
                // A 200 response clears the error flag and resets the retry count. commit() writes
                // synchronously before returning.
                editor.putBoolean(
                    context.getString(R.string.withings_connection_error),
                    false
                )


                // reset errorcount
                editor.putInt(
                    context.getString(R.string.withings_connection_retry_count),
                    0
                )
                editor.commit()
                return true
            } else {
                // A non-200 response that did not throw sets the error flag at once and leaves the
                // retry count unchanged.
                val wrongresultcode = "revoke subscriptions result is wrong"
                Utilities.log(context, wrongresultcode)
                editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                editor.commit()
            }


        } catch (e: UnknownHostException) {

            Utilities.log(
                context,
                "unknown host error with W revoke subscriptions notifications: $e"
            )
            // The counter and the error flag work together: a failure increments the retry count
            // until it exceeds 5, and only then sets the error flag. Starting from 0, failures one
            // to six raise the count to 6, and the seventh failure sets the flag. The count then
            // stays at 6 until a 200 resets it.
            if (sharedPref.getInt(
                    context.getString(R.string.withings_connection_retry_count),
                    0
                ) > 5
            ) {
                editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                editor.commit()
            } else {
                editor.putInt(
                    context.getString(R.string.withings_connection_retry_count),
                    sharedPref.getInt(
                        context.getString(R.string.withings_connection_retry_count),
                        0
                    ) + 1
                )
                editor.commit()
            }
        } catch (e: SocketTimeoutException) {

            Utilities.log(
                context,
                "socket timeout error with W revoke subscriptions notifications: $e"
            )
            if (sharedPref.getInt(
                    context.getString(R.string.withings_connection_retry_count),
                    0
                ) > 5
            ) {
                editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                editor.commit()
            } else {
                editor.putInt(
                    context.getString(R.string.withings_connection_retry_count),
                    sharedPref.getInt(
                        context.getString(R.string.withings_connection_retry_count),
                        0
                    ) + 1
                )
                editor.commit()
            }
        } catch (e: Exception) {

            Utilities.log(
                context,
                "error with revoke subscriptions notifications: $e"
            )
            if (sharedPref.getInt(
                    context.getString(R.string.withings_connection_retry_count),
                    0
                ) > 5
            ) {
                editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                editor.commit()
            } else {
                editor.putInt(
                    context.getString(R.string.withings_connection_retry_count),
                    sharedPref.getInt(
                        context.getString(R.string.withings_connection_retry_count),
                        0
                    ) + 1
                )
                editor.commit()
            }
        }

        // Every path except a 200 response ends here, so the caller only sees success or failure.
        // The stored flag and count are what record why it failed.
        return false
    }

    fun subscribeNotifications(
        context: Context,
        access_token: String?,
        appli: Int
    ): Boolean {

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = sharedPref.edit()

        try {
            // appli is appended as its decimal text. The callback URL and action stay fixed.
            val wiURL =
                URL("https://wbsapi.withings.net/notify?action=subscribe&callbackurl=https://api.backend.example/withings-notif&appli=" +
                        appli
                )
            val conn =
                wiURL.openConnection() as HttpURLConnection

            conn.useCaches = false
            conn.connectTimeout = 5000     /* milliseconds */
            conn.requestMethod = "GET"
            conn.setRequestProperty(
                "Authorization",
                "Bearer $access_token"
            )
            conn.setRequestProperty(
                "Content-Type",
                "application/x-www-form-urlencoded"
            )
            conn.connect()

            // read result
            val inputStream =
                BufferedReader(InputStreamReader(conn.inputStream))
            val result = inputStream.readLine()
            inputStream.close()

            val responseCode = conn.responseCode
            val responseMessage = conn.responseMessage

            when {
                // Same outcome rules as revokeSubscriptions. A 200 clears the error flag and
                // resets the retry count. A non-200 response that did not throw sets the flag
                // without counting a retry.
                responseCode == 200 -> {
                    Utilities.log(
                        context,
                        "subscribe notification result is ok: $responseMessage"
                    )
                    Utilities.logDetail(context, "subscribe notification response: $result")
                    editor.putBoolean(
                        context.getString(R.string.withings_connection_error),
                        false
                    )

                    // reset errorcount
                    editor.putInt(
                        context.getString(R.string.withings_connection_retry_count),
                        0
                    )
                    editor.commit()
                    return true
                }
                else -> {
                    val wrongresultcode = "subscribe notification result is wrong"
                    Utilities.log(context, wrongresultcode)
                    editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                    editor.commit()
                }
            }

        } catch (e: UnknownHostException) {

            Utilities.log(
                context,
                "unknown host error with W subscribe notifications: $e"
            )
            // Same retry rule as revokeSubscriptions: the count rises to 6, and the seventh
            // consecutive failure sets the error flag.
            if (sharedPref.getInt(
                    context.getString(R.string.withings_connection_retry_count),
                    0
                ) > 5
            ) {
                editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                editor.commit()
            } else {
                editor.putInt(
                    context.getString(R.string.withings_connection_retry_count),
                    sharedPref.getInt(
                        context.getString(R.string.withings_connection_retry_count),
                        0
                    ) + 1
                )
                editor.commit()
            }
        } catch (e: SocketTimeoutException) {

            Utilities.log(
                context,
                "socket timeout error with W subscribe notifications: $e"
            )
            if (sharedPref.getInt(
                    context.getString(R.string.withings_connection_retry_count),
                    0
                ) > 5
            ) {
                editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                editor.commit()
            } else {
                editor.putInt(
                    context.getString(R.string.withings_connection_retry_count),
                    sharedPref.getInt(
                        context.getString(R.string.withings_connection_retry_count),
                        0
                    ) + 1
                )
                editor.commit()
            }
        } catch (e: Exception) {

            Utilities.log(
                context,
                "error with subscribe notifications: $e"
            )
            if (sharedPref.getInt(
                    context.getString(R.string.withings_connection_retry_count),
                    0
                ) > 5
            ) {
                editor.putBoolean(context.getString(R.string.withings_connection_error), true)
                editor.commit()
            } else {
                editor.putInt(
                    context.getString(R.string.withings_connection_retry_count),
                    sharedPref.getInt(
                        context.getString(R.string.withings_connection_retry_count),
                        0
                    ) + 1
                )
                editor.commit()
            }
        }

        // Reached on every path except a 200 response.
        return false

    }
}
