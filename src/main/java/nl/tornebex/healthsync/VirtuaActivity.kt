package nl.tornebex.healthsync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.util.Utilities
import nl.tornebex.healthsync.util.VirtuaAuth

/**
 * Connection screen for Virtua. The authorization code arrives as the "code" query parameter of a
 * redirect URI with the app's scheme.
 */
class VirtuaActivity: AppCompatActivity() {

    private var invokedByUser = false

    private val connectionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            // someone indicated that the Virtua connection might have changed
            updateStatus()

            // check if the activity was invoked from initialisation screen
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(this@VirtuaActivity)
            var initializationRunning =
                sharedPref.getBoolean(getString(R.string.initialization_running), false)
            val connError =
                sharedPref.getBoolean(getString(R.string.virtua_connection_error), false)
            val invokedByUser = invokedByUser
            // Outside initialization, a user visit or a connection error keeps this screen open.
            // During initialization, any update moves on to the next screen.
            if ((!initializationRunning) and (invokedByUser or connError)) {
                return
            }

            // else invoke the next activity

            // Check if initialization completed
            val initializationStatus =
                sharedPref.getInt(getString(R.string.initialization), -1)

            // Launch InitializationActivity
            val newActivity = if (initializationStatus != 99) { // initialization not completed
                // 99 marks initialization as complete. Any other value, including the default -1,
                // returns to InitializationActivity.
                Intent(this@VirtuaActivity, InitializationActivity::class.java)
            } else {
                Intent(this@VirtuaActivity, MainActivity::class.java)
            }

            // CLEAR_TOP reuses an existing target in the task instead of stacking a new one.
            newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            startActivity(newActivity)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_virtua)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // onResume reads the most recent intent
        setIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        // Balances the registration in onResume, so the receiver only runs while in the
        // foreground.
        unregisterReceiver(connectionReceiver)
    }

    override fun onResume() {
        super.onResume()
        // Reset every resume; only an invoked_by_user extra of true sets it again below.
        invokedByUser = false

        // NOT_EXPORTED: only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(this, connectionReceiver, IntentFilter("nl.tornebex.healthsync.VIRTUACONNECTIONSETTINGSUPDATE"), ContextCompat.RECEIVER_NOT_EXPORTED)

        val intent = intent
        var processIntent = false
        if ((intent != null) && (intent.data != null)) {
            val uri = intent.data
            // The !! holds because data was checked for null above. URIs with any other scheme are
            // ignored.
            if (uri!!.scheme == "nl.tornebex.healthsync") {
                val code = uri.getQueryParameter("code")
                if (code != null) {
                    val tv: TextView = findViewById(R.id.virtua_connection_status)
                    tv.text = getString(R.string.processing_oauth_authorization)
                    VirtuaAuth.handleAuthorizationCode(this, code)
                    intent.data = null
                    // The status keeps the processing text until the receiver calls updateStatus.
                    processIntent = true
                }
            }
        }

        // check if invoked by the user
        if (intent != null) {
            val byUser = intent.getBooleanExtra(getString(R.string.invoked_by_user), false)
            if (byUser)
                invokedByUser = byUser
        }

        // only update if no new auth intent is being processed
        if (!processIntent) {
            updateStatus()
        }
    }

    // return true if status = OK otherwise return false
    private fun updateStatus(): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val connError = sharedPref.getBoolean(getString(R.string.virtua_connection_error), false)
        Utilities.log(this, "virtua activity update data invoked, error: $connError")
        val statusView:TextView = findViewById(R.id.virtua_connection_status)
        if (!connError) {
            // display settings (the status)
            statusView.text = getString(R.string.ok_button_text)
            return true
        } else {
            // connection error: keep the error flag set and show the error status
            val editor = sharedPref.edit()
            editor.putBoolean(getString(R.string.virtua_connection_error), true)
            editor.apply()
            statusView.text = getString(R.string.error_status)
            return false
        }
    }

    /**
     * This method handles clicks on the Virtua icon
     */
    fun onClickVirtuaIcon(@Suppress("UNUSED_PARAMETER") view: View) {
        // Start the Virtua connector process
        VirtuaAuth.startAuthorization(this)
    }
}
