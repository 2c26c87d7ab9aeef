/*
 * Shows the state of the Withings connection and license, and carries an OAuth authorization code
 * into the token request. onResume registers a receiver for connection-settings broadcasts. It
 * takes a code from, in order, a deep link with authority callback.example, an intent extra, or a
 * code saved earlier in default shared preferences, and passes it to
 * WithingsSync.requestAccessTokenAsync; with no code it refreshes the views directly. Each
 * broadcast refreshes the views and may move on to the main or initialization screen. The
 * direct_withings_app_link_received flag records whether the code came by link, and deauthorize
 * flags an error, starts token deletion and drops the Withings sync settings.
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
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.preference.PreferenceManager
import androidx.core.content.ContextCompat
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities
import nl.tornebex.healthsync.util.WithingsSync

class WithingsActivity : AppCompatActivity() {
    /**
     * Reset on each onResume and set true only by an invoked_by_user extra of true; the receiver
     * reads it to decide whether to leave.
     */
    private var invokedByUser = false
    /**
     * Active only between onResume and onPause; each broadcast refreshes the views first, then may
     * leave the screen.
     */
    private val connectionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateConnectionStatus()
            // unless invoked by the user outside initialization, go back to the initialization or main screen
            val pref = PreferenceManager.getDefaultSharedPreferences(this@WithingsActivity)
            val initializationRunning = pref.getBoolean(getString(R.string.initialization_running), false)
            // Stays only when the user opened the screen and no initialization is running;
            // otherwise leaves.
            if (initializationRunning || !invokedByUser) {
                // A stored value of 99 goes to MainActivity; any other value, including -1 for an
                // unset key, goes to InitializationActivity, and CLEAR_TOP reuses an instance
                // already in the back stack.
                val updatedIntent = when (pref.getInt(getString(R.string.initialization), -1)) {
                    99 -> Intent(this@WithingsActivity, MainActivity::class.java)
                    else -> Intent(this@WithingsActivity, InitializationActivity::class.java)
                }
                updatedIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(updatedIntent)
                finish()
            }
        }
    }

    /**
     * Fills the price, license and connection views from saved preferences and WithingsSync,
     * returning true only when tokens are stored and no connection error is flagged; callers here
     * ignore the result.
     */
    private fun updateConnectionStatus(): Boolean {
        var updateOk = true

        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val slimPrefs = Utilities.getSlimPreferences(this)
        val authenticationStored : Boolean = WithingsSync.hasWithingsTokens(this)
        val withingsUserName = WithingsSync.getClientId(this)
        val connectionError = pref.getBoolean(getString(R.string.withings_connection_error), false)
        Utilities.logDebug(this, "withings activity update data invoked, scope: $authenticationStored error: $connectionError")

        val statusView = findViewById<TextView>(R.id.withings_connection_status)
        val tvWithingsId = findViewById<TextView>(R.id.withings_user_id)
        val btWithingsDeauth = findViewById<Button>(R.id.bt_withings_deauth)
        val subscriptionPrice = pref.getString(getString(R.string.withings_subscription_price), null)
        // The price views are looked up as nullable and checked, so the method also works with a
        // layout that lacks them; the price row shows only when a price string is saved.
        val subscriptionPriceLayout: View? = findViewById(R.id.lay_withings_price)
        if (subscriptionPrice != null && subscriptionPriceLayout != null) {
            subscriptionPriceLayout.visibility = View.VISIBLE
            val tvSubPrice: TextView? = findViewById(R.id.tv_withings_sub_price)
            if (tvSubPrice != null) {
                tvSubPrice.text = getString(R.string.withings_subcription_price_title, subscriptionPrice)
            }
        } else if (subscriptionPriceLayout != null) {
            subscriptionPriceLayout.visibility = View.GONE
        }
        val unlimitedUsage: Boolean = pref.getBoolean(getString(R.string.unlimited_usage), false)
        val isWithingsAuthorized = pref.getBoolean(getString(R.string.withings_subscription_present), false)
        // The two license checks come from the slim preferences store; the other flags come from
        // the default shared preferences.
        val moveMeLicensePresent : Boolean  = slimPrefs.getBoolean(getString(R.string.moveme_check), false)
        val survonLicensePresent : Boolean  = slimPrefs.getBoolean(getString(R.string.survon_check), false)
        // The first match wins: moveme_check, then survon_check, then
        // withings_subscription_present, then unlimited_usage, else the trial title. Example: with
        // both license checks true, the MoveMe title is shown.
        val licenseInfo : String =  if (moveMeLicensePresent) {
            getString(R.string.moveme_lic_title)
        } else if (survonLicensePresent) {
            getString(R.string.survon_lic_title)
        } else if (isWithingsAuthorized) {
            getString(R.string.subscription_button_text)
        } else if (unlimitedUsage) {
            getString(R.string.no_license_text)
        } else  {
            getString(R.string.menu_trial_period_title)
        }
        var tvLicenseTitle = findViewById<TextView>(R.id.tv_withings_license_title)
        tvLicenseTitle.text =  getString(R.string.app_lic_title,getString(R.string.withings))
        var tvLicenseInfo: TextView? = findViewById(R.id.tv_withings_license_info)
        if (tvLicenseInfo != null) {
            tvLicenseInfo.text = licenseInfo
        }
        // Both conditions are needed: stored tokens with the error flag set, or no tokens at all,
        // show the error state and hide the deauthorize button, and the user id view keeps its old
        // text.
        if (authenticationStored && !connectionError) {
            btWithingsDeauth.visibility = View.VISIBLE
            statusView.text = getString(R.string.ok_button_text)
            tvWithingsId.text = withingsUserName
        } else {
            btWithingsDeauth.visibility = View.GONE
            statusView.text = getString(R.string.error_status)
            updateOk = false
        }
        return updateOk
    }

    /**
     * Clears the app-link flag and sets the connection error flag, starts token deletion through
     * WithingsSync, removes the settings stored under the withings key, then closes the screen.
     */
    fun deauthorize(view: View?) {
        // save status as error
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val prefEditor = pref.edit()
        prefEditor.putBoolean(getString(R.string.direct_withings_app_link_received), false)
        prefEditor.putBoolean(getString(R.string.withings_connection_error), true)
        prefEditor.apply()

        // Delete tokens
        WithingsSync.startDeletion(this)

        //remove all Withings settings from SyncSettings
        SyncSettings.removeSettings(this, "withings")

        finish()
    }

    /**
     * Shows a cancelable reconnect dialog: OK dismisses it and starts
     * WithingsSync.startAuthorization, while Cancel, back or a touch outside only dismiss it.
     */
    fun onClickHealthMateIcon(view: View?) {

        // Create the alert dialog
        val initializationDlg: AlertDialog
        var initializationMessage : String
        val dialogBuilder = AlertDialog.Builder(this,R.style.AlertDialogMaterialStyle)
        // initialize the alert dialog
        initializationDlg = dialogBuilder.create()

        // Set a message
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From N on, the HTML notification text is shown. Older versions show a different
            // message as plain text.
            initializationMessage =  getString(R.string.withings_initialization_notification_message)
            initializationDlg.setMessage(Html.fromHtml(initializationMessage, Html.FROM_HTML_MODE_LEGACY))
        } else {
            initializationMessage =  getString(R.string.withings_initialization_message)
            initializationDlg.setMessage(initializationMessage)
        }
        initializationDlg.setTitle(getString(R.string.title_activity_withings))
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

    private fun onDialogCancel(di: DialogInterface, i: Int, activity: WithingsActivity) {
        di.dismiss()
    }

    private fun onReconnectConfirmed(
        di: DialogInterface,
        i: Int,
        activity: WithingsActivity
    ) {
        di.dismiss()
        WithingsSync.startAuthorization(activity)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate, so edge-to-edge display is set up before the layout is
        // inflated.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withings)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Lets the following onResume read a link or code delivered to a running instance instead
        // of the original launch intent.
        setIntent(intent)
    }

    public override fun onPause() {
        super.onPause()

        unregisterReceiver(connectionReceiver)
    }

    public override fun onResume() {
        super.onResume()

        // receive Withings connection updates
        var filter = IntentFilter("nl.tornebex.healthsync.WITHINGSCONNECTIONSETTINGSUPDATE")
        ContextCompat.registerReceiver(this, connectionReceiver, filter, 4)

        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        // Cleared before the intent is inspected, so an earlier user launch does not carry over.
        invokedByUser = false

        // receive the Withings authorization code as a deep link, as an intent extra or as a
        // code stored earlier
        Utilities.logDebug(this, "invoking WithingsActivity on resume")
        val intent = intent
        // The stored code is read and then removed with a synchronous commit in every case, so it
        // is used at most once; if a link or extra also supplies a code, the stored one is
        // dropped.
        val storedWithingsRegistrationCode: String? = pref.getString(getString(R.string.process_withings_registration_key), null)
        val prefEditor = pref.edit()
        prefEditor.putString(getString(R.string.process_withings_registration_key),null)
        prefEditor.commit() // commit to make sure this is processed directly
        val notificationManagerCompat = NotificationManagerCompat.from(this)
        val intentOk: Boolean
        Utilities.logDebug(this, "WithingsActivity intent is not null: ${intent != null}")
        Utilities.logDebug(this, "withings intent data: ${intent.data?.authority}")
        // A deep link takes precedence and its code comes from the code query parameter. Example:
        // data with authority callback.example and query code=abc requests tokens with abc.
        if (intent.data?.authority == "callback.example") {
            // Records that the code arrived by app link; the extra and stored-code branches write
            // false instead.
            prefEditor.putBoolean(getString(R.string.direct_withings_app_link_received), true)
            prefEditor.commit()
            val code: String? = intent.data?.getQueryParameter("code")
            Utilities.logDebug(this, "withings intent code received: " + (code != null))
            notificationManagerCompat.cancel(notificationId) // clean-up any pending notifications
            if (code != null) {
                val statusView = findViewById<TextView>(R.id.withings_connection_status)
                statusView.text = getString(R.string.processing_oauth_authorization)
                WithingsSync.requestAccessTokenAsync(this, code)
                // intentOk true leaves the processing text shown until a connection broadcast
                // refreshes the views.
                intentOk = true
            } else {
                // A link without a code parameter leads to a direct refresh at the end.
                intentOk = false
            }
            notificationManagerCompat.cancel(notificationId)
            // finished processing intent, clean up fields
            prefEditor.putString(getString(R.string.process_withings_registration_key), null)
            prefEditor.commit()
            // Clearing the data keeps a later resume with the same intent from requesting tokens
            // with the same code again.
            intent.data = null
        } else if (intent.hasExtra(getString(R.string.withings_registration_key))) {
            prefEditor.putBoolean(getString(R.string.direct_withings_app_link_received), false)
            prefEditor.commit()

            val code = intent.getStringExtra(getString(R.string.withings_registration_key));
            // Removed so the same code is not exchanged again on a later resume.
            intent.removeExtra(getString(R.string.withings_registration_key))
            Utilities.logDebug(
                this,
                "withings code received: " + (code != null) + " stored: " + (storedWithingsRegistrationCode != null)
            )
            if (code != null) {
                val statusView = findViewById<TextView>(R.id.withings_connection_status)
                statusView.text = getString(R.string.processing_oauth_authorization)
                WithingsSync.requestAccessTokenAsync(this, code)
                intentOk = true
            } else {
                intentOk = false
            }
        }  else if (storedWithingsRegistrationCode != null && storedWithingsRegistrationCode.isNotEmpty()) {
            // Used only when neither a link nor an extra is present; an empty stored string falls
            // through to the last branch, and the connection error flag is not touched here.
            prefEditor.putBoolean(getString(R.string.direct_withings_app_link_received), false)
            prefEditor.commit()

            // process code from earlier retrieved intent
            Utilities.logDebug(this, "withings code stored")

            // show processing status
            val statusView = findViewById<TextView>(R.id.withings_connection_status)
            statusView.text = getString(R.string.processing_oauth_authorization)

            // cancel notification in case it was issued
            notificationManagerCompat.cancel(notificationId)

            WithingsSync.requestAccessTokenAsync(this, storedWithingsRegistrationCode)
            intentOk = true
        } else {
            intentOk = false
        }
        // determine if activity was invoked by user
        if (intent!= null && intent.getBooleanExtra(getString(R.string.invoked_by_user), false) == true) {
            // The extra stays on the intent, so each later resume with the same intent sets this
            // again.
            invokedByUser = true
        }
        // if there was no code an update data should be done else wait for callback
        if (!intentOk) {
            // No token request was started, so the views are filled from saved state now rather
            // than on a broadcast.
            updateConnectionStatus()
        }
    }

    companion object {
        private var notificationId = 9998 // id of the notification cancelled once a code is processed
    }
}
