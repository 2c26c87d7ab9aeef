/*
 * Runs the Ride with GPS connection screen. onResume registers a receiver for connection-settings
 * update broadcasts and reads the launching intent. If an app link carries an authorization code,
 * the token exchange runs on a background coroutine; otherwise the status views are refreshed from
 * shared preferences. The receiver is registered in onResume and unregistered in onPause. It
 * refreshes the views when settings change and closes the screen unless the user opened it or an
 * error is stored. onNewIntent stores each new intent so the following onResume reads it.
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
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nl.tornebex.healthsync.util.AppLinkHelper
import nl.tornebex.healthsync.util.RideWithGpsConnector
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities

class RideWithGPSActivity : AppCompatActivity() {
    /**
     * True only when the current intent carried the invoked_by_user extra. It is reset at every
     * onResume and read by the receiver to decide whether the screen stays open after a settings
     * update.
     */
    private var invokedByUser = false

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ridewithgps)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's intent so that onResume, which runs after this, reads the code
        // or extras of the newest launch rather than the first one.
        setIntent(intent)
    }

    public override fun onPause() {
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two calls must stay matched.
        unregisterReceiver(connectionReceiver)
        super.onPause()
    }

    private val connectionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Utilities.log(context, "on receive ride act")
            refreshStatus()

            // The flags are read from preferences when the broadcast arrives, after the views have
            // been refreshed, so the decision uses the values stored at that moment.
            val settings = PreferenceManager.getDefaultSharedPreferences(this@RideWithGPSActivity)
            val initializationRunning = settings.getBoolean(
                getString(R.string.initialization_running),
                false
            )
            val errorOccurred = settings.getBoolean(
                getString(R.string.ride_connection_error),
                false
            )
            // stay on this screen when opened by the user or after a connection error, unless initialization is running
            if (initializationRunning || (!invokedByUser && !errorOccurred)) {
                // Example: initialization not running, invokedByUser false and no error gives
                // false || (true && true), so the screen closes; with invokedByUser true and no
                // error it stays open showing the refreshed status.
                finishActivity()
            }
        }
    }

    public override fun onResume() {
        super.onResume()

        // Registered on every resume to match the unregister in onPause; the action string must
        // equal the one broadcast for Ride with GPS connection updates.
        ContextCompat.registerReceiver(this, connectionReceiver, IntentFilter("nl.tornebex.healthsync.RIDEWITHGPSCONNECTIONSETTINGSUPDATE"), ContextCompat.RECEIVER_EXPORTED)

        // Cleared before the intent is read, so an earlier user launch does not carry over to a
        // later launch of the same instance.
        invokedByUser = false
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        val errorOccurred = settings.getBoolean(
            getString(R.string.ride_connection_error),
            false
        )
        // The deauthorize button is hidden while a connection error is recorded and shown
        // otherwise.
        val b = findViewById<View>(R.id.bt_deauthorize_ride)
        if (errorOccurred) {
            b.visibility = View.GONE
        } else {
            b.visibility = View.VISIBLE
        }

                val intent = this.intent
                // The stored registration code is read into a local and then cleared with a
                // synchronous commit, so it is handled at most once even when onResume runs again.
                val storedCode = settings.getString(getString(R.string.process_ride_registration_key), null)
                val editor = settings.edit()
                editor.putString(getString(R.string.process_ride_registration_key), null)
                editor.commit()

                val mNotificationManager =
                    NotificationManagerCompat.from(this)
                var codeFound = false
                val data = intent.data
                // Three sources are checked in order, and only the first match runs: an app link
                // whose authority equals this host, a registration extra, then the code stored in
                // preferences.
                if (data?.authority == "server3.appserver.example") {
                    // Records that the code arrived directly through the app link; the other two
                    // branches set this flag to false.
                    editor.putBoolean(getString(R.string.direct_ride_app_link_received), true)
                    editor.commit()
                    mNotificationManager.cancel(RIDE_NOTIFICATION_ID)
                    val data = intent.data
                    val code = data?.getQueryParameter("code")
                    Utilities.log(this, "Ride with GPS intent code received: $code data: ${intent.data}")
                    if (code != null) {
                        codeFound = true
                        // process authorization in coroutine
                        val connectionStatus = findViewById<TextView>(R.id.ride_connection_status)
                        connectionStatus.text = getString(R.string.processing_oauth_authorization)
                        // lifecycleScope cancels this coroutine if the activity is destroyed;
                        // until the receiver refreshes the views, the status keeps the processing
                        // text.
                        lifecycleScope.launch(Dispatchers.IO) {
                            RideWithGpsConnector.exchangeToken(this@RideWithGPSActivity, code)
                        }
                    }
                    // cancel notification
                    mNotificationManager.cancel(RIDE_NOTIFICATION_ID)
                    // reset intent data
                    intent.setData(null)
                } else if (intent.hasExtra(getString(R.string.ride_registration_key))) {
                    editor.putBoolean(getString(R.string.direct_ride_app_link_received), false)
                    editor.commit()
                    // The extra's value is only logged, so codeFound stays false and the status is
                    // refreshed below.
                    val status = intent.getStringExtra(getString(R.string.ride_registration_key))
                    Utilities.log(this, "Not possible because no state field: Ride with GPS code received: $status stored: $storedCode")
                } else if ((storedCode != null) && (storedCode.isNotEmpty())) {
                    Utilities.logWarning(this, "Ride with GPS code stored: $storedCode")
                    editor.putBoolean(getString(R.string.direct_ride_app_link_received), false)
                    // Clearing the error flag means the next refresh shows the OK text rather than
                    // the error status.
                    editor.putBoolean(getString(R.string.ride_connection_error), false)
                    editor.commit()
                    val connectionStatus = findViewById<TextView>(R.id.ride_connection_status)
                    connectionStatus.text =
                        getString(R.string.processing_oauth_authorization)
                    mNotificationManager.cancel(RIDE_NOTIFICATION_ID)
                    codeFound = true
                }
                if (intent.getBooleanExtra(getString(R.string.invoked_by_user), false)) {
                    invokedByUser = true
                    // The extra is removed after being read, so a later resume of the same intent
                    // does not count as a user launch again.
                    intent.removeExtra(getString(R.string.invoked_by_user))
                }
                // While a code is being processed the processing text stays; otherwise the views
                // are rebuilt from preferences.
                if (!codeFound) {
                        refreshStatus()
                }
    }

    fun onClickIcon(view: View?) {
        RideWithGpsConnector.openAuthorizationPage(this)
    }

    fun deauthorize(view: View?) {
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = settings.edit()
        // The error flag is written before disconnecting, so any later read of it shows the error
        // state and hides the deauthorize button.
        editor.putBoolean(getString(R.string.ride_connection_error), true)
        editor.apply()

        SyncSettings.disconnect(this, "ride_with_gps")

        AppLinkHelper.clearAppLink(this)

        finish()
    }

    private fun refreshStatus(): Boolean {
        return updateStatusViews()
    }

    /**
     * Returns true after showing the OK text and the stored user id; a missing id is shown as "0"
     * because of the 0L default. When an error is stored it shows the error text, leaves the user
     * id view unchanged and returns false.
     */
    private fun updateStatusViews(): Boolean {
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        val errorOccurred = settings.getBoolean(getString(R.string.ride_connection_error), false)
        Utilities.log(this,"ridewithgps activity update data invoked, error: $errorOccurred")

        val textView = findViewById<TextView>(R.id.ride_connection_status)
        val medmName = findViewById<TextView>(R.id.ride_user_id)
        val rideUserId = settings.getLong(getString(R.string.ride_user_id), 0L)
        val userIdTest = rideUserId.toString()

        if (!errorOccurred) {
            textView.text = getString(R.string.ok_button_text)
            medmName.setText(userIdTest)
        } else {
            textView.text = getString(R.string.error_status)
            return false
        }
        return true
    }

    private fun finishActivity() {
        finish()
    }

    companion object {
        private const val RIDE_NOTIFICATION_ID = 9986
    }
}
