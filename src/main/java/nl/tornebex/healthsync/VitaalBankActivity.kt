/*
 * Shows and manages the link to a VitaalBank account, reading its state from the default shared
 * preferences. onResume registers a receiver for a settings-update broadcast. It then takes the
 * code from a redirect URI, hands that code to VitaalBankConnector and redraws the status. onPause
 * unregisters the receiver, so the two calls must stay paired. When the broadcast arrives, the
 * status is redrawn and the activity may forward to InitializationActivity or MainActivity and
 * finish. onClickIcon starts authorization after a confirmation dialog, and deauthorize removes
 * the connection.
 */
package nl.tornebex.healthsync

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities
import nl.tornebex.healthsync.util.VitaalBankConnector

class VitaalBankActivity : AppCompatActivity() {
    /**
     * Reset to false on every resume and set to true only when the resuming intent carries the
     * invoked_by_user extra; it decides whether a connection broadcast navigates away from this
     * screen.
     */
    private var invokedByUser = false

    private val connectionReceiver: BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(
                context: Context,
                intent: Intent,
            ) {
                refreshConnectionStatus()
                val sharedPref = PreferenceManager.getDefaultSharedPreferences(this@VitaalBankActivity)
                // Navigation happens when initialization is flagged as running or the user did not
                // open this screen; for example, a flag of false with invokedByUser true keeps the
                // user here with only the refreshed status.
                if (sharedPref.getBoolean(getString(R.string.initialization_running), false) ||
                    !invokedByUser
                ) {
                    var i: Intent
                    // Any stored value other than 99, including the -1 default when the key is
                    // absent, sends the user back to InitializationActivity.
                    if (sharedPref.getInt(getString(R.string.initialization), -1) != 99) {
                        i = Intent(this@VitaalBankActivity, InitializationActivity::class.java)
                    } else {
                        // if initialization finished -> show main activity
                        i = Intent(this@VitaalBankActivity, MainActivity::class.java)
                    }
                    // CLEAR_TOP removes activities above an existing instance of the target, and
                    // finish() then removes this screen as well.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(i)
                    finish()
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vitaal_bank)

        val explanationText = findViewById<TextView>(R.id.reset_explanation)
        explanationText?.let {
            it.text = getString(R.string.generic_reset_explanation, getString(R.string.vitaal_bank))
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets onResume, which runs after this, read the new redirect
        // data instead of the intent that first created the activity.
        setIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        // unregister BroadcastReceiver
        unregisterReceiver(connectionReceiver)
    }

    // refresh connection status
    override fun onResume() {
        super.onResume()
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this@VitaalBankActivity)

        invokedByUser = false
        // The action must match the one broadcast when connection settings change; NOT_EXPORTED
        // limits delivery to broadcasts from this app.
        val filter = IntentFilter("nl.tornebex.healthsync.VITAALBANKCONNECTIONSSETTINGSUPDATE")
        ContextCompat.registerReceiver(
            this@VitaalBankActivity,
            connectionReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )

        Utilities.logToFile(this@VitaalBankActivity, "invoking VitaalBank on resume")

        // check if a request is received and handle it
        val requestIntent = intent
        val requestData = requestIntent.data
        var receivedRequest = false

        if (requestData != null) {
            val receivedParameter = requestData.scheme
            val editor = sharedPref.edit()
            if ("nl.tornebex.healthsync" == receivedParameter) {
                val code = requestData.getQueryParameter("code")
                // Clearing the data stops the same code from being processed again on a later
                // resume with this intent.
                requestIntent.data = null
                Utilities.logToFile(
                    this@VitaalBankActivity,
                    "vb response received",
                )
                receivedRequest = true
                val connectionStatusText = findViewById<TextView>(R.id.vitaal_bank_connection_status)
                // authorization was not OK when error parameter is present or the code is missing
                if (requestData.getQueryParameter("error") != null || code == null) {
                    connectionStatusText.text = getString(R.string.error_status)
                    editor.putBoolean(getString(R.string.vitaal_bank_connection_error), true)
                    editor.apply()
                    // Marking the request as not received makes the end of onResume call
                    // refreshConnectionStatus, which reads the error flag just written and shows
                    // the error state.
                    receivedRequest = false
                } else {
                    editor.putBoolean(getString(R.string.vitaal_bank_connection_error), false)
                    editor.apply()
                    connectionStatusText.text = getString(R.string.processing_oauth_authorization)
                    // refreshConnectionStatus is skipped on this path, so the processing message
                    // stays until a connection broadcast reaches the receiver, which redraws the
                    // status.
                    VitaalBankConnector.processAuthorizationCode(this@VitaalBankActivity, code)
                }
            }
        }

        if (requestIntent.getBooleanExtra(getString(R.string.invoked_by_user), false)) {
            invokedByUser = true
        }

        if (!receivedRequest) {
            // refresh the connection status if no request is received
            refreshConnectionStatus()
        }
    }

    fun deauthorize(view: View) {
        val editor = PreferenceManager.getDefaultSharedPreferences(this@VitaalBankActivity).edit()
        // The error flag is set before disconnecting and written with commit, which is
        // synchronous, so any later status refresh shows the disconnected state.
        editor.putBoolean(getString(R.string.vitaal_bank_connection_error), true)
        editor.commit()

        VitaalBankConnector.disconnect(this)

        SyncSettings.disconnect(this, "vitaal_bank")
        // close the activity
        onBackPressed()
    }

    fun onClickIcon(view: View) {
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(this@VitaalBankActivity)
        val alert: AlertDialog = builder.create()

        if (Build.VERSION.SDK_INT >= 29) {
            alert.setMessage(Html.fromHtml("", Html.FROM_HTML_MODE_LEGACY))
        } else {
            alert.setMessage(getString(R.string.generic_connection_initialization_message, getString(R.string.vitaal_bank)))
        }
        alert.setTitle(getString(R.string.title_activity_vitaal_bank))
        alert.setIcon(R.mipmap.ic_launcher)

        alert.setButton(
            AlertDialog.BUTTON_POSITIVE,
            getString(R.string.ok_button_text),
        ) { dialog, _ ->
            dialog.dismiss()
            // Authorization starts only after the user confirms; Cancel, the back key or a touch
            // outside the dialog just dismisses it.
            VitaalBankConnector.startAuthorization(this@VitaalBankActivity)
        }
        alert.setButton(
            AlertDialog.BUTTON_NEGATIVE,
            getString(R.string.cancel_button_text),
        ) { dialog, _ -> dialog.dismiss() }
        alert.setCancelable(true)
        alert.setCanceledOnTouchOutside(true)
        alert.show()
    }

    /**
     * Returns true only when the stored error flag is false. The flag defaults to true, so when
     * the key is missing the screen shows the error status and hides the deauthorize button. The
     * user id defaults to an empty string and is written only in the success branch.
     */
    private fun refreshConnectionStatus(): Boolean {
        var connectionOk = true
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this@VitaalBankActivity)
        val vbUserId = sharedPref.getString(getString(R.string.vitaal_bank_user_id), "")
        val error = sharedPref.getBoolean(getString(R.string.vitaal_bank_connection_error), true)

        Utilities.logToFile(
            this@VitaalBankActivity,
            "VitaalBank activity update data invoked, error: $error",
        )

        val connectionStatusText = findViewById<TextView>(R.id.vitaal_bank_connection_status)
        val vbUserIdText = findViewById<TextView>(R.id.vitaal_bank_user_id)
        val deauthButton = findViewById<Button>(R.id.bt_vitaal_bank_deauth)

        if (!error) {
            // The OK button text doubles as the connected status label.
            connectionStatusText.text = getString(R.string.ok_button_text)
            vbUserIdText.text = vbUserId
            deauthButton.visibility = View.VISIBLE
        } else {
            connectionOk = false
            deauthButton.visibility = View.GONE
            connectionStatusText.text = getString(R.string.error_status)
        }
        return connectionOk
    }
}
