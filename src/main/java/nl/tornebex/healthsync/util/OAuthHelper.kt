/*
 * Sends a Concept2 authorization code to the backend and opens the Withings authorisation page.
 * requestConcept2TokenAsync starts a thread that posts the code, sets or clears
 * concept2_connection_error in the default preferences and then broadcasts, so the settings screen
 * can read that flag. openWithingsAuth builds the authorisation URL, putting the value stored
 * under firebase_token into its state. It opens the URL in a custom tab or a browser intent, or
 * shows a dialog when nothing can open it.
 */
package nl.tornebex.healthsync.util

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.preference.PreferenceManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.DateFormat
import java.util.Locale
import org.json.JSONObject
import nl.tornebex.healthsync.R

/**
 * OAuth utilities: Concept2 token requests and Withings OAuth authorization.
 */
object OAuthHelper {

    private var dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.ENGLISH)

    /** Obtains an editor for the default preferences without changing or committing anything. */
    private fun resetPreferences(context: Context) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
    }

    /** Send the Concept2 authorization code to the token server and record whether the request succeeded. */
    private fun requestConcept2Token(context: Context, authorizationCode: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = sharedPref.edit()

        val c2Prefs = Utilities.getConcept2Preferences(context)
        val c2ConnectionError = c2Prefs.edit()

        try {
            // The code travels as an encoded query on the URL rather than in a body, so special
            // characters are escaped; e.g. a/b becomes a%2Fb.
            val postData = Uri.Builder().appendQueryParameter("code", authorizationCode).build()
            val data = postData.encodedQuery
            val url = URL("https://auth.example/concept2-token/?" + data)
            val conn = url.openConnection() as HttpURLConnection
            // Connecting and reading are each limited to one second, so a slow response cannot
            // hold this thread.
            conn.connectTimeout = 1000
            conn.readTimeout = 1000
            conn.doInput = true
            conn.useCaches = false
            conn.requestMethod = "POST"
            conn.setRequestProperty("Authorization", "YOUR_AUTHORIZATION_KEY")
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

            // No body is written, so all the server gets is the URL and the two headers.
            conn.connect()

            val responseCode = conn.responseCode
            // Any 4xx or 5xx status logs the error body, sets the connection error flag and
            // returns.
            if (responseCode >= 400) {
                // Reads the error body line by line and joins the lines without separators for the
                // log.
                val error = conn.errorStream
                val isErrorReader = InputStreamReader(error)
                val bufErrorReader = BufferedReader(isErrorReader)
                val errorSb = StringBuilder()
                var errorLine: String?
                while (true) {
                    errorLine = bufErrorReader.readLine()
                    if (errorLine == null) break
                    errorSb.append(errorLine)
                }
                bufErrorReader.close()
                isErrorReader.close()
                Utilities.logMessage(
                    context,
                    "httpresult error for C2 token request: " + responseCode + " error message: " + errorSb
                )
                // Every status of 400 or more ends here, so the flag stays set until a later
                // request gets a 200.
                editor.putBoolean(context.getString(R.string.concept2_connection_error), true)
                editor.commit()
                return
            }

            // Read the response
            val `in` = conn.inputStream
            val bufReader = BufferedReader(InputStreamReader(`in`))
            val line = bufReader.readLine()
            bufReader.close()

            if (line != null && line.length > 10) {
                val result = JSONObject(line)
            }
            // The logged result is the HTTP status text, not the body that was read above.
            val result = conn.responseMessage
            // Only codes below 400 reach this point, and only 200 clears the error flag; e.g. a
            // 204 sets it.
            when (responseCode) {
                200 -> if (context != null) {
                    Utilities.logInfo(context, "C2 token request result is ok: $result")
                    editor.putBoolean(context.getString(R.string.concept2_connection_error), false)
                    editor.commit()
                }
                else -> {
                    // log wrong token request
                    if (context != null) {
                        Utilities.logMessage(context, "C2 token request result is wrong")
                        editor.putBoolean(context.getString(R.string.concept2_connection_error), true)
                        editor.commit()
                    }
                }
            }


        } catch (e: Exception) {
            // log error
            if (context != null) {
                // Timeouts, network errors and a malformed first line over ten characters, which
                // JSONObject rejects, all end here and set the error flag.
                Utilities.logMessage(context, "error with C2 token request: $e")
                editor.putBoolean(context.getString(R.string.concept2_connection_error), true)
                editor.commit()
            }
        }

    }

    // --- Withings ---

    /** Open browser with Withings OAuth URL (Custom Tabs when a browser package is found, otherwise a browser intent). */
    fun openWithingsAuth(activity: Activity) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val builder = CustomTabsIntent.Builder()

        val customTabsIntent = builder.build()
        // The state parameter is still empty at this point. The value for it and then the scope
        // are appended below.
        var url =
            "https://account.withings.com/oauth2_user/authorize2?" + "response_type=code&" + "client_id=" + "YOUR_WITHINGS_CLIENT_ID" + "&redirect_uri=https://auth.example/withings&" + "state=" + ""
        // A missing value gives an empty string, so the state is then only the prefix or empty.
        val clientId = prefs.getString(activity.getString(R.string.firebase_token), "")
        // In the HMS flavour the state gets an encoded "H MS" prefix; e.g. a stored value
        // abc gives state=H%20MSabc.
        if (BuildFlavor.isHMS) {
            // The HMS flavour prefixes the state with an encoded "H MS"; e.g. a stored value of
            // abc gives state=H%20MSabc.
            url += "H%20MS$clientId&scope=user.info,user.metrics,user.activity"
        } else {
            url += clientId + "&scope=user.info,user.metrics,user.activity"
        }
        // When a browser package is found, the page opens in a custom tab pinned to it; otherwise
        // a generic VIEW intent is tried.
        var packageName = Utilities.findBrowserPackage(activity)
        Utilities.logMessage(activity, "browser package: $packageName")
        if (packageName != null) {
            customTabsIntent.intent.setPackage(packageName)
            // FLAG_ACTIVITY_CLEAR_TOP is added to the tab's intent before it is launched.
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            customTabsIntent.launchUrl(activity, Uri.parse(url))
        } else {
            try {
                val withingsUri = Uri.parse(url)
                val withingsIntent = Intent(Intent.ACTION_VIEW, withingsUri)
                // NEW_TASK with NO_HISTORY opens the page in its own task and leaves no entry to
                // return to.
                withingsIntent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(withingsIntent)
            } catch (e: ActivityNotFoundException) {
                // Shown only when no app can handle the VIEW intent.
                val switchingAlertBuilder = AlertDialog.Builder(activity, R.style.AlertDialogMaterialStyle)
                switchingAlertBuilder.setIcon(R.mipmap.ic_launcher)
                switchingAlertBuilder.setTitle(activity.getString(R.string.problem_webbrowser_missing_title))
                switchingAlertBuilder.setMessage(activity.getString(R.string.problem_webbrowser_missing_explanation))
                switchingAlertBuilder.setPositiveButton(activity.getString(R.string.ok_button_text)) { dialog, id -> onBrowserMissingDialogClick(activity, dialog, id) }
                switchingAlertBuilder.show()
            }
        }
    }

    private fun onBrowserMissingDialogClick(activity: Activity, dialog: DialogInterface, id: Int) {
        // The cast holds because the listener is attached to the AlertDialog built in
        // openWithingsAuth.
        Utilities.dismissDialog(activity, dialog as AlertDialog)
    }

    // --- Async wrappers ---

    fun requestConcept2TokenAsync(context: Context, code: String) {
        // The request does network I/O, so it runs off the calling thread. An exception that
        // escapes run goes to this handler and is logged instead of reaching the default handler.
        val thread = Concept2TokenThread(context, code)
        thread.setUncaughtExceptionHandler { _, ex ->
            Utilities.logMessage(context, "exception while sending Concept2 token message: ${Utilities.describeException(ex)}")
        }
        thread.start()
    }

    fun isEnabled(context: Context): Boolean = true

    fun getPlaceholderToken(context: Context): String = ""

    fun resetAsync(context: Context) {
        // Runs resetPreferences on a thread of its own, with the same kind of logging handler.
        val thread = ResetThread(context)
        thread.setUncaughtExceptionHandler { _, ex ->
            Utilities.logMessage(context, "exception while requesting C2 deletion: ${Utilities.describeException(ex)}")
        }
        thread.start()
    }

    private class Concept2TokenThread(
        private val context: Context,
        private val authorizationCode: String,
    ) : Thread() {
        /**
         * The broadcast goes out after the request has finished, whether it succeeded or not, and
         * setPackage keeps it inside this app.
         */
        override fun run() {
            requestConcept2Token(context, authorizationCode)
            // the screen shows the outcome when it hears this
            context.sendBroadcast(Intent("concept2_connection_settings_update").setPackage(context.packageName))
        }
    }

    private class ResetThread(
        private val context: Context,
    ) : Thread() {
        override fun run() {
            resetPreferences(context)
        }
    }
}
