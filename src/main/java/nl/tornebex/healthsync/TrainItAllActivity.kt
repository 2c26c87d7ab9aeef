/*
 * Shows the state of the TrainItAll connection and finishes its authorization. Each onResume
 * registers a not-exported settings-update receiver. It then takes the first code source that
 * applies, in this order: an app-link intent, a registration-key extra backed by a pending stored
 * code, a stored registration key, or a stored special auth token. That code goes to
 * ActivityWriter.requestToken on Dispatchers.IO, and if no request starts the status is drawn from
 * the shared connection-error preference. The receiver redraws the status and may send the user on
 * to initialization or the main screen; onPause unregisters it, so registration and unregistration
 * stay paired.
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
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.ActivityWriter
import nl.tornebex.healthsync.util.Utilities

class TrainItAllActivity : AppCompatActivity() {
    companion object {
        /**
         * Used here only as the id passed to cancel; it lives in the companion, so every instance
         * of this screen shares it.
         */
        private var notificationId = 9989
    }
    /**
     * Reset at the start of each onResume and set from the invoked_by_user extra at its end; the
     * receiver reads it to decide whether to leave this screen.
     */
    private var invokedByUser: Boolean = false

    /**
     * Registered only between onResume and onPause, so it fires only while this screen is resumed.
     */
    private val connectionReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateConnectionStatus()
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(this@TrainItAllActivity)
            val initRunning = sharedPref.getBoolean(getString(R.string.initialization_running), false)
            val trainItAllError = sharedPref.getBoolean(getString(R.string.trainitall_connection_error), false)

            // Cases: while initialization is running the screen always navigates away. Otherwise a
            // screen opened by the user stays put, and one opened without that extra leaves only
            // when the error flag is false, so a failed connection keeps its error visible.
            if (initRunning || (!invokedByUser && !trainItAllError)) {
                var startIntent: Intent
                // Any stored value other than 99, including the default -1 when the preference is
                // unset, routes to InitializationActivity.
                val initNumber = sharedPref.getInt(getString(R.string.initialization), -1)
                // if initialization is completed => go to main screen otherwise to initialization activity
                if (initNumber != 99) {
                    startIntent = Intent(this@TrainItAllActivity, InitializationActivity::class.java)
                } else {
                    startIntent = Intent(this@TrainItAllActivity, MainActivity::class.java)
                }
                // CLEAR_TOP brings back an existing instance of the target in the task and drops
                // the activities above it; finish() also removes this screen.
                startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(startIntent)
                finish()
            }
        }
    }

    /**
     * The error flag defaults to false, so an unset flag shows OK. Returns true for OK and false
     * for error, and the deauthorize button is visible only in the OK state.
     */
    private fun updateConnectionStatus(): Boolean {
        var result = true
        lateinit var statusText:String
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val connectionError = sharedPref.getBoolean(getString(R.string.trainitall_connection_error), false)
        val statusView = findViewById<TextView>(R.id.trainitall_connection_status)
        val nameView = findViewById<TextView>(R.id.trainitall_name)
        val btDeauth = findViewById<Button>(R.id.bt_trainitall_deauth)
        if (!connectionError) {
            statusText = getString(R.string.ok_button_text)
            statusView.text = statusText
            Utilities.log(this, "trainitall activity update data invoked: ok")
            btDeauth.visibility = View.VISIBLE
        }
        else {
            result = false
            val editor = sharedPref.edit()
            editor.putBoolean(getString(R.string.trainitall_connection_error), true)
            editor.apply()
            statusText = getString(R.string.error_status)
            statusView.text = statusText
            btDeauth.visibility = View.GONE
            Utilities.log(this, "trainitall activity update data invoked, connection error")
        }

        return result

    }
    /**
     * Marks the connection as errored before clearing the stored settings, so later status checks
     * show it as disconnected, then closes the screen.
     */
    fun deauthorize(v:View) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = sharedPref.edit()
        editor.putBoolean(getString(R.string.trainitall_connection_error), true)
        editor.apply()
        SyncSettings.clearSettings(this,"TrainItAll")
        finish()

    }

    fun onClickIcon(v:View) {
        ActivityWriter.authorize(this)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trainitall)
        val resetExplanation = findViewById<TextView>(R.id.reset_explanation)
        // Fills the generic reset text template with the service name string.
        resetExplanation.text = getString(R.string.generic_reset_explanation, getString(R.string.trainitall))
    }

    /**
     * Replacing the stored intent lets the following onResume read the new app link or extras
     * instead of those from the original launch.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(connectionReceiver)
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    override fun onResume() {
        super.onResume()
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = sharedPref.edit()
        // Records whether a token request was started; if it stays false, the end of onResume
        // falls back to updateConnectionStatus.
        var success = false
        invokedByUser = false
        ContextCompat.registerReceiver(this, connectionReceiver, IntentFilter("nl.tornebex.healthsync.TRAINITALLCONNECTIONSETTINGSUPDATE"), ContextCompat.RECEIVER_NOT_EXPORTED)

        val token = sharedPref.getString(getString(R.string.trainitall_auth_token), null)
        val manager = NotificationManagerCompat.from(this)

        val tempCode = sharedPref.getString(getString(R.string.process_trainitall_registration_key), null)

        // The pending authorization code is read and then cleared at once with commit, so it is
        // consumed on every resume; it only decides whether the second branch may run.
        val backup = sharedPref.getString(getString(R.string.trainitall_authorization_code_to_be_processed), null)

        editor.putString(getString(R.string.trainitall_authorization_code_to_be_processed),null)
        editor.commit()


        Utilities.log(this,"trainitall intent is not null: " +  (intent != null) + "  backup is: " + (backup != null))
        Utilities.log(this,"trainitall intent: " +  intent.data?.buildUpon()?.clearQuery()?.build())

        // First branch: an app link whose authority matches. Its code query parameter is exchanged
        // for a token in the background, and a missing code sets the error flag instead.
        if (intent.data?.authority == "auth.example") { // direct app link received
            editor.putBoolean(getString(R.string.direct_trainitall_app_link_received),true)
            editor.commit()
            manager.cancel(notificationId)

            val code = intent.data?.getQueryParameter("code")

            Utilities.log(this,"trainitall intent code received: " + (code != null))

            if (code != null) {
                val statusView = findViewById<TextView>(R.id.trainitall_connection_status)
                statusView.text =
                    getString(R.string.processing_oauth_authorization)
                // Runs the network exchange on Dispatchers.IO inside lifecycleScope, so it is
                // cancelled if the activity is destroyed first.
                lifecycleScope.launch(Dispatchers.IO) {
                    ActivityWriter.requestToken(this@TrainItAllActivity, code)
                }
                success = true
            } else {
                Utilities.log(this, "no trainitall code received")
                editor.putBoolean(getString(R.string.trainitall_connection_error),true)
                editor.commit()
            }

            // and the notification
            manager.cancel(notificationId)

            editor.putString(getString(R.string.trainitall_authorization_code_to_be_processed),null)
            editor.commit()
            // Clearing the data stops a later resume with this same intent from sending the code a
            // second time.
            intent.setData(null)   // data is processed, so we can remove it now


            // Removing the stored auth token keeps the last branch from firing on a later resume.
            editor.remove(getString(R.string.trainitall_auth_token)).commit()
        }
        else if (intent.hasExtra(getString(R.string.trainitall_registration_key)) && backup != null) {
            editor.putBoolean(getString(R.string.direct_trainitall_app_link_received),false)
            editor.commit()

            val key = intent.getStringExtra(getString(R.string.trainitall_registration_key))

            Utilities.log(this,"trainitall code received: " + (key != null) + " stored: " + (tempCode != null))

            if (key != null) {
                val statusView = findViewById<TextView>(R.id.trainitall_connection_status)
                statusView.text =
                    getString(R.string.processing_oauth_authorization)
                lifecycleScope.launch(Dispatchers.IO) {
                    ActivityWriter.requestToken(this@TrainItAllActivity, key)
                }
                success = true
            }


            editor.remove(getString(R.string.trainitall_auth_token)).commit()
        }
        else if (tempCode != null && tempCode.isNotEmpty()) {            // use stored code

            Utilities.logDebug(this,"trainitall code stored: " + true)


            editor.putBoolean(getString(R.string.direct_trainitall_app_link_received),false)
            editor.putBoolean(getString(R.string.trainitall_connection_error),false)
            editor.remove(getString(R.string.process_trainitall_registration_key))
            editor.commit()

            val statusView = findViewById<TextView>(R.id.trainitall_connection_status)
            statusView.text =
                getString(R.string.processing_oauth_authorization)

            manager.cancel(notificationId)

            lifecycleScope.launch(Dispatchers.IO) {
                ActivityWriter.requestToken(this@TrainItAllActivity, tempCode)
            }

            editor.remove(getString(R.string.trainitall_auth_token)).commit()
           success = true
        }
        else {
            // data is received from server, not from intent
            if (token != null && token.contains("healthsync") ) { // special auth token
                Utilities.log(this,"processing special trainitall auth token - retrieve code from server with token")
                lifecycleScope.launch(Dispatchers.IO) {
                    var authToken = ActivityWriter.fetchAuthToken(this@TrainItAllActivity, token)
                    if (authToken == null) {
                        authToken = ActivityWriter.fetchAuthToken(this@TrainItAllActivity, token)
                    }
                    if (authToken != null)
                        ActivityWriter.requestToken(this@TrainItAllActivity, authToken)
                    else
                        Utilities.log(this@TrainItAllActivity, "no trainitall code received")
                }
                manager.cancel(notificationId)
                val statusView = findViewById<TextView>(R.id.trainitall_connection_status)
                statusView.text =
                    getString(R.string.processing_oauth_authorization)
                // The coroutine has already captured token, so removing the preference does not
                // affect the fetch in flight.
                editor.remove(getString(R.string.trainitall_auth_token)).commit()
                success = true
            }
        }

        // Read after the branches, so every path records whether the user opened the screen before
        // the receiver can check it.
        if (intent.getBooleanExtra(getString(R.string.invoked_by_user), false)) {
            invokedByUser = true
        }

        // With no request started, the status comes from stored flags now; otherwise the
        // processing text stays until a broadcast calls updateConnectionStatus.
        if (!success) {
            updateConnectionStatus()
        }

    }
}
