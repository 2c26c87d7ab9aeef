/*
 * Handles the Oura OAuth redirect and shows the Oura connection state. On resume it registers a
 * receiver for the connection settings broadcast. When the intent carries a URI with the app's own
 * scheme, it saves the scope and hands any code to OuraDataFetcher.runCodeExchange, and the view
 * then waits for that broadcast instead of refreshing. The receiver refreshes the view, which may
 * set the error flag, and then calls navigateToNextScreen, which reads that flag.
 */
package nl.tornebex.healthsync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.util.OuraDataFetcher
import nl.tornebex.healthsync.util.Utilities.Companion.log

class OuraActivity : AppCompatActivity() {

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_oura)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(updateReceiver)
    }

    private var invokedByUser = false

    override fun onResume() {
        super.onResume()
        invokedByUser = false
        ContextCompat.registerReceiver(
            this,
            updateReceiver,
            IntentFilter("nl.tornebex.healthsync.OURACONNECTIONSETTINGSUPDATE"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        val data: Uri? = intent?.data
        var processRegistrationid = false
        // Redirect URIs use the package name as their scheme. The scope is stored even when it or
        // the code is null, replacing any earlier value.
        if (data != null && "nl.tornebex.healthsync" == data.scheme) {
            val code: String? = data.getQueryParameter("code")
            val scope: String? = data.getQueryParameter("scope")
            log(this, "O scope: $scope")
            val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
            editor.putString(getString(R.string.oura_scope), scope)
            editor.commit()

            // Shows a processing text and clears the URI, so the same code is not exchanged again
            // on a later resume; the final status comes from the broadcast.
            if (code != null) {
                val connectionStatusText = findViewById<TextView>(R.id.oura_connection_status)
                connectionStatusText.text = getString(R.string.processing_oauth_authorization)
                OuraDataFetcher.runCodeExchange(this, code)
                intent.data = null
                processRegistrationid = true
            }
        }

        if (intent != null) {
            if (intent.getBooleanExtra(getString(R.string.invoked_by_user), false)) {
                invokedByUser = true
            }
        }

        // Skipped after an exchange has started, so the processing text stays visible.
        if (!processRegistrationid) {
            updateConnectionView()
        }
    }

    private fun navigateToNextScreen() {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Navigates when initialization is running, or when the screen was neither opened by the
        // user nor in an error state. For example, not initializing, invokedByUser false and the
        // error flag true give false || !(false || true) = false, so the screen stays to show the
        // error.
        if (sharedPrefs.getBoolean(getString(R.string.initialization_running), false) ||
            !(invokedByUser ||
            sharedPrefs.getBoolean(getString(R.string.oura_connection_error), false))) {

            log(this, "oura act finished")
            var intent: Intent? = null
            // Any initialization value other than 99, including the default -1, leads to
            // InitializationActivity.
            if (sharedPrefs.getInt(getString(R.string.initialization), -1) != 99) {
                intent = Intent(this, InitializationActivity::class.java)
            } else {
                intent = Intent(this, MainActivity::class.java)
            }
            intent!!.addFlags(FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()
        }
    }

    /**
     * With the scopes granted and no error, shows OK with the client id. Missing scopes set the
     * error flag outside initialization but show OK during it. An error with all scopes granted
     * shows the error text. Returns true only in the first case.
     */
    private fun updateConnectionView(): Boolean {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        val ouraConnectionError = sharedPrefs.getBoolean(getString(R.string.oura_connection_error), false)
        val requiredScopesGranted = OuraDataFetcher.hasRequiredScopes(this)
        log(this, "oura activity update data invoked, error: $ouraConnectionError")
        val connectionStatusText = this@OuraActivity.findViewById<TextView>(R.id.oura_connection_status)
        val userIdText = this@OuraActivity.findViewById<TextView>(R.id.oura_user_id)
        if (requiredScopesGranted && !ouraConnectionError) {
            connectionStatusText.text = getString(R.string.ok_button_text)
            userIdText.text = OuraDataFetcher.getClientId(this)
            return true
        } else if (!requiredScopesGranted) {
            if (!sharedPrefs.getBoolean(getString(R.string.initialization_running), false)) {
                val editor = sharedPrefs.edit()
                // navigateToNextScreen reads this flag right after the receiver calls this method,
                // so a missing scope keeps the screen open.
                editor.putBoolean(getString(R.string.oura_connection_error), true)
                editor.apply()
                connectionStatusText.text = getString(R.string.oura_error_scope_missing)
            } else {
                connectionStatusText.text = getString(R.string.ok_button_text)
                userIdText.text = OuraDataFetcher.getClientId(this)
            }
            return false
        }
        connectionStatusText.text = getString(R.string.error_status)
        return false
    }

    private val updateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateConnectionView()
            navigateToNextScreen()
        }
    }

    fun onClickOuraIcon(view: View) {
        OuraDataFetcher.connectOura(this)
    }

}
