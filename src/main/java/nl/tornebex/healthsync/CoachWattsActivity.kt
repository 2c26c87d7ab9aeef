/*
 * Shows the CoachWatts account link and completes it. On resume the activity picks one source of
 * an authorization code, shows a processing status and runs the code-for-token exchange through
 * CoachWattsSync on the IO dispatcher. Shared preferences hold the state the paths share: pending
 * codes, the error flag and the auth token. Each branch removes the input that triggered it, so a
 * later resume does not start the same exchange again. A receiver for the connection-settings
 * update is registered in onResume and removed in onPause. It redraws the status and can move on
 * to the initialization or main screen.
 */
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
import nl.tornebex.healthsync.util.CoachWattsSync
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities

class CoachWattsActivity : AppCompatActivity() {
    /**
     * Set in onResume from the intent's invoked-by-user extra. While it is true, the receiver
     * keeps this screen open after an update unless initialization is running.
     */
    private var invokedByUser = false

    /**
     * Listens for the connection-settings update only while the activity is resumed. It redraws
     * the status first, so the views are current even if it then navigates away.
     */
    private val connectionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateConnectionStatus()

            val preferences = PreferenceManager.getDefaultSharedPreferences(this@CoachWattsActivity)
            val initializationRunning = preferences.getBoolean(
                getString(R.string.initialization_running), false
            )
            val error = preferences.getBoolean(
                getString(R.string.coachwatts_connection_error), false
            )

            // Leaves this screen when initialization is running, or when the screen was not opened
            // by the user and no error is flagged. Example: invokedByUser false and error false
            // navigates away. invokedByUser true with initialization idle stays, so the user sees
            // the result.
            if (initializationRunning || (!invokedByUser && !error)) {
                val nextScreen: Intent
                val initializationStatus = preferences.getInt(
                    getString(R.string.initialization), -1
                )
                // A stored status of 99 goes to MainActivity. Any other value goes to
                // InitializationActivity, including the default of -1 when nothing is stored.
                if (initializationStatus != 99) {
                    nextScreen = Intent(this@CoachWattsActivity, InitializationActivity::class.java)
                } else {
                    nextScreen = Intent(this@CoachWattsActivity, MainActivity::class.java)
                }
                // CLEAR_TOP drops the activities above an existing instance of the target, and
                // finish removes this screen, so Back does not return here.
                nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(nextScreen)
                finish()
            }
        }
    }

    /**
     * Replaces the stored intent, so the onResume that follows reads the new link or extras rather
     * than the intent that first started the activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    /**
     * Paired with the registration in onResume. unregisterReceiver throws for a receiver that is
     * not registered, so the two calls must stay in these matching callbacks.
     */
    override fun onPause() {
        super.onPause()
        // de-register broadcast lister
        unregisterReceiver(connectionReceiver)
    }

    override fun onResume() {
        super.onResume()
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // register broadcast lister for coachwatts connection update
        val filter = IntentFilter("nl.tornebex.healthsync.COACHWATTSCONNECTIONSETTINGSUPDATE")
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app.
        ContextCompat.registerReceiver(this, connectionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // Reset on every resume and set again below only if the current intent asks for it, so a
        // value left by an earlier intent never carries over.
        invokedByUser = false

        var processed = false
        val intent = getIntent()
        val authToken: String? = preferences.getString(getString(R.string.coachwatts_auth_token), null)

        val notificationManager = NotificationManagerCompat.from(this)
        val storedCode = preferences.getString(
            getString(R.string.process_coachwatts_registration_key), null
        )
        // One editor is shared by all branches below, and each commit writes its pending changes
        // synchronously.
        val editor = preferences.edit()

        // The saved code is read and cleared at once. The second branch below needs the value
        // captured here, so that branch runs at most once for each saved code.
        val backupIntentCode = preferences.getString(
            getString(R.string.coachwatts_authorization_code_to_be_processed), null
        )
        editor.putString(getString(R.string.coachwatts_authorization_code_to_be_processed), null)
        editor.commit()

        Utilities.logInfo(this, "coachwatts intent is not null: " + (intent != null)
            + "  backup is: " + (backupIntentCode != null)
        )
        Utilities.logInfo(this, "coachwatts intent: " + intent.getData()?.getAuthority())
        // Only one branch runs per resume, in this priority order: a link whose authority matches
        // the expected host; a registration extra with a saved code; a non-empty stored
        // registration key; an auth token containing healthsync. A null link or authority compares
        // as not equal.
        if (intent.getData()?.getAuthority()
            .equals("server.example")) {
            // Records that the code came straight through the link; the other branches set this
            // flag to false.
            editor.putBoolean(getString(R.string.direct_coachwatts_app_link_received), true)
            editor.commit()
            notificationManager.cancel(notificationId)
            // A link without a code query parameter still clears the link, the pending code and
            // the auth token below. It leaves processed false, so the status is redrawn.
            val code = intent.getData()?.getQueryParameter("code")
            Utilities.logInfo(this, "coachwatts intent code received: " + (code != null))
            if (code != null) {
                processed = true
                findViewById<TextView>(R.id.coachwatts_connection_status).setText(
                    getString(R.string.processing_oauth_authorization)
                )
                // The exchange runs in lifecycleScope on Dispatchers.IO, off the main thread, and
                // is cancelled if the activity is destroyed.
                lifecycleScope.launch(Dispatchers.IO) {
                    CoachWattsSync.exchangeCodeForToken(this@CoachWattsActivity, code)
                }
            }
            notificationManager.cancel(notificationId)

            // clear the processed intent code
            editor.putString(getString(R.string.coachwatts_authorization_code_to_be_processed), null)
            editor.commit()

            // Clearing the data stops a later resume with the same intent from entering this
            // branch again.
            intent.setData(null)
            // Removing the auth token also keeps the special-token branch from firing on a later
            // resume.
            editor.remove(getString(R.string.coachwatts_auth_token)).commit()
        } else if (intent.hasExtra(getString(R.string.coachwatts_registration_key))
            && backupIntentCode != null
        ) {
            // The code exchanged here comes from the intent extra, not from the saved code that
            // only gates this branch.
            editor.putBoolean(getString(R.string.direct_coachwatts_app_link_received), false)
            editor.commit()

            val code: String? = intent.getStringExtra(getString(R.string.coachwatts_registration_key))
            Utilities.logInfo(this, "coachwatts code received: " + (code != null)
                + " stored: " + (storedCode != null)
            )
            if (code != null) {
                processed = true
                findViewById<TextView>(R.id.coachwatts_connection_status).setText(
                    getString(R.string.processing_oauth_authorization)
                )
                lifecycleScope.launch(Dispatchers.IO) {
                    CoachWattsSync.exchangeCodeForToken(this@CoachWattsActivity, code)
                }
            }
            editor.remove(getString(R.string.coachwatts_auth_token)).commit()
        } else if (storedCode != null && storedCode.length > 0) {
            // The flags are reset and the stored key is removed before the exchange starts, so the
            // same code is not exchanged twice. An empty stored string counts as no code.
            Utilities.logDebug(this, "coachwatts code stored")
            editor.putBoolean(getString(R.string.direct_coachwatts_app_link_received), false)
            editor.putBoolean(getString(R.string.coachwatts_connection_error), false)
            editor.remove(getString(R.string.process_coachwatts_registration_key))
            editor.commit()

            processed = true
            findViewById<TextView>(R.id.coachwatts_connection_status).setText(
                getString(R.string.processing_oauth_authorization)
            )
            notificationManager.cancel(notificationId)
            lifecycleScope.launch(Dispatchers.IO) {
                CoachWattsSync.exchangeCodeForToken(this@CoachWattsActivity, storedCode)
            }
            editor.remove(getString(R.string.coachwatts_auth_token)).commit()
        // process token received from server
        } else if (authToken != null && authToken.contains("healthsync")) {
            // The special auth token is first traded for a code with fetchAuthToken, and that code
            // is then exchanged for a token.
            Utilities.logInfo(this, "processing special coachwatts auth token - " +
                    "retrieve code from server with token")
            lifecycleScope.launch(Dispatchers.IO) {
                var code = CoachWattsSync.fetchAuthToken(this@CoachWattsActivity, authToken)
                if (code == null) {
                    // retry once
                    code = CoachWattsSync.fetchAuthToken(this@CoachWattsActivity, authToken)
                }
                // If both fetches return null, the path only logs. The processing text set below
                // stays on screen.
                if (code != null) {
                    CoachWattsSync.exchangeCodeForToken(this@CoachWattsActivity, code)
                } else {
                    Utilities.logInfo(this@CoachWattsActivity, "no coachwatts code received")
                }
            }
            // Set at once, while the fetch is still running, so updateConnectionStatus does not
            // overwrite the processing text.
            processed = true
            notificationManager.cancel(notificationId)
            findViewById<TextView>(R.id.coachwatts_connection_status).setText(
                getString(R.string.processing_oauth_authorization)
            )
            // The token is removed before the fetch finishes; the coroutine keeps its own copy in
            // authToken.
            editor.remove(getString(R.string.coachwatts_auth_token)).commit()
        }

        // register if invoked by user action
        if (intent.getBooleanExtra(
                getString(R.string.invoked_by_user), false
            )
        ) {
            // Read after the branches, so it only changes how later broadcasts are handled, not
            // the processing above.
            invokedByUser = true
        }
        // With no exchange started, the status is drawn straight from the preferences.
        if (!processed) {
            updateConnectionStatus()
        }
    }

    /**
     * Starts the CoachWatts authorization flow through CoachWattsSync.
     */
    fun onClickIcon(view: View?) {
        CoachWattsSync.startCoachWattsAuthorization(this)
    }

    /**
     * The error flag is set before disconnecting, so the status treats the account as not
     * connected. apply writes in the background, unlike the commit calls in onResume.
     */
    fun deauthorize(view: View?) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = preferences.edit()
        editor.putBoolean(getString(R.string.coachwatts_connection_error), true)
        editor.apply()

        SyncSettings.disconnect(this, "CoachWatts")

        finish()
    }

    override fun onCreate(b: Bundle?) {
        enableEdgeToEdge()

        super.onCreate(b)
        setContentView(R.layout.activity_coachwatts)

        // The reset explanation is a shared template filled in with the CoachWatts name.
        val explanation = findViewById<TextView>(R.id.reset_explanation)
        explanation.setText(
            getString(
                R.string.generic_reset_explanation, getString(R.string.coachwatts)
            )
        )
    }

    /**
     * With no error flagged, shows the OK text and the disconnect button and returns true.
     * Otherwise it shows the error text, hides the button and returns false.
     */
    private fun updateConnectionStatus(): Boolean {
        var result = true

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val connectionError = preferences.getBoolean(getString(R.string.coachwatts_connection_error), false)
        val statusField: TextView = findViewById<TextView>(R.id.coachwatts_connection_status)
        val deAuthButton = findViewById<Button>(R.id.bt_coachwatts_deauth)
        if (!connectionError) {
            statusField.setText(getString(R.string.ok_button_text))
            Utilities.logInfo(this, "coachwatts activity update data invoked: ok")
            deAuthButton.setVisibility(View.VISIBLE)
        } else {
            val editor = preferences.edit()
            editor.putBoolean(getString(R.string.coachwatts_connection_error), true)
            editor.apply()

            statusField.setText(getString(R.string.error_status))
            deAuthButton.setVisibility(View.GONE)
            Utilities.logInfo(this, "coachwatts activity update data invoked, connection error")

            result = false
        }

        return result
    }

    companion object {
        /**
         * Id of the notification that onResume cancels once a code is handled.
         */
        private var notificationId: Int = 9990
    }
}
