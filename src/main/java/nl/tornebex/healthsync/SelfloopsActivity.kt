/*
 * Connects the app to the Selfloops service by finding an OAuth authorization code and passing it
 * to SelfloopsSync.exchangeCodeForToken on an IO coroutine. On every resume it looks for a code in
 * four places in a fixed priority order. It also clears that source so each code is consumed once.
 * Default shared preferences hold the state between resumes, the background exchange and the
 * broadcast receiver: pending codes, the auth token, the connection error flag and the
 * initialization progress. The receiver is registered in onResume and unregistered in onPause.
 * When it fires it refreshes the status, and unless the user opened this screen directly or an
 * error is stored, it moves on to the initialization or main screen.
 */
package nl.tornebex.healthsync

import android.annotation.SuppressLint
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
import nl.tornebex.healthsync.util.SelfloopsSync
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities.Companion.logInfo
import nl.tornebex.healthsync.util.Utilities.Companion.logMessage

class SelfloopsActivity : AppCompatActivity() {

    companion object {
        /**
         * Fixed id used to cancel the pending connection notification in each code-handling
         * branch; it is kept in the companion so every instance cancels the same one.
         */
        private var notificationId = 9989
    }

    /**
     * Reset on every resume and set again from the intent extra; the receiver reads it to decide
     * whether to leave this screen automatically.
     */
    private var invokedByUser: Boolean = false

    @SuppressLint("SetTextI18n")
    override fun onResume() {
        super.onResume()
        // One editor serves all branches; commit is used so each write is persisted synchronously
        // before the background exchange is launched.
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = sharedPref.edit()

        invokedByUser = false

        // Registered on each resume and paired with the unregister in onPause, so the receiver is
        // active only while the screen is in the foreground; RECEIVER_NOT_EXPORTED limits it to
        // broadcasts from this app.
        ContextCompat.registerReceiver(
            this@SelfloopsActivity,
            connectionReceiver,
            IntentFilter("nl.tornebex.healthsync.SELFLOOPSCONNECTIONSETTINGSUPDATE"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // Read before any branch removes the token, so the last branch can still hand this local
        // copy to the background fetch after the preference entry is deleted.
        val encodedAuthToken = sharedPref.getString(getString(R.string.selfloops_auth_token), null)

        val intent = intent // get the intent that activity has received (if any)
        val encodedData = intent.data // the intent contains the selfloops oauth code in the data field
        val notificationManager = NotificationManagerCompat.from(this)
        // Set by whichever branch starts a token exchange; when true, the final status refresh is
        // skipped so the "processing" text stays until the receiver fires.
        var processedAuthCode = false

        val codeProcessingOnStartup = sharedPref.getString(getString(R.string.process_selfloops_registration_key),null)
        // The backup is read and then cleared at once, so it can enable the extra-based branch
        // only on this resume; a second resume with the same intent finds it null.
        val codeBackup = sharedPref.getString(getString(R.string.selfloops_authorization_code_to_be_processed), null)
        editor.putString(getString(R.string.selfloops_authorization_code_to_be_processed), null)
        editor.commit()

        logMessage(this, "selfloops intent is not null: " + (intent != null) + "  backup is: " + (codeBackup != null))
        logMessage(this, "selfloops intent: " + encodedData?.authority)

        // At most one branch runs, tried in order: an app-link URI whose authority is
        // "auth.example", then a registration extra with a stored backup, then a code saved for
        // processing at startup, then a stored token containing "healthsync". equals on a null
        // authority returns false, so intents without data fall to the else.
        if (encodedData?.authority.equals("auth.example")) {
            // if the intent is from app link, we receive the encoded auth code in the intent
            // store indication that app link was received
            editor.putBoolean(getString(R.string.direct_selfloops_app_link_received), true)
            editor.commit()

            // in this case, where we received an authorization code, we can remove the notification - we will be able to process now
            notificationManager.cancel(notificationId)

            // A URI without a code query parameter still clears the intent data and token below,
            // but leaves processedAuthCode false so the normal status is shown.
            val processingCode = intent.data?.getQueryParameter("code") // oauth authorization code
            logMessage(this, "selfloops intent code received: ${processingCode != null}")
            if (processingCode != null) {
                // process the oauth authorization code in the background
                val connecting = findViewById<TextView>(R.id.selfloops_connection_status)
                connecting.text = getString(R.string.processing_oauth_authorization)
                // lifecycleScope cancels this exchange if the activity is destroyed; the status
                // text above is set first on the main thread.
                lifecycleScope.launch(Dispatchers.IO) {
                    SelfloopsSync.exchangeCodeForToken(this@SelfloopsActivity, processingCode)
                }
                processedAuthCode = true
            }

            notificationManager.cancel(notificationId)

            editor.putString(getString(R.string.selfloops_authorization_code_to_be_processed), null)
            editor.commit()

            // clear the data from the intent so it is not processed again
            intent.data = null

            // remove the selfloops auth token
            editor.remove(getString(R.string.selfloops_auth_token))
            editor.commit()

        } else {
            // Both the extra and the backup must be present, so an intent that still carries the
            // extra after the backup was consumed on an earlier resume does not start a second
            // exchange.
            if (intent.hasExtra(getString(R.string.selfloops_registration_key)) && codeBackup != null) {
                editor.putBoolean(getString(R.string.direct_selfloops_app_link_received), false)
                editor.commit()
                val selfloopsRegistrationCode = intent.getStringExtra(getString(R.string.selfloops_registration_key))
                logMessage(this, "selfloops code received: ${selfloopsRegistrationCode != null} stored: ${codeProcessingOnStartup != null}")
                if (selfloopsRegistrationCode != null) {
                    val connecting = findViewById<TextView>(R.id.selfloops_connection_status)
                    connecting.text = getString(R.string.processing_oauth_authorization)

                    //  process the oauth authorization code
                    lifecycleScope.launch(Dispatchers.IO) {

                        SelfloopsSync.exchangeCodeForToken(this@SelfloopsActivity, selfloopsRegistrationCode)

                    }

                    processedAuthCode = true

                }
                // remove the selfloops auth token
                editor.remove(getString(R.string.selfloops_auth_token)).commit()
            } else if (codeProcessingOnStartup!=null && codeProcessingOnStartup.isNotEmpty()) {
                // Only a non-empty stored code reaches here; its key is removed in the same commit
                // so a later resume does not exchange the same code again.
                logInfo(this, "selfloops code stored")
                editor.putBoolean(getString(R.string.direct_selfloops_app_link_received), false)
                editor.putBoolean(getString(R.string.selfloops_connection_error), false)
                editor.remove(getString(R.string.process_selfloops_registration_key))
                editor.commit()

                val connecting = findViewById<TextView>(R.id.selfloops_connection_status)
                connecting.text = getString(R.string.processing_oauth_authorization)

                // in this case, where we received an authorization code, we can remove the notification - we will be able to process now
                notificationManager.cancel(notificationId)

                //  process the oauth authorization code
                lifecycleScope.launch(Dispatchers.IO) {

                    SelfloopsSync.exchangeCodeForToken(this@SelfloopsActivity, codeProcessingOnStartup)

                }

                // remove the selfloops auth token
                editor.remove(getString(R.string.selfloops_auth_token))
                editor.commit()

                processedAuthCode = true

            } else if (encodedAuthToken != null && encodedAuthToken.contains("healthsync")) {
                logMessage(this, "processing special selfloops auth token - retrieve code from server")
                // The fetch is tried at most twice; when both calls return null only a log line is
                // written and no exchange starts, while the stored token is removed regardless of
                // the result.
                lifecycleScope.launch(Dispatchers.IO) {
                    var code = SelfloopsSync.fetchAuthCode(
                        this@SelfloopsActivity,
                        encodedAuthToken
                    ) // try to retrieve the selfloops code from the server
                    if (code == null) {
                        code = SelfloopsSync.fetchAuthCode(
                            this@SelfloopsActivity,
                            encodedAuthToken
                        ) // try once more if no success yet
                    }
                    if (code != null) {
                        SelfloopsSync.exchangeCodeForToken(this@SelfloopsActivity, code)
                    } else {
                        logMessage(this@SelfloopsActivity, "no selfloops code received")
                    }
                }

                // in this case, where we received an authorization code, we can remove the notification - we will be able to process now
                notificationManager.cancel(notificationId)

                val connecting = findViewById<TextView>(R.id.selfloops_connection_status)
                connecting.text = getString(R.string.processing_oauth_authorization)
                // remove the selfloops auth token
                editor.remove(getString(R.string.selfloops_auth_token))
                editor.commit()

                processedAuthCode = true
            }
        }

        // Read after the branches from the current intent, which includes one delivered through
        // onNewIntent.
        if (intent.getBooleanExtra(getString(R.string.invoked_by_user), false)) {
            invokedByUser = true
        }

        if (!processedAuthCode) {
            updateConnectionStatus()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without setIntent, getIntent in onResume would keep returning the intent that first
        // created the activity, and a newly delivered code would be ignored.
        setIntent(intent) // set the new intent
    }

    override fun onPause() {
        super.onPause()

        // Must mirror the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(connectionReceiver)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_selfloops)

        val explanation = findViewById<TextView>(R.id.reset_explanation)
        // Fills the explanation from a shared template, with the service name as its argument.
        explanation.text = getString(R.string.generic_reset_explanation, getString(R.string.selfloops))

    }

    /**
     * Refreshes the status on each broadcast, then navigates away when initialization is running,
     * or when the screen was not opened by the user and no connection error is stored; otherwise
     * the user stays here to see the result.
     */
    private val connectionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateConnectionStatus()

            val sharedPref = PreferenceManager.getDefaultSharedPreferences(this@SelfloopsActivity)
            val processing = sharedPref.getBoolean(getString(R.string.initialization_running), false)
            val error = sharedPref.getBoolean(this@SelfloopsActivity.getString(R.string.selfloops_connection_error), false)
            // if initializing, start next activity
            // if not initializing, only proceed when not invoked directly by the user and there is no error
            if (processing || (!invokedByUser && !error)) {

                // An initialization value other than 99, including the default -1 when the key is
                // missing, leads to InitializationActivity; only 99 leads to MainActivity.
                // CLEAR_TOP removes activities above the target if it is already in the stack, and
                // finish closes this screen.
                val nextIntent = if (sharedPref.getInt(this@SelfloopsActivity.getString(R.string.initialization), -1) != 99)  {
                    Intent(this@SelfloopsActivity, InitializationActivity::class.java)
                } else {
                    Intent(this@SelfloopsActivity, MainActivity::class.java)
                }

                nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(nextIntent)
                finish()
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateConnectionStatus(): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        var connectionError = sharedPref.getBoolean(getString(R.string.selfloops_connection_error), false)

        var returnValue = true
        val connecting = findViewById<TextView>(R.id.selfloops_connection_status)
        val deauth = findViewById<Button>(R.id.bt_selfloops_deauth)
        if (!connectionError) {
            connecting.text = getString(R.string.ok_button_text)
            logMessage(this@SelfloopsActivity, "selfloops activity update data invoked: ok")
            deauth.visibility = View.VISIBLE
        } else {
            returnValue = false
            val editor = sharedPref.edit()
            editor.putBoolean(getString(R.string.selfloops_connection_error), true)
            editor.apply()
            connecting.text = getString(R.string.error_status)
            deauth.visibility = View.GONE
            logMessage(this@SelfloopsActivity, "selfloops activity update data invoked, connection error")
        }
        return returnValue
    }

    /**
     * Setting the error flag before disconnecting makes the next status refresh show the error
     * state, and keeps the receiver from navigating away unless initialization is running; the
     * View parameter is unused.
     */
    fun deauthorize(@Suppress("UNUSED_PARAMETER") v: View) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = sharedPref.edit()
        editor.putBoolean(getString(R.string.selfloops_connection_error), true)
        editor.apply()

        SyncSettings.disconnectService(this, "Selfloops")
        finish()
    }

    // When user clicks on the icon, start the Selfloops connection
    fun onClickIcon(@Suppress("UNUSED_PARAMETER") v: View) {
        SelfloopsSync.connect(this@SelfloopsActivity) // get authorization code
    }

}
