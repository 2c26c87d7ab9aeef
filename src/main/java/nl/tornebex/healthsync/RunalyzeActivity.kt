/*
 * Runs the Runalyze connection screen. onResume registers a not-exported receiver for
 * connection-settings updates and checks the launching intent for an authorization code on the
 * app's own scheme. It hands that code to RunalyzeSync.sendRunalyzeToken; otherwise it refreshes
 * the status views from the stored error flag. When an update broadcast arrives, the receiver
 * refreshes the views. It then leaves for the initialization or main screen if initialization is
 * running, or if the user did not open the screen and no error is stored. deauthorize stores an
 * error, disconnects and finishes.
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
import nl.tornebex.healthsync.util.RunalyzeSync
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities

class RunalyzeActivity : AppCompatActivity() {
    /**
     * Set from the invoked_by_user extra on each resume; the receiver reads it to keep the screen
     * open for users.
     */
    private var invokedByUser = false

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_runalyze)

        val explanationView = findViewById<TextView>(R.id.reset_explanation)
        explanationView.text = getString(R.string.generic_reset_explanation, getString(R.string.runalyze))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    public override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume; both must run for every resume and pause.
        unregisterReceiver(connectionReceiver)
    }

    private val connectionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshStatusFromReceiver()
            // go back to the initialization or main screen
            val settings = PreferenceManager.getDefaultSharedPreferences(this@RunalyzeActivity)
            val initializationRunning = settings.getBoolean(
                getString(R.string.initialization_running),
                false
            )
            val errorOccurred = settings.getBoolean(
                getString(R.string.runalyze_connection_error),
                false
            )
            // Example: invokedByUser true and no error stays here; invokedByUser false with an
            // error stored also stays, showing the error text.
            if (initializationRunning || (!invokedByUser && !errorOccurred)) {
                val mainIntent: Intent
                // Any stored initialization value other than 99 routes to InitializationActivity,
                // including the -1 default when nothing is stored; only 99 goes to MainActivity.
                if (settings.getInt(getString(R.string.initialization), -1) != 99) {
                    mainIntent =
                        Intent(this@RunalyzeActivity, InitializationActivity::class.java)
                } else {
                    mainIntent =
                        Intent(this@RunalyzeActivity, MainActivity::class.java)
                }
                // CLEAR_TOP removes activities above an existing instance of the target, and
                // finish closes this screen so it is not left on the back stack.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(mainIntent)
                finish()
            }
        }
    }

    public override fun onResume() {
        super.onResume()

        invokedByUser = false
        ContextCompat.registerReceiver(this, connectionReceiver, IntentFilter("nl.tornebex.healthsync.RUNALYZECONNECTIONSETTINGSUPDATE"), ContextCompat.RECEIVER_NOT_EXPORTED)
        // check whether an authorization code is received via the intent data
        var codeFound = false
        val authorizationIntent: Intent? = this.intent
        val authorizationIntentData: Uri? = authorizationIntent?.data
        if ((authorizationIntent != null) && (authorizationIntentData != null)) {
            // Only URIs on the app's own scheme are treated as authorization redirects; other data
            // falls through to a status refresh.
            if ("nl.tornebex.healthsync" == authorizationIntentData.scheme) {
                val code = authorizationIntentData.getQueryParameter("code")
                if (code != null) {
                    codeFound = true
                    val connectionStatus =
                        findViewById<TextView>(R.id.runalyze_connection_status)
                    connectionStatus.text = getString(R.string.processing_oauth_authorization)
                    RunalyzeSync.sendRunalyzeToken(this, code)
                    // Clearing the data keeps a later resume of the same intent from sending the
                    // code again.
                    authorizationIntent.data = null
                }
            }
        }
        // find out whether invoked by the user
        if (authorizationIntent != null && authorizationIntent.getBooleanExtra(
                getString(R.string.invoked_by_user),
                false
            )
        ) {
            // The extra is not removed, so every resume of the same intent counts as user-invoked.
            invokedByUser = true
        }
        if (!codeFound) {
            refreshStatus()
        }
    }

    fun onClickIcon(v: View?) {
        RunalyzeSync.startRunalyzeLogin(this)
    }

    fun deauthorize(v: View?) {
        // Set settings value indicating that connection to Runalyze has an error
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = settings.edit()
        editor.putBoolean(getString(R.string.runalyze_connection_error), true)
        editor.apply()

        SyncSettings.disconnect(this, "runalyze")

        finish()
    }

    /**
     * Both refresh paths end in updateStatus, so the receiver and onResume render identically.
     */
    private fun refreshStatusFromReceiver(): Boolean {
        return refreshStatus()
    }

    private fun refreshStatus(): Boolean {
        return updateStatus()
    }

    /**
     * With no error stored it shows the OK text, shows the deauthorize button and returns true.
     * Otherwise it writes the error flag as true, shows the error text, hides the button and
     * returns false.
     */
    private fun updateStatus(): Boolean {
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        val connectionError = settings.getBoolean(getString(R.string.runalyze_connection_error), false)

        val textView = findViewById<TextView>(R.id.runalyze_connection_status)
        val deauthorize = findViewById<Button>(R.id.bt_runalyze_deauth)
        if (!connectionError) {
            textView.text = getString(R.string.ok_button_text)
            Utilities.log(this,"Runalyze activity update data invoked: ok")
            deauthorize.visibility = View.VISIBLE
            return true
        } else {
            val editor = settings.edit()
            editor.putBoolean(getString(R.string.runalyze_connection_error), true)
            editor.apply()
            textView.text = getString(R.string.error_status)
            deauthorize.visibility = View.GONE
            Utilities.log(this,"Runalyze activity update data invoked, connection error")
            return false
        }
    }
}
