/*
 * Shows the Garmin region and connection status and completes the Garmin OAuth step when the
 * screen is opened with a callback URI. Each onResume registers a receiver for the
 * connection-settings update broadcast, and onPause unregisters it, so broadcasts only arrive
 * while the screen is in front. A callback URI either gets its error flag set, when oauth_token or
 * oauth_verifier is missing, or has the flag cleared and is passed to
 * GarminDataHelper.requestAccessToken. The garmin_connection_error preference is the state shared
 * by the status display, the callback handling and deauthorizeGarmin.
 */
package nl.tornebex.healthsync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.util.GarminDataHelper
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities

class GarminActivity: AppCompatActivity() {

    /**
     * Set true only when the current intent carries the invoked_by_user extra; the receiver reads
     * it to decide whether to stay on this screen after an update.
     */
    private var invokedByUser = false

    /**
     * Starts the region choice through GarminDataHelper with a callback that does nothing, then
     * sets the region label from the garmin_china preference as it stands when chooseRegion
     * returns.
     */
    private fun showRegion() {
        GarminDataHelper.chooseRegion(this) {  }
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        var isGarminChina = preferences.getBoolean(getString(R.string.garmin_china), false)
        var regionTextView = findViewById<TextView>(R.id.garmin_region)
        if (isGarminChina) {
            regionTextView.text = this.getString(R.string.garmin_mainland_china)
        } else {
            regionTextView.text = this.getString(R.string.garmin_international)
        }

    }

    /**
     * Returns true only when garmin_connection_error is unset or false, so a preference that was
     * never written counts as connected.
     */
    private fun updateConnectionStatus(): Boolean {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        var isGarminChina = preferences.getBoolean(getString(R.string.garmin_china), false)
        var isGarminConnectionError = preferences.getBoolean(getString(R.string.garmin_connection_error), false)
        Utilities.writeLog(this, "garmin activity update data invoked, error: " + isGarminConnectionError )
        val regionTextView = findViewById<TextView>(R.id.garmin_region)

        val pbIsProcessing: ProgressBar = findViewById(R.id.pb_is_processing)
        // Any status refresh ends the busy indicator that onResume shows while an access token is
        // requested.
        pbIsProcessing.visibility = ProgressBar.GONE

        if (isGarminChina) {
            regionTextView.text = this.getString(R.string.garmin_mainland_china)
        } else {
            regionTextView.text = this.getString(R.string.garmin_international)
        }

        val connectionStatus = findViewById<TextView>(R.id.garmin_connection_status)
        if (!isGarminConnectionError) {
            connectionStatus.text = this.getString(R.string.ok_button_text)
            return true
        } else {
            connectionStatus.text = this.getString(R.string.error_status)
            return false
        }
    }

    /**
     * On each update broadcast, refreshes the status and then may leave this screen for the next
     * step of the app.
     */
    private val connectionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateConnectionStatus()

            val preferences = PreferenceManager.getDefaultSharedPreferences(this@GarminActivity)
            val initializationRunning = preferences.getBoolean(this@GarminActivity.getString(R.string.initialization_running), false)
            // Leaves unless the user opened this screen and no initialization is running; for
            // example, invokedByUser true with initialization_running false keeps the user here to
            // read the new status.
            if (initializationRunning || !invokedByUser) {
                val initializationStatusValue = preferences.getInt(this@GarminActivity.getString(R.string.initialization), -1)
                // Every stored value other than 99, including the default -1 when nothing is
                // stored, routes to InitializationActivity; only 99 routes to MainActivity.
                val myIntent = if (initializationStatusValue != 99) {
                    Intent(this@GarminActivity, InitializationActivity::class.java)
                } else {
                    Intent(this@GarminActivity, MainActivity::class.java)
                }
                // clear the activities above the target activity
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(myIntent)
                this@GarminActivity.finish()
            }

        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // keep the new intent so that onResume processes it
        setIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_garmin)
    }

    override fun onResume() {
        super.onResume()

        // Reset before the intent is read, so an extra from an earlier intent cannot keep the
        // screen open after this resume.
        invokedByUser = false

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)

        // register broad cast receiver
        ContextCompat.registerReceiver(this, connectionReceiver, IntentFilter("nl.tornebex.healthsync.GARMINCONNECTIONSETTINGSUPDATE"), ContextCompat.RECEIVER_NOT_EXPORTED)

        val intent = getIntent()
        var isIntentProcessed = false
        val pbIsProcessing: ProgressBar = findViewById(R.id.pb_is_processing)
        // Only an intent that carries a data URI is treated as an OAuth callback; a plain launch
        // goes straight to the status display.
        if ((intent != null) && (intent.data != null) ) {
            val returnedUri = intent.data as Uri
            val scheme = returnedUri.scheme
            val editor = preferences.edit()

            // Two callback forms are accepted: the app's own scheme here, or a URI whose authority
            // equals regMatch in the else branch.
            if ("nl.tornebex.healthsync" == scheme) {
                Utilities.writeLog(this, "garmin auth with unverified link: " + intent.data)
                val oauthToken = returnedUri.getQueryParameter("oauth_token")
                val oauthVerifier = returnedUri.getQueryParameter("oauth_verifier")


                val connectionStatus = findViewById<TextView>(R.id.garmin_connection_status)

                // The literal text "null" for the verifier also counts as missing, so a URI ending
                // in oauth_verifier=null takes the error path.
                if (oauthToken == null || oauthVerifier == null || "null" == oauthVerifier) {
                    pbIsProcessing.visibility = ProgressBar.GONE
                    connectionStatus.text = this.getString(R.string.error_status)
                    editor.putBoolean(getString(R.string.garmin_connection_error), true)
                    editor.apply()
                } else {
                    editor.putBoolean(getString(R.string.garmin_connection_error), false)
                    editor.putBoolean(getString(R.string.check_garmin_permissions), true)
                    editor.apply()

                    pbIsProcessing.visibility = ProgressBar.VISIBLE
                    connectionStatus.text = this.getString(R.string.processing_oauth_authorization)

                    // Setting isIntentProcessed just below keeps the final updateConnectionStatus
                    // call from hiding the progress bar shown above.
                    GarminDataHelper.requestAccessToken(this, oauthToken, oauthVerifier)

                    isIntentProcessed = true
                }
            } else {
                val intentData: Uri? = intent.data


                val regMatch = "callback-host.example"
                // The safe call makes a missing URI compare as null, which never equals regMatch,
                // so such an intent is ignored.
                if ((regMatch == intentData?.authority))  {
                    Utilities.writeLog(this, "garmin auth with direct verified link: " + intent.data)
                    val oauthToken = returnedUri.getQueryParameter("oauth_token")
                    val oauthVerifier = returnedUri.getQueryParameter("oauth_verifier")


                    val connectionStatus = findViewById<TextView>(R.id.garmin_connection_status)

                    if (oauthToken == null || oauthVerifier == null || "null" == oauthVerifier) {
                        pbIsProcessing.visibility = ProgressBar.GONE
                        connectionStatus.text = this.getString(R.string.error_status)
                        editor.putBoolean(getString(R.string.garmin_connection_error), true)
                        editor.apply()
                    } else {
                        editor.putBoolean(getString(R.string.garmin_connection_error), false)
                        editor.putBoolean(getString(R.string.check_garmin_permissions), true)
                        editor.apply()

                        pbIsProcessing.visibility = ProgressBar.VISIBLE
                        connectionStatus.text = this.getString(R.string.processing_oauth_authorization)

                        GarminDataHelper.requestAccessToken(this, oauthToken, oauthVerifier)

                        isIntentProcessed = true
                    }
                }
            }
            // the callback data is handled once only
            intent.data = null
        }

        // when opened by the user, stay on this screen after a connection update
        // unless the initialization is running
        if ((intent != null) && (intent.getBooleanExtra(getString(R.string.invoked_by_user), false))) {
            invokedByUser = true
        }

        // no intent processing is done, just show status
        if (!isIntentProcessed) {
            // Also runs after a failed callback, and shows the error flag that was just written.
            updateConnectionStatus()
        }

    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in every onResume; the receiver is registered again on the
        // next resume.
        this.unregisterReceiver(connectionReceiver)
    }


    /**
     * Sets the error flag before resetting the "garmin" account and deauthorizing, so the status
     * reads as an error the next time the screen is shown.
     */
    fun deauthorizeGarmin(view: View?) {
        val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
        editor.putBoolean(getString(R.string.garmin_connection_error), true)
        editor.apply()
        SyncSettings.resetAccount(this, "garmin")
        GarminDataHelper.deauthorize(this)
        finish()
    }

    fun onClickGarminIcon(view: View?) {
        GarminDataHelper.handleGarminIconClick(this)
    }

    fun onClickRegion(view: View?) {
        showRegion()
    }
}
