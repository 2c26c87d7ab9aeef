/*
 * Shows the Fitbit connection state, finishes an authorization-code login and allows
 * disconnecting. On resume, a callback URI with a `code` parameter is exchanged through
 * DayRecordStore.requestAccessToken together with the stored code verifier. Without a callback,
 * the screen just re-evaluates the status. The FITBITCONNECTIONSETTINGSUPDATE broadcast, received
 * only while resumed, refreshes the status and may forward to InitializationActivity or
 * MainActivity. updateFitbitStatus writes the connection error and scope-reported flags that the
 * receiver reads right afterwards, so the order of those steps matters.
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
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.util.DayRecordStore
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities

class FitbitActivity : AppCompatActivity() {
    /**
     * Reset each resume and then taken from the intent extra. The receiver uses it to decide
     * whether to stay on this screen.
     */
    private var invokedByUser = false
    private lateinit var backCallback: OnBackPressedCallback

    /**
     * Stays put only when initialization is not running, no scope error is pending, and the user
     * opened the screen or an error is flagged. For example, a system launch with no error, no
     * scope problem and no initialization running is forwarded on.
     */
    private val apiReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateFitbitStatus()

            val sharedPreferences:SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@FitbitActivity)
            val isInitializationRunning = sharedPreferences.getBoolean(getString(R.string.initialization_running), false)
            val fitbitError = sharedPreferences.getBoolean(getString(R.string.fitbit_connection_error), false)
            val scopeNotificationPending = sharedPreferences.getBoolean(getString(R.string.fitbit_scope_error_reported), false)

            // stay on this screen unless initialization is running or a scope error was reported
            if (!isInitializationRunning && !scopeNotificationPending &&
                (invokedByUser || fitbitError)) return

            val newIntent: Intent
            val initializationCompleted = sharedPreferences.getInt(getString(R.string.initialization), -1)
            // Any value but 99, including the -1 default, routes to InitializationActivity.
            if (initializationCompleted != 99) {
                newIntent = Intent(this@FitbitActivity, InitializationActivity::class.java)
            } else {
                newIntent = Intent(this@FitbitActivity, MainActivity::class.java)
            }
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(newIntent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fitbit)
        // Must run in onCreate so the callback is tied to this activity's lifecycle owner.
        setupBackCallback()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Lets onResume see the callback URI when it arrives at an already running instance.
        setIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(apiReceiver)
    }

    override fun onResume() {
        super.onResume()
        invokedByUser = false

        // Registered on each resume and removed in onPause, so only in-app broadcasts that arrive
        // while the activity is visible are handled.
        ContextCompat.registerReceiver(this, apiReceiver, IntentFilter("nl.tornebex.healthsync.FITBITCONNECTIONSETTINGSUPDATE"),
            ContextCompat.RECEIVER_NOT_EXPORTED)

        // Set whenever a code arrives, even if the verifier is missing, so updateFitbitStatus does
        // not overwrite the message shown on that resume.
        var apiReturned = false
        val intent = intent
        if (intent != null) {
            val data = intent.data
            if (data != null) {
                if ("nl.tornebex.healthsync" == data.scheme) {
                    val code = data.getQueryParameter("code")
                    // A callback without a `code` parameter falls through to a normal status
                    // refresh.
                    if (code != null) {
                        val statusText = findViewById<TextView>(R.id.fitbit_connection_status)
                        statusText.text = getString(R.string.processing_oauth_authorization)
                        // The token exchange needs the same verifier that was used when
                        // authorization started. If no verifier is stored, the exchange is skipped
                        // and an error is shown.
                        val verifier = DayRecordStore.getCodeVerifier(this)
                        if (verifier != null) {
                            DayRecordStore.requestAccessToken(this, code, verifier)
                        } else {
                            statusText.text = getString(R.string.fitbit_connection_error_message)
                        }
                        apiReturned = true
                        // The authorization code is single-use, so a later resume must not exchange it again.
                        intent.data = null
                    }
                }
            }
        }

        if (intent != null) {
            invokedByUser = intent.getBooleanExtra(getString(R.string.invoked_by_user),false)
        }

        if (!apiReturned) {
            updateFitbitStatus()
        }
    }

    private fun setupBackCallback() {
        // Back simply finishes this activity.
        backCallback = onBackPressedDispatcher.addCallback(this) {
            finish()
        }
        backCallback.isEnabled = true
    }

    /**
     * There are three outcomes. With the scope granted and no error, the screen shows OK, the user
     * name and the deauthorize button, and the scope-reported flag is cleared. A missing scope
     * sets both flags and hides the button. With the scope present but an error flagged, only the
     * error text changes. It returns true only in the first case.
     */
    private fun updateFitbitStatus(): Boolean {
        val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val scopeAvailable = DayRecordStore.hasRequiredScope(this)
        // Defaults to false here, so an unset flag does not by itself show an error.
        val reportedErrorFlag = sharedPreferences.getBoolean(getString(R.string.fitbit_connection_error), false)
        Utilities.logMessage(this, "fitbit activity update data invoked, scope: $scopeAvailable error: $reportedErrorFlag")

        val statusTextView = findViewById<TextView>(R.id.fitbit_connection_status)
        val userNameTextView = findViewById<TextView>(R.id.fitbit_user_name)
        val deauthorizeButton = findViewById<Button>(R.id.bt_fitbit_deauthorize)
        val editor = sharedPreferences.edit()
        if (scopeAvailable && !reportedErrorFlag) {
            // commit() writes synchronously, so the flag is stored before the receiver reads it
            // right after this call.
            editor.putBoolean(getString(R.string.fitbit_scope_error_reported), false).commit()
            statusTextView.text = getString(R.string.ok_button_text)
            userNameTextView.text = sharedPreferences.getString(getString(R.string.fitbit_full_name), "")
            deauthorizeButton.visibility = View.VISIBLE
            return true
        }
        // Setting fitbit_scope_error_reported makes the receiver move away from this screen on the
        // current and later broadcasts, until a successful check clears it.
        if (!scopeAvailable) {
            editor.putBoolean(getString(R.string.fitbit_connection_error), true)
                .putBoolean(getString(R.string.fitbit_scope_error_reported), true).commit()
            statusTextView.text = getString(R.string.fitbit_error_scope_missing)
            deauthorizeButton.visibility = View.GONE
            return false
        }
        // The name text and the button visibility are left as they were.
        statusTextView.text = getString(R.string.error_status)
        return false
    }

    fun onClickFitbitIcon(@Suppress("UNUSED_PARAMETER") view: View) {
        DayRecordStore.authorize(this)
    }

    fun deauthorizeFitbit(@Suppress("UNUSED_PARAMETER") view: View) {
        // The error flag is set first, so screens that check it treat Fitbit as disconnected
        // before the service and the authorization are removed.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(getString(R.string.fitbit_connection_error), true).apply()
        SyncSettings.disconnectService(this, "fitbit")
        DayRecordStore.deauthorize(this)
        finish()
    }

    companion object
}
