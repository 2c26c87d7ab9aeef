/*
 * Shows whether the FatSecret connection works and finishes the OAuth handshake when the app is
 * reopened through its own URI scheme. On resume, a callback URI carrying oauth_token and
 * oauth_verifier is passed to FatSecretClient.requestAccessTokenAsync; otherwise the status text
 * is refreshed straight from preferences. A broadcast on the FATSECRETCONNECTIONSETTINGSUPDATE
 * action, received only between onResume and onPause, refreshes the status again and may move on
 * to InitializationActivity or MainActivity. All shared state is in preferences: the connection
 * error flag, the access token (plain or encrypted), and the initialization keys.
 */
package nl.tornebex.healthsync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.util.FatSecretClient
import nl.tornebex.healthsync.util.Utilities

class FatSecretActivity : AppCompatActivity() {
    /**
     * Reset on every resume and then read from the current intent's invoked_by_user extra, so it
     * only reflects how the latest launch happened.
     */
    private var invokedByUser = false

    /**
     * Runs only while the activity is resumed. It refreshes the status first and then leaves this
     * screen unless the user opened it and initialization is not running.
     */
    private val apiReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateConnectionStatus()

            val sharedPreferences:SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@FatSecretActivity)
            val isInitializationRunning = sharedPreferences.getBoolean(getString(R.string.initialization_running), false)

            // when opened by the user, stay here unless initialization is running
            if (!isInitializationRunning && invokedByUser) return

            val newIntent: Intent
            // Any value other than 99 goes to InitializationActivity, including the -1 default
            // when the key was never written.
            val initializationCompleted = sharedPreferences.getInt(getString(R.string.initialization), -1)
            if (initializationCompleted != 99) {
                newIntent = Intent(this@FatSecretActivity, InitializationActivity::class.java)
            } else {
                newIntent = Intent(this@FatSecretActivity, MainActivity::class.java)
            }
            // If the target activity is already in the back stack, CLEAR_TOP removes the
            // activities above it, and finish() also drops this screen.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(newIntent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fatsecret)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // onResume runs after this and reads `intent`, so replacing it lets a callback delivered
        // to an existing instance be handled instead of the original launch intent.
        setIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume. Unregistering here without a matching
        // registration would throw.
        unregisterReceiver(apiReceiver)
    }

    override fun onResume() {
        super.onResume()
        invokedByUser = false

        val sharedPreferences:SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        // NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
        ContextCompat.registerReceiver(this, apiReceiver, IntentFilter("nl.tornebex.healthsync.FATSECRETCONNECTIONSETTINGSUPDATE"),
            ContextCompat.RECEIVER_NOT_EXPORTED)

        // Becomes true only when a token request has started. Skipping updateConnectionStatus then
        // keeps the "processing" text on screen until the broadcast arrives.
        var apiReturned = false
        val intent = intent
        if (intent != null) {
            val data = intent.data
            if (data != null) {
                val scheme = data.scheme
                val editor = sharedPreferences.edit()
                // URIs with any other scheme are ignored, and the editor is left unused.
                if ("nl.tornebex.healthsync" == scheme) {
                    // received the OAuth callback
                    val oauthToken = data.getQueryParameter("oauth_token")
                    val oauthVerifier = data.getQueryParameter("oauth_verifier")
                    // the callback is handled once; a later resume must not handle it again
                    intent.data = null
                    val fatSecretConnectionStatusText = findViewById<TextView>(R.id.fatsecret_connection_status)
                    // request access token async
                    if (oauthToken != null && oauthVerifier != null && "null" != oauthVerifier) {
                        // Reached only when both parameters are present and the verifier is not
                        // the literal string "null". The error flag is cleared before the
                        // asynchronous request starts.
                        editor.putBoolean(getString(R.string.fatsecret_connection_error), false).apply()
                        fatSecretConnectionStatusText.text = getString(R.string.processing_oauth_authorization)
                        FatSecretClient.requestAccessTokenAsync(this, oauthToken, oauthVerifier)
                        apiReturned = true
                    } else {
                        // apiReturned stays false, so the later updateConnectionStatus call reads
                        // this true flag and shows the error again.
                        fatSecretConnectionStatusText.text = getString(R.string.error_status)
                        editor.putBoolean(getString(R.string.fatsecret_connection_error), true).apply()
                    }
                }
            }
        }

        if (intent != null) {
            // Read after callback handling and defaults to false, so a plain system launch counts
            // as not invoked by the user.
            invokedByUser = intent.getBooleanExtra(getString(R.string.invoked_by_user),false)
        }

        if (!apiReturned) {
            updateConnectionStatus()
        }
    }

    /**
     * The encrypted_fatsecret flag picks which store holds the token. A null or empty token forces
     * the error flag to true and persists it. The displayed result then depends only on that flag,
     * and the method returns true just for the OK state.
     */
    private fun updateConnectionStatus(): Boolean {
        val sharedPreferences:SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val encryptedSharedPreferences: SharedPreferences = Utilities.getEncryptedSharedPreferences(this)

        val foundEncrypted = sharedPreferences.getBoolean(getString(R.string.encrypted_fatsecret), false)
        val accessToken:String? = if (foundEncrypted) {
            encryptedSharedPreferences.getString(getString(R.string.fatsecret_user_access_token), null)
        } else {
            sharedPreferences.getString(getString(R.string.fatsecret_user_access_token), null)
        }

        if (accessToken.isNullOrEmpty()) {
            sharedPreferences.edit().putBoolean(getString(R.string.fatsecret_connection_error), true).apply()
        }

        // Defaults to true, so a fresh install with no flag written shows the error status.
        val errorView = sharedPreferences.getBoolean(getString(R.string.fatsecret_connection_error), true)
        Utilities.logMessage(this, "fs activity update data invoked, error: $errorView")
        val fmStatusText = findViewById<TextView>(R.id.fatsecret_connection_status)
        if (!errorView) {
            fmStatusText.text = getString(R.string.ok_button_text)
            return true
        } else {
            fmStatusText.text = getString(R.string.error_status)
            return false
        }
    }

    fun onClickFatSecretIcon(@Suppress("UNUSED_PARAMETER") view: View) {
        // Tapping the icon starts the connection through FatSecretClient. Its result comes back
        // through the callback URI handled in onResume.
        FatSecretClient.connect(this)
    }

    companion object
}
