/*
 * Shows the Dexcom connection screen: connection status and chosen country from the default
 * SharedPreferences, a country picker, a dialog to start the connection, and a disconnect button.
 * onNewIntent stores each new intent, so onResume takes an authorization code from an app-link
 * URI, an intent extra or a stored preference, in that order. It consumes that source and passes
 * the code to DexcomManager.sendTokenToServer. A receiver registered in onResume and removed in
 * onPause redraws the status on the settings broadcast and may move on to the next screen.
 */
package nl.tornebex.healthsync

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.preference.PreferenceManager
import nl.tornebex.healthsync.util.DexcomManager
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities

class DexcomActivity : AppCompatActivity() {

    /**
     * Reset in each onResume and set only when the launch intent carries a true invoked_by_user
     * extra; decides whether the receiver leaves this screen.
     */
    private var invokedByUser: Boolean = false

    /**
     * Redraws the status, then stays here only when initialization_running is false and
     * invokedByUser is true. Example: a user-opened screen during initialization still navigates,
     * because initialization_running true skips the early return.
     */
    private val connectionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // refresh the connection status
            updateConnectionStatus()
            val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@DexcomActivity)
            if (!prefs.getBoolean(getString(R.string.initialization_running), false) &&
                invokedByUser
            ) {
                return
            }
            // start the next activity
            val activityIntent = if (prefs.getInt(
                    getString(R.string.initialization), -1)
                != 99) {
                // Any initialization value other than 99, including -1 when the key is absent,
                // leads to InitializationActivity.
                Intent(this@DexcomActivity, InitializationActivity::class.java)
            } else {
                Intent(this@DexcomActivity, MainActivity::class.java)
            }
            // clear activities on top and start new activity
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(activityIntent)
            // CLEAR_TOP only closes activities above an existing target, so finish() closes this
            // screen wherever it sits in the task.
            finish()
        }
    }


    /**
     * Layout click handler for the disconnect button. apply() updates the in-memory preferences at
     * once and writes to disk later, before DexcomManager.clearDexcomData and removal of the
     * "dexcom" service connection run.
     */
    fun deauthorize(@Suppress("UNUSED_PARAMETER") v: View) {
        val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
        editor.putBoolean(getString(R.string.dexcom_connection_error), true).apply()
        DexcomManager.clearDexcomData(this)
        SyncSettings.removeServiceConnection(this, "dexcom")
        finish()
    }

    /**
     * Delegates to DexcomManager.showCountrySelection; updateConnectionStatus shows the name for
     * whatever code is stored under dexcom_country.
     */
    fun onClickCountry(@Suppress("UNUSED_PARAMETER") v: View) {
        DexcomManager.showCountrySelection(this)
    }

    /**
     * Cancellable dialog whose OK button calls DexcomManager.connect through onConfirmReset;
     * Cancel, back or a tap outside only dismiss it.
     */
    fun onClickIcon(@Suppress("UNUSED_PARAMETER") v: View) {
        val alertDialog = AlertDialog.Builder(this, R.style.AlertDialogMaterialStyle).create()
        // Both branches use the same generic message. Only on N and later is it parsed as HTML.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Html.fromHtml with a mode flag needs API 24, hence the version guard.
            alertDialog.setMessage(
                Html.fromHtml(getString(R.string.generic_connection_initialization_message, getString(R.string.dexcom)),
                    HtmlCompat.FROM_HTML_MODE_LEGACY))
        } else {
            alertDialog.setMessage(getString(R.string.generic_connection_initialization_message, getString(R.string.dexcom)))
        }
        alertDialog.setTitle(getString(R.string.title_activity_dexcom))
        alertDialog.setIcon(R.mipmap.ic_launcher)

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok_button_text))
        { dialog, _ -> onConfirmReset(dialog)
        }
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_button_text))
        { dialog, _ -> onCancelDialog(dialog)
        }
        alertDialog.setCancelable(true)
        alertDialog.setCanceledOnTouchOutside(true)
        alertDialog.show()
    }

    private fun onConfirmReset(dialog: DialogInterface) {
        dialog.dismiss()
        DexcomManager.connect(this)
    }

    private fun onCancelDialog(dialog: DialogInterface) {
        dialog.dismiss()
    }

    /**
     * Returns true only when dexcom_connection_error is false. A missing flag defaults to false
     * here, so with no stored flag the OK text and disconnect button are shown. The country line
     * is filled only when a country code is stored; otherwise the view keeps its current text.
     */
    private fun updateConnectionStatus(): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val connectionError = prefs.getBoolean(getString(R.string.dexcom_connection_error), false)
        Utilities.log(this, "Dexcom activity update data invoked, error: $connectionError" )
        val connectionStatus = this.findViewById<View>(R.id.dexcom_connection_status) as TextView
        val btnDexcomDeauth = this.findViewById<View>(R.id.bt_dexcom_deauth) as Button
        val countryView = this.findViewById<View>(R.id.dexcom_country) as TextView
        val countryCode = prefs.getString(getString(R.string.dexcom_country), null)
        if (countryCode != null) {
            val countryInfo = DexcomManager.getCountryName(this, countryCode)
            countryView.text = countryInfo
        }
        if (!connectionError) {
            btnDexcomDeauth.visibility = View.VISIBLE
            connectionStatus.text = getString(R.string.ok_button_text)
            return true
        } else {
            btnDexcomDeauth.visibility = View.GONE
            connectionStatus.text = getString(R.string.error_status)
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dexcom)
        val explanationTextView = this.findViewById<TextView>(R.id.reset_explanation)
        // The reset explanation uses the generic template with the Dexcom name; the ?. skips it if
        // the layout has no such view.
        explanationTextView?.text = getString(R.string.generic_reset_explanation, getString(R.string.dexcom))
    }

    /**
     * onResume runs after onNewIntent and reads intent, so replacing it here makes the new
     * redirect or extra the one that gets processed.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // used for the Dexcom authorization -> updates the intent
        setIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        // Balances the registration in onResume, so the receiver is only active while the activity
        // is in the foreground.
        unregisterReceiver(connectionReceiver)
    }

    /**
     * Resets invokedByUser, registers the receiver, then reads and at once clears the stored
     * registration code so each stored code is used once. The first matching source wins: app-link
     * URI, then intent extra, then stored code. The direct link flag is set true on the URI path
     * and false on the other two. Whenever a code is sent, processingAuth keeps the processing
     * text from being replaced at the end.
     */
    override fun onResume() {
        super.onResume()
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        var processingAuth = false
        invokedByUser = false
        // Not exported, so only this app's broadcasts with this exact action reach the receiver.
        ContextCompat.registerReceiver(
            this,
            connectionReceiver,
            IntentFilter("dexcom_connection_settings_update"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        Utilities.log(this, "invoking DexcomActivity on resume")
        val intentLaunch = intent
        // get the stored registration code
        val storedCode = prefs.getString(getString(R.string.process_dexcom_registration_key), null)
        val editor = prefs.edit()
        // reset the storedCode
        editor.putString(getString(R.string.process_dexcom_registration_key), null).commit()
        val nm = NotificationManagerCompat.from(this)

        Utilities.log(this, "DexcomActivity intent is not null: ${intentLaunch != null}")
        Utilities.log(this, "DexcomActivity intent has data: ${intentLaunch.data != null}")

        // A redirect with this authority but no code parameter still marks the link as received
        // and clears the data, but leaves processingAuth false so the status is redrawn.
        if (intentLaunch.data?.authority == "server.healthsync.app") {
            // handle the OAuth redirect
            editor.putBoolean(getString(R.string.direct_dexcom_app_link_received), true).commit()
            // notificationId is cancelled in this branch and the stored-code branch, but not in
            // the extra branch.
            nm.cancel(notificationId)
            val code = intentLaunch.data?.getQueryParameter("code")
            Utilities.log(this, "Dexcom intent code received: ${code != null}")
            if (code != null) {
                this.findViewById<TextView>(R.id.dexcom_connection_status)
                    .setText(R.string.processing_oauth_authorization)
                DexcomManager.sendTokenToServer(this, code)
                processingAuth = true
            }
            nm.cancel(notificationId)
            // clear intent data to prevent re-processing the same code
            intentLaunch.data = null
        } else if (intentLaunch.hasExtra(getString(R.string.dexcom_registration_key))) {
            editor.putBoolean(getString(R.string.direct_dexcom_app_link_received), false).commit()
            val receivedCode = intentLaunch.getStringExtra(getString(R.string.dexcom_registration_key))
            // clear the extra to prevent re-processing the same code
            intentLaunch.removeExtra(getString(R.string.dexcom_registration_key))
            Utilities.log(this, "Dexcom code received: ${receivedCode != null} stored: ${storedCode != null}")
            if (receivedCode != null) {
                this.findViewById<TextView>(R.id.dexcom_connection_status)
                    .setText(R.string.processing_oauth_authorization)
                DexcomManager.sendTokenToServer(this, receivedCode)
                processingAuth = true
            }
        } else if (storedCode != null && storedCode.isNotEmpty()) {
            // storedCode was read before the preference was cleared above, so it still holds the
            // code; an empty string counts as no code.
            Utilities.log(this, "Dexcom code stored")
            val connectionStatus = this.findViewById<TextView>(R.id.dexcom_connection_status)
            editor.putBoolean(getString(R.string.direct_dexcom_app_link_received), false).commit()
            connectionStatus.setText(R.string.processing_oauth_authorization)
            processingAuth = true
            nm.cancel(notificationId)
            DexcomManager.sendTokenToServer(this, storedCode)
        }
        val invokedByUserKey = getString(R.string.invoked_by_user)
        // Only an explicit true extra marks the screen as user-opened.
        if (intentLaunch.getBooleanExtra(invokedByUserKey, false)) {
            invokedByUser = true
        }
        // If no code was sent, the status is redrawn now; otherwise the processing text remains
        // until the broadcast receiver redraws it.
        if (!processingAuth) {
            updateConnectionStatus()
        }
    }

    companion object {
        /**
         * Notification id cancelled by onResume; private to this class.
         */
        private var notificationId = 9981

    }
}
