/*
 * Shows the Smashrun connection state and runs the connect and disconnect flow. onResume registers
 * a non-exported receiver for the settings-update broadcast. If the intent carries a redirect in
 * the app's scheme with a code, it hands the code to SmashrunClient; otherwise it draws the status
 * from the stored preferences. onPause unregisters the receiver. When the broadcast arrives, the
 * receiver redraws the status and may send the user on to the main or initialization screen. State
 * is shared through default SharedPreferences flags: the connection error, the user id and the
 * initialization value.
 */
package nl.tornebex.healthsync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.util.SmashrunClient
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities

class SmashrunActivity : AppCompatActivity() {

    /**
     * Reset on every resume and set true only when the intent carries the invoked_by_user extra.
     * The receiver reads it to decide whether to leave this screen.
     */
    private var invokedByUser: Boolean = false

    companion object

    private val mSettingsUpdateReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            updateConnectionStatus()
            val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@SmashrunActivity)
            val initializationRunning = sharedPrefs.getBoolean(getString(R.string.initialization_running), false)
            var connectionError = sharedPrefs.getBoolean(getString(R.string.smashrun_connection_error), false)
            // Leaves when initialization is running, or when the screen was not opened by the user
            // and no error is stored. Opened by the user with no error: stays. Not opened by the
            // user with no error: leaves. An error with no initialization running: stays.
            if (initializationRunning || (!invokedByUser && !connectionError)) {
                // return to the initialization or main screen
                val initializationDataSourceIndex = sharedPrefs.getInt(getString(R.string.initialization), -1)
                // if the initialization is done
                var callerIntent = Intent(this@SmashrunActivity,
                    if (99 == initializationDataSourceIndex) MainActivity::class.java
                    else InitializationActivity::class.java)

                // A stored value of 99 picks MainActivity; any other value, including the
                // missing-key default of -1, picks InitializationActivity. FLAG_ACTIVITY_CLEAR_TOP
                // removes activities above the target if the target is already in the task.
                callerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(callerIntent)
                finish()
            }
        }
    }

    /**
     * Draws status, user id and the deauthorize button's visibility from the stored error flag,
     * and returns true when there is no error.
     */
    private fun updateConnectionStatus(): Boolean {

        val sharedPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@SmashrunActivity)
        var connectionError = sharedPrefs.getBoolean(getString(R.string.smashrun_connection_error), false)

        val tvSmashrunStatus = findViewById<TextView>(R.id.smashrun_connection_status)
        val tvSmashrunUserId = findViewById<TextView>(R.id.smashrun_user_id)
        // A missing user id shows as an empty string.
        val strSmashrunUserId = sharedPrefs.getString(getString(R.string.smashrun_user_id), "")
        val btSmashrunDeauth = findViewById<Button>(R.id.bt_smashrun_deauth)

        if (!connectionError) {
            tvSmashrunStatus.setText(getString(R.string.ok_button_text))
            tvSmashrunUserId.setText(strSmashrunUserId)
            btSmashrunDeauth.visibility = View.VISIBLE
            Utilities.logMessage(this@SmashrunActivity, "Smashrun activity update data invoked: ok")

            return true
        } else {
            // update connection error to true
            val sp = sharedPrefs.edit()
            sp.putBoolean(getString(R.string.smashrun_connection_error), true)
            sp.apply()

            btSmashrunDeauth.visibility = View.GONE
            tvSmashrunStatus.setText((getString(R.string.error_status)))

            Utilities.logMessage(this@SmashrunActivity, "Smashrun activity update data invoked, connection error")

            return false
        }
    }

    /**
     * Stores the error flag first so that any status drawn afterwards reads as disconnected. It
     * then removes the stored connection, starts the asynchronous deauthorization and finishes
     * without waiting for the result.
     */
    fun deauthorizeSmashrun(v: View) {
        // set connection error flag to true
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@SmashrunActivity)
        val sp = sharedPreferences.edit()
        sp.putBoolean(this@SmashrunActivity.getString(R.string.smashrun_connection_error), true)
        sp.apply()

        SyncSettings.removeConnection(this, "smashrun")
        SmashrunClient.deauthAsync(this)
        this@SmashrunActivity.finish()
    }

    fun onClickSmashrunIcon(view: View) {

        // The authorization result is expected back as an intent in the app's scheme, which
        // onResume reads.
        SmashrunClient.startAuthorization(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_smashrun)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that onResume reads the redirect, not the intent that
        // first launched the activity.
        setIntent(intent)
    }

    override fun onPause() {

        super.onPause()

        // Must stay paired with the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(mSettingsUpdateReceiver)
    }

    override fun onResume() {
        super.onResume()
        invokedByUser = false

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(this, mSettingsUpdateReceiver,
            IntentFilter("nl.tornebex.healthsync.SMASHRUNCONNECTIONSETTINGSUPDATE"), ContextCompat.RECEIVER_NOT_EXPORTED)

        val intent = intent
        var authorized = false
        if (intent != null) {
            val data = intent.data
            if (data != null && "nl.tornebex.healthsync" == data.scheme) {
                val code = data.getQueryParameter("code")
                if (null != code) {
                    authorized = true

                    findViewById<TextView>(R.id.smashrun_connection_status).text = getString(R.string.processing_oauth_authorization)

                    //Handles the callback from Authorization Server with the given authorization code
                    SmashrunClient.finishConnection(this, code)
                    // Clears the data so that a later resume with the same intent does not submit
                    // the same code again.
                    intent.data = null
                }
            }
        }

        if (null != intent && intent.getBooleanExtra(getString(R.string.invoked_by_user), false)) {

            invokedByUser = true
        }

        // After an authorization code has been handed over, the processing text stays up and is
        // not overwritten here; the update receiver redraws the status later.
        if (!authorized) {
            updateConnectionStatus()
        }
    }
}
