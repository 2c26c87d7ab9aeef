/*
 * Shows the Strava connection state and completes the OAuth handshake when the app is reopened
 * through a strava-scheme redirect. onResume drives the flow: it registers a receiver for
 * connection-settings broadcasts and consumes the redirect's code or error once. Otherwise it
 * refreshes the status and closes the screen when the connection is fine and the user did not open
 * it. The error flag in default shared preferences is the shared state: onResume,
 * updateConnectionStatus and the receiver read it, and the redirect handling and deauthorizeStrava
 * write it. The receiver is registered only between onResume and onPause.
 */
package nl.tornebex.healthsync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.util.AppLinkHelper
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities

class StravaActivity : AppCompatActivity() {
    /**
     * Set from the invoked_by_user extra so that a good status keeps the screen open instead of
     * closing it; it is reset at every resume.
     */
    private var invokedByUser = false
    /**
     * Time of the last token request in milliseconds; the starting 0 lets the first code through.
     * A request at 10000 followed by a redirect at 13000 is skipped because 10000 > 13000 - 5000.
     */
    private var lastTokenRequestTime = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_strava)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so the onResume that follows sees the new redirect data and
        // extras.
        setIntent(intent)
    }

    override fun onPause() {
        // Paired with the registration in onResume, so the receiver is only active while the
        // activity is resumed.
        unregisterReceiver(statusReceiver)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // On this update broadcast the receiver refreshes the status and may close the screen.
        ContextCompat.registerReceiver(this, statusReceiver, IntentFilter("nl.tornebex.healthsync.STRAVACONNECTIONSETTINGSUPDATE"), ContextCompat.RECEIVER_EXPORTED)

        invokedByUser = false
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val error = preferences.getBoolean(getString(R.string.strava_connection_error), false)

        val deauthorizeStravaBtn = findViewById<View>(R.id.bt_deauthorize_strava)
        // Deauthorizing is offered only while no connection error is stored.
        if (error) {
            deauthorizeStravaBtn.visibility = View.GONE
        } else {
            deauthorizeStravaBtn.visibility = View.VISIBLE
        }

        // see if the activity was opened by the Strava authorization redirect
        val intent = intent
        var processingResponse = false

        if (intent != null) {
            var uri = intent.data

            if (uri != null) {
                val scheme = uri.scheme

                val editor = preferences.edit()

                if ("strava" == scheme) {
                    Utilities.writeDetailLog(this, "strava response: $uri")
                    // Clears the redirect URI so a later resume with the same intent does not
                    // handle the code a second time.
                    intent.data = null
                    val authCode = uri.getQueryParameter("code")
                    val errorParameter = uri.getQueryParameter("error")
                    val statusTextView = findViewById<TextView>(R.id.strava_connection_status)

                    // An error parameter takes precedence over a code; if neither is present
                    // nothing is written and processingResponse stays false.
                    if (errorParameter != null) {
                        statusTextView.text = getString(R.string.error_status)
                        editor.putBoolean(getString(R.string.strava_connection_error), true).apply()
                    } else if (authCode != null) {
                        editor.putBoolean(getString(R.string.strava_connection_error), false).apply()

                        if (lastTokenRequestTime <= System.currentTimeMillis() - 5000L) {
                            // only process once within 5 seconds
                            statusTextView.text = getString(R.string.processing_oauth_authorization)
                            lastTokenRequestTime = System.currentTimeMillis()
                            AppLinkHelper.requestAccessToken(this, authCode)
                            // Skips the status refresh below, so the screen keeps showing the
                            // processing text instead of the stored status.
                            processingResponse = true
                        } else {
                            Utilities.writeLog(this, "skip token message async for Strava, because already running at: " + lastTokenRequestTime + " time now: " + System.currentTimeMillis())
                        }
                    }
                }
            }

            val invokedByUserExtraName = getString(R.string.invoked_by_user)
            if (intent.getBooleanExtra(invokedByUserExtraName, false)) {
                invokedByUser = true
                // Removed so that a later resume of the same intent no longer counts as opened by
                // the user.
                intent.removeExtra(invokedByUserExtraName)
            }

        }

        // Runs only when no token request was started: a good status closes the screen unless the
        // user opened it.
        if (!processingResponse) {
            if (updateConnectionStatus() && !invokedByUser) {
                // not invoked by the user and the connection is ok, close activity
                finish()
            }
        }

    }

    fun onClickStravaIcon(view: View) {
        AppLinkHelper.openStrava(this)
    }

    /**
     * Sets the error flag before removing the connection, so status checks afterwards report an
     * error instead of the old user id.
     */
    fun deauthorizeStrava(view: View) {
        val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
        editor.putBoolean(getString(R.string.strava_connection_error), true).apply()
        SyncSettings.removeConnection(this, "strava")
        AppLinkHelper.deauthorize(this)
        finish()
    }

    private val statusReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Utilities.writeLog(context, "on receive strava act")
            updateConnectionStatus()
            val preferences = PreferenceManager.getDefaultSharedPreferences(this@StravaActivity)
            val initializationRunning = preferences.getBoolean(getString(R.string.initialization_running), false)
            val errorValue = preferences.getBoolean(this@StravaActivity.getString(R.string.strava_connection_error), false)
            // The screen stays open when no initialization is running and either the user opened
            // it or the connection is in error; while initialization runs it always closes.
            if (!initializationRunning && (invokedByUser || errorValue)) {
                return
            }
            // close activity
            finishActivity()
        }
    }

    private fun finishActivity() {
        finish()
    }

    /**
     * Returns false only when the error flag is set. Without the flag it shows OK and the stored
     * user id, or an empty text if none is stored.
     */
    private fun updateConnectionStatus(): Boolean {
        var result = true // assume update has been done

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val error = preferences.getBoolean(getString(R.string.strava_connection_error), false)

        Utilities.writeLog(this, "strava activity update data invoked, error: $error")

        val statusView = findViewById<TextView>(R.id.strava_connection_status)
        val userIdView = findViewById<TextView>(R.id.strava_user_id)

        val stravaUserId = preferences.getString(getString(R.string.strava_user_id), "")

        if (!error) {
            statusView.text = getString(R.string.ok_button_text)
            userIdView.text = stravaUserId
        } else {
            statusView.text = getString(R.string.error_status)
            result = false
        }

        return result
    }

    companion object
}
