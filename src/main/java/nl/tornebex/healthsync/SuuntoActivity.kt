/*
 * Shows the Suunto connection screen and completes its authorization. On resume it registers a
 * receiver for Suunto connection updates; if the intent holds a URI with this app's scheme and a
 * code parameter, it passes the code to SettingsNavigator.handleAuthCode and clears the URI,
 * otherwise it refreshes the view. The view counts as connected only when SettingsNavigator
 * reports a connection and the stored error flag is false. A connection-update broadcast sends the
 * user to initialization or the main screen unless the user opened this screen and no
 * initialization is running.
 */
package nl.tornebex.healthsync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.util.SettingsNavigator
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities

/**
 * Activity to handle Suunto connectivity.
 */
class SuuntoActivity : AppCompatActivity() {

    /**
     * Reset on each resume and set only when the current intent carries the invoked_by_user extra.
     */
    private var invokedByUser = false
    // receive broadcasts for changes in the Suunto connection status
    // if connection status is initialized, start main activity
    private val connectionSettingsReceiver : BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateConnectionView()
            val pref = PreferenceManager.getDefaultSharedPreferences(this@SuuntoActivity)
            // if initialization runs ignore invocation by user
            val initializationRunning = pref.getBoolean(getString(R.string.initialization_running),false)
            // leave this screen unless it was opened by the user
            if (initializationRunning || !invokedByUser) {
                // Only a stored initialization value of 99 leads to MainActivity; any other value,
                // including the default -1, leads to InitializationActivity.
                val properties = pref.getInt(getString(R.string.initialization), -1)
                val newIntent = if (properties != 99)
                    Intent(this@SuuntoActivity, InitializationActivity::class.java)
                else
                    Intent(this@SuuntoActivity, MainActivity::class.java)

                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(newIntent)
                finish()
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_suunto)
    }


    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent pointing at the latest callback so onResume, which runs next, reads its
        // URI.
        setIntent(intent)
    }


    override fun onPause() {
        super.onPause()

        // unregister receiver
        unregisterReceiver(connectionSettingsReceiver)
    }

    override fun onResume() {
        super.onResume()
        invokedByUser = false

        // register receiver to receive settings connection updates
        val backgroundFilter = IntentFilter("nl.tornebex.healthsync.SUUNTOCONNECTIONSETTINGSUPDATE")
        // Registered here and unregistered in onPause, so updates arrive only while this screen is
        // in front.
        ContextCompat.registerReceiver(this@SuuntoActivity, connectionSettingsReceiver, backgroundFilter, ContextCompat.RECEIVER_NOT_EXPORTED)

        val data = intent
        Utilities.logDebug(this@SuuntoActivity, "suunto on resume, intent: ${this@SuuntoActivity.intent != null}")
        // initialize display
        var isConnected = false
        // Only a URI with this app's scheme and a code parameter counts as an authorization
        // callback; anything else falls through to a plain view refresh.
        if (data != null && data.data != null) {
            val uri: Uri = data.data!!
            if ("nl.tornebex.healthsync" == uri.scheme) {
                val code = uri.getQueryParameter("code")

                // code received, so authorization might be ok
                if (code != null) {
                    // Here isConnected only means a code is being processed; it skips the refresh
                    // at the end so the processing message is not overwritten.
                    isConnected = true
                    this.findViewById<TextView>(R.id.suunto_connection_status).text = getString(R.string.processing_oauth_authorization)
                    SettingsNavigator.handleAuthCode(this@SuuntoActivity, code)
                    // Clearing the URI stops the same code from being sent again when the activity
                    // later resumes with this intent.
                    data.data = null
                }
            }
        }

        // check if invoked by user
        if (intent != null && intent.getBooleanExtra(getString(R.string.invoked_by_user), false)) {
            invokedByUser = true
        }
        if (!isConnected) {
            updateConnectionView()
        }
    }


    companion object

    fun onClickSuuntoIcon(view: View?) {
        SettingsNavigator.startAuthorization(this@SuuntoActivity)
    }

    /**
     * The error flag defaults to false, so with no recorded error SettingsNavigator alone decides
     * the state; the user ID is filled in only when connected.
     */
    private fun updateConnectionView() : Boolean {
        // update the data
        val pref = PreferenceManager.getDefaultSharedPreferences(this@SuuntoActivity)
        val active = SettingsNavigator.isConnected(this@SuuntoActivity)
        val inError = pref.getBoolean(getString(R.string.suunto_connection_error),false)

        Utilities.logDebug(this@SuuntoActivity, "suunto activity update data invoked, scope: $active error: $inError")
        // display data
        val statusView = this@SuuntoActivity.findViewById<TextView>(R.id.suunto_connection_status)
        val userIdView = this@SuuntoActivity.findViewById<TextView>(R.id.suunto_user_id)
        val deauthButton = this@SuuntoActivity.findViewById<Button>(R.id.bt_suunto_deauthorize)

        // show the button only in case of validity
        if (active && !inError) {
            statusView.text = getString(R.string.ok_button_text)
            userIdView.text = SettingsNavigator.getUserId(this@SuuntoActivity)
            deauthButton.visibility = View.VISIBLE
        }
        else {
            deauthButton.visibility = View.GONE
            statusView.text = getString(R.string.error_status)
        }

        return (active && !inError)
    }

    /**
     * Sets the error flag first so updateConnectionView treats the account as disconnected, then
     * clears the suunto settings, disconnects through SettingsNavigator and closes the screen.
     */
    fun deauthorizeSuunto(view: View?) {
        // update status to force reauthorization
        val pref = PreferenceManager.getDefaultSharedPreferences(this@SuuntoActivity)
        val editor = pref.edit()
        editor.putBoolean(getString(R.string.suunto_connection_error), true)
        editor.apply()

        // clear the settings
        SyncSettings.clearSettings(this@SuuntoActivity, "suunto")
        SettingsNavigator.disconnect(this@SuuntoActivity)
        // end the SuuntoActivity
        finish()
    }
}
