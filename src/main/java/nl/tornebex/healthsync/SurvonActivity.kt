/*
 * Shows the Survon account connection screen and drives its authorization. On each resume it
 * registers a receiver for Survon connection updates, then checks four cases in order: a denied
 * callback URI, an app-link URI carrying a code, a registration-key extra with a pending backup
 * code, and finally either a stored registration key or a stored token containing "healthsync".
 * Any code found goes to SurvonSync.handleAuthCode on an IO coroutine. Connection state lives in
 * default shared preferences, which updateConnectionView reads to set the status text and the
 * disconnect button. When an update broadcast arrives, the screen moves on to initialization or
 * the main screen unless the user opened it.
 */
package nl.tornebex.healthsync

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import nl.tornebex.healthsync.util.SurvonSync
import nl.tornebex.healthsync.util.SyncSettings
import nl.tornebex.healthsync.util.Utilities

/**
 * Activity to handle Survon connectivity (OAuth).
 */
class SurvonActivity : AppCompatActivity() {

    /**
     * Reset at the start of every onResume and set again only from the current intent's
     * invoked_by_user extra; while true, an update broadcast leaves this screen open unless
     * initialization is running.
     */
    private var invokedByUser = false
    // receive broadcasts for changes in the Survon connection status
    // if connection status is initialized, start main activity
    private val connectionSettingsReceiver : BroadcastReceiver = object: BroadcastReceiver() {
        // Refreshes the view first, so the status reflects the new preferences even when the
        // screen is about to be replaced.
        override fun onReceive(context: Context, intent: Intent) {
            updateConnectionView()
            val pref = PreferenceManager.getDefaultSharedPreferences(this@SurvonActivity)
            // if initialization runs ignore invocation by user
            val initializationRunning = pref.getBoolean(getString(R.string.initialization_running),false)

            // leave this screen unless it was opened by the user
            if (initializationRunning || !invokedByUser) {
                val properties = pref.getInt(getString(R.string.initialization), -1)
                // Any stored initialization value other than 99, including the default -1 when
                // nothing is stored, routes to InitializationActivity; only 99 routes to
                // MainActivity.
                val newIntent = if (properties != 99)
                    Intent(this@SurvonActivity, InitializationActivity::class.java)
                else
                    Intent(this@SurvonActivity, MainActivity::class.java)
                // CLEAR_TOP removes activities above an existing instance of the target, and
                // finish() drops this screen so Back does not return to it.
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(newIntent)
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_survon)

        // Fills the reset explanation template with the Survon display name.
        findViewById<TextView>(R.id.reset_explanation).text = getString(R.string.generic_reset_explanation, getString(R.string.survon))
    }


    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so the onResume that follows reads the new callback URI or
        // extras rather than the original launch intent.
        setIntent(intent)
    }


    override fun onPause() {
        // Pairs with the registration in onResume; unregisterReceiver throws if the receiver is
        // not registered, so the two calls must stay balanced.
        super.onPause()

        // unregister receiver
        unregisterReceiver(connectionSettingsReceiver)
    }

    override fun onResume() {
        super.onResume()
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = pref.edit()
        // Cleared on every resume so a previous user launch does not carry over; it is set again
        // near the end of this method.
        invokedByUser = false

        // register receiver to receive settings connection updates
        val backgroundFilter = IntentFilter("nl.tornebex.healthsync.SURVONCONNECTIONSETTINGSUPDATE")
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent by this app.
        ContextCompat.registerReceiver(this@SurvonActivity, connectionSettingsReceiver, backgroundFilter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // Becomes true once a code is handed off for processing; the final updateConnectionView is
        // then skipped so the processing message stays visible.
        var notificationSend = false
        val survonCode = pref.getString(getString(R.string.survon_auth_token), null)
        val data = intent
        val notificationManager = NotificationManagerCompat.from(this)

        // A registration key stored earlier, used only by the recovery branch when the intent
        // carries nothing usable.
        val intentData = pref.getString(getString(R.string.process_survon_registration_key), null)
        // The pending code is copied into a local and cleared in preferences at once, so it is
        // consumed at most once even if the activity resumes again; commit writes synchronously
        // before the branches below run.
        val survonRegistrationCodeBackup = pref.getString(getString(R.string.survon_authorization_code_to_be_processed), null)
        editor.putString(getString(R.string.survon_authorization_code_to_be_processed), null)
        editor.commit()
        Utilities.logDebug(this@SurvonActivity, "Survon intent is not null: " + (data != null) + "  backup is: " + (survonRegistrationCodeBackup != null))
            Utilities.logDebug(this@SurvonActivity, "Survon intent data: " + (data?.data != null))
            // The branches are exclusive and checked in order: an error=access_denied query
            // parameter marks the connection as failed and shows the error state without
            // processing any code.
            if (data?.data?.getQueryParameter("error") == "access_denied") {
                Utilities.logDebug(this@SurvonActivity, "Survon access denied")
                editor.putBoolean(getString(R.string.survon_connection_error), true)
                editor.commit()
                updateConnectionView()
            } else if (data.data != null && data.data!!.authority == "oauth-callback.example") {
                editor.putBoolean(getString(R.string.direct_survon_app_link_received), true)
                editor.commit()
                notificationManager.cancel(SurvonActivity.notificationId)
                data.data?.let { uri : Uri ->
                    val survonCode = uri.getQueryParameter("code")
                    val state = uri.getQueryParameter("state")
                    // The intent is handling code from server side auth via uri
                    Utilities.logDebug(
                        this@SurvonActivity,
                        "Survon intent code received: ${survonCode != null}"
                    )
                    Utilities.logDebug(this@SurvonActivity, "Survon intent state received: $state")
                    survonCode?.let {
                        findViewById<TextView>(R.id.survon_connection_status).text =
                            getString(R.string.processing_oauth_authorization)
                        notificationSend = true
                        // handleAuthCode runs on the IO dispatcher inside lifecycleScope, so it is
                        // cancelled if this activity is destroyed; the same scope is also passed
                        // in.
                        lifecycleScope.launch(Dispatchers.IO) {
                            SurvonSync.handleAuthCode(
                                this@SurvonActivity,
                                survonCode,
                                lifecycleScope
                            )
                        }
                    }

                    notificationManager.cancel(SurvonActivity.notificationId)
                    editor.putString(getString(R.string.survon_authorization_code_to_be_processed), null)
                    editor.commit()
                    // don't process this data again if activity is restarted later on
                    data.data = null
                    // Removing the stored token after taking the code from the URI keeps the token
                    // branch below from running on a later resume.
                    editor.remove(getString(R.string.survon_auth_token)).commit()
                }
            } else if (data.hasExtra(getString(R.string.survon_registration_key)) && survonRegistrationCodeBackup != null) {
                editor.putBoolean(getString(R.string.direct_survon_app_link_received), false)
                editor.commit()
                val survonCode = data.getStringExtra(getString(R.string.survon_registration_key))
                        Utilities.logDebug(
                    this@SurvonActivity,
                    "Survon code received: ${survonCode != null} stored: ${intentData != null}"
                )
                survonCode?.let {
                    findViewById<TextView>(R.id.survon_connection_status).text = getString(R.string.processing_oauth_authorization)
                    notificationSend = true
                    lifecycleScope.launch(Dispatchers.IO) {
                        SurvonSync.handleAuthCode(this@SurvonActivity, it, lifecycleScope)
                    }
                }

                editor.remove(getString(R.string.survon_auth_token)).commit()
            } else {
                // try to recover the connection with a stored registration key
                if (intentData != null && intentData.isNotEmpty()) {
                    // The error flag is cleared and the stored key removed before processing
                    // starts, so this key is used for one attempt only.
                    Utilities.logInfo(this@SurvonActivity, "Survon code stored")
                    editor.putBoolean(getString(R.string.direct_survon_app_link_received), false)
                    editor.putBoolean(getString(R.string.survon_connection_error), false)
                    editor.remove(getString(R.string.process_survon_registration_key))
                    editor.commit()
                    findViewById<TextView>(R.id.survon_connection_status).text = getString(R.string.processing_oauth_authorization)
                    notificationManager.cancel(SurvonActivity.notificationId)
                    lifecycleScope.launch(Dispatchers.IO) {
                        SurvonSync.handleAuthCode(this@SurvonActivity, intentData, lifecycleScope)
                    }
                    editor.remove(getString(R.string.survon_auth_token)).commit()
                    notificationSend = true
                } else if (survonCode != null && survonCode.contains("healthsync")) {
                    Utilities.logDebug(
                        this@SurvonActivity,
                        "processing special survon auth token - retrieve code from server with token"
                    )
                    lifecycleScope.launch(Dispatchers.IO) {
                        // fetch the code for the token, retry once if nothing was received
                        var authCode = SurvonSync.fetchSurvonAuthCode(this@SurvonActivity, survonCode)
                        // A null result gets exactly one more attempt; if both are null only a
                        // debug line is logged, and nothing else in this method replaces the
                        // processing message.
                        if (authCode == null) {
                            authCode = SurvonSync.fetchSurvonAuthCode(this@SurvonActivity, survonCode)
                        }
                        if (authCode != null) {
                            SurvonSync.handleAuthCode(this@SurvonActivity, authCode, lifecycleScope)
                        } else {
                            Utilities.logDebug(this@SurvonActivity, "no survon code received")
                        }
                    }
                    notificationManager.cancel(SurvonActivity.notificationId)
                    findViewById<TextView>(R.id.survon_connection_status).text = getString(R.string.processing_oauth_authorization)
                    // The coroutine already holds the token in a local, so removing it here does
                    // not affect the fetch.
                    editor.remove(getString(R.string.survon_auth_token)).commit()
                    notificationSend = true
                }
            }

        // check if invoked by user
        if (intent.getBooleanExtra(getString(R.string.invoked_by_user),false)) {
            invokedByUser = true
        }
        if (notificationSend == false) {
            updateConnectionView()
        }
    }


    /**
     * Bound as a click handler: marks the connection as failed, clears the SURVONMD settings
     * through SyncSettings and closes the screen; apply writes asynchronously, so the flag may
     * reach disk after finish.
     */
    fun deauthorize(view : View?) {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = pref.edit()
        editor.putBoolean(getString(R.string.survon_connection_error), true)
        editor.apply()

        // clear the settings
        SyncSettings.clearSettings(this, "SURVONMD")

        // end the SurvonActivity
        finish()
    }



    /**
     * Starts Survon authorization only when the user confirms with the positive button; cancel,
     * Back or a tap outside just dismiss the dialog.
     */
    fun onClickIcon(view : View?) {
        val alertDialog = AlertDialog.Builder(this@SurvonActivity, R.style.AlertDialogMaterialStyle).create()
        // Html.fromHtml with a mode flag exists only from API 24 (N); older devices show the
        // message string without HTML parsing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            alertDialog.setMessage(Html.fromHtml(getString(R.string.generic_connection_initialization_message, getString(R.string.survon)),Html.FROM_HTML_MODE_LEGACY))
        else
            alertDialog.setMessage(getString(R.string.generic_connection_initialization_message, getString(R.string.survon)))
        alertDialog.setTitle(getString(R.string.title_activity_survon))
        alertDialog.setIcon(R.mipmap.ic_launcher)
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_button_text)) { dialog, _ ->
            dialog.dismiss()
            SurvonSync.startSurvonAuthorization(this@SurvonActivity)
        }
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button_text)) { dialog, _ -> dialog.dismiss() }
        alertDialog.setCancelable(true)
        alertDialog.setCanceledOnTouchOutside(true)
        alertDialog.show()
    }


    /**
     * The error flag defaults to true when never written, so a fresh install shows the error
     * status and hides the disconnect button; returns true when connected, though callers here
     * ignore the result.
     */
    private fun updateConnectionView() : Boolean {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val inError = pref.getBoolean(getString(R.string.survon_connection_error), true)
        Utilities.logDebug(this@SurvonActivity, "Survon activity update data invoked, scope: true error: $inError")

        // display data
        val idView = findViewById<TextView>(R.id.survon_user_id)
        val statusView = findViewById<TextView>(R.id.survon_connection_status)
        val deauth = findViewById<Button>(R.id.bt_survon_deauth)

        //show data and buttons
        if (!inError) {
            deauth.visibility = View.VISIBLE
            statusView.text = getString(R.string.ok_button_text)
        } else {
            deauth.visibility = View.GONE
            statusView.text = getString(R.string.error_status)
        }

        // The user ID is shown in both states, as an empty string when none is stored.
        val id = pref.getString(getString(R.string.survon_user_id), "")
        idView.text = id

        return !inError
    }


    companion object {
        private var notificationId = 9988
    }


}
