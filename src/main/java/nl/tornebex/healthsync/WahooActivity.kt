/*
 * Shows the state of the Wahoo connection and carries an OAuth authorization code into the token
 * exchange. onResume registers a receiver for connection-settings broadcasts. It takes a code from
 * the launching intent's extra, or else from one saved earlier in default shared preferences, and
 * passes it to WahooManager.startTokenExchange; with no code it refreshes the status views
 * directly. Each broadcast refreshes the status and, unless the user opened the screen outside
 * initialization, moves on to the main or initialization screen. The icon dialog starts a new
 * authorization, and deauthorize flags an error and drops the Wahoo sync settings.
 */
package nl.tornebex.healthsync

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.preference.PreferenceManager
import androidx.core.content.ContextCompat
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities
import nl.tornebex.healthsync.util.WahooManager

class WahooActivity : AppCompatActivity() {
    /**
     * Reset to false on each onResume and set true only when the current intent carries the
     * invoked_by_user extra as true; the receiver reads it to decide whether to leave this screen.
     */
    private var invokedByUser = false

    private val connectionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateConnectionStatus()
            // unless invoked by the user outside initialization, go back to the initialization or main screen
            val pref = PreferenceManager.getDefaultSharedPreferences(this@WahooActivity)
            val initializationRunning = pref.getBoolean(getString(R.string.initialization_running), false)
            // Leaves whenever initialization is running, whatever invokedByUser says; stays only
            // when the user opened the screen and no initialization is running.
            if (initializationRunning || !invokedByUser) {
                // A stored initialization value of 99 leads to MainActivity; any other value,
                // including -1 when the key is unset, leads to InitializationActivity.
                val updatedIntent = when (pref.getInt(getString(R.string.initialization), -1)) {
                    99 -> Intent(this@WahooActivity, MainActivity::class.java)
                    else -> Intent(this@WahooActivity, InitializationActivity::class.java)
                }
                // CLEAR_TOP brings forward an instance of the target already in the back stack and
                // clears the activities above it; finish closes this one in any case.
                updatedIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(updatedIntent)
                finish()
            }
        }
    }

    /**
     * Reads the flag saved under wahoo_connection_status, where true means error, and fills the
     * status views from it; returns false on error, though neither caller here uses the result.
     */
    private fun updateConnectionStatus(): Boolean {
        var updateOk = true

        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val wahooUserName = WahooManager.getFriendlyUserId(this)
        val connectionError = pref.getBoolean(getString(R.string.wahoo_connection_status), false)
        Utilities.logDebug(this, "Wahoo activity update data invoked, scope: true error: $connectionError")

        val statusView = findViewById<TextView>(R.id.wahoo_connection_status)
        val tvWahooId = findViewById<TextView>(R.id.wahoo_user_id)
        val btWahooDeauth = findViewById<Button>(R.id.bt_wahoo_deauth)
        // On error the user id view keeps whatever text it had; only the button and status text
        // change.
        if (!connectionError) {
            btWahooDeauth.visibility = View.VISIBLE
            statusView.text = getString(R.string.ok_button_text)
            tvWahooId.text = wahooUserName
        } else {
            btWahooDeauth.visibility = View.GONE
            statusView.text = getString(R.string.error_status)
            updateOk = false
        }
        return updateOk
    }

    /**
     * Marks the connection as errored so the next updateConnectionStatus shows the error state,
     * removes the settings stored under the wahoo key through SyncSettings, then closes the
     * screen.
     */
    fun deauthorize(view: View?) {
        // save status as error
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val prefEditor = pref.edit()
        prefEditor.putBoolean(getString(R.string.wahoo_connection_status), true)
        prefEditor.apply()

        //remove all Wahoo settings from SyncSettings
        SyncSettings.removeSettings(this, "wahoo")

        finish()
    }

    /**
     * Shows a cancelable reconnect dialog: OK dismisses it and starts
     * WahooManager.startAuthorization, while Cancel, back or a touch outside only dismiss it.
     */
    fun onClickIcon(view: View?) {
        // Create the alert dialog
        val initializationDlg: AlertDialog
        var initializationMessage : String
        val dialogBuilder = AlertDialog.Builder(this,R.style.AlertDialogMaterialStyle)
        // initialize the alert dialog
        initializationDlg = dialogBuilder.create()

        // Set a message
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and above the message is parsed as HTML in legacy mode; below that the
            // same string is set unparsed.
            initializationMessage =  getString(R.string.generic_connection_initialization_message,getString(R.string.wahoo))
            initializationDlg.setMessage(Html.fromHtml(initializationMessage, Html.FROM_HTML_MODE_LEGACY))
        } else {
            initializationMessage =  getString(R.string.generic_connection_initialization_message,getString(R.string.wahoo))
            initializationDlg.setMessage(initializationMessage)
        }
        initializationDlg.setTitle(getString(R.string.title_activity_wahoo))
        initializationDlg.setIcon(R.mipmap.ic_launcher)
        initializationDlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_button_text)) { di: DialogInterface, i: Int ->
            onReconnectConfirmed(
                di,
                i,
                this
            )
        }
        initializationDlg.setButton(
            DialogInterface.BUTTON_NEGATIVE,
            getString(R.string.cancel_button_text)
        ) { di: DialogInterface, i: Int ->
            onDialogCancel(
                di,
                i,
                this
            )
        }
        initializationDlg.setCancelable(true)
        initializationDlg.setCanceledOnTouchOutside(true)
        initializationDlg.show()
    }

    private fun onDialogCancel(di: DialogInterface, i: Int, activity: WahooActivity) {
        di.dismiss()
    }

    private fun onReconnectConfirmed(
        di: DialogInterface,
        i: Int,
        activity: WahooActivity
    ) {
        di.dismiss()
        WahooManager.startAuthorization(activity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wahoo)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets the following onResume read a code delivered to an
        // already running instance instead of the original launch intent.
        setIntent(intent)
    }

    public override fun onPause() {
        super.onPause()

        // Balances the registration made in every onResume.
        unregisterReceiver(connectionReceiver)
    }

    public override fun onResume() {
        super.onResume()

        val pref = PreferenceManager.getDefaultSharedPreferences(this)

        // Cleared before the intent is inspected, so a user launch from an earlier resume does not
        // carry over.
        invokedByUser = false

        // receive Wahoo connection updates
        val filter = IntentFilter("nl.tornebex.healthsync.WAHOOCONNECTIONSETTINGSUPDATE")
        ContextCompat.registerReceiver(this, connectionReceiver, filter, 4)

        // receive the Wahoo authorization code as an intent extra or as a code stored earlier
        Utilities.logDebug(this, "invoking WahooActivity on resume")
        val intent = intent
        // The stored code is read and then removed with a synchronous commit in every case, so it
        // is used at most once; when the intent also has a code, the stored one is dropped unused.
        val storedWahooRegistrationCode: String? = pref.getString(getString(R.string.process_wahoo_registration_key), null)
        val prefEditor = pref.edit()
        prefEditor.putString(getString(R.string.process_wahoo_registration_key),null)
        prefEditor.commit() // commit to make sure this is processed directly
        val notificationManagerCompat = NotificationManagerCompat.from(this)
        val intentOk: Boolean
        Utilities.logDebug(this, "WahooActivity intent is not null: ${intent != null}")
        // Sources are tried in order: the intent extra, then a non-empty stored code, otherwise
        // none. Example: an intent with the extra plus a stored code starts one exchange, using
        // the extra's code.
        if (intent != null && intent.hasExtra(getString(R.string.wahoo_registration_key))) {
            // first retrieve code through intent and only if this fails the stored registration code
            val code = intent.getStringExtra(getString(R.string.wahoo_registration_key))
            // Removing the extra keeps a later resume with the same intent from exchanging the
            // same code twice.
            intent.removeExtra(getString(R.string.wahoo_registration_key))
            Utilities.logDebug(this, "Wahoo code received: " + (code != null) + " stored: " + (storedWahooRegistrationCode != null))
            // An extra that is present but null leaves intentOk false, so the status views are
            // refreshed at the end instead of showing processing.
            if (code != null) {
                val statusView = findViewById<TextView>(R.id.wahoo_connection_status)
                statusView.text = getString(R.string.processing_oauth_authorization)
                WahooManager.startTokenExchange(this, code)
                intentOk = true
            } else {
                intentOk = false
            }
        } else if (storedWahooRegistrationCode != null && storedWahooRegistrationCode.length > 0) {
            // process code from earlier retrieved intent
            Utilities.logInfo(this, "wahoo code stored")
            // safe setting status to false ahead of continuing token exchange
            prefEditor.putBoolean(getString(R.string.wahoo_connection_status), false)
            // commit writes synchronously, so the cleared error flag is saved before the exchange
            // starts; an empty stored string falls through to the last branch.
            prefEditor.commit() // commit to make sure this is processed directly

            // show processing status
            val statusView = findViewById<TextView>(R.id.wahoo_connection_status)
            statusView.text = getString(R.string.processing_oauth_authorization)

            // cancel notification in case it was issued
            notificationManagerCompat.cancel(notificationId)

            // continue token exchange
            WahooManager.startTokenExchange(this, storedWahooRegistrationCode)
            // intentOk true leaves the processing text in place until a connection broadcast calls
            // updateConnectionStatus.
            intentOk = true
        } else {
            intentOk = false
        }
        // determine if activity was invoked by user
        if (intent != null && intent.getBooleanExtra(getString(R.string.invoked_by_user), false) == true) {
            // The extra is not removed, so each later resume with the same intent sets the flag
            // again.
            invokedByUser = true
        }
        // if there was no code an update data should be done else wait for callback
        if (!intentOk) {
           // No exchange was started, so the views are filled from the saved state now rather than
           // on a broadcast.
           updateConnectionStatus()
        }
    }

    companion object {
        private var notificationId = 9984 // id of the notification cancelled once a stored code is processed
    }
}
