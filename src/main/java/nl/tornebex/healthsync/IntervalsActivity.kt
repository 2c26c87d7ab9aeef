package nl.tornebex.healthsync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nl.tornebex.healthsync.util.IntervalsIcuSync
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities

class IntervalsActivity : AppCompatActivity() {
    companion object {
        /**
         * The same id is used in every cancel call, so any notification posted under it is removed
         * once a callback is handled.
         */
        var notificationId = 9987
    }

    private var invokedByUser = false

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intervals)

        // fill the reset explanation with the source name
        val resetExplanationText = getString(R.string.generic_reset_explanation, getString(R.string.intervals))
        val resetExplanation = findViewById<TextView>(R.id.reset_explanation)
        resetExplanation.text = resetExplanationText
    }

    /**
     * Replacing the activity's intent lets the following onResume read the new callback data
     * instead of the intent the activity was first created with.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Store the new intent in the activity's intent
        setIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(receiver)
    }

    override fun onResume() {
        super.onResume()

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = sharedPreferences.edit()

        // reset the invokedByUser flag
        invokedByUser = false

        // register receiver to close the current activity from another activity when authorization process has been finished
        ContextCompat.registerReceiver(this, receiver, IntentFilter("nl.tornebex.healthsync.INTERVALSCONNECTIONSETTINGSUPDATE"),
            ContextCompat.RECEIVER_NOT_EXPORTED)

        // check if any token is stored
        val token = sharedPreferences.getString(getString(R.string.intervals_auth_token), null)

        // check if any code is received
        val urlIntent = intent
        val notificationMgr = NotificationManagerCompat.from(this)
        val registrationKey = sharedPreferences.getString(getString(R.string.process_intervals_registration_key), null)
        val codeBackup = sharedPreferences.getString(getString(R.string.intervals_authorization_code_to_be_processed), null)
        var codeFound = false


        // The pending code was read into codeBackup above, so it is cleared here before any branch
        // runs. Each stored code is then consumed by at most one resume, even when no branch
        // matches.
        editor.putString(getString(R.string.intervals_authorization_code_to_be_processed), null)
        editor.commit()

        Utilities.log(this, "Intervals.icu intent is not null: " + (urlIntent != null).toString() + "  backup is: " + (codeBackup != null).toString())
        Utilities.log(this, "Intervals.icu intent: " + urlIntent?.data)
        // Branch order sets priority: a direct app link first, then a registration-key extra (only
        // if a code was pending), then a stored registration key, then a stored token. Only the
        // first matching source starts authorization on this resume.
        if (urlIntent?.data?.authority == "oauth.example") {
            // remember that oauth activity was started via direct code
            editor.putBoolean(getString(R.string.direct_intervals_app_link_received), true)
            editor.commit()
            notificationMgr.cancel(notificationId)

            val code = urlIntent.data?.getQueryParameter("code")
            Utilities.log(this, "Intervals intent code received: ${code != null}")
            if (code != null) {
                // update connection status label
                val text: TextView = findViewById(R.id.intervals_connection_status)
                text.text = this.getString(R.string.processing_oauth_authorization)

                // process the received code
                lifecycleScope.launch(Dispatchers.IO) {
                    IntervalsIcuSync.completeAuthorization(this@IntervalsActivity, code)
                }
                codeFound = true
            }
            // cancel the notification (if there was any)
            notificationMgr.cancel(notificationId)

            // clean up (stored code)
            editor.putString(getString(R.string.intervals_authorization_code_to_be_processed), null)
            editor.commit()

            // clear intent
            urlIntent.data = null

            // clear stored token
            editor.remove(getString(R.string.intervals_auth_token)).commit()

        } else if (urlIntent?.hasExtra(getString(R.string.intervals_registration_key)) == true && codeBackup != null) {
            // callback with registration key - complete the authorization
            editor.putBoolean(getString(R.string.direct_intervals_app_link_received), false)
            editor.commit()
            val regKey = urlIntent.getStringExtra(getString(R.string.intervals_registration_key))
            Utilities.log(this, "Intervals code received: ${regKey != null} stored: ${registrationKey != null}")
            if (regKey != null) {
                val text: TextView = findViewById(R.id.intervals_connection_status)
                text.text = this.getString(R.string.processing_oauth_authorization)
                lifecycleScope.launch(Dispatchers.IO) {
                    IntervalsIcuSync.completeAuthorization(this@IntervalsActivity, regKey)
                }
                codeFound = true
            }
            editor.remove(getString(R.string.intervals_auth_token)).commit()
        } else if (registrationKey != null && registrationKey.isNotEmpty()) {
            // if reached here, we will try to complete the authorization with the registrationKey stored in the app preferences
            Utilities.logDebug(this, "Intervals code stored: ${registrationKey.isNotEmpty()}")
            editor.putBoolean(getString(R.string.direct_intervals_app_link_received), false)
            editor.putBoolean(getString(R.string.intervals_connection_error), false)// clear any previous connection error
            editor.remove(getString(R.string.process_intervals_registration_key))
            editor.commit()
            // update connection status label
            val text: TextView = findViewById(R.id.intervals_connection_status)
            text.text = this.getString(R.string.processing_oauth_authorization)
            notificationMgr.cancel(notificationId)
            lifecycleScope.launch(Dispatchers.IO) {
                IntervalsIcuSync.completeAuthorization(this@IntervalsActivity, registrationKey)
            }
            codeFound = true
            // clear stored token
            editor.remove(getString(R.string.intervals_auth_token)).commit()
        } else if ((!codeFound) && (token != null)) {
            // A stored token without this marker is left untouched, and the screen falls through
            // to a plain status update.
            if (token.contains("healthsync")) {
                // special case: only a token was received
                // retrieve the auth code from the server with the received token (retried once), then remove the token
                Utilities.log(this, "processing special intervals auth token - retrieve code from server with token")
                lifecycleScope.launch(Dispatchers.IO) {
                    // The Elvis operator makes the second fetch run only when the first returns
                    // null, so there is at most one retry. Completion is skipped if both return
                    // null.
                    val code = IntervalsIcuSync.fetchAuthCode(this@IntervalsActivity, token) ?: IntervalsIcuSync.fetchAuthCode(this@IntervalsActivity, token)
                    if (code != null) {
                        IntervalsIcuSync.completeAuthorization(this@IntervalsActivity, code)
                    } else {
                        Utilities.log(this@IntervalsActivity, "no intervals code received")
                    }
                }
                // cancel the notification (if there was any)
                notificationMgr.cancel(notificationId)
                codeFound = true

                // update connection status label
                val text: TextView = findViewById(R.id.intervals_connection_status)
                text.text = this.getString(R.string.processing_oauth_authorization)

                // clear stored token
                editor.remove(getString(R.string.intervals_auth_token)).commit()

            }
        }
        // check whether the caller was invoked by the user (=true means 'by user')
        if (urlIntent?.getBooleanExtra(getString(R.string.invoked_by_user), false) == true) {
            invokedByUser = true
        }
        // When authorization was started, the status update is skipped so the "processing" label
        // set above stays visible until the receiver reports the result.
        if (!codeFound) {
            // if no code was found, just update the connection status
            updateConnectionStatus()
        }
    }

    /**
     * Reacts to the connection-settings update broadcast by refreshing the status, then either
     * stays on this screen or moves on.
     */
    private val receiver: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // update connection status label
            val connectionSuccesfull = updateConnectionStatus()
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@IntervalsActivity)

            // Check if initialization is still in progress
            val isInitializationRunning = sharedPreferences.getBoolean(getString(R.string.initialization_running), false)
            // Check for connection error
            val hasConnectionError = sharedPreferences.getBoolean(getString(R.string.intervals_connection_error), false)

            // stay here when not initializing and invoked by the user or after a connection error
            if (!isInitializationRunning && (invokedByUser || hasConnectionError)) {
                return
            }

            // invoke the relevant activity (depending on initialization done)
            val initialization =  sharedPreferences.getInt(getString(R.string.initialization), -1)
            // Any value other than 99, including the -1 default when the preference is unset,
            // leads to InitializationActivity.
            val activity = if (initialization != 99) {
                InitializationActivity::class.java
            } else {
                MainActivity::class.java
            }
            val intent = Intent(this@IntervalsActivity, activity)
            // If the target activity is already in the task, the activities above it are cleared
            // instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()
        }
    }

    /**
     * Returns true only when no connection error flag is set. The deauthorize button is shown only
     * in that case.
     */
    private fun updateConnectionStatus(): Boolean {
        // update data being displayed in view
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val connectionError = sharedPreferences.getBoolean(getString(R.string.intervals_connection_error), false)
        val connectionStatus = findViewById<TextView>(R.id.intervals_connection_status)
        val athleteName = findViewById<TextView>(R.id.intervals_athlete_name)
        val athleteNameValue = sharedPreferences.getString(getString(R.string.intervals_athlete_name), null)
        val btDeauth = findViewById<Button>(R.id.bt_intervals_deauth)

        // A null or empty stored name leaves the previously displayed text unchanged.
        if (athleteNameValue != null && athleteNameValue != "") {
            athleteName.text = athleteNameValue
        }
        if (!connectionError) {
            connectionStatus.text = getString(R.string.ok_button_text)
            Utilities.log(this, "Intervals.icu activity update data invoked: ok")
            btDeauth.visibility = View.VISIBLE
            return true
        } else {
            // keep the connection error flag set
            val editor = sharedPreferences.edit()
            editor.putBoolean(getString(R.string.intervals_connection_error), true)
            editor.apply()
        }
        connectionStatus.text = getString(R.string.error_status)
        btDeauth.visibility = View.GONE

        Utilities.log(this, "Intervals.icu activity update data invoked, connection error")
        return false
    }

    fun deauthorize(view: View) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = sharedPreferences.edit()

        // mark the connection as failed before disconnecting
        editor.putBoolean(getString(R.string.intervals_connection_error), true)
        editor.apply()

        // Now do deauthorization
        SyncSettings.disconnect(this, "intervals_icu")

        finish()
    }

    fun onClickIcon(view: View) {
        // App logo image was clicked: start the authorization
        IntervalsIcuSync.startAuthorization(this)

    }
}
